/*
 * Runs one background pass over Radio170891's playlist that clears cache flags and, with the audio
 * service bound, downloads queued entries and aligns play states with the service. It returns
 * whether any entry changed. onPostExecute redraws the list adapter only for such a change in an
 * uncancelled pass.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask170891 extends AsyncTask
{	
	/**
	 * Must be set before execute; it is dereferenced without a check.
	 */
	Radio170891 radio;
	
	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{	    
		boolean changed = false;
		
		if(radio.mPlaylist != null && radio.mAudioCacheService != null)
		{
			// keepNew holds the keep-cached switch and isOffline the queue-downloads switch; both
			// are read once per pass.
			boolean keepNew = AudioStateFlags.isKeepCached();
			boolean isOffline = AudioStateFlags.isQueueDownloads();
			
			int size = radio.mPlaylist.size();
			if(radio.mAudioService != null)
			{
				boolean inPlaylist = radio.mPlaylist.isSameAs(radio.mAudioService.getPlaylist());
				// When the lists differ, playingItem is empty and inPlaylist is false, so no
				// status is set and every PLAYING or STREAMING entry is stopped.
				AudioItem playingItem = inPlaylist ? radio.mAudioService.getCurrentItem() : AudioItem.empty();
				for(int i = 0; i < size; i++)
				{
					// Cancellation ends the pass early and keeps any changes made so far.
					if(isCancelled()) break;
					AudioItem item = radio.mPlaylist.getItem(i);
					if(item != null)
					{
						String path = item.getUri();
						boolean isPlaying = item.isSameAs(playingItem);
						
						if(radio.mAudioCacheService.hasItem(path))
						{
							CacheItem ci = radio.mAudioCacheService.getItem(path);
							if(ci.isFlagged())
							{
								// A flag survives only when keepNew is on and isCached reports the
								// path cached; otherwise it is cleared.
								if(!keepNew || !radio.isCached(path))
								{
									radio.mAudioCacheService.setFlag(path, false);
									changed = true;
								}						
							}
							
							CacheState cs = ci.getState();
							// Offline, queued items that are downloadable and not on disk are
							// downloaded. This does not set changed, so it alone triggers no list
							// refresh.
							if(isOffline && cs == CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.getFileInfo().exists())
								{
									radio.mAudioCacheService.downloadFile(item.getUri(), false, false);
								}
							}
							else if(cs == CacheState.PLAYING || cs == CacheState.STREAMING)
							{
								// Stops a PLAYING or STREAMING entry unless it is the service's
								// current item in this list.
								if(!inPlaylist || !isPlaying)
								{
									radio.mAudioCacheService.setStatus(path, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// Reached even for items with no cache entry. Each hit sets changed, so a
						// playing or paused current item forces a redraw every pass.
						if(inPlaylist && isPlaying)
						{
							if(radio.mAudioService.isPlaying())
							{
								if(radio.mAudioService.isStreaming())
								{
									radio.mAudioCacheService.setStatus(path, CacheState.STREAMING);
									changed = true;
								}
								else
								{
									radio.mAudioCacheService.setStatus(path, CacheState.PLAYING);
									changed = true;
								}
							}
							else if(radio.mAudioService.isPaused())
							{
								radio.mAudioCacheService.setStatus(path, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}		
			}
			else
			{
				// With no bound service, only flags are reconciled.
				for(int i = 0; i < size; i++)
				{
					if(isCancelled()) break;
					AudioItem item = radio.mPlaylist.getItem(i);
					if(item != null)
					{
						String path = item.getUri();
						if(radio.mAudioCacheService.hasItem(path))
						{
							CacheItem ci = radio.mAudioCacheService.getItem(path);
							if(ci.isFlagged())
							{
								if(!keepNew || !radio.isCached(path))
								{
									radio.mAudioCacheService.setFlag(path, false);
									changed = true;
								}						
							}						
						}
					}
				}	
			}
		}
		
		return new Boolean(changed);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean)result;
		if(!isCancelled() && changed)
		{
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
