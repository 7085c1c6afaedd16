/*
 * Installed through MessageService.setMessageProxy.
 */
package com.alibaba.wukong.im;

/**
 * Supplies the MessageImpl instances the SDK creates, so a subclass can be used.
 */
public interface MessageProxy {

    public MessageImpl newInstance();
}
