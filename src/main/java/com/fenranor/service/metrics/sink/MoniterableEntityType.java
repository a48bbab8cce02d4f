package com.fenranor.service.metrics.sink;

/**
 * Kind of entity a sink config reports on, set through setEntityType.
 */
public enum MoniterableEntityType {

    SERVICE_INSTANCE, // Denotes a service instance
    SERVICE_REGISTRY; // Denotes the service registry server itself
}
