/*
 * Checks how ColumnGridLayoutManager picks its span count from the auto_columns default
 * preference. It lays out a list three screen widths wide and reads the spans, once with the
 * preference unset and once with it off.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Puts a list with a two-column manager into a new content view, so a second call on the same
     * activity replaces the first list, and returns the span count the layout settled on.
     */
    private static int spansOnAViewThriceTheScreenWidth(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        root.addView(list, new FrameLayout.LayoutParams(3 * ScreenUtils.getScreenWidth(activity), 200));
        activity.setContentView(root);
        // Layout runs through the main looper, so it is idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void autoColumnsKeepTheColumnWidthOfTheScreenDividedByTheRequestedCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With auto_columns unset, a column keeps half the screen width, so a view three screens
        // wide fits 3 × 2 = 6 spans.
        assertEquals(6, spansOnAViewThriceTheScreenWidth(activity));

        // commit() writes at once, so the next layout already sees auto columns turned off and
        // keeps the requested 2.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("auto_columns", false).commit();
        assertEquals(2, spansOnAViewThriceTheScreenWidth(activity));
    }
}
