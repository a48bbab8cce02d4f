package com.fenranor.service.client.internal.service.registry;

import com.fenranor.lookups.ClusterInfo;
import com.fenranor.lookups.payload.CompletePayload;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service clusters per project, as known by the service registry. Loaded when started and reloaded on demand
 * (when a lookup misses). Shared by every client context of the process: it is cleared once each start has
 * been matched by a stop.
 */
public class LookupCache {

    private static final Logger logger = LoggerFactory.getLogger(LookupCache.class);

    /**
     * One instance per process, shared by every client context.
     */
    private static final LookupCache INSTANCE = new LookupCache();

    // project id -> clusters accessible in that project
    private volatile Map<String, List<ClusterInfo>> clustersByProject = Collections.emptyMap();

    private ServiceRegistry serviceRegistry;
    private String serviceInstanceId;
    private PublicKey publicKey;
    /**
     * Number of starts not yet matched by a stop.
     */
    private int startCount;

    private LookupCache() {
    }

    public static LookupCache getInstance() {
        return INSTANCE;
    }

    /**
     * Each start replaces the registry, instance id and key with this caller's values, then
     * reloads. Every start needs a matching stop.
     */
    public synchronized void start(ServiceRegistry serviceRegistry, String serviceInstanceId, PublicKey publicKey) {
        this.serviceRegistry = serviceRegistry;
        this.serviceInstanceId = serviceInstanceId;
        this.publicKey = publicKey;
        this.startCount++;
        reload();
    }

    /**
     * Fetches the complete lookup data from the service registry and replaces the cached data with it.
     */
    public synchronized void reload() {
        // Before the first start or after the last stop, this only logs a warning.
        if (this.serviceRegistry == null) {
            logger.warn("Lookup cache hasn't been started, cannot load it");
            return;
        }
        final CompletePayload payload;
        try {
            // When fetching fails, the previously loaded clusters stay in place.
            payload = this.serviceRegistry.lookupCache(this.serviceInstanceId, this.publicKey);
        } catch (Exception e) {
            logger.warn("Failed to load the lookup cache from the service registry", e);
            return;
        }
        final Map<String, List<ClusterInfo>> loaded = new HashMap<>();
        if (payload != null && payload.getMap() != null) {
            for (Map.Entry<String, List<ClusterInfo>> entry : payload.getMap().entrySet()) {
                // Entries with a null project or a null list are skipped.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // The list is copied and made unmodifiable, so later changes to the payload do not
                // reach readers.
                loaded.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
        }
        // Swapping the volatile map lets readers see either the old or the new data whole, without
        // taking the lock.
        this.clustersByProject = Collections.unmodifiableMap(loaded);
        logger.debug("Loaded lookup cache with clusters of " + loaded.size() + " project(s)");
    }

    /**
     * @param projectId the project; null for the clusters of every project
     * @return the known clusters (never null)
     */
    public List<ClusterInfo> getClusters(String projectId) {
        // Read once, so a reload running at the same time cannot mix two maps into one answer.
        final Map<String, List<ClusterInfo>> current = this.clustersByProject;
        if (projectId != null) {
            final List<ClusterInfo> clusters = current.get(projectId);
            return clusters == null ? Collections.<ClusterInfo>emptyList() : clusters;
        }
        // With no project, a new list is built from all projects. A cluster listed under two
        // projects appears twice.
        final List<ClusterInfo> allClusters = new ArrayList<>();
        for (List<ClusterInfo> clusters : current.values()) {
            allClusters.addAll(clusters);
        }
        return allClusters;
    }

    public synchronized void stop() {
        // Extra stops never push the count below zero.
        if (this.startCount > 0) {
            this.startCount--;
        }
        if (this.startCount > 0) {
            return;
        }
        // Only the stop that matches the last start clears the data.
        this.clustersByProject = Collections.emptyMap();
        this.serviceRegistry = null;
        this.serviceInstanceId = null;
        this.publicKey = null;
    }
}
