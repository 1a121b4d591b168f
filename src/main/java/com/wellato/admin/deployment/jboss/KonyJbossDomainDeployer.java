package com.wellato.admin.deployment.jboss;

import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.as.controller.client.helpers.domain.DeploymentActionResult;
import org.jboss.as.controller.client.helpers.domain.DeploymentActionsCompleteBuilder;
import org.jboss.as.controller.client.helpers.domain.DeploymentPlan;
import org.jboss.as.controller.client.helpers.domain.DeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.domain.DeploymentPlanResult;
import org.jboss.as.controller.client.helpers.domain.DomainClient;
import org.jboss.as.controller.client.helpers.domain.DomainDeploymentManager;
import org.jboss.as.controller.client.helpers.domain.DuplicateDeploymentNameException;
import org.jboss.as.controller.client.helpers.domain.RemoveDeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.domain.ServerGroupDeploymentActionResult;
import org.jboss.as.controller.client.helpers.domain.ServerGroupDeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.domain.ServerUpdateResult;
import org.jboss.dmr.ModelNode;

/**
 * Deployer for a JBoss/WildFly managed domain. Deployment plans are applied to server groups,
 * and datasources and JMS resources are configured on every profile of the domain.
 */
@SuppressWarnings( {"deprecation", "unused"} )
public class KonyJbossDomainDeployer extends KonyJbossAbstractDeployer {
    private final DomainClient domainClient;
    private final DeploymentConfig deploymentConfig;

    private static final Logger LOGGER = Logger.getLogger(KonyJbossDomainDeployer.class);

    public KonyJbossDomainDeployer(DomainClient client, DeploymentConfig deploymentConfig){
        this.domainClient = client;
        this.deploymentConfig = deploymentConfig;
    }

    private DeploymentPlan createPlan(DeploymentPlanBuilder builder, DeploymentConfig dc)
            throws IOException, DuplicateDeploymentNameException, DeploymentException {
        DeploymentActionsCompleteBuilder actionsBuilder = null;

        // The list of deployments already in the domain decides between add and replace for the
        // FORCE types, and supplies the names to remove for the UNDEPLOY_ALL types.
        List<WebApplication> existingDeployments = getDeployments(this.domainClient, true);

        // getAppName is treated as a file path, and only its last segment becomes the deployment
        // name. For example, "/opt/apps/foo.war" deploys as "foo.war".
        File webAppContent = new File(StringUtils.defaultString(dc.getAppName()));
        String webAppName = webAppContent.getName();
        WebApplication webApp = new WebApplication(webAppName);

        switch ( dc.getDeploymentType()) {
            case ADD: {
                actionsBuilder = builder.add(webAppName, webAppContent);
                break;
            }
            // Membership compares against a WebApplication built from the name alone. Replace is
            // used when a deployment with that name exists, and add is used otherwise.
            case FORCE_ADD: {
                //if app is existing in the server then it is replaced else it is added
                actionsBuilder = (existingDeployments.contains(webApp)) ? builder.replace(webAppName, webAppContent) : builder.add(webAppName,
                        webAppContent);
                break;
            }
            case DEPLOY: {
                actionsBuilder = builder.add(webAppName, webAppContent).andDeploy();
                break;
            }
            // An existing deployment is replaced and then deployed under the same name. A new one
            // is added and deployed.
            case FORCE_DEPLOY: {
                if(existingDeployments.contains(webApp))
                    actionsBuilder = builder.replace(webAppName, webAppContent).deploy(webAppName);
                else
                    actionsBuilder = builder.add(webAppName, webAppContent).andDeploy();
                break;
            }
            case REDEPLOY: {
                actionsBuilder = builder.replace(webAppName, webAppContent);
                break;
            }
            case UNDEPLOY_ALL: {
                actionsBuilder = undeployAndRemoveUndeployed(builder, existingDeployments);
                break;
            }
            case UNDEPLOY: {
                // This undeploys and removes only the named deployment.
                actionsBuilder = builder.undeploy(webAppName).andRemoveUndeployed();
                break;
            }
            case UNDEPLOY_IGNORE_MISSING: {
                // Only the named deployment is undeployed and removed. When it is missing there is
                // no plan, and the caller gets a null id.
                if (!existingDeployments.contains(webApp)) {
                    return null;
                }
                actionsBuilder = builder.undeploy(webAppName).andRemoveUndeployed();
                break;
            }
            case RELOAD: {
                // The builder that redeploy returns cannot be bound to a server group, so a deploy
                // follows it. Deploying what is already deployed leaves it running as it is.
                actionsBuilder = builder.redeploy(webAppName).deploy(webAppName);
                break;
            }
            default:
                break;
        }

        // Every type must leave a builder in actionsBuilder. Unknown types, and UNDEPLOY_ALL when it
        // found no deployments to remove, end here with an IllegalStateException.
        if(actionsBuilder == null){
            throw new IllegalStateException(String.format("Invalid type '%s' for deployment", dc.getDeploymentType()));
        }

        ServerGroupDeploymentPlanBuilder groupDeploymentBuilder=null;

        Collection<String> serverGroups = getServerGroups(dc);

        // The first group attaches to the action chain in actionsBuilder, and each later group
        // chains off the previous group builder. All groups therefore share one plan, and
        // withRollback applies to them as a whole.
        for(String serverGroupName:serverGroups){
            groupDeploymentBuilder = groupDeploymentBuilder == null ? actionsBuilder.toServerGroup(serverGroupName):
                    groupDeploymentBuilder.toServerGroup(serverGroupName);
        }
        if(groupDeploymentBuilder == null){
            throw new DeploymentException("No server groups were defined for the deployment.");
        }

        return groupDeploymentBuilder.withRollback().build();
    }

    private Collection<String> getServerGroups(DeploymentConfig dc) throws DeploymentException {
        String serverGroupsString = dc.getServerGroups();
        Collection<String> serverGroups;
        // A missing or empty list falls back to every server group the domain controller reports.
        if (serverGroupsString == null || serverGroupsString.isEmpty()) {
            serverGroups = getServerGroups();
        } else {
            // Entries are split on commas and trimmed, so "main-group, other-group" yields
            // "other-group" as the second group name.
            serverGroups = Arrays.asList(serverGroupsString.trim().split("\\s*,\\s*"));
        }
        return serverGroups;
    }

    private DeploymentActionsCompleteBuilder undeployAndRemoveUndeployed(DeploymentPlanBuilder builder, List<WebApplication> deploymentNames){
        RemoveDeploymentPlanBuilder removeBuilder = null;
        for(WebApplication deployment: deploymentNames){
            // The first undeploy starts from the plan builder, and each later one chains onto the
            // previous step, so all removals land in one plan. An empty list returns null.
            removeBuilder = (removeBuilder == null ? builder : removeBuilder).undeploy(deployment.getName()).andRemoveUndeployed();
        }
        return removeBuilder;
    }

    @Override
    public DeployResponseBean getDeployementStatus(String deploymentId, boolean forceToWaitForResults) throws DeploymentException {
        // The id must come from performDeployAction, which registers the future and plan in the
        // status map under the plan's UUID.
        JbossDeploymentBean jbossDeploymentBean = this.getDeployStatusMap().get(deploymentId);
        DeploymentPlan domainDeploymentPlan = jbossDeploymentBean.getDomainDeploymentPlan();
        Future<DeploymentPlanResult> domainFuture = jbossDeploymentBean.getDomainFuture();
        DeploymentPlanResult deploymentPlanResult = null;
        try {
            // Without forcing, the call waits at most 5 seconds and reports pending_deploy on
            // timeout. Any other failure of the future reports deploy_failed with its message.
            if(forceToWaitForResults){
                deploymentPlanResult = domainFuture.get();
            } else {
                int timeout = 5; // TODO -- dynamic timeout needs to be created.
                deploymentPlanResult = domainFuture.get(timeout, TimeUnit.SECONDS);
            }
        } catch(TimeoutException e){
            return new DeployResponseBean(DeployResponseBean.DeployStatus.pending_deploy);
        }
        catch(Exception e){
            DeployResponseBean deployResponseBean = new DeployResponseBean(
                    DeployResponseBean.DeployStatus.deploy_failed);
            deployResponseBean.setMessage(String.valueOf(e.getMessage()));
            return deployResponseBean;
        }
        DeployResponseBean deployResponseBean = new DeployResponseBean(
                DeployResponseBean.DeployStatus.deployed);
        // Any failure reported by a server of any server group marks the deployment as failed.
        if (domainDeploymentPlan.getDeploymentActions().size() > 0) {
            Map<UUID, DeploymentActionResult> actionResults = deploymentPlanResult.getDeploymentActionResults();

            Collection<DeploymentActionResult> values = actionResults.values();
            for (DeploymentActionResult deploymentActionResult : values) {
                Map<String, ServerGroupDeploymentActionResult> groupDeploymentActionResults = deploymentActionResult
                        .getResultsByServerGroup();
                for (String serverGroupName : groupDeploymentActionResults.keySet()) {
                    Map<String, ServerUpdateResult> serverUpdateResults = groupDeploymentActionResults
                            .get(serverGroupName).getResultByServer();
                    for (String server : serverUpdateResults.keySet()) {
                        Throwable t = serverUpdateResults
                                .get(server).getFailureResult();
                        if (t != null) {
                            deployResponseBean = new DeployResponseBean(
                                    DeployResponseBean.DeployStatus.deploy_failed);
                            deployResponseBean.setMessage(t.getMessage());
                        }
                    }
                }
            } 
        }
        return deployResponseBean;
    }

    @Override
    public List<WebApplication> getServerApplications() throws com.wellato.admin.deployment.DeploymentException {
        try {
            // Check for applications in the cluster and then check their presence in each server-group
            List<WebApplication> deployments = getDeployments(this.domainClient, true);
            Collection<String> serverGroups = getServerGroups(deploymentConfig);
            if(serverGroups == null || serverGroups.isEmpty()) {
                serverGroups = getServerGroups();
            }

            // This issues one read-resource per server group and deployment pair, so the number of
            // round trips grows with groups times deployments. A successful outcome means the
            // deployment is assigned to that group.
            for (String serverGroup :  serverGroups) {
                for(WebApplication app: deployments){
                    ModelNode op =new ModelNode();
                    op.get("operation").set("read-resource");
                    op.get("recursive").set(false);
                    ModelNode address =op.get("address");
                    address.add("server-group", serverGroup);
                    address.add("deployment", app.getName());
                    ModelNode response = this.domainClient.execute(op);
                    if(Operations.isSuccessfulOutcome(response)){
                        app.addServerGroup(serverGroup);
                        app.setStatus(DeployResponseBean.DeployStatus.deployed);
                    }
                }
            }
            return deployments;
        } catch (IOException ioe) {
            throw new DeploymentException(ioe);
        }
    }
    
    @Override
    public List<String> getServerGroups() throws com.wellato.admin.deployment.DeploymentException {
        try {
            List<String> defaultServerGroups = new ArrayList<String>();
            ModelNode op = Operations.createOperation(getReadChildrenNames());
            op.get("child-type").set("server-group");
            op.get("recursive").set(true);
            ModelNode response = this.domainClient.execute(op);

            // A failed read is not raised. It yields an empty list, which createPlan then rejects
            // because no server groups are defined.
            if(Operations.isSuccessfulOutcome(response)) {
                List<ModelNode> serverGroupNames = Operations.readResult(response).asList();
                for(ModelNode modelNode: serverGroupNames){
                    defaultServerGroups.add(modelNode.asString());
                }
            }
            return defaultServerGroups;
        } catch (IOException ioe) {
            throw new DeploymentException(ioe);
        }
    }
    
    @Override
    protected String performDeployAction(DeploymentConfig dc) throws DeploymentException {
        try {
            DomainDeploymentManager manager = domainClient.getDeploymentManager();
            DeploymentPlanBuilder builder = manager.newDeploymentPlan();
            DeploymentPlan plan = createPlan(builder, dc);
            if(plan == null){
                return null;
            }
            // Execution is asynchronous. The returned id is the key under which
            // getDeployementStatus later finds the future.
            Future<DeploymentPlanResult> deployfuture = manager.execute(plan);
            String id = plan.getId().toString();
            this.getDeployStatusMap().put(id,
                    new JbossDeploymentBean(deployfuture, plan, dc.getDeploymentType()));
            return id;
        } catch (IOException e) {
            throw new DeploymentException("Error while executing " + dc.getDeploymentType(), e);
        } catch (DuplicateDeploymentNameException e) {
            throw new DeploymentException("Error while executing " + dc.getDeploymentType(), e);
        }
    }

    @Override
    public void close() throws DeploymentException {
        // A null client is skipped. An I/O failure on close is rethrown as DeploymentException.
        if (this.domainClient != null) {
            try {
                this.domainClient.close();
            } catch (IOException e) {
                throw new DeploymentException("failed to close connection", e);
            }
        }
    }
    
    @Override
    public String createDatasource(DataSourceConfig dc) throws DeploymentException {

        try{
            // The datasource is added to every profile in the domain. The first profile that fails
            // decides the return value, and the last profile's outcome does otherwise.
            Set<String> keys = getProfiles();
            ModelNode retVal = null;
            for (String profileName : keys) {

                ModelNode op = new ModelNode();
                op.get("operation").set("add");

                ModelNode address = op.get("address");
                address.add("profile", profileName);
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
                
                // new-connection-sql is sent only when non-blank, so the server default applies
                // otherwise.
                if(StringUtils.isNotBlank(dc.getNewConnectionSql()))
                	op.get("new-connection-sql").set(dc.getNewConnectionSql());


                // validation
                if (dc.isvalidationPropertiesAvailable()) {
                    op.get("validate-on-match").set(dc.isvalidationOnMatchEnbled().booleanValue());
                    if (dc.getBackgroundvalidationMillis() != null)
                        op.get("background-validation-millis").set(dc.getBackgroundvalidationMillis().intValue());
                    op.get("check-valid-connection-sql").set(dc.getValidConnectionCheckSql());
                }

                
                ModelNode result = domainClient.execute(op);
                if (retVal == null || Operations.isSuccessfulOutcome(retVal)) {
                    retVal = result;
                }

            }

            // An empty string means success. Otherwise the caller receives the full response node
            // as text.
            if(Operations.isSuccessfulOutcome(retVal)){
            	return "";
            } else{
            	return retVal.asString();
            }

        } catch(IOException e){
            throw new DeploymentException("data source creation failed", e);
        }
    }

    
    @Override
	public String removeDatasource(DataSourceConfig dc) throws DeploymentException
	{
		try {
			// The remove goes to every profile. As with creation, the first failed outcome is
			// returned, and the last profile's outcome otherwise.
			Set<String> keys = getProfiles();
			ModelNode retVal = null;
			for (String profileName : keys) {
				
				ModelNode op =new ModelNode();
	            op.get("operation").set("remove");

	            ModelNode address =op.get("address");
	            address.add("profile", profileName);
	            address.add("subsystem","datasources");
	            address.add("data-source", dc.getDataSourceName());
	            
	            ModelNode result = domainClient.execute(op);
	            if (retVal == null || Operations.isSuccessfulOutcome(retVal)) {
	                retVal = result;
	            }
			}
			
			if(Operations.isSuccessfulOutcome(retVal)){
            	return "";
            } else{
            	return retVal.asString();
            }

		} catch (IOException e) {
			throw new DeploymentException("data source removal failed", e);
		}
		
		
	}


    /**
     * Checks whether the JMS topic, connection factory and security settings are all present.
     * Returns false if any of the checks fails with an error.
     */
    @Override
    public boolean checkJMSService(String jmsService, DeploymentConfig dc) throws DeploymentException {
        try{
            // The checks short-circuit in this order, topic then connection factory then security
            // settings. Any DeploymentException from them turns into false rather than
            // propagating.
            return  checkJmsTopic(dc)
                    && checkJmsConnectionFactory(dc)
                    && checkJmsSecuritySettings(dc);
        } catch (DeploymentException e) {
            return false;
        }

    }

    /**
     * This method checks whether the JMS role is present in the security settings of any profile
     * @param dc
     * @return
     * @throws DeploymentException
     *          Unable to check the JMS security settings
     */
    private boolean checkJmsSecuritySettings(DeploymentConfig dc) throws DeploymentException {
        try{
            Set<String> profiles = getProfiles();

            // Each check returns true as soon as any single profile contains the name. Finding it
            // in one profile says nothing about the others.
            for(String profileName: profiles){
                ModelNode request = new ModelNode();
                request.get("operation").set("read-resource");
                request.get("recursive").set(false);
                // "#" is HornetQ's match-all address wildcard, so the role is looked up in the
                // security setting that applies to every address.
                request.get("address").add("profile", profileName)
                        .add("subsystem", "messaging")
                        .add("hornetq-server", "default")
                        .add("security-setting", "#");

                ModelNode response = this.domainClient.execute(new OperationBuilder(request).build());
                // Children come back as properties keyed by resource name, and only those names
                // are compared.
                ModelNode roles = response.get("result").get("role");
                if(roles.isDefined()){
                    for(ModelNode role: roles.asList()){
                        String name = role.asProperty().getName();
                        if(name.equals(dc.getJmsRoleName())) return true;
                    }
                }

            }

            return false;

        }catch (Exception e){
            throw new DeploymentException("error while checking JMS security settings.", e);
        }
    }

    /**
     * This method checks the connection factory is present or not in the cluster
     *
     * @param dc
     * @return
     * @throws DeploymentException
     *          Unable to check the JMS Connection Factory
     */
    private boolean checkJmsConnectionFactory(DeploymentConfig dc) throws DeploymentException {
        try{
            Set<String> profiles = getProfiles();

            for(String profileName: profiles){
                ModelNode request = new ModelNode();
                request.get("operation").set("read-resource");
                request.get("recursive").set(false);
                request.get("address").add("profile", profileName)
                        .add("subsystem", "messaging")
                        .add("hornetq-server", "default");

                ModelNode response = this.domainClient.execute(new OperationBuilder(request).build());
                ModelNode connectionFactories = response.get("result").get("connection-factory");
                if(connectionFactories.isDefined()){
                    for(ModelNode connectionFactory: connectionFactories.asList()){
                        String name = connectionFactory.asProperty().getName();
                        if(name.equals(dc.getJmsConnectionFactoryName())) return true;
                    }
                }

            }

            return false;

        }catch (Exception e){
            throw new DeploymentException("error while checking JMS conneciton factory.", e);
        }
    }

    /**
     * This method checks the Topic is present in the cluster or not
     *
     * @param dc
     * @return
     * @throws DeploymentException
     *      Unable to check the JMS topic
     */
    private boolean checkJmsTopic(DeploymentConfig dc) throws DeploymentException {
        try{
            Set<String> profiles = getProfiles();

            for(String profileName: profiles){
                ModelNode request = new ModelNode();
                request.get("operation").set("read-resource");
                request.get("recursive").set(false);
                request.get("address").add("profile", profileName)
                        .add("subsystem", "messaging")
                        .add("hornetq-server", "default");

                ModelNode response = this.domainClient.execute(new OperationBuilder(request).build());
                ModelNode topics = response.get("result").get("jms-topic");
                if(topics.isDefined()){
                    for(ModelNode topic: topics.asList()){
                        String name = topic.asProperty().getName();
                        if(name.equals(dc.getJmsTopicName())) return true;
                    }
                }

            }

            return false;

        }catch (Exception e){
            throw new DeploymentException("error while checking JMS topic.", e);
        }
    }

    /**
     * Creates the JMS topic, connection factory, security settings and global modules.
     *
     *  @param dc
     * @return an empty string on success, otherwise the error message
     * @throws DeploymentException
     */
    @Override
    public String createMessageService(DeploymentConfig dc) throws DeploymentException {
        //It will return status
        try {
            // The steps run in this order and stop at the first failure. Steps already applied are
            // left in place, and the error message is returned instead of thrown.
            createTopic(dc, "add");
            createJmsConnectionFactory(dc, "add");
            setJmsSecuritySettings(dc, "add");
            createJMSModule(dc);
        } catch (DeploymentException e) {
            LOGGER.E().errorLog(Logger.T, "Error while creating messaging service", e);
            return e.getMessage();
        }
        return "";
    }

    /**
     * This method sets the JMS security settings for the JMS role
     *
     * @param dc
     * @param operation
     * @throws DeploymentException
     *              Is thrown while configuring the security settings
     */
    private void setJmsSecuritySettings(DeploymentConfig dc, String operation) throws DeploymentException {
        configureJmsSecuritySettings(dc, operation);
    }

    /**
     * This method is used to create JMS ConnectionFactory
     *
     * @param dc
     * @param operation
     * @throws DeploymentException
     *              Is thrown while configuring the connection factory
     */
    private void createJmsConnectionFactory(DeploymentConfig dc, String operation) throws DeploymentException {
        configureJmsConnectionFactory(dc, operation);
    }

    /**
     * This method creates a topic with the given TopicName and TopicJNDINAME
     *
     * @param dc
     * @param operation
     * @throws DeploymentException
     *              Is thrown while creating the Topic
     */
    private void createTopic(DeploymentConfig dc, String operation) throws DeploymentException {
        configureJmsTopic(dc, operation);
    }

    @Override
    public void deleteMessageService(DeploymentConfig dc) throws DeploymentException {
        try {
            // Errors are only logged, so callers cannot tell whether removal succeeded. Global
            // modules written by createMessageService are not touched here.
            deleteTopic(dc, "remove");
            deleteJmsConnectionFactory(dc, "remove");
            removeJmsSecuritySettings(dc, "remove");
        } catch (DeploymentException e) {
            LOGGER.E().errorLog(Logger.T, "Error while deleting messaging service", e);
        }
    }

    /**
     * This method will delete the created security settings
     * @param dc
     * @throws DeploymentException
     */
    private void removeJmsSecuritySettings(DeploymentConfig dc, String operation) throws DeploymentException {
        configureJmsSecuritySettings(dc, operation);
    }

    /**
     * This method will delete the existing jms connection factory
     *
     * @throws DeploymentException
     */
    private void deleteJmsConnectionFactory(DeploymentConfig dc, String operation) throws DeploymentException {
        configureJmsConnectionFactory(dc, operation);
    }

    /**
     * This method will delete the existing topic
     *
     * @param dc
     * @throws DeploymentException
     */
    private void deleteTopic(DeploymentConfig dc, String operation) throws DeploymentException {
        configureJmsTopic(dc, operation);
    }

    /**
     * This method will configure a Topic, It will create or delete jms topic
     * @param dc
     * @param operation
     * @throws DeploymentException
     */
    private void configureJmsTopic(DeploymentConfig dc, String operation) throws DeploymentException {

        // The topic is bound under the exported JNDI namespace. For example, a JNDI name of
        // "topic/foo" becomes "java:jboss/exported/topic/foo".
        String jmsTopicJndiPrefix="java:jboss/exported/";
        ModelNode retVal = null;


        try {
            Set<String> keys = getProfiles();
            for (String profileName : keys) {
                ModelNode op = new ModelNode();
                // The same request serves add and remove. The entries attribute is built either
                // way, and only the operation name differs.
                op.get("operation").set(operation);

                ModelNode address = op.get("address");
                address.add("profile", profileName);
                address.add("subsystem", "messaging");
                address.add("hornetq-server", "default");
                address.add("jms-topic", dc.getJmsTopicName());
                ModelNode entries = op.get("entries");
                entries.add(jmsTopicJndiPrefix + dc.getJmsTopicJNDIName());

                retVal = domainClient.execute(op);
                checkMessagingOutcome(retVal, messagingServer(profileName), "JMS Topic");
            }

            // A failed outcome on a profile that holds the messaging server is raised, as are I/O
            // and other exceptions, all as DeploymentException.
            if (Operations.isSuccessfulOutcome(retVal)) {
                LOGGER.I().infoLog(Logger.T, "Configuring JMS Topic is success.");
            }

        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Topic. ", e);
            throw new DeploymentException("Error while configuring JMS Topic.", e);
        }
    }



    /**
     * This method configures JMS ConnectionFactory using the dc, operator This method configures a
     * ConnectionFactory, it can be used to create or delete an JMS ConnectionFactory
     *
     * @param dc
     * @param operator
     * @throws DeploymentException
     *           Error while configuring JMS Connection Factory
     *
     */
    private void configureJmsConnectionFactory(DeploymentConfig dc, String operator) throws DeploymentException {

        ModelNode retVal = null;
        String connectorType="netty";
        String jmsConnectionFactoryJndiPrefix = "java:jboss/exported/";

        try {
            Set<String> keys = getProfiles();
            for (String profileName : keys) {
                ModelNode op = new ModelNode();
                ModelNode entries = op.get("entries");
                ModelNode connector = new ModelNode();
                // The connector value is a one-element list holding the connector name "netty".
                connector.add(connectorType);

                op.get("operation").set(operator);
                ModelNode address = op.get("address");
                address.add("profile", profileName);
                address.add("subsystem", "messaging");
                address.add("hornetq-server", "default");
                address.add("connection-factory", dc.getJmsConnectionFactoryName());
                // Large-message compression and failover on the initial connection are switched
                // off, and the factory uses the global thread pools.
                op.get("compress-large-messages").set(false);
                op.get("failover-on-initial-connection").set(false);
                op.get("use-global-pools").set(true);
                op.get("connector").set(connector);

                // The connection factory uses the same exported prefix as the topic. For example,
                // "jms/cf" becomes "java:jboss/exported/jms/cf".
                entries.add(jmsConnectionFactoryJndiPrefix + dc.getJmsConnectionFactoryJNDIName());

                retVal = domainClient.execute(op);
                checkMessagingOutcome(retVal, messagingServer(profileName), "JMS Connection Factory");
            }

            if (Operations.isSuccessfulOutcome(retVal)) {
                LOGGER.I().infoLog(Logger.T, "Configuring JMS ConnectionFactory is success.");
            }
        } catch (IOException e) {
            LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Connection Factory. ", e);
            throw new DeploymentException("Error while configuring JMS Connection Factory.", e);
        }


    }

    /**
     * This method configures JMS Security Settings using the DeploymentConfig , operator This method
     * configuring jms-role name & permissions
     *
     * @param dc
     * @param operator
     * @throws DeploymentException
     *          Error while configuring security settings for jms role.
     */
    private void configureJmsSecuritySettings(DeploymentConfig dc, String operator)
            throws DeploymentException {

        ModelNode retVal = null;
        try {
            Set<String> keys = getProfiles();
            for (String profileName : keys) {
                ModelNode op = new ModelNode();

                op.get("operation").set(operator);
                ModelNode address = op.get("address");

                address.add("profile", profileName);
                address.add("subsystem", "messaging");
                address.add("hornetq-server", "default");
                address.add("security-setting", "#");
                // The role sits under the match-all security setting and is granted both send and
                // consume.
                address.add("role", dc.getJmsRoleName());
                op.get("send").set(true);
                op.get("consume").set(true);
                retVal = domainClient.execute(op);
                checkMessagingOutcome(retVal, messagingServer(profileName), "JMS Security Settings");
            }

            if (Operations.isSuccessfulOutcome(retVal)) {
                LOGGER.I().infoLog(Logger.T, "Configuring JMS Security Settings is success.");
            }
        } catch (IOException e) {
            LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Security Settings. ", e);
            throw new DeploymentException(
                    "Error while configuring security settings for jms role.", e);
        }

    }

    
    public void createJMSModule(DeploymentConfig dc) throws DeploymentException {
    	
    	 ModelNode retVal = null;
         try {
             Set<String> keys = getProfiles();
             for (String profileName : keys) {
                 ModelNode op = new ModelNode();
                 // write-attribute replaces the whole global-modules list of the ee subsystem, so
                 // the list starts from the modules configured there before.
                 op.get("operation").set("write-attribute");
                 ModelNode address = op.get("address");
                 address.add("profile", profileName);
                 address.add("subsystem", "ee");
                 
                 
                 op.get("name").set("global-modules");
                 op.get("value").set(readGlobalModules(domainClient, address));
                 
                 for(String moduleName : dc.getJmsModules()){
                	 ModelNode module = new ModelNode();
                	 module.get("name").set(moduleName);
                	 // Every module is registered with the "main" slot.
                	 module.get("slot").set("main");
                	 if (!op.get("value").asList().contains(module)) {
                	     op.get("value").add(module);
                	 }
                 }
              
                 retVal = domainClient.execute(op);
                 if (!Operations.isSuccessfulOutcome(retVal)) {
                     throw new DeploymentException("Creating JMS global modules failed: "
                             + Operations.getFailureDescription(retVal).asString());
                 }
             }

             if (Operations.isSuccessfulOutcome(retVal)) {
                 LOGGER.I().infoLog(Logger.T, "Creating JMS Modules is success.");
             }
         } catch (IOException e) {
             LOGGER.E().errorLog(Logger.T, "Not able to create JMS global modules. ", e);
             throw new DeploymentException("Error while creating JMS global modules.", e);
         }
        
    }
    
    /**
     * Fails when the operation failed on a profile that holds the given messaging server. A profile
     * without that server takes no part in the messaging setup, so its failure is passed over.
     */
    protected void checkMessagingOutcome(ModelNode result, ModelNode server, String step)
            throws IOException, DeploymentException {
        if (!Operations.isSuccessfulOutcome(result) && readResource(this.domainClient, server).isDefined()) {
            throw new DeploymentException(step + " failed: " + Operations.getFailureDescription(result).asString());
        }
    }

    private static ModelNode messagingServer(String profileName) {
        return new ModelNode().add("profile", profileName).add("subsystem", "messaging").add("hornetq-server", "default");
    }

    protected Set<String> getProfiles() throws IOException {
        ModelNode node = new ModelNode();
        node.get("operation").set("read-resource");
        // This leaves the address undefined, which targets the domain root.
        node.get("address");
        node.get("profiles");

        ModelNode result= this.domainClient.execute(new OperationBuilder(node).build());
        // The keys of the profile child are the profile names. These drive every per-profile loop
        // in this class.
        Set<String> keys = result.get("result").get("profile").keys();
        return keys;
    }
    
    protected DomainClient getDomainClient() {
        return this.domainClient;
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean checkDatasource(String dataSourceJndiName) throws DeploymentException {
        try {
            Set<String> profiles = getProfiles();

            for(String profileName: profiles){
                ModelNode request = new ModelNode();
                request.get("operation").set("read-resource");
                request.get("recursive").set(false);
                request.get("address").add("profile", profileName)
                        .add("subsystem", "datasources");

                ModelNode responce = this.domainClient.execute(new OperationBuilder(request).build());
                ModelNode datasources = responce.get("result").get("data-source");
                if(datasources.isDefined()){
                    for(ModelNode dataSource: datasources.asList()){
                        String name = dataSource.asProperty().getName();
                        // The comparison is against data-source resource names, the same names
                        // createDatasource uses in the address, not against the jndi-name
                        // attribute.
                        if(name.equals(dataSourceJndiName)) return true;
                    }
                }

            }

            return false;

        } catch (Exception e) {
            throw new DeploymentException("error while checking datasource", e);
        }
    }

    @Override
    public String restartServer() throws DeploymentException {
        try{
            // This is issued at the domain root, so it applies to the servers across the domain.
            // An empty string means success, and otherwise the response text is returned.
            ModelNode op = Operations.createOperation("restart-servers");
            ModelNode node = this.domainClient.execute(op);
            if(Operations.isSuccessfulOutcome(node))
                return "";
            return node.asString();
        } catch (IOException ioe) {
            throw new DeploymentException("failed to restart JBoss cluster", ioe);
        }
    }

}
