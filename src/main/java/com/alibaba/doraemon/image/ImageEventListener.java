/*
 * Observer registered through ImageMagician.registerEventListener that hears of load errors,
 * download progress, processing state and memory overruns along with the activities involved.
 */
package com.alibaba.doraemon.image;

import android.view.View;

public interface ImageEventListener {
    void onError(int code, String desc, String url, View view);

    void onDownloadProgressListener(View view, int progress, String url);

    void onImageProcessListener(int state, View view, String url, long size);

    void onMemoryOverflow(long maxSize, long currentSize, String[] activities);
}
