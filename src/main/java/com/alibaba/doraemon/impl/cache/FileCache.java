/*
 * Stores each key as up to three files named from the key, and every public method locks the
 * instance so writes, reads and removals on one cache never interleave. write and wirteHuge clear
 * the entry and then go through appendHuge, which streams the data in, writes the description and
 * creates the completion mark last. read and has inspect the same three files. Paths are rebuilt
 * on every call from the current directory name and Doraemon's context, so Doraemon.init must run
 * before any access.
 */
package com.alibaba.doraemon.impl.cache;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under the app's cache dir: {@code <dir>/<md5(key)>} holds the data, a ".desc" file the
 * description, and a ".done" file marks the entry complete. An append that stops early leaves an
 * entry without the mark, which a later append continues; appending to a complete entry starts it
 * anew.
 */
public class FileCache implements Cache {
    /**
     * Subdirectory name under the context's cache dir. It is volatile, so a setCacheDir from
     * another thread is seen by the next path built, while entries written under the old name stay
     * where they are.
     */
    private volatile String cacheDir;

    FileCache(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public void setCacheDir(String dir) {
        cacheDir = dir;
    }

    @Override
    public boolean write(String key, byte[] data, byte[] description) {
        return wirteHuge(key, new ByteArrayInputStream(data), description);
    }

    @Override
    public synchronized boolean wirteHuge(String key, InputStream in, byte[] description) {
        remove(key);
        return appendHuge(key, in, description);
    }

    @Override
    public synchronized boolean appendHuge(String key, InputStream in, byte[] description) {
        // Only a complete entry is cleared. A partial one is kept, and the append-mode stream
        // below adds to its end: 600 bytes left by a failure plus 400 appended gives 1000 bytes
        // and the .done mark.
        if (has(key)) {
            remove(key);
        }
        File data = file(key, "");
        data.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(data, true);
            IOUtils.copy(in, out);
            out.close();
            if (description != null) {
                out = new FileOutputStream(file(key, ".desc"));
                out.write(description);
                out.close();
            }
            // Made last, so has reports true only after the data and description have been
            // written.
            file(key, ".done").createNewFile();
            return true;
        } catch (IOException e) {
            IOUtils.close(out);
            return false;
        }
    }

    /**
     * Returns null when nothing is stored under the key; an incomplete entry is returned as such.
     */
    @Override
    public synchronized CacheEntity read(String key) {
        File data = file(key, "");
        File desc = file(key, ".desc");
        try {
            byte[] description = null;
            if (desc.exists()) {
                InputStream in = new FileInputStream(desc);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                IOUtils.copy(in, out);
                IOUtils.close(in);
                description = out.toByteArray();
            }
            // When nothing is stored, opening the data file throws FileNotFoundException, which
            // gives null. The entity keeps this open stream, so the caller must close
            // getCacheData; length is the file size at this moment.
            return new FileEntity(new FileInputStream(data), description, file(key, ".done").exists(), data.length());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized boolean remove(String key) {
        file(key, ".done").delete();
        file(key, ".desc").delete();
        return file(key, "").delete();
    }

    @Override
    public synchronized boolean has(String key) {
        // An entry without the mark, such as one left by a failed append, counts as absent here
        // although read still returns it.
        return file(key, "").exists() && file(key, ".done").exists();
    }

    private File file(String key, String suffix) {
        File root = new File(Doraemon.getContext().getCacheDir(), cacheDir);
        return new File(root, IOUtils.md5(key) + suffix);
    }

    private static class FileEntity implements CacheEntity {
        private final InputStream data;
        private final byte[] description;
        private final boolean integrity;
        private final long length;

        FileEntity(InputStream data, byte[] description, boolean integrity, long length) {
            this.data = data;
            this.description = description;
            this.integrity = integrity;
            this.length = length;
        }

        @Override
        public InputStream getCacheData() {
            return data;
        }

        @Override
        public byte[] getCacheDescription() {
            return description;
        }

        @Override
        public boolean isIntegrity() {
            return integrity;
        }

        @Override
        public long length() {
            return length;
        }
    }
}
