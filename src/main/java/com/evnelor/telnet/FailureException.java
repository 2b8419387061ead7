package com.evnelor.telnet;

/**
 * The connection is closed or a write failed.
 */
public class FailureException extends RuntimeException {
}
