/*
 * Reports a send outcome: on success err is null and the server's copy of the message is given.
 */
package com.evnelor.mochat.core;

public interface MessageCallback
{
    public void onResult(String err, TalkMessage message);
}
