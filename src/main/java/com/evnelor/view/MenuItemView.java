package com.evnelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evnelor.mochat.R;

/**
 * Menu item that appears in the overflow menu of the app bar.
 *
 */
public class MenuItemView extends TextView {
	
	public MenuItemView(Context context) {
    this(context, null);
	}

	public MenuItemView(Context context, AttributeSet attrs) {
    // The default styling comes from the theme's appBarMenuItemStyle attribute.
    this(context, attrs, R.attr.appBarMenuItemStyle);
	}

	public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The view is clickable from construction, before AppBar sets its click listener.
    setClickable(true);
	}
}
