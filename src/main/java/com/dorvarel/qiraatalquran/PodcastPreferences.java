/*
 * Shows the podcast settings screen, built from an XML resource, and keeps each list preference's
 * summary set to its chosen entry. The static getDefaultPlayMode reads the stored play mode for
 * other code and falls back to STREAM. The change listener is registered in onResume and removed
 * in onPause, so summaries update only while the screen is visible.
 */
package com.dorvarel.qiraatalquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;
	
	public static PlayerType getDefaultPlayMode(final Context context) {
		PlayerType result = PlayerType.STREAM;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			final String name = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			// valueOf throws IllegalArgumentException if the stored string matches no PlayerType
			// constant.
			result = PlayerType.valueOf(name);
		}
		return result;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.podcast_prefs);
		
		final ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			UiHelper.setupActionBar(ab, true, false);
			UiHelper.setTitle(ab, this.getString(R.string.app_name));
			ab.setHomeButtonEnabled(false);
		}

		// This must run after addPreferencesFromResource, because the preference exists only once
		// the XML has been inflated; onResume dereferences this field.
		playModePreference = (ListPreference) this.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The summary is set here once because the listener fires only for later changes.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
    /**
     * Sets the summary on the Preference to the currently selected Entry.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The key may name a preference that is not on this screen; findPreference then returns
        // null and the instanceof check skips it.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}
}
