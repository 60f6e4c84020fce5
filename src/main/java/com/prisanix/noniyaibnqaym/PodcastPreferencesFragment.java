package com.prisanix.noniyaibnqaym;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary equal to its selected entry while the screen is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = this.a.a(d_3, b());

        // Install the new screen and schedule binding it when it changed
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged;

        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }

            preferenceManager.c = preferenceScreen;
            screenChanged = true;
        }
        else {
            screenChanged = false;
        }

        if (screenChanged && preferenceScreen != null) {
            this.b = true;

            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // The "DEFAULT_PLAY_MODE" key must exist on this screen as a ListPreference. Any other
        // preference type throws ClassCastException.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is removed while paused, so changes made elsewhere are not delivered.
        // onResume refreshes the summary to cover them.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Keys that are not ListPreferences on this screen are ignored.
        final Preference preference = a(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            final CharSequence entry = listPreference.f();

            preference.a(entry);
        }
    }
}
