/*
 * Hands out one writer per category through getWriter, and that writer's lock orders all its
 * writes and exports. write appends a record as given to the file for its level and the current
 * day. export walks the day files from the start day up to end and copies the lines whose stamp
 * falls in the range. The check needs each record to begin with a stamp in stampFormat; lines
 * without one follow the decision of the last stamped line.
 */
package com.alibaba.wukong.im;

import android.content.Context;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Appends trace records of one category to a file per level and day, under
 * files/trace/&lt;category&gt;/&lt;level&gt;-&lt;yyyyMMdd&gt;.log. Nothing is written before Doraemon.init,
 * since the files dir is not known yet.
 */
public class TraceWriter {

    private static final Map<String, TraceWriter> writers = new HashMap<String, TraceWriter>();

    private final String category;
    /**
     * SimpleDateFormat is not thread-safe; the synchronized write and export keep each writer's
     * formats on one thread at a time.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    // the stamp DefaultTrace puts at the start of each record
    private final SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private TraceWriter(String category) {
        this.category = category;
    }

    /**
     * Synchronized on the class, so two threads asking for a new category get the same writer and
     * share its lock.
     */
    public static synchronized TraceWriter getWriter(String category) {
        TraceWriter writer = writers.get(category);
        if (writer == null) {
            writer = new TraceWriter(category);
            writers.put(category, writer);
        }
        return writer;
    }

    public synchronized void write(String record, int level) {
        File dir = getDir();
        if (dir == null) {
            // Before a context exists, the record is dropped, not queued.
            return;
        }
        FileOutputStream out = null;
        try {
            // Creates the category folder on its first write; an existing folder is left as is.
            dir.mkdirs();
            // true opens the file for appending. The day is taken at write time, so a record
            // written after midnight goes to the next day's file.
            out = new FileOutputStream(getFile(dir, level, new Date()), true);
            // No separator is added, so a record has to carry its own line end for export to read
            // it as separate lines.
            out.write(record.getBytes("UTF-8"));
        } catch (IOException e) {
            DoraemonLog.e("TraceWriter", "write failed", e);
        } finally {
            IOUtils.close(out);
        }
    }

    /**
     * Writes the records of the level stamped in [start, end), lines that carry on a record
     * included.
     */
    public synchronized void export(Date start, Date end, int level, OutputStream os) {
        File dir = getDir();
        if (dir == null) {
            return;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        // Starts at midnight of start's day so that day's file is read. For example, start at
        // 10:30 one day and end at 09:00 two days later reads three files, the last only because
        // its midnight is before end.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        try {
            while (day.getTime().before(end)) {
                File file = getFile(dir, level, day.getTime());
                // Days with no file are skipped.
                if (file.exists()) {
                    exportFile(file, start, end, os);
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (IOException e) {
            DoraemonLog.e("TraceWriter", "export failed", e);
        }
    }

    private void exportFile(File file, Date start, Date end, OutputStream os) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            boolean inRange = false;
            String line;
            while ((line = reader.readLine()) != null) {
                // With a ParsePosition, parse returns null instead of throwing when the line does
                // not begin with a stamp, and ignores the text after the stamp.
                Date stamp = stampFormat.parse(line, new ParsePosition(0));
                if (stamp != null) {
                    // A stamped line decides in or out, and the unstamped lines after it inherit
                    // that decision. inRange starts false, so unstamped lines at the top of a file
                    // are skipped.
                    inRange = !stamp.before(start) && stamp.before(end);
                }
                if (inRange) {
                    // readLine drops line ends, so "\n" is put back, and a line ending in "\r\n"
                    // comes out ending in "\n".
                    os.write((line + "\n").getBytes("UTF-8"));
                }
            }
        } finally {
            IOUtils.close(reader);
        }
    }

    private File getDir() {
        Context context = Doraemon.getContext();
        return context == null ? null : new File(new File(context.getFilesDir(), "trace"), category);
    }

    private File getFile(File dir, int level, Date day) {
        // The name is the level, a dash and the day in yyyyMMdd, e.g. level 3 gives 3-yyyyMMdd.log
        // with that day's digits.
        return new File(dir, level + "-" + dayFormat.format(day) + ".log");
    }
}
