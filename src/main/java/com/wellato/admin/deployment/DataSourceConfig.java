/*
 * Carries the settings of one data source between a caller and a deployer as plain fields, each
 * with a getter and setter, with no validation, defaults or derived values. Every setter stores
 * exactly what it is given, so a field left unset reads back as null for objects and false for the
 * primitive flags.
 */
package com.wellato.admin.deployment;

import java.util.Map;

/**
 * Settings of one data source, read by the JBoss, WebLogic and WebSphere deployers.
 */
public class DataSourceConfig {

    private String dataSourceName;
    private String dataSourceJndiName;
    private String dataSourceDriverName;
    private String dataSourcePoolName;
    private String dataSourceConnectionUrl;
    private String dataSourceUserName;
    /**
     * Held as given, in plain text; nothing in this class encrypts or decrypts it.
     */
    private String dataSourcePassword;
    /**
     * Primitive flags such as this one and enabled cannot tell a value never set apart from false.
     */
    private boolean useJavaContext;
    private boolean enabled;
    private String newConnectionSql;
    private boolean validationPropertiesAvailable;
    /**
     * A Boolean rather than a boolean, so null marks a value never set; its getter returns it
     * boxed, and unboxing it while null throws a NullPointerException.
     */
    private Boolean validationOnMatchEnabled;
    /**
     * Also boxed: null means no interval was set, which a Long keeps apart from 0.
     */
    private Long backgroundvalidationMillis;
    private String validConnectionCheckSql;
    private String helperClassName;
    private boolean customPropertiesRequired;
    /**
     * The host, port, instance and schema are stored apart from the connection URL, and nothing
     * here keeps the two in step; the port is a String, so no number check happens when it is set.
     */
    private String dbIP;
    private String dbPort;
    private String dbInstanceName;
    private String schemaName;
    /**
     * Only a reference: setCustomProperties keeps the caller's map itself, so later changes to
     * that map show through getCustomProperties, and null stays null.
     */
    private Map<String, Object> customProperties;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceJndiName() {
        return dataSourceJndiName;
    }

    public void setDataSourceJndiName(String dataSourceJndiName) {
        this.dataSourceJndiName = dataSourceJndiName;
    }

    public String getDataSourceDriverName() {
        return dataSourceDriverName;
    }

    public void setDataSourceDriverName(String dataSourceDriverName) {
        this.dataSourceDriverName = dataSourceDriverName;
    }

    public String getDataSourcePoolName() {
        return dataSourcePoolName;
    }

    public void setDataSourcePoolName(String dataSourcePoolName) {
        this.dataSourcePoolName = dataSourcePoolName;
    }

    public String getDataSourceConnectionUrl() {
        return dataSourceConnectionUrl;
    }

    public void setDataSourceConnectionUrl(String dataSourceConnectionUrl) {
        this.dataSourceConnectionUrl = dataSourceConnectionUrl;
    }

    public String getDataSourceUserName() {
        return dataSourceUserName;
    }

    public void setDataSourceUserName(String dataSourceUserName) {
        this.dataSourceUserName = dataSourceUserName;
    }

    public String getDataSourcePassword() {
        return dataSourcePassword;
    }

    public void setDataSourcePassword(String dataSourcePassword) {
        this.dataSourcePassword = dataSourcePassword;
    }

    public boolean isUseJavaContext() {
        return useJavaContext;
    }

    public void setUseJavaContext(boolean useJavaContext) {
        this.useJavaContext = useJavaContext;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNewConnectionSql() {
        return newConnectionSql;
    }

    public void setNewConnectionSql(String newConnectionSql) {
        this.newConnectionSql = newConnectionSql;
    }

    /**
     * Callers must use this exact spelling; it reads the flag written by
     * setValidationPropertiesAvailable.
     */
    public boolean isvalidationPropertiesAvailable() {
        return validationPropertiesAvailable;
    }

    public void setValidationPropertiesAvailable(boolean validationPropertiesAvailable) {
        this.validationPropertiesAvailable = validationPropertiesAvailable;
    }

    /**
     * Pairs with setValidationOnMatchEnabled despite the different name; because it returns a
     * Boolean and not a boolean, JavaBeans introspection does not treat it as that property's read
     * method.
     */
    public Boolean isvalidationOnMatchEnbled() {
        return validationOnMatchEnabled;
    }

    public void setValidationOnMatchEnabled(Boolean validationOnMatchEnabled) {
        this.validationOnMatchEnabled = validationOnMatchEnabled;
    }

    public Long getBackgroundvalidationMillis() {
        return backgroundvalidationMillis;
    }

    public void setBackgroundvalidationMillis(Long backgroundvalidationMillis) {
        this.backgroundvalidationMillis = backgroundvalidationMillis;
    }

    public String getValidConnectionCheckSql() {
        return validConnectionCheckSql;
    }

    public void setValidConnectionCheckSql(String validConnectionCheckSql) {
        this.validConnectionCheckSql = validConnectionCheckSql;
    }

    public String getHelperClassName() {
        return helperClassName;
    }

    public void setHelperClassName(String helperClassName) {
        this.helperClassName = helperClassName;
    }

    /**
     * Kept independently of customProperties: setting the map does not set this flag, and setting
     * the flag does not create a map.
     */
    public boolean isCustomPropertiesRequired() {
        return customPropertiesRequired;
    }

    public void setCustomPropertiesRequired(boolean customPropertiesRequired) {
        this.customPropertiesRequired = customPropertiesRequired;
    }

    public String getDbIP() {
        return dbIP;
    }

    public void setDbIP(String dbIP) {
        this.dbIP = dbIP;
    }

    public String getDbPort() {
        return dbPort;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    public String getDbInstanceName() {
        return dbInstanceName;
    }

    public void setDbInstanceName(String dbInstanceName) {
        this.dbInstanceName = dbInstanceName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }
}
