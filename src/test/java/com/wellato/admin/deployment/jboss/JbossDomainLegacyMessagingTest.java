/*
 * Runs the shared message-service scenario against the "wildfly-domain-legacy" server, which
 * DeploymentFactory must resolve to KonyJbossDomainDeployer. Before the scenario, the test writes
 * one global module into the full profile's ee subsystem. The final assertion then shows that the
 * deployer appends its configured JMS module after that entry and does not replace the list. The
 * server is started once before the class runs and stopped after it.
 */
package com.wellato.admin.deployment.jboss;

import static com.wellato.admin.deployment.jboss.JbossStandaloneDeployerTest.address;
import static com.wellato.admin.deployment.jboss.JbossStandaloneDeployerTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;

import java.util.stream.Collectors;

import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.dmr.ModelNode;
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
        ModelNode ee = address("profile", "full", "subsystem", "ee");
        ModelNode modules = new ModelNode();
        modules.add().get("name").set("org.apache.commons.lang3");
        // Seeds the list with one entry. If the write fails, read throws IOException and the test
        // stops before any deployer call.
        read(Operations.createWriteAttributeOperation(ee, "global-modules", modules));
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        assertInstanceOf(KonyJbossDomainDeployer.class, manager);
        JbossLegacyMessagingTest.createCheckAndDelete(manager, dc);
        // Only the full profile is read back. The expected two-entry order, seeded module first
        // and javax.jms.api second, proves the deployer appended to the existing list.
        assertEquals("[org.apache.commons.lang3, javax.jms.api]", read(Operations.createReadAttributeOperation(ee, "global-modules"))
                .asList().stream().map(module -> module.get("name").asString()).collect(Collectors.toList()).toString());
    }
}
