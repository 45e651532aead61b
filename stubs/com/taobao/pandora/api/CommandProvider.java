/*
 * Stand-in for the host container's plug-in interface: a provider serves the commands named in
 * its help through public methods named "_" + command.
 */
package com.taobao.pandora.api;

public interface CommandProvider {

    String getHelp();

    String getHelp(String command);
}
