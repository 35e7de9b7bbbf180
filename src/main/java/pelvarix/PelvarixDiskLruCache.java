/*
 * Disk cache of files keyed by string. Each key maps to an MD5-named file, so any string is a
 * legal name. get refreshes a file's modified time, and trim deletes by oldest modified time, so
 * reads and writes both count as use. save writes to a temporary file, renames it into place, then
 * trims.
 */
package pelvarix;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files under cacheDir/name, one per key (named by the key's MD5); the least recently used go
 * first once the total passes maxBytes.
 */
public class PelvarixDiskLruCache implements DiskCache<String, File>, CacheDataStore {
    public File directory;
    public long maxBytes;
    /**
     * Stored only; nothing in this class reads it.
     */
    public String description;

    public PelvarixDiskLruCache(Context context, String name, long maxBytes) {
        this.directory = CacheFileHelper.createDirectory(context.getCacheDir() + File.separator + name);
        this.maxBytes = maxBytes;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public File fileFor(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 keeps the digest positive, and %032x pads it to 32 hex
            // digits, so a digest with leading zero bytes still gives a 32-character name.
            return new File(directory, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the name comes from hashCode, which can be negative and can
            // collide between keys.
            return new File(directory, String.valueOf(key.hashCode()));
        }
    }

    @Override
    public synchronized File get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        // Touching the file marks it as recently used for trim.
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    @Override
    public synchronized void save(String key, InputStream in) throws IOException {
        File file = fileFor(key);
        // Writing under a .tmp name means a partial write never carries the key's name.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > -1) {
                out.write(buffer, 0, n);
            }
        }
        // If the rename fails, the temporary file is deleted and the caller gets an IOException.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("can't store " + key);
        }
        // Trimming after every save keeps the total near maxBytes.
        trim();
    }

    public final void trim() {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory can't be listed; then nothing is removed.
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Oldest files go first until the total fits: with maxBytes 100 and files of 40 (oldest),
        // 50 and 30 bytes, the 40 is removed and 80 stays.
        for (int i = 0; total > maxBytes && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
