/*
 * Static helpers only. A caller opens a connection, may check its content type, then calls
 * download, which always disconnects. Progress reports go through TransferCallback, whose
 * reportProgress return value can stop the copy.
 */
package com.dorvavia.Disco.Radio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP transfers for FileDownloader: opens a connection, checks its content type and copies the
 * body into a file while reporting progress to a TransferCallback.
 */
public final class HttpDownloader {

    /**
     * Receives the size of a transfer and its progress. reportProgress is called each time
     * getUpdateThreshold more bytes have arrived, and once at the end; returning true stops the
     * transfer.
     */
    public interface TransferCallback {
        int getUpdateThreshold();

        boolean reportProgress(long transferredBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection. acceptHeader and userAgent are sent when not null. A response code
     * of 400 or above throws an IOException naming the code.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // URL.openConnection returns an HttpURLConnection only for http and https URLs, so any
        // other scheme fails at this cast.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (acceptHeader != null) conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request. Redirects have been followed by then.
        int code = conn.getResponseCode();
        // The connection is disconnected before the exception is thrown, so the caller receives
        // nothing to clean up.
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn;
    }

    /**
     * True when the connection's content type (without its parameters) equals one of the given
     * types, ignoring case.
     */
    public static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> unacceptableTypes) {
        // A response without a content type is accepted.
        String contentType = conn.getContentType();
        if (contentType == null) return false;
        int index = contentType.indexOf(';');
        // Example: "Audio/MPEG; charset=x" is compared as "audio/mpeg". Null entries in the
        // collection are skipped.
        if (index >= 0) contentType = contentType.substring(0, index);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : unacceptableTypes) {
            if (type != null && contentType.equals(type.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /**
     * Copies the body of conn into file. The file is deleted when the transfer fails or the
     * callback stops it, so a partial file is never left behind. Returns false when stopped.
     */
    public static boolean download(HttpURLConnection conn, File file, TransferCallback callback) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as is.
            if (callback != null) callback.setTotalBytes(conn.getContentLength());
            File parent = file.getParentFile();
            // Creates the missing parent directories. A failure to create them shows up when the
            // file is opened.
            if (parent != null) parent.mkdirs();
            in = new BufferedInputStream(conn.getInputStream());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16 * 1024];
            long transferred = 0;
            // Without a callback, the threshold is never reached and no reports happen.
            long nextReport = callback != null ? callback.getUpdateThreshold() : Long.MAX_VALUE;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                transferred += count;
                // Example: with a threshold of 65536 and reads of 16384 bytes, the first report
                // comes at 65536 and the next at 131072.
                if (callback != null && transferred >= nextReport) {
                    // A stop request returns false from inside try, so the finally block deletes
                    // the partial file.
                    if (callback.reportProgress(transferred)) return false;
                    nextReport = transferred + callback.getUpdateThreshold();
                }
            }
            out.flush();
            // The final report always runs, even below the threshold, and can still stop the
            // transfer.
            if (callback != null && callback.reportProgress(transferred)) return false;
            complete = true;
            return true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    complete = false;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more to read.
                }
            }
            // Disconnects on every path, including after an exception.
            conn.disconnect();
            // An exception or a stop leaves complete false, and the file is removed.
            if (!complete) file.delete();
        }
    }
}
