package com.alibaba.wukong.im;

/**
 * Returned through the callback of ConversationService.getCode.
 */
public interface CodeInfo {

    /**
     * 群二维码有效时间 long int
     * @return
     */
    public long getExpires();

    /**
     * 群二维码 String
     * @return
     */
    public String getCode();

}
