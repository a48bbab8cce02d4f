/*
 * Serializable holder of a notification ID and its description; each setter returns this so calls
 * can be chained, and both fields stay null until set.
 */
package com.fenranor.notification;

import java.io.Serializable;

public class NotificationPublication implements Serializable {

    private String id;
    private String description;

    public String getId() {
        return id;
    }

    public NotificationPublication setId(String id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public NotificationPublication setDescription(String description) {
        this.description = description;
        return this;
    }
}
