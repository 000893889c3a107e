package com.dorvarel.qiraatalquran;

/**
 * How a Playlist's tracks are loaded.
 */
public enum PlaylistLoadMode {
	AUTOMATIC
}
