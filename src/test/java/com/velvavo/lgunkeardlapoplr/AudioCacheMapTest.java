/*
 * Checks AudioCacheMap on its own: neutral answers for absent keys, entries added by setters,
 * which setters notify the listener, fresh path naming and a parcel round trip.
 */
package com.velvavo.lgunkeardlapoplr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void absentKeysAnswerNeutralValuesAndSettersAddTheEntry() {
		final AudioCacheMap map = new AudioCacheMap();
		final List<String> changes = new ArrayList<String>();
		// The listener records key and status; only setProgressStatus below fires it, since
		// setFilePath and setDownloaded do not notify.
		map.setListener((key, status) -> changes.add(key + " " + status));
		assertEquals(CacheItem.CacheState.NONE, map.getStatus("a"));
		assertEquals("", map.getFilePath("a"));
		assertFalse(map.contains("a"));

		map.setFilePath("a", "/x/a.mp3");
		assertTrue(map.contains("a"));
		assertFalse(map.isCached("a"));
		map.setDownloaded("a", true);
		assertTrue(map.isCached("a"));
		map.setProgressStatus("b", 50, CacheItem.CacheState.DOWNLOADING);
		assertTrue(map.contains("b"));
		assertEquals("[b DOWNLOADING]", changes.toString());
	}

	@Test
	public void createFilePathIsNamedAfterTheUriAndFresh() throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		final File first = new File(map.createFilePath("http://host/music/song.mp3?v=1"));
		assertEquals(new File(map.getCacheDirPath()), first.getParentFile());
		// endsWith rather than equals, because a song.mp3 already in the cache directory would
		// make this path 1_song.mp3 or later.
		assertTrue(first.getName().endsWith("song.mp3"));
		first.getParentFile().mkdirs();
		// Occupying the first path forces the next call onto a numbered name.
		first.createNewFile();
		final String second = map.createFilePath("http://host/music/song.mp3?v=1");
		assertNotEquals(first.getPath(), second);
		assertFalse(new File(second).exists());
	}

	@Test
	public void parcelRoundTripKeepsEveryEntry() {
		final AudioCacheMap map = new AudioCacheMap();
		map.setFilePath("a", "/x/a.mp3");
		map.setDownloaded("a", true);
		map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
		map.setProgressStatus("b", 40, CacheItem.CacheState.ERROR);
		final Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// writeToParcel leaves the position at the end; rewinding lets CREATOR read from the
		// start.
		parcel.setDataPosition(0);
		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("/x/a.mp3", copy.getFilePath("a"));
		assertTrue(copy.isCached("a"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, copy.getStatus("a"));
		assertEquals(CacheItem.CacheState.ERROR, copy.getStatus("b"));
		assertEquals(40, copy.getItem("b").progress);
		// b came only from setProgressStatus, so its downloaded flag stays false in the copy.
		assertFalse(copy.isCached("b"));
	}
}
