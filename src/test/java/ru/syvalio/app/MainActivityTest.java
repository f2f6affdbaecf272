/*
 * Starts MainActivity through BridgeTest and checks that all four plugins are registered, with
 * R4Call backed by this app's own class.
 */
package ru.syvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startLoadsTheFourPlugins() {
        for (String id : new String[] {"R4Secure", "R4Call", "R4Push", "R4Update"}) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        assertEquals(R4CallPlugin.class, bridge.getPlugin("R4Call").getInstance().getClass());
    }
}
