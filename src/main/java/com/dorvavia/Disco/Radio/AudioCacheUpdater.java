/*
 * Marks one uri as downloaded in a named cache file on the IntentService worker thread and saves
 * that file. The map comes from AudioCacheService's registry when one is there; otherwise it is
 * read from the file, or started fresh, and then registered. The answer echoes every extra of the
 * request, so a receiver can resume whatever it was doing with KEY and PATH.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the service's current one
 * (action SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY = the uri, PATH = the file). The map is the
 * one registered under that file name, else the file's, else a new one; the entry is marked
 * downloaded, the map registered and saved. The answer, SAVED or ERROR, carries the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService: on Android O and later it must enter the
        // foreground. The channel is the one AudioCacheService creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setOnlyAlertOnce(true)
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // The file name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra that the loader
        // and saver use.
        final String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.KEY");
        final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.PATH");
        String action = "com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A registered map comes first, so unsaved changes already in memory are kept and
            // saved along with this one.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                FileInputStream in = null;
                try {
                    in = openFileInput(fileName);
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map. A file that exists but can't be parsed
                    // throws from read, and the request ends as ERROR.
                    map = new AudioCacheMap(null);
                } finally {
                    if (in != null) in.close();
                }
                // The map is registered before it is changed, so the next request for this file
                // finds this map instead of rereading the file.
                AudioCacheService.putCache(fileName, map);
            }
            // Each of these calls creates the entry if needed, and two of them tell the map's
            // statusListener. A map read here has no listener, so nothing is told.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // save runs in the try, so a failed write also ends as ERROR, while the changes stay
            // in the registered map.
            map.save(this, fileName);
            action = "com.dorvavia.Disco.Radio.AudioCacheUpdater.broadcast.SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent sendIntent = new Intent(action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, AUDIO_CACHE_FILENAME included.
        if (intent.getExtras() != null) sendIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }

    @Override
    public void onDestroy() {
        // Runs once the request queue is empty; true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
