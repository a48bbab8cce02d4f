package com.fenranor.service.api.config;

import java.util.Map;
import java.util.Properties;

/**
 * The configuration of a service: its service-info.xml properties merged with the cluster-wide and
 * platform configuration.
 */
public interface Configuration {

    <T> Value<T> getValue(String key);

    /**
     * Lets a caller test for a key; requireValue throws IllegalArgumentException instead when the
     * key is missing.
     */
    boolean has(String key);

    /**
     * Returns all values by key (a map of String to {@link Value}).
     */
    Map getAll();

    Properties toProperties();

    /**
     * Returns the value for the key.
     *
     * @throws IllegalArgumentException if there is no value for the key
     */
    <T> Value<T> requireValue(String key);

    /**
     * Returns the value for the key.
     *
     * @throws IllegalArgumentException with the <code>errorMessage</code> if there is no value for the key
     */
    <T> Value<T> requireValue(String key, String errorMessage);

    /**
     * Adds all values of <code>other</code> to this configuration; they replace values of the same key.
     */
    void merge(Configuration other);
}
