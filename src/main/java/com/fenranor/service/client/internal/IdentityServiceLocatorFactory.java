/*
 * Interface that supplies the identity service's descriptor and its request TopicIdentifier, along
 * with a method that returns a ServiceLocator.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.client.api.ServiceLocator;
import com.fenranor.service.config.messaging.TopicIdentifier;

public interface IdentityServiceLocatorFactory {

    ServiceDescriptor getIdentityServiceDescriptor();

    TopicIdentifier getIdentityServiceRequestTopic();

    ServiceLocator newServiceLocator();
}
