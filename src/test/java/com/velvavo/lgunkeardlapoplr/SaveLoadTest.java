/*
 * Checks SAVE_CACHE and LOAD_CACHE through the runner: a saved map comes back in a new service, a
 * failed load keeps the current map, a load sent during a save waits for it, and stopping the
 * service saves to the file last loaded.
 */
package com.velvavo.lgunkeardlapoplr;

import static com.velvavo.lgunkeardlapoplr.AudioCacheServiceRunner.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	private final AudioCacheServiceRunner os = new AudioCacheServiceRunner();

	/**
	 * One downloaded entry with a path and one ERROR entry with neither, so both kinds go through
	 * the round trip.
	 */
	private void twoEntries() {
		os.cache.setFilePath("http://host/a.mp3", "/audio/a.mp3");
		os.cache.setDownloaded("http://host/a.mp3", true);
		os.cache.setStatus("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
		os.cache.setStatus("http://host/b.mp3", CacheItem.CacheState.ERROR);
	}

	@Test
	public void savedMapIsLoadedByANewService() {
		os.start();
		twoEntries();
		os.send(AudioCacheServiceRunner.intent("SAVE_CACHE", "mine.dat"));
		assertEquals("mine.dat", os.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("mine.dat").exists());

		os.destroy();
		os.start();
		os.send(AudioCacheServiceRunner.intent("LOAD_CACHE", "mine.dat"));
		assertNotNull(os.last("LOADED"));
		assertTrue(os.cache.isCached("http://host/a.mp3"));
		assertEquals("/audio/a.mp3", os.cache.getFilePath("http://host/a.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, os.cache.getStatus("http://host/a.mp3"));
		assertEquals(CacheItem.CacheState.ERROR, os.cache.getStatus("http://host/b.mp3"));
		// The listener set in start() still hears changes after the load.
		os.cache.setStatus("http://host/b.mp3", CacheItem.CacheState.READY);
		assertTrue(os.events.contains("status http://host/b.mp3 READY"));
	}

	@Test
	public void missingFileIsAnErrorAndKeepsTheMap() {
		os.start();
		twoEntries();
		os.send(AudioCacheServiceRunner.intent("LOAD_CACHE", "nosuch.dat"));
		// The missing file gives ERROR, and the entries set before remain.
		assertNotNull(os.last("ERROR"));
		assertTrue(os.cache.isCached("http://host/a.mp3"));
	}

	@Test
	public void loadAskedDuringASaveWaitsForIt() {
		os.start();
		twoEntries();
		// Both commands go in before any settle(), so the save is still running when the load
		// arrives.
		os.controller.withIntent(AudioCacheServiceRunner.intent("SAVE_CACHE", "mine.dat")).startCommand(0, 1);
		os.controller.withIntent(AudioCacheServiceRunner.intent("LOAD_CACHE", "mine.dat")).startCommand(0, 2);
		// The load is held back, with its file name in pendingFileName.
		assertEquals("mine.dat", os.controller.get().pendingFileName);
		os.settle();
		// settle() then lets both run, and SAVED is received before LOADED.
		assertTrue(os.broadcasts.indexOf(os.last("SAVED")) < os.broadcasts.indexOf(os.last("LOADED")));
		assertTrue(os.cache.isCached("http://host/a.mp3"));
	}

	@Test
	public void stopUnregistersAndSavesBackToTheLoadedFile() {
		os.start();
		twoEntries();
		os.send(AudioCacheServiceRunner.intent("SAVE_CACHE", "mine.dat"));
		os.send(AudioCacheServiceRunner.intent("LOAD_CACHE", "mine.dat"));
		// Changed after the load, so only a save made on destroy() can carry it into the file.
		os.cache.setDownloaded("http://host/b.mp3", true);
		os.destroy();
		// destroy() also unregisters the receiver for FileDownloader results.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)));

		os.start();
		os.send(AudioCacheServiceRunner.intent("LOAD_CACHE", "mine.dat"));
		assertTrue(os.cache.isCached("http://host/b.mp3"));
	}
}
