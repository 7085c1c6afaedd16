/*
 * Callback that prints one log entry with its level, category, caller location and arguments.
 */
package com.alibaba.wukong.im;

public interface LogPrinter {
    void print(int level, String category, StackTraceElement location, Object... arg);
}
