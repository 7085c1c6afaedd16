/*
 * Writes trace log lines for one trace id per instance. Each line goes to the TraceWriter for the
 * category and is also kept in a per-id LogCache shared by all instances. startTrace obtains and
 * retains the id and makes it current. info, bridge and error then format lines with buildLogLine.
 * error also flushes every line cached since the last error at level 1. TraceRefRegistry catches
 * instances collected without endTrace. The listener registered by init drops a cache once its id
 * has no references and no pending broadcasts.
 */
package com.alibaba.wukong.im;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.trace.Trace;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class DefaultTrace implements Trace {

    /**
     * Cap on the number of cached trace ids. Past it, getOrCreateCache evicts the oldest.
     */
    private static final int MAX_CACHE_COUNT = 30;

    /**
     * Shared by all instances. The wrap and obtainMessage methods only delegate to it.
     */
    protected static TraceCallbackWrapper wrapper = new TraceCallbackWrapper();
    /**
     * One registry for all instances, so startTrace in any instance reports lost traces left by
     * any other.
     */
    private static TraceRefRegistry refRegistry = new TraceRefRegistry();

    private String traceId;
    private TraceIdReference traceIdRef;

    // LogCache
    private LogCache logCache;
    /**
     * traceIds keeps insertion order for the static logCaches map, so the oldest of at most
     * MAX_CACHE_COUNT caches can be evicted. Both are shared by all instances and changed under
     * the class lock.
     */
    public static final ArrayList<String> traceIds = new ArrayList<String>(MAX_CACHE_COUNT);
    public static final HashMap<String, LogCache> logCaches = new HashMap<String, LogCache>(MAX_CACHE_COUNT);
    private TraceWriter logWriter = null;
    private String category = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Without this listener, caches leave the map only by eviction at MAX_CACHE_COUNT.
     */
    public static void init() {
        TraceIdReference.TraceIdListener listener = new TraceIdReference.TraceIdListener() {
            @Override
            public void onChanged(TraceIdReference ref) {
                if (ref.getRefCount() == 0 && ref.getPendingCount() == 0) {
                    String id = ref.getTraceId();
                    // remove cache
                    synchronized (DefaultTrace.class) {
                        logCaches.remove(id);
                        traceIds.remove(id);
                    }
                }
            }
        };
        TraceIdReference.registerListener(listener);
    }

    @Override
    public void startTrace(String id, String fileName, String... args) {
        try {
            logWriter = TraceWriter.getWriter(fileName);
            category = fileName;
            if (traceIdRef == null) {
                traceIdRef = TraceContext.obtain(null, "s");
                traceId = traceIdRef.getTraceId();
                // Cleared so that the next append looks up or creates the cache for the new id
                // instead of reusing an old one.
                logCache = null;
                traceIdRef.retain();
                TraceContext.setCurrentTraceId(traceId);
                if (!TextUtils.isEmpty(id)) {
                    String[] idAndArgs = new String[args.length+1];
                    idAndArgs[0] = id;
                    System.arraycopy(args, 0, idAndArgs, 1, args.length);
                    info(idAndArgs);
                }
                refRegistry.track(id, traceIdRef, this);
                List<TraceIdReference> errRefs = refRegistry.pollLostRefs();
                for (TraceIdReference ref : errRefs) {
                    ref.release();
                    String recordLog = buildLogLine("[T]", "traceErr: " + ref.getTag() + " should call endTrace !");
                    logWriter.write(recordLog, 0);

                    appendToCache(recordLog, false);
                }
            }
        } catch (NoSuchMethodError noSuchMethodError) {
            DoraemonLog.e("Trace", "" + noSuchMethodError.getMessage());
        }
    }

    @Override
    public void endTrace() {
        if (traceIdRef != null) {
            refRegistry.untrack(this);
        }

        if (traceIdRef != null) {
            if (traceIdRef.release() == 0) {
                TraceContext.setCurrentTraceId(null);
            }
            traceIdRef = null;
        }

    }

    @Override
    public void info(String... args) {
        // The check throws only in debug mode. Otherwise the line is written with whatever traceId
        // holds.
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String recordLog = buildLogLine("[I]", args);
        logWriter.write(recordLog, 0);
        appendToCache(recordLog, false);
    }

    /**
     * One arg fills log. Two args fill log and tag. Three or more fill log, tag and exp, and any
     * extras are ignored. Fields are joined by '\001' in this order: time, traceId, tag, level, an
     * empty field, log, exp. A newline ends the line.
     */
    private String buildLogLine(String loglevel, String... args) {
        String tag = "", log = "", exp = "";
        if (args != null) {
            switch (args.length) {
                case 1:
                    log = args[0];
                    break;
                case 2:
                    log = args[0];
                    tag = args[1];
                    break;
                default:
                    log = args[0];
                    tag = args[1];
                    exp = args[2];
                    break;
            }
        }
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(dateFormat.format(new Date()));
        } catch (NoSuchFieldError error) {
            builder.append("");
        }
        // traceId
        builder.append('\001').append(traceId);
        // tag
        builder.append('\001').append(tag);
        // level
        builder.append('\001').append(loglevel).append('\001').append("");
        // log
        builder.append('\001').append(log);
        // exception
        builder.append('\001').append(exp);
        builder.append("\n");
        return builder.toString();
    }

    @Override
    public void bridge(String traceIdA, String traceIdB) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String recordLog = buildLogLine("[B]", traceIdA, traceIdB);
        logWriter.write(recordLog, 0);
        appendToCache(recordLog, false);
    }

    @Override
    public void bridgeFrom(String traceIdFrom) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String recordLog = buildLogLine("[B]", traceIdFrom, traceId);
        logWriter.write(recordLog, 0);
        appendToCache(recordLog, false);
    }

    @Override
    public void bridgeTo(String traceIdTo) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String recordLog = buildLogLine("[B]", traceId, traceIdTo);
        logWriter.write(recordLog, 0);
        appendToCache(recordLog, false);
    }

    @Override
    public void error(String... args) {
        if (Doraemon.getDebugMode() && TextUtils.isEmpty(traceId)) {
            throw new RuntimeException("You should call startTraceLog firstly !!");
        }

        String recordLog = buildLogLine("[E]", args);
        logWriter.write(recordLog, 0);

        String logs = appendToCache(recordLog, true);
        logWriter.write(logs, 1);
    }

    /**
     * Returns the whole pending buffer after the append. When dump is true, it also sets hasError
     * for good and empties the buffer. It locks on the instance, while the shared maps are locked
     * on the class inside getOrCreateCache.
     */
    private synchronized String appendToCache(String log, boolean dump) {
        if (logCache == null) {
            logCache = getOrCreateCache(category, traceId, true);
        }
        String result = log;
        if (logCache != null) {
            logCache.pending.append(log);
            result = logCache.pending.toString();
            logCache.hasError =  logCache.hasError || dump;
            if (dump) {
                // reset
                logCache.pending.setLength(0);
            }
        }
        return result;
    }

    @Override
    public Runnable wrapRunnable(Runnable r) {
        return wrapper.wrapRunnable(r);
    }

    @Override
    public Callable<?> wrapCallable(Callable<?> c) {
        return wrapper.wrapCallable(c);
    }

    @Override
    public Message obtainMessage(Runnable r) {
        return wrapper.obtainMessage(r);
    }

    @Override
    public void fill2OutputStream(OutputStream os, String category, int level, Date start, Date end) {
        if (level > 1) {
            throw new RuntimeException("the trace level is not supported");
        }
        logWriter = TraceWriter.getWriter(category);
        logWriter.export(start, end, level, os);
    }

    /**
     * With create true, a cache is always returned. Example: after the 31st id is added,
     * traceIds[0] is removed from both collections. An instance already holding that cache keeps
     * appending to the detached object.
     */
    private static synchronized LogCache getOrCreateCache(String category, String id, boolean create) {
        LogCache cache = logCaches.get(id);
        if (cache == null && create) {
            cache = new LogCache();
            cache.traceId = id;
            cache.category = category;
            logCaches.put(id, cache);
            traceIds.add(id);
            // remove first
            if (traceIds.size() > MAX_CACHE_COUNT) {
                String oldest = traceIds.remove(0);
                logCaches.remove(oldest);
            }
        }
        return cache;
    }

    /**
     * pending holds lines since the last error. hasError stays true once any error has been
     * dumped.
     */
    public static class LogCache {
        public String traceId;
        boolean hasError = false;
        public StringBuffer pending = new StringBuffer();
        public String category = null;
    }
}
