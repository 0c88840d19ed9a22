/*
 * Exercises StreamInfoTask against a RadioServer on a free port, against a closed port and against
 * a plain web page. It exercises FileInfoTask against tags registered with Robolectric's
 * MediaMetadataRetriever shadow. lookUp resets result and errorCode, runs the task and waits until
 * onResult sets result. The stream tests share those two fields, so each lookup must finish before
 * the next starts.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import com.dorvavia.Disco.Radio.stub.RadioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The lookups behind the track info dialog, and how they fail. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StreamInfo result;
    private int errorCode;

    private void lookUp(Host host, String streamUrl) {
        // Resetting matters for a second lookup in the same test. Without it, the old result would
        // end the wait at once and the old errorCode would be checked.
        result = null;
        errorCode = 0;
        new StreamInfoTask(new StreamInfoTask.ResultListener() {
            @Override
            public void onResult(StreamInfo streamInfo) {
                result = streamInfo;
            }

            @Override
            public void onError(String url, int code) {
                errorCode = code;
            }
        }).execute(streamUrl);
        // Only onResult ends the wait, so a failing lookup is expected to call onError and then
        // onResult as well, as the second test checks.
        host.pumpUntil(() -> result != null, 10000);
    }

    @Test
    public void streamStatsComeFromTheServersStatsPage() throws Exception {
        Host host = new Host();
        // Port 0 takes a free port, one that cannot collide with DEFAULT_PORT.
        RadioServer server = RadioServer.start(0);
        try {
            // The comma in the title matters: the stats page separates its fields with commas and
            // the title is the last field, so it has to come back whole.
            server.setSongTitle("Night, Drive");
            lookUp(host, "http://localhost:" + server.getPort() + "/stream");
            assertEquals(0, errorCode);
            // Status 1 is the second stats field, which RadioServer always sends.
            assertEquals(1, result.status);
            assertEquals(RadioServer.BITRATE, result.bitrate);
            assertEquals("Night, Drive", result.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerThatIsDownOrNotAStatsPageGivesItsErrorAndEmptyInfo() throws Exception {
        Host host = new Host();
        RadioServer down = RadioServer.start(0);
        int port = down.getPort();
        // Starting and then stopping a server gives a port that was just free, so nothing listens
        // there and ERROR_NO_SERVER is expected.
        down.stop();
        lookUp(host, "http://localhost:" + port + "/stream");
        assertEquals(StreamInfoTask.ERROR_NO_SERVER, errorCode);
        // The test expects the very instance that StreamInfo.empty() returns, not merely an equal
        // one.
        assertSame(StreamInfo.empty(), result);

        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets a 200 answer with the same page, which holds no comma-separated stats.
        // Whichever page the task fetches, it should answer ERROR_NOT_STATS_PAGE.
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            lookUp(host, "http://localhost:" + web.getAddress().getPort() + "/stream");
            assertEquals(StreamInfoTask.ERROR_NOT_STATS_PAGE, errorCode);
        } finally {
            web.stop(0);
        }
    }

    /**
     * These fields are set by FileInfoTask's listener and read after the wait.
     */
    private TrackInfo tags;
    private boolean done;

    @Test
    public void aFilesTagsAreRead() {
        Host host = new Host();
        String url = "http://localhost:18000/files/song.wav";
        // The shadow answers for this exact url string, so it must equal what the task sets as its
        // data source.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        new FileInfoTask(trackInfo -> {
            tags = trackInfo;
            done = true;
        }).execute(url);
        // Waiting on done rather than on tags lets a null result end the wait and fail at
        // assertNotNull instead of waiting out the full 10000.
        host.pumpUntil(() -> done, 10000);
        assertNotNull(tags);
        assertEquals("Song", tags.title);
        assertEquals("Band", tags.artist);
        assertEquals("1979", tags.year);
        // No album was registered, so album is expected to stay null rather than become an empty
        // string.
        assertNull(tags.album);
    }
}
