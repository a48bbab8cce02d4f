/*
 * A serializable, ordered list of configuration items.
 */
package com.fenranor.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationContainer implements Serializable {

    /**
     * getItems hands out this live list, so callers' changes show here. The null check in add
     * restores a list if this field was left null after construction.
     */
    private List<ConfigurationItem> items = new ArrayList<>();

    public List<ConfigurationItem> getItems() {
        return this.items;
    }

    public void add(ConfigurationItem item) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(item);
    }

    @Override
    public String toString() {
        return "ConfigurationContainer [items=" + this.items + "]";
    }
}
