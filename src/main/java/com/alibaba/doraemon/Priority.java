/*
 * Two levels only; RequestImpl defaults to LOW and hands its level to the THREAD artifact when it
 * submits.
 */
package com.alibaba.doraemon;

/**
 * Task priority; workers take IMMEDIATE tasks before LOW ones.
 */
public enum Priority {
    IMMEDIATE,
    LOW
}
