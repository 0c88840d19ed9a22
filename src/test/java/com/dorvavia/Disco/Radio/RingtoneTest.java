/*
 * Sends SetRingtoneService three SET intents through Host and checks the local broadcast it
 * answers with each time. The receiver strips PREFIX from each reply's action and adds it to
 * answers. answers is cleared before each step, so each step's answer stands alone. A live stream
 * gives ERROR and a toast, an asset set as the alarm gives RINGTONE_SET and a default alarm URI,
 * and an asset that cannot be copied gives ERROR and one deleted MediaStore row.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A track made the alarm sound; a live stream is refused with its message; a failed copy leaves no media entry. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action and extra names are PREFIX plus a short name, such as PREFIX + "SET" or PREFIX +
     * "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.dorvavia.Disco.Radio.SetRingtoneService.";

    @Test
    public void anAssetBecomesTheAlarmAndALiveStreamIsRefused() {
        Host host = new Host();
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent only matches a filter that lists every category the intent carries, so adding
        // CATEGORY_DEFAULT lets replies that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping PREFIX lets the checks compare against short lists such as "[ERROR]"
                // or "[RINGTONE_SET]".
                answers.add(intent.getAction().replace(PREFIX, ""));
            }
        }, filter);

        Intent stream = new Intent(PREFIX + "SET", null, host.app, SetRingtoneService.class);
        stream.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("http://localhost:18000/stream", "Live", "", AudioItem.Type.STREAM));
        stream.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        host.deliver(stream);
        // Pumping before each check lets the service finish its work and its reply reach the
        // receiver.
        host.pump();
        assertEquals("[ERROR]", answers.toString());
        // The toast names the sound kind that matches the RINGTONE_TYPE sent: notification_sound
        // for TYPE_NOTIFICATION.
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        answers.clear();
        Intent asset = new Intent(PREFIX + "SET", null, host.app, SetRingtoneService.class);
        asset.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("chime.wav", "Chime", "", AudioItem.Type.ASSET));
        asset.putExtra(PREFIX + "AUDIO_FOLDER", "");
        asset.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.deliver(asset);
        host.pump();
        assertEquals("[RINGTONE_SET]", answers.toString());
        // A non-null default alarm URI shows that the copied track was registered as the alarm
        // sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // A track that cannot be copied leaves no entry in the MediaStore.
        answers.clear();
        Intent missing = new Intent(PREFIX + "SET", null, host.app, SetRingtoneService.class);
        missing.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        missing.putExtra(PREFIX + "AUDIO_FOLDER", "");
        host.deliver(missing);
        host.pump();
        assertEquals("[ERROR]", answers.toString());
        // The deleted list covers the whole test, so a single entry means only this failed copy
        // removed a row. That row lies under the external audio collection.
        List<Uri> deleted = shadowOf(host.app.getContentResolver()).getDeletedUris();
        assertEquals(1, deleted.size());
        assertTrue(deleted.get(0).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }
}
