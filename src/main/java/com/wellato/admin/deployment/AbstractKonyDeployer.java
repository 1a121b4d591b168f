/*
 * Gives every deployer that extends it the configuration passed at construction, plus default
 * answers for the KonyDeploymentManager calls a subclass leaves alone. The string overloads of
 * deploy, reDeploy and reload write the war path into that one held config and hand it to the
 * DeploymentConfig overload, so a subclass only needs the config forms. Single-argument forms such
 * as getDeployementStatus and addContent forward with false as the second argument, so overriding
 * the two-argument form changes both.
 */
package com.wellato.admin.deployment;

import com.wellato.admin.deployment.util.StringHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base of the Tomcat, WebLogic, WebSphere and Liberty deployers. It keeps the configuration given
 * at construction and answers the calls a subclass does not override: the string overloads go
 * through the DeploymentConfig overloads, lookups of features a server lacks answer absent, and
 * what none of these servers support fails with a DeploymentException naming the call.
 */
public abstract class AbstractKonyDeployer implements KonyDeploymentManager {

    private static final String SEPARATOR = ",";

    /**
     * One instance for the deployer's whole lifetime; the string overloads change this object
     * rather than a copy, so the app name they set stays for later calls that read this config.
     */
    private final DeploymentConfig deploymentConfig;

    protected AbstractKonyDeployer(final DeploymentConfig deploymentConfig) {
        this.deploymentConfig = deploymentConfig;
    }

    protected DeploymentConfig getDeploymentConfig() {
        return this.deploymentConfig;
    }

    @Override
    public String deploy(final String warFile) throws DeploymentException {
        // Example: deploy("/tmp/app.war") sets the app name of the held config to "/tmp/app.war"
        // and then runs deploy(dc) on that same object.
        final DeploymentConfig dc = getDeploymentConfig();
        dc.setAppName(warFile);
        return deploy(dc);
    }

    @Override
    public String reDeploy(final String warFile) throws DeploymentException {
        final DeploymentConfig dc = getDeploymentConfig();
        dc.setAppName(warFile);
        return reDeploy(dc);
    }

    @Override
    public String reload(final String warFile) throws DeploymentException {
        final DeploymentConfig dc = getDeploymentConfig();
        dc.setAppName(warFile);
        return reload(dc);
    }

    @Override
    public DeployResponseBean getDeployementStatus(final String deploymentId) throws DeploymentException {
        return getDeployementStatus(deploymentId, false);
    }

    @Override
    public String unDeployAll() throws DeploymentException {
        throw new DeploymentException("unDeployAll is not supported");
    }

    @Override
    public String addContent(final DeploymentConfig dc, final boolean overwrites) throws DeploymentException {
        throw new DeploymentException("addContent is not supported");
    }

    @Override
    public String addContent(final DeploymentConfig dc) throws DeploymentException {
        return addContent(dc, false);
    }

    @Override
    public String restartServer() throws DeploymentException {
        throw new DeploymentException("restartServer is not supported");
    }

    /**
     * Returns without doing anything or raising anything, so the call alone does not show whether
     * a provider exists; isJDBCProviderAvailable here answers false.
     */
    @Override
    public void createJDBCProvider(final DataSourceConfig config, final String jndiName, final String providerName)
            throws DeploymentException {
    }

    @Override
    public boolean isJDBCProviderAvailable(final String providerName) throws DeploymentException {
        return false;
    }

    @Override
    public void deleteJDBCProvider(final String providerName) throws DeploymentException {
    }

    @Override
    public boolean isSharedLibraryAvailable(final String sharedLibraryName) throws DeploymentException {
        return false;
    }

    @Override
    public void createSharedLibrary(final List<SharedLibraryConfig> sharedLibraryConfigs) throws DeploymentException {
    }

    @Override
    public void deleteSharedLibrary(final SharedLibraryConfig sharedLibraryConfig) throws DeploymentException {
    }

    @Override
    public String prepareServerGroupsString(final Collection<String> serverGroups) {
        // The collection goes to StringHelper.join unchanged, with the comma as both of its
        // separator arguments.
        return StringHelper.join(serverGroups, SEPARATOR, SEPARATOR);
    }

    @Override
    public String getSystemVariableValue(final String varName) throws DeploymentException {
        return null;
    }

    @Override
    public String getServerVersion() throws DeploymentException {
        throw new DeploymentException("getServerVersion is not supported");
    }

    @Override
    public Map<String, String> getHeapSize() throws DeploymentException {
        throw new DeploymentException("getHeapSize is not supported");
    }
}
