/*
 * Receives the course of one AudioMagician.record call, from the file path at start through
 * interim sample lists to the finished file with its duration.
 */
package com.alibaba.doraemon.audio;

import java.util.List;

public interface OnRecordListener {
    void onRecordStart(String path);

    void onRecordErrorListener(int code);

    void onRecordCompleted(String path, List<Integer> samples, long duration);

    void notifySampleResult(long duration, List<Integer> samples);
}
