package com.ali.dpath.util;

import com.ali.dpath.DPathConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Reads this machine's identity from the system properties on every call.
 */
public class HostUtil {

    /**
     * Null when project.name is unset.
     */
    public static String getAppName() {
        return System.getProperty(DPathConstants.PARAM_MARKING_PROJECT);
    }

    /**
     * dpath.ip when set and not empty, else this host's address, or null when it has none.
     */
    public static String getIp() {
        String ip = System.getProperty(DPathConstants.DPATH_IP);
        if (!StringUtil.isEmpty(ip)) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Null when dpath.node.group is unset.
     */
    public static String getNodeGroup() {
        return System.getProperty(DPathConstants.DPATH_NODE_GROUP);
    }
}
