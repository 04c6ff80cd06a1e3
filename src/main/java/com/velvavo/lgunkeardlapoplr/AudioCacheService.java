/*
 * Keeps an in-memory audio cache keyed by source URI inside an Android service and exposes it
 * through the AudioCache interface, passing every lookup and update to the held map. Downloads,
 * cache saving and cache loading are handed to separate services by intent. Three inner receivers
 * turn the results those services broadcast back into cache state changes and re-broadcast them
 * under AudioCache actions. Saving and loading share the saving, savingFileName and
 * pendingFileName state, so a load requested during a save waits until that save ends. Commands
 * arrive through onStartCommand, and onDestroy saves the cache to the file last loaded.
 */
package com.velvavo.lgunkeardlapoplr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Name of the cache file last loaded successfully. Only the loader receiver sets it, so it
	 * stays empty until a load completes, and an onDestroy before then saves nothing because
	 * saveCache rejects empty names.
	 */
	String defaultFileName = "";
	// cache file to load once the running save has finished
	String pendingFileName = "";
	/**
	 * A finished load replaces this map with the parcelled one, and onDestroy sets it to null.
	 * That is why every delegating method checks for null and falls back to an empty item, an
	 * empty string, false or NONE.
	 */
	AudioCache cache = new AudioCacheMap();
	/**
	 * Outside observer told about each status change after the STATUS_CHANGE broadcast has gone
	 * out; it may be null.
	 */
	private AudioCache.StatusListener listener;
	
	private final Handler handler = new Handler();

	@Override
	public final CacheItem getItem(String key) {
		return cache != null? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(AudioCache.StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) cache.setProgress(key, progress);
	}

	@Override
	public final void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
		if (cache != null) cache.setProgressStatus(key, progress, status);
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null) cache.setStatus(key, status);
	}

	@Override
	public final void setFilePath(String key, String value) {
		if (cache != null) cache.setFilePath(key, value);
	}

	@Override
	public final void setDownloaded(String key, boolean value) {
		if (cache != null) cache.setDownloaded(key, value);
	}
	
	/**
	 * Returns true when the file is already on disk (after announcing it) or when a download has
	 * been queued. Returns false for a null or empty URI, a missing cache or no network. With
	 * overwrite false and an existing cached file nothing is fetched; otherwise the item goes to
	 * QUEUED, gets a fresh path from createFilePath, and FileDownloader is started.
	 */
	public final boolean download(final String fromUri,
			boolean overwrite,
			boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		
		// An entry marked cached whose file has vanished from disk falls through to a new download
		// instead of reporting ALREADY_IN_CACHE.
		if (!overwrite && cache.isCached(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);
			final File file = new File(toPath);

			if (file.exists()) {
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
				
				Intent intent = new Intent();
				intent.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI", fromUri);
				intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH", toPath);
				intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		if (!NetworkUtil.isAvailable())
			return false;
		
		cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
		
		// The cache directory is created before a path inside it is handed out, so the downloader
		// has somewhere to write; mkdirs just returns false when the directory already exists.
		final File dir = new File(cache.getCacheDirPath());
		dir.mkdirs();
		
		final String toPath = cache.createFilePath(fromUri);
		cache.setFilePath(fromUri, toPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI", fromUri);
		// The path is read back from the cache rather than taken from toPath, so the downloader
		// gets whatever setFilePath stored.
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH", cache.getFilePath(fromUri));
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.AUTOPLAY", autoplay);
		// The downloader always receives false here, whatever the caller passed; the overwrite
		// argument only decides whether the on-disk check above is skipped.
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.OVERWRITE", false);
		final ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
		unacceptable_mime_types.add("text/html");
		intent.putStringArrayListExtra("com.velvavo.lgunkeardlapoplr.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
		
		startService(intent);
		
		return true;
	}

	/**
	 * The status travels as its enum name string under the FILE-keyed broadcast, so receivers get
	 * text rather than the enum value.
	 */
	final void broadcastStatus(String key, CacheItem.CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.STATUS", status.name());
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILE", key);
		sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, for failures where no specific key or text is at
	 * hand.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILE", "");
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String key) {
		return cache != null? cache.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key) {
		return cache != null? cache.isCached(key) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String key) {
		return cache != null? cache.getStatus(key) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String key) {
		return cache != null? cache.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String key) {
		return cache != null? cache.getFileName(key) : "";
	}

	@Override
	public final String createFilePath(String key) {
		return cache != null? cache.createFilePath(key) : "";
	}
	
	/**
	 * File the running save writes to. A second save to the same name is ignored until the saver
	 * reports back and clears it.
	 */
	private String savingFileName;
	
	/**
	 * True from saveCache until the saver broadcasts SAVED, CANCELLED or ERROR for savingFileName;
	 * while it is true, loadCache only records a pending name.
	 */
	private boolean saving;
	
	/**
	 * Name of the load in progress; a repeated loadCache for the same name is ignored.
	 */
	private String loadingFileName;
	
	private boolean loading;
	
	final void saveCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map travels in the intent as a parcelable extra. The saving flag is raised before
		// startService so that a load requested right afterwards is deferred.
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME", filename);
		saving = true;
		savingFileName = filename;
		startService(intent);
	}

	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName))
			return;
		// Example: a save of "b.dat" is running and loadCache("a.dat") arrives, so pendingFileName
		// becomes "a.dat". When the saver reports on "b.dat", its receiver calls
		// loadCache("a.dat"). Only the latest deferred name is kept.
		if (saving) {
			pendingFileName = filename;
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(intent);
		
		// Clears the pending name when this call is the deferred load itself, so that load is not
		// started a second time.
		if (filename.equals(pendingFileName)) pendingFileName = "";
	}

	/**
	 * Returns false for a null or empty URI, a missing cache, no network, or an entry not marked
	 * cached. Returns true when there is nothing to delete or when a deletion has started.
	 * FileDeleteTask does the actual deletion, and its outcome is reported later by broadcast.
	 */
	public final boolean deleteFile(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0 ||
				!NetworkUtil.isAvailable() || !cache.isCached(fromUri))
			return false;
		
		final String filePath = cache.getFilePath(fromUri);
		// An empty stored path counts as success and leaves the entry unchanged.
		if (filePath == null || filePath.length() <= 0)
			return true;
		
		final File file = new File(filePath);
		// A file that is already gone is treated as deleted: the entry is marked not downloaded
		// and READY, and no DELETED broadcast is sent.
		if (!file.exists()) {
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
			return true;
		}
		
		FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public final void onDeleted(boolean result) {
				// On success the entry is kept but drops back to not downloaded and READY, and
				// DELETED reports both the URI and the removed path. On failure, a message
				// formatted with the path goes out as ERROR.
				if (result) {
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.DELETED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI", fromUri);
					intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH", filePath);
					sendBroadcast(intent);
				}
				else {
					final String message = getString(R.string.unable_to_delete_file, filePath);

					Intent intent = new Intent();
					intent.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.ERROR");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.ERROR_MESSAGE", message);
					intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILE", fromUri);
					sendBroadcast(intent);
				}
			}});
		fileDeleteTask.execute(filePath);
		
		return true;
	}

	/**
	 * Both the saver and loader receivers use this; the FILENAME extra tells listeners which cache
	 * file was cancelled.
	 */
	final void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Maps FileDownloader broadcasts onto cache state and re-broadcasts DOWNLOADING, DOWNLOADED
	 * and ERROR under AudioCache actions; CANCELLED only changes the status. Events for URIs
	 * absent from the current cache are dropped, for example after a load has replaced the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	
			if ("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
	
					Intent broadcast = new Intent();
					broadcast.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH", toPath);
					sendBroadcast(broadcast);
				}
			}
	
			if ("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH");
					// The downloaded flag is set before the status, so anything reacting to the
					// DOWNLOADED status change already sees it.
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	
					// The AUTOPLAY value given to download() comes back through the downloader and
					// is forwarded unchanged; it defaults to false if absent.
					final boolean autoplay = intent.getBooleanExtra("com.velvavo.lgunkeardlapoplr.extra.AUTOPLAY", false);
	
					Intent broadcast = new Intent();
					broadcast.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.TO_PATH", toPath);
					broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
			}
			else if ("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
	
					final String message = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.ERROR_MESSAGE");
					// Without a message, the generic error with an empty FILE is sent instead, so
					// the failing URI is not reported.
					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.ERROR_MESSAGE", message);
						broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILE", fromUri);
						sendBroadcast(broadcast);
					}
					else broadcastError();
				}
			}
		}
	}

	/**
	 * Ends a save. Only broadcasts whose filename matches savingFileName count. Each outcome
	 * clears the saving state and then starts any load deferred by loadCache; saving must be reset
	 * first, or that loadCache would defer again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	
			if ("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// loadCache has already cleared this when it starts the load. Clearing it
						// here also drops the name when loadCache returned early, for example
						// because that file is already loading.
						pendingFileName = "";
					}
				}
			}
			else if ("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Ends a load. Only results whose filename matches loadingFileName count, so a late broadcast
	 * for an earlier request is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	
			if ("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					defaultFileName = filename;
					
					// The parcelled map replaces the current cache entirely, discarding the old
					// entries. That is why the status listener is attached again to the new
					// instance just below.
					cache = intent.getParcelableExtra("com.velvavo.lgunkeardlapoplr.extra.AUDIO_CACHE");
					
					if (filename.equals(pendingFileName)) pendingFileName = "";

					cache.setListener(new AudioCache.StatusListener() {
						@Override
						public final void onStatusChanged(String key, CacheItem.CacheState status) {
							broadcastStatus(key, status);
							if (listener != null) listener.onStatusChanged(key, status);
						}});
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.velvavo.lgunkeardlapoplr.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
    private FileDownloaderReceiver downloaderReceiver;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private AudioCacheSaverReceiver saverReceiver;
    
	/**
	 * Makes sure a usable map exists and wires its status changes to STATUS_CHANGE broadcasts and
	 * to the outside listener. It then registers each of the three receivers if it is not already
	 * set, resetting the saving and loading state alongside.
	 */
	@Override
    public void onCreate() {
		NetworkUtil.init(this);
		// A map identical to AudioCacheMap.EMPTY is swapped for a fresh one, so updates never land
		// in that constant.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new AudioCache.StatusListener() {
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheState status) {
				broadcastStatus(key, status);
				if (listener != null) listener.onStatusChanged(key, status);
			}});

		if (downloaderReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.velvavo.lgunkeardlapoplr.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
	    }

		if (saverReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.CANCELLED");
	        intentFilter.addAction("com.velvavo.lgunkeardlapoplr.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	    	saverReceiver = new AudioCacheSaverReceiver();
	    	if (saverReceiver != null) {
	    		registerAppReceiver(saverReceiver, intentFilter);
	    		
				saving = false;
				savingFileName = "";
	    	}
		}

		if (loaderReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.LOADED");
	        intentFilter.addAction("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.CANCELLED");
	        intentFilter.addAction("com.velvavo.lgunkeardlapoplr.AudioCacheLoader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	    	loaderReceiver = new AudioCacheLoaderReceiver();
	    	if (loaderReceiver != null) {
	    		registerAppReceiver(loaderReceiver, intentFilter);
	    		
				loading = false;
				loadingFileName = "";
	    	}
		}
    }
    
	/**
	 * On API 33 (TIRAMISU) and later, receivers are registered with RECEIVER_NOT_EXPORTED, so only
	 * broadcasts from this app reach them; earlier versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}
    
	@Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get this service wrapped in a ServiceBinder and call the AudioCache
        // methods on it.
        return new ServiceBinder<AudioCache>(this);
    }
	
	@Override
    public boolean onUnbind(Intent intent) {
    	// Returning true makes Android call onRebind when clients bind again later.
    	return true;
    }

	@Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// persist the cache to the file it was last loaded from
		saveCache(defaultFileName);
		
		// This runs after saveCache on purpose, because saveCache returns early on a null cache.
		// savingFileName was cleared above, so the duplicate-name check cannot block that final
		// save.
		if (cache != null) cache.setListener(null);
		cache = null;
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start intent is expected to carry one of the actions below; START and SET_ITEM do
		// nothing beyond starting the service.
		final String action = intent.getAction();
		
		if (action.equals("com.velvavo.lgunkeardlapoplr.AudioCache.action.START")) {}
		else if (action.equals("com.velvavo.lgunkeardlapoplr.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
			// With no name given, save and load both fall back to the same default file, so they
			// pair up.
			if (filename == null || filename.length() == 0) filename = "com.velvavo.lgunkeardlapoplr_cache.dat";
			saveCache(filename);
		}
		else if (action.equals("com.velvavo.lgunkeardlapoplr.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.velvavo.lgunkeardlapoplr_cache.dat";
			loadCache(filename);
		}
		else if (action.equals("com.velvavo.lgunkeardlapoplr.AudioCache.action.SET_ITEM")) {}
		else if (action.equals("com.velvavo.lgunkeardlapoplr.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.velvavo.lgunkeardlapoplr.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.velvavo.lgunkeardlapoplr.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.velvavo.lgunkeardlapoplr.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.velvavo.lgunkeardlapoplr.extra.FROM_URI");
			deleteFile(fromUri);
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// start command arrives.
		return START_NOT_STICKY;
    }
}
