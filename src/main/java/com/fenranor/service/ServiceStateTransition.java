package com.fenranor.service;

/**
 * This enum indicates one of the 10 possible
 * {@link ServiceState state transitions} that a service can go through
 * in its lifecycle:
 *
 * (1) It can go from {@link ServiceState#STARTING} to {@link ServiceState#START_FAILED} to indicate that starting it failed
 * (2) It can go from {@link ServiceState#STARTING} to {@link ServiceState#UP} to indicate that it came UP
 * (3) It can go from {@link ServiceState#START_FAILED} to {@link ServiceState#DOWN} to indicate that it came DOWN from START_FAILED
 * (4) It can go from {@link ServiceState#UP} to {@link ServiceState#STOPPING} to indicate that it is starting to stop
 * (5) It can go from {@link ServiceState#STOPPING} to {@link ServiceState#STOP_FAILED} to indicate that it failed to stop
 * (6) It can go from {@link ServiceState#STOPPING} to {@link ServiceState#DOWN} to indicate that it is now DOWN from STOPPING
 * (7) It can go from {@link ServiceState#STOP_FAILED} to {@link ServiceState#DOWN} to indicate that it is now DOWN from STOP_FAILED
 * (8) It can go from {@link ServiceState#UP} to {@link ServiceState#PAUSED} to indicate that it is paused
 * (9) It can go from {@link ServiceState#PAUSED} to {@link ServiceState#RESUMED} to indicate that it is resumed
 * (10) It can go from {@link ServiceState#RESUMED} to {@link ServiceState#UP} to indicate that it came UP after resuming
 *
 */
public enum ServiceStateTransition {
    /**
     * Only the pairs listed here are valid for isValidTransition. DOWN to STARTING, for example,
     * is not listed and so is rejected. Adding a constant makes its pair valid.
     */
    STARTING_TO_START_FAILED(ServiceState.STARTING, ServiceState.START_FAILED),
    STARTING_TO_UP(ServiceState.STARTING, ServiceState.UP),
    START_FAILED_TO_DOWN(ServiceState.START_FAILED, ServiceState.DOWN),
    UP_TO_STOPPING(ServiceState.UP, ServiceState.STOPPING),
    STOPPING_TO_STOP_FAILED(ServiceState.STOPPING, ServiceState.STOP_FAILED),
    STOP_FAILED_TO_DOWN(ServiceState.STOP_FAILED, ServiceState.DOWN),
    STOPPING_TO_DOWN(ServiceState.STOPPING, ServiceState.DOWN),
    UP_TO_PAUSED(ServiceState.UP, ServiceState.PAUSED),
    PAUSED_TO_RESUMED(ServiceState.PAUSED, ServiceState.RESUMED),
    RESUMED_TO_UP(ServiceState.RESUMED, ServiceState.UP);

    private final ServiceState fromState;
    private final ServiceState toState;

    ServiceStateTransition(ServiceState fromState, ServiceState toState) {
        this.fromState = fromState;
        this.toState = toState;
    }

    /**
     * Returns <code>true</code> when this transition is a transition out of a
     * "stable" state ({@link ServiceState#isStableState()}) into a transition
     * state.
     *
     * @return <code>true</code> if a transition out of stable state, <code>false</code> otherwise
     */
    public boolean leavesStableState() {
        // Both this and entersStableState are false when both states are stable or both are
        // transient.
        return this.fromState.isStableState() && !this.toState.isStableState();
    }

    /**
     * Returns <code>true</code> when this transition is a transition into a
     * "stable" state ({@link ServiceState#isStableState()}) from a transition
     * state.
     *
     * @return <code>true</code> if a transition into stable state, <code>false</code> otherwise
     */
    public boolean entersStableState() {
        return !this.fromState.isStableState() && this.toState.isStableState();
    }

    /**
     * Returns <code>true</code> if <code>state</code> is the "to" of this {@link ServiceStateTransition transition}
     * and is not the "from" at the same time.
     *
     * @param state the state to check transition
     * @return <code>true</code> if <code>state</code> is the "to" of this {@link ServiceStateTransition transition}
     * and is not the "from" at the same time, <code>false</code>otherwise
     */
    public boolean enters(ServiceState state) {
        // No constant has equal from and to states, so this currently reduces to toState == state.
        // The from check only matters if such a constant is added.
        return this.fromState != state && this.toState == state;
    }

    /**
     * Returns true if <code>state</code> is the "from" of this {@link ServiceStateTransition transition}
     * and not the "to" at the same time
     *
     * @param state the state to check transition
     * @return true if <code>state</code> is the "from" of this {@link com.fenranor.service.ServiceStateTransition transition}
     * and not the "to" at the same time
     */
    public boolean exits(ServiceState state) {
        return this.fromState == state && this.toState != state;
    }

    /**
     * Returns the {@link ServiceState state} from which this {@link ServiceStateTransition transition} originates
     *
     * @return the {@link ServiceState state} from which this {@link ServiceStateTransition transition} originates
     */
    public ServiceState getBefore() {
        return this.fromState;
    }

    /**
     * Returns the {@link ServiceState state} in which this {@link ServiceStateTransition transition} terminates
     *
     * @return the {@link ServiceState state} in which this {@link ServiceStateTransition transition} terminates
     */
    public ServiceState getAfter() {
        return this.toState;
    }

    /**
     * Enum constants are compared by identity. An empty argument list gives false.
     */
    public boolean in(ServiceStateTransition... transitions) {
        for (ServiceStateTransition test : transitions) {
            if (this == test) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns <code>true</code> if <code>_fromState</code> to <code>_toState</code> is a valid
     * {@link ServiceState state transition}
     *
     * @param _fromState the state before state transition
     * @param _toState   the state after state transition
     * @return <code>true</code> if <code>_fromState</code> to <code>_toState</code> is a valid
     * {@link ServiceState state transition}, <code>false</code> otherwise
     */
    public static boolean isValidTransition(ServiceState _fromState, ServiceState _toState) {
        // Linear scan over all constants. Null arguments give false, because every constant's
        // states are non-null and equals(null) is false.
        for (ServiceStateTransition transition : ServiceStateTransition.values()) {
            if (transition.fromState.equals(_fromState) && transition.toState.equals(_toState)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Uses name(), so the text does not depend on any override of ServiceState.toString.
        return "service state transition from " + this.fromState.name() + " to " + this.toState.name();
    }
}
