/*
 * Brings each playlist entry's cache record in line with the playback service's state on a
 * background thread. The background pass returns whether any record changed. The UI-thread step
 * then refreshes the list adapter only when a change was made and the task was not cancelled.
 * Without a playback service, only stale flags are cleared.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The radio field is never null-checked, so it must be set before execute is called.
 */
final class CacheRefreshTask extends AsyncTask {

	@Override
	protected final Object doInBackground(Object obj[]) {
		boolean changed = false;
		if ((radio.playlist != null) && (radio.audioCacheService != null)) {
			// Both settings are read once per pass, so a change made during the pass takes effect
			// on the next run.
			boolean keepCache = AudioStateFlags.isKeepCached();
			boolean autoDownload = AudioStateFlags.isQueueDownloads();
			if (radio.audioService != null) {
				// Entries count as the service's current item only when both sides hold the same
				// playlist; otherwise an empty item is compared instead.
				boolean match = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem selectedItem;
				if (match)
					selectedItem = radio.audioService.getCurrentItem();
				else
					selectedItem = AudioItem.empty();
				int count = radio.playlist.size();
				// Cancellation is checked on every item, so a cancelled task stops partway through
				// and returns what it has changed so far.
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						boolean sameAsSelected = item.isSameAs(selectedItem);
						if (radio.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							// A flag is cleared when keep-cache is off, or when the item is not
							// cached even though keep-cache is on.
							if (cacheItem.isFlagged()
									&& (!keepCache || !radio.isCached(key))) {
								radio.audioCacheService.setFlag(key, false);
								changed = true;
							}
							CacheState state = cacheItem.getState();
							// With autoDownload on, a queued remote item whose download is
							// incomplete is downloaded. A PLAYING or STREAMING entry that
							// is not the service's current item is reset to STOPPED.
							if (autoDownload && (state == CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.getFileInfo().exists())
									radio.audioCacheService.downloadFile(item.getUri(), false, false);
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
									&& (!match || !sameAsSelected)) {
								radio.audioCacheService.setStatus(key, CacheState.STOPPED);
								changed = true;
							}
						}
						// This step runs even when the cache has no record for the key, so the
						// current item always receives the live state. Example: if the service is
						// playing a stream, the entry becomes STREAMING and changed is set.
						if (match && sameAsSelected) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(key,
											CacheState.STREAMING);
									changed = true;
								} else {
									radio.audioCacheService.setStatus(key,
											CacheState.PLAYING);
									changed = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}

			} else {
				int count = radio.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						String key = item.getUri();
						if (radio.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							if (cacheItem.isFlagged()
									&& (!keepCache || !radio.isCached(key))) {
								radio.audioCacheService.setFlag(key, false);
								changed = true;
							}
						}
					}
				}

			}
		} else if (radio.playlist != null) {
			AudioCacheService service = radio.audioCacheService;
		}
		// The Boolean is unboxed in onPostExecute, so this must never return null.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// Cancelled results are dropped here as well, because onPostExecute can still receive a
		// result from a pass that was cancelled late.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	Radio170886 radio;
}
