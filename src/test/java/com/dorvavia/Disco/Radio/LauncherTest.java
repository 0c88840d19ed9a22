/*
 * Runs the launcher station, Radio76608, against a local RadioServer, with Host delivering to the
 * services. launch resolves the manifest's single launcher activity, sets it up and pumps until
 * its list has rows. Each test then drives the activity through clicks, menu items or context
 * items and checks AudioService, AudioCacheService, the preferences, the saved files or the
 * dialogs. A fresh server starts before each test and stops after it, and some tests stop and
 * restart it in between.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorvavia.Disco.Radio.stub.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The launcher station, Radio76608, and the jobs that every station offers, tried on it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private RadioServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The fixed port matters: PlaylistManagerTest shows that expanding the station's playlist
        // yields a stream on RadioServer.DEFAULT_PORT.
        server = RadioServer.start(RadioServer.DEFAULT_PORT);
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher activity as Android does, from the manifest, and waits for its list. */
    private ActivityController<? extends Activity> launch() throws Exception {
        // Restricting the query to this package keeps other launchers out, so exactly one match is
        // required.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The list fills after background loading, so this polls for up to 10 s before returning.
        host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        return controller;
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into the string null instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The start command: prints the screen, writes a screenshot, and reaches every station. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsFromTheManifestAndReachesEveryStation() throws Exception {
        Activity activity = launch().get();
        assertEquals(Radio76608.class, activity.getClass());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Runs the queued main looper work so that the list's rows exist before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder("Screen of " + activity.getClass().getSimpleName() + "\n");
        screen.append("toolbar: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        // Only rows attached as child views are printed, which can be fewer than the adapter's
        // item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("  ").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.row_description)).getText()).append('\n');
        }
        screen.append("controls:");
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next}) {
            View control = activity.findViewById(id);
            if (control.getVisibility() == View.VISIBLE) {
                // Only visible controls are listed, so the line shows whether play or pause is
                // currently offered.
                screen.append(" [").append(control.getContentDescription()).append(']');
            }
        }
        screen.append(' ').append(text(activity, R.id.time_current)).append('\n');
        System.out.println(screen);
        assertEquals(3, list.getAdapter().getItemCount());

        View decor = activity.getWindow().getDecorView();
        // Under NATIVE graphics mode the draw produces real pixels; the bitmap takes the size of
        // the laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or FileOutputStream
        // throws.
        File png = new File(System.getProperty("user.dir"), "target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);

        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem stations = menu.findItem(R.id.stations_menu);
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // The stations submenu must hold one item for each class in the resource array, in the
        // same order.
        assertEquals(classes.length, stations.getSubMenu().size());
        for (int i = 0; i < classes.length; i++) {
            MenuItem item = stations.getSubMenu().getItem(i);
            String simpleName = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            // The title is the simple class name with a space after Radio, so Radio76608 gives
            // Radio 76608.
            assertEquals(simpleName.replace("Radio", "Radio "), String.valueOf(item.getTitle()));
            activity.onOptionsItemSelected(item);
            // Each selection must start exactly the activity named at that index.
            assertEquals(classes[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The control buttons drive AudioService and follow its state. */
    @Test
    public void buttonsDrivePlayback() throws Exception {
        Activity activity = launch().get();
        AudioService service = host.audio.get();
        // Clicking the first row sends a play intent, which the pump delivers to AudioService.
        StationsTest.firstRow(activity.findViewById(R.id.recycler)).performClick();
        host.pump();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Play and pause swap visibility, so a paused service shows play and hides pause.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(service.isPlaying());

        activity.findViewById(R.id.next).performClick();
        host.pump();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getCurrentItem().title, text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Radio 76608 live", text(activity, R.id.track_title));

        activity.findViewById(R.id.stop).performClick();
        host.pump();
        assertTrue(service.isStopped());
    }

    /** Refresh expands the playlist file again and saves it. */
    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Activity activity = launch().get();
        // Deleting the saved file first means that the file found afterwards was written by the
        // refresh.
        assertTrue(host.app.deleteFile("Radio76608_playlist.json"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.pump();
        // The refresh expands and saves the playlist in the background; after the pump, the stored
        // status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio76608_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Radio76608_playlist.json").exists());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** Shuffle and repeat from the menu are kept in the preferences and reach the service. */
    @Test
    public void shuffleAndRepeatAreKept() throws Exception {
        Activity activity = launch().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Both modes are stored by enum name in the preferences file with this name.
        SharedPreferences preferences = host.app.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        // The repeat mode reaches the service's playlist at once, without a pump.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
        // A refreshed list keeps both modes.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.pump();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
    }

    /** Go to the current track; the launcher answers that there is none. */
    @Test
    public void goToCurrentTrack() throws Exception {
        Activity activity = launch().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** A stream whose server is down shows the entry without stats, and is not asked again. */
    @Test
    public void aFailedStatsLookupIsNotAskedAgain() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        // Stopping the server after launch leaves the list loaded, but the stats lookup for the
        // stream fails.
        server.stop();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        // The info dialog appears only when the lookup ends, so the test polls for its title.
        host.pumpUntil(() -> infoTitle() != null, 10000);
        assertEquals("Radio 76608 live", infoTitle());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // With the server back, the address that failed is still not asked again.
        server = RadioServer.start(RadioServer.DEFAULT_PORT);
        ShadowDialog.getLatestDialog().dismiss();
        // removeDialog drops managed dialog 2, so the next selection builds it again instead of
        // showing the old one.
        controller.get().removeDialog(2);
        // After the reset, getLatestDialog reports only dialogs shown from this point on.
        ShadowDialog.reset();
        controller.get().onContextItemSelected(trackInfo);
        host.pumpUntil(() -> infoTitle() != null, 10000);
        // Asked again, the title would carry the server's song title.
        assertEquals("Radio 76608 live", infoTitle());
    }

    /** An open track info dialog and its contents come back after recreation. */
    @Test
    public void trackInfoIsKeptAcrossRecreation() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        host.pumpUntil(() -> infoTitle() != null, 10000);
        String before = infoTitle();
        assertNotNull(before);
        ShadowDialog.reset();
        // Recreation hands the saved instance state to the new activity, and that state is where
        // the dialog's contents have to come from.
        controller.recreate();
        host.pump();
        // Android shows a managed dialog again after recreation; Robolectric keeps no managed
        // dialogs, so the test shows dialog 2 as Android would, filled from the restored state.
        controller.get().showDialog(2);
        assertEquals(before, infoTitle());
    }

    /** The station binds the cache and its sync resets an entry whose cached file is gone. */
    @Test
    public void cacheSyncResetsAnEntryWhoseFileIsGone() throws Exception {
        AudioCacheService cache = host.cache.get();
        cache.setCurrentFile("audio_cache.dat");
        host.pump();
        String uri = "chime.wav";
        // With DOWNLOADED status and the flag set, isCached is true even though no file was ever
        // written for chime.wav.
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(uri, true);
        assertTrue(cache.isCached(uri));
        launch();
        // The sync runs once launch has bound the cache, so the test polls until the entry stops
        // counting as cached.
        host.pumpUntil(() -> !cache.isCached(uri), 5000);
        assertFalse(cache.isCached(uri));
    }

    /** The sync keeps a downloaded entry whose file is there, offline and on Wi-Fi alike. */
    @Test
    public void cacheSyncKeepsADownloadedFileOfflineAndOnWiFi() throws Exception {
        AudioCacheService cache = host.cache.get();
        cache.setCurrentFile("audio_cache.dat");
        host.pump();
        String uri = "chime.wav";
        // An empty file is created at the path AudioCacheMap derives for the uri, and that path is
        // recorded in the map, so the sync finds a real file.
        File file = new File(AudioCacheMap.createPath(uri));
        // mkdirs returns false when the directory already exists, so this assertion needs a fresh
        // directory.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        cache.cacheMap.setPath(uri, file.getPath());
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));

        // A null active network makes the device appear offline.
        network.setActiveNetworkInfo(null);
        // The status is set again before each launch, so each sync starts from DOWNLOADED.
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        ActivityController<? extends Activity> offline = launch();
        host.pumpUntil(() -> cache.isCached(uri), 5000);
        assertTrue(cache.isCached(uri));
        // The offline activity is torn down, so only the second launch's activity is running
        // during the Wi-Fi pass.
        offline.pause().stop().destroy();

        // A connected Wi-Fi network for the second pass.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        launch();
        host.pumpUntil(() -> cache.isCached(uri), 5000);
        assertTrue(cache.isCached(uri));
    }

    private static String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog with title_text is showing, which keeps pumpUntil waiting.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return null;
        }
        return String.valueOf(((TextView) dialog.findViewById(R.id.title_text)).getText());
    }
}
