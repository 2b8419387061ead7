/*
 * Activity base that extends setContentView with an optional bottom app bar. It also offers a
 * lazily created progress overlay and helpers for the soft keyboard. After the layout is inflated,
 * a new AppBar goes to shouldShowActionBar. When a subclass fills it and returns true, the bar is
 * added over the content and its clicks come back through onItemClick.
 */
package com.evnelor.mochat;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evnelor.view.AppBar;
import com.evnelor.view.MenuItemClickListener;
import com.evnelor.view.ProgressMessageView;

/**
 * Base of the app's screens: a progress message over the content, the soft keyboard, and an
 * optional app bar at the bottom that a subclass fills in shouldShowActionBar.
 */
public class BaseActivity extends Activity implements MenuItemClickListener {
    boolean menuEnabled = true;
    boolean pageReady = true;
    ProgressMessageView progressView;

    /** Called before super.onCreate. */
    protected void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    /** Called before super.onCreate. */
    protected void setPageReady(boolean ready) {
        pageReady = ready;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The first child of android.R.id.content is the root of the layout that was just
        // inflated.
        View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        AppBar bar = new AppBar(this, Gravity.BOTTOM);
        // A bar is built on every call, but it is attached only when the subclass accepts it.
        if (shouldShowActionBar(bar, content)) {
            bar.itemClickListener = this;
            ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).bottomMargin = bar.getBarHeight();
            // Added as a second child of the content frame, pinned to the bottom above the layout.
            addContentView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    /** Returns true to show the bar, after adding its items. */
    protected boolean shouldShowActionBar(AppBar bar, View content) {
        return false;
    }

    @Override
    public void onItemClick(View view, int id) {
    }

    public void showMessage(String message) {
        // The overlay is created on first use and reused afterwards.
        if (progressView == null) {
            progressView = new ProgressMessageView(this);
            progressView.setContainerBackground(null);
        }
        // Attached only while it has no parent, so repeated calls do not add it twice.
        if (progressView.getParent() == null) {
            addContentView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        progressView.setMessage(message);
        progressView.setVisibility(View.VISIBLE);
        // Raises the overlay above any views added after it, such as the app bar.
        progressView.bringToFront();
    }

    public void hideMessage() {
        // Hiding before any showMessage call does nothing.
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }

    public void ShowKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request and not a forced one.
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so the field must be attached to a window.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
