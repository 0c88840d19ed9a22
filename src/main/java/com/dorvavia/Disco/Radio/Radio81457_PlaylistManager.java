/*
 * Runs playlist work on the single background worker of an IntentService: LOAD reads a playlist
 * file and can reject it by age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Requests are handled one
 * at a time in onHandleIntent, while CANCEL takes effect at once in onStartCommand by setting
 * cancelRequested and cancelling the live loader or expander. Results go into the static
 * sharedPlaylist, which EXPAND and SAVE read as their input, so something must be loaded, expanded
 * or set before they can succeed. Each step records its state through setStatus in a private
 * SharedPreferences file that the static helpers read back, and outcomes go out as local
 * broadcasts.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for loading/expanding/saving playlists.
 */
public class Radio81457_PlaylistManager
extends IntentService
{
    /* Status and Entities for handling background loading, expanding, and saving */
    private static Playlist sharedPlaylist;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * by onStartCommand and onDestroy, hence volatile. loader serves both loading and saving, so
     * it holds whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, before any intent is handled; every result of this service is sent through
     * it as an in-process local broadcast.
     */
    private LocalBroadcastManager broadcaster;

    public Radio81457_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio81457_PlaylistManager");
    }

    /*
     * For loading from a context.
     */
    static Intent createLoadIntent( Context context, String fileName )
    {
        // Explicit intent that targets this service with the LOAD action.
        Intent it = new Intent( Actions.LOAD, null, context, Radio81457_PlaylistManager.class );
        /* Set extras */
        it.putExtra( Extras.FILENAME, fileName );
        // A maximum age of 0 turns the age check in loadPlaylist off, because that check only runs
        // when maxAge > 0; without this extra, onHandleIntent would default to one day.
        it.putExtra( Extras.MAX_AGE_MILLISECS, 0L );

        return it;
    }

    /**
     * Actually load a playlist from the specified file, checking if the file modification timestamp is within the maximum age.
     * Expected to be run in a background thread.
     * @param requestedFilename cannot be null or empty.
     * @param maxAge if the file being loaded has a file modification timestamp more than maxAge milliseconds ago, then return null.
     * @return the playlist that was loaded or null (File not found is a special case)
     */
    private Playlist loadPlaylist( String requestedFilename, long maxAge )
    {
        // Stays null until every check passes, so each early return hands back null.
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local so that onStartCommand or onDestroy can mark it
        // CANCELLED while load is still running.
        loader = new Playlist.PlaylistLoader();
        if ( loader == null )
        {
            return loadedPlaylist;
        }
        try
        {
            // Reference time for checking the age of the file.
            final long startMillisecs = System.currentTimeMillis();
            // startMillisecs is taken before this call, so the time spent loading does not add to
            // the file's age.
            loader.load( this, requestedFilename );
            if ( loader.hasFailed() )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
            // A cancelled load returns null with status still LOADING, and onHandleIntent then
            // sees loader.isCancelled() and sets CANCELLED_LOADING. A failed load returns null as
            // ERROR_LOADING, which the caller reports as NOT_LOADED.
            if ( loader.isCancelled() || loader.hasFailed() )
            {
                return loadedPlaylist;
            }
            if ( maxAge > 0L )
            {
                // Example: maxAge is one day (86,400,000 ms) and loader.timestamp lies 90,000,000
                // ms before startMillisecs, so ageMillis is 90,000,000, which exceeds maxAge and
                // gives STALE. A negative age, meaning a timestamp later than the start, is
                // treated as STALE too.
                final long ageMillis = startMillisecs - loader.timestamp;
                if ( ( ageMillis < 0L ) || ( ageMillis > maxAge ) )
                {
                    setStatus( PlaylistStatus.STALE );
                    return loadedPlaylist;
                }
            }
            loadedPlaylist = loader.getPlaylist( this );
            // AudioService hears of the playlist here on the worker thread, before onHandleIntent
            // stores it in sharedPlaylist and broadcasts LOADED.
            setStatus( PlaylistStatus.FRESH );
            /* Let the audio service know about the loaded playlist */
            AudioService.onPlaylistLoaded( loadedPlaylist );
        }
        catch ( FileNotFoundException e )
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND instead of ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return loadedPlaylist;
    }

    /**
     * Reads the value last committed by setStatus from the same preferences file, so callers need
     * only a context and not a service instance. It returns UNKNOWN when nothing has been stored
     * yet. Stored strings come from name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus( ContextWrapper cw )
    {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences( "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager", Context.MODE_PRIVATE );
        if ( ( sp != null ) && sp.contains( PreferenceKeys.STATUS ) )
        {
            returnedStatus =
                    PlaylistStatus.valueOf( sp.getString( PreferenceKeys.STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return returnedStatus;
    }

    /**
     * Every Actions and Broadcast constant begins with this prefix; the Extras keys do not.
     */
    public static String getActionPrefix()
    {
        return "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.";
    }

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand
     * and is ignored once it reaches onHandleIntent.
     */
    static class Actions
    {
        static final String LOAD = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.action.LOAD";
        static final String EXPAND = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.action.EXPAND";
        static final String SAVE = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.action.SAVE";
        static final String CANCEL = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.action.CANCEL";
    }

    /**
     * FILENAME is read from requests and echoed on broadcasts, PLAYLIST_ID and STATUS appear only
     * on broadcasts, and the rest are read only from LOAD or EXPAND requests.
     */
    static class Extras
    {
        static final String FILENAME= "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
        static final String SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
    }

    /**
     * LOADED, EXPANDED and SAVED report success, NOT_LOADED carries the reason a load gave no
     * playlist, and ERROR comes from broadcastError for cancellations and failures.
     */
    static class Broadcast
    {
        static final String LOADED = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String NOT_LOADED = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String EXPANDED = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String SAVED = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ERROR = "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager.broadcast.ERROR";
    }

    static class PreferenceKeys
    {
        static final String STATUS = "STATUS";
    }

    /**
     * Returns the results from whatever had been loaded/expanded/saved last, depending on what was requested
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlistToSet )
    {
        // Replaces the input that the next EXPAND or SAVE will use.
        sharedPlaylist = playlistToSet;
    }

    static boolean isExpanding( ContextWrapper cw )
    {
        return ( readStatus( cw ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper cw )
    {
        // The persisted status is read once, so both comparisons test the same value.
        PlaylistStatus capturedStatus = readStatus( cw );
        return ( capturedStatus == PlaylistStatus.LOADING ) || ( capturedStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus capturedStatus = readStatus( cw );
        return ( capturedStatus == PlaylistStatus.SAVING ) || ( capturedStatus == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // savePlaylist also assigns loader, so the SAVING check keeps a save in progress from
        // being cancelled when the service is destroyed; only a load that is pending or running
        // gets marked CANCELLED.
        if ( ( status != PlaylistStatus.SAVING )
                && ( loader != null ) && ( loader.isPending() || loader.isRunning() ) )	// Don't abort if saving or already finished while loading.
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) )	// Don't abort if already finished while expanding.
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the worker thread, one intent at a time, in arrival order.
            final String action = intent.getAction();
            if ( Actions.LOAD.equals( action ) )
            {
                /* Accept requests for loading. */
                setStatus( PlaylistStatus.LOADING );
                /* Extract filename */
                final String filenameToLoad = intent.getStringExtra( Extras.FILENAME );
                /* Extract maximum age (acceptable timestamp*/
                long maxAge = intent.getLongExtra( Extras.MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis( 1 ) );

                // The one-day default applies only when the extra is absent; createLoadIntent sets
                // 0. A null or empty filename skips loading and goes to the ERROR_LOADING branch.
                if(  filenameToLoad != null && !"".equals( filenameToLoad ) )
                {
                    Playlist playlistLoaded = loadPlaylist( filenameToLoad, maxAge );    // Can be null
                    // A cancel can arrive from onStartCommand while loadPlaylist runs. Any of the
                    // three cancel signals suppresses both LOADED and NOT_LOADED, and an ERROR
                    // broadcast with CANCELLED_LOADING is sent instead.
                    if ( !cancelRequested && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) )
                    {
                        if ( playlistLoaded != null )
                        {
                            /* Notify observer if loaded successfully */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Broadcast.LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // gets this playlist.
                            sharedPlaylist = playlistLoaded;
                            broadcastIntent.putExtra( Extras.FILENAME, filenameToLoad );
                            broadcastIntent.putExtra( Extras.PLAYLIST_ID, playlistLoaded.id );
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            /* Notify observer with the status explaining why it was not loaded */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Broadcast.NOT_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra( Extras.STATUS, status.name() );
                            broadcastIntent.putExtra( Extras.FILENAME, filenameToLoad );
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filenameToLoad, null );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filenameToLoad, null );
                }
            }
            else if ( Actions.EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                // Taken once, so the expansion and the id in any error refer to the same playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist playlistToExpand = sharedPlaylist;
                if ( playlistToExpand != null )
                {
                    final String sourcePlaylistID = playlistToExpand.id;
                    final int albumFilesArrayID = intent.getIntExtra( Extras.FILES_RES_ID, 0 );
                    final int albumTitlesArrayID = intent.getIntExtra( Extras.TITLES_RES_ID, 0 );
                    final int albumDescriptionsArrayID = intent.getIntExtra( Extras.DESCRIPTIONS_RES_ID, 0 );
                    final int albumTypesArrayID = intent.getIntExtra( Extras.TRACK_TYPES_RES_ID, 0 );
                    final String savedPlaylistFilename = intent.getStringExtra( Extras.FILENAME );
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // set, savePlaylist still runs and ends with ERROR_SAVING.
                    final boolean isSaveAfterCompleting =	!"".equals( savedPlaylistFilename )
                            && intent.getBooleanExtra( Extras.SAVE_AFTER_EXPANDING, false );
                    // Stays null unless the expansion succeeds.
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if ( cancelRequested )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistToExpand.id );
                        return;
                    }
                    else if ( playlistToExpand != null )
                    {
                        Resources reslvr = getResources();
                        if ( reslvr != null )
                        {
                            // Kept in the field so that CANCEL or onDestroy can cancel it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.name );
                            if ( expander != null )
                            {
                                final String[] rawTrackURLs = reslvr.getStringArray( albumFilesArrayID );
                                final String[] rawTrackTitles = reslvr.getStringArray( albumTitlesArrayID );
                                final String[] rawTrackDescriptions = reslvr.getStringArray( albumDescriptionsArrayID );
                                final String[] rawTrackTypes = reslvr.getStringArray( albumTypesArrayID );
                                /* Just carry over these values from the original...*/
                                expander.version = playlistToExpand.version;
                                expander.source = playlistToExpand.source;
                                expander.format = playlistToExpand.format;
                                expander.comment = playlistToExpand.comment;
                                // sharedPlaylist is not touched here; it is replaced only on the
                                // success path below.
                                expandedPlaylist = expander.expand( rawTrackURLs, rawTrackTitles, rawTrackDescriptions, rawTrackTypes ).build();
                            }
                        }
                    }
                    // Cancellation is tested before success, so an expansion cancelled after
                    // build() still reports CANCELLED_EXPANDING and leaves sharedPlaylist
                    // unchanged. If no expander was created in this request, the field still holds
                    // the one from an earlier EXPAND.
                    if ( ( expander != null ) && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, sourcePlaylistID );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        /* Notify the Audio Service */
                        AudioService.onPlaylistExpanded( playlistToExpand );
                        /* Notify observer if loaded successfully */
                        if ( expandedPlaylist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Broadcast.EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Assigned before sending, as in LOAD.
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra( Extras.PLAYLIST_ID, expandedPlaylist.id );
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inline on the same worker, so the final status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if ( isSaveAfterCompleting )
                        {
                            savePlaylist( expandedPlaylist, savedPlaylistFilename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, sourcePlaylistID );
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( Actions.SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );
                // SAVE writes whatever sharedPlaylist holds now: the last playlist that was
                // loaded, expanded or set.
                final Playlist playlistToSave = sharedPlaylist;
                final String filenameToSave = intent.getStringExtra( Extras.FILENAME );
                savePlaylist( playlistToSave, filenameToSave );
            }
            else if ( Actions.CANCEL.equals( action ) )
            {
                // No action necessary.
                // Cancel requests are mainly handled by onStartCommand and onDestroy.
            }
        }
    }

    private void savePlaylist( Playlist playlistToSave, String filenameToSave )
    {
        // Stays false when the playlist is null, when the filename is null or empty, or when save
        // throws an IOException; each of these ends in ERROR_SAVING.
        boolean isSaved = false;
        /* Save if requested non-null parameters. */
        if ( playlistToSave != null )
        {
            if ( ( filenameToSave != null ) && !( "".equals( filenameToSave ) ) )
            {
                setStatus( PlaylistStatus.SAVING );
                // The playlist is wrapped in a loader in order to write it. Keeping it in the
                // field, with status SAVING, is what makes onDestroy leave it alone.
                loader = new Playlist.PlaylistLoader( playlistToSave );
                if ( loader != null )
                {
                    try
                    {
                        loader.save( this, filenameToSave );
                        isSaved = true;
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if ( isSaved )
        {
            setStatus( PlaylistStatus.SAVED );

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( Broadcast.SAVED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( Extras.FILENAME, filenameToSave );
            broadcaster.sendBroadcast(broadcastIntent);
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filenameToSave, null );
        }
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
        // The field feeds broadcasts and onDestroy. commit() writes synchronously, so readStatus
        // sees the new value as soon as this returns.
        status = playlistStatus;
        SharedPreferences sp = getSharedPreferences( "com.dorvavia.Disco.Radio.Radio81457.PlaylistManager", Context.MODE_PRIVATE );
        if ( sp != null )
        {
            SharedPreferences.Editor ed = sp.edit();
            if ( ed != null )
            {
                ed.putString( PreferenceKeys.STATUS, playlistStatus.name() );
                ed.commit();
            }
        }
    }

    /**
     * Notifies the observer with a message containing nullable parameters for the filename and playlist identifier.
     * @param filename can be null.
     */
    private void broadcastError( String filename, String playlistID )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( Broadcast.ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Reports the field's current value, so every caller sets the status before calling here.
        broadcastIntent.putExtra( Extras.STATUS, status.name() );
        if ( filename != null )
        {
            broadcastIntent.putExtra( Extras.FILENAME, filename );
        }
        if ( playlistID != null )
        {
            broadcastIntent.putExtra( Extras.PLAYLIST_ID, playlistID );
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so CANCEL acts here instead of waiting in the queue behind the running request.
        if ( ( intent != null ) && Actions.CANCEL.equals( intent.getAction() ) )
        {
            // Stop immediately if loading, even if not yet fully loaded.
            // See onDestroy()
            cancelRequested = true;
            if ( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if ( expander != null )
            {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels a pending or running load again unless
            // the status is SAVING.
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand( intent, flags, startId );
    }
}
