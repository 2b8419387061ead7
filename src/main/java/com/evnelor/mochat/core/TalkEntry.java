/*
 * One conversation entry, holding the last message, a photo, a timestamp in milliseconds and an
 * unread count. Its helpers format that timestamp relative to the current time.
 */
package com.evnelor.mochat.core;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.evnelor.app.MoApplication;

public class TalkEntry
{
	public String name;
	public String message;
	public String photoUrl;
	public long time;
	public int unreadCount;

	public TalkEntry()
	{
	}

	public String getTimeText()
	{
		return formatTime(MoApplication.getInstance().getApplicationContext(), time, false);
	}

	@Override
	public String toString()
	{
		return String.format("TalkEntry (%s, msg:%s, time:%d, unread:%d", name, message, time, unreadCount);
	}

	/**
	 * Chooses the format by distance from now. Another year shows the abbreviated date with the
	 * year. Another day in the same year shows the weekday or the date, and the same day shows
	 * only the time; for example, a message from three days ago shows its weekday. withDateAndTime
	 * adds both the date and the time on top of the chosen format.
	 */
	public static String formatTime(Context context, long value, boolean withDateAndTime)
	{
		Time time = new Time();
		time.set(value);

		Time now = new Time();
		now.setToNow();

		int flags;

		if(time.year != now.year)
			flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		else if(time.yearDay != now.yearDay)
		{
			// Within the last week only the weekday is shown
			if(now.yearDay - time.yearDay < 7)
				flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY;
			else
				flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
		}
		else
			flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME;

		if(withDateAndTime)
			flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;

		return DateUtils.formatDateTime(context, value, flags);
	}
}
