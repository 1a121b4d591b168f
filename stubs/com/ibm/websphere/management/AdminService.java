/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

public interface AdminService {

    Set<ObjectName> queryNames(ObjectName name, QueryExp query);

    void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException;

    void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException;

    String getProcessType();

    AdminClient getDeploymentManagerAdminClient() throws ConnectorException;
}
