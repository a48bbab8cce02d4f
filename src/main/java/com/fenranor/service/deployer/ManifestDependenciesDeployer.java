/*
 * Reads the comma-separated Dependencies main attribute from META-INF/MANIFEST.MF under the
 * deployment root and stores the parsed module identifiers as the SERVICE_DEPENDENCIES attachment.
 * ModuleDefinitionDeployer reads that attachment when it builds the module, so this deployer must
 * run first to have any effect. A missing root, manifest file or attribute leaves no attachment
 * and raises no error. Only a read or parse failure of the manifest raises DeploymentException.
 */
package com.fenranor.service.deployer;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.jboss.modules.ModuleIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestDependenciesDeployer implements Deployer {
    private static final Logger logger = LoggerFactory.getLogger(ManifestDependenciesDeployer.class);

    @Override
    public void deploy(Deployment deployment) throws DeploymentException {
        Path serviceRoot = deployment.getDeploymentRoot();

        if (serviceRoot == null) {
            return;
        }

        // The relative path is resolved against the deployment root, and a directory with that
        // name is treated the same as a missing file.
        Path manifestPath = serviceRoot.resolve(Paths.get("META-INF", "MANIFEST.MF"));
        if (!manifestPath.toFile().isFile()) {
            return;
        }

        String dependencies;
        // Try-with-resources closes the stream whether parsing succeeds or fails; an IOException
        // is rethrown with both paths in the message.
        try (FileInputStream manifestFileInputStream = new FileInputStream(manifestPath.toFile())) {
            Manifest manifest = new Manifest(manifestFileInputStream);
            Attributes mainAttributes = manifest.getMainAttributes();

            if (mainAttributes != null) {
                dependencies = mainAttributes.getValue("Dependencies");
            } else {
                dependencies = null;
            }
        } catch (IOException ioe) {
            throw new DeploymentException("Failed to parse MANIFEST.MF at " + manifestPath + " under service root " + serviceRoot, ioe);
        }

        // A blank attribute counts as absent, so no attachment is set.
        if (dependencies == null || dependencies.trim().isEmpty()) {
            return;
        }

        // For example, "a.b, c.d:1.0, ," splits into four pieces; the blank ones are skipped and
        // two identifiers are parsed. Because the HashSet drops repeats, naming the same module
        // twice adds it once.
        String[] dependencyDefinitions = dependencies.split(",");
        Collection<ModuleIdentifier> dependencyModules = new HashSet<>();
        for (String dependency : dependencyDefinitions) {
            String trimmed = dependency.trim();
            if (trimmed.isEmpty()) {
                continue;
            }

            ModuleIdentifier dependencyModule = ModuleIdentifier.fromString(trimmed);

            dependencyModules.add(dependencyModule);
        }

        // If every piece was blank, e.g. " , ", an empty set is still attached.
        deployment.putAttachment(Attachments.SERVICE_DEPENDENCIES, dependencyModules);
    }

    @Override
    public void undeploy(Deployment deployment) throws DeploymentException {

    }
}
