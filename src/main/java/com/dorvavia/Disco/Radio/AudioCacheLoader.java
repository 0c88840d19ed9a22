/*
 * Loads a cache map file on the IntentService worker thread, one request at a time. Results go
 * back through local broadcasts, and the loaded map is shared through AudioCacheService's
 * registry. Receivers pair each answer with its request through FILENAME and the echoed
 * MERGE_AND_DELETE flag.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads a cache map file from the app's files dir on its worker thread, registers the map with
 * AudioCacheService.putCache under the file name, and answers with a LOADED broadcast, or
 * FILE_NOT_FOUND / ERROR. Every answer carries FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework may hand a null intent to onHandleIntent; nothing is broadcast for it.
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.MERGE_AND_DELETE", false);
        // A missing or empty name can't be opened, so ERROR is sent right away, with FILENAME null
        // or empty.
        if (fileName == null || fileName.length() == 0) {
            broadcast("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.ERROR", fileName, mergeAndDelete);
            return;
        }
        FileInputStream in = null;
        try {
            in = openFileInput(fileName);
            AudioCacheMap map = AudioCacheMap.read(in);
            // The map is registered before LOADED goes out, so a receiver can already fetch it by
            // fileName.
            AudioCacheService.putCache(fileName, map);
            broadcast("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.LOADED", fileName, mergeAndDelete);
        } catch (FileNotFoundException e) {
            // An absent file gets its own answer, apart from unreadable data, so callers can start
            // a fresh map instead.
            broadcast("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND", fileName, mergeAndDelete);
        } catch (Exception e) {
            // Any other failure gives ERROR. This includes an IOException from AudioCacheMap.read
            // when the data isn't a valid JSON map.
            e.printStackTrace();
            broadcast("com.dorvavia.Disco.Radio.AudioCacheLoader.broadcast.ERROR", fileName, mergeAndDelete);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // Already read.
                }
            }
        }
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent sendIntent = new Intent(action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.FILENAME", fileName);
        sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
}
