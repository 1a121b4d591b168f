#!/usr/bin/env bash
# Runs DeployExample against one of the hosts of scripts/server.sh, started first with it:
#   scripts/example.sh tomcat|wildfly|wildfly-domain|liberty|weblogic|websphere WAR
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP="target/classes:$(cat target/classpath.txt)"
WAR=$2
run() { java -cp "$CP" "$@"; }
case "$1" in
tomcat) run com.wellato.admin.deployment.example.DeployExample TOMCAT 127.0.0.1 18080 deployer deployer-secret "$WAR" ;;
wildfly) run com.wellato.admin.deployment.example.DeployExample JBOSS 127.0.0.1 9990 deployer 'deployer-secret1!' "$WAR" ;;
wildfly-domain) run com.wellato.admin.deployment.example.DeployExample JBOSS 127.0.0.1 9990 deployer 'deployer-secret1!' "$WAR" main-server-group ;;
liberty)
    # The runtime's REST connector client goes ahead of the API jars; the server's key store is trusted.
    CP="target/servers/wlp/clients/restConnector.jar:$CP"
    run -Djavax.net.ssl.trustStore=target/servers/wlp/usr/servers/deployer/resources/security/key.p12 \
        -Djavax.net.ssl.trustStorePassword=keystore-secret -Djavax.net.ssl.trustStoreType=PKCS12 \
        com.wellato.admin.deployment.example.DeployExample LIBERTY localhost 19443 admin admin-secret "$WAR" ;;
weblogic) run com.wellato.admin.deployment.example.DeployExample WEBLOGIC 127.0.0.1 17001 weblogic welcome1 "$WAR" "AdminServer,cluster1 (Cluster)" ;;
websphere) run com.wellato.admin.deployment.example.DeployExample WEBSPHERE 127.0.0.1 18879 wasadmin wasadmin-secret "$WAR" "cell=cell01,node=node01,server=server1" ;;
*) echo "usage: $0 tomcat|wildfly|wildfly-domain|liberty|weblogic|websphere WAR" >&2; exit 2 ;;
esac
