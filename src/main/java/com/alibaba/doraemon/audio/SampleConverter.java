/*
 * Hook set through AudioMagician.setSampleConverter that turns one amplitude int into another.
 */
package com.alibaba.doraemon.audio;

public interface SampleConverter {
    int convertTo(int amplitude);
}
