/*
 * Declares the remote message API as an SClient interface. Each call is asynchronous and reports
 * through the RequestHandler passed last. Messages are addressed by Long mids, and per-member
 * changes take a list of member ids together with the mid. Only listUnreadMembers and listMessages
 * are marked with @AntRpcCache.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.laiwang.idl.AntRpcCache;
import com.laiwang.idl.client.RequestHandler;
import com.laiwang.idl.service.SClient;

import java.util.List;
import java.util.Map;

public interface IDLMessageService extends SClient {
    /**
     * remove takes a single mid, while removes takes a list of mids.
     */
    void remove(Long mid, RequestHandler<Void> handler);

    void getMessageById(Long mid, RequestHandler<MessageModel> handler);

    /**
     * Combines updateMemberTag and updateMemberExtension, setting a tag and an extension map for
     * the listed members in one call.
     */
    void updateMemberTagAndExt(
            List<Long> memberId,
            Long mid,
            Long tag,
            Map<String,String> extension,
            RequestHandler<Void> handler);

    void updateExtension(
            Long mid,
            Map<String,String> extension,
            RequestHandler<Void> handler);

    @AntRpcCache
    void listUnreadMembers(
            Long mid,
            RequestHandler<List<UnReadMemberModel>> handler);

    void listTopUsers(
            Long mid,
            Long likeSubjectId,
            Integer limit,
            RequestHandler<List<Long>> handler);

    void updateMemberTag(
            List<Long> memberId,
            Long mid,
            Long tag,
            RequestHandler<Void> handler);

    void removes(
            List<Long> midList,
            RequestHandler<Void> handler);

    void updateMemberExtension(
            List<Long> memberId,
            Long mid,
            Map<String,String> extension,
            RequestHandler<Void> handler);

    /**
     * Looks up one member's status for several messages at once, which is the reverse shape of the
     * per-message member updates.
     */
    void listMemberStatusByMessageId(
            List<Long> midList,
            Long memberId,
            RequestHandler<List<MemberMessageStatusModel>> handler);

    /**
     * Messages in conversation cid are read from startMid, up to limit entries, and containHistory
     * is sent as a Boolean flag.
     */
    @AntRpcCache
    void listMessages(
            String cid,
            Boolean containHistory,
            Long startMid,
            Integer limit,
            RequestHandler<List<MessageModel>> handler);

}
