/*
 * Runs in the background to bring the cache entries of the screen's playlist into line with
 * playback, and refreshes the list on the main thread if anything changed. A flagged entry keeps
 * its flag only while AudioStateFlags.isKeepCached() is true and radio.isCached finds the file.
 * With the audio service bound, queued downloads also start when isQueueDownloads() is set, stale
 * PLAYING or STREAMING marks become STOPPED, and the current item gets its playback state. The
 * Boolean result says whether any flag or status was written.
 */
package com.dorvarel.qiraatalquran;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask170897 extends AsyncTask {
    Radio170897 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean retval = false;
        // With no playlist or no cache service yet, nothing is checked and false is returned.
        if ((radio.playlist != null) && (radio.cacheService != null)) {
            boolean networkAvailable = AudioStateFlags.isKeepCached();
            boolean settingUseCellular = AudioStateFlags.isQueueDownloads();

            if (radio.audioService != null) {
                boolean servicePlaylist = radio.playlist
                        .isSameAs(radio.audioService.getPlaylist());
                AudioItem currentItem = servicePlaylist ? radio.audioService
                        .getCurrentItem() : AudioItem.empty();
                int size = radio.playlist.size();

                // isCancelled is checked before each item, so a cancel ends the pass midway and
                // changes already made stay.
                for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean selected = item.isSameAs(currentItem);
                        if (radio.cacheService.hasItem(key)) {
                            CacheItem cacheItem = radio.cacheService.getItem(key);
                            boolean cached = cacheItem.isFlagged();

                            // Example: flagged, isKeepCached true, isCached false gives true &&
                            // !(true && false), so the flag is cleared; isKeepCached false clears
                            // it whatever isCached says.
                            if ((cached) && (!((networkAvailable)
                                    && (radio.isCached(key))))) {
                                radio.cacheService.setFlag(key, false);
                                retval = true;
                            }

                            CacheState cacheState = cacheItem.getState();
                            // With cellular use set, queued remote items not at a local location
                            // are downloaded; this does not set retval.
                            if ((settingUseCellular)
                                    && (cacheState == CacheState.QUEUED)) {
                                // Starting a download leaves retval unchanged, so it alone does
                                // not refresh the list.
                                if ((item.isDownloadable()) && (!item.getFileInfo().exists())) {
                                    radio.cacheService
                                            .downloadFile(item.getUri(), false, false);
                                }
                            } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                    && ((!servicePlaylist) || (!selected))) {
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current item in this playlist becomes STOPPED; the current item
                                // keeps its mark here and is rewritten below.
                                radio.cacheService.setStatus(key, CacheState.STOPPED);
                                retval = true;
                            }
                        }

                        // While the service plays or pauses, the current item's status is written
                        // and retval set on every pass, so each such run refreshes the adapter
                        // even if nothing really changed.
                        if ((servicePlaylist) && (selected)) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(key,
                                            CacheState.STREAMING);
                                    retval = true;
                                } else {
                                    radio.cacheService.setStatus(key,
                                            CacheState.PLAYING);
                                    retval = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(key, CacheState.PAUSED);
                                retval = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the flag rule applies; status marks and queued
                // downloads are left alone.
                int size = radio.playlist.size();
                for (int i = 0; (i < size) && (!isCancelled()); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();

                        if ((radio.cacheService.hasItem(key))
                                && (radio.cacheService.getItem(key).isFlagged())
                                && ((!networkAvailable) || (!radio.isCached(key)))) {
                            radio.cacheService.setFlag(key, false);
                            retval = true;
                        }
                    }
                }
            }
        }
        return new Boolean(retval);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground returns a Boolean on every path, so this cast holds.
        Boolean cacheChanged = (Boolean) result;

        // The adapter is refreshed only for a run that was not cancelled and reported a change.
        if (!isCancelled() && cacheChanged) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
        return;
    }

}
