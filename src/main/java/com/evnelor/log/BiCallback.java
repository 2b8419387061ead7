/*
 * Callback that receives a sender together with a typed value.
 */
package com.evnelor.log;

public interface BiCallback<T> {
    void accept(Object sender, T value);
}
