package com.fenranor.service.main;

import com.fenranor.service.deployer.AttachmentKey;
import com.fenranor.service.deployer.Deployment;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a deployment of a service
 */
class ServiceDeployment implements Deployment {

    private final Path serviceRoot;
    /**
     * Keys of different types share one map; each value is typed again on read through its key's
     * castValue.
     */
    private final Map<AttachmentKey, Object> attachments = new HashMap<AttachmentKey, Object>();

    ServiceDeployment(final Path serviceRoot) {
        this.serviceRoot = serviceRoot;
    }

    /**
     * Returns the deployment root
     */
    @Override
    public Path getDeploymentRoot() {
        return this.serviceRoot;
    }

    /**
     * Returns the attachment associated with the
     * {@code attachmentKey}. If no such attachment
     * exists then this method returns null.
     *
     * @param attachmentKey The key
     * @param <T>           The type associated with the attachment key
     */
    @Override
    public <T> T getAttachment(final AttachmentKey<T> attachmentKey) {
        // A null key yields null here, so requireAttachment turns it into an
        // IllegalStateException.
        if (attachmentKey == null) {
            return null;
        }
        final Object attachmentValue = this.attachments.get(attachmentKey);
        return attachmentKey.castValue(attachmentValue);
    }

    /**
     * Returns the attachment associated with the
     * {@code attachmentKey}. If no such attachment
     * exists, then this method throws an
     * {@link IllegalStateException}.
     *
     * @param attachmentKey The key
     * @param <T>           The type associated with the attachment key
     * @throws IllegalStateException If no attachment was found for the passed attachment key
     */
    @Override
    public <T> T requireAttachment(final AttachmentKey<T> attachmentKey) throws IllegalStateException {
        final T attachmentValue = this.getAttachment(attachmentKey);
        // A value stored as null counts as missing, so this throws even after putAttachment with
        // null.
        if (attachmentValue == null) {
            throw new IllegalStateException("Attachment " + attachmentKey + " not found");
        }
        return attachmentValue;
    }

    /**
     * Set the attachment against the {@code attachmentKey}
     *
     * @param attachmentKey The key
     * @param value         The value
     * @param <T>           The type associated with the attachment key
     */
    @Override
    public <T> void putAttachment(final AttachmentKey<T> attachmentKey, final T value) {
        // Replaces any earlier value for the same key. HashMap accepts a null key, but
        // getAttachment never reads it back.
        this.attachments.put(attachmentKey, value);
    }
}
