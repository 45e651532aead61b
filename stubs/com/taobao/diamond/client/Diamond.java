/*
 * Stand-in for the config service. The service is the folder named by the system property
 * diamond.config.dir, and a config is the UTF-8 file <folder>/<group>/<dataId>. One daemon thread
 * looks at the registered configs about once a second and pushes each changed text to its
 * listener.
 */
package com.taobao.diamond.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Diamond {

    private static final String             CONFIG_DIR    = "diamond.config.dir";

    private static final Logger             LOGGER        = Logger.getLogger(Diamond.class.getName());

    private static final List<Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<Subscription>();

    static {
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (Subscription subscription : SUBSCRIPTIONS) {
                        subscription.poll();
                    }
                }
            }
        }, "diamond-poller");
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * The config's text, or null when there is none. The timeout is not needed for a file.
     */
    public static String getConfig(String dataId, String group, long timeout) {
        String dir = System.getProperty(CONFIG_DIR);
        if (dir == null) {
            return null;
        }
        File file = new File(new File(dir, group), dataId);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        SUBSCRIPTIONS.add(new Subscription(dataId, group, listener));
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        for (Subscription subscription : SUBSCRIPTIONS) {
            if (subscription.dataId.equals(dataId) && subscription.group.equals(group)
                && subscription.listener == listener) {
                subscription.removed = true;
                SUBSCRIPTIONS.remove(subscription);
            }
        }
    }

    private static class Subscription {
        final String          dataId;
        final String          group;
        final ManagerListener listener;
        String                last;
        volatile boolean      removed;

        Subscription(String dataId, String group, ManagerListener listener) {
            this.dataId = dataId;
            this.group = group;
            this.listener = listener;
            this.last = getConfig(dataId, group, 0L);
        }

        void poll() {
            String text = getConfig(dataId, group, 0L);
            if (removed || (text == null ? last == null : text.equals(last))) {
                return;
            }
            last = text;
            try {
                listener.receiveConfigInfo(text);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Listener of " + group + "/" + dataId + " failed.", t);
            }
        }
    }
}
