/*
 * Holds lookup tables that turn an enum constant's ordinal into a small case number, filled once
 * by the static initializer when the class loads. Each array has one slot per constant of its
 * enum. Listed constants get 1 to 4 in the order written, and any other constant keeps 0. For
 * example, RepeatMode.ONE_TRACK maps to 2 whatever its ordinal is. A constant missing at run time
 * throws NoSuchFieldError, which is caught, so its slot stays 0 and the remaining slots are still
 * filled.
 */
package com.dorvarel.qiraatalquran;

/**
 * Maps enum constants to the case indices of switch statements on them.
 */
final class EnumSwitchMap {
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState;
    static final int[] $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode;

    static {
        try { $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (final NoSuchFieldError ex) {}
        try { $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (final NoSuchFieldError ex) {}
        try { $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (final NoSuchFieldError ex) {}
        $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState = new int[PlaybackState.values().length];
        try { $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Preparing.ordinal()] = 1; } catch (final NoSuchFieldError ex) {}
        try { $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Stopped.ordinal()] = 2; } catch (final NoSuchFieldError ex) {}
        try { $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Playing.ordinal()] = 3; } catch (final NoSuchFieldError ex) {}
        try { $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Paused.ordinal()] = 4; } catch (final NoSuchFieldError ex) {}
        $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode = new int[RepeatMode.values().length];
        try { $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch (final NoSuchFieldError ex) {}
        try { $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (final NoSuchFieldError ex) {}
        try { $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (final NoSuchFieldError ex) {}
    }
}
