/*
 * Tests the message-service calls of the deployer that DeploymentFactory returns for the
 * "wildfly-legacy" server. It also supplies the JMS settings and the scenario that
 * JbossDomainLegacyMessagingTest reuses on a domain server. jms fills a config in place.
 * createCheckAndDelete then takes the topic from absent, to created, to absent again, and closes
 * the manager whatever the outcome.
 */
package com.wellato.admin.deployment.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;
import com.wellato.admin.deployment.util.DeployUtil;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The standalone deployer's own message service, on WildFly --admin-only with legacy messaging. */
class JbossLegacyMessagingTest {

    @BeforeAll
    static void startWildfly() {
        TestServers.start("wildfly-legacy");
    }

    @AfterAll
    static void stopWildfly() {
        TestServers.stop("wildfly-legacy");
    }

    /**
     * Mutates the given config and returns that same object so it can wrap
     * JbossStandaloneDeployerTest.config() in one expression. The topic name set here must match
     * the "DeployerTopic" literal that createCheckAndDelete passes to checkJMSService.
     */
    static DeploymentConfig jms(DeploymentConfig dc) {
        dc.setJmsTopicName("DeployerTopic");
        dc.setJmsTopicJNDIName("jms/DeployerTopic");
        dc.setJmsConnectionFactoryName("DeployerCF");
        dc.setJmsConnectionFactoryJNDIName("jms/DeployerCF");
        dc.setJmsRoleName("deployerRole");
        dc.setJmsModules(Arrays.asList("javax.jms.api"));
        return dc;
    }

    @Test
    void messageServiceCreateCheckAndDelete() throws Exception {
        DeploymentConfig dc = jms(JbossStandaloneDeployerTest.config());
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        createCheckAndDelete(manager, dc);
    }

    /**
     * The order is required: the first check needs a server without the topic, so a topic left by
     * an earlier aborted run fails the first assertion. createMessageService reports success as an
     * empty string and a refusal as a non-empty message without throwing, which the second create
     * relies on. The finally block closes the manager even when an assertion fails.
     */
    static void createCheckAndDelete(KonyDeploymentManager manager, DeploymentConfig dc) throws Exception {
        try {
            assertFalse(manager.checkJMSService("DeployerTopic", dc));
            assertEquals("", manager.createMessageService(dc));
            assertTrue(manager.checkJMSService("DeployerTopic", dc));
            assertNotEquals("", manager.createMessageService(dc), "the topic exists already");
            manager.deleteMessageService(dc);
            assertFalse(manager.checkJMSService("DeployerTopic", dc));
        } finally {
            DeployUtil.closeDeploymentManager(manager);
        }
    }
}
