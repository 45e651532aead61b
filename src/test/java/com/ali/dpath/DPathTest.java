/*
 * Exercises DPath end to end against the fixture's config files: env lookup by id, IP, id group
 * and machine group, per-env rules, plugin attributes, listener notification, subscribing other
 * apps and switching config groups. All tests share one JVM-wide DPath state, so a test that
 * changes a config, subscription or group restores it in finally, and the @After method resets the
 * local id, id group and IP property. Effects that arrive on other threads are awaited with
 * waitUntil or awaitNotifications, not fixed sleeps.
 */
package com.ali.dpath;

import com.alibaba.fastjson.JSON;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static com.ali.dpath.DPathConstants.BASE_ENV;
import static com.ali.dpath.DPathFixture.DEFAULT_GROUP;
import static com.ali.dpath.DPathFixture.DEMO_RULES;
import static com.ali.dpath.DPathFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DPathTest {

    @BeforeClass
    public static void start() throws IOException {
        DPathFixture.start();
    }

    @After
    public void restoreLocalIdentity() {
        DPath.setLocalID(null);
        DPath.setLocalIDGroup(null);
        System.setProperty(DPathConstants.DPATH_IP, DPathFixture.LOCAL_IP);
    }

    @Test
    public void startSubscribesGlobalAndAppConfig() {
        assertTrue(DPath.isEnable());
        assertEquals("blue", DPath.getLocalEnv());
        assertTrue(DPath.isLocalAppConfigExist());
    }

    @Test
    public void envOfTakesIdThenIpThenIdGroupThenMachineGroup() {
        assertEquals("green", DPath.envOf("green-ids", "u-green", "blue-hosts", "192.0.2.10"));
        assertEquals("blue", DPath.envOf("green-ids", null, "blue-hosts", "192.0.2.10"));
        // With no id and no IP, the id group green-ids is checked before the machine group
        // blue-hosts.
        assertEquals("green", DPath.envOf("green-ids", null, "blue-hosts", null));
        assertEquals("blue", DPath.envOf(null, null, "blue-hosts", null));
        assertEquals(BASE_ENV, DPath.envOf("no-group", "no-id", "no-hosts", "192.0.2.99"));
        assertEquals("green", DPath.envOf("blue-hosts", "192.0.2.20"));
        assertEquals("blue", DPath.envOf("blue-hosts", null));
    }

    @Test
    public void localIdentityChangesLocalEnvAtOnce() {
        // The local env follows at once, with no config push, because the test reads it straight
        // after setting the id.
        DPath.setLocalID("u-red");
        assertEquals("red", DPath.getLocalEnv());
        DPath.setLocalID(null);
        // The IP is moved off blue's address so that only the id group can decide.
        System.setProperty(DPathConstants.DPATH_IP, "192.0.2.99");
        DPath.setLocalIDGroup("green-ids");
        assertEquals("green", DPath.getLocalEnv());
        // A null target falls back to the local env, while an explicit one is returned as given.
        assertEquals("green", DPath.getTargetEnv(null));
        assertEquals("red", DPath.getTargetEnv("red"));
    }

    @Test
    public void perEnvRules() {
        assertEquals(DPathConstants.FAILOVER_ERROR, DPath.getFailoverPolicy("blue"));
        assertEquals(DPathConstants.FAILOVER_BASE, DPath.getFailoverPolicy("green"));
        assertEquals(DPathConstants.FAILOVER_BASE, DPath.getFailoverPolicy("nowhere"));
        // A null env reads as enabled, but an env no rule defines reads as disabled, even though
        // AppEnvRule itself defaults to true.
        assertTrue(DPath.getMsgFilterEnable(null));
        assertFalse(DPath.getMsgFilterEnable("green"));
        assertFalse(DPath.getMsgFilterEnable("nowhere"));
        // True only for an app whose own rules declare that env.
        assertTrue(DPath.envContainsApp("blue", "demo"));
        assertFalse(DPath.envContainsApp("blue", "other"));
        assertFalse(DPath.envContainsApp("nowhere", "demo"));
    }

    @Test
    public void pluginAttributes() {
        Map<String, Object> metaq = DPath.getAppPluginAttributes("blue", "demo", "metaq");
        // The attribute is handed back untrimmed, spaces included.
        assertEquals(" blueCid ", metaq.get(DPathConstants.METAQ_CID_SUFFIX_KEY));
        assertEquals(metaq, DPath.getLocalPluginAttributes("metaq"));
        assertEquals(Collections.singletonMap("metaq", metaq), DPath.getAppAllPluginAttributes("blue", "demo"));
        // A missing env, app or plugin gives an empty map, not null.
        assertTrue(DPath.getAppPluginAttributes("nowhere", "demo", "metaq").isEmpty());
        assertTrue(DPath.getAppPluginAttributes("blue", "other", "metaq").isEmpty());
        assertTrue(DPath.getAppPluginAttributes("blue", "demo", "other").isEmpty());
        assertTrue(DPath.getAppAllPluginAttributes("blue", "other").isEmpty());
    }

    @Test
    public void metaqCidSuffix() {
        // The local suffix is the trimmed blue cid.
        assertEquals("blueCid", DPath.getLocalMetaqCidSuffix());
        DPath.setLocalID("u-green");
        // Green's blank cid gives null.
        assertNull(DPath.getLocalMetaqCidSuffix());
        DPath.setLocalID("u-red");
        // Red has no metaq attributes, so the suffix falls back to the env name.
        assertEquals("red", DPath.getLocalMetaqCidSuffix());
        DPath.setLocalID(null);
        System.setProperty(DPathConstants.DPATH_IP, "192.0.2.99");
        // An IP that matches nothing leaves the base env, which gives null.
        assertNull(DPath.getLocalMetaqCidSuffix());
    }

    @Test
    public void changedAppConfigReachesSnapshotAndListeners() throws Exception {
        final Recorder first = register();
        final Recorder second = register();
        // Adds id u-new to red; both listeners must then see a snapshot that maps u-new to red.
        DPathFixture.write(DEFAULT_GROUP, "com.ali.dpath.app.demo", DEMO_RULES.replace("'u-red'", "'u-red', 'u-new'"));
        try {
            waitUntil(() -> "red".equals(idEnv(first)) && "red".equals(idEnv(second)));
            assertEquals("red", DPath.envOf(null, "u-new", null, null));

            Recorder late = register();
            awaitNotifications();
            // A listener registered late gets exactly one call, carrying the current snapshot, and
            // the barrier registered after it adds no call to it.
            assertEquals(1, late.rules.size());
            assertEquals("red", idEnv(late));
        } finally {
            // Restores the config and waits until u-new is gone, so later tests see DEMO_RULES
            // again.
            DPathFixture.write(DEFAULT_GROUP, "com.ali.dpath.app.demo", DEMO_RULES);
            waitUntil(() -> idEnv(first) == null);
        }
    }

    @Test
    public void sameConfigAgainNotifiesNobody() throws Exception {
        Recorder recorder = register();
        awaitNotifications();
        int before = recorder.rules.size();
        // With no config, both calls hand the listener null: the second is the same rule again.
        DPath.subscribeAppRule("ghost");
        DPath.unSubscribeAppRule("ghost");
        awaitNotifications();
        // The subscribe turns null into an empty ghost rule, which differs from no rule and
        // notifies once; the unsubscribe yields that same rule and is dropped, so exactly one
        // more.
        assertEquals(before + 1, recorder.rules.size());
    }

    @Test
    public void otherAppsComeAndGo() {
        DPath.subscribeAppRule("other");
        try {
            // The silver env is visible right after subscribing, with no wait.
            assertEquals("silver", DPath.envOf(null, "192.0.2.40"));
            assertTrue(DPath.envContainsApp("silver", "other"));
        } finally {
            DPath.unSubscribeAppRule("other");
        }
        // Once unsubscribed, other's IP falls back to the base env.
        assertEquals(BASE_ENV, DPath.envOf(null, "192.0.2.40"));
        // Empty and null app names are both rejected.
        assertThrows(IllegalArgumentException.class, () -> DPath.subscribeAppRule(""));
        assertThrows(IllegalArgumentException.class, () -> DPath.unSubscribeAppRule(null));
    }

    @Test
    public void resetConfigGroupMovesEverySubscription() {
        DPath.resetConfigGroup("MOVED");
        try {
            assertTrue(DPath.isEnable());
            // The switch takes effect before resetConfigGroup returns.
            assertEquals("moved", DPath.getLocalEnv());
        } finally {
            DPath.resetConfigGroup(DEFAULT_GROUP);
        }
        assertEquals("blue", DPath.getLocalEnv());
    }

    @Test
    public void unSubscribeDuringResetConfigGroupIsKept() throws Exception {
        DPath.subscribeAppRule("other");
        Thread reset = new Thread(() -> DPath.resetConfigGroup("MOVED"));
        Thread unSubscribe = new Thread(() -> DPath.unSubscribeAppRule("other"));
        try {
            // The reset waits at the snapshot's lock after it has dropped the app listeners.
            synchronized (RuleData.class) {
                reset.start();
                // BLOCKED here means the reset is waiting for the RuleData lock held by this
                // thread.
                waitUntil(() -> reset.getState() == Thread.State.BLOCKED);
                unSubscribe.start();
                // The unsubscribe may block on the same lock or finish first; either order must
                // end the same way.
                waitUntil(() -> unSubscribe.getState() == Thread.State.BLOCKED || !unSubscribe.isAlive());
            }
            reset.join();
            unSubscribe.join();
        } finally {
            DPath.resetConfigGroup(DEFAULT_GROUP);
        }
        // other's silver IP maps to the base env, so the reset did not bring back the app that was
        // unsubscribed meanwhile.
        assertEquals(BASE_ENV, DPath.envOf(null, "192.0.2.40"));
    }

    @Test
    public void globalFlagAndEmptyRulesDisable() {
        try {
            DPath.resetConfigGroup("OFF");
            assertFalse(DPath.isEnable());
            DPath.resetConfigGroup("BARE");
            // BARE enables the snapshot, yet DPath reports disabled because demo has no rules
            // there.
            assertTrue(RuleData.getRuleData().isEnable());
            assertFalse(DPath.isEnable());
            assertFalse(DPath.isLocalAppConfigExist());
        } finally {
            DPath.resetConfigGroup(DEFAULT_GROUP);
        }
        assertTrue(DPath.isEnable());
    }

    @Test
    public void malformedConfigIsLoggedAndSnapshotStays() {
        final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // A handler on the root logger receives records from every java.util.logging logger,
        // whichever one reports the parse failure.
        Logger.getLogger("").addHandler(handler);
        RuleData before = RuleData.getRuleData();
        try {
            DPath.subscribeAppRule("broken");
            // The same snapshot object stays, so the failed config replaced nothing.
            assertSame(before, RuleData.getRuleData());
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getThrown() != null));
        } finally {
            Logger.getLogger("").removeHandler(handler);
            DPath.unSubscribeAppRule("broken");
        }
    }

    private static String idEnv(Recorder recorder) {
        List<String> rules = recorder.rules;
        // Parses the latest snapshot this recorder got and reads where u-new maps; null when it
        // got nothing or u-new is absent.
        return rules.isEmpty() ? null : JSON.parseObject(rules.get(rules.size() - 1), RuleData.class).id2Env.get("u-new");
    }

    /**
     * Returns once every notification queued so far has been delivered: the notify thread serves
     * one task at a time in order, so a listener registered now is answered after them.
     */
    private static void awaitNotifications() throws InterruptedException {
        final Recorder barrier = register();
        waitUntil(() -> !barrier.rules.isEmpty());
    }

    private static Recorder register() {
        Recorder recorder = new Recorder();
        DPath.registerRouterRuleListener(recorder);
        return recorder;
    }

    private static class Recorder implements DPathRuleListener {
        /**
         * A copy-on-write list, because the notify thread adds while the test thread reads.
         */
        final List<String> rules = new CopyOnWriteArrayList<String>();

        @Override
        public void onChanged(String ruleData) {
            rules.add(ruleData);
        }
    }
}
