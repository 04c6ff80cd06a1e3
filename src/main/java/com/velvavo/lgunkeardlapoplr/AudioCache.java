/*
 * Declares the URI-keyed cache that AudioCacheMap implements: setters that write one field of an
 * entry, getters that read it back, helpers that name files under the cache directory, and one
 * slot for a status listener.
 */
package com.velvavo.lgunkeardlapoplr;

/**
 * The audio cache as bound clients and AudioCacheService see it. Keys are URIs.
 */
public interface AudioCache {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	CacheItem getItem(String key);

	String getCacheDirPath();

	void setListener(StatusListener listener);

	void setProgress(String key, int progress);

	void setProgressStatus(String key, int progress, CacheItem.CacheState status);

	void setStatus(String key, CacheItem.CacheState status);

	void setFilePath(String key, String value);

	void setDownloaded(String key, boolean value);

	boolean contains(String key);

	boolean isCached(String key);

	CacheItem.CacheState getStatus(String key);

	String getFilePath(String key);

	String getFileName(String key);

	String createFilePath(String key);
}
