/*
 * Checks, without any live server, how DeployUtil reads the server type and settings and how
 * DeploymentFactory picks a deployer. A dynamic ServletContext proxy supplies each server's info
 * string, and the map helper builds the host and port entries every config needs, keyed by
 * MobileFabricConfigurationEnum names as in the platform's own map.
 */
package com.wellato.admin.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wellato.admin.deployment.tomcat.TomcatDeployer;
import com.wellato.admin.deployment.util.CryptoUtils;
import com.wellato.admin.deployment.util.DeployUtil;
import com.wellato.admin.deployment.weblogic.KonyWeblogicDeployer;
import com.wellato.admin.deployment.websphere.KonyWebSphereLibertyDeployer;
import com.wellato.admin.deployment.websphere.KonyWebsphereDeployer;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

/** Configuration, passwords and deployer selection, as the platform's own code uses them. */
class DeploymentConfigTest {

    private static ServletContext servletContext(String serverInfo) {
        // Only getServerInfo and getAttributeNames get real answers; every other method returns
        // null, and a method with a primitive return type would then throw a NullPointerException
        // from the proxy.
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, method, args) -> "getServerInfo".equals(method.getName()) ? serverInfo
                        : "getAttributeNames".equals(method.getName()) ? Collections.emptyEnumeration() : null);
    }

    private static Map<String, String> map(String host, String port) {
        Map<String, String> map = new HashMap<>();
        map.put(MobileFabricConfigurationEnum.management_server_host_name.name(), host);
        map.put(MobileFabricConfigurationEnum.management_server_port.name(), port);
        return map;
    }

    @Test
    void configFromServletContextNamesTheServer() {
        // Only the JBoss case goes through the full getDeploymentConfig path; the others ask
        // getAppServerType directly with the info string.
        assertEquals(AppServerType.JBOSS, DeployUtil.getDeploymentConfig(servletContext("WildFly Full 26.1.3.Final"), map("h", "1")).getAppServerType());
        assertEquals(AppServerType.TOMCAT, DeployUtil.getAppServerType(servletContext("Apache Tomcat/9.0.70")));
        assertEquals(AppServerType.WEBLOGIC, DeployUtil.getAppServerType(servletContext("WebLogic Server 14.1.1.0.0")));
        assertEquals(AppServerType.WEBSPHERE, DeployUtil.getAppServerType(servletContext("IBM WebSphere Application Server/9.0")));
        assertEquals(AppServerType.LIBERTY, DeployUtil.getAppServerType(servletContext("IBM WebSphere Liberty/25.0.0.12")));
        // An info string matching none of the five types yields null rather than a default type.
        assertNull(DeployUtil.getAppServerType(servletContext("Jetty/12")));
    }

    @Test
    void configFromMapGivesUrlSharedLibrariesTimeoutAndCopy() {
        Map<String, String> values = map("tomcat.local", "8443");
        values.put(MobileFabricConfigurationEnum.management_server_scheme.name(), "https");
        values.put(MobileFabricConfigurationEnum.kony_server_shared_lib_name.name(), "libA,libB");
        DeploymentConfig dc = DeployUtil.getDeploymentConfig(AppServerType.TOMCAT, values);
        assertEquals("https://tomcat.local:8443/manager/text", dc.getTomcatManagementUrl());
        // The comma-separated value "libA,libB" gives one entry per name in order, so index 1 is
        // libB; with no entry the list is null, not empty.
        assertEquals("libB", dc.getSharedLibrariesFromConfigMap().get(1).getSharedLibraryName());
        dc.setRedeployTimeOut("2500");
        dc.setAppName("/tmp/app.war");
        DeploymentConfig copy = dc.getCopy();
        assertEquals("2500", copy.getRedeployTimeOut());
        assertEquals("tomcat.local", copy.getHostname());
        // The copy keeps settings such as the timeout and host but not the app name.
        assertNull(copy.getAppName());
        copy.setHostname("other.local");
        // The URL reflects the host changed after copying.
        assertEquals("https://other.local:8443/manager/text", copy.getTomcatManagementUrl());

        DeploymentConfig plain = DeployUtil.getDeploymentConfig(AppServerType.TOMCAT, map("h", "80"));
        assertEquals("http://h:80/manager/text", plain.getTomcatManagementUrl());
        assertNull(plain.getSharedLibrariesFromConfigMap());
    }

    @Test
    void encryptedPasswordsComeBackPlainAndPlainOnesUnchanged() throws Exception {
        Map<String, String> values = map("h", "1");
        values.put(MobileFabricConfigurationEnum.management_server_password.name(), CryptoUtils.encrypt("s3cret"));
        values.put(MobileFabricConfigurationEnum.management_server_truststore_password.name(), CryptoUtils.encrypt("trust"));
        values.put(MobileFabricConfigurationEnum.management_server_keystore_password.name(), "plain-key");
        DeploymentConfig dc = DeployUtil.getDeploymentConfig(AppServerType.WEBSPHERE, values);
        // The caller's map still holds the encrypted text afterwards; the decrypted value shows
        // only through the config's getters.
        assertNotEquals("s3cret", values.get(MobileFabricConfigurationEnum.management_server_password.name()));
        assertEquals("s3cret", dc.getPassword());
        assertEquals("trust", dc.getTrustStorePassword());
        // A value that was never encrypted comes back unchanged instead of failing.
        assertEquals("plain-key", dc.getKeyStorePassword());
    }

    @Test
    void factoryPicksTheDeployerAndProbesFailWhereNothingListens() throws Exception {
        Map<AppServerType, Class<?>> expected = Map.of(AppServerType.TOMCAT, TomcatDeployer.class, AppServerType.WEBLOGIC,
                KonyWeblogicDeployer.class, AppServerType.WEBSPHERE, KonyWebsphereDeployer.class, AppServerType.LIBERTY,
                KonyWebSphereLibertyDeployer.class);
        // JBOSS is looped over but is absent from the expected map, so no manager is built for it
        // here; the probe and mode checks still run for it.
        for (AppServerType type : AppServerType.values()) {
            // Port 1 on the loopback address has nothing listening, so every probe below is
            // expected to fail.
            DeploymentConfig dc = TestServers.config(type, "127.0.0.1", 1, "user", "password");
            dc.setServergroups("group");
            dc.setRemoteDeployment(true);
            if (expected.containsKey(type)) {
                KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
                assertInstanceOf(expected.get(type), manager);
                DeployUtil.closeDeploymentManager(manager);
            }
            if (type != AppServerType.LIBERTY) {
                // Liberty's probe needs the runtime's REST connector client: LibertyDeployerTest has it.
                assertFalse(DeploymentFactory.canConnectToServerUsingDc(dc), type.name());
            }
            // With no server reachable the mode is null for every type, JBoss included; a live
            // domain gives DOMAIN in JbossDomainDeployerTest.
            assertNull(DeploymentFactory.getManagementServerMode(dc));
        }
    }
}
