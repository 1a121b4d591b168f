/*
 * Creates, checks and removes an ActiveMQ JMS topic and connection factory on the default server
 * of the standalone messaging-activemq subsystem, sending each operation through getDomainClient.
 * Creation and removal run the topic step before the connection factory step, and the first
 * DeploymentException ends the sequence. checkJMSService reads the server resource once and looks
 * up both names.
 */
package com.wellato.admin.deployment.jboss;

import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.dmr.ModelNode;

public class KonyJbossActiveMQStandaloneDeployer extends KonyJbossStandaloneDeployer {

    private static final Logger LOGGER = Logger.getLogger(KonyJbossActiveMQStandaloneDeployer.class);

    public KonyJbossActiveMQStandaloneDeployer(ModelControllerClient client) {
        super(client);
    }

    @Override
    public String createMessageService(DeploymentConfig dc) throws DeploymentException {
        try {
            configureJMSTopicWithActiveMQ(dc, "add");
            configureJmsConnectionFactoryWithActiveMQ(dc, "add");
            // An empty string marks success, so callers tell success from failure by whether the
            // returned text is empty.
            return "";
        } catch (DeploymentException e) {
            LOGGER.E().errorLog(Logger.T, "Error while creating messaging service", e);
            // Failures are returned as text instead of thrown; for a topic failure the text is the
            // generic wrapper message, not the server's description.
            return e.getMessage();
        }
    }

    @Override
    public boolean checkJMSService(String jmsServiceName, DeploymentConfig dc) throws DeploymentException {
        // True when the topic and the connection factory that createMessageService adds both exist.
        // The ActiveMQ setup adds no security settings, so none are checked. An error counts as
        // not present.
        try {
            // One non-recursive read of the default server gives both child maps, so no separate
            // query per name is needed.
            final ModelNode result = readResource(getDomainClient(),
                    new ModelNode().add("subsystem", "messaging-activemq").add("server", "default"));
            // If the server resource cannot be read, the result is undefined and both lookups are
            // false, so the method returns false without an exception.
            return result.get("jms-topic").has(dc.getJmsTopicName())
                    && result.get("connection-factory").has(dc.getJmsConnectionFactoryName());
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error while checking messaging service", e);
            return false;
        }
    }

    @Override
    public void deleteMessageService(DeploymentConfig dc) throws DeploymentException {
        // Removes in the creation order and stops at the first failure, which is logged only.
        try {
            configureJMSTopicWithActiveMQ(dc, "remove");
            configureJmsConnectionFactoryWithActiveMQ(dc, "remove");
        } catch (DeploymentException e) {
            LOGGER.E().errorLog(Logger.T, "Error while deleting messaging service", e);
        }
    }

    /**
     * Adds new JMS topic to JBOSS.
     *
     * @throws DeploymentException
     */
    private void configureJMSTopicWithActiveMQ(final DeploymentConfig dc, String operation) throws DeploymentException {

        // The topic's JNDI entry is this prefix plus the configured name: a JNDI name of topic/A
        // becomes java:/jboss/exported/topic/A.
        final String jmsTopicJndiPrefix = "java:/jboss/exported/";
        ModelNode retVal = null;

        try {
            final ModelNode op = new ModelNode();
            // The caller passes add or remove, and the same address and entries are sent in both
            // cases.
            op.get("operation").set(operation);
            // get creates the address list inside op, so the adds below build
            // subsystem=messaging-activemq, server=default, jms-topic=<topic name> in place.
            final ModelNode address = op.get("address");
            address.add("subsystem", "messaging-activemq");
            address.add("server", "default");
            address.add("jms-topic", dc.getJmsTopicName());
            final ModelNode entries = op.get("entries");
            entries.add(jmsTopicJndiPrefix + dc.getJmsTopicJNDIName());
            // A management failure comes back as an outcome in the returned node, while a
            // communication problem throws IOException.
            retVal = getDomainClient().execute(op);

            if (Operations.isSuccessfulOutcome(retVal)) {
                LOGGER.I().infoLog(Logger.T, "Configuring JMS Topic is success.");
            } else {
                // The catch below also catches this exception and wraps it, so the caller sees
                // Error while configuring JMS Topic. with this description only as the cause.
                throw new DeploymentException(Operations.getFailureDescription(retVal).asString());
            }
        } catch (final Exception e) {
            LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Topic. ", e);
            throw new DeploymentException("Error while configuring JMS Topic.", e);
        }
    }

    /**
     * Adds new JMS Connection Factory to JBOSS.
     *
     * @throws DeploymentException
     **/
    private void configureJmsConnectionFactoryWithActiveMQ(final DeploymentConfig dc, String operator) throws DeploymentException {

        ModelNode retVal = null;
        final String connectorType = "http-connector";
        final ModelNode connector = new ModelNode();
        // The connectors attribute becomes a one-element list holding http-connector.
        connector.add(connectorType);
        // For a connection factory JNDI name of cf/A the entry becomes java:jboss/exported/cf/A.
        final String jmsConnectionFactoryJndiPrefix = "java:jboss/exported/";

        try {
            final ModelNode op = new ModelNode();

            final ModelNode entries = op.get("entries");
            entries.add(jmsConnectionFactoryJndiPrefix + dc.getJmsConnectionFactoryJNDIName());

            op.get("operation").set(operator);
            final ModelNode address = op.get("address");
            address.add("subsystem", "messaging-activemq");
            address.add("server", "default");
            address.add("connection-factory", dc.getJmsConnectionFactoryName());
            op.get("connectors").set(connector);
            retVal = getDomainClient().execute(op);

            if (Operations.isSuccessfulOutcome(retVal)) {
                LOGGER.I().infoLog(Logger.T, "Configuring JMS ConnectionFactory is success.");
            } else {
                // Unlike the topic step, this exception passes the IOException handler below
                // untouched, so its message carries the server's failure description.
                throw new DeploymentException("Error while configuring JMS Connection Factory: "
                        + Operations.getFailureDescription(retVal).asString());
            }
        } catch (final IOException e) {
            // Only communication errors reach this handler and are wrapped.
            LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Connection Factory. ", e);
            throw new DeploymentException("Error while configuring JMS Connection Factory.", e);
        }
    }
}
