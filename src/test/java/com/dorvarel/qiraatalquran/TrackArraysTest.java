/*
 * Loops over every screen number and resolves its four arrays by name, then compares their lengths
 * with the files array. It opens each asset-typed file from the screen's folder and checks
 * Playlist.isExpandable against the one screen expected to be expandable.
 */
package com.dorvarel.qiraatalquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shipped track arrays: each screen's four arrays are parallel, each asset track opens from its
 * playlist folder, and only Radio170909 builds its list through the PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackArraysTest {

	/**
	 * The same numbers as the per-screen ScreenTest subclasses.
	 */
	private static final int[] SCREENS = { 170886, 170887, 170889, 170890, 170891, 170892, 170893,
			170894, 170895, 170896, 170897, 170898, 170899, 170901, 170902, 170903, 170904, 170905,
			170906, 170908, 170909, 170910 };

	@Test
	public void everyScreenHasParallelArraysWhoseAssetsOpen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Resources r = context.getResources();
		for (int screen : SCREENS) {
			String name = "Radio" + screen;
			int files = array(r, name + "_track_files");
			int types = array(r, name + "_track_types");
			String[] f = r.getStringArray(files);
			String[] t = r.getStringArray(types);
			assertEquals(name, f.length, r.getStringArray(array(r, name + "_track_titles")).length);
			assertEquals(name, f.length, r.getStringArray(array(r, name + "_track_descriptions")).length);
			assertEquals(name, f.length, t.length);
			for (int i = 0; i < f.length; ++i) {
				// Only asset tracks have files to open, so other types are skipped.
				if (Track.fromWord(t[i]) != Track.ASSET)
					continue;
				// For 170886 the path is Radio170886/radio_playlist_610289_137436_170886/ followed
				// by the file name.
				AssetFileDescriptor fd = context.getAssets().openFd(
						name + "/radio_playlist_610289_137436_" + screen + "/" + f[i]);
				assertTrue(name + " " + f[i], fd.getLength() > 0);
				fd.close();
			}
			// isExpandable takes the resource ids, not the loaded arrays.
			assertEquals(name, screen == 170909, Playlist.isExpandable(context, types, files));
		}
	}

	/**
	 * Asserts a nonzero id so that a missing array fails with its name, rather than later inside
	 * getStringArray.
	 */
	private static int array(Resources r, String name) {
		int id = r.getIdentifier(name, "array", "com.dorvarel.qiraatalquran");
		assertTrue(name, id != 0);
		return id;
	}
}
