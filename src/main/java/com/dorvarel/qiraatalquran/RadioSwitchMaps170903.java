/*
 * Gives each constant of PlaylistStatus, PlaybackState and RepeatMode a small case number, stored
 * in an int array indexed by the constant's ordinal, so a switch in Radio170903 can branch on that
 * number. Each array is sized by values().length and filled once in the static initializer. A slot
 * that is never set stays 0, which matches no numbered case.
 */
package com.dorvarel.qiraatalquran;

/**
 * Enum switch lookup tables used by Radio170903.
 */
final class RadioSwitchMaps170903
{
    /**
     * Statuses 1 to 3 are ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING, and every other status
     * stays 0.
     */
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState;
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode;

    /**
     * Each store sits in its own try, so a constant missing at run time (NoSuchFieldError) only
     * leaves its slot at 0 and does not fail class initialization.
     */
    static
    {
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        // This array is allocated here, not at its declaration, but still before its first store
        // below.
        $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
    }
}
