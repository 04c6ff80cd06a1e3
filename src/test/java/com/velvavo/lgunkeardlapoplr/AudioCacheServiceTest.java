/*
 * Checks AudioCacheService wiring through the runner: which receivers exist after START and
 * SET_ITEM, and that a status set on the bound cache reaches both the listener and a STATUS_CHANGE
 * broadcast.
 */
package com.velvavo.lgunkeardlapoplr;

import static com.velvavo.lgunkeardlapoplr.AudioCacheServiceRunner.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final AudioCacheServiceRunner os = new AudioCacheServiceRunner();

	@Test
	public void startRegistersTheThreeReceivers() {
		os.start();
		// Both steps go out with an empty argument; only the receivers registered afterwards are
		// checked.
		os.send(AudioCacheServiceRunner.intent("START", ""));
		os.send(AudioCacheServiceRunner.intent("SET_ITEM", ""));
		for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADED", "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"})
			assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
					new Intent("com.velvavo.lgunkeardlapoplr." + action).addCategory(Intent.CATEGORY_DEFAULT)));
	}

	@Test
	public void boundClientSeesEveryStatusChange() {
		final AudioCache cache = os.start();
		cache.setStatus("http://host/a.mp3", CacheItem.CacheState.READY);
		// settle() runs the main looper, so the STATUS_CHANGE broadcast is delivered before the
		// checks.
		os.settle();
		assertTrue(os.events.contains("status http://host/a.mp3 READY"));
		// The broadcast names the key in FILE and the state name in STATUS.
		assertEquals("http://host/a.mp3", os.last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
		assertEquals("READY", os.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}
}
