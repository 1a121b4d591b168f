package com.wellato.admin.deployment;

/**
 * type of deployment
 */
public enum DeploymentTypeEnum {

    ADD("add"),
    FORCE_ADD("force add"),
    DEPLOY("deploy"),
    FORCE_DEPLOY("force deploy"),
    UNDEPLOY("undeploy"),
    UNDEPLOY_ALL("undeploy all"),
    UNDEPLOY_IGNORE_MISSING("ignore missing and undeploy"),
    RELOAD("reload"),
    REDEPLOY("redeploy");

    private final String displayText;

    /**
     * @param displayText text shown for this type
     */
    private DeploymentTypeEnum(final String displayText) {
        this.displayText = displayText;
    }

    /**
     * Get display text.
     *
     * @return display text
     */
    @Override
    public String toString() {
        return this.displayText;
    }
}
