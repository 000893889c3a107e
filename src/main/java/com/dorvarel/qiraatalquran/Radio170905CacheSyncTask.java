/*
 * Background task that brings the cache entries for radio.playlist into line with the audio
 * service and the download flags, then refreshes the list if anything changed. For every playlist
 * item it clears Wi-Fi flags that no longer hold. When the audio service is bound, it also queues
 * downloads, resets stale playing states and marks the current item as STREAMING, PLAYING or
 * PAUSED. The Boolean it returns tells onPostExecute whether to call notifyDataSetChanged. The
 * radio field is read without a null check, so it must be set before execute.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio170905CacheSyncTask extends AsyncTask {
	Radio170905 radio;
	
	protected final Object doInBackground(Object[] params) {
		if (radio.playlist == null ||
			radio.audioCacheService == null) {
			// With no playlist or cache service there is nothing to reconcile, and false means no
			// refresh.
			return new Boolean(false);
		}
		
		boolean needsRefresh = false;
		
		boolean wifiState = AudioStateFlags.isKeepCached();
		boolean mobileState = AudioStateFlags.isQueueDownloads();
		
		if (radio.audioService != null) {
			boolean isSamePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
			// Items are compared with the service's current item only when both sides hold the
			// same playlist.
			AudioItem audioItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
			int size = radio.playlist.size();
			for (int index = 0; index < size; index++) {
				// Checked on each pass so a cancel stops the walk early; the flag gathered so far
				// is still returned.
				if (isCancelled()) {
					break;
				}
				
				AudioItem item = radio.playlist.getItem(index);
				if (item == null) {
					continue;
				}
				
				String itemKey = item.getUri();
				boolean isSameItem = item.isSameAs(audioItem);
				
				if (radio.audioCacheService.hasItem(itemKey)) {
    				CacheItem cacheItem = radio.audioCacheService.getItem(itemKey);
    				
    				boolean isFlaggedForWifi = cacheItem.isFlagged();
    				if (isFlaggedForWifi) {
    					// A Wi-Fi flag is cleared when Wi-Fi is off or isCached returns false
    					// for the key.
    					boolean disableForWifi = !wifiState || !radio.isCached(itemKey);
    					if (disableForWifi) {
    						radio.audioCacheService.setFlag(itemKey, false);
    						needsRefresh = true;
    					}
    				}
    				
    				CacheState cacheState = cacheItem.getState();
    				// A download starts only when isQueueDownloads is true, the entry is QUEUED,
    				// and the item is downloadable with no existing file.
    				if (mobileState && cacheState == CacheState.QUEUED) {
    					if (item.isDownloadable() && !item.getFileInfo().exists()) {
    						radio.audioCacheService.downloadFile(item.getUri(), false, false);
    					}
    				} else if ((cacheState == CacheState.PLAYING ||
    						(cacheState == CacheState.STREAMING)) &&
    						(!isSamePlaylist || !isSameItem)) {
		                // An entry left PLAYING or STREAMING for an item that is not the service's
		                // current one is reset to STOPPED. For example, after the service moves
		                // from item 2 to item 3, item 2's entry becomes STOPPED.
		                radio.audioCacheService.setStatus(itemKey, CacheState.STOPPED);
		                needsRefresh = true;
	                }
				}
				
				// This runs whether or not hasItem found an entry, so the current item's status
				// always follows the service's playing, streaming or paused state.
				if (isSamePlaylist && isSameItem) {
					if (radio.audioService.isPlaying()) {
						if (radio.audioService.isStreaming()) {
							radio.audioCacheService.setStatus(itemKey, CacheState.STREAMING);
							needsRefresh = true;
						} else {
							radio.audioCacheService.setStatus(itemKey, CacheState.PLAYING);
							needsRefresh = true;
						}
	                } else if (radio.audioService.isPaused()) {
						radio.audioCacheService.setStatus(itemKey, CacheState.PAUSED);
						needsRefresh = true;
	                }
				}
			}
		} else {
			// With no audio service bound, only the Wi-Fi flag check runs.
			int size = radio.playlist.size();
			for (int index = 0; index < size; index++) {
				if (isCancelled()) {
					break;
				}
				AudioItem item = radio.playlist.getItem(index);
				if (item == null) {
					continue;
				}
				
				String itemKey = item.getUri();
    			if (radio.audioCacheService.hasItem(itemKey)) {
    				CacheItem cacheItem = radio.audioCacheService.getItem(itemKey);
    				boolean isFlaggedForWifi = cacheItem.isFlagged();
    				if (isFlaggedForWifi) {
    					boolean disableForWifi = !wifiState || !radio.isCached(itemKey);
    					if (disableForWifi) {
    						radio.audioCacheService.setFlag(itemKey, false);
    						needsRefresh = true;
    					}
    				}
    			}
			}
		}
        
		return new Boolean(needsRefresh);
	}
	
	protected final void onPostExecute(Object result) {
		Boolean needsRefresh = (Boolean) result;
        	
		// A cancelled task never touches the list, and the adapter is null-checked in case none
		// has been set.
		if (!isCancelled() &&
			needsRefresh.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	protected final void onCancelled() { }
}
