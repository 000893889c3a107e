package com.dorvarel.qiraatalquran;

import android.os.Environment;

/**
 * Device state and settings that the download cache and the screens' cache-sync tasks read
 * without a Context. NetworkState, NetworkStatus and DeviceStatus are other names for it.
 */
public final class AudioStateFlags {

	/** Lets a cache-sync pass keep the cached flag of an entry that has new metadata. */
	static volatile boolean keepCached = true;
	/** Lets a cache-sync pass act on QUEUED entries whose file has not arrived. */
	static volatile boolean queueDownloads = true;

	private AudioStateFlags() {
	}

	/**
	 * Returns true if external storage, where downloads are kept, is mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isKeepCached() {
		return keepCached;
	}

	public static boolean isQueueDownloads() {
		return queueDownloads;
	}
}
