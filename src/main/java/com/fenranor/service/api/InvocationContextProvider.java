package com.fenranor.service.api;

/**
 * Gives a service the {@link InvocationContext} of the invocation the current thread is serving.
 */
public interface InvocationContextProvider {

    /**
     * @return the context of the current invocation, or {@code null} outside an invocation
     */
    InvocationContext getCurrentInvocationContext();
}
