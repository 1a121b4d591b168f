/*
 * Identifies the application server from the servlet context's server info string, and turns that
 * type plus a map of settings into a DeploymentConfig. getAppServerType runs its checks in a fixed
 * order and the first match wins: JBoss is tested before Tomcat, and WebLogic before the two
 * WebSphere profiles. When nothing matches, the type is null and the config is still built with
 * that null type. closeDeploymentManager lets callers shut a manager down without handling its
 * exception.
 */
package com.wellato.admin.deployment.util;

import com.wellato.admin.deployment.AppServerType;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentException;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.mobilefabric.temenos.Logger;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;

public final class DeployUtil {

    private static final Logger LOGGER = Logger.getLogger(DeployUtil.class);

    public static boolean isServerJBoss62EAP(final ServletContext servletContext) {

        String serverInfo = servletContext.getServerInfo();

        // Matching here is case-sensitive, unlike the WebLogic and WebSphere checks, which
        // lower-case the server info first.
        if (StringUtils.isNotEmpty(serverInfo) && (serverInfo.contains("JBoss Web/7") || serverInfo.contains("WildFly"))) {
            LOGGER.D().debugLog(Logger.T, "App server type is JBoss as per serverInfo: {}", serverInfo);
            return true;

        }

        return false;
    }

    public static boolean isServerTomcat(final ServletContext servletContext) {
        String serverInfo = servletContext.getServerInfo();

        // A non-empty server info decides the answer outright; the attribute scan below runs only
        // when server info is null or empty.
        if (StringUtils.isNotEmpty(serverInfo)) {
            return serverInfo.contains("Tomcat");
        }
        if (servletContext.getAttributeNames() != null) {
            Enumeration<String> attributeNames = servletContext.getAttributeNames();

            while (attributeNames.hasMoreElements()) {
                String key = attributeNames.nextElement();
                // Any attribute name that contains tomcat, in any letter case, is enough for the
                // context to be reported as Tomcat.
                if (key.toLowerCase().contains("tomcat")) {
                    LOGGER.D().debugLog(Logger.T, "App server type is Tomcat as key found in servlet context attributes: {}",
                            key);
                    return true;
                }

            }
        }
        return false;
    }

    public static boolean isServerWeblogic(final ServletContext servletContext) {
        String serverInfo = servletContext.getServerInfo();
        if (StringUtils.isNotEmpty(serverInfo) && serverInfo.toLowerCase().contains("weblogic")) {
            LOGGER.D().debugLog(Logger.T, "App server type is Weblogic.");
            return true;
        }
        return false;
    }

    public static boolean isServerWebsphereBasic(final ServletContext servletContext) {
        String serverInfo = servletContext.getServerInfo();
        // The liberty test separates the two WebSphere profiles: server info that contains
        // websphere but not liberty is Basic, and server info that contains both is Liberty.
        if (StringUtils.isNotEmpty(serverInfo) && serverInfo.toLowerCase().contains("websphere")
                && !serverInfo.toLowerCase().contains("liberty")) {
            LOGGER.D().debugLog(Logger.T, "App server type is WebSphere Basic Profile.");
            return true;
        }
        return false;
    }

    public static boolean isServerWebsphereLiberty(final ServletContext servletContext) {
        String serverInfo = servletContext.getServerInfo();
        if (StringUtils.isNotEmpty(serverInfo) && serverInfo.toLowerCase().contains("websphere")
                && serverInfo.toLowerCase().contains("liberty")) {
            LOGGER.D().debugLog(Logger.T, "App server type is WebSphere Liberty Profile.");
            return true;
        }
        return false;
    }

    public static AppServerType getAppServerType(final ServletContext servletContext) {
        if (isServerJBoss62EAP(servletContext)) {
            return AppServerType.JBOSS;
        }
        if (isServerTomcat(servletContext)) {
            return AppServerType.TOMCAT;
        }
        if (isServerWeblogic(servletContext)) {
            return AppServerType.WEBLOGIC;
        }
        if (isServerWebsphereBasic(servletContext)) {
            return AppServerType.WEBSPHERE;
        }
        if (isServerWebsphereLiberty(servletContext)) {
            return AppServerType.LIBERTY;
        }

        // Reached when no check matches, including an empty server info with no tomcat-named
        // attribute.
        return null;
    }

    public static DeploymentConfig getDeploymentConfig(final ServletContext servletContext,
            final Map<String, String> configurations) {
        return getDeploymentConfig(getAppServerType(servletContext), configurations);
    }

    public static DeploymentConfig getDeploymentConfig(final AppServerType appServerType,
            final Map<String, String> configurations) {
        DeploymentConfig config = new DeploymentConfig();
        config.setAppServerType(appServerType);

        // Each entry is copied across with setProperty; configurations must not be null, and an
        // empty map sets nothing beyond the server type.
        for (Map.Entry<String, String> configuration : configurations.entrySet()) {
            config.setProperty(configuration.getKey(), configuration.getValue());
        }

        return config;
    }

    public static void closeDeploymentManager(final KonyDeploymentManager deploymentManager) {
        // A null manager is ignored, and a DeploymentException from close is logged rather than
        // rethrown, so cleanup code can call this unconditionally.
        if (deploymentManager != null) {
            try {
                deploymentManager.close();
            } catch (DeploymentException e) {
                LOGGER.E().errorLog(Logger.T, "Problem occurred while closing the deployment manager ", e);
            }
        }
    }

    private DeployUtil() {

    }

}
