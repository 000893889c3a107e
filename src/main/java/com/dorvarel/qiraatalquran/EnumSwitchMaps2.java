/*
 * Holds one lookup table per enum: playlist status, playback state and repeat mode. Each table
 * maps a constant's ordinal to a fixed case number, 1, 2, 3 and so on, so a switch can branch on
 * that number and not on the ordinal. The tables are sized from values().length and filled in a
 * static block when the class first loads. Any constant not given a number keeps 0, which matches
 * no case.
 */
package com.dorvarel.qiraatalquran;

final class EnumSwitchMaps2 {
  /**
   * Only the three error statuses get numbers, 1 to 3; every other PlaylistStatus ordinal stays 0.
   */
  static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus = new int[PlaylistStatus.values().length];
  static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState;
  static final int[] $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode;

  static {
    try {
      // Each try covers one constant: if the constant is missing at runtime, NoSuchFieldError is
      // swallowed and only that slot stays 0.
      $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }

    // The four playback states map to Preparing=1, Stopped=2, Playing=3 and Paused=4, whatever
    // their ordinals are.
    $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState = new int[PlaybackState.values().length];

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }

    // The repeat modes map to OFF=1, ONE_TRACK=2 and ALL_TRACKS=3.
    $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode = new int[RepeatMode.values().length];

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }

    try {
      $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
