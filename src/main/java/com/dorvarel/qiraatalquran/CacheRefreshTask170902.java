package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Synchronizes the cache item flags and states with the playlist and the playback state.
 */
final class CacheRefreshTask170902 extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Must be assigned before execute(), since doInBackground dereferences it without a null
	 * check.
	 */
	Radio170902 radio;
	
	@Override
	protected final void onCancelled()
	{
	}

	/**
	 * Runs off the UI thread. Returns true if any pin or status was changed, which decides whether
	 * the list is redrawn.
	 */
	@Override
	protected final Boolean doInBackground(Void... params) 
	{
		boolean changed = false;
		// Refresh the cache
		if (radio.playlist != null && radio.audioCacheService != null)
		{
			// Check if data connection is allowed
			boolean wifiMode = AudioStateFlags.isKeepCached();
			boolean connected = AudioStateFlags.isQueueDownloads();
			// Check the audio service playlist status
			if (radio.audioService != null)
			{
				// The service counts as playing our list only if it holds the same list. Otherwise
				// AudioItem.empty() stands in as the current item.
				boolean playingList =
					radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem playingItem = 
					playingList ?
						radio.audioService.getCurrentItem() : 
						AudioItem.empty();
				// For each of the playlist's items...
				int size = radio.playlist.size();
				// Cancellation is checked per item. Changes already made stay in the cache, but
				// onPostExecute is skipped after a cancel.
				for (int i = 0; i < size; ++i)
				{
					// Stop if refresh has been canceled
					if (isCancelled()) break;
					// Get item in list
					AudioItem currentItem = radio.playlist.getItem(i);
					if (currentItem != null)
					{
						String url = currentItem.getUri();
						boolean current = currentItem.isSameAs(playingItem);
						// Ensure cache service contains the current item
						if (radio.audioCacheService.hasItem(url))
						{
							// A pin survives only when caching is allowed and the item is
							// protected; every other pinned item is unpinned.
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							// Unpin unless the item is protected in cache-allowed mode
							if (cacheItem.isFlagged() && !(wifiMode && radio.isCached(url)))
							{
								radio.audioCacheService.setFlag(url, false);
								changed = true;
							}
							// Refresh has a double responsibility in updating the status of cached items
							CacheState status = cacheItem.getState();
							// When downloads are allowed, queued items whose file is not on disk are downloaded
							if (connected && status == CacheState.QUEUED)
							{
								// Starting the download is not counted in changed, so on its
								// own it triggers no redraw.
								if (currentItem.isDownloadable())
									if (!currentItem.getFileInfo().exists())
									{
										// File not on disk yet, so download it
										radio.audioCacheService.downloadFile(currentItem.getUri(), false, false);
									}
							}
							// Items in playing or streaming status must be the current track
							else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
								if (!playingList || !current)
								{
									// Not the current track, so not playing; this status is incorrect
									radio.audioCacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}
						}
						// The current item is always checked for playing or streaming status
						if (playingList && current)
						{
							// The current item's status is written on every run, even if already
							// set, so changed is true whenever it plays or is paused.
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
									radio.audioCacheService.setStatus(url, CacheState.STREAMING);
									changed = true;
								}
								else
								{
									radio.audioCacheService.setStatus(url, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (radio.audioService.isPaused())
							{
								radio.audioCacheService.setStatus(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// For each of the playlist's items...
				int size = radio.playlist.size();
				// With no audio service, only pins are reconciled and cached statuses stay as they
				// are.
				for (int i = 0; i < size; ++i)
				{
					// Stop if refresh has been canceled
					if (isCancelled()) break;
					// Get item in list
					AudioItem currentItem = radio.playlist.getItem(i);
					if (currentItem != null)
					{
						String url = currentItem.getUri();
						// Not playing, just making sure cached files are marked unpinned
						if (radio.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							if (cacheItem.isFlagged() && !(wifiMode && radio.isCached(url)))
							{
								radio.audioCacheService.setFlag(url, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		return changed;
	}
	
	/**
	 * Runs on the UI thread. The adapter is notified only when something changed and the task was
	 * not cancelled.
	 */
	@Override
	protected final void onPostExecute(Boolean updated)
	{
		if (!isCancelled())
		{
			if (updated)
			{
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
