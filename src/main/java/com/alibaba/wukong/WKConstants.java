package com.alibaba.wukong;

/**
 * Shared constants. In ErrorCode every value is a String, so a code must be compared as text:
 * "200", not 200. Each ERR_CODE_ has a matching ERR_DESC_. Most codes have three digits, while the
 * 1010xx codes have six. ERR_DESC_PARAMS ends in ": " and ERR_CODE_UNKNOWN has no description next
 * to it.
 */
public class WKConstants {
    
    /**
     * 环境
     *
     */
    public enum Environment{
        /**
         * 线上环境
         */
        ONLINE(0),
        /**
         * 全链路沙箱环境
         */
        SANDBOX(1)
        ;
        /**
         * Explicit code for each environment: ONLINE is 0 and SANDBOX is 1. Persist or send this
         * value, not ordinal(), so that reordering the constants cannot change what is stored.
         */
        private final int value;
        private Environment(int val){
            this.value = val;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * 错误码
     *
     */
    public static class ErrorCode{

    	/**
         * 错误码 请求成功
         */
        public static final String ERR_CODE_OK = "200";
        /**
         * 错误码 请求异步发送
         */
        public static final String ERR_CODE_TRYING = "100";
        /**
         * 错误码 请求异步发送
         */
        public static final String ERR_DESC_TRYING = "TRYING_ERR";
        
        /**
         * 错误码 请求成功
         */
        public static final String ERR_DESC_OK = "OK";
        /**
         * 错误码 错误消息 ：请求格式非法
         */
        public static final String ERR_CODE_BAD_REQUEST = "400";
        /**
         * 错误码 错误消息 ： ：请求格式非法
         */
        public static final String ERR_DESC_BAD_REQUEST = "BAD_REQUEST_ERR";
        /**
         * 错误码 错误消息 ：　未授权
         */
        public static final String ERR_CODE_UNAUTHORIZED = "401";
        /**
         * 错误码 错误消息 ：未授权
         */
        public static final String ERR_DESC_UNAUTHORIZED = "UNAUTHORIZED_ERR";
        /**
         * 错误码 错误消息 ：找不到数据
         */
        public static final String ERR_CODE_NOT_FOUND = "404";
        /**
         * 错误码 错误消息 ：找不到数据
         */
        public static final String ERR_DESC_NOT_FOUND = "NOT_FOUND_ERR";
        /**
         * 错误码 错误消息 ：数据请求超时
         */
        public static final String ERR_CODE_REQUEST_TIMEOUT = "408";
        /**
         * 错误码 错误消息 ：数据请求超时
         */
        public static final String ERR_DESC_REQUEST_TIMEOUT = "REQUEST_TIMEOUT_ERR";
        /**
         * 错误码 错误消息 ：请求被主动取消了
         */
        public static final String ERR_CODE_REQUEST_CANCELLED = "422";
        /**
         * 错误码 错误消息 ：请求被主动取消了
         */
        public static final String ERR_DESC_REQUEST_CANCELLED = "REQUEST_CANCELLED_ERR";

        /**
         * 错误码 错误描述：服务器内部错误
         */
        public static final String ERR_CODE_INTERNAL_SERVER_ERROR = "500";
        /**
         * 错误码 错误描述：服务器内部错误
         */
        public static final String ERR_DESC_INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERR";
        /**
         * 错误码 错误描述：服务不可用
         */
        public static final String ERR_CODE_SERVICE_UNAVAILABLE = "505";
        /**
         * 错误码 错误描述：服务不可用
         */
        public static final String ERR_DESC_SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE_ERR";
        /**
         * 错误码 错误描述：接口繁忙不可用
         */
        public static final String ERR_CODE_BUSY = "101003";
        /**
         * 错误码 错误描述：接口繁忙不可用
         */
        public static final String ERR_DESC_BUSY = "SYSTEM_BUSY_ERR";
        /**
         * 错误码 错误描述: 请求参数错误
         */
        public static final String ERR_CODE_PARAMS = "101002";
        /**
         * 错误码 错误描述：请求参数错误
         */
        public static final String ERR_DESC_PARAMS = "PARAMETER_ERR: ";
        /**
         * 错误码 错误描述：未登录
         */
        public static final String ERR_CODE_NOT_LOGIN = "101004";
        /**
         * 错误码 错误描述：未登录
         */
        public static final String ERR_DESC_NOT_LOGIN = "NOT_LOGIN_ERR";


        /**
         * 错误码 错误描述：未知错误
         */
        public static final String ERR_CODE_UNKNOWN = "101001";
        
        /**
         * 错误码 错误描述：网络异常
         */
        public static final String ERR_CODE_NETWORK_BROKEN = "600";

        /**
         * 错误码 错误描述：网络异常
         */
        public static final String ERR_DESC_NETWORK_BROKEN = "NETWORK_BROKEN_ERR";

        /**
         * 错误码 错误描述：未知错误
         */
        public static final String ERR_DESC_UNKNOWN = "UNKNOWN_ERR";

    }
}
