/*
 * A logged-in user's session, which can be renewed, logged out and closed.
 */
package com.fenranor.service.client.api;

public interface Session extends AutoCloseable {

    UserInfo getUserInfo();

    Session renew();

    void logout();
}
