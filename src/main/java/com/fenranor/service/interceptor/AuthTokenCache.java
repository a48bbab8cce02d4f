package com.fenranor.service.interceptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Remembers the session tokens that the identity service has confirmed as valid, each for a lease, so that
 * invocations carrying the same token don't have to be checked with the identity service every time
 *
 */
public class AuthTokenCache {

    private static final AuthTokenCache INSTANCE = new AuthTokenCache();

    /**
     * 2 minutes = 120,000 ms. A cached token passes without a remote check until its lease ends or
     * it is removed.
     */
    private static final long TOKEN_LEASE_MILLIS = TimeUnit.MINUTES.toMillis(2);

    // token -> time (millis) when its lease ends
    private final Map<String, Long> tokenLeaseExpiries = new ConcurrentHashMap<>();

    private AuthTokenCache() {
    }

    public static AuthTokenCache getInstance() {
        return INSTANCE;
    }

    /**
     * @return true if the token has been confirmed as valid and its lease hasn't yet ended
     */
    public boolean isTokenCached(String token) {
        // A null token throws, since ConcurrentHashMap rejects null keys.
        final Long leaseExpiry = this.tokenLeaseExpiries.get(token);
        if (leaseExpiry == null) {
            return false;
        }
        if (System.currentTimeMillis() >= leaseExpiry) {
            // Removes the entry only if it still holds this expiry, so a lease renewed
            // concurrently by cacheToken survives.
            this.tokenLeaseExpiries.remove(token, leaseExpiry);
            return false;
        }
        return true;
    }

    public void cacheToken(String token) {
        // Caching an already cached token restarts its lease.
        this.tokenLeaseExpiries.put(token, System.currentTimeMillis() + TOKEN_LEASE_MILLIS);
    }

    public void removeTokensFromCache(List<String> tokens) {
        // A null list throws; null entries are skipped.
        for (final String token : tokens) {
            if (token != null) {
                this.tokenLeaseExpiries.remove(token);
            }
        }
    }

    public void clearCache() {
        this.tokenLeaseExpiries.clear();
    }
}
