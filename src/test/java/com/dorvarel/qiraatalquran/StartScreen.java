/*
 * Opens one screen by class name with the same service setup as ScreenTest and prints its action
 * bar title. It then prints either its top-level preferences, or its list rows, the player text
 * fields, the seek bar and whether each control is shown. Nothing is asserted, so a failure shows
 * up only as an exception.
 */
package com.dorvarel.qiraatalquran;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: opens the screen named by -Dscreen=ClassName under Robolectric and prints what it
 * shows. The host's only addition is media info for every data source, so that each one prepares
 * and plays (Robolectric's MediaPlayer is a shadow).
 *
 * mvn -B -q test -Dtest=StartScreen -Dscreen=Radio170886
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Defaults to Radio170886 when no screen property is given.
		String name = System.getProperty("screen", "Radio170886");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		// Binding before the activity is built lets its bindService calls reach these service
		// instances.
		host.bindable(AudioService.class,
				"com.dorvarel.qiraatalquran.audio.action.START");
		host.bindable(AudioCacheService.class, (String) null);
		// The class is resolved in this test's package, so the property takes a simple name such
		// as Radio170886.
		Activity activity = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class))
				.setup().get();
		// Five seconds of looper time let started services run and the list fill before anything
		// is read.
		host.run(5000);
		System.out.println("Screen: " + name);
		// The method is found by reflection so that any activity class can be named; getMethod
		// throws NoSuchMethodException if the class has no public getSupportActionBar.
		ActionBar bar = (ActionBar) activity.getClass().getMethod("getSupportActionBar").invoke(activity);
		System.out.println("Action bar title: " + (bar != null ? bar.getTitle() : activity.getTitle()));
		// Preference screens print their top-level preferences and return before the list and
		// control lookups.
		if (activity instanceof PreferenceActivity) {
			PreferenceActivity prefs = (PreferenceActivity) activity;
			for (int i = 0; i < prefs.getPreferenceScreen().getPreferenceCount(); ++i) {
				Preference p = prefs.getPreferenceScreen().getPreference(i);
				System.out.println("Preference: " + p.getTitle() + ": " + p.getSummary());
			}
			return;
		}
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter yet prints zero rows.
		int rows = adapter == null ? 0 : adapter.getCount();
		System.out.println("Tracks: " + rows);
		for (int i = 0; i < rows; ++i) {
			// Each row is built fresh with no recycled view, and a missing text field prints as
			// empty.
			View row = adapter.getView(i, null, list);
			System.out.println("  " + (i + 1) + ". " + text(row, android.R.id.text1) + " | "
					+ text(row, android.R.id.text2));
		}
		// Ids are resolved by name at run time through the id helper.
		System.out.println("Controls: title \"" + text(activity, "track_title") + "\", time \""
				+ text(activity, "time_current") + "\", seek bar "
				+ ((SeekBar) activity.findViewById(id(activity, "seekbar"))).getProgress());
		for (String button : new String[] { "play", "pause", "stop", "prev", "next",
				"indicator_shuffle_box", "indicator_repeat_box" }) {
			View v = activity.findViewById(id(activity, button));
			// A control prints as absent when it is not found, and as hidden when it is INVISIBLE
			// or GONE.
			System.out.println("  [" + button + "] "
					+ (v == null ? "absent" : v.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
	}

	/**
	 * Returns 0 when the package has no id of that name.
	 */
	private static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static String text(Activity activity, String name) {
		return text(activity.getWindow().getDecorView(), id(activity, name));
	}

	private static String text(View parent, int id) {
		// Returns the empty string when the view is missing or is not a TextView.
		View v = parent.findViewById(id);
		return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
	}
}
