package com.evnelor.telnet;

/**
 * What reaches onWorkDone: the work's result, or the error text when the work failed.
 */
public class TaskOutcome {
    public Object result;
}
