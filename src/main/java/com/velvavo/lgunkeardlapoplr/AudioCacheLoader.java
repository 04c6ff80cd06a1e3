/*
 * Runs on the IntentService worker thread and turns the bytes of the named private file back into
 * a map through AudioCacheMap.CREATOR, ending with one broadcast either way.
 */
package com.velvavo.lgunkeardlapoplr;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.nio.file.Files;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap, then broadcasts LOADED with the
 * map in AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
		final Intent result = new Intent("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries FILENAME whether it ends as LOADED or as ERROR.
		result.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME", filename);

		final Parcel parcel = Parcel.obtain();
		try {
			final byte[] data = Files.readAllBytes(getFileStreamPath(filename).toPath());
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end, so without this rewind
			// createFromParcel would read past the data.
			parcel.setDataPosition(0);
			result.putExtra("com.velvavo.lgunkeardlapoplr.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		}
		catch (Exception e) {
			// A missing file or unreadable data, such as an unknown status name, only changes the
			// action, and AUDIO_CACHE is then absent from the reply.
			result.setAction("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
