package com.dorvarel.qiraatalquran;

/**
 * The default play mode offered by PodcastPreferences ("DEFAULT_PLAY_MODE"): play remote tracks
 * while they arrive, or download them first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
