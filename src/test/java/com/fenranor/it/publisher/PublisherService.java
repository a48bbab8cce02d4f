/*
 * Exposes publishing to callers: publish passes the id and payload unchanged to the notification
 * manager of the injected client context, so any NotificationException it raises reaches the
 * caller as is.
 */
package com.fenranor.it.publisher;

import com.fenranor.it.api.PlainService;
import com.fenranor.it.api.Publisher;
import com.fenranor.service.client.api.NotificationException;
import com.fenranor.service.client.api.ServiceClientContext;

import java.io.Serializable;

import javax.inject.Inject;

public class PublisherService extends PlainService implements Publisher {

    @Inject
    private ServiceClientContext serviceClientContext;

    @Override
    public void publish(String notificationId, Serializable payload) throws NotificationException {
        this.serviceClientContext.getNotificationManager().publish(notificationId, payload);
    }
}
