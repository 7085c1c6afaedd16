/*
 * Queues file uploads as UploadTask runnables on the IM executor and returns at once. Each call to
 * upload or uploadStream first takes a request id from a counter shared across the process. The
 * task streams the file and reports progress after each chunk. It ends with one onUploadSuccess or
 * onUploadFailed call.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.base.IMService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads local files to the media server on the IM executor. The file's bytes are POSTed to the
 * upload URL, and a 200 answer carries the media id as its body; MediaIdManager turns that id into
 * the URL the file is served from.
 */
public class MediaUploader {

    private static final MediaUploader sInstance = new MediaUploader();

    /**
     * Read when a task runs, not when it is queued, so setUploadUrl also redirects tasks still
     * waiting. volatile makes a change visible to the executor threads.
     */
    private static volatile String sUploadUrl = "http://media.example/media/";

    /**
     * Ids run 1, 2, 3 in order of calls and are unique within the process.
     */
    private final AtomicInteger mRequestSeq = new AtomicInteger();

    public static MediaUploader getInstance() {
        return sInstance;
    }

    /**
     * Points uploads at another media server.
     */
    public static void setUploadUrl(String url) {
        sUploadUrl = url;
    }

    public void upload(String localPath, MediaUploadListener listener) {
        uploadStream(localPath, listener);
    }

    public UploadTask uploadStream(String path, MediaUploadListener listener) {
        // incrementAndGet hands out distinct ids without locking, even to callers on several
        // threads.
        UploadTask task = new UploadTask(Integer.toString(mRequestSeq.incrementAndGet()), path, listener);
        IMService.getInstance().getIMContext().getExecutor().execute(task);
        return task;
    }

    /**
     * One upload. A missing file or an I/O error fails with -1, an answer other than 200 with
     * the HTTP status.
     */
    public static class UploadTask implements Runnable {

        private final String mRequestId;
        private final String mPath;
        private final MediaUploadListener mListener;

        UploadTask(String requestId, String path, MediaUploadListener listener) {
            mRequestId = requestId;
            mPath = path;
            mListener = listener;
        }

        @Override
        public void run() {
            File file = new File(mPath.startsWith("file://") ? mPath.substring(7) : mPath);
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                // Taken before opening; for a missing file the FileInputStream below throws
                // FileNotFoundException, which the catch reports as -1.
                long total = file.length();
                in = new FileInputStream(file);
                conn = (HttpURLConnection) new URL(sUploadUrl).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // Sends a Content-Length and streams the body without buffering it whole, so
                // exactly total bytes must be written.
                conn.setFixedLengthStreamingMode(total);
                OutputStream out = conn.getOutputStream();
                byte[] buf = new byte[8192];
                long sent = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    // Progress follows each 8192-byte chunk, e.g. a 20000-byte file reports 8192
                    // (40%), 16384 (81%) and 20000 (100%).
                    mListener.onUploadProgress(mRequestId, (int) total, (int) sent, (int) (sent * 100 / total));
                }
                // Closing the request body finishes it before the status is read.
                out.close();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    mListener.onUploadFailed(mRequestId, code, conn.getResponseMessage());
                    return;
                }
                InputStream body = conn.getInputStream();
                ByteArrayOutputStream mediaId = new ByteArrayOutputStream();
                // The whole response body is the media id. It is read to the end, then decoded as
                // UTF-8 and trimmed.
                while ((n = body.read(buf)) > 0) {
                    mediaId.write(buf, 0, n);
                }
                body.close();
                mListener.onUploadSuccess(mRequestId, mediaId.toString("UTF-8").trim());
            } catch (IOException e) {
                // Covers a missing file and connection or stream errors; -1 keeps these apart from
                // HTTP statuses.
                mListener.onUploadFailed(mRequestId, -1, e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    // Runs on every path, including the early return for a status other than 200.
                    conn.disconnect();
                }
            }
        }
    }
}
