package com.dorvarel.qiraatalquran;

/**
 * Receives, on the main thread, the tags that an {@link AssetLoadTask} or a {@link StreamLoadTask}
 * read; null when the file could not be read.
 */
public interface InfoListener {

	void onInfoLoaded(TrackInfo info);
}
