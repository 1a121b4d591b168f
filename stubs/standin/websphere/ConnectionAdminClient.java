/*
 * Part of the WebSphere traditional stand-in: the admin client handed out by AdminClientFactory
 * (over the cell's JMX RMI connector) and by the local admin service (over this JVM's MBean
 * server). Every call goes to that MBean server connection.
 */
package standin.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConnectorException;

import java.io.IOException;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class ConnectionAdminClient implements AdminClient {

    private final MBeanServerConnection connection;

    public ConnectionAdminClient(MBeanServerConnection connection) {
        this.connection = connection;
    }

    @Override
    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws ConnectorException {
        try {
            return connection.queryNames(name, query);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    @Override
    public Object getAttribute(ObjectName name, String attribute) throws Exception {
        return connection.getAttribute(name, attribute);
    }

    @Override
    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
        try {
            return connection.invoke(name, operation, params, signature);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * This stub only probes the connection by counting MBeans, then returns a freshly made Session
     * on every call rather than a Session that identifies the server process, as the real
     * AdminClient returns.
     */
    @Override
    public Session isAlive() throws ConnectorException {
        try {
            connection.getMBeanCount();
            return new Session();
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    @Override
    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException, ConnectorException {
        try {
            connection.addNotificationListener(name, listener, filter, handback);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }

    @Override
    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, ConnectorException {
        try {
            connection.removeNotificationListener(name, listener);
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }
}
