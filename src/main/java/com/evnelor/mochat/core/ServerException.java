/*
 * Error carrying server text; LoginCallback passes its message on unchanged.
 */
package com.evnelor.mochat.core;

public class ServerException extends Exception
{
    public ServerException(String message) {
        super(message);
    }
}
