package com.dorvarel.qiraatalquran;

/**
 * One entry of the download cache. The flag is set once the file is downloaded; the screens'
 * cache-sync tasks clear it.
 */
public class CacheItem {

	String path = "";
	boolean flag;
	int progress;
	CacheState state = CacheState.NONE;

	CacheItem() {
	}

	CacheItem(CacheItem item) {
		path = item.path;
		flag = item.flag;
		progress = item.progress;
		state = item.state;
	}

	/**
	 * Returns a new entry with no path, no flag and state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	public boolean isFlagged() {
		return flag;
	}
}
