/*
 * Checked exception for a failed login, with a message and optional cause.
 */
package com.fenranor.service.client.api;

public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
