/*
 * The network work is in doInBackground, which keeps the failure kind in errorCode and the asked
 * address in url; onPostExecute reads both to call the listener. readPage caps the body size, and
 * StreamInfo.parse decides whether it is a stats page. dropListener clears the listener, after
 * which a finished lookup reports nothing.
 */
package com.dorvavia.Disco.Radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast stats page (7.html) of the server of a stream: execute(streamUrl), for
 * example "http://host:8000/stream" asks "http://host:8000/7.html". On success the listener gets
 * onResult(info). On failure it gets onError(streamUrl, code) and then onResult(StreamInfo.empty()),
 * so the dialog still opens; the activities keep the url of codes ERROR_NOT_STATS_PAGE and
 * ERROR_NO_SERVER as lastBadHtml and do not ask that address again.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** The server answered, but not with a stats page (no 7.html, or not its CSV line). */
    public static final int ERROR_NOT_STATS_PAGE = -1;
    /** The lookup timed out: maybe a busy server, so the address may be asked again. */
    public static final int ERROR_TIMEOUT = -2;
    /** No server answered at that address, or the address is not an http url. */
    public static final int ERROR_NO_SERVER = -3;

    /**
     * Used for both the connect timeout and the read timeout, so a silent server can hold the
     * lookup for about 15 s per phase.
     */
    static final int TIMEOUT_MILLIS = 15000;
    /** A stats page is one short line; a longer body is something else (an audio stream). */
    private static final int MAX_PAGE_BYTES = 16384;

    /** Both are called on the main thread. */
    public interface ResultListener {
        void onResult(StreamInfo streamInfo);

        void onError(String url, int errorCode);
    }

    private ResultListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // With no argument url stays null; new URL(null) then throws MalformedURLException, an
        // IOException, so the result is ERROR_NO_SERVER.
        url = urls.length > 0 ? urls[0] : null;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // startsWith("http") accepts both http and https.
            if (!streamUrl.getProtocol().startsWith("http")) {
                errorCode = ERROR_NO_SERVER;
                return null;
            }
            // Only protocol, host and port are kept, so path and query are dropped. getPort()
            // gives -1 when the url names no port, and the URL constructor then uses the
            // protocol's default port.
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast 1.x sends the stream instead of its pages to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, redirects included, counts as no stats page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_STATS_PAGE;
                return null;
            }
            String page = readPage(connection.getInputStream());
            StreamInfo info = page != null ? StreamInfo.parse(page) : null;
            if (info == null) {
                errorCode = ERROR_NOT_STATS_PAGE;
            }
            return info;
        } catch (InterruptedIOException e) {
            errorCode = ERROR_TIMEOUT;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_NO_SERVER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The body as UTF-8 text, or null when it is longer than a stats page can be. */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // The check runs after each block of up to 1 KB. After 16 full blocks the size is
                // 16384, which still passes; the 17th brings it to 17408 and stops the read, so an
                // endless audio stream cannot hold the task.
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (listener == null) {
            return;
        }
        // A failed lookup reports the code first and then hands out the shared empty instance, so
        // onResult always gets a non-null value.
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onResult(info);
    }

    @Override
    protected void dropListener() {
        // With the listener gone, onPostExecute returns at once, so a finished lookup does not
        // reach a client that has let it go.
        listener = null;
    }
}
