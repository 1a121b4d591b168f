/*
 * Holds the connection and deployment settings a deployer needs to reach and act on an application
 * server. Host, port, user, password, scheme, server groups, keystore and truststore settings,
 * redirect details, shared-library names and the deploy timeout live as strings in one map keyed
 * by MobileFabricConfigurationEnum names. The server type, deployment type, JMS names and flags
 * are plain fields. Password getters pass stored values through CryptoUtils.decrypt, and several
 * getters derive values from the map, such as a default Tomcat manager URL or a JBoss callback
 * handler. getCopy carries over only the map.
 */
package com.wellato.admin.deployment;

import com.wellato.admin.deployment.util.CryptoUtils;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DeploymentConfig {

    private static final Logger LOGGER = Logger.getLogger(DeploymentConfig.class);

    /**
     * DeploymentFactory switches on this to choose a deployer, so a null value there makes its
     * switch throw NullPointerException.
     */
    private AppServerType appServerType;

    private DeploymentTypeEnum deploymentType;

    private String appName;

    /**
     * Backing store for all map-based settings. Keys are enum constant names plus the literal keys
     * tomcatManagementUrl and WEBAPP_DEPLOY_TIMEOUT. It is the only state getCopy transfers.
     */
    private final Map<String, String> configMap = new HashMap<String, String>();

    /**
     * Map key for an explicit Tomcat manager URL; when it is absent, getTomcatManagementUrl builds
     * one.
     */
    private final String tomcatManagementUrlKey = "tomcatManagementUrl";

    /**
     * jms properties
     */
    private String jmsServerName;

    private String jmsModuleName;

    private String jmsConnectionFactoryName;

    private String jmsSubDeploymentName;

    private String jmsQueueName;

    private String jmsTopicName;

    private String jmsConnectionFactoryJNDIName;

    private String jmsTopicJNDIName;

    private String jmsQueueJNDIName;

    private String jmsRoleName;

    private List<String> jmsModules;

    /**
     * The timeout is kept both here and in configMap under WEBAPP_DEPLOY_TIMEOUT, and this field
     * takes precedence when non-empty.
     */
    private String redeployTimeOut;

    private boolean isRemoteDeployment = false;

    private boolean isClusterDeployment;

    private boolean isCellScope;

    /**
     * Set directly by callers, and separate from the list that getSharedLibrariesFromConfigMap
     * builds from the comma-separated map entry.
     */
    private List<SharedLibraryConfig> sharedLibraries;

    private boolean updateArtifactForModeParentLast;

    /**
     * Defaults to true, so a fresh or copied config asks for the application to be started unless
     * it is set otherwise.
     */
    private boolean isApplicationStartRequired = true;

    public DeploymentConfig() {
    }

    /**
     * Seeds the map with host and port; the port is stored as its decimal string, e.g. 9990
     * becomes "9990", and getPort parses it back.
     */
    public DeploymentConfig(final String hostname, final int port) {
        this();
        this.configMap.put(MobileFabricConfigurationEnum.management_server_host_name.name(), hostname);
        this.configMap.put(MobileFabricConfigurationEnum.management_server_port.name(), String.valueOf(port));
    }

    /**
     * Copies the given entries into this instance's own map, so later changes to the argument do
     * not show here; a null argument throws NullPointerException from putAll.
     */
    public DeploymentConfig(final Map<String, String> configMap) {
        this.configMap.putAll(configMap);
    }

    public void setUsername(final String username) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_user.name(), username);
    }

    public void setPassword(final String password) {
        // Stored as given; getPassword returns whatever CryptoUtils.decrypt yields for this value.
        this.configMap.put(MobileFabricConfigurationEnum.management_server_password.name(), password);
    }

    public void setHostname(final String hostname) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_host_name.name(), hostname);
    }

    public void setPort(final int port) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_port.name(), String.valueOf(port));
    }

    public String getUsername() {
        return this.configMap.get(MobileFabricConfigurationEnum.management_server_user.name());
    }

    /**
     * Returns the decrypt result for the stored value. If decrypt throws, a warning is logged and
     * the raw stored value is returned unchanged, so the exception does not reach the caller.
     */
    public String getPassword() {
        String password = this.configMap.get(MobileFabricConfigurationEnum.management_server_password.name());
        try {
            password = CryptoUtils.decrypt(password);
        } catch (Exception e) {
            LOGGER.W().warnLog(Logger.T, "error in decrypting password", e);
        }
        return password;
    }

    public String getHostname() {
        return this.configMap.get(MobileFabricConfigurationEnum.management_server_host_name.name());
    }

    /**
     * Parses the stored port. A missing or non-numeric value throws NumberFormatException, unlike
     * getRedirectPort, which yields 0.
     */
    public int getPort() {
        return Integer.valueOf(this.configMap.get(MobileFabricConfigurationEnum.management_server_port.name()));
    }

    public void setProperty(final String key, final String value) {
        this.configMap.put(key, value);
    }

    public String getProperty(final String key) {
        return this.configMap.get(key);
    }

    /**
     * Returns null unless both the user name and the decrypted password are non-blank, in which
     * case DeploymentFactory creates the JBoss client without credentials.
     */
    public CallbackHandler getCallBackhandler() {
        CallbackHandler callbackHandler = null;
        if (StringUtils.isNotBlank(this.getUsername()) && StringUtils.isNotBlank(this.getPassword())) {
            callbackHandler = new CallbackHandler() {
        
                @Override
                public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                    // User name and password are read again on every handle call, so setter
                    // changes made after creation take effect. Callback types other than name,
                    // password and realm are left untouched.
                    for (final Callback current : callbacks) {
                        if (current instanceof NameCallback) {
                            final NameCallback ncb = (NameCallback) current;
                            ncb.setName(DeploymentConfig.this.getUsername());
                        } else if (current instanceof PasswordCallback) {
                            final PasswordCallback pcb = (PasswordCallback) current;
                            pcb.setPassword(DeploymentConfig.this.getPassword().toCharArray());
                        } else if (current instanceof RealmCallback) {
                            final RealmCallback rcb = (RealmCallback) current;
                            // The realm answer is fixed, whatever realm the server proposes.
                            rcb.setText("ManagementRealm");
                        }
                    }
                }
            };
        }
        return callbackHandler;
    }

    public AppServerType getAppServerType() {
        return this.appServerType;
    }

    public void setAppServerType(final AppServerType appServerType) {
        this.appServerType = appServerType;
    }

    public DeploymentTypeEnum getDeploymentType() {
        return this.deploymentType;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setDeploymentType(final DeploymentTypeEnum deploymentTypeEnum) {
        this.deploymentType = deploymentTypeEnum;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }

    public String getServerGroups() {
        return this.configMap.get(MobileFabricConfigurationEnum.management_server_groups.name());
    }

    public void setServergroups(final String servergroups) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_groups.name(), servergroups);
    }

    public String getTomcatManagementUrl() {
        String tomcatmanagementUrl = this.configMap.get(this.tomcatManagementUrlKey);

        if (StringUtils.isBlank(tomcatmanagementUrl) && StringUtils.isNotBlank(this.getHostname())) {
            final StringBuilder url = new StringBuilder(this.getManagementServerScheme());
            url.append(this.getHostname()).append(":").append(this.getPort()).append("/manager/text");
            tomcatmanagementUrl = url.toString();
        }
        return tomcatmanagementUrl;
    }

    public String getManagementServerScheme() {
        String scheme = this.configMap.get(MobileFabricConfigurationEnum.management_server_scheme.name());
        if (StringUtils.isBlank(scheme)) {
            scheme = "http://";
        } else {
            if (scheme.startsWith("http") || scheme.startsWith("https")) {
                if (scheme.endsWith("://")) {
                    return scheme; 
                } else {
                    scheme = scheme + "://";
                }
            } else {
                scheme = "http://";
            }
        }
        return scheme;
    }

    public void setTomcatManagementUrl(final String tomcatmanageUrl) {
        this.configMap.put(this.tomcatManagementUrlKey, tomcatmanageUrl);
    }

    /**
     * Only configMap entries are copied, into a new map. Server type, deployment type, app name,
     * JMS fields, shared libraries and flags revert to defaults, though the timeout survives
     * through its map key.
     */
    public DeploymentConfig getCopy() {
        return new DeploymentConfig(this.configMap);
    }

    public String getJmsServerName() {
        return this.jmsServerName;
    }

    public void setJmsServerName(final String jmsServerName) {
        this.jmsServerName = jmsServerName;
    }

    public String getJmsModuleName() {
        return this.jmsModuleName;
    }

    public void setJmsModuleName(final String jmsModuleName) {
        this.jmsModuleName = jmsModuleName;
    }

    public String getJmsConnectionFactoryName() {
        return this.jmsConnectionFactoryName;
    }

    public void setJmsConnectionFactoryName(final String jmsConnectionFactoryName) {
        this.jmsConnectionFactoryName = jmsConnectionFactoryName;
    }

    public String getJmsSubDeploymentName() {
        return this.jmsSubDeploymentName;
    }

    public void setJmsSubDeploymentName(final String jmsSubDeploymentName) {
        this.jmsSubDeploymentName = jmsSubDeploymentName;
    }

    public String getJmsQueueName() {
        return this.jmsQueueName;
    }

    public void setJmsQueueName(final String jmsQueueName) {
        this.jmsQueueName = jmsQueueName;
    }

    public String getJmsTopicName() {
        return this.jmsTopicName;
    }

    public void setJmsTopicName(final String jmsTopicName) {
        this.jmsTopicName = jmsTopicName;
    }

    public String getJmsConnectionFactoryJNDIName() {
        return this.jmsConnectionFactoryJNDIName;
    }

    public void setJmsConnectionFactoryJNDIName(final String jmsConnectionFactoryJNDIName) {
        this.jmsConnectionFactoryJNDIName = jmsConnectionFactoryJNDIName;
    }

    public String getJmsTopicJNDIName() {
        return this.jmsTopicJNDIName;
    }

    public void setJmsTopicJNDIName(final String jmsTopicJNDIName) {
        this.jmsTopicJNDIName = jmsTopicJNDIName;
    }

    public String getJmsQueueJNDIName() {
        return this.jmsQueueJNDIName;
    }

    public void setJmsQueueJNDIName(final String jmsQueueJNDIName) {
        this.jmsQueueJNDIName = jmsQueueJNDIName;
    }

    public String getJmsRoleName() {
        return this.jmsRoleName;
    }

    public void setJmsRoleName(final String jmsRoleName) {
        this.jmsRoleName = jmsRoleName;
    }

    public List<String> getJmsModules() {
        return this.jmsModules;
    }

    public void setJmsModules(final List<String> jmsModules) {
        this.jmsModules = jmsModules;
    }

    public String getTrustStoreLocation() {
        return this.configMap.get(MobileFabricConfigurationEnum.management_server_truststore_filename.name());
    }

    public void setTrustStoreLocation(final String trustStoreLocation) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_truststore_filename.name(), trustStoreLocation);
    }

    public String getKeyStoreLocation() {
        return this.configMap.get(MobileFabricConfigurationEnum.management_server_keystore_filename.name());
    }

    public void setKeyStoreLocation(final String keyStoreLocation) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_keystore_filename.name(), keyStoreLocation);
    }

    /**
     * Same behaviour as getPassword: the decrypted value, or the raw stored value after a logged
     * warning if decrypt throws.
     */
    public String getTrustStorePassword() {
        String password = this.configMap.get(MobileFabricConfigurationEnum.management_server_truststore_password.name());
        try {
            password = CryptoUtils.decrypt(password);
        } catch (Exception e) {
            LOGGER.W().warnLog(Logger.T, "error in decrypting password", e);
        }
        return password;
    }

    public void setTrustStorePassword(final String trustStorePassword) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_truststore_password.name(), trustStorePassword);
    }

    /**
     * Also decrypts, falling back to the raw stored value with a warning when decrypt throws.
     */
    public String getKeyStorePassword() {
        String password = this.configMap.get(MobileFabricConfigurationEnum.management_server_keystore_password.name());
        try {
            password = CryptoUtils.decrypt(password);
        } catch (Exception e) {
            LOGGER.W().warnLog(Logger.T, "error in decrypting password", e);
        }
        return password;
    }

    public void setKeyStorePassword(final String keyStorePassword) {
        this.configMap.put(MobileFabricConfigurationEnum.management_server_keystore_password.name(), keyStorePassword);
    }

    public boolean isRemoteDeployment() {
        return this.isRemoteDeployment;
    }

    public void setRemoteDeployment(final boolean remoteDeployment) {
        this.isRemoteDeployment = remoteDeployment;
    }

    public List<SharedLibraryConfig> getSharedLibraries() {
        return this.sharedLibraries;
    }

    public void setSharedLibraries(final List<SharedLibraryConfig> sharedLibraries) {
        this.sharedLibraries = sharedLibraries;
    }

    /**
     * Splits the kony_server_shared_lib_name entry on commas without trimming and creates one
     * SharedLibraryConfig per piece. "a,b" yields two, "a, b" yields "a" and " b", and split drops
     * trailing empty pieces. Returns null, not an empty list, when the entry is blank or missing.
     */
    public List<SharedLibraryConfig> getSharedLibrariesFromConfigMap() {
        final String sharedLibraryName = this.configMap.get(MobileFabricConfigurationEnum.kony_server_shared_lib_name.name());
        if (StringUtils.isNotBlank(sharedLibraryName)) {
            final List<String> asList = Arrays.asList(sharedLibraryName.split(","));
            final List<SharedLibraryConfig> sharedLibrariesList = new ArrayList<SharedLibraryConfig>();
    
            if (asList != null) {
                for (final String string : asList) {
                    sharedLibrariesList.add(new SharedLibraryConfig(string));
                }
            } else {
                sharedLibrariesList.add(new SharedLibraryConfig(sharedLibraryName));
            }
            return sharedLibrariesList;    
        }

        return null;
    }

    public boolean isClusterDeployment() {
        return this.isClusterDeployment;
    }

    public void setClusterDeployment(final boolean clusterDeployment) {
        this.isClusterDeployment = clusterDeployment;
    }

    public boolean isCellScope() {
        return this.isCellScope;
    }

    public void setCellScope(final boolean cellScope) {
        this.isCellScope = cellScope;
    }

    public String getRedirectIp() {
        return getProperty(MobileFabricConfigurationEnum.server_console_redirect_ip.name());
    }

    public int getRedirectPort() {
        // NumberUtils.toInt yields 0 when the entry is missing or not a number.
        return NumberUtils.toInt(getProperty(MobileFabricConfigurationEnum.server_console_redirect_port.name()));
    }

    /**
     * Prefers the field when non-empty and otherwise falls back to the WEBAPP_DEPLOY_TIMEOUT map
     * entry, which is what a config built from a map or by getCopy carries.
     */
    public String getRedeployTimeOut() {
        return StringUtils.isEmpty(this.redeployTimeOut) ? this.configMap.get("WEBAPP_DEPLOY_TIMEOUT") : this.redeployTimeOut;
    }

    public void setRedeployTimeOut(String redeployTimeOut) {
        this.redeployTimeOut = redeployTimeOut;
        // Mirrored into the map so that getCopy and the map-based constructor keep the timeout.
        this.configMap.put("WEBAPP_DEPLOY_TIMEOUT", redeployTimeOut);
    }

    public boolean isUpdateArtifactForModeParentLast() {
        return this.updateArtifactForModeParentLast;
    }

    public void setUpdateArtifactForModeParentLast(boolean updateArtifact) {
        this.updateArtifactForModeParentLast = updateArtifact;
    }

    public boolean isApplicationStartRequired() {
        return this.isApplicationStartRequired;
    }

    public void setApplicationStartRequired(boolean applicationStartRequired) {
        this.isApplicationStartRequired = applicationStartRequired;
    }
}
