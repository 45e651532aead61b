/*
 * Checks DPathCommandProvider's console commands against the fixture's configs: the status text in
 * each enable state, the lookup commands against DEMO_RULES, and a help entry for each command. It
 * shares the fixture and the JVM-wide DPath state with DPathTest, so the group switch is undone in
 * finally.
 */
package com.ali.dpath.pandora;

import com.ali.dpath.DPath;
import com.ali.dpath.DPathConstants;
import com.ali.dpath.DPathFixture;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DPathCommandProviderTest {

    private final DPathCommandProvider provider = new DPathCommandProvider();

    @BeforeClass
    public static void start() throws IOException {
        DPathFixture.start();
    }

    @Test
    public void statusShowsEachState() {
        // Only the end of the status text is matched, and its wording must match the provider's
        // exactly.
        assertTrue(provider._status().toString().endsWith("ok=true, status=Dpath is enble."));
        try {
            DPath.resetConfigGroup("BARE");
            assertTrue(provider._status().toString().endsWith("ok=false, status=Dpath is enable,but config is empty."));
            DPath.resetConfigGroup("OFF");
            assertTrue(provider._status().toString().endsWith("ok=false, status=Dpath is disable."));
        } finally {
            DPath.resetConfigGroup(DPathFixture.DEFAULT_GROUP);
        }
    }

    @Test
    public void commandsAnswerLookups() {
        assertEquals("green", provider._getEnvByIp("192.0.2.20"));
        assertEquals("blue", provider._getEnvByNodeGroup("blue-hosts"));
        assertEquals("red", provider._getTargetEnv("red"));
        assertEquals(DPathConstants.FAILOVER_ERROR, provider._getFailoverPolicy("blue"));
        assertEquals("blue", provider._getCurrentEnv());
        for (String command : new String[] { "getEnvByIp", "getEnvByNodeGroup", "getTargetEnv", "getFailoverPolicy", "getCurrentEnv" }) {
            // Both the full help and the help for one command must contain "name:".
            assertTrue(provider.getHelp().contains(command + ":"));
            assertTrue(provider.getHelp(command).contains(command + ":"));
        }
    }
}
