/*
 * List view of chat room users, backed by a UserListAdapter that holds the user map. Replacing the
 * list saves the scroll position, so that layoutChildren can post a SelectionRestorer after the
 * refresh. Adds and removes go straight to the adapter. A tap stores the user as contextUser and
 * notifies the UserSelectListener. The context menu then builds its items from contextUser,
 * comparing its name with owner to choose between actions on another user and actions on oneself.
 */
package com.evnelor.mochat.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnelor.mochat.R;

import java.util.HashMap;

public class ChatUserListView extends ListView implements View.OnCreateContextMenuListener,
    AdapterView.OnItemClickListener {

  public HashMap<String, ChannelInfo> getUserMap() {
    return adapter.getUserMap();
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getOwner() {
    return owner;
  }

  String owner;
  UserSelectListener callback;

  public ChatUserListView(Context context) {
    this(context, null);
  }

  public ChatUserListView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.listViewStyle);
  }

  public ChatUserListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView();
  }

  public void setCallback(UserSelectListener callback) {
    this.callback = callback;
  }

  private void initView() {
    // In the layout editor no adapter is created, so adapter stays null there.
    if (this.isInEditMode()) {
      return;
    }
    adapter = new UserListAdapter(this, this.getContext());
    setAdapter(adapter);

    TypedValue resValue = new TypedValue();
    // The background uses the value of the theme's chromeColor attribute.
    getContext().getTheme().resolveAttribute(R.attr.chromeColor, resValue, true);
    setBackgroundColor(resValue.data);

    this.setOnItemClickListener(this);
    this.setOnCreateContextMenuListener(this);
    // Long press is turned off, so long-pressing an item does not open the context menu.
    this.setLongClickable(false);
  }

  public void setUserList(ChannelInfo[] userInfos) {
    // Remember the scroll position so it can be restored after the list is refreshed
    this.savedPosition = getFirstVisiblePosition();
    // With no rows shown the offset resets to 0; a null first child leaves the previous savedTop
    // in place.
    if (getChildCount() > 0) {
      View childView = getChildAt(0);
      if (childView != null)
        this.savedTop = childView.getTop();
    } else {
      this.savedTop = 0;
    }

    adapter.setUsers(userInfos);
  }

  public void addUsers(ChannelInfo[] users) {
    adapter.addUsers(users);
  }

  public void removeUsers(String[] userNames) {
    for (String name : userNames)
      adapter.removeUser(name);
  }

  UserListAdapter adapter;
  /**
   * -1 means no position is saved; setUserList sets it to the first visible row, e.g. 5 with
   * savedTop -12 when row 5 is scrolled 12 pixels up.
   */
  int savedPosition = -1;
  int savedTop = 0;

  @Override
  protected void layoutChildren() {
    super.layoutChildren();
    // The restore is posted to run after this layout pass, once the refreshed rows have positions,
    // and focus is cleared first.
    if (this.savedPosition != -1) {
      clearFocus();
      post(new SelectionRestorer(this));
    }
  }

  /**
   * The last user tapped; it stays set afterwards and is the only source for the menu's header and
   * items.
   */
  ChannelInfo contextUser = null;

  public ChannelInfo getContextUser() {
    return contextUser;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ChannelInfo user = (ChannelInfo) adapter.getItem(position);
    this.contextUser = user;
    // The callback is optional, and contextUser is set even when no callback is registered.
    if (this.callback != null) {
      this.callback.onUserSelected(user);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // With no tapped user there is nothing to act on, so the menu is left empty.
    if (this.contextUser == null)
      return;

    // A case-insensitive match against owner selects the self menu, so owner must be set before
    // the menu is built.
    boolean me = contextUser.name.toLowerCase().equals(getOwner().toLowerCase());
    menu.setHeaderTitle(contextUser.name);
    if (!me) {
      // Item ids tell the selection handler which action was chosen; the paste item uses the same
      // id in both branches.
      menu.add(Menu.NONE, 65282, Menu.NONE, "傳送私人訊息");
      menu.add(Menu.NONE, 65284, Menu.NONE, "複製使用者ID");
      menu.add(Menu.NONE, 65287, Menu.NONE, "貼上使用者ID");
      menu.add(Menu.NONE, 65283, Menu.NONE, "檢舉使用者");
      menu.add(Menu.NONE, 65285, Menu.NONE, "查詢使用者資訊");
      menu.add(Menu.NONE, 65288, Menu.NONE, "喜歡");
    } else {
      menu.add(Menu.NONE, 65285, Menu.NONE, "查詢我的資訊");
      menu.add(Menu.NONE, 65287, Menu.NONE, "貼上使用者ID");

      // Gender setting is offered only on the user's own entry, and only while gender is still 0.
      if (contextUser.gender == 0)
        menu.add(Menu.NONE, 65286, Menu.NONE, "設定性別");
    }
  }
}
