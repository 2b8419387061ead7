/*
 * Runs an image button that draws its icon as an IconDrawable and can be tied to a separate
 * TextView label. The label gets its own copy of the button's background, which tracks the
 * button's drawable state, and touches on the label are forwarded to the button.
 */
package com.evnelor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnelor.mochat.R;

/**
 * View for an application bar icon button. The icon is colored according to the
 * theme and state by the {@link IconDrawable} class.
 *
 */
public class ApplicationBarIconButton extends ImageButton {
    /**
     * Set by the three-argument constructor only after the delegated constructors return; AppBar
     * reads it when building the label.
     */
    public String label;
    private IconDrawable icon;
    private TextView labelView;

    public IconDrawable getIcon() {
        return icon;
    }

    /**
     * newDrawable() gives the label a separate background instance, so drawableStateChanged() can
     * set its state. The button must already have a background.
     */
    public void attachLabel(TextView labelView) {
        this.labelView = labelView;
        this.labelView.setClickable(true);
        this.labelView.setBackgroundDrawable(getBackground().getConstantState().newDrawable());
        this.labelView.setOnTouchListener(new IconButtonTouchListener(this));
    }

    public ApplicationBarIconButton(Context context, int icon, String label) {
        this(context, null);
        setIconResource(icon);
        this.label = label;
    }

    public ApplicationBarIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.appBarIconButtonStyle);
    }

    /**
     * Applies android:src from the attributes or style; a missing value yields -1 and leaves the
     * icon unset.
     */
    public ApplicationBarIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.src}, defStyle, 0);
            int resId = a.getResourceId(0, -1);
            if (resId != -1) {
                setIconResource(resId);
            }
            a.recycle();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (labelView != null) {
            labelView.setBackgroundDrawable(null);
        }

        setImageDrawable(null);
    }

    /**
     * Each call replaces the IconDrawable, so colors set on the previous one are lost.
     */
    public void setIconResource(int resId) {
        icon = new IconDrawable(getContext(), resId);
        setImageDrawable(icon);
    }

    /**
     * Keeps the label's background state in sync with the button's state.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (labelView != null) {
            labelView.getBackground().setState(getDrawableState());
        }
    }
}
