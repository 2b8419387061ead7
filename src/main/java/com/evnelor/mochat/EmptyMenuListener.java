package com.evnelor.mochat;

class EmptyMenuListener implements com.jeremyfeinstein.slidingmenu.lib.o {
  final ChatActivity activity;
  EmptyMenuListener(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void a() {
  }
}
