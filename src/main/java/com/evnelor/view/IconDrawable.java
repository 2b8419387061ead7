/*
 * Tints an icon according to the theme and the drawable state. Every state maps to the same
 * wrapped drawable, so only the MULTIPLY color filter changes the look: the disabled color when
 * not enabled, the pressed color when pressed or selected, and the normal color otherwise. The
 * constructor resolves these colors from the theme, and each setter re-applies the filter for the
 * current state.
 */
package com.evnelor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;

import com.evnelor.mochat.R;

/** A drawable that colors itself according to the theme and its current state (pressed, selected,
 * disabled). When pressed or selected it is tinted black in the light theme and white in the dark theme.
 *
 */
public class IconDrawable extends StateListDrawable {
    Drawable iconDrawable;
    Context context;
    int normalColor;
    int disabledColor;
    int pressedColor;
    boolean lightTheme;

    /** Changes the pressed color. */
    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
        // The new color is re-applied at once for the current state.
        updateColorFilter(getState());
    }

    /** Changes the normal color. */
    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        updateColorFilter(getState());
    }

    public IconDrawable(Context context, int resourceId) {
        this.context = context;
        TypedValue outValue = new TypedValue();

        // check theme (light or dark)
        context.getTheme().resolveAttribute(R.attr.isLightTheme, outValue, true);
        // A boolean theme attribute resolves to non-zero data when it is true.
        lightTheme = outValue.data != 0;

        iconDrawable = context.getResources().getDrawable(resourceId);
        initStates();
    }

    private void initStates() {
        // StateListDrawable uses the first entry that matches, so the wildcard entry must come
        // last.
        this.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, iconDrawable);
        this.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled }, iconDrawable);
        this.addState(new int[] { android.R.attr.state_enabled }, iconDrawable);
        this.addState(StateSet.WILD_CARD, iconDrawable);
        updateColors();
    }

    /** Determines the icon color for all states. */
    private void updateColors() {
        final Resources.Theme theme = context.getTheme();
        final TypedValue outValue = new TypedValue();

        // The pressed color depends only on the theme, and setPressedColor can replace it.
        pressedColor = lightTheme ? Color.BLACK : Color.WHITE;

        theme.resolveAttribute(R.attr.normalIconColor, outValue, true);
        normalColor = outValue.data;

        theme.resolveAttribute(R.attr.disabledIconColor, outValue, true);
        disabledColor = outValue.data;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        final boolean changed = super.onStateChange(stateSet);
        // The tint is recomputed only when the parent reports a state change; returning true
        // requests a redraw.
        if (iconDrawable != null && changed) {
            updateColorFilter(stateSet);
            return true;
        }
        return changed;
    }

    /**
     * Example: a state set of {enabled, pressed} gives pressedColor, while {pressed} without
     * enabled gives disabledColor. mutate() keeps the filter from spreading to other drawables
     * loaded from the same resource.
     */
    void updateColorFilter(int[] stateSet) {
        // check what states are set
        boolean enabled = false;
        boolean selected = false;
        boolean pressed = false;

        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
            else if (state == android.R.attr.state_selected) {
                selected = true;
            }
            else if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
        }

        // set the colour filter appropriately
        if (enabled) {
            if (!pressed && !selected) {
                iconDrawable.mutate().setColorFilter(normalColor, PorterDuff.Mode.MULTIPLY);
            }
            else {
                iconDrawable.mutate().setColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            iconDrawable.mutate().setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
