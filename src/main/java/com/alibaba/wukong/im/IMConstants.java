/*
 * Groups IM SDK constants: the SDK version as an int and as a string, a mutable user-availability
 * flag, and descriptor and code string pairs added to the WKConstants error codes.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.WKConstants;

public class IMConstants {

    public static class VERSION {
        /**
         * IMEngine.launch registers this value with WKManager.setVersion under the name "im".
         */
        public static final int   SDK_INT = 10;
        public static final String SDK     =  "1.2.3";
    }

    /**
     * A mutable global that is false by default and is written by IMEngine.setUserAvailable.
     */
    public static boolean USER_AVAILABLE = false;

    public class ErrorCode extends WKConstants.ErrorCode {


        public static final String ERR_DESC_CANCELED = "CANCELED_ERR";
        public static final String ERR_CODE_CANCELED = "101008";

        public static final String ERR_DESC_UPLOADFAILED = "UPLOAD_ERR";
        public static final String ERR_CODE_UPLOADFAILED = "101005";

        public static final String ERR_DESC_DATABASE = "DATABASE_ERR";
        public static final String ERR_CODE_DATABASE = "101007";

        public static final String ERR_DESC_NOT_ENOUGH_SPACE = "NOT_ENOUGH_SPACE_ERR";
        public static final String ERR_CODE_NOT_ENOUGH_SPACE = "101006";

    }
}
