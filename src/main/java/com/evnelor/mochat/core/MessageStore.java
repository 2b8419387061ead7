/*
 * SQLiteOpenHelper for a single messages table, one database file per service number and
 * lowercased user name. TalkMessage objects become rows through toValues. Reads are ordered by
 * time and then by rowid, which breaks ties between equal times. The helper supports paging
 * through a conversation, listing one entry per peer with unread counts, and marking or deleting
 * messages by id or peer. Booleans are stored as 0/1 integers.
 */
package com.evnelor.mochat.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnelor.mochat.PhotoImageLoader;

import java.util.ArrayList;
import java.util.Date;

/**
 * One user's private messages in SQLite, a database per service and user. Times are kept in
 * milliseconds.
 */
public class MessageStore extends SQLiteOpenHelper
{
    /**
     * The order matters: loadMessages reads the columns by these indexes, 0 to 7.
     */
    static final String[] COLUMNS = { "id", "peer", "outgoing", "text", "time", "read", "pending", "hidden" };

    public MessageStore(Context context, int service, String username) {
        // Service 1 and user "Bob" give "motalk_1_bob.db"; "BOB" opens the same file.
        super(context, "motalk_" + service + "_" + username.toLowerCase() + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (" +
                "id TEXT PRIMARY KEY, " +
                "peer TEXT NOT NULL, " +
                "outgoing INTEGER NOT NULL, " +
                "text TEXT, " +
                "time INTEGER NOT NULL, " +
                "read INTEGER NOT NULL, " +
                "pending INTEGER NOT NULL, " +
                "hidden INTEGER NOT NULL" +
                ")");
        // Serves the per-peer lookups ordered by time used below.
        db.execSQL("CREATE INDEX messages_peer_time ON messages (peer, time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    ContentValues toValues(TalkMessage msg) {
        ContentValues values = new ContentValues();
        values.put("id", msg.id);
        values.put("peer", msg.peer);
        values.put("outgoing", msg.outgoing ? 1 : 0);
        values.put("text", msg.text);
        // A message without a time is stored as 0, so it sorts as the oldest.
        values.put("time", msg.time != null ? msg.time.getTime() : 0L);
        values.put("read", msg.read ? 1 : 0);
        values.put("pending", msg.pending ? 1 : 0);
        values.put("hidden", msg.hidden ? 1 : 0);
        return values;
    }

    /**
     * Inserts the message, or replaces the one with its id.
     */
    public boolean saveMessage(TalkMessage msg) {
        // An existing row with the same id is deleted and the new row is inserted, so that message
        // gets a new rowid. Returns false when SQLite reports the insert failed.
        return getWritableDatabase().insertWithOnConflict("messages", null, toValues(msg), SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public void updateMessage(TalkMessage msg) {
        // If no row has this id, nothing is changed.
        getWritableDatabase().update("messages", toValues(msg), "id=?", new String[] { msg.id });
    }

    public void deleteMessage(TalkMessage msg) {
        getWritableDatabase().delete("messages", "id=?", new String[] { msg.id });
    }

    public void deleteConversation(String peer) {
        getWritableDatabase().delete("messages", "peer=?", new String[] { peer });
    }

    /**
     * Ids of the unread messages from peer, newest first.
     */
    public String[] getUnreadMessageIds(String peer) {
        // Only incoming (outgoing=0) unread rows count; rowid breaks ties between equal times.
        Cursor cursor = getWritableDatabase().rawQuery(
                "SELECT id FROM messages WHERE peer=? AND outgoing=0 AND read=0 ORDER BY time DESC, rowid DESC",
                new String[] { peer });
        ArrayList<String> ids = new ArrayList<String>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids.toArray(new String[0]);
    }

    /**
     * Marks the messages from peer up to the one with this id as read.
     */
    public void markAsRead(String peer, String id) {
        // Compares times, so incoming messages with the same time as the given message are also
        // marked read. If the id is unknown, the subquery yields NULL and no row matches.
        getWritableDatabase().execSQL(
                "UPDATE messages SET read=1 WHERE peer=? AND outgoing=0 AND time<=(SELECT time FROM messages WHERE id=?)",
                new Object[] { peer, id });
    }

    /**
     * One entry per peer with its last message and unread count, the latest conversation first.
     */
    public TalkEntry[] getTalkEntries() {
        // The last line is the newest by time, then by rowid as in loadMessages (times are whole seconds).
        Cursor cursor = getWritableDatabase().rawQuery(
                "SELECT peer, (SELECT text FROM messages m WHERE m.peer=messages.peer ORDER BY time DESC, rowid DESC LIMIT 1),"
                + " MAX(time), SUM(outgoing=0 AND read=0) FROM messages GROUP BY peer ORDER BY MAX(time) DESC",
                null);
        // Columns: peer, last text, newest time, and unread count. The SUM adds 1 for each
        // incoming unread row, so a peer with three such rows gets 3.
        ArrayList<TalkEntry> entries = new ArrayList<TalkEntry>();
        while (cursor.moveToNext()) {
            TalkEntry entry = new TalkEntry();
            entry.name = cursor.getString(0);
            entry.message = cursor.getString(1);
            entry.time = cursor.getLong(2);
            entry.unreadCount = cursor.getInt(3);
            // Comes from the photo cache only, and is null when no URL is cached for the peer.
            entry.photoUrl = PhotoImageLoader.getInstance().getPhoto(entry.name);
            entries.add(entry);
        }
        cursor.close();
        return entries.toArray(new TalkEntry[0]);
    }

    /**
     * Up to count messages with peer older than beforeId (the newest when it is null), newest
     * first.
     */
    public TalkMessage[] loadMessages(String peer, String beforeId, int count) {
        String where = "peer=?";
        String[] args = { peer };
        // Picks rows older than beforeId, with rowid ordering equal times. With A(time 1000, rowid
        // 1), B(1000, 2) and C(2000, 3), beforeId C returns B then A, and beforeId B returns only
        // A.
        if (beforeId != null) {
            where += " AND (time<(SELECT time FROM messages WHERE id=?)" +
                    " OR (time=(SELECT time FROM messages WHERE id=?) AND rowid<(SELECT rowid FROM messages WHERE id=?)))";
            // beforeId appears three times because each subquery needs its own argument.
            args = new String[] { peer, beforeId, beforeId, beforeId };
        }
        Cursor cursor = getWritableDatabase().query("messages", COLUMNS, where, args, null, null,
                "time DESC, rowid DESC", String.valueOf(count));
        ArrayList<TalkMessage> messages = new ArrayList<TalkMessage>();
        while (cursor.moveToNext()) {
            TalkMessage msg = new TalkMessage();
            msg.id = cursor.getString(0);
            msg.peer = cursor.getString(1);
            msg.outgoing = cursor.getInt(2) != 0;
            msg.text = cursor.getString(3);
            // A time stored as 0 comes back as the epoch Date, not as null.
            msg.time = new Date(cursor.getLong(4));
            msg.read = cursor.getInt(5) != 0;
            msg.pending = cursor.getInt(6) != 0;
            msg.hidden = cursor.getInt(7) != 0;
            messages.add(msg);
        }
        cursor.close();
        return messages.toArray(new TalkMessage[0]);
    }
}
