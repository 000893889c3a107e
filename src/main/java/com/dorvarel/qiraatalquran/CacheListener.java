package com.dorvarel.qiraatalquran;

/**
 * Told by a CacheStore whenever the state of one of its entries changes.
 */
public interface CacheListener {

	void onStatusChanged(String uri, CacheState status);
}
