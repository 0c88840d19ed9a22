/*
 * Runs one test per station activity named in arrays.xml, each against a RadioServer on
 * DEFAULT_PORT that is started before the test and stopped after it. The test walks one station
 * through opening, playing its first entry, two track info dialogs, sharing, pausing and stopping.
 * It then relaunches the station with an AutoPlayTrack extra. Every step after the row click acts
 * on the same AudioService taken from host.audio, so the order matters: pause and stop apply to
 * the playback the click started, and the relaunch reuses that service.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvavia.Disco.Radio.stub.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every station (the parts that bring the stations in): it opens with its title and list in the saved shuffle mode, plays its
 * first entry through AudioService, shows that entry's track info and an asset's, shares it, pauses and stops;
 * the elapsed time blinks only while paused; a launch track plays once, not again on recreation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    /**
     * Reads arrays.xml as plain text from a path relative to the working directory, so the tests
     * must run from the module folder. Each item naming a class in this package becomes one run,
     * for example "<item>com.dorvavia.Disco.Radio.Radio76608</item>" gives "Radio76608". The
     * system property "stations" filters by substring: -Dstations=Radio76608 runs that one only. A
     * name listed twice gives two runs.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
        Matcher matcher = Pattern.compile("<item>com\\.dorvavia\\.Disco\\.Radio\\.(Radio\\d+)</item>").matcher(arrays);
        List<Object[]> stations = new ArrayList<>();
        while (matcher.find()) {
            if (System.getProperty("stations") == null || System.getProperty("stations").contains(matcher.group(1))) {
                stations.add(new Object[]{matcher.group(1)});
            }
        }
        return stations;
    }

    private final String station;
    private RadioServer server;

    public StationsTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        // DEFAULT_PORT is used rather than 0 because the station lists point at localhost:18000.
        server = RadioServer.start(RadioServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A RecyclerView creates its row views only during layout. Measuring and laying it out at 480
     * by 800 gives the layout manager a view for position 0 to return; otherwise
     * findViewByPosition would find none.
     */
    static View firstRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(0);
    }

    @Test
    public void opensPlaysShowsTrackInfoSharesAndStops() throws Exception {
        Host host = new Host();
        // A shuffle mode saved by an earlier run is taken up by the list that opens.
        host.app.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // setup() takes the activity through create, start and resume. asSubclass requires each
        // station name to be a class in this package that extends Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.dorvavia.Disco.Radio." + station).asSubclass(Activity.class)).setup().get();
        // "Radio76608" becomes "Radio 76608 live", the title the first entry is expected to show.
        String live = station.replace("Radio", "Radio ") + " live";
        assertEquals(station.replace("Radio", "Radio "), String.valueOf(((android.support.v7.app.AppCompatActivity) activity)
                .getSupportActionBar().getTitle()));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list fills asynchronously, so the test waits until the adapter exists and holds at
        // least one entry.
        host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        View row = firstRow(list);
        assertEquals(live, String.valueOf(((TextView) row.findViewById(R.id.row_title)).getText()));

        row.performClick();
        host.pump();
        // The service is read from host only after the click and pump have started playback.
        AudioService service = host.audio.get();
        assertTrue(service.isPlaying());
        // The SHUFFLE value saved in the preferences is expected to reach the service's playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(live, service.getNowPlayingText());
        assertEquals(live, String.valueOf(((TextView) activity.findViewById(R.id.track_title)).getText()));
        assertFalse("time blinks while playing", timeBlinks(activity));

        // The item id picks the list entry: 0 for the live stream here, and itemCount - 1 below.
        // Both lookups use group 6.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        host.pumpUntil(() -> infoDialog() != null, 10000);
        Dialog dialog = infoDialog();
        assertNotNull(dialog);
        String info = String.valueOf(((TextView) dialog.findViewById(R.id.title_text)).getText());
        // The text only has to begin with the live title. It is also passed as the failure
        // message, so a mismatch shows what was displayed.
        assertTrue(info, info.startsWith(live));

        // The last entry is the asset "Chime": its tags are read from the asset.
        // Robolectric prepares a managed dialog only when it creates it, Android on every show:
        // the first dialog is removed so that the next show prepares it again.
        dialog.dismiss();
        activity.removeDialog(2);
        // Resetting ShadowDialog makes getLatestDialog report only dialogs shown from here on.
        ShadowDialog.reset();
        RoboMenuItem assetInfo = new RoboMenuItem(list.getAdapter().getItemCount() - 1);
        assetInfo.setGroupId(6);
        activity.onContextItemSelected(assetInfo);
        host.pumpUntil(() -> infoDialog() != null, 10000);
        assertNotNull(infoDialog());
        assertEquals("Chime", String.valueOf(((TextView) infoDialog().findViewById(R.id.title_text)).getText()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // getNextStartedActivity takes the intent that the share item started. It is expected to
        // be ACTION_SEND itself, carrying the entry title in EXTRA_TEXT.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(live));

        activity.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(service.isPaused());
        assertTrue("time blinks while paused", timeBlinks(activity));

        activity.findViewById(R.id.stop).performClick();
        host.pump();
        assertTrue(service.isStopped());
        // After stop, the elapsed time is expected to stay visible, as it does while playing.
        assertFalse("time blinks after stop", timeBlinks(activity));

        // A track that the launch intent asks for plays once, not again when the screen is recreated.
        ActivityController<? extends Activity> launched = Robolectric.buildActivity(activity.getClass(),
                new Intent().putExtra("AutoPlayTrack", 0)).setup();
        // This waits on the earlier service instance: the new activity is expected to start the
        // track on it without any click.
        host.pumpUntil(service::isPlaying, 10000);
        launched.get().findViewById(R.id.pause).performClick();
        host.pump();
        // If recreation played the launch track again, the service would be playing rather than
        // paused at the check below.
        launched.recreate();
        host.pump();
        assertTrue("paused after recreation", service.isPaused());
    }

    /** Whether the elapsed time is hidden at some point of the next two seconds. */
    private static boolean timeBlinks(Activity activity) {
        boolean hidden = false;
        // Eight steps of 250 ms idle 2000 ms of main-looper time. Visibility is sampled after each
        // step, and any sample that is not VISIBLE sets hidden.
        for (int tick = 0; tick < 8; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has title_text counts. A dismissed or unrelated dialog gives
        // null, which is what pumpUntil keeps waiting through.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }
}
