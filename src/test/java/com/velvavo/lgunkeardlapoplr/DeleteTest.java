/*
 * Checks the DELETE action through the runner: a cached file is removed and reported, a file that
 * cannot be removed gives ERROR and stays cached, and a missing file only resets the entry.
 */
package com.velvavo.lgunkeardlapoplr;

import static com.velvavo.lgunkeardlapoplr.AudioCacheServiceRunner.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
	private final AudioCacheServiceRunner os = new AudioCacheServiceRunner();

	/** A downloaded entry whose file exists. */
	private File cached(String uri) throws IOException {
		final File file = new File(os.cache.createFilePath(uri));
		// The cache directory may not exist yet, and createNewFile fails without it.
		file.getParentFile().mkdirs();
		file.createNewFile();
		os.cache.setFilePath(uri, file.getPath());
		os.cache.setDownloaded(uri, true);
		return file;
	}

	@Test
	public void deleteRemovesTheFileAndTheCachedFlag() throws IOException {
		os.start();
		final File file = cached("http://host/a.mp3");
		os.send(AudioCacheServiceRunner.intent("DELETE", "http://host/a.mp3"));
		assertFalse(file.exists());
		assertFalse(os.cache.isCached("http://host/a.mp3"));
		// The entry stays in the map, marked READY and no longer downloaded.
		assertEquals(CacheItem.CacheState.READY, os.cache.getStatus("http://host/a.mp3"));
		final Intent deleted = os.last("DELETED");
		assertEquals("http://host/a.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void fileThatCannotBeDeletedIsAnError() throws IOException {
		os.start();
		final File folder = cached("http://host/folder.mp3");
		// A non-empty directory now sits at the path, so File.delete answers false there.
		folder.delete();
		new File(folder, "inside").mkdirs();
		os.send(AudioCacheServiceRunner.intent("DELETE", "http://host/folder.mp3"));
		assertTrue(os.cache.isCached("http://host/folder.mp3"));
		assertNull(os.last("DELETED"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_delete_file, folder.getPath()),
				os.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void goneFileIsResetAndUncachedUriIsRefused() throws IOException {
		os.start();
		cached("http://host/gone.mp3").delete();
		os.send(AudioCacheServiceRunner.intent("DELETE", "http://host/gone.mp3"));
		// The missing file still leaves the entry uncached and READY, though no DELETED follows.
		assertFalse(os.cache.isCached("http://host/gone.mp3"));
		assertEquals(CacheItem.CacheState.READY, os.cache.getStatus("http://host/gone.mp3"));
		assertNull(os.last("DELETED"));
		// deleteFile answers false for a URI that never entered the cache.
		assertFalse(os.controller.get().deleteFile("http://host/never.mp3"));
	}
}
