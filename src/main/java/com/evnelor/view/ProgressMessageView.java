package com.evnelor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnelor.mochat.R;

/**
 * A progress bar with a text message.
 *
 */
public class ProgressMessageView extends FrameLayout {

    /** The view to the layout. */
    private FrameLayout container;

    /** Where we put the text inside the container. */
    private LinearLayout textContainer;

    /** The message text. */
    private TextView messageView;

    /** The spinning progress bar. */
    private ProgressBar progressBar;

    /** The default background drawable. */
    private Drawable background;

    /**
     * Changes the alignment of the text container.
     *
     * @param gravity Any valid Gravity.* value.
     */
    public void setTextGravity(int gravity) {
        // The cast requires textContainer's parent in the progress layout to be a FrameLayout.
        LayoutParams params = (LayoutParams) textContainer.getLayoutParams();
        params.gravity = gravity;
        textContainer.setLayoutParams(params);
    }


    /** Controls whether to fill the parent (if true) or wrap contents. */
    public void setFillParent(boolean fillParent) {
        // The width always fills the parent; only the height switches between filling and
        // wrapping. These params replace the view's existing ones, including margins.
        LayoutParams params = fillParent ? new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
                : new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
    }

    /** Sets the message to display next to the progress bar. */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /** Sets whether the progress bar should be visible or not. */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Returns the default background. */
    public Drawable getDefaultBackground() {
        return background;
    }

    /**
     * Controls the background for the container that holds the text.
     * A null background uses the default background built from the current theme.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setContainerBackground(Drawable background) {
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            container.setBackground(background == null ? getDefaultBackground() : background);
        }
        else {
            container.setBackgroundDrawable(background == null ? getDefaultBackground() : background);
        }
    }

    /** This is a ViewGroup. */
    @Override
    public void onDraw(Canvas canvas) {
        // do nothing
    }

    public ProgressMessageView(Context context) {
        this(context, null);
    }

    public ProgressMessageView(Context context, AttributeSet attrs) {
        // With defStyle 0, no default style attribute is applied.
        this(context, attrs, 0);
    }

    public ProgressMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        container.setBackgroundDrawable(null);
    }

    /** Inflates the layout containing the progress bar and the "text" part with the
     * background.
     */
    private void inflateLayout() {
        // inflate the custom view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated against this view for its layout params, but it is not attached.
        // The root is returned and then added explicitly.
        View root = inflater.inflate(R.layout.progress, this, false);
        addView(root);

        // cache references
        container = (FrameLayout) root;
        textContainer = (LinearLayout) root.findViewById(R.id.textContainer);
        messageView = (TextView) root.findViewById(R.id.message);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        // build a gradient
        TypedValue endColor = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.backgroundColor50, endColor, true);

        TypedValue startColor = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, startColor, true);

        // The gradient runs left to right, from the theme's colorBackground into
        // backgroundColor50. It is only stored here; setContainerBackground(null) applies it.
        int colors[] = new int[]{
                startColor.data,
                endColor.data,
        };
        // add a nice gradient
        background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // Dithering reduces visible banding in the gradient.
        background.setDither(true);
    }

}
