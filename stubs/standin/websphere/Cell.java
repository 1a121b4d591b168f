/*
 * Stand-in for a WebSphere traditional cell and its deployment manager, which no registry serves.
 * The cell is built from settings (cell.properties beside this file, or a file named on the command
 * line): nodes, servers, clusters, the server version text, variables and the admin user. Its parts
 * are MBeans: Server, Cluster, JVM, AdminOperations, DataSourceCfgHelper, AppManagement,
 * ConfigService and CommandMgr. main serves them over the JDK's JMX RMI connector on a loopback
 * port (remote mode); local() registers them in this JVM's platform MBean server (local mode).
 * Installs, redeploys, uninstalls and distribution checks finish after the call returns and then
 * send websphere.admin.appmgmt notifications.
 */
package standin.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppNotification;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public final class Cell implements AdminService {

    private static final String APPMGMT_TYPE = "websphere.admin.appmgmt";
    private static final List<String> COMMANDS = Arrays.asList("createSIBus", "addSIBusMember", "createSIBDestination",
            "createSIBJMSConnectionFactory", "createSIBJMSTopic", "createSIBJMSActivationSpec", "deleteSIBus",
            "deleteSIBJMSTopic", "deleteSIBJMSConnectionFactory", "deleteSIBJMSActivationSpec", "listSIBuses",
            "listSIBJMSTopics", "listSIBJMSConnectionFactories", "listSIBJMSActivationSpecs");

    private static Cell local;

    private final Properties settings;
    private final String cellName;
    private final MBeanServer mbeanServer;
    private final ConfigStore config = new ConfigStore();
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    /** Server group form ("cell=c,node=n,server=s" or "cell=c,cluster=x") to the nodes it runs on. */
    private final Map<String, Set<String>> targets = new LinkedHashMap<>();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cell-tasks");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong sequence = new AtomicLong();
    private Bean appManagement;
    private ObjectName appManagementName;

    private static final class App {
        String archive;
        List<String> targets;
        boolean running;
    }

    /** Starts a cell serving remote admin clients: Cell PORT [SETTINGS_FILE]. */
    public static void main(String[] args) throws Exception {
        Properties settings = load(args.length > 1 ? args[1] : null);
        serve(Integer.parseInt(args[0]), settings);
        System.out.println("WebSphere stand-in cell " + settings.getProperty("cell.name") + " listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    /** Exposes a new cell through the JMX RMI connector at rmi://127.0.0.1:PORT/wascell. */
    public static JMXConnectorServer serve(int port, Properties settings) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Cell cell = new Cell(settings, MBeanServerFactory.newMBeanServer());
        LocateRegistry.createRegistry(port);
        Map<String, Object> environment = new HashMap<>();
        environment.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            String[] pair = credentials instanceof String[] ? (String[]) credentials : new String[2];
            if (!cell.authenticates(pair[0], pair.length > 1 ? pair[1] : null)) {
                throw new SecurityException("Authentication failed");
            }
            return new Subject(true, Collections.singleton(new JMXPrincipal(String.valueOf(pair[0]))), Collections.emptySet(),
                    Collections.emptySet());
        });
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/wascell"), environment, cell.mbeanServer);
        server.start();
        return server;
    }

    /** The cell of this process, registered in the platform MBean server on first use. */
    public static synchronized Cell local() {
        if (local == null) {
            try {
                local = new Cell(load(System.getProperty("standin.websphere.cell")), ManagementFactory.getPlatformMBeanServer());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the local cell", e);
            }
        }
        return local;
    }

    static Properties load(String file) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = file == null ? Cell.class.getResourceAsStream("cell.properties") : new FileInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    private Cell(Properties settings, MBeanServer mbeanServer) throws Exception {
        this.settings = settings;
        this.cellName = settings.getProperty("cell.name");
        this.mbeanServer = mbeanServer;
        ConfigStore.ConfigObject cell = config.createSaved(null, "Cell", Map.of("name", cellName));
        config.createSaved(cell.id, "Security", Map.of());
        Map<String, ConfigStore.ConfigObject> nodes = new HashMap<>();
        Map<String, ConfigStore.ConfigObject> clusters = new HashMap<>();
        String dmgr = ",cell=" + cellName + ",process=dmgr";
        for (String entry : settings.getProperty("servers").split(",")) {
            // node/server, or node/server@cluster for a cluster member
            String node = entry.substring(0, entry.indexOf('/'));
            String server = entry.substring(entry.indexOf('/') + 1).split("@")[0];
            String cluster = entry.contains("@") ? entry.substring(entry.indexOf('@') + 1) : null;
            ConfigStore.ConfigObject nodeObject = nodes.computeIfAbsent(node, key -> config.createSaved(cell.id, "Node", Map.of("name", key)));
            String group = "cell=" + cellName + ",node=" + node + ",server=" + server;
            addScope(nodeObject.id, "Server", server, group);
            targets.computeIfAbsent(group, key -> new LinkedHashSet<>()).add(node);
            String keys = ",cell=" + cellName + ",node=" + node + ",process=" + server;
            Map<String, Supplier<Object>> attributes = new HashMap<>();
            attributes.put("cellName", () -> cellName);
            attributes.put("nodeName", () -> node);
            attributes.put("name", () -> server);
            // Every server MBean gives the pid of this one JVM, where WebSphere gives each
            // server's own process.
            attributes.put("pid", () -> ProcessHandle.current().pid());
            attributes.put("serverVendor", () -> "IBM");
            attributes.put("serverVersion", () -> settings.getProperty("server.version").replace("\\n", "\n"));
            register("WebSphere:type=Server,name=" + server + keys + (cluster == null ? "" : ",cluster=" + cluster), new Bean(attributes));
            // Heap figures likewise come from this JVM for every server.
            register("WebSphere:type=JVM,name=JVM" + keys, new Bean(Map.of("heapSize", () -> Runtime.getRuntime().totalMemory(),
                    "maxMemory", () -> Runtime.getRuntime().maxMemory())));
            register("WebSphere:type=AdminOperations,name=AdminOperations" + keys, new Bean(Map.of()) {
                @Override
                Object operation(String name, Object[] params) {
                    // Variables are expanded only from the variable.* settings, the same for every
                    // server, where WebSphere resolves them from the variables defined at the
                    // cell, node and server scopes.
                    return expandVariable((String) params[0]);
                }
            });
            if (cluster != null) {
                String clusterGroup = "cell=" + cellName + ",cluster=" + cluster;
                if (!clusters.containsKey(cluster)) {
                    clusters.put(cluster, addScope(cell.id, "ServerCluster", cluster, clusterGroup));
                    register("WebSphere:type=Cluster,name=" + cluster + ",cell=" + cellName, new Bean(Map.of("clusterName", () -> cluster)));
                }
                targets.computeIfAbsent(clusterGroup, key -> new LinkedHashSet<>()).add(node);
            }
        }
        register("WebSphere:type=DataSourceCfgHelper,name=DataSourceCfgHelper" + dmgr, new Bean(Map.of()) {
            @Override
            Object operation(String name, Object[] params) {
                // Every operation, whatever its name, does nothing and returns null. A connection
                // test therefore never reports a failure here, unlike WebSphere, which tries the
                // data source's connection.
                return null;
            }
        });
        register("WebSphere:type=ConfigService,name=ConfigService" + dmgr, new Bean(Map.of()) {
            @Override
            Object operation(String name, Object[] params) {
                return configOperation(name, params);
            }
        });
        register("WebSphere:type=CommandMgr,name=CommandMgr" + dmgr, new Bean(Map.of()) {
            @Override
            Object operation(String name, Object[] params) {
                // hasCommand is true only for the SIB commands listed in COMMANDS, though
                // WebSphere's command manager knows many other admin commands.
                return "hasCommand".equals(name) ? COMMANDS.contains(params[0])
                        : command((String) params[0], (Map<?, ?>) params[1], (ObjectName) params[2], (Session) params[3]);
            }
        });
        appManagement = new Bean(Map.of()) {
            @Override
            Object operation(String name, Object[] params) {
                return appOperation(name, params);
            }
        };
        appManagementName = register("WebSphere:type=AppManagement,name=AppManagement" + dmgr, appManagement);
    }

    private ConfigStore.ConfigObject addScope(String parentId, String type, String name, String group) {
        ConfigStore.ConfigObject scope = config.createSaved(parentId, type, Map.of("name", name, ConfigStore.ALIAS, group));
        config.createSaved(scope.id, "J2CResourceAdapter", Map.of("name", "WebSphere Relational Resource Adapter"));
        config.createSaved(scope.id, "JMSProvider", Map.of("name", "WebSphere MQ JMS Provider"));
        return scope;
    }

    private ObjectName register(String name, Bean bean) throws Exception {
        ObjectName objectName = new ObjectName(name);
        mbeanServer.registerMBean(bean, objectName);
        return objectName;
    }

    public boolean authenticates(String user, String password) {
        String expected = settings.getProperty("admin.user");
        return expected == null || (expected.equals(user) && settings.getProperty("admin.password", "").equals(password));
    }

    private String expandVariable(String text) {
        String result = text;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("variable.")) {
                result = result.replace("${" + key.substring("variable.".length()) + "}", settings.getProperty(key));
            }
        }
        return result;
    }

    private Object configOperation(String name, Object[] p) {
        Session session = (Session) p[0];
        switch (name) {
            case "createConfigData":
                return config.create(session, (ObjectName) p[1], (String) p[2], (String) p[3], (AttributeList) p[4]);
            case "addElement":
                config.addElement(session, (ObjectName) p[1], (String) p[2], p[3]);
                return null;
            case "queryConfigObjects":
                return config.query(session, (ObjectName) p[1], (ObjectName) p[2]);
            case "deleteConfigData":
                config.delete(session, (ObjectName) p[1]);
                return null;
            case "getAttribute":
                return config.getAttribute(session, (ObjectName) p[1], (String) p[2]);
            case "setAttributes":
                config.setAttributes(session, (ObjectName) p[1], (AttributeList) p[2]);
                return null;
            case "resolve":
                return config.resolve(session, (String) p[1]);
            case "save":
                config.save(session);
                return null;
            case "discard":
                config.discard(session);
                return null;
            default:
                throw new IllegalArgumentException("Unknown operation " + name);
        }
    }

    /** Runs one SIB command inside the session's workspace. */
    private Object command(String name, Map<?, ?> params, ObjectName target, Session session) {
        // createSIBus, addSIBusMember, deleteSIBJMSTopic name the type; list forms name it in the plural
        String type = name.replaceFirst("^(create|delete|add|list)", "");
        if (name.startsWith("list")) {
            type = type.endsWith("ies") ? type.replaceFirst("ies$", "y") : type.replaceFirst(type.endsWith("uses") ? "es$" : "s$", "");
        }
        ObjectName root = config.ofType(session, "Cell", null, null)[0];
        if (name.startsWith("list")) {
            return config.ofType(session, type, null, target);
        }
        if (name.equals("deleteSIBus")) {
            config.delete(session, busNamed(session, params.get("bus")));
            return null;
        }
        if (name.startsWith("delete")) {
            if (target == null) {
                throw new IllegalArgumentException(name + " needs a target object");
            }
            config.delete(session, target);
            return null;
        }
        AttributeList attributes = new AttributeList();
        params.forEach((key, value) -> attributes.add(new Attribute(String.valueOf(key), value)));
        ObjectName parent = target == null ? root : target;
        switch (name) {
            case "createSIBus":
                if (config.ofType(session, "SIBus", String.valueOf(params.get("bus")), null).length > 0) {
                    throw new IllegalArgumentException("Bus " + params.get("bus") + " already exists");
                }
                attributes.add(new Attribute("name", params.get("bus")));
                break;
            case "addSIBusMember":
                parent = busNamed(session, params.get("bus"));
                if (config.ofType(session, "Server", String.valueOf(params.get("server")), null).length == 0) {
                    throw new IllegalArgumentException("No server " + params.get("server"));
                }
                attributes.add(new Attribute("name", params.get("server")));
                break;
            case "createSIBDestination":
                parent = busNamed(session, params.get("bus"));
                break;
            default:
                busNamed(session, params.get("busName"));
                break;
        }
        return config.create(session, parent, type, type, attributes);
    }

    private ObjectName busNamed(Session session, Object bus) {
        ObjectName[] buses = config.ofType(session, "SIBus", String.valueOf(bus), null);
        if (buses.length == 0) {
            throw new IllegalArgumentException("No bus " + bus);
        }
        return buses[0];
    }

    private Object appOperation(String name, Object[] p) {
        Object named = p.length == 4 ? p[1] : p[0];
        String appName = named instanceof String ? (String) named : null;
        if (!name.equals("installApplication") && !name.equals("listApplications") && !name.equals("checkIfAppExists")
                && !apps.containsKey(appName)) {
            throw new IllegalArgumentException("Application " + appName + " is not installed");
        }
        switch (name) {
            case "installApplication":
                if (apps.containsKey(appName)) {
                    throw new IllegalArgumentException("Application " + appName + " already exists");
                }
                later.schedule(() -> install((String) p[0], appName, (Hashtable<?, ?>) p[2]), 1, TimeUnit.SECONDS);
                return null;
            case "redeployApplication":
                later.schedule(() -> {
                    boolean readable = isReadable((String) p[0]);
                    if (readable) {
                        apps.get(appName).archive = (String) p[0];
                    }
                    notify("UpdateApplication", readable ? "Completed" : "Failed", new Properties());
                }, 1, TimeUnit.SECONDS);
                return null;
            case "uninstallApplication":
                later.schedule(() -> {
                    apps.remove(appName);
                    config.deleteSaved("Deployment", appName);
                    notify("UninstallApplication", "Completed", new Properties());
                }, 500, TimeUnit.MILLISECONDS);
                return null;
            case "listApplications":
                return new Vector<>(apps.keySet());
            case "checkIfAppExists":
                return apps.containsKey(appName);
            case "startApplication":
            case "stopApplication":
                App app = apps.get(appName);
                // Starting or stopping only records the flag and returns the app's targets joined
                // with "+". No module actually starts or stops, unlike WebSphere.
                app.running = name.equals("startApplication");
                return String.join("+", app.targets);
            case "getDistributionStatus":
                later.schedule(() -> {
                    List<String> nodes = new ArrayList<>();
                    apps.get(appName).targets.forEach(group -> targets.get(group).forEach(node -> nodes.add(
                            "WebSphere:cell=" + cellName + ",node=" + node + ",distribution=" + isReadable(apps.get(appName).archive))));
                    Properties props = new Properties();
                    props.setProperty("AppDistributionAll", String.join("+", nodes));
                    notify("AppDistributionNode", "Completed", props);
                }, 300, TimeUnit.MILLISECONDS);
                return null;
            default:
                throw new IllegalArgumentException("Unknown operation " + name);
        }
    }

    /** Installs onto the module targets of the preferences; fails for an unreadable archive or unknown target. */
    private void install(String archive, String appName, Hashtable<?, ?> preferences) {
        Map<?, ?> moduleToServer = (Map<?, ?>) preferences.get("moduleToServer");
        List<String> appTargets = Arrays.asList(String.valueOf(moduleToServer.get("*")).split("\\+"));
        if (!isReadable(archive) || !targets.keySet().containsAll(appTargets)) {
            notify("InstallApplication", "Failed", new Properties());
            return;
        }
        App app = new App();
        app.archive = archive;
        app.targets = appTargets;
        apps.put(appName, app);
        String[][] libraries = (String[][]) preferences.get("MapSharedLibForMod");
        ConfigStore.ConfigObject deployment = config.createSaved(null, "Deployment", Map.of("name", appName));
        ConfigStore.ConfigObject application = config.createSaved(deployment.id, "ApplicationDeployment", Map.of());
        for (int row = 1; libraries != null && row < libraries.length; row++) {
            AttributeList classloader = new AttributeList();
            classloader.add(new Attribute("mode", "PARENT_FIRST"));
            config.createSaved(application.id, "WebModuleDeployment",
                    Map.of("uri", libraries[row][0], "sharedLibraries", libraries[row][2], "classloader", classloader));
        }
        notify("InstallApplication", "Completed", new Properties());
    }

    private static boolean isReadable(String archive) {
        try (ZipFile zip = new ZipFile(archive)) {
            // Only an enterprise archive holding META-INF/application.xml counts as readable. An
            // install of a standalone WAR therefore fails here, though WebSphere installs those
            // too.
            return zip.getEntry("META-INF/application.xml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void notify(String taskName, String taskStatus, Properties props) {
        Notification notification = new Notification(APPMGMT_TYPE, appManagementName, sequence.incrementAndGet(), taskName + " " + taskStatus);
        notification.setUserData(new AppNotification(taskName, taskStatus, props));
        appManagement.sendNotification(notification);
    }

    @Override
    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
        return mbeanServer.queryNames(name, query);
    }

    @Override
    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException {
        mbeanServer.addNotificationListener(name, listener, filter, handback);
    }

    @Override
    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
        mbeanServer.removeNotificationListener(name, listener);
    }

    @Override
    public String getProcessType() {
        // The process type is DeploymentManager in both remote and local mode, where WebSphere
        // reports the kind of process the admin service runs in.
        return "DeploymentManager";
    }

    @Override
    public AdminClient getDeploymentManagerAdminClient() {
        return new ConnectionAdminClient(mbeanServer);
    }

    /** One MBean of the cell: attributes read from suppliers, operations answered by operation(). */
    private static class Bean extends NotificationBroadcasterSupport implements DynamicMBean {

        private final Map<String, Supplier<Object>> attributes;

        Bean(Map<String, Supplier<Object>> attributes) {
            this.attributes = attributes;
        }

        Object operation(String name, Object[] params) {
            throw new UnsupportedOperationException(name);
        }

        @Override
        public Object getAttribute(String attribute) throws javax.management.AttributeNotFoundException {
            if (!attributes.containsKey(attribute)) {
                throw new javax.management.AttributeNotFoundException(attribute);
            }
            return attributes.get(attribute).get();
        }

        @Override
        public void setAttribute(Attribute attribute) {
            throw new UnsupportedOperationException();
        }

        @Override
        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String name : names) {
                if (attributes.containsKey(name)) {
                    list.add(new Attribute(name, attributes.get(name).get()));
                }
            }
            return list;
        }

        @Override
        public AttributeList setAttributes(AttributeList list) {
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException {
            try {
                return operation(actionName, params == null ? new Object[0] : params);
            } catch (RuntimeException e) {
                throw new MBeanException(new Exception(e.getMessage()), e.getMessage());
            }
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            // The info names no attributes, operations or notifications, so generic JMX tools
            // cannot list them, unlike WebSphere's MBeans, which describe their operations.
            return new MBeanInfo(getClass().getName(), "stand-in cell MBean", null, null, null, null);
        }
    }
}
