package com.fenranor.service.deployer;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.api.config.Configuration;
import com.fenranor.service.impl.ServiceControllerImpl;
import com.fenranor.service.impl.ServiceKiller;
import com.fenranor.service.module.ServiceModuleLoader;

import io.macaw.service.common.env.EnvironmentVariablesProvider;

import java.util.Collection;

import org.jboss.modules.Module;
import org.jboss.modules.ModuleIdentifier;

/**
 * Typed keys for values that deployers pass to each other through a Deployment.
 * SERVICE_DEPENDENCIES uses a raw Collection. ModuleDefinitionDeployer reads its elements as
 * ModuleIdentifier, so any other element type fails with ClassCastException during iteration.
 */
public class Attachments {
    /**
     * Attachment holding the {@link Configuration}.
     */
    public static final AttachmentKey<Configuration> SERVICE_CONFIGURATION = new AttachmentKey<>(Configuration.class);

    /**
     * Attachment holding the {@link ServiceDescriptor}
     */
    public static final AttachmentKey<ServiceDescriptor> SERVICE_DESCRIPTOR = new AttachmentKey<>(ServiceDescriptor.class);

    /**
     * Attachment holding the {@link ServiceInfoInternal}
     */
    public static final AttachmentKey<ServiceInfoInternal> SERVICE_INFO = new AttachmentKey<>(ServiceInfoInternal.class);

    /**
     * Attachment holding the {@link ServiceModuleLoader}
     */
    public static final AttachmentKey<ServiceModuleLoader> SERVICE_MODULE_LOADER = new AttachmentKey<>(ServiceModuleLoader.class);

    /**
     * Attachment holding the {@link ModuleIdentifier}
     */
    public static final AttachmentKey<ModuleIdentifier> SERVICE_MODULE_IDENTIFIER = new AttachmentKey<>(ModuleIdentifier.class);

    /**
     * Attachment holding the {@link Module}
     */
    public static final AttachmentKey<Module> SERVICE_MODULE = new AttachmentKey<>(Module.class);

    /**
     * Attachment holding the {@link ServiceControllerImpl}
     */
    public static final AttachmentKey<ServiceControllerImpl> SERVICE_CONTROLLER = new AttachmentKey<>(ServiceControllerImpl.class);

    /**
     * Attachment holding any {@link Collection} of {@link ModuleIdentifier}s representing the dependencies of a service
     */
    public static final AttachmentKey<Collection> SERVICE_DEPENDENCIES = new AttachmentKey<>(Collection.class);

    /**
     * Attachment holding the {@link ServiceKiller}
     */
    public static final AttachmentKey<ServiceKiller> SERVICE_KILLER = new AttachmentKey<>(ServiceKiller.class);

    /**
     * Key for the EnvironmentVariablesProvider of a deployment.
     */
    public static final AttachmentKey<EnvironmentVariablesProvider> ENV_VARIABLES_PROVIDER = new AttachmentKey<>(EnvironmentVariablesProvider.class);
}
