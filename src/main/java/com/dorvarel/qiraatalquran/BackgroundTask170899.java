/*
 * Runs one background pass that lines up the download cache entries of Radio170899's playlist with
 * the audio service and reports whether any entry changed. Flags on listed entries are cleared
 * unless kept. With the service bound, queued entries are downloaded and play states are
 * corrected. The UI-thread step then redraws the list when the result is true and the task was not
 * cancelled.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class BackgroundTask170899 extends AsyncTask
{
   /**
    * Must be assigned before execution; no null check guards it.
    */
   Radio170899 radio;
   
   @Override
   protected final Object doInBackground(final Object[] params)
   {
      boolean refresh = false;
      
      // A missing playlist or cache service makes the pass a no-op that returns false.
      if ((radio.playlist == null) || (radio.cacheService == null))
      {
         if (radio.playlist != null)
         {
            AudioCacheService service = radio.cacheService;
         }
      }
      else
      {
         final boolean keepCached = AudioStateFlags.isKeepCached();
         final boolean queueDownloads = AudioStateFlags.isQueueDownloads();
         
         // No bound service means play states cannot be checked, so only flags are touched.
         if (radio.audioService == null)
         {
            // For each item in playlist, unflag cached data
            for (int i = 0, n = radio.playlist.size(); (i < n) && !isCancelled(); ++i)
            {
               AudioItem item = radio.playlist.getItem(i);
               
               if (item != null)
               {
                  String key = item.getUri();
                  
                  // Unflag a flagged item unless it is kept
                  if (radio.cacheService.hasItem(key))
                  {
                     CacheItem cacheItem = radio.cacheService.getItem(key);
                     
                     // Example: a flagged entry with keepCached on and a locally cached file stays
                     // flagged; if either condition fails it is unflagged and refresh becomes
                     // true.
                     if ((cacheItem.isFlagged()) && (!(keepCached && radio.isCachedLocally(key))))
                     {
                        radio.cacheService.setFlag(key, false);
                        refresh = true;
                     }
                  }
               }
            }
         }
         else
         {
            // Only when this list is the service's list is the service's current item used;
            // otherwise AudioItem.empty() is used, and the status block below is skipped for every
            // item.
            boolean isCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
            AudioItem currentItem = (isCurrent) ? radio.audioService.getCurrentItem() : AudioItem.empty();
            
            // For each item in playlist, unflag cached data and update its cache state
            for (int i = 0, n = radio.playlist.size(); (i < n) && !isCancelled(); ++i)
            {
               AudioItem item = radio.playlist.getItem(i);
               
               if (item != null)
               {
                  String key = item.getUri();
                  boolean isItemCurrent = item.isSameAs(currentItem);
                  
                  if (radio.cacheService.hasItem(key))
                  {
                     CacheItem cacheItem = radio.cacheService.getItem(key);
                     
                     if ((cacheItem.isFlagged()) && (!(keepCached && radio.isCachedLocally(key))))
                     {
                        radio.cacheService.setFlag(key, false);
                        refresh = true;
                     }
                     
                     CacheState state = cacheItem.getState();
                     
                     // Download starts are not counted in refresh. With queueDownloads off, QUEUED
                     // entries fall through both branches untouched.
                     if ((queueDownloads) && (state == CacheState.QUEUED))
                     {
                        // Queued remote item whose file is missing: download it
                        if ((item.isDownloadable()) && (!item.getFileInfo().exists()))
                        {
                           radio.cacheService.downloadFile(item.getUri(), false, false);
                        }
                     }
                     else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                     {
                        // Any PLAYING or STREAMING entry other than the service's current item of
                        // this list is reset to STOPPED.
                        if ((!isCurrent) || (!isItemCurrent))
                        {
                           radio.cacheService.setStatus(key, CacheState.STOPPED);
                           refresh = true;
                        }
                     }
                  }
                  
                  // Applies even when no cache entry exists for the key. A service that is neither
                  // playing nor paused leaves the current entry's state as it was.
                  if ((isCurrent) && (isItemCurrent))
                  {
                     // Setting the status counts as a change even if it is unchanged, so the list
                     // redraws on every pass while the current item plays or is paused.
                     if (radio.audioService.isPlaying())
                     {
                        if (radio.audioService.isStreaming())
                        {
                           radio.cacheService.setStatus(key, CacheState.STREAMING);
                           refresh = true;
                        }
                        else
                        {
                           radio.cacheService.setStatus(key, CacheState.PLAYING);
                           refresh = true;
                        }
                     }
                     else if (radio.audioService.isPaused())
                     {
                        radio.cacheService.setStatus(key, CacheState.PAUSED);
                        refresh = true;
                     }
                  }
               }
            }
         }
      }
      
      return new Boolean(refresh);
   }
   
   @Override
   protected final void onCancelled()
   {
      // No action required
   }
   
   @Override
   protected final void onPostExecute(final Object returningValue)
   {
      Boolean refresh = (Boolean)returningValue;
      
      // Cancelled passes never redraw, whatever they returned.
      if ((!isCancelled()) && (refresh))
      {
         BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
         
         if (listAdapter != null) listAdapter.notifyDataSetChanged();
      }
   }
}
