/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks download and cache state for each row.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * this and may save the playlist. The playlist is built straight from bundled resource arrays, or
 * it comes back from the PlaylistManager service through LOADED or EXPANDED broadcasts; each such
 * broadcast replaces the playlist field, passes it to the audio service and redraws the list.
 * Track info uses managed dialogs: a context menu choice stores pendingItem and shows the progress
 * dialog, onPrepareDialog starts a background lookup, and its callback fills the trackInfo fields
 * and shows the info dialog. Shuffle mode, repeat mode and list position are kept in
 * SharedPreferences between sessions.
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

public class Radio76639 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Ids passed to showDialog and removeDialog. DIALOG_PROGRESS starts the info lookup in
	 * onPrepareDialog, and DIALOG_TRACKINFO shows the fields the lookup filled in.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Set only from the ServiceConnection callbacks below, so it stays null until binding
	 * completes; onDestroy drops it again. Every caller checks it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Cache reconciliation task. It is recreated each time the cache service connects and each
	 * time refreshTrackList runs, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The running info lookup (StreamInfoTask, MetadataLoader or FileInfoTask). It is cancelled
	 * when the progress dialog is cancelled and in onDestroy, and cleared once its result is
	 * shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is saved under "GettingTrackInfo" so a lookup in
	 * progress survives recreation, and it is cleared once the result is shown.
	 */
	AudioItem pendingItem;
	
	private MenuItem refreshMenuItem;
	/**
	 * canRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshSpinning
	 * records a request to show the refresh action view that came before the menu item existed.
	 */
	private boolean canRefresh, refreshSpinning;
	private boolean playlistExpandable;
	
	/**
	 * configChanging is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * When true, track 0 starts once the service connects or the list refreshes, whichever comes
	 * first; both paths clear it after checking.
	 */
	private boolean pendingAutoPlay;

	private Playlist playlist;
	
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton pauseButton;
	
	private TextView trackTitleView;
	
	private CacheSession pendingDialog = null;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. The service connection or refreshTrackList uses it once and then resets it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * -1 until onCreate asks StationNames for the default; the share text falls back to the name
	 * at this index.
	 */
	int stationIndex = -1;
	
	private int controlsBackground;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	private SeekBar seekBar;
	private TextView timeView;
	private String statusText;
	
	private boolean cacheBound;
	private static boolean enabled = true;
	
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * URL of the last stream whose stats lookup failed with ERROR_NOT_STATS_PAGE or
	 * ERROR_NO_SERVER. isNewBadHtml compares against it so the same failing URL is not queried
	 * again. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or the metadata callback and read
	 * by onPrepareDialog. All of them are saved in onSaveInstanceState so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	/**
	 * Action and row waiting for a permission: type 1 is ringtone, 2 notification, 3 alarm. These
	 * match both the context menu group ids and the permission request codes. -1 in either field
	 * means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * All three start false; onCreateItemContextMenu offers the matching entry, and
	 * onContextItemSelected acts on it, only when the flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * A single Toast is created lazily and reused through setText, so a new message replaces the
	 * one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Lower-cases the literal and appends "_event", giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio76639_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Both start at 0xdfffffff and are overwritten by applyThemeColors, which onCreate calls at
	 * its end.
	 */
	private int themeColor = 0xdfffffff;
	
	private int toolbarColor = 0xdfffffff;
	
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set before each
	 * bindService call, so onStart does not bind a second time while a bind is still in progress.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * After connecting, refreshes the controls, restarts the blinking time display if this
	 * playlist is paused, then reconciles playlists. The service's copy is adopted when it is the
	 * same playlist, and ours is handed over when the service has none. Finally any pending
	 * autoplay runs. When the service holds a different non-empty playlist, it is left alone here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// get() may yield null, which is why every later use below checks audioService first.
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			
			serviceBound = true;
			
			refreshPlaybackUi();
			
			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// Adopting the service's instance makes the list, its current index and
						// its playback state the same object the service advances, so the adapter
						// highlights what is really playing.
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							// Every place in this class that hands a playlist to the service
							// writes the same value 3, and the play intents carry 3 as
							// PLAYER_TYPE.
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							
							AudioListAdapter adapter = null;
							adapter = (AudioListAdapter)recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						// the service has no playlist yet, so hand it ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
					}
					
					// An explicit track from the launching intent wins over pendingAutoPlay; the
					// early return skips the generic start of track 0.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						// no autoplay after this
						pendingAutoPlay = false;
						return;
					}
					
					if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			
			cacheBound = true;
			
			// The cache service is pointed at its shared state file first, then asked to prefetch
			// this station's own cache file, before the sync task reads its entries.
			String audioCacheFile = "audio_cache.dat";
			
			cacheService.setCurrentFile(audioCacheFile);
			cacheService.prefetch("Radio76639_cache.dat");
			// The task compares cache entries with files on disk and with what the service is
			// playing, then redraws the list if anything changed.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Radio76639.this;
			cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			// Only cacheBound and pendingDialog are cleared here; the cacheService reference keeps
			// its last value.
			pendingDialog = null;
		}
	};
	
	private int displayRotation = -1;
	
	/**
	 * Builds share text for an item: the title, then artist, album and year in parentheses joined
	 * by ", ", then the item's URI when it can be shared. Example: title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)". With no title, only a non-empty URI is used. The
	 * text is always passed through the listening_to format string.
	 */
	private String describeItem(AudioItem item)
	{
		String retVal = "";
		
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				retVal = item.title;
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Each part in the parentheses is included only when non-null and non-empty, so
				// empty parentheses never appear.
				if (hasArtist || hasAlbum || hasYear)
				{
					retVal = retVal + " (";
					
					if (hasArtist)
					{
						retVal = retVal + artist;
						
						if (hasAlbum)
						{
							retVal = retVal + ", " + album;
						}
						
						if (hasYear)
						{
							retVal = retVal + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						retVal = retVal + album;
						
						if (hasYear)
						{
							retVal = retVal + ", " + year;
						}
					}
					else if (hasYear)
					{
						retVal = retVal + year;
					}
					
					retVal = retVal + ")";
				}

				// The URI follows after a single space, added only when some text is already
				// present.
				if (item.hasShareableUri())
				{
					if (retVal.length() > 0)
					{
						retVal = retVal + " ";
					}
					
					retVal = retVal + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				retVal = item.uri;
			}
		}
		
		String result = getString(R.string.listening_to, retVal);
		
		return result;
	}
	
	/**
	 * Sets the chosen track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
	 * is granted. If it is granted already, the call goes straight to setAsRingtoneOrSound and the
	 * pending fields are cleared. Otherwise the permission is requested with the type as request
	 * code, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult finishes the job using pendingPermissionIndex.
	 */
	private void setMediaFromPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		
		if (ContextCompat.checkSelfPermission(Radio76639.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio76639.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									break;
								case Dialog.BUTTON_POSITIVE:
									// The request code is read from the pending field, so
									// onRequestPermissionsResult can map it back to ringtone,
									// notification or alarm.
									ActivityCompat.requestPermissions(Radio76639.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
									break;
								default:
								case Dialog.BUTTON_NEUTRAL:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(Radio76639.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// WRITE_EXTERNAL_STORAGE permission has already been granted
			
			switch (type)
			{
				// Types 1, 2 and 3 map to the three RingtoneManager types; any other value does
				// nothing but clear the pending fields.
				case 1:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper.
	 * showTrackInfo and the lookup error paths use it to touch dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist if it is no older than
	 * expire milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver. Example: 1000 * 60 * 60 * 24 = 86,400,000 ms,
	 * one day.
	 */
	private void loadPlaylist(long expire)
	{
		Intent i = new Intent("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.action.LOAD", null, this, Radio76639_PlaylistManager.class);
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76639_playlist.json");
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expire);
		startService(i);
	}
	
	/**
	 * Phase of the blinking time display. Each blinker tick shows or hides timeView and flips this
	 * flag. The blinker is started when playback pauses, and every other state stops it and forces
	 * the time visible.
	 */
	private boolean blinkOn = false;
	
	// toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeView != null)
				{
					timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	
	/**
	 * Polls the service once a second while it plays. It writes the position to the seek bar, if
	 * one was found, and to the time text, shown as "0:00" when the position is -1. It stops
	 * rescheduling itself as soon as isPlaying is false, so refreshPlaybackUi or the service
	 * connection must post it again to resume.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					int position = -1;
					
					if (seekBar != null)
					{
						position = audioService.getCurrentPosition();
						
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
						
						// The next tick is posted on the seek bar, or on timeView when no seek bar
						// was found.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else
					{
						position = audioService.getCurrentPosition();
						
						if (position != -1)
						{
							setTimeText(TimeFormatter.format(position));
						}
						else
						{
							setTimeText("0:00");
						}
						
						if (audioService.isPlaying())
						{
							timeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	
	/**
	 * Resets the lookup state, then posts the UI work to the handler because lookup callbacks call
	 * this method. A stream with stats gets a title of the item title and the current song
	 * separated by two line separators, plus a five-line status block. Example: "Jazz FM", sep,
	 * sep, "Tune". Artist, album and year stay blank for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			Runnable r = new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_PROGRESS);
					
					String shoutcast = "";
					String artist = "";
					String album = "";
					String year = "";
					
					// StreamInfo.empty() is compared by reference. Passing it, as a URL that
					// already failed does, leaves only the item title.
					if (info != null && info != StreamInfo.empty())
					{
						String sep = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// Status line first (online when status is non-zero), then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
									getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
									getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACKINFO);
					
					isNewBadHtml(item.uri);
				}
			};
			handler.post(r);
		}
	}
	
	/**
	 * Applies the mode to both the local and the service playlist and stores its name under
	 * PLAYLIST_MODE, where getShuffleMode reads it back on the next start. The menu items pass
	 * null, so they change the mode without a toast, while the shuffle indicator passes a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences playlistPrefs = getPlaylistPreferences();
		if (playlistPrefs != null)
		{
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences playlistPrefs = getPlaylistPreferences();
		if (playlistPrefs != null)
		{
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * True only for a non-null URL that differs from the last failed one; null gives false, so no
	 * lookup starts for a missing URL.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean retVal = (html != null) && !html.equals(lastBadHtml);
		
		return retVal;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * The pause button shows only when playing is true and the service's playlist is this one; in
	 * every other case the play button shows. Buttons missing from the layout are looked up again
	 * on each call.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean blinking = playing && isPlayingThisPlaylist();
		
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		
		if (this.playButton != null)
		{
			if (blinking)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null)
		{
			if (blinking)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Asks the user to allow the app to modify system settings. OK opens the system screen for
	 * this package with request code 50, and onActivityResult checks the result and resumes
	 * through setMediaFromPermission. Cancel or back clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI selects which app's toggle the settings screen
							// opens.
							intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
							startActivityForResult(intent, 50);
							break;
						default:
						case Dialog.BUTTON_NEUTRAL:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
			});
	}
	
	/**
	 * Request 50 returns from the write-settings screen. Only if the permission is now present and
	 * both pending fields are still set does the flow continue to the storage permission check;
	 * otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
					{
						setMediaFromPermission(pendingPermissionType, pendingPermissionIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setTimeText(String text)
	{
		if (this.timeView == null)
		{
			this.timeView = (TextView)this.findViewById(R.id.time_current);
		}
		
		if (this.timeView != null)
		{
			this.timeView.setText(text);
		}
	}
	
	/**
	 * 0xffffffff means "take the colour from the theme". It resolves the toolbar theme's text
	 * colour, and if that attribute is missing, themeColor keeps its previous value. The play,
	 * pause and stop icons are tinted and the title and time texts recoloured with themeColor;
	 * toolbarColor becomes the toolbar theme's accent derived from it.
	 */
	private void applyThemeColors(int primaryColor)
	{
		int color = primaryColor;
		if (color == 0xffffffff)
		{
			int primaryToolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (primaryToolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryToolbarTheme));
				
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}
		
		toolbarColor = themeColor;
		
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		
		color = themeColor;
		
		ImageView imageView = null;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(color);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(color);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Runs its checks in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and for ringtones only, a phone radio. It then hands the item, its folder and the
	 * type to SetRingtoneService, whose result comes back as a broadcast to SetRingtoneReceiver.
	 * Each failed check shows a long toast and stops.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}
				
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						// not allowed to set live stream as ringtone
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						
						return;
					}
					
					// Devices with PHONE_TYPE_NONE cannot take a ringtone, but notification and
					// alarm sounds still go through.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						
						// not able to set ringtone on devices without phone service
						
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Marks the row current, then sends the service a play intent carrying the index. startService
	 * keeps the service running beyond the binding. Nothing is sent when the adapter has no item
	 * at that row or the service is not connected, although the playlist's current index is still
	 * changed.
	 */
	private void playTrack(int position)
	{
		
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioListAdapter adapter = null;
		adapter = (AudioListAdapter)recyclerView.getAdapter();
		
		AudioItem newItem = null;
		if (adapter != null)
		{
			newItem = adapter.getItem(position);
		}
		
		if (newItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			// start playing new media
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
			
			startService(intent);
			
			// refreshPlaybackUi fills the title only while trackTitleView is null, so clearing it
			// makes the new track's now-playing text appear.
			trackTitleView = null;
			
			// When not bound yet, the same play intent is used to bind, and the connection
			// callback then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * statusText keeps the shown text for onSaveInstanceState and for the no_track comparisons in
	 * AudioServiceReceiver.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	/**
	 * Builds an empty playlist carrying this station's name, id and modes, hands it to the manager
	 * through setCurrentPlaylist, then sends EXPAND with the resource array ids so the manager
	 * fills and saves it. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio76639_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio76639/radio_playlist_404187_432666_76639";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class's name, the same id onCreate gives the resource-built playlist.
		builder.id = getClass().getName();
		
		Playlist playlist = builder.build();
		Radio76639_PlaylistManager.setCurrentPlaylist(playlist);
		
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76639_track_files);
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76639_track_titles);
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76639_track_descriptions);
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76639_track_types);
		
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76639_playlist.json");
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(i);
		
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use or swaps in the current playlist, then scrolls to the row
	 * stored under "listIndex" by savePlaybackPosition. It restarts the cache sync when the cache
	 * service is bound, then handles pending autoplay. Autoplay starts only if the service is
	 * stopped, or paused on another playlist, so it never interrupts playback already running.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76639);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter)adapter;
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
		
		if (cacheService != null)
		{
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0) {
				
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
				
				// Example: autoPlayTrack is 2 and the service is playing another station. Neither
				// condition holds, so nothing starts, yet autoPlayTrack is still reset to -1
				// below.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
				
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
			}
			
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Inflates the control bar, wires the buttons and the list, restores dialog and menu state
	 * from the bundle, and reads the autoplay extra only on a fresh start. It then picks the
	 * playlist source: a load already running in the manager, a manager load for an expandable
	 * playlist, or a synchronous build from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio76639_activity_title);
		
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own ids, so R.id.play, R.id.pause and R.id.stop
			// can still be found.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View view = controlsStub.inflate();
			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		
		this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		
		this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}
		
		boolean lookupPending = false;
		boolean wasShowingTrackInfo = false;
		
		// restore stuff
		if (savedInstanceState != null)
		{
			// lookupPending is still false here, so only the saved flag counts.
			wasShowingTrackInfo = lookupPending || savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			lookupPending = lookupPending || (pendingItem != null);
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			canRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Skipped on recreation, so turning the device does not start the autoplay track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		boolean hasAllPlaylistDefinitionsBundled = false;
		
		// A load or expansion started by an earlier instance is still running, so no second
		// request is sent. Its broadcast will deliver the playlist, and a running expansion only
		// needs the spinner shown.
		if (Radio76639_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				hasAllPlaylistDefinitionsBundled = Playlist.isExpandable(this, R.array.Radio76639_track_types, R.array.Radio76639_track_files);
				playlistExpandable = hasAllPlaylistDefinitionsBundled;
				
				canRefresh = playlistExpandable;
			}
			
			if (Radio76639_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76639_track_types, R.array.Radio76639_track_files);
			
			if (playlistExpandable)
			{
				canRefresh = true;
				
				// Normally accepts a saved playlist up to one day old (86,400,000 ms). When a
				// track info dialog or lookup is being restored, it passes a max age of 0 instead.
				long expire = (!showingTrackInfo && !lookupPending) ? 1000 * 60 * 60 * 24 : 0;
				
				loadPlaylist(expire);
			}
			else
			{
				// A playlist that cannot be expanded is built straight from the four resource
				// arrays, with no manager round trip, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio76639/radio_playlist_404187_432666_76639";
				builder = builder.fromResources(this, R.array.Radio76639_track_files, R.array.Radio76639_track_titles, R.array.Radio76639_track_descriptions, R.array.Radio76639_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				
				refreshTrackList();
			}
		}
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Starts from the theme colours; onToolbarSwatchReady may recolour later.
		applyThemeColors(0xffffffff);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * A primary colour other than the sentinel becomes the control bar background. The background
	 * colour is passed to applyThemeColors, where the sentinel again means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int backgroundColor)
	{
		if (primaryColor != 0xffffffff)
		{
			controlsBackground = primaryColor;
			
			LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(controlsBackground);
			}
		}
		
		applyThemeColors(backgroundColor);
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a click on a row that is no longer bound, are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Play hands the playlist to the service and resends the current index. Pause and stop send
	 * the service's actions. Previous and next go to the service when it plays this playlist;
	 * otherwise they only move the local cursor and redraw. Shuffle toggles between SEQUENTIAL and
	 * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, index 0 is sent.
				intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing playlist or repeat mode counts as OFF, so the first tap turns on
			// ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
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
	 * The info dialog's inflated view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. OK and back both clear showingTrackInfo.
	 * Cancelling the progress dialog cancels the running lookup and drops pendingItem.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACKINFO:
				
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				
				break;
			case DIALOG_PROGRESS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				dialog = progress;
				
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					});
				
			}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * For the info dialog, fills the title, using track_has_no_title when it is empty, and shows
	 * or hides the heading, divider and text of each section depending on whether its field is
	 * non-empty. For the progress dialog it starts the lookup. Because managed dialogs are
	 * prepared again each time they are shown, a lookup saved with the activity restarts here
	 * after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACKINFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						String title = trackInfoTitle;
						
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						
						titleView.setText(title);
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null)
						{
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null)
						{
							artistDivider.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null)
						{
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null)
						{
							albumDivider.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null)
						{
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null)
						{
							yearDivider.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null)
						{
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// Scrolling is posted so it runs after layout. Example: an offset
								// of 240 saved before rotation is restored to 240, while a fresh
								// lookup has set the offset to 0.
								scrollview.post(new Runnable() {
										@Override
										public final void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			case DIALOG_PROGRESS:
			{
				// With no pending item there is nothing to look up, and the progress dialog is
				// removed through the handler.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Only a stream URL that has not failed before is queried; a known failing
						// one goes straight to a title-only dialog.
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;

							// A stats result goes to showTrackInfo. On error, only the
							// not-stats-page and no-server codes are remembered; other codes leave
							// the URL eligible for another try.
							StreamInfoTask.ResultListener streamInfoHandler = new StreamInfoTask.ResultListener()
								{
									public void onResult(StreamInfo info)
									{
										showTrackInfo(item, info);
									}

									public void onError(String url, int errorCode)
									{
										// Only codes -1 and -3 keep the url in lastBadHtml.
										if (errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE || errorCode == StreamInfoTask.ERROR_NO_SERVER)
										{
											lastBadHtml = url;
										}
									}
								};
							
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						
						// Sets every field directly: the title comes from the item, artist, album
						// and year from the metadata or blank when it is null, and the stream
						// status block is always empty.
						TrackInfoCallback metadataHandler = new TrackInfoCallback()
							{
								public void onTrackInfo(TrackInfo trackInfo)
								{
									// Dialog 3 is removed before dialog 2 is shown. Without
									// track info, artist, album and year are blank.
									removeDialog(DIALOG_PROGRESS);
									trackInfoTask = null;
									trackInfoTitle = item.title;
									trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
									trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
									trackInfoYear = trackInfo != null ? trackInfo.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									pendingItem = null;
									showDialog(DIALOG_TRACKINFO);
								}
							};
						
						// Assets are read through an AssetFileDescriptor. Other URIs go to
						// FileInfoTask as strings.
						if (item.isAsset())
						{
							MetadataLoader metadataLoader = new MetadataLoader(metadataHandler);
							trackInfoTask = metadataLoader;
							try
							{
								String assetPath = item.uri;
								String parentFolder = (playlist != null) ? playlist.folder : null;
								
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; with
								// a null or empty folder, the URI is opened as is.
								if (parentFolder != null && !"".equals(parentFolder))
								{
									assetPath = parentFolder + "/" + assetPath;
								}
								
								AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
								metadataLoader.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException x)
							{
								x.printStackTrace();
								
								// Opening the asset failed, so no task is running. A title-only
								// dialog is posted in its place.
								trackInfoTask = null;
								pendingItem = null;
								
								if (handler != null)
								{
									Runnable r = new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_PROGRESS);
											showTrackInfo(item, null);
										}
									};
									handler.post(r);
								}
							}
						}
						else
						{
							FileInfoTask fileInfoTask = new FileInfoTask(metadataHandler);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						Runnable r = new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_PROGRESS);
								}
							};
						handler.post(r);
					}
				}
				
				break;
			}
		}
	}
	
	/** Called when the activity is being destroyed */
	@Override
	protected void onDestroy()
	{
		// Cancels any lookup and stops the blinker. Service unbinding and receiver removal already
		// happen in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Inflates the radio menu, shows share as an action with its icon or removes it, and keeps
	 * refresh only when canRefresh is set. A spinner requested before the menu existed starts
	 * here. The base class's three-argument overload decides the return value.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean success = false;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept so showRefreshAction and hideRefreshAction can expand and
		// collapse its action view later.
		if (canRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshSpinning)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		success = super.onCreateOptionsMenu(inflater, menu, false);
		
		return success;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}
	
	/**
	 * retVal false passes the item on to the superclass. The shuffle items change the mode here
	 * and are still passed on. The repeat items are passed on only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		
		int i = item.getItemId();
		switch (i)
		{
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			
			// still passed on to the superclass
			retVal = false;
			
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			
			retVal = false;
			
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				retVal = false;
			}
			
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				retVal = false;
			}
			
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				retVal = false;
			}
			
			break;
		case R.id.refresh:
		{
			// The list position is saved before expanding, so refreshTrackList can scroll back to
			// it once PLAYLIST_EXPANDED arrives.
			savePlaybackPosition();
			
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			break;
		}
		// Prefers the service's now-playing text, unless it is the no_track placeholder, plus the
		// current item's shareable URI. Otherwise it describes the local playlist's current item,
		// and otherwise uses the station name.
		case R.id.share:
		{
			String text = "";
			
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						
						text += currentItem.uri;
					}
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeItem(currentItem);
				}
			}
			
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			
			startActivity(shareIntent);
			
			break;
		}
		default:
		{
			retVal = false;
			
			break;
		}
		}
		
		if (!retVal)
		{
			retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
	}
	
	/**
	 * Encodes the action in the group id and the row in the item id, which onContextItemSelected
	 * decodes. Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
	 * Invalid rows get no menu items at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);
				
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// make sure there's actually cellular service, if the user wants to set the ringtone
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The item id is the row and the group id is the action. Groups 1 to 4 and 6 come from
	 * onCreateItemContextMenu; groups 11 to 19 cover download, cancel, delete, play, stop, pause
	 * and restart. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int index = menuItem.getItemId();
		if (index != -1)
		{
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneAllowed)
				{
					// Before the storage permission, the app also needs the system write-settings
					// permission, which canWriteSettings reports as always present below Android
					// M.
					if (canWriteSettings())
					{
						setMediaFromPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				
				handled = true;
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setMediaFromPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				
				handled = true;
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setMediaFromPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				
				handled = true;
				break;
			case 4:
				if (shareAllowed)
				{
					Intent i = null;
					
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String text = describeItem(item);
							// describeItem's text goes through the listening_to format string, and
							// only an empty result falls back to the station name.
							if (text.length() == 0)
							{
								String typeName = getString(R.string.listening_to, StationNames.getName(
									this, stationIndex));
								text = typeName;
							}
							
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							i = intent;
						}
						else
						{
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					
					if (i != null)
					{
						startActivity(i);
					}
				}
				
				handled = true;
				break;
			// Groups 14 and 15 both start the row through playTrack.
			case 14:
			{
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case 15:
			{
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			// Download, then play. A play intent for AudioService carries the row, player type,
			// playlist id, the manager's action prefix, the title, and a PendingIntent that
			// reloads this station's playlist. The play intent is itself wrapped in a
			// PendingIntent, which the cache service fires when the download finishes. If the
			// cache service is not bound, a DOWNLOAD intent delivers the same PendingIntent. Live
			// streams and non-downloadable items are skipped.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Fresh request codes from IdGenerator keep each PendingIntent separate,
						// so one download's play request does not replace another that differs
						// only in extras.
						int requestCode = IdGenerator.next();
						
						Playlist currentPlaylist = playlist;
						String trackTitle = item.title;
						
						Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76639_PlaylistManager.getActionPrefix());
						
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
						}
						
						Intent lpi = Radio76639_PlaylistManager.createLoadIntent(this, "Radio76639_playlist.json");
						PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), lpi, 0);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
						
						PendingIntent actionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (actionIntent == null)
						{
							String message = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							return true;
						}
						
						if (cacheService != null)
						{
							cacheService.download(item.uri, false, true, actionIntent);
						}
						else
						{
							Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
							
							// let the service handle starting the audio player
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", actionIntent);
							
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				
				handled = true;
				break;
			}
			// Cancelling needs the bound cache service; unlike the download actions, there is no
			// intent fallback.
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				
				handled = true;
				break;
			}
			// Queues a download without autoplay, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					
					if (item != null)
					{
						if (item.isDownloadable() && !item.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.enqueueDownload(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				
				handled = true;
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				
				handled = true;
				break;
			}
			// Stop acts only when the row is the current track of the playlist the service is
			// playing; any other row is ignored but still reported as handled.
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThisTrack = false;
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
					
					if (playingThisPlaylist)
					{
						playingThisTrack = playlist.isCurrentIndex(index);
						if (playingThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				
				handled = true;
				break;
			}
			// Restart: for the row now playing, the service replays it and the cached progress is
			// reset to 0. For any other row only the progress is reset, which needs the bound
			// cache service. The list is redrawn only when something changed, yet the item always
			// counts as handled.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThisTrack = false;
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
					
					if (playingThisPlaylist && playlist.isCurrentIndex(index))
					{
						playingThisTrack = true;
						
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						
						audioService.replay();
						
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						
						handled = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
							
							handled = true;
						}
					}
					
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				handled = true;
				break;
			}
			// Pause follows the same rule as stop: only the current track of the service's
			// playlist is paused.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThisTrack = false;
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
					
					if (playingThisPlaylist)
					{
						playingThisTrack = playlist.isCurrentIndex(index);
						if (playingThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				
				handled = true;
				break;
			}
			// Opening the progress dialog with pendingItem set makes onPrepareDialog start the
			// matching lookup.
			case 6:
			{
				AudioItem selectedItem = null;
				if (playlist != null)
				{
					selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						
						pendingItem = selectedItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				
				handled = true;
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
			}
		}
		
		if (!handled)
		{
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	/**
	 * Request codes 1, 2 and 3 are the types sent by setMediaFromPermission. A grant applies the
	 * pending row, and a denial does nothing more. The pending fields are cleared for every code,
	 * including those handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * Stores the scroll position, current track and playback state, so refreshTrackList can
	 * restore the scroll.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackPosition();
		
		configChanging = false;
	}
	
	/**
	 * For expandable playlists, asks the manager what happened while stopped. EXPANDED re-runs the
	 * expansion, and SAVED reloads the saved file with a one-day max age (86,400,000 ms). Any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Radio76639_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks the coming onPause as part of a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Saves the lookup in progress, the last failing URL, every info dialog field, the refresh
	 * state and the status text. The dialog's scroll offset is written only while the dialog
	 * shows, so onCreate reads 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View commentScroll = trackInfoView.findViewById(R.id.scrollview);
			if (commentScroll != null)
			{
				trackInfoScrollY = commentScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		
		outState.putBoolean("NeedRefreshAction", canRefresh);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the player type, binds the audio service (unless bound or binding) and the cache
	 * service, and registers the three receivers once. Each receiver is tested for null because
	 * onStop clears them. Finally the controls are refreshed from whatever the service reports.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding)
		{
			// The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
			// service if it is not running.
			serviceBinding = true;
			Intent playerIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service; its connection then syncs the cache states.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			// Playback state, now-playing text, position, track change and error broadcasts from
			// the audio service, all handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Results of the manager's load, save and expand requests; PlaylistManagerReceiver applies
		// them.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters every receiver. It also drops the cached seek bar and
	 * title views, so they are looked up again on the next start, and stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Radio76639_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		
		// With the title view cleared, refreshPlaybackUi sets the now-playing text again after the
		// next onStart.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * False when either the service or the local playlist is missing; otherwise it asks
	 * isSamePlaylist about the service's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean retVal = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return retVal;
	}
	
	/**
	 * Below Android M there is no runtime write-settings permission, so the answer is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Only PHONE_TYPE_NONE counts as no phone service; if the TelephonyManager is unavailable, the
	 * device is treated as having one.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * With the menu item present, its action view is expanded at once and the request is cleared.
	 * Without it, the request is recorded, and onCreateOptionsMenu calls this method again once
	 * the item exists.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			
			refreshSpinning = false;
		}
		else
		{
			// start spinning once the menu item exists
			refreshSpinning = true;
		}
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshSpinning = false;
	}
	
	/**
	 * Acts only while the service plays this playlist. It fills the title when the view is not yet
	 * cached, shows the time (position -1 gives "0:00"), restarts the once-a-second polling while
	 * playing, and sets the play and pause buttons.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// start up ui for playback
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int trackPosition = audioService.getCurrentPosition();
				String time = (trackPosition != -1) ? TimeFormatter.format(trackPosition) : "0:00";
				setTimeText(time);
				
				if (audioService.isPlaying() && timeView != null)
				{
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * request starts; the PLAYLIST_SAVED broadcast that follows is ignored.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.action.SAVE", null, this, Radio76639_PlaylistManager.class);
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76639_playlist.json");
		Radio76639_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	/**
	 * Gives a freshly loaded playlist to the service without losing the playing track. When the
	 * service's playlist differs from the playlist field but is the same playlist, the current
	 * index is copied over. That index is relocated in the new list when it is -1 or no longer
	 * points at the service's current item: first by item identity, then by URI. The service's
	 * playback state is copied as well. A service playing a different playlist keeps it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					int playingTrackIndex = servicePlaylist.getCurrentIndex();
					
					// Example: the service's index is -1 while item X plays, and X sits at row 5
					// of the new list, so the new current index becomes 5. When the service's own
					// index still matches its current item, that index is used as is.
					if (playingTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrackIndex), audioService.getCurrentItem()))
					{
						// find the playing track in the new playlist
						AudioItem playingTrack = audioService.getCurrentItem();
						
						if (playingTrack != null)
						{
							playingTrackIndex = newPlaylist.indexOf(playingTrack);
							if (playingTrackIndex == -1)
							{
								playingTrackIndex = newPlaylist.indexOfUri(playingTrack.uri);
							}
						}
						else
						{
							playingTrackIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(playingTrackIndex))
					{
						newPlaylist.setCurrentIndex(playingTrackIndex);
					}
				}
				
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// A service with no playlist skips the reconciliation above and simply receives the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * One preference file, read by getShuffleMode and written by setShuffleMode and setRepeatMode.
	 */
	private SharedPreferences getPlaylistPreferences()
	{
		SharedPreferences preferences = null;
		
		preferences = getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
		
		return preferences;
	}
	
	/**
	 * The stored name wins. Without one, the mode comes from the local playlist, then from the
	 * service, then SEQUENTIAL. valueOf throws if the stored name matches no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is saved as 0.
			int viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (viewPosition == -1)
			{
				viewPosition = 0;
			}
			
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", viewPosition);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Reconciles each row's cache entry on a background thread. A cached flag is cleared when its
	 * file is gone, a DOWNLOADED entry is confirmed or reset to NONE, and queued downloads are
	 * resumed when downloads are allowed. Stale PLAYING or STREAMING states become STOPPED, and
	 * the current track gets the service's state. The Boolean result tells onPostExecute whether
	 * to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by whoever starts the task; the background work reads the owner's playlist and
		 * services directly.
		 */
		Radio76639 owner;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] nothing)
		{
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean change = false;
			
			if (playlist != null && owner.cacheService != null)
			{
				boolean allowedToCacheOver3G = NetworkState.isDownloadAllowed();
				
				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					// When another playlist is playing, AudioItem.empty() stands in for the
					// current item, so no row here matches it.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = playlist.size();
					
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							
							boolean isCurrentTrack = item.isSameAs(currentItem);
							
							CacheItem cacheItem = null;
							
							if (owner.cacheService.contains(uri))
							{
								cacheItem = owner.cacheService.getItem(uri);
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// A cached entry whose file has disappeared loses its cached flag.
								if (cacheItem.cached)
								{
									boolean stillExists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!stillExists)
									{
										owner.cacheService.setItemFlag(uri, false);
										change = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry without the cached flag gets the flag
									// back if its file exists, or is reset to NONE; either way the
									// row counts as changed.
									boolean stillExists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (stillExists)
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									change = true;
								}
								
								cacheState = cacheItem.state;
								
								// Queued downloads are resumed only for downloadable, non-stream
								// items, and only when NetworkState allows downloading.
								if (allowedToCacheOver3G && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.enqueueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playingThisPlaylist || !isCurrentTrack)
									{
										// this track is not playing here now
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										change = true;
									}
								}
							}
							
							// The row the service is playing takes STREAMING or PLAYING, or PAUSED
							// when paused; a stopped service changes nothing here.
							if (playingThisPlaylist && isCurrentTrack)
							{
								boolean isPlaying = audioService.isPlaying();
								
								if (isPlaying)
								{
									if (audioService.isStreaming())
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									change = true;
								}
								else if (audioService.isPaused())
								{
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									change = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run; playback states are
					// left unchanged.
					int trackCount = playlist.size();
					
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							
							CacheItem cacheItem = null;
							
							if (owner.cacheService.contains(uri))
							{
								cacheItem = owner.cacheService.getItem(uri);
								CacheItem.CacheState originalCacheState = cacheItem.state;
								
								if (cacheItem.cached)
								{
									boolean stillExists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									
									if (!stillExists)
									{
										owner.cacheService.setItemFlag(uri, false);
										change = true;
									}
								}
								else if (originalCacheState == CacheItem.CacheState.DOWNLOADED)
								{
									boolean stillExists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									
									if (stillExists)
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									change = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(change);
		}
		
		/**
		 * Redraws only when the task was not cancelled and some entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean status = (Boolean)result;
			boolean changed = status.booleanValue();
			
			if (!isCancelled() && changed)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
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
	 * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED drives the
	 * controls: Stopped resets seek and time, stops blinking and clears the title; Preparing shows
	 * the now-playing text with the pause button; Paused starts blinking; Playing refreshes
	 * everything. The list is redrawn after every state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state) {
					
					case Stopped:
						
						if (seekBar == null)
						{
							seekBar = (SeekBar) Radio76639.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							if (timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						
						// The title is cleared only when it is not already the no_track text, so
						// that placeholder stays visible.
						String noTrack = Radio76639.this.getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack))
						{
							setTrackTitle("");
						}
						
						break;
					case Preparing:
						{
							if (audioService != null)
							{
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							
							updatePlayPauseButtons(true);
							
							if (blinker != null)
							{
								if (timeView != null)
								{
									blinker.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
							
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							setTimeText("0:00");
						}
						
						break;
					case Paused:
						
						updatePlayPauseButtons(false);
						
						if (blinker != null)
						{
							blinker.start();
						}
						
						break;
					case Playing:
					{
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						
						if (blinker != null)
						{
							if (timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						
						break;
					}
					default:
						
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar, the position is still shown as text.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					if (seekBar != null)
					{
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					}
				}
				else
				{
					final int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track. While stopped, an incoming non-empty
				// text is blanked unless the current title is already no_track.
				final String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				String text;
				
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					text = nowPlayingText;
					
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						String noTrack = Radio76639.this.getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack))
						{
							text = "";
						}
					}
				}
				else
				{
					text = Radio76639.this.getString(R.string.no_track);
				}
				
				setTrackTitle(text);
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the track title.
				final String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Both ringtone outcomes are matched, but neither changes the UI.
	 */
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
	 * LOADED and EXPANDED replace the playlist field with the manager's current playlist. They
	 * keep the old repeat mode and the stored shuffle mode, sync the service, redraw the list, and
	 * hand the playlist to the service when nativilize is set. LOADED also saves and refreshes the
	 * controls, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding from
	 * resources. Of the errors, only an expansion error acts, by stopping the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean nativilize = false;
			
			if ("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one; a service with no playlist also qualifies.
				nativilize = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio76639.this.playlist));
				
				Playlist.RepeatMode repeatMode = (Radio76639.this.playlist != null) ? Radio76639.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio76639.this.getShuffleMode();
				
				Playlist playlist = Radio76639_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio76639.this.playlist = playlist;
					Radio76639.this.playlist.repeatMode = repeatMode;
					Radio76639.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Radio76639.this.playlist);
					
					refreshTrackList();
					
					// Writes the freshly loaded playlist back through the manager, with the repeat
					// and shuffle modes just applied.
					savePlaylist();
					
					if (nativilize)
					{
						audioService.setPlaylist(Radio76639.this.playlist);
						audioService.playerType = 3;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null)
					{
						if (Radio76639.this.isPlayingThisPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				nativilize = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio76639.this.playlist));
				
				Playlist.RepeatMode repeatMode = (Radio76639.this.playlist != null) ? Radio76639.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio76639.this.getShuffleMode();
				
				Playlist playlist = Radio76639_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio76639.this.playlist = playlist;
					Radio76639.this.playlist.repeatMode = repeatMode;
					Radio76639.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Radio76639.this.playlist);
					
					refreshTrackList();
					
					if (nativilize)
					{
						audioService.setPlaylist(Radio76639.this.playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshAction();
			}
			else if ("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// playlist was saved
			}
			else if ("com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on a status name that matches no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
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
}
