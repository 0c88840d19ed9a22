/*
 * Keeps one MediaPlayer at a time for the current playlist entry and mirrors every change of
 * state, track, text and position into local broadcasts. Commands arrive either as start intents
 * routed through onStartCommand or as direct calls from bound stations, and both end in play,
 * pause, stop, next or previous. Every track change passes through startItem, which releases the
 * old player before it builds a new one. The listeners of each player compare it with the player
 * field, so callbacks from a released player are ignored. The static hooks reach the running
 * instance through a weak reference and post their work to the main thread.
 */
package com.dorvavia.Disco.Radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * The playback service every station binds and starts. A station hands it a playlist
 * (setPlaylist) and drives it with start intents: PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT and
 * PREVIOUS. It plays with MediaPlayer under audio focus, shows a notification while it has a
 * track, and reports through local broadcasts that the stations' AudioServiceReceiver listens
 * for: STATE_CHANGED (extras STATE, the PlaybackState name, and PLAYER_TYPE),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION, in ms),
 * TRACK_CHANGED (TRACK_INDEX) and ERROR (ERROR_MESSAGE).
 *
 * A PLAY intent that names a playlist the service does not hold (PLAYLIST_ID, as a finished
 * download sends it) fires its PLAYLIST_LOAD_INTENT; the playlist manager then reports the loaded
 * playlist through onPlaylistLoaded, and the requested track starts unless a station has called
 * setAutoPlayOnLoad(false) in the meantime.
 */
public class AudioService extends Service {

    /**
     * The names are sent as the STATE extra. Preparing lasts from setDataSource until onPrepared
     * starts the player.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Start-intent actions matched in onStartCommand. Stations get them through the get…Action
     * methods.
     */
    private static final String ACTION_PLAY = "com.dorvavia.Disco.Radio.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dorvavia.Disco.Radio.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dorvavia.Disco.Radio.audio.action.STOP";
    private static final String ACTION_NEXT = "com.dorvavia.Disco.Radio.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.dorvavia.Disco.Radio.audio.action.PREVIOUS";

    /**
     * Extra keys shared by incoming start intents and outgoing broadcasts. TRACK_INDEX and
     * PLAYER_TYPE are used in both directions.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dorvavia.Disco.Radio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dorvavia.Disco.Radio.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.dorvavia.Disco.Radio.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.dorvavia.Disco.Radio.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT added, so a receiving IntentFilter must list
     * that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.broadcast.ERROR";

    /**
     * One fixed id, so showNotification replaces the earlier notification and cancelNotification
     * removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks that the playlist managers call. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Echoed in every STATE_CHANGED broadcast; set by the stations and the PLAYER_TYPE extra. */
    public int playerType;

    /**
     * Held by reference: setRepeatMode writes into the caller's own Playlist object, and
     * onPlaylistExpanded compares identity against it.
     */
    private Playlist playlist;
    /**
     * Set by startItem and cleared by stop. hasTrack, isStreaming and failed read it.
     */
    private AudioItem currentItem;
    /**
     * Assigned only in setState, so every change is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Never null, because setNowPlayingText maps null to "".
     */
    private String nowPlayingText = "";
    /**
     * Null while no player exists. The listeners compare against it to tell the live player from a
     * released one.
     */
    private MediaPlayer player;

    /**
     * Together with the two fields below, this describes a PLAY request waiting for its playlist
     * to load. A pendingTrackIndex of -1 means the playlist's current index, as play reads it.
     */
    private boolean autoPlayOnLoad;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * Set only when a transient focus loss paused a playing track, so that the next
     * AUDIOFOCUS_GAIN resumes it. It is reset by a permanent loss, by a gain and by
     * abandonAudioFocus.
     */
    private boolean pausedByFocusLoss;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    // ------------------------------------------------------------------------------------------
    // Static hooks of the playlist managers. They run on the managers' worker threads, so the
    // work is handed to the main thread.

    /**
     * A playlist manager has loaded a playlist. When a PLAY intent is waiting for this playlist
     * and auto play on load is still on, the service takes the playlist and plays the requested
     * track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A null playlist posts nothing.
        if (loaded == null) {
            return;
        }
        // The work is posted rather than run here, so the service fields change on the main
        // thread. The instance is looked up only when the runnable runs, so a service destroyed in
        // between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null) {
                    service.takeLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist; it passes the playlist as it was before the
     * expansion. A stopped service that holds that very playlist object lets go of it, because its
     * entries are the playlist files that the expanded list replaces; the stations hand the
     * expanded one over with setPlaylist.
     */
    public static void onPlaylistExpanded(final Playlist unexpanded) {
        if (unexpanded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                // The comparison is by identity, so an equal but different object is left in
                // place. A playing or paused service keeps the old list, so its current track goes
                // on.
                if (service != null && service.state == PlaybackState.Stopped && service.playlist == unexpanded) {
                    service.playlist = null;
                }
            }
        });
    }

    /**
     * A load for another playlist, or one arriving when no PLAY is waiting, is ignored. The
     * pending id is cleared even when auto play is off, so a second load of the same playlist does
     * not start it.
     */
    private void takeLoadedPlaylist(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        if (autoPlayOnLoad) {
            autoPlayOnLoad = false;
            setPlaylist(loaded);
            // pendingTrackIndex may be -1. play turns that into the playlist's current index, or
            // into 0 when that index is negative.
            play(pendingTrackIndex);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Service life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces any earlier reference. onDestroy clears it only while it still points to this
        // instance.
        running = new WeakReference<>(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Channels exist only from API 26 on. The channel id and its visible name are the same
        // string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(getNotificationChannelId(),
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or an action changes nothing.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        // The type is read only when the extra is present, so intents without it keep the value a
        // station set.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // START only brings the service up.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Same teardown as stop, except that no state broadcast and no stopSelf are sent.
        releasePlayer();
        abandonAudioFocus();
        cancelNotification();
        // Cleared only when it still refers to this instance, so the reference of a newer instance
        // is not wiped.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /**
     * There are three cases. With no PLAYLIST_ID, or the id of the held playlist, it plays at
     * once. An unknown id that comes with a load intent is recorded and the intent is sent. An
     * unknown id without one is reported as an error. Example: held id "a", intent id "b", track 3
     * gives pendingPlaylistId "b" and pendingTrackIndex 3.
     */
    private void handlePlay(Intent intent) {
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is not here: its manager loads it and onPlaylistLoaded plays the track.
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                autoPlayOnLoad = true;
                try {
                    // send throws when the PendingIntent was cancelled. The request is then
                    // dropped and reported.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    autoPlayOnLoad = false;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else {
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        play(trackIndex);
    }

    // ------------------------------------------------------------------------------------------
    // What the stations call

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the reference. The current track keeps playing, and later play, next and previous
     * calls work on the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @return the track the player holds, or null when none is loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Whether a playlist that a PLAY intent waits for starts playing once its manager has loaded
     * it. A station that takes over the service turns it off.
     */
    public void setAutoPlayOnLoad(boolean autoPlayOnLoad) {
        this.autoPlayOnLoad = autoPlayOnLoad;
    }

    /**
     * Ignored when no playlist is held. A replacing playlist brings its own mode.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true while a track is loaded (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * @return true when the loaded track is a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /**
     * @return the position in the track in ms, or -1 when no track is playing or paused.
     */
    public int getCurrentPosition() {
        // During Preparing the player's position is not read, and -1 is returned.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * @return the text that names the loaded track, or "" when none is loaded.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Plays the playlist's track at index (the current index when index is -1). A paused track is
     * resumed when it is the one asked for; a track that is already playing goes on.
     */
    public void play(int index) {
        // Example: with current index 2, play(-1) resolves to 2. With a negative current index, it
        // resolves to 0.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.no_track_selected));
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // For the same item at the same index while not stopped, a paused track resumes, and a
        // playing or preparing one is left alone. A repeated PLAY intent therefore does not
        // restart the track.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)
                && index == playlist.getCurrentIndex()) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // The index is stored before startItem, so the comparison above matches on the next call.
        playlist.setCurrentIndex(index);
        startItem(item, index);
    }

    public void pause() {
        // Acts only while Playing. A pause during Preparing is dropped, and onPrepared still
        // starts playback.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The player is released before Stopped is broadcast, so getCurrentPosition already returns -1
     * for receivers. stopSelf ends the started state; a bound service stays until it is unbound.
     */
    public void stop() {
        releasePlayer();
        abandonAudioFocus();
        cancelNotification();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    /**
     * Plays the playlist's next track; at the end of a list that does not repeat nothing happens.
     */
    public void next() {
        // The MANUAL reason is passed on to the playlist, which decides whether a next track
        // exists and moves its current index.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startItem(playlist.getCurrentItem(), playlist.getCurrentIndex());
        }
    }

    /**
     * Plays the playlist's previous track; at the start of a list that does not repeat nothing
     * happens.
     */
    public void previous() {
        if (playlist != null && playlist.previous()) {
            startItem(playlist.getCurrentItem(), playlist.getCurrentIndex());
        }
    }

    /**
     * Starts the loaded track again from its beginning.
     */
    public void replay() {
        // A paused track stays paused, now at position 0.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Playback

    private void resume() {
        // When focus is refused, the track stays paused.
        if (requestAudioFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void startItem(AudioItem item, int index) {
        // Releasing first makes the old player's listeners stop matching player.
        releasePlayer();
        // A null item stops everything, including the service's started state.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // The track and its text are broadcast before focus is asked for, so receivers hear of the
        // track even when a refusal leads to stop.
        broadcastTrackChanged(index);
        // An empty or missing title falls back to the uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (!requestAudioFocus()) {
            stop();
            return;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Each listener acts only for the player still held, so callbacks of a replaced
                // player do nothing.
                if (mp == player) {
                    mp.start();
                    setState(PlaybackState.Playing);
                    broadcastPosition(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    trackCompleted();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    failed();
                }
                // Returning true marks the error handled, so MediaPlayer does not call the
                // completion listener afterwards.
                return true;
            }
        });
        try {
            // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". An empty
            // folder uses the uri alone. openFd fails for assets stored compressed, and that lands
            // in failed().
            if (item.isAsset()) {
                String path = item.uri;
                final String folder = playlist != null ? playlist.folder : null;
                if (folder != null && folder.length() > 0) {
                    path = folder + "/" + path;
                }
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer has taken the descriptor by the time setDataSource returns, so it is
                // closed at once.
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparing is broadcast and the notification is shown before prepareAsync. onPrepared
            // later moves the state to Playing.
            setState(PlaybackState.Preparing);
            showNotification();
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting the source stops playback and broadcasts an error naming
            // the track.
            failed();
        }
    }

    /**
     * The playlist moves on by itself (the same track again in RepeatMode.ONE_TRACK); playback
     * stops when there is no next track.
     */
    private void trackCompleted() {
        // The AUTOMATIC reason lets the playlist apply its repeat mode when it chooses the next
        // track.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startItem(playlist.getCurrentItem(), playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void failed() {
        // Saved before stop clears currentItem, so the message can still name the track. The error
        // follows the Stopped broadcast.
        final AudioItem item = currentItem;
        stop();
        String name = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : "";
        broadcastError(getString(R.string.error_could_not_open_file, name));
    }

    private void releasePlayer() {
        if (player != null) {
            final MediaPlayer mediaPlayer = player;
            // Nulled before release, so callbacks arriving during release find no match.
            player = null;
            mediaPlayer.release();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Audio focus

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A permanent loss pauses without marking, so a later gain does not resume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pausedByFocusLoss = false;
                pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // CAN_DUCK is handled like a plain transient loss: playback pauses instead of
                // lowering its volume.
                if (state == PlaybackState.Playing) {
                    pausedByFocusLoss = true;
                    pause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only a pause that this listener caused and that is still in place.
                if (pausedByFocusLoss && state == PlaybackState.Paused && player != null) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                pausedByFocusLoss = false;
            }
        }
    };

    private boolean requestAudioFocus() {
        // A missing AudioManager counts as granted.
        return audioManager == null
                || audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        pausedByFocusLoss = false;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Notification

    private String getNotificationChannelId() {
        // The channel id doubles as the channel's visible name.
        return getString(R.string.audio_manager_notification_channel);
    }

    private void showNotification() {
        if (notificationManager == null) {
            return;
        }
        // Ongoing, so the user cannot swipe it away. setOnlyAlertOnce keeps the text updates from
        // setNowPlayingText silent.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId())
                .setSmallIcon(R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // FLAG_IMMUTABLE is used from API 23 on, where it exists.
            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, flags));
        }
        final Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Broadcasts

    private void setState(PlaybackState newState) {
        // Broadcasts even when the state is unchanged.
        state = newState;
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        localBroadcastManager.sendBroadcast(intent);
        // Refreshed only while not Stopped. Because stop sets Stopped before it clears the text,
        // the cancelled notification does not come back.
        if (state != PlaybackState.Stopped) {
            showNotification();
        }
    }

    private void broadcastPosition(int position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
