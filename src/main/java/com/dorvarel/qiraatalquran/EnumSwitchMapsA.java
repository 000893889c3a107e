/*
 * Holds three int tables, one each for PlaylistStatus, PlaybackState and RepeatMode, that turn a
 * constant's ordinal into a fixed case number starting at 1. Each table is sized to its enum's
 * values().length and is filled once in the static initializer. Code that switches on these enums
 * can then rely on stable numbers rather than on ordinals.
 */
package com.dorvarel.qiraatalquran;

final class EnumSwitchMapsA
{
    /**
     * Created at declaration, unlike the other two tables; any slot not set below stays 0.
     */
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState;
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode;

    static
    {
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
        // slot at 0, and the rest are still filled. For example, ERROR_LOADING maps to 2 whatever
        // its ordinal is.
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }

        // Preparing, Stopped, Playing and Paused map to 1 through 4 in that order.
        $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }

        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}
