/*
 * A chat message as the client and store keep it, with a factory for locally composed messages and
 * a display time relative to now. create marks a new message pending and visible and gives it a
 * random UUID id and the current time. getDisplayTime picks which date parts to show by comparing
 * the message's year and day of year with today's.
 */
package com.evnelor.mochat.core;

import android.text.format.DateUtils;
import android.text.format.Time;

import com.evnelor.app.MoApplication;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class TalkMessage implements Serializable
{
    public String id;

    public boolean pending;
    public boolean hidden;
    public boolean outgoing;
    public String peer;
    public Date time;
    public String text;
    public boolean read;

    public static TalkMessage create() {
        TalkMessage msg = new TalkMessage();
        msg.time = new Date();
        msg.pending = true;
        msg.hidden = false;
        msg.id = UUID.randomUUID().toString();
        return msg;
    }

    @Override
    public String toString() {
        // Needs an id of at least five characters and a non-null time.
        return String.format(
                "[%s] Message %s %s, msg:%s, time:%d",
                id.substring(id.length() - 5), outgoing ? "to" : "from", peer, text, time.getTime());
    }

    public String getDisplayTime() {
        if (time == null) { return ""; }

        Time dt = new Time();
        dt.set(time.getTime());
        Time dtNow = new Time();
        dtNow.setToNow();

        int flags = 0;
        // Another year prints year/month/day with no time; another day of this year prints
        // month/day and the time; today prints only the time.
        if (dt.year != dtNow.year) {
            flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (dt.yearDay != dtNow.yearDay) {
            flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        } else {
            flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME;
        }

        StringBuilder sb = new StringBuilder();
        // The flags only choose which parts to append; formatDateTime gets its own flag.
        if ((flags & DateUtils.FORMAT_SHOW_YEAR) > 0) {
            sb.append(dt.year + "/");
        }
        if ((flags & DateUtils.FORMAT_SHOW_DATE) > 0) {
            // Time months are zero-based, hence the +1.
            sb.append((dt.month + 1) + "/" + dt.monthDay);
        }
        if ((flags & DateUtils.FORMAT_SHOW_TIME) > 0) {
            if (sb.length() > 0) { sb.append(" "); }
            // The time part follows the device locale and its 12/24-hour setting.
            sb.append(DateUtils.formatDateTime(
                            MoApplication.getInstance().getApplicationContext(),
                            time.getTime(),
                            DateUtils.FORMAT_SHOW_TIME));
        }
        return sb.toString();
    }
}
