/*
 * Brings a Radio170893 screen's cache records in line with storage and AudioService on a
 * background thread, then refreshes the list if anything changed. For each item the cache service
 * holds, it clears a flag whose file is gone or whose storage is unavailable. It starts queued
 * downloads when queueing is allowed and stops stale play states. The service's current item gets
 * PLAYING, STREAMING or PAUSED. The radio field must be set before execute, because doInBackground
 * reads it without a check.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheSyncTask170893 extends AsyncTask {
  Radio170893 radio;

  // Brings the cache flags and playback states of the playlist items in line; returns whether anything changed.
  @Override
  protected final Object doInBackground(Object... args) {
    boolean changed;
    if(this.radio.playlist != null && this.radio.audioCacheService != null) {
      boolean storageReady = AudioStateFlags.isStorageAvailable();
      boolean downloadAllowed = AudioStateFlags.isQueueDownloads();
      if(this.radio.audioService != null) {
        boolean samePlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
        // When the service is on a different list, comparing against AudioItem.empty() makes
        // isCurrent false for each item.
        AudioItem current = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.radio.playlist.size();
        changed = false;
        for(int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = this.radio.playlist.getItem(i);
          if(item != null) {
            String key = item.getUri();
            boolean isCurrent = item.isSameAs(current);
            if(this.radio.audioCacheService.hasItem(key)) {
              CacheItem cacheItem = this.radio.audioCacheService.getItem(key);
              // A flag is kept only while storage is available and the screen reports the file as
              // cached.
              if(cacheItem.isFlagged() && !(storageReady && this.radio.isCached(key))) {
                this.radio.audioCacheService.setFlag(key, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              if(downloadAllowed && state == CacheState.QUEUED) {
                // Only downloadable items with no file on disk are fetched, so a finished file is
                // not downloaded again.
                if(item.isDownloadable() && !item.getFileInfo().exists()) {
                  this.radio.audioCacheService.downloadFile(item.getUri(), false, false);
                }
              } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                this.radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                changed = true;
              }
            }
            // Each pass reports a change while the service plays or pauses, even when the state
            // was already set.
            if(samePlaylist && isCurrent) {
              if(this.radio.audioService.isPlaying()) {
                if(this.radio.audioService.isStreaming()) {
                  this.radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                  changed = true;
                } else {
                  this.radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                  changed = true;
                }
              } else if(this.radio.audioService.isPaused()) {
                this.radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // Without AudioService, only stale flags are cleared, and play states are left as they
        // are.
        int count = this.radio.playlist.size();
        changed = false;
        for(int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = this.radio.playlist.getItem(i);
          if(item != null) {
            String key = item.getUri();
            if(this.radio.audioCacheService.hasItem(key) && this.radio.audioCacheService.getItem(key).isFlagged() && !(storageReady && this.radio.isCached(key))) {
              this.radio.audioCacheService.setFlag(key, false);
              changed = true;
            }
          }
        }
      }
    } else {
      if(this.radio.playlist != null) {
        AudioCacheService service = this.radio.audioCacheService;
      }
      changed = false;
    }
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Object result) {
    Boolean hasChanges = (Boolean)result;
    // A cancelled task or an unchanged cache skips the redraw; otherwise the adapter redraws its
    // rows from the updated states.
    if(!this.isCancelled() && hasChanges.booleanValue()) {
      BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
      if(adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
