/*
 * Loads the service's JBoss module, using the module loader and identifier attachments. The loaded
 * Module is then attached as SERVICE_MODULE. The API descriptor and service deployers both require
 * that attachment to get the service class loader.
 */
package com.fenranor.service.deployer;

import org.jboss.modules.Module;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleLoadException;
import org.jboss.modules.ModuleLoader;

public class ServiceModuleDeployer implements Deployer {

    @Override
    public void deploy(Deployment deployment) throws DeploymentException {
        ModuleLoader moduleLoader = deployment.requireAttachment(Attachments.SERVICE_MODULE_LOADER);
        ModuleIdentifier moduleIdentifier = deployment.requireAttachment(Attachments.SERVICE_MODULE_IDENTIFIER);
        // Load the module
        Module module;
        try {
            module = moduleLoader.loadModule(moduleIdentifier);
        } catch (ModuleLoadException e) {
            // A load failure is wrapped with the identifier, so no module is attached.
            throw new DeploymentException("Failed to load service's module " + moduleIdentifier, e);
        }
        deployment.putAttachment(Attachments.SERVICE_MODULE, module);
    }

    /**
     * Undeploy leaves the loaded module as it is.
     */
    @Override
    public void undeploy(Deployment deployment) throws DeploymentException {

    }
}
