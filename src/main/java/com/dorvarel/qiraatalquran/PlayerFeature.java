package com.dorvarel.qiraatalquran;

/**
 * What an AudioPlayer can do with its current source.
 */
public enum PlayerFeature {
	/** Seeking; a live stream has no fixed position to seek to. */
	SEEK_TO
}
