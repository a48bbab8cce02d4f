package com.fenranor.service.deployer;

/**
 * A {@code Deployer} is the component that processes a {@link Deployment} and performs
 * the work needed to make its service deployable.
 *
 */
public interface Deployer {
    /**
     * Processes the given {@code deployment} using the information provided in the
     * deployment's {@link Deployment#getAttachment}s.
     *
     * @param deployment the deployment to process
     * @throws DeploymentException if the deployment cannot be processed
     */
    void deploy(Deployment deployment) throws DeploymentException;

    /**
     * Called with a deployment that was passed to deploy. ModuleDefinitionDeployer implements it
     * as a no-op.
     */
    void undeploy(Deployment deployment) throws DeploymentException;
}
