package com.evnelor.view;

/**
 * Receives every scroll change of a CustomScrollView after the view has processed it.
 */
public interface ScrollChangeListener {
    /**
     * Called when the scroll position of this view changes.
     *
     * @param l Current horizontal scroll origin.
     * @param t Current vertical scroll origin.
     * @param oldl Previous horizontal scroll origin.
     * @param oldt Previous vertical scroll origin.
     */
    void onScrolled(int l, int t, int oldl, int oldt);

}
