/*
 * Holds the two JBoss mode strings, standalone and domain, as shared constants.
 */
package com.wellato.admin.deployment.util;

public final class DeployerConstants {

    public static final String JBOSS_STANDALONE_MODE = "STANDALONE";

    public static final String JBOSS_DOMAIN_MODE = "DOMAIN";

    private DeployerConstants() {

    }

}
