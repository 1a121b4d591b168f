/*
 * Runs the JBoss domain deployer against a WildFly domain that scripts/server.sh starts once
 * before all tests and stops after them. Each test gets a fresh manager targeting
 * main-server-group, builds wars in its own temporary directory and checks results both through
 * the manager and by reading the domain model or fetching pages over HTTP. After each test every
 * deployment is taken off all groups and out of the domain, so the other tests can run in any
 * order; only the server restart is pinned to run last.
 */
package com.wellato.admin.deployment.jboss;

import static com.wellato.admin.deployment.jboss.JbossStandaloneDeployerTest.address;
import static com.wellato.admin.deployment.jboss.JbossStandaloneDeployerTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean;
import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentTypeEnum;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.admin.deployment.util.DeployUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.as.controller.client.helpers.domain.DomainClient;
import org.jboss.dmr.ModelNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JbossDomainDeployerTest {

    /**
     * The test war's index.html returns exactly the text the war was built with; a non-200 answer
     * reads as null.
     */
    private static final String APP_URL = "http://127.0.0.1:8080/jdapp/index.html";
    /**
     * loaded.jsp prints the nanoTime taken when its page was loaded, so a changed value shows the
     * application was loaded again.
     */
    private static final String LOADED_URL = "http://127.0.0.1:8080/jdapp/loaded.jsp";
    private static final String[] PROFILES = { "default", "ha", "full", "full-ha" };

    @TempDir
    Path dir;

    private KonyDeploymentManager manager;

    @BeforeAll
    static void startDomain() {
        TestServers.start("wildfly-domain");
    }

    @AfterAll
    static void stopDomain() {
        TestServers.stop("wildfly-domain");
    }

    /**
     * Starts from the standalone test's config and only swaps the server groups; an empty string
     * names no group.
     */
    private static DeploymentConfig config(String serverGroups) {
        DeploymentConfig dc = JbossStandaloneDeployerTest.config();
        dc.setServergroups(serverGroups);
        return dc;
    }

    /**
     * Writes the war into the test's temp directory and points the config's app name at its
     * absolute path; a null text gives a war with a broken web.xml.
     */
    private DeploymentConfig app(String name, String text, String serverGroups) throws IOException {
        DeploymentConfig dc = config(serverGroups);
        dc.setAppName(TestServers.war(dir, name, text).getAbsolutePath());
        return dc;
    }

    private DeployStatus statusOf(String id) throws Exception {
        return manager.getDeployementStatus(id, true).getStatus();
    }

    @BeforeEach
    void connect() throws IOException {
        manager = DeploymentFactory.getDeploymentManager(config("main-server-group"));
    }

    /** Takes every deployment off its groups and out of the domain, whichever groups it is on. */
    @AfterEach
    void release() throws Exception {
        // Lists through the manager opened for this test, which is why the manager is closed only
        // after the loop.
        for (WebApplication app : manager.getServerApplications()) {
            for (String group : manager.getServerGroups()) {
                try {
                    // Removal from a group the deployment is not on fails; the catch lets the loop
                    // go on to the next group.
                    read(Operations.createRemoveOperation(address("server-group", group, "deployment", app.getName())));
                } catch (IOException notOnThatGroup) {
                    // nothing to take off
                }
            }
            // The domain-wide content is removed only after every group assignment, since WildFly
            // refuses to remove content still assigned to a server group.
            read(Operations.createRemoveOperation(address("deployment", app.getName())));
        }
        DeployUtil.closeDeploymentManager(manager);
    }

    @Test
    void addContentAssignsItDisabled() throws Exception {
        // addContent reports deployed, yet the group assignment it makes has enabled false and the
        // page gives no 200, so content and assignment exist without the app running.
        assertEquals(DeployStatus.deployed, statusOf(manager.addContent(app("jdapp.war", "one", "main-server-group"))));
        assertFalse(read(Operations.createReadAttributeOperation(address("server-group", "main-server-group",
                "deployment", "jdapp.war"), "enabled")).asBoolean());
        assertNull(TestServers.get(APP_URL));
    }

    @Test
    void factoryPicksTheDomainDeployerWhichListsServerGroups() throws Exception {
        assertInstanceOf(KonyJbossDomainDeployer.class, manager);
        assertEquals("DOMAIN", DeploymentFactory.getManagementServerMode(config("")));
        assertTrue(DeploymentFactory.canConnectToServerUsingDc(config("")));
        assertEquals(Arrays.asList("main-server-group", "other-server-group"), manager.getServerGroups());
    }

    @Test
    void deployToConfiguredGroupRedeployReloadAndUndeploy() throws Exception {
        assertEquals(DeployStatus.deployed, statusOf(manager.deploy(app("jdapp.war", "one", "main-server-group"))));
        assertEquals("one", TestServers.get(APP_URL));
        List<WebApplication> apps = manager.getServerApplications();
        assertEquals(1, apps.size());
        assertEquals(DeployStatus.deployed, apps.get(0).getStatus());
        assertEquals(Arrays.asList("main-server-group"), Arrays.asList(apps.get(0).getServerGroups().toArray()));
        assertTrue(manager.isWebAppRunningonServer("jdapp.war"));

        assertEquals(DeployStatus.deployed, statusOf(manager.reDeploy(app("jdapp.war", "two", "main-server-group"))));
        // Redeployed content may be served only after a delay, so the page is polled for up to 20
        // seconds.
        assertTrue(TestServers.eventually(20, () -> "two".equals(TestServers.get(APP_URL))));
        // Kept for comparison after the reload: reload uses the same war text, so only loaded.jsp
        // can show the app was restarted.
        String loaded = TestServers.get(LOADED_URL);
        assertNotNull(loaded);
        assertEquals(DeployStatus.deployed, statusOf(manager.reload(app("jdapp.war", "two", "main-server-group"))));
        assertTrue(TestServers.eventually(20, () -> {
            String reloaded = TestServers.get(LOADED_URL);
            return reloaded != null && !reloaded.equals(loaded);
        }));
        // Reload restarts without changing content, so the redeployed text is still served.
        assertEquals("two", TestServers.get(APP_URL));

        assertEquals(DeployStatus.deployed, statusOf(manager.unDeploy(app("jdapp.war", "two", "main-server-group"))));
        // After undeploy the app no longer runs and its page no longer answers 200.
        assertFalse(manager.isWebAppRunningonServer("jdapp.war"));
        assertNull(TestServers.get(APP_URL));
    }

    @Test
    void deployWithoutGroupsGoesToEveryGroupAndUndeployAllRemovesIt() throws Exception {
        // An empty group string deploys to every group, which the enabled assignment on
        // other-server-group confirms.
        assertEquals(DeployStatus.deployed, statusOf(manager.deploy(app("jdapp.war", "all", ""))));
        assertEquals("all", TestServers.get(APP_URL));
        ModelNode assigned = read(Operations.createReadResourceOperation(address("server-group", "other-server-group",
                "deployment", "jdapp.war")));
        assertTrue(assigned.get("enabled").asBoolean());
        assertEquals(DeployStatus.deployed, statusOf(manager.deploy(app("other.war", "other", ""))));

        DeploymentConfig ignoreMissing = app("other.war", "other", "");
        ignoreMissing.setDeploymentType(DeploymentTypeEnum.UNDEPLOY_IGNORE_MISSING);
        // The first ignore-missing undeploy removes other.war and reports deployed, leaving only
        // jdapp.war.
        assertEquals(DeployStatus.deployed, statusOf(((KonyJbossDomainDeployer) manager).performDeployAction(ignoreMissing)));
        assertEquals(Arrays.asList(new WebApplication("jdapp.war")), manager.getServerApplications());
        // Run again once other.war is gone, it returns null instead of an id or an exception.
        assertNull(((KonyJbossDomainDeployer) manager).performDeployAction(ignoreMissing));

        assertEquals(DeployStatus.deployed, statusOf(manager.unDeployAll()));
        assertTrue(manager.getServerApplications().isEmpty());
    }

    @Test
    void brokenArchiveFailsWithTheServersMessage() throws Exception {
        // deploy still returns an id for a war with a broken web.xml; the failure shows only in
        // its status.
        DeployResponseBean status = manager.getDeployementStatus(manager.deploy(app("broken.war", null, "main-server-group")), true);
        assertEquals(DeployStatus.deploy_failed, status.getStatus());
        assertTrue(String.valueOf(status.getMessage()).contains("broken.war"), status.getMessage());
    }

    @Test
    void datasourceOnEveryProfile() throws Exception {
        DataSourceConfig ds = new DataSourceConfig();
        ds.setDataSourceName("DomainDS");
        ds.setDataSourceJndiName("java:jboss/datasources/DomainDS");
        ds.setDataSourceDriverName("h2");
        ds.setDataSourcePoolName("DomainPool");
        ds.setDataSourceConnectionUrl("jdbc:h2:mem:domain;DB_CLOSE_DELAY=-1");
        ds.setDataSourceUserName("sa");
        ds.setDataSourcePassword("sa");
        ds.setEnabled(true);
        assertFalse(manager.checkDatasource("DomainDS"));
        assertEquals("", manager.createDatasource(ds));
        for (String profile : PROFILES) {
            // Reading a missing resource throws, so this loop fails the test unless all four
            // profiles got the data source.
            read(Operations.createReadResourceOperation(address("profile", profile, "subsystem", "datasources", "data-source", "DomainDS")));
        }
        assertTrue(manager.checkDatasource("DomainDS"));
        assertEquals("", manager.removeDatasource(ds));
        assertFalse(manager.checkDatasource("DomainDS"));

        // A profile that refuses the change fails the call, whichever profile it is.
        assertEquals("", manager.createDatasource(ds));
        read(Operations.createRemoveOperation(address("profile", "full-ha", "subsystem", "datasources", "data-source", "DomainDS")));
        // Three profiles still hold DomainDS from the second create, so creating it again clashes
        // there and the call returns a non-empty result.
        assertNotEquals("", manager.createDatasource(ds));
        read(Operations.createRemoveOperation(address("profile", "default", "subsystem", "datasources", "data-source", "DomainDS")));
        // default now lacks DomainDS, so removeDatasource returns a failure text.
        assertNotEquals("", manager.removeDatasource(ds));
        assertFalse(manager.checkDatasource("DomainDS"));
    }

    @Test
    void activeMqVariantCreatesChecksAndDeletesTopicAndConnectionFactoryInTheFullProfiles() throws Exception {
        // The ActiveMQ deployer is built directly on its own DomainClient from the same config, so
        // the finally block closes it apart from the per-test manager.
        DeploymentConfig dc = JbossLegacyMessagingTest.jms(config("main-server-group"));
        KonyDeploymentManager activeMq = new KonyJbossActiveMQDomainDeployer(
                DomainClient.Factory.create(DeploymentFactory.jbossClient(dc)), dc);
        try {
            assertEquals("", activeMq.createMessageService(dc));
            for (String profile : new String[] { "full", "full-ha" }) {
                // Both the topic and the connection factory must exist in both full profiles; read
                // throws otherwise.
                read(Operations.createReadResourceOperation(address("profile", profile, "subsystem", "messaging-activemq",
                        "server", "default", "jms-topic", "DeployerTopic")));
                read(Operations.createReadResourceOperation(address("profile", profile, "subsystem", "messaging-activemq",
                        "server", "default", "connection-factory", "DeployerCF")));
            }
            assertTrue(activeMq.checkJMSService("DeployerTopic", dc));
            assertNotEquals("", activeMq.createMessageService(dc), "the topic exists already");

            activeMq.deleteMessageService(dc);
            assertFalse(activeMq.checkJMSService("DeployerTopic", dc));
            for (String profile : new String[] { "full", "full-ha" }) {
                ModelNode server = read(Operations.createReadResourceOperation(address("profile", profile,
                        "subsystem", "messaging-activemq", "server", "default")));
                // deleteMessageService removes both the topic and the connection factory from both
                // profiles, not only the topic that checkJMSService looks at.
                assertFalse(server.get("jms-topic").has("DeployerTopic"));
                assertFalse(server.get("connection-factory").has("DeployerCF"));
            }
        } finally {
            DeployUtil.closeDeploymentManager(activeMq);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void restartServersBringsThemBack() throws Exception {
        // An empty string is the success answer; the servers then go down and come back, so their
        // state is polled for up to 180 seconds.
        assertEquals("", manager.restartServer());
        assertTrue(TestServers.eventually(180, () -> "running".equals(serverState("server-one"))
                && "running".equals(serverState("server-two"))));
    }

    private static String serverState(String server) {
        try {
            // While a server is down the read fails with IOException; returning null keeps
            // eventually polling instead of ending the test.
            return read(Operations.createReadAttributeOperation(address("host", "master", "server", server), "server-state")).asString();
        } catch (IOException e) {
            return null;
        }
    }
}
