package com.wellato.admin.deployment.websphere;

/**
 * A WebSphere server cluster. toString gives "cell=c1,cluster=cl1", the form offered as a server
 * group and used as module target and configuration scope.
 */
public class Cluster {

    private String cellName;
    private String clusterName;

    public String getCellName() {
        return cellName;
    }

    public void setCellName(String cellName) {
        this.cellName = cellName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    @Override
    public String toString() {
        return "cell=" + cellName + ",cluster=" + clusterName;
    }
}
