/*
 * Mutable holder with one public field; STORAGE_FULL is its only defined value.
 */
package com.alibaba.wukong.im;

/**
 * A change of the SDK's own state, sent to StatusNotifyListener.onStatusChanged.
 */
public class IMStatus {

    public enum StatusType {
        STORAGE_FULL
    }

    public StatusType mStatus;
}
