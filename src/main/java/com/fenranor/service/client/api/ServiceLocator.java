/*
 * Finds a service and returns either a typed handle through locateService or a ServiceInvoker
 * through locateServiceInvoker. The overloads add, step by step, a Session the calls run under, a
 * VersionSelector that picks among the available versions, and a ServiceLookupAffinity whose tag
 * the chosen cluster must carry.
 */
package com.fenranor.service.client.api;

public interface ServiceLocator {

    <T> T locateService(Class<T> serviceType, String serviceNamespace, String serviceName);

    <T> T locateService(Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector);

    <T> T locateService(Session session, Class<T> serviceType, String serviceNamespace, String serviceName);

    <T> T locateService(Session session, Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector);

    <T> T locateService(Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector, ServiceLookupAffinity serviceLookupAffinity);

    <T> T locateService(Session session, Class<T> serviceType, String serviceNamespace, String serviceName, VersionSelector versionSelector, ServiceLookupAffinity serviceLookupAffinity);

    /**
     * Untyped counterparts of locateService, with the same optional session, version selector and
     * affinity arguments.
     */
    ServiceInvoker locateServiceInvoker(String serviceNamespace, String serviceName);

    ServiceInvoker locateServiceInvoker(String serviceNamespace, String serviceName, VersionSelector versionSelector);

    ServiceInvoker locateServiceInvoker(Session session, String serviceNamespace, String serviceName);

    ServiceInvoker locateServiceInvoker(Session session, String serviceNamespace, String serviceName, VersionSelector versionSelector);

    ServiceInvoker locateServiceInvoker(Session session, String serviceNamespace, String serviceName, VersionSelector versionSelector, ServiceLookupAffinity affinity);
}
