/*
 * Each intent is handled in turn on the service's worker thread: onHandleIntent checks the track,
 * builds the MediaStore columns, then copies the bytes into a MediaStore stream or a plain file
 * depending on the Android version. copy() picks the source by the kind of uri and closes the
 * output stream it is given. Every early exit goes through fail(), which broadcasts and posts a
 * toast to the main thread. RINGTONE_SET is sent only after the copy, the MediaStore entry and the
 * new default all succeed.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound. The intent carries the track
 * (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and the kind of sound (RINGTONE_TYPE:
 * RingtoneManager.TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4). The track is copied to
 * the matching public folder of external storage (through the MediaStore from Android 10 on),
 * entered in the MediaStore and set as the default; an entry whose copy fails is taken out again. A live stream is refused. The outcome is broadcast locally as RINGTONE_SET or ERROR;
 * an error's message is also shown as a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, so there is nothing to do then.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means a ringtone. A value other than 1, 2 or 4 leaves all three IS_ flags
        // false but still uses the ringtone folder and wording.
        final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        if (item.type != null && item.type.isLiveStream()) {
            fail(getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)));
            return;
        }
        final String filename = Uri.parse(item.uri).getLastPathSegment();
        if (filename == null || filename.length() == 0) {
            fail(getString(R.string.unable_to_determine_filename));
            return;
        }
        try {
            final ContentValues values = new ContentValues();
            // An empty or missing title falls back to the file name so the entry always has a
            // title.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filename));
            if (item.artist != null) {
                values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            }
            // At most one flag is true, and IS_MUSIC is false, so the track is listed only under
            // the chosen kind of sound.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            final Uri ringtoneUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the public folder and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(ringtoneType));
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copied stays false when copy() throws, so the finally block removes the
                // half-made entry; the exception then reaches the outer catch and fail().
                boolean copied = false;
                try {
                    copy(item, folder, getContentResolver().openOutputStream(ringtoneUri));
                    copied = true;
                } finally {
                    if (!copied && ringtoneUri != null) {
                        getContentResolver().delete(ringtoneUri, null, null);
                    }
                }
            } else {
                // Before Android 10 the file is written first and the MediaStore entry, which
                // names its absolute path in DATA, is made only after the bytes are in place.
                final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
                final File file = new File(directory, filename);
                directory.mkdirs();
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                ringtoneUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Makes the new entry the system default for the chosen kind of sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
        } catch (Exception e) {
            fail(getString(R.string.error_could_not_open_file, filename));
            return;
        }
        // Reached only when every step above succeeded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
    }

    /**
     * Copies an asset (under folder), an http file or a local file to out, and closes out.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        final InputStream in;
        if (item.isAsset()) {
            // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; with no folder
            // the uri is the asset path as is.
            final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            // Bytes are streamed in 8 KB blocks, so a large track is never held in memory whole.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing out here is what finishes the MediaStore stream or file on both paths, so
            // the caller never closes it.
            in.close();
            out.close();
        }
    }

    private void fail(final String message) {
        // The error broadcast carries no message; only the toast shows the text.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR));
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper, and
        // it uses the application context, which outlives this service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * For example, "Song.MP3" gives the extension "MP3", which is lowercased to "mp3" before the
     * lookup. An unknown or empty extension falls back to audio/mpeg.
     */
    private static String getMimeType(String filename) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        final String mimeType = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
