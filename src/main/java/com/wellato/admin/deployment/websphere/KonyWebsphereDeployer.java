/*
 * Deploys applications to IBM WebSphere Application Server and sets up the resources they need,
 * working through its JMX admin client, config service and admin command framework. Public
 * operations first connect, either with a SOAP admin client for remote deployments or with a
 * basic-auth invocation subject locally. They then build config objects in a Session and commit
 * them with a save. Install, redeploy and uninstall return a random id that maps to a notification
 * listener, which getDeployementStatus turns into a state. Resource methods act once per server
 * group, taken from the config's ";"-separated string or discovered from cluster and server
 * MBeans.
 */
package com.wellato.admin.deployment.websphere;

import static com.wellato.mobilefabric.temenos.Logger.T;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppConstants;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.application.client.AppDeploymentController;
import com.ibm.websphere.management.application.client.AppDeploymentException;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.cmdframework.AdminCommand;
import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandMgrInitException;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.auth.SubjectHelper;
import com.ibm.ws.security.core.SecurityContext;
import com.wellato.admin.deployment.AbstractKonyDeployer;
import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.SharedLibraryConfig;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.admin.deployment.util.RandomUtil;
import com.wellato.admin.deployment.util.StringHelper;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;
import javax.security.auth.Subject;

import org.apache.commons.lang3.StringUtils;

public class KonyWebsphereDeployer extends AbstractKonyDeployer {

	/**
	 * Names of the messaging resources that createMessageService builds and deleteMessageService
	 * removes: a bus, a topic space destination, a topic connection factory, a JMS topic and an
	 * activation spec. setTaskData also writes the activation spec's JNDI name into the
	 * metrics.ear message binding. The list methods find existing resources by these names.
	 */
	private static final String ACTIVATION_SPEC_JNDI		= "jms/KMT";
	private static final String ACTIVATION_SPEC_NAME		= "KMT";
	private static final String DESTINATION_JNDI			= "jms/KonyMetricsTopic";
	private static final String CONN_FACTORY_JNDI			= "jms/KonyConnectionFactory";
	private static final String CONN_FACTORY_NAME			= "KonyMetricsTopicCF";
	private static final String DESTINATION_NAME			= "KonyMetricsTopic";
	private static final String BUS_NAME					= "serverBus";
	
	/**
	 * prepareString puts this between a pool name and a server group to form JAAS alias names,
	 * e.g. pool "P" and group "g" give "PAuthenticationForg".
	 */
	private static final String AUTHENTICATION_FOR = "AuthenticationFor";
	
	private static final Logger LOGGER = Logger.getLogger(KonyWebsphereDeployer.class);
	
	/**
	 * getServerGroups(DeploymentConfig) splits the config string on this and
	 * prepareServerGroupsString joins with it, so a list [a, b] round-trips as "a;b".
	 */
	private static final String SEPARATOR = ";";
	/**
	 * Display name that createJMSQueueConnectionFactory looks for, ignoring case, among the JMS
	 * providers at a server scope.
	 */
	private static final String WEBSPHERE_JMS_PROVIDER = "WebSphere MQ JMS Provider";
	private static final String CANNOT_CONNECT_ERROR = "Cannot connect to the application server";

	/**
	 * Used for MBean queries and notifications. startSession sets it for remote deployments,
	 * getAppManagementProxy overwrites it with the deployment manager client in a managed local
	 * process, and close clears it.
	 */
	private AdminClient client;
	/**
	 * Shared admin command prepared by configureSession or getSIBuses and run by executeCommand or
	 * a direct execute; preparing a new command replaces the previous one.
	 */
	private AdminCommand cmd;
	/**
	 * Used for every create, query, delete and save; configureSession and getSIBuses replace it
	 * with a fresh proxy over the current client.
	 */
	private ConfigServiceProxy configService;
	/**
	 * The configuration this deployer was constructed with.
	 */
	private DeploymentConfig deploymentConfig;
	/**
	 * Maps each id handed out by updateStatus to the listener that tracks that operation;
	 * getDeployementStatus reads from it.
	 */
	private final HashMap<String, DeploymentNotificationListener> deployStatusMap = new HashMap<String, DeploymentNotificationListener>();

	private static final String DESCRIPTION = "description";
	/**
	 * Copies the parent's config into deploymentConfig, which most methods use for server groups,
	 * connection mode and shared libraries instead of their argument.
	 */
	public KonyWebsphereDeployer(DeploymentConfig dc) {
		super(dc);
		deploymentConfig = super.getDeploymentConfig();
	}

	/**
	 * @return deployment id
	 */
	@Override
	public String deploy(DeploymentConfig dc) throws DeploymentException {
		// Connects first, then turns the archive named by the app name into an artifact (a WAR is
		// wrapped into a generated EAR), builds install preferences from it and installs; the
		// returned id is a key into deployStatusMap.
		LOGGER.I().infoLog(T,"inside deploy (DeploymentConfig dc) method.");
		getAppServerConection(dc);

		Artifact artifact = createArtifact(dc.getAppName());
		Hashtable preferences = createPreferences(dc, artifact);
		return installApplication(artifact, preferences, dc);
	}

	@Override
	public String reDeploy(DeploymentConfig dc) throws DeploymentException {
		// Prepares the artifact and preferences the same way as deploy, but calls
		// redeployApplication and returns the id of an update listener without waiting or starting
		// the app.
		LOGGER.I().infoLog(T,"inside reDeploy (DeploymentConfig dc) method.");
		getAppServerConection(dc);

		Artifact artifact = createArtifact(dc.getAppName());
		Hashtable preferences = createPreferences(dc, artifact);
		return redployApplication(artifact, preferences);
	}

	@Override
	public String reload(DeploymentConfig dc) throws DeploymentException {

		LOGGER.I().infoLog(T,"inside reload configuration mehtod.");
		// Uses the first DataSourceCfgHelper MBean the client finds. A null result from its reload
		// operation counts as success and gives the empty string; any other result gives "failed
		// to reload".
		ObjectName handle = getFirstObjectFromSet("WebSphere:type=DataSourceCfgHelper,*");
		Object result = null;
		try {
			result = client.invoke(handle, "reload", new Object[0], new String[0]);
		} catch (Exception ex) {
			LOGGER.E().errorLog(T,"Exception occurred calling reload()", ex);
			throw new DeploymentException("Exception occurred calling reload()", ex);
		}
		if (result == null) {
			return "";
		} else {
			return "failed to reload";
		}
	}

	@SuppressWarnings({ "serial", "unused" })
	@Override
	public void createJDBCProvider(DataSourceConfig dsc, String implementationClassName, final String classpath) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside createJDBCProvider method.");
		final String name = dsc.getDataSourcePoolName();
		// For each group this creates a provider named by prepareString (pool "P", group "g" gives
		// "PForg") at the group's scope and appends the classpath. The save inside
		// createAndSaveConfig below commits it together with the JAAS entry, so a failure before
		// that point throws before this group is saved.
		for (final String server : getServerGroups(deploymentConfig)) {
			ObjectName jdbcProvider = null;
			Session session = new Session();
			try {
				ObjectName scope = getScopeObject(session, server, false);
				AttributeList attributes = AttributeListBuilder.create()
				.add("name", prepareString(name, server, null))
				.add("implementationClassName", implementationClassName)
				.add(DESCRIPTION, "JDBC Provider created by Kony MobileFabric").build();
				jdbcProvider = configService.createConfigData(session, scope, "JDBCProvider", "JDBCProvider", attributes);
				configService.addElement(session, jdbcProvider, "classpath", classpath, -1);
				/**
				 * Create JAAS auth data entry. 
				 */
				ObjectName security = queryConfigObjectsForObjectNames(session, "Security", null, null)[0];
				AttributeList authAttributes = AttributeListBuilder.create()
				.add("alias", prepareString(name, server, AUTHENTICATION_FOR))
				.add("userId", dsc.getDataSourceUserName())
				.add("password", dsc.getDataSourcePassword())
				.add(DESCRIPTION, "Authentication for JDBC Provider "+name+" created by Kony MobileFabric").build();
				createAndSaveConfig(session, security, "authDataEntries", "JAASAuthData", authAttributes);
			} catch (Exception e) {
				LOGGER.E().errorLog(T, "Not able to create JDBC provider. ", e);
				throw new DeploymentException("Not able to create JDBC provider.", e);
			}
		}
	}
	
	@Override
	public boolean isJDBCProviderAvailable(String name) throws DeploymentException {
		// True when either the JAAS alias or the provider exists; if checkJAASAuthData already
		// finds the alias, checkJDBCProvider is not called.
		return checkJAASAuthData(name) || checkJDBCProvider(name);
	}

	@Override
	public void deleteJDBCProvider(final String name) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside deleteJDBCProvider method.");
		for (final String server : getServerGroups(deploymentConfig)) {
			Session session = new Session();
			try {
				// Index [0] takes the first provider with the group-qualified name; an empty
				// result throws and is reported as a DeploymentException. The save in
				// deleteAndSaveConfig below commits this deletion.
				ObjectName jdbcProvider = queryConfigObjectsForObjectNames(session, "JDBCProvider", prepareString(name, server, null), null)[0];
				configService.deleteConfigData(session, jdbcProvider);
				ObjectName[] authDatas = queryConfigObjectsForObjectNames(session, "JAASAuthData", null, null);
				ObjectName authData = null;
				ObjectName currentAuthData = null;
				String currentAlias = null;
				// Scans every JAAS entry for the alias built from the same name and group. If none
				// matches, authData stays null and deleteAndSaveConfig only saves the provider
				// deletion.
				for (int i = 0; i < authDatas.length; i++) {
					currentAuthData = authDatas[i];
					currentAlias = (String)configService.getAttribute(session, currentAuthData, "alias");
					if (currentAlias.equals(prepareString(name, server, AUTHENTICATION_FOR))) {
						authData = currentAuthData;
						break;
					}
				}
				deleteAndSaveConfig(session, authData);
			} catch (Exception e) {
				LOGGER.E().errorLog(T,"Not able to delete JDBC provider.", e);
				throw new DeploymentException("Not able to delete JDBC provider.", e);
			}
		}
	}

	@SuppressWarnings({ "serial", "unused" })
	@Override
	public String createDatasource(DataSourceConfig dsc) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside create datasource method.");
		// factorToSec converts the background validation period from milliseconds to the seconds
		// written to validateNewConnectionRetryInterval; the other two values feed the connection
		// pool settings at the end.
		int factorToSec = 1000;
		int testConnectionInterval = 5;
		int maxConnections = 10;
		for (final String server : getServerGroups(deploymentConfig)) {
			Session session = new Session();
			ObjectName dataSource = null;
			try {
				ObjectName scope = getScopeObject(session, server, false);
				// The provider must already exist under the pool name for this group, as
				// createJDBCProvider names it. The data source is created inside that provider and
				// reuses the provider's JAAS alias.
				ObjectName jdbcProvider = queryConfigObjectsForObjectNames(session, "JDBCProvider", prepareString(dsc.getDataSourcePoolName(), server, null), null)[0];
				AttributeListBuilder attributesListBuilder = AttributeListBuilder.create()
				.add("name", prepareString(dsc.getDataSourceName(), server, null))
				.add("jndiName", dsc.getDataSourceJndiName())
				.add(DESCRIPTION, "DataSource created by Kony MobileFabric");
				// Without a configured helper class, the generic data store helper is used.
				if (dsc.getHelperClassName() != null) {
					attributesListBuilder.add("datasourceHelperClassname", dsc.getHelperClassName());
				} else {
					attributesListBuilder.add("datasourceHelperClassname", "com.ibm.websphere.rsadapter.GenericDataStoreHelper");
				}
				attributesListBuilder.add("authDataAlias", prepareString(dsc.getDataSourcePoolName(), server, AUTHENTICATION_FOR));
				dataSource = configService.createConfigData(session, jdbcProvider, "DataSource", "DataSource", attributesListBuilder.build());
				int i = 0;
				// Finds the relational resource adapter among the group's J2C adapters by display
				// name; the empty loop body leaves i at the match. With no match i equals
				// jras.length, so the jras[i] lookup below throws and the whole call fails.
				ObjectName[] jras = queryConfigObjectsForObjectNames(session, "J2CResourceAdapter", null, scope);
				for (i = 0; i < jras.length && !"WebSphere Relational Resource Adapter".equals(jras[i].getKeyProperty("_Websphere_Config_Data_Display_Name")) ; i++ );
				/**
				 * Create CMP Engine.
				 */
				final AttributeList cmpEngineAttributes = AttributeListBuilder.create()
				.add("name", prepareString(dsc.getDataSourceName(), server, null)+"_CF")
				.add("authMechanismPreference", "BASIC_PASSWORD")
				.add("authDataAlias", prepareString(dsc.getDataSourcePoolName(), server, AUTHENTICATION_FOR))
				.add("cmpDatasource", dataSource).build();
				ObjectName cmpConnectorFactory = configService.createConfigData(session, jras[i], "CMPConnectorFactory", "CMPConnectorFactory", cmpEngineAttributes);
				/**
				 * Create Custom Properties.
				 */
				AttributeList propertySet = AttributeListBuilder.create().build();
				// An empty property set is created on the data source, and each resource property
				// below is appended to it at position -1.
				ObjectName resourcePropertySet = configService.createConfigData(session, dataSource, "propertySet", "", propertySet);
				// The connection is described in one of two ways. With custom properties, driver
				// type, host, port, database and schema are set one by one, plus any extra Boolean
				// or Integer entries. Otherwise only the URL property is set.
				if (dsc.isCustomPropertiesRequired()) {
					final String db2dDriverType = "4";
					AttributeList driverType = AttributeListBuilder.create().add("name", "driverType").add("type", "java.lang.Integer").add("value", db2dDriverType).build();
					configService.addElement(session, resourcePropertySet, "resourceProperties", driverType, -1);
					AttributeList serverName = AttributeListBuilder.create().add("name", "serverName").add("type", "java.lang.String").add("value", dsc.getDbIP()).build();
					configService.addElement(session, resourcePropertySet, "resourceProperties", serverName, -1);
					AttributeList portNumber = AttributeListBuilder.create().add("name", "portNumber").add("type", "java.lang.Integer").add("value", dsc.getDbPort()).build();
					configService.addElement(session, resourcePropertySet, "resourceProperties", portNumber, -1);
					AttributeList databaseName = AttributeListBuilder.create().add("name", "databaseName").add("type", "java.lang.String").add("value", dsc.getDbInstanceName()).build();
					configService.addElement(session, resourcePropertySet, "resourceProperties", databaseName, -1);
					AttributeList currentSchema = AttributeListBuilder.create().add("name", "currentSchema").add("type", "java.lang.String").add("value", dsc.getSchemaName()).build();
					configService.addElement(session, resourcePropertySet, "resourceProperties", currentSchema, -1);
					if (dsc.getCustomProperties() != null) {
						createCustomProperties(dsc.getCustomProperties(), session, resourcePropertySet);
					}
				} else {
					String sqlServerIdentitifer = "jdbc:sqlserver://";
					if (dsc.getDataSourceConnectionUrl().startsWith(sqlServerIdentitifer)) {
						AttributeList webSphereDefaultIsolationLevel = AttributeListBuilder.create().add("name", "webSphereDefaultIsolationLevel").add("type", "java.lang.String").add("value", "2").build();
						configService.addElement(session, resourcePropertySet, "resourceProperties", webSphereDefaultIsolationLevel, -1);
					}
					AttributeList urlProperty = AttributeListBuilder.create().add("name", "URL").add("type", "java.lang.String").add("value", dsc.getDataSourceConnectionUrl()).build();
					configService.addElement(session, resourcePropertySet, "resourceProperties", urlProperty, -1);
				}
				// Both branches get the validation settings. validateNewConnection follows the
				// config flag and the retry count is fixed at 100. The retry interval is the
				// background period in whole seconds by integer division, e.g. 30000 ms gives 30
				// and 1500 ms gives 1.
				AttributeList validateNewConnection = AttributeListBuilder.create().add("name", "validateNewConnection").add("type", "java.lang.Boolean").add("value", String.valueOf(dsc.isvalidationOnMatchEnbled())).build();
				configService.addElement(session, resourcePropertySet, "resourceProperties", validateNewConnection, -1);
				AttributeList validateNewConnectionRetryCount = AttributeListBuilder.create().add("name", "validateNewConnectionRetryCount").add("type", "java.lang.Integer").add("value", "100").build();
				configService.addElement(session, resourcePropertySet, "resourceProperties", validateNewConnectionRetryCount, -1);
				AttributeList validateNewConnectionRetryInterval = AttributeListBuilder.create().add("name", "validateNewConnectionRetryInterval").add("type", "java.lang.Long").add("value", String.valueOf(dsc.getBackgroundvalidationMillis().intValue()/factorToSec)).build();
				configService.addElement(session, resourcePropertySet, "resourceProperties", validateNewConnectionRetryInterval, -1);
				AttributeList preTestSQLString = AttributeListBuilder.create().add("name", "preTestSQLString").add("type", "java.lang.String").add("value", dsc.getNewConnectionSql()).build();
				configService.addElement(session, resourcePropertySet, "resourceProperties", preTestSQLString, -1);

				/**
				 * Connection Pool Configuration.
				 */
				final AttributeList connectionPoolConfigList = AttributeListBuilder.create()
				.add("maxConnections", maxConnections)
				.add("minConnections", 1)
				.add("purgePolicy", "EntirePool")
				.add("numberOfSharedPoolPartitions", 0)
				.add("numberOfUnsharedPoolPartitions", 0)
				.add("numberOfFreePoolPartitions", 0)
				.add("freePoolDistributionTableSize", 0)
				.add("surgeThreshold", -1)
				.add("surgeCreationInterval", 0)
				.add("testConnection", true)
				.add("testConnectionInterval", testConnectionInterval)
				.add("stuckTimerTime", 0)
				.add("stuckTime", 0)
				.add("stuckThreshold", 0).build();
				createAndSaveConfig(session, dataSource, "connectionPool", "", connectionPoolConfigList);
			} catch (Exception e) {
				LOGGER.E().errorLog(T,"data source creation failed with error.", e);
				throw new DeploymentException("data source creation failed", e);
			}
		}
		// Reached only when every group succeeded; any failure throws instead.
		return "";
	}

	@Override
	public String removeDatasource(DataSourceConfig dc) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside remove datasource method.");
		for (final String server : getServerGroups(deploymentConfig)) {
			Session session = new Session();
			try {
				// Deletes the first DataSource with the group-qualified name, then its "_CF" CMP
				// factory; one save in deleteAndSaveConfig commits both. A missing object throws
				// at [0] and stops the loop.
				ObjectName dataSource = queryConfigObjectsForObjectNames(session, "DataSource", prepareString(dc.getDataSourceName(), server, null), null)[0];
				configService.deleteConfigData(session, dataSource);
				/**
				 * Removing CMP factory.
				 */
				ObjectName cmpConnectorFactory = queryConfigObjectsForObjectNames(session, "CMPConnectorFactory", prepareString(dc.getDataSourceName(), server, null)+"_CF", null)[0];
				deleteAndSaveConfig(session, cmpConnectorFactory);
			} catch (Exception e) {
				LOGGER.E().errorLog(T,"data source removal failed with error", e);
				throw new DeploymentException("data source removal failed", e);
			}
		}
		return "";
	}

	@Override
	public boolean checkDatasource(String dataSourceName) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside check datasource method.");
		boolean isDsPresent = false;
		// The result is true if any group has the data source. An error in a group is logged and
		// leaves the result as it was.
		for (final String server : getServerGroups(deploymentConfig)) {
			Session session = new Session();
			try {
				// The name is looked up group-qualified, e.g. "DS" in group "g" is searched as
				// "DSForg".
				ObjectName[] dataSources = queryConfigObjectsForObjectNames(session, "DataSource", prepareString(dataSourceName, server, null), null);
				if (dataSources.length > 0) {
					isDsPresent = true;
				}
			} catch (Exception e) {
				LOGGER.E().errorLog(T,"unable to check datasource.", e);
			}
		}
		return isDsPresent;
	}

	@Override
	public DeployResponseBean getDeployementStatus(String deploymentId) throws DeploymentException {
		return getDeployementStatus(deploymentId, false);
	}

	@Override
	public DeployResponseBean getDeployementStatus(String deploymentId, boolean forceToWaitForResults) throws DeploymentException {
		DeployResponseBean deployResponseBean = null;
		// Looks up the listener stored under the id by updateStatus. A null id, or an id this
		// instance never returned, throws. With forceToWaitForResults set, the listener's waiting
		// variant of getStatus is used.
		DeploymentNotificationListener deploymentNotificationListener = deployStatusMap.get(deploymentId);
		if (deploymentNotificationListener != null && deploymentId != null) {
			final String status;
			if (forceToWaitForResults) {
				status = deploymentNotificationListener.getStatus(forceToWaitForResults);
			} else {
				status = deploymentNotificationListener.getStatus();
			}
			// Status text maps to a state ignoring case: Completed to deployed, Failed to
			// deploy_failed, InProgress to deploying. Anything else, such as the
			// start_application_failed text set by installApplication, maps to
			// start_application_failed.
			if (status.equalsIgnoreCase("Completed")) {
				deployResponseBean = new DeployResponseBean(DeployResponseBean.DeployStatus.deployed);
			} else if (status.equalsIgnoreCase("Failed")) {
				deployResponseBean = new DeployResponseBean(DeployResponseBean.DeployStatus.deploy_failed);
			} else if (status.equalsIgnoreCase("InProgress")) {
				deployResponseBean = new DeployResponseBean(DeployResponseBean.DeployStatus.deploying);
			} else {
				deployResponseBean = new DeployResponseBean(DeployResponseBean.DeployStatus.start_application_failed);
			}
			return deployResponseBean;
		} else {
			throw new DeploymentException("deployment id is null if deployment is not triggered with this id: " + deploymentId);
		}
	}

	@Override
	public List<WebApplication> getServerApplications() throws DeploymentException {
		LOGGER.I().infoLog(T,"inside get server application method.");

		List<WebApplication> deployedApplications = null;
		getAppServerConection(deploymentConfig);
		try {
			deployedApplications = new ArrayList<WebApplication>();
			// Lists every installed application through the app management proxy and wraps each
			// name in a WebApplication.
			Vector installedApplication = getAppManagementProxy().listApplications(new Hashtable(), null);
			for (Object obj : installedApplication) {
				deployedApplications.add(new WebApplication(obj.toString()));
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"unable to get server application.", e);
			throw new DeploymentException("unable to get server application.", e);
		}
		// Tags each application with every configured or discovered group, without checking which
		// groups it is mapped to.
		for (String serverGroup : getServerGroups(deploymentConfig)) {
			for (WebApplication webApp : deployedApplications) {
				webApp.addServerGroup(serverGroup);
			}
		}
		return deployedApplications;
	}

	@Override
	public String unDeployApp(String webAppName) throws DeploymentException {

		// Strips a .war or .ear suffix and stores the bare name in the shared config, because
		// unDeploy reads the name from there. stopApplication returns the empty string or throws,
		// so a stop failure ends the call before uninstalling. Every exception is rewrapped as a
		// DeploymentException.
		webAppName = getWebAppName(webAppName);
		deploymentConfig.setAppName(webAppName);
		try {
			if(! StringUtils.isEmpty(stopApplication(webAppName))) {
				throw new DeploymentException("failed to stop application, stopping undeploy.");
			}
			return unDeploy(deploymentConfig);
		} catch (Exception e) {
			throw new DeploymentException("failed to undeploy application", e);
		}
	}

	/**
	 * @return deployment id
	 */
	@Override
	public String unDeploy(DeploymentConfig dc) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside undeploy application method.");
		// Normalises the name so that "app.ear" and "app" both uninstall "app". It then connects
		// and calls uninstallApplication; the returned id refers to a listener created for the
		// UninstallApplication notification.
		String webAppName = dc.getAppName();

		webAppName = getWebAppName(webAppName);
		dc.setAppName(webAppName);
		getAppServerConection(dc);
		try {
			Hashtable<Object, Object> prefs = new Hashtable<Object, Object>();
			NotificationFilterSupport filterSupport = createFilterSupport();
			DeploymentNotificationListener listener = new DeploymentNotificationListener(
					client, filterSupport, "Uninstall " + webAppName,
					"UninstallApplication");
			AppManagement appManagementProxy = getAppManagementProxy();
			appManagementProxy.uninstallApplication(webAppName, prefs, null);
			return updateStatus(listener);
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"failed to undeploy application. ", e);
			throw new DeploymentException("Could not undeploy application", e);
		}
	}

	@Override
	public List<String> getServerGroups() throws DeploymentException {
		
		List<String> defaultServerGroups = null;
		try {
			defaultServerGroups = new ArrayList<String>();			
			// Discovered groups list clusters first, then servers, each in its toString form.
			// getServerGroups(DeploymentConfig) falls back to this list when the config names no
			// groups, and getNodeName parses its first entry.
			for (Cluster cluster : listClusters()) {
				defaultServerGroups.add(cluster.toString());
			}
			
			for (Server server : listServers()) {
				defaultServerGroups.add(server.toString());
			}
			
			return defaultServerGroups;
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"error occurred while getting the server list.", e);
			throw new DeploymentException("error occurred while getting the server list.", e);
		}
	}

	@Override
	public String getSystemVariableValue(String variableName) throws DeploymentException {
		ObjectName handle = null;
		String queryName = null;
		// The AdminOperations MBean is looked up by cell for cluster deployments and by process
		// otherwise, with the raw server-groups string from the config as the key value.
		if(deploymentConfig.isClusterDeployment()){
			queryName = "*:*,type=AdminOperations,cell=" + deploymentConfig.getServerGroups();
		}
		else{
			queryName = "*:*,type=AdminOperations,process=" + deploymentConfig.getServerGroups();
		}
		handle = getFirstObjectFromSet(queryName);
		Object result = null;
		try {
			// The variable is passed in ${...} form. If the result comes back unchanged, e.g.
			// "${FOO}" returned as "${FOO}", the variable is taken to have no value and null is
			// returned.
			result = client.invoke(handle, "expandVariable", new Object[]{"${" + variableName + "}"},
							new String[]{"java.lang.String"});
		} catch (Exception ex) {
			LOGGER.E().errorLog(T,"Exception occurred expandVariable()", ex);
			throw new DeploymentException("Exception occurred calling expandVariable()", ex);
		}
		if (result.equals("${"+variableName+"}")) {
			return null;
		} else {
			return result.toString();
		}
	}

	@Override
	public boolean checkJMSService(String jmsService, DeploymentConfig dc) throws DeploymentException {
		// True as soon as one of bus, activation spec, connection factory or topic is found; the
		// lookups run in that order and stop at the first non-null result.
		return getSIBuses() != null || getJMSActivationSpecs() != null || getSIBJMSConnectionFactory() != null || getSIBJMSTopicName() != null;
	}

	@Override
	public boolean isWebAppRunningonServer(String webAppName) throws DeploymentException {
		// The answer comes from checkIfAppExists: whether an application with the suffix-stripped
		// name is installed. An authentication failure is reported separately from other errors.
		webAppName = getWebAppName(webAppName);
		try {
			getAppServerConection(getDeploymentConfig());

			if(!deploymentConfig.isRemoteDeployment()) {
				Subject subject = SubjectHelper.createBasicAuthSubject(null, deploymentConfig.getUsername(), deploymentConfig.getPassword());
				SecurityContext.getContextManager().setInvocationSubject(subject);
			}
			AppManagement appManagementProxy = getAppManagementProxy();
			return appManagementProxy.checkIfAppExists(webAppName, new Hashtable(), null);
		} catch (WSSecurityException e) {
			LOGGER.E().errorLog(T, "Cannot authenticate to WebSphere Application Server.", e);
			throw new DeploymentException("Cannot authenticate to WebSphere Application Server.", e);
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "error while checking app existance", e);
			throw new DeploymentException("Could not determine if artifact '" + webAppName
				+ "' is installed", e);
		}
	}

	@Override
	public void startSession() throws DeploymentException {
		// Returns early while the current client still answers isAlive, so repeated calls reuse
		// one connection.
		if (isConnected()) {
			LOGGER.W().warnLog(T, "Already connected to WebSphere Application Server");
			return;
		}

		Properties config = new Properties();
		config.put("host", deploymentConfig.getHostname());
		config.put("port", String.valueOf(deploymentConfig.getPort()));
		// Security properties are added only when the password is not blank; the SOAP connector is
		// always used.
		if (StringUtils.trimToNull(deploymentConfig.getPassword()) != null) {
			injectSecurityConfiguration(config);
		}
		config.put(AdminClient.CONNECTOR_TYPE, AdminClient.CONNECTOR_TYPE_SOAP);
		try {
			client = AdminClientFactory.createAdminClient(config);
			// A null client is handled like a connector failure. On success a config service proxy
			// over the new client is built for all config operations.
			if (client == null) {
				throw new DeploymentException("Unable to connect to IBM WebSphere Application Server @ " +deploymentConfig.getHostname() + ":" + deploymentConfig.getPort());
			}
			configService = new ConfigServiceProxy(client);
		} catch (ConnectorException e) {
			throw new DeploymentException("Unable to connect to IBM WebSphere Application Server @ " +deploymentConfig.getHostname() + ":" + deploymentConfig.getPort());
		} catch (InstanceNotFoundException e) {
			throw new DeploymentException("Unable to connect to IBM WebSphere Application Server @ " +deploymentConfig.getHostname() + ":" + deploymentConfig.getPort());
		}
	}
	
	@Override
	public void saveAndActivateSession() throws DeploymentException {
		
	}

	@Override
	public void close() {
		// Only drops the client reference, so isConnected turns false and the next startSession
		// reconnects.
		client = null;
	}

	@Override
	public String createMessageService(DeploymentConfig dc) throws DeploymentException {
		// Steps run in dependency order: the bus; the server as a bus member; the topic space on
		// that bus; the connection factory; the JMS topic naming the topic space; the activation
		// spec naming the topic's JNDI name. Each step throws on failure, so the later steps are
		// skipped.
		LOGGER.I().infoLog(T,"inside create message service method.");
		createBus();
		addSIBusMember(dc);
		createSIBDestination(dc);
		createSIBJMSConnectionFactory();
		createSIBJMSTopic();
		createSIBJMSActivationSpec();
		return "";
	}
	@Override
	public void deleteMessageService(DeploymentConfig dc) throws DeploymentException {
		// Each delete step logs and swallows its own failure, so all four are attempted whatever
		// happens to the earlier ones.
		LOGGER.I().infoLog(T,"inside delete message service method.");
		deleteSIBus();
		deleteSIBJMSTopic();
		deleteSIBJMSConnectionFactory();
		deleteSIBJMSActivationSpecs();
	}
	@Override
	public boolean isSharedLibraryAvailable(String sharedLibName) throws DeploymentException {
		// Searches every scope for a Library with this name; an empty result or any exception
		// gives false.
		LOGGER.I().infoLog(T,"inside check shared library method.");
		Session session = new Session();
		try {
			ObjectName[] sharedLibraries = queryConfigObjectsForObjectNames(session, "Library", sharedLibName, null);
			if (sharedLibraries.length <= 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void createSharedLibrary(List<SharedLibraryConfig> sharedLibConfig) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside create shared library method.");
		// Creates one library per library config and server group, each in its own session, at
		// cell scope for cluster deployments and server scope otherwise. A failure is logged and
		// the loop moves to the next pair, so the method can return with some libraries missing.
		for (final SharedLibraryConfig sharedLib : sharedLibConfig) {
			for (String server : getServerGroups(deploymentConfig)) {
				try {
					Session session = new Session();
					ObjectName scope = getScopeObject(session, server, true);
					// The classPath attribute is passed as a list holding the single configured
					// path.
					ArrayList classpaths = new ArrayList();
					classpaths.add(sharedLib.getSharedLibraryClassPath());
					AttributeList attributes = AttributeListBuilder.create()
					.add("name", sharedLib.getSharedLibraryName())
					.add(DESCRIPTION, "Shared library "+sharedLib.getSharedLibraryName()+" created by Kony MobileFabric")
					.add("isolatedClassLoader", sharedLib.isIsolatedClassLoaderRequired())
					.add("classPath", classpaths)
					.build();
					createAndSaveConfig(session, scope, "Library", "Library", attributes);
				} catch (Exception e) {
					LOGGER.E().errorLog(T,"failed to create shared library.", e);
				}
			}
		}
	}
	@Override
	public void deleteSharedLibrary(final SharedLibraryConfig sharedLibConfig) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside delete shared library method.");
		Session session = new Session();
		try {
			// Deletes only the first Library found with this name in any scope, then saves; no
			// match throws at [0] and is reported as a DeploymentException.
			ObjectName sharedLibrary = queryConfigObjectsForObjectNames(session, "Library", sharedLibConfig.getSharedLibraryName(), null)[0];
			deleteAndSaveConfig(session, sharedLibrary);
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"failed to delete shared library.", e);
			throw new DeploymentException("failed to delete shared library.", e);
		} 
	}
	
	@Override
	public String prepareServerGroupsString(Collection<String> serverGroups) {
		// Produces the ";"-separated form that getServerGroups(DeploymentConfig) splits again.
		return StringHelper.join(serverGroups, SEPARATOR, SEPARATOR);
	}
	
	/**
	 * Matches a Name line naming the product, followed after any line break (\R) by a Version
	 * line. Each label must be followed by two or more spaces or tabs, which the split in
	 * getServerVersion relies on.
	 */
	private static final Pattern WAS_VERSION_PATTERN = Pattern.compile("Name[ \t]{2,}.*IBM WebSphere Application Server.*\\RVersion[ \t]{2,}.*"); 
	/**
	 * Pattern that getHeapSize uses to query every JVM MBean.
	 */
	private static final String WAS_JVM_QUERY = "WebSphere:type=JVM,*";
	@Override
	public String getServerVersion() throws DeploymentException {
		
		Matcher matcher = null;
		boolean matchFound = false;
		String serverVersion = null;
		try {
			// Checks servers in query order and stops at the first whose version text matches;
			// serverVersion keeps the last text read, so a failure can report it.
			for (final Server server : listServers()) {
				matcher = WAS_VERSION_PATTERN.matcher(serverVersion = server.getServerVersion());
				if (matchFound = matcher.find()) {
					break;
				}
			}
		} catch (final PatternSyntaxException exception) {
			LOGGER.E().errorLog(T,"error occured while getting the server version", exception);
			throw new DeploymentException("error occured while getting the server version", exception);
		}

		if (matchFound) {
			// The match is split on runs of two or more spaces or tabs. For "Name  IBM WebSphere
			// Application Server\nVersion  X" the parts are "Name", "IBM WebSphere Application
			// Server\nVersion" and "X", so index 2 is the version value.
			serverVersion = matcher.group().split("[ \t]{2,}")[2];
			return serverVersion;
		} else {
			LOGGER.E().errorLog(T,"WebSphere server version not found in required pattern. Version returned by server is "+serverVersion);
			throw new DeploymentException("WebSphere server version not found in required pattern."
					+"Version returned by server is "+serverVersion);
		}
	}
	
	private Hashtable createPreferences(DeploymentConfig dc, Artifact artifact) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside createPreferences(DeploymentConfig dc), deploying web app "
			+ dc.getAppName());
		// The first preferences table, holding the locale and the default virtual host binding, is
		// only used to read the archive. After the controller validates and saves, the table is
		// replaced by the controller's saved results, and the install options are added to that.
		final String plus = "+";
		try {
			Hashtable preferences = new Hashtable();
			preferences.put("app.client.locale", Locale.getDefault());
			Properties defaultBinding = new Properties();
			defaultBinding.put("defaultbinding.virtual.host", "default_host");
			preferences.put("usedefaultbindings", defaultBinding);
			AppDeploymentController controller = AppDeploymentController.readArchive(artifact
				.getSourcePath().getAbsolutePath(), preferences);
			// Shared libraries come from the config list, or from the config map when the list is
			// null or empty.
			List<SharedLibraryConfig> sharedLibraries = deploymentConfig.getSharedLibraries();
			if (sharedLibraries == null || sharedLibraries.isEmpty()) {
				sharedLibraries = deploymentConfig.getSharedLibrariesFromConfigMap();
			}
			setTaskData(dc, controller, sharedLibraries);
			// validate returns messages for task data that is still incomplete; any message
			// aborts, with the messages in the exception text.
			String[] validationResult = controller.validate();
			if (validationResult != null && validationResult.length > 0) {
				throw new DeploymentException("Unable to complete all task data for deployment preparation. Reason: "+Arrays.toString(validationResult));
			}
			controller.saveAndClose();
			preferences = controller.getAppDeploymentSavedResults();
			preferences.put("app.client.locale", Locale.getDefault());
			preferences.put("archive.upload", Boolean.TRUE);
			preferences.put("reloadEnabled", Boolean.TRUE);
			preferences.put("preCompileJSPs", artifact.isPrecompile());
			preferences.put("jspReloadEnabled", Boolean.TRUE);
			preferences.put("classLoaderPolicy", AppConstants.APPDEPL_CLASSLOADERPOLICY_SINGLE);
			preferences.put("prcess.embedded.config", Boolean.TRUE);
			// moduleToServer maps "*" to the target groups joined with "+" by StringHelper.
			final Hashtable<String, Object> module2server = new Hashtable<String, Object>();
			module2server.put("*", StringHelper.join(getServerGroups(dc), plus, plus));
			preferences.put("moduleToServer", module2server);
			LOGGER.I().infoLog(T,"Preferences passed to deploy application " + preferences);
			return preferences;
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"Exception occurred while deploying: " + dc.getAppName(), e);
			throw new DeploymentException(e);
		}
	}

	private void setTaskData(DeploymentConfig dc, AppDeploymentController controller,
			List<SharedLibraryConfig> sharedLibraries) throws AppDeploymentException {
		final String plus = "+";
		// Visits each deployment task once, from getFirstTask until getNextTask returns null; the
		// do-while needs the first task to be non-null.
		AppDeploymentTask task = controller.getFirstTask();
		final int offsetForMessageBinding = 4;
		do {
			// Applies only when the app name contains "metrics.ear". The message-binding task gets
			// the activation spec JNDI name in row 1, column 4 (offsetForMessageBinding), naming
			// the jms/KMT spec that createSIBJMSActivationSpec builds.
			if(dc.getAppName().contains("metrics.ear") && "BindJndiForEJBMessageBinding".equalsIgnoreCase(task.getName())){
				String[][] taskData = task.getTaskData(); 
				
				if(task.getTaskData() != null){
				taskData[1][offsetForMessageBinding] = ACTIVATION_SPEC_JNDI;
				task.setTaskData(taskData);
				}	
			}
			
			// For an enabled shared-library mapping task, column 2 of every row from 1 onward gets
			// all configured library names joined with "+"; row 0 is left as it is.
			if ("MapSharedLibForMod".equalsIgnoreCase(task.getName()) && !task.isTaskDisabled()) {
				if (sharedLibraries != null && !sharedLibraries.isEmpty()) {
					String[][] taskData = task.getTaskData();
					for (int row = 1; row < taskData.length; ++row) {
						taskData[row][2] = StringHelper.join(listOfSharedLibrariesNames(sharedLibraries), plus, plus);
					}
					task.setTaskData(taskData);
				}
			}
			task = controller.getNextTask();
		} while (task != null);
	}

	private String installApplication(Artifact artifact, Hashtable preferences, DeploymentConfig dc) throws DeploymentException {
		DeploymentNotificationListener listener = null;
		try {
			AppManagement appManagementProxy = getAppManagementProxy();
			// The install call comes first, then a listener for the InstallApplication
			// notification. Its id is resolved at once with forceToWaitForResults set, so the
			// follow-up steps are decided on the listener's result.
			appManagementProxy.installApplication(artifact.getSourcePath().getAbsolutePath(),
					artifact.getAppName(), preferences, null);
			NotificationFilterSupport filterSupport = createFilterSupport();
			listener = new DeploymentNotificationListener(client, filterSupport, "Install "
					+ artifact.getAppName(), "InstallApplication");
			if(getDeployementStatus(updateStatus(listener), true).isDeployed()){
				// After a successful install, the class loader mode is optionally switched to
				// parent-last and the app is optionally started. A start failure is logged and
				// returns the id of a listener holding the start_application_failed text, which
				// getDeployementStatus maps to that state.
				if(dc.isUpdateArtifactForModeParentLast())updateArtifactConfig(artifact.getAppName(), dc);
				try{
				    if(dc.isApplicationStartRequired()) startApplication(artifact.getAppName(),preferences);
				}catch (Exception e) {
					LOGGER.E().errorLog(T, "error in creating listener for deploy", e);
					return updateStatus(DeployResponseBean.DeployStatus.start_application_failed.name());
				}
			}
			// Otherwise a fresh id for the same install listener is returned; the id used for the
			// wait above also stays in the map.
			return updateStatus(listener);
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "error in creating listener for deploy", e);
			throw new DeploymentException("Not able to install the application", e);
		}
	}

	private String updateStatus(String status) {
		// Wraps a fixed status text in a listener so that it can be reported through the same id
		// lookup as real operations.
		return updateStatus(new DeploymentNotificationListener(status));
	}

	private String redployApplication(Artifact artifact, Hashtable preferences) throws DeploymentException {
		DeploymentNotificationListener listener = null;
		try {
			AppManagement appManagementProxy = getAppManagementProxy();
			appManagementProxy.redeployApplication(artifact.getSourcePath().getAbsolutePath(),
					artifact.getAppName(), preferences, null);
			NotificationFilterSupport filterSupport = createFilterSupport();
			// The id refers to a listener for the UpdateApplication notification; the caller polls
			// its status later.
			listener = new DeploymentNotificationListener(client, filterSupport, "Update "
					+ artifact.getAppName(), "UpdateApplication");
			return updateStatus(listener);
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "error in creating listener for deploy", e);
			throw new DeploymentException("Not able to redeploy the application", e);
		}
	}
	
	private void getAppServerConection(DeploymentConfig dc) throws DeploymentException {
		// Remote deployments open, or reuse, the SOAP admin client. Local ones instead set a
		// basic-auth subject, built from the config's user and password, as the invocation subject
		// for the admin calls that follow.
		if (dc.isRemoteDeployment()) {
			try {
				startSession();
			} catch (Exception e1) {
				LOGGER.E().errorLog(T, "Not able to start the session for remote deployment", e1);
				throw new DeploymentException("Not able to start the session for remote deployment", e1);
			}
		} else {
			Subject subject = SubjectHelper.createBasicAuthSubject(null, dc.getUsername(), dc.getPassword());
			try {
				SecurityContext.getContextManager().setInvocationSubject(subject);
			} catch (WSSecurityException e1) {
				LOGGER.E().errorLog(T, "Not able to start the session for local deployment", e1);
				throw new DeploymentException("Not able to start the session for local deployment", e1);
			}
		}
	}
	
	private Collection<String> getServerGroups(DeploymentConfig dc) throws DeploymentException {
		// A non-empty string such as "a;b" gives [a, b], and split drops trailing empty parts.
		// Null or empty falls back to the groups discovered on the server.
		final String serverGroupsString = dc.getServerGroups();
		final Collection<String> serverGroups;
		if (serverGroupsString != null && !serverGroupsString.isEmpty()) {
			serverGroups = Arrays.asList(serverGroupsString.split(SEPARATOR));
		} else {
			serverGroups = getServerGroups();
		}
		return serverGroups;
	}
	
	private String updateStatus(DeploymentNotificationListener listener) {
		// Each call stores the listener under a new UUID, so one listener can be reachable by
		// several ids.
		final String deployId = RandomUtil.getUUID();
		deployStatusMap.put(deployId, listener);
		return deployId;
	}

	private static Artifact createArtifact(String fileLocation) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside create artifact method.");
		Artifact artifact = new Artifact();
		// artifact types: 1 = EAR, 2 = WAR, 3 = JAR
		if (new File(fileLocation).getName().endsWith(".ear")) {
			artifact.setType(1);
		} else if (new File(fileLocation).getName().endsWith(".war")) {
			artifact.setType(2);
		} else if (new File(fileLocation).getName().endsWith(".jar")) {
			artifact.setType(3);
		}
		// Precompile is always set and feeds the preCompileJSPs install preference. A WAR (type 2)
		// is wrapped into an EAR generated beside it, and the artifact's source path moves to that
		// EAR; other types keep their file.
		artifact.setPrecompile(true);
		artifact.setSourcePath(new File(fileLocation));
		artifact.setAppName(getAppName(artifact));
		if (artifact.getType() == 2) {
			generateEAR(artifact);
		}
		return artifact;
	}

	private static String getAppName(Artifact artifact) throws DeploymentException {
		// An EAR's name is read from its own deployment data. Any other file uses its file name up
		// to the last dot, e.g. "metrics.war" gives "metrics".
		if (artifact.getType() == 1) {
			return getAppName(new File(artifact.getSourcePath().getAbsolutePath()));
		} else {
			String filename = artifact.getSourcePath().getName();
			return filename.substring(0, filename.lastIndexOf("."));
		}
	}

	private static String getAppName(File file) throws DeploymentException {
		try {
			Hashtable<String, Object> preferences = new Hashtable<String, Object>();
			preferences.put("app.client.locale", Locale.getDefault());
			preferences.put("usedefaultbindings", new Properties());
			AppDeploymentController controller = AppDeploymentController.readArchive(file
				.getAbsolutePath(), preferences);
			// Each task's data is read and written back unchanged before saveAndClose. The saved
			// results then hold the "appname" value that is returned.
			for (AppDeploymentTask task = controller.getFirstTask(); task != null; task = controller
				.getNextTask()) {
				String[][] data = task.getTaskData();
				task.setTaskData(data);
			}
			controller.saveAndClose();
			Hashtable<String, Object> config = controller.getAppDeploymentSavedResults();
			return (String) config.get("appname");
		} catch (Exception e) {
			throw new DeploymentException("unable to get app name.", e);
		}
	}

	private static void generateEAR(Artifact artifact) throws DeploymentException {
		// The EAR is named after the app name and written in the WAR's directory, e.g.
		// /x/metrics.war becomes /x/metrics.ear at application level "1". FileOutputStream
		// overwrites any existing file of that name.
		final File modified = new File(artifact.getSourcePath().getParent(), artifact.getAppName()
			+ ".ear");
		generateEAR(artifact, modified, "1");
		artifact.setSourcePath(modified);
	}

	private static void generateEAR(Artifact artifact, File destination, String earLevel)
	throws DeploymentException {
		LOGGER.I().infoLog(T,"inside generate EAR method.");
		int length = 1024;
		byte buf[] = new byte[length];
		// Entry layout: the WAR under its own file name at the root, an empty META-INF/ directory
		// entry, then META-INF/application.xml pointing at the WAR. The WAR bytes are copied in
		// 1024-byte chunks until read returns -1.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destination));
				FileInputStream in = new FileInputStream(artifact.getSourcePath())) {
			String warName = artifact.getSourcePath().getName();
			// The module URI and context root both come from the WAR file name without its
			// extension.
			String context = warName.substring(0, warName.lastIndexOf("."));
			out.putNextEntry(new ZipEntry(artifact.getSourcePath().getName()));
			int len;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
			out.closeEntry();
			in.close();
			out.putNextEntry(new ZipEntry("META-INF/"));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("META-INF/application.xml"));
			out.write(getApplicationXML(context, earLevel).getBytes());
			out.closeEntry();
			out.close();
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"failed to generate EAR file.", e);
			throw new DeploymentException("failed to generate EAR file. ", e);
		}
	}

	private static String getApplicationXML(String warName, String earLevel) {
		StringBuilder sb = new StringBuilder();
		// For warName "metrics" and level "1", the descriptor names schema application_1.xsd with
		// version "1". It uses "metrics" as description and display name, and maps web module
		// metrics.war to context root /metrics.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
		.append("<application xmlns=\"http://java.sun.com/xml/ns/javaee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
		.append(
			"xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/application_")
			.append(earLevel).append(".xsd\" version=\"").append(earLevel).append("\">\n")
			.append("  <description>").append(warName).append("</description>\n  <display-name>")
			.append(warName).append("</display-name>\n")
			.append("  <module>\n    <web>\n      <web-uri>").append(warName)
			.append(".war</web-uri>\n      <context-root>/").append(warName)
			.append("</context-root>\n    </web>\n  </module>\n").append("</application>");
		return sb.toString();
	}

	private NotificationFilterSupport createFilterSupport() {
		// Only notifications of type websphere.admin.appmgmt pass; every deployment listener here
		// is built with this filter.
		NotificationFilterSupport filterSupport = new NotificationFilterSupport();
		filterSupport.enableType("websphere.admin.appmgmt"); //$NON-NLS-1$
		return filterSupport;
	}

	private List<Server> listServers() throws DeploymentException {
		try {
			// Queries every Server MBean known to the client and copies cell, node, name, pid,
			// vendor and version into a Server. Each value goes through String.valueOf, so a null
			// attribute becomes "null".
			ObjectName serverQuery = new ObjectName("WebSphere:*,type=Server");
			Set<ObjectName> response = client.queryNames(serverQuery, null);
			List<Server> servers = new ArrayList<Server>();
			for (ObjectName serverObjectName : response) {
				Server server = new Server();
				serverObjectName.getKeyProperty("cluster");
				server.setCellName(String.valueOf(client.getAttribute(serverObjectName, "cellName")));
				server.setNodeName(String.valueOf(client.getAttribute(serverObjectName, "nodeName")));
				server.setServerName(String.valueOf(client.getAttribute(serverObjectName, "name")));
				server.setProcessId(String.valueOf(client.getAttribute(serverObjectName, "pid")));
				server.setServerVendor(String.valueOf(client.getAttribute(serverObjectName, "serverVendor")));
				server.setServerVersion(String.valueOf(client.getAttribute(serverObjectName, "serverVersion")));
				servers.add(server);
			}
			return servers;
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"error occurred while getting the server list.", e);
			throw new DeploymentException("error occurred while getting the server list.", e);
		} 
	}
	
	private List<Cluster> listClusters() throws DeploymentException {
		try {
			// The cluster name comes from an MBean attribute, the cell from the cell key of the
			// ObjectName.
			ObjectName clusterQuery = new ObjectName("WebSphere:*,type=Cluster");
			Set<ObjectName> response = client.queryNames(clusterQuery, null);
			List<Cluster> clusters = new ArrayList<Cluster>();
			for (ObjectName clusterObjectName : response) {
				Cluster cluster = new Cluster();
				cluster.setClusterName(String.valueOf(client.getAttribute(clusterObjectName, "clusterName")));
				cluster.setCellName(clusterObjectName.getKeyProperty("cell"));
				clusters.add(cluster);
			}
			return clusters;
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"error occurred while getting the cluster list.", e);
			throw new DeploymentException("error occurred while getting the cluster list.", e);
		} 
	}
	
	private AdminClient getAdminClient() throws Exception {
		// Lets getAppManagementProxy fail with a clear message when no remote session was started.
		if (client == null) {
			throw new DeploymentException("No connection to WebSphere exists");
		}
		return client;
	}
	
	private boolean isConnected() {
		try {
			// A null client, a null isAlive answer or any exception from isAlive all count as not
			// connected.
			return client != null && client.isAlive() != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	private void injectSecurityConfiguration(Properties config) {
		// Properties is a Hashtable and rejects null values, so each store setting is added only
		// when present. Each one is written under both the com.ibm.ssl and the javax.net.ssl key.
		config.put("cacheDisabled", "false"); //$NON-NLS-1$
		config.put("securityEnabled", "true"); //$NON-NLS-1$
		config.put("username", deploymentConfig.getUsername());
		config.put("password", deploymentConfig.getPassword());
		if(deploymentConfig.getTrustStoreLocation() != null){
			config.put("com.ibm.ssl.trustStore",deploymentConfig.getTrustStoreLocation());
			config.put("javax.net.ssl.trustStore",deploymentConfig.getTrustStoreLocation());
		}
		if(deploymentConfig.getKeyStoreLocation() != null){
			config.put("com.ibm.ssl.keyStore",deploymentConfig.getKeyStoreLocation());
			config.put("javax.net.ssl.keyStore",deploymentConfig.getKeyStoreLocation());
		}
		if(deploymentConfig.getTrustStorePassword() != null){
			config.put("com.ibm.ssl.trustStorePassword",deploymentConfig.getTrustStorePassword());
			config.put("javax.net.ssl.trustStorePassword",deploymentConfig.getTrustStorePassword());
		}
		if(deploymentConfig.getKeyStorePassword() != null){
			config.put("com.ibm.ssl.keyStorePassword",deploymentConfig.getKeyStorePassword());
			config.put("javax.net.ssl.keyStorePassword",deploymentConfig.getKeyStorePassword());
		}
	}
	
	private void createJMSQueueConnectionFactory(String queueConnectionFactoryname, final String queueConnFactoryJndiName, final Set<String> servers) throws Exception {
		LOGGER.I().infoLog(T,"inside createJMSQueueConnectionFactory method.");
		// One session serves all servers. Each server's scope is the first Server config object
		// with that name, and the provider is chosen by display name within it.
		Session session = new Session();
		for (String server : servers) {
			try {
				ObjectName scope = queryConfigObjectsForObjectNames(session, "Server", server, null)[0];
				ObjectName[] jmsProviders = queryConfigObjectsForObjectNames(session, "JMSProvider", null, scope);
				int i = 0;
				for (i = 0; i < jmsProviders.length && 
				!jmsProviders[i].getKeyProperty("_Websphere_Config_Data_Display_Name").equalsIgnoreCase(WEBSPHERE_JMS_PROVIDER); i++);
				// i stops at the first match. If i equals the length, no provider matched; that
				// throws, and through the catch below ends the loop.
				if (i < jmsProviders.length) {
					ObjectName jmsProvider = jmsProviders[i];
					AttributeList jmsAttributes = AttributeListBuilder.create()
					.add("name", queueConnectionFactoryname)
					.add("jndiName", queueConnFactoryJndiName)
					.add(DESCRIPTION, "JMS Queue Connection Factory created by Kony MobileFabric")
					.add("XAEnabled", Boolean.TRUE).build();
					createAndSaveConfig(session, jmsProvider, "WASQueueConnectionFactory", "JMSConnectionFactory", jmsAttributes);
				} else {
					throw new DeploymentException("IBM Websphere builtin JMS provider is not found");
				}
			} catch (Exception e) {
				LOGGER.E().errorLog(T,"Unable to create Queue Connection factory.", e);
				throw new DeploymentException("Unable to create Queue Connection factory.", e);
			}
		}
	}

	private void deleteAndSaveConfig(Session session, ObjectName configToDelete) throws ConfigServiceException, ConnectorException {
		// A null target skips the delete but still saves, so deletions made earlier in the session
		// are committed either way.
		if (configToDelete != null) {
			configService.deleteConfigData(session, configToDelete);
		}
		configService.save(session, true);
	}
	
	private String startApplication(String appName, Hashtable preferences) throws Exception {
		// The default wait of 10 is multiplied by 60 in the overload to give the number of
		// one-second checks.
		appName = getWebAppName(appName);
		final int deploymentTimeout = 10;
		return startApplication(appName, preferences, deploymentTimeout);
	}

	private String startApplication(String appName, Hashtable preferences, int deploymentTimeout) throws Exception {
		LOGGER.I().infoLog(T,"inside start application method.");
		final int sleeptime = 1000; //milliseconds
		final int factorToSec = 60;

		getAppServerConection(deploymentConfig);
		try {
			NotificationFilterSupport filterSupport = createFilterSupport();
			AppManagement appManagementProxy = getAppManagementProxy();
			DeploymentNotificationListener distributionListener = null;

			// check for sync. to all nodes
			int checkCount = 0;
			// secsToWait is 10 * 60 = 600. The loop sleeps 1000 ms before each new query, runs at
			// most 599 rounds and ends early once checkDistributionStatus reports "true". The
			// first check sees a null listener and gives "unknown", so at least one query always
			// runs.
			int secsToWait = deploymentTimeout * factorToSec;
			while (checkDistributionStatus(distributionListener) != "true" && ++checkCount < secsToWait) {
				Thread.sleep(sleeptime);
				distributionListener = new DeploymentNotificationListener(client, filterSupport,
					null, "AppDistributionNode");
				// The status query is sent while this thread holds the listener's monitor, and
				// wait releases the monitor until the listener is notified. The listener's
				// properties then carry the AppDistributionAll value read by the next check.
				synchronized (distributionListener) {
					appManagementProxy.getDistributionStatus(appName, new Hashtable(), null);
					distributionListener.wait();
				}
			}
			// Reaching the limit means not every node reported the app as distributed, so the
			// start is refused.
			if (checkCount >= secsToWait) {
				throw new IllegalStateException(
					"Distribution of application did not succeed to all nodes.");
			}

			// startApplication returns the targets started; a null return counts as a failed
			// start.
			String targetsStarted = appManagementProxy.startApplication(appName, preferences, null);
			LOGGER.I().infoLog(T,"Application was started on the following targets: " + targetsStarted);
			if(targetsStarted == null){
				throw new IllegalStateException("Start of the application was not successful. " +
						"WAS JVM logs should contain the detailed error message.");
			}
			return "";
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"Could not start artifact '" + appName, e);
			throw new DeploymentException("Could not start artifact '" + appName,
				e);
		}
	}

	private String checkDistributionStatus(DeploymentNotificationListener listener)
	throws MalformedObjectNameException, NullPointerException, IllegalStateException {
		String distributionState = "unknown";
		if (listener != null) {
			// AppDistributionAll holds one ObjectName string per node, joined with "+", and each
			// string carries a distribution key.
			String compositeStatus = listener.getNotificationProps().getProperty(
				"AppDistributionAll");
			if (compositeStatus != null) {
				String[] serverStati = compositeStatus.split("\\+");
				int countTrue = 0;
				int countFalse = 0;
				int countUnknown = 0;
				for (String serverStatus : serverStati) {
					ObjectName objectName = new ObjectName(serverStatus);
					distributionState = objectName.getKeyProperty("distribution");
					if ("true".equals(distributionState)) {
						++countTrue;
					}
					if ("false".equals(distributionState)) {
						++countFalse;
					}
					if ("unknown".equals(distributionState)) {
						++countUnknown;
					}
				}
				// Any unknown wins, then any false, then true. For example, true+unknown gives
				// "unknown", true+false gives "false" and true+true gives "true". Entries with
				// none of these values leave every count at zero, and the method throws.
				if (countUnknown > 0) {
					distributionState = "unknown";
				} else if (countFalse > 0) {
					distributionState = "false";
				} else if (countTrue > 0) {
					distributionState = "true";
				} else {
					throw new IllegalStateException("Reported distribution status is invalid.");
				}
			}
		}
		return distributionState;
	}
	
	private String stopApplication(String appName) throws Exception {
		LOGGER.I().infoLog(T,"inside stop application method.");
		// Connects and normalises the name before stopping. The result is the empty string on
		// success, and any failure is thrown as a DeploymentException.
		getAppServerConection(deploymentConfig);
		appName = getWebAppName(appName);
		try {
			getAppManagementProxy().stopApplication(appName, new Hashtable(), null);
			return "";
		} catch (Exception e) {
			LOGGER.E().errorLog(T,"Could not stop artifact '" + appName, e);
			throw new DeploymentException("Could not stop artifact '" + appName,
				e);
		}
	}

	private AppManagement getAppManagementProxy() throws Exception {
		if(deploymentConfig.isRemoteDeployment()){
			// Remote: a JMX proxy over the SOAP client, which must exist. Local unmanaged process:
			// a server-side proxy. Otherwise the deployment manager's admin client replaces the
			// client field, so later MBean queries and listeners in this instance go to the
			// deployment manager.
			return AppManagementProxy.getJMXProxyForClient(getAdminClient());
		} else{
			AdminService adminService = AdminServiceFactory.getAdminService();
			if ("UnManagedProcess".equalsIgnoreCase(
					adminService.getProcessType())) {
				return AppManagementProxy.getJMXProxyForServer();
		    }
			client = adminService.getDeploymentManagerAdminClient();
			return AppManagementProxy.getJMXProxyForClient(client);
		}
	}
	
	private List<String> listOfSharedLibrariesNames(List<SharedLibraryConfig> sharedLibraries) {
		List<String> sharedLibNames = new ArrayList<String>();
		for (SharedLibraryConfig sharedLib : sharedLibraries) {
			sharedLibNames.add(sharedLib.getSharedLibraryName());
		}
		return sharedLibNames;
	}
	
	private ObjectName getScopeObject(Session session, String targetScope, boolean isCellScope) throws ConfigServiceException, ConnectorException {
		ObjectName scope = null;
		// Cluster deployments scope to a Cell (when isCellScope is set) or to a ServerCluster
		// named targetScope; otherwise to a Server. The first config object found is returned, and
		// an empty result throws at [0].
		if (deploymentConfig.isClusterDeployment()) {
			final String configType = isCellScope? "Cell":"ServerCluster";
			scope = ConfigServiceHelper.createObjectName(null, configType, targetScope);
		} else {
			scope = ConfigServiceHelper.createObjectName(null, "Server", targetScope);
		}
		return configService.queryConfigObjects(session, null, scope, null)[0];
	}
	
	private ObjectName[] queryConfigObjectsForObjectNames(Session session, String configName, String elementToQuery, ObjectName scopeForQuery) throws ConfigServiceException, ConnectorException {
		// Builds a pattern from configName and elementToQuery and searches under scopeForQuery.
		// Callers pass a null name to scan every entry of a type, as for JAASAuthData.
		ObjectName objectName = ConfigServiceHelper.createObjectName(null, configName, elementToQuery);
		return configService.queryConfigObjects(session, scopeForQuery, objectName, null);
	}
	
	private String getWebAppName(String webAppName) throws DeploymentException {
		if (StringUtils.isEmpty(webAppName)) {
			throw new DeploymentException("Web application name is null");
		}
		// Removes one .war or .ear suffix: "app.war" and "app.ear" give "app", while "app.jar"
		// stays as it is. A null or empty name throws.
		if (webAppName.endsWith(".war")) {
			webAppName = webAppName.substring(0, webAppName.lastIndexOf(".war"));
		} else if (webAppName.endsWith(".ear")) {
			webAppName = webAppName.substring(0, webAppName.lastIndexOf(".ear"));
		}
		return webAppName;
	}
	
	private String prepareString(String prefix, String sufix, String customSeparator) {
		// Without a separator the parts are joined by "For" ("DS" and "g" give "DSForg"). With
		// one, it goes between them ("DS", "g", "AuthenticationFor" give "DSAuthenticationForg").
		// Create, query and delete methods all build names this way so that they match.
		return customSeparator!=null? String.format("%s%s%s", prefix, customSeparator, sufix) : String.format("%sFor%s", prefix, sufix);
	}
	
	private ObjectName getFirstObjectFromSet(String queryName) throws DeploymentException {
		ObjectName queryObject;
		ObjectName handle = null;
		try {
			queryObject = new ObjectName(queryName);
			// Set order is unspecified, so any member may come back when several MBeans match;
			// null comes back when none match, and callers pass the result to invoke as it is.
			Set<?> s = client.queryNames(queryObject, null);
			Iterator<?> iter = s.iterator();
			if (iter.hasNext()) {
				handle = (ObjectName) iter.next();
			}
		} catch (MalformedObjectNameException mone) {
			LOGGER.E().errorLog(T,"Unable to get reload config helper", mone);
			throw new DeploymentException("Unable to get reload config helper", mone);
		} catch (ConnectorException ce){
			LOGGER.E().errorLog(T,CANNOT_CONNECT_ERROR, ce);
			throw new DeploymentException(CANNOT_CONNECT_ERROR, ce);
		}
		return handle;
	}

	private void createAndSaveConfig(Session session, ObjectName scope, String configName, String targetConfig, AttributeList attributeList)	throws ConfigServiceException, ConnectorException {
		// Saving the session commits this object together with everything created earlier in the
		// same session.
		configService.createConfigData(session, scope, configName, targetConfig, attributeList);
		configService.save(session, true);
	}
	
	private void createCustomProperties(Map<String, Object> customProperties, Session session, ObjectName resourcePropertySet) throws ConfigServiceException, ConnectorException {
		// Only values whose class is exactly Boolean or Integer become resource properties, typed
		// to match; values of any other type are skipped.
		Iterator<Map.Entry<String, Object>> iterator = customProperties.entrySet().iterator();
		
		while(iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			if(entry.getValue().getClass() == Boolean.class){
				AttributeList property = AttributeListBuilder.create().add("name", entry.getKey().toString()).add("type", "java.lang.Boolean").add("value", entry.getValue().toString()).build();
				configService.addElement(session, resourcePropertySet, "resourceProperties", property, -1);
			}
			if(entry.getValue().getClass() == Integer.class){
				AttributeList property = AttributeListBuilder.create().add("name", entry.getKey().toString()).add("type", "java.lang.Integer").add("value", entry.getValue().toString()).build();
				configService.addElement(session, resourcePropertySet, "resourceProperties", property, -1);
			}
		}
	}
	
	private void executeCommand(LinkedHashMap<String, Object> params) throws DeploymentException, com.ibm.websphere.management.exception.AdminException {
		
		// Parameters are applied to the shared cmd in insertion order, then the command runs. An
		// unsuccessful result is rethrown as an AdminException wrapping its exception.
		// configureSession must have prepared cmd first, and parameters set on cmd directly are
		// kept alongside these.
		Set<String> keys = params.keySet();
		Iterator<String> i = keys.iterator();
		while(i.hasNext()) {
			String key = i.next();
			Object value = params.get(key);
			cmd.setParameter(key, value);
		}
		cmd.execute();
		CommandResult result = cmd.getCommandResult();
		if(!result.isSuccessful())	{
			throw new com.ibm.websphere.management.exception.AdminException(result.getException()); 
		}
	}
	
	private void createBus() throws DeploymentException {
		try {
			LOGGER.I().infoLog(T,"inside createBus");
			final String description = "Service integration bus serverBus";
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			// The command is prepared before its parameters are added. After it succeeds, the
			// session is saved to commit the new bus, which is created without bus security.
			Session session = configureSession("createSIBus");
			params.put("bus", BUS_NAME);
			params.put(DESCRIPTION, description);
			params.put("busSecurity", false);
			executeCommand(params);
			configService.save(session, true);
			LOGGER.I().infoLog(T, "Successfully created BUS");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to create BUS", e);
			throw new DeploymentException("Error while creating BUS.", e);
		}
	}
	
	private Session configureSession(String command) throws CommandMgrInitException, InstanceNotFoundException, ConnectorException, CommandNotFoundException, CommandException {
		// Each call starts a new session, rebuilds configService over the current client and
		// replaces cmd with the named command bound to that session; a caller must finish one
		// command before preparing the next.
		Session session = new Session();
		CommandMgr commandMgr = CommandMgr.getCommandMgr(client);
		configService = new ConfigServiceProxy(client);
		cmd = commandMgr.createCommand(command);
		cmd.setConfigSession(session);
		return session;
	}
	
	private void addSIBusMember(final DeploymentConfig dc) throws DeploymentException {
		try {
			LOGGER.I().infoLog(T,"inside addSIBusMember");
			final String server = dc.getJmsServerName();
			final Session session = configureSession("addSIBusMember");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			// The bus name is set on cmd directly, while node and server go through params;
			// executeCommand keeps both. The node is added only when getNodeName can parse one.
			cmd.setParameter("bus", BUS_NAME);
			if (getNodeName() != null) {
				params.put("node", getNodeName());
			}
			params.put("server", server);
			executeCommand(params);
			configService.save(session, true);
			LOGGER.I().infoLog(T, "Successfully created BUS member");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to create BUS member", e);
			throw new DeploymentException("Error while creating BUS.", e);
		}
	}
	
	private void createSIBDestination(final DeploymentConfig dc) throws DeploymentException {
		try {
			LOGGER.I().infoLog(T,"inside createSIBusDestination");
			final String server = dc.getJmsServerName();
			final Session session = configureSession("createSIBDestination");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("bus", BUS_NAME);
			// A TopicSpace destination named DESTINATION_NAME, which createSIBJMSTopic later names
			// as its topic space.
			params.put("type", "TopicSpace");
			params.put("name", DESTINATION_NAME);
			if (getNodeName() != null) {
				params.put("node", getNodeName());
			}
			params.put("server", server);
			executeCommand(params);
			configService.save(session, true);
			LOGGER.I().infoLog(T, "Successfully created BUS destination");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to create BUS destination", e);
			throw new DeploymentException("Error while creating BUS destination.", e);
		}
	}
	
	private void createSIBJMSTopic()  throws DeploymentException {
		try {
			LOGGER.I().infoLog(T,"inside create SIBJMSTopic");
			final Session session = configureSession("createSIBJMSTopic");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			if (getNodeName() != null) {
				// When a node is found, the command targets that node's config object, the first
				// match for "Node=<name>"; otherwise it runs without a target object.
				ObjectName targetObject = configService.resolve(session, "Node=" + getNodeName())[0];
				cmd.setTargetObject(targetObject);
			}
			params.put("name", DESTINATION_NAME);
			params.put("jndiName", DESTINATION_JNDI);
			params.put("busName", BUS_NAME);
			params.put("topicSpace", DESTINATION_NAME);
			executeCommand(params);
			configService.save(session, true);
			LOGGER.I().infoLog(T, "Successfully created JMS Topic");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to create JMS Topic", e);
			throw new DeploymentException("Error while creating JMS Topic.", e);
		}
	}
	
	private void createSIBJMSConnectionFactory() throws DeploymentException {
		try {
			final Session session = configureSession("createSIBJMSConnectionFactory");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			if (getNodeName() != null) {
				ObjectName targetObject = configService.resolve(session, "Node=" + getNodeName())[0];
				cmd.setTargetObject(targetObject);
			}
			params.put("name", CONN_FACTORY_NAME);
			params.put("jndiName", CONN_FACTORY_JNDI);
			params.put("busName", BUS_NAME);
			// The type is set on cmd directly as "topic", the same filter that
			// getSIBJMSConnectionFactory lists by.
			cmd.setParameter("type", "topic");
			executeCommand(params);
			configService.save(session, true);
			LOGGER.I().infoLog(T, "Successfully created JMS connection factory");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to create JMS connection factory", e);
			throw new DeploymentException("Error while creating JMS connection factory.", e);
		}
	}
	
	private void createSIBJMSActivationSpec() throws DeploymentException {
		try {
			LOGGER.I().infoLog(T,"inside createSIBJMSActivationSpec");
			final Session session = configureSession("createSIBJMSActivationSpec");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			if (getNodeName() != null) {
				ObjectName targetObject = configService.resolve(session, "Node=" + getNodeName())[0];
				cmd.setTargetObject(targetObject);
			}
			params.put("name", ACTIVATION_SPEC_NAME);
			params.put("jndiName", ACTIVATION_SPEC_JNDI);
			params.put("destinationJndiName", DESTINATION_JNDI);
			// The spec points at the topic through its JNDI name on the shared bus.
			params.put("destinationType", "Topic");
			params.put("busName", BUS_NAME);
			executeCommand(params);
			configService.save(session, true);
			LOGGER.I().infoLog(T, "Successfully created JMS activation specifications");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to create JMS activation specifications", e);
			throw new DeploymentException("Error while creating JMS activation specifications.", e);
		}
	}
	
	private String getNodeName() {
		String node = null;
		try{
			// Splits the first discovered group's text on commas and takes the text after "=" in
			// the last part containing "node"; e.g. "cell=c1,node=n1,server=s1" gives "n1". The
			// config's own groups are not used. A failure to list groups is logged and gives null.
			List<String> serverGroups = getServerGroups();
			String[] group = serverGroups.get(0).split(",");
			
			for (int i = 0; i < group.length; i++) {
				if (group[i].contains("node")) {
					node = group[i].substring(group[i].indexOf("=") + 1);
				}
			}
		} catch(DeploymentException e) {
			LOGGER.E().errorLog(T, "Could not retrieve Node Name", e);
		}
		return node;
	}
	
	private void deleteSIBus() {
		try {
			final Session session = configureSession("deleteSIBus");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			// The bus name is set on cmd directly and params stays empty; failures are only
			// logged.
			cmd.setParameter("bus", BUS_NAME);
			executeCommand(params);
			configService.save(session, true);
			LOGGER.I().infoLog(T, "Successfully delete BUS");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to delete BUS", e);
		}
	}
	
	private ObjectName getSIBJMSTopicName() 
	{
		try {
			final Session session = configureSession("listSIBJMSTopics");
			if (getNodeName() != null) {
				ObjectName targetObject = configService.resolve(session, "Node=" + getNodeName())[0];
				cmd.setTargetObject(targetObject);
			}
			// Lists JMS topics, on the node when one is known. The name compared with
			// DESTINATION_NAME is the text between the first "=" and the first "," of each entry's
			// string form; e.g. "x:name=<DESTINATION_NAME>,id=1" matches. No match, a non-array
			// result, a failed command or an exception all give null.
			cmd.execute();
	        CommandResult result = cmd.getCommandResult();
	        if (result.isSuccessful())
	        { 
	        	Object topicNames;
		        topicNames = result.getResult();
		        if(topicNames instanceof Object[]){
		        	Object[] topicnames = (Object[])topicNames;
		        	for (Object topicName : topicnames) {
		        		String topicname = topicName.toString();
		        		String name = topicname.substring(topicname.indexOf("=") + 1, topicname.indexOf(","));
						if (DESTINATION_NAME.equals(name)) {
							return (ObjectName) topicName;
						}
					}
		        	if (!result.isSuccessful()) {
		        		throw new com.ibm.websphere.management.exception.AdminException(result.getException()); 
		        	}
		        	configService.save(session, true);
		        }
		        return null;
	        }
	        LOGGER.E().errorLog(T, "{}", result.getException());
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to delete JMS Topic", e);
		}
		return null;
	}
	
	private ObjectName getSIBuses(){
		try{
			Session session = new Session();
			CommandMgr commandMgr = CommandMgr.getCommandMgr(client);
			// Prepares listSIBuses inline, as configureSession does, then matches entries against
			// BUS_NAME with the same "=" to "," parsing.
			configService = new ConfigServiceProxy(client);
			cmd = commandMgr.createCommand("listSIBuses");
			cmd.setConfigSession(session);
			if (getNodeName() != null) {
				ObjectName targetObject = configService.resolve(session, "Node=" + getNodeName())[0];
				cmd.setTargetObject(targetObject);
			}
			cmd.execute();
			CommandResult result = cmd.getCommandResult();
			if (result.isSuccessful())
	        { 
				Object busNames;
		        busNames = result.getResult();
		        if(busNames instanceof Object[]){
		        	Object[] busnameslist = (Object[])busNames;
		        	for (Object busName : busnameslist) {
		        		String busname = busName.toString();
		        		String name = busname.substring(busname.indexOf("=") + 1, busname.indexOf(","));
		        		if (BUS_NAME.equals(name)) {
		        			
		        			return (ObjectName) busName;
						}
					}
		        	if (!result.isSuccessful()) {
		        		throw new com.ibm.websphere.management.exception.AdminException(result.getException()); 
		        	}
		        	configService.save(session, true);
		        }
		        return null;
	        }
	        LOGGER.E().errorLog(T, "{}", result.getException());
		}catch(Exception e){
			LOGGER.E().errorLog(T,"Failed to retrieve SIBus");
		}
		return null;
	}
	
	private void deleteSIBJMSTopic() 
	{
		try {
			// The lookup must come before configureSession, because it prepares its own list
			// command in the shared cmd and would replace the delete command. A null lookup result
			// is passed on as the target, and failures are only logged.
			ObjectName targetObject = getSIBJMSTopicName();
			final Session session = configureSession("deleteSIBJMSTopic");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			cmd.setTargetObject(targetObject);
			executeCommand(params);
			configService.save(session, true);
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to delete JMS Topic", e);
		}
	}

	private void deleteSIBJMSActivationSpecs() 
	{
		try {
			// Looks up the spec before preparing the delete command, for the same shared-cmd
			// reason as deleteSIBJMSTopic.
			ObjectName targetObject = getJMSActivationSpecs();
			final Session session = configureSession("deleteSIBJMSActivationSpec");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			cmd.setTargetObject(targetObject);
			executeCommand(params);
			configService.save(session, true);
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to delete Activation Specification", e);
		}
	}
	
	private ObjectName getJMSActivationSpecs() 
	{
		try {
			final Session session = configureSession("listSIBJMSActivationSpecs");
			if (getNodeName() != null) {
				ObjectName targetObject = configService.resolve(session, "Node=" + getNodeName())[0];
				cmd.setTargetObject(targetObject);
			}
			cmd.execute();
	        CommandResult result = cmd.getCommandResult();
	        if (result.isSuccessful())
	        { 
		        Object jmsactivations;
		        jmsactivations = result.getResult();
		        if(jmsactivations instanceof Object[]){
		        	Object[] jmsactivationList = (Object[])jmsactivations;
		        	for (Object jmsactivation : jmsactivationList) {
		        		String jmsact = jmsactivation.toString();
		        		// Parses the name between the first "=" and the first "," and compares it
		        		// with ACTIVATION_SPEC_NAME.
		        		String name = jmsact.substring(jmsact.indexOf("=") + 1, jmsact.indexOf(","));
		        		if (ACTIVATION_SPEC_NAME.equals(name)) {
							return (ObjectName) jmsactivation;
						}
					}
		        	if (!result.isSuccessful()) {
		        		throw new com.ibm.websphere.management.exception.AdminException(result.getException()); 
		        	}
		        	configService.save(session, true);
		        }
		        return null;
	        }
	        LOGGER.E().errorLog(T, "{}", result.getException());
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to retrieve JMS Topic", e);
		}
		return null;
	}
	
	private ObjectName getSIBJMSConnectionFactory() 
	{
		try {
			final Session session = configureSession("listSIBJMSConnectionFactories");
			if (getNodeName() != null) {
				ObjectName targetObject = configService.resolve(session, "Node=" + getNodeName())[0];
				cmd.setTargetObject(targetObject);
			}
			// Restricts the listing to topic connection factories, the type that
			// createSIBJMSConnectionFactory sets.
			cmd.setParameter("type", "topic");
			cmd.execute();
	        CommandResult result = cmd.getCommandResult();
	        if (result.isSuccessful())
	        { 
		        Object jmsConnectionFactoryName;
		        jmsConnectionFactoryName = result.getResult();
		        if(jmsConnectionFactoryName instanceof Object[]){
		        	Object[] connfactory = (Object[])jmsConnectionFactoryName;
		        	for (Object conn : connfactory) {
		        		String topicname = conn.toString();
		        		String name = topicname.substring(topicname.indexOf("=") + 1, topicname.indexOf(","));
		        		if (CONN_FACTORY_NAME.equals(name)) {
							return (ObjectName) conn;
						}
					}
		        	if (!result.isSuccessful()) {
		        		throw new com.ibm.websphere.management.exception.AdminException(result.getException()); 
		        	}
		        	configService.save(session, true);
		        }
		        return null;
	        }
	        LOGGER.E().errorLog(T, "{}", result.getException());
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to retrieve JMS Topic", e);
		}
		return null;
	}

	private void deleteSIBJMSConnectionFactory() 
	{
		try {
			// Looks up the factory before preparing the delete command, because the lookup reuses
			// the shared cmd.
			ObjectName targetObject = getSIBJMSConnectionFactory();
			final Session session = configureSession("deleteSIBJMSConnectionFactory");
			LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
			cmd.setTargetObject(targetObject);
			executeCommand(params);
			configService.save(session, true);
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Failed to retrieve JMS Connection Factory", e);
		}
	}
	
	private boolean checkJDBCProvider(String name) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside checkJDBCProvider method.");
		boolean isJdbcProviderAvailable = false;
		// True if any group has a provider named by prepareString; unlike checkDatasource, a query
		// failure throws.
		for (String server : getServerGroups(deploymentConfig)) {
			Session session = new Session();
			try {
				ObjectName[] jdbcProviders = queryConfigObjectsForObjectNames(session, "JDBCProvider", prepareString(name, server, null), null);
				if (jdbcProviders.length > 0) {
					isJdbcProviderAvailable = true;
				}
			} catch (Exception e) {
				LOGGER.E().errorLog(T,"Not able to check JDBC provider.", e);
				throw new DeploymentException("Not able to check JDBC provider.", e);
			}
		}
		return isJdbcProviderAvailable;
	}
	
	private boolean checkJAASAuthData(String jaasAuthDataName) throws DeploymentException {
		LOGGER.I().infoLog(T,"inside check JAAS method.");
		boolean isAuthDataPresent = false;
		for (String server : getServerGroups(deploymentConfig)) {
			Session session = new Session();
			try {
				ObjectName[] authData = queryConfigObjectsForObjectNames(session, "JAASAuthData", null, null);
				ObjectName currentAuthData = null;
				String currentAlias = null;
				// Each alias is compared with the group-qualified alias. A query failure in a
				// group resets the result to false, and a later group can set it back to true;
				// e.g. group a found and group b failing give false.
				for (int i = 0; i < authData.length; i++) {
					currentAuthData = authData[i];
					currentAlias = (String)configService.getAttribute(session, currentAuthData, "alias");
					if (currentAlias != null && currentAlias.equals(prepareString(jaasAuthDataName, server, AUTHENTICATION_FOR))) {
						isAuthDataPresent = true;
					}
				}
			} catch (Exception e) {
				LOGGER.E().errorLog(T,"unable to check JAAS.", e);
				isAuthDataPresent = false;
			}
		}
		return isAuthDataPresent;
	}
	
	private void updateArtifactConfig(String appName, final DeploymentConfig dc) throws DeploymentException{
		Session session = new Session();
		try {
			// Resolves web module deployments by containment path under the app's deployment. Only
			// the first one found has its classloader attribute list set to mode PARENT_LAST
			// before the session is saved.
			ObjectName[] classLoadersId = configService.resolve(session,
					"Deployment="+appName+":ApplicationDeployment:WebModuleDeployment:");
			AttributeList attrList = new AttributeList();
			AttributeList clList = (AttributeList)
			configService.getAttribute(session, classLoadersId[0], "classloader");
			ConfigServiceHelper.setAttributeValue(clList, "mode", "PARENT_LAST");
			attrList.add(new Attribute("classloader", clList));
			configService.setAttributes(session, classLoadersId[0], attrList);
			configService.save(session, true);
		} catch (Exception ex) {
			LOGGER.E().errorLog(T, "Failed to update Artifact Configuration", ex);
			throw new DeploymentException("Failed to update Artifact Configuration", ex);
		} finally {
			try {
				// discard runs whether or not the save succeeded; its own failures are only
				// logged, so the outcome above stands.
				configService.discard(session);
			} catch (ConfigServiceException csEx) {
				LOGGER.E().errorLog(T, "Not able to discard classloader config for "+appName+" session", csEx);
			} catch (ConnectorException cnEx) {
				LOGGER.E().errorLog(T, "Unable to connect to IBM WebSphere Application Server @ " +dc.getHostname() + ":" + dc.getPort(), cnEx);
			}
		}
	}
	
	@Override
	public Map<String, String> getHeapSize() throws DeploymentException {
		Map<String, String> map = new HashMap<String, String>();
		try {
			ObjectName jvmQuery = new ObjectName(WAS_JVM_QUERY);
			Set<ObjectName> response = client.queryNames(jvmQuery, null);
			// Only the keys heapSize and maxMemory are used. With several JVM MBeans, each
			// overwrites the previous values and the last in set order remains; with none, the map
			// stays empty.
			for (ObjectName serverObjectName : response) { 
				map.put("heapSize", client.getAttribute(serverObjectName, "heapSize").toString());
				map.put("maxMemory", client.getAttribute(serverObjectName, "maxMemory").toString());
			}
			return map;
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Unable to get heap size.", e);
			throw new DeploymentException("Unable to get minimum and maximum heap sizes");
		}
	}
}
