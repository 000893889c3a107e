package com.dorvarel.qiraatalquran;

/**
 * The download cache: one entry per track URI with its file path, cached flag, progress and
 * state. Setters create the entry they name.
 */
public interface CacheStore {

	void setListener(CacheListener listener);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	CacheState getStatus(String uri);

	CacheItem getItem(String uri);

	void setFlag(String uri, boolean value);

	void setPath(String uri, String path);

	void setProgress(String uri, int value);

	void setProgressWithStatus(String uri, int value, CacheState status);

	void setStatus(String uri, CacheState status);

	String getPath(String uri);

	/** The folder that holds the downloaded files. */
	String getCacheFolder();

	/** The path a new download of the URI is saved to. */
	String getNewPath(String uri);

	/** The path a download of the URI is written to until it is complete. */
	String getTempPath(String uri);
}
