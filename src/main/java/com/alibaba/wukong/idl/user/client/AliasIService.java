/*
 * Declares the alias calls: queryAll takes a handler typed for a list of AliasModel, and update
 * sends one AliasModel with a handler typed for a single AliasModel result.
 */
package com.alibaba.wukong.idl.user.client;

import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

public interface AliasIService extends SClient {

    public void queryAll(
            RequestHandler<java.util.List<com.alibaba.wukong.idl.user.models.AliasModel>> handler);

    public void update(com.alibaba.wukong.idl.user.models.AliasModel model,
            RequestHandler<com.alibaba.wukong.idl.user.models.AliasModel> handler);

}
