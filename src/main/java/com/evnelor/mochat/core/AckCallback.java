/*
 * Receives the acknowledgement arguments of a socket event, packed into one JSON array.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;

public abstract interface AckCallback
{
	void onAck(JSONArray array);
}
