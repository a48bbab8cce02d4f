/*
 * Finds one cluster of a named service in the process-wide LookupCache, filtering by project,
 * availability, namespace, name and optional affinity tag, then narrowing to the version the
 * selector picks. lookup() runs up to maxAttempts rounds; each round checks the cache, reloads it
 * on a miss, checks again and then sleeps before the next round. A null version selector falls
 * back to the latest-version selector. An interrupt during the wait ends the rounds early and
 * lookup() returns null with the thread's interrupt flag restored.
 */
package com.fenranor.service.client.internal;

import com.fenranor.lookups.ClusterInfo;
import com.fenranor.lookups.ClusterState;
import com.fenranor.service.client.api.ServiceLookupAffinity;
import com.fenranor.service.client.api.VersionSelector;
import com.fenranor.service.client.internal.service.registry.LookupCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up, in the {@link LookupCache}, a cluster of a service for a project; reloads the cache on a miss and, with a
 * {@link RetryConfig}, tries again a number of times.
 */
public class RetryBasedServiceLookup {

    private static final Logger logger = LoggerFactory.getLogger(RetryBasedServiceLookup.class);

    private final String projectId;
    private final String serviceNamespace;
    private final String serviceName;
    private final VersionSelector versionSelector;
    private final ServiceLookupAffinity affinity;
    private final RetryConfig retryConfig;

    /**
     * @param projectId project whose clusters are looked at; null looks at the clusters of every project
     * @param affinity  when not null, the chosen cluster must carry its tag
     * @param retryConfig when null, a single attempt is made
     */
    public RetryBasedServiceLookup(String projectId, String serviceNamespace, String serviceName, VersionSelector versionSelector,
                                   ServiceLookupAffinity affinity, RetryConfig retryConfig) {
        this.projectId = projectId;
        this.serviceNamespace = serviceNamespace;
        this.serviceName = serviceName;
        this.versionSelector = (versionSelector == null) ? VersionSelector.latestVersionSelector() : versionSelector;
        this.affinity = affinity;
        this.retryConfig = retryConfig;
    }

    /**
     * @return the chosen cluster, or null if none was found
     */
    public ClusterInfo lookup() {
        final LookupCache lookupCache = LookupCache.getInstance();
        // A null config means one round, and a count below one still gives one round, e.g.
        // maxAttempts 0 gives max(1, 0) = 1.
        final int maxAttempts = (this.retryConfig == null) ? 1 : Math.max(1, this.retryConfig.getMaxAttempts());
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            ClusterInfo chosenCluster = choose(lookupCache.getClusters(this.projectId));
            if (chosenCluster != null) {
                return chosenCluster;
            }
            // not in the cache (yet), fetch the latest from the registry
            lookupCache.reload();
            // The reload happens in every round, the last included, so even a single-attempt
            // lookup checks a refreshed cache before giving up.
            chosenCluster = choose(lookupCache.getClusters(this.projectId));
            if (chosenCluster != null) {
                return chosenCluster;
            }
            // No wait follows the last round: with maxAttempts 3 and waitSeconds 5, a service that
            // is never found costs two 5-second sleeps. retryConfig cannot be null here, since a
            // null config gives a single round.
            if (attempt < maxAttempts) {
                logger.info("Service [namespace=" + this.serviceNamespace + ", name=" + this.serviceName + "] not found for project "
                        + this.projectId + " (attempt " + attempt + " of " + maxAttempts + "), retrying in "
                        + this.retryConfig.getWaitSeconds() + " seconds");
                try {
                    TimeUnit.SECONDS.sleep(this.retryConfig.getWaitSeconds());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared and stops retrying, so the
                    // caller gets null and can still see the interrupt.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        logger.debug("No cluster found for service [namespace=" + this.serviceNamespace + ", name=" + this.serviceName
                + "] in project " + this.projectId);
        return null;
    }

    private ClusterInfo choose(List<ClusterInfo> clusters) {
        final List<ClusterInfo> candidates = new ArrayList<>();
        final List<String> candidateVersions = new ArrayList<>();
        for (ClusterInfo cluster : clusters) {
            // Null entries and UNAVAILABLE clusters are skipped; any other state counts as usable.
            if (cluster == null || cluster.getState() == ClusterState.UNAVAILABLE) {
                continue;
            }
            if (!this.serviceNamespace.equals(cluster.getNamespace()) || !this.serviceName.equals(cluster.getName())) {
                continue;
            }
            // An affinity whose tag is null filters nothing.
            if (this.affinity != null && this.affinity.getTag() != null && !cluster.containsTag(this.affinity.getTag())) {
                continue;
            }
            candidates.add(cluster);
            candidateVersions.add(cluster.getVersion());
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // The selector sees one version per candidate, duplicates included, in cache order; a null
        // answer means no version was acceptable.
        final String chosenVersion = this.versionSelector.select(candidateVersions);
        if (chosenVersion == null) {
            return null;
        }
        // When several candidates share the chosen version, the first in cache order wins; a
        // version that matches no candidate yields null.
        for (ClusterInfo candidate : candidates) {
            if (chosenVersion.equals(candidate.getVersion())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Values are stored as given; lookup treats maxAttempts below 1 as 1 and sleeps waitSeconds
     * between rounds.
     */
    public static class RetryConfig {
        private final int maxAttempts;
        private final int waitSeconds;

        public RetryConfig(int maxAttempts, int waitSeconds) {
            this.maxAttempts = maxAttempts;
            this.waitSeconds = waitSeconds;
        }

        public int getMaxAttempts() {
            return this.maxAttempts;
        }

        public int getWaitSeconds() {
            return this.waitSeconds;
        }
    }
}
