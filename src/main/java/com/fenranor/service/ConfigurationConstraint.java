/*
 * Pairs a key with a value, both fixed once constructed; the no-argument constructor leaves both
 * null.
 */
package com.fenranor.service;

public class ConfigurationConstraint {
    private String key;
    private String value;

    public ConfigurationConstraint() {
    }

    public ConfigurationConstraint(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }
}
