/*
 * Implements ServiceInvoker by holding five collaborators, each set once by the constructor in a
 * final field: the internal client context, service registry, service communicator, session and
 * target cluster. None of them can be replaced, so a different session or cluster needs a new
 * invoker.
 */
package com.fenranor.service.client.internal;

import com.fenranor.lookups.ClusterInfo;
import com.fenranor.service.client.api.ServiceInvoker;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.internal.service.registry.ServiceRegistry;

public class BasicDetypedServiceInvoker implements ServiceInvoker {
    private final InternalClientContext clientContext;
    private final ServiceRegistry serviceRegistry;
    private final ServiceCommunicator serviceCommunicator;
    private final Session session;
    private final ClusterInfo targetCluster;

    public BasicDetypedServiceInvoker(InternalClientContext clientContext, ServiceRegistry serviceRegistry, ServiceCommunicator serviceCommunicator,
                                      Session session, ClusterInfo targetCluster) {
        this.clientContext = clientContext;
        this.serviceRegistry = serviceRegistry;
        this.serviceCommunicator = serviceCommunicator;
        this.session = session;
        this.targetCluster = targetCluster;
    }
}
