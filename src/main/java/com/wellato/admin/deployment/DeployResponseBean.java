package com.wellato.admin.deployment;

/**
 * The status of one deployment operation, looked up by the id the deployer returned for it.
 */
public class DeployResponseBean {

    /**
     * The STATE_ names are compared with the job states WebLogic reports.
     */
    public enum DeployStatus {
        content_added,
        deployed,
        not_started,
        pending_deploy,
        deploying,
        deploy_failed,
        start_application_failed,
        started,
        removed,
        remove_failed,
        STATE_RUNNING,
        STATE_COMPLETED,
        STATE_FAILED
    }

    private final DeployStatus status;

    private String message;

    public DeployResponseBean(final DeployStatus status) {
        this.status = status;
    }

    public DeployStatus getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public boolean isDeployed() {
        return this.status == DeployStatus.deployed;
    }

    @Override
    public String toString() {
        return this.message == null ? String.valueOf(this.status) : this.status + ": " + this.message;
    }
}
