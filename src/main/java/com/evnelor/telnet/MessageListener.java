package com.evnelor.telnet;

/**
 * Called when an async expect request matches or times out.
 */
public interface MessageListener {
    void onMessage(ExpectRequest request);
}
