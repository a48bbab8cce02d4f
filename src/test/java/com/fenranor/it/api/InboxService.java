/*
 * Records each notification the service is handed as one formatted line and returns a copy of
 * those lines from received(). Lines are appended to a copy-on-write list, so a snapshot taken
 * during a delivery is not disturbed, and callers get their own ArrayList.
 */
package com.fenranor.it.api;

import com.fenranor.service.api.notification.Notification;
import com.fenranor.service.api.notification.NotificationIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A subscribing service: keeps the notifications it is handed and answers them when called. */
public abstract class InboxService extends PlainService implements Inbox {

    private final List<String> received = new CopyOnWriteArrayList<>();

    public void onNotification(Notification<Object> notification) {
        NotificationIdentifier id = notification.getIdentifier();
        // For example, id order.placed from ns/pub/1.0 with payload Order[pen x2], project p and
        // tenant t gives "order.placed of ns/pub/1.0: Order Order[pen x2], p/t".
        this.received.add(id.getNotificationId() + " of " + id.getServiceNamespace() + "/" + id.getServiceName() + "/" + id.getServiceVersion()
                + ": " + notification.getContent().getClass().getSimpleName() + " " + notification.getContent() + ", "
                + notification.getPublishingContext().getPublishingProject() + "/" + notification.getPublishingContext().getPublishingTenant());
    }

    @Override
    public List<String> received() {
        return new ArrayList<>(this.received);
    }
}
