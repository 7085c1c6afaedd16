/*
 * Receives the app's switches between background and foreground.
 */
package com.alibaba.doraemon.lifecycle;

public interface APPStateListener {
    void onEnterBackground();

    void onEnterForeground();
}
