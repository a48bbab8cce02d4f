/*
 * A checked exception that carries only a message, with no cause.
 */
package com.fenranor.service.client.internal;

public class InvocationTimeoutException extends Exception {

    public InvocationTimeoutException(String message) {
        super(message);
    }
}
