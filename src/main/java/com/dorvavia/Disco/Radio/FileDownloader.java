/*
 * Downloads a URL to a file path taken from intent extras on the IntentService worker thread, one
 * queued request at a time. Start, progress, completion, cancellation and errors go out as local
 * broadcasts that carry the request's own extras. onStartCommand handles CANCEL intents at once on
 * the main thread by setting the shared volatile cancelled flag and the listener's flag, while
 * onHandleIntent runs each request through downloadFile. downloadFile resolves the destination,
 * holds a Wi-Fi lock, opens the connection through HttpDownloader and streams into the file, with
 * DownloadProgressListener turning progress callbacks into PROGRESS broadcasts.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * URI of the request being handled; volatile because onStartCommand reads it on the main
	 * thread to match CANCEL intents against the worker's download.
	 */
	private volatile String fromUri;
	/**
	 * Timestamp of the current request, 0 when absent; a CANCEL compares its own timestamp with
	 * this so an older cancel leaves a newer download alone.
	 */
	private volatile long timestamp;
	/**
	 * Set by a matching CANCEL or by onDestroy, and reset at the start of each request.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener of the latest download, kept so a cancel can reach the running transfer.
	 */
	DownloadProgressListener progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set in onCreate; every broadcast goes through it, so none leave the app's process.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Both flags are set so a transfer still running when the service is torn down stops at
		// its next progress report.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is handled in onStartCommand; it reaches this queue only to keep the start ids in order.
		if ("com.dorvavia.Disco.Radio.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// Reset per request so a cancel aimed at the previous download does not carry over.
		cancelled = false;
		// Get extras
		fromUri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
		// 0 when missing; a 0 on either side makes any URI-matching cancel apply.
		timestamp = intent.getLongExtra("com.dorvavia.Disco.Radio.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.dorvavia.Disco.Radio.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so an existing file is replaced unless the caller opts out.
		boolean overwrite = intent.getBooleanExtra("com.dorvavia.Disco.Radio.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
		
		// Checked after downloadFile returns, so a cancelled transfer sends CANCELLED rather than
		// DOWNLOADED even when a file came back.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		
		// Null means the inputs were missing or downloadFile already broadcast an ERROR.
		if (downloadedFile != null) {
			broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// Handle Cancel action
				if (action.equals("com.dorvavia.Disco.Radio.FileDownloader.action.CANCEL")) {
					String cancelFromUri = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.FROM_URI");
					long cancelTimestamp = intent.getLongExtra("com.dorvavia.Disco.Radio.extra.TIMESTAMP", 0);
					// Example: a cancel stamped 1000 against a request stamped 2000 is stale and
					// ignored; a stamp of 2000 or later, or 0 on either side, counts as current.
					boolean isCurrent = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp); 
					// If from_uri is null then cancel regardless
					// Else if from_uri matches, cancel current request
					if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && isCurrent)) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						
						// This runs on the main thread; the worker only sees the flag at its next
						// check.
						broadcastCancelled(fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		
		// The superclass queues every intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the destination on success or when an existing file is kept, and null on null inputs
	 * or after an IOException has been broadcast as an ERROR.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File destinationFile = new File(toPath);

		// Generate filename from url (if toPath represents an existing folder)
		if (destinationFile.isDirectory()) {
			// The name comes from the URL, e.g. a URL ending in /song.mp3 gives song.mp3.
			String toFilename = URLUtil.guessFileName(fromUri, null, null);
			
			if (toFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			
			destinationFile = new File(destinationFile, toFilename);
		}
		
		// Return the existing file if it already exists and we don't want to overwrite it
		if (!overwrite && destinationFile.exists()) {
			return destinationFile;
		}
		
		// Use wifi lock
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		
		// Download file, checking for unacceptable mime types if necessary.
		try {
			if (wifiLock != null) {
			    // Not reference-counted, so the single release in finally frees it whatever
			    // happened.
			    wifiLock.setReferenceCounted(false);
				try {
				    wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
				    e.printStackTrace();
				}
			}
			
			// Notify that download is starting
			String toUri = destinationFile.getAbsolutePath();
			Intent sendIntent = new Intent();
			sendIntent.setAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.DOWNLOADING");
			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				// Request extras are copied first so listeners can match the broadcast to their
				// request; FROM_URI and TO_PATH then overwrite those keys.
				sendIntent.putExtras(intent.getExtras());
			}
			sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", fromUri);
			sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.TO_PATH", toUri);
			localBroadcastManager.sendBroadcast(sendIntent);
			
			// A new listener per download, holding a copy of the request so its PROGRESS
			// broadcasts carry the same extras.
			progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
			
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			
			HttpURLConnection conn = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30*1000, 60*1000);
			if (conn != null) {
				// An unacceptable type is thrown as FileNotFoundException so it takes the
				// IOException path and becomes an ERROR broadcast.
				if (unacceptableTypes != null && HttpDownloader.hasUnacceptableType(conn, unacceptableTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(conn, destinationFile, progressListener);
			}
			
			return destinationFile;
		} catch (IOException e) {
			e.printStackTrace();
			
			broadcastError(fromUri, e.getMessage(), intent);
			
		} finally {
			// Runs on every exit, including thrown exceptions; isHeld guards the case where
			// acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return null;
	}
	
	/**
	 * Each broadcast helper follows the same shape: copy the request extras, then set the keys it
	 * owns.
	 */
	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.CANCELLED");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (intent != null) {
			sendIntent.putExtras(intent.getExtras());
		}
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(sendIntent);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.DOWNLOADED");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (intent != null) {
			sendIntent.putExtras(intent.getExtras());
		}
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", fromUri);
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(sendIntent);
	}
	
	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.ERROR");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (intent != null) {
			sendIntent.putExtras(intent.getExtras());
		}
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", fromUri);
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(sendIntent);
	}
	
	/**
	 * Bridges HttpDownloader's transfer callbacks to PROGRESS broadcasts; its cancelled flag is
	 * set from outside by onStartCommand or onDestroy.
	 */
	private final class DownloadProgressListener implements HttpDownloader.TransferCallback {
		private String fromUri;
		private long totalBytes;
		private Intent extrasIntent;
		boolean cancelled;
		
		DownloadProgressListener(String fromUri, Intent extrasIntent) {
			this.fromUri = fromUri;
			this.extrasIntent = extrasIntent;
		}
		
		@Override
		public final int getUpdateThreshold() {
			// Reports every 5% of the total or every 2 MiB, whichever is larger: 100 MiB gives 5
			// MiB steps, 10 MiB gives 2 MiB, and an unset total of 0 gives 2 MiB.
			return Math.max((int) (this.totalBytes * 0.05), 2*1024*1024);
		}
		
		@Override
		public final boolean reportProgress(long transferredBytes) {
			// Once cancelled, no more PROGRESS is sent, and returning the flag tells the transfer
			// to stop.
			if (!cancelled) {
				broadcastProgress(fromUri, transferredBytes, totalBytes, extrasIntent);
			}
			
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until this is called the total stays 0, which also sets the threshold above to 2
			// MiB.
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * TOTAL_BYTES is the last total the listener received, 0 if none.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.dorvavia.Disco.Radio.FileDownloader.broadcast.PROGRESS");
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (intent != null) {
			sendIntent.putExtras(intent.getExtras());
		}
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", fromUri);
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.PROGRESS_BYTES", progressBytes);
		sendIntent.putExtra("com.dorvavia.Disco.Radio.extra.TOTAL_BYTES", totalBytes);
		
		localBroadcastManager.sendBroadcast(sendIntent);
	}
}
