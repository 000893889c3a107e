package com.dorvarel.qiraatalquran;

/**
 * Why a Playlist moves to its next track: the user asked (MANUAL), or the current track ended.
 */
public enum TrackAdvanceReason {
	MANUAL,
	TRACK_ENDED
}
