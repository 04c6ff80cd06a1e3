/*
 * Calls File.delete on every given path in doInBackground and passes the combined outcome to the
 * callback from onPostExecute.
 */
package com.velvavo.lgunkeardlapoplr;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * they were all deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		// &= does not short-circuit, so every path is still tried after a failure; an empty list
		// of paths answers true.
		for (String path : paths) result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleted(result);
	}
}
