#!/usr/bin/env bash
# Starts and stops the servers the deployers are tried against, each on loopback:
#   scripts/server.sh start|stop tomcat|wildfly|wildfly-legacy|wildfly-domain|wildfly-domain-legacy|liberty|weblogic|websphere
# Tomcat 9, WildFly 26 and Open Liberty come from Maven Central and are unpacked under target/servers;
# weblogic and websphere are the stand-ins in stubs/. The WildFly modes share ports: run one at a time.
# The -legacy modes start WildFly --admin-only with the legacy messaging subsystem added, its
# hornetq-server=default holding the catch-all security-setting "#" as a default one does.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
SERVERS=$ROOT/target/servers
mkdir -p "$SERVERS"

TOMCAT=$SERVERS/apache-tomcat-9.0.70
WILDFLY=$SERVERS/wildfly-26.1.3.Final
WLP=$SERVERS/wlp
# Credentials of the users these scripts create; the tests and the README's example use them.
TOMCAT_USER=deployer TOMCAT_PASSWORD=deployer-secret
WILDFLY_USER=deployer WILDFLY_PASSWORD=deployer-secret1!
LIBERTY_USER=admin LIBERTY_PASSWORD=admin-secret LIBERTY_KEYSTORE_PASSWORD=keystore-secret

fetch() { # group:artifact:version -> unpack its zip into target/servers
    local gav=$1 marker=$2
    [ -e "$marker" ] && return 0
    mvn -q -B dependency:copy -Dartifact="$gav:zip" -DoutputDirectory="$SERVERS/dl" >/dev/null
    unzip -q -o "$SERVERS/dl/$(echo "$gav" | cut -d: -f2)-$(echo "$gav" | cut -d: -f3).zip" -d "$SERVERS"
}

wait_for() { # seconds command... (gives up early once the process in WATCH_PID has gone)
    local seconds=$1; shift
    for _ in $(seq "$seconds"); do
        if "$@" >/dev/null 2>&1; then return 0; fi
        if [ -n "${WATCH_PID:-}" ] && ! kill -0 "$WATCH_PID" 2>/dev/null; then break; fi
        sleep 1
    done
    echo "timed out waiting for: $*" >&2
    return 1
}

stop_pid() {
    local pidfile=$1
    [ -f "$pidfile" ] || return 0
    local pid; pid=$(cat "$pidfile")
    pkill -TERM -P "$pid" 2>/dev/null || true
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    pkill -KILL -P "$pid" 2>/dev/null || true
    kill -9 "$pid" 2>/dev/null || true
    rm -f "$pidfile"
}

stub_classpath() {
    [ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
    [ -d target/classes/standin ] || mvn -q -B compile >/dev/null
    echo "target/classes:$(cat target/classpath.txt)"
}

wildfly_prepare() {
    fetch org.wildfly:wildfly-dist:26.1.3.Final "$WILDFLY"
    chmod +x "$WILDFLY"/bin/*.sh
    if ! grep -q "^$WILDFLY_USER=" "$WILDFLY/standalone/configuration/mgmt-users.properties"; then
        "$WILDFLY/bin/add-user.sh" -u "$WILDFLY_USER" -p "$WILDFLY_PASSWORD" -sc "$WILDFLY/standalone/configuration" -s
        "$WILDFLY/bin/add-user.sh" -u "$WILDFLY_USER" -p "$WILDFLY_PASSWORD" -dc "$WILDFLY/domain/configuration" -s
    fi
}

wildfly_cli() {
    "$WILDFLY/bin/jboss-cli.sh" --connect --controller=127.0.0.1:9990 "$@"
}

wildfly_state() { # expected state of the standalone server or of every started domain server
    wildfly_cli --commands="$1" 2>/dev/null | grep -q "$2"
}

wildfly_start() { # standalone|domain, extra arguments
    local mode=$1; shift
    if wildfly_state ":read-attribute(name=launch-type)" '"result"'; then
        echo "a WildFly already listens on 127.0.0.1:9990: stop it first" >&2
        return 1
    fi
    export LAUNCH_JBOSS_IN_BACKGROUND=1 JBOSS_PIDFILE=$SERVERS/wildfly.pid
    if [ "$mode" = standalone ]; then
        nohup "$WILDFLY/bin/standalone.sh" -b 127.0.0.1 -bmanagement 127.0.0.1 "$@" >"$SERVERS/wildfly.log" 2>&1 &
        WATCH_PID=$!
        wait_for 180 wildfly_state ":read-attribute(name=server-state)" '"result" => "running"'
    else
        nohup "$WILDFLY/bin/domain.sh" -b 127.0.0.1 -bmanagement 127.0.0.1 "$@" >"$SERVERS/wildfly.log" 2>&1 &
        WATCH_PID=$!
        echo $! >"$JBOSS_PIDFILE"
        wait_for 180 wildfly_state ":read-attribute(name=process-type)" '"result" => "Domain Controller"'
        if [[ " $* " != *" --admin-only "* ]]; then
            wait_for 240 wildfly_state "/host=*/server=server-two:read-attribute(name=server-state)" '"result" => "running"'
            wait_for 60 wildfly_state "/host=*/server=server-one:read-attribute(name=server-state)" '"result" => "running"'
        fi
    fi
}

case "${1:-}-${2:-}" in
start-tomcat)
    fetch org.apache.tomcat:tomcat:9.0.70 "$TOMCAT"
    chmod +x "$TOMCAT"/bin/*.sh
    cat >"$TOMCAT/conf/tomcat-users.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<tomcat-users>
  <role rolename="manager-script"/>
  <user username="$TOMCAT_USER" password="$TOMCAT_PASSWORD" roles="manager-script"/>
</tomcat-users>
XML
    sed -i 's/port="8005"/port="18005"/; s/<Connector port="8080" protocol="HTTP\/1.1"/<Connector port="18080" address="127.0.0.1" protocol="HTTP\/1.1"/' "$TOMCAT/conf/server.xml"
    curl -sf -o /dev/null -u "$TOMCAT_USER:$TOMCAT_PASSWORD" http://127.0.0.1:18080/manager/text/list ||
        CATALINA_PID=$SERVERS/tomcat.pid "$TOMCAT/bin/startup.sh" >/dev/null
    wait_for 120 curl -sf -u "$TOMCAT_USER:$TOMCAT_PASSWORD" http://127.0.0.1:18080/manager/text/list
    ;;
stop-tomcat)
    CATALINA_PID=$SERVERS/tomcat.pid "$TOMCAT/bin/shutdown.sh" 30 -force >/dev/null 2>&1 || true
    ;;
start-wildfly)
    wildfly_prepare
    wildfly_start standalone -c standalone-full.xml
    ;;
start-wildfly-legacy)
    wildfly_prepare
    [ -f "$WILDFLY/standalone/configuration/standalone-legacy.xml" ] || cp "$WILDFLY/standalone/configuration/standalone.xml" "$WILDFLY/standalone/configuration/standalone-legacy.xml"
    wildfly_start standalone -c standalone-legacy.xml --admin-only
    wildfly_state "/subsystem=messaging/hornetq-server=default:read-resource" success ||
        wildfly_cli --commands="/extension=org.jboss.as.messaging:add,/subsystem=messaging:add,/subsystem=messaging/hornetq-server=default:add,/subsystem=messaging/hornetq-server=default/security-setting=#:add" >/dev/null
    ;;
start-wildfly-domain)
    wildfly_prepare
    wildfly_start domain
    # The host offers the profiles default, ha, full and full-ha only.
    if wildfly_state "/profile=load-balancer:read-resource" success; then wildfly_cli --commands="/profile=load-balancer:remove" >/dev/null; fi
    ;;
start-wildfly-domain-legacy)
    wildfly_prepare
    [ -f "$WILDFLY/domain/configuration/domain-legacy.xml" ] || cp "$WILDFLY/domain/configuration/domain.xml" "$WILDFLY/domain/configuration/domain-legacy.xml"
    wildfly_start domain --domain-config=domain-legacy.xml --admin-only
    if ! wildfly_state "/profile=full/subsystem=messaging/hornetq-server=default:read-resource" success; then
        commands="/extension=org.jboss.as.messaging:add"
        if wildfly_state "/profile=load-balancer:read-resource" success; then commands="/profile=load-balancer:remove,$commands"; fi
        for profile in default ha full full-ha; do
            commands="$commands,/profile=$profile/subsystem=messaging:add,/profile=$profile/subsystem=messaging/hornetq-server=default:add,/profile=$profile/subsystem=messaging/hornetq-server=default/security-setting=#:add"
        done
        wildfly_cli --commands="$commands" >/dev/null
    fi
    ;;
stop-wildfly|stop-wildfly-legacy|stop-wildfly-domain|stop-wildfly-domain-legacy)
    stop_pid "$SERVERS/wildfly.pid"
    ;;
start-liberty)
    fetch io.openliberty:openliberty-runtime:25.0.0.12 "$WLP"
    chmod +x "$WLP"/bin/server
    [ -d "$WLP/usr/servers/deployer" ] || "$WLP/bin/server" create deployer >/dev/null
    cat >"$WLP/usr/servers/deployer/server.xml" <<XML
<server description="deployer target">
    <featureManager>
        <feature>restConnector-2.0</feature>
        <feature>servlet-4.0</feature>
    </featureManager>
    <quickStartSecurity userName="$LIBERTY_USER" userPassword="$LIBERTY_PASSWORD"/>
    <keyStore id="defaultKeyStore" password="$LIBERTY_KEYSTORE_PASSWORD"/>
    <httpEndpoint id="defaultHttpEndpoint" host="localhost" httpPort="19080" httpsPort="19443"/>
    <remoteFileAccess>
        <writeDir>\${server.config.dir}</writeDir>
    </remoteFileAccess>
    <applicationMonitor updateTrigger="polled" pollingRate="500ms"/>
</server>
XML
    "$WLP/bin/server" status deployer >/dev/null 2>&1 || "$WLP/bin/server" start deployer >/dev/null
    wait_for 180 grep -q "CWWKF0011I" "$WLP/usr/servers/deployer/logs/messages.log"
    wait_for 60 test -f "$WLP/usr/servers/deployer/resources/security/key.p12"
    # The HTTPS endpoint and the REST connector come up after the server reports ready.
    wait_for 120 grep -q "CWWKX0103I" "$WLP/usr/servers/deployer/logs/messages.log"
    wait_for 60 bash -c "echo >/dev/tcp/127.0.0.1/19443"
    ;;
stop-liberty)
    "$WLP/bin/server" stop deployer >/dev/null 2>&1 || true
    ;;
start-weblogic)
    nohup java -cp "$(stub_classpath)" standin.weblogic.ManagementServer 17001 >"$SERVERS/weblogic.log" 2>&1 &
    echo $! >"$SERVERS/weblogic.pid"
    wait_for 60 curl -s -o /dev/null http://127.0.0.1:17001/
    ;;
stop-weblogic)
    stop_pid "$SERVERS/weblogic.pid"
    ;;
start-websphere)
    nohup java -cp "$(stub_classpath)" standin.websphere.Cell 18879 >"$SERVERS/websphere.log" 2>&1 &
    echo $! >"$SERVERS/websphere.pid"
    wait_for 60 grep -q listening "$SERVERS/websphere.log"
    ;;
stop-websphere)
    stop_pid "$SERVERS/websphere.pid"
    ;;
*)
    echo "usage: $0 start|stop tomcat|wildfly|wildfly-legacy|wildfly-domain|wildfly-domain-legacy|liberty|weblogic|websphere" >&2
    exit 2
    ;;
esac
