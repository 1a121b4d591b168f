/*
 * Declares the operations a server-specific deployer offers. These cover deploying, redeploying,
 * reloading and undeploying applications by WAR file or by DeploymentConfig, and managing data
 * sources, JDBC providers, shared libraries and message services. It also covers reading server
 * state such as applications, server groups, version and heap size. DeploymentFactory returns
 * implementations chosen by server type, and every method except prepareServerGroupsString
 * declares DeploymentException.
 */
package com.wellato.admin.deployment;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface KonyDeploymentManager {

    public String deploy(final String warFile) throws DeploymentException;

    public String reDeploy(final String warFile) throws DeploymentException;

    public String reload(final String warFile) throws DeploymentException;

    public String deploy(DeploymentConfig deploymentConfig) throws DeploymentException;

    public String reDeploy(DeploymentConfig deploymentConfig) throws DeploymentException;

    public String reload(DeploymentConfig deploymentConfig) throws DeploymentException;

    String unDeployAll() throws DeploymentException;

    String createDatasource(DataSourceConfig config) throws DeploymentException;

    String removeDatasource(DataSourceConfig config) throws DeploymentException;

    public boolean checkDatasource(final String serverName) throws DeploymentException;

    public boolean checkJMSService(final String serverName, final DeploymentConfig config) throws DeploymentException;

    public DeployResponseBean getDeployementStatus(final String appName) throws DeploymentException;

    public DeployResponseBean getDeployementStatus(String appName, boolean logSettingChanged) throws DeploymentException;

    /**
     * DeploymentFactory.canConnectToServerUsingDc calls this as a connectivity probe and treats
     * any exception as unreachable.
     */
    public List<WebApplication> getServerApplications() throws DeploymentException;

    public String unDeployApp(final String appFile) throws DeploymentException;

    public String unDeploy(final DeploymentConfig dc) throws DeploymentException;

    public List<String> getServerGroups() throws DeploymentException;

    /**
     * Managers from DeploymentFactory are left open for the caller to close; the connectivity
     * check closes them through DeployUtil.
     */
    public void close() throws DeploymentException;

    public String addContent(DeploymentConfig dc, boolean overwrites) throws DeploymentException;

    public String addContent(DeploymentConfig dc) throws DeploymentException;

    public String restartServer() throws DeploymentException;

    public boolean isWebAppRunningonServer(final String webAppName) throws DeploymentException;

    public void startSession() throws DeploymentException;

    public void saveAndActivateSession() throws DeploymentException;

    public String createMessageService(DeploymentConfig dc) throws DeploymentException;

    public void deleteMessageService(DeploymentConfig dc) throws DeploymentException;

    public void createJDBCProvider(DataSourceConfig config, final String jndiName, final String providerName) throws DeploymentException;

    public boolean isJDBCProviderAvailable(String providerName) throws DeploymentException;

    public void deleteJDBCProvider(String providerName) throws DeploymentException;

    public boolean isSharedLibraryAvailable(String sharedLibraryName) throws DeploymentException;

    public void createSharedLibrary(List<SharedLibraryConfig> sharedLibraryConfigs) throws DeploymentException;

    public void deleteSharedLibrary(SharedLibraryConfig sharedLibraryConfig) throws DeploymentException;

    public String prepareServerGroupsString(Collection<String> serverGroups);

    public String getSystemVariableValue(String varName) throws DeploymentException;

    public String getServerVersion() throws DeploymentException;

    public Map<String, String> getHeapSize() throws DeploymentException;
}
