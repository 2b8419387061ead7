package com.evnelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view that can apply a pending scroll position after layout.
 * Also provides scroll listening.
 *
 */
public class CustomScrollView extends ScrollView {

    /**
     * Position to scroll the ScrollView to. Position of -1 means "don't scroll," of -2 means "scroll to bottom."
     */
    private int pendingScroll = -1;
    /**
     * Set in requestChildFocus to indicate if there was an attempt to scroll to make the focused view visible.
     */
    boolean focusRequested;
    private ScrollChangeListener scrollListener;
    /**
     * 30dp converted to pixels.
     */
    private int scrollThreshold;
    /**
     * If this is true, autoscroll to show the focused view (this is the default Android behavior).
     */
    private boolean allowScrollToFocusedView = true;

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setAllowScrollToFocusedView(boolean allowScrollToFocusedView) {
        this.allowScrollToFocusedView = allowScrollToFocusedView;
    }

    public CustomScrollView(Context context) {
        this(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs after the children are positioned, so getChildAt(0).getBottom() reflects the
        // new layout. A child must exist whenever a scroll is pending.
        restorePendingScroll();
    }

    private void init() {
        // For example, a density of 2.0 gives 60 px.
        scrollThreshold = (int) (getContext().getResources().getDisplayMetrics().density *30);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch cancels a pending scroll, so later layouts don't pull the view away from where
        // the user scrolled.
        clearPendingScroll();
        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(ScrollChangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The flag is true only while the superclass handles the focus change, which lets scrollTo
        // tell focus-driven scrolls apart from all others.
        focusRequested = true;
        super.requestChildFocus(child, focused);
        focusRequested = false;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Focus-driven scrolls are dropped when allowScrollToFocusedView is false; all other
        // scrolls go through.
        if (allowScrollToFocusedView || !focusRequested) {
            super.scrollTo(x, y);
        }
    }

    /**
     * Performs any pending scroll operation.
     */
    public void restorePendingScroll() {
        int targetY = pendingScroll;
        if (pendingScroll != -1) {
            if (pendingScroll != -2) {
                scrollTo(0, pendingScroll);
                // A target past the child's bottom edge stays pending, so a later layout can retry
                // it once the content is taller. Scroll-to-bottom (-2) is not cleared here and
                // repeats on every layout until clearPendingScroll.
                if (targetY <= getChildAt(0).getBottom()) {
                    pendingScroll = -1;
                }
            } else {
                scrollTo(0, getChildAt(0).getBottom());
            }
        }
    }

    /**
     * Sets the position to scroll to after the next layout: -1 for none, -2 for the bottom.
     */
    public void setPendingScroll(int position) {
        pendingScroll = position;
    }

    /**
     * Clears any pending scroll position.
     */
    public void clearPendingScroll() {
        pendingScroll = -1;
    }
}
