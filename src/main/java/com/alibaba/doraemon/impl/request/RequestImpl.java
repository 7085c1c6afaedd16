/*
 * Builder-style setters configure one request; start registers it in its groups and submits it to
 * the thread pool artifact. run then either holds the request for a paused group or loads it and
 * delivers the result. All group state, plus each request's active and held flags, lives behind
 * the static groups lock. Cancellation and the open connection are volatile so cancel can act from
 * any thread. leave ends membership after a run or a cancel, so a late run finds the request
 * inactive and does nothing.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.threadpool.Thread;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An HTTP GET run on a THREAD worker. The cache client is asked first; a downloaded body is saved
 * through it with its exact length and the headers as JSON with lower-case names, then read back.
 * Groups are kept in a static registry by name, so any request naming a group can pause, resume
 * or cancel the started requests in it; a paused group holds its requests that have not run yet.
 */
public class RequestImpl implements Request, Runnable {
    private static final String THREAD_GROUP = "doraemon_request";
    /**
     * Shared by every request and also used as the lock for group state; a group exists while it
     * has members or is paused.
     */
    private static final Map<String, Group> groups = new HashMap<String, Group>();

    private final Set<String> groupNames = new LinkedHashSet<String>();
    /**
     * Synchronized map so tags can be set and read from the worker and caller threads; keys are
     * boxed ints.
     */
    private final Map<Integer, Object> tags = Collections.synchronizedMap(new HashMap<Integer, Object>());
    private String cacheKey;
    private String requestUrl;
    private CacheClient cacheClient;
    private Priority priority = Priority.LOW;
    private ResponseReceiver receiver;
    private boolean readCacheOnly;
    private boolean hugeDownload;
    private Map<String, String> requestParams;
    // active and held are guarded by groups
    private boolean active;
    private boolean held;
    private volatile boolean cancelled;
    /**
     * Set only while load is connected, so cancel(true) on another thread can disconnect it;
     * load's finally clears it.
     */
    private volatile HttpURLConnection connection;

    private static class Group {
        boolean paused;
        final Set<RequestImpl> members = new LinkedHashSet<RequestImpl>();
    }

    @Override
    public Request setCacheKey(String key) {
        cacheKey = key;
        return this;
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    @Override
    public Request setRequestUrl(String url) {
        requestUrl = url;
        return this;
    }

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public Request setCacheClient(CacheClient client) {
        cacheClient = client;
        return this;
    }

    @Override
    public Request setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public Request setResponseReceiver(ResponseReceiver receiver) {
        this.receiver = receiver;
        return this;
    }

    @Override
    public Request setTag(int key, Object tag) {
        tags.put(key, tag);
        return this;
    }

    @Override
    public Object getTag(int key) {
        return tags.get(key);
    }

    @Override
    public Request setReadCacheOnly(boolean readCacheOnly) {
        this.readCacheOnly = readCacheOnly;
        return this;
    }

    @Override
    public boolean isReadCacheOnly() {
        return readCacheOnly;
    }

    @Override
    public void setRequestParams(Map<String, String> params) {
        requestParams = params;
    }

    @Override
    public void markHugeDownload() {
        hugeDownload = true;
    }

    @Override
    public boolean isHugeDownload() {
        return hugeDownload;
    }

    @Override
    public void start() {
        synchronized (groups) {
            // Membership is recorded before submitting, so a pause or cancel through the group
            // issued right after start already covers this request.
            active = true;
            for (String name : groupNames) {
                group(name).members.add(this);
            }
        }
        submit();
    }

    /**
     * Callbacks stop; with force a running download is also disconnected.
     */
    @Override
    public void cancel(boolean force) {
        // Setting cancelled first suppresses every later receiver callback, and leave clears
        // active so a queued run returns at once. Without force, a running download continues to
        // the end, but its result is dropped.
        cancelled = true;
        leave();
        HttpURLConnection conn = connection;
        if (force && conn != null) {
            // Disconnecting makes the blocked read in load throw, ending that download with a -1
            // response that is never delivered.
            conn.disconnect();
        }
    }

    @Override
    public void addReqest2Group(String group) {
        synchronized (groups) {
            groupNames.add(group);
            if (active) {
                group(group).members.add(this);
            }
        }
    }

    @Override
    public void pauseGroupRequset() {
        synchronized (groups) {
            for (String name : groupNames) {
                // Creates the group if needed; leave keeps a paused group even with no members, so
                // requests started into it later are held too.
                group(name).paused = true;
            }
        }
    }

    @Override
    public void resumeGroupRequest() {
        List<RequestImpl> ready = new ArrayList<RequestImpl>();
        synchronized (groups) {
            for (String name : groupNames) {
                Group group = groups.get(name);
                if (group == null) {
                    continue;
                }
                group.paused = false;
                if (group.members.isEmpty()) {
                    groups.remove(name);
                }
                for (RequestImpl request : group.members) {
                    // A request in several groups stays held while any of them is paused: if A and
                    // B are both paused, resuming A keeps it held, and resuming B then submits it.
                    if (request.held && !request.isPaused()) {
                        request.held = false;
                        ready.add(request);
                    }
                }
            }
        }
        for (RequestImpl request : ready) {
            request.submit();
        }
    }

    @Override
    public void cancelGroupRequest(boolean force) {
        List<RequestImpl> members = new ArrayList<RequestImpl>();
        synchronized (groups) {
            for (String name : groupNames) {
                // Removing the groups also drops their paused flag; members are cancelled after
                // the lock is released, so disconnects happen outside it.
                Group group = groups.remove(name);
                if (group != null) {
                    members.addAll(group.members);
                }
            }
        }
        for (RequestImpl request : members) {
            request.cancel(force);
        }
    }

    @Override
    public void run() {
        // These checks share the lock with pause, resume and cancel, so a request is either held
        // here and later resubmitted or goes on to load; a pause arriving after this point no
        // longer stops it.
        synchronized (groups) {
            if (!active) {
                return;
            }
            if (isPaused()) {
                held = true;
                return;
            }
        }
        Response response = load();
        leave();
        if (!cancelled) {
            // A receiver must be set before start: the result goes to it unless cancel ran first,
            // and a null receiver throws NullPointerException.
            receiver.onRequestFinsh(this, response);
        }
    }

    private void submit() {
        // Every submit re-reads THREAD and sets the doraemon_request group, a group concurrency of
        // 3 and this request's priority before starting this Runnable.
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(THREAD_GROUP);
        thread.setGroupConcurrents(3);
        thread.setPriority(priority);
        thread.start(this);
    }

    private Response load() {
        if (cacheClient != null) {
            Response cached = cacheClient.onReadData(this);
            if (cached != null) {
                RequestInputStream body = cached.getResponseBody();
                // A cached response is used only if its body holds at least the stated length:
                // dataLength 1000 with a 1000-byte body is returned, while 600 bytes or a
                // dataLength of -1 fails.
                if (cached.dataLength() >= 0 && body != null && body.length() >= cached.dataLength()) {
                    return cached;
                }
                // a partial entry left by a broken download is dropped and loaded again
                cacheClient.onRemoveData(this);
            }
        }
        // With readCacheOnly, a cache miss ends with status -1 and no body, without touching the
        // network.
        if (readCacheOnly) {
            return new HttpResponse(-1, "not in cache: " + cacheKey);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection = conn;
            if (requestParams != null) {
                for (Map.Entry<String, String> param : requestParams.entrySet()) {
                    conn.setRequestProperty(param.getKey(), param.getValue());
                }
            }
            int status = conn.getResponseCode();
            // Integer division keeps only the hundreds: 204 gives 2 and passes, while 304 and 404
            // give 3 and 4 and return a failure such as "404 Not Found" with no body.
            if (status / 100 != 2) {
                conn.disconnect();
                return new HttpResponse(status, status + " " + conn.getResponseMessage());
            }
            if (!cancelled) {
                receiver.onRequestStarted(this);
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (String name : conn.getHeaderFields().keySet()) {
                // The null key is HttpURLConnection's status line. Names are lower-cased with
                // Locale.US so keys do not depend on the device locale, and getHeaderField keeps
                // only the last value of a repeated header.
                if (name != null) {
                    headers.put(name.toLowerCase(Locale.US), conn.getHeaderField(name));
                }
            }
            // -1 when the server sends no length, which turns off the progress callbacks below.
            long total = conn.getContentLengthLong();
            OutInputStream body = new OutInputStream();
            InputStream in = conn.getInputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                body.write(chunk, 0, n);
                if (total > 0 && !cancelled) {
                    receiver.onProgressChange(this, total, body.length());
                }
            }
            in.close();
            if (cacheClient != null && cacheClient.onSaveData(this, body, body.length(),
                    new JSONObject(headers).toString().getBytes("UTF-8"))) {
                Response saved = cacheClient.onReadData(this);
                if (saved != null) {
                    return saved;
                }
            }
            // Rewinds in case onSaveData consumed the body, so the returned response reads from
            // the first byte.
            body.reset();
            return new HttpResponse(status, null, headers, body);
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return new HttpResponse(-1, String.valueOf(e));
        } finally {
            connection = null;
        }
    }

    private boolean isPaused() {
        for (String name : groupNames) {
            Group group = groups.get(name);
            if (group != null && group.paused) {
                return true;
            }
        }
        return false;
    }

    private void leave() {
        synchronized (groups) {
            // Clearing held stops a later resume from resubmitting a request that already ran or
            // was cancelled.
            active = false;
            held = false;
            for (String name : groupNames) {
                Group group = groups.get(name);
                if (group != null) {
                    group.members.remove(this);
                    if (group.members.isEmpty() && !group.paused) {
                        groups.remove(name);
                    }
                }
            }
        }
    }

    private static Group group(String name) {
        Group group = groups.get(name);
        if (group == null) {
            group = new Group();
            groups.put(name, group);
        }
        return group;
    }
}
