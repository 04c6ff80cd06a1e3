/*
 * Handles one download per intent on the worker thread. It refuses an existing target unless
 * OVERWRITE is set, announces DOWNLOADING, streams the response into TO_PATH and ends with
 * DOWNLOADED or ERROR. One extras holder collects FROM_URI, then TO_PATH, then ERROR_MESSAGE or
 * AUTOPLAY, so each broadcast carries every extra added before it.
 */
package com.velvavo.lgunkeardlapoplr;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH off the main thread and tells AudioCacheService by broadcast.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * putExtras copies the holder's extras at call time, so later additions do not reach
	 * broadcasts already sent.
	 */
	private void broadcast(String action, Intent extras) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUri = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH");
		final File file = new File(toPath);
		final Intent extras = new Intent();
		extras.putExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI", fromUri);

		if (file.exists() && !intent.getBooleanExtra("com.velvavo.lgunkeardlapoplr.extra.OVERWRITE", false)) {
			// Only FROM_URI is set at this point, so CANCELLED carries no TO_PATH.
			broadcast("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.CANCELLED", extras);
			return;
		}

		extras.putExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH", toPath);
		broadcast("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.DOWNLOADING", extras);
		try {
			final URLConnection connection = new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.ACCEPT_HEADER"));
			// An error status throws here, before anything is written.
			final InputStream in = connection.getInputStream();
			try {
				final String type = connection.getContentType();
				final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velvavo.lgunkeardlapoplr.extra.UNACCEPTABLE_MIME_TYPES");
				// The parameters after the semicolon are dropped, so text/html; charset=utf-8 is
				// checked as text/html; with no list every type is accepted.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
					throw new IOException(getString(R.string.unacceptable_mime_type, type));

				final OutputStream out = new FileOutputStream(file);
				try {
					in.transferTo(out);
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			// Any I/O failure removes the file at TO_PATH, including one that existed before when
			// OVERWRITE was set; ERROR_MESSAGE holds the exception class and message.
			file.delete();
			extras.putExtra("com.velvavo.lgunkeardlapoplr.extra.ERROR_MESSAGE", e.toString());
			broadcast("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.ERROR", extras);
			return;
		}

		extras.putExtra("com.velvavo.lgunkeardlapoplr.extra.AUTOPLAY", intent.getBooleanExtra("com.velvavo.lgunkeardlapoplr.extra.AUTOPLAY", false));
		broadcast("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.DOWNLOADED", extras);
	}
}
