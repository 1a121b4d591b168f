/*
 * Deploys and removes applications on WebSphere Liberty over the REST JMX connector. It does this
 * by copying the archive into the server's dropins directory, or deleting it there, through the
 * FileTransfer MBean. Each public operation first reopens the connection with
 * getRemoteJMXConection, which closes the previous one. It then runs a per-artifact action through
 * executeServerAction: directly on the connected server, or, when a collective ClusterManager
 * MBean is registered, once per member of the configured server groups after rerouting the
 * connection to that member. The per-server results are folded into one DeployStatus stored under
 * a random id, which getDeployementStatus later looks up. Datasource, messaging, reload and
 * session methods do nothing or return null or false.
 */
package com.wellato.admin.deployment.websphere;

import com.ibm.websphere.application.ApplicationMBean;
import com.ibm.websphere.collective.controller.ClusterManagerMBean;
import com.ibm.websphere.filetransfer.FileTransferMBean;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang3.StringUtils;

public class KonyWebSphereLibertyDeployer extends AbstractKonyDeployer {

	private static final Logger LOGGER = Logger.getLogger(KonyWebSphereLibertyDeployer.class);
	private static final String CLUSTER_MANAGER_MBEAN = "WebSphere:feature=collectiveController,type=ClusterManager,name=ClusterManager";
	private static final String FILE_TRANSFER_MBEAN = "WebSphere:feature=restConnector,type=FileTransfer,name=FileTransfer";
	/**
	 * The application name is appended to this prefix; for example the archive MyApp.war gives
	 * "...ApplicationMBean,name=MyApp".
	 */
	private static final String APPLICATION_MBEAN =  "WebSphere:service=com.ibm.websphere.application.ApplicationMBean,name=";
	/**
	 * Replaced on every reconnect, including once per cluster member, so each action uses
	 * whichever connection was opened last.
	 */
	private MBeanServerConnection jmxClient;
	private JMXConnector jmxConnector;
	private DeploymentConfig deploymentConfig;
	/**
	 * Maps ids from updateDeploymentStatus to results; entries are only added, never removed, and
	 * live only in this instance.
	 */
	private final Map<String, DeployStatus> deployStatusMap = new HashMap<>();

	public KonyWebSphereLibertyDeployer(DeploymentConfig deploymentConfig) {
		super(deploymentConfig);
		// The constructor's config serves the methods without a config parameter, and
		// executeClusterAction always uses it for server groups and reconnects, even during
		// deploy(config).
		this.deploymentConfig = super.getDeploymentConfig();
	}

	@Override
	public String deploy(DeploymentConfig deploymentConfig) throws DeploymentException {
		LOGGER.D().debugLog(Logger.T, "Inside deploy(DeploymentConfig) method.");
		getRemoteJMXConection(deploymentConfig);
		// The app name of the config is treated as the archive path; createArtifact derives the
		// file and the bare application name from it.
		List<DeployStatus> deployStatus = executeServerAction(createArtifact(deploymentConfig.getAppName()), this::uploadArtifact);
		return updateDeploymentStatus(deployStatus);
	}
	
	@Override
	public String reDeploy(DeploymentConfig deploymentConfig) throws DeploymentException {
		LOGGER.D().debugLog(Logger.T, "Inside reDeploy(DeploymentConfig) method.");
		return deploy(deploymentConfig);
	}

	

	@Override
	public DeployResponseBean getDeployementStatus(String deploymentId, boolean waitForResponse) {
		// An unknown id gives a DeployResponseBean built with null.
		return new DeployResponseBean(deployStatusMap.get(deploymentId));
	}

	@Override
	public boolean isWebAppRunningonServer(String webAppName) throws DeploymentException {
		getRemoteJMXConection(deploymentConfig);
		List<Boolean> applicationStatusList = executeServerAction(createArtifact(webAppName), this::isApplicationStarted);
		// The result is true only if every result is true; for example [true, false] gives false,
		// and a cluster with no members gives an empty list and so true.
		return applicationStatusList.stream().reduce(Boolean.TRUE, Boolean::logicalAnd);
	}

	@Override
	public String unDeployApp(String appName) throws DeploymentException {
		// Stored in the shared config, which is then handed to unDeploy.
		deploymentConfig.setAppName(appName);
		getRemoteJMXConection(deploymentConfig);
		// unDeploy reconnects again, so the connection opened just above is closed before use.
		return unDeploy(deploymentConfig);
	}

	@Override
	public String unDeploy(DeploymentConfig deploymentConfig) throws DeploymentException {
		getRemoteJMXConection(deploymentConfig);
		// The dropins file is removed by name on the single server or on each cluster member.
		List<DeployStatus> deployStatusList = executeServerAction(createArtifact(deploymentConfig.getAppName()), this::deleteArtifact);
		return updateDeploymentStatus(deployStatusList);
	}

	@Override
	public String reload(DeploymentConfig deploymentConfig) {
		return null;
	}

	@Override
	public String createDatasource(DataSourceConfig datasourceConfig) {
		return null;
	}

	@Override
	public String removeDatasource(DataSourceConfig datasourceConfig) {
		return null;
	}

	@Override
	public boolean checkDatasource(String dataSourceName) {
		return false;
	}

	@Override
	public boolean checkJMSService(String jmsName, DeploymentConfig deploymentConfig) {
		return false;
	}

	@Override
	public List<WebApplication> getServerApplications() throws DeploymentException {
		// Opens the connection so that the connectivity probe fails for a server it cannot reach.
		getRemoteJMXConection(deploymentConfig);
		return null;
	}

	@Override
	public List<String> getServerGroups() {
		return null;
	}

	@Override
	public void close() {
		// Closes the connector of the last operation and drops the connection reference.
		if (jmxConnector != null) {
			try {
				jmxConnector.close();
			} catch (IOException e) {
				LOGGER.E().errorLog(Logger.T, "Error while closing the JMX connection", e);
			}
			jmxConnector = null;
		}
		jmxClient = null;
	}

	@Override
	public void startSession(){
		//Empty implementation
	}

	@Override
	public void saveAndActivateSession(){
		//Empty implementation
	}

	@Override
	public String createMessageService(DeploymentConfig deploymentConfig) {
		return null;
	}

	@Override
	public void deleteMessageService(DeploymentConfig deploymentConfig) {
		
	}
	
	/**
	 * Returns false when the MBean is not registered, when its state differs from "started"
	 * ignoring case, or when any exception occurs, including an empty name from getAppName.
	 */
	private boolean isApplicationStarted(Artifact artifact) {
		LOGGER.I().infoLog(Logger.T, "Checking status of artifact {}" ,artifact.getAppName());
		boolean isApplicationStarted = false;
		try {
			ObjectName applicationMBean = new ObjectName(APPLICATION_MBEAN+getAppName(artifact));
			if (jmxClient.isRegistered(applicationMBean)) {
				ApplicationMBean app = JMX.newMBeanProxy(jmxClient, applicationMBean, ApplicationMBean.class);
				if (DeployStatus.started.name().equalsIgnoreCase(app.getState())) {
					isApplicationStarted = true;
				}
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error occurred while checking artifact status on server", e);
		}
		return isApplicationStarted;
	}
	
	/**
	 * Whether a ClusterManager MBean is registered on the connected server decides the mode:
	 * single-server mode gives a one-element list, cluster mode gives one entry per member.
	 */
	private <R> List<R> executeServerAction(Artifact artifact, Function<Artifact, R> action)
			throws DeploymentException {
		try {

			ObjectName clusterManager = new ObjectName(CLUSTER_MANAGER_MBEAN);
			if (!jmxClient.isRegistered(clusterManager)) {
				// The actions are Functions and cannot throw checked exceptions, so each action
				// catches its own and reports failure in its return value.
				return Collections.singletonList(action.apply(artifact));
			}

			return executeClusterAction(artifact, action, clusterManager);

		} catch (MalformedObjectNameException | IOException e) {
			throw new DeploymentException("Error executing action on server", e);
		}
	}
	
	
	private <R> List<R> executeClusterAction(Artifact artifact, Function<Artifact, R> clusterAction,
			ObjectName clusterManager) throws DeploymentException {
		ClusterManagerMBean clusterManagerMBean = JMX.newMBeanProxy(jmxClient, clusterManager,
				ClusterManagerMBean.class);
		// A null or empty member collection gives an empty result list, and the action then runs
		// nowhere.
		Collection<String> clusterMembers = clusterManagerMBean
				.listMembers(deploymentConfig.getServerGroups());
		List<R> clusterActionResult = new ArrayList<>();
		if (clusterMembers != null && !clusterMembers.isEmpty()) {
			for (String clusterMember : clusterMembers) {
				// Each member gets a fresh connection, with the previous one closed, before its
				// routing context is assigned. A DeploymentException from routing ends the loop,
				// and the results gathered so far are lost.
				jmxClient = getRemoteJMXConection(deploymentConfig);
				setupRoutingContextToClusterMember(clusterMember);
				LOGGER.I().infoLog(Logger.T, "Executing action on {}",clusterMember);
				clusterActionResult.add(clusterAction.apply(artifact));
			}
		}
		return clusterActionResult;
	}
	
	private DeployStatus uploadArtifact(Artifact artifact) {
		LOGGER.I().infoLog(Logger.T, "Uploading artifact {}...",artifact.getAppName());
		// Stays deploy_failed unless uploadFile returns normally.
		DeployStatus deployStatus = DeployStatus.deploy_failed;
		try {
			FileTransferMBean bean = JMX.newMBeanProxy(jmxClient,
					new ObjectName(FILE_TRANSFER_MBEAN), FileTransferMBean.class);
			bean.uploadFile(artifact.getSourcePath().getAbsolutePath(),
					"${server.config.dir}/dropins/" + artifact.getSourcePath().getName(), false);
			deployStatus = DeployStatus.deployed;
		} catch (MalformedObjectNameException | IOException e) {
			LOGGER.E().errorLog(Logger.T,"Attempt to deploy {} failed",artifact.getAppName());
			LOGGER.E().errorLog(Logger.T, "{}", e);
		}
		return deployStatus;
	}
	
	private String updateDeploymentStatus(List<DeployStatus> deploymentStatusList) {
		// The first deploy_failed or remove_failed entry becomes the recorded status; otherwise
		// deployed is stored under a new random id.
		DeployStatus status = deploymentStatusList.stream()
				.filter(each -> each == DeployStatus.deploy_failed || each == DeployStatus.remove_failed).findFirst()
				.orElse(DeployStatus.deployed);
		// For example, [deployed, deploy_failed] stores deploy_failed. [removed, removed] and an
		// empty list both store deployed, because only the two failure values are looked for.
		String deployId = RandomUtil.getUUID();
		deployStatusMap.put(deployId, status);
		return deployId;
	}

	private DeployStatus deleteArtifact(Artifact artifact) {
		LOGGER.I().infoLog(Logger.T, "Deleting artifact {}...",artifact.getAppName());
		DeployStatus deployStatus = DeployStatus.remove_failed;
		try {
			FileTransferMBean bean = JMX.newMBeanProxy(jmxClient,
					new ObjectName(FILE_TRANSFER_MBEAN), FileTransferMBean.class);
			// Only the file name is used, so the source path's directories play no part in what is
			// deleted.
			bean.deleteFile("${server.config.dir}/dropins/" + artifact.getSourcePath().getName());
			deployStatus = DeployStatus.removed;
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T,"Attempt to undeploy {} failed",artifact.getAppName());
			LOGGER.E().errorLog(Logger.T, "{}", e);
		}
		return deployStatus;
	}
	
	private void setupRoutingContextToClusterMember(String clusterMember) throws DeploymentException {
		// Expects "host,userDir,serverName", for example "h1,/opt/wlp/usr,srv1". With fewer than
		// three parts, ArrayIndexOutOfBoundsException is thrown before the try and is not wrapped.
		String[] serverInfo = clusterMember.split(",");
		String host = serverInfo[0];
		String userDir = serverInfo[1];
		String serverName = serverInfo[2];
		try {
			ObjectName routingContext = new ObjectName(
					"WebSphere:feature=collectiveController,type=RoutingContext,name=RoutingContext");
			boolean result = (boolean) jmxClient.invoke(routingContext, "assignServerContext",
					new Object[] { host, userDir, serverName }, new String[] { String.class.getName(),
							String.class.getName(), String.class.getName() });
			if (!result) {
				// This exception is caught by the catch below and wrapped again, so a false result
				// arrives as a nested DeploymentException.
				throw new DeploymentException("Unable to setup routing context to cluster member " + clusterMember);
			}
		} catch (Exception e) {
			throw new DeploymentException("Unable to setup routing context to cluster member" +clusterMember, e);
		}
	}
	
	/**
	 * Any earlier connector is closed first. A null MBeanServerConnection and an IOException from
	 * building or connecting both become DeploymentException naming host and port.
	 */
	private MBeanServerConnection getRemoteJMXConection(DeploymentConfig deploymentConfig) throws DeploymentException {
		try {
			// The connection of the previous operation is closed before a new one is opened.
			close();
			jmxConnector = getJmxConnector(deploymentConfig);
			jmxConnector.connect();
			jmxClient = jmxConnector.getMBeanServerConnection();
			if (jmxClient == null) {
				throw new DeploymentException(
						"Failed to connect to " + deploymentConfig.getHostname() + ":" + deploymentConfig.getPort());
			}
		} catch (IOException e) {
			throw new DeploymentException(
					"Failed to connect to " + deploymentConfig.getHostname() + ":" + deploymentConfig.getPort(), e);
		}
		return jmxClient;
	}
	
	private JMXConnector getJmxConnector(DeploymentConfig deploymentConfig) throws IOException {
		Map<String, Object> environment = new HashMap<>();
		// Points the connector factory at IBM's REST connector client package, which provides the
		// "rest" protocol used in the URL below.
		environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "com.ibm.ws.jmx.connector.client");
		environment.put(JMXConnector.CREDENTIALS,
				new String[] { deploymentConfig.getUsername(), deploymentConfig.getPassword() });
		JMXServiceURL url = new JMXServiceURL(
				"service:jmx:rest://" + deploymentConfig.getHostname() + ":" + deploymentConfig.getPort()
						+ "/IBMJMXConnectorREST");
		return JMXConnectorFactory.newJMXConnector(url, environment);
	}
	
	private Artifact createArtifact(String path) throws DeploymentException {
		LOGGER.D().debugLog(Logger.T,"Inside create artifact method.");
		Artifact artifact = new Artifact();
		if (new File(path).getName().endsWith(".war")) {
			// war type
			artifact.setType(2);
		} else if (new File(path).getName().endsWith(".ear")) {
			// ear type
			artifact.setType(1);
		}
		// Type is 2 for .war, 1 for .ear and left unset otherwise; the extension check is
		// case-sensitive.
		artifact.setSourcePath(new File(path));
		artifact.setAppName(getAppName(artifact));
		return artifact;
	}
	
	private String getAppName(Artifact artifact) throws DeploymentException {
		return getAppName(artifact.getSourcePath().getName());
	}

	/**
	 * Empty or null names throw. A trailing .war or .ear is cut off once, so "shop.war" gives
	 * "shop" and "a.war.ear" gives "a.war", while "SHOP.WAR" is returned unchanged.
	 */
	private String getAppName(String applicationFileName) throws DeploymentException {
		if (StringUtils.isEmpty(applicationFileName)) {
			throw new DeploymentException("Web application name is empty");
		}

		if (applicationFileName.endsWith(".war")) {
			return applicationFileName.substring(0, applicationFileName.lastIndexOf(".war"));
		} else if (applicationFileName.endsWith(".ear")) {
			return applicationFileName.substring(0, applicationFileName.lastIndexOf(".ear"));
		}
		return applicationFileName;
	}

}
