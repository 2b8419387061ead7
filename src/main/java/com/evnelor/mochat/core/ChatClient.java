/*
 * Chat room client built on ChatClientBase. It turns subscribed socket events into calls on a
 * ChatRoomListener and sends user actions as socket emits. Incoming events pass through emit,
 * which reposts itself to the main looper when needed, then parses each event's JSON arguments and
 * forwards them. User lists go through parseUsers, which also fills userCache. Connecting resets
 * handlersRegistered and a completed connect subscribes the events again, while startSession asks
 * for history and welcome messages only on the first session. Static helpers fetch the channel
 * list on a new thread and change passwords through an AsyncTask.
 */
package com.evnelor.mochat.core;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evnelor.log.Logger;
import com.evnelor.mochat.PhotoImageLoader;

public class ChatClient extends ChatClientBase {

  /**
   * Set by the first startSession, so history and welcome messages are requested only once per
   * client, even across reconnects.
   */
  private boolean historyLoaded;

  /**
   * Holds every user parsed from a list or enter event, keyed by name; a later entry for the same
   * name replaces the earlier one, and this class removes nothing, even on user leave.
   */
  private HashMap<String, ChannelInfo> userCache = new HashMap<String, ChannelInfo>();

  /**
   * Casts the base class listener to ChatRoomListener, the type that the constructor stores there.
   */
  private ChatRoomListener chatView() {
    return (ChatRoomListener) listener;
  }

  public ChatClient(ChatRoomListener listener) {
    super(listener);
    this.listener = listener;
  }

  private String channel;

  /**
   * Stores the channel that getChannel reports to the base class.
   */
  public void setChannel(String channel) {
    this.channel = channel;
  }

  @Override
  protected String getChannel() {
    return this.channel;
  }

  public static boolean initialized = false;
  public static HashSet<String> channels;

  /**
   * Starts a fetch with a ChannelListHandler whenever initialized is still false, so a second call
   * made before it is set starts a second fetch.
   */
  public static void preloadChannels() {
    if (initialized == false) {
      ChatClient.fetchChannels(new ChannelListHandler());
    }
  }

  /**
   * Runs ChannelListFetcher on a new thread, so the listener is called off the caller's thread;
   * that is why ChatLoginListener hops back to the UI thread itself.
   */
  public static void fetchChannels(ChannelListCallback listener) {
    Thread t = new Thread(new ChannelListFetcher(listener));
    t.start();
  }

  /**
   * Runs ChangePasswordTask asynchronously. From Honeycomb on it uses the thread pool executor so
   * it does not queue behind other AsyncTasks on the serial executor; older versions use plain
   * execute.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static void changePassword(String username, String oldPassword, String newPassword, ChangePasswordCallback callback) {

    AsyncTask<Void, Void, Boolean> changePwdTask = new ChangePasswordTask(username, oldPassword, newPassword, callback);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      changePwdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      changePwdTask.execute();
    }
  }

  /**
   * Created with the client, so it binds to the looper of the constructing thread; repost from
   * emit reaches the main thread only if the client was built there.
   */
  Handler emitHandler = new Handler();

  @Override
  public void emit(final String type, final JSONArray args, final com.github.nkzawa.socketio.client.Ack callback) {
    // Events are handled on the main thread only; repost when called from elsewhere
    if (!Looper.getMainLooper().equals(Looper.myLooper())) {
      emitHandler.post(new EmitRunnable(this, type, args, callback));
    } else {
      // The base class sees the event first; known event names are then parsed and forwarded, and
      // unknown names end after the base call.
      super.emit(type, args, callback);
      try {
        if (type.equals("user message")) {
          // A user message carries two arguments, the sender name and then the text.
          String username = args.getString(0);
          String message = args.getString(1);
          chatView().onUserMessage(username, message);
        } else if (type.equals("private message")) {
          // A private message carries one object with from and msg fields.
          JSONObject params = args.getJSONObject(0);
          String username = params.getString("from");
          String message = params.getString("msg");
          chatView().onPrivateMessage(username, message);
        } else if (type.equals("system message")) {
          String message = args.getString(0);
          chatView().onSystemMessage("系統", message);
        } else if (type.equals("announcement")) {
          String message = args.getString(0);
          chatView().onSystemMessage("公告", message);
        } else if (type.equals("subtitle message")) {
          JSONObject params = args.getJSONObject(0);
          String message = params.getString("msg");
          // A missing or null seconds becomes 0 and a missing forced becomes false, e.g.
          // {"msg":"hi","seconds":5} shows hi for 5 with forced false.
          int seconds = params.isNull("seconds") ? 0 : params.getInt("seconds");
          boolean forced = !params.isNull("forced") ? params.getBoolean("forced") : false;
          chatView().showToast(message, seconds, forced);
        } else if (type.equals("user list v2")) {
          JSONObject params = args.getJSONObject(0);
          ChannelInfo[] users = parseUsers(params);
          chatView().onUserList(users);
        } else if (type.equals("user enter")) {
          JSONObject params = args.getJSONObject(0);
          ChannelInfo[] users = parseUsers(params);
          chatView().onUsersEntered(users);
        } else if (type.equals("user leave")) {
          // The leave payload is either an array of names or a single name string; any other type
          // leaves names null, and onUsersLeft receives null.
          Object arg = args.get(0);
          String[] names = null;
          if (arg instanceof JSONArray) {
            JSONArray params = (JSONArray) arg;
            names = new String[params.length()];
            for (int i = 0; i < params.length(); i++) {
              String name = params.getString(i);
              names[i] = name;
            }
          } else if (arg instanceof String) {
            names = new String[1];
            String username = (String) arg;
            names[0] = username;
          }
          chatView().onUsersLeft(names);
        }
      } catch (Exception ex) {
        Logger.error("ChatClient", ex.getMessage(), ex);
      }
    }
  }

  /**
   * Builds a ChannelInfo for each key whose value is an object, so {"amy":{"g":1},"n":3} yields
   * only amy; a user with bad fields is logged and skipped while the rest still parse.
   */
  ChannelInfo[] parseUsers(JSONObject params) {
    Iterator<?> itr = params.keys();
    List<ChannelInfo> userList = new ArrayList<ChannelInfo>();
    while (itr.hasNext()) {
      String name = (String) itr.next();
      try {
        if (!(params.get(name) instanceof JSONObject))
          continue;
        JSONObject data = (JSONObject) params.get(name);
        ChannelInfo user = new ChannelInfo();
        user.name = name;
        // g is required, so a user without it is skipped by the catch below.
        user.gender = data.getInt("g");
        // tr and p are optional and stay unset when they are absent or null.
        if (!data.isNull("tr"))
          user.treasure = data.getString("tr");
        if (!data.isNull("p")) {
          user.photoUrl = data.getString("p");
          // The server sends 32x32 image links; swap in the size this device uses
          int avatarSize = PhotoImageLoader.getAvatarSize(3);
          // With avatarSize 64, a link containing 32x32 becomes one containing 64x64; only that
          // text changes, and links without it are kept as they are.
          if (avatarSize != 32) {
            user.photoUrl = user.photoUrl.replace("32x32", avatarSize + "x" + avatarSize);
          }
        }
        userCache.put(user.name, user);
        userList.add(user);
      } catch (JSONException e) {
        Logger.error("ChatClient", e.getMessage(), e);
      }
    }
    return userList.toArray(new ChannelInfo[0]);
  }

  /**
   * Sends a raw user info request with {"user": name}; the reply is handled by a
   * TextMessageCallback built with this client, the user and the given listener.
   */
  public void requestUserInfo(String selectedUser, TextMessageListener callback) {
    JSONObject userReq = new JSONObject();
    try {
      userReq.put("user", selectedUser);
      socket.sendRaw("user info", new Object[] { userReq }, new TextMessageCallback(this, selectedUser, callback));
    } catch (JSONException e) {
      Logger.error("ChatClient", e.getMessage(), e);
    }

  }

  @Override
  public synchronized void onConnect() {
    super.onConnect();
    registerHandlers();
  }

  @Override
  public void onConnecting() {
    super.onConnecting();
    // Cleared on each connecting attempt so that the next onConnect subscribes again on the new
    // connection.
    handlersRegistered = false;
  }

  @Override
  protected void startSession() {
    if (!historyLoaded) {
      historyLoaded = true;
      this.socket.emit("message history");
      this.socket.emit("welcome messages");
    }
    super.startSession();
  }

  /**
   * True once the current connection has subscribed its events; onConnecting resets it.
   */
  boolean handlersRegistered = false;

  /**
   * Subscribes the same eight event names that emit dispatches, so a new event type needs both a
   * subscribe here and a branch in emit.
   */
  private void registerHandlers() {
    if (!handlersRegistered) {
      handlersRegistered = true;
      this.socket.subscribe("user message");
      this.socket.subscribe("private message");
      this.socket.subscribe("system message");
      this.socket.subscribe("announcement");
      this.socket.subscribe("user list v2");
      this.socket.subscribe("user enter");
      this.socket.subscribe("user leave");
      this.socket.subscribe("subtitle message");
    }
  }

  /**
   * The username parameter is not sent; the server gets only the text under user message.
   */
  public void sendUserMessage(String username, String message) {
    this.socket.getSocket().emit("user message", message);
  }

  public void sendPrivateMessage(String from, String to, String message) {
    // The outgoing payload uses toUser and message keys, unlike the from and msg fields of
    // incoming private messages, and from is not sent.
    JSONObject rootJson = new JSONObject();
    try {
      rootJson.put("toUser", to);
      rootJson.put("message", message);
    } catch (Exception e) {
      return;
    }
    this.socket.getSocket().emit("private message", rootJson);
  }

  /**
   * Emits the report, then adds a local system note naming the reported user without waiting for
   * the server.
   */
  public void reportUser(String name) {
    this.socket.getSocket().emit("report user", name);
    this.chatView().onSystemMessage("系統", "你檢舉了 " + name);
  }

  public void setGender(int gender) {
    // Sent as a set user field event with the field name gender and the numeric value.
    this.socket.getSocket().emit("set user field", "gender", gender);
  }

  public void sendLike(String name) {
    // A like is a public chat message of @, the like word, a space and the name, e.g.
    // sendLike("amy") sends "@喜歡 amy".
    this.sendUserMessage(getUsername(), "@" + "喜歡" + " " + name);
  }
}
