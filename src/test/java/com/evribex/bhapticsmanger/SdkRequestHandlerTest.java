package com.evribex.bhapticsmanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.evribex.service.SimpleEvribexDevice;
import com.evribex.stubs.PlayerService;
import com.evribex.stubs.TactDevice;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdkRequestHandlerTest {
    static final String ARM = "AA:BB:CC:DD:EE:01";
    static final String HEAD = "AA:BB:CC:DD:EE:02";
    static final String PROJECT = "{\"frames\": [{\"startTime\": 0, \"durationMillis\": 300, \"position\": \"ForearmL\","
            + " \"dotPoints\": [{\"index\": 0, \"intensity\": 100}], \"pathPoints\": []}]}";

    Application app;
    TactDevice arm;
    TactDevice head;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        arm = new TactDevice(ARM, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        head = new TactDevice(HEAD, "Tactal", new byte[] {12, 2}, 60, true);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 5 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    SdkRequestHandler standalone() {
        TactDevice.bond(arm, head);
        PlayerService.unbindable(app);
        SdkRequestHandler handler = new SdkRequestHandler(app);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return handler;
    }

    @Test
    public void standaloneStartConnectsPairedDevices() {
        SdkRequestHandler handler = standalone();

        assertTrue(handler.isLegacyMode());
        List<SimpleEvribexDevice> devices = handler.getDeviceList();
        assertEquals(2, devices.size());
        for (SimpleEvribexDevice device : devices) {
            assertTrue(device.isConnected());
        }
        assertEquals(ARM, devices.get(1).getAddress());
        assertEquals(80, devices.get(1).getBattery());
        assertTrue(devices.get(0).isAudioJackIn());
        assertArrayEquals(new byte[] {0}, arm.confBytes());
    }

    @Test
    public void registeredPatternReachesDeviceThenStops() {
        SdkRequestHandler handler = standalone();
        handler.register("hit", PROJECT);
        assertTrue(handler.isRegistered("hit"));

        handler.submitRegistered("hit", "hit", 1, 1, 0, 0);
        byte[] expected = new byte[20];
        expected[0] = 100;
        await(() -> java.util.Arrays.equals(expected, arm.motorBytes()));
        assertTrue(handler.isPlaying("hit"));

        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        await(() -> java.util.Arrays.equals(new byte[20], arm.motorBytes()));
        assertFalse(handler.isAnythingPlaying());
    }
}
