package com.wellato.admin.deployment;

import com.wellato.admin.deployment.DeployResponseBean.DeployStatus;

import java.util.HashSet;
import java.util.Set;

/**
 * A web application.
 *
 */
public class WebApplication implements Comparable<WebApplication> {

    private final String name;
    private final Set<String> serverGroups = new HashSet<String>();
    /**
     * Starts as content_added. The one-argument constructor keeps this default, and the
     * two-argument one replaces it.
     */
    private DeployStatus status = DeployStatus.content_added;

    /**
     * Constructor for storing the web app name and deployment status
     *
     * @param webAppName is the deploy web app name
     * @param status     is the deployment status
     */
    public WebApplication(String webAppName, DeployStatus status) {
        this.name = webAppName;
        this.status = status;
    }

    /**
     * Constructor for storing the web app name; the status defaults to
     * content added.
     *
     * @param webAppName
     */
    public WebApplication(final String webAppName) {
        this.name = webAppName;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the serverGroups
     */
    public Set<String> getServerGroups() {
        // Returns the live set, so a caller's additions or removals change this application
        // directly. Adding a group that is already present has no effect.
        return serverGroups;
    }

    /**
     * return the deploy status
     *
     * @return
     */
    public DeployStatus getStatus() {
        return status;
    }

    /**
     * Add the server group to web application set .
     *
     * @param serverGroup
     */
    public void addServerGroup(String serverGroup) {
        this.serverGroups.add(serverGroup);
    }

    /**
     * Set the deploy web app status
     *
     * @param status
     */
    public void setStatus(DeployStatus status) {
        this.status = status;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(WebApplication webApp) {
        // Orders by name only. A null name on either side throws NullPointerException, and so does
        // any sort that reaches it.
        return name.compareTo(webApp.getName());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses the name alone and ignores status and server groups. This is what lets
        // isWebAppRunningonServer probe with a fresh instance. A null name never compares equal.
        if (obj instanceof WebApplication) {
            WebApplication webApp = (WebApplication) obj;
            if (name != null)
                return name.equals(webApp.getName());
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Kept in step with equals by hashing the name. A null name falls back to the identity
        // hash.
        if (name != null)
            return name.hashCode();
        else
            return super.hashCode();
    }
}
