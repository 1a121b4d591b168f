package com.wellato.admin.deployment.jboss;

import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean;
import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.as.controller.client.helpers.standalone.DeploymentAction;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlan;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentActionResult;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentManager;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentPlanResult;
import org.jboss.as.controller.client.helpers.standalone.ServerUpdateActionResult;
import org.jboss.dmr.ModelNode;

/**
 * KonyJbossStandaloneDeployer provides various methods to perform Deployment Operations on a JBoss Standalone Server.
 *
 */
public class KonyJbossStandaloneDeployer extends KonyJbossAbstractDeployer {
	/**
	 * This is set once in the constructor and cleared by close(). Every server call in this class
	 * goes through it.
	 */
	private ModelControllerClient domainClient;
	private static final Logger LOGGER = Logger.getLogger(KonyJbossStandaloneDeployer.class);

	/**
	 * The client is used as given, and close() closes it.
	 */
	public KonyJbossStandaloneDeployer(ModelControllerClient client) {
		this.domainClient = client;
	}

	/**
	 * createPlan Method creates the JBOSS specific Deployment Plan to be executed
	 * on JBOSS Server for certain Deployment Configurations.
	 *
	 * @param builder DeploymentPlanBuilder instance for building the Plan
	 * @param dc DeploymentConfig which contains information about the application and its deployment.
	 * @return a DeploymentPlan that needs to be executed on the JBoss server.
	 * @throws IOException If any exceptions occur while creating/adding/deleting the Plan, 
	 *                    or in accessing the Server. 
	 * @throws DeploymentException 
	 */
	private DeploymentPlan createPlan(DeploymentPlanBuilder builder, DeploymentConfig dc) throws IOException, DeploymentException {
		DeploymentPlanBuilder tempBuilder = builder;
		// getAppName holds a path to the archive. Only its last segment becomes the deployment
		// name, so "/tmp/app.war" gives "app.war", and the file itself is the uploaded content.
		File webAppContent = new File(StringUtils.defaultString(dc.getAppName()));
		String webAppName = webAppContent.getName();
		WebApplication webApp = new WebApplication(webAppName);
		// This is read once per plan. The FORCE_ and UNDEPLOY_ cases decide against this snapshot
		// of the server's deployments.
		List<WebApplication> existingDeployments = getDeployments(domainClient, false);
		
		switch (dc.getDeploymentType()) {
		case ADD:
			tempBuilder = builder.add(webAppName, webAppContent);
			break;
		case FORCE_ADD:
			// Replace needs the name to exist already and add needs it to be absent, so checking
			// first lets FORCE_ADD work in both situations.
			if (existingDeployments.contains(new WebApplication(webAppName))) {
				tempBuilder = builder.replace(webAppName, webAppContent);
			} else {
				tempBuilder = builder.add(webAppName, webAppContent);
			}
			break;
		case DEPLOY:
			tempBuilder = builder.add(webAppName, webAppContent).andDeploy();
			break;
		case REDEPLOY:
			// replace swaps the content of an existing deployment of this name, and redeploy then
			// restarts it.
			tempBuilder = builder.replace(webAppName, webAppContent).redeploy(webAppName);
			break;
		case UNDEPLOY:
			tempBuilder = builder.undeploy(webAppName).andRemoveUndeployed();
			break;
		case FORCE_DEPLOY:
			if (existingDeployments.contains(webApp)) {
				tempBuilder = builder.replace(webAppName, webAppContent).deploy(webAppName);
			} else {
				tempBuilder = builder.add(webAppName, webAppContent).andDeploy();
			}
			break;
		case UNDEPLOY_IGNORE_MISSING:
			// Only the named deployment is undeployed and removed. When it is missing the plan
			// stays empty and is skipped by the caller
			if (existingDeployments.contains(webApp)) {
				tempBuilder = builder.undeploy(webAppName).andRemoveUndeployed();
			}
			break;
		case UNDEPLOY_ALL:
			// This case does not check for an empty list. An empty list leaves the plan empty, and
			// the caller returns null.
			tempBuilder = undeployAndRemove(builder, existingDeployments);
			break;
		case RELOAD:
			// RELOAD redeploys the content already on the server, and the file named by getAppName
			// is not uploaded.
			tempBuilder = builder.redeploy(webAppName);
			break;
		}
		
		return tempBuilder.build();
	}

	/**
	 * Adds undeploy and remove steps for every given deployment to the builder.
	 *
	 * @param builder DeploymentPlanBuilder to extend
	 * @param deploymentNames deployments to undeploy and remove
	 * @return the extended DeploymentPlanBuilder
	 */
	private DeploymentPlanBuilder undeployAndRemove(DeploymentPlanBuilder builder,
			List<WebApplication> deploymentNames) {
		DeploymentPlanBuilder planBuilder = builder;
		// Each deployment gets its own undeploy step followed by a remove step, so the plan holds
		// two actions per deployment.
		for (WebApplication deployment : deploymentNames) {
			planBuilder = planBuilder.undeploy(deployment.getName()).andRemoveUndeployed();
		}
		return planBuilder;
	}

	/**
	 * getDeployementStatus Method returns the DeployResponseBean which indicates the
	 * deployment status of the Plan.
	 *
	 * @param uuId Based on the uuid given, DeploymentStatus is returned for that particular UUID.
	 * @param forceToWaitForResults indicates whether to wait for results or not.
	 * @return DeployResponseBean which indicates the Deployment status.
	 * @throws DeploymentException 
	 */
	@Override
	public DeployResponseBean getDeployementStatus(String uuId, boolean forceToWaitForResults)
			throws DeploymentException {
		// Unknown ids, including plans that were never stored because they were empty, yield null
		// rather than a status.
		JbossDeploymentBean deploymentBean = getDeployStatusMap().get(uuId);
		if (deploymentBean == null) {
			return null;
		}

		DeploymentPlan plan = deploymentBean.getDeploymentPlan();

		ServerDeploymentPlanResult deployResult;
		try {
			if (forceToWaitForResults)
				deployResult = deploymentBean.getFuture().get();
			else {
				// Callers that do not force waiting block for at most five seconds. The entry
				// stays in the status map, so a later call can poll the same future again.
				int timeout = 5;
				deployResult = deploymentBean.getFuture().get(timeout, TimeUnit.SECONDS);
			}
		} catch (TimeoutException e) {
			// Still running after the wait is reported as pending, not as a failure.
			return new DeployResponseBean(DeployStatus.pending_deploy);
		} catch (Exception e) {
			// Any other failure of the future, including interruption, execution failure or
			// cancellation, becomes deploy_failed with the full stack trace as its message.
			DeployResponseBean deployResponseBean = new DeployResponseBean(DeployStatus.deploy_failed);
			deployResponseBean.setMessage(ExceptionUtils.getStackTrace(e));
			return deployResponseBean;
		}

		// The result of the last action in the plan determines the returned status
		DeployResponseBean deployResponseBean = null;
		for (DeploymentAction dAction : plan.getDeploymentActions()) {
			// Results are looked up by the ids of the stored plan's actions, so the plan kept in
			// the bean must be the same plan that was executed.
			ServerDeploymentActionResult actionResult = deployResult.getDeploymentActionResult(dAction.getId());
			ServerUpdateActionResult.Result result = actionResult.getResult();

			switch (result) {
			case EXECUTED:
				deployResponseBean = new DeployResponseBean(DeployStatus.deployed);
				break;
			default:
				deployResponseBean = new DeployResponseBean(DeployStatus.deploy_failed);
				deployResponseBean.setMessage(ExceptionUtils.getStackTrace(actionResult.getDeploymentException()));
				break;
			}
		}

		return deployResponseBean;
	}

	/**
	 * getServerApplications returns the List of DeployedApplications present in the
	 * JBOSS Server.
	 *
	 * @return List<WebApplication> which are all present on JBoss Standalone server.
	 */
	@Override
	public List<WebApplication> getServerApplications() {
		return getDeployments(domainClient, false);
	}

	/**
	 * Method not supported for JBOSS! Will always Return null irrespective of its
	 * input parameters.
	 *
	 * @return null.
	 */
	@Override
	public List<String> getServerGroups() throws DeploymentException {
		return null;
	}

	/**
	 * performDeployAction performs the Deployment actions on the Server.
	 *
	 * @param dc DeploymentConfig which is used for creating the Deployment plan.
	 * @return String UUID which corresponds to the Deployment.
	 */
	@Override
	protected String performDeployAction(DeploymentConfig dc) throws DeploymentException {
		try {
			ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(domainClient);
			DeploymentPlanBuilder builder = manager.newDeploymentPlan();
			DeploymentPlan plan = createPlan(builder, dc);
			// A plan with no actions, such as UNDEPLOY_IGNORE_MISSING for a missing application or
			// UNDEPLOY_ALL with nothing deployed, is never executed. It yields null instead of an
			// id and stores no status entry, so callers must accept a null id.
			if ((plan == null) || (plan.getDeploymentActions().size() <= 0)) {
				return null;
			}
			// execute returns at once with a Future. The plan's id becomes the key later given to
			// getDeployementStatus, and the bean keeps the plan so that each action's result can
			// be looked up by id.
			Future<ServerDeploymentPlanResult> future = manager.execute(plan);
			String id = plan.getId().toString();
			getDeployStatusMap().put(id, new JbossDeploymentBean(future, plan, dc.getDeploymentType()));
			return id;
		} catch (IOException e) {
			throw new DeploymentException("Error while executing " + dc.getDeploymentType(), e);
		}
	}

	/**
	 * Method closes all the connections between the JBOSS Server
	 * DomainClient and the Deployer.
	 *
	 * @return nothing
	 */
	@Override
	public void close() throws DeploymentException {
		if (domainClient != null) {
			try {
				domainClient.close();
				// Clearing the field makes a second close a no-op. After close, the methods here
				// that call the client would throw NullPointerException.
				domainClient = null;
			} catch (IOException e) {
				throw new DeploymentException("failed to close connection", e);
			}
		}
	}

	/**
	 * This method creates DataSource on JBOSS Server.
	 *
	 * @param dc DataSourceConfig which contains DataSource related
	 * properties which will be used in creating a DataSource on
	 * JBOSS Server.
	 * @return String which represents the DataSource creation status.
	 */
	@Override
	public String createDatasource(DataSourceConfig dc) throws DeploymentException {
		try {
			ModelNode op = new ModelNode();
			// This is an "add" operation on /subsystem=datasources/data-source=<name>, with its
			// attributes set as top-level fields of the operation.
			op.get("operation").set("add");
			ModelNode address = op.get("address");
			address.add("subsystem", "datasources");
			address.add("data-source", dc.getDataSourceName());
			op.get("jndi-name").set(dc.getDataSourceJndiName());
			op.get("driver-name").set(dc.getDataSourceDriverName());
			op.get("use-java-context").set(dc.isUseJavaContext());
			op.get("enabled").set(dc.isEnabled());
			op.get("pool-name").set(dc.getDataSourcePoolName());
			op.get("connection-url").set(dc.getDataSourceConnectionUrl());
			op.get("user-name").set(dc.getDataSourceUserName());
			op.get("password").set(dc.getDataSourcePassword());
			// A blank SQL value is left out rather than sent as an empty attribute.
			if (StringUtils.isNotBlank(dc.getNewConnectionSql())) {
				op.get("new-connection-sql").set(dc.getNewConnectionSql());
			}
			// Validation attributes are sent only together. validate-on-match unboxes its Boolean,
			// so it must be non-null whenever validation properties are reported available.
			// background-validation-millis is optional.
			if (dc.isvalidationPropertiesAvailable()) {
				op.get("validate-on-match").set(dc.isvalidationOnMatchEnbled().booleanValue());
				if (dc.getBackgroundvalidationMillis() != null) {
					op.get("background-validation-millis").set(dc.getBackgroundvalidationMillis().intValue());
				}
				op.get("check-valid-connection-sql").set(dc.getValidConnectionCheckSql());
			}

			ModelNode retVal = domainClient.execute(op);
			if (Operations.isSuccessfulOutcome(retVal)) {
				// An empty string means success. Otherwise the whole response node is returned as
				// text.
				return "";
			} else {
				return retVal.asString();
			}
		} catch (IOException e) {
			throw new DeploymentException("data source creation failed", e);
		}
	}

	/**
	 * This method removes DataSource from JBOSS Server.
	 *
	 * @param dc DataSourceConfig which contains DataSource related
	 * properties which will be used for removing Data-Source
	 * on JBOSS Server.
	 * @return String which represents the DataSource removal status.
	 */
	@Override
	public String removeDatasource(DataSourceConfig dc) throws DeploymentException {
		try {
			ModelNode op = new ModelNode();
			// The address matches createDatasource, so the name given there must be used again
			// here.
			op.get("operation").set("remove");
			ModelNode address = op.get("address");
			address.add("subsystem", "datasources");
			address.add("data-source", dc.getDataSourceName());

			ModelNode retVal = domainClient.execute(op);
			if (Operations.isSuccessfulOutcome(retVal)) {
				return "";
			} else {
				return retVal.asString();
			}
		} catch (IOException e) {
			throw new DeploymentException("data source removal failed", e);
		}
	}

	/**
	 * This method is used for checking whether datasource exists or not in JBOSS Server
	 *
	 * @param dataSourceName this parameter indicates the data source name.
	 * @return boolean flag indicating if the data source exist or not.
	 */
	@Override
	public boolean checkDatasource(String dataSourceName) throws DeploymentException {
		try {
			// The data-source resource names are compared, the names createDatasource uses in the
			// address.
			return readResource(domainClient, new ModelNode().add("subsystem", "datasources")).get("data-source")
					.has(dataSourceName);
		} catch (Exception e) {
			throw new DeploymentException("error while checking datasource", e);
		}
	}

	/**
	 * This method is used for checking whether jms service exists or not in JBOSS Server
	 *
     * @param jmsServiceName this parameter indicates the jmsServiceName.
	 * @param dc DeploymentConfig which contains information about jms such as topicName, queueName, ConnectionFactory
	 *
	 * @return boolean true if topic, connection factory and security settings all exist, otherwise false.
	 */
	@Override
    public boolean checkJMSService(String jmsServiceName, DeploymentConfig dc) throws DeploymentException {
		
		try {
			// && stops at the first check that fails, so later checks are skipped. Any error
			// during a check counts as not present.
			return checkJmsTopic(dc) && checkJmsConnectionFactory(dc) && checkJmsSecuritySettings(dc);
		}
		catch(DeploymentException e) {
			return false;
		}

	}
	
	/**
	 * This method is used for checking whether jms security settings exists or not in JBOSS Server.
	 *
	 * @param dc DeploymentConfig which contains information about jms such as role-name.
	 *
	 * @return boolean true if granted access, otherwise false.
	 */
	private boolean checkJmsSecuritySettings(DeploymentConfig dc) throws DeploymentException {
		
		try {
			ModelNode request = new ModelNode();
			request.get("operation").set("read-resource");
			request.get("recursive").set(false);
			// "#" is the wildcard security setting matching all addresses. Only roles defined
			// under it are checked.
			request.get("address").add("subsystem", "messaging").add("hornetq-server", "default").add(
					"security-setting", "#");

			ModelNode response = domainClient.execute(new OperationBuilder(request).build());

			// An undefined result, as in a failed response, or a missing role child returns false.
			// Otherwise each entry is a property whose name is the role name.
			ModelNode roles = response.get("result").get("role");

			String name;

			if(roles.isDefined()) {
				for (ModelNode role : roles.asList()) {
					name = role.asProperty().getName();
					if (name.equals(dc.getJmsRoleName())) {
						return true;
					}
				}
			}
			else {
				return false;
			}
				
		} catch (Exception e) {
			throw new DeploymentException("error while checking JMS security settings.", e);
		}

		return false;
	
	}

	/**
	 * This method is used for checking whether jms ConnectionFactory exists or not in JBOSS Server.
	 *
	 * @param dc DeploymentConfig which contains information about jms such as connection-factory
	 *
	 * @return boolean true when defined, otherwise false.
	 */
	private boolean checkJmsConnectionFactory(DeploymentConfig dc) throws DeploymentException {

		try {
			ModelNode request = new ModelNode();
			request.get("operation").set("read-resource");
			request.get("recursive").set(false);
			request.get("address").add("subsystem", "messaging").add("hornetq-server", "default");

			ModelNode response = domainClient.execute(new OperationBuilder(request).build());

			// A non-recursive read-resource still lists child resources as name/value properties,
			// so only the names are compared.
			ModelNode connectionFactories = response.get("result").get("connection-factory");

			String name;

			if(connectionFactories.isDefined()) {
				for (ModelNode connectionFactory : connectionFactories.asList()) {
					name = connectionFactory.asProperty().getName();
					if (name.equals(dc.getJmsConnectionFactoryName())) {
						return true;
					}
				}
			}
			else {
				return false;
			}
		} catch (Exception e) {
			throw new DeploymentException("error while checking JMS conneciton factory.", e);
		}
		return false;
	}

	/**
	 * This method is used to check whether jms topic exists or not in JBOSS Server.
	 *
	 * @param dc DeploymentConfig which contains information about jms such as JmsTopicName
	 *
	 * @return boolean true when defined, otherwise false.
	 */
 	private boolean checkJmsTopic(DeploymentConfig dc) throws DeploymentException {

 		try {
			ModelNode request = new ModelNode();
			request.get("operation").set("read-resource");
			request.get("recursive").set(false);
			request.get("address").add("subsystem", "messaging").add("hornetq-server", "default");

			ModelNode response = domainClient.execute(new OperationBuilder(request).build());

			ModelNode jmsTopics = response.get("result").get("jms-topic");

			String name;

			if(jmsTopics.isDefined()) {
				for (ModelNode topic : jmsTopics.asList()) {
					name = topic.asProperty().getName();
					if (name.equals(dc.getJmsTopicName())) {
						return true;
					}
				}
			}
			else {
				return false;
			}

		} catch (Exception e) {
			throw new DeploymentException("error while checking JMS topic.", e);
		}
		return false;		
	}

	/**
	 * This method creates MessageService deployment on JBOSS Server.
     *
	 * @param dc DeploymentConfig which contains properties which will be used in creating various
	 * 				JMS objects on JBOSS Server.
	 * @return String which represents the JMS objects status.
	 */
	@Override
	public String createMessageService(DeploymentConfig dc) throws DeploymentException {
		try {

			// Steps run in this order: topic, connection factory, security role, then global
			// modules. The first failure stops the rest and leaves earlier objects in place. The
			// error message is returned, not thrown.
			createTopic(dc, "add");

			createJmsConnectionFactory(dc, "add");

			setJmsSecuritySettings(dc, "add");
			
			createJMSModule(dc);

			return "";
		} catch (DeploymentException e) {
			LOGGER.E().errorLog(Logger.T, "Error while creating messaging service", e);
			return e.getMessage();
		}
		
	}

	/**
	 * This method sets security settings on jms role on JBOSS Server.
	 *
	* @param dc DeploymentConfig which contains properties which will be used in creating various
	* 				JMS objects on JBOSS Server.
	 * @param operation is the JBOSS param passed in this method to perform operations. Such as "add","remove"
	 *
	 * @throws DeploymentException
	 */
	private void setJmsSecuritySettings(DeploymentConfig dc, String operation) throws DeploymentException {

		configureJmsSecuritySettings(dc, operation);
	}

	/**
	 * This method creates jms connection factory details on JBOSS Server
	 *
	* @param dc DeploymentConfig which contains properties which will be used in creating various
	* 				JMS objects on JBOSS Server.
	 * @param operation is the JBOSS param passed in this method to perform operations. Such as "add","remove"
	 *
	 * @throws DeploymentException
	 */
	private void createJmsConnectionFactory(DeploymentConfig dc, String operation) throws DeploymentException {

		configureJmsConnectionFactory(dc, operation);
	}

	/**
	 * This method creates jms topic details on JBOSS Server
	 *
	* @param dc DeploymentConfig which contains properties which will be used in creating various
	* 				JMS objects on JBOSS Server.
	 * @param operation is the JBOSS param passed in this method to perform operations. Such as "add","remove"
	 *
	 * @throws DeploymentException
	 */
	private void createTopic(DeploymentConfig dc, String operation) throws DeploymentException {

		configureJmsTopic(dc, operation);
	}

	/**
	 * This methods deletes the message service from JBOSS Server
	 *
	 * @param dc DeploymentConfig which contains properties which will be used in deleting various
	 * 				JMS objects on JBOSS Server.
	 *
	 * @throws DeploymentException
	 */
	@Override
    public void deleteMessageService(DeploymentConfig dc) throws DeploymentException {
		
		try {

			// Removal follows the creation order and stops at the first failure. Failures are
			// logged and not rethrown.
			deleteTopic(dc, "remove");
			
			deleteJmsConnectionFactory(dc, "remove");
			
			removeJmsSecuritySettings(dc, "remove");
			
		} catch (DeploymentException e) {
			LOGGER.E().errorLog(Logger.T, "Error while deleting messaging service", e);
		}
		
	}

	/**
	 * This method removes jms security settings on JBOSS Server.
	 *
	* @param dc DeploymentConfig which contains properties which will be used in creating various
	* 				JMS objects on JBOSS Server.
	 * @param operation is the JBOSS param passed in this method to perform operations. Such as "add","remove"
	 *
	 * @throws DeploymentException
	 */
	private void removeJmsSecuritySettings(DeploymentConfig dc, String operation) throws DeploymentException {

		configureJmsSecuritySettings(dc, operation);
	}

	/**
	 * This method removes jms connection factory details on JBOSS Server.
	 *
	* @param dc DeploymentConfig which contains properties which will be used in creating various
	* 				JMS objects on JBOSS Server.
	 * @param operation is the JBOSS param passed in this method to perform operations. Such as "add","remove"
	 *
	 * @throws DeploymentException
	 */
	private void deleteJmsConnectionFactory(DeploymentConfig dc, String operation) throws DeploymentException {

		configureJmsConnectionFactory(dc, operation);
	}

	/**
	 * This method removes jms topic details on JBOSS Server.
	 *
	* @param dc DeploymentConfig which contains properties which will be used in creating various
	* 				JMS objects on JBOSS Server.
	 * @param operation is the JBOSS param passed in this method to perform operations. Such as "add","remove"
	 *
	 * @throws DeploymentException
	 */
	private void deleteTopic(DeploymentConfig dc, String operation) throws DeploymentException {

		configureJmsTopic(dc, operation);
	}

	/**
	 * This method configures jms topic details on JBOSS Server.
	 * @param dc DeploymentConfig which contains properties which will be used in creating various
	 * 				JMS objects on JBOSS Server.
	 * @param operation operations such as "add","remove" will be passed to configure operations.
	 *
	 * @return nothing
	 * @throws DeploymentException
	 */
	private void configureJmsTopic(DeploymentConfig dc, String operation) throws DeploymentException {
		// Entries are bound under java:jboss/exported/, the JNDI namespace that JBoss exposes to
		// remote clients. For example, a JNDI name "jms/t" is bound as
		// "java:jboss/exported/jms/t".
		String jmsTopicJndiPrefix = "java:jboss/exported/";
		ModelNode retVal = null;

		try {
			ModelNode op = new ModelNode();
			op.get("operation").set(operation);
			ModelNode address = op.get("address");
			address.add("subsystem", "messaging");
			address.add("hornetq-server", "default");
			address.add("jms-topic", dc.getJmsTopicName());
			ModelNode entries = op.get("entries");
			entries.add(jmsTopicJndiPrefix + dc.getJmsTopicJNDIName());

			retVal = domainClient.execute(op);
			// A failed outcome is thrown, and like exceptions from the call it becomes a
			// DeploymentException.
			if (Operations.isSuccessfulOutcome(retVal)) {
				LOGGER.I().infoLog(Logger.T, "Configuring JMS Topic is success.");
			} else {
				throw new DeploymentException(Operations.getFailureDescription(retVal).asString());
			}

		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Topic. ",e);
			throw new DeploymentException("Error while configuring JMS Topic.", e);
		}
	}

	/**
	 * This method configures jms connection factory on JBOSS server.
	 * @param dc contains JMSConnectionFactory configuration information
	 * @param operator operations such as "add","remove" will be passed to configure operations.
	 *
	 * @return nothing
	 * @throws DeploymentException
	 */
	private void configureJmsConnectionFactory(DeploymentConfig dc, String operator)
			throws DeploymentException {
		ModelNode retVal = null;
		// The connector attribute is sent as a list holding the single connector name "netty".
		String connectorType = "netty";
		String jmsConnectionFactoryJndiPrefix = "java:jboss/exported/";
		try {
			ModelNode op = new ModelNode();
			ModelNode entries = op.get("entries");
			ModelNode connector = new ModelNode();
			connector.add(connectorType);

			op.get("operation").set(operator);
			ModelNode address = op.get("address");
			address.add("subsystem", "messaging");
			address.add("hornetq-server", "default");
			address.add("connection-factory", dc.getJmsConnectionFactoryName());
			op.get("compress-large-messages").set(false);
			op.get("failover-on-initial-connection").set(false);
			op.get("use-global-pools").set(true);
			op.get("connector").set(connector);
			entries.add(jmsConnectionFactoryJndiPrefix + dc.getJmsConnectionFactoryJNDIName());
			retVal = domainClient.execute(op);
			if (Operations.isSuccessfulOutcome(retVal)) {
				LOGGER.I().infoLog(Logger.T, "Configuring JMS ConnectionFactory is success.");
			} else {
				throw new DeploymentException("Error while configuring JMS Connection Factory: "
						+ Operations.getFailureDescription(retVal).asString());
			}

		} catch (IOException e) {
			LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Connection Factory. ",e);
			throw new DeploymentException("Error while configuring JMS Connection Factory.",e);
		}
	}

	/**
	* This method configures jms security setting on JBOSS server.
	 * @param dc contains security setting configuration information
	 * @param operator operations such as "add","remove" will be passed to configure operations.
	 *
	 * @return nothing
	 * @throws DeploymentException
	 */
	private void configureJmsSecuritySettings(DeploymentConfig dc, String operator) throws DeploymentException {
		ModelNode retVal = null;
		try {
			ModelNode op = new ModelNode();
			op.get("operation").set(operator);
			ModelNode address = op.get("address");
			address.add("subsystem", "messaging");
			address.add("hornetq-server", "default");
			// The role is addressed under the "#" wildcard setting, and it is granted both send
			// and consume.
			address.add("security-setting", "#");
			address.add("role", dc.getJmsRoleName());
			op.get("send").set(true);
			op.get("consume").set(true);
			retVal = domainClient.execute(op);
			if (Operations.isSuccessfulOutcome(retVal)) {
				LOGGER.I().infoLog(Logger.T, "Configuring JMS Security Settings is success.");
			} else {
				throw new DeploymentException("Error while configuring security settings for jms role: "
						+ Operations.getFailureDescription(retVal).asString());
			}

		} catch (IOException e) {
			LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Security Settings. ",e);
			throw new DeploymentException("Error while configuring security settings for jms role.",e);
		} 
	}
	
	/**
	 * Registers dc's JMS modules as global modules of the ee subsystem so that every deployment
	 * can see them.
	 */
	public void createJMSModule(DeploymentConfig dc) throws DeploymentException {
		ModelNode retVal = null;
		try {
			ModelNode op = new ModelNode();

			op.get("operation").set("write-attribute");
			ModelNode address = op.get("address");
			address.add("subsystem", "ee");
			op.get("name").set("global-modules");
			// write-attribute replaces the whole global-modules list, so it is sent with the
			// modules configured earlier and these modules after them, each at slot "main".
			op.get("value").set(readGlobalModules(domainClient, address));
			for (String moduleName : dc.getJmsModules()) {
				ModelNode module = new ModelNode();
				module.get("name").set(moduleName);
				module.get("slot").set("main");
				if (!op.get("value").asList().contains(module)) {
					op.get("value").add(module);
				}
			}

			retVal = domainClient.execute(op);
			if (Operations.isSuccessfulOutcome(retVal)) {
				LOGGER.I().infoLog(Logger.T, "Creating JMS Modules is success.");
			} else {
				throw new DeploymentException("Error while creating JMS global modules: "
						+ Operations.getFailureDescription(retVal).asString());
			}

		} catch (IOException e) {
			LOGGER.E().errorLog(Logger.T, "Not able to create JMS global modules. ", e);
			throw new DeploymentException("Error while creating JMS global modules.", e);
		}

	}

	/**
	 * Returns the same client held here, so it must not be used after close().
	 */
	protected ModelControllerClient getDomainClient() {
		return domainClient;
	}

	@Override
	public String restartServer() throws DeploymentException {
		try {
			// shutdown with restart set to true asks the server to restart itself rather than
			// stop.
			ModelNode op = Operations.createOperation("shutdown");
			op.get("restart").set(true);
			final ModelNode response = domainClient.execute(op);
			if (Operations.isSuccessfulOutcome(response)) {
				// An empty string means the request was accepted. Otherwise the whole response is
				// returned as text.
				return "";
			} else {
				return response.asString();
			}
		} catch (IOException e) {
			throw new DeploymentException("failed to restart JBoss standalone", e);
		}
	}
}
