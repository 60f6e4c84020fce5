/*
 * Hosts the preferences screen: the content area gets a PodcastPreferencesFragment, and the
 * toolbar becomes the action bar with an up arrow that closes the activity. The static
 * getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment edits, so other code can
 * get the setting without opening this screen.
 */
package com.prisanix.noniyaibnqaym;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Falls back to STREAM when the preferences are null or the key is unset; a stored value must
     * be the name of a PlayMode constant.
     */
    public static PlayMode getDefaultPlayMode(final Context context) {
        PlayMode playMode = PlayMode.STREAM;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            final String sPlayMode = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(sPlayMode);
        }

        return playMode;
    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace leaves exactly one fragment in the container, even if onCreate runs again.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        this.toolbar = findViewById(R.id.toolbar);

        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }

        // Read back after setSupportActionBar, so when the toolbar is found this configures the
        // toolbar itself.
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of navigating to a parent; the item still passes
        // to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader.release is given this activity each time it stops.
        AdLoader.release(this);
    }
}
