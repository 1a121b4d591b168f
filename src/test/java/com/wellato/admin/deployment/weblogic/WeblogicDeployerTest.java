/*
 * Tests the WebLogic deployer against a ManagementServer started in-process on port 17001,
 * configured from the domain.properties resource next to that class. The helper held reads that
 * server's edit tree directly to check what the deployer stored. One test instead points at a
 * throwaway HttpServer whose jobs always fail. openConnections reads the Linux TCP tables to show
 * that status polls do not leave sockets open. Server groups are given as comma-separated target
 * names, with clusters written as "name (Cluster)".
 */
package com.wellato.admin.deployment.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wellato.admin.deployment.AppServerType;
import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;
import com.wellato.admin.deployment.WebApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.weblogic.ManagementServer;

class WeblogicDeployerTest {

    private static final int PORT = 17001;
    /**
     * One server for the whole class, so anything a test creates stays visible to later tests
     * until that test removes it.
     */
    private static ManagementServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = ManagementServer.class.getResourceAsStream("domain.properties")) {
            settings.load(in);
        }
        server = ManagementServer.start(PORT, settings);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    /**
     * groups becomes the comma-separated target list: "" for none, plain names for servers, and a
     * " (Cluster)" suffix for clusters, the form getServerGroups returns.
     */
    private static DeploymentConfig config(String groups, String password) {
        DeploymentConfig dc = TestServers.config(AppServerType.WEBLOGIC, "127.0.0.1", PORT, "weblogic", password);
        dc.setServergroups(groups);
        return dc;
    }

    /** What the stand-in holds at an edit-tree path. */
    private static JSONObject held(String path) throws Exception {
        // A non-success reply makes getInputStream throw, so a missing edit-tree path fails the
        // test with IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT
                + "/management/weblogic/latest/edit" + path).openConnection();
        // Asks for the socket to be closed after the reply, so these reads do not leave kept-alive
        // connections to PORT that openConnections would count.
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("weblogic:welcome1".getBytes()));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void serverGroupsListStandaloneServersThenClusters() throws Exception {
        // Standalone servers are listed before clusters, and clusters carry the " (Cluster)"
        // suffix.
        assertEquals(Arrays.asList("AdminServer", "cluster1 (Cluster)"),
                DeploymentFactory.getDeploymentManager(config("", "welcome1")).getServerGroups());
    }

    @Test
    void deployToClusterAndServerPollListRedeployAndUndeploy() throws Exception {
        DeploymentConfig dc = config("cluster1 (Cluster),AdminServer", "welcome1");
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        dc.setAppName(TestServers.war(dir, "wapp.war", "one").getAbsolutePath());
        String id = manager.deploy(dc);
        // Each one-argument call here is a single poll: the first must see the job still deploying
        // and the second must see it done.
        assertEquals(DeployStatus.deploying, manager.getDeployementStatus(id).getStatus());
        assertEquals(DeployStatus.deployed, manager.getDeployementStatus(id).getStatus());
        // No socket to PORT may remain established or half-closed once the polls have finished.
        assertEquals(0, openConnections(), "the polls' connections are closed");
        // The stored targets list AdminServer first and cluster1 second, although the config named
        // the cluster first.
        assertEquals("[{\"identity\":[\"servers\",\"AdminServer\"]},{\"identity\":[\"clusters\",\"cluster1\"]}]",
                held("/appDeployments").getJSONArray("items").getJSONObject(0).getJSONArray("targets").toString());

        DeploymentConfig adminOnly = config("AdminServer", "welcome1");
        KonyDeploymentManager adminManager = DeploymentFactory.getDeploymentManager(adminOnly);
        adminOnly.setAppName(TestServers.war(dir, "admin.war", "admin").getAbsolutePath());
        assertEquals(DeployStatus.deployed, adminManager.getDeployementStatus(adminManager.deploy(adminOnly), true).getStatus());
        assertTrue(adminManager.isWebAppRunningonServer("admin.war"));
        KonyDeploymentManager clusterManager = DeploymentFactory.getDeploymentManager(config("cluster1 (Cluster)", "welcome1"));
        // A manager targeting only the cluster sees wapp.war but not admin.war, so listing and the
        // running check follow the configured targets.
        assertEquals(Arrays.asList(new WebApplication("wapp.war")), clusterManager.getServerApplications());
        assertFalse(clusterManager.isWebAppRunningonServer("admin.war"));

        String redeployed = manager.reDeploy(dc);
        assertEquals(DeployStatus.deployed, manager.getDeployementStatus(redeployed, true).getStatus());
        assertTrue(manager.isWebAppRunningonServer("wapp.war"));

        assertEquals(DeployStatus.deployed, manager.getDeployementStatus(manager.unDeployApp("wapp.war"), true).getStatus());
        assertFalse(manager.isWebAppRunningonServer("wapp.war"));
        // Removes admin.war so later tests on the shared server do not see it.
        adminManager.unDeploy(adminOnly);
    }

    @Test
    void uploadThatIsNoArchiveFails() throws Exception {
        DeploymentConfig dc = config("AdminServer", "welcome1");
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        // A text file with a .war name: the upload is taken, but the deployment ends as
        // deploy_failed.
        Path notAnArchive = Files.writeString(dir.resolve("plain.war"), "not a zip");
        dc.setAppName(notAnArchive.toString());
        assertEquals(DeployStatus.deploy_failed, manager.getDeployementStatus(manager.deploy(dc), true).getStatus());
    }

    /** A redeploy whose undeployment job fails ends with that failure. */
    @Test
    void redeployFailsWhenTheUndeploymentFails() throws Exception {
        // Port 0 takes any free port. Every path except /job answers with a link to /job, and /job
        // always reports STATE_FAILED, so whatever job the deployer starts fails at once.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String job = "http://127.0.0.1:" + failing.getAddress().getPort() + "/job";
        failing.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/job") ? "{\"state\":\"STATE_FAILED\"}"
                    : "{\"links\":[{\"href\":\"" + job + "\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            DeploymentConfig dc = TestServers.config(AppServerType.WEBLOGIC, "127.0.0.1", failing.getAddress().getPort(), "weblogic", "welcome1");
            dc.setAppName("wapp.war");
            KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
            // Preemptive 30-second limit: a deployer that keeps polling the failed job aborts the
            // test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(DeploymentException.class, () -> manager.reDeploy(dc)));
        } finally {
            failing.stop(0);
        }
    }

    /** Connections to the stand-in that a client here holds open: established, or closed by the server alone. */
    private static long openConnections() throws IOException {
        long open = 0;
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] fields = line.trim().split("\\s+");
                if (fields[2].endsWith(String.format(":%04X", PORT)) && (fields[3].equals("01") || fields[3].equals("08"))) {
                    open++;
                }
            }
        }
        return open;
    }

    @Test
    void datasourceCreateCheckAndRemove() throws Exception {
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(config("AdminServer", "welcome1"));
        DataSourceConfig ds = new DataSourceConfig();
        ds.setDataSourceName("WlDS");
        ds.setDataSourceJndiName("jdbc/WlDS");
        ds.setDataSourceDriverName("org.h2.Driver");
        ds.setDataSourceConnectionUrl("jdbc:h2:mem:wl");
        ds.setDataSourceUserName("sa");
        ds.setDataSourcePassword("secret");
        ds.setValidConnectionCheckSql("SELECT 1");
        ds.setBackgroundvalidationMillis(30000L);
        ds.setNewConnectionSql("SET SCHEMA PUBLIC");
        // Success is an empty string, but here a duplicate throws DeploymentException instead of
        // returning a message.
        assertEquals("", manager.createDatasource(ds));
        assertThrows(DeploymentException.class, () -> manager.createDatasource(ds), "the resource exists already");
        JSONObject resource = held("/JDBCSystemResources/WlDS/JDBCResource");
        assertEquals("jdbc/WlDS", resource.getJSONObject("JDBCDataSourceParams").getJSONArray("JNDINames").getString(0));
        // SQL settings are stored with an "SQL " prefix, and 30000 ms of background validation
        // becomes 30 in testFrequencySeconds.
        assertEquals("SQL SELECT 1", resource.getJSONObject("JDBCConnectionPoolParams").getString("testTableName"));
        assertEquals(30, resource.getJSONObject("JDBCConnectionPoolParams").getInt("testFrequencySeconds"));
        assertEquals("SQL SET SCHEMA PUBLIC", resource.getJSONObject("JDBCConnectionPoolParams").getString("initSql"));
        assertEquals("jdbc:h2:mem:wl", resource.getJSONObject("JDBCDriverParams").getString("url"));
        // The user name is held as the value of a "properties" entry inside the driver's
        // properties.
        assertEquals("sa", resource.getJSONObject("JDBCDriverParams").getJSONObject("properties").getJSONObject("properties").getString("value"));
        assertTrue(manager.checkDatasource("WlDS"));
        assertEquals("", manager.removeDatasource(ds));
        assertFalse(manager.checkDatasource("WlDS"));
        // Removing a datasource that no longer exists throws.
        assertThrows(DeploymentException.class, () -> manager.removeDatasource(ds));
    }

    @Test
    void editSessionStartsAndActivatesAndFailsWhenRefused() throws Exception {
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(config("AdminServer", "welcome1"));
        manager.startSession();
        manager.saveAndActivateSession();
        // A second activation, with no new session started, must throw.
        assertThrows(DeploymentException.class, manager::saveAndActivateSession);
        KonyDeploymentManager refused = DeploymentFactory.getDeploymentManager(config("AdminServer", "wrong"));
        // With a wrong password, startSession itself throws.
        assertThrows(DeploymentException.class, refused::startSession);
        // reload with this manager must also throw DeploymentException.
        assertThrows(DeploymentException.class, () -> manager.reload("wapp.war"));
    }

    @Test
    void probeAnswersForStandInAndDeadPort() {
        assertTrue(DeploymentFactory.canConnectToServerUsingDc(config("AdminServer", "welcome1")));
        // Nothing listens on PORT + 1, so the probe must answer false there.
        DeploymentConfig dead = TestServers.config(AppServerType.WEBLOGIC, "127.0.0.1", PORT + 1, "weblogic", "welcome1");
        dead.setServergroups("AdminServer");
        assertFalse(DeploymentFactory.canConnectToServerUsingDc(dead));
    }
}
