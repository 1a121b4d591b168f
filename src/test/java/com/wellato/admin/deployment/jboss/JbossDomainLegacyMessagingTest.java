package com.wellato.admin.deployment.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;
import com.wellato.admin.deployment.util.DeployUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The domain deployer's own message service, on an admin-only domain whose profiles carry legacy messaging. */
class JbossDomainLegacyMessagingTest {

    @BeforeAll
    static void startDomain() {
        TestServers.start("wildfly-domain-legacy");
    }

    @AfterAll
    static void stopDomain() {
        TestServers.stop("wildfly-domain-legacy");
    }

    @Test
    void messageServiceCreateCheckAndDeleteOnEveryProfile() throws Exception {
        DeploymentConfig dc = JbossLegacyMessagingTest.jms(JbossStandaloneDeployerTest.config());
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        try {
            assertInstanceOf(KonyJbossDomainDeployer.class, manager);
            assertFalse(manager.checkJMSService("DeployerTopic", dc));
            assertEquals("", manager.createMessageService(dc));
            assertTrue(manager.checkJMSService("DeployerTopic", dc));
            manager.deleteMessageService(dc);
            assertFalse(manager.checkJMSService("DeployerTopic", dc));
        } finally {
            DeployUtil.closeDeploymentManager(manager);
        }
    }
}
