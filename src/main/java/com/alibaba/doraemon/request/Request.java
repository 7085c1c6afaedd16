/*
 * Describes one network request.
 */
package com.alibaba.doraemon.request;

import com.alibaba.doraemon.Priority;

import java.util.Map;

public interface Request {
    /**
     * Setters return the Request so calls chain; setRequestParams, markHugeDownload, start, cancel
     * and the group calls return nothing and end a chain.
     */
    Request setCacheKey(String key);

    String getCacheKey();

    Request setRequestUrl(String url);

    String getRequestUrl();

    Request setCacheClient(CacheClient client);

    Request setPriority(Priority priority);

    Request setResponseReceiver(ResponseReceiver receiver);

    Request setTag(int key, Object tag);

    Object getTag(int key);

    Request setReadCacheOnly(boolean readCacheOnly);

    boolean isReadCacheOnly();

    void setRequestParams(Map<String, String> params);

    void markHugeDownload();

    boolean isHugeDownload();

    void start();

    void cancel(boolean force);

    /**
     * The three group calls that follow take no name and apply to the group this call names.
     */
    void addReqest2Group(String group);

    void pauseGroupRequset();

    void resumeGroupRequest();

    void cancelGroupRequest(boolean force);
}
