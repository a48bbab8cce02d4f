package com.fenranor.service.config;

import com.fenranor.service.api.config.Value;

/**
 * Holds one value in a final field set by the constructor; getValue returns it and toString shows
 * it.
 */
public class ValueImpl<T> implements Value<T> {

    protected final T value;

    public ValueImpl(T value) {
        super();
        this.value = value;
    }

    @Override
    public T getValue() throws IllegalStateException, IllegalArgumentException {
        return this.value;
    }

    @Override
    public String toString() {
        return "ValueImpl [value=" + value + "]";
    }

}
