package com.fenranor.service;

/**
 * The states a service goes through in its lifecycle (see {@link ServiceStateTransition}).
 * STARTING, STOPPING and RESUMED are transition states; the others are stable.
 */
public enum ServiceState {
    STARTING(false),
    START_FAILED(true),
    UP(true),
    STOPPING(false),
    STOP_FAILED(true),
    DOWN(true),
    PAUSED(true),
    RESUMED(false);

    private final boolean stableState;

    ServiceState(boolean stableState) {
        this.stableState = stableState;
    }

    /**
     * False for STARTING, STOPPING and RESUMED, which a service only passes through.
     */
    public boolean isStableState() {
        return this.stableState;
    }
}
