/*
 * Runs in the background to walk the activity's playlist against the cache service and returns
 * whether any cache entry changed. With an audio service bound, it deletes flagged entries, starts
 * queued downloads and stops stale playing or streaming marks. It also sets the current item's
 * state from the service. Without one, only the deletion pass runs. onPostExecute refreshes the
 * list adapter only on a true result.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the playback
// state and deletes cached items that are no longer kept.

final class CacheStatusUpdateTask extends AsyncTask {

	Radio170889 radio;
	
	@Override
	protected final Object doInBackground(Object[] params) {
        boolean updateList = false;
        // Without a playlist or a cache service there is nothing to compare, so the result is
        // false and the list is not refreshed.
        if (radio.playlist == null || radio.audioCacheService == null)
        {
            if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return new Boolean(updateList);
        }
        
        boolean clearNewerCacheSetting = AudioStateFlags.isKeepCached();
        boolean canQueueItems = AudioStateFlags.isQueueDownloads();
        if (radio.audioService != null)
        {
        	// The service's current item is only used when it is playing this same playlist.
        	// Otherwise a placeholder item is compared instead.
        	boolean isPlayingAndPlaylistReady = radio.playlist.isSameAs(radio.audioService.getPlaylist());
        	AudioItem currItem = isPlayingAndPlaylistReady ?
        			radio.audioService.getCurrentItem() : AudioItem.empty();
        	int size = radio.playlist.size();
        	// isCancelled is checked on every step, so cancelling the task stops the walk between
        	// items.
        	for (int i=0; i<size && !isCancelled(); ++i)
        	{
        		AudioItem item = radio.playlist.getItem(i);
        		if (item != null)
        		{
        			String id = item.getUri();
        			boolean isPlayingItem = item.isSameAs(currItem);
        			if (radio.audioCacheService.hasItem(id))
        			{
        				CacheItem cacheItem = radio.audioCacheService.getItem(id);
        				// Auto-delete items unless they are kept as favorites
        				if (cacheItem.isFlagged() &&
        					!(clearNewerCacheSetting && radio.isTrackCached(id)))
        				{
        					// Deletes unless the keep-cached setting is on and the file is cached
        					// for this id.
        					radio.audioCacheService.deleteItem(id);
        					updateList = true;
        				}

        				CacheState state = cacheItem.getState();
        				// With queue downloads on, a queued entry only starts a download. The
        				// download starts when the item is downloadable and its file does not
        				// exist yet, and that entry skips the stale-state check below.
        				if (canQueueItems &&
        					state == CacheState.QUEUED)
        				{
        					if (item.isDownloadable() &&
        						!item.getFileInfo().exists())
        					{
        						radio.audioCacheService.downloadFile(item.getUri(), false, false);
        					}
        				}
        				else
        				{
        					// An entry still marked playing or streaming is set to STOPPED unless
        					// it is the item the service is playing from this playlist.
        					if ((state == CacheState.PLAYING ||
        						state == CacheState.STREAMING) &&
        						(!isPlayingAndPlaylistReady || !isPlayingItem))
        					{
        						radio.audioCacheService.setStatus(id, CacheState.STOPPED);
        						updateList = true;
        					}
        				}
        			}
        			// The item being played gets STREAMING or PLAYING while the service plays, or
        			// PAUSED while it is paused. Any other service state leaves the entry as it
        			// is.
        			if (isPlayingAndPlaylistReady && isPlayingItem)
        			{
        				if (radio.audioService.isPlaying())
        				{
        					if (radio.audioService.isStreaming())
        					{
        						radio.audioCacheService.setStatus(id, CacheState.STREAMING);
        					}
        					else
        					{
        						radio.audioCacheService.setStatus(id, CacheState.PLAYING);
        					}
        					updateList = true;
        				}
        				else if (radio.audioService.isPaused())
        				{
        					radio.audioCacheService.setStatus(id, CacheState.PAUSED);
        					updateList = true;
        				}
        			}
        		}
        	}
        }
        else
        {
        	// This branch has no audio service, so no play states are changed. Only flagged
        	// entries are removed, under the same keep-cached rule as above.
        	int size = radio.playlist.size();
        	for (int i=0; i<size && !isCancelled(); ++i)
        	{
        		AudioItem item = radio.playlist.getItem(i);
        		if (item != null)
        		{
        			String id = item.getUri();
        			if (radio.audioCacheService.hasItem(id) &&
        				radio.audioCacheService.getItem(id).isFlagged() &&
        				!(clearNewerCacheSetting && radio.isTrackCached(id)))
        			{
        				radio.audioCacheService.deleteItem(id);
        				updateList = true;
        			}
        		}
        	}
        }
		return new Boolean(updateList);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The result is the Boolean from doInBackground. The adapter is only told to redraw when
		// the task was not cancelled and an entry changed.
		if (!isCancelled() && ((Boolean)result)) {
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	
	
}
