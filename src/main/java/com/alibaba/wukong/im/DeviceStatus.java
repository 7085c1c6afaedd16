/*
 * Read-only view of one device's reported state; fromValue turns the raw integer into a
 * StatusType.
 */
package com.alibaba.wukong.im;

/**
 * The status of one of the user's devices, as pushed by the server.
 */
public interface DeviceStatus {

    enum StatusType {
        UNKNOWN(-1), ONLINE(1), OFFLINE(2);

        private final int value;

        StatusType(int value) {
            this.value = value;
        }

        /**
         * A value with no constant gives UNKNOWN.
         */
        public static StatusType fromValue(int value) {
            // Linear scan of the three constants: fromValue(2) gives OFFLINE, while 0 and -1 both
            // give UNKNOWN.
            for (StatusType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    int deviceType();

    StatusType type();

    int status();

    long time();
}
