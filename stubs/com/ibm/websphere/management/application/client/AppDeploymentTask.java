/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.application.client;

/**
 * One step of preparing an archive for install. Row 0 of the task data holds the column names;
 * the columns listed as required must be filled in every later row.
 */
public class AppDeploymentTask {

    private final String name;
    private final int[] requiredColumns;
    private String[][] taskData;

    AppDeploymentTask(String name, String[][] taskData, int... requiredColumns) {
        this.name = name;
        this.taskData = taskData;
        this.requiredColumns = requiredColumns;
    }

    public String getName() {
        return name;
    }

    /** A task with no rows below its heading is disabled, and its data is null. */
    public boolean isTaskDisabled() {
        return taskData == null || taskData.length < 2;
    }

    public String[][] getTaskData() {
        return isTaskDisabled() ? null : taskData;
    }

    public void setTaskData(String[][] taskData) {
        if (taskData != null) {
            this.taskData = taskData;
        }
    }

    int[] getRequiredColumns() {
        return requiredColumns;
    }
}
