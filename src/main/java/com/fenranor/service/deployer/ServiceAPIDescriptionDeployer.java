/*
 * Reads a service's API description JSON and stores its text on the service info attachment. The
 * descriptor and module attachments must already be present. The first source is
 * META-INF/service-api-descriptor.json under the deployment root. If that is not there, it falls
 * back to class loader resources: first an unversioned name, then a versioned one. With no
 * deployment root it does nothing. With no source found it only logs a warning.
 */
package com.fenranor.service.deployer;

import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.jboss.modules.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link Deployer} will read the CFX service API description from the JSON file available in the service deployment
 */
public class ServiceAPIDescriptionDeployer implements Deployer {

    private static final Logger logger = LoggerFactory.getLogger(ServiceAPIDescriptionDeployer.class);

    @Override
    public void deploy(Deployment deployment) throws DeploymentException {
        ServiceDescriptor serviceDescriptor = deployment.requireAttachment(Attachments.SERVICE_DESCRIPTOR);
        Module serviceModule = deployment.requireAttachment(Attachments.SERVICE_MODULE);
        ClassLoader deploymentClassLoader = serviceModule.getClassLoader();
        Path serviceRoot = deployment.getDeploymentRoot();
        if (serviceRoot == null) {
            //nothing to do
            return;
        }
        // first try to load the JSON file from the META-INF directory of the service root
        Path serviceAPIDescriptorJSONPath = serviceRoot.resolve("META-INF" + File.separator + "service-api-descriptor.json");
        InputStream descriptorInputStream;
        String apiDescriptorFileName;
        // isRegularFile is false both for a missing path and for a directory, so either case falls
        // through to the class loader lookup.
        if (Files.isRegularFile(serviceAPIDescriptorJSONPath)) {
            apiDescriptorFileName = serviceAPIDescriptorJSONPath.toFile().getAbsolutePath();
            try {
                descriptorInputStream = new FileInputStream(serviceAPIDescriptorJSONPath.toFile());
            } catch (FileNotFoundException e) {
                // The file can still vanish between the check above and this open, so that case
                // fails the deployment instead of falling back.
                throw new DeploymentException("Failed to load service API descriptor file " + apiDescriptorFileName, e);
            }
        } else {
            // Try to read it from the classloader
            apiDescriptorFileName = serviceDescriptor.getName().getNamespace() + "_" + serviceDescriptor.getName().getName() + ".json";
            // The resource name is the namespace and name joined by an underscore, for example
            // namespace a.b and name svc give a.b_svc.json with dots kept.
            descriptorInputStream = deploymentClassLoader.getResourceAsStream(apiDescriptorFileName);
            if (descriptorInputStream == null) {
                // Try again with a version
                apiDescriptorFileName = (serviceDescriptor.getName().getNamespace() + "_" + serviceDescriptor.getName().getName() + "_" + serviceDescriptor.getVersion().getActualValue()).replace(".", "_") + ".json";
                // Here the replace covers the whole joined string, so namespace a.b, name svc and
                // version 1.2 give a_b_svc_1_2.json.
                descriptorInputStream = deploymentClassLoader.getResourceAsStream(apiDescriptorFileName);
                if (descriptorInputStream == null) {
                    logger.warn("Unable to read service descriptor JSON file. Please check json file name.");
                    return;
                }
            }
        }
        try {
            // The service info attachment is fetched only once a descriptor stream exists, so a
            // service without a descriptor never reaches this lookup.
            ServiceInfoInternal serviceInfo = deployment.requireAttachment(Attachments.SERVICE_INFO);
            logger.debug("Reading service API description of service " + serviceDescriptor +" from " + apiDescriptorFileName);
            // The whole stream is read into one string with the IOUtils call that takes no charset
            // argument.
            serviceInfo.setServiceDescriptorJSON(IOUtils.toString(descriptorInputStream));
        } catch (IOException e) {
            throw new DeploymentException("Failed to read service " + serviceDescriptor + "  json.", e);
        } finally {
            try {
                // Runs on success and on read failure alike, and a close failure is only logged so
                // it cannot replace the outcome above.
                descriptorInputStream.close();
            } catch (IOException e) {
                logger.debug("Failed to close input stream for file " + apiDescriptorFileName, e);
            }
        }
    }

    /**
     * Nothing is released on undeploy, since the JSON text lives only on the service info.
     */
    @Override
    public void undeploy(Deployment deployment) throws DeploymentException {

    }
}
