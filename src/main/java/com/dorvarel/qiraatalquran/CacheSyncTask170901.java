/*
 * Reconciles, in the background, the cache entries of a Radio170901 playlist with the audio
 * service, and notifies the list adapter on the main thread when a change is reported. A flag
 * stays set only while isKeepCached() is true and the file is cached. With the audio service
 * present, queued items download under isQueueDownloads(), stray PLAYING or STREAMING marks become
 * STOPPED, and the current item gets PLAYING, STREAMING or PAUSED.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Background task that syncs cache state with current playback state. */
final class CacheSyncTask170901 extends AsyncTask {
  Radio170901 radio;

  @Override
  protected final Object doInBackground(Object[] params) {
    boolean result;

    if (radio.playlist != null && radio.audioCacheService != null) {
      boolean connected = AudioStateFlags.isKeepCached();
      boolean wifi = AudioStateFlags.isQueueDownloads();

      if (radio.audioService != null) {

        Playlist service = radio.audioService.getPlaylist();
        // nowPlaying comes from the service only when it holds this same playlist; otherwise the
        // empty item is used, and isSamePlaylist gates isCurrent again below.
        boolean isSamePlaylist = radio.playlist.isSameAs(service);
        AudioItem nowPlaying = (isSamePlaylist)
            ? radio.audioService.getCurrentItem()
            : AudioItem.empty();

        result = false;

        final int count = radio.playlist.size();
        // Null items are skipped; a cancel ends the loop before the next item.
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem current = radio.playlist.getItem(i);
          if (current == null) {
            continue;
          }

          String id = current.getUri();
          boolean isCurrent = current.isSameAs(nowPlaying);

          if (radio.audioCacheService.hasItem(id)) {
            CacheItem cache = radio.audioCacheService.getItem(id);

            if (cache.isFlagged()) {
              // For instance, connected false clears a flagged entry even when its file is cached.
              if (!(connected && radio.isCached(id))) {
                radio.audioCacheService.setFlag(id, false);
                result = true;
              }
            }

            CacheState cacheState = cache.getState();
            // A queued item downloads only if it is downloadable and its file does not exist yet;
            // this leaves result unchanged.
            if (wifi && cacheState == CacheState.QUEUED) {
              if (current.isDownloadable() && !current.getFileInfo().exists()) {
                radio.audioCacheService.downloadFile(current.getUri(), false, false);
              }
            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
              if (!isSamePlaylist || !isCurrent) {
                radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                result = true;
              }
            }
          }

          // Writing the current item's status always sets result, so the list refreshes on every
          // run while it plays or pauses; neither playing nor paused leaves its status as it was.
          if (isSamePlaylist && isCurrent) {
            if (radio.audioService.isPlaying()) {
              if (radio.audioService.isStreaming()) {
                radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                result = true;
              } else {
                radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                result = true;
              }
            } else if (radio.audioService.isPaused()) {
              radio.audioCacheService.setStatus(id, CacheState.PAUSED);
              result = true;
            }
          }
        }

      } else {

        // With no audio service bound, only the flag rule is applied.
        result = false;

        final int count = radio.playlist.size();
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem current = radio.playlist.getItem(i);
          if (current == null) {
            continue;
          }

          String id = current.getUri();

          if (radio.audioCacheService.hasItem(id)) {
            CacheItem item = radio.audioCacheService.getItem(id);
            if (item.isFlagged()) {
              if (!(connected && radio.isCached(id))) {
                radio.audioCacheService.setFlag(id, false);
                result = true;
              }
            }
          }
        }
      }
    } else {
      if (radio.playlist != null) {
        AudioCacheService service = radio.audioCacheService;
      }
      result = false;
    }

    return new Boolean(result);
  }

  @Override
  protected final void onCancelled() {
    // does nothing
  }

  @Override
  protected final void onPostExecute(Object data) {
    Boolean result = (Boolean) data;

    // A cancelled run never touches the adapter, even if entries were already changed.
    if (isCancelled()) {
      return;
    }

    if (result.booleanValue()) {
      BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
