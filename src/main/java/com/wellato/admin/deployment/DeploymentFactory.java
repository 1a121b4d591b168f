/*
 * Builds the KonyDeploymentManager that matches a DeploymentConfig's server type and offers
 * helpers that query a JBoss management endpoint. For JBoss it opens a ModelControllerClient from
 * the config's host, port and optional callback handler, then reads the server's product version
 * and launch type. From these it picks a domain or standalone deployer, using an ActiveMQ variant
 * when the version is exactly 7.0. Tomcat, WebLogic, WebSphere and Liberty deployers are built
 * straight from the config, and the private constructor leaves only static use.
 */
package com.wellato.admin.deployment;

import com.wellato.admin.deployment.jboss.KonyJbossActiveMQDomainDeployer;
import com.wellato.admin.deployment.jboss.KonyJbossActiveMQStandaloneDeployer;
import com.wellato.admin.deployment.jboss.KonyJbossDomainDeployer;
import com.wellato.admin.deployment.jboss.KonyJbossStandaloneDeployer;
import com.wellato.admin.deployment.tomcat.TomcatDeployer;
import com.wellato.admin.deployment.util.DeployUtil;
import com.wellato.admin.deployment.weblogic.KonyWeblogicDeployer;
import com.wellato.admin.deployment.websphere.KonyWebSphereLibertyDeployer;
import com.wellato.admin.deployment.websphere.KonyWebsphereDeployer;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.security.auth.callback.CallbackHandler;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.as.controller.client.helpers.domain.DomainClient;
import org.jboss.dmr.ModelNode;

public final class DeploymentFactory {

    private static final Logger LOGGER = Logger.getLogger(DeploymentFactory.class);

    /**
     * Returns the deployer for dc's server type, or null when no case matches. For JBoss, the new
     * client is handed on to the deployer on success and closed here if the version or mode lookup
     * throws, so the caller owns closing the returned manager.
     */
    public static KonyDeploymentManager getDeploymentManager(final DeploymentConfig dc) throws IOException {
        LOGGER.D().debugLog(Logger.T, "Get the deployment Manager");
        KonyDeploymentManager deploymentManager = null;
        switch (dc.getAppServerType()) {
            case JBOSS:
                final ModelControllerClient client = getJbossClient(dc);
                try {
                    return getJbossServer(client, dc);
                } catch (final IOException | RuntimeException e) {
                    // No manager takes the client over, so it is closed here.
                    client.close();
                    throw e;
                }
            case TOMCAT:
                deploymentManager = new TomcatDeployer(dc);
                break;
            case WEBLOGIC:
                deploymentManager = new KonyWeblogicDeployer(dc);
                break;
            case WEBSPHERE:
                deploymentManager = new KonyWebsphereDeployer(dc);
                break;
            case LIBERTY:
                deploymentManager = new KonyWebSphereLibertyDeployer(dc);
                break;
        }
        return deploymentManager;
    }

    /**
     * Credentials are used only when the config yields a callback handler, that is, when both user
     * and password are non-blank. A missing port throws NumberFormatException from getPort.
     */
    private static ModelControllerClient getJbossClient(final DeploymentConfig dc) throws UnknownHostException {
        final CallbackHandler callbackHandler = dc.getCallBackhandler();
        ModelControllerClient client = null;
        if (callbackHandler != null) {
            client = ModelControllerClient.Factory.create(dc.getHostname(), dc.getPort(), callbackHandler);
        } else {
            client = ModelControllerClient.Factory.create(dc.getHostname(), dc.getPort());
        }
        return client;
    }

	/**
	 * Returns a management client for the JBOSS server described by the given config.
	 */
	public static ModelControllerClient jbossClient(final DeploymentConfig dc) throws UnknownHostException {
		// The caller receives an open client and is responsible for closing it.
		return getJbossClient(dc);
	}

    // jboss server
    private static KonyDeploymentManager getJbossServer(final ModelControllerClient client, final DeploymentConfig dc) throws IOException {
        KonyDeploymentManager deploymentManager = null;
        // The version is read before the mode. Only an exact "7.0" selects the ActiveMQ deployers,
        // so "7.1" or a null version falls to the plain ones. Domain deployers also receive dc,
        // while standalone ones receive only the client.
        final String jbossVersion = getJbossVersion(client);
        if (isJbossDomain(client)) {
            final DomainClient domain = DomainClient.Factory.create(client);
            if ("7.0".equals(jbossVersion)) {
                deploymentManager = new KonyJbossActiveMQDomainDeployer(domain, dc);
            } else {
                deploymentManager = new KonyJbossDomainDeployer(domain, dc);
            }
        } else {
            if ("7.0".equals(jbossVersion)) {
                deploymentManager = new KonyJbossActiveMQStandaloneDeployer(client);
            } else {
                deploymentManager = new KonyJbossStandaloneDeployer(client);
            }
        }
        return deploymentManager;
    }

    private static boolean isJbossDomain(final ModelControllerClient client) throws IOException {
        final String jbossMode = getJbossMode(client);
        // A failed query leaves the mode null, and any other launch type counts as not domain, so
        // both lead to a standalone deployer.
        if ("DOMAIN".equals(jbossMode)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the root launch-type attribute and returns its string on success, or an empty string
     * when the result is undefined. When the operation fails it logs the failure description and
     * returns null.
     */
    public static String getJbossMode(final ModelControllerClient client) throws IOException {
        final ModelNode node = Operations.createReadAttributeOperation(new ModelNode().setEmptyList(), "launch-type");
        final ModelNode opResult = client.execute(node);

        String jbossMode = null;
        if (Operations.isSuccessfulOutcome(opResult)) {
            jbossMode = opResult.hasDefined("result") ? opResult.get("result").asString() : "";
            LOGGER.D().debugLog(Logger.T, "Jboss Mode: {}", jbossMode);
        } else {
            LOGGER.D().debugLog(Logger.T, "Failed to find the jboss mode: {}", Operations.getFailureDescription(opResult));
        }
        return jbossMode;
    }

    // jboss server
    public static String getJbossVersion(final ModelControllerClient client) throws IOException {
        // Reads the root resource and keeps the product version up to the first dot at or after
        // index 2, so "7.0.9.GA" becomes "7.0". A version with no such dot makes substring throw,
        // while an IOException from execute is logged and yields null.
        final ModelNode op = new ModelNode();
        op.get("operation").set("read-resource");
        try {
            final ModelNode returnVal = client.execute(op);

            final String originalProductVersion = returnVal.get("result").get("product-version").asString();
            final String usableProductVersion = originalProductVersion.substring(0, originalProductVersion.indexOf('.', 2));
            LOGGER.I().infoLog(Logger.T, "Version for the Installed JBoss is {}", usableProductVersion);

            return usableProductVersion;
        } catch (final IOException e) {
            LOGGER.E().errorLog(Logger.T, "Unable to get Server version of installation");
        }

        return null;
    }

    /**
     * Returns the JBoss launch type, or null for any other server type and on any exception; the
     * temporary client is closed in the finally block.
     */
    public static String getManagementServerMode(final DeploymentConfig dc) throws IOException {
        LOGGER.D().debugLog(Logger.T, "Checking if the server is management server");

        ModelControllerClient client = null;
        String jbossMode = null;
        try {
            switch (dc.getAppServerType()) {
                case JBOSS:
                    client = getJbossClient(dc);
                    jbossMode = getJbossMode(client);
                    break;
                default:
                    return null;
            }
        } catch (final Exception ex) {
            LOGGER.D().debugLog(Logger.T, "Problem occurred while getting the Management Server Mode Information", ex);
            return null;
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return jbossMode;
    }

    /**
     * Probes connectivity by building a manager and listing its applications, returning false on
     * any exception, including the one from a null manager when no server type matches. The
     * manager is closed through DeployUtil in the finally block.
     */
    public static boolean canConnectToServerUsingDc(final DeploymentConfig dc) {
        KonyDeploymentManager deploymentManager = null;
        try {
            deploymentManager = DeploymentFactory.getDeploymentManager(dc);
            deploymentManager.getServerApplications();

            LOGGER.D().debugLog(Logger.T, "able to connect to application server with the given details");

            return true;
        } catch (final IOException e) {
            LOGGER.E().errorLog(Logger.T, "Problem occurred while getting the Management Server ", e);
        } catch (final DeploymentException e) {
            LOGGER.E().errorLog(Logger.T, "Problem occurred while getting the deployed applications ", e);
        } catch (final Exception e) {
            LOGGER.E().errorLog(Logger.T, "Problem occurred while checking connectivity to server ", e);
        } finally {
            DeployUtil.closeDeploymentManager(deploymentManager);
        }
        LOGGER.D().debugLog(Logger.T, "Not able to connect to application server with the given details");
        return false;
    }

    private DeploymentFactory() {
    }

}
