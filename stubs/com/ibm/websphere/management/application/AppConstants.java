/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.application;

public final class AppConstants {

    public static final String APPDEPL_CLASSLOADERPOLICY_SINGLE = "SINGLE";

    private AppConstants() {
    }
}
