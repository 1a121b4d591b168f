/*
 * Stand-in for a WebLogic domain's RESTful management interface, which no registry serves. It
 * answers the requests KonyWeblogicDeployer makes under /management/weblogic/latest: servers and
 * clusters from its settings (domain.properties beside this file, or a file named on the command
 * line), archives uploaded with their targets, deployments and undeployments as jobs that read
 * STATE_RUNNING for a while and then STATE_COMPLETED (STATE_FAILED for an upload that is not a zip
 * archive), JDBC system resources created, read and deleted, and the change manager's startEdit and
 * activate. Requests need Basic authorization; changing ones also need X-Requested-By.
 * Start it with: ManagementServer PORT [SETTINGS_FILE]
 */
package standin.weblogic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManagementServer {

    private static final String EDIT = "/management/weblogic/latest/edit";
    private static final String JOBS = "/management/weblogic/latest/domainRuntime/deploymentManager/deploymentProgressObjects/";

    private final Properties settings;
    private final HttpServer server;
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> dataSources = new ConcurrentHashMap<>();
    private final Map<String, long[]> jobs = new ConcurrentHashMap<>();
    private final AtomicLong jobIds = new AtomicLong();
    private volatile boolean editing;

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = args.length > 1 ? new FileInputStream(args[1]) : ManagementServer.class.getResourceAsStream("domain.properties")) {
            settings.load(in);
        }
        start(Integer.parseInt(args[0]), settings);
        System.out.println("WebLogic stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static ManagementServer start(int port, Properties settings) throws IOException {
        return new ManagementServer(port, settings);
    }

    private ManagementServer(int port, Properties settings) throws IOException {
        this.settings = settings;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, new JSONObject().put("detail", String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // Credentials are compared only with the user and password in the settings, and no role is
        // checked. WebLogic, by contrast, asks its security realm and allows changes only to users
        // in an administrative role.
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (settings.getProperty("user") + ":" + settings.getProperty("password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, new JSONObject().put("detail", "Unauthorized"));
            return;
        }
        if (!"GET".equals(method) && exchange.getRequestHeaders().getFirst("X-Requested-By") == null) {
            reply(exchange, 400, new JSONObject().put("detail", "X-Requested-By header is required"));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith(JOBS)) {
            long[] job = jobs.get(path.substring(JOBS.length()));
            if (job == null) {
                reply(exchange, 404, new JSONObject().put("detail", "No such job"));
                return;
            }
            boolean running = System.currentTimeMillis() < job[0];
            reply(exchange, 200, new JSONObject().put("state", running ? "STATE_RUNNING" : job[1] == 0 ? "STATE_COMPLETED" : "STATE_FAILED"));
        } else if (path.equals(EDIT + "/servers")) {
            JSONArray items = new JSONArray();
            for (String entry : settings.getProperty("servers").split(",")) {
                String name = entry.split("@")[0];
                items.put(new JSONObject().put("name", name).put("identity", new JSONArray().put("servers").put(name))
                        .put("cluster", entry.contains("@") ? new JSONArray().put("clusters").put(entry.split("@")[1]) : JSONObject.NULL));
            }
            reply(exchange, 200, new JSONObject().put("items", items));
        } else if (path.equals(EDIT + "/clusters")) {
            JSONArray items = new JSONArray();
            for (String entry : settings.getProperty("servers").split(",")) {
                if (entry.contains("@") && !items.toString().contains("\"" + entry.split("@")[1] + "\"")) {
                    String name = entry.split("@")[1];
                    items.put(new JSONObject().put("name", name).put("identity", new JSONArray().put("clusters").put(name)));
                }
            }
            reply(exchange, 200, new JSONObject().put("items", items));
        } else if (path.startsWith(EDIT + "/appDeployments")) {
            appDeployments(exchange, method, path.substring((EDIT + "/appDeployments").length()), body);
        } else if (path.startsWith(EDIT + "/JDBCSystemResources")) {
            dataSources(exchange, method, path.substring((EDIT + "/JDBCSystemResources").length()), body);
        } else if (path.equals(EDIT + "/changeManager/startEdit") && "POST".equals(method)) {
            // startEdit only sets a flag, and only activate reads it. Changes to appDeployments
            // and JDBCSystemResources take effect at once whether or not a session is open, unlike
            // WebLogic, where configuration edits stay pending until activate.
            editing = true;
            reply(exchange, 200, new JSONObject());
        } else if (path.equals(EDIT + "/changeManager/activate") && "POST".equals(method)) {
            boolean open = editing;
            editing = false;
            reply(exchange, open ? 200 : 400, new JSONObject().put("detail", open ? "activated" : "No edit session is open"));
        } else {
            reply(exchange, 404, new JSONObject().put("detail", "Not found: " + path));
        }
    }

    private void appDeployments(HttpExchange exchange, String method, String rest, byte[] body) throws IOException {
        if ("GET".equals(method) && rest.isEmpty()) {
            reply(exchange, 200, new JSONObject().put("items", new JSONArray(apps.values())));
        } else if ("POST".equals(method) && rest.isEmpty()) {
            Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            JSONObject model = new JSONObject(new String(parts.get("model"), StandardCharsets.UTF_8));
            byte[] archive = parts.getOrDefault("sourcePath", new byte[0]);
            // An upload counts as an archive when it is longer than four bytes and starts with the
            // zip signature PK. Nothing inside it is checked, so any zip deploys here, whereas
            // WebLogic fails a deployment whose archive holds no application it can load.
            boolean zip = archive.length > 4 && archive[0] == 'P' && archive[1] == 'K';
            if (zip) {
                apps.put(model.getString("name"), new JSONObject().put("name", model.getString("name")).put("targets", model.getJSONArray("targets")));
            }
            replyJob(exchange, zip);
        } else if ("DELETE".equals(method) && apps.remove(rest.substring(1)) != null) {
            replyJob(exchange, true);
        } else {
            reply(exchange, 404, new JSONObject().put("detail", "No application " + rest));
        }
    }

    private void replyJob(HttpExchange exchange, boolean succeeds) throws IOException {
        String id = "job" + jobIds.incrementAndGet();
        // Each job reads STATE_RUNNING for a fixed job.millis (2000 by default) from its creation,
        // however much or little work there was.
        jobs.put(id, new long[] { System.currentTimeMillis() + Long.parseLong(settings.getProperty("job.millis", "2000")), succeeds ? 0 : 1 });
        String href = "http://" + exchange.getRequestHeaders().getFirst("Host") + JOBS + id;
        reply(exchange, 202, new JSONObject().put("links", new JSONArray().put(new JSONObject().put("rel", "job").put("href", href))));
    }

    /** JDBC system resources are trees: a POST merges its body into the node its path names. */
    private void dataSources(HttpExchange exchange, String method, String rest, byte[] body) throws IOException {
        String[] segments = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        if ("POST".equals(method) && segments.length == 0) {
            JSONObject model = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (dataSources.putIfAbsent(model.getString("name"), model) != null) {
                reply(exchange, 400, new JSONObject().put("detail", "JDBC system resource exists: " + model.getString("name")));
                return;
            }
            reply(exchange, 201, new JSONObject());
            return;
        }
        JSONObject node = segments.length == 0 ? null : dataSources.get(segments[0]);
        if (node != null && "DELETE".equals(method) && segments.length == 1) {
            dataSources.remove(segments[0]);
            reply(exchange, 200, new JSONObject());
            return;
        }
        for (int i = 1; node != null && i < segments.length; i++) {
            if (!node.has(segments[i]) && "POST".equals(method)) {
                node.put(segments[i], new JSONObject());
            }
            node = node.optJSONObject(segments[i]);
        }
        if (node == null) {
            reply(exchange, 404, new JSONObject().put("detail", "Not found: " + rest));
        } else if ("POST".equals(method)) {
            JSONObject update = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String key : update.keySet()) {
                node.put(key, update.get(key));
            }
            reply(exchange, 200, new JSONObject());
        } else {
            reply(exchange, 200, node);
        }
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()))
                .getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            parts.put(name, content.toByteArray());
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
