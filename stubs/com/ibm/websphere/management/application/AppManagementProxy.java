/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.exception.AdminException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/** Hands AppManagement calls to the cell's AppManagement MBean through an admin client. */
public final class AppManagementProxy {

    public static AppManagement getJMXProxyForClient(AdminClient client) throws AdminException {
        ObjectName appManagement;
        try {
            appManagement = client.queryNames(new ObjectName("WebSphere:type=AppManagement,*"), null).stream().findFirst()
                    .orElseThrow(() -> new AdminException("AppManagement MBean not found"));
        } catch (MalformedObjectNameException e) {
            throw new AdminException(e);
        }
        return (AppManagement) Proxy.newProxyInstance(AppManagement.class.getClassLoader(),
                new Class<?>[] { AppManagement.class }, (proxy, method, args) -> invoke(client, appManagement, method, args));
    }

    public static AppManagement getJMXProxyForServer() throws AdminException {
        return getJMXProxyForClient(AdminServiceFactory.getAdminService().getDeploymentManagerAdminClient());
    }

    private static Object invoke(AdminClient client, ObjectName target, Method method, Object[] args) throws AdminException {
        String[] signature = new String[method.getParameterCount()];
        for (int i = 0; i < signature.length; i++) {
            signature[i] = method.getParameterTypes()[i].getName();
        }
        try {
            return client.invoke(target, method.getName(), args, signature);
        } catch (MBeanException e) {
            throw new AdminException(e.getTargetException().getMessage(), e.getTargetException());
        } catch (InvocationTargetException e) {
            throw new AdminException(e.getCause());
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    private AppManagementProxy() {
    }
}
