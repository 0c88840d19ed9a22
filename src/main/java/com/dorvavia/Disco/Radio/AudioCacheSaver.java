/*
 * Saves one registered cache map to disk on the IntentService worker thread. The map is looked up
 * in AudioCacheService's registry by the FILENAME extra. It is written with AudioCacheMap.save,
 * and the outcome goes back as a local broadcast. onCreate enters the foreground on Android O and
 * later, and onDestroy leaves it when the request queue has been processed.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files dir on its worker thread, and answers with a SAVED or ERROR broadcast carrying FILENAME.
 * It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService: on Android O and later it must enter the
        // foreground. The channel is the one AudioCacheService creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification id is R.id.audio_cache_notification, the same one AudioCacheUpdater
            // uses.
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
        final String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
        // No map registered under the name gives ERROR without touching the file.
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The default is ERROR, so only a save that returns normally turns it into SAVED.
        String action = "com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                action = "com.dorvavia.Disco.Radio.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent sendIntent = new Intent(action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }

    @Override
    public void onDestroy() {
        // true removes the foreground notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
