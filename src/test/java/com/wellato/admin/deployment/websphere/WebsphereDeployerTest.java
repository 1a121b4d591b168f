/*
 * Exercises the WebSphere traditional deployer against a JMX cell that Cell.serve starts once for
 * the class on PORT, configured from cell.properties. Each test builds a configuration through
 * config(groups, port, password), which sets the target server groups and remote deployment, then
 * obtains a manager and calls startSession before operations that need a live session.
 * Deployments, datasources, JMS services, shared libraries and variables are driven through the
 * manager. Several results are then checked independently by reading the cell's configuration
 * through configService(), a second admin client, instead of trusting the deployer's own answers.
 * All tests share one cell, so anything a test creates and does not remove stays visible to later
 * tests.
 */
package com.wellato.admin.deployment.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.wellato.admin.deployment.AppServerType;
import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.MobileFabricConfigurationEnum;
import com.wellato.admin.deployment.SharedLibraryConfig;
import com.wellato.admin.deployment.TestServers;
import com.wellato.admin.deployment.WebApplication;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.websphere.Cell;

class WebsphereDeployerTest {

    /**
     * PORT + 1 serves throughout as a port where connecting is expected to fail.
     */
    private static final int PORT = 18879;
    /**
     * A server target is written cell, node, server; a cluster target has no node part.
     */
    private static final String SERVER1 = "cell=cell01,node=node01,server=server1";
    private static final String CLUSTER1 = "cell=cell01,cluster=cluster1";
    /**
     * Kept so stopCell can stop the connector server that startCell created.
     */
    private static javax.management.remote.JMXConnectorServer cell;

    @TempDir
    Path dir;

    @BeforeAll
    static void startCell() throws Exception {
        Properties settings = new Properties();
        // getResourceAsStream with a relative name resolves cell.properties in the package of
        // Cell.
        settings.load(Cell.class.getResourceAsStream("cell.properties"));
        cell = Cell.serve(PORT, settings);
    }

    @AfterAll
    static void stopCell() throws Exception {
        cell.stop();
    }

    private static DeploymentConfig config(String groups, int port, String password) {
        DeploymentConfig dc = TestServers.config(AppServerType.WEBSPHERE, "127.0.0.1", port, "wasadmin", password);
        // May hold several targets separated by ';', as deployListRedeployAndUndeploy passes.
        dc.setServergroups(groups);
        // Remote mode is the default here; localModeUsesTheInvocationSubjectAndTheInProcessCell
        // switches it off afterwards.
        dc.setRemoteDeployment(true);
        return dc;
    }

    private static KonyDeploymentManager manager(DeploymentConfig dc) throws Exception {
        return DeploymentFactory.getDeploymentManager(dc);
    }

    /** The cell's configuration as a second admin client reads it. */
    private static ConfigServiceProxy configService() throws Exception {
        Properties properties = new Properties();
        properties.put("host", "127.0.0.1");
        properties.put("port", String.valueOf(PORT));
        properties.put("username", "wasadmin");
        properties.put("password", "wasadmin-secret");
        properties.put("securityEnabled", "true");
        AdminClient client = AdminClientFactory.createAdminClient(properties);
        return new ConfigServiceProxy(client);
    }

    /**
     * Each entry is an AttributeList; the method finds the first list with any attribute whose
     * value equals the name and returns the value of its third attribute (index 2), or null when
     * none matches.
     */
    private static Object propertyValue(List<?> resourceProperties, String name) {
        for (Object property : resourceProperties) {
            for (Object attribute : (AttributeList) property) {
                if (((Attribute) attribute).getValue().equals(name)) {
                    return ((Attribute) ((AttributeList) property).get(2)).getValue();
                }
            }
        }
        return null;
    }

    @Test
    void connectsRemotelyOnceAndFailsForDeadPort() throws Exception {
        KonyDeploymentManager manager = manager(config(SERVER1, PORT, "wasadmin-secret"));
        assertInstanceOf(KonyWebsphereDeployer.class, manager);
        KonyDeploymentManager deadPort = manager(config(SERVER1, PORT + 1, "wasadmin-secret"));
        manager.startSession();
        // A second startSession on the same manager must succeed and not throw.
        manager.startSession();
        // Creating deadPort above did not fail, so the connection is only attempted when
        // startSession runs.
        assertThrows(DeploymentException.class, deadPort::startSession);
        assertThrows(DeploymentException.class, () -> manager(config(SERVER1, PORT + 1, "wasadmin-secret")).startSession());
        // Right port, wrong password: an authentication failure must surface as the same
        // DeploymentException.
        assertThrows(DeploymentException.class, () -> manager(config(SERVER1, PORT, "wrong")).startSession());
        assertTrue(DeploymentFactory.canConnectToServerUsingDc(config(SERVER1, PORT, "wasadmin-secret")));
        assertFalse(DeploymentFactory.canConnectToServerUsingDc(config(SERVER1, PORT + 1, "wasadmin-secret")));
    }

    @Test
    void localModeUsesTheInvocationSubjectAndTheInProcessCell() throws Exception {
        DeploymentConfig local = config(SERVER1, PORT, "wasadmin-secret");
        // Even with remote deployment off, a wrong password below still fails, so local mode
        // checks credentials too.
        local.setRemoteDeployment(false);
        assertFalse(manager(local).isWebAppRunningonServer("wsapp.war"));
        DeploymentConfig wrong = config(SERVER1, PORT, "wrong");
        wrong.setRemoteDeployment(false);
        assertThrows(DeploymentException.class, () -> manager(wrong).isWebAppRunningonServer("wsapp.war"));
    }

    @Test
    void serverGroupsListClustersThenServers() throws Exception {
        // The cluster is expected first; the three servers are compared only after sorting.
        assertEquals(Arrays.asList(CLUSTER1, "cell=cell01,node=node01,server=member1", SERVER1,
                "cell=cell01,node=node02,server=member2"), sorted(manager(config(SERVER1, PORT, "wasadmin-secret"))));
    }

    private static List<String> sorted(KonyDeploymentManager manager) throws Exception {
        manager.startSession();
        List<String> groups = manager.getServerGroups();
        // Only entries after index 0 are sorted, because the deployer's server order is not relied
        // upon; natural string order puts "node01,server=member1" before "node01,server=server1",
        // and both before "node02,server=member2".
        groups.subList(1, groups.size()).sort(null);
        return groups;
    }

    @Test
    void deployListRedeployAndUndeploy() throws Exception {
        // Two targets, so the deployed application should report two server groups.
        DeploymentConfig dc = config(SERVER1 + ";" + CLUSTER1, PORT, "wasadmin-secret");
        dc.setProperty(MobileFabricConfigurationEnum.kony_server_shared_lib_name.name(), "libA,libB");
        dc.setUpdateArtifactForModeParentLast(true);
        File war = TestServers.war(dir, "wsapp.war", "one");
        dc.setAppName(war.getAbsolutePath());
        KonyDeploymentManager manager = manager(dc);

        String id = manager.deploy(dc);
        assertEquals(DeployStatus.deployed, manager.getDeployementStatus(id).getStatus());
        // Deploy wraps the WAR into an EAR written next to it in the temp directory.
        assertTrue(new File(dir.toFile(), "wsapp.ear").isFile());
        assertTrue(manager.isWebAppRunningonServer("wsapp.war"));
        List<WebApplication> apps = manager.getServerApplications();
        // The application is listed under its name without the .war extension.
        assertEquals(Arrays.asList(new WebApplication("wsapp")), apps);
        assertEquals(2, apps.get(0).getServerGroups().size());

        Session session = new Session();
        ConfigServiceProxy configService = configService();
        // Resolves the containment path application, then application deployment, then web module,
        // and takes the first match.
        ObjectName module = configService.resolve(session, "Deployment=wsapp:ApplicationDeployment:WebModuleDeployment:")[0];
        assertEquals("libA+libB", configService.getAttribute(session, module, "sharedLibraries"));
        // The classloader attribute is itself an AttributeList whose first attribute holds the
        // mode.
        assertEquals("PARENT_LAST", ((Attribute) ((AttributeList) configService.getAttribute(session, module, "classloader")).get(0)).getValue());

        dc.setAppName(TestServers.war(dir, "wsapp.war", "two").getAbsolutePath());
        assertEquals(DeployStatus.deployed, manager.getDeployementStatus(manager.reDeploy(dc), true).getStatus());

        // Unlike the Liberty deployer, an unknown id throws here instead of yielding a null
        // status.
        assertThrows(DeploymentException.class, () -> manager.getDeployementStatus("unknown"));
        manager.unDeployApp("wsapp.war");
        // Undeploy is asynchronous, so the check polls; exceptions count as "not done yet", and
        // the name is queried without its extension.
        assertTrue(TestServers.eventually(10, () -> {
            try {
                return !manager.isWebAppRunningonServer("wsapp");
            } catch (DeploymentException e) {
                return false;
            }
        }));
    }

    @Test
    void installOnAnUnknownTargetFails() throws Exception {
        // The cell and node exist but the server does not, so installation should fail.
        DeploymentConfig dc = config("cell=cell01,node=node01,server=nosuch", PORT, "wasadmin-secret");
        dc.setAppName(TestServers.war(dir, "lost.war", "lost").getAbsolutePath());
        KonyDeploymentManager manager = manager(dc);
        // The failure is recorded in the status rather than thrown from deploy.
        assertEquals(DeployStatus.deploy_failed, manager.getDeployementStatus(manager.deploy(dc)).getStatus());
        assertFalse(manager.isWebAppRunningonServer("lost.war"));
    }

    @Test
    void jdbcProviderAndDatasources() throws Exception {
        KonyDeploymentManager manager = manager(config(SERVER1, PORT, "wasadmin-secret"));
        manager.startSession();
        DataSourceConfig ds = new DataSourceConfig();
        ds.setDataSourcePoolName("pool");
        ds.setDataSourceUserName("db");
        ds.setDataSourcePassword("dbpw");
        // Providers are looked up by the pool name.
        assertFalse(manager.isJDBCProviderAvailable("pool"));
        manager.createJDBCProvider(ds, "org.h2.jdbcx.JdbcDataSource", "/opt/h2.jar");
        assertTrue(manager.isJDBCProviderAvailable("pool"));

        ds.setDataSourceName("urlDS");
        ds.setDataSourceJndiName("jdbc/urlDS");
        ds.setDataSourceConnectionUrl("jdbc:sqlserver://db:1433");
        // Given in milliseconds; the property check below expects "30", that is 30000 / 1000
        // seconds.
        ds.setBackgroundvalidationMillis(30000L);
        ds.setNewConnectionSql("SELECT 1");
        // An empty string means success here and in the later datasource calls.
        assertEquals("", manager.createDatasource(ds));
        assertTrue(manager.checkDatasource("urlDS"));
        Session session = new Session();
        ConfigServiceProxy configService = configService();
        ObjectName dataSource = configService.queryConfigObjects(session, null,
                ConfigServiceHelper.createObjectName(null, "DataSource", "urlDSFor" + SERVER1), null)[0];
        List<?> properties = (List<?>) configService.getAttribute(session, configService.queryConfigObjects(session, dataSource,
                ConfigServiceHelper.createObjectName(null, "propertySet", null), null)[0], "resourceProperties");
        // No isolation level was set on the DataSourceConfig, so "2" is the value the deployer
        // writes by default.
        assertEquals("2", propertyValue(properties, "webSphereDefaultIsolationLevel"));
        assertEquals("30", propertyValue(properties, "validateNewConnectionRetryInterval"));

        // An alias, not a copy: changes made to custom also change ds, which is why the name is
        // set back to urlDS before removing it.
        DataSourceConfig custom = ds;
        custom.setDataSourceName("db2DS");
        // With custom properties, host, port, instance and schema are supplied, although the URL
        // set earlier is still on the same object.
        custom.setCustomPropertiesRequired(true);
        custom.setDbIP("db2host");
        custom.setDbPort("50000");
        custom.setDbInstanceName("SAMPLE");
        custom.setSchemaName("APP");
        custom.setCustomProperties(Map.of("fullyMaterializeLobData", Boolean.TRUE));
        assertEquals("", manager.createDatasource(custom));
        assertTrue(manager.checkDatasource("db2DS"));
        assertEquals("", manager.removeDatasource(custom));
        assertFalse(manager.checkDatasource("db2DS"));
        ds.setDataSourceName("urlDS");
        assertEquals("", manager.removeDatasource(ds));

        // Both datasources are removed first, so the provider no longer has dependents.
        manager.deleteJDBCProvider("pool");
        assertFalse(manager.isJDBCProviderAvailable("pool"));
    }

    @Test
    void messageServiceCreateCheckAndDelete() throws Exception {
        DeploymentConfig dc = config(SERVER1, PORT, "wasadmin-secret");
        dc.setJmsServerName("server1");
        KonyDeploymentManager manager = manager(dc);
        manager.startSession();
        // createMessageService is expected to create the topic named KonyMetricsTopic for the JMS
        // server set above.
        assertFalse(manager.checkJMSService("KonyMetricsTopic", dc));
        assertEquals("", manager.createMessageService(dc));
        assertTrue(manager.checkJMSService("KonyMetricsTopic", dc));
        manager.deleteMessageService(dc);
        assertFalse(manager.checkJMSService("KonyMetricsTopic", dc));
    }

    @Test
    void sharedLibraryCreateCheckAndDelete() throws Exception {
        KonyDeploymentManager manager = manager(config(SERVER1, PORT, "wasadmin-secret"));
        manager.startSession();
        SharedLibraryConfig library = new SharedLibraryConfig("deployerLib");
        library.setSharedLibraryClassPath("/opt/lib/deployer.jar");
        // Takes a list, so several libraries can be created in one call.
        manager.createSharedLibrary(Arrays.asList(library));
        assertTrue(manager.isSharedLibraryAvailable("deployerLib"));
        manager.deleteSharedLibrary(library);
        assertFalse(manager.isSharedLibraryAvailable("deployerLib"));
    }

    @Test
    void variablesVersionHeapAndReloadFromTheCell() throws Exception {
        // The target is a bare server name here instead of the full cell, node and server path.
        KonyDeploymentManager manager = manager(config("server1", PORT, "wasadmin-secret"));
        manager.startSession();
        // Variable values and the version come from the settings in cell.properties.
        assertEquals("/opt/IBM/WebSphere/AppServer/profiles/AppSrv01", manager.getSystemVariableValue("USER_INSTALL_ROOT"));
        // An undefined variable yields null rather than an exception.
        assertNull(manager.getSystemVariableValue("NOT_DEFINED"));
        assertEquals("9.0.5.14", manager.getServerVersion());
        // Heap figures come back as strings in a map and are parsed here.
        assertTrue(Long.parseLong(manager.getHeapSize().get("maxMemory")) > 0);
        // Reloading with a freshly built configuration returns an empty string on success.
        assertEquals("", manager.reload(config("server1", PORT, "wasadmin-secret")));
    }
}
