package com.fenranor.service.client.internal;

/**
 * Hands over the outcome of an invocation: returns its result or throws its failure.
 */
public interface ResultProducer<T> {

    /**
     * May be called once per waiter, so it may run more than once.
     */
    T getResult() throws Exception;
}
