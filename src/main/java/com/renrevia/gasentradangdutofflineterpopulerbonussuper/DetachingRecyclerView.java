package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This class is a special {@link android.support.v7.widget.RecyclerView}
 * that detaches its adapter when the window it belongs to is detached.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the existing item views, so nothing the adapter
        // bound stays attached once the window is gone.
        swapAdapter(null, true);
    }

}
