/*
 * Drives AudioService through its intent actions and checks its state, its notification count and
 * the state broadcasts it sends. setUp registers a receiver that collects the state and error
 * broadcasts into states. It also gives the service a playlist expanded from one station's
 * resource arrays. Each test then delivers action intents through Host and pumps, so the service's
 * asynchronous preparation completes before the assertions run.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** AudioService plays, pauses, stops and moves between a playlist's entries. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    private AudioService service;
    /**
     * Each broadcast's state extra in arrival order, or ERROR when a broadcast carries no state
     * extra.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        service = host.audio.get();
        IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
        filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                states.add(state != null ? state : "ERROR");
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.fromResources(host.app, R.array.Radio76610_track_files, R.array.Radio76610_track_titles,
                R.array.Radio76610_track_descriptions, R.array.Radio76610_track_types);
        // The playlist is set before any play intent, so TRACK_INDEX 0 refers to its first entry.
        service.setPlaylist(expander.build());
    }

    private void send(String action) {
        host.deliver(new Intent(action, null, host.app, AudioService.class));
        // Pumping after each action lets the next assertion see its effect.
        host.pump();
    }

    private int notifications() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void playPauseResumeNextPreviousStop() {
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", 0);
        host.deliver(play);
        host.pump();
        assertTrue(service.isPlaying());
        // Host makes every source ready after 10 ms, so a single pump reaches the playing state.
        assertEquals("Radio 76610 live", service.getNowPlayingText());
        assertEquals(1, notifications());

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", 0));
        host.pump();
        assertTrue(service.isPlaying());

        send(service.getNextAction());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals(0, notifications());
        // Only the first and last states are fixed; how many states the next and previous steps
        // broadcast in between is left open.
        assertEquals("Preparing", states.get(0));
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void aSourceThatCannotBeOpenedIsReportedAndStops() {
        // With no media info for any source, and setDataSource throwing for entry 0's URI,
        // preparation fails before anything plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(
                service.getPlaylist().getUri(0)), new java.io.IOException("unreachable"));
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", 0);
        host.deliver(play);
        host.pump();
        // The failure must leave playback off and send a broadcast without a state extra.
        assertFalse(service.isPlaying());
        assertTrue(states.contains("ERROR"));
    }
}
