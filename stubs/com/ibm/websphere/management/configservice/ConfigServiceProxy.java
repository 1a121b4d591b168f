/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Iterator;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/** Hands configuration calls to the cell's ConfigService MBean. */
public class ConfigServiceProxy {

    private final AdminClient client;
    private final ObjectName service;

    public ConfigServiceProxy(AdminClient client) throws InstanceNotFoundException, ConnectorException {
        this.client = client;
        try {
            Iterator<ObjectName> names = client.queryNames(new ObjectName("WebSphere:type=ConfigService,*"), null).iterator();
            if (!names.hasNext()) {
                throw new InstanceNotFoundException("ConfigService");
            }
            this.service = names.next();
        } catch (javax.management.MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }

    public ObjectName createConfigData(Session session, ObjectName parent, String attributeName, String type,
            AttributeList attributes) throws ConfigServiceException, ConnectorException {
        return (ObjectName) call("createConfigData", session, parent, attributeName, type, attributes);
    }

    public void addElement(Session session, ObjectName parent, String attributeName, Object value, int index)
            throws ConfigServiceException, ConnectorException {
        call("addElement", session, parent, attributeName, value, index);
    }

    public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
            throws ConfigServiceException, ConnectorException {
        // The query expression is dropped here, so only the scope and the pattern narrow the
        // result, whereas the IBM ConfigServiceProxy also filters by it.
        return (ObjectName[]) call("queryConfigObjects", session, scope, pattern);
    }

    public void deleteConfigData(Session session, ObjectName object) throws ConfigServiceException, ConnectorException {
        call("deleteConfigData", session, object);
    }

    public Object getAttribute(Session session, ObjectName object, String name) throws ConfigServiceException, ConnectorException {
        return call("getAttribute", session, object, name);
    }

    public void setAttributes(Session session, ObjectName object, AttributeList attributes)
            throws ConfigServiceException, ConnectorException {
        call("setAttributes", session, object, attributes);
    }

    public ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException, ConnectorException {
        return (ObjectName[]) call("resolve", session, containmentPath);
    }

    public void save(Session session, boolean overwrite) throws ConfigServiceException, ConnectorException {
        // The overwrite flag is ignored in this stub; in the IBM ConfigServiceProxy it decides
        // whether a save overwrites conflicting changes made in another session.
        call("save", session);
    }

    public void discard(Session session) throws ConfigServiceException, ConnectorException {
        call("discard", session);
    }

    private Object call(String operation, Object... arguments) throws ConfigServiceException, ConnectorException {
        String[] signature = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            signature[i] = arguments[i] == null ? Object.class.getName() : arguments[i].getClass().getName();
        }
        try {
            return client.invoke(service, operation, arguments, signature);
        } catch (MBeanException e) {
            throw new ConfigServiceException(e.getTargetException().getMessage(), e.getTargetException());
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }
}
