/*
 * Calls other services from inside this service. addOnCalc and addOnMissingService each log in as
 * the daemon user, locate a Calculator by namespace and name, and close the session once the
 * result is in hand. describeOwnCluster asks the registry about the cluster whose identity start
 * stored, so it depends on start having run first.
 */
package com.fenranor.it.caller;

import com.fenranor.http.msg.impl.ServiceInstanceClusterLookupRequest;
import com.fenranor.http.msg.impl.ServiceInstanceClusterLookupResponse;
import com.fenranor.it.api.Caller;
import com.fenranor.it.api.Calculator;
import com.fenranor.registry.access.RetryPolicies;
import com.fenranor.service.api.Service;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.boundary.ServiceAccessGroup;
import com.fenranor.service.client.api.CacheContext;
import com.fenranor.service.client.api.RegistryInvoker;
import com.fenranor.service.client.api.ServiceClientContext;
import com.fenranor.service.client.api.ServiceLocator;
import com.fenranor.service.client.api.Session;
import com.fenranor.service.client.api.VersionSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class CallerService implements Service, Caller {

    @Inject
    private ServiceClientContext serviceClientContext;

    @Inject
    private RegistryInvoker registryInvoker;

    /**
     * Null until start sets it.
     */
    private String clusterIdentity;

    @Override
    public void initialize(Configuration configuration) {
    }

    @Override
    public void start(StartContext startContext) {
        this.clusterIdentity = startContext.getClusterIdentity();
    }

    @Override
    public void stop(StopContext stopContext) {
    }

    @Override
    public String addOnCalc(String calcVersion, int a, int b) throws Exception {
        // try-with-resources closes the daemon session only after both results, including the
        // awaited Future, have been read.
        try (Session session = this.serviceClientContext.loginAsDaemonUser()) {
            ServiceLocator locator = this.serviceClientContext.getServiceLocator();
            // A null version uses the locate overload without a selector; any other value pins
            // exactly that version through a fixed version selector.
            Calculator calc = calcVersion == null ? locator.locateService(session, Calculator.class, "com.fenranor.it", "calc")
                    : locator.locateService(session, Calculator.class, "com.fenranor.it", "calc", VersionSelector.fixedVersionSelector(calcVersion));
            // addLater is issued before the synchronous add, so both calls can be in flight
            // together. get waits at most 60 seconds and then throws TimeoutException. With calc's
            // offset 5, (2, 3) gives "10/10".
            Future<Integer> later = calc.addLater(a, b);
            return calc.add(a, b) + "/" + later.get(60, TimeUnit.SECONDS);
        }
    }

    @Override
    public int addOnMissingService(int a, int b) throws Exception {
        try (Session session = this.serviceClientContext.loginAsDaemonUser()) {
            // Whatever locating or calling this name throws leaves the method, and the session is
            // closed first.
            return this.serviceClientContext.getServiceLocator().locateService(session, Calculator.class, "com.fenranor.it", "absent").add(a, b);
        }
    }

    @Override
    public String describeOwnCluster() throws Exception {
        // A single registry call with retries turned off; the untyped result is cast to the lookup
        // response.
        ServiceInstanceClusterLookupResponse response = (ServiceInstanceClusterLookupResponse) this.registryInvoker.invoke("SERVICE_INSTANCE_CLUSTER_LOOKUP",
                new ServiceInstanceClusterLookupRequest(this.clusterIdentity), ServiceInstanceClusterLookupResponse.class, RetryPolicies.noretry());
        List<String> projects = new ArrayList<>();
        // Adds one project id per service access group, in response order, keeping duplicates.
        for (ServiceAccessGroup group : response.getServiceInstanceCluster().getServiceAccessGroups()) {
            projects.add(group.getOwnership().getProjectId());
        }
        // Public identity "c1" with projects sales and support, a locker context and a cache
        // feature gives "c1 [sales, support] locker cache"; each suffix is left out when its
        // feature is null.
        return response.getServiceInstanceCluster().getPublicIdentity() + " " + projects
                + (this.serviceClientContext.getLockerContext() != null ? " locker" : "")
                + (this.serviceClientContext.getRuntimeFeature(CacheContext.class) != null ? " cache" : "");
    }
}
