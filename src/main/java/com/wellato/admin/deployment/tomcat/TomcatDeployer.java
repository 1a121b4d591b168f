/*
 * Drives a Tomcat server through its manager application by building and running Catalina Ant
 * tasks for deploy, reload, undeploy and listing. Each task takes the manager URL and credentials
 * from a DeploymentConfig, and the context path is derived from the file name held in the app
 * name. Every deploy, redeploy, reload and undeploy stores a DeployResponseBean under a fresh
 * random id in an in-memory map and returns that id, which getDeployementStatus later looks up.
 * Data source, message service creation and server group requests are refused with
 * DeploymentException, while the session and close hooks do nothing.
 */
package com.wellato.admin.deployment.tomcat;

import com.wellato.admin.deployment.AbstractKonyDeployer;
import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean;
import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.admin.deployment.util.RandomUtil;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.ant.DeployTask;
import org.apache.catalina.ant.ListTask;
import org.apache.catalina.ant.ReloadTask;
import org.apache.catalina.ant.UndeployTask;
import org.apache.commons.lang3.StringUtils;

public class TomcatDeployer extends AbstractKonyDeployer {

    private static final Logger LOGGER = Logger.getLogger(TomcatDeployer.class);

    /**
     * Holds status entries keyed by the ids that updateStatus returns; entries are only ever
     * added, never removed, and a lookup of an unknown id yields null.
     */
    private final Map<String, DeployResponseBean> deployStatusMap = new HashMap<>();

    public TomcatDeployer(final DeploymentConfig deploymentConfig) {
        super(deploymentConfig);
    }

    @Override
    public String reload(final String webAppName) throws DeploymentException {
        // The config comes from the overridden getDeploymentConfig, which returns getCopy() of the
        // base configuration, so the app name is set on that returned object rather than on the
        // base instance.
        DeploymentConfig dc = getDeploymentConfig();
        dc.setAppName(webAppName);
        return reload(dc);

    }

    @Override
    public String deploy(DeploymentConfig dc) throws DeploymentException {
        LOGGER.I().infoLog(Logger.T, "inside deploy(DeploymentConfig dc), deploying web app {}", dc.getAppName());
        DeployTask deployerTask = new DeployTask();
        deployerTask.setUrl(dc.getTomcatManagementUrl());
        deployerTask.setUsername(dc.getUsername());
        deployerTask.setPassword(dc.getPassword());
        // The context path is the file name up to its first dot: /opt/apps/orders.war gives orders
        // and then /orders, and orders.v2.war also gives /orders.
        String contextPath = new File(dc.getAppName()).getName().split("\\.")[0];
        deployerTask.setPath('/' + contextPath);
        deployerTask.setWar(dc.getAppName());
        deployerTask.execute();
        return updateStatus(DeployStatus.deployed);
    }

    @Override
    public String reDeploy(DeploymentConfig dc) throws DeploymentException {
        LOGGER.I().infoLog(Logger.T, "inside reDeploy(DeploymentConfig dc), redeploying web app {}", dc.getAppName());
        // Undeploy failures are logged and swallowed so that the deploy below still runs; a
        // failure in deploy itself propagates to the caller.
        try {
            unDeploy(dc);
            inducedWait(dc);
        } catch (Exception e) {

            LOGGER.E().errorLog(Logger.T, "Error while undeploying to reedeploy app: {}", dc.getAppName());
            LOGGER.E().errorLog(Logger.T, "{}", e);

        }
        deploy(dc);
        // deploy has already stored one status entry; this stores a second one, and only its id is
        // returned.
        return updateStatus(DeployStatus.deployed);
    }

    private void inducedWait(DeploymentConfig dc) {
        String redeployTimeOut = dc.getRedeployTimeOut();
        // The value stays -1 when the setting is null or not a number, which skips the sleep; a
        // value of 2000 pauses 2000 milliseconds between undeploy and deploy, and zero or negative
        // values also skip the pause.
        int timeout = -1;
        try {
            timeout = Integer.parseInt(redeployTimeOut);
        } catch (Exception ex) {
            LOGGER.I().infoLog(Logger.T, "No Timeout Configured", ex);
        }
        if (StringUtils.isNotEmpty(redeployTimeOut) && timeout > 0) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                LOGGER.E().errorLog(Logger.T, "InterruptedException occurred while redeploy, Timeout did not occur");
                LOGGER.E().errorLog(Logger.T, "{}", e);
            }
        }
    }

    @Override
    public String reload(DeploymentConfig dc) throws DeploymentException {
        LOGGER.I().infoLog(Logger.T, "inside reload(DeploymentConfig dc), reloading web app {}", dc.getAppName());
        ReloadTask reloadTask = new ReloadTask();
        reloadTask.setUrl(dc.getTomcatManagementUrl());
        reloadTask.setUsername(dc.getUsername());
        reloadTask.setPassword(dc.getPassword());
        String contextPath = new File(dc.getAppName()).getName().split("\\.")[0];
        reloadTask.setPath('/' + contextPath);
        reloadTask.execute();
        return updateStatus(DeployStatus.deployed);
    }

    @Override
    public void startSession() throws DeploymentException {
    }

    @Override
    public void saveAndActivateSession() throws DeploymentException {
    }

    @Override
    public String createDatasource(final DataSourceConfig dc) throws DeploymentException {
        throw new DeploymentException("createDatasource of Tomcat server is not supported");
    }

    @Override
    public String createMessageService(DeploymentConfig dc) throws DeploymentException {

        throw new DeploymentException("createJMSService of Tomcat server is not supported");
    }

    @Override
    public void deleteMessageService(DeploymentConfig dc) throws DeploymentException {
    }

    @Override
    public boolean checkJMSService(String jmsService, DeploymentConfig config) throws DeploymentException {
        // Always reports the service as present, so a check of a JMS service on this server never
        // fails.
        return true;
    }

    @Override
    public String removeDatasource(DataSourceConfig dc) throws DeploymentException {
        throw new DeploymentException("removeDatasource of Tomcat server is not supported");
    }

    @Override
    public boolean checkDatasource(final String dataSourceName) throws DeploymentException {
        throw new DeploymentException("checkDatasource of Tomcat server is not supported");
    }

    @Override
    public DeployResponseBean getDeployementStatus(String deploymentId, final boolean forceToWaitForResults)
            throws DeploymentException {

        // Returns null for any id that updateStatus did not produce; forceToWaitForResults has no
        // effect because each status is stored before its id is returned.
        return deployStatusMap.get(deploymentId);
    }

    @Override
    public List<WebApplication> getServerApplications() throws DeploymentException {
        final StringBuilder listOutput = new StringBuilder();
        // Overriding handleOutput collects the manager's listing text in listOutput; the chunks
        // are appended with no separator, so entries run together and are split apart again by
        // splitandGetDeployedApplications.
        ListTask listTask = new ListTask() {

            @Override
            protected void handleOutput(String output) {

                listOutput.append(output);
            }
        };

        listTask.setUrl(getDeploymentConfig().getTomcatManagementUrl());
        listTask.setUsername(getDeploymentConfig().getUsername());
        listTask.setPassword(getDeploymentConfig().getPassword());
        listTask.execute();
        return splitandGetDeployedApplications(listOutput.toString());

    }

    private List<WebApplication> splitandGetDeployedApplications(final String appsList) {

        List<WebApplication> webApplications = new ArrayList<>();
        // Splits on a slash that follows a letter, digit, underscore, dot, exclamation mark or
        // closing bracket. For x/app:running:0:app the pieces are x and app:running:0:app; x has
        // too few colon fields and is dropped, while the second piece yields a WebApplication
        // named app with status deployed.
        String[] splitOut = appsList.split("(?<=[.!\\w\\]])/");
        for (String out : splitOut) {
            String[] appDetails = out.split(":");
            // A piece needs at least three colon-separated fields, a non-blank name and an
            // all-letter state; a piece starting with a colon, such as :running:0:ROOT, has a
            // blank name and is skipped.
            if (appDetails != null && appDetails.length > 2 && StringUtils.isNotBlank(appDetails[0])
                    && StringUtils.isAlpha(appDetails[1])) {
                // Any state other than running or stopped leaves the status null.
                DeployStatus status = null;
                if ("running".equals(appDetails[1])) {
                    status = DeployStatus.deployed;
                } else if ("stopped".equals(appDetails[1])) {
                    status = DeployStatus.not_started;
                }
                WebApplication application = new WebApplication(appDetails[0], status);
                webApplications.add(application);
            }

        }
        return webApplications;
    }

    @Override
    public String unDeployApp(String webAppName) throws DeploymentException {
        // As in reload(String), the app name is set on the object returned by getDeploymentConfig.
        DeploymentConfig dc = getDeploymentConfig();
        dc.setAppName(webAppName);
        return unDeploy(dc);
    }

    @Override
    public String unDeploy(DeploymentConfig dc) throws DeploymentException {
        LOGGER.I().infoLog(Logger.T, "inside unDeploy(DeploymentConfig dc), undeploying web app {}", dc.getAppName());
        String contextPath = new File(dc.getAppName()).getName().split("\\.")[0];

        UndeployTask unDeployTask = new UndeployTask();
        unDeployTask.setUrl(dc.getTomcatManagementUrl());
        unDeployTask.setUsername(dc.getUsername());
        unDeployTask.setPassword(dc.getPassword());
        unDeployTask.setPath('/' + contextPath);
        unDeployTask.execute();

        return updateStatus(DeployStatus.deployed);
    }

    /**
     * Generates a random hex id, stores a new DeployResponseBean with the given status under it,
     * and returns the id so the caller can look the status up through getDeployementStatus.
     */
    private String updateStatus(final DeployStatus deploysStatus) {
        String deployId = RandomUtil.getUUID();
        DeployResponseBean deployResponseBean = new DeployResponseBean(deploysStatus);
        deployStatusMap.put(deployId, deployResponseBean);
        LOGGER.D().debugLog(Logger.T, "Updated deployStatusMap key deployId: {} and status value: {}", deployId,
                deploysStatus.name());

        return deployId;
    }

    @Override
    public List<String> getServerGroups() throws DeploymentException {
        throw new DeploymentException("no server groups will be available for Tomcat server");
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isWebAppRunningonServer(final String webAppName) throws DeploymentException {
        final List<WebApplication> serverApplications = getServerApplications();
        // The name is cut at its first dot, so orders.war is looked up as orders; the match relies
        // on WebApplication.equals against an instance built from the name alone.
        String serverAppName = webAppName;
        if (StringUtils.contains(webAppName, '.')) {
            serverAppName = webAppName.split("\\.")[0];
        }
        return serverApplications.contains(new WebApplication(serverAppName));
    }

    @Override
    protected DeploymentConfig getDeploymentConfig() {
        // Returns getCopy() of the base configuration rather than the base instance, so callers in
        // this class that set fields such as the app name work on the returned object.
        return super.getDeploymentConfig().getCopy();
    }

}
