package com.dorvarel.qiraatalquran;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and menu steps every screen shares: the colour theme (its index is kept in the
 * default preferences), the bar's display options and title, the station name, and the options
 * menu fallback.
 */
public final class UiHelper {

	static final String THEME_INDEX = "THEME_INDEX";

	/** Action bar backgrounds, one per theme index. */
	private static final int[] THEME_COLORS = { 0xFF1B5E20, 0xFF0D47A1 };

	private UiHelper() {
	}

	/** The colour theme index saved in the default preferences; 0 when none is saved. */
	public static int getThemeIndex(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(THEME_INDEX, 0);
	}

	/** Styles the screen's action bar for the theme when the screen is created. */
	public static void applyTheme(Activity activity, ActionBar bar, int themeIndex) {
		updateActionBar(bar, themeIndex);
	}

	/** Sets the bar's home-as-up state and whether it shows its title. */
	public static void setupActionBar(ActionBar bar, boolean homeAsUp, boolean showTitle) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	/** Re-applies the theme's background to the bar, as a screen does on each start. */
	public static void updateActionBar(ActionBar bar, int themeIndex) {
		if (bar != null)
			bar.setBackgroundDrawable(new ColorDrawable(THEME_COLORS[themeIndex]));
	}

	/**
	 * Handles the options menu items a screen leaves unhandled. The menus hold none of its own, so
	 * the item goes on to the activity.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		return false;
	}

	/** The station name shared as "listening to %s": the screen's label. */
	public static String getStationName(Activity activity, int themeIndex) {
		return String.valueOf(activity.getTitle());
	}

	/** Shows the title on the bar. */
	public static void setTitle(ActionBar bar, String title) {
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(title);
	}
}
