/*
 * A GridLayoutManager that, when ScreenUtils reports automatic columns, re-chooses its span count
 * from the RecyclerView's real width each time it is attached. If the view has not been measured
 * yet, the choice is put off until the first global layout through a one-shot listener. The view
 * is held weakly while attached and the reference is cleared on detach.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Weak, so the manager does not keep the view alive; it refers to null while detached.
   */
  protected WeakReference<RecyclerView> recyclerViewRef;

  /**
   * Mirrors the current span count through setSpanCount, so each recomputation starts from the
   * last chosen count.
   */
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    recyclerViewRef = new WeakReference<>(null);
  }

  // Picks the span count (up to 8 more than requested) whose column width
  // is closest to the reference width divided by the requested span count.
  protected final int computeSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return spanCount;
    }
    // Width 0 means no layout yet; the listener recomputes after layout and the current count is
    // kept meanwhile.
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver()
          .addOnGlobalLayoutListener(new SpanUpdater(recyclerView));
      return spanCount;
    }
    final Context ctx = recyclerView.getContext();
    int ret_spans = spanCount;
    if (ScreenUtils.isAutoColumns(ctx)) {
      final int viewWidth = recyclerView.getWidth();
      int magnitude = 0;
      // Example: screen width 1080 and span count 2 give a goal of 540; with a view width of 1600,
      // 2 columns differ by 260, 3 by 7 and 4 by 140, so the loop stops and returns 3.
      final int goalWidth = ScreenUtils.getScreenWidth(ctx) / spanCount;
      int betterSpanCount = spanCount;
      int betterDiff = Integer.MAX_VALUE;
      int diff = Integer.MAX_VALUE;
      for (;;) {
        diff = Math.abs((viewWidth / (magnitude + spanCount)) - goalWidth);
        // An equal difference keeps the smaller count, and the first worse one ends the search, so
        // the first local minimum wins.
        if (diff < betterDiff) {
          betterDiff = diff;
          betterSpanCount = magnitude + spanCount;
          ret_spans = betterSpanCount;
        } else if (diff > betterDiff) {
          break;
        }
        magnitude++;
        // Caps the candidates at spanCount through spanCount plus 8.
        if (magnitude >= 9) break;
      }
    } else {
      ret_spans = spanCount;
    }
    return ret_spans;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Keeps the mirror field in step with the base class.
    this.spanCount = spanCount;
  }

  /**
   * Removes itself on its first callback, then recomputes using the width measured by now.
   */
  protected final class SpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      final RecyclerView recyclerView = this.recyclerView;
      // removeGlobalOnLayoutListener is the only name for this call before Jelly Bean.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager) this.recyclerView.getLayoutManager())
          .setSpanCount(computeSpanCount(spanCount));
    }
  }
}
