/*
 * Brings the cache service's per-track flags and statuses in line with the playlist and the audio
 * service's playback, on a background thread. doInBackground walks the radio's playlist, stopping
 * early on cancellation and skipping null items, and returns true if any flag or status changed.
 * onPostExecute runs on the UI thread and calls notifyDataSetChanged only for a true result from a
 * task that was not cancelled. With no cache service nothing is touched and the result is false.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Named AsyncTask for cache synchronization in {@link Radio170894}.
 */
final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute; both doInBackground and onPostExecute dereference it
     * without a null check.
     */
    Radio170894 radio;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changed = false;

        if (radio.playlist != null && radio.audioCacheService != null) {
            final boolean wifi = AudioStateFlags.isKeepCached();
            final boolean mobile = AudioStateFlags.isQueueDownloads();

            if (radio.audioService != null) {
                // When the service plays a different playlist, currentItem is AudioItem.empty().
                // The status block further down is then skipped because syncAligned is false.
                final boolean syncAligned = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                final AudioItem currentItem = syncAligned ? radio.audioService.getCurrentItem() : AudioItem.empty();
                final int size = radio.playlist.size();

                for (int i = 0; i < size && !isCancelled(); i++) {
                    final AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;

                    final String name = item.getUri();
                    final boolean isCurrent = item.isSameAs(currentItem);

                    if (radio.audioCacheService.hasItem(name)) {
                        final CacheItem cacheItem = radio.audioCacheService.getItem(name);
                        // A flag is cleared when isKeepCached is false or the track is not cached.
                        // For example, isKeepCached true with isCached false still clears it.
                        if (cacheItem.isFlagged() && (!wifi || !radio.isCached(name))) {
                            radio.audioCacheService.setFlag(name, false);
                            changed = true;
                        }
                        final CacheState state = cacheItem.getState();
                        // Queued items are downloaded only when isQueueDownloads is set and the
                        // item is downloadable with no file on disk. Otherwise a PLAYING or
                        // STREAMING entry that is not the service's current track is set to
                        // STOPPED.
                        if (mobile && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getFileInfo().exists()) {
                                radio.audioCacheService.downloadFile(item.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!syncAligned || !isCurrent)) {
                            radio.audioCacheService.setStatus(name, CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track gets STREAMING or PLAYING while playing, or PAUSED while
                    // paused. In any other playback state its status is left as the checks above
                    // set it.
                    if (syncAligned && isCurrent) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(name, CacheState.STREAMING);
                                changed = true;
                            } else {
                                radio.audioCacheService.setStatus(name, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(name, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the flag rule applies, and no statuses change.
                final int size = radio.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    final AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;
                    final String name = item.getUri();
                    if (radio.audioCacheService.hasItem(name) && radio.audioCacheService.getItem(name).isFlagged() && (!wifi || !radio.isCached(name))) {
                        radio.audioCacheService.setFlag(name, false);
                        changed = true;
                    }
                }
            }
        } else if (radio.playlist != null) {
            final AudioCacheService cacheService = radio.audioCacheService;
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed.booleanValue()) {
            final BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
