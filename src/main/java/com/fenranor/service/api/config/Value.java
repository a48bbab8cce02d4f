package com.fenranor.service.api.config;

/**
 * A configuration value.
 *
 * @param <T> the type of the value
 */
public interface Value<T> {

    /**
     * T is chosen by the caller of getValue and erased at runtime, so a wrong T fails only on use,
     * with ClassCastException.
     */
    T getValue();
}
