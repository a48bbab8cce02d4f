/*
 * Turns a described service deployment into a JBoss Modules ModuleSpec and registers it with the
 * deployment's ServiceModuleLoader. It does nothing without a SERVICE_DESCRIPTOR attachment,
 * requires SERVICE_MODULE_LOADER, and reads the optional SERVICE_DEPENDENCIES that
 * ManifestDependenciesDeployer produces. The module's identifier is attached before the spec is
 * built. The spec combines a local dependency, a fixed set of platform module imports, any
 * manifest dependencies, the service root directory and each jar directly under lib/ as resource
 * roots.
 */
package com.fenranor.service.deployer;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.module.ServiceModuleLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.jar.JarFile;

import org.jboss.modules.DependencySpec;
import org.jboss.modules.ModuleIdentifier;
import org.jboss.modules.ModuleSpec;
import org.jboss.modules.ResourceLoader;
import org.jboss.modules.ResourceLoaderSpec;
import org.jboss.modules.ResourceLoaders;
import org.jboss.modules.filter.PathFilters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleDefinitionDeployer implements Deployer {
    /**
     * Platform modules imported by every service module; the single-argument create uses the
     * default slot.
     */
    private static final ModuleIdentifier CFX_SERVICE_API = ModuleIdentifier.create("io.macaw.service-api");
    private static final ModuleIdentifier CFX_SERVICE_CLIENT = ModuleIdentifier.create("io.macaw.service-client");
    private static final ModuleIdentifier JAVAX_API = ModuleIdentifier.create("javax.api");
    private static final ModuleIdentifier JAVAX_INJECT_API = ModuleIdentifier.create("javax.inject");
    private static final ModuleIdentifier ORACLE_JDK = ModuleIdentifier.create("oracle.jdk");
    private static final ModuleIdentifier LOGGING_RUNTIME = ModuleIdentifier.create("io.macaw.logging-runtime");
    private static final ModuleIdentifier CFX_IDENTITY_API = ModuleIdentifier.create("io.macaw.identity-service-api");
    private static final ModuleIdentifier CFX_LOCKER_API = ModuleIdentifier.create("io.macaw.locker-service-api");
    private static final Logger logger = LoggerFactory.getLogger(ModuleDefinitionDeployer.class);

    @Override
    public void deploy(Deployment deployment) throws DeploymentException {
        ServiceDescriptor serviceDescriptor = deployment.getAttachment(Attachments.SERVICE_DESCRIPTOR);

        if (serviceDescriptor == null) {
            return;
        }

        // requireAttachment is declared to throw IllegalStateException, so a descriptor without a
        // module loader ends the deployment.
        ServiceModuleLoader serviceModuleLoader = deployment.requireAttachment(Attachments.SERVICE_MODULE_LOADER);

        ModuleIdentifier moduleIdentifier = createModuleIdentifier(serviceDescriptor);
        // Set before the spec is built, so the identifier stays attached even if createModuleSpec
        // throws.
        deployment.putAttachment(Attachments.SERVICE_MODULE_IDENTIFIER, moduleIdentifier);

        ModuleSpec moduleSpec = createModuleSpec(deployment, moduleIdentifier);

        serviceModuleLoader.registerService(moduleSpec);
    }

    @Override
    public void undeploy(Deployment deployment) throws DeploymentException {

    }

    /**
     * For a service named "billing" at version "1.2.0", the result is module "service.billing" in
     * slot "1.2.0"; the namespace plays no part.
     */
    private ModuleIdentifier createModuleIdentifier(ServiceDescriptor serviceDescriptor) {
        String serviceModuleIdentifierPrefix = "service.";
        String serviceName = serviceDescriptor.getName().getName();

        String serviceVersion = serviceDescriptor.getVersion().getActualValue();

        return ModuleIdentifier.create(serviceModuleIdentifierPrefix + serviceName, serviceVersion);
    }

    private ModuleSpec createModuleSpec(Deployment deployment, ModuleIdentifier moduleIdentifier) throws DeploymentException {
        ModuleSpec.Builder moduleSpecBuilder = ModuleSpec.build(moduleIdentifier);

        // The local dependency exposes the module's own resource roots to itself and is added
        // before any imported module.
        moduleSpecBuilder.addDependency(DependencySpec.createLocalDependencySpec());
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(CFX_SERVICE_API));
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(CFX_SERVICE_CLIENT));
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(CFX_IDENTITY_API));
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(CFX_LOCKER_API));
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(LOGGING_RUNTIME));
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(JAVAX_API));
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(JAVAX_INJECT_API));
        // add additional default system dependencies for the oracle jdk
        moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(PathFilters.getDefaultImportFilterWithServices(), PathFilters.rejectAll(),
                null, ORACLE_JDK, false));

        //add any additional module dependencies of the service
        Collection<ModuleIdentifier> moduleDependencies = deployment.getAttachment(Attachments.SERVICE_DEPENDENCIES);
        // Manifest dependencies are added after the fixed imports; the attachment is optional, and
        // null entries are skipped.
        if (moduleDependencies != null) {
            for (ModuleIdentifier dependency : moduleDependencies) {
                if (dependency == null) {
                    continue;
                }
                moduleSpecBuilder.addDependency(DependencySpec.createModuleDependencySpec(dependency));
            }
        }

        Path serviceRootDir = deployment.getDeploymentRoot();

        // A root that is not a directory fails the deployment before anything is registered with
        // the loader.
        if (!Files.isDirectory(serviceRootDir)) {
            throw new DeploymentException("Service root " + serviceRootDir + " is not a directory");
        }

        //add the service root
        ResourceLoader serviceRootResourceLoader = ResourceLoaders.createFileResourceLoader(serviceRootDir.getFileName().toString(), serviceRootDir.toFile());
        // The root directory is named by its last path segment, e.g. "billing" for
        // /opt/services/billing.
        moduleSpecBuilder.addResourceRoot(ResourceLoaderSpec.createResourceLoaderSpec(serviceRootResourceLoader));

        //add the service's jars inside lib/
        Path libDir = serviceRootDir.resolve("lib");
        // Without a lib directory, the module has the service root as its only resource root.
        if (!Files.isDirectory(libDir)) {
            //we are done building
            return moduleSpecBuilder.create();
        }

        // Matching is on the file name only and is case-sensitive: "x.JAR" is skipped,
        // subdirectories are not searched, and a directory named "x.jar" passes the filter.
        File[] jarsInLibDir = libDir.toFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar");
            }
        });

        // listFiles returns null when the directory cannot be read; this is treated like an empty
        // lib directory.
        if (jarsInLibDir == null || jarsInLibDir.length == 0) {
            //we are done building
            return moduleSpecBuilder.create();
        }

        for (File jarInLibDir : jarsInLibDir) {
            ResourceLoader jarResourceLoader;
            // A jar that cannot be opened, including a directory that matched the filter, is
            // logged and skipped. The module is still created from the remaining roots, and jars
            // are added in listFiles order.
            try {
                jarResourceLoader = ResourceLoaders.createJarResourceLoader(jarInLibDir.getName(), new JarFile(jarInLibDir));
            } catch (IOException e) {
                logger.warn("Could not add " + jarInLibDir + " as a resource root to module " + moduleIdentifier + " due to an exception", e);
                continue;
            }
            moduleSpecBuilder.addResourceRoot(ResourceLoaderSpec.createResourceLoaderSpec(jarResourceLoader));
            // The guard avoids building the message string when trace logging is off.
            if (logger.isTraceEnabled()) {
                logger.trace("Added " + jarInLibDir.getAbsolutePath() + " as a resource root for " + moduleIdentifier);
            }
        }

        //we are done building
        return moduleSpecBuilder.create();
    }
}
