/*
 * Shows the podcast preference XML and keeps each list preference's summary equal to its chosen
 * entry. The change listener is registered only between onResume and onPause, so onResume
 * refreshes the play-mode summary to cover any change made while paused.
 */
package com.prisanix.noniyaibnqaym;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Cached here so onResume can set its summary without looking it up again.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume because the listener is off while paused; getEntry must match a
        // stored value here, since its result is dereferenced.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Keys not shown on this screen give null, which fails the instanceof test and is ignored.
        final Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            final CharSequence entry = listPreference.getEntry();

            preference.setSummary(entry);
        }
    }
}
