package com.alibaba.wukong.im;

/**
 * Marker for listeners given to IMEngine.registerListener.
 */
public interface IMListener {
}
