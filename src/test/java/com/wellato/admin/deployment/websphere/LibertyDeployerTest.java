/*
 * Exercises the Liberty deployer against a server started once for the whole class: it deploys,
 * redeploys and undeploys a WAR through the server's dropins directory, records statuses, and
 * probes connectivity. startLiberty sets the JSSE trust-store system properties and replaces the
 * thread's context class loader before any test runs, and stopLiberty restores that loader. Each
 * test builds its configuration through config(port), where 19443 is the live port and 19444 is a
 * port the probe is expected to fail on. Results are checked on disk and by polling over HTTP with
 * TestServers.eventually, because the server picks up dropins changes asynchronously.
 */
package com.wellato.admin.deployment.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.admin.deployment.AppServerType;
import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.TestServers;
import com.wellato.admin.deployment.util.DeployUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibertyDeployerTest {

    /**
     * Relative to the working directory; the dropins checks and the trust-store path both resolve
     * against it.
     */
    private static final String SERVER_DIR = "target/servers/wlp/usr/servers/deployer";
    /**
     * The context root matches the archive name lapp.war, and the page body is the content string
     * given to TestServers.war, so a poll can tell version "one" from "two".
     */
    private static final String APP_URL = "http://localhost:19080/lapp/index.html";
    private static ClassLoader original;

    @TempDir
    Path dir;

    /**
     * The caller puts the runtime's REST connector client on its class path, ahead of the API jar
     * whose ClientProvider has no connector behind it, and trusts the server's key store.
     */
    @BeforeAll
    static void startLiberty() throws Exception {
        TestServers.start("liberty");
        System.setProperty("javax.net.ssl.trustStore", SERVER_DIR + "/resources/security/key.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "keystore-secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Saved before the replacement so that stopLiberty can put the same loader back.
        original = Thread.currentThread().getContextClassLoader();
        // Its parent is the platform loader rather than the application loader, so lookups through
        // it see JDK platform classes plus restConnector.jar only.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(
                new URL[] { new File("target/servers/wlp/clients/restConnector.jar").toURI().toURL() },
                ClassLoader.getPlatformClassLoader()));
    }

    @AfterAll
    static void stopLiberty() {
        // Restored before the server stops, so later test classes in the same JVM run with the
        // loader they started with.
        Thread.currentThread().setContextClassLoader(original);
        TestServers.stop("liberty");
    }

    private static DeploymentConfig config(int port) {
        return TestServers.config(AppServerType.LIBERTY, "localhost", port, "admin", "admin-secret");
    }

    @Test
    void deployCheckRedeployAndUndeploy() throws Exception {
        // Baseline taken before any connection is made, so the final check only requires the
        // threads this test started to be gone.
        long pollingThreads = pollingThreads();
        DeploymentConfig dc = config(19443);
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        try {
            assertInstanceOf(com.wellato.admin.deployment.websphere.KonyWebSphereLibertyDeployer.class, manager);
            // The deployer takes the absolute path of the built archive; its file name, lapp.war,
            // is what appears in dropins.
            dc.setAppName(TestServers.war(dir, "lapp.war", "one").getAbsolutePath());
            assertEquals(DeployStatus.deployed, manager.getDeployementStatus(manager.deploy(dc)).getStatus());
            assertTrue(new File(SERVER_DIR, "dropins/lapp.war").isFile());
            // Waiting for body "one" proves the deployed content is served, not merely copied.
            assertTrue(TestServers.eventually(60, () -> "one".equals(TestServers.get(APP_URL))));
            // running turns exceptions into false, so a transient failure just leads to another
            // poll.
            assertTrue(TestServers.eventually(30, () -> running(manager, "lapp.war")));
            assertFalse(manager.isWebAppRunningonServer("nothere.war"));

            // Same file name with new content, so reDeploy replaces the app already deployed
            // rather than adding a second one.
            dc.setAppName(TestServers.war(dir, "lapp.war", "two").getAbsolutePath());
            assertEquals(DeployStatus.deployed, manager.getDeployementStatus(manager.reDeploy(dc)).getStatus());
            assertTrue(TestServers.eventually(60, () -> "two".equals(TestServers.get(APP_URL))));

            // A removal is recorded as deployed; only a failure is recorded as such.
            assertEquals(DeployStatus.deployed, manager.getDeployementStatus(manager.unDeployApp("lapp.war")).getStatus());
            assertFalse(new File(SERVER_DIR, "dropins/lapp.war").exists());
            // TestServers.get yields null once the application no longer answers.
            assertTrue(TestServers.eventually(60, () -> TestServers.get(APP_URL) == null));
            assertFalse(manager.isWebAppRunningonServer("lapp.war"));
        } finally {
            // Runs even when an assertion fails, so connectors from a failed run do not linger.
            DeployUtil.closeDeploymentManager(manager);
        }
        // The connector of each operation is closed, and its polling thread then ends.
        assertTrue(TestServers.eventually(60, () -> pollingThreads() <= pollingThreads));
    }

    private static long pollingThreads() {
        // Matches threads by exact name and only counts them; it cannot tell which test created a
        // thread.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("JMX-REST-Client-Polling")).count();
    }

    @Test
    void undeployOnAFreshManagerConnectsFirst() throws Exception {
        DeploymentConfig dc = config(19443);
        dc.setAppName(TestServers.war(dir, "fresh.war", "fresh").getAbsolutePath());
        // Deploys through a throwaway manager so that the undeploy below runs on a manager that
        // has performed no operation yet.
        DeploymentFactory.getDeploymentManager(dc).deploy(dc);
        assertTrue(new File(SERVER_DIR, "dropins/fresh.war").isFile());

        KonyDeploymentManager fresh = DeploymentFactory.getDeploymentManager(config(19443));
        assertEquals(DeployStatus.deployed, fresh.getDeployementStatus(fresh.unDeploy(dc)).getStatus());
        assertFalse(new File(SERVER_DIR, "dropins/fresh.war").exists());
    }

    @Test
    void missingArchiveIsRecordedAsFailed() throws Exception {
        DeploymentConfig dc = config(19443);
        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        // Resolved inside the temp directory but never created.
        dc.setAppName(dir.resolve("missing.war").toString());
        assertEquals(DeployStatus.deploy_failed, manager.getDeployementStatus(manager.deploy(dc)).getStatus());
        // An unknown id yields a status whose getStatus is null rather than an exception.
        assertNull(manager.getDeployementStatus("unknown").getStatus());
    }

    @Test
    void probeAnswersForLiveServerAndDeadPort() {
        assertTrue(DeploymentFactory.canConnectToServerUsingDc(config(19443)));
        // Uses the same host and credentials as the live check, so only the port differs.
        assertFalse(DeploymentFactory.canConnectToServerUsingDc(config(19444)));
    }

    /**
     * Used inside eventually polls, where a thrown exception would otherwise end the wait early.
     */
    private static boolean running(KonyDeploymentManager manager, String app) {
        try {
            return manager.isWebAppRunningonServer(app);
        } catch (Exception e) {
            return false;
        }
    }
}
