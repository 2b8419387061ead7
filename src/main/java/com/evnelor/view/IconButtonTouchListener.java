/*
 * Makes a label behave as part of its icon button: pressing the label presses both, and releasing
 * it clicks the button.
 */
package com.evnelor.view;

import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;

class IconButtonTouchListener implements View.OnTouchListener {
    final ApplicationBarIconButton button;

    IconButtonTouchListener(ApplicationBarIconButton button) {
            this.button = button;
        }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
            // Masking strips the pointer index from multi-touch action codes.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // dispatch icon button view when label is touched
                case MotionEvent.ACTION_DOWN: {
                    button.setPressed(true);
                    view.setPressed(true);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    button.setPressed(false);
                    // performClick runs the button's click listener, which in AppBar collapses the
                    // bar and reports the item.
                    button.performClick();
                    break;
                }

                default: {
                    // Moves and cancels re-sync both views from the label's current pressed state.
                    boolean pressed = StateSet.stateSetMatches(view.getDrawableState(), android.R.attr.state_pressed);
                    button.setPressed(pressed);
                    view.setPressed(pressed);
                }
            }
            // Returning false leaves the event to the label's own touch handling.
            return false;
        }
}
