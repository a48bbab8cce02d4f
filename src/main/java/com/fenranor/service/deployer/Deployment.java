/*
 * Per-deployment context: a root directory plus a typed attachment store that deployers read and
 * write.
 */
package com.fenranor.service.deployer;

import java.nio.file.Path;

public interface Deployment {
    Path getDeploymentRoot();

    <T> T getAttachment(AttachmentKey<T> key);

    <T> T requireAttachment(AttachmentKey<T> key) throws IllegalStateException;

    <T> void putAttachment(AttachmentKey<T> key, T value);
}
