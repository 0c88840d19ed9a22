/*
 * Drives two stations' playlist manager services with LOAD and EXPAND intents and records their
 * local broadcasts. listen registers for one station's five result actions and stores each one as
 * its suffix plus the STATUS extra in brackets, so a whole run compares as a single string. load
 * and expand build the intents, and expand also seeds the manager's static current playlist with
 * one built from just an id and a name. Host calls onHandleIntent directly, so the answers are in
 * place once pump returns.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvavia.Disco.Radio.stub.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.List;

/** A station's playlist manager loads, expands and saves its playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key that the managers read or send.
     */
    private static final String EXTRA = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
    private RadioServer server;
    private Host host;
    /**
     * Each entry looks like PLAYLIST_NOT_LOADED(NOT_FOUND), or is just the suffix when no status
     * extra was sent.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(RadioServer.DEFAULT_PORT);
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void listen(String station) {
        String prefix = "com.dorvavia.Disco.Radio." + station + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps only the action's suffix, so the station prefix followed by PLAYLIST_SAVED
                // becomes PLAYLIST_SAVED.
                answers.add(intent.getAction().replace(prefix, "") + (status != null ? "(" + status + ")" : ""));
            }
        }, filter);
    }

    private Intent load(String station, long maxAge) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio." + station + ".PlaylistManager.action.LOAD");
        // The class name makes the intent explicit, which Host.deliver needs because it reads the
        // class from the component.
        intent.setClassName(host.app, "com.dorvavia.Disco.Radio." + station + "_PlaylistManager");
        intent.putExtra(EXTRA + "FILENAME", station + "_playlist.json");
        // The tests pass one day to accept a fresh file and 1 ms to make it stale.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent expand(String station, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "com.dorvavia.Disco.Radio." + station;
        expander.name = station + "/playlist";
        Playlist playlist = expander.build();
        // Only two stations have a manager class here; any name other than Radio76608 seeds
        // Radio76609's.
        if (station.equals("Radio76608")) {
            Radio76608_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Radio76609_PlaylistManager.setCurrentPlaylist(playlist);
        }
        Intent intent = new Intent("com.dorvavia.Disco.Radio." + station + ".PlaylistManager.action.EXPAND");
        intent.setClassName(host.app, "com.dorvavia.Disco.Radio." + station + "_PlaylistManager");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", station + "_playlist.json");
        // Saving right after expanding is why a successful expansion answers with two broadcasts.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void missingFileThenExpandedAndSavedThenLoadedFreshOrStale() throws Exception {
        listen("Radio76608");
        host.deliver(load("Radio76608", 86400000L));
        host.pump();
        // No playlist file has been saved in this sandbox yet, so the load reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED(NOT_FOUND)]", answers.toString());

        answers.clear();
        host.deliver(expand("Radio76608", R.array.Radio76608_track_files, R.array.Radio76608_track_titles,
                R.array.Radio76608_track_descriptions, R.array.Radio76608_track_types));
        host.pump();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());
        Playlist expanded = Radio76608_PlaylistManager.getCurrentPlaylist();
        // The .pls entry became the stream it names; the other entries stay.
        assertEquals(3, expanded.size());
        assertEquals("http://localhost:" + RadioServer.DEFAULT_PORT + "/stream", expanded.getUri(1));
        // The expanded item's type is also marked as a live stream, not only given the server's
        // URI.
        assertTrue(expanded.getItem(1).type.isLiveStream());
        assertEquals(PlaylistStatus.SAVED, Radio76608_PlaylistManager.readStatus(host.app));

        answers.clear();
        host.deliver(load("Radio76608", 86400000L));
        host.pump();
        assertEquals("[PLAYLIST_LOADED]", answers.toString());
        assertEquals(3, Radio76608_PlaylistManager.getCurrentPlaylist().size());

        answers.clear();
        // The 5 ms sleep makes the saved file older than the 1 ms maximum age.
        Thread.sleep(5);
        host.deliver(load("Radio76608", 1L));
        host.pump();
        assertEquals("[PLAYLIST_NOT_LOADED(STALE)]", answers.toString());
    }

    @Test
    public void m3uEntryIsExpandedIntoItsStream() {
        listen("Radio76609");
        host.deliver(expand("Radio76609", R.array.Radio76609_track_files, R.array.Radio76609_track_titles,
                R.array.Radio76609_track_descriptions, R.array.Radio76609_track_types));
        host.pump();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());
        Playlist expanded = Radio76609_PlaylistManager.getCurrentPlaylist();
        assertNotNull(expanded);
        assertEquals("http://localhost:" + RadioServer.DEFAULT_PORT + "/stream", expanded.getUri(1));
    }

    @Test
    public void expandingWithTheServerDownIsAnError() {
        // With the server stopped, the expansion cannot fetch the .pls entry and ends in a single
        // error broadcast.
        server.stop();
        listen("Radio76608");
        host.deliver(expand("Radio76608", R.array.Radio76608_track_files, R.array.Radio76608_track_titles,
                R.array.Radio76608_track_descriptions, R.array.Radio76608_track_types));
        host.pump();
        assertEquals("[ERROR(ERROR_EXPANDING)]", answers.toString());
    }

    /** A saved file that is not a playlist is a load error, not a load that goes on for ever. */
    @Test
    public void aBrokenFileIsALoadError() throws Exception {
        // Text that does not parse as a playlist, written where load looks for the file.
        try (FileOutputStream out = host.app.openFileOutput("Radio76608_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        listen("Radio76608");
        host.deliver(load("Radio76608", 86400000L));
        host.pump();
        assertEquals("[PLAYLIST_NOT_LOADED(ERROR_LOADING)]", answers.toString());
        // The failure is also kept as the manager's readable status, not only broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio76608_PlaylistManager.readStatus(host.app));
    }

    /** An expansion that a cancel reached first is reported once, as cancelled. */
    @Test
    public void aCancelledExpansionIsReportedOnce() throws Exception {
        listen("Radio76608");
        // The service is built by hand instead of through Host, so that the cancel and the
        // expansion reach the same instance.
        Radio76608_PlaylistManager manager = Robolectric.buildService(Radio76608_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand first, as Host does; the expansion then runs on
        // this thread and finds it already cancelled.
        manager.onStartCommand(new Intent(Radio76608_PlaylistManager.ACTION_CANCEL), 0, 1);
        Method handle = Radio76608_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, expand("Radio76608", R.array.Radio76608_track_files, R.array.Radio76608_track_titles,
                R.array.Radio76608_track_descriptions, R.array.Radio76608_track_types));
        host.pump();
        // Exactly one broadcast: the cancelled expansion must not also report expanded, saved or a
        // second error.
        assertEquals("[ERROR(CANCELLED_EXPANDING)]", answers.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio76608_PlaylistManager.readStatus(host.app));
    }
}
