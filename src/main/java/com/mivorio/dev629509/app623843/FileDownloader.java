/*
 * An IntentService that downloads one URI per queued intent into a file or directory, reporting
 * each stage through local broadcasts that carry the request's own extras plus the source URI.
 * onHandleIntent reads the extras, and downloadFile resolves the target, holds a Wi-Fi lock and
 * hands the transfer to Downloader with a DownloadListener that broadcasts progress. Cancel
 * requests arrive through onStartCommand on the main thread while the worker thread downloads, so
 * the two share the volatile fields below. onDestroy raises the same flags.
 */
package com.mivorio.dev629509.app623843;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev629509.app623843.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev629509.app623843.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev629509.app623843.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev629509.app623843.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev629509.app623843.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_CANCEL = "com.mivorio.dev629509.app623843.FileDownloader.action.CANCEL";

	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev629509.app623843.extra.TIMESTAMP";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev629509.app623843.extra.OVERWRITE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev629509.app623843.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev629509.app623843.extra.TO_PATH";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev629509.app623843.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev629509.app623843.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev629509.app623843.extra.ERROR_MESSAGE";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev629509.app623843.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev629509.app623843.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set in onCreate; broadcasts stay inside this app, so receivers must register with
	 * LocalBroadcastManager.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * These four fields are written on the main thread by onStartCommand and onDestroy, and read
	 * on the worker thread, hence volatile.
	 */
	private volatile boolean stopRequested;
	private volatile String currentUri;
	private volatile long requestTimestamp;
	volatile DownloadListener downloadListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success, or the existing file when overwrite is false and it
	 * exists. Returns null on null arguments or an IOException, after broadcasting the error. An
	 * IllegalArgumentException from an unguessable file name is not caught here.
	 */
	private File downloadFile(
			String uriStr,
			String path,
			String acceptHeader,
			Collection<String> unacceptableMimeTypes,
			boolean overwrite,
			Intent originalIntent)
	{
		if (uriStr == null || path == null)
			return null;
		File out = new File(path);
		if (out.isDirectory())
		{
			String fileName = URLUtil.guessFileName(uriStr, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			out = new File(out, fileName);
		}
		// An existing file counts as done, so onHandleIntent broadcasts DOWNLOADED with no
		// DOWNLOADING or PROGRESS before it.
		if (!overwrite && out.exists())
			return out;

		WifiManager.WifiLock wifiLock = null;

		try
		{
			// Keep Wi-Fi awake while downloading
			wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
					createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
			if (wifiLock != null)
			{
				// Not reference counted, so the single release in finally frees the lock however
				// often it was acquired.
				wifiLock.setReferenceCounted(false);
				try
				{
					// If acquiring fails, the failure is only logged and the download runs without
					// the lock.
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			String absPath = out.getAbsolutePath();

			// Notify receivers that downloading has started
			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
				intent.putExtras(originalIntent.getExtras());
			intent.putExtra(EXTRA_FROM_URI, uriStr);
			intent.putExtra(EXTRA_TO_PATH, absPath);
			broadcaster.sendBroadcast(intent);

			// Do the downloading
			downloadListener = new DownloadListener(uriStr, new Intent(originalIntent));
			// Blocks this worker thread until the transfer ends; each onProgress call hands
			// Downloader the listener's cancelled flag.
			Downloader.download(uriStr, out, acceptHeader, unacceptableMimeTypes, downloadListener);
			return out;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The caller then gets null and sends no DOWNLOADED broadcast.
			broadcastError(uriStr, e.getMessage(), originalIntent);
		}
		finally
		{
			// Only a held lock is released, which covers a failed acquire.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return null;
	}

	private void broadcastCancelled(String uriStr, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, uriStr);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String uriStr, String message, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, uriStr);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Lets an in-flight transfer see the cancel at its next progress callback.
		stopRequested = true;
		if (downloadListener != null)
			downloadListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which lets any cancel request match.
		requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Files are overwritten unless the request says otherwise.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (currentUri == null || toPath == null)
		{
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloaded = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A stop takes priority over the result: CANCELLED is sent and DOWNLOADED skipped even
		// when a file came back.
		if (stopRequested)
		{
			broadcastCancelled(currentUri, intent);
			return;
		}

		if (downloaded != null)
		{
			// Notify receivers that downloading has completed
			String absPath = downloaded.getAbsolutePath();
			Intent result = new Intent();
			result.setAction(BROADCAST_DOWNLOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				result.putExtras(intent.getExtras());
			result.putExtra(EXTRA_FROM_URI, currentUri);
			result.putExtra(EXTRA_TO_PATH, absPath);
			broadcaster.sendBroadcast(result);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A stale cancel is ignored: a request stamped 1000 is stopped by a cancel stamped
				// 1200 but not by one stamped 900; a 0 on either side always matches.
				boolean matchTimestamp = ts == 0 || requestTimestamp == 0 || ts >= requestTimestamp;

				// && binds tighter than ||, so a null URI cancels whatever is current regardless
				// of timestamp, while a given URI must be non-empty, equal currentUri and pass the
				// timestamp check.
				if (uri == null || uri.length() > 0 && uri.equals(currentUri) && matchTimestamp)
				{
					stopRequested = true;
					if (downloadListener != null)
						downloadListener.cancelled = true;
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}

		// Cancel intents are still queued for onHandleIntent like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One listener per download; cancelled is set from other threads and polled through
	 * onProgress.
	 */
	final class DownloadListener implements Downloader.ProgressListener
	{
		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;

		DownloadListener(String uri, Intent intent)
		{
			fromUri = uri;
			originalIntent = intent;
		}

		@Override
		public final int getBufferSize()
		{
			// Buffer size should be 5 percent of total or 2MB (whichever is bigger)
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytes)
		{
			// Once cancelled, progress broadcasts stop.
			if (!cancelled)
			{
				// Notify receivers on progress
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PROGRESS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					broadcast.putExtras(originalIntent.getExtras());
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
				broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcaster.sendBroadcast(broadcast);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			// Included in every later progress broadcast; 0 until this is called.
			this.totalBytes = totalBytes;
		}
	}
}
