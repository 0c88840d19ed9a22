/*
 * Lets the tests run the app's services under Robolectric without the system. It creates the audio
 * and cache services once and registers their binders, so a bindService call returns them. It
 * turns Robolectric's record of started services into direct onStartCommand or onHandleIntent
 * calls. pump alternates main looper time with delivery until nothing is queued, and pumpUntil
 * repeats that while background threads finish.
 */
package com.dorvavia.Disco.Radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Does for the tests what Android does for the app: it runs the services that the app starts and
 * binds, delivering each started intent to its service (IntentServices handle it on the spot).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /**
     * Both services are created once per Host and live for the whole test, so state set on them
     * carries over between deliveries.
     */
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();

    Host() {
        // Every data source plays: ten minutes long, ready after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 10));
        Intent audioIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, app, AudioService.class);
        // Robolectric matches a bind by this intent, so only a bind with the same action and
        // component gets the audio binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                new ComponentName(app, AudioService.class), audio.get().onBind(audioIntent));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheIntent));
    }

    /** Runs the main looper for a while and delivers every started intent until none is left. */
    void pump() {
        // At most 50 rounds of 100 ms (5 s of looper time) end the loop even when services keep
        // starting one another.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class && intent.getAction() != null) {
                // Robolectric lists a bind among the started services too; the cache is bound without an action.
                cache.get().onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a fresh instance, which is destroyed after the call, so no
                // state carries over from one delivery to the next.
                Service service = (Service) Robolectric.buildService((Class) type, intent).create().get();
                if (intent.getAction() != null && intent.getAction().endsWith(".CANCEL")) {
                    // Cancelling is done in onStartCommand, before the worker thread.
                    service.onStartCommand(intent, 0, 1);
                    return;
                }
                // onHandleIntent is protected, so it is called by reflection on this thread, and
                // the intent's work is complete when deliver returns.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            // A class or method that cannot be found fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Waits up to timeoutMillis for a background task, pumping meanwhile. */
    void pumpUntil(java.util.function.BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs only the work already due on the main looper; pump then adds time and
            // deliveries, and the 20 ms sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A last pump delivers whatever was queued when the loop ended, even after a timeout.
        pump();
    }
}
