package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.im.base.IMService;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TraceLogger {
    private static final char[] ALPHABET = "_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private static volatile String sLogUrl = "http://log.service.example/log";

    /**
     * Points trace uploads at another log server.
     */
    public static void setLogUrl(String url) {
        sLogUrl = url;
    }

    public static TraceWrapper createTrace(String tag) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.startTrace(tag, "" + IMService.getInstance().getIMContext().getUid());
        return new TraceWrapper(trace);
    }

    public static void logTrace(String mid, String tag, String msg) {
        TraceWrapper trace = null;
        try {
            trace = createTrace(tag);
            trace.infoWithId(msg, mid);
        } finally {
            endTrace(trace);
        }
    }

    public static void uploadLog(final Date start, final int level, final String alias) {
        IMService.getInstance().getIMContext().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sLogUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(20000);
                    connection.setUseCaches(false);

                    String boundary = randomBoundary();
                    String _boundary_line = "\r\n--" + boundary;

                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    connection.connect();

                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));

                    out.writeBytes(_boundary_line);
                    out.writeBytes("\r\n");
                    out.writeBytes("Content-Disposition:form-data;name=\"file\";filename=\"" + start.getTime() + "\"\r\n");
                    out.writeBytes("Content-Type:application/octet-stream\r\n");
                    out.writeBytes("Content-Transfer-Encoding:binary\r\n\r\n");

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(start);
                    cal.set(Calendar.HOUR_OF_DAY, 24);

                    Trace trace = (Trace) Doraemon.getArtifact("TRACE");
                    trace.fill2OutputStream(out, "" + IMService.getInstance().getIMContext().getUid(), level, start, cal.getTime());

                    out.writeBytes(_boundary_line);
                    out.writeBytes("\r\n");

                    out.writeBytes("Content-Disposition:form-data;name=\"m\"\r\n");
                    out.writeBytes("Content-Type:text/plain\r\n");
                    out.writeBytes("Content-Transfer-Encoding:8bit\r\n\r\n");

                    out.writeBytes(buildLogHeader(level, alias));
                    out.writeBytes(_boundary_line);
                    out.writeBytes("--\r\n"); // 限定符结束

                    out.flush();
                    out.close();

                    InputStream is = connection.getInputStream();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private static String buildLogHeader(int level, String alias) {
        StringBuilder headerSb = new StringBuilder();
        String bt = "\u0001";
        headerSb.append("1").append(bt) // proto version;
                .append(alias).append(bt) // alias name;
                .append("wk").append(bt) // app short name; appKey
                .append(IMConstants.VERSION.SDK).append(bt) // app version;
                .append("a").append(bt)  // os platform;
                .append(android.os.Build.VERSION.RELEASE).append(bt) // sys version;
                .append(android.os.Build.MANUFACTURER).append(bt) // manufacturer;
                .append(android.os.Build.MODEL).append(bt) // model;
                .append(level).append(bt) // log level;
        ;
        return headerSb.toString();
    }

    private static String randomBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();

        int count = rand.nextInt(11) + 20;
        for (int i = 0; i < count; i++) {
            int pos = rand.nextInt(ALPHABET.length);
            buffer.append(ALPHABET[pos]);
        }

        return buffer.toString();
    }

    public static void endTrace(TraceWrapper trace) {
        if (trace != null) {
            trace.endTrace();
        }
    }

    public static void logInfo(String tag, String msg) {
        TraceWrapper trace = null;
        try {
            trace = createTrace(tag);
            trace.info(msg);
        } finally {
            endTrace(trace);
        }
    }

    public static void logError(String tag, String errorMessage) {
        TraceWrapper trace = null;
        try {
            trace = createTrace(tag);
            trace.error(errorMessage);
        } finally {
            endTrace(trace);
        }
    }
}
