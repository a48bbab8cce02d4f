package com.fenranor.it.api;

public interface Caller {

    /** calc's add, called sync and through addLater's Future, as "sync/async"; calcVersion null = latest, else fixed */
    String addOnCalc(String calcVersion, int a, int b) throws Exception;

    /** calls a service that is not deployed */
    int addOnMissingService(int a, int b) throws Exception;

    /** this service's cluster and projects as the registry's SERVICE_INSTANCE_CLUSTER_LOOKUP answers, and the runtime features at hand */
    String describeOwnCluster() throws Exception;
}
