/*
 * Holds the identity and reported details of one WebSphere application server, filled in through
 * its setters.
 */
package com.wellato.admin.deployment.websphere;

/**
 * A WebSphere application server. toString gives "cell=c1,node=n1,server=s1", the form offered as
 * a server group and used as module target and configuration scope.
 */
public class Server {

    private String cellName;
    private String nodeName;
    private String serverName;
    /**
     * The process id, vendor and version are carried along but are not part of toString, so two
     * servers differing only in them print the same string.
     */
    private String processId;
    private String serverVendor;
    private String serverVersion;

    public String getCellName() {
        return cellName;
    }

    public void setCellName(String cellName) {
        this.cellName = cellName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getServerVendor() {
        return serverVendor;
    }

    public void setServerVendor(String serverVendor) {
        this.serverVendor = serverVendor;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    @Override
    public String toString() {
        // An unset part prints as the word null; for example, cell c1, node unset and server s1
        // give "cell=c1,node=null,server=s1".
        return "cell=" + cellName + ",node=" + nodeName + ",server=" + serverName;
    }
}
