// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves.
// Only the members the app calls: the activity's content is moved into this view and the menu view is
// laid over its right edge, shown by showMenu and hidden by showContent. No dragging or shadow.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout content;
    private View menu;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private OnOpenListener openListener;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only RIGHT is used. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidth(int width) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    /** Moves the activity's content views into this view and puts this view in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            content.addView(child);
        }
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (menu != null)
            removeView(menu);
        menu = view;
        // The menu takes the touches on it instead of the content below.
        menu.setClickable(true);
        menu.setVisibility(View.GONE);
        addView(menu, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (menu != null) {
            ViewGroup.LayoutParams params = menu.getLayoutParams();
            params.width = width;
            menu.setLayoutParams(params);
        }
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }

    public void showMenu() {
        if (menu == null || isMenuShowing())
            return;
        menu.setVisibility(View.VISIBLE);
        if (behindWidth > 0)
            content.setTranslationX(-behindWidth);
        if (openListener != null)
            openListener.onOpen();
    }

    public void showContent() {
        if (!isMenuShowing())
            return;
        menu.setVisibility(View.GONE);
        content.setTranslationX(0);
    }

    /** A touch on the content beside an open menu closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isMenuShowing() && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < menu.getLeft()) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
