/*
 * Entry point for client code: locating services, logging users in, reading configuration,
 * reaching the locker context, the session of the current invocation and runtime features.
 */
package com.fenranor.service.client.api;

import java.util.Properties;

public interface ServiceClientContext {

    ServiceLocator getServiceLocator();

    Properties getConfigProperties();

    Session login(String projectId, String user, String password) throws LoginException;

    Session loginAsDaemonUser() throws LoginException;

    NotificationManager getNotificationManager();

    Session getInvocationContextSession();

    LockerContext getLockerContext();

    <T> T requireRuntimeFeature(Class<T> featureType);

    <T> T getRuntimeFeature(Class<T> featureType);
}
