/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Progress is kept in a PlaylistStatus field and also in private SharedPreferences under "STATUS",
 * so other components can poll it through readStatus and the is* helpers. The working playlist
 * lives in a static field: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it, so
 * either of those needs a prior LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on
 * the main thread, which sets flags that the worker checks after loading or expanding.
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

public class Radio76627_PlaylistManager extends IntentService {
	
   private LocalBroadcastManager broadcaster;
   /**
    * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
    * nothing here clears it, so it stays set for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Replaced by each load and each save, and read from the main thread by onStartCommand and
    * onDestroy so they can mark it cancelled.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Created for each EXPAND request and kept in a field so that CANCEL or onDestroy can reach the
    * expansion while it runs.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast report its name.
    */
   private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
   private static Playlist currentPlaylist;

   public Radio76627_PlaylistManager() {
      super("Radio76627_PlaylistManager");
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster=LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // While saving, the loader field holds the save loader, so it is left alone; the expander is
      // cancelled whenever it is pending or running.
      if (status!=PlaylistStatus.SAVING) {
    	  boolean clearLoader=false;
    	  if (loader!=null) {
    		  if (loader.isRunning()) clearLoader=true;
    		  else if (loader.isPending()==true) clearLoader=true;
    		  if (clearLoader==true)
    			  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	  }
      }
      if (expander!=null) {
    	  if ((expander.isPending()==true) || (expander.isRunning()==true))
    		  expander.cancel();
      }
      super.onDestroy();
   }
      
   public static String getActionPrefix() {
	   return "com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.";
   }
   
   static PlaylistStatus readStatus(ContextWrapper c) {
	   PlaylistStatus status=PlaylistStatus.UNKNOWN;
	   String prefsName="com.dorvavia.Disco.Radio.Radio76627.PlaylistManager";
	   SharedPreferences prefs=c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	   if (prefs!=null) {
		   String key="STATUS";
		   // Without a stored key the result is UNKNOWN; in this class only setStatus writes the
		   // key, and it stores enum names, so valueOf finds a constant.
		   if (prefs.contains(key)) 
			   status=PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
	   }
	   return status;
   }
   
   static void setCurrentPlaylist(Playlist currentPlaylist) {
	   Radio76627_PlaylistManager.currentPlaylist = currentPlaylist;
   }
   
   static Playlist getCurrentPlaylist() {
	   return currentPlaylist;
   }
   
   static boolean isLoading(ContextWrapper c) {
       PlaylistStatus status=readStatus(c);
       // EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
       // be followed by a save when SAVE_AFTER_EXPANDING is set.
       if ((status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING))
    	   return true;
       return false;
     } // isLoading

   static boolean isSaving(ContextWrapper c) {
       PlaylistStatus status=readStatus(c);
       if ((status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING))
    	   return true;
       return false;
     } // isSaving
     
   static boolean isExpanding(ContextWrapper c) {
       PlaylistStatus status=readStatus(c);
       if (status==PlaylistStatus.EXPANDING)
    	   return true;
       return false;
     } // isExpanding
   
   private void setStatus(PlaylistStatus newStatus) {
	   status=newStatus;
	   String prefsName="com.dorvavia.Disco.Radio.Radio76627.PlaylistManager";
	   SharedPreferences prefs=this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	   if (prefs!=null) {
		   SharedPreferences.Editor e=prefs.edit();
		   if (e!=null) {
			   String key="STATUS";
			   String prefValue=newStatus.name();
			   e.putString(key, prefValue);
			   // commit writes synchronously, which is acceptable because setStatus is only called
			   // from the worker-thread paths under onHandleIntent.
			   e.commit();
		   }
	   } // if (prefs!=null) 
   }
   
   static Intent createLoadIntent(Context context, String filename) {
	   Intent intent=new Intent(getActionPrefix()+"action.LOAD", null, context, Radio76627_PlaylistManager.class);
	   intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
	   // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
	   // extra gets the 24-hour default in onHandleIntent instead.
	   intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	   return intent;
   }
   
   
   /**
    * Returns null on cancel, loader failure, stale data, missing file or IO error. Cancel leaves
    * status as the caller set it; failure sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
       Playlist playlist=null;
	   loader=new Playlist.PlaylistLoader();
	   if (loader!=null) {
           try {
        	   long now=System.currentTimeMillis();
        	   loader.load(this, filename);
              if (loader.hasFailed()==true) setStatus(PlaylistStatus.ERROR_LOADING);
              if ((loader.isCancelled()==true) || (loader.hasFailed()==true)) return null;
              // Example: with now at 100,000,000 and a timestamp of 20,000,000, the age is
              // 80,000,000 ms, which is within the default 86,400,000; a timestamp later than now
              // gives a negative age and is treated as stale.
              long ageMillis=now-loader.timestamp;
              if (maxAgeMillis>0L)
            	  if ((ageMillis<0L) || (ageMillis>maxAgeMillis)) {
            		  setStatus(PlaylistStatus.STALE);
            		  return null;
            	  }
      		  // The playlist is only returned here; onHandleIntent is what stores it in
      		  // currentPlaylist.
      		  playlist=loader.getPlaylist(this); 
      		  setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
           } catch (FileNotFoundException e) {
        	  setStatus(PlaylistStatus.NOT_FOUND);
           } catch (IOException e) {
        	  e.printStackTrace();
         	  setStatus(PlaylistStatus.ERROR_LOADING);
	       } // catch			
       } // if (loader!=null) 
	   return playlist;
   } // loadPlaylist
   
   
   private void savePlaylist(Playlist playlist, String filename) {
	   // A null playlist, a null filename or an empty filename goes straight to the ERROR_SAVING
	   // path at the end.
	   if ((playlist!=null) && (filename!=null) && ("".equals(filename)==false)) {
		   setStatus(PlaylistStatus.SAVING);
		   // Reuses the shared loader field, which is why onDestroy leaves the loader alone while
		   // the status is SAVING.
		   loader=new Playlist.PlaylistLoader(playlist);
		   if (loader==null) return;
		   try {
			   loader.save(this, filename);
			   setStatus(PlaylistStatus.SAVED);
               Intent broadcastIntent=new Intent();
               broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(broadcastIntent);
               // Success returns here; the error status and broadcast below are reached on invalid
               // arguments or an IOException.
               return;
		   } catch (IOException e) {
			   e.printStackTrace();
		   }
	   }
	   setStatus(PlaylistStatus.ERROR_SAVING);
       broadcastError(filename, null);
   }
   
   
   /**
    * Receivers tell failure kinds apart by the STATUS extra, which carries the field's current
    * value, so setStatus must run before this call; the filename and id extras are added only when
    * non-null.
    */
   private void broadcastError(String filename, String playlistId) {
       Intent broadcastIntent=new Intent();
       broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
       if (filename!=null)
           broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
       if (playlistId!=null)
           broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);      	   
       broadcaster.sendBroadcast(broadcastIntent);

   }
   
   
   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once even
    * while onHandleIntent is busy with earlier work.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
	   if (intent!=null) {
		   String action=intent.getAction();
		   if ("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.CANCEL".equals(action)==true) {
			   cancelled=true;
			   if (loader!=null)
				   loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			   if (expander!=null)
				   expander.cancel();
			   // The CANCEL intent is still handed to super below, and the matching branch in
			   // onHandleIntent does nothing with it.
			   stopSelf();
		   }
	   }
	   return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Dispatches on the action string; the LOAD, EXPAND and SAVE branches each set a starting
    * status, do their work and report by broadcast, and EXPAND can add a save broadcast after its
    * own.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
	   if (intent!=null) {
		   String action=intent.getAction();
		   if ("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.LOAD".equals(action)==true) {
		       // This local shadows the field; setStatus updates the field, and broadcastError
		       // reports the field.
		       PlaylistStatus status=PlaylistStatus.LOADING;
			   setStatus(status);
			   String filename=intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			   // A missing extra gives a 24*60*60*1000 = 86,400,000 ms limit, while intents from
			   // createLoadIntent pass 0 to skip the check.
			   long maxAgeMillis=intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			   Playlist playlist=null;
			   if ((filename!=null) && ("".equals(filename)==false)) {
				   playlist=loadPlaylist(filename, maxAgeMillis);
			       // Checked after the load returns, so a cancel overrides whatever status
			       // loadPlaylist recorded, including FRESH for a playlist that did load.
			       if (cancelled==true) {
			    	   status=PlaylistStatus.CANCELLED_LOADING; 
				       setStatus(status);
				       broadcastError(filename, null);
				       return;
			       } else 
			    	   if (((loader!=null) && (loader.isCancelled()==true)) || 
			    	       ((expander!=null) && (expander.isCancelled()==true))) {
			    		   status=PlaylistStatus.CANCELLED_LOADING; 
						   setStatus(status);
					       broadcastError(filename, null);
				           return;
			    	   }
			   } else {
				   status=PlaylistStatus.ERROR_LOADING;
				   setStatus(status);
			       broadcastError(filename, null);
			       return;
			   } // else
			   if (playlist!=null) {
				   if (playlist!=null) {
					   Intent broadcastIntent=new Intent();
					   broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					   // Set before the broadcast so that receivers calling getCurrentPlaylist get
					   // the new playlist.
					   currentPlaylist=playlist;
                       broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
					   broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					   broadcaster.sendBroadcast(broadcastIntent);
				   }
			   } else {
				   Intent broadcastIntent=new Intent();
				   broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   // Holds what loadPlaylist recorded (STALE, NOT_FOUND or ERROR_LOADING).
				   broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
                   broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
				   broadcaster.sendBroadcast(broadcastIntent);
			   }
		   } else
			   if ("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.EXPAND".equals(action)==true) {
				   PlaylistStatus status=PlaylistStatus.EXPANDING;
				   setStatus(status);
				   // Expands whatever playlist is current; if nothing has been loaded or set, the
				   // request ends in ERROR_EXPANDING.
				   Playlist existingPlaylist=currentPlaylist; 
				   if (existingPlaylist==null) {
					   status=PlaylistStatus.ERROR_EXPANDING;
					   setStatus(status);
					   broadcastError(null, null);
					   return;
				   }
				   String playlistId=existingPlaylist.id;
				   Playlist expandedPlaylist=null;
				   // Each resource id defaults to 0 when absent, and getStringArray rejects 0 with
				   // Resources.NotFoundException, so a request must supply all four.
				   int files_res_id=intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
				   int titles_res_id=intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				   int descriptions_res_id=intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				   int track_types_res_id=intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				   boolean saveAfter=false;
				   String filename=intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				   // A null filename passes this test because "".equals(null) is false, so
				   // saveAfter can be true with no filename; savePlaylist then reports
				   // ERROR_SAVING.
				   if ("".equals(filename)==false) 
					   if (intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)==true)
						   saveAfter=true;
				   if (cancelled==true) {
				       status=PlaylistStatus.CANCELLED_EXPANDING; 
					   setStatus(status);
				       broadcastError(null, existingPlaylist.id);
				       return;
				   } else if (existingPlaylist!=null) {
					   Resources packageRes;
					   packageRes=this.getResources();
					   if (packageRes!=null) {
						   expander=new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
						   if (expander!=null) {
							   String[] files=packageRes.getStringArray(files_res_id);
							   String[] titles=packageRes.getStringArray(titles_res_id);
							   String[] descriptions=packageRes.getStringArray(descriptions_res_id);
							   String[] track_types=packageRes.getStringArray(track_types_res_id);
							   // Carried over so the expanded playlist keeps the existing
							   // playlist's header fields.
							   expander.version = existingPlaylist.version;
							   expander.source = existingPlaylist.source;
							   expander.format = existingPlaylist.format;
							   expander.comment = existingPlaylist.comment;
							   // Runs synchronously on the worker thread; a CANCEL that arrives
							   // meanwhile is seen through expander.isCancelled below.
							   expandedPlaylist=expander.expand(files, titles, descriptions, track_types).build();
						   }
					   }
				   }
				   // A cancelled expansion wins over any result, so a built playlist is discarded
				   // and currentPlaylist is left unchanged.
				   if ((expander!=null) && (expander.isCancelled()==true)) {
					   status=PlaylistStatus.CANCELLED_EXPANDING; 
					   setStatus(status);
				       broadcastError(null, playlistId);
				       return;
				   }
				   if (expandedPlaylist!=null) {
					   status=PlaylistStatus.EXPANDED;
					   setStatus(status);
					   AudioService.onPlaylistExpanded(existingPlaylist);
					   if (expandedPlaylist!=null) {
						   Intent broadcastIntent=new Intent();
						   broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
						   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						   currentPlaylist=expandedPlaylist;
						   broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						   broadcaster.sendBroadcast(broadcastIntent);
					   }
					   // Runs after EXPANDED is broadcast, so the status then moves to SAVING and
					   // on to SAVED or ERROR_SAVING.
					   if (saveAfter==true)
						   savePlaylist(expandedPlaylist, filename);
				   } else {
					   status=PlaylistStatus.ERROR_EXPANDING;
					   setStatus(status);
				       broadcastError(null, playlistId);
				   }
			   } else
				   if ("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.SAVE".equals(action)==true) {
					   // If currentPlaylist is null or the filename is empty, savePlaylist turns
					   // this SAVING status into ERROR_SAVING.
					   PlaylistStatus status=PlaylistStatus.SAVING;
					   setStatus(status);
					   Playlist playlist=currentPlaylist; 
					   String filename=intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                       savePlaylist(playlist, filename);
				   } else
					   if ("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.CANCEL".equals(action)==true) {
					   } 
	   } // if (intent!=null)
   } // onHandleIntent
   
}
