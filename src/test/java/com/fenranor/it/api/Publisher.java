package com.fenranor.it.api;

import com.fenranor.service.client.api.NotificationException;

import java.io.Serializable;

public interface Publisher {

    /** publishes the payload as the notification of that id, through the service's notification manager */
    void publish(String notificationId, Serializable payload) throws NotificationException;
}
