/*
 * Probes a named database through DBManager and, when the SQLiteException message contains "error
 * code 26", logs it and deletes the database file together with its side files. Other exceptions
 * and messages leave the files alone.
 */
package com.alibaba.wukong.im;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.alibaba.bee.DBManager;

import java.io.File;
import java.io.FileFilter;

public class DbRepair {

    public static void repairDatabase(final Context context, String dbName) {
        try {
            // The returned path is ignored; the call only serves as the probe, and only
            // SQLiteException is caught.
            DBManager.getInstance().getPath(dbName);
        } catch (SQLiteException e) {
            String message = e.getMessage();
            if (message != null && message.contains("error code 26")) {
                Log.e("IMDatabase", "file is encrypted or is not a database");
                TraceLogger.logError("[TAG] Check DB", "[DB] err 26");
                File dbFile = context.getDatabasePath(dbName);
                deleteDatabase(dbFile);
            }
        }
    }

    /**
     * Returns true if at least one file was removed. Every delete runs regardless of earlier
     * results, because |= on booleans does not short-circuit.
     */
    private static boolean deleteDatabase(File file) {
        if (file == null) {
            return false;
        }
        boolean deleted = false;

        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();

        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();
        deleted |= new File(file.getPath() + "-encrypt").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            // For "abc.db" this matches any file in the same directory whose name starts with
            // "abc.db-mj".
            final String prefix = file.getName() + "-mj";
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            };
            for (File masterJournal : dir.listFiles(filter)) {
                deleted |= masterJournal.delete();
            }
        }
        return deleted;
    }

}
