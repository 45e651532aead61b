/*
 * Prepares shared test state: start points the config-service stub at a fresh temporary folder,
 * sets the app name and IP properties, and writes configs for the default group and for MOVED, OFF
 * and BARE, which tests switch to with DPath.resetConfigGroup. The static dir guards start, so
 * every test class that calls it shares one set of files. Tests then change a config with write
 * and poll for the effect with waitUntil.
 */
package com.ali.dpath;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts DPath once per JVM, as an app "demo" on 192.0.2.10, on configs written into a temporary
 * folder that the config service reads. Configs are written with ' for ".
 */
public class DPathFixture {

    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    public static final String LOCAL_IP      = "192.0.2.10";

    /**
     * blue lists LOCAL_IP, so the tests see it as the local env; blue's cid suffix is padded with
     * spaces, green's is blank, and red is matched only by id.
     */
    public static final String DEMO_RULES    = "{'appEnvRules': ["
        + "{'envName': 'blue', 'ips': ['192.0.2.10'], 'machineGroups': ['blue-hosts'], 'failoverPolicy': 1,"
        + " 'attributes': {'metaq': {'metaq_cid': ' blueCid '}}},"
        + "{'envName': 'green', 'ips': ['192.0.2.20'], 'ids': ['u-green'], 'idGroups': ['green-ids'],"
        + " 'msgFilterEnable': false, 'attributes': {'metaq': {'metaq_cid': '  '}}},"
        + "{'envName': 'red', 'ids': ['u-red']}]}";

    /**
     * Null until start runs; write places files under it, so call start first.
     */
    private static File        dir;

    public static synchronized void start() throws IOException {
        if (dir != null) {
            return;
        }
        dir = Files.createTempDirectory("diamond").toFile();
        // Must be set before any config is read, because the stub's getConfig returns null while
        // this property is unset.
        System.setProperty("diamond.config.dir", dir.getPath());
        System.setProperty(DPathConstants.PARAM_MARKING_PROJECT, "demo");
        System.setProperty(DPathConstants.DPATH_IP, LOCAL_IP);
        write(DEFAULT_GROUP, "com.ali.dpath.global", "{'enable': true}");
        write(DEFAULT_GROUP, "com.ali.dpath.app.demo", DEMO_RULES);
        write(DEFAULT_GROUP, "com.ali.dpath.app.other", "{'appEnvRules': [{'envName': 'silver', 'ips': ['192.0.2.40']}]}");
        // Cut off mid-array, so parsing throws; the malformed-config test relies on that.
        write(DEFAULT_GROUP, "com.ali.dpath.app.broken", "{'appEnvRules': [");
        // MOVED gives demo a single env moved that holds the local IP; OFF keeps DEMO_RULES but
        // turns the global flag off.
        write("MOVED", "com.ali.dpath.global", "{'enable': true}");
        write("MOVED", "com.ali.dpath.app.demo", "{'appEnvRules': [{'envName': 'moved', 'ips': ['192.0.2.10']}]}");
        write("OFF", "com.ali.dpath.global", "{'enable': false}");
        write("OFF", "com.ali.dpath.app.demo", DEMO_RULES);
        // BARE has no config for demo, so demo's listener gets null and its rule becomes empty.
        write("BARE", "com.ali.dpath.global", "{'enable': true}");
    }

    /**
     * Creates the group folder if needed and overwrites the file; since every single quote becomes
     * a double quote, a config cannot carry a literal single quote.
     */
    public static void write(String group, String dataId, String config) throws IOException {
        File groupDir = new File(dir, group);
        groupDir.mkdirs();
        Files.write(new File(groupDir, dataId).toPath(), config.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls every 50 ms and fails the test once 10 s pass with the condition still false; the
     * condition is checked before the deadline, so one already true returns at once.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50L);
        }
    }
}
