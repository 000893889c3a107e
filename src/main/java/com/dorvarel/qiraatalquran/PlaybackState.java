package com.dorvarel.qiraatalquran;

/**
 * State of AudioService's player, broadcast by name in STATE_CHANGED.
 */
public enum PlaybackState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
