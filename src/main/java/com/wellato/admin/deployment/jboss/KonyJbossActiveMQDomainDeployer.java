package com.wellato.admin.deployment.jboss;

import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;
import java.util.Set;

import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.as.controller.client.helpers.domain.DomainClient;
import org.jboss.dmr.ModelNode;

/**
 * Creates an ActiveMQ JMS topic and connection factory in every domain profile returned by
 * getProfiles. A profile without the ActiveMQ server takes no part, so its failure is passed over.
 */
public class KonyJbossActiveMQDomainDeployer extends KonyJbossDomainDeployer {

    private static final Logger LOGGER = Logger.getLogger(KonyJbossActiveMQDomainDeployer.class);

    public KonyJbossActiveMQDomainDeployer(DomainClient client, DeploymentConfig deploymentConfig) {
        super(client, deploymentConfig);
    }

    @Override
    public String createMessageService(DeploymentConfig dc) throws DeploymentException {
        // Failures from both steps are logged, and their message is returned in place of "". If
        // the topic step throws, the connection factory step is skipped.
        try {
            configureJMSTopicWithActiveMQ(dc, "add");
            configureJmsConnectionFactoryWithActiveMQ(dc, "add");
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Unable to create messaging Subsystem for ActiveMQ on given Server", e);
            return e.getMessage();
        }
        return "";
    }

    @Override
    public boolean checkJMSService(String jmsService, DeploymentConfig dc) throws DeploymentException {
        // True when the topic and the connection factory that createMessageService adds each exist
        // in some profile. The ActiveMQ setup adds no security settings, so none are checked. An
        // error counts as not present.
        try {
            boolean topic = false;
            boolean connectionFactory = false;
            for (String profileName : getProfiles()) {
                final ModelNode result = readResource(getDomainClient(), new ModelNode().add("profile", profileName)
                        .add("subsystem", "messaging-activemq").add("server", "default"));
                topic |= result.get("jms-topic").has(dc.getJmsTopicName());
                connectionFactory |= result.get("connection-factory").has(dc.getJmsConnectionFactoryName());
            }
            return topic && connectionFactory;
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Unable to check messaging Subsystem for ActiveMQ on given Server", e);
            return false;
        }
    }

    @Override
    public void deleteMessageService(DeploymentConfig dc) throws DeploymentException {
        // Removes in the creation order from every profile and stops at the first failure, which
        // is logged only.
        try {
            configureJMSTopicWithActiveMQ(dc, "remove");
            configureJmsConnectionFactoryWithActiveMQ(dc, "remove");
        } catch (DeploymentException e) {
            LOGGER.E().errorLog(Logger.T, "Error while deleting messaging service", e);
        }
    }

    private static ModelNode activeMqServer(String profileName) {
        return new ModelNode().add("profile", profileName).add("subsystem", "messaging-activemq").add("server", "default");
    }

    /**
     * Adds new JMS topic to JBOSS.
     *
     * @throws DeploymentException
     */
    private void configureJMSTopicWithActiveMQ(final DeploymentConfig dc, String operation) throws DeploymentException {
        // Names under java:jboss/exported are the ones JBoss exposes to remote JNDI clients.
        final String jmsTopicJndiPrefix = "java:/jboss/exported/";

        ModelNode retVal = null;

        try {
            // Sends one operation per profile. For a profile named "full" the address is
            // profile=full, subsystem=messaging-activemq, server=default, jms-topic=<topic name>.
            final Set<String> keys = getProfiles();
            for (String profileName : keys) {
                final ModelNode op = new ModelNode();
                op.get("operation").set(operation);
                final ModelNode address = op.get("address");
                address.add("profile", profileName);
                address.add("subsystem", "messaging-activemq");
                address.add("server", "default");
                address.add("jms-topic", dc.getJmsTopicName());
                final ModelNode entries = op.get("entries");
                entries.add(jmsTopicJndiPrefix + dc.getJmsTopicJNDIName());
                retVal = getDomainClient().execute(op);
                checkMessagingOutcome(retVal, activeMqServer(profileName), "JMS Topic");
            }
            if (Operations.isSuccessfulOutcome(retVal)) {
                LOGGER.I().infoLog(Logger.T, "Configuring JMS Topic is success.");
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
        // The list holds the single connector name "http-connector". It must already exist on the
        // default ActiveMQ server of each profile.
        connector.add(connectorType);
        final String jmsConnectionFactoryJndiPrefix = "java:jboss/exported/";
        try {
            final Set<String> keys = getProfiles();

            // Uses the same address layout as the topic, ending in connection-factory=<factory
            // name>.
            for (String profileName : keys) {

                final ModelNode op = new ModelNode();

                final ModelNode entries = op.get("entries");
                entries.add(jmsConnectionFactoryJndiPrefix + dc.getJmsConnectionFactoryJNDIName());

                op.get("operation").set(operator);
                final ModelNode address = op.get("address");
                address.add("profile", profileName);
                address.add("subsystem", "messaging-activemq");
                address.add("server", "default");
                address.add("connection-factory", dc.getJmsConnectionFactoryName());
                op.get("connectors").set(connector);
                retVal = getDomainClient().execute(op);
                checkMessagingOutcome(retVal, activeMqServer(profileName), "JMS Connection Factory");
            }
            if (Operations.isSuccessfulOutcome(retVal)) {
                LOGGER.I().infoLog(Logger.T, "Configuring JMS ConnectionFactory is success.");
            }
        } catch (final IOException e) {
            LOGGER.E().errorLog(Logger.T, "Not able to configure JMS Connection Factory. ", e);
            throw new DeploymentException("Error while configuring JMS Connection Factory.", e);
        }
    }
}
