/*
 * Serializable holder of an access group's Ownership; the setter returns this so calls can be
 * chained.
 */
package com.fenranor.service.boundary;

import java.io.Serializable;

public class ServiceAccessGroup implements Serializable {

    private Ownership ownership;

    public Ownership getOwnership() {
        return ownership;
    }

    public ServiceAccessGroup setOwnership(Ownership ownership) {
        this.ownership = ownership;
        return this;
    }
}
