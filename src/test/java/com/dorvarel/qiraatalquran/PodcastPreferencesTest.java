/*
 * Builds the podcast preferences screen and checks that its play-mode list starts on Stream and
 * that getDefaultPlayMode agrees, then that storing DOWNLOAD changes both the shown summary and
 * the returned PlayerType.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void showsTheDefaultModeAndReturnsTheNewChoice() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// setValue stores the choice as a persisted preference, so the static getter sees it
		// without any click.
		mode.setValue("DOWNLOAD");

		assertEquals("Download", mode.getSummary());
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
	}
}
