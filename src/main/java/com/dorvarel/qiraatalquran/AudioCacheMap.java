package com.dorvarel.qiraatalquran;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's entries, by track URI. A downloaded file's path depends on its URI alone
 * (getFile), under the app's folder in external storage. The map is saved and loaded as a
 * Parcel by AudioCacheSaver and AudioCacheLoader; its listener is not part of it. The methods are
 * synchronized because the workers and the screens' cache-sync tasks use the map off the main
 * thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** A shared map that AudioCacheService replaces with one of its own. */
	public static final AudioCacheMap INSTANCE = new AudioCacheMap();

	/** Added to a download's path while it is written. */
	static final String TEMP_SUFFIX = ".part";

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the folder in external storage that holds the downloaded files.
	 */
	public static File getFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.dorvarel.qiraatalquran/files/audio");
	}

	/**
	 * Returns the file a download of the URI is kept in: the URI's hash, then the last part of its
	 * path with any character unsafe in a file name replaced.
	 */
	public static File getFile(String uri) {
		String name = uri.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getFolder(), Integer.toHexString(uri.hashCode()) + "_" + name);
	}

	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changeStatus(String uri, CacheState status) {
		CacheItem item = entry(uri);
		if (item.state == status)
			return;
		item.state = status;
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.flag;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	@Override
	public synchronized void setFlag(String uri, boolean value) {
		entry(uri).flag = value;
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public synchronized void setProgress(String uri, int value) {
		entry(uri).progress = value;
	}

	@Override
	public synchronized void setProgressWithStatus(String uri, int value, CacheState status) {
		entry(uri).progress = value;
		changeStatus(uri, status);
	}

	@Override
	public synchronized void setStatus(String uri, CacheState status) {
		changeStatus(uri, status);
	}

	@Override
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	@Override
	public String getCacheFolder() {
		return getFolder().getPath();
	}

	@Override
	public String getNewPath(String uri) {
		return getFile(uri).getPath();
	}

	@Override
	public String getTempPath(String uri) {
		return getNewPath(uri) + TEMP_SUFFIX;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			out.writeInt(item.flag ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.state.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.flag = in.readInt() != 0;
				item.progress = in.readInt();
				item.state = CacheState.valueOf(in.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
