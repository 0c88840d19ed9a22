/*
 * Runs AudioCacheService against local HTTP servers. The first test downloads through a started
 * intent, overwrites the file, restarts the service to read the saved map and deletes the entry.
 * The second test runs FileDownloader on its own thread, so a cancel can arrive in the middle of a
 * transfer. Host delivers the started intents and runs the main looper between steps, so each
 * assertion sees the work that the previous step queued.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvavia.Disco.Radio.stub.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache downloads through FileDownloader, keeps its map file, cancels and deletes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    @Test
    public void downloadKeepAcrossRestartAndDelete() throws Exception {
        RadioServer server = RadioServer.start(0);
        try {
            Host host = new Host();
            AudioCacheService cache = host.cache.get();
            // The map file is chosen and pumped before any download, so the entry is recorded in
            // that map.
            cache.setCurrentFile("audio_cache.dat");
            host.pump();
            String url = "http://localhost:" + server.getPort() + "/files/song.wav";
            Intent download = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
            download.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", url);
            download.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
            host.deliver(download);
            host.pump();
            assertTrue(cache.isCached(url));
            File file = new File(cache.getFilePath(url));
            assertTrue(file.length() > 0);

            // A download with overwrite replaces the cached file.
            long length = file.length();
            // Shrinks the cached file to one byte, so an unchanged length afterwards shows that
            // the overwrite download really ran.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(1);
            }
            download.putExtra("com.dorvavia.Disco.Radio.extra.OVERWRITE", true);
            host.deliver(download);
            host.pump();
            assertEquals(length, new File(cache.getFilePath(url)).length());

            // A new service reads the map file again.
            host.cache.destroy();
            host.pump();
            // Puts null under the map file's name in the static cache, so the restarted service
            // cannot reuse the destroyed one's map and has to read the file.
            AudioCacheService.putCache("audio_cache.dat", null);
            ServiceController<AudioCacheService> restarted = Robolectric.buildService(AudioCacheService.class).create();
            AudioCacheService again = restarted.get();
            again.setCurrentFile("audio_cache.dat");
            host.pump();
            assertTrue(again.isCached(url));

            assertTrue(again.deleteItem(url));
            // The deletion finishes off the calling thread, so the test polls for up to 5 s
            // instead of checking at once.
            host.pumpUntil(() -> !file.exists() && !again.isCached(url), 5000);
            assertFalse(file.exists());
            assertFalse(again.isCached(url));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        Host host = new Host();
        AudioCacheService cache = host.cache.get();
        cache.setCurrentFile("audio_cache.dat");
        host.pump();
        // A 3 MB file whose second half is held back until the cancel has been sent.
        final CountDownLatch cancelSent = new CountDownLatch(1);
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            // Each half is 1,500,000 bytes; declaring 3,000,000 keeps the client waiting for more
            // after the first write.
            byte[] half = new byte[1500000];
            exchange.sendResponseHeaders(200, 2 * half.length);
            exchange.getResponseBody().write(half);
            exchange.getResponseBody().flush();
            try {
                // Waits at most 10 s for the cancel; writing to a connection the client has closed
                // throws, and that is swallowed.
                cancelSent.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(half);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        web.start();
        try {
            final String url = "http://localhost:" + web.getAddress().getPort() + "/big.mp3";
            // The download only queues a started intent. The test takes that intent itself,
            // because Host.deliver would run the whole transfer on this thread.
            assertTrue(cache.download(url, false, false, null));
            final Intent request = shadowOf(host.app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            // Half a second lets the worker read the first half before the cancel goes out.
            Thread.sleep(500);
            cache.cancelDownload(url);
            // The cancel is a second started intent. Handing it to onStartCommand, as Host does
            // for a CANCEL, reaches the downloader while its worker is still busy.
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
            // Only now does the server send the rest, so the transfer cannot complete before the
            // cancel.
            cancelSent.countDown();
            worker.join(10000);
            assertFalse(worker.isAlive());
            host.pump();
            // Pumping first lets the main looper pass on what the worker reported before the state
            // is read.
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
            assertFalse(cache.isCached(url));
        } finally {
            web.stop(0);
        }
    }
}
