package com.dorvarel.qiraatalquran;

import android.app.Activity;
import android.app.ListActivity;

/**
 * Supplies the theme setting for a screen's action bar: whether the bar shows the screen's own
 * label as its title (passed to UiHelper.setupActionBar).
 */
public class ThemeProvider {

	/**
	 * True for a track list ("list") screen, whose label names the station; other screens set
	 * their own title.
	 */
	public boolean get(Activity activity, String kind) {
		return "list".equals(kind) && activity instanceof ListActivity;
	}
}
