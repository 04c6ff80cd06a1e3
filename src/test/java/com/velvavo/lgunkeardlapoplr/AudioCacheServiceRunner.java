/*
 * Drives a real AudioCacheService by hand. start() registers a recording receiver and an AsyncTask
 * executor once, then creates a new service and takes its AudioCache from the binder. send() and
 * destroy() end in settle(), which idles the main looper, creates every service the app started
 * and polls until none is left running. run() turns each step into an intent and prints the events
 * it produced.
 */
package com.velvavo.lgunkeardlapoplr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the OS for AudioCacheService under Robolectric: creates and binds it, sends it each step's
 * intent, starts the services it asks for and runs their work and the main looper until nothing is
 * left. Run it with -Dsteps="ACTION [argument] [overwrite] [autoplay];...;DESTROY;..." (see README).
 * The tests use it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceRunner {
	static final String EXTRA = "com.velvavo.lgunkeardlapoplr.extra.";
	static final String BROADCAST = "com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.";

	/** status changes and AudioCache broadcasts, in order, as the runner prints them */
	final List<String> events = new ArrayList<String>();
	/**
	 * Every AudioCache broadcast received, kept whole for last().
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	ServiceController<AudioCacheService> controller;
	/**
	 * The cache bound by the latest start(); it stays set after destroy().
	 */
	AudioCache cache;
	/**
	 * Services created in settle() that have not yet stopped themselves.
	 */
	private final List<ServiceController<? extends Service>> workers = new ArrayList<ServiceController<? extends Service>>();
	private final AtomicInteger tasks = new AtomicInteger();
	private BroadcastReceiver receiver;
	/**
	 * Raised for each send, so every command gets its own start id.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	AudioCache start() {
		// The receiver and executor are set up once per runner, so a start() after destroy()
		// registers nothing twice.
		if (receiver == null) {
			final IntentFilter filter = new IntentFilter();
			for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED".split(" "))
				filter.addAction(BROADCAST + name);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					broadcasts.add(intent);
					final StringBuilder text = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
					final Bundle extras = intent.getExtras();
					// Every extra key is taken to begin with EXTRA, which is cut off, so a
					// FROM_URI extra prints as FROM_URI=value.
					for (String key : extras.keySet())
						text.append(' ').append(key.substring(EXTRA.length())).append('=').append(extras.get(key));
					events.add(text.toString());
				}};
			RuntimeEnvironment.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			// AsyncTask work runs on its own thread, counted so that settle() knows when it is done.
			ShadowPausedAsyncTask.overrideExecutor(command -> {
				tasks.incrementAndGet();
				new Thread(() -> {
					try {
						command.run();
					}
					finally {
						tasks.decrementAndGet();
					}
				}).start();
			});
		}
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder from onBind is taken to be a ServiceBinder whose service is the AudioCache.
		cache = ((ServiceBinder<AudioCache>)controller.get().onBind(new Intent())).getService();
		cache.setListener((key, status) -> events.add("status " + key + " " + status));
		return cache;
	}

	/** The step's intent, its argument as both FROM_URI and FILENAME. */
	static Intent intent(String action, String argument) {
		return new Intent("com.velvavo.lgunkeardlapoplr.AudioCache.action." + action)
				.putExtra(EXTRA + "FROM_URI", argument)
				.putExtra(EXTRA + "FILENAME", argument);
	}

	/** The last AudioCache broadcast of that name, or null. */
	Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) if (intent.getAction().equals(BROADCAST + name)) found = intent;
		return found;
	}

	void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
		settle();
	}

	void destroy() {
		controller.destroy();
		// Clearing the controller makes run() start a new service on its next step other than
		// DESTROY.
		controller = null;
		settle();
	}

	/** Starts the services asked for and runs all work until nothing is left. */
	void settle() {
		// Polls for at most 20 seconds, sleeping 5 ms between rounds.
		final long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			// A started service is created and given its intent at once, and continue then looks
			// for more before any idle check.
			final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null) {
				try {
					final Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
					workers.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
				}
				catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				continue;
			}
			boolean busy = tasks.get() > 0;
			for (Iterator<ServiceController<? extends Service>> it = workers.iterator(); it.hasNext();) {
				final ServiceController<? extends Service> worker = it.next();
				// destroy() runs the main looper, so a result it hands on may start another service:
				// look again in any case.
				if (shadowOf(worker.get()).isStoppedBySelf()) {
					worker.destroy();
					it.remove();
				}
				busy = true;
			}
			// Returns only when no task runs, no worker was listed this round and the main looper
			// has nothing queued.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("work still running after 20 s");
	}

	@Test
	public void run() {
		final LinkedHashSet<String> uris = new LinkedHashSet<String>();
		// Without the property a single START step runs.
		for (String step : System.getProperty("steps", "START").split(";")) {
			final String[] words = step.trim().split("\\s+");
			System.out.println("> " + step.trim());
			if (words[0].equals("DESTROY")) destroy();
			else {
				if (controller == null) start();
				final List<String> flags = Arrays.asList(words);
				String argument = "";
				for (int i = 1; i < words.length; i++)
					if (!words[i].equals("overwrite") && !words[i].equals("autoplay")) argument = words[i];
				// Only DOWNLOAD and DELETE URIs go into the summary, each once, in first-seen
				// order.
				if (words[0].equals("DOWNLOAD") || words[0].equals("DELETE")) uris.add(argument);
				send(intent(words[0], argument)
						.putExtra(EXTRA + "OVERWRITE", flags.contains("overwrite"))
						.putExtra(EXTRA + "AUTOPLAY", flags.contains("autoplay")));
			}
			for (String event : events) System.out.println("  " + event);
			// Clearing after printing keeps each step's output to its own events.
			events.clear();
		}
		// The summary reads cache, which after a final DESTROY is the destroyed service's.
		for (String uri : uris)
			System.out.println(uri + ": status " + cache.getStatus(uri) + ", cached " + cache.isCached(uri) + ", file " + cache.getFilePath(uri));
	}
}
