package com.fenranor.service.main;

import com.fenranor.service.deployer.Attachments;
import com.fenranor.service.deployer.Deployer;
import com.fenranor.service.deployer.Deployment;
import com.fenranor.service.deployer.DeploymentException;
import com.fenranor.service.deployer.ManifestDependenciesDeployer;
import com.fenranor.service.deployer.ModuleDefinitionDeployer;
import com.fenranor.service.deployer.ServiceAPIDescriptionDeployer;
import com.fenranor.service.deployer.ServiceConfigDeployer;
import com.fenranor.service.deployer.ServiceDeployer;
import com.fenranor.service.deployer.ServiceModuleDeployer;
import com.fenranor.service.impl.ServiceKiller;
import com.fenranor.service.module.ServiceModuleLoader;
import com.fenranor.service.utils.DiskUtils;

import io.macaw.service.common.env.EnvironmentVariablesProvider;
import io.macaw.service.common.env.MacawEnvironmentUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class of the service
 */
public class ServiceMain {

    private static final Logger logger = LoggerFactory.getLogger(ServiceMain.class);
    private static final Set<String> JAXP_SYSTEM_PROPERTIES = new HashSet<String>();

    /**
     * stopTriggerLatch releases execute into undeployment. stopCompletionLatch releases a waiting
     * stop once undeployment has ended.
     */
    private final CountDownLatch stopTriggerLatch = new CountDownLatch(1);
    private final CountDownLatch stopCompletionLatch = new CountDownLatch(1);

    public static void main(final String... args) {
        // The redirected JAXP properties are cleared before anything is deployed and restored
        // after execute returns or throws.
        final Map<String, String> clearedJaxpSystemProperties = clearJBossModulesJAXPRedirects();
        try {
            final ServiceMain m = new ServiceMain();
            m.addShutdownHook();
            try {
                m.execute(args);
            } finally {
                // however execute ends, a shutdown need not wait for it
                m.stopCompletionLatch.countDown();
            }

        } finally {
            for (final Map.Entry<String, String> entry : clearedJaxpSystemProperties.entrySet()) {
                try {
                    System.setProperty(entry.getKey(), entry.getValue());
                } catch (Exception ignore) {
                    // A property that cannot be restored is only logged, so the remaining ones are
                    // still restored.
                    logger.debug("Failed to reset system property " + entry.getKey() + " to value " + entry.getValue());
                }
            }
        }
    }

    private final EnvironmentVariablesProvider environmentVariablesProvider = MacawEnvironmentUtil.createEnvVariablesProvider();

    private void addShutdownHook() {
        // On JVM shutdown this opens the trigger and then waits up to 10 s for undeployment to
        // finish.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    ServiceMain.this.stop();
                } catch (Throwable t) {
                    logger.error("Failed to stop the service runtime", t);
                }
            }
        });
    }

    private void stop() {
        this.stopTriggerLatch.countDown();
        // wait 10 seconds for the shutdown to finish and then timeout
        try {
            boolean completed = this.stopCompletionLatch.await(10, TimeUnit.SECONDS);
            if (completed == false) {
                logger.warn("Could not complete the service runtime shutdown in the allocated time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    private void execute(final String... args) {
        // Get the root directory for services
        final Path servicesDir = Paths.get(DiskUtils.getServicesRootPath());
        // If the root directory for services doesn't exist
        // then we throw an exception because there's no point in doing anything else
        if (servicesDir.toFile().exists() == false) {
            throw new IllegalStateException("Services root directory: " + servicesDir + " doesn't exist");
        }
        // If the root directory for services isn't a directory
        // then we throw an exception because there's no point in doing anything else
        if (servicesDir.toFile().isDirectory() == false) {
            throw new IllegalStateException("Services root directory: " + servicesDir + " is not a directory");
        }

        // Find valid service roots (service deployable directories)
        final Collection<Path> serviceRoots;
        try {
            serviceRoots = this.getServiceRoots(servicesDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to find services within " + servicesDir, e);
        }

        // Returning here still counts down the completion latch through the finally block in main.
        if (serviceRoots == null || serviceRoots.isEmpty()) {
            logger.info("No services available for deployment");
            return;
        }

        // create the service module loader
        final ServiceModuleLoader serviceModuleLoader = new ServiceModuleLoader();

        final Deployer[] deployerChain = this.getDeployerChain();

        Collection<Deployment> successfullyDeployedDeployments = new ArrayList<Deployment>();
        // deploy all the services that we found
        for (final Path serviceRoot : serviceRoots) {
            if (serviceRoot == null) {
                continue;
            }

            final Deployment serviceDeployment = new ServiceDeployment(serviceRoot);
            serviceDeployment.putAttachment(Attachments.ENV_VARIABLES_PROVIDER, this.environmentVariablesProvider);
            serviceDeployment.putAttachment(Attachments.SERVICE_MODULE_LOADER, serviceModuleLoader);
            // A deployed service can end the whole runtime by opening the trigger latch. All
            // successful deployments are then undeployed, just as on JVM shutdown.
            serviceDeployment.putAttachment(Attachments.SERVICE_KILLER, new ServiceKiller() {
                @Override
                public void kill() {
                    ServiceMain.this.stopTriggerLatch.countDown();
                }
            });
            // A failing service is logged and skipped, and the others still deploy. Only
            // deployments that passed every deployer are undeployed later.
            try {
                this.deploy(deployerChain, serviceDeployment);
                successfullyDeployedDeployments.add(serviceDeployment);
            } catch (DeploymentException e) {
                logger.error("Failed to deploy service at " + serviceRoot, e);
            }
        }
        // we have finished the deployment stage
        // check if anything was successfully deployed.
        // if not, we don't need to go ahead with the
        // undeploy stage either
        if (successfullyDeployedDeployments.isEmpty()) {
            // The startup completion file is written only when at least one service deployed.
            logger.info("No services were successfully deployed. Shutting down");
            stopCompletionLatch.countDown();
            return;
        }

        // we've started up the services. Let others know about it
        this.announceStartupCompletion();

        // Wait for the stopTriggerLatch to be opened. This latch gets
        // counted down/opened in the ServiceMain#stop() method
        try {
            // Even on interrupt, execution continues to undeployment.
            this.stopTriggerLatch.await();
        } catch (InterruptedException e) {
            logger.debug("Received an interrupt while waiting for the service runtime shutdown to be triggered", e);
            Thread.currentThread().interrupt();
        }
        try {
            // the latch has been countDown'ed. Undeploy the services

            if (successfullyDeployedDeployments.isEmpty()) {
                logger.debug("No deployments available for undeployment");
                return;
            }
            // Deployers are undone in reverse order, from ServiceDeployer first to
            // ServiceConfigDeployer last. Arrays.asList shares the array, so deployerChain itself
            // is reversed as well.
            final List<Deployer> deployersInReverseOrder = Arrays.asList(deployerChain);
            Collections.reverse(deployersInReverseOrder);
            for (final Deployment deployment : successfullyDeployedDeployments) {
                this.safeUndeploy(deployersInReverseOrder, deployment);
            }
        } finally {
            stopCompletionLatch.countDown();
        }
    }

    private void printEnvironment() {
        final Map<String, String> env = System.getenv();

        for (String key : env.keySet()) {
            if (logger.isTraceEnabled())
                logger.trace("Env param: [ " + key + " ], value: [ " + env.get(key) + " ]");
        }
    }

    private Collection<Path> getServiceRoots(final Path servicesDir) throws IOException {
        // With depth 2, preVisitDirectory sees the services directory and its direct children,
        // while deeper directories reach visitFile. If the services directory itself holds a
        // marker file, it becomes the only service root.
        final Collection<Path> serviceRoots = new ArrayList<Path>();
        // Go through each direct child directory within the service root location
        // This traversal ensures that the deployer doesn't consider a service-directory
        // under a sub-directory
        Files.walkFileTree(servicesDir, EnumSet.noneOf(FileVisitOption.class), 2, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                // If there's a service.conf or service-info.xml in the directory
                // then it's a service root
                if (Files.isRegularFile(dir.resolve("service.conf")) || Files.isRegularFile(dir.resolve("service-info.xml"))) {
                    // Either marker file makes the directory a root, and nothing below it is
                    // searched.
                    serviceRoots.add(dir);
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                // An unreadable entry is skipped, so it does not end the whole scan.
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });
        return serviceRoots;
    }

    private Deployer[] getDeployerChain() {
        // The deploy step runs these in this order, and the undeploy step runs them in reverse.
        return new Deployer[]{new ServiceConfigDeployer(), new ManifestDependenciesDeployer(), new ModuleDefinitionDeployer(), new ServiceModuleDeployer(), new ServiceAPIDescriptionDeployer(), new ServiceDeployer()};
    }

    private void deploy(final Deployer[] deployerChain, final Deployment deployment) throws DeploymentException {
        for (final Deployer deployer : deployerChain) {
            // The first exception stops the remaining deployers for this deployment.
            deployer.deploy(deployment);
        }
    }

    private void safeUndeploy(final List<Deployer> deployerChain, final Deployment deployment) {
        for (final Deployer deployer : deployerChain) {
            try {
                // Each deployer's failure is logged, and the remaining deployers still run.
                deployer.undeploy(deployment);
            } catch (Exception e) {
                logger.warn("Could not successfully undeploy deployment at " + deployment.getDeploymentRoot() + " due to an exception", e);
            }
        }
    }

    private void announceStartupCompletion() {
        // createFile fails when the file already exists, and that failure is only logged.
        // deleteOnExit removes the file on a normal JVM exit.
        final Path startupCompletionFilePath = Paths.get(DiskUtils.getCFXHome() + File.separator + "bin" + File.separator + "startup.completed");

        try {
            // create the startup completion file indicator
            final Path startupCompletionFile = Files.createFile(startupCompletionFilePath);
            // request for delete upon exit
            startupCompletionFile.toFile().deleteOnExit();
        } catch (IOException e) {
            logger.warn("Failed to create " + startupCompletionFilePath, e);
        }
    }

    static {
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.parsers.DocumentBuilderFactory");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.parsers.SAXParserFactory");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.transform.TransformerFactory");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.stream.XMLEventFactory");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.stream.XMLInputFactory");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.stream.XMLOutputFactory");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.datatype.DatatypeFactory");
        JAXP_SYSTEM_PROPERTIES.add("javax.xml.validation.SchemaFactory:http://www.w3.org/2001/XMLSchema");
        JAXP_SYSTEM_PROPERTIES.add("org.xml.sax.driver");
    }

    /**
     * Returns only the properties it cleared, with their values, so that main can restore exactly
     * those.
     */
    private static Map<String, String> clearJBossModulesJAXPRedirects() {
        final Map<String, String> clearedSystemProperties = new HashMap<String, String>();
        // Get the registered JAXP system properties
        for (final String sysPropertyName : JAXP_SYSTEM_PROPERTIES) {
            // get the value corresponding to the system property
            final String sysPropValue = System.getProperty(sysPropertyName, "");
            // if the system property has been redirected by JBoss modules
            if (sysPropValue.startsWith("__redirected")) {
                // remove the system property
                System.clearProperty(sysPropertyName);
                // make note of the original redirected value so that we can use it to restore the system property later on
                // when we have completed the mandatory JAXP system property initialization
                clearedSystemProperties.put(sysPropertyName, sysPropValue);
            }
        }
        return clearedSystemProperties;
    }
}
