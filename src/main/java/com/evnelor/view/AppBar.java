/*
 * Runs a bar view that inflates one of two layouts, holds icon buttons (each with a separate
 * label) and overflow menu items keyed by integer IDs, and slides itself open and closed with
 * translate animations. The constructor calls rebuild(), which caches the container views and puts
 * back any items already registered. While the bar is collapsed, onLayout confines it to a strip
 * barHeight thick. Adding items runs the update methods, which set the overflow button, top bar,
 * icon and menu containers visible or gone from the enabled state and the item counts, and notify
 * listeners when visibility changes. A click on any item collapses the bar and then reports the
 * item's ID.
 */
package com.evnelor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelor.log.Callback;
import com.evnelor.mochat.R;

import java.util.HashMap;

/**
 * App Bar layout with an overflow menu and icon buttons. Can be placed at the bottom,
 * on the left or on the right.
 *
 */
public class AppBar extends FrameLayout implements View.OnClickListener {

    /** Overall gravity of this bar. Can be BOTTOM, LEFT or RIGHT. */
    int gravity = Gravity.BOTTOM;

    /** Behavior flag: if the bar is collapsible, the icons are only shown while the bar is expanded.
     * If the bar is not collapsible, then the icons are always present.
     */
    boolean collapsible = false;
    /**
     * Bounds of the collapsed strip, computed in onLayout; sized becomes true once bottomBar has a
     * non-zero measured size, and rebuild() and addMenuItem() reset it to false.
     */
    int left;
    int right;
    int top;
    boolean sized = false;

    /**
     * Cached by rebuild() from the inflated layout, so they point at new views after each rebuild.
     */
    ViewGroup bottomBar;
    ViewGroup topBar;
    ViewGroup barLayout;
    LinearLayout menuContainer;
    LinearLayout iconContainer;
    LinearLayout iconLabelContainer;
    View overflowButton;

    /** Keeps track of what view corresponds to what item ID. */
    HashMap<View, Integer> itemIds = new HashMap<View, Integer>();

    /** Keeps track of what item ID corresponds to what view. */
    SparseArray<View> itemsById = new SparseArray<View>();

    /** Contains labels for the icon buttons, indexed by ID. */
    SparseArray<View> iconLabels = new SparseArray<View>();

    /** True if overflow bar is in expanded (visible) mode. */
    boolean expanded = false;

    /**
     * barHeight is the thickness of the collapsed strip; barSize is bottomBar's measured thickness
     * along the bar's axis and is the distance setExpanded() animates over.
     */
    int barHeight;
    public MenuItemClickListener itemClickListener;
    public Callback iconsVisibilityListener;
    public Callback menuVisibilityListener;
    public Callback expandListener;
    int barSize;
    /**
     * Recomputed from iconLabels in updateIconsVisibility(); it is true until the first icon
     * button is added.
     */
    boolean noIcons = true;

    /**
     * If true, the bar is always reported as translucent.
     */
    private boolean forceTranslucent = false;

    public int getBarHeight() {
        return barHeight;
    }

    /**
     * Only a ColorDrawable background is inspected: an alpha below 255 counts as translucent, and
     * any other background type counts as opaque. rebuild() sets the background through
     * setBackgroundColor.
     */
    public boolean isTranslucent() {
        if (!forceTranslucent) {
            final Drawable background = getBackground();
            return background instanceof ColorDrawable ? ((ColorDrawable) background).getAlpha() != 255 : false;
        } else {
            return true;
        }
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public int getGravity() {
        return gravity;
    }

    /** Builds an App Bar with the direction specified. */
    public AppBar(Context context, int gravity) {
        this(context, null, gravity);
    }

    private AppBar(Context context, AttributeSet attrs, int gravity) {
        this(context, attrs, R.attr.appBarStyle, gravity);
    }

    /**
     * gravity must be assigned before rebuild(), because rebuild() uses it to choose the layout
     * and the order of the children.
     */
    private AppBar(Context context, AttributeSet attrs, int defStyle, int gravity) {
        super(context, attrs, defStyle);

        this.gravity = gravity;

        rebuild();
    }

    private void trace(String s) {
    }

    /**
     * The bar takes clicks only while it is enabled and is either expanded or holding icons.
     */
    private void updateClickable() {
        setClickable((isExpanded() || hasIcons()) && isEnabled());
    }

    protected void rebuild() {
        removeAllViews();
        sized = false;
        barHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height);

        // choose what layout we need
        final int layoutResId = gravity == Gravity.LEFT ? R.layout.app_bar_left : R.layout.app_bar;

        // inflate the layout and attach it to the hierarchy
        barLayout = (ViewGroup)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutResId, this, false);
        // The layout is inflated against this view for its layout params but is attached only
        // here, so rebuild() can first remove the old copy with removeAllViews().
        addView(barLayout);

        // cache useful references
        menuContainer = (LinearLayout) findViewById(R.id.menuBtnContainer);
        iconContainer = (LinearLayout) findViewById(R.id.iconBtnContainer);
        iconLabelContainer = (LinearLayout) findViewById(R.id.iconBtnLabelContainer);
        bottomBar = (ViewGroup) findViewById(R.id.appBarBottom);
        topBar = (ViewGroup) findViewById(R.id.appBarTop);

        // if we are on a vertical orientation, lay the bars from top to bottom instead of the opposite
        if (gravity == Gravity.LEFT) {
            // Removing a child and adding it again moves it to the last position in its parent.
            // This puts the top bar and the label container after their siblings, so a LEFT bar
            // runs from top to bottom.
            ViewGroup p;

            p= (ViewGroup)topBar.getParent();
            p.removeView(topBar);
            p.addView(topBar);

            p = (ViewGroup) iconLabelContainer.getParent();
            p.removeView(iconLabelContainer);
            p.addView(iconLabelContainer);
        }

        // choose a sensible default background
        final TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.appBarColor, outValue, true);
        // The resolved data is used directly as a color, so the theme must define appBarColor as a
        // color value.
        setBackgroundColor(outValue.data);

        // update visibility of the icon containers - by default there are no icons present
        iconContainer.setVisibility(GONE);
        // All containers start hidden; the update methods called while items are added are what
        // make them visible.
        menuContainer.setVisibility(GONE);
        iconLabelContainer.setVisibility(GONE);

        // re-place the icon buttons back where they were before the rebuild
        for (int i = 0; i < itemsById.size(); i++) {
            // Each view is still a child of a container in the discarded layout, and addView
            // refuses a child that already has a parent, so it is detached first. Adding it again
            // overwrites its existing map entries, so the SparseArray's size stays the same during
            // the loop.
            View view = itemsById.valueAt(i);
            ((ViewGroup)view.getParent()).removeView(view);
            int id = itemIds.get(view);
            if (view instanceof ApplicationBarIconButton) {
                addIconButton(id, (ApplicationBarIconButton) view);
            } else if (view instanceof MenuItemView) {
                addMenuItem(id, (MenuItemView) view);
            }
        }

        // link the overflow button to us, if it exists
        overflowButton = findViewById(R.id.overflow);
        if (overflowButton != null) {
            overflowButton.setOnClickListener(new OverflowClickListener(this));
        }

        // Setting clickability here covers the case where no items were put back.
        updateClickable();
        trace("App bar created");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The bar collapses before super.setEnabled, because setExpanded() does nothing once the
        // bar is disabled.
        if (isExpanded()) {
            setExpanded(false);
        }
        super.setEnabled(enabled);
        updateClickable();
        // The icon update also refreshes the overflow button and top bar, which depend on
        // isEnabled().
        updateIconsVisibility();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = gravity == Gravity.BOTTOM;
        boolean relayouted = false;

        // change layout parameters as needed for this menu
        barSize = horizontal ? bottomBar.getMeasuredHeight() : bottomBar.getMeasuredWidth();
        // On the first layout after bottomBar is measured non-zero, bottomBar is hidden; it shows
        // again only when the bar expands.
        if (!sized && barSize != 0) {
            sized = true;
            if (bottomBar.getVisibility() != GONE) {
                bottomBar.setVisibility(GONE);
            }
        }

        // Example: a BOTTOM bar laid out at (0,0,480,800) with barHeight 72 gives top 728, so
        // layout(0,728,480,800) runs. That call re-enters onLayout with t=728, where the bounds
        // now match, so the second pass falls through to super.onLayout. A RIGHT bar keeps only
        // r-barHeight..r, and a LEFT bar keeps only l..l+barHeight.
        if (sized && isEnabled() && !isExpanded()) {
            top = horizontal ? b - barHeight : t;
            left = horizontal || gravity == Gravity.LEFT ? l : r - barHeight;
            right = horizontal || gravity == Gravity.RIGHT ? r : l + barHeight;

            if (top != t || left != l || right != r) {
                // forcefully change layout of the overflow bar so that it
                // occupies only the necessary space
                layout(left, top, right, b);
                relayouted = true;
            }
        }

        // On the pass that called layout() itself, the children are laid out by the nested call
        // instead.
        if (!relayouted) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public MenuItemView addMenuItem(int resId, String title) {
        MenuItemView view = new MenuItemView(getContext());
        view.setText(title);
        addMenuItem(resId, view);
        return view;
    }

    /**
     * Clearing sized makes the next layout hide bottomBar again once it has been measured.
     */
    public void addMenuItem(int resId, MenuItemView view) {
        trace("Add menu item");
        sized = false;
        view.setOnClickListener(this);
        // Menu text is aligned right on a RIGHT bar and left otherwise.
        view.setGravity(gravity == Gravity.RIGHT ? Gravity.RIGHT : Gravity.LEFT);

        // Reusing a resId replaces the itemsById entry, but the earlier view stays in itemIds and
        // in the container.
        itemIds.put(view, resId);
        itemsById.put(resId, view);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.app_bar_menu_item_margin_bottom));
        view.setLayoutParams(params);
        menuContainer.addView(view);

        updateMenuVisibility();
    }

    public ApplicationBarIconButton addIconButton(int resId, int drawable, String label) {
        final ApplicationBarIconButton view = new ApplicationBarIconButton(getContext(), drawable, label);

        addIconButton(resId, view);

        return view;
    }

    /**
     * The icon's click is handled by onClick(), which collapses the bar and reports resId.
     */
    public void addIconButton(int resId, ApplicationBarIconButton view) {
        trace("Add icon button");

        view.setOnClickListener(this);
        boolean horizontal = gravity == Gravity.BOTTOM;

        int weight = getResources().getInteger(R.integer.app_bar_icon_button_weight);
        // Horizontal bars give each icon zero width with a weight, so the icons share the row.
        // Vertical bars use a fixed height from a dimension when the weight is 0, and a weighted
        // zero height otherwise.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                horizontal ? 0 : LayoutParams.WRAP_CONTENT,
                horizontal ? LayoutParams.WRAP_CONTENT :
                        weight == 0 ? getResources().getDimensionPixelSize(R.dimen.app_bar_icon_button_height) : 0);
        params.weight = weight;
        view.setLayoutParams(params);
        view.setOnClickListener(this);

        TextView label = new TextView(getContext(), null, R.attr.appBarIconButtonLabelStyle);
        label.setText(view.label);
        if (!horizontal) {
            // params is the same object given to the icon, so this width also applies to the icon.
            params.width = LayoutParams.MATCH_PARENT;
            int hpadding = getResources().getDimensionPixelSize(R.dimen.padding_small);
            // On a LEFT bar the label is padded on its left and its text is aligned right. On a
            // RIGHT bar both are mirrored.
            label.setPadding(gravity==Gravity.LEFT ? hpadding : 0, 0, gravity==Gravity.RIGHT ? hpadding : 0, 0);
            label.setGravity((gravity==Gravity.RIGHT ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        }
        label.setLayoutParams(params);
        // The label must be attached before it is added, so touches on it reach the button.
        view.attachLabel(label);

        iconContainer.addView(view);
        iconLabelContainer.addView(label);

        // Vertical containers center weighted icons and stack fixed-height icons at the bottom.
        if (!horizontal) {
            if (weight != 0) {
                iconContainer.setGravity(Gravity.CENTER_VERTICAL);
                iconLabelContainer.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                iconContainer.setGravity(Gravity.BOTTOM);
                iconLabelContainer.setGravity(Gravity.BOTTOM);
            }
        }

        itemIds.put(view, resId);
        itemsById.put(resId, view);
        // iconLabels is what updateIconsVisibility() counts to decide whether the bar has icons.
        iconLabels.put(resId, label);

        updateIconsVisibility();
    }

    /**
     * The call is ignored while the bar is disabled or when the state would not change.
     */
    public void setExpanded(boolean expanded) {
        if (!isEnabled() || this.expanded == expanded) {
            return;
        }

        this.expanded = expanded;
        updateClickable();

        boolean horizontal = gravity == Gravity.BOTTOM;
        // Expanding slides from barSize to 0 and collapsing slides from 0 to barSize. On a
        // collapsible bar with icons, barHeight is added to the start of an expand and the end of
        // a collapse. Example: barSize 200 and barHeight 72 expand from 272 to 0.
        int closePos = 0;
        int openPos = barSize;
        int from = expanded ? openPos : closePos;
        int to = expanded ? closePos : openPos;
        if (collapsible && !noIcons) {
            from += expanded ? barHeight : 0;
            to += !expanded ? barHeight : 0;

        }
        TranslateAnimation anim;
        if (horizontal) {
            anim = new TranslateAnimation(0,0, from, to);
        } else {
            if (gravity == Gravity.RIGHT) {
                anim = new TranslateAnimation(from, to, 0, 0);
            } else {
                // A LEFT bar hides toward negative x, so its offsets are negated.
                anim = new TranslateAnimation(-from, -to, 0, 0);
            }
        }

        anim.setInterpolator(AnimationUtils.loadInterpolator(getContext(), R.interpolator.decelerate_cubic));
        anim.setDuration(getResources().getInteger(R.integer.normal_anim_duration));
        anim.setFillEnabled(false);

        // The containers are shown before an expand so they slide in. On a collapse they stay
        // visible until onAnimationEnd hides them.
        if (this.expanded) {
            bottomBar.setVisibility(VISIBLE);
            iconLabelContainer.setVisibility(VISIBLE);
            if (areIconsVisible()) {
                // only show icons if they are supposed to be showing
                iconContainer.setVisibility(VISIBLE);
            }
        }

        startAnimation(anim);

        if (expandListener != null) {
            expandListener.accept(this);
        }
    }

    /** Animates the icons into view nicely. */
    public void animateIconsIn() {
        if (hasIcons() && areIconsVisible()) {

            boolean horizontal = gravity == Gravity.BOTTOM;
            TranslateAnimation anim;
            if (horizontal) {
                anim = new TranslateAnimation(0,0, barHeight, 0);
            } else {
                if (gravity == Gravity.RIGHT) {
                    anim = new TranslateAnimation(barHeight, 0, 0, 0);
                } else {
                    anim = new TranslateAnimation(-barHeight, 0, 0, 0);
                }
            }

            anim.setDuration(getResources().getInteger(R.integer.slow_anim_duration));
            anim.setInterpolator(new OvershootInterpolator(2));
            anim.setFillEnabled(false);

            iconContainer.startAnimation(anim);
        }
    }


    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // With the animation cleared, the collapsed bar hides bottomBar and the labels. The icons
        // are hidden only on a collapsible bar, since a non-collapsible bar keeps them showing.
        setAnimation(null);
        if (!expanded) {
            bottomBar.setVisibility(GONE);
            iconLabelContainer.setVisibility(GONE);
            if (collapsible) {
                iconContainer.setVisibility(GONE);
            }

        }

    }

    private boolean updateOverflowVisibility() {
        // The overflow button shows when the bar is enabled and holds at least one menu item or
        // icon.
        final boolean visible = isEnabled() && (getMenuItemCount() != 0 || getIconCount() != 0);
        overflowButton.setVisibility(visible ? VISIBLE : GONE);
        return visible;
    }

    private boolean updateTopBarVisibility() {
        // updateOverflowVisibility() is the left operand, so it runs on every call, not only when
        // the bar is not collapsible.
        boolean visible = updateOverflowVisibility() && !isCollapsible();
        topBar.setVisibility(visible ? VISIBLE : GONE);
        return visible;
    }

    private void updateIconsVisibility() {
        // we have icons if we have at least one icon present
        noIcons = iconLabels.size() == 0;
        int newVisibility = isEnabled() && areIconsVisible() ? VISIBLE : GONE;

        // update the top bar visibility before changing the visibility of the icon container
        updateTopBarVisibility();

        // The label container follows the icon container, and the listener fires only on an actual
        // change.
        if (newVisibility != iconContainer.getVisibility()) {
            iconContainer.setVisibility(newVisibility);
            iconLabelContainer.setVisibility(newVisibility);
            if (iconsVisibilityListener != null) {
                iconsVisibilityListener.accept(this);
            }
        }

        updateClickable();
    }

    private void updateMenuVisibility() {
        // The menu shows only while the bar is enabled and holds at least one item.
        int newVisibility = isEnabled() && menuContainer.getChildCount() != 0 ? VISIBLE : GONE;

        // update the top bar visibility before changing the visibility of the menu container
        updateTopBarVisibility();

        if (newVisibility != menuContainer.getVisibility()) {
            menuContainer.setVisibility(newVisibility);
            if (menuVisibilityListener != null) {
                menuVisibilityListener.accept(this);
            }
        }
    }

    public int getMenuItemCount() {
        return menuContainer.getChildCount();
    }

    public int getIconCount() {
        return iconContainer.getChildCount();
    }


    public boolean isExpanded() {
        return expanded;
    }

    public boolean hasIcons() {
        return !noIcons;
    }

    @Override
    public void onClick(View source) {
        // Any click collapses the bar, including clicks from views that are not registered; only
        // registered views reach itemClickListener.
        setExpanded(false);
        if (itemIds.containsKey(source)) {
            int resId = itemIds.get(source);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(source, resId);
            }
        }
    }

    public boolean areIconsVisible() {
        // With icons present, they are visible unless the bar is collapsible and collapsed.
        return noIcons ? false : !collapsible || expanded;
    }
}
