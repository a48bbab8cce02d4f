/*
 * A serializable pair of name and value strings, both null until set, with a toString that shows
 * both.
 */
package com.fenranor.service;

import java.io.Serializable;

public class ConfigurationItem implements Serializable {

    private String name;
    private String value;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ConfigurationItem [name=" + this.name + ", value=" + this.value + "]";
    }
}
