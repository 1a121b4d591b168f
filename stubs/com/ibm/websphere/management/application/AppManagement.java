/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.exception.AdminException;

import java.util.Hashtable;
import java.util.Vector;

public interface AppManagement {

    void installApplication(String archive, String appName, Hashtable preferences, String workspace) throws AdminException;

    void redeployApplication(String archive, String appName, Hashtable preferences, String workspace) throws AdminException;

    void uninstallApplication(String appName, Hashtable preferences, String workspace) throws AdminException;

    Vector listApplications(Hashtable preferences, String workspace) throws AdminException;

    boolean checkIfAppExists(String appName, Hashtable preferences, String workspace) throws AdminException;

    String startApplication(String appName, Hashtable preferences, String workspace) throws AdminException;

    String stopApplication(String appName, Hashtable preferences, String workspace) throws AdminException;

    void getDistributionStatus(String appName, Hashtable preferences, String workspace) throws AdminException;
}
