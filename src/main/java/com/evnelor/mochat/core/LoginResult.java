/*
 * Outcome of a login request: an exception on failure, otherwise the session token.
 */
package com.evnelor.mochat.core;

public class LoginResult
{
    public Exception exception;
    public String token;
}
