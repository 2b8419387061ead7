/*
 * Sliding-menu open listener that keeps a reference to the chat activity but does nothing when the
 * menu opens.
 */
package com.evnelor.mochat;

class EmptyMenuListener implements com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener {
  final ChatActivity activity;
  EmptyMenuListener(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onOpen() {
  }
}
