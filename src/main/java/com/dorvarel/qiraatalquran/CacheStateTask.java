/*
 * Works on the activity's playlist, cache service and audio service off the UI thread, then
 * notifies the list adapter on the UI thread. No constructor sets radio, so it must be assigned
 * before execute(), or doInBackground throws. With an audio service, each cached item has stale
 * flags cleared, queued downloads started and stale playing or streaming states stopped, and the
 * current track's state is taken from the player. Without one, only flags are cleared.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the player; returns whether any changed.
final class CacheStateTask extends AsyncTask {
    Radio170909 radio;

    @Override
    protected final Object doInBackground(Object[] voids) {
        boolean changed;
        if ((this.radio.playlist != null) && (this.radio.audioCacheService != null)) {
            // Read once per run, so a change during the loop only applies to the next execution.
            boolean online = AudioStateFlags.isKeepCached();
            boolean autoCacheEnabled = AudioStateFlags.isQueueDownloads();
            if (this.radio.audioService != null) {
                boolean trackInPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                // If the player holds another playlist, currentTrack is AudioItem.empty() and the
                // current-track step below is skipped because trackInPlaylist is false.
                AudioItem currentTrack = trackInPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.radio.playlist.size();
                changed = false;

                // Cancellation is checked before each item; a cancelled run stops partway and its
                // result is not applied.
                for (int i = 0; (i < size) && (!isCancelled()); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String html = item.getUri();
                        boolean shouldUpdate = item.isSameAs(currentTrack);

                        if (this.radio.audioCacheService.hasItem(html)) {
                            CacheItem cacheItem = this.radio.audioCacheService.getItem(html);
                            // A flag is cleared unless keep-cached is on and the file for this
                            // address is cached locally.
                            if ((cacheItem.isFlagged())
                                    && !(online && this.radio.isCachedLocally(html))) {
                                this.radio.audioCacheService.setFlag(html, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // With auto-caching on, a queued item that is downloadable and whose
                            // file is missing is downloaded; this does not count as a change.
                            if ((autoCacheEnabled) && (state == CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.getFileInfo().exists())) {
                                    this.radio.audioCacheService.downloadFile(item.getUri(), false, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                    && ((!trackInPlaylist) || (!shouldUpdate))) {
                                this.radio.audioCacheService.setStatus(html, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item skips the stop step above, and this step runs even
                        // without a cache entry for it; a track that is neither playing nor paused
                        // keeps its old status.
                        if ((trackInPlaylist) && (shouldUpdate)) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setStatus(html, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.audioCacheService.setStatus(html, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setStatus(html, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service no item is current, so only the keep-cached flag rule
                // above is applied.
                int size = this.radio.playlist.size();
                changed = false;
                for (int i = 0; (i < size) && (!isCancelled()); i++) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String html = item.getUri();
                        if ((this.radio.audioCacheService.hasItem(html))
                                && (this.radio.audioCacheService.getItem(html).isFlagged())) {
                            boolean newHtml = online
                                    && (this.radio.isCachedLocally(html));
                            if (!newHtml) {
                                this.radio.audioCacheService.setFlag(html, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        } else {
            if (this.radio.playlist != null) {
                AudioCacheService cacheService = this.radio.audioCacheService;
            }
            changed = false;
        }

        // Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it back.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task never refreshes the list, whatever changed.
        if (!isCancelled()) {
            if (changed.booleanValue()) {
                // The cast throws unless getListAdapter returns a BaseAdapter; a null adapter is
                // skipped.
                BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
