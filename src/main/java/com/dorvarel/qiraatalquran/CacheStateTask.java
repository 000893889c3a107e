package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the player; returns whether any changed.
final class CacheStateTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground uses it without a null check.
     */
    Radio170909 radio;

    @Override
    protected final Object doInBackground(Object[] voids) {
        boolean changed;
        // Both the playlist and the cache service are needed; otherwise the result is always
        // false.
        if ((this.radio.playlist != null) && (this.radio.audioCacheService != null)) {
            boolean online = NetworkState.isOnline();
            boolean autoCacheEnabled = NetworkState.isAutoCacheEnabled();
            if (this.radio.audioService != null) {
                // When the service plays a different playlist, AudioItem.empty() is compared
                // instead, so PLAYING or STREAMING entries are reset to STOPPED.
                boolean trackInPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentTrack = trackInPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.radio.playlist.size();
                changed = false;

                // Checks isCancelled on every item; states already changed stay changed when the
                // loop stops early.
                for (int i = 0; (i < size) && (!isCancelled()); i++) {
                    AudioItem item = this.radio.playlist.get(i);
                    if (item != null) {
                        String html = item.getUrl();
                        boolean shouldUpdate = item.matches(currentTrack);

                        if (this.radio.audioCacheService.contains(html)) {
                            CacheItem cacheItem = this.radio.audioCacheService.get(html);
                            // A download flag is cleared unless the device is online and isNewHtml
                            // holds for this address.
                            if ((cacheItem.isDownloading())
                                    && !(online && Radio170909.isNewHtml(this.radio, html))) {
                                this.radio.audioCacheService.setDownloading(html, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // With auto-caching on, a queued item that is downloadable and not
                            // fully downloaded gets setFlags(url, false, false); this does not
                            // count as a change.
                            if ((autoCacheEnabled) && (state == CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.getDownload().isComplete())) {
                                    this.radio.audioCacheService.setFlags(item.getUrl(), false, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                    && ((!trackInPlaylist) || (!shouldUpdate))) {
                                this.radio.audioCacheService.setState(html, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state comes from the service even without a cache
                        // entry; neither playing nor paused leaves it unchanged.
                        if ((trackInPlaylist) && (shouldUpdate)) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setState(html, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.audioCacheService.setState(html, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setState(html, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int size = this.radio.playlist.size();
                changed = false;
                for (int i = 0; (i < size) && (!isCancelled()); i++) {
                    AudioItem item = this.radio.playlist.get(i);
                    if (item != null) {
                        String html = item.getUrl();
                        if ((this.radio.audioCacheService.contains(html))
                                && (this.radio.audioCacheService.get(html).isDownloading())) {
                            boolean newHtml = online
                                    && (Radio170909.isNewHtml(this.radio, html));
                            if (!newHtml) {
                                this.radio.audioCacheService.setDownloading(html, false);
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

        // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A task cancelled after its work finished does not refresh the list.
        if (!isCancelled()) {
            if (changed.booleanValue()) {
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
