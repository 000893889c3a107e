package com.dorvarel.qiraatalquran;

/**
 * Whether AudioService holds the audio focus.
 */
public enum FocusState {
	NoFocus,
	Focused
}
