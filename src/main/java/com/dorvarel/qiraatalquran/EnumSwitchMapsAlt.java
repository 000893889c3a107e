/*
 * Holds a second, identical set of ordinal-to-case tables for the same three enums. Listed
 * constants map to 1 through 4 in declaration order here, and unlisted ones map to 0. Each
 * assignment has its own NoSuchFieldError catch, so a constant absent from the loaded enum leaves
 * its slot 0 while the remaining tables still fill in.
 */
package com.dorvarel.qiraatalquran;

final class EnumSwitchMapsAlt {

	EnumSwitchMapsAlt() {

	}

	static final int serviceStateMap[] = new int[PlaylistStatus.values().length];
	static final int playbackStateMap[];
	static final int playModeMap[];

	static {
		try {
			serviceStateMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			serviceStateMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			serviceStateMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		playbackStateMap = new int[PlaybackState.values().length];
		try {
			playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			// Example: PlaybackState.Paused maps to 4, and Preparing maps to 1.
			playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		playModeMap = new int[RepeatMode.values().length];
		try {
			playModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			playModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			playModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
