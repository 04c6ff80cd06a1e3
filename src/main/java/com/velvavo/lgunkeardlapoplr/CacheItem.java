/*
 * Holds one entry's mutable fields with neutral defaults (empty path, not downloaded, NONE,
 * progress 0); empty() answers a new instance each call.
 */
package com.velvavo.lgunkeardlapoplr;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	public String filePath = "";
	public boolean downloaded;
	public CacheState status = CacheState.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
