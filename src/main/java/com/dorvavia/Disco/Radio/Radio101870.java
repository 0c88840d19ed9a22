/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a separately bound AudioService, while a bound AudioCacheService tracks downloaded files.
 * Broadcast receivers registered in onStart and removed in onStop carry playback states,
 * positions, titles and playlist-manager results back into the views. The playlist is either built
 * at once from resource arrays or loaded and expanded in the background by
 * Radio101870_PlaylistManager, which hands lists over through its static current playlist. The
 * activity's playlist field may be the very object the service plays, so mode and index changes
 * made on one side show on the other. Context-menu actions go through a write-settings step, then
 * a storage-permission step, before SetRingtoneService is started, and track info is fetched
 * behind progress dialog 3 before info dialog 2 is shown.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistAdapter passes this three times when it
 * creates AudioListAdapter.
 */
public class Radio101870 extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered on the LocalBroadcastManager in onStart for five audio actions and unregistered
	 * in onStop. LocalBroadcastManager delivers on the main thread, so onReceive can touch views
	 * and activity fields directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped unless the bound service is playing this activity's playlist,
			// so another list's playback never changes this screen. Before the service connects,
			// every broadcast is dropped.
			if (!isPlayingThisPlaylist())
				return;

			// A state change refreshes the controls, the time text, the blink and the title, then
			// redraws every row.
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				int playerType = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter;
				// The STATE extra must name an AudioService.PlaybackState constant. Enum.valueOf
				// throws IllegalArgumentException for an unknown name and NullPointerException
				// when the extra is absent.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state)
				{
					// The seek bar is looked up again here because onStop drops the cached
					// reference, and a stop can be broadcast before anything else has fetched it.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						// Passing false shows the play button and hides the pause button.
						updatePlayButtons(false);

						// BlinkTimer toggles the time view between visible and invisible, so
						// stopping it can leave the time hidden. Every stop is followed by forcing
						// VISIBLE.
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it is not already the no-track text, so
						// the no-track text survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// refreshPlaybackUi rewrites the time and starts the once-per-second progress
					// loop, so no position broadcast is needed to keep the clock moving while
					// playing.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);

						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// A pause leaves the last time on screen and makes it flash through blinkTimer
					// until a later Playing, Preparing or Stopped state stops the blink.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Preparing shows the new title and resets the time to 0:00 before the first
					// POSITION_CHANGED arrives.
					case Preparing:
						// Without a bound service the title is left unchanged, but the buttons,
						// blink and time are still reset.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);

						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					default:
						break;
				}

				// Rows show per-track state, so the whole list is redrawn after any state change,
				// including one in the default case.
				adapter = recyclerView.getAdapter();
				// The adapter may be missing when no playlist has been built yet, so the redraw is
				// skipped in that case.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Unlike the Stopped case, the seek bar is not looked up here; when it is not
				// cached, only the time text follows the position. A missing SEEK_POSITION extra
				// reads as 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Missing or empty titles become the no-track text; a real title can still be
				// blanked by the stopped-service check below.
				String title = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing title falls back to the no-track text. While the service is
				// stopped, a real title is blanked, unless the no-track text is already showing.
				if ((title == null) || (title.length() == 0))
					title = getString(R.string.no_track);
				else if ((audioService != null) &&
					(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							title = "";
				// setTrackTitle also stores the text in statusText, so the shown title is saved
				// across recreation.
				setTrackTitle(title);
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
			{
				// The error text replaces the track title; because it also lands in statusText, it
				// survives recreation until another title arrives. A broadcast without a message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    String action = intent.getAction();

		    if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
		    {
		    }
		    else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action))
		    {
		    }
		}
	}

	/**
	 * Registered in onStart for the playlist manager's five actions. LOADED and EXPANDED both take
	 * the manager's static current playlist as the activity's list; NOT_LOADED falls back to
	 * expanding from the resource arrays, and ERROR may stop the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be computed before playlist is replaced below, because isSamePlaylist
				// compares against the list the activity held before the load. A bound service
				// with no list at all also counts, so it receives the freshly loaded list.
				boolean wasPlayingThisPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is taken over from the list being replaced (OFF when there is none).
				// Shuffle is reapplied from getPlaylistMode, not taken from the stored file.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands the result over through a static field; when it is null, the
				// activity keeps its old list and none of the steps below run.
				Playlist loaded = Radio101870_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The merge runs before the adapter refresh so the rows are drawn with the
					// current index and state taken from the service.
					mergeWithServicePlaylist(playlist);
					// The first call creates the adapter; later calls only swap in the new list
					// and restore the saved scroll row.
					refreshPlaylistAdapter();
					// Only the LOADED path saves here. The EXPANDED path skips saving because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if (wasPlayingThisPlaylist)
					{
						// The service receives the new object only when it held the replaced list
						// or no list, so switching screens never steals another list's playback.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// This restarts the title, time and button updates for the new list; the blink
					// check after it is needed because refreshPlaybackUi does not start the blink
					// for a paused service.
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same hand-over as in the LOADED branch, but without a save here and with the
				// refresh indicator hidden afterwards.
				boolean wasPlayingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio101870_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh indicator is hidden after every expansion, even when the manager had
				// no playlist to hand back.
				hideRefreshAction();
			}
			else if ("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
					// IllegalArgumentException for any other name.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					// Only ERROR_EXPANDING has a visible effect; ERROR_LOADING and ERROR_SAVING
					// fall through to a break.
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						// Only expansion errors touch the UI, by stopping the refresh indicator.
						// Load and save errors are ignored here.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * This task reconciles cache entries for every playlist item with the files on disk and, when
	 * a service is bound, with the live playback state. It returns a Boolean telling whether
	 * anything changed. The radio field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by both creators right after construction; the task keeps this reference for its
		 * whole run.
		 */
		Radio101870 radio;

		@Override
		protected final Object doInBackground(Object[] data)
		{
			// playlist and audioService are read once into locals, so the scan works on the list
			// that was current when it started, even if the activity swaps its playlist meanwhile.
			// cacheService is read from the activity on every use.
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;
			boolean wasChanged = false;
			// The name stands as it is; the value comes from NetworkState.isDownloadAllowed and
			// only gates resuming queued downloads below.
			boolean isWiFi = false;

			// Without a playlist or without a bound cache service, nothing is checked and the task
			// reports no change.
			if ((playlist == null) || (radio.cacheService == null))
			{
				if (playlist != null)
				{
					AudioCacheService cacheService = radio.cacheService;
				}
			}
			else
			{
				isWiFi = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					// isSamePlaylist decides whether the service's current track can be matched
					// against rows of this list at all.
					boolean isCurrentPlaylist =
						playlist.isSamePlaylist(
							audioService.getPlaylist());
					// When the service plays another list, the empty item is used, so no track in
					// this list counts as current.
					AudioItem current = isCurrentPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();
					int total = playlist.size();
					// Cancellation is checked per item, so cancel(true) in onStop ends the scan
					// early.
					for (int index = 0; (index < total) && !isCancelled(); ++index)
					{
						// Null entries are skipped, so gaps in the list never stop the scan.
						AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;

						String url = item.uri;
						// isCurrentTrack is only meaningful together with isCurrentPlaylist, since
						// current is the empty item otherwise.
						boolean isCurrentTrack = item.isSameAs(current);
						// Only items with a cache entry are reconciled against disk; items without
						// one still reach the current-track update below.
						if (radio.cacheService.contains(url))
						{
							CacheItem cacheItem = radio.cacheService.getItem(url);
							// A kept entry whose cached file is not found by the check below loses
							// its keep flag.
							if (cacheItem.cached)
							{
								// A missing or empty file name counts as a missing file, so a kept
								// entry without a name always loses its flag.
								boolean exists = false;

								if (radio.cacheService != null)
								{
									String cachedFilename = cacheItem.fileName;
									if ((cachedFilename != null) && (cachedFilename.length() > 0))
									{
										String path = radio.cacheService.getFilePath(cachedFilename);
										File file = new File(path);
										exists = file.exists();
									}
								}

								if (!exists)
								{
									radio.cacheService.setItemFlag(url, false);
									wasChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = false;

								if (radio.cacheService != null)
								{
									String cachedFilename = cacheItem.fileName;
									if ((cachedFilename != null) && (cachedFilename.length() > 0))
									{
										String path = radio.cacheService.getFilePath(cachedFilename);
										File file = new File(path);
										exists = file.exists();
									}
								}

								if (exists)
									radio.cacheService.setItemFlag(url, true);
								else
									radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								wasChanged = true;
							}

							// The state read here drives two separate rules: resuming queued
							// downloads, and clearing stale play marks.
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are resumed only on Wi-Fi, and never for items that
							// cannot be cached or are live streams.
							if (isWiFi &&
								(state == CacheItem.CacheState.QUEUED))
							{
								// Live streams and items that report themselves not downloadable
								// stay QUEUED without a download being started.
								if (item.isDownloadable() && !item.type.isLiveStream())
									radio.cacheService.enqueueDownload(item.uri);
							}
							else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
								(!isCurrentPlaylist || !isCurrentTrack))
							{
								// PLAYING or STREAMING marks left on items that are no longer the
								// service's current track are reset to STOPPED.
								radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								wasChanged = true;
							}
						}
						// The current track's status is rewritten from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. Any other service state
						// leaves the entry as it is.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							AudioCacheService cacheService = radio.cacheService;
							CacheItem.CacheState state;

							// Example: a current track that is playing and streaming is written as
							// STREAMING, one playing from a file as PLAYING; a stopped service
							// hits continue and leaves the entry as it was.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else if (audioService.isPaused())
								state = CacheItem.CacheState.PAUSED;
							else
								continue;

							// The write happens even when the entry already held this state, so a
							// current track always reports a change while the service plays or
							// pauses.
							cacheService.setItemStatus(url, state);
							wasChanged = true;
						}
					}
				}
				else
				{
					// Without a bound service, only the file reconciliation runs and no playback
					// statuses are touched.
					int total = playlist.size();
					// This loop repeats the file checks of the bound-service branch, item for
					// item, without any playback-state rules.
					for (int index = 0; (index < total) && !isCancelled(); ++index)
					{
						AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;

						String url = item.uri;
						if (radio.cacheService.contains(url))
						{
							CacheItem cacheItem = radio.cacheService.getItem(url);
							if (cacheItem.cached)
							{
								boolean exists = false;

								if (radio.cacheService != null)
								{
									String cachedFilename = cacheItem.fileName;
									if ((cachedFilename != null) && (cachedFilename.length() > 0))
									{
										String path = radio.cacheService.getFilePath(cachedFilename);
										File file = new File(path);
										exists = file.exists();
									}
								}

								if (!exists)
								{
									radio.cacheService.setItemFlag(url, false);
									wasChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = false;

								if (radio.cacheService != null)
								{
									String cachedFilename = cacheItem.fileName;
									if ((cachedFilename != null) && (cachedFilename.length() > 0))
									{
										String path = radio.cacheService.getFilePath(cachedFilename);
										File file = new File(path);
										exists = file.exists();
									}
								}

								if (exists)
									radio.cacheService.setItemFlag(url, true);
								else
									radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								wasChanged = true;
							}
						}
					}
				}
			}

			// The Boolean is boxed because the raw AsyncTask passes results as Object;
			// onPostExecute unboxes it.
			return Boolean.valueOf(wasChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObject)
		{
			// AsyncTask runs onPostExecute on the main thread, and not at all for a cancelled
			// task, so the adapter can be touched here directly.
			boolean wasChanged = ((Boolean)resultObject).booleanValue();
			// A cancelled run, or one with no changes, skips the list redraw.
			if (isCancelled() || !wasChanged)
				return;

			// The activity's view may already be gone when the task finishes, so the list and its
			// adapter are both checked.
			if (radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private static boolean sFirstRun = true;
	/**
	 * One checker is shared by every instance and used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Holds the last toolbar color other than -1 from onToolbarSwatchReady.
	 */
	private int toolbarColor;
	private String statusText;
	/**
	 * Set when the audio service connects and cleared only in onDestroy. Every use checks for
	 * null, since it stays null until the first connection.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered, between onStart
	 * and onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Assigned when the cache service connects; a disconnect clears cacheBound but leaves this
	 * reference in place.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the most recently started sync task so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated body of dialog 2, used by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, saved across recreation and reapplied by a
	 * posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo or the info callbacks and read by
	 * onPrepareDialog; all of them are saved in the bundle so dialog 2 can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending for this item; it is saved as GettingTrackInfo
	 * so onCreate can tell that a lookup was cut short.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task, kept so cancelling dialog 3 or destroying the activity can stop it.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile guarantees that a write from another thread is seen by the UI thread in isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * between background loading and building from resources, and whether onStop and onRestart
	 * touch the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both a playlist and a service are present; it is set false
	 * in onCreate and cleared after use.
	 */
	private boolean autoPlayPending;
	private boolean isRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
	 * refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh indicator requested before the menu existed; onCreateOptionsMenu applies
	 * it and clears it.
	 */
	private boolean refreshInProgress;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 should be shown; it is saved so the dialog content survives
	 * recreation, and it forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's list. After onServiceConnected or a merge, it can be the same object the
	 * service plays, so changes to its modes or index reach the service too.
	 */
	private Playlist playlist;
	private CacheSession pendingTask;
	/**
	 * Looked up lazily and dropped in onStop, so a stale view from before a stop is never written.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Null means the next refreshPlaybackUi rewrites the title from the service; playTrack and
	 * onStop clear it on purpose.
	 */
	private TextView trackTitleView;
	/**
	 * Play, pause and stop buttons are looked up in onCreate; updatePlayButtons looks play and
	 * pause up again if they are still missing.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the station name resource has not been resolved yet; onCreate fills it in once.
	 */
	int appNameRes = -1;
	/**
	 * -1 in both fields means no ringtone or sound request is pending. The two are always set and
	 * cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionItem = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused for every later message.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors in onCreate before any view is tinted.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect;
	 * serviceBinding covers the gap between bindService and the connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler() binds to the looper of the constructing thread, the main thread for an activity,
	 * so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means not known; onCreate reads it from the default display.
	 */
	private int rotation = -1;
	/**
	 * -1 means no track to auto-play. It is consumed by audioConnection or refreshPlaylistAdapter,
	 * whichever runs with a service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service. On connect it refreshes the controls, shares or hands over
	 * the playlist, and then consumes any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
	            // The binder holds a reference to the service; when it yields null,
	            // refreshPlaybackUi returns early and the playlist steps below are skipped.
	            ServiceBinder binder = (ServiceBinder)service;
	            audioService = (AudioService)binder.serviceRef.get();
	            serviceBound = true;
	            refreshPlaybackUi();
	            if ((audioService != null) && isPlayingThisPlaylist() &&
	        		(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
	        	{
	        		if (blinkTimer != null)
	        			blinkTimer.start();
	        	}
	            // Playlist sharing and auto-play wait until both sides exist; if the playlist is
	            // still loading, refreshPlaylistAdapter performs the auto-play later.
	            if ((playlist != null) && (audioService != null))
	            {
	            	Playlist serviceList = audioService.getPlaylist();
	            	// A service list that is empty is treated like no list, and the activity's
	            	// playlist is handed over instead.
	            	if ((serviceList != null) && (serviceList.size() != 0))
	            	{
	            		if (playlist.isSamePlaylist(serviceList))
	            		{
		            		// When it is the same playlist, the activity adopts the service's
		            		// instance, so both share one object and the adapter is pointed at it.
		            		playlist = serviceList;
		            		// setAutoPlayOnLoad(false) keeps the service from starting on its own,
		            		// so playback only begins through playTrack or the play button.
		            		audioService.playerType = 3;
		            		audioService.setAutoPlayOnLoad(false);
		            		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		            		if (adapter != null)
		            			adapter.setPlaylist(serviceList);
	            		}
	            	}
	            	else
	            	{
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
	            		audioService.setAutoPlayOnLoad(false);
	            	}

		            // A specific AutoPlayTrack wins over autoPlayPending and returns early. Both
		            // are cleared so a reconnect does not start playback a second time.
		            if (autoPlayTrack >= 0)
		            {
		            	playTrack(autoPlayTrack);
		            	autoPlayTrack = -1;
		            	autoPlayPending = false;
		            	return;
		            }
				    // autoPlayPending starts at track 0, not at the list's saved index.
				    if (autoPlayPending)
				    {
				    	playTrack(0);
				    	autoPlayPending = false;
				    }
	            }
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the bound flag is cleared here. The audioService reference stays set until
				// onDestroy.
				serviceBound = false;
			}
		};

	/**
	 * Connection to the cache service; each connect starts a sync task that reconciles cache
	 * entries with files and with playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
	            ServiceBinder binder = (ServiceBinder)service;
	            // The cache service is usable as soon as it connects. A disconnect also drops
	            // pendingTask.
	            cacheService = (AudioCacheService)binder.serviceRef.get();
	            cacheBound = true;
	            // Both calls are made before the sync task starts, so the task runs only after the
	            // cache service has been given these file names.
	            cacheService.setCurrentFile("audio_cache.dat");
	            cacheService.prefetch("Radio101870_cache.dat");
	            // A new task is created every time, since an AsyncTask instance can execute only
	            // once.
	            cacheSyncTask = new CacheSyncTask();
	            cacheSyncTask.radio = Radio101870.this;
	            cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				pendingTask = null;
			}
		};

	/**
	 * Each tick flips the time view's visibility. Code that stops the timer must set the view
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				// Example: with blinkVisible false, the first tick hides the time and the second
				// shows it again; the view is left as the last tick set it when the timer stops.
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Each tick reads the service position and reposts itself after 1000 ms while the service
	 * reports playing. A position of -1 is shown as 0:00. The repost goes through whichever view
	 * is in use, the seek bar or the time text.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null)
				{
					// Without a seek bar, the loop reposts itself through the time view; with one,
					// it reposts through the seek bar.
					if (seekBar == null)
					{
						int position = audioService.getCurrentPosition();
						if (position != -1)
							setTimeText(TimeFormatter.format(position));
						else
							setTimeText("0:00");
						if (audioService.isPlaying())
							timeCurrentView.postDelayed(progressUpdater, 1000);
					}
					else
					{
						int position = audioService.getCurrentPosition();
						if (position != -1)
						{
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * The time view is looked up lazily. When it is absent, the text is silently dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The list's cursor moves even when nothing can be played. Playback starts only when the
	 * adapter has an item at the index and a service is bound, and then the service is given this
	 * playlist before the play intent is sent.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			// The intent targets the service's own class with its play action; TRACK_INDEX picks
			// the track in the list the service just received.
			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				Radio101870.this,
				audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
			// startService keeps the service running after the activity unbinds, so playback
			// outlives the screen.
			startService(intent);
			// Clearing the cached view makes the refreshPlaybackUi call below rewrite the title.
			// refreshPlaybackUi only sets the title while trackTitleView is null.
			trackTitleView = null;
			// When the service is not yet bound, it is bound with the play intent, and
			// audioConnection refreshes the UI once connected. The bound case refreshes
			// immediately.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * statusText mirrors the shown title and is saved across recreation. The Stopped and
	 * NOW_PLAYING checks compare it with the no-track text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;

		switch(type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static String getEventName()
	{
		// This always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * One Toast is reused, so a new message replaces the text shown rather than queueing another
	 * toast. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The mode is written to both the activity's list and the service's list, which may be the
	 * same object, and persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
			serviceList.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference synchronously on the main thread before returning;
				// its result is not checked.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * The repeat mode goes to the service, the activity's list and the REPEAT_MODE preference. The
	 * toast is skipped when the message is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio101870_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether a parent screen can be reached is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
	    // 50 is the request code used when opening the write-settings screen in
	    // requestWriteSettingsPermission; the two must match. When write access was granted and a
	    // request is pending, the flow continues to the storage permission. Otherwise the pending
	    // request is dropped.
	    if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingPermissionItem != -1))
					requestStoragePermission(pendingRequestCode, pendingPermissionItem);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		}

		// The superclass sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	    // The player type is re-read from preferences on every start.
	    streamMode = PodcastPreferences.getPlayerType(this);
	    // serviceBinding guards against a second bindService before the first connects. It is
	    // cleared only in onStop.
	    if (!serviceBound && !serviceBinding)
		{
	        serviceBinding = true;
			// bindService passes this intent only to onBind; it does not start the service, so the
			// START action and PLAYER_TYPE extra are not delivered to onStartCommand.
			Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	    // cacheBound becomes true only in onServiceConnected, and onStop clears it after
	    // unbinding.
	    if (!cacheBound)
		    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created only when null. onStop unregisters and nulls them, so each
		// onStart/onStop pair registers and unregisters exactly once.
		if (audioReceiver == null)
		{
			// An IntentFilter with CATEGORY_DEFAULT still matches broadcasts that carry no
			// category, because only categories present on the intent must appear in the filter.
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
	        filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
	        filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	        	broadcastManager.registerReceiver(audioReceiver, filter);
		}

	    if (ringtoneReceiver == null)
	    {
	    	IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	    }

	    if (playlistReceiver == null)
	    {
	    	IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	    }

	    // This covers a service that is already connected when the activity restarts.
	    refreshPlaybackUi();
	}

	/**
	 * Example: onCreate passes -1, so the time, title and icons use the text color of the toolbar
	 * theme; a later swatch with a real header color replaces it. When no toolbar theme resolves
	 * and -1 is passed, the previous themeColor stays.
	 */
	private void applyThemeColors(int themeColor)
	{
		// A theme color of -1 means the toolbar theme's primary color is used. The accent starts
		// as the theme color and is replaced by the theme's accent when a toolbar theme resolves.
		if (themeColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this,
				R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			this.themeColor = themeColor;
		this.accentColor = this.themeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this,
			R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);

		// SRC_IN keeps each icon's shape and paints it entirely in the theme color.
		ImageView action_play = (ImageView)findViewById(R.id.play);
		if (action_play != null)
            action_play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        ImageView action_pause = (ImageView)findViewById(R.id.pause);
        if (action_pause != null)
            action_pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null)
        	track_title.setTextColor(this.themeColor);
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
			time_current.setTextColor(this.themeColor);
		ImageView action_stop = (ImageView)findViewById(R.id.stop);
		if (action_stop != null)
			action_stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onStop()
	{
	    super.onStop();

	    // No save is started while the playlist manager reports saving or expanding.
	    if (playlistExpandable && !Radio101870_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

	    if (cacheSyncTask != null)
	    {
	    	// cancel(true) makes the per-item isCancelled check end the scan early, and AsyncTask
	    	// then skips onPostExecute, so no redraw reaches the stopped screen.
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }

	    if (serviceBound)
	    {
		    // Unbinding does not stop playback started with startService; serviceBinding is
		    // cleared so the next onStart binds again.
		    unbindService(audioConnection);
		    serviceBound = false;
		    serviceBinding = false;
	    }
	    if (cacheBound)
	    {
		    unbindService(cacheConnection);
		    cacheBound = false;
	    }

	    // Unregistering here means broadcasts sent while the screen is stopped are lost; onStart
	    // ends with refreshPlaybackUi to catch up.
	    if (audioReceiver != null)
	    {
	    	broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    if (ringtoneReceiver != null)
	    {
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null)
	    {
	    	broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }

	    // The blink and the progress loop stop with the screen; onServiceConnected starts them
	    // again on the next start.
	    if (blinkTimer != null)
	    	blinkTimer.stop();
	    if (timeCurrentView != null)
	    {
	    	timeCurrentView.setVisibility(View.VISIBLE);
	    	timeCurrentView.removeCallbacks(progressUpdater);
	    }

	    // The cached views are dropped so the lazy lookups fetch them again on the next use.
	    trackTitleView = null;
	    seekBar = null;

	    hideRefreshAction();
	}

	/**
	 * Managed dialogs: onCreateDialog runs once per id until removeDialog discards it, and
	 * onPrepareDialog runs before every show. Dialog 2 shows track info and dialog 3 is the
	 * indeterminate wait shown while it is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;

			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is inflated without a parent and kept in trackInfoView, because
				// onPrepareDialog fills it each time the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both dismissing and cancelling the info dialog clear
								// showingTrackInfo, so it is not reopened after recreation.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			}

			case 3:
			{
				// Indeterminate, since the fetch gives no progress; showing it triggers the fetch
				// in onPrepareDialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the fetch and removes dialog 3, so the next
							// showDialog(3) builds it again.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
				dialog = progressDialog;
				break;
			}
		}

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio101870_activity_title);
		// The radio controls are inflated into the stub before the buttons are looked up, since
		// the play, pause and stop views live in that layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id set in its own layout instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each button gets the activity as listener; a layout without one of them is tolerated.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The list needs R.id.recycler in the layout; the layout manager is kept for
		// savePlaybackState and the scroll restore.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The station name resource is resolved once and later used in the share fallback texts.
		if (appNameRes == -1)
			appNameRes = StationNames.getDefaultIndex(this);

		// Set when the bundle shows a track info lookup that was cut short by recreation.
		boolean getTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html" as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info lookup that was in progress before recreation counts as showing info,
			// which affects the load age below.
			if (trackInfoItem != null)
				getTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack is read only on a fresh start, so recreating the activity, for example on
		// rotation, never starts playback again.
		Intent intent = getIntent();
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean canAutoResume = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is off; only an AutoPlayTrack from the intent starts playback.
		autoPlayPending = false;

	    // If the manager is not already busy, expandable playlists are loaded asynchronously from
	    // the saved file. Other playlists are built synchronously from the resource arrays.
	    if (!Radio101870_PlaylistManager.isLoadingOrExpanding(this))
	    {
		    // The types and files arrays decide whether the list must be expanded by the manager
		    // or can be built here directly.
		    playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio101870_track_types,
				R.array.Radio101870_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum file age is 0 while track info is showing or pending, and 86400000
				// ms otherwise, which is 24 × 60 × 60 × 1000, or one day.
				startPlaylistLoad((showingTrackInfo || getTrackInfo) ? 0 : 86400000);
			}
			else
			{
				// The resource-built list is given the same key, owner and modes that
				// expandPlaylist gives the manager's list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio101870/radio_playlist_404187_432666_101870";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
		    		R.array.Radio101870_track_files,
		       		R.array.Radio101870_track_titles,
		       		R.array.Radio101870_track_descriptions,
		       		R.array.Radio101870_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
			    // refreshPlaylistAdapter runs right after the build, so the adapter, scroll
			    // restore, sync and auto-play steps see this list.
			    playlist = resourceExpander.build();
			    refreshPlaylistAdapter();
			}
	    }
	    else
	    {
	    	// While the manager is busy, expandability is recomputed only on a fresh start. After
	    	// recreation, the values restored from the bundle stand.
	    	if (savedInstanceState == null)
	    	{
			    // The chained assignment sets both flags to the same value, so an expandable list
			    // also gets the refresh menu item.
			    needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio101870_track_types,
					R.array.Radio101870_track_files);
	    	}

	    	// An expansion already under way shows the refresh indicator again.
	    	if (Radio101870_PlaylistManager.isExpanding(this))
	    		updateRefreshAction();
	    }

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
    		(LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once at creation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyThemeColors take the primary color of the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The controls use the bound service and fall back to moving the list's own cursor only for
	 * prev and next; shuffle and repeat apply whether or not a service is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

	    int viewId = view.getId();
		if (viewId == R.id.play)
		{
			// Play, pause and stop are ignored until the service has connected.
			if (audioService == null)
				return;

			// Play always hands the activity's playlist to the service. It starts at the list's
			// current index, or at 0 when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				Radio101870.this,
				audioService.getClass());
			// Example: a list whose cursor is at 4 starts track 4; with no playlist, index 0 is
			// sent with a null list.
			int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			// The play request goes through startService so the service keeps running after the
			// screen unbinds.
			startService(intent);
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
		}
		else if (viewId == R.id.pause)
		{
			if (audioService == null)
				return;

			// Pause and stop are sent regardless of which list the service is playing.
			Intent intent = new Intent(audioService.getPauseAction(),
				null,
				Radio101870.this,
				audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.stop)
		{
			if (audioService == null)
				return;

			Intent intent = new Intent(audioService.getStopAction(),
				null,
				Radio101870.this,
				audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.prev)
		{
	    	// When the service plays this list, prev and next go to the service. Otherwise only
	    	// the list's own cursor moves and the rows are redrawn.
	    	if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
					null,
					Radio101870.this,
					audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Radio101870.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
					null,
					Radio101870.this,
					audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					// MANUAL marks this as a user skip for Playlist.next, distinct from an
					// automatic advance.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Radio101870.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	    else if (viewId == R.id.indicator_shuffle)
		{
			// Any saved mode other than SEQUENTIAL counts as on, so one tap always switches to
			// SEQUENTIAL in that case.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	    else if (viewId == R.id.indicator_repeat)
		{
			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist
			// the current mode reads as OFF, so a tap selects ONE_TRACK for the service and
			// preferences.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

    /**
     * This compares lists only and ignores play state, so it is true for a paused or stopped
     * service that still holds this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
		return (audioService != null) &&
			(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates title, time, progress loop and buttons from the service, but only while it holds
	 * this playlist; with no service or another list, nothing changes.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService == null)
			return;

		if (isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is written only when the view reference has been cleared (by playTrack
				// or onStop). Routine refreshes therefore keep whatever a NOW_PLAYING_TEXT_CHANGED
				// broadcast last set.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getCurrentPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				// This starts the once-per-second progressUpdater loop, dropping a pending tick first
				// so only one loop runs. The loop ends at the first tick where the service is not
				// playing, or in onStop.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setTimeText("0:00");

			// The buttons follow isPlaying even when the service has no track, so a stopped list
			// shows play.
			updatePlayButtons(audioService.isPlaying());
		}
	}

    private void updatePlayButtons(boolean showPause)
    {
	    // The pause button appears only while this playlist is playing. Play and pause are never
	    // both visible.
	    boolean showPauseButton =
			showPause && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null)
	    {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		// Row taps go through playTrack, the same path as the play and resume menu items.
		playTrack(position);
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
    }

	@Override
	protected void onPause()
	{
	    super.onPause();
	    // Scroll row and playback snapshot are saved on every pause, before the screen can be
	    // stopped or killed.
	    savePlaybackState();
	    isRetained = false;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each added entry carries the list position as its item id and the action as its group
		// id. onContextItemSelected relies on both.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;

		// menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The track info entry appears only when the row holds an item; the other entries
			// depend on the permission flags alone.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry is offered only when ringtones are allowed and the device has
		// telephony.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		// Sharing is allowed by default, unlike the ringtone, notification and alarm entries.
		if (shareAllowed)
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
		// The item id holds the list position set in onContextMenuCreated. NO_POSITION goes to the
		// superclass.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION)
	    	return super.onContextItemSelected(item);

	    // The group id selects the action; groups 1 to 6 match the entries added in
	    // onCreateItemContextMenu.
	    int type = item.getGroupId();
	    switch (type)
	    {
			default:
	        	return super.onContextItemSelected(item);

    	    case 6: // track info
    	    	if (playlist != null)
    	    	{
    	    		AudioItem audioItem = playlist.getItem(position);
    	    		if (audioItem != null)
    	    		{
    	    			audioItem.type.isLiveStream();
						// trackInfoItem is set before showDialog, because onPrepareDialog for
						// dialog 3 reads it to decide which fetch to start.
						trackInfoItem = audioItem;
    	    			// Dialog 3 is the progress dialog. onPrepareDialog starts the info fetch,
    	    			// and showTrackInfo later swaps it for dialog 2.
    	    			showDialog(3);
    	    		}
    	    	}
    	    	return true;

    	    case 1: // ringtone
    	    	// Write-settings access is needed first, then storage permission. The request code
    	    	// 1, 2 or 3 later selects ringtone, notification or alarm.
    	    	if (ringtoneAllowed == true)
    	    	{
    	    		if (canWriteSettings())
						requestStoragePermission(1, position);
    	    		else
						requestWriteSettingsPermission(1, position);
				}
    	    	return true;

    	    case 2: // notification sound
    	    	if (notificationAllowed == true)
    	    	{
    	    		if (canWriteSettings())
						requestStoragePermission(2, position);
    	    		else
						requestWriteSettingsPermission(2, position);
				}
    	    	return true;

    	    case 3: // alarm sound
    	    	if (alarmAllowed == true)
    	    	{
    	    		if (canWriteSettings())
						requestStoragePermission(3, position);
    	    		else
						requestWriteSettingsPermission(3, position);
    	    	}
				return true;

    	    case 4: // share
    	    	if (shareAllowed == true)
    	    	{
    	    		Intent audioIntent = null;
    	    		AudioItem audioItem = null;

    	    		if (playlist != null)
    	    		{
    	    			audioItem = playlist.getItem(position);
    	    			if (audioItem != null)
    	    			{
    	    				// The text names the item's title with album, artist and year, plus
    	    				// its URL when shareable, all wrapped in the listening_to string.
    	    				String text = buildNowPlayingText(audioItem);
    	    				if (text.length() == 0)
			    				text = getString(R.string.listening_to, StationNames.getName(this, appNameRes));
							audioIntent = new Intent(Intent.ACTION_SEND);
							audioIntent.setType("text/plain");
							audioIntent.putExtra(Intent.EXTRA_TEXT, text);
    	    			}
    	    			else
    	    				Toast.makeText(Radio101870.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Radio101870.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (audioIntent != null)
					{
						// ACTION_SEND with text/plain lets the user pick any app that accepts
						// shared text.
						startActivity(audioIntent);
						return true;
					}
				}
    	    	return true;

    	    // Download and play works only for downloadable items that are not live streams; the
    	    // service starts the track when the download finishes, through the PendingIntent built
    	    // below.
    	    case 11: // download and play
    	    	if (playlist != null)
    	    	{
    	    		AudioItem audioItem = playlist.getItem(position);
    	    		if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
    	    		{
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntent.getService with flags 0 returns an existing PendingIntent
						// when the request code and intent match by filterEquals, which ignores
						// extras. A shared code would let a later download reuse the earlier
						// TRACK_INDEX and TITLE extras.
						int startToken = IdGenerator.next();
						Playlist serviceList = playlist;
						String selectedTitle = audioItem.title;

						// The play intent carries everything the service needs to rebuild the list
						// itself: track index, list id, manager prefix, title and a load intent
						// for the saved list file.
						Intent startOnSuccess = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
							null,
							Radio101870.this,
							AudioService.class);
						startOnSuccess.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
						startOnSuccess.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						if (serviceList != null)
							startOnSuccess.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", serviceList.id);
						startOnSuccess.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio101870_PlaylistManager.getPrefix());
						if ((selectedTitle != null) && !selectedTitle.isEmpty())
							startOnSuccess.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", selectedTitle);
						Intent reloadListIntent = Radio101870_PlaylistManager.createLoadIntent(this, "Radio101870_playlist.json");
						startOnSuccess.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), reloadListIntent, 0));

						// The auto-play intent is wrapped last, after all extras are set, because
						// a PendingIntent captures the intent as it is at creation.
						PendingIntent pendingStartOnSuccess = PendingIntent.getService(this, startToken,
							startOnSuccess, 0);
						if (pendingStartOnSuccess == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound, the download is requested directly.
						// Otherwise an intent carrying the same auto-play PendingIntent starts the
						// cache service.
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, true, pendingStartOnSuccess);
						else
						{
							Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingStartOnSuccess);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
    	    		}
    	    	}
    	    	return true;

    	    // Queueing differs from download-and-play only in having no auto-play intent; when the
    	    // cache service is not bound, the request is sent as a DOWNLOAD intent with AUTOPLAY
    	    // false.
    	    case 12: // queue for download
    	    	if (playlist != null)
    	    	{
    	    		AudioItem audioItem = playlist.getItem(position);
    	    		if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
    	    		{
    	    			if (cacheService != null)
    	    			{
    	    				cacheService.enqueueDownload(audioItem.uri);
    	    				return true;
    	    			}
			        	Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
			        		null,
			        		getApplicationContext(),
			        		AudioCacheService.class);
						downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
						startService(downloadIntent);
    	    		}
    	    	}
    	    	return true;

    	    // Cancelling needs the bound cache service; without one, the request is dropped and
    	    // still reported as handled.
    	    case 13: // cancel download
    	    	if ((playlist != null) && (cacheService != null))
    	    	{
    	    		AudioItem audioItem = playlist.getItem(position);
    	    		if (audioItem != null)
    	    			cacheService.cancelDownload(audioItem.uri);
    	    	}
    	    	return true;

    	    // Play and resume share one path: playTrack hands the list to the service and starts
    	    // the chosen row.
    	    case 14: // play
			case 15: // resume
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
        	    return true;

    	    case 16: // pause
    	    	// Pause and stop act only when this playlist is the service's list and the
    	    	// position is playable. Every path still reports the item as handled.
    	    	if (audioService == null || (playlist == null))
    	    		return true;

				if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
					!playlist.isCurrentIndex(position))
				{
    	    		return true;
				}

    	    	audioService.playerType = 3;
    	    	audioService.setAutoPlayOnLoad(false);
    	    	Intent pauseIntent = new Intent(audioService.getPauseAction(),
    	    		null,
    	    		Radio101870.this,
    	    		audioService.getClass());
    	    	startService(pauseIntent);
    	    	return true;

    	    // Stop is guarded exactly like pause, so it acts only on the service's current row in
    	    // this list.
    	    case 17: // stop
    	    	if (audioService == null || (playlist == null))
    	    		return true;

				if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
					!playlist.isCurrentIndex(position))
				{
    	    		return true;
				}

    	    	audioService.playerType = 3;
    	    	audioService.setAutoPlayOnLoad(false);
    	    	Intent stopIntent = new Intent(audioService.getStopAction(),
    	    		null,
    	    		Radio101870.this,
    	    		audioService.getClass());
    	    	startService(stopIntent);
    	    	return true;

    	    case 18: // stop playback and reset the cached item
    	    	if ((audioService != null) && (playlist != null))
    	    	{
    	    		boolean changed = false;
    	    		// The cached entry is reset even when this list is not playing, as long as the
    	    		// cache service is bound. Only the playing case also stops playback.
    	    		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
    	    			playlist.isCurrentIndex(position))
    	    		{
    	    			audioService.playerType = 3;
    	    			audioService.setAutoPlayOnLoad(false);
    	    			// replay is called on the service and the cached progress of the row is
    	    			// reset to 0.
    	    			audioService.replay();
    	    			if (cacheService != null)
    	    				cacheService.setItemProgress(playlist.getUri(position), 0);
    	    			changed = true;
    	    		}
    	    		else if (cacheService != null)
    	    		{
    	    			cacheService.setItemProgress(playlist.getUri(position), 0);
    	    			changed = true;
    	    		}

    	    		if (changed)
    	    		{
    	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	    			if (adapter != null)
    	    				adapter.notifyDataSetChanged();
    	    		}
    	    	}
    	    	return true;

    	    // Deleting needs no playlist check beyond the item; the cache service removes the
    	    // entry directly, or through a DELETE intent when it is not bound.
    	    case 19: // delete
    	    	if (playlist != null)
    	    	{
    	    		AudioItem audioItem = playlist.getItem(position);
    	    		if (audioItem != null)
    	    		{
    	    			if (cacheService != null)
    	    			{
    	    				cacheService.deleteItem(audioItem.uri);
    	    				return true;
    	    			}
				    	Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
				    		null,
				    		getApplicationContext(),
				    		AudioCacheService.class);
				    	deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
				    	startService(deleteIntent);
    	    		}
    	    	}
    	    	return true;
	    }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching
        // requestStoragePermission. The pending request is cleared after every result.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                	setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                	setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                	setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
			{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
	    // Clearing here means a later result for the same code finds no pending item.
	    pendingRequestCode = -1;
		pendingPermissionItem = -1;
    }

	/**
	 * Example: title "Song", album "Album", artist "Artist" and year "Year" give "Song (Album,
	 * Artist, Year)". With only the year present, the result is "Song (Year)". When the item shows
	 * its URL, it is appended after a space. An empty title falls back to the URL alone.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
    	String text = "";

    	if (audioItem != null)
		{
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            // With an empty title, album, artist and year are ignored and only the URL is used.
            if ((title != null) && (title.length() > 0))
            {
            	boolean haveAlbum = (album != null) && (album.length() > 0);
            	boolean haveArtist = (artist != null) && (artist.length() > 0);
            	boolean haveYear = (year != null) && (year.length() > 0);
            	if (haveAlbum || haveArtist || haveYear)
            	{
            		title += " (";
	            	if (haveAlbum)
	            	{
	            		title += album;
	            		if (haveArtist)
	            		{
	            			title += ", ";
	            			title += artist;
	            		}
	            		if (haveYear)
	            		{
	            			title += ", ";
	            			title += year;
	            		}
	            	}
	            	else if (haveArtist)
	            	{
	            		title += artist;
	            		if (haveYear)
	            		{
	            			title += ", ";
	            			title += year;
	            		}
	            	}
	            	else if (haveYear)
	            		title += year;
	            	title += ")";
	            }
            	// Example: "Song (Album)" with a shareable URI "u" becomes "Song (Album) u".
            	if (audioItem.hasShareableUri())
            	{
            		if (title.length() > 0)
            			text = title + " " + audioItem.uri;
					else
            			text = audioItem.uri;
            	}
            	else
            		text = title;
            }
            else
            {
            	// Example: an item with no title and URI "u" gives "u"; with neither, the text is
            	// empty before the listening_to wrapping.
            	String url = audioItem.uri;
            	if (url != null && url.length() > 0)
            	{
            		text = audioItem.uri;
            	}
            }
        }

    	// The result is always wrapped in the listening_to string, so even an empty item yields a
    	// non-empty text.
    	return getString(R.string.listening_to, text);
    }

    /**
     * First step of the ringtone flow when settings cannot be written: ask the user, then open the
     * system write-settings screen for this app.
     */
    private void requestWriteSettingsPermission(final int requestCode,
        final int position)
    {
    	// The pending pair is stored before the dialog so onActivityResult can resume the request
    	// after the settings screen.
    	pendingRequestCode = requestCode;
    	pendingPermissionItem = position;

        // we need write permissions to set the ringtone or sound
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
	    	new DialogInterface.OnClickListener()
	    	{
	    		@Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	switch(which)
			        {
				        case DialogInterface.BUTTON_NEGATIVE:
	    					pendingRequestCode = -1;
	    					pendingPermissionItem = -1;
	    					break;

					    case DialogInterface.BUTTON_POSITIVE:
		                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                    // This opens the write-settings screen for this package; the name must
		                    // match the application id.
		                    intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
		                    // The result comes back to onActivityResult under request code 50,
		                    // which then continues with the storage permission for the stored
		                    // pair.
		                    startActivityForResult(intent, 50);
					        break;

				        // Any other button, as well as cancelling the dialog, drops the pending
				        // request.
				        default:
	    					pendingRequestCode = -1;
	    					pendingPermissionItem = -1;
	    					break;
        			}
			    }
			},
	    	new DialogInterface.OnCancelListener()
		    {
		    	@Override
		    	public void onCancel(DialogInterface dialog)
		    	{
					pendingRequestCode = -1;
					pendingPermissionItem = -1;
				}
			});
	}

    /**
     * Second step of the ringtone flow; the request code 1, 2 or 3 carries the sound type through
     * the permission request.
     */
    private void requestStoragePermission(final int requestCode, final int position)
	{
    	pendingRequestCode = requestCode;
    	pendingPermissionItem = position;

        // When storage permission is already held, the sound is set immediately and the pending
        // request is cleared. Otherwise the result arrives in onRequestPermissionsResult under the
        // same request code.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // we should ask the user to give us permission before we proceed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system asks for a rationale, the user confirms first, and only OK
                // issues the actual permission request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
					    public void onClick(DialogInterface dialog, int which)
					    {
					    	switch(which)
					        {
						        case DialogInterface.BUTTON_NEGATIVE:
			    					pendingRequestCode = -1;
			    					pendingPermissionItem = -1;
			    					break;

							    case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is read when the button is tapped, so the
									// result reaches onRequestPermissionsResult with the same
									// code.
									ActivityCompat.requestPermissions(
										Radio101870.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
							        break;

                                default:
			    					pendingRequestCode = -1;
			    					pendingPermissionItem = -1;
			    					break;
                        }
					    }
					},
					new DialogInterface.OnCancelListener()
				    {
				    	@Override
				    	public void onCancel(DialogInterface dialog)
				    	{
							pendingRequestCode = -1;
							pendingPermissionItem = -1;
						}
				    });
            }
            else
            {
                // we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission
					    .WRITE_EXTERNAL_STORAGE},
					requestCode);
            }
        }
        else
		{
			// Example: code 2 with storage already granted sets the item as the notification sound
			// right away.
			switch(requestCode)
			{
				case 1:
	            setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
	            setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
	            setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionItem = -1;
		}
    }

	private void setAsRingtoneOrSound(int position, int soundType)
	{
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast and stops.
        String state = Environment.getExternalStorageState();
	    if (!Environment.MEDIA_MOUNTED.equals(state))
	    {
	        Toast.makeText(Radio101870.this,
	        	getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
	        	Toast.LENGTH_LONG).show();
	        return;
	    }

		if (playlist == null)
		{
        	Toast.makeText(Radio101870.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null)
		{
        	Toast.makeText(Radio101870.this, R.string.error_could_not_get_selected_item,
        		Toast.LENGTH_LONG).show();
        	return;
        }

		if (audioItem.type.isLiveStream())
		{
        	Toast.makeText(Radio101870.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
        		Toast.LENGTH_LONG).show();
        	return;
        }

		if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
		{
    	    Toast.makeText(Radio101870.this, R.string.unable_to_set_ringtone_on_wifi,
        		Toast.LENGTH_LONG).show();
            return;
		}

	    // SetRingtoneService receives the item, the playlist's folder and the RingtoneManager
	    // type; its answers arrive as RINGTONE_SET or ERROR broadcasts.
	    Intent ringtoneIntent = new Intent(Radio101870.this,
	    	SetRingtoneService.class);
	    ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM",
	    	audioItem);
	    ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER",
	    	playlist.folder);
	    ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE",
	    	soundType);
	    startService(ringtoneIntent);
	}

    private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as having telephony. Only devices reporting
	    // PHONE_TYPE_NONE are excluded.
	    return (telephonyManager == null) ||
	    	(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument; back
     * or outside touches go to the cancel listener.
     */
    private void showConfirmDialog(final String message,
		DialogInterface.OnClickListener dialogClickListener,
		DialogInterface.OnCancelListener dialogCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogClickListener)
			.setNegativeButton(android.R.string.cancel, dialogClickListener)
			.setOnCancelListener(dialogCancelListener)
			.create()
			.show();
	}

	private void savePlaybackState()
	{
	    if (layoutManager == null)
	    	return;

	    // This saves the first fully visible row, or 0 when no row is fully visible.
	    // refreshPlaylistAdapter scrolls back to it.
	    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (index == RecyclerView.NO_POSITION)
	        index = 0;

		// These keys go to the activity's own preferences, a different file from getPrefs, which
		// holds the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
		        editor.putInt("listIndex", index);
				if (playlist != null)
				{
			        // With a playlist, its playback state name and current index are stored next
			        // to the scroll row.
			        editor.putString("playerState", playlist.playbackState.name());
		    	    editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
		        editor.commit();
	        }
        }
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

	@Override
	protected void onRestart()
	{
	    super.onRestart();

		// Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
		// and a SAVED status reloads, accepting a file up to one day old.
		if (playlistExpandable)
		{
	    	// The ad is refreshed only on restart of an expandable playlist screen.
	    	AdManager.refresh();

			PlaylistStatus status = Radio101870_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// isRetained is set when a configuration change keeps an instance; onPause clears it
		// again.
		isRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
	    	return;

		// The adapter is created once. Later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			// The row layout resource is specific to this screen; the adapter is given the
			// playlist, which may still be null.
			recyclerView.setAdapter(new AudioListAdapter(
			    this, this, this,
			    playlist, R.layout.audio_list_row_radio101870));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The scroll row stored by savePlaybackState is restored every time the list is refreshed,
		// not only on the first build.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
	        int index = prefs.getInt("listIndex", 0);
		    if (layoutManager != null)
	            layoutManager.scrollToPosition(index);
		}

	    // Each refresh with a bound cache service starts a new sync task for the new list.
	    if (cacheService != null)
	    {
	    	cacheSyncTask = new CacheSyncTask();
	    	cacheSyncTask.radio = this;
	    	cacheSyncTask.execute();
	    }

	    if ((playlist != null) && (audioService != null))
	    {
	        if (autoPlayTrack >= 0)
	        {
		        boolean wasOrIsPlayingThisPlaylist = playlist.isSamePlaylist(
		            audioService.getPlaylist());
	        	// Auto-play starts only when the service reports loaded, or is paused on a
	        	// different list. autoPlayTrack is cleared either way, so it is tried once.
	        	if (audioService.isStopped() ||
					(audioService.isPaused() && !wasOrIsPlayingThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
		    }
	        else if (autoPlayPending)
	        {
		        boolean wasOrIsPlayingThisPlaylist = playlist.isSamePlaylist(
		            audioService.getPlaylist());
	        	if (audioService.isStopped() ||
					(audioService.isPaused() && !wasOrIsPlayingThisPlaylist))
					playTrack(0);
	        }
	        else
	            return;
	        // Reached after either auto-play branch, whether or not playback actually started.
	        autoPlayPending = false;
	    }
	}

	/**
	 * A fixed preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity",
			Context.MODE_PRIVATE);
    }

	/**
	 * The saved preference wins over every other source; then the activity's list, then the
	 * service, then SEQUENTIAL. Example: no saved mode and a list in SHUFFLE returns SHUFFLE. A
	 * saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null)
		{
			if (playlist != null)
	    		return playlist.shuffleMode;
			if (audioService != null)
	    		return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; example:
	 * maxAgeMillis 0 is passed while track info is showing, 86400000 otherwise.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.action.LOAD",
			null,
			Radio101870.this,
			Radio101870_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
			"Radio101870_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager reads the static current playlist, so it must be set before the save intent is
	 * started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.action.SAVE",
			null,
			Radio101870.this,
			Radio101870_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
			"Radio101870_playlist.json");
		Radio101870_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// The application context is used, so the service intent does not refer to the activity
		// itself.
		Intent intent = new Intent(
			"com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio101870_PlaylistManager.class);

		// The manager's current playlist is seeded with this key, owner and modes. The resource
		// ids below supply the tracks. SAVE_AFTER_EXPANDING makes the manager write the file
		// itself.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio101870/radio_playlist_404187_432666_101870";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio101870_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio101870_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio101870_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio101870_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio101870_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
			"Radio101870_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);
		// The refresh indicator stays until an EXPANDED broadcast or an ERROR_EXPANDING status
		// hides it.
		updateRefreshAction();
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track and state.
	private void mergeWithServicePlaylist(Playlist loaded)
	{
		// Without a service or a loaded list there is nothing to merge; the caller still refreshes
		// the adapter.
		if ((audioService == null) || (loaded == null))
			return;

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.ensureInitialized();
			// When the service list is not equal to the activity's list, the current index is
			// carried over; otherwise only the playback state is copied.
			if (!serviceList.isEqualTo(playlist))
			{
				// If the service holds a different playlist, this returns without calling
				// setPlaylist. A merge never replaces another list the service is playing.
				if (!serviceList.isSamePlaylist(loaded))
					return;

				// The service list's own index is trusted only when it points at the item the
				// service reports as current. Otherwise the current item is looked up in the
				// loaded list, first by item and then by URL. If it is found in neither, the index
				// is -1, and the check below leaves the loaded list's index unchanged.
				int index = serviceList.getCurrentIndex();
				// Example: the service list sits at index 2 and item 2 is the service's current
				// item, so 2 is kept; if item 2 differs, the current item is searched in the
				// loaded list instead.
				if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = loaded.indexOf(current);
						if (index == -1)
							index = loaded.indexOfUri(current.uri);
					}
					else
						index = -1;
				}
				if (loaded.isValidIndex(index))
					loaded.setCurrentIndex(index);
			}
			// The loaded list takes the service's live playback state, so list rows reflect what
			// the service is doing rather than what was stored in the file.
			loaded.playbackState = audioService.getPlaybackState();
		}
		// The service always ends up holding the loaded list, so the activity and service share
		// one object afterwards.
		audioService.setPlaylist(loaded);
		audioService.playerType = 3;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    // The pending item is saved only while a lookup runs, so onCreate can treat its presence
	    // as an interrupted lookup.
	    if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is captured only while the info dialog is showing. Otherwise
		// the last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// statusText keeps the shown title, including an error text or the no-track text.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    // Share is always shown as a toolbar action with its icon when enabled; otherwise the item
	    // is removed.
	    if (shareMenuEnabled)
	    {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists. A refresh started before the
		// menu existed is applied now, through refreshInProgress.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				updateRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    // This calls the superclass's three-argument overload, not Activity.onCreateOptionsMenu.
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // success decides whether the item is passed on to the superclass.
	    int id = item.getItemId();
		boolean success = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
	    switch (id)
	    {
	    	case R.id.share:
	    		String text = "";
				// The share text is the service's current title, unless it equals the no-track
				// text, followed by the URL when the item shows it. Without a current track, the
				// playlist's current item is used. The station name is the last fallback.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
						StationNames.getName(this, appNameRes));
				}

    	    	Intent intent = new Intent(Intent.ACTION_SEND);
    	        intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                success = true;
				break;

		    // Shuffle items leave success false, so the superclass is also offered the item after
		    // the mode is set.
		    case R.id.shuffle_mode_on:
	    	    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    	        setShuffleMode(shuffleMode, null);
			    break;

		    case R.id.shuffle_mode_off:
    	        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	        setShuffleMode(shuffleMode, null);
			    break;

		    case R.id.repeat_mode_off:
	    		// Repeat changes count as handled only when a playlist exists. Otherwise the item
	    		// goes to the superclass.
	    		if (playlist != null)
    	        {
    	    	    repeatMode = Playlist.RepeatMode.OFF;
    	    	    setRepeatMode(repeatMode, null);
					success = true;
    	        }
			    break;

		    case R.id.repeat_mode_single:
	    		if (playlist != null)
    	        {
    	    	    repeatMode = Playlist.RepeatMode.ONE_TRACK;
    	    	    setRepeatMode(repeatMode, null);
					success = true;
    	        }
			    break;

		    case R.id.repeat_mode_all:
	    		if (playlist != null)
    	        {
    	    	    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    	    	    setRepeatMode(repeatMode, null);
					success = true;
    	        }
			    break;

			// This item always shows the no-current-track toast and reports the item as handled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				success = true;
				break;

			// The stop item counts as handled even without a service.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						Radio101870.this,
						audioService.getClass());
					startService(stopIntent);
				}
				success = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list can return to
				// it.
				savePlaybackState();
			    expandPlaylist();
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				success = true;
				break;

			default:
				break;
		}

		if (!success)
	    {
	        if (super.onOptionsItemSelected(item))
	        	return true;
	        return false;
	    }
	    return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Dialog 2 is refilled from the trackInfo fields on every show; dialog 3 starts a new info
	 * fetch every time it is shown.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
		super.onPrepareDialog(id, dialog);
	    switch (id)
	    {
			case 2:
			{
				// All fields are refilled on each show. An empty field hides its heading, divider
				// line and text.
				if (showingTrackInfo && (trackInfoView != null))
				{
					// An empty or missing title shows the no-title text instead of an empty line.
					TextView titleDetail = (TextView)trackInfoView.findViewById(
						R.id.title_text);
					if (titleDetail != null)
					{
						String title = ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0)) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title);
						titleDetail.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistDetail = (TextView)trackInfoView.findViewById(
						R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistDetail != null)
						{
							artistDetail.setText(trackInfoArtist);
							artistDetail.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistDetail != null)
							artistDetail.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumDetail = (TextView)trackInfoView.findViewById(
						R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumDetail != null)
						{
							albumDetail.setText(trackInfoAlbum);
							albumDetail.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumDetail != null)
							albumDetail.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearDetail = (TextView)trackInfoView.findViewById(
						R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearDetail != null)
						{
							yearDetail.setText(trackInfoYear);
							yearDetail.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearDetail != null)
							yearDetail.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastDetail = (TextView)trackInfoView.findViewById(
						R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastDetail != null)
						{
							shoutcastDetail.setText(trackInfoShoutcast);
							shoutcastDetail.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastDetail != null)
							shoutcastDetail.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionDetail = (TextView)trackInfoView.findViewById(
						R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionDetail != null)
						{
							descriptionDetail.setText(trackInfoDescription);
							descriptionDetail.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting defers the scroll until the dialog has laid out the
								// description, restoring the offset saved before recreation.
								scrollView.post(
									new Runnable()
									{
										@Override
							        	public void run()
							        	{
											scrollView.scrollTo(0, trackInfoScrollY);
							        	}
							    	});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionDetail != null)
							descriptionDetail.setVisibility(View.GONE);
					}
				}
				break;
			}

			// The fetch chosen depends on the item: stream info for live streams, metadata from an
			// asset, or file info otherwise.
			case 3:
			{
				AudioItem item = trackInfoItem;
	    		if (item != null)
	    		{
		    		if (item.type.isLiveStream())
		    		{
						// Live streams are queried for stream info, unless the URL equals
						// lastBadHtml, in which case the empty info is shown at once.
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;

							StreamInfoResultListener callback = new StreamInfoResultListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							String urlList[] = { item.uri };
							streamTask.execute(urlList);
						}
						else
							showTrackInfo(item, StreamInfo.empty());
		    		}
		    		else
		    		{
						trackInfoItem = item;

						TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);
						// Assets are opened relative to the playlist folder; example: folder
						// "music" and URI "a.mp3" open "music/a.mp3", while an empty folder opens
						// "a.mp3".
						if (item.isAsset())
						{
							MetadataLoader loader = new MetadataLoader(callback);
							infoTask = loader;
							try
							{
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
									path = folder + "/" + path;
								AssetFileDescriptor afd[] = { getAssets().openFd(path) };
								loader.execute(afd);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								// When the asset cannot be opened, the lookup state is cleared and
								// the error is reported on the handler.
								infoTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
						else
						{
							// Items that are neither live streams nor assets are read by
							// FileInfoTask from their URI.
							FileInfoTask fileTask = new FileInfoTask(callback);
							infoTask = fileTask;
							String urlList[] = { item.uri };
							fileTask.execute(urlList);
				        }
			        }
			    }
			    else
				{
					// Showing dialog 3 with no item only reports that track info is unavailable.
					if (handler != null)
						handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			}

			default:
				break;
	    }
	}

	/**
	 * This is false for a null URL and for the URL recorded as the last bad stream page.
	 */
	private boolean isNewHtml(String url)
	{
    	return (url != null) && !url.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item,
		final StreamInfo info)
	{
    	// The lookup state is cleared at once. The dialog swap runs on the handler: remove the
    	// progress dialog, fill the fields, reset the scroll, then show the info dialog.
    	infoTask = null;
    	trackInfoItem = null;

		if (handler != null)
		{
	    	handler.post(
	    		new Runnable()
	    		{
	    			@Override
	    			public void run()
	    			{
				    	removeDialog(3);
				    	fillTrackInfo(item, info);
						trackInfoScrollY = 0;
				        showingTrackInfo = true;
                    	showDialog(2);
                    	isNewHtml(item.uri);
	    			}
	    		});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast = "";
		// This is an identity comparison against the StreamInfo.empty() instance. A stream
		// description is appended to the title after a blank line, for example "Title", blank
		// line, "Description".
		if ((info != null) && (info != StreamInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A non-zero online value selects the online text. Listener counts and bitrate follow,
			// one per line.
			shoutcast += getString((info.status != 0) ? R.string.metadata_status_online :
        		R.string.metadata_status_offline);
        	shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_current_listeners,
				Integer.valueOf(info.currentListeners),
				Integer.valueOf(info.uniqueListeners));
			shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_peak_listeners,
				Integer.valueOf(info.peakListeners));
			shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_max_listeners,
				Integer.valueOf(info.maxListeners));
			shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_bitrate,
				Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so those sections stay hidden in the
		// info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void setContentView()
	{
	    // The screen layout is set through this override before onCreate looks up the stub, list
	    // and buttons.
	    setContentView(R.layout.audio_main);
	}

	@Override
	protected void onDestroy()
	{
	    // The info task is cancelled so no callback arrives for a destroyed activity.
	    if (infoTask != null)
		{
	    	infoTask.cancel(true);
	    	infoTask = null;
	    }
	    trackInfoItem = null;
        // Dropping the service reference after unbind in onStop means no later callback reaches
        // the old service through this activity.
        audioService = null;
	    super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int headerColor)
	{
		// A toolbar color of -1 leaves the controls background unchanged. A header color of -1
		// makes applyThemeColors fall back to the theme primary.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(
				R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(headerColor);
	}

	@Override
    protected void onUserLeaveHint()
    {
    }

	private void updateRefreshAction()
	{
    	// Before the menu exists, the request is only remembered in refreshInProgress, and
    	// onCreateOptionsMenu applies it later.
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshInProgress = false;
    	}
    	else
    		refreshInProgress = true;
	}

	private void hideRefreshAction()
	{
    	if (refreshMenuItem != null)
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	// The pending flag is cleared even when there is no menu item yet.
    	refreshInProgress = false;
	}

	/**
	 * A delayed ad load fills the same content ad container as onCreate.
	 */
	@Override
    public void onDelayedAdLoad()
	{
	    super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
    		(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    private boolean canWriteSettings()
	{
		// Before API 23 (M), settings are always writable. From M on, Settings.System.canWrite
		// decides.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true :
			Settings.System.canWrite(this);
	}

	/**
	 * Shows the track info on a result and keeps the url of the error codes -3 and -1.
	 */
	static final class StreamInfoResultListener implements StreamInfoTask.ResultListener {

		private final Radio101870 radio;

		private final AudioItem item;

		/**
		 * Each listener is bound to the one item whose stream info was requested.
		 */
		StreamInfoResultListener(final Radio101870 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResult(final StreamInfo info) {
			// A result goes through showTrackInfo, which clears the lookup state and swaps dialog
			// 3 for dialog 2 on the handler.
			radio.showTrackInfo(item, info);
		}

		@Override
		public final void onError(final String url, final int errorCode) {
			// Other error codes leave lastBadHtml unchanged, so it keeps the url of the most recent
			// -3 or -1 error.
			if (errorCode != StreamInfoTask.ERROR_NO_SERVER && errorCode != StreamInfoTask.ERROR_NOT_STATS_PAGE) {
				return;
			}
			radio.lastBadHtml = url;
		}
	}

	/**
	 * Fills the track info fields from a fetched result and shows dialog 2. A null result leaves
	 * artist, album and year empty strings.
	 */
	static final class TrackInfoDialogCallback implements TrackInfoCallback {

		private final Radio101870 radio;

		private final AudioItem item;

		/**
		 * The callback keeps the item so title and description come from it, not from the fetched
		 * result.
		 */
		TrackInfoDialogCallback(final Radio101870 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// The wait dialog is removed first, so dialog 3 is built again for the next lookup.
			radio.removeDialog(3);

			// Show the track info data
			radio.infoTask = null;

			radio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			// The flag is set before showDialog(2), so it is already true when the dialog is built.
			radio.showingTrackInfo = true;
			radio.trackInfoItem = null;
			radio.showDialog(2);
		}
	}

	/** Shows the track info dialog with the item's own title and description only. */
	static final class TrackInfoFallbackRunnable implements java.lang.Runnable {

		private final Radio101870 radio;

		private final AudioItem item;

		/**
		 * Posted when the asset cannot be opened, so the info dialog still appears with the item's
		 * own title and description.
		 */
		TrackInfoFallbackRunnable(final Radio101870 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);

			// Show the track info data
			radio.infoTask = null;
			// The pending item is cleared before the fields are reset.
			radio.trackInfoItem = null;

			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	/** Closes the wait dialog and tells the user that the track info is unavailable. */
	static final class TrackInfoErrorRunnable implements java.lang.Runnable {

		private final Radio101870 radio;

		/**
		 * Only removes dialog 3 and shows the message. The track info fields on radio are left as they
		 * were.
		 */
		TrackInfoErrorRunnable(final Radio101870 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Removing dialog 3 first keeps the wait dialog from showing behind the error message.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
