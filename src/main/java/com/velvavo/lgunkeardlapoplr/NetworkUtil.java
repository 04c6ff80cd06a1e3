/*
 * Holds the application context in a static field and answers whether the active network is
 * connected; no active network answers false.
 */
package com.velvavo.lgunkeardlapoplr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks ConnectivityManager for a connected network, through the context that AudioCacheService hands
 * over in onCreate.
 */
public final class NetworkUtil {
	private static Context context;

	/**
	 * isAvailable reads this field, so init has to come first.
	 */
	static void init(Context context) {
		NetworkUtil.context = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
