/*
 * Callback that receives a single untyped value.
 */
package com.evnelor.log;

public interface Callback {
    void accept(Object value);
}
