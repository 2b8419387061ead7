package com.evnelor.telnet;

/**
 * What a worker's doWork hands back.
 */
public class TaskParams {
    public Object result;
}
