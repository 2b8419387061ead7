package com.evnelor.util;

/** Parser state of TerminalBuffer; it holds nothing the buffer reads yet. */
public class StateHolder {
    public StateHolder() {
    }
}
