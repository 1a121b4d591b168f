package com.wellato.admin.deployment.jboss;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;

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
        assertInstanceOf(KonyJbossDomainDeployer.class, manager);
        JbossLegacyMessagingTest.createCheckAndDelete(manager, dc);
    }
}
