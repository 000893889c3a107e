package com.dorvarel.qiraatalquran;

/**
 * State of a download cache entry, sent by name in AudioCacheService's STATUS_CHANGE broadcasts.
 */
public enum CacheState {
	/** No cache yet (the default). */
	NONE,
	/** The file is there, or the entry was reset after its file went. */
	READY,
	/** Set before the downloader starts; a cancel request ignores it. */
	QUEUED,
	/** The downloader has started; only this state can be cancelled. */
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	/** Playback marks that the screens' cache-sync tasks write for the current item. */
	STREAMING,
	PLAYING,
	PAUSED,
	STOPPED
}
