package com.wellato.admin.deployment.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.admin.deployment.AppServerType;
import com.wellato.admin.deployment.DataSourceConfig;
import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.admin.deployment.util.DeployUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TomcatDeployerTest {

    private static final String APP_URL = "http://127.0.0.1:18080/tapp/index.html";

    @TempDir
    Path dir;

    @BeforeAll
    static void startTomcat() {
        TestServers.start("tomcat");
    }

    @AfterAll
    static void stopTomcat() {
        TestServers.stop("tomcat");
    }

    private static DeploymentConfig config() {
        return TestServers.config(AppServerType.TOMCAT, "127.0.0.1", 18080, "deployer", "deployer-secret");
    }

    @Test
    void deployListReloadRedeployAndUndeploy() throws Exception {
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(config());
        try {
            File war = TestServers.war(dir, "tapp.war", "first");
            // Deploying "tapp.war" makes it appear under the context name "tapp" in
            // getServerApplications. isWebAppRunningonServer still takes the WAR file name.
            String deployed = manager.deploy(war.getAbsolutePath());
            assertEquals("first", TestServers.get(APP_URL));
            assertEquals(DeployStatus.deployed, manager.getDeployementStatus(deployed).getStatus());

            List<WebApplication> apps = manager.getServerApplications();
            assertTrue(apps.contains(new WebApplication("tapp")), () -> names(apps));
            // The listed entry itself must carry the deployed status, not only be present.
            assertEquals(DeployStatus.deployed, apps.get(apps.indexOf(new WebApplication("tapp"))).getStatus());
            assertTrue(manager.isWebAppRunningonServer("tapp.war"));
            assertFalse(manager.isWebAppRunningonServer("nothere.war"));

            String reloaded = manager.reload("tapp.war");
            assertEquals(DeployStatus.deployed, manager.getDeployementStatus(reloaded, true).getStatus());
            // Right after reload, the page can briefly be unavailable, so the content is polled
            // for up to 10 units of TestServers.eventually.
            assertTrue(TestServers.eventually(10, () -> "first".equals(TestServers.get(APP_URL))));

            DeploymentConfig redeploy = config();
            redeploy.setAppName(TestServers.war(dir, "tapp.war", "second").getAbsolutePath());
            // The timeout is given as a string. The elapsed-time check requires reDeploy to take
            // at least 1500 ms, so the value is read as milliseconds and waited out.
            redeploy.setRedeployTimeOut("1500");
            long start = System.currentTimeMillis();
            manager.reDeploy(redeploy);
            assertTrue(System.currentTimeMillis() - start >= 1500);
            assertEquals("second", TestServers.get(APP_URL));

            manager.unDeployApp("tapp.war");
            assertFalse(manager.isWebAppRunningonServer("tapp.war"));
            assertNull(TestServers.get(APP_URL));
        } finally {
            DeployUtil.closeDeploymentManager(manager);
        }
    }

    @Test
    void listsTheShippedApplicationsByContextNameAndNotTheHeading() throws Exception {
        // "manager" is an application shipped with Tomcat. No listed name may start with "OK", so
        // the first line of the listing must not be taken as an application.
        List<WebApplication> apps = DeploymentFactory.getDeploymentManager(config()).getServerApplications();
        assertTrue(apps.contains(new WebApplication("manager")), () -> names(apps));
        assertTrue(apps.stream().noneMatch(app -> app.getName().startsWith("OK")), () -> names(apps));
    }

    /**
     * Formats names as [a][b] for failure messages. It is passed as a Supplier, so it is only
     * built when an assertion fails.
     */
    private static String names(List<WebApplication> apps) {
        StringBuilder names = new StringBuilder();
        apps.forEach(app -> names.append('[').append(app.getName()).append(']'));
        return names.toString();
    }

    @Test
    void callsTomcatDoesNotSupportFail() throws Exception {
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(config());
        // Each datasource, messaging, server-group, undeploy-all and restart call must throw
        // DeploymentException. isSharedLibraryAvailable alone answers false instead.
        assertThrows(DeploymentException.class, () -> manager.createDatasource(new DataSourceConfig()));
        assertThrows(DeploymentException.class, () -> manager.removeDatasource(new DataSourceConfig()));
        assertThrows(DeploymentException.class, () -> manager.checkDatasource("ds"));
        assertThrows(DeploymentException.class, () -> manager.createMessageService(config()));
        assertThrows(DeploymentException.class, () -> manager.getServerGroups());
        assertThrows(DeploymentException.class, () -> manager.unDeployAll());
        assertThrows(DeploymentException.class, () -> manager.restartServer());
        assertFalse(manager.isSharedLibraryAvailable("lib"));
    }

    /**
     * First in the class: once the manager accepted a user, the JVM's HTTP client reuses those
     * credentials for later tasks against the same server, whatever they carry. A refused user is
     * retried until the manager locks it out, so the refused one is not the deployer.
     */
    @Test
    @Order(1)
    void probeAnswersForWrongPasswordLiveServerAndDeadPort() {
        // Only the refused user and the dead port 18081 may answer false; the deployer account on
        // 18080 must answer true.
        assertFalse(DeploymentFactory.canConnectToServerUsingDc(
                TestServers.config(AppServerType.TOMCAT, "127.0.0.1", 18080, "intruder", "wrong")));
        assertTrue(DeploymentFactory.canConnectToServerUsingDc(config()));
        assertFalse(DeploymentFactory.canConnectToServerUsingDc(
                TestServers.config(AppServerType.TOMCAT, "127.0.0.1", 18081, "deployer", "deployer-secret")));
    }
}
