/*
 * Pairs a pending deployment result with the plan that produced it and the deployment type, in
 * either standalone or domain form. The abstract deployer keeps these beans in its map keyed by
 * string. Each constructor fills only one form, and the other form's pair stays null, so a reader
 * must use the getters that match the form stored.
 */
package com.wellato.admin.deployment.jboss;

import com.wellato.admin.deployment.DeploymentTypeEnum;

import java.util.concurrent.Future;

import org.jboss.as.controller.client.helpers.domain.DeploymentPlanResult;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlan;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentPlanResult;

public class JbossDeploymentBean {
    private Future<ServerDeploymentPlanResult> future;
    private DeploymentPlan deploymentPlan;
    /**
     * Set by both constructors, so getType is usable in either form.
     */
    private DeploymentTypeEnum type;
    private Future<DeploymentPlanResult> domainFuture;
    private org.jboss.as.controller.client.helpers.domain.DeploymentPlan domainDeploymentPlan;

    public Future<DeploymentPlanResult> getDomainFuture() {
        return domainFuture;
    }

    public org.jboss.as.controller.client.helpers.domain.DeploymentPlan getDomainDeploymentPlan() {
        return domainDeploymentPlan;
    }

    /**
     * Standalone form: domainFuture and domainDeploymentPlan stay null.
     */
    public JbossDeploymentBean(Future<ServerDeploymentPlanResult> future, DeploymentPlan deploymentPlan, DeploymentTypeEnum type) {
        super();
        this.future = future;
        this.deploymentPlan = deploymentPlan;
        this.type = type;
    }

    /**
     * Domain form: future and deploymentPlan stay null, so getFuture and getDeploymentPlan return
     * null for this bean.
     */
    public JbossDeploymentBean(Future<DeploymentPlanResult> deployFuture, org.jboss.as.controller.client.helpers.domain.DeploymentPlan domainDeploymentPlan,
                               DeploymentTypeEnum type) {
        this.domainFuture = deployFuture;
        this.domainDeploymentPlan = domainDeploymentPlan;
        this.type = type;
    }

    /**
     * @return the type
     */
    public DeploymentTypeEnum getType() {
        return type;
    }

    /**
     * @return the future
     */
    public Future<ServerDeploymentPlanResult> getFuture() {
        return future;
    }

    /**
     * @return the deploymentPlan
     */
    public DeploymentPlan getDeploymentPlan() {
        return deploymentPlan;
    }

}
