/*
 * Invokes a named registry method with a message, response class and retry policy.
 */
package com.fenranor.service.client.api;

import com.fenranor.registry.access.RetryPolicy;

public interface RegistryInvoker {

    Object invoke(String methodToInvoke, Object msg, Class responseClazz, RetryPolicy retryPolicy) throws Exception;
}
