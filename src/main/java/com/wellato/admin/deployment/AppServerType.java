package com.wellato.admin.deployment;

/**
 * The application servers a DeploymentConfig can target. DeploymentFactory picks the deployer by
 * this type.
 */
public enum AppServerType {
    JBOSS,
    TOMCAT,
    WEBLOGIC,
    WEBSPHERE,
    LIBERTY
}
