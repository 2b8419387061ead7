package com.evnelor.telnet;

/**
 * The current work was cancelled.
 */
public class StopException extends Exception {
}
