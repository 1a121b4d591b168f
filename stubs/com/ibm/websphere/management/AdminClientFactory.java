/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import standin.websphere.ConnectionAdminClient;

public final class AdminClientFactory {

    /**
     * Connects to the stand-in cell listening on the "host" and "port" of the properties, with
     * "username" and "password" when "securityEnabled" is "true".
     */
    public static AdminClient createAdminClient(Properties properties) throws ConnectorException {
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + properties.getProperty("host")
                    + ":" + properties.getProperty("port") + "/wascell");
            Map<String, Object> environment = new HashMap<>();
            if ("true".equals(properties.getProperty("securityEnabled"))) {
                environment.put(JMXConnector.CREDENTIALS,
                        new String[] { properties.getProperty("username"), properties.getProperty("password") });
            }
            JMXConnector connector = JMXConnectorFactory.connect(url, environment);
            return new ConnectionAdminClient(connector.getMBeanServerConnection());
        } catch (Exception e) {
            throw new ConnectorException("Cannot connect to " + properties.getProperty("host") + ":"
                    + properties.getProperty("port"), e);
        }
    }

    private AdminClientFactory() {
    }
}
