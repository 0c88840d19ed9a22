/*
 * Runs a screen that lists one radio playlist in a RecyclerView and controls its playback through
 * a bound AudioService, with a second binding to AudioCacheService for download and cache state.
 * The playlist is either built at once from array resources or, when it is expandable, loaded,
 * expanded and saved by intents sent to Radio76632_PlaylistManager. The replies come back as local
 * broadcasts that swap in the new list and sync it with the service's own list. onStart binds both
 * services and registers three local receivers, and onStop undoes each of these, so the bindings
 * and receivers exist only between those two calls. The control bar is fed by AudioServiceReceiver
 * and a once-a-second progress loop, and it reflects the service only while the service holds this
 * same playlist.
 */
package com.dorvavia.Disco.Radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons and its own item-click and
 * context-menu listener for AudioListAdapter. Row taps therefore arrive in onItemClick, and long
 * presses arrive in onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio76632 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Each tick of the timer flips the elapsed-time view between visible and invisible, so the
     * time flashes. It is started when this playlist is found paused (on service connect, on
     * playlist load and on a Paused broadcast) and stopped on Preparing, Playing, Stopped and
     * onDestroy. After every stop the caller forces the view back to VISIBLE, because a stop can
     * land on an invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkState starts false, so the first tick hides the time and sets the flag to
                // true, and the second tick shows it again. A tick with no time view found yet
                // does nothing and leaves the phase unchanged.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * When true, the first track (index 0) is started once both the playlist and the service are
     * present. onServiceConnected and refreshList clear it after that attempt; onCreate resets it
     * to false.
     */
    private boolean refreshPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is read
     * only on a fresh launch, never on recreation. Whichever of onServiceConnected and refreshList
     * first sees both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * The most recent cache reconciliation task. A new one replaces it each time the cache service
     * connects or the list is refreshed, and onStop cancels it so that onPostExecute skips the
     * adapter update.
     */
    private CacheSyncTask cacheTask;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and then reused, so a quick series of shuffle or
     * repeat messages replaces the text shown instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Color used to tint the play, pause and stop icons and the title and time text.
     * applyThemeColors overwrites it from the toolbar theme or from the toolbar swatch text color.
     */
    private int tintColor = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    /**
     * These flags decide which entries the options menu and the row context menus offer. As
     * initialised, sharing is offered and the ringtone, notification and alarm entries are not.
     */
    private boolean showShareAction = true;
    private boolean canShare = true;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * The sound type waiting on a permission prompt (1 ringtone, 2 notification, 3 alarm, the same
     * numbers used as context-menu group ids and permission request codes) and the row it applies
     * to. -1 in either means nothing is pending. Every permission path resets both to -1 when it
     * finishes or is cancelled.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean blinkState = false;
    /**
     * Holds the response text kept from the last stream-stats lookup that failed with a
     * not-a-stats-page or no-server error. isNewHtml compares a stream URI against it to choose
     * between starting a new lookup and showing empty info. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate uses the restored value to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and cleared again in every onPause.
     */
    private boolean retainingConfig;
    /**
     * The following fields hold the text shown in the track-info dialog and its scroll offset.
     * They live outside the dialog so that onSaveInstanceState can keep them and onPrepareDialog
     * can refill the view after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and restored from the saved state.
     */
    private boolean refreshAction;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is not offered.
     * Expanding its action view shows that a refresh is running, and collapsing it ends that
     * display.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources describe a playlist that must be expanded through the playlist
     * manager rather than used as is. This decides whether the list is loaded, saved on stop and
     * re-checked on restart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is carried through the saved instance state.
     */
    private boolean progressPending;
    private int rotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * The seek bar is looked up only when a Stopped broadcast arrives, and onStop clears it. While
     * it is null, position updates change only the time text.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared against the "no track" string to decide whether to
     * blank the title on stop.
     */
    private String statusText;

    /**
     * The running track-info lookup, whose type has a cancel(boolean) method. It is cancelled when
     * the progress dialog is cancelled or the activity is destroyed, and cleared when a result is
     * shown.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched, or that was chosen for dialog 3. It is saved as a
     * parcelable so that a lookup in progress restarts after recreation.
     */
    AudioItem trackInfoItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarting marks a bind request
     * already sent, so onStart and playTrack do not bind twice; onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * This screen's playlist. It may be swapped for the service's own instance when both describe
     * the same list, so that the current index and playback state are shared.
     */
    private Playlist playlist;
    private CacheSession cacheLoader;
    /**
     * Created on the UI thread during construction, so runnables posted to it (dialog removal and
     * display after background lookups) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the elapsed time, and the seek bar when there is one, from the service's position.
     * It then reposts itself one second later through a view for as long as the service reports
     * playing, so the loop ends by itself after a pause or stop. A position of -1 is shown as
     * 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops quietly if the service reference has been dropped, as onDestroy does.
            if (audioService == null) return;

            // With no seek bar, only the time text is updated and the next tick is posted on the
            // time view instead of the seek bar.
            if (progressBar == null) {
                int msec = audioService.getCurrentPosition();
                if (msec != -1) {
                    setTimeText(TimeFormatter.format(msec));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int msec = audioService.getCurrentPosition();
                if (msec != -1) {
                    progressBar.setProgress(msec);
                    setTimeText(TimeFormatter.format(msec));
                }
                else {
                    progressBar.setProgress(msec);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Binding callbacks for AudioService. On connect it takes the service out of the binder's
     * reference, brings the control bar up to date, starts the blink if this list is paused, and
     * then reconciles the two playlists before any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is a reference held by the binder, and get() can return null, so the
            // calls below guard against a null service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no list, or an empty one, it is given this screen's list. If the
            // service already holds the same playlist, this screen adopts the service's instance
            // and points the adapter at it, so the current index and state stay in step. A
            // different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcpl = audioService.getPlaylist();
                if (svcpl == null || svcpl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The player type 3 matches the PLAYER_TYPE extra sent when binding in
                    // onStart. Auto-play on load is switched off, so handing over a list does not
                    // start playback by itself.
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(svcpl)) {
                    playlist = svcpl;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcpl);
                    }
                }

                // A pending auto-play index takes precedence over a pending refresh start at track
                // 0. Each is run only once, so the flags are cleared here.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect it passes the cache service two file
     * names and then starts a CacheSyncTask, which makes the row cache states match the files and
     * the current playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference is dereferenced without a null check, so cacheService must be
            // non-null here for the following calls.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Radio76632_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76632.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnection drops the cache loader as well as the bound flag; cacheService itself
            // keeps its last value.
            cacheLoader = null;
        }
    };

    /**
     * True only when both the service and this screen have a playlist and the two are the same
     * playlist as judged by isSamePlaylist. Most control-bar updates and all AudioServiceReceiver
     * handling depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager service to expand this screen's playlist. A descriptor with this
     * screen's name, the current shuffle mode, repeat off and the class name as id is published
     * through the manager's static holder first. The EXPAND intent then carries the four resource
     * array ids and the file name, with saving after expansion turned on. The result arrives
     * through PlaylistManagerReceiver, and the refresh progress is shown straight away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio76632_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio76632/radio_playlist_404187_432666_76632";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The descriptor must be placed in the static holder before startService, because the
        // intent itself carries only resource ids and a file name.
        Radio76632_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio76632_track_files);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio76632_track_titles);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio76632_track_descriptions);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio76632_track_types);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76632_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh progress, or defers it through progressPending if the menu is not
        // built yet.
        updateRefreshAction();
    }

    /**
     * Works out the shuffle mode in this order: the name saved under PLAYLIST_MODE, then this
     * screen's playlist, then the service, then SEQUENTIAL. A saved name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A textColor of -1 means "derive it from the toolbar theme". If the theme attribute resolves
     * to 0, the previous tintColor is kept, for example the initial value on first call. The
     * resulting tint is applied with SRC_IN to the play, pause and stop icons and as the color of
     * the title and time text. Views missing from the layout are skipped.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int ttcr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (ttcr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ttcr));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // The accent starts from the tint and is replaced by the theme's accent color whenever the
        // toolbar theme attribute resolves to a non-zero id.
        accentTint = tintColor;
        int ttcr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (ttcr != 0) {
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, ttcr), tintColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The time view is looked up lazily and kept, so the first call after the control bar is
     * inflated caches it. A layout without it makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * The pause button is shown only when the service is playing and the list it plays is this
     * screen's; in every other case the play button is shown. For example, if the service is
     * playing some other screen's list, this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisList = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (thisList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (thisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it survives even when the title
     * view is missing. The view found is cached in trackTitleView, and playTrack and onStop reset
     * that cache to null to force a fresh title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's current list, then stores its
     * name under PLAYLIST_MODE. currentShuffleMode reads that key first, so the choice outlives
     * this activity. commit writes the preference synchronously before the toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcpl = null;
        if (audioService != null) svcpl = audioService.getPlaylist();

        if (svcpl != null) {
            svcpl.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local list's field is set directly. The
     * mode name is then stored under REPEAT_MODE in the same preferences file. A null or empty
     * message skips the toast, which is how the options menu sets the modes without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expanding the refresh item's action view shows that work is running. Without the item,
     * progressPending records the request so onCreateOptionsMenu can apply it later.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and always clears the deferred request so
     * a later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and swapping
     * its playlist afterwards. It then restores the saved scroll row and re-syncs cache states if
     * the cache service is bound. Last, it runs a pending auto-play or refresh start, but only
     * when both a playlist and the service exist.
     */
    private void refreshList() {
        if (recycler == null) return;

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio76632);
            recycler.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is this activity's private preferences file. listIndex is written
        // there by savePlaylistState, and a missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            // A pending track starts only if the service is stopped, or paused on a different
            // playlist, so a list that is already playing or paused here is not interrupted. The
            // pending index is cleared either way.
            if (autoPlayIndex >= 0) {
                Playlist svcpl = audioService.getPlaylist();
                boolean samePlist = playlist.isSamePlaylist(svcpl);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (refreshPending) {
                Playlist svcpl = audioService.getPlaylist();
                boolean samePlist = playlist.isSamePlaylist(svcpl);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns early so refreshPending keeps its
                // value.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A cache file counts as present only if the cache service is bound, the name is non-empty,
     * and a file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Saves the scroll position and playback position to this activity's preferences. The first
     * completely visible row is used, and -1, meaning no row is fully visible, is stored as 0. The
     * playlist's state name and current index are added when there is a list. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the pending lookup fields at once, then posts to the UI-thread handler. There it
     * removes the progress dialog (id 3), fills the track-info fields from the item and the stream
     * stats, and shows dialog 2, which onPrepareDialog fills. Artist, album and year are always
     * blank for streams.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String message;

                    // StreamInfo.empty() is compared by reference, so only that exact instance, or
                    // null, counts as "no stats"; in that case the stats text is empty.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        message = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // The song title is appended after a blank line only when non-empty. A
                        // station title S and song T give "S", a line break, a blank line, and
                        // "T".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status non-zero selects the online text and zero the offline text. The
                        // lines that follow are the listener counts (current with unique), peak,
                        // maximum and bitrate, one per line.
                        message =
                            getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text as the title followed by album, artist and year in parentheses, joined
     * with ", " in that order and skipping empty parts. Then the URI is appended when the item
     * says it is shareable, and the result is wrapped in the listening_to string. For title T,
     * album empty, artist A and year Y, the inner text is "T (A, Y)". With no title the bare URI
     * is used, and a null item leaves the inner text empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String newText = item.uri;
                if (newText != null && newText.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the sound of type what (1, 2 or 3) from row idx once external storage write permission
     * is held. If permission is missing, it shows a rationale dialog when the system asks for one,
     * or requests permission directly with what as the request code. onRequestPermissionsResult
     * then finishes the job. With permission already granted, the sound is set at once and the
     * pending state is cleared.
     */
    private void startSetSound(int what, int idx) {
        permissionRequest = what;
        pendingTrackIndex = idx;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored permissionRequest is used as the request code. It
                                    // equals what, so the result lands in the matching 1, 2 or 3
                                    // case.
                                    ActivityCompat.requestPermissions(Radio76632.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // A negative answer or any other button drops the pending
                                    // request, just as cancelling the dialog does.
                                    permissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
            }
        } else {
            // Any what other than 1, 2 or 3 sets nothing, but the pending state is still cleared
            // below.
            switch (what) {
                case 1:
                    setAsRingtone(idx, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(idx, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the per-activity file used by getPreferences(0) for scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Before API 23 no runtime check exists, so this returns true. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    /**
     * Remembers the sound type and row, then asks the user to grant system-settings write access.
     * OK opens the system screen for this package with request code 50, and onActivityResult
     * resumes from there.
     */
    private void requestSettingsPermission(int what, int idx) {
        permissionRequest = what;
        pendingTrackIndex = idx;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is not being set on a
     * device without phone hardware. Each failure shows its own long toast. Only when all checks
     * pass does SetRingtoneService get the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int what) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(what)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && what == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", what);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(what)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int what) {
        int id;
        switch(what) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + what);
        }

        return getString(id);
    }

    /**
     * Moves the list's cursor to idx even when playback cannot start. The item is taken from the
     * adapter, so an index the adapter rejects, or a missing service, ends the call there.
     * Otherwise the service gets this list and a play action carrying TRACK_INDEX, and the service
     * is bound or the control bar refreshed.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        // recycler is dereferenced here, so this method relies on onCreate having found the
        // RecyclerView.
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(idx) : null;
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlayOnLoad(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", idx);
        startService(serviceIntent);

        // refreshPlaybackUi sets the title only when trackTitleView is null, so clearing the cache
        // here makes the next refresh read the new now-playing text from the service.
        trackTitleView = null; // forces the title to be refreshed

        // When not yet bound, the same play intent is used to bind, and onServiceConnected
        // performs the UI refresh. serviceStarting stops onStart from binding a second time.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch calls cancelListener instead.
     */
    private void showPermissionDialog(String msg,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * Lower-cases "Radio" and adds a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A
     * missing telephony service therefore counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Does nothing unless the service is playing this screen's list. With a track loaded, it sets
     * the title if the cached view was cleared, shows the position (0:00 for -1), and starts the
     * one-second progress loop while playing. Without a track, only the time is reset. In both
     * cases the play and pause buttons are updated.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the largest age in
     * milliseconds the caller will accept. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the second makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.LOAD", null,
            this, Radio76632_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76632_playlist.json");
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes this screen's list through the manager's static holder before sending SAVE,
     * because the intent carries only the file name. Saving a null list is not guarded here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.SAVE", null,
            this, Radio76632_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76632_playlist.json");
        Radio76632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the current track and player state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newList) {
        // Does nothing unless both the service and the new list exist. A service holding no list
        // simply receives the new one.
        if (audioService != null && newList != null) {
            Playlist svcpl = audioService.getPlaylist();
            if (svcpl != null) {
                Playlist.ensureInitialized();
                // When the service's list differs from this screen's list but is the same playlist
                // as the new one, the current track is carried over. Otherwise, if it is a
                // different playlist, the method returns without handing anything to the service.
                // When the service's list equals this screen's list, only the playback state is
                // copied.
                if (!svcpl.isEqualTo(playlist)) {
                    if (!svcpl.isSamePlaylist(newList)) {
                        return;
                    }
                    int idx = svcpl.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // item the service is playing. If not, the playing item is looked up in the
                    // new list, first as an item and then by URI. For example, a track that moved
                    // from row 4 to row 6 after expansion is found at 6 through indexOf.
                    if (idx == -1 || !AudioItem.areSame(svcpl.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = newList.indexOf(item);
                            if (idx == -1) {
                                idx = newList.indexOfUri(item.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index that could not be found (-1) or that is out of range leaves the new
                    // list's current index as it was.
                    if (newList.isValidIndex(idx)) {
                        newList.setCurrentIndex(idx);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // The service always gets the new list here, with player type 3, once the early return
            // above has been passed.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass over every playlist row that makes the cache service's records match the
     * files on disk and, when the audio service is bound, the current playback. Any change returns
     * true, and onPostExecute then redraws the whole list once. The task reads the activity's
     * fields directly, so the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76632 activity;

        @Override
        protected final Object doInBackground(Object[] sParams) {
            Playlist plist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false. isCancelled is tested before every row so onStop can end a long pass
            // early.
            if (plist != null && activity.cacheService != null) {
                boolean allowAutoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThis = plist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays some other list, an empty placeholder item stands for
                    // the current track, so the isSameAs test below is not a match for rows of
                    // this list.
                    AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = plist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem itm = plist.getItem(i);
                        if (itm != null) {
                            String url = itm.uri;
                            boolean cur = itm.isSameAs(current);
                            if (activity.cacheService.contains(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.cached) {
                                    // A cached flag is cleared when the file is gone. An entry
                                    // marked DOWNLOADED but not flagged gets the flag if its file
                                    // exists, and otherwise falls back to NONE.
                                    if (!activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // Queued entries are sent for download only when network policy
                                // allows it and the item is downloadable and not a live stream.
                                // Otherwise an entry still marked PLAYING or STREAMING that is no
                                // longer the current track of this list is moved to STOPPED.
                                if (allowAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (itm.isDownloadable() && !itm.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(itm.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playingThis || !cur)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the status as it is.
                            if (playingThis && cur) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run. Rows whose flag already
                    // matches the file, or that are not DOWNLOADED, are skipped with continue, so
                    // they do not set changed.
                    int count = plist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem itm = plist.getItem(i);
                        if (itm != null) {
                            String url = itm.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.cached) {
                                    if (activity.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never touches the adapter. The list is redrawn only when at least
            // one entry changed and a RecyclerView with an adapter is present.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // Overridden AndromoActivity methods
    //

    @Override
    protected void setContentView() {
        // All views used by this activity, including the control-bar stub and the recycler, come
        // from audio_main.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent activity classes come from the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Despite its name, this value is used as an index into StationNames: onCreate sets it from
     * getDefaultIndex when it is still -1, and the share paths pass it to getName for the fallback
     * text.
     */
    int themeColor = -1;

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        // A defaultColor of -1 leaves the control bar background as it is.
        if (defaultColor != -1) {
            // The control bar's background takes the swatch color and keeps it in toolbarColor.
            toolbarColor = defaultColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color is passed on, so a textColor of -1 here also falls back to the
        // toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76632_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class handles the delayed ad load, a content ad is loaded into
        // contentAdLayout as well.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    //
    // Overridden AppCompatActivity methods
    //

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Puts the share item in the action bar when sharing is enabled, and removes it otherwise. The
     * refresh item is kept only when refreshAction is set, and a progress request deferred through
     * progressPending is replayed now that the item exists. Without refresh, refreshItem is nulled
     * so later progress requests are deferred instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's three-argument overload, which receives the
        // inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Menu actions: refresh, shuffle, repeat, stop and share are handled here, and anything
        // not matched goes to the base class.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The share text comes first from the service whenever it has a track, whichever
            // playlist that track belongs to. It is the now-playing text, unless that is the "no
            // track" string, plus the item's shareable URI. Failing that, the text is built from
            // this list's current item. If the message is still empty, it becomes "listening to"
            // plus the station name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = formatNowPlaying(current);
                }
                final String subject =
                    (message.length() == 0) ? getString(R.string.listening_to,
                        StationNames.getName(this, themeColor)) : message;

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(emailIntent);

                result = true;
                break;
            }

            // Saves the scroll and track position before re-expanding, so refreshList can restore
            // the row once the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Shuffle changes are applied silently and then passed to the base class, which
            // decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;

            // Repeat changes need a local playlist. Without one, the choice is passed to the base
            // class unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.stop:
                // Stop is sent to the service as a start command with its stop action; with no
                // service reference the item is still reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the settings screen opened by requestSettingsPermission. The
        // result code is ignored and canWriteSettings is asked again. If access was granted and a
        // request is pending, startSetSound resumes and may go on to the storage permission
        // prompt. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    startSetSound(permissionRequest, pendingTrackIndex);
                }
            } else {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the sound types sent by startSetSound. The sound is set only when
        // the first result is granted; a denied or empty result sets nothing.
        switch (code) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes passed on to the base
        // class.
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }


    //
    // Overridden Activity methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: the control bar is inflated before the buttons are looked up,
        // and the recycler and layout manager exist before refreshList can run. Saved state is
        // restored before the playlist path is chosen, because it decides the load age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76632_activity_title);

        // The stub gets the radio control layout. -1 is View.NO_ID, so the inflated bar keeps its
        // own id. A null result hides the stub.
        ViewStub mdContrl = (ViewStub)findViewById(R.id.music_controls);
        if (mdContrl != null) {
            mdContrl.setLayoutResource(R.layout.radio_controls);
            mdContrl.setInflatedId(-1);
            if (mdContrl.inflate() == null) {
                mdContrl.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that row changes do not alter its own size, so it
        // need not re-measure itself when the adapter changes.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // gettingTrackInfo becomes true when the dialog was showing or a lookup item was saved.
        // Either case makes the playlist load below use a maximum age of 0 rather than a day.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity on rotation does
        // not restart the track. Without the extra, the index stays -1.
        if (intent != null && savedInstanceState == null) {
            int index = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIndex = index;
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the playlist manager is not already loading, an expandable list is requested from the
        // saved file. A plain list is instead built directly from the four resource arrays, with
        // the current shuffle mode, repeat off and the class name as id, and shown at once.
        if (!Radio76632_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio76632_track_types, R.array.Radio76632_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // 86400000 ms is 24 hours. The track-info case passes 0 instead.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio76632/radio_playlist_404187_432666_76632";
                expander = expander.fromResources(this,
                    R.array.Radio76632_track_files,
                    R.array.Radio76632_track_titles,
                    R.array.Radio76632_track_descriptions,
                    R.array.Radio76632_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While a load is still running, for example after recreation, the reply broadcast is
            // awaited. The expandable and refresh flags are recomputed only on a fresh start,
            // since a restart restores them from the saved state. A running expansion gets its
            // refresh progress shown again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76632_track_types, R.array.Radio76632_track_files);
                refreshAction = playlistExpandable;
            }
            if (Radio76632_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded; it stays -1 if no display is
        // returned.
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and track position are written on every pause, so they are stored before
        // the activity can be stopped or killed.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item of a running lookup is saved so that onCreate treats the track info as still
        // being fetched.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live ScrollView, so the value saved is the
        // current one rather than the one from when the dialog opened.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the service reference dropped here, while unbinding and
        // unregistering happen in onStop. The blinker is stopped so it no longer toggles the time
        // view.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made elsewhere
        // takes effect when the user returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds unless a bind is already done or requested. The START intent carries player type
        // 3, the same value this screen assigns to playerType elsewhere.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent(
                "com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start in which it is not bound; its connection
        // callback then runs the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls all three, so starts and stops stay paired. LocalBroadcastManager
        // keeps these broadcasts inside the app process.
        if (audioReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
            intFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
            intFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
            intFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intFilter =
                new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            intFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intFilter = new IntentFilter(
                "com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intFilter.addAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intFilter.addAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intFilter.addAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intFilter.addAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intFilter);
            }
        }

        // Brings the control bar up to date from any service reference kept from an earlier
        // connection, before this start's bind completes.
        refreshPlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio76632_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled, both services are unbound and the three receivers are
        // unregistered, which mirrors onStart step by step. The bind flags are reset so the next
        // onStart binds again.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again, and the
        // title refreshed, after a restart.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // On return to an expandable screen, the ad is refreshed and the list is updated according
        // to the manager's last status. EXPANDED leads to a new expansion, SAVED to a reload from
        // file accepting data up to a day old, and any other status changes nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio76632_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track-info fields each time it is shown. Dialog 3, the
        // progress dialog, starts the lookup that will later replace it with dialog 2.
        switch (id) {
            case 2: {
                // Each section below (artist, album, year, stream stats, description) is shown
                // with its heading and divider only when its text is non-empty, and hidden
                // entirely otherwise. An empty title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            String title = trackInfoTitle;
                            textView.setText(title);
                        } else {
                            String title = getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (sectionText != null) {
                            sectionText.setText(trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after the dialog
                            // has laid out its content; scrolling before layout would have no
                            // height to move through. A restored trackInfoScrollY puts the user
                            // back where they were.
                            final ScrollView scroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                // With no item to look up, the progress dialog removes itself in a posted runnable
                // rather than inside this callback.
                final AudioItem ti = trackInfoItem;
                if (ti == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    // For live streams, a stats lookup starts only when the URI differs from
                    // lastBadHtml; otherwise empty info is shown at once. Errors of the two listed
                    // kinds keep the response in lastBadHtml.
                    if (ti.type.isLiveStream()) {
                        if (isNewHtml(ti.uri)) {
                            trackInfoItem = ti;
                            StreamInfoTask.ResultListener listener =
                                new StreamInfoTask.ResultListener() {
                                    final AudioItem itm = ti;

                                    @Override
                                    public final void onResult(StreamInfo result) {
                                        showTrackInfo(itm, result);
                                    }

                                    @Override
                                    public final void onError(String response, int code) {
                                        // Only codes -1 and -3 keep the response in lastBadHtml.
                                        if (code == StreamInfoTask.ERROR_NOT_STATS_PAGE || code == StreamInfoTask.ERROR_NO_SERVER) {
                                            lastBadHtml = response;
                                        }
                                    }
                                };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(ti.uri);
                        } else {
                            showTrackInfo(ti, StreamInfo.empty());
                        }
                    } else {
                        // For files, the callback closes the progress dialog and shows dialog 2
                        // with the item's title and description plus artist, album and year from
                        // the result. A null result blanks those three fields.
                        trackInfoItem = ti;
                        TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                final AudioItem itm = ti;

                                @Override
                                public final void onTrackInfo(TrackInfo result) {
                                    removeDialog(3);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    // Title and description come from the item; without track
                                    // info, artist, album and year are blanked.
                                    trackInfoTitle = itm.title;
                                    trackInfoArtist = (result != null) ? result.artist : "";
                                    trackInfoAlbum = (result != null) ? result.album : "";
                                    trackInfoYear = (result != null) ? result.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = itm.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };

                        // Assets are read through an asset file descriptor by MetadataLoader, and
                        // other URIs go to FileInfoTask.
                        if (ti.isAsset()) {
                            MetadataLoader task = new MetadataLoader(listener);
                            infoTask = task;

                            try {
                                String fileName = ti.uri;
                                String prefix = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the asset name,
                                // so folder "f" and URI "a.mp3" open "f/a.mp3".
                                if (prefix != null && !"".equals(prefix)) {
                                    fileName = prefix + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        final AudioItem itm = ti;

                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            AudioItem item = itm;
                                            if (item != null) {
                                                String eol = System.getProperty("line.separator");
                                                String errorMessage = getString(
                                                    R.string.error_getting_track_info) +
                                                    eol + eol + item.title;
                                                AlertDialog dlg = new AlertDialog.Builder(Radio76632.this)
                                                    .setTitle(R.string.no_track_info_dialog_title)
                                                    .setMessage(errorMessage)
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public final void onCancel(DialogInterface dialog) {
                                                            trackInfoItem = null;
                                                        }
                                                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog,
                                                                                  int which) {
                                                            trackInfoItem = null;
                                                        }
                                                    }).create();
                                                dlg.show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(ti.uri);
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Dialogs are created once per id and kept by the activity, while onPrepareDialog refills them
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // Dialog 2 wraps the inflated track-info view. OK and cancel both clear
            // showingTrackInfo, so the dialog is not restored after recreation once the user has
            // closed it.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Radio76632.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = alertBuilder.create();
                break;
            }

            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels a running
            // lookup, clears the pending item and removes the dialog, so it is created afresh next
            // time.
            case 3: {
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);

                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                       }
                    }
                });

                dialog = progDlg;
                break;
            }
        }

        return dialog;
    }


    //
    // Implement listener interface methods
    //

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; any other tap goes to playTrack, which checks the index
        // against the adapter itself.
        if (index < 0) return;
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && isPhoneDevice()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(2, index, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(3, index, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the base class.
        if (itemId == -1) return super.onContextItemSelected(item);
        boolean handled = false;

        // Each group id stands for one action, and every group listed here counts as handled even
        // when its preconditions fail, so the base class never sees it.
        switch (item.getGroupId()) {
        case 6:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // Storing the item before showDialog(3) lets onPrepareDialog of the progress
                    // dialog find it and start the lookup.
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            handled = true;
            break;

        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                // Only downloadable, non-live items are queued: through the bound cache service if
                // present, or else as a DOWNLOAD intent with auto-play off.
                if (selectedItem != null && selectedItem.isDownloadable()) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            handled = true;
            break;

        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
            handled = true;
            break;

        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(selectedItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            handled = true;
            break;

        case 18:
            if (audioService != null && playlist != null) {
                boolean reset = false;
                // For the service's current track of this list, the track is replayed and its
                // saved progress set to 0. For any other row, only the cached progress is reset,
                // which needs the cache service. Either way the list is redrawn.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    audioService.replay();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }
                    reset = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                    reset = true;
                }

                if (reset) {
                    RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;

        case 14:
        case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Two separate request codes from IdGenerator keep the play and load
                    // PendingIntents distinct. PendingIntent.getService with a matching request
                    // code and equal intent would otherwise return the same PendingIntent.
                    int requestCode = IdGenerator.next();
                    Playlist plist = playlist;
                    String title = selectedItem.title;
                    Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null,
                        this, AudioService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    if (plist != null) {
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", plist.id);
                    }
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio76632_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
                    }

                    // The play intent carries its own way to reload this playlist, a PendingIntent
                    // for the manager's load action, plus the playlist id and manager prefix. That
                    // lets the service play the track after a download without this activity being
                    // present.
                    Intent loadIntent = Radio76632_PlaylistManager.createLoadIntent(this,
                        "Radio76632_playlist.json");
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                    PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pending != null) {
                        if (cacheService != null) {
                            // The cache service downloads the item and is handed the play
                            // PendingIntent. Without a binding, a DOWNLOAD intent with AUTOPLAY
                            // and the same PendingIntent is sent instead.
                            cacheService.download(selectedItem.uri, false, true, pending);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pending);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            handled = true;
            break;

        case 16:
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing; any other row is ignored.
            if (audioService != null && playlist != null) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThis && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            handled = true;
            break;

        case 17:
            if (audioService != null && playlist != null) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThis && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            handled = true;
            break;

        case 4:
            // Shares the chosen row's text as built by formatNowPlaying, falling back to the
            // station name when that text is empty. A missing list or item shows an error toast
            // instead.
            if (canShare) {
                Intent emailIntent = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        final String subject = formatNowPlaying(selectedItem);
                        final String message =
                            (subject.length() == 0) ? getString(R.string.listening_to,
                                StationNames.getName(this, themeColor)) : subject;

                        emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (emailIntent != null) {
                    startActivity(emailIntent);
                }
            }
            handled = true;
            break;

        // Setting a sound first needs system-settings write access and then storage permission.
        // Missing settings access opens the settings prompt, and the request resumes from
        // onActivityResult.
        case 1:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    startSetSound(1, itemId);
                } else {
                    requestSettingsPermission(1, itemId);
                }
            }
            handled = true;
            break;

        case 2:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    startSetSound(2, itemId);
                } else {
                    requestSettingsPermission(2, itemId);
                }
            }
            handled = true;
            break;

        case 3:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    startSetSound(3, itemId);
                } else {
                    requestSettingsPermission(3, itemId);
                }
            }
            handled = true;
            break;
        }

        // Groups not listed above fall through to the base class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service and plays its current index, or 0 when
            // there is no list. Pause and stop are passed straight to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it is playing this list. Otherwise
                // only the local cursor moves and the rows are redrawn, so nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by currentShuffleMode, so
                // a saved preference wins over the list's own field.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the current mode is taken to be OFF, so the next one is ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    //
    // Inner classes
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED swap in the manager's list,
         * NOT_LOADED starts an expansion, and an expansion error stops the refresh display.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it compares the service against the
                // old list. A service holding no list counts as playing this one.
                boolean playingThis = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The repeat mode and shuffle mode are read before the swap, so the new list
                // inherits them.
                Playlist.RepeatMode defaultRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = currentShuffleMode();

                Playlist newlist = Radio76632_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    // The repeat and shuffle modes of a newly loaded list are overridden with this
                    // screen's current modes before it is synced.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    // Order matters: syncing first gives the new list the service's current track
                    // and state, then the rows are redrawn, and only then is the synced list saved
                    // back to file.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the control bar is refreshed, and the blink restarts if this
                    // list is paused.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded from file is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThis = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode defaultRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = currentShuffleMode();

                Playlist newlist = Radio76632_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh display ends whether or not the manager supplied a list.
                stopRefreshAnimation();
            } else if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws. Only ERROR_EXPANDING changes anything here, by ending the refresh
                    // display.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone-service results arrive here and are matched by action; neither branch
         * changes any state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from audio service broadcasts. Each broadcast is ignored unless
         * the service is playing this screen's list, so another list's activity does not change
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThis = isPlayingThisPlaylist();
            if (!playingThis) return;

            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing extra or an unknown
                // name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the upcoming track's title and the pause button, stops the
                    // blink and resets the position to 0:00 before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped looks up the seek bar if needed, resets it and the time to zero,
                    // shows play, and stops the blink. A real title is blanked, while the "no
                    // track" text is left in place.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter =
                    recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the "no track" string. While the service is
                // stopped, any other text is blanked instead, unless the title currently shows "no
                // track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra (0 when absent) moves the seek bar if one has been
                // found, and the time text is updated in both cases.
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText(TimeFormatter.format(intent.getIntExtra(
                        "com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0)));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                    "com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                // A service error message replaces the track title; a broadcast without a message
                // leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts for the cache service but takes no action on any of them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
