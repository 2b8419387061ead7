/*
 * Robolectric tests of three shared views, each built on the themed context and, where sizes
 * matter, laid out at a fixed 480 by 800 through layout. The app bar must keep its items after
 * rebuild and collapse when disabled. The progress message must fit into a LinearLayout parent and
 * fall back to its default background. The scroll view must apply a pending scroll once laid out.
 */
package com.evnelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import com.evnelor.mochat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared views the screens are built from: the app bar, the progress message and the scroll view. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
    /**
     * Every view here is built on the application wrapped in the app theme.
     */
    final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MoChatTheme);

    static void layout(View v) {
        // EXACTLY specs force the view to 480 by 800 whatever it asks for, so sizes and scroll
        // limits are fixed.
        v.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    @Test
    public void appBarKeepsItemsThroughRebuildAndCollapsesWhenDisabled() {
        AppBar bar = new AppBar(context, Gravity.BOTTOM);
        bar.addIconButton(10, R.drawable.ic_action_search, "搜尋");
        bar.addMenuItem(20, "設定");
        bar.rebuild();
        assertEquals(1, bar.getIconCount());
        assertEquals(1, bar.getMenuItemCount());

        bar.setExpanded(true);
        // Disabling an expanded bar collapses it; enabling it again does not reopen it, hence the
        // second setExpanded.
        bar.setEnabled(false);
        assertFalse(bar.isExpanded());
        bar.setEnabled(true);
        bar.setExpanded(true);
        assertTrue(bar.isExpanded());
    }

    @Test
    public void progressMessageSizesItsOwnContainerInAnyParent() {
        LinearLayout parent = new LinearLayout(context);
        ProgressMessageView progress = new ProgressMessageView(context);
        parent.addView(progress);
        progress.setFillParent(true);
        // A null background makes the first child fall back to the default background checked
        // below.
        progress.setContainerBackground(null);
        layout(parent);
        assertTrue(progress.getLayoutParams() instanceof LinearLayout.LayoutParams);
        assertSame(progress.getDefaultBackground(), progress.getChildAt(0).getBackground());
    }

    @Test
    public void scrollViewScrollsToBottomAfterLayout() {
        CustomScrollView scroll = new CustomScrollView(context);
        View content = new View(context);
        content.setMinimumHeight(2000);
        scroll.addView(content);
        scroll.setPendingScroll(-2);
        layout(scroll);
        // The content is 2000 tall in an 800 viewport, so the bottom is at 2000 − 800 = 1200.
        assertEquals(1200, scroll.getScrollY());
    }
}
