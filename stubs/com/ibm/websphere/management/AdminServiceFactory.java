/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management;

import standin.websphere.Cell;

public final class AdminServiceFactory {

    /** The admin service of this process: the stand-in cell running in the caller's own JVM. */
    public static AdminService getAdminService() {
        return Cell.local();
    }

    private AdminServiceFactory() {
    }
}
