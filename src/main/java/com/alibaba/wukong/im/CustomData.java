package com.alibaba.wukong.im;

/**
 * The fields are public and mutable. getContent hands back the same array, not a copy, so the
 * caller and this object share it.
 */
public class CustomData {

    /**
     * 自定义消息的类型，透传数据的类型
     */
    public int type;
    /**
     * 消息体二进制数据
     */
    public byte[] content;

    /**
     * 消息类型
     * @return int
     */
    public int getType() {
        return type;
    }

    /**
     * 消息数据
     * @return
     * 二进制数据
     */
    public byte[] getContent() {
        return content;
    }
}
