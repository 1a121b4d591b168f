package com.wellato.admin.deployment.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.admin.deployment.AppServerType;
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
import java.util.stream.Collectors;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.Operations;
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
class JbossStandaloneDeployerTest {

    static final String USER = "deployer";
    static final String PASSWORD = "deployer-secret1!";
    private static final String APP_URL = "http://127.0.0.1:8080/jsapp/index.html";

    /**
     * JUnit gives each test its own temporary directory, so the WARs that app builds under one
     * name never collide across tests.
     */
    @TempDir
    Path dir;

    private KonyDeploymentManager manager;

    @BeforeAll
    static void startWildfly() {
        TestServers.start("wildfly");
    }

    @AfterAll
    static void stopWildfly() {
        TestServers.stop("wildfly");
    }

    /**
     * Every manager, probe and read in this file, and in both legacy-messaging tests, goes through
     * this address and management user.
     */
    static DeploymentConfig config() {
        return TestServers.config(AppServerType.JBOSS, "127.0.0.1", 9990, USER, PASSWORD);
    }

    /** Runs one operation on a client of its own and gives its result; a failed one throws. */
    static ModelNode read(ModelNode operation) throws IOException {
        // Opens a client of its own rather than the manager's, so assertions see the server's
        // actual model. Try-with-resources closes the client even when the outcome is a failure.
        try (ModelControllerClient client = DeploymentFactory.jbossClient(config())) {
            ModelNode result = client.execute(operation);
            // Turning a failed outcome into IOException lets datasourceCreateAndRemove assert that
            // a removed resource is gone, and lets serverState report null while the server is
            // down.
            if (!Operations.isSuccessfulOutcome(result)) {
                throw new IOException(Operations.getFailureDescription(result).asString());
            }
            return Operations.readResult(result);
        }
    }

    /**
     * Pairs are read as name, value: address("subsystem", "ee") gives the single element
     * subsystem=ee. With no arguments it gives the empty list, the server root. An odd count reads
     * past the array end on the last pair and throws.
     */
    static ModelNode address(String... pairs) {
        // Starting from an empty list rather than an undefined node keeps the zero-pair case a
        // valid root address.
        ModelNode address = new ModelNode().setEmptyList();
        for (int i = 0; i < pairs.length; i += 2) {
            address.add(pairs[i], pairs[i + 1]);
        }
        return address;
    }

    /**
     * Builds a WAR with the given file name in the test's temp directory, serving text, and points
     * a new config's app name at its absolute path.
     */
    private DeploymentConfig app(String name, String text) throws IOException {
        DeploymentConfig dc = config();
        dc.setAppName(TestServers.war(dir, name, text).getAbsolutePath());
        return dc;
    }

    /**
     * Used on ids returned by deploy, reload and undeploy calls. The one-argument
     * getDeployementStatus is only used to show that an unknown id gives null.
     */
    private DeployStatus statusOf(String id) throws Exception {
        return manager.getDeployementStatus(id, true).getStatus();
    }

    @BeforeEach
    void connect() throws IOException {
        manager = DeploymentFactory.getDeploymentManager(config());
    }

    @AfterEach
    void release() throws Exception {
        // unDeployAll returns null when nothing is deployed, as deployByPathAndUndeployAll
        // asserts, so it is only called when applications remain. Its id is waited on before the
        // manager is closed.
        if (!manager.getServerApplications().isEmpty()) {
            manager.getDeployementStatus(manager.unDeployAll(), true);
        }
        DeployUtil.closeDeploymentManager(manager);
    }

    @Test
    void factoryPicksTheStandaloneDeployerAndProbes() throws IOException {
        // Port 9990 with the configured user must yield the standalone deployer and the mode
        // "STANDALONE".
        assertInstanceOf(KonyJbossStandaloneDeployer.class, manager);
        assertEquals("STANDALONE", DeploymentFactory.getManagementServerMode(config()));
        assertTrue(DeploymentFactory.canConnectToServerUsingDc(config()));
        // The probe is expected to succeed with null credentials as well. It only answers false
        // for port 9991, where nothing listens.
        assertTrue(DeploymentFactory.canConnectToServerUsingDc(
                TestServers.config(AppServerType.JBOSS, "127.0.0.1", 9990, null, null)));
        assertFalse(DeploymentFactory.canConnectToServerUsingDc(
                TestServers.config(AppServerType.JBOSS, "127.0.0.1", 9991, USER, PASSWORD)));
    }

    @Test
    void addContentAndForceAddLeaveItDisabled() throws Exception {
        // addContent uploads the archive without enabling it: the deployment resource exists, yet
        // enabled reads false.
        assertEquals(DeployStatus.deployed, statusOf(manager.addContent(app("jsapp.war", "one"))));
        ModelNode first = read(Operations.createReadResourceOperation(address("deployment", "jsapp.war")));
        assertFalse(first.get("enabled").asBoolean());

        // The second argument true replaces an existing deployment of the same name. Content built
        // from "two" gives a different content hash than "one", and the deployment still stays
        // disabled.
        assertEquals(DeployStatus.deployed, statusOf(manager.addContent(app("jsapp.war", "two"), true)));
        ModelNode second = read(Operations.createReadResourceOperation(address("deployment", "jsapp.war")));
        assertNotEquals(first.get("content"), second.get("content"));
        assertFalse(second.get("enabled").asBoolean());
    }

    @Test
    void deployRedeployReloadAndUndeploy() throws Exception {
        assertEquals(DeployStatus.deployed, statusOf(manager.deploy(app("jsapp.war", "one"))));
        assertEquals("one", TestServers.get(APP_URL));
        assertTrue(manager.getServerApplications().contains(new WebApplication("jsapp.war")));
        assertTrue(manager.isWebAppRunningonServer("jsapp.war"));
        assertFalse(manager.isWebAppRunningonServer("other.war"));

        // reDeploy replaces content under the same name; the page switches from "one" to "two"
        // without an undeploy in between.
        assertEquals(DeployStatus.deployed, statusOf(manager.reDeploy(app("jsapp.war", "two"))));
        assertEquals("two", TestServers.get(APP_URL));

        assertEquals(DeployStatus.deployed, statusOf(manager.reload("jsapp.war")));
        assertEquals("two", TestServers.get(APP_URL));

        // Once the app is gone, TestServers.get gives null for its URL.
        assertEquals(DeployStatus.deployed, statusOf(manager.unDeployApp("jsapp.war")));
        assertFalse(manager.isWebAppRunningonServer("jsapp.war"));
        assertNull(TestServers.get(APP_URL));
    }

    @Test
    void deployByPathAndUndeployAll() throws Exception {
        // Nothing is deployed yet, so unDeployAll returns null instead of an id.
        assertNull(manager.unDeployAll());
        // deploy also accepts a bare path string, alongside the config form used for b.war.
        assertEquals(DeployStatus.deployed, statusOf(manager.deploy(TestServers.war(dir, "a.war", "a").getAbsolutePath())));
        assertEquals(DeployStatus.deployed, statusOf(manager.deploy(app("b.war", "b"))));
        assertEquals(2, manager.getServerApplications().size());

        DeploymentConfig ignoreMissing = app("a.war", "a");
        // UNDEPLOY_IGNORE_MISSING is run twice through performDeployAction. The first run removes
        // a.war and leaves only b.war. The second run, with a.war already gone, returns null
        // instead of failing.
        ignoreMissing.setDeploymentType(DeploymentTypeEnum.UNDEPLOY_IGNORE_MISSING);
        assertEquals(DeployStatus.deployed, statusOf(((KonyJbossStandaloneDeployer) manager).performDeployAction(ignoreMissing)));
        assertEquals(Arrays.asList(new WebApplication("b.war")), manager.getServerApplications());
        assertNull(((KonyJbossStandaloneDeployer) manager).performDeployAction(ignoreMissing));

        assertEquals(DeployStatus.deployed, statusOf(manager.unDeployAll()));
        assertTrue(manager.getServerApplications().isEmpty());
    }

    @Test
    void brokenArchiveFailsWithTheServersMessage() throws Exception {
        // app with null text produces an archive the server cannot deploy. The failed status must
        // carry a server message that names the archive.
        DeployResponseBean status = manager.getDeployementStatus(manager.deploy(app("broken.war", null)), true);
        assertEquals(DeployStatus.deploy_failed, status.getStatus());
        assertTrue(status.getMessage().contains("broken.war"), status.getMessage());
        assertNull(manager.getDeployementStatus("no-such-id"));
    }

    @Test
    void datasourceCreateAndRemove() throws Exception {
        DataSourceConfig ds = new DataSourceConfig();
        ds.setDataSourceName("DeployerDS");
        ds.setDataSourceJndiName("java:jboss/datasources/DeployerDS");
        ds.setDataSourceDriverName("h2");
        ds.setDataSourcePoolName("DeployerPool");
        ds.setDataSourceConnectionUrl("jdbc:h2:mem:deployer;DB_CLOSE_DELAY=-1");
        ds.setDataSourceUserName("sa");
        ds.setDataSourcePassword("sa");
        ds.setEnabled(true);
        ds.setUseJavaContext(true);
        ds.setNewConnectionSql("SELECT 1");
        // An empty string means the datasource was created. The stored connection-url is then read
        // back from the datasources subsystem.
        assertEquals("", manager.createDatasource(ds));
        assertEquals("jdbc:h2:mem:deployer;DB_CLOSE_DELAY=-1", read(Operations.createReadAttributeOperation(
                address("subsystem", "datasources", "data-source", "DeployerDS"), "connection-url")).asString());
        // Creating the same name again returns a non-empty message rather than throwing.
        assertFalse(manager.createDatasource(ds).isEmpty());
        assertTrue(manager.checkDatasource("DeployerDS"));
        assertEquals("", manager.removeDatasource(ds));
        assertFalse(manager.checkDatasource("DeployerDS"));
        // After removal, reading the resource fails, which read turns into IOException.
        assertThrows(IOException.class, () -> read(Operations.createReadResourceOperation(
                address("subsystem", "datasources", "data-source", "DeployerDS"))));

        // A second round on the same name works only because the first removal succeeded. Turning
        // validation on must store the check SQL as check-valid-connection-sql.
        ds.setValidationPropertiesAvailable(true);
        ds.setValidationOnMatchEnabled(Boolean.TRUE);
        ds.setBackgroundvalidationMillis(10000L);
        ds.setValidConnectionCheckSql("SELECT 1");
        assertEquals("", manager.createDatasource(ds));
        assertEquals("SELECT 1", read(Operations.createReadAttributeOperation(
                address("subsystem", "datasources", "data-source", "DeployerDS"), "check-valid-connection-sql")).asString());
        assertEquals("", manager.removeDatasource(ds));
    }

    @Test
    void activeMqVariantCreatesChecksAndDeletesTopicAndConnectionFactory() throws Exception {
        DeploymentConfig dc = config();
        dc.setJmsTopicName("DeployerTopic");
        dc.setJmsTopicJNDIName("jms/DeployerTopic");
        dc.setJmsConnectionFactoryName("DeployerCF");
        dc.setJmsConnectionFactoryJNDIName("jms/DeployerCF");
        // Built directly from a jbossClient to test the ActiveMQ variant whatever the factory
        // would pick. The finally block closes it.
        KonyDeploymentManager activeMq = new KonyJbossActiveMQStandaloneDeployer(DeploymentFactory.jbossClient(dc));
        try {
            assertEquals("", activeMq.createMessageService(dc));
            // The configured JNDI name "jms/DeployerTopic" is stored as
            // "java:/jboss/exported/jms/DeployerTopic", and the factory is bound to
            // "http-connector".
            assertEquals("java:/jboss/exported/jms/DeployerTopic", read(Operations.createReadAttributeOperation(
                    address("subsystem", "messaging-activemq", "server", "default", "jms-topic", "DeployerTopic"), "entries"))
                    .get(0).asString());
            assertEquals("http-connector", read(Operations.createReadAttributeOperation(
                    address("subsystem", "messaging-activemq", "server", "default", "connection-factory", "DeployerCF"),
                    "connectors")).get(0).asString());
            assertTrue(activeMq.checkJMSService("DeployerTopic", dc));
            assertNotEquals("", activeMq.createMessageService(dc), "the topic exists already");

            activeMq.deleteMessageService(dc);
            assertFalse(activeMq.checkJMSService("DeployerTopic", dc));
            // Only the connection factory is pre-created, because the topic was just deleted.
            // createMessageService must then report the existing factory, and the following delete
            // must leave neither a topic nor a factory, as the server read confirms.
            ModelNode factory = Operations.createAddOperation(address("subsystem", "messaging-activemq", "server", "default",
                    "connection-factory", "DeployerCF"));
            factory.get("entries").add("java:jboss/exported/jms/DeployerCF");
            factory.get("connectors").add("http-connector");
            read(factory);
            assertNotEquals("", activeMq.createMessageService(dc), "the connection factory exists already");
            activeMq.deleteMessageService(dc);
            ModelNode server = read(Operations.createReadResourceOperation(address("subsystem", "messaging-activemq", "server", "default")));
            assertFalse(server.get("jms-topic").has("DeployerTopic"));
            assertFalse(server.get("connection-factory").has("DeployerCF"));
        } finally {
            DeployUtil.closeDeploymentManager(activeMq);
        }
    }

    @Test
    void jmsModuleBecomesAGlobalModule() throws Exception {
        DeploymentConfig dc = config();
        dc.setJmsModules(Arrays.asList("javax.jms.api"));
        ((KonyJbossStandaloneDeployer) manager).createJMSModule(dc);
        assertEquals("javax.jms.api", read(Operations.createReadAttributeOperation(address("subsystem", "ee"), "global-modules"))
                .get(0).get("name").asString());
        dc.setJmsModules(Arrays.asList("javax.transaction.api", "javax.jms.api"));
        ((KonyJbossStandaloneDeployer) manager).createJMSModule(dc);
        assertEquals("[javax.jms.api, javax.transaction.api]", read(Operations.createReadAttributeOperation(
                address("subsystem", "ee"), "global-modules")).asList().stream().map(module -> module.get("name").asString())
                .collect(Collectors.toList()).toString());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void restartBringsTheServerBack() throws Exception {
        // An empty string means the restart was accepted. The server then has up to 120 units of
        // TestServers.eventually to accept the probe and report server-state "running".
        assertEquals("", manager.restartServer());
        assertTrue(TestServers.eventually(120, () -> DeploymentFactory.canConnectToServerUsingDc(config())
                && "running".equals(serverState())));
    }

    /**
     * Reads server-state at the root address. Any read failure while the server restarts becomes
     * null, so the polling keeps trying instead of throwing.
     */
    private static String serverState() {
        try {
            return read(Operations.createReadAttributeOperation(new ModelNode().setEmptyList(), "server-state")).asString();
        } catch (IOException e) {
            return null;
        }
    }
}
