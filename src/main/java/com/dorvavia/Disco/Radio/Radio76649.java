/*
 * Runs the screen for one radio playlist: a RecyclerView of tracks, transport buttons, a
 * now-playing title and time, and an options menu and a per-row context menu. Playback lives in a
 * bound AudioService. This activity drives it with start intents and hears back from it through
 * local broadcasts, and every screen update is gated on isPlayingPlaylist, so only this list's
 * progress shows. The playlist comes either straight from resource arrays or from a manager
 * service that loads, expands and saves it and answers by broadcast; after that the list is
 * reattached to the service and the rows are rebuilt. A bound AudioCacheService keeps per-track
 * download state, which a background CacheSyncTask reconciles with the files on disk. onStart
 * binds both services and registers the three receivers, onStop undoes all of it, and the fields
 * playlist and audioService are the state almost every method shares.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The class is its own adapter listener, so row taps arrive in onItemClick and row long-presses in
 * onCreateItemContextMenu, next to the button clicks handled in onClick.
 */
public class Radio76649 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Both playlist builders use this id.
	 */
	private static final String PLAYLIST_ID = "Radio76649/radio_playlist_404187_432666_76649";
	/**
	 * Name of the shared preference file that holds the PLAYLIST_MODE and REPEAT_MODE names.
	 * getAudioPreferences opens it, and it is separate from the activity-private preferences that
	 * hold the list position and current track.
	 */
	private static final String AUDIO_PREFS_NAME = "com.dorvavia.Disco.Radio.AudioActivity";

	@Override protected boolean isDetailActivity() { return false; }

	/**
	 * Looked up lazily by resetSeekBar and set back to null in onStop. While it is null,
	 * progressRunnable and the POSITION_CHANGED branch update only the time text.
	 */
	private SeekBar seekBar;
	/**
	 * Cached transport buttons. onCreate wires their clicks to onClick, and updateControls shows
	 * either play or pause, never both.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Several handlers (onClick, playTrack, the receivers) call recyclerView.getAdapter() without
	 * a null check, so the recycler from onCreate must exist for the whole life of the activity.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one checker is shared by every instance of this activity rather than created per
	 * instance.
	 */
	private static final AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.dorvavia.Disco.Radio.R.array.activity_000_classes);
	}

	/**
	 * Set in onCreate. The three receivers are registered on it in onStart, so only broadcasts
	 * sent within this app's process reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list shown in the RecyclerView. It can be replaced by the service's instance in
	 * onServiceConnected or by the manager's instance in PlaylistManagerReceiver, and
	 * CacheSyncTask reads it from its background thread.
	 */
	private Playlist playlist;

	/**
	 * -1 until onCreate resolves the default station. It is used only to name the station in share
	 * text when no track text is available.
	 */
	int stationIndex = -1;

	/**
	 * Set on connection and cleared only in onDestroy, so it can stay non-null after onStop
	 * unbinds. Most code tests this reference rather than serviceBound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Bound in onStart, set in cacheConnection and unbound in onStop. When it is null, the
	 * download and delete actions fall back to start intents for AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSession pendingCacheSession;

	/**
	 * Each receiver is non-null exactly while it is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * These flags gate both the context-menu entries and the matching actions in
	 * onContextItemSelected, so an entry and its action are always enabled or disabled together.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private static boolean defaultEnabled = true;

	private Toast toast = null;

	/**
	 * True when the resource arrays describe a list that the playlist manager has to expand. It
	 * selects load-from-file in onCreate, the status check in onRestart and the save in onStop,
	 * and it is kept in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when playback at index 0 should start once both the list and the service are ready.
	 */
	private boolean startPlaybackPending;

	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable lists and saved as
	 * NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh-progress request made before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingInstance;
	/**
	 * The menu's refresh item when the list can be refreshed, otherwise null. Expanding its action
	 * view shows refresh progress, and collapsing it ends that progress.
	 */
	private MenuItem refreshItem;

	/**
	 * ARGB defaults that applyColorTheme replaces from the toolbar theme or from the swatch text
	 * colour.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, saved as StatusText. The Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * Both views are looked up lazily. trackTitleView is also cleared on purpose in playTrack and
	 * onStop, and currentTimeView carries the posted progress callbacks that onStop removes.
	 */
	private TextView trackTitleView, currentTimeView;
	/**
	 * The running cache reconciliation. It is started on cache connection and in setupList, and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	// Track-info dialog state (used by dialogs 2 (display) and 3 (loading)).
	private View trackInfoView;
	/**
	 * The item whose info dialog 3 is loading. Non-null means the prepare step has work to do, and
	 * onSaveInstanceState stores it under GettingTrackInfo.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup, kept so that cancelling the loader or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo strings are what dialog 2's prepare step displays. updateTrackInfo or the
	 * listener classes fill them, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of dialog 2's scroll view. It is saved while the dialog shows and restored by
	 * a posted scrollTo during prepare.
	 */
	int trackInfoScrollY;
	/**
	 * Set by StreamInfoListener.onError and compared with stream uris by isNewHtml. volatile makes
	 * a write from any thread visible to the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * Rotation of the default display, read once in onCreate; it stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Used to defer dialog changes until the current prepare call or task callback has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means no sound setting awaits a permission result. It is set and cleared together with
	 * pendingSetIndex.
	 */
	private int pendingSetType = -1;
	private int pendingSetIndex = -1;

	/**
	 * The track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is
	 * reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Next visibility the blink runnable gives the time view. The runnable applies it and then
	 * flips it, so the view alternates on every tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	@Override
	protected void setContentView()
	{
		// audio_main has to supply the recycler, which onCreate uses without a null check; the
		// other views are looked up with null checks.
		setContentView(com.dorvavia.Disco.Radio.R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
		// -1 means the swatch had no vibrant colour, so the controls keep their background.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout layout = (LinearLayout) findViewById(com.dorvavia.Disco.Radio.R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Called even without a vibrant colour, so the swatch's text colour is still applied to
		// the controls.
		applyColorTheme(textColor);
	}

	/**
	 * Colours the play, pause and stop icons and the title and time texts with this.textColor.
	 * Each view is optional and is skipped when it is absent.
	 */
	private void applyColorTheme(int textColor)
	{
		// -1 marks "no colour supplied", and the theme's toolbar text colour is used. If the theme
		// attribute does not resolve, the previous textColor (initially 0xDFFFFFFF) stays.
		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveThemeAttribute(this, com.dorvavia.Disco.Radio.R.attr.toolbar_theme);

			if (themeRes != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				this.textColor = textColor;
			}
		}
		else {
			this.textColor = textColor;
		}

		// tintColor defaults to the text colour and is replaced by the theme's tint when the
		// attribute resolves.
		tintColor = this.textColor;

		// The theme attribute is resolved again here because the first lookup only happens when
		// textColor is -1.
		int themeRes = ThemeUtils.resolveThemeAttribute(this, com.dorvavia.Disco.Radio.R.attr.toolbar_theme);

		if (themeRes != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.textColor);
		}

		ImageView view = (ImageView) findViewById(com.dorvavia.Disco.Radio.R.id.play);

		if (view != null) {
			// SRC_IN keeps the icon's alpha shape and replaces its colours with the filter colour.
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(com.dorvavia.Disco.Radio.R.id.pause);

		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusView = (TextView) findViewById(com.dorvavia.Disco.Radio.R.id.track_title);

		if (statusView != null) {
			statusView.setTextColor(this.textColor);
		}

		statusView = (TextView) findViewById(com.dorvavia.Disco.Radio.R.id.time_current);

		if (statusView != null) {
			statusView.setTextColor(this.textColor);
		}

		view = (ImageView) findViewById(com.dorvavia.Disco.Radio.R.id.stop);

		if (view != null) {
			view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds share text for an item. Title "Song", album "LP", artist "Band", year "1999" gives
	 * "Song (LP, Band, 1999)". Artist alone gives "Song (Band)". A web link adds a space and the
	 * uri. Without a title the uri is used, and with neither the text is empty. The result is
	 * wrapped by listening_to.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		if (item != null) {
			String s = item.title;
			// Album, artist and year are read only inside this branch, so an item without a title
			// never shows its parenthesised details.
			boolean fromShrek = s != null && s.length() > 0;
			String title = fromShrek ? s : "";

			if (fromShrek) {
				s = item.album;

				boolean hasAlbum = s != null && s.length() > 0;
				String album = hasAlbum ? s : "";

				s = item.artist;

				boolean hasArtist = s != null && s.length() > 0;
				String artist = hasArtist ? s : "";

				s = item.year;

				boolean hasYear = s != null && s.length() > 0;
				String year = hasYear ? s : "";

				// A part gets a leading comma only when an earlier part was written. Album "LP"
				// with year "1999" and no artist gives "Song (LP, 1999)", and year alone gives
				// "Song (1999)".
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
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// Append the item's link separated by a space.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}
			}
			else {
				// No title: fall back to the item's uri.
				String desc = item.uri;

				if (desc != null && desc.length() > 0) {
					title = item.uri;
				}
			}

			return getString(com.dorvavia.Disco.Radio.R.string.listening_to, title);
		}

		// A null item formats listening_to with an empty string.
		return getString(com.dorvavia.Disco.Radio.R.string.listening_to, "");
	}

	/**
	 * Brings the title, time and play/pause buttons in line with the service. It is called after
	 * connection, in onStart, after playTrack, and on the Playing and playlist-loaded broadcasts.
	 */
	private void refreshPlaybackUi()
	{
		// Updates happen only when the service plays this activity's playlist, so another list's
		// progress never shows here.
		if (audioService != null && isPlayingPlaylist()) {
			// Manage timer
			if (audioService.hasTrack()) {
				// A null trackTitleView is the signal to reload the title from the service.
				// playTrack and onStop clear it for that reason.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
				setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the one-second progress chain that progressRunnable keeps alive while
					// playing.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			// Runs even when there is no track, so a stopped service shows the play button.
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Started when the service is paused on this list: by the Paused broadcast, at connection
	 * time, and after a playlist load.
	 */
	private void startBlinking()
	{
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking()
	{
		// Ends on visible, so the time never stays hidden after blinking stops.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the visibility of the current time each time it runs.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run()
		{
			// Until the time view has been looked up, the ticks change nothing and timeVisible
			// does not flip.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}

	});

	// Updates the seek bar and the current time every second while playing.
	private Runnable progressRunnable = new Runnable() {

		// Reposts itself every 1000 ms only while the service reports playing. Once playback stops
		// the chain ends until refreshPlaybackUi starts it again. A position of -1 means none and
		// shows "0:00".
		@Override
		public void run()
		{
			// Without a service the runnable ends without reposting, which stops the chain.
			if (audioService != null) {
				int pos;

				// The callback is reposted on whichever view exists. Without a seek bar it goes on
				// the time view, the same view that refreshPlaybackUi and onStop use to remove it.
				if (seekBar != null) {
					pos = audioService.getCurrentPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					pos = audioService.getCurrentPosition();

					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}

	};

	/**
	 * Handles the transport and mode buttons. Play, pause and stop reach the service as start
	 * intents built from its action names, so they need a service instance from a connection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();

			if (id == com.dorvavia.Disco.Radio.R.id.play) {
				if (audioService != null) {
					// The service is pointed at this list before the play intent, so TRACK_INDEX
					// is read against it.
					audioService.setPlaylist(playlist);
					// playerType is kept equal to the PLAYER_TYPE extra 3 sent in this activity's
					// intents.
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// The play intent carries the playlist's current index, or 0 without a
					// playlist.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

					intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

					// Sending commands with startService also keeps the service running after this
					// activity unbinds in onStop.
					startService(intent);

					String name = getActivityTitleForAnalytics();
					String event = getEventName();
				}
			}
			else if (id == com.dorvavia.Disco.Radio.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == com.dorvavia.Disco.Radio.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == com.dorvavia.Disco.Radio.R.id.prev) {
				// When the service plays this list, the service moves. Otherwise only the local
				// selection moves and the rows redraw.
				if (isPlayingPlaylist()) {
					// isPlayingPlaylist is true only with a non-null audioService, which this
					// dereference relies on.
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						// Only the list's current index moves. The adapter redraw then shows the
						// new selection without any playback.
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == com.dorvavia.Disco.Radio.R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == com.dorvavia.Disco.Radio.R.id.indicator_shuffle) {
				// Toggle: only SEQUENTIAL switches to SHUFFLE. Any other mode, including a null
				// mode from a list without one, switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dorvavia.Disco.Radio.R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dorvavia.Disco.Radio.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == com.dorvavia.Disco.Radio.R.id.indicator_repeat) {
				// A missing list or repeat mode counts as OFF. Each press steps OFF to ONE_TRACK,
				// ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, storing the mode and
				// showing its toast.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				if (mode == Playlist.RepeatMode.OFF) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(com.dorvavia.Disco.Radio.R.string.repeating_current_song));
				}
				else if (mode == Playlist.RepeatMode.ONE_TRACK) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(com.dorvavia.Disco.Radio.R.string.repeating_all_songs));
				}
				else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(com.dorvavia.Disco.Radio.R.string.repeat_is_off));
				}
			}
		}
	}

	/**
	 * Binding callback for AudioService. It adopts or seeds the service's playlist, then runs a
	 * playback start that was waiting for the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			// The binder is cast to this app's ServiceBinder and its serviceRef is read. The null
			// checks below tolerate a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			AudioService.PlaybackState state;

			// The UI is refreshed before the playlist sync below, so it reflects the service as it
			// was at connection time.
			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist()) {
				state = audioService.getPlaybackState();

				if (state == AudioService.PlaybackState.Paused) {
					// A service already paused at connection makes the time blink, matching the
					// Paused broadcast.
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist aplaylist = audioService.getPlaylist();

				// An empty or absent service playlist is replaced by ours. A non-empty one is
				// adopted only if isSame, so this activity and the service share one instance and
				// its index. A different non-empty list is left untouched.
				if (aplaylist != null && aplaylist.size() != 0) {
					boolean synced = playlist.isSamePlaylist(aplaylist);

					if (synced) {
						playlist = aplaylist;
						audioService.playerType = 3;
						// Auto-play on load is turned off each time this activity adopts or hands
						// over a list. Playback from here then starts only through explicit play
						// intents.
						audioService.setAutoPlayOnLoad(false);

						// The adapter is given the adopted instance so the rows follow the
						// service's index from now on.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(aplaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}

				// A track requested by the launching intent wins over a pending start at 0. Both
				// flags are cleared, so the start happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Binding callback for AudioCacheService. It names the cache files and starts a reconciliation
	 * of the list's cache entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio76649_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio76649.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			cacheBound = false;
			pendingCacheSession = null;
		}

	};

	/**
	 * Builds the controls and the list and restores saved state. The saved flags are read first,
	 * because the playlist load's max age depends on them. The list then either loads through the
	 * manager, with the result arriving as a broadcast, or is built here from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.dorvavia.Disco.Radio.R.string.Radio76649_activity_title);

		// The transport buttons looked up below exist only after this inflation, so it has to come
		// first.
		ViewStub controlsStub = (ViewStub) findViewById(com.dorvavia.Disco.Radio.R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(com.dorvavia.Disco.Radio.R.layout.radio_controls);
			// NO_ID keeps the id declared in radio_controls instead of replacing it.
			controlsStub.setInflatedId(View.NO_ID);

			View view = controlsStub.inflate();

			if (view == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// A button found earlier is kept. All three buttons share onClick, which tells them apart
		// by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dorvavia.Disco.Radio.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dorvavia.Disco.Radio.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.dorvavia.Disco.Radio.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Used without a null check, so a layout lacking the recycler fails here.
		recyclerView = (RecyclerView) findViewById(com.dorvavia.Disco.Radio.R.id.recycler);
		// setHasFixedSize(true) tells RecyclerView that adapter changes never change the
		// recycler's own size, so it can skip relayouts of its parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the station index has not been resolved yet.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// Local flag that also becomes true for an in-flight lookup, while the field
		// showingTrackInfo keeps only the saved value.
		boolean showingInfo = false;

		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A track-info request in flight at save time counts as showing info, which switches
			// the load below to max age 0.
			if (pendingTrackItem != null) {
				showingInfo = true;
			}

			// The restored strings let dialog 2 be filled again when it is shown after recreation.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// A restored title is shown at once, before any service connection.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Extras are read only on a fresh launch. After recreation autoPlayTrack stays -1, so the
		// requested track does not start a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// When the manager is not already loading, an expandable list is read from its saved file,
		// accepting data up to one day old. Otherwise the list is built at once from the resource
		// arrays.
		if (!Radio76649_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.dorvavia.Disco.Radio.R.array.Radio76649_track_types, com.dorvavia.Disco.Radio.R.array.Radio76649_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = DateUtils.DAY_IN_MILLIS;

				if (showingTrackInfo || showingInfo) {
					// While track info is shown or pending, the load passes a max age of 0 instead
					// of a day.
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable list is built synchronously and shown at once, and no manager
				// broadcast follows.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = PLAYLIST_ID;

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, com.dorvavia.Disco.Radio.R.array.Radio76649_track_files, com.dorvavia.Disco.Radio.R.array.Radio76649_track_titles, com.dorvavia.Disco.Radio.R.array.Radio76649_track_descriptions, com.dorvavia.Disco.Radio.R.array.Radio76649_track_types);

				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// On a fresh create, playlist and audioService are both null here. Without a
				// stored PLAYLIST_MODE this therefore falls through to SEQUENTIAL.
				resourceExpander.shuffleMode = getPlaylistMode();
				// Repeat always starts OFF for a resource-built list; the stored REPEAT_MODE
				// preference is not read here.
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				// This is the last id assigned to the builder before build, so the built list
				// carries this class's name.
				resourceExpander.id = this.getClass().getName();

				playlist = resourceExpander.build();

				// setupList runs here because this branch has no load broadcast to trigger it.
				setupList();
			}
		}
		else {
			// A load that is already running survives a configuration change. Only a fresh start
			// recomputes expandability; a restore keeps the saved flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.dorvavia.Disco.Radio.R.array.Radio76649_track_types, com.dorvavia.Disco.Radio.R.array.Radio76649_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio76649_PlaylistManager.isExpanding(this)) {
				// If an expansion is running, the refresh progress starts now, or is deferred
				// until the menu exists.
				updateRefreshAction();
			}
		}

		// The hardware volume keys control the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(com.dorvavia.Disco.Radio.R.id.contentAdLayout);
		// onDelayedAdLoad repeats this load into the same layout.
		AdManager.loadContentAd(this, layout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch colour, so the theme's toolbar text colour is used.
		applyColorTheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. A key renamed on only one side silently
	 * loses that value on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			// Written only while a lookup is in flight. Otherwise the key is absent and onCreate
			// reads null.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog only while it shows. Otherwise the key
		// is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// The dialog texts are saved whether or not a dialog shows, so a dialog shown after
		// recreation keeps the last fetched values.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * With the managed-dialog API the activity creates each id once through this method and keeps
	 * it, calls onPrepareDialog before every showDialog, and restores shown dialogs after
	 * recreation. removeDialog discards the instance, so the next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Dialog 2 shows track info. Dialog 3 is the indeterminate loader whose prepare step
		// starts the fetch.
		if (id == 2) { // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its children. It is replaced whenever dialog 2 is built again.
			trackInfoView = inflater.inflate(com.dorvavia.Disco.Radio.R.layout.audio_track_info, null);

			// Both listeners clear showingTrackInfo, so a dismissed dialog is not reopened after a
			// configuration change.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}

			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(com.dorvavia.Disco.Radio.R.string.track_info_dialog_title);
			builder.setView(trackInfoView);

			builder.setPositiveButton(android.R.string.ok, clickListener);
			builder.setOnCancelListener(cancelListener);

			dialog = builder.create();
		}
		else if (id == 3) {
			// A spinner without percentage, shown while a lookup runs. Cancelling it with the back
			// key runs the listener below.
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(com.dorvavia.Disco.Radio.R.string.getting_track_info));

			progressDialog.setIndeterminate(true);

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// When no task is running, cancelling only closes the dialog and
					// pendingTrackItem keeps its value.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingTrackItem = null;

						// The dialog is removed rather than dismissed, so the next showDialog(3)
						// builds a fresh one.
						removeDialog(3);
					}
				}

			};

			progressDialog.setOnCancelListener(cancelListener);

			dialog = progressDialog;
		}
		else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For dialog 2 it copies the trackInfo fields into the views. For dialog 3 it starts the
	 * lookup whose result later replaces the loader with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its string is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.title_text);

				if (titleView != null) {
					String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.dorvavia.Disco.Radio.R.string.track_has_no_title);

					titleView.setText(titleText);
				}

				View headingView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.artist_heading);
				View lineView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.artist_line);
				TextView infoView = (TextView) trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.album_heading);
				lineView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.album_line);
				infoView = (TextView) trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.year_heading);
				lineView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.year_line);
				infoView = (TextView) trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.shoutcast_line);
				infoView = (TextView) trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.shoutcast_text);

				// trackInfoShoutcast holds the status block built by updateTrackInfo and is set
				// empty for files and assets, so this section appears only for streams with
				// metadata.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.description_heading);
				lineView = trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.description_line);
				infoView = (TextView) trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dorvavia.Disco.Radio.R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The pending item is read once. Each branch below sets it again, except the known-bad
			// stream, which goes straight to showTrackInfo.
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				// Live streams fetch stream metadata unless their uri equals lastBadHtml. Assets
				// are read through a file descriptor. Anything else is fetched remotely. Each path
				// stores its task in trackInfoTask so cancelling the progress dialog can stop it.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;

						StreamInfoTask.ResultListener callback = new StreamInfoListener(this, item);

						StreamInfoTask streamTask = new StreamInfoTask(callback);

						trackInfoTask = streamTask;

						streamTask.execute(item.uri);
					}
					else {
						// Known bad URL: show the track info without stream metadata.
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					pendingTrackItem = item;

					TrackInfoCallback callback = new TrackInfoListener(this, item);

					// Assets are opened from the application package. Any other non-stream item
					// goes to FileInfoTask with its uri string.
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);

						trackInfoTask = task;

						try {
							String name = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Asset names are relative to the playlist folder when one is set.
							// Folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder
							// uses the uri alone.
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}

							// openFd throws both for a missing asset and for one stored compressed
							// in the package, because only uncompressed entries have a file
							// descriptor; both cases land in the catch below.
							task.execute(getAssets().openFd(name));
						}
						catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;

							pendingTrackItem = null;

							if (handler != null) {
								// Removal is posted to the handler instead of done inside
								// onPrepareDialog, so it runs after the current prepare call
								// returns.
								handler.post(new ItemInfoRunnable(this, item));
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(callback);

						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item there is nothing to load, so the progress dialog is dropped
				// at the next turn of the handler.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called by StreamInfoListener with fetched metadata and by onPrepareDialog for a known-bad
	 * stream. All dialog work happens in the posted runnable.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Task and pending item are cleared at once, so a later cancel of the loader finds nothing
		// to stop.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// Dialog changes are posted to the handler, which belongs to the thread that created
			// the activity.
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(3);

					// updateTrackInfo has to run before showDialog(2), because onPrepareDialog
					// reads the fields it fills. The scroll offset is reset so a new track opens
					// at the top.
					updateTrackInfo(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Fills the dialog fields for a stream item: the item title plus any song title, and a
	 * listener and bitrate summary in trackInfoShoutcast.
	 */
	private void updateTrackInfo(AudioItem item, StreamInfo info)
	{
		String title = "";
		String status = "";

		// The comparison is by identity. The StreamInfo.empty() passed for a known bad url
		// gives the plain item title and no status block.
		if (info != null && info != StreamInfo.empty()) {
			title = item.title;

			// The platform line separator is used both for the break in the title and between the
			// status lines.
			String newline = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				// With item title "Station" and song title "Blue", the title becomes "Station",
				// two line separators, then "Blue". An empty song title leaves the item title
				// alone.
				title = title + newline + newline + info.getSongTitle();
			}

			// The status block is five lines from string resources: online or offline (status != 0
			// selects online), current and unique listeners, peak, maximum, then bitrate with no
			// trailing separator.
			status = getString(info.status != 0 ? com.dorvavia.Disco.Radio.R.string.metadata_status_online
					: com.dorvavia.Disco.Radio.R.string.metadata_status_offline) + newline;
			status = status +
					getString(com.dorvavia.Disco.Radio.R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners) + newline;
			status = status +
					getString(com.dorvavia.Disco.Radio.R.string.metadata_peak_listeners, info.peakListeners) + newline;
			status = status +
					getString(com.dorvavia.Disco.Radio.R.string.metadata_max_listeners, info.maxListeners) + newline;
			status = status + getString(com.dorvavia.Disco.Radio.R.string.metadata_bitrate, info.bitrate);
		}
		else {
			title = item.title;
		}

		trackInfoTitle = title;
		// Album, artist and year are always blanked here, so those dialog sections stay hidden for
		// tracks shown this way.
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = status;
		// A null or empty description hides the description section and skips the scroll restore.
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the track info callbacks (TrackInfoListener, ItemInfoRunnable) once a lookup has
	 * ended: the finished task is dropped.
	 */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	/**
	 * Called by the track info callbacks once the fields are filled: the dialog opens at the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info callbacks: no lookup is pending any more, so onSaveInstanceState
	 * does not record one.
	 */
	void clearPendingTrackInfoItem()
	{
		pendingTrackItem = null;
	}

	/**
	 * Gate for the live-stream path in onPrepareDialog. A false result skips the network lookup
	 * and shows the item without stream metadata.
	 */
	private boolean isNewHtml(String url)
	{
		boolean newone = true;

		// A null url counts as already seen, so a live stream without a uri never starts a
		// metadata fetch.
		if (url == null || url.equals(lastBadHtml)) {
			newone = false;
		}

		return newone;
	}

	/**
	 * List position and playback state are written on every pause, so setupList can restore the
	 * scroll after any recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists check the manager. EXPANDED starts a new expansion, SAVED reloads
		// the file with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio76649_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds both services and registers the receivers for the period the activity is visible;
	 * onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested blocks a second bindService while the first is still connecting.
		// Both flags are reset in onStop after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// The bind intent carries the START action and player type 3, the same type this
			// activity sets on the service before every command.
			Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

			boolean success = bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service; its connection then syncs the cache states.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once between onStart and onStop. onStop unregisters
		// and nulls it, so the next onStart registers it again.
		if (audioReceiver == null) {
			String firstAction = "com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED";
			// Each action added here has a branch in AudioServiceReceiver.onReceive.
			IntentFilter filter = new IntentFilter(firstAction);

			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");

			// A filter category does not force senders to set it. Intents with no categories
			// match, and so do intents whose only category is DEFAULT.
			filter.addCategory("android.intent.category.DEFAULT");

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			String firstAction = "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(firstAction);

			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Handled by PlaylistManagerReceiver, where LOADED and EXPANDED replace the playlist,
			// NOT_LOADED triggers an expansion and ERROR can stop the refresh progress.
			String firstAction = "com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(firstAction);

			filter.addAction("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the first connection audioService is null, and this does nothing.
		refreshPlaybackUi();
	}

	/**
	 * Releases everything onStart acquired, saves an expandable list, and stops the visual timers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving it.
		if (playlistExpandable && !Radio76649_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// cancel(true) makes isCancelled true, which ends doInBackground's loop between items.
			// AsyncTask then calls onCancelled instead of onPostExecute, so no redraw follows.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// Playback can continue after unbinding, because commands reach the service through
			// startService and a started service keeps running until it is stopped.
			unbindService(audioConnection);

			serviceBound = false;
			serviceBindRequested = false;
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

		// The blink and the progress updates stop here; after the next bind onServiceConnected
		// starts them again while paused or playing.
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// This also clears startProgressWhenReady, so a deferred refresh spinner is not started
		// later.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A pending track-info fetch is cancelled and forgotten before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		// From here on, every callback that checks audioService does nothing.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same title resource the toolbar shows.
		return getString(com.dorvavia.Disco.Radio.R.string.Radio76649_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean okay = super.onPrepareOptionsMenu(menu);

		return okay;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(com.dorvavia.Disco.Radio.R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(com.dorvavia.Disco.Radio.R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.dorvavia.Disco.Radio.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.dorvavia.Disco.Radio.R.id.share);
		}

		// refreshItem is kept only when the list can be refreshed. A progress request recorded
		// before the menu existed is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.dorvavia.Disco.Radio.R.id.refresh);

			// Start the refresh progress requested before the menu existed.
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.dorvavia.Disco.Radio.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that leave processed false are handed to the base class, and its return value becomes
	 * the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		int itemId = item.getItemId();

		// This entry only reports that there is no current track.
		if (itemId == com.dorvavia.Disco.Radio.R.id.goto_current_track) {
			Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.refresh) {
			// The list position is stored before the manager replaces the list, so setupList can
			// scroll back to it afterwards.
			savePlaybackState();
			refreshPlaylist();

			String name = getActivityTitleForAnalytics();
			String event = getEventName();
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.share) {
			String status = "";

			// Share text comes from the active service first, then the list's current item, and
			// finally the station name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();

				// no_track is the placeholder text the receiver shows for an empty title, so it is
				// never shared as a track name.
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(com.dorvavia.Disco.Radio.R.string.no_track))) {
					status = getString(com.dorvavia.Disco.Radio.R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasShareableUri()) {
					if (status.length() > 0) {
						status += " ";
					}

					status += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Reached only without a service track. A current index of -1 skips this, and the
				// station name is used instead.
				AudioItem currentItem = playlist.getCurrentItem();

				status = formatNowPlaying(currentItem);
			}

			if (status.length() == 0) {
				status = getString(com.dorvavia.Disco.Radio.R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			// ACTION_SEND is started without a chooser, so the system either uses a default
			// handler or asks the user to pick one.
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);

			startActivity(intent);
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.stop) {
			// Stop the whole service
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.shuffle_mode_on) {
			// processed stays false, so the superclass also sees the shuffle items.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.repeat_mode_single) {
			// Without a list, the repeat items are passed to the base class instead of being
			// handled here.
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(mode, null);
			}
			else {
				processed = false;
			}
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(mode, null);
			}
			else {
				processed = false;
			}
		}
		else if (itemId == com.dorvavia.Disco.Radio.R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

				setRepeatMode(mode, null);
			}
			else {
				processed = false;
			}
		}
		else {
			processed = false;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				processed = true;
			}
		}

		return processed;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * itemId here is the playlist position and becomes each menu item's id. The group id picks the
	 * action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId)
	{
		// An invalid index adds nothing at all, so the menu stays empty for that row.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);

			if (item != null) {
				String title = item.title;

				menu.setHeaderTitle(title);

				int position = itemId;

				menu.add(6, position, 0, com.dorvavia.Disco.Radio.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.dorvavia.Disco.Radio.R.string.audio_context_menu_title);
			}

			// Ringtones are offered only on devices with a phone radio.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, itemId, 0, com.dorvavia.Disco.Radio.R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, itemId, 0, com.dorvavia.Disco.Radio.R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, itemId, 0, com.dorvavia.Disco.Radio.R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, itemId, 0, com.dorvavia.Disco.Radio.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id. 6 opens the info loader, 1 to 3 set a system sound, 4 shares the
	 * row, and 11 to 19 act on download, cache and playback for the row at the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		// -1 carries no position and goes straight to the superclass.
		if (position != -1) {
			int groupId = item.getGroupId();

			if (groupId == 6) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						boolean streaming = selectedItem.type.isLiveStream();

						// The loader's prepare step reads pendingTrackItem, so it must be set
						// before showDialog(3).
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}

				// Group 6 reports the item as handled even when no playlist or item was found.
				return true;
			}

			Intent intent = null;
			boolean logEvent = false;

			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// Writing system sounds needs the write-settings grant first. Without it the
					// choice is stored and the settings screen is offered.
					if (canWriteSettings()) {
						startSetSound(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						startSetSound(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						startSetSound(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null) {
							// The share text describes the selected row, not the track the service
							// is playing.
							String status = formatNowPlaying(selectedItem);

							if (status.length() == 0) {
								String msg = getString(com.dorvavia.Disco.Radio.R.string.listening_to,
										StationNames.getName(this, stationIndex));

								status = msg;
							}

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						}
						else {
							Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.
									error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					// Only downloadable, non-live items go on. Others fall through to return true
					// with nothing done.
					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						// Two IdGenerator values give the play and load PendingIntents distinct
						// request codes, so the system does not match them to other PendingIntents
						// for the same service.
						int id = IdGenerator.next();
						PendingIntent playIntent = null;

						Playlist playlist = this.playlist;
						String title = selectedItem.title;

						Intent playServiceIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
								null, this, AudioService.class);

						playServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
						playServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

						if (playlist != null) {
							playServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
									playlist.id);
						}

						// The play intent carries the list id, the manager prefix, the title and a
						// LOAD PendingIntent for the saved playlist file, next to the track index
						// and player type.
						playServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio76649_PlaylistManager.getPreferenceKeyPrefix());

						if (title != null && !title.isEmpty()) {
							playServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
						}

						Intent loadIntent = Radio76649_PlaylistManager.createLoadIntent(this, "Radio76649_playlist.json");
						PendingIntent pendingLoadIntent = null;

						pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

						playServiceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						playIntent = PendingIntent.getService(this, id, playServiceIntent, 0);

						if (playIntent != null) {
							// The download goes through the bound cache service when there is one.
							// Otherwise a DOWNLOAD start intent carries the same uri and autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, playIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playIntent);

								this.startService(cacheIntent);
							}

							logEvent = true;
						}
						else {
							Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Group 12 queues the download without autoplay, either through the
							// bound service or through a DOWNLOAD intent with AUTOPLAY false.
							audioCacheService.enqueueDownload(selectedItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);

							this.startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Groups 14 and 15 both play the row through playTrack and are logged the same
				// way.
				playTrack(position);

				logEvent = true;
				break;

			case 16:
				if (audioService != null && playlist != null) {
					boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());

					// Pause, stop and reset act only on the track the service is playing from this
					// same list.
					if (sync && playlist.isCurrentIndex(position)) {
						// playerType and auto-play are set again before the command, as on every
						// other path that drives the service from this list.
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						this.startService(pauseIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());

					if (sync && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						this.startService(stopIntent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());

					// The service is reset only when this is its current track. In both branches
					// the cache entry's position goes back to 0 and the rows redraw.
					if (sync && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}

						// The service branch marks a change even without a cache service, so the
						// rows redraw in both branches.
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);

						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);

							this.startService(cacheIntent);
						}
					}
				}
				break;

			default:
				// Reached only by groups without a case; they go to the superclass.
				if (groupId < 1 || groupId > 4) {
					return super.onContextItemSelected(item);
				}
				break;
			}

			if (logEvent) {
				String name = getActivityTitleForAnalytics();
				String event = getEventName();
			}

			// Every group with a case reports the item as consumed, including those whose checks
			// failed.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Row tap from AudioListAdapter: it plays the tapped position through playTrack.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, meaning no row, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		String name = getActivityTitleForAnalytics();
		String event = getEventName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code from requestWriteSettings. On a grant the stored sound choice
		// resumes; otherwise it is discarded.
		if (requestCode == 50) {
			boolean granted = canWriteSettings();

			if (granted) {
				// Both stored values must still be set. If a dialog listener already cleared them,
				// a later grant starts nothing.
				if (pendingSetType != -1 && pendingSetIndex != -1) {
					// startSetSound can itself ask for storage permission, so the choice stays
					// stored until that request resolves.
					startSetSound(pendingSetType, pendingSetIndex);
				}
			}
			else {
				pendingSetType = -1;
				pendingSetIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
				int[] grantResults)
	{
		// Request codes 1 to 3 are the setting types passed by startSetSound. The pending choice
		// is cleared whatever the result.
		switch (requestCode) {
		case 1:
			// An empty grantResults array counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// pendingSetIndex was stored by startSetSound before it made the request.
				sendSetSound(pendingSetIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendSetSound(pendingSetIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendSetSound(pendingSetIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingSetType = -1;
		pendingSetIndex = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(com.dorvavia.Disco.Radio.R.id.contentAdLayout);

		AdManager.loadContentAd(this, layout);
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when no view exists, so it is saved and restored with the
		// instance state.
		statusText = title;

		// The lookup is lazy because onStop clears the field and playTrack clears it on purpose.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.dorvavia.Disco.Radio.R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Selects and plays a row. It updates the list's index, points the service at this list, sends
	 * PLAY with the index, then refreshes the UI or binds.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			// The index is applied to the list before any service check, so the selection changes
			// even if nothing plays.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		// Nothing is sent when the adapter has no item at index or no service is bound.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			// Unlike the play button, no PLAYER_TYPE extra is added; playerType is set on the
			// service directly above.
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);

			startService(intent);

			// Force refreshPlaybackUi to reload the title from audioService.
			trackTitleView = null;

			// If not bound, the play intent doubles as the bind intent, and onServiceConnected
			// then refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				boolean success = this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the list from the resource arrays and save it. The
	 * result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast carrying ERROR_EXPANDING.
	 */
	private void refreshPlaylist()
	{
		Context context = this.getApplicationContext();
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.EXPAND",
				null, context, Radio76649_PlaylistManager.class);

		int filesId = com.dorvavia.Disco.Radio.R.array.Radio76649_track_files;
		int titlesId = com.dorvavia.Disco.Radio.R.array.Radio76649_track_titles;
		int descriptionsId = com.dorvavia.Disco.Radio.R.array.Radio76649_track_descriptions;
		int typesId = com.dorvavia.Disco.Radio.R.array.Radio76649_track_types;

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// This second assignment replaces PLAYLIST_ID, so the built list carries this class's name
		// as its id.
		expander.id = getClass().getName();

		// The manager receives a freshly built playlist with this id and these modes before the
		// EXPAND service starts.
		Playlist placeholder = expander.build();

		Radio76649_PlaylistManager.setCurrentPlaylist(placeholder);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", filesId);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", titlesId);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76649_playlist.json");
		// The expanded list is written to the same file loadPlaylist reads.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshAction();
	}

	/**
	 * Starts a LOAD of the saved file. The manager answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which starts an expansion instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.LOAD",
				null, this, Radio76649_PlaylistManager.class);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76649_playlist.json");
		// Callers pass 0 while track info is shown or pending, and DateUtils.DAY_IN_MILLIS
		// otherwise.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Called from onStop for expandable lists and after every PLAYLIST_LOADED.
	 */
	private void savePlaylist()
	{
		Context context = this;
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.SAVE",
				null, context, Radio76649_PlaylistManager.class);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76649_playlist.json");

		// The manager reads the list to save from this static slot, so it must be set before the
		// service starts.
		Radio76649_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Expanding the refresh item's action view is what shows the refresh progress.
	 */
	private void updateRefreshAction()
	{
		// Without a menu item the request is remembered, and onCreateOptionsMenu calls this again
		// once refreshItem exists.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Called when an expansion finishes or fails, and in onStop.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Attaches the adapter for the current playlist, restores the scroll position, starts a cache
	 * reconciliation and runs any playback start that was waiting for the list.
	 */
	private void setupList()
	{
		int position;

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			int layoutId = com.dorvavia.Disco.Radio.R.layout.audio_list_row_radio76649;
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, layoutId);

			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences opens this activity's private file, separate from AUDIO_PREFS_NAME;
		// savePlaybackState writes listIndex into it.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Restores the row saved by savePlaybackState, or 0 when nothing was saved.
			position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// A task starts here only if the cache service is already bound. Otherwise cacheConnection
		// starts one when the connection arrives.
		if (audioCacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		if (playlist != null && audioService != null) {
			boolean synced;

			if (autoPlayTrack >= 0) {
				synced = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||. Playback starts when the service is stopped, or when
				// it is paused on a different playlist. A paused copy of this same list is left
				// paused.
				if (audioService.isStopped() || audioService.isPaused() && !synced) {
					playTrack(autoPlayTrack);
				}

				// autoPlayTrack is used up even when nothing was started, for example while the
				// service is already playing.
				autoPlayTrack = -1;
			}
			else {
				// With nothing pending this returns early, before startPlaybackPending is cleared.
				if (!startPlaybackPending) {
					return;
				}

				synced = playlist.isSamePlaylist(audioService.getPlaylist());

				// The same precedence applies here: stopped, or paused on another list, starts
				// index 0.
				if (audioService.isStopped() || audioService.isPaused() && !synced) {
					playTrack(0);
				}
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * The view found here is the one the progress runnable reposts on and onStop clears callbacks
	 * from.
	 */
	private void setTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.dorvavia.Disco.Radio.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Used when the service reports Stopped: the seek bar goes to 0 and the time shows 0:00.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.dorvavia.Disco.Radio.R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Applies the mode to both lists and stores its name under PLAYLIST_MODE, the first place
	 * getPlaylistMode looks.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist aplaylist = null;

		if (audioService != null) {
			aplaylist = audioService.getPlaylist();
		}

		// The service's playlist can be a separate instance from ours, so both are set.
		if (aplaylist != null) {
			aplaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores REPEAT_MODE, but getPlaylistRepeatMode reads only the list's field, not this
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			// The service gets the mode through its setter, the local list directly.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();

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

	private void updateControls(boolean playing)
	{
		// Pause shows only while this activity's playlist is playing; otherwise play shows.
		boolean playingCurrent = playing && isPlayingPlaylist();

		// Manage start/pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.dorvavia.Disco.Radio.R.id.play);
		}

		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.dorvavia.Disco.Radio.R.id.pause);
		}

		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Writes list position, playback state name and current track to the activity's preferences.
	 * It is called from onPause and before a manual refresh.
	 */
	private void savePlaybackState()
	{
		int position;
		int index;

		if (layoutManager != null) {
			// The first fully visible row is stored, not the current track, so restoring the
			// scroll shows the same rows as before.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, meaning no fully visible row, is stored as 0.
			position = (first != RecyclerView.NO_POSITION) ? first : 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playbackState;

						// playlist.playbackState must be non-null here; its enum name is what gets stored.
						String stateName = state.name();

						editor.putString("playerState", stateName);

						index = playlist.getCurrentIndex();

						editor.putInt("currentTrack", index);
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False without a cache service or with an empty key; otherwise true only if the mapped file
	 * exists. It is called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFile(String cacheKey)
	{
		boolean cached = false;

		if (audioCacheService != null) {
			if (cacheKey != null && cacheKey.length() > 0) {
				String filePath = audioCacheService.getFilePath(cacheKey);
				File file = new File(filePath);
				cached = file.exists();
			}
		}

		return cached;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before API 23 there is no runtime grant, so writing is taken as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * The stored type and index survive the trip to the system settings screen. OK opens it, while
	 * Cancel, back or a dismissal clears them.
	 */
	private void requestWriteSettings(int settingType, int playlistIndex)
	{
		pendingSetType = settingType;
		pendingSetIndex = playlistIndex;

		String title = getString(com.dorvavia.Disco.Radio.R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					String packageName = "com.dorvavia.Disco.Radio";
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

					// The package: uri opens the settings screen on this app's own entry rather
					// than on the full list.
					intent.setData(Uri.parse("package:" + packageName));

					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSetType = -1;
					pendingSetIndex = -1;
					break;
				}
			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSetType = -1;
				pendingSetIndex = -1;
			}

		};

		showConfirmDialog(title, listener, cancelListener);
	}

	/**
	 * Maps setting types 1, 2 and 3 to ringtone, notification and alarm sound once storage
	 * permission is granted.
	 */
	private void startSetSound(int settingType, int playlistIndex)
	{
		pendingSetType = settingType;
		pendingSetIndex = playlistIndex;

		// Sound files need external storage. Without permission, either a rationale dialog or a
		// direct request follows, and the work resumes in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(com.dorvavia.Disco.Radio.R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored setting type is the request code, the same mapping as the
							// direct request below.
							ActivityCompat.requestPermissions(Radio76649.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingSetType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSetType = -1;
							pendingSetIndex = -1;
							break;
						}
					}

				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSetType = -1;
						pendingSetIndex = -1;
					}

				};

				showConfirmDialog(title, listener, cancelListener);

				return;
			}
			else {
				// The request code is the setting type, handled in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						settingType);
				return;
			}
		}

		switch (settingType) {
			case 1:
				sendSetSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				sendSetSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				sendSetSound(playlistIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Cleared after a direct send. The permission paths returned earlier and leave the choice
		// for the result callback.
		pendingSetType = -1;
		pendingSetIndex = -1;
	}

	/**
	 * Hands the item and the list's folder to SetRingtoneService. The outcome comes back as a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void sendSetSound(int playlistIndex, int settingsType)
	{
		String storageState = Environment.getExternalStorageState();

		// Mounted external storage is required; otherwise a toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(playlistIndex)) {
					item = playlist.getItem(playlistIndex);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Ringtones need a phone radio; notification and alarm sounds do not.
						if (hasPhoneService() || settingsType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", settingsType);

							startService(intent);
						}
						else {
							Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						String typeName = getSoundTypeName(settingsType);
						String msg = getString(com.dorvavia.Disco.Radio.R.string.
								unable_to_set_live_stream, typeName);

						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.
							error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, com.dorvavia.Disco.Radio.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = getSoundTypeName(settingsType);
			String msg = getString(com.dorvavia.Disco.Radio.R.string.
					unable_to_set_no_external_storage, typeName);

			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reconciles the cache entry of every playlist item with the files on disk and with the
	 * service's playback. activity must be set before execute, because doInBackground reads its
	 * fields off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<String, Void, Boolean>
	{
		Radio76649 activity;

		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && activity.audioCacheService != null) {
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean playingSameAsList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playing;

					if (playingSameAsList) {
						playing = audioService.getCurrentItem();
					}
					else {
						// With another list playing, every PLAYING or STREAMING entry of this list
						// is marked STOPPED, whatever sameAsPlaying says.
						playing = AudioItem.empty();
					}

					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String key = item.uri;
							boolean sameAsPlaying = item.isSameAs(playing);

							if (activity.audioCacheService.contains(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								if (cacheItem.cached) {
									// An entry marked cached keeps the flag only if its file exists.
									boolean hasFile = activity.isCachedFile(cacheItem.fileName);

									if (!hasFile) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = activity.isCachedFile(cacheItem.fileName);

									if (hasFile) {
										activity.audioCacheService.setItemFlag(key, true);
									}
									else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// The state comes from the entry fetched above, so a status just
								// written by setItemStatus is not seen by the checks below.
								CacheItem.CacheState state = cacheItem.state;

								// Queued items are re-enqueued only with auto-download on, and
								// never for live streams or non-downloadable items.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry the service is no longer
									// playing from this list is marked STOPPED.
									if (!playingSameAsList || !sameAsPlaying) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED. Any
							// other service state leaves the entry as it is.
							if (playingSameAsList && sameAsPlaying) {
								CacheItem.CacheState status;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									}
									else {
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else if (audioService.isPaused()) {
									status = CacheItem.CacheState.PAUSED;
								}
								else {
									// The continue skips the status write and leaves changed as it
									// was for this item.
									continue;
								}

								activity.audioCacheService.setItemStatus(key, status);

								changed = true;
							}
						}
					}
				}
				else {
					// With no audio service only the cached flag and the DOWNLOADED state are
					// reconciled; playback states are not touched.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String key = item.uri;

							if (activity.audioCacheService.contains(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);

								if (cacheItem.cached) {
									boolean hasFile = activity.isCachedFile(cacheItem.fileName);

									if (hasFile) {
										continue;
									}

									activity.audioCacheService.setItemFlag(key, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean hasFile = activity.isCachedFile(cacheItem.fileName);

									if (hasFile) {
										activity.audioCacheService.setItemFlag(key, true);
									}
									else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task never touches the list, and an unchanged result skips the redraw.
			if (!isCancelled()) {
				// changed is true whenever any entry was written, even when the same status was
				// written again, so a playing item redraws the list on every run.
				if (changed.booleanValue() && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}

	};

	/**
	 * Mirrors the service's local broadcasts in the controls, title, time and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			// when viewing a different playlist, ignore update broadcast from service
			if (!isPlayingPlaylist()) return;

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(intentName)) {
				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				int playerType = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				case Playing:
					// Playing restarts the one-second progress chain through refreshPlaybackUi.
					refreshPlaybackUi();

					updateControls(true);
					stopBlinking();

					break;

				case Paused:
					updateControls(false);

					startBlinking();
					break;

				case Stopped:
					resetSeekBar();
					updateControls(false);
					stopBlinking();

					// After a stop the title is cleared, unless it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(com.dorvavia.Disco.Radio.R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						// Preparing shows the new title and the pause button before audio starts,
						// and resets the time to 0:00.
						setTrackTitle(audioService.getNowPlayingText());
					}

					updateControls(true);

					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;

				default:
					break;
				}

				// Every state broadcast redraws the rows, so each row can show the state of its
				// own track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(intentName)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
				String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Non-empty text that arrives while stopped blanks a
				// title that is not already no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.dorvavia.Disco.Radio.R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(com.dorvavia.Disco.Radio.R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(intentName)) {

			}
			else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(intentName)) {
				// An error message replaces the title; when the extra is missing, the title is
				// left unchanged.
				String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}

	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both install the manager's current
	 * playlist, apply the current modes, reattach the service and rebuild the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
				Playlist aplaylist = null;
				// setAudioService is computed before playlist is replaced. After the swap, isSame
				// would compare against the new instance. This captures whether the service held
				// no list or held the list shown before the load.
				boolean setAudioService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read from the old list and the preferences before the swap, so the
				// new list keeps the modes the user had.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				aplaylist = Radio76649_PlaylistManager.getCurrentPlaylist();

				if (aplaylist != null) {
					playlist = aplaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// attachPlaylist runs before setupList, so the new list already holds the
					// service's index when the rows are drawn.
					attachPlaylist(playlist);

					setupList();

					// The saved file then carries the repeat and shuffle modes applied above.
					savePlaylist();

					if (setAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
				// A failed load falls back to expanding the list from resources.
				refreshPlaylist();
			}
			else if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
				Playlist aplaylist = null;
				boolean setAudioService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				aplaylist = Radio76649_PlaylistManager.getCurrentPlaylist();

				if (aplaylist != null) {
					playlist = aplaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					// Unlike LOADED, no save follows, because the expand request already told the
					// manager to save after expanding.
					setupList();

					if (setAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {

			}
			else if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.ERROR".equals(intentName)) {
				String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					case ERROR_LOADING:

						break;

					case ERROR_SAVING:

						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentName = intent.getAction();

			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(intentName)) {

			}
			else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(intentName)) {

			}
		}

	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		String eventName = ("Radio").toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created with empty text; setText below supplies each message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for the failure toasts.
	 */
	private String getSoundTypeName(int settingsType)
	{
		int messageId;

		switch (settingsType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageId = com.dorvavia.Disco.Radio.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = com.dorvavia.Disco.Radio.R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				messageId = com.dorvavia.Disco.Radio.R.string.alarm_sound;
				break;

			default:
				// Callers pass only the three RingtoneManager types.
				throw new IllegalArgumentException("Invalid type: " + settingsType);
		}

		String typeName = getString(messageId);

		return typeName;
	}

	/**
	 * Decides whether the ringtone entry is offered and whether a ringtone may be set.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean yesPhone = true;

		// Without a TelephonyManager the device is taken to have phone service.
		if (manager != null) {
			int type = manager.getPhoneType();

			// PHONE_TYPE_NONE means the device has no voice radio, as on a device without
			// telephony.
			yesPhone = (type != TelephonyManager.PHONE_TYPE_NONE);
		}

		return yesPhone;
	}

	/**
	 * Gives the service a new list while carrying over its position: the item the service plays is
	 * found in the new list, and that index becomes current.
	 */
	private void attachPlaylist(Playlist playlistToAttach)
	{
		if (audioService != null && playlistToAttach != null) {
			Playlist servicePlaylist;
			AudioItem assetItem = null;
			int servicePosition = -1;

			servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// A service playlist that is neither the one shown nor the incoming one is left
				// alone. Nothing is attached and the service keeps it.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlistToAttach)) {
						return;
					}

					// Example: the service is at index 4 playing item X. If the service list's
					// item 4 is X, index 4 is kept. Otherwise X is looked up in the new list, say
					// at 2, and 2 is used.
					servicePosition = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only while it still points at the item the
					// service is playing. Otherwise that item is searched for in the new list,
					// first as an object, then by uri.
					if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						assetItem = audioService.getCurrentItem();

						if (assetItem != null) {
							servicePosition = playlistToAttach.indexOf(assetItem);

							if (servicePosition == -1) {
								servicePosition = playlistToAttach.indexOfUri(assetItem.uri);
							}
						}
						else {
							servicePosition = -1;
						}
					}

					// An item missing from the new list leaves -1 here, so the new list keeps its
					// own current index.
					if (playlistToAttach.isValidIndex(servicePosition)) {
						playlistToAttach.setCurrentIndex(servicePosition);
					}
				}

				// The new list takes the service's playback state, so savePlaybackState stores
				// what is actually happening.
				playlistToAttach.playbackState = audioService.getPlaybackState();
			}

			// The list is set on the service even when it held none. The playback-state copy above
			// happens only when the service held a list.
			audioService.setPlaylist(playlistToAttach);
			audioService.playerType = 3;
		}
	}

	/**
	 * False whenever no service is bound or no list is loaded.
	 */
	private boolean isPlayingPlaylist()
	{
		// Most UI updates and every AudioServiceReceiver broadcast are gated by this result.
		boolean playing = false;

		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * Lookup order: stored PLAYLIST_MODE, then the list's mode, then the service's, then
	 * SEQUENTIAL. A list whose mode is null returns null without asking the service, and valueOf
	 * throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode getPlaylistRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Passes a live stream's info to showTrackInfo; codes -3 and -1 keep the failed address.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener
	{
		final AudioItem item;
		final Radio76649 activity;

		StreamInfoListener(Radio76649 radio, AudioItem audioitem)
		{
			activity = radio;
			item = audioitem;
		}

		@Override
		public final void onResult(StreamInfo shoutcastinfo)
		{
			// The stream's info goes to showTrackInfo, which posts the dialog change to the
			// activity's handler.
			activity.showTrackInfo(item, shoutcastinfo);
		}

		@Override
		public final void onError(String html, int errorCode)
		{
			// Only codes -1 and -3 keep the returned HTML in lastBadHtml; -2 and any other code leave
			// it unchanged.
			switch(errorCode)
			{
			default:
				return;

			case StreamInfoTask.ERROR_NO_SERVER:
			case StreamInfoTask.ERROR_NOT_STATS_PAGE:
				activity.lastBadHtml = html;
				break;

			case StreamInfoTask.ERROR_TIMEOUT:
				break;
			}
		}
	}

	/**
	 * Shows a file's or asset's tags in dialog 2.
	 */
	static final class TrackInfoListener implements TrackInfoCallback
	{
		final Radio76649 activity;
		final AudioItem item;

		TrackInfoListener(Radio76649 radio, AudioItem audioitem)
		{
			activity = radio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// It calls removeDialog and showDialog directly, whereas showTrackInfo posts the same
			// steps through the handler.
			activity.removeDialog(3);
			activity.clearTrackInfoTask();
			activity.trackInfoTitle = item.title;
			// Without track info, artist, album and year are blanked so no earlier item's values
			// remain; title and description always come from the item.
			if(trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Files and assets have no stream status, so the status section stays hidden for them.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			activity.clearPendingTrackInfoItem();
			activity.showDialog(2);
		}
	}

	/**
	 * Shows the track info dialog with only the item's own title and description, and every
	 * looked-up field left blank.
	 */
	static final class ItemInfoRunnable implements Runnable
	{
		final AudioItem item;
		final Radio76649 activity;

		ItemInfoRunnable(Radio76649 radio, AudioItem audioitem)
		{
			activity = radio;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.clearTrackInfoTask();
			activity.clearPendingTrackInfoItem();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Removes dialog 3 and says that the track info could not be got.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Radio76649 activity;

		TrackInfoErrorRunnable(Radio76649 radio)
		{
			activity = radio;
		}

		@Override
		public final void run()
		{
			// Posted when dialog 3 is prepared with no pending item, so the loader closes and a
			// toast explains why.
			activity.removeDialog(3);
			// The duration 1 equals Toast.LENGTH_LONG.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
