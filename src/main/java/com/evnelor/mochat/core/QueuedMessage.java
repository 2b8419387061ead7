/*
 * A send request that TalkClient holds until the session is logged in.
 */
package com.evnelor.mochat.core;

class QueuedMessage
{
    String to;
    String body;
    MessageCallback callback;
}
