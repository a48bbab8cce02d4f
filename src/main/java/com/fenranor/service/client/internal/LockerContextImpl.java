/*
 * Implements LockerContext by keeping the ServiceLocator given at construction in a final field,
 * and nothing else.
 */
package com.fenranor.service.client.internal;

import com.fenranor.service.client.api.LockerContext;
import com.fenranor.service.client.api.ServiceLocator;

public class LockerContextImpl implements LockerContext {
    private final ServiceLocator serviceLocator;

    public LockerContextImpl(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }
}
