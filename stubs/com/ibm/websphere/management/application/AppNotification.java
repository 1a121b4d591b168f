/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.application;

import java.io.Serializable;
import java.util.Properties;

/** The user data of a websphere.admin.appmgmt notification. */
public class AppNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    public String taskName;

    public String taskStatus;

    public Properties props;

    public AppNotification(String taskName, String taskStatus, Properties props) {
        this.taskName = taskName;
        this.taskStatus = taskStatus;
        this.props = props;
    }
}
