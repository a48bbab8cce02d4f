/*
 * A namespace and name pair, compared on both fields, whose text form and fully qualified name are
 * namespace/name.
 */
package com.fenranor.service;

import java.io.Serializable;
import java.util.Objects;

public class ServiceName implements Serializable {

    private String namespace;
    private String name;

    public String getNamespace() {
        return this.namespace;
    }

    public ServiceName setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public ServiceName setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Null parts print as the text null, so a missing namespace gives null/greeter.
     */
    public String getFullyQualifiedName() {
        return this.namespace + "/" + this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The fields are compared separately: namespace a/b with name c differs from namespace a
        // with name b/c, though both print a/b/c.
        ServiceName that = (ServiceName) o;
        return Objects.equals(this.namespace, that.namespace) && Objects.equals(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.namespace, this.name);
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
