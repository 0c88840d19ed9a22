/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoadingOrExpanding-style helpers can read progress from other components without holding the
 * service. A successful load or expansion replaces the static currentPlaylist that callers read
 * through getCurrentPlaylist, and an expansion can go straight on to a save. A CANCEL intent is
 * caught in onStartCommand on the main thread, before it joins the queue, so it can stop the
 * loader or expander that is already working.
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

public class Radio165049_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service and by callers of the static accessors; replaced on
     * each successful load or expansion, and read as the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Latest status of this instance, mirrored to preferences by setStatus; volatile because
     * onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Written by onStartCommand on the main thread and read by the worker. It is never reset, so
     * once set, every later LOAD or EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Loader of the current load or save, kept in a field so that a cancel or onDestroy on the
     * main thread can mark it CANCELLED while it works.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    /**
     * Expander of the current EXPAND, kept so it can be cancelled. It stays set afterwards, so its
     * cancelled state also feeds the cancel check of a later LOAD on this instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Every broadcast goes through this, so receivers must be registered with
     * LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio165049_PlaylistManager()
    {
        // The IntentService uses this name for its worker thread.
        super( "Radio165049_PlaylistManager" );
    }
    
    /**
     * Only builds the intent; the caller still has to start it, for example with
     * context.startService.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Radio165049_PlaylistManager.class );
        intent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename );
        intent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L ); // 0 disables the age check
        return intent;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the status last committed by setStatus from the same preferences file, or UNKNOWN when
     * nothing has been stored yet. setStatus stores enum names, which valueOf needs; any other
     * text makes it throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager", Context.MODE_PRIVATE );
        
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        
        return status;
    }
    
    /**
     * The action constants below are built from this prefix when the class is initialised, so
     * ACTION_LOAD ends in "PlaylistManager.action.LOAD".
     */
    public static String getPrefix()
    {
        return "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager" + ".";
    }
    
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted status, so they report whatever setStatus last committed,
     * not the state of a live service instance.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * An EXPAND can go on to save, so EXPANDING is reported here as well as SAVING.
     */
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Service onCreate runs before any intent reaches onHandleIntent, so every broadcast path
        // can use this without a null check.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }
    
    @Override
    public void onDestroy()
    {
        // don't cancel the playlist file while saving
        if ( this.status != PlaylistStatus.SAVING )
        {
            // cancel the playlist file if it is busy
            if ( playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) )
            {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        // cancel expansion if expanding
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time in arrival order, so a LOAD, an
     * EXPAND and a SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                // Set before validation so that the status helpers see LOADING for the whole
                // request, including the empty-name error path.
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME" );
                // default maximum age is one day
                final long maxAge = intent.getLongExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L );
                
                // A missing or empty name fails at once with ERROR_LOADING; when it was null, the
                // error broadcast carries no filename.
                if ( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                
                // Returns null for a read that is missing, stale, failed, cancelled or throws;
                // loadPlaylist has already set the matching status for every case except a cancel.
                Playlist playlist = loadPlaylist( filename, maxAge );
                
                // Checked after the read, so a cancel that arrives mid-load discards even a
                // playlist that was read successfully. The expander term also picks up a cancelled
                // expansion left over on this instance.
                if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                
                if ( playlist != null )
                {
                    if ( playlist != null )
                    {
                        // broadcast load success
                        Intent broadcast = new Intent();
                        broadcast.setAction( "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // Replaced only after the cancel check has passed, so a cancelled load
                        // leaves the previous playlist current.
                        currentPlaylist = playlist;
                        broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename );
                        broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        broadcastManager.sendBroadcast( broadcast );
                    }
                }
                else
                {
                    // broadcast load failure
                    Intent broadcast = new Intent();
                    broadcast.setAction( "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell a missing file from a stale or
                    // unreadable one.
                    broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name() );
                    broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename );
                    broadcastManager.sendBroadcast( broadcast );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expands the playlist already held in currentPlaylist; with none loaded, the
                // request ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if ( playlist != null )
                {
                    Playlist newPlaylist = null;
                    
                    final String playlistId = playlist.id;
                    // All four extras must name string-array resources. An absent extra yields 0,
                    // and getStringArray throws Resources.NotFoundException for an id that has no
                    // resource.
                    final int filesId = intent.getIntExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesId = intent.getIntExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsId = intent.getIntExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int trackTypesId = intent.getIntExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String filename = intent.getStringExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME" );
                    // Saving needs both the flag and a filename. An empty name turns it off here,
                    // and savePlaylist rejects a null one with ERROR_SAVING.
                    final boolean needsSave = !"".equals( filename ) && intent.getBooleanExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    
                    // Only a cancel that arrived before this point skips the expansion; a later
                    // one is seen through expander.isCancelled after expand returns.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        newPlaylist = null;
                        return;
                    }
                    else if ( playlist == null )
                    {
                        playlist = null;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if ( resources != null )
                        {
                            // Seeded with the current id and name so the expanded playlist keeps
                            // them. It is stored in the field before expand runs so that
                            // onStartCommand or onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                            if ( expander != null )
                            {
                                String[] files = resources.getStringArray( filesId );
                                String[] titles = resources.getStringArray( titlesId );
                                String[] descriptions = resources.getStringArray( descriptionsId );
                                String[] trackTypes = resources.getStringArray( trackTypesId );
                                
                                // carry the current playlist's properties over to the expanded one
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.version = playlist.version;
                                playlistExpander.source = playlist.source;
                                playlistExpander.format = playlist.format;
                                playlistExpander.comment = playlist.comment;
                                newPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    
                    // A cancel takes precedence over a finished result: newPlaylist is dropped and
                    // the old playlist stays current.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( newPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        
                        AudioService.onPlaylistExpanded( playlist );
                        
                        if ( newPlaylist != null )
                        {
                            // broadcast expand success
                            Intent broadcast = new Intent();
                            broadcast.setAction( "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // Published before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
                            broadcastManager.sendBroadcast( broadcast );
                        }
                        
                        if ( needsSave )
                        {
                            // Runs on this same worker thread and moves the status on to SAVING
                            // and then to SAVED or ERROR_SAVING, so EXPANDED lasts only until the
                            // save starts.
                            savePlaylist( newPlaylist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );
                
                // Saves whatever currentPlaylist holds when this intent is reached, so a SAVE
                // queued behind an EXPAND writes the expanded playlist.
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME" ) );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Reads filename through a new loader and returns its playlist, or null when the read is
     * cancelled, fails, is stale or throws. Exception outcomes are held in the local status and
     * applied once after the try; the other outcomes set the status directly.
     */
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist playlist = null;
        
        PlaylistStatus status = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if ( playlistFile != null )
        {
            try
            {
                // Taken before the read, so the age runs from the file's timestamp to the start of
                // this load.
                final long now = System.currentTimeMillis();
                playlistFile.load( this, filename );
                if ( playlistFile.isCancelled() || playlistFile.hasFailed() )
                {
                    // A cancelled read returns without changing status; the cancel check in
                    // onHandleIntent then reports it. A failed read is marked ERROR_LOADING.
                    if ( !playlistFile.isCancelled() )
                    {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                    return null;
                }
                
                // don't load stale playlists
                final long age = now - playlistFile.timestamp;
                // With the one-day default, a timestamp 25 hours old gives an age of 90000000,
                // which is above 86400000, so the playlist is STALE. A timestamp in the future
                // gives a negative age and is STALE too. A maxAge of 0 skips the check.
                if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
                {
                    setStatus( PlaylistStatus.STALE );
                    return null;
                }
                
                playlist = playlistFile.getPlaylist( this );
                setStatus( PlaylistStatus.FRESH );
                // AudioService hears of the playlist as soon as the read succeeds, before
                // onHandleIntent publishes it.
                AudioService.onPlaylistLoaded( playlist );
            }
            catch ( FileNotFoundException e )
            {
                // no file
                status = PlaylistStatus.NOT_FOUND;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        
        if ( status != null )
        {
            setStatus( status );
        }
        
        return playlist;
    }
    
    /**
     * Writes playlist to filename through a loader that wraps it. The outcome is either SAVED with
     * a PLAYLIST_SAVED broadcast or ERROR_SAVING with an error broadcast; a null playlist or a
     * null or empty name fails before any file work.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        
        // Set here as well because EXPAND calls this method directly after EXPANDED; onDestroy
        // checks for SAVING to leave this loader running.
        setStatus( PlaylistStatus.SAVING );
        
        // Replaces the field so that a cancel from onStartCommand can still reach the save.
        playlistFile = new Playlist.PlaylistLoader( playlist );
        if ( playlistFile == null )
        {
            return;
        }
        
        try
        {
            playlistFile.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            
            // broadcast save success
            Intent broadcast = new Intent();
            broadcast.setAction( "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename );
            broadcastManager.sendBroadcast( broadcast );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
    
    /**
     * Updates the field and persists the enum name under STATUS. commit writes synchronously, so a
     * getStatus call right afterwards sees the new value; the cost is disk work on the calling
     * thread.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences( "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager", Context.MODE_PRIVATE );
        
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", newStatus.name() );
                editor.commit();
            }
        }
    }
    
    /**
     * Sends ERROR with the current status, so callers must set the specific status first. Filename
     * and id are added only when non-null: load and save errors pass a filename, and expand errors
     * pass an id or nothing.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.dorvavia.Disco.Radio.Radio165049.PlaylistManager.broadcast.ERROR" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name() );
        
        if ( filename != null )
        {
            broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename );
        }
        
        if ( playlistId != null )
        {
            broadcast.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        
        broadcastManager.sendBroadcast( broadcast );
    }
    
    /**
     * Runs on the main thread for each start request before IntentService queues it, which lets a
     * CANCEL reach the loader and expander while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;
            
            if ( playlistFile != null )
            {
                // Marked CANCELLED even during a save, unlike in onDestroy.
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if ( expander != null )
            {
                expander.cancel();
            }
            
            // Stops the service, after which onDestroy also cancels any busy work. The CANCEL
            // intent is still passed to super, so it is queued and later handled as a no-op.
            stopSelf();
        }
        
        return super.onStartCommand( intent, flags, startId );
    }
    
}
