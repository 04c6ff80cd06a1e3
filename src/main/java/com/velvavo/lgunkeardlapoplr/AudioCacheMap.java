/*
 * Keeps one CacheItem per URI in a HashMap and implements AudioCache over it. Writes go through
 * item(), which creates an entry on first use, while reads go through getItem() and never add one.
 * Only the two status setters call the listener. writeToParcel and CREATOR fix the byte layout
 * that AudioCacheSaver writes to disk and AudioCacheLoader reads back.
 */
package com.velvavo.lgunkeardlapoplr;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by URI. Getters of an absent key answer neutral values; setters add the entry.
 * The listener is told of status changes and is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCache.StatusListener listener;

	/**
	 * Every setter reaches its entry through here, which is why setting any field adds the key;
	 * the getters avoid it so that reading never adds one.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void statusChanged(String key, CacheItem.CacheState status) {
		if (listener != null) listener.onStatusChanged(key, status);
	}

	@Override
	public CacheItem getItem(String key) {
		// An absent key answers a fresh item that is not stored, so changing it leaves the map as
		// it was.
		return contains(key)? items.get(key) : CacheItem.empty();
	}

	/**
	 * Android points java.io.tmpdir at the app's cache dir, so this needs no Context.
	 */
	@Override
	public String getCacheDirPath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public void setListener(AudioCache.StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String key, int progress) {
		// Progress alone does not notify the listener.
		item(key).progress = progress;
	}

	@Override
	public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
		final CacheItem item = item(key);
		item.progress = progress;
		item.status = status;
		statusChanged(key, status);
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState status) {
		item(key).status = status;
		statusChanged(key, status);
	}

	@Override
	public void setFilePath(String key, String value) {
		item(key).filePath = value;
	}

	@Override
	public void setDownloaded(String key, boolean value) {
		item(key).downloaded = value;
	}

	@Override
	public boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		// An absent key answers false without adding an entry.
		return contains(key) && items.get(key).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getFilePath(String key) {
		return getItem(key).filePath;
	}

	@Override
	public String getFileName(String key) {
		// For an absent key the path is empty, and so is the answered name.
		return new File(getFilePath(key)).getName();
	}

	/**
	 * A new path in the cache dir, named after the URI's last path segment, that no file holds yet.
	 */
	@Override
	public String createFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() <= 0) name = "audio";
		File file = new File(getCacheDirPath(), name);
		// Tries song.mp3, then 1_song.mp3, 2_song.mp3 and so on; nothing is created, so until a
		// file is written there a second call answers the same path.
		for (int i = 1; file.exists(); i++) file = new File(getCacheDirPath(), i + "_" + name);
		return file.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// After the count, each entry is key, filePath, downloaded as 0 or 1, status name,
		// progress; CREATOR must read in this same order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeInt(item.downloaded? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			// Reads back what writeToParcel wrote; the new map has no listener, and an unknown
			// status name makes valueOf throw.
			for (int count = source.readInt(); count > 0; count--) {
				final CacheItem item = map.item(source.readString());
				item.filePath = source.readString();
				item.downloaded = source.readInt() != 0;
				item.status = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
