/*
 * Tests EvribexServiceClient against the PlayerService stub, which Robolectric's shadow
 * application hands out for the client's bind intent. The client is built with a listener that
 * appends each reported code to codes, so the tests can check the order of bind results. The
 * second test shows that the service connection arrives only after ShadowLooper.idleMainLooper().
 * Calls made before that point get the client's defaults and never reach the player.
 */
package com.evribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evribex.stubs.PlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EvribexServiceClientTest {
    Application app = RuntimeEnvironment.getApplication();
    List<Integer> codes = new ArrayList<>();

    EvribexServiceClient client() {
        return new EvribexServiceClient(app, (code, desc) -> codes.add(code));
    }

    @Test
    public void clientCallsReachThePlayer() {
        PlayerService player = new PlayerService();
        player.bind(app);
        EvribexServiceClient client = client();
        // Idling runs the pending service connection, so the calls below reach the player rather
        // than the pre-bind defaults.
        ShadowLooper.idleMainLooper();

        client.pair("AA");
        client.unpair("AA");
        client.searchHosts();
        client.toggleScan();
        assertTrue(client.isScanning());
        client.hapticEnable();
        client.hapticDisable();
        client.destroy();

        assertEquals(List.of("pair AA", "unpair AA", "searchHosts", "toggleScan", "hapticEnable", "hapticDisable",
                "destroy"), player.calls);
    }

    @Test
    public void bindCodesAndDefaultsBeforeTheBind() {
        PlayerService player = new PlayerService();
        player.bind(app);
        EvribexServiceClient client = client();
        // Code 1 is reported as soon as the client is built, before the connection arrives.
        assertEquals(List.of(1), codes);

        client.registerHapticEvent("app", "hit", "{}");
        client.toggleStreamingEnable();
        assertFalse(client.isRegistered("app", "hit"));
        assertFalse(client.isStreamingEnable());
        assertTrue(client.getDeviceList().isEmpty());
        assertEquals(20, client.getStatus("Head").length);
        // None of the calls above reached the player, because it was not yet connected.
        assertTrue(player.calls.isEmpty());

        ShadowLooper.idleMainLooper();
        // Once the looper runs, code 0 follows and the client holds the service.
        assertEquals(List.of(1, 0), codes);
        assertTrue(client.hasService());
    }

    @Test
    public void bindFailsWithoutThePlayer() {
        PlayerService.unbindable(app);

        client();

        // With the action declared unbindable, code 3 is the only code reported.
        assertEquals(List.of(3), codes);
    }
}
