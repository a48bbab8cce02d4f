package com.fenranor.it.api;

import com.fenranor.service.api.Service;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.api.notification.Notification;
import com.fenranor.service.api.notification.NotificationIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A subscribing service: keeps the notifications it is handed and answers them when called. */
public abstract class InboxService implements Service, Inbox {

    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void initialize(Configuration configuration) {
    }

    @Override
    public void start(StartContext startContext) {
    }

    @Override
    public void stop(StopContext stopContext) {
    }

    public void onNotification(Notification<Object> notification) {
        NotificationIdentifier id = notification.getIdentifier();
        this.received.add(id.getNotificationId() + " of " + id.getServiceNamespace() + "/" + id.getServiceName() + "/" + id.getServiceVersion()
                + ": " + notification.getContent().getClass().getSimpleName() + " " + notification.getContent() + ", "
                + notification.getPublishingContext().getPublishingProject() + "/" + notification.getPublishingContext().getPublishingTenant());
    }

    @Override
    public List<String> received() {
        return new ArrayList<>(this.received);
    }
}
