package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles the cache flags and play states of every playlist item with the audio service. radio
 * must be assigned before execute(), or doInBackground throws.
 */
final class CacheRefreshTask170903 extends AsyncTask<Void, Void, Boolean> {

	Radio170903 radio;

	@Override
	protected final void onCancelled() {
		return;
	}

	@Override
	protected final Boolean doInBackground(Void... voids) {
		boolean updated = false;

		// If either the playlist or the cache service are not initialized yet,
		// don't bother.
		if ((radio.playlist == null) || (radio.audioCacheService == null)) {
			return (new Boolean(updated));
		}

		// Network state is read once per run, so every item is judged against the same snapshot.
		final boolean connected = AudioStateFlags.isKeepCached();
		final boolean fastNetwork = AudioStateFlags.isQueueDownloads();

		// If we have no audio service, then no item is playing or paused; only
		// the cache flags have to be checked.
		if (radio.audioService == null) {
			int size = radio.playlist.size();
			// isCancelled is checked on each pass so a cancel stops the scan early; changes made
			// before that still count in the result.
			for (int i = 0; (i < size) && (!isCancelled()); i++) {
				AudioItem item = radio.playlist.getItem(i);
				if (item == null) {
					continue;
				}
				final String cacheKey = item.getUri();
				if (radio.audioCacheService.hasItem(cacheKey)) {
					CacheItem cacheItem = radio.audioCacheService
							.getItem(cacheKey);
					if (cacheItem.isFlagged() == true) {
						// Offline, or not cached on the file system.
						if ((connected == false) ||
								(radio.isCached(cacheKey) == false))
						{
							radio.audioCacheService.setFlag(cacheKey, false);
							updated = true;
						}
					}
				}
			}
			return (new Boolean(updated));
		}

		// When the playlists differ, the empty item is only a placeholder: every later use of the
		// match is also gated on inPlaylist.
		boolean inPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
		AudioItem playingOrPausedItem = (inPlaylist) ? radio.audioService.getCurrentItem()
				: AudioItem.empty();

		int size = radio.playlist.size();
		for (int i = 0; (i < size) && (!isCancelled()); i++) {
			AudioItem item = radio.playlist.getItem(i);
			if (item == null) {
				continue;
			}

			final String cacheKey = item.getUri();

			final boolean isPlayingOrPausedItem = item
					.isSameAs(playingOrPausedItem);
			if (radio.audioCacheService.hasItem(cacheKey)) {
				// Unset the cache flag when offline or not cached on the
				// file system.
				CacheItem cacheItem = radio.audioCacheService
						.getItem(cacheKey);
				if (cacheItem.isFlagged() == true) {
					if ((connected == false) ||
							(radio.isCached(cacheKey) == false))
					{
						radio.audioCacheService.setFlag(cacheKey, false);
						updated = true;
					}
				}

				// Get the cache status of the item.
				CacheState currentState = cacheItem.getState();
				// On a fast network, queued items are handed to the downloader unless their entry
				// is already downloading.
				if (fastNetwork && currentState == CacheState.QUEUED) {
					if ((item.isDownloadable()) && (!item.getFileInfo().exists())) {
						radio.audioCacheService
								.downloadFile(item.getUri(),
										false, false);
					}
				} else if (currentState == CacheState.PLAYING
						|| currentState == CacheState.STREAMING) {
					if ((inPlaylist == false) || (isPlayingOrPausedItem == false)) {
						
						// The item is PLAYING or STREAMING, but it is not
						// the item the audio service is handling.
						radio.audioCacheService.setStatus(cacheKey,
								CacheState.STOPPED);
						updated = true;
					}
				}
			}
			
			// This runs even when the cache has no entry for the key. It marks updated on every
			// pass while playing or paused, so the list refreshes after each run.
			if (inPlaylist && isPlayingOrPausedItem) {
				
				if (radio.audioService.isPlaying()) {
					// Set to playing or streaming.
					if (radio.audioService.isStreaming()) {
						radio.audioCacheService
								.setStatus(cacheKey,
										CacheState.STREAMING);
					} else {
						radio.audioCacheService
								.setStatus(cacheKey, CacheState.PLAYING);
					}
					updated = true;
				} else if (radio.audioService.isPaused()) {
					// Set to paused.
					radio.audioCacheService
							.setStatus(cacheKey, CacheState.PAUSED);
					updated = true;
				}
			}

		}
		
		return (new Boolean(updated));
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		// notifyDataSetChanged runs here on the UI thread, never in doInBackground.
		if ((!isCancelled()) && (result.booleanValue())) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		return;
	}

}
