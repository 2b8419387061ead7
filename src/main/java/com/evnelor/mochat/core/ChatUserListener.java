/*
 * Receives saved incoming messages and server acks of sent messages from the talk client.
 */
package com.evnelor.mochat.core;

public interface ChatUserListener extends ChatCallback
{
    public void onMessage(TalkMessage msg);
    public void onAck(TalkMessage msg);
}
