/*
 * Serves registered URLs from files in a cache directory, downloading a file again when it is
 * missing or stale. register stores the file name, MIME type, encoding and max age for a URL in a
 * concurrent map. load looks up that entry, calls download when the file is absent or older than
 * maxAge milliseconds, and wraps the file in a WebResourceResponse. download writes the body to a
 * .tmp file first and renames it onto the cache file only after the whole body has arrived.
 */
package com.pritario.h5game.dvdUrlCache;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 静态资源的本地缓存,缓存文件放在应用缓存目录(Android上的java.io.tmpdir)下
public class DVDUrlCache {
    private final File cacheDir = new File(System.getProperty("java.io.tmpdir"), "dvdUrlCache");
    /**
     * Keyed by the exact URL string, so a query or fragment must match too; ConcurrentHashMap lets
     * register and load run on different threads.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static class Entry {
        final String fileName;
        final String mimeType;
        final String encoding;
        final long maxAge;

        Entry(String fileName, String mimeType, String encoding, long maxAge) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.maxAge = maxAge;
        }
    }

    public void register(String url, String fileName, String mimeType, String encoding, long maxAge) {
        entries.put(url, new Entry(fileName, mimeType, encoding, maxAge));
    }

    // 缓存文件未过期时直接返回,否则先下载到缓存文件;失败时返回null
    public WebResourceResponse load(String url) {
        Entry entry = entries.get(url);
        if (entry == null) return null;
        File file = new File(cacheDir, entry.fileName);
        try {
            // Age is the file's mtime against the wall clock in milliseconds: with maxAge 1000, a
            // file written 1.5 s ago is downloaded again.
            if (!file.exists() || System.currentTimeMillis() - file.lastModified() > entry.maxAge) {
                download(url, file);
            }
            // The open FileInputStream belongs to the response, and whoever reads the response
            // closes it.
            return new WebResourceResponse(entry.mimeType, entry.encoding, new FileInputStream(file));
        } catch (IOException e) {
            // A failed download also lands here, so a stale file is not served when its refresh
            // fails.
            return null;
        }
    }

    private void download(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            cacheDir.mkdirs();
            File tmp = new File(cacheDir, file.getName() + ".tmp");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The .tmp file in the same directory keeps a partial body from replacing the cache
            // file.
            if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
        } finally {
            conn.disconnect();
        }
    }
}
