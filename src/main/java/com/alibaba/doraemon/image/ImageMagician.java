/*
 * Contract for loading images by URL into an ImageView's drawable or a View's background, from the
 * network or local sources. It also covers pre-download, cache lookup and removal, memory trimming
 * and listener hooks. Doraemon registers ImageFetcher under IMAGE_ARTIFACT, and that fetcher's
 * object stays null until Doraemon.init, so callers must init first.
 */
package com.alibaba.doraemon.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.util.Map;

public interface ImageMagician {
    /**
     * Registry key; Doraemon.getArtifact with this value reaches ImageFetcher.
     */
    String IMAGE_ARTIFACT = "IMAGE";

    void setImageDrawable(ImageView imageView, String url, AbsListView lvParent);

    void setImageDrawable(ImageView imageView, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable, boolean isHugePic, Map<String, String> requestParams);

    void setLocalImageDrawalbe(ImageView imageView, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable);

    void setImageBackground(View view, String url, AbsListView lvParent);

    void setImageBackground(View view, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable, boolean isHugePic, Map<String, String> requestParams);

    void setLocalImageBackground(View view, String url, AbsListView lvParent, int displayMode,
            boolean isClearDrawable);

    void setFastScrollEnabled(AbsListView view, boolean enable);

    void preDownloadImage(String url, boolean isHugePic, Map<String, String> requestParams);

    void cancelPreDownloadImage(String url, boolean force);

    void removeImageCache(String url);

    boolean hasImageCache(String url);

    ImageInputStream getImageCache(String url);

    void clearMemoryCache(long maxToKeep);

    void clearMemoryCache(float rate);

    /**
     * The result is an ImageMemoryStatus, whose BitmapStatus entries carry the URL, display mode,
     * views and activity names.
     */
    ImageMemoryStatus dumpImageMemory();

    long getImageMemorySize();

    long getImageMaxMemSize();

    void registerEventListener(ImageEventListener listener);

    void unregisterEventListener(ImageEventListener listener);

    void setDecoder(ImageDecoder decoder);

    void fillImage2Cache(Bitmap bitmap, byte[] image, String url);

    void fillImage2Cache(Bitmap bitmap, byte[] image, String url, int displayMode);

    void fillImage2Cache(String url, String localUrl);
}
