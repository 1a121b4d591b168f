package com.wellato.admin.deployment;

import com.wellato.admin.deployment.util.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts and stops the servers through scripts/server.sh, and makes wars and configs for the tests. */
public final class TestServers {

    public static void start(String server) {
        run("start", server);
    }

    public static void stop(String server) {
        run("stop", server);
    }

    private static void run(String action, String server) {
        try {
            Process process = new ProcessBuilder("bash", "scripts/server.sh", action, server).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException(action + " " + server + " failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A config as the platform builds it: a map keyed by MobileFabricConfigurationEnum names, the
     * password stored encrypted.
     */
    public static DeploymentConfig config(AppServerType type, String host, int port, String user, String password) {
        Map<String, String> map = new HashMap<>();
        map.put(MobileFabricConfigurationEnum.management_server_host_name.name(), host);
        map.put(MobileFabricConfigurationEnum.management_server_port.name(), String.valueOf(port));
        if (user != null) {
            map.put(MobileFabricConfigurationEnum.management_server_user.name(), user);
            try {
                map.put(MobileFabricConfigurationEnum.management_server_password.name(), CryptoUtils.encrypt(password));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return com.wellato.admin.deployment.util.DeployUtil.getDeploymentConfig(type, map);
    }

    /**
     * A war whose index.html reads the given text and whose loaded.jsp prints when its page was
     * loaded; a broken web.xml when text is null.
     */
    public static File war(Path dir, String name, String text) throws IOException {
        File war = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(war.toPath()))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("loaded.jsp"));
            out.write("<%! final long loaded = System.nanoTime(); %><%= loaded %>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            out.write((text == null ? "<web-app><servlet>broken" : "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"/>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return war;
    }

    /** The body of a GET, or null when the server does not answer 200. */
    public static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Waits up to the given seconds for the condition. */
    public static boolean eventually(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(250);
        }
        return condition.getAsBoolean();
    }

    private TestServers() {
    }
}
