/*
 * Stand-in for the config service's listener interface.
 */
package com.taobao.diamond.client;

public interface ManagerListener {

    /**
     * Called with a config's new text, or null once it is gone.
     */
    void receiveConfigInfo(String configInfo);
}
