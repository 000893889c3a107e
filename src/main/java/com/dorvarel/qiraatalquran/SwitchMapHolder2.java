/*
 * Builds three static tables, once when the class is initialised, that turn the enum ordinals of
 * PlaylistStatus, PlaybackState and RepeatMode into fixed case numbers starting at 1. Each table
 * is sized from values().length. The listed constants get numbers in the order they are written,
 * and any other constant keeps the default 0. A lookup of table[constant.ordinal()] therefore
 * yields the case number, which does not depend on where the constant sits in its enum.
 */
package com.dorvarel.qiraatalquran;

final class SwitchMapHolder2
{
	final static int $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[];
	final static int $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[];
	final static int $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[];


	static
	{
		$SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus = new int[PlaylistStatus.values().length];
        
		// Each assignment sits in its own try, so a NoSuchFieldError for one constant leaves only
		// that slot at 0 while the remaining entries still fill.
		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()]=1;
        }
        catch (NoSuchFieldError localNoSuchFieldError1) {}

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()]=2;
        }
        catch (NoSuchFieldError localNoSuchFieldError2) {}

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()]=3;
        }
        catch (NoSuchFieldError localNoSuchFieldError3) {}

		// Example: Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4, whatever their
		// ordinals are.
		$SwitchMap$com$dorvarel$qiraatalquran$PlaybackState = new int[PlaybackState.values().length];

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Preparing.ordinal()]=1;
        }
        catch (NoSuchFieldError localNoSuchFieldError4) {}

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Stopped.ordinal()]=2;
        }
        catch (NoSuchFieldError localNoSuchFieldError5) {}

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Playing.ordinal()]=3;
        }
        catch (NoSuchFieldError localNoSuchFieldError6) {}

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$PlaybackState[PlaybackState.Paused.ordinal()]=4;
        }
        catch (NoSuchFieldError localNoSuchFieldError7) {}

		// RepeatMode follows the same pattern: OFF is 1, ONE_TRACK is 2 and ALL_TRACKS is 3.
		$SwitchMap$com$dorvarel$qiraatalquran$RepeatMode = new int[RepeatMode.values().length];

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.OFF.ordinal()]=1;
        }
        catch (NoSuchFieldError localNoSuchFieldError8) {}

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ONE_TRACK.ordinal()]=2;
        }
        catch (NoSuchFieldError localNoSuchFieldError9) {}

		try
        {
        $SwitchMap$com$dorvarel$qiraatalquran$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()]=3;
        }
        catch (NoSuchFieldError localNoSuchFieldError10) {}
	
	}
}
