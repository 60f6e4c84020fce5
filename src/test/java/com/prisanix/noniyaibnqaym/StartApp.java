/*
 * Runs the app end to end under Robolectric, serving three episode files from AppHost. It opens
 * the podcast list, taps the second entry, plays for five seconds and downloads the episode,
 * printing the visible text fields after each step. Each step waits on AppHost through await, pump
 * or play so that pending work finishes before the screens are read.
 */
package com.prisanix.noniyaibnqaym;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app with Robolectric as its host: `mvn test -Dtest=StartApp`. AppHost does the host's
 * part; this taps through the app and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        final AppHost host = new AppHost();
        for (String name : new String[] {"episode1.mp3", "episode2.mp3", "episode3.mp3"}) {
            // Each file body is 200000 zero bytes.
            host.files.put(name, new byte[200000]);
        }
        System.out.println("Episode files served at " + host.serve());

        final Podcast23784 podcast = Robolectric.buildActivity(Podcast23784.class).setup().get();
        final ListView list = (ListView) podcast.findViewById(android.R.id.list);
        // Waits until the list has entries, since it can still be empty right after setup.
        host.await(() -> list.getCount() > 0);
        System.out.println("== " + podcast.getTitle());
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));

        // Position 1 is the second episode; the click records the intent that would open the
        // episode screen.
        shadowOf(list).performItemClick(1);
        final Podcast23784_Episode episode = Robolectric.buildActivity(Podcast23784_Episode.class,
                shadowOf(podcast).getNextStartedActivity()).setup().get();
        host.pump();
        print(episode, "Episode screen");

        episode.findViewById(R.id.play).performClick();
        host.play(Duration.ofSeconds(5));
        print(episode, "After Play and 5 s");

        shadowOf(episode).clickMenuItem(R.id.download);
        // Waits until the cache service has the file URL of item 1, the episode that was tapped.
        host.await(() -> host.service(AudioCacheService.class).isAvailable(
                Podcast23784_PlaylistManager.getCurrentPlaylist().getItem(1).fileUrl));
        print(episode, "After Download");
        host.stop();
    }

    private static void print(Activity activity, String heading) {
        System.out.println("== " + heading);
        for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text,
                R.id.status_text, R.id.time_current, R.id.time_total}) {
            final TextView view = (TextView) activity.findViewById(id);
            // Only views that are shown get printed, each labelled with its resource entry name.
            if (view.isShown()) System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
    }
}
