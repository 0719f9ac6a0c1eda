/*
 * Stand-in for the FlipView library (se.emilsjolander.flipview), which no registry serves: a
 * small working widget that shows the adapter's current page and flips to the next or previous
 * one on a vertical fling (or flipTo), telling its listener. It draws no flip animation.
 */
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView flipView, int position, long id);
    }

    private ListAdapter adapter;
    private OnFlipListener onFlipListener;
    private int currentPage = 0;
    private View pageView;
    private final GestureDetector gestures;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (currentPage >= adapter.getCount()) {
                currentPage = Math.max(0, adapter.getCount() - 1);
            }
            showPage();
        }
    };

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flipTo(currentPage + (velocityY < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        currentPage = 0;
        showPage();
    }

    /**
     * The mode is ignored in this stub, unlike the FlipView library, where it sets which over-flip
     * effect the view draws.
     */
    public void setOverFlipMode(OverFlipMode mode) {
    }

    /**
     * Does nothing in this stub, unlike the library, which briefly animates part of the next page
     * into view to hint that the view can be flipped.
     */
    public void peakNext(boolean peak) {
    }

    public void setOnFlipListener(OnFlipListener listener) {
        onFlipListener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Shows the page, when there is one, and tells the listener. */
    public void flipTo(int page) {
        if (adapter == null || page < 0 || page >= adapter.getCount() || page == currentPage) {
            return;
        }
        currentPage = page;
        showPage();
        if (onFlipListener != null) {
            onFlipListener.onFlippedToPage(this, page, adapter.getItemId(page));
        }
    }

    private void showPage() {
        View recycled = pageView;
        removeAllViews();
        pageView = adapter.getCount() == 0 ? null : adapter.getView(currentPage, recycled, this);
        if (pageView != null) {
            addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
