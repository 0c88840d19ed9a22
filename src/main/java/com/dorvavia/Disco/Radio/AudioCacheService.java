/*
 * Keeps the in-memory audio cache map for the current cache file, starts loader, saver, downloader
 * and updater worker services by intent, and follows their outcome through local broadcasts.
 * Requests arrive through public methods or onStartCommand actions; each worker's reply reaches
 * one of four inner receivers registered in onCreate, which update the map, the active-download
 * set and the pending counter, then rebroadcast an AudioCache event. Maps live in a static table
 * keyed by cache file name, so switching back to a file reuses its map. pendingCount keeps the
 * service in the foreground while downloads run, and lastChangeTime versus lastSaveTime decides
 * whether a save is due.
 */
package com.dorvavia.Disco.Radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing CacheSession lets callers holding the service set progress, status and downloaded
 * flag on whichever map is current at the moment of the call.
 */
public class AudioCacheService extends Service implements CacheSession{
    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFile runs.
     * Downloads stamp it into their intent, and the downloader receiver compares it back to tell
     * whether a reply belongs to this map.
     */
    private String currentFile = "";
    /**
     * Only pendingFile gets the initializer, so loadingFileName and savingFileName start as null
     * until onCreate sets them to "". They block a second load or save of the same name and are
     * cleared when the matching reply arrives; replies for any other name are ignored.
     */
    private String loadingFileName, savingFileName, pendingFile = "";
    /**
     * Millisecond stamps: lastChangeTime is set by the status listener and by loader replies,
     * lastSaveTime by a SAVED reply from the saver; both start at 0, so nothing counts as changed
     * before the first status change.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Shared by every instance and created on first putCache. ConcurrentHashMap rejects null
     * values, which is why putCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches = null;


    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater with the
     * SET_DOWNLOADED action. Any empty file name, key or path skips the call without notice.
     */
    private static void startUpdater(final AudioCacheService service,
                                     final String filename,
                                     final String key,
                                     final String path,
                                     final Intent intent){
        if(filename == null || filename.isEmpty()) return;
        if(key == null || key.isEmpty()) return;
        if(path == null || path.isEmpty()) return;
        final Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                service.getApplicationContext(), AudioCacheUpdater.class);
        // The original extras are copied first so the three explicit extras below replace any
        // same-named values carried over; the AUTOPLAY extras travel along and come back in the
        // updater's reply.
        if(intent != null) serviceIntent.putExtras(intent.getExtras());
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUDIO_CACHE_FILENAME", filename);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.KEY", key);
        serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PATH", path);
        // ContextCompat picks startForegroundService on API 26 and later and startService below
        // it.
        ContextCompat.startForegroundService(service, serviceIntent);
    }

    /**
     * A null or empty key does nothing; a null map removes the key, so callers can drop a file's
     * map by passing null.
     */
    public static void putCache(final String key, AudioCacheMap map){
        if(key == null || key.length() <= 0) return;
        if(caches == null) caches = new ConcurrentHashMap<>();
        if(caches != null){
            if(map != null) caches.put(key, map);
            else caches.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key and before the table exists, so callers treat null as
     * "not loaded yet".
     */
    public static AudioCacheMap getCache(final String key){
        return (key != null && key.length() > 0 && caches != null) ? caches.get(key) : null;
    }

    /**
     * Saves the current map under currentFile only when a status change happened after the last
     * confirmed save; called when the pending count reaches zero and from onDestroy.
     */
    private void saveIfChanged(){
        if(hasChangedSinceSave()){
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a "notfound_" + key flag in the private "AudioCacheService" preferences; prefetch
     * reads the same key and skips files flagged here. apply writes in the background, so the call
     * does not wait for disk.
     */
    private static void markNotFound(final Context context, final String key){
        if(key != null && key.length() > 0){
            final SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if(preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if(editor != null){
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the key goes into the saver intent; the map is registered under that key in the shared
     * table first. A save for the key already in savingFileName is skipped until the saver
     * receiver clears it.
     */
    private void startSaver(final String key, final AudioCacheMap map){
        if(key != null && key.length() > 0 && map != null && !key.equals(savingFileName)){
            final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            putCache(key, map);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", key);
            savingFileName = key;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * With no map for the key, a fresh empty map becomes current, is registered, and the file is
     * loaded; the loader reply then calls switchTo again with merge on. With a map already
     * present, it is rewired to this service's listeners and optionally absorbs the current
     * entries.
     */
    private void switchTo(final String key, final boolean merge){
        AudioCacheMap map = getCache(key);
        if(map == null){
            cacheMap = new AudioCacheMap(cacheRemovalListener);
            cacheMap.statusListener = statusBroadcaster;
            putCache(key, cacheMap);
            loadFile(key);
        }
        else{
            /*
              cacheMap and map MUST have the same status broadcaster,
              otherwise THIS will not get notifications
             */
            map.removalListener = cacheRemovalListener;
            map.statusListener = statusBroadcaster;
            // The identity check avoids merging a map into itself when the table already holds the
            // current map under this key.
            if(merge && cacheMap != null && map != cacheMap) map.merge(cacheMap);
            cacheMap = map;

        }
        currentFile = key;
    }

    /**
     * True only when a change stamp is strictly later than the last save stamp; both 0 at start
     * gives false.
     */
    private boolean hasChangedSinceSave(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a prefetch load: the map loaded for key absorbs the current entries, becomes
     * current, and is registered under currentFile; then the key's file is deleted, flagged not
     * found and dropped from the table. Example: currentFile "b", prefetch "a" loads, so a's map
     * gains b's entries, is stored as "b", and file "a" goes away. Returns false for an empty key,
     * the current file, or a key with no map.
     */
    private static boolean mergeAndDelete(final AudioCacheService service, final String key){
        if(key == null || key.length() <= 0) return false;
        if(key.equals(service.currentFile)) return false;
        AudioCacheMap map = getCache(key);
        if(map == null) return false;

        if(map != null){
            //Merge to active cache
            map.removalListener = service.cacheRemovalListener;
            map.statusListener = service.statusBroadcaster;
            if(map != service.cacheMap && service.cacheMap != null) map.merge(service.cacheMap);
            service.cacheMap = map;

            //Register merged cache under the current file
            putCache(service.currentFile, service.cacheMap);
        }

        //Delete file
        File file = service.getFileStreamPath(key);
        String path = file.getAbsolutePath();
        if(file.exists()){
            // The delete callback is empty, so a failed delete is not reported and the key is
            // still flagged not found.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean isDeleted) {
                }
            });
            deleteTask.execute(path);
        }

        //Mark file as not found
        markNotFound(service, key);

        //Delete cache
        if(key != null && key.length() > 0 && caches != null) caches.remove(key);
        return true;
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so progress updates rebuild the same notification; the "audio_cache"
     * channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private NotificationManager notificationManager;
    /**
     * Count of download calls not yet answered by a cancel, error or downloaded reply;
     * decrementPending clamps it at zero.
     */
    private int pendingCount;

    /**
     * URIs whose download was started here or reported as DOWNLOADING; set back to null when it
     * empties, and isQueued treats null as "none".
     */
    private Set<String> activeDownloads;
    private void markQueued(final String from){
        if(activeDownloads == null) activeDownloads = new ArraySet<>();
        activeDownloads.add(from);
    }

    private static void removeActive(final AudioCacheService service, final String from){
        if(service.activeDownloads != null){
            service.activeDownloads.remove(from);
            if(service.activeDownloads.isEmpty()) service.activeDownloads = null;
        }
    }

    /**
     * At zero or below the count is reset to 0, pending changes are saved and the foreground
     * notification is removed. Example: two downloads raise it to 2; the first reply drops it to 1
     * and the notification stays; the second drops it to 0 and triggers save and stop.
     */
    private static void decrementPending(final AudioCacheService service){
        --service.pendingCount;
        if(service.pendingCount <= 0){
            service.pendingCount = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' only when there is no '/'.
     * Example: "/x/y/song.mp3" gives "song.mp3", "c:\a\b.ogg" gives "b.ogg", "name" stays "name",
     * null gives "".
     */
    private static String fileName(final String path){
        if(path == null) return "";
        String fileName = path;
        int index = path.lastIndexOf('/');
        if(index < 0) index = path.lastIndexOf('\\');
        if(index >= 0){
            fileName = path.substring(index + 1);
        }
        return fileName;
    }

    private void saveCache(final String key){
        startSaver(key, cacheMap);
    }

    /**
     * The loader is started with plain startService, not as a foreground service. A load for the
     * key already in loadingFileName is skipped until a loader reply clears it.
     */
    private void loadFile(final String key){
        if(key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", key);
            loadingFileName = key;
            startService(serviceIntent);
            if(key.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Same as download with no overwrite, no autoplay and no app intent.
     */
    public boolean enqueueDownload(final String url){
        return download(url, false, false, null);
    }
    
    /**
     * url must not be null, since its length is read first. Asks the loader to read url as a cache
     * file with MERGE_AND_DELETE set, so its LOADED reply goes through mergeAndDelete. Files
     * flagged not found and the current file are skipped; loadingFileName is not set, so
     * prefetches are not deduplicated.
     */
    public void prefetch(final String url){
        if(url.length() > 0){
            boolean isNotFound = false;
            if (url.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    isNotFound = preferences.getBoolean("notfound_" + url, false);
                }
            }
            if (!isNotFound && !url.equals(currentFile)) {
                final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", url);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);

            }
        }
    }

    /**
     * file must not be null. When the current map has no file yet, switching merges its entries
     * into the new file's map; otherwise the old file's map is re-registered and saved before the
     * switch, and the new file's map replaces it without merging. Asking for the current file
     * again returns at once.
     */
    public void setCurrentFile(final String file){
        if(file.length() > 0){
            /*
             Do not process the same file twice
             */
            if(cacheMap != null){
                if(file.equals(currentFile)) return;
                if(currentFile == null || currentFile.length() <= 0) {
                    // No file linked yet: merge the current entries into the new cache
                    switchTo(file, true);
                    return;
                }
                /*
                 There is an older file, linked to the cache, that should be saved.
                 Save cache first.
                 */
                putCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null after onDestroy, so the new file's map is used
            // without saving anything first.
            switchTo(file, false);
        }
    }

    /**
     * Turns removal results from the map into a DELETED broadcast, or an ERROR broadcast with the
     * path in the message.
     */
    private final AudioCacheMap.RemovalListener cacheRemovalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(String uri, String path, boolean success) {
            if(success) broadcastDeleted(uri, path);
            else broadcastError(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Package-private and set to null in onDestroy, which is why the public methods test it for
     * null. It has no status listener until onCreate attaches statusBroadcaster.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheRemovalListener);
    
    /**
     * Each CacheSession setter forwards to the current map and does nothing after onDestroy;
     * status changes raised by the map reach statusBroadcaster.
     */
    @Override
    public void setItemProgress(String uri, int progress) {
        if(cacheMap != null) cacheMap.setProgress(uri, progress);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        if(cacheMap != null) cacheMap.setStatus(uri, status);
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        if(cacheMap != null) cacheMap.setDownloaded(uri, flag);
    }

    /**
     * Returns true when the URL is already queued, when a non-overwriting request finds its file
     * already in cache, or when a download starts; false with no map, an empty URL or no
     * connection. The count is raised and the foreground notification shown before any check, so
     * every exit that starts nothing hands the count back through decrementPending.
     */
    public boolean download(final String url,
                            final boolean overwrite,
                            final boolean launchApp,
                            final PendingIntent appIntent){
        /*
         Already queued: nothing more to do
         */
        if(isQueued(url)) return true;

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        ++pendingCount;
        // Shown before the checks below because a foreground service start from ContextCompat on
        // API 26 and later must call startForeground soon after it starts.
        startForeground(R.id.audio_download_notification, notification);

        if(cacheMap != null && url != null && url.length() > 0){
            /*
            Do not start a non-overwriting download if the file is already in cache.
             */
            if(!overwrite && cacheMap.isCached(url)){
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if(file.exists()){
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", url);
                    localIntent.putExtra("com.dorvavia.Disco.Radio.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(localIntent);
                    // Nothing to download: give back the count taken above.
                    decrementPending(this);
                    return true;
                }
            }
            if(NetworkState.isConnected()){
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // mkdirs result is ignored; an existing directory returns false and is fine.
                final File destFolder = new File(cacheMap.getDirectory());
                destFolder.mkdirs();
                // createPath picks the destination and setPath records it on the entry before the
                // downloader starts, so the path extra is read back from the map.
                String destFilePath = cacheMap.createPath(url);
                cacheMap.setPath(url, destFilePath);
                final Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", url);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TO_PATH", cacheMap.getPath(url));
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", launchApp);
                // Records which cache file was current when the download began; the downloader
                // echoes it, and the receiver uses it to tell its own downloads from those of a
                // file switched away from.
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUDIO_CACHE_FILENAME", currentFile);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TIMESTAMP", System.currentTimeMillis());
                if(appIntent != null) serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", appIntent);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.dorvavia.Disco.Radio.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(serviceIntent);
                // Marked only after the downloader starts, so a repeated call for the same URL
                // returns true early without raising the count again.
                markQueued(url);
                return true;
            }
        }
        decrementPending(this);
        return false;
    }

    boolean isQueued(final String uri){
        return activeDownloads != null && uri != null && activeDownloads.contains(uri);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL intent; the count is released later when the
     * downloader's CANCELLED reply reaches FileDownloaderReceiver.
     */
    public void cancelDownload(final String uri){
        if(cacheMap != null && uri != null && uri.length() > 0){
            final CacheItem.CacheState status = cacheMap.getStatus(uri);
            if(status == CacheItem.CacheState.QUEUED ||  status == CacheItem.CacheState.DOWNLOADING){
                final Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Acts only while NetworkState reports a connection. Returns false with no map, an empty URI,
     * offline, or an entry not cached; true otherwise, even when the path is empty and nothing
     * happens. Deletion runs in FileDeleteTask, and only its callback resets the entry and
     * broadcasts the result.
     */
    public boolean deleteItem(final String uri){
        if(cacheMap == null || uri == null || uri.length() <= 0) return false;

        if(NetworkState.isConnected()){
            if(cacheMap.isCached(uri)){
                final String path = cacheMap.getPath(uri);
                if(path != null && path.length() > 0){
                    File file = new File(path);
                    if(file.exists()){
                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean isDeleted) {
                                if(isDeleted){
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else{
                                    broadcastError(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    }
                    /*
                    The file is already gone: just reset the entry.
                     */
                    else{
                        // The file is already gone, so the entry is reset without any DELETED
                        // broadcast.
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy there is no map, so CacheItem.empty() is returned instead of null.
     */
    public CacheItem getItem(final String uri){
        if(cacheMap != null) return cacheMap.getItem(uri);
        return CacheItem.empty();
    }
    
    public boolean contains(final String uri){
        return cacheMap != null && cacheMap.contains(uri);
    }
    
    public boolean isCached(final String uri){
        return cacheMap != null && cacheMap.isCached(uri);
    }
    
    /**
     * Returns "" after onDestroy rather than null.
     */
    public String getFilePath(final String key){
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * Set in onCreate; every broadcast helper below needs it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each helper sends a local broadcast with CATEGORY_DEFAULT, which is the category the
     * receivers' filters in onCreate also require.
     */
    void broadcastLoaded(final String key) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDownloaded(final String uri, final String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", uri);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastCancelled(final String fileName){
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDeleted(final String uri, final String path){
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", uri);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastError(final String uri, final String error){
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE", error);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, used when no detail is available.
     */
    void broadcastUnknownError(){
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Handles replies from AudioCacheSaver. SAVED, CANCELLED and ERROR each clear savingFileName
     * and then load any pending file; a reply whose name differs from savingFileName is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.SAVED".equals(action)){
                final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
                if(key != null && key.equals(savingFileName)){
                    // Stamped when the reply arrives, so any status change stamped before this
                    // moment, even one made while the saver ran, no longer counts as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(key);
                    savingFileName = "";
                    if(pendingFile != null && pendingFile.length() > 0){
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
                if(key != null && key.equals(savingFileName)){
                    broadcastCancelled(key);
                    savingFileName = "";
                    if(pendingFile != null && pendingFile.length() > 0){
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
                if(key != null && key.equals(savingFileName)){
                    broadcastUnknownError();
                    savingFileName = "";
                    if(pendingFile != null && pendingFile.length() > 0){
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(final String key){
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(localIntent);

    }

    /**
     * Handles replies from AudioCacheUpdater for downloads passed on by startUpdater. SAVED runs
     * autoplay, then releases the count only if the URI is still active here; CANCELLED and ERROR
     * only release it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                final String uri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.KEY");
                if(uri != null && uri.length() > 0){
                    final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.PATH");
                    // Sends the app's PendingIntent when autoplay was asked for; a cancelled
                    // PendingIntent is ignored.
                    if(intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false)){
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null){
                            try{
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e){
                                //No worry
                            }
                        }
                    }
                    if(isQueued(uri)){
                        AudioCacheService.removeActive(AudioCacheService.this, uri);
                        broadcastDownloaded(uri, path);
                        AudioCacheService.decrementPending(AudioCacheService.this);
                    }
                    /*
                     Not queued here: still report the download.
                     */
                    else{
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.KEY");
                if(uri != null && uri.length() > 0 && isQueued(uri)){
                    AudioCacheService.removeActive(AudioCacheService.this, uri);
                    AudioCacheService.decrementPending(AudioCacheService.this);
                }
            }
            else if ("com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.KEY");
                if(uri != null && uri.length() > 0 && isQueued(uri)){
                    AudioCacheService.removeActive(AudioCacheService.this, uri);
                    AudioCacheService.decrementPending(AudioCacheService.this);
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles replies from AudioCacheLoader. Replies flagged MERGE_AND_DELETE come from prefetch
     * and go through mergeAndDelete or the not-found flag; other LOADED replies are applied only
     * if the key is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.LOADED".equals(action)){
                final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
                if(key != null && key.length() > 0){
                    if(intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.MERGE_AND_DELETE", false)){
                        if(mergeAndDelete(AudioCacheService.this, key)){
                            // A successful merge counts as a change, so the next save writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                    else if(key.equals(currentFile)){
                        /*
                         Merge the current entries into the loaded cache and make it current.
                         */
                        switchTo(key, true);
                        if(key.equals(pendingFile)) pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
                if(key != null && key.equals(loadingFileName)){
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            }
            else if ("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
                if(intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.MERGE_AND_DELETE", false)){
                    markNotFound(AudioCacheService.this, key);
                }
                else{
                    if(key != null && key.equals(loadingFileName)){
                        broadcastUnknownError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
                // Errors of prefetch loads are dropped without a broadcast.
                if(!intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastUnknownError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            /*
             Events for the current cache file are applied directly; finished
             downloads that belong to another cache file are handed to
             AudioCacheUpdater.
             */
            final String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was "a" carries "a"; after switching
            // to "b" it is not expected, and its events still apply here only if the current map
            // contains the URI.
            final boolean isExpected = fileName != null && fileName.equals(currentFile);

            if ("com.dorvavia.Disco.Radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if (isExpected || cacheMap.contains(uri)) {
                        final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Marking here also counts a download started by another path as active,
                        // so its later reply releases the count.
                        markQueued(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            if ("com.dorvavia.Disco.Radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
                if(uri != null && uri.length() > 0){
                    if(isExpected || cacheMap.contains(uri)){
                        final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        /*
                         Perform autoplay before decrementing counter...
                         */
                        if(intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false)){
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null){
                                try{
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e){
                                    //No worry
                                }
                            }
                        }
                        // Read before removeActive, since removing the URI would make isQueued
                        // false and lose the reason to release the count.
                        boolean mustDecrement = isExpected || isQueued(uri);
                        removeActive(AudioCacheService.this, uri);
                        broadcastDownloaded(uri, path);
                        if(mustDecrement) decrementPending(AudioCacheService.this);
                    }
                    /*
                     The download belongs to another cache file: let AudioCacheUpdater record it.
                     */
                    if(!isExpected){
                        final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, fileName, uri, path, intent);
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
                if(from != null && from.length() > 0){
                    if(isExpected || cacheMap.contains(from)){
                        // Both byte counts are cast to int for setProgress, so values above
                        // Integer.MAX_VALUE wrap; 3,000,000,000 becomes -1,294,967,296.
                        long progressBytes = intent.getLongExtra("com.dorvavia.Disco.Radio.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dorvavia.Disco.Radio.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.TO_PATH");
                        String title = path != null ? fileName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Same id as startForeground, so this replaces the foreground notification
                        // rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
                if(from != null && from.length() > 0){
                    if(isExpected || cacheMap.contains(from)){
                        cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                        // The count is released only for downloads of the current file or still
                        // marked active, which keeps one release per raised count.
                        if(isExpected || isQueued(from)){
                            removeActive(AudioCacheService.this, from);
                            decrementPending(AudioCacheService.this);
                        }
                    }
                }
            }
            else if ("com.dorvavia.Disco.Radio.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
                if(from != null && from.length() > 0){
                    if(isExpected || cacheMap.contains(from)){
                        cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                        // An empty or missing message falls back to the generic unknown-error
                        // broadcast.
                        if(error == null || error.length() <= 0) broadcastUnknownError();
                        else {
                            // The message is sent in the FILE extra
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        if(isExpected || isQueued(from)){
                            removeActive(AudioCacheService.this, from);
                            decrementPending(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    private CacheSession.StatusListener statusListener;

    void broadcastDownloading(final String uri, final String path){
        final Intent localIntent = new Intent();
        localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", uri);
        localIntent.putExtra("com.dorvavia.Disco.Radio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Every status change on the current map stamps lastChangeTime, which is what makes
     * hasChangedSinceSave true, then broadcasts STATUS_CHANGE with the enum name and forwards to
     * statusListener when one is set.
     */
    private CacheSession.StatusListener statusBroadcaster = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent localIntent = new Intent();
            localIntent.setAction("com.dorvavia.Disco.Radio.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.dorvavia.Disco.Radio.extra.STATUS", status.name());
            localIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(localIntent);
            if(statusListener != null) statusListener.onStatusChanged(uri, status);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // A new ServiceBinder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes Android call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers registered below and every broadcast helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the shared cache directory before any download reads it through getDirectory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
        NetworkState.setContext(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel id must match the builder's
        // "audio_cache".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY instance with a fresh one, then attaches the status
        // listener so changes are stamped and broadcast.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(cacheRemovalListener);
        }
        cacheMap.statusListener = statusBroadcaster;

        if(downloaderReceiver == null){
            final IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null){
            final IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared here because savingFileName starts as null.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null){
            final IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared here because loadingFileName starts as null.
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null){
            final IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so late worker replies no longer touch state that is torn down below.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is unregistered, so a save started here gets no SAVED
        // handling and lastSaveTime is not updated.
        saveIfChanged();
        // Detaching listeners stops the map, which can still sit in the shared table, from calling
        // back into this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent and its action must be non-null. START and SET_ITEM do nothing, and any other
        // unlisted action falls through to the return.
        String action = intent.getAction();
        if(action.equals("com.dorvavia.Disco.Radio.AudioCache.action.START")){

        }
        else if(action.equals("com.dorvavia.Disco.Radio.AudioCache.action.SAVE_CACHE")){
            String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
            // A missing FILENAME falls back to currentFile. Example: SAVE_CACHE with no name and
            // ONLY_IF_CHANGED true while currentFile is "a" saves "a" only if hasChangedSinceSave
            // is true.
            if((fileName == null || fileName.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)){
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasChangedSinceSave()) saveCache(fileName);
        }
        else if(action.equals("com.dorvavia.Disco.Radio.AudioCache.action.LOAD_CACHE")){
            String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)){
                fileName = currentFile;
            }
            loadFile(fileName);
        }
        else if(action.equals("com.dorvavia.Disco.Radio.AudioCache.action.SET_ITEM")){

        }
        else if(action.equals("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD")){
            final String url = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
            final PendingIntent appIntent = intent.getParcelableExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, appIntent);
        }
        else if(action.equals("com.dorvavia.Disco.Radio.AudioCache.action.DELETE")){
            String uri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed, so no
        // call arrives with a null intent from a restart.
        return START_NOT_STICKY;
    }
}
