/*
 * Runs on the IntentService worker thread: it parcels the map from the intent with writeToParcel,
 * stores the raw parcel bytes in the named private file, and ends with one broadcast carrying
 * FILENAME.
 */
package com.velvavo.lgunkeardlapoplr;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the parcelled AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
		final Intent result = new Intent("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME", filename);

		final Parcel parcel = Parcel.obtain();
		// Without an AUDIO_CACHE extra the call on the cast result throws, and the catch turns
		// that into ERROR.
		try {
			((AudioCacheMap)intent.getParcelableExtra("com.velvavo.lgunkeardlapoplr.extra.AUDIO_CACHE")).writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier contents of the file.
			final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
			result.setAction("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
