/*
 * Runs as a bound and started Android service that owns an in-memory audio cache store and drives
 * three helper services: a file downloader, a cache saver and a cache loader. Requests come in
 * through onStartCommand actions or direct calls from bound clients. Each request updates item
 * status and paths in the store and starts a helper; the helper's result comes back through one of
 * three receivers registered in onCreate and is re-sent under this service's own AudioCache
 * broadcast names. Save and load share file-name state: requestCache saves the current file first
 * and marks the new one pending, and the saver receiver starts that load when the save ends.
 */
package com.dorvarel.qiraatalquran;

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

/**
 * Implements CacheStore itself so bound clients can query the store through the service, while the
 * data lives in cache, which a successful load replaces wholesale.
 */
public class AudioCacheService extends Service implements CacheStore {

	private final Handler handler = new Handler();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private CacheListener listener;

	/**
	 * Name of the save in flight, or empty; startSave refuses a second save to the same name, and
	 * the saver receiver ignores results carrying any other name.
	 */
	String saveFileName;
	/**
	 * Name of the load in flight, or empty; it is used the same way as saveFileName, by startLoad
	 * and the loader receiver.
	 */
	String loadFileName;
	/**
	 * File the current store was loaded from. It stays empty until a load succeeds, which makes
	 * requestCache load directly instead of saving first, and makes onDestroy skip its final save.
	 */
	String cacheFileName = "";
	/**
	 * File to load once the current save ends. requestCache sets it, and it is cleared when a load
	 * for that name starts or completes.
	 */
	String pendingFileName = "";
	
	/**
	 * Backing store. It is set to null in onDestroy, after which every forwarding method returns a
	 * neutral value.
	 */
	CacheStore cache = new AudioCacheMap();

	boolean saving;
	boolean loading;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// A store that is the shared AudioCacheMap.INSTANCE is swapped for a new map, so the
		// listener set next goes onto a map created for this service.
		if (cache == null || cache == AudioCacheMap.INSTANCE)
			cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		// Each receiver is created and registered only when the field is null, so a repeated
		// onCreate does not register a second copy; onDestroy nulls the fields again after
		// unregistering.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dorvarel.qiraatalquran.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dorvarel.qiraatalquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.qiraatalquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dorvarel.qiraatalquran.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.qiraatalquran.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save and load state is reset only together with first registration, so a stale
				// name cannot block a new save or load through the duplicate-name guards.
				saving = false;
				saveFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadFileName = "";
			}
		}
	}

	/**
	 * From API 33 (TIRAMISU) the flag form is available and marks these receivers as not exported,
	 * so only broadcasts from this app reach them; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save below, so its result is no longer
		// handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			saveFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadFileName = "";
		}
		// Saves the store back to the file it came from. saveFileName was cleared just above, so
		// the duplicate guard in startSave cannot block this; when nothing was ever loaded,
		// cacheFileName is empty and nothing is saved.
		startSave(cacheFileName);
		// The listener is detached and the store dropped only after startSave has built its
		// intent, because startSave returns early when cache is null.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them had
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START needs no handling here: starting the service has already run onCreate and
		// registered the receivers.
		if (action.equals(AudioCacheService.ACTION_START)) {}
		else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String fileName = intent
					.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name, for
			// saving and loading alike.
			if (fileName == null || fileName.length() == 0)
				fileName = "com.dorvarel.qiraatalquran_cache.dat";
			startSave(fileName);
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String fileName = intent
					.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.dorvarel.qiraatalquran_cache.dat";
			startLoad(fileName);
		} else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			downloadFile(intent.getStringExtra("com.dorvarel.qiraatalquran.extra.FROM_URI"),
					intent.getBooleanExtra("com.dorvarel.qiraatalquran.extra.OVERWRITE",
							false), intent.getBooleanExtra(
							"com.dorvarel.qiraatalquran.extra.AUTOPLAY", false));
		} else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			deleteItem(intent.getStringExtra("com.dorvarel.qiraatalquran.extra.FROM_URI"));
		}

		// START_NOT_STICKY: if the process is killed, the service is not recreated until another
		// explicit start.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Hands the whole store to AudioCacheSaver as a parcelable extra, and the cast needs it to be
	 * an AudioCacheMap. Nothing happens for a null or empty name, a null store, or a name whose
	 * save is still outstanding; for example, two saves to cache.dat before SAVED arrives start
	 * the saver only once.
	 */
	private void startSave(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(saveFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.dorvarel.qiraatalquran.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.dorvarel.qiraatalquran.extra.FILENAME", fileName);
		saving = true;
		saveFileName = fileName;
		startService(intent);
	}

	/**
	 * Asks AudioCacheLoader to read fileName; the result arrives later through
	 * AudioCacheLoaderReceiver. A load is refused while cache is null or the same name is already
	 * loading. Starting the pending file's load clears pendingFileName, so the saver receiver does
	 * not start it a second time.
	 */
	final void startLoad(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null
				|| fileName.equals(loadFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.dorvarel.qiraatalquran.extra.FILENAME", fileName);
		loading = true;
		loadFileName = fileName;
		startService(intent);
		if (fileName.equals(pendingFileName))
			pendingFileName = "";
	}

	/**
	 * Only an item whose status is DOWNLOADING gets a CANCEL request sent to FileDownloader. The
	 * outcome returns as a FileDownloader CANCELLED broadcast, which marks the item CANCELLED in
	 * the receiver below.
	 */
	public void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() <= 0)
			return;
		CacheState status = cache.getStatus(uri);
		if (status == CacheState.QUEUED)
			// queued downloads are not cancelled here
			;
		else if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent(
					"com.dorvarel.qiraatalquran.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", uri);
			startService(intent);
		}
	}

	/**
	 * Returns true whenever storage is available and the item is cached, even if its path is empty
	 * or the file delete has only been started in the background; DeleteCallback handles the
	 * delete's outcome. When the file is already gone, the item is unflagged and marked READY at
	 * once.
	 */
	public boolean deleteItem(String uri) {
		if (cache == null || uri == null || uri.length() <= 0
				|| !AudioStateFlags.isStorageAvailable() || !cache.isCached(uri))
			return false;
		String fileName = cache.getPath(uri);
		if (fileName != null && fileName.length() > 0) {
			File file = new File(fileName);
			if (file.exists()) {
				DeleteCallback deleteCallback = new DeleteCallback(this, uri,
						fileName);
				FileDeleteTask task = new FileDeleteTask(deleteCallback);
				task.execute(fileName);
			} else {
				cache.setFlag(uri, false);
				cache.setStatus(uri, CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * Unless overwrite is set, a cached item whose file still exists is answered at once with
	 * status READY and an ALREADY_IN_CACHE broadcast. Otherwise the item is QUEUED, given a new
	 * path under the cache folder, and FileDownloader is started; FileDownloaderReceiver then
	 * moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. Returns false only for a null
	 * store, an empty uri or unavailable storage.
	 */
	public boolean downloadFile(String uri, boolean overwrite, boolean isPlayer) {
		if (cache == null || uri == null || uri.length() <= 0)
			return false;

		// A cached entry whose file has disappeared falls through and is downloaded again.
		if (!overwrite && cache.isCached(uri)) {
			String path = cache.getPath(uri);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(uri, CacheState.READY);

				Intent intent = new Intent(
						BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", uri);
				intent.putExtra("com.dorvarel.qiraatalquran.extra.TO_PATH", path);
				intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", isPlayer);
				sendBroadcast(intent);

				return true;
			}
		}

		if (AudioStateFlags.isStorageAvailable()) {
			cache.setStatus(uri, CacheState.QUEUED);

			File dir = new File(cache.getCacheFolder());
			// Creates the cache folder and any missing parents before the downloader writes into
			// it; an existing folder is left as it is.
			dir.mkdirs();
			String absolutePath = cache.getNewPath(uri);
			// The new path is stored before the downloader starts, so the TO_PATH extra below and
			// later getPath calls return the same location.
			cache.setPath(uri, absolutePath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", uri);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.TO_PATH", cache.getPath(uri));
			intent.putExtra("com.dorvarel.qiraatalquran.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", isPlayer);
			intent.putExtra("com.dorvarel.qiraatalquran.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra(
					"com.dorvarel.qiraatalquran.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes);
			startService(intent);

			return true;
		} else
			return false;
	}

	/**
	 * Each broadcast helper sends an AudioCache action with CATEGORY_DEFAULT, after the store has
	 * been updated. These are the events clients of this service receive.
	 */
	final void broadcastSaved(String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.dorvarel.qiraatalquran.AudioCache.broadcast.SAVED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FILENAME", fileName);
		sendBroadcast(newIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.dorvarel.qiraatalquran.AudioCache.broadcast.LOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FILENAME", fileName);
		sendBroadcast(newIntent);
	}
	
	final void broadcastCancelled(String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_CANCELLED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FILENAME", fileName);
		sendBroadcast(newIntent);
	}
	
	/**
	 * The generic error sends an empty FILE extra, so its receivers cannot tell which item failed;
	 * broadcastErrorMessage and broadcastFileError name it.
	 */
	final void broadcastError() {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FILE", "");
		sendBroadcast(newIntent);
	}
	
	final void broadcastErrorMessage(String uri, String message) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE", message);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FILE", uri);
		sendBroadcast(newIntent);
	}
	
	final void broadcastStatusChange(String uri, CacheState state) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_STATUS_CHANGE);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name, which receivers can turn back into a
		// CacheState with valueOf.
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.STATUS", state.name());
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FILE", uri);
		sendBroadcast(newIntent);
	}
	
	final void broadcastDeleted(String uri, String toPath) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_DELETED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", uri);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.TO_PATH", toPath);
		sendBroadcast(newIntent);
	}
	
	final void broadcastDownloading(String uri, String toPath) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_DOWNLOADING);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", uri);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.TO_PATH", toPath);
		sendBroadcast(newIntent);
	}
	
	final void broadcastFileError(String file) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FILE", file);
		sendBroadcast(newIntent);
	}
	
	final void broadcastDownloaded(String uri, String fileName, boolean isPlayer) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_DOWNLOADED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.FROM_URI", uri);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.TO_PATH", fileName);
		newIntent.putExtra("com.dorvarel.qiraatalquran.extra.AUTOPLAY", isPlayer);
		sendBroadcast(newIntent);
	}

	/* implement the CacheStore interface by forwarding to the current cache */

	@Override
	public void setListener(CacheListener listener) {
		// Stores the listener on the service only; the backing store keeps the listener attached
		// in onCreate or by a load.
		this.listener = listener;		
	}

	@Override
	public boolean hasItem(String uri) {
		// This and the CacheStore methods after it forward to the current store. When the store is
		// null they return false, NONE, an empty item or an empty string, and the setters do
		// nothing.
		if (cache != null)
			return cache.hasItem(uri);
		else
			return false;
	}

	@Override
	public boolean isCached(String uri) {
		if (cache != null)
			return cache.isCached(uri);
		else
			return false;
	}

	@Override
	public CacheState getStatus(String uri) {
		if (cache != null)
			return cache.getStatus(uri);
		else
			return CacheState.NONE;
	}

	@Override
	public CacheItem getItem(String uri) {
		if (cache != null)
			return cache.getItem(uri);
		else
			return CacheItem.empty();
	}

	@Override
	public void setFlag(String uri, boolean value) {
		if (cache != null) {
			cache.setFlag(uri, value);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public void setProgress(String uri, int value) {
		if (cache != null) {
			cache.setProgress(uri, value);
		}
	}

	@Override
	public void setProgressWithStatus(String uri, int value, CacheState status) {
		if (cache != null) {
			cache.setProgressWithStatus(uri, value, status);
		}
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public String getPath(String uri) {
		if (cache != null)
			return cache.getPath(uri);
		else
			return "";
	}

	@Override
	public String getCacheFolder() {
		if (cache != null)
			return cache.getCacheFolder();
		else
			return "";
	}

	@Override
	public String getNewPath(String uri) {
		if (cache != null)
			return cache.getNewPath(uri);
		else
			return "";
	}

	@Override
	public String getTempPath(String uri) {
		if (cache != null)
			return cache.getTempPath(uri);
		else
			return "";
	}

	/* cache store actions */
	
	public final static String ACTION_START = "com.dorvarel.qiraatalquran.AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = "com.dorvarel.qiraatalquran.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.dorvarel.qiraatalquran.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.dorvarel.qiraatalquran.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.dorvarel.qiraatalquran.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.dorvarel.qiraatalquran.AudioCache.action.DELETE";
	
	/* cache store broadcast intents */
	public final static String BROADCAST_ERROR = "com.dorvarel.qiraatalquran.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.dorvarel.qiraatalquran.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_CANCELLED = "com.dorvarel.qiraatalquran.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_DELETED = "com.dorvarel.qiraatalquran.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_DOWNLOADED = "com.dorvarel.qiraatalquran.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = "com.dorvarel.qiraatalquran.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_STATUS_CHANGE = "com.dorvarel.qiraatalquran.AudioCache.broadcast.STATUS_CHANGE";

	/* cache requests to load/save cache data */
	public void requestCache(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		// Switches the service to another cache file. With nothing loaded yet, it loads at once.
		// For a different file, it saves the current file first and marks the new one pending, and
		// the saver receiver starts that load once the save is saved, cancelled or failed. For
		// example, with a.dat loaded, requestCache("b.dat") saves a.dat, then loads b.dat. Asking
		// for the file already loaded only clears any pending switch.
		if (cacheFileName == null || cacheFileName.length() == 0) {
			startLoad(fileName);
		} else if (!fileName.equals(cacheFileName)) {
			pendingFileName = fileName;
			startSave(cacheFileName);
		} else
			pendingFileName = "";
	}

	/**
	 * Turns FileDownloader broadcasts into store status changes and re-broadcasts them as
	 * AudioCache events. A broadcast with an empty uri, or a uri the store does not hold, is
	 * dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorvarel.qiraatalquran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				// Relies on the store being non-null: onDestroy unregisters this receiver before
				// it sets cache to null.
				if (!service.cache.hasItem(uri))
					return;
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.TO_PATH");
				service.cache.setStatus(uri, CacheState.DOWNLOADING);
				service.broadcastDownloading(uri, fileName);
			}

			if ("com.dorvarel.qiraatalquran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!service.cache.hasItem(uri))
					return;
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.TO_PATH");
				service.cache.setFlag(uri, true);
				service.cache.setStatus(uri, CacheState.DOWNLOADED);
				// AUTOPLAY from the downloader's broadcast is passed on unchanged, defaulting to
				// false.
				boolean isPlayer = intent.getBooleanExtra(
						"com.dorvarel.qiraatalquran.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, fileName, isPlayer);
			} else if ("com.dorvarel.qiraatalquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!service.cache.hasItem(uri))
					return;
				// A cancelled download changes only the status; no AudioCache broadcast is sent
				// for it.
				service.cache.setStatus(uri, CacheState.CANCELLED);
			} else if ("com.dorvarel.qiraatalquran.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!service.cache.hasItem(uri))
					return;
				service.cache.setStatus(uri, CacheState.ERROR);
				String errorMessage = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is sent along with the uri; otherwise the generic
				// error with an empty FILE is used.
				if (errorMessage != null && errorMessage.length() > 0)
					service.broadcastErrorMessage(uri, errorMessage);
				else
					service.broadcastError();
			}
		}
	}

	/**
	 * Handles the result of the outstanding save only. Every outcome clears the save state and
	 * then starts the pending load, so a requested switch of files goes ahead even when the save
	 * fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorvarel.qiraatalquran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
				// A FILENAME other than saveFileName is ignored, for example the result of a save
				// this instance no longer tracks.
				if (fileName == null || !fileName.equals(service.saveFileName))
					return;
				service.broadcastSaved(fileName);
				service.saving = false;
				service.saveFileName = "";
				if (service.pendingFileName != null
						&& service.pendingFileName.length() > 0) {
					service.startLoad(service.pendingFileName);
					// startLoad already clears a matching pending name; this clear also covers a
					// load it refused, such as one whose name is already loading.
					service.pendingFileName = "";
				}
			} else if ("com.dorvarel.qiraatalquran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.saveFileName))
					return;
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.saveFileName = "";
				if (service.pendingFileName != null
						&& service.pendingFileName.length() > 0) {
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			} else if ("com.dorvarel.qiraatalquran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.saveFileName))
					return;
				service.broadcastError();
				service.saving = false;
				service.saveFileName = "";
				if (service.pendingFileName != null
						&& service.pendingFileName.length() > 0) {
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}

	/**
	 * On LOADED, the parcelled AudioCacheMap from the loader replaces the whole store, and the
	 * file becomes cacheFileName, which the next requestCache or onDestroy saves back to.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.loadFileName))
					return;
				service.cacheFileName = fileName;
				service.cache = (AudioCacheMap) intent
						.getParcelableExtra("com.dorvarel.qiraatalquran.extra.AUDIO_CACHE");
				// the loaded file is no longer pending
				if (fileName.equals(service.pendingFileName))
					service.pendingFileName = "";
				// The new store does not inherit the old store's listener; a LoadCallback is
				// attached to it instead.
				service.cache.setListener(new LoadCallback(this));
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadFileName = "";
			} else if ("com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
				// A cancelled or failed load leaves the previous store and cacheFileName in place,
				// and only clears the load state.
				if (fileName == null || !fileName.equals(service.loadFileName))
					return;
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadFileName = "";
			} else if ("com.dorvarel.qiraatalquran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dorvarel.qiraatalquran.extra.FILENAME");
				if (fileName == null || !fileName.equals(service.loadFileName))
					return;
				service.broadcastError();
				service.loading = false;
				service.loadFileName = "";
			}
		}
	}
}
