package com.fenranor.it.publisher;

import com.fenranor.it.api.Publisher;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.client.api.NotificationException;
import com.fenranor.service.client.api.ServiceClientContext;

import java.io.Serializable;

import javax.inject.Inject;

public class PublisherService implements Service, Publisher {

    @Inject
    private ServiceClientContext serviceClientContext;

    @Override
    public void initialize(Configuration configuration) {
    }

    @Override
    public void start(StartContext startContext) {
    }

    @Override
    public void stop(StopContext stopContext) {
    }

    @Override
    public void publish(String notificationId, Serializable payload) throws NotificationException {
        this.serviceClientContext.getNotificationManager().publish(notificationId, payload);
    }
}
