/*
 * Implements the request library's cache hooks for voice clips on the shared AUDIOCACHE artifact,
 * keyed by each request's cache key. Saving writes a response stream together with its extra
 * bytes. Reading turns a stored entry into a response that always reports success with HTTP 200.
 * Removing deletes the entry. The constructor sets the artifact's cache directory to "audio", and
 * every hook looks up that same artifact, so they all work on that directory. AudioResponse parses
 * the entry's description into headers and hands the data out as an AudioStream.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores voice clips in the "AUDIOCACHE" artifact. Only complete entries are read back, and a
 * body always gives the whole clip as bytes, whatever its size.
 */
public class AudioCacheClient implements CacheClient {

    public AudioCacheClient() {
        Cache cache = (Cache) Doraemon.getArtifact("AUDIOCACHE");
        cache.setCacheDir("audio");
    }

    @Override
    public boolean onSaveData(Request request, InputStream inputStream, long length, byte[] extraBytes) {
        Cache cache = (Cache) Doraemon.getArtifact("AUDIOCACHE");
        // A null stream counts as a failed save and the cache is not touched; otherwise the result
        // of wirteHuge is returned, with the extra bytes passed along with the data.
        return inputStream != null && cache.wirteHuge(request.getCacheKey(), inputStream, extraBytes);
    }

    @Override
    public Response onReadData(Request request) {
        Cache cache = (Cache) Doraemon.getArtifact("AUDIOCACHE");
        CacheEntity entity = cache.read(request.getCacheKey());
        // An entry that exists but is incomplete has its data stream closed before null is
        // returned, so only complete entries ever become responses.
        if (entity == null || !entity.isIntegrity()) {
            IOUtils.close(entity == null ? null : entity.getCacheData());
            return null;
        }
        return new AudioResponse(entity);
    }

    @Override
    public boolean onRemoveData(Request request) {
        Cache cache = (Cache) Doraemon.getArtifact("AUDIOCACHE");
        return cache.remove(request.getCacheKey());
    }

    static class AudioStream extends RequestInputStream {
        private final InputStream in;
        private final int length;

        AudioStream(InputStream in, int length) {
            this.in = in;
            this.length = length;
        }

        @Override
        public byte[] toBytes() {
            // The buffer is presized with the entry's known length, so copying the whole remaining
            // stream does not have to regrow it.
            ByteArrayOutputStream out = new ByteArrayOutputStream(length);
            try {
                IOUtils.copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return out.toByteArray();
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            return in.read(buffer, offset, count);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    static class AudioResponse implements Response {
        private final Map<String, String> headers;
        private final CacheEntity entity;

        AudioResponse(CacheEntity entity) {
            byte[] description = entity.getCacheDescription();
            // The description bytes are decoded with the platform default charset and parsed as
            // JSON. Without a description the map is empty, so getResponseHeader returns null
            // instead of failing.
            headers = description != null ? CommonUtils.json2Map(new String(description))
                    : new HashMap<String, String>();
            this.entity = entity;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public String getErrorDescription() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return HttpURLConnection.HTTP_OK;
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            return headers;
        }

        @Override
        public String getResponseHeader(String key) {
            return headers.get(key);
        }

        @Override
        public RequestInputStream getResponseBody() {
            // Each call wraps the entity's data with its length narrowed to int; AudioStream
            // reports that value from length() and uses it to size the buffer in toBytes.
            return new AudioStream(entity.getCacheData(), (int) entity.length());
        }

        @Override
        public long dataLength() {
            return entity.length();
        }
    }
}
