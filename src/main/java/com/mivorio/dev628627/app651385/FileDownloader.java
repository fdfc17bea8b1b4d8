/*
 * Runs queued file downloads on the IntentService worker thread and reports each one through
 * broadcasts. onHandleIntent reads the request extras and calls downloadFile. downloadFile holds a
 * Wi-Fi lock, announces DOWNLOADING, then streams the response into the target file through
 * HttpHelper. While the bytes arrive, a DownloadProgressListener sends PROGRESS broadcasts.
 * onStartCommand runs on the main thread and can set the shared cancelled flags while a transfer
 * is still running. The worker then ends the request with CANCELLED, DOWNLOADED or ERROR.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread share them.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	/**
	 * Replaced for each download in downloadFile; onStartCommand and onDestroy set its flag so
	 * that the running transfer sees a cancel.
	 */
	volatile DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Bound to one source URI; its own cancelled flag is read on every progress callback.
	 */
	private final class DownloadProgressListener implements HttpHelper.DownloadListener {
		
		private String fromUri;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}
		
		/**
		 * Sends PROGRESS only while not cancelled and hands the flag back to HttpHelper, so no
		 * PROGRESS broadcast follows a cancel.
		 */
		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, downloadedBytes, totalBytes);
			}
			return cancelled;
		}
		
		/**
		 * Starts at 0 and sums every reported size; reports of 1000 and 500 make later PROGRESS
		 * broadcasts carry 1500.
		 */
		private long totalBytes;
		@Override
		public final void onTotalBytes(long fileSize) {
			totalBytes += fileSize;
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Flagging both the service and the listener makes a download still on the worker stop
		// reporting progress.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// onStartCommand has handled a CANCEL already; it names no download to start.
		if ("com.mivorio.dev628627.app651385.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}

		// A cancel stops one download; the next one in the queue starts uncancelled.
		cancelled = false;
		// Kept in a field so that onStartCommand can match a CANCEL request against the download
		// in progress.
		fromUri = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628627.app651385.extra.UNACCEPTABLE_MIME_TYPES"); 
		// When the extra is absent, an existing file is downloaded again.
		boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev628627.app651385.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting);

		// Checked first, so a download cancelled midway reports CANCELLED even when a file was
		// returned; a null file without a cancel was already reported as ERROR by downloadFile.
		if (cancelled) {
			broadcastCancelled(fromUri);
		}
		else if (toFile != null) {
			// Defaults to false and is only passed on in the DOWNLOADED broadcast.
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", false);
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), autoplay);
		}
		
	}

	private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.PROGRESS_BYTES", downloadedBytes);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.CANCELLED");
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, boolean playAudio) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.TO_PATH", toPath);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.AUTOPLAY", playAudio);
		sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcast);
	}

	/**
	 * Returns the target file after a transfer, or the existing file when overwrite is false.
	 * Returns null after broadcasting ERROR on any IOException, and lets the
	 * IllegalArgumentException from filename guessing propagate.
	 */
	private File downloadFile(
			final String fileUri,
			final String filePath,
			String acceptHeader,
			Collection<String> unacceptableMimeTypes,
			boolean overwrite) {

		if (fileUri == null)
			return null;

		if (filePath == null)
			return null;

		File fileOrDirectory = new File(filePath);
		final File file;
		
		// A directory target takes its file name from the URL; for example, ".../track.mp3" into
		// "/sdcard/Music" gives "/sdcard/Music/track.mp3".
		if (fileOrDirectory.isDirectory()) {
			String suggestedFileName = URLUtil.guessFileName(fileUri, null, null);
			if (suggestedFileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(fileOrDirectory, suggestedFileName); 
		} else {
			file = fileOrDirectory;
		}

		// Check for a file already at the given path
		if (!overwrite && file.exists()) {
			// No network access happens here; onHandleIntent still broadcasts DOWNLOADED for this
			// existing file.
			return file;
		}

		// Get a wifi lock
		WifiManager wManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {

			if (wifiLock != null) {
				// Set the ref counted property to false so I have one controlled lock, I'll release before exit 
				wifiLock.setReferenceCounted(false);
				// A failed acquire is only printed, and the download goes on without the lock.
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String fullPath = file.getAbsolutePath();

			// Let everyone know what is being downloaded
			Intent startIntent = new Intent();
			startIntent.setAction("com.mivorio.dev628627.app651385.FileDownloader.broadcast.DOWNLOADING");
			startIntent.addCategory(Intent.CATEGORY_DEFAULT);
			startIntent.putExtra("com.mivorio.dev628627.app651385.extra.FROM_URI", fileUri);
			startIntent.putExtra("com.mivorio.dev628627.app651385.extra.TO_PATH", fullPath);
			sendBroadcast(startIntent);

			progressListener = new DownloadProgressListener(fileUri);
			// A local copy keeps this call on its own listener even if the field is reassigned.
			DownloadProgressListener listener = progressListener;
			// A cancel that arrived before this listener existed only set the service flag;
			// copying it here stops the first progress callback from broadcasting.
			if (cancelled) {
				listener.cancelled = true;
			}

			if (fileUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			
			HttpURLConnection connection = HttpHelper.openConnection(fileUri, acceptHeader, null, 30000, 60000);
			
			if (connection != null) {
				// FileNotFoundException is an IOException, so a rejected content type ends in the
				// catch below, which broadcasts ERROR with this message and returns null.
				if (unacceptableMimeTypes != null && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.downloadToFile(connection, file, listener);
			}
			
			return file;

		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fileUri, e.getMessage());
			return null;
		} finally {
			// Runs on every exit, thrown exceptions included; because the lock is not
			// reference-counted, one release frees it.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. A CANCEL without FROM_URI cancels whatever is current; one with a URI
	 * cancels only an exact match, and an empty string never matches. The intent is still queued
	 * through super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			String action = intent.getAction();
			if (action != null && (action.equals("com.mivorio.dev628627.app651385.FileDownloader.action.CANCEL"))) {
				
				String consideredUri = intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FROM_URI");
				if (consideredUri == null 
						|| (consideredUri.length() > 0 
						&& consideredUri.equals(fromUri))) {
					
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					broadcastCancelled(fromUri);
				}
				
			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
