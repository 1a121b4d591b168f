package com.wellato.admin.deployment.example;

import com.wellato.admin.deployment.AppServerType;
import com.wellato.admin.deployment.DeploymentConfig;
import com.wellato.admin.deployment.DeploymentFactory;
import com.wellato.admin.deployment.KonyDeploymentManager;
import com.wellato.admin.deployment.MobileFabricConfigurationEnum;
import com.wellato.admin.deployment.WebApplication;
import com.wellato.admin.deployment.util.CryptoUtils;
import com.wellato.admin.deployment.util.DeployUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does what a caller does: builds the config from a map of MobileFabricConfigurationEnum keys,
 * gets the manager from DeploymentFactory, deploys the war, prints the status of the returned id
 * and the server's applications, undeploys and closes the manager.
 * Arguments: SERVER_TYPE HOST PORT USER PASSWORD WAR [SERVER_GROUPS]
 */
public final class DeployExample {

    public static void main(String[] args) throws Exception {
        Map<String, String> configuration = new HashMap<>();
        configuration.put(MobileFabricConfigurationEnum.management_server_host_name.name(), args[1]);
        configuration.put(MobileFabricConfigurationEnum.management_server_port.name(), args[2]);
        configuration.put(MobileFabricConfigurationEnum.management_server_user.name(), args[3]);
        configuration.put(MobileFabricConfigurationEnum.management_server_password.name(), CryptoUtils.encrypt(args[4]));
        if (args.length > 6) {
            configuration.put(MobileFabricConfigurationEnum.management_server_groups.name(), args[6]);
        }
        DeploymentConfig dc = DeployUtil.getDeploymentConfig(AppServerType.valueOf(args[0]), configuration);
        dc.setRemoteDeployment(true);
        dc.setAppName(new File(args[5]).getAbsolutePath());

        KonyDeploymentManager manager = DeploymentFactory.getDeploymentManager(dc);
        try {
            String id = manager.deploy(dc);
            System.out.println("deploy " + id + ": " + manager.getDeployementStatus(id, true));
            List<WebApplication> applications = manager.getServerApplications();
            if (applications != null) {
                for (WebApplication application : applications) {
                    System.out.println("application " + application.getName() + " " + application.getStatus()
                            + " " + application.getServerGroups());
                }
            }
            // The deployers undeploy by the archive's name, not its path.
            dc.setAppName(new File(args[5]).getName());
            System.out.println("undeploy " + manager.unDeploy(dc));
        } finally {
            DeployUtil.closeDeploymentManager(manager);
        }
    }

    private DeployExample() {
    }
}
