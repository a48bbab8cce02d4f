/*
 * Turns an invocation context into its result and throws any failure as an Exception.
 */
package com.fenranor.service.client.internal;

public interface ServiceCommunicator {

    Object processServiceInvocation(InvocationContext invocationContext) throws Exception;
}
