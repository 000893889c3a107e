package com.dorvarel.qiraatalquran;

import android.media.MediaPlayer;

/**
 * AudioService's MediaPlayer for one track, which knows what its source allows.
 */
public class AudioPlayer extends MediaPlayer {

	private final boolean seekable;

	/**
	 * @param seekable false for a live stream, which cannot seek
	 */
	public AudioPlayer(boolean seekable) {
		this.seekable = seekable;
	}

	public boolean supports(PlayerFeature feature) {
		return feature == PlayerFeature.SEEK_TO && seekable;
	}
}
