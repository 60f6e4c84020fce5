/*
 * The podcast's start screen shows one row per episode title and opens the episode screen on a
 * tap. onCreate builds the list, registers a local receiver for the playlist manager's broadcasts
 * and then starts a load of the playlist file. A not-loaded broadcast leads to expandPlaylist,
 * which seeds the manager's current playlist and asks it to expand and save. Any other broadcast
 * the filter lets through refills the list from the manager's current playlist.
 */
package com.prisanix.noniyaibnqaym;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The podcast's start screen: loads the saved playlist, or expands the episodes from the
 * resources when there is none, and lists the episode titles. A tap opens the episode screen.
 */
public class Podcast23784 extends AppCompatActivity {

    /**
     * The same file name goes into the load intent and the expand intent, so a later launch loads
     * what expanding saved.
     */
    private static final String PLAYLIST_FILE = "Podcast23784_playlist.dat";
    /**
     * The filter and the receiver's check build their actions from this prefix, so all of them
     * must agree with the names the manager broadcasts.
     */
    private static final String MANAGER_PREFIX = "com.prisanix.noniyaibnqaym.Podcast23784.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.prisanix.noniyaibnqaym.PlaylistManager.extra.";

    private ArrayAdapter<String> adapter;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other action the filter admits, loaded or expanded, means the current playlist
            // is ready to show.
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTitles();
            }
        }
    };

    /**
     * Plays the track once its download ends; the audio cache sends it.
     */
    public static PendingIntent createDownloadPendingIntent(Context context, Playlist playlist, int trackIndex,
            String title, int requestCode) {
        // The intent names AudioService, so only that service receives it. FLAG_UPDATE_CURRENT
        // lets a new call with the same request code replace the extras.
        final Intent intent = new Intent("com.prisanix.noniyaibnqaym.audio.action.PLAY", null,
                context.getApplicationContext(), AudioService.class);
        intent.putExtra("com.prisanix.noniyaibnqaym.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.prisanix.noniyaibnqaym.extra.PLAYER_TYPE", 2);
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(Podcast23784.this, Podcast23784_Episode.class);
                // The position is a valid playlist index because showTitles adds exactly one row
                // per item, in order, with an empty title for a null item.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
        setContentView(list);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts so that a reply is not missed. It is
        // unregistered in onDestroy.
        broadcastManager.registerReceiver(playlistReceiver, filter);

        startService(Podcast23784_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Seeds the playlist and has the manager expand the episodes from the resources and save them. */
    private void expandPlaylist() {
        // A loader that holds no playlist gives an empty one, so the seed carries only the
        // settings below and gets its tracks from expansion.
        final Playlist seed = new Playlist(new Playlist.PlaylistLoader(), this);
        seed.playlistId = "Podcast23784";
        seed.activityName = Podcast23784_Episode.class.getName();
        seed.activitySuffix = "Podcast23784_Episode";
        // A saved preference overrides the base URL from the resources. The expander joins
        // relative file names onto it.
        seed.baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("Podcast23784_BASE_URL", getString(R.string.Podcast23784_base_url));
        Podcast23784_PlaylistManager.setCurrentPlaylist(seed);

        final Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Podcast23784_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast23784_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast23784_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23784_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23784_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTitles() {
        final Playlist playlist = Podcast23784_PlaylistManager.getCurrentPlaylist();
        // The list is cleared first so that a second broadcast does not duplicate the rows. A null
        // playlist leaves the list empty.
        adapter.clear();
        if (playlist == null) return;
        for (int i = 0; i < playlist.getSize(); i++) {
            final AudioItem item = playlist.getItem(i);
            adapter.add(item != null ? item.title : "");
        }
    }
}
