/*
 * Robolectric tests for the stream stats lookup, the file tag lookup and the activity's track info
 * dialog, each run against a local server or shadowed metadata. Each test creates a Host and pumps
 * it until a listener has filled the shared fields or a dialog is showing, with a time limit. The
 * listener callbacks write the fields, and the test reads them once pumping stops. The timeout
 * test must close its busy socket before a real server can bind that same port.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvavia.Disco.Radio.stub.RadioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The lookups behind the track info dialog, and how they fail. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Stays null until onResult runs, which is the condition lookUp pumps on.
     */
    private StreamInfo result;
    private int errorCode;

    /**
     * Both fields are reset first so a second lookup in the same test cannot pass on the previous
     * one's values. Pumping stops on a result, not on an error, so a failing lookup still has to
     * call onResult to end the wait early.
     */
    private void lookUp(Host host, String streamUrl) {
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
        host.pumpUntil(() -> result != null, 10000);
    }

    @Test
    public void streamStatsComeFromTheServersStatsPage() throws Exception {
        Host host = new Host();
        RadioServer server = RadioServer.start(0);
        try {
            server.setSongTitle("Night, Drive");
            // The assertion below checks that the title comes back unchanged, comma included.
            lookUp(host, "http://localhost:" + server.getPort() + "/stream");
            assertEquals(0, errorCode);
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
        // Starting and then stopping a server yields a port that was just free, so the lookup
        // finds nothing listening there.
        RadioServer down = RadioServer.start(0);
        int port = down.getPort();
        down.stop();
        lookUp(host, "http://localhost:" + port + "/stream");
        assertEquals(StreamInfoTask.ERROR_NO_SERVER, errorCode);
        // Even on an error the listener gets the shared empty instance, and that result is what
        // lets lookUp stop waiting.
        assertSame(StreamInfo.empty(), result);

        // This server answers every path with status 200 and an HTML page, so the connection
        // succeeds but the body is not a stats page.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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

    private TrackInfo tags;
    /**
     * Set apart from tags so pumping stops even if the callback hands over null; assertNotNull
     * then fails at once instead of waiting out the limit.
     */
    private boolean done;

    @Test
    public void aFilesTagsAreRead() {
        Host host = new Host();
        String url = "http://localhost:18000/files/song.wav";
        // Metadata is keyed by this exact URL string, and no album is registered, so album must
        // stay null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        new FileInfoTask(trackInfo -> {
            tags = trackInfo;
            done = true;
        }).execute(url);
        host.pumpUntil(() -> done, 10000);
        assertNotNull(tags);
        assertEquals("Song", tags.title);
        assertEquals("Band", tags.artist);
        assertEquals("1979", tags.year);
        assertNull(tags.album);
    }

    /** A lookup that timed out (a busy server) does not keep the stream from being asked again. */
    @Test
    public void aStreamWhoseLookupTimedOutIsAskedAgain() throws Exception {
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(Radio76630.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The context action needs loaded stations, so the test waits until the list has items.
        host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        // The station's stream address answers no request: the stats lookup times out.
        try (ServerSocket busy = new ServerSocket(RadioServer.DEFAULT_PORT)) {
            activity.onContextItemSelected(trackInfo);
            // The limit is longer than the lookup's own timeout, so the lookup gives up before
            // this wait does.
            host.pumpUntil(() -> infoDialog() != null, StreamInfoTask.TIMEOUT_MILLIS + 10000);
            // After the timeout the dialog title holds only the station name and no song.
            assertEquals("Radio 76630 live", infoTitle());
        }
        infoDialog().dismiss();
        activity.removeDialog(2);
        // The dialog is dismissed, removed from the activity and cleared from the shadow so
        // infoDialog cannot return the old one and the activity builds a new one.
        ShadowDialog.reset();
        RadioServer server = RadioServer.start(RadioServer.DEFAULT_PORT);
        try {
            activity.onContextItemSelected(trackInfo);
            host.pumpUntil(() -> infoDialog() != null, 10000);
            // A title ending in the song shows that the earlier timeout was not kept for this
            // stream.
            assertTrue(infoTitle(), infoTitle().endsWith(server.getSongTitle()));
        } finally {
            server.stop();
        }
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that contains the title view counts, so no other dialog is
        // mistaken for the info dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String infoTitle() {
        return String.valueOf(((TextView) infoDialog().findViewById(R.id.title_text)).getText());
    }
}
