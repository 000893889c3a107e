package com.dorvarel.qiraatalquran;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the audio focus for AudioService, and hands it focus changes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	public AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Returns true if the focus is granted for the stream.
	 */
	public boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onFocusChange(focusChange);
	}
}
