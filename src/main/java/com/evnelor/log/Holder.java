package com.evnelor.log;

/** A mutable reference, used for out parameters. */
public class Holder<T> {
    public T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }
}
