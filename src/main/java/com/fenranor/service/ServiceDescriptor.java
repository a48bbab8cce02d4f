/*
 * Identifies a service by a name (namespace plus name) and a version, with chainable setters and a
 * factory that builds all three from strings. Equality and hashing delegate to ServiceName and
 * ServiceVersion, so descriptors whose versions differ only in form, such as 1.0 and 1.0.0, are
 * equal.
 */
package com.fenranor.service;

import java.io.Serializable;
import java.util.Objects;

public class ServiceDescriptor implements Serializable {

    private ServiceName name;
    private ServiceVersion version;

    public static ServiceDescriptor createFrom(String namespace, String name, String version) {
        return new ServiceDescriptor().setName(new ServiceName().setNamespace(namespace).setName(name))
                .setVersion(new ServiceVersion(version));
    }

    public ServiceName getName() {
        return this.name;
    }

    public ServiceDescriptor setName(ServiceName name) {
        this.name = name;
        return this;
    }

    public ServiceVersion getVersion() {
        return this.version;
    }

    public ServiceDescriptor setVersion(ServiceVersion version) {
        this.version = version;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain descriptor.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServiceDescriptor that = (ServiceDescriptor) o;
        return Objects.equals(this.name, that.name) && Objects.equals(this.version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.version);
    }

    @Override
    public String toString() {
        return "ServiceDescriptor [name=" + this.name + ", version=" + this.version + "]";
    }
}
