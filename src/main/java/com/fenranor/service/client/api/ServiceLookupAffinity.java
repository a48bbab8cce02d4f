package com.fenranor.service.client.api;

/**
 * A tag that the cluster chosen during a service lookup must carry.
 */
public class ServiceLookupAffinity {

    /**
     * Stored as given, null included; toString shows it inline.
     */
    private final String tag;

    public ServiceLookupAffinity(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    @Override
    public String toString() {
        return "[affinity tag=" + this.tag + "]";
    }
}
