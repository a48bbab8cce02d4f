package com.fenranor.service.deployer;

/**
 * Key of a typed {@link Deployment} attachment. Each key is its own identity.
 *
 * @param <T> the type of the attached value
 */
public final class AttachmentKey<T> {

    /**
     * equals is not overridden, so two keys for the same type are different keys.
     */
    private final Class<T> valueType;

    public AttachmentKey(Class<T> valueType) {
        this.valueType = valueType;
    }

    /**
     * Casts <code>value</code> to the type of this key.
     *
     * @throws ClassCastException if the value is not of the type of this key
     */
    public T castValue(Object value) {
        // A null value passes the cast and comes back as null.
        return this.valueType.cast(value);
    }

    @Override
    public String toString() {
        return "AttachmentKey [" + this.valueType.getName() + "]";
    }
}
