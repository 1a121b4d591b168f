package com.wellato.admin.deployment.jboss;

import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.DeploymentTypeEnum;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.SharedLibraryConfig;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.admin.deployment.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.dmr.ModelNode;
import org.jboss.dmr.ModelType;
import org.jboss.dmr.Property;

/**
 * Base Implementation for all JBOSS deployments i.e Standalone & Domain
 * deployments.
 *
 *
 */
public abstract class KonyJbossAbstractDeployer implements KonyDeploymentManager {

    protected static final String SEPARATOR = ",";
    private static final String READ_CHILDREN_NAMES = "read-children-names";

    public static enum Status {
        SUCCESS, REQUIRES_RESTART
    }

    private final HashMap<String, JbossDeploymentBean> deployStatusMap = new HashMap<String, JbossDeploymentBean>();

    protected HashMap<String, JbossDeploymentBean> getDeployStatusMap() {
        return deployStatusMap;
    }

    protected static String getReadChildrenNames() {
        return READ_CHILDREN_NAMES;
    }

    /**
     * Reads the resource at the address, without recursion. Its children are keyed by type, then
     * by name. A failed read gives an undefined result, which has no children.
     */
    protected static ModelNode readResource(ModelControllerClient client, ModelNode address) throws IOException {
        return client.execute(Operations.createReadResourceOperation(address)).get("result");
    }

    /**
     * Reads the global modules of the ee subsystem at the address. None set, or a failed read,
     * gives an empty list.
     */
    protected static ModelNode readGlobalModules(ModelControllerClient client, ModelNode address) throws IOException {
        final ModelNode modules = client.execute(Operations.createReadAttributeOperation(address, "global-modules")).get("result");
        return modules.isDefined() ? modules : new ModelNode().setEmptyList();
    }

    /**
     * Get the available deployments at root level from the server
     *
     * @param client
     * @return
     */
    public List<WebApplication> getDeployments(final ModelControllerClient client, boolean isDomain) {
        final ModelNode op = createListDeploymentsOperation();
        final List<WebApplication> result = new ArrayList<>();
        try {
            final ModelNode listDeploymentsResult = client.execute(op);
            // An unsuccessful outcome is not raised; the method returns an empty list.
            if (Operations.isSuccessfulOutcome(listDeploymentsResult)) {
                final List<ModelNode> deployments = Operations.readResult(listDeploymentsResult).asList();
                for (final ModelNode n : deployments) {
                    if (isDomain) {
                        result.add(new WebApplication(n.asString()));
                    } else {
                        result.add(new WebApplication(n.asString(), DeployResponseBean.DeployStatus.deployed));
                    }
                }
            }
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked exception, so callers see no
            // DeploymentException here.
            throw new IllegalStateException(String.format("Could not execute operation '%s'", op), e);
        }
        // Sorts by name through WebApplication.compareTo.
        Collections.sort(result);
        return result;
    }

    /**
     * In JBOSS context, returns an empty string if the operation succeeded,
     * otherwise a description of the failure.
     *
     * @param result
     * @return
     */
    public String getFailureDescriptionAsString(final ModelNode result) {
        // An empty string means success, so callers can test the result for emptiness.
        if (Operations.isSuccessfulOutcome(result)) {
            return "";
        }
        final String msg;
        if (result.hasDefined("failure-description")) {
            // The address is printed only when the response also defines the operation.
            if (result.hasDefined("operation")) {
                msg = String.format("Operation '%s' at address '%s' failed: %s", result.get("operation"),
                        result.get("address"), result.get("failure-description"));
            } else {
                msg = String.format("Operation failed: %s", result.get("failure-description"));
            }
        } else {
            // Without a failure description, the whole response is embedded in the message.
            msg = String.format("An unexpected response was found checking the deployment. Result: %s", result);
        }
        return msg;
    }

    /**
     * Create Op for listing the deployments to check whether a webapp exists
     * or not.
     *
     * @return
     */
    public ModelNode createListDeploymentsOperation() {

        // No address is given, so the operation targets the root and returns names such as
        // "app.war" under child-type deployment.
        final ModelNode op = Operations.createOperation(READ_CHILDREN_NAMES);
        op.get("child-type").set("deployment");
        return op;
    }

    /**
     * Create remove operation.
     *
     * @param address	The address to the resource being removed.
     * @param recursive	If {@code true} all the resources children will be removed.
     *
     * @return
     */
    public ModelNode createRemoveOperation(final ModelNode address, final boolean recursive) {
        final ModelNode op = Operations
                .createRemoveOperation(address);
        op.get("recursive").set(recursive);
        return op;
    }

    /**
     * Creates a read attribute operation.
     *
     * @param attributeName the name of the attribute to read.
     *
     * @return
     */
    public ModelNode createReadAttributeOperation(final String attributeName) {
        // An empty address list targets the root resource.
        return Operations.createReadAttributeOperation(new ModelNode().setEmptyList(), attributeName);
    }

    /**
     * Creates a address with a resource type and name.
     *
     * @param key   the resource type.
     * @param name  the resource type name.
     *
     * @return
     */
    public ModelNode createAddress(final String key, final String name) {
        // For example, createAddress("deployment", "app.war") gives a one-element address of
        // deployment => app.war.
        final ModelNode address = new ModelNode().setEmptyList();
        address.add(key, name);
        return address;
    }

    public ModelNode createOperation(final String operation, final ModelNode address, final boolean recursive) {
        final ModelNode op = Operations
                .createOperation(operation, address);
        op.get("recursive").set(recursive);
        return op;
    }

    /**
     * Gets the child address.
     *
     * @param parent The address to the parent resource.
     *
     * @return the address to the child.
     */
    public Property getChildAddress(final ModelNode parent) {

        // Returns the last key/value pair. For [profile=full, subsystem=x] it returns subsystem=x.
        if (parent.getType() != ModelType.LIST) {
            throw new IllegalArgumentException("The address type must be a list.");
        }
        final List<Property> addressParts = parent.asPropertyList();
        if (addressParts.isEmpty()) {
            throw new IllegalArgumentException("The address is empty.");
        }
        return addressParts.get(addressParts.size() - 1);
    }

    /**
     * Gets the address to the parent resource.
     *
     * @param address

     * @return the address of the parent.
     */
    public ModelNode getParentAddress(final ModelNode address) {

        if (address.getType() != ModelType.LIST) {
            throw new IllegalArgumentException("The address type must be a list.");
        }
        // Copies every pair except the last. [profile=full, subsystem=x] gives [profile=full]. A
        // one-pair address leaves this node undefined rather than an empty list.
        final ModelNode result = new ModelNode();
        final List<Property> addressParts = address.asPropertyList();
        if (addressParts.isEmpty()) {
            throw new IllegalArgumentException("The address is empty.");
        }
        for (int i = 0; i < addressParts.size() - 1; i++) {
            final Property property = addressParts.get(i);
            result.add(property.getName(), property.getValue());
        }
        return result;
    }

    /**
     * Returns the result of the operation. If an operation is successful and
     * the result is defined, a {@link ModelNode#asString()} will be returned
     * for the result node.
     *
     * @param result the model node.
     *
     * @return the result as a string or an empty string if the result node is
     * not defined.
     */
    public String readResultAsString(final ModelNode result) {
        // A response without a result, including a failed one, yields an empty string.
        return (result.hasDefined("result") ? result.get("result").asString() : "");
    }

    /**
     * Performs deployment operations depending on {@link DeploymentTypeEnum}
     * provided in DC.
     *
     * @param dc {@link DeploymentConfig}
     *
     * @return transaction Id
     *
     * @throws DeploymentException
     */
    protected abstract String performDeployAction(DeploymentConfig dc) throws DeploymentException;

    /* (non-Javadoc)
     * @see com.wellato.admin.deployment.KonyDeploymentManager#isWebAppRunningonServer(java.lang.String)
     */
    @Override
    public boolean isWebAppRunningonServer(final String webAppName) throws DeploymentException {
        // Matches on name only, through WebApplication.equals.
        return getServerApplications().contains(new WebApplication(webAppName));
    }

    @Override
    public String deploy(final String webArchivePath) throws DeploymentException {
        // The convenience overloads store their string argument as the app name. The
        // DeploymentConfig overloads then set the deployment type.
        DeploymentConfig dc = new DeploymentConfig();
        dc.setAppName(webArchivePath);
        return this.deploy(dc);
    }

    @Override
    public String reDeploy(String webArchivePath) throws DeploymentException {
        DeploymentConfig dc = new DeploymentConfig();
        dc.setAppName(webArchivePath);
        return this.reDeploy(dc);
    }

    @Override
    public String reload(String webAppName) throws DeploymentException {
        DeploymentConfig dc = new DeploymentConfig();
        dc.setAppName(webAppName);
        return this.reload(dc);
    }

    @Override
    public String unDeployAll() throws DeploymentException {
        DeploymentConfig dc = new DeploymentConfig();
        // No app name is set; the UNDEPLOY_ALL type alone selects the target.
        dc.setDeploymentType(DeploymentTypeEnum.UNDEPLOY_ALL);
        return this.performDeployAction(dc);
    }

    @Override
    public String unDeployApp(final String webAppName) throws DeploymentException {
        final DeploymentConfig dc = new DeploymentConfig();
        dc.setAppName(webAppName);
        return this.unDeploy(dc);
    }

    @Override
    public String unDeploy(final DeploymentConfig dc) throws DeploymentException {
        // These overloads overwrite any deployment type already on the caller's config before
        // delegating.
        dc.setDeploymentType(DeploymentTypeEnum.UNDEPLOY);
        return this.performDeployAction(dc);
    }

    @Override
    public DeployResponseBean getDeployementStatus(final String deploymentId) throws DeploymentException {
        return getDeployementStatus(deploymentId, false);
    }

    @Override
    public String deploy(final DeploymentConfig dc) throws DeploymentException {
        dc.setDeploymentType(DeploymentTypeEnum.DEPLOY);
        return this.performDeployAction(dc);
    }

    @Override
    public String reDeploy(DeploymentConfig dc) throws DeploymentException {
        dc.setDeploymentType(DeploymentTypeEnum.REDEPLOY);
        return this.performDeployAction(dc);
    }

    @Override
    public String reload(DeploymentConfig dc) throws DeploymentException {
        dc.setDeploymentType(DeploymentTypeEnum.RELOAD);
        return this.performDeployAction(dc);
    }

    @Override
    public String addContent(DeploymentConfig deploymentConfig, boolean forceAdd) throws DeploymentException {
        // The flag chooses between FORCE_ADD and ADD. The one-argument overload passes false.
        if (forceAdd) {
            deploymentConfig.setDeploymentType(DeploymentTypeEnum.FORCE_ADD);
        } else {
            deploymentConfig.setDeploymentType(DeploymentTypeEnum.ADD);
        }
        return this.performDeployAction(deploymentConfig);
    }

    @Override
    public String addContent(final DeploymentConfig deploymentConfig) throws DeploymentException {
        return this.addContent(deploymentConfig, false);
    }

    /* (non-Javadoc)
     * @see com.wellato.admin.deployment.KonyDeploymentManager#prepareServerGroupsString(java.util.Collection)
     */
    @Override
    public String prepareServerGroupsString(final Collection<String> serverGroups) {
        return StringHelper.join(serverGroups, SEPARATOR, SEPARATOR);
    }

    /**
     * These two session hooks do nothing for JBoss.
     */
    @Override
    public void startSession() throws DeploymentException {
        // currently no session is used in JBOSS Deployment.
    }

    @Override
    public void saveAndActivateSession() throws DeploymentException {
        // currently no session is used in JBOSS Deployment.
    }

    @Override
    public String createMessageService(DeploymentConfig dc) throws DeploymentException {
        // Subclasses that support messaging override this method.
        throw new DeploymentException("createJMSService of JBOSS server is not supported");
    }

    /**
     * The JDBC provider, shared library and system variable hooks have no effect here. Lookups
     * report absent through false or null, and create and delete return at once.
     */
    @Override
    public void deleteMessageService(DeploymentConfig dc) throws DeploymentException {
    }

    @Override
    public void createJDBCProvider(DataSourceConfig dc, String implementationClassName, String classpath) throws DeploymentException {
    }

    @Override
    public boolean isJDBCProviderAvailable(String name) throws DeploymentException {
        return false;
    }

    @Override
    public void deleteJDBCProvider(String name) throws DeploymentException {
    }

    @Override
    public boolean isSharedLibraryAvailable(String sharedLibName) throws DeploymentException {
        return false;
    }

    @Override
    public void createSharedLibrary(List<SharedLibraryConfig> sharedLibConfig) throws DeploymentException {
    }

    @Override
    public void deleteSharedLibrary(SharedLibraryConfig sharedLibConfig) throws DeploymentException {
    }

    @Override
    public String getSystemVariableValue(String variableName) throws DeploymentException {
        return null;
    }

    /**
     * Reports the JMS service as present without querying the server.
     */
    @Override
    public boolean checkJMSService(String jmsService, DeploymentConfig dc) throws DeploymentException {
        return true;
    }

    /**
     * These two throw rather than return a default value.
     */
    @Override
    public String getServerVersion() throws DeploymentException {
        throw new DeploymentException("getServerVersion is not implemented");
    }

    @Override
    public Map<String, String> getHeapSize() throws DeploymentException {
        throw new DeploymentException("getHeapSize is not implemented");
    }
}
