/*
 * Checks that DetachingRecyclerView clears its adapter once it is removed from a view tree
 * attached to an activity window.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The root becomes the activity's content, so adding the list attaches it to the window
        // and removing it detaches it.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // An adapter with no items is enough, since the test only checks whether the list still
        // holds it.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        root.addView(list);
        // While attached the adapter is still set, so the later null comes from the removal alone.
        assertNotNull(list.getAdapter());

        root.removeView(list);

        assertNull(list.getAdapter());
    }
}
