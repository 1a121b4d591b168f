/*
 * Lists the configuration keys that DeploymentConfig stores settings under, each by its name()
 * string. getDeployerConfigurationNames returns those names in declaration order as a new mutable
 * list.
 */
package com.wellato.admin.deployment;

import java.util.ArrayList;
import java.util.List;

public enum MobileFabricConfigurationEnum {

    consumer_key,
    consumer_secret,
    server_console_redirect_ip,
    server_console_redirect_port,
    management_server_host_name,
    management_server_port,
    management_server_groups,
    management_server_user,
    management_server_password,
    management_server_scheme,
    management_server_truststore_filename,
    management_server_keystore_filename,
    management_server_truststore_password,
    management_server_keystore_password, 
    kony_server_shared_lib_name;

    /**
     * A new list is built on each call, so changing it does not affect later calls.
     */
    public static List<String> getDeployerConfigurationNames() {
        List<String> list = new ArrayList<String>();

        for (MobileFabricConfigurationEnum mfc : values()) {
            list.add(mfc.name());
        }
        return list;
    }
}
