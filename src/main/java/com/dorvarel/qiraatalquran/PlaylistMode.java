package com.dorvarel.qiraatalquran;

/**
 * Order in which a Playlist moves through its tracks.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
