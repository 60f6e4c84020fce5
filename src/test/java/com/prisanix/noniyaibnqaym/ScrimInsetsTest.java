/*
 * Checks that both scrim-inset layouts on the preferences screen draw nothing before insets
 * arrive. After fitSystemWindows, each layout must draw four scrim strips over the top, bottom,
 * left and right insets. ScrimCanvas keeps only the rectangles drawn in the scrim colour, and
 * layout fixes every view at 200 by 300 so the strip coordinates are known in advance.
 */
package com.prisanix.noniyaibnqaym;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {

    /** Records the rectangles drawn in the scrim's colour. */
    private static final class ScrimCanvas extends Canvas {
        final List<Rect> strips = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Only rectangles in this colour are kept, so other drawing is ignored; the rectangle
            // is copied before it is stored.
            if (paint.getColor() == 0x40000000) strips.add(new Rect(rect));
        }
    }

    @Test
    public void bothLayoutsDrawTheScrimOverTheInsets() {
        // The activity is built but not set up; the theme is set so inflating the layout can
        // resolve theme attributes.
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).get();
        activity.setTheme(R.style.AppTheme);
        final ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.podcast_preferences_layout, null);
        final ScrimInsetsLinearLayout linear = (ScrimInsetsLinearLayout) root;
        final ScrimInsetsFrameLayout frame = (ScrimInsetsFrameLayout) root.findViewById(R.id.podcast_pref_content);

        for (View view : new View[] {linear, frame}) {
            final ScrimCanvas canvas = new ScrimCanvas();
            // no insets yet: nothing is drawn
            layout(view);
            view.draw(canvas);
            // The same canvas is reused, so the strip list starts empty and ends with exactly the
            // four strips from the second draw.
            assertEquals(0, canvas.strips.size());

            if (view == linear) linear.fitSystemWindows(new Rect(10, 20, 30, 40));
            else frame.fitSystemWindows(new Rect(10, 20, 30, 40));
            layout(view);
            view.draw(canvas);
            // Insets of left 10, top 20, right 30 and bottom 40 on a 200 by 300 view give these
            // strips: top 0 to 20 across the full width, bottom 300 - 40 = 260 to 300, left 0 to
            // 10 between 20 and 260, and right 200 - 30 = 170 to 200.
            assertEquals(List.of(new Rect(0, 0, 200, 20), new Rect(0, 260, 200, 300),
                    new Rect(0, 20, 10, 260), new Rect(170, 20, 200, 260)), canvas.strips);
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 300);
    }
}
