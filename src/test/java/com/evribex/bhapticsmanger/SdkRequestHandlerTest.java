/*
 * Runs SdkRequestHandler end to end in both of its modes. In standalone mode, standalone() bonds
 * the arm and head stubs plus any extras, makes the player service unbindable, builds the handler
 * and idles the main looper so devices connect; tearDown quits that handler. In service mode,
 * bindPlayer() binds a PlayerService stub that lists one device, and calls are expected to be
 * forwarded to it. The other test classes in this package share await, a five-second polling wait,
 * and frame, a 20-byte motor array with one value set.
 */
package com.evribex.bhapticsmanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;

import com.evribex.ble.PairedDeviceManagerImpl;
import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.commons.model.PositionType;
import com.evribex.service.HapticsConstants;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;
import com.evribex.stubs.PcPlayer;
import com.evribex.stubs.PlayerService;
import com.evribex.stubs.TactDevice;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs, each through SdkRequestHandler as a game calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRequestHandlerTest {
    /**
     * These addresses are also imported statically by the other test classes in this package.
     */
    static final String ARM = "AA:BB:CC:DD:EE:01";
    static final String HEAD = "AA:BB:CC:DD:EE:02";
    /**
     * A single ForearmL frame: motor 0 at 100 for 300 ms.
     */
    static final String PROJECT = "{\"frames\": [{\"startTime\": 0, \"durationMillis\": 300, \"position\": \"ForearmL\","
            + " \"dotPoints\": [{\"index\": 0, \"intensity\": 100}], \"pathPoints\": []}]}";

    Application app;
    TactDevice arm;
    TactDevice head;
    SdkRequestHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        arm = new TactDevice(ARM, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        head = new TactDevice(HEAD, "Tactal", new byte[] {12, 2}, 60, true);
    }

    static void await(BooleanSupplier condition) {
        // Polls every 10 ms and fails after 5000 ms; an interrupt is rethrown unchecked, so
        // callers need no throws clause.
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

    static byte[] frame(int index, int value) {
        byte[] bytes = new byte[20];
        // The value is cast to byte, so anything over 127 would wrap (200 becomes -56); callers
        // here pass 10 to 100, and the index must be under 20.
        bytes[index] = (byte) value;
        return bytes;
    }

    void standalone(TactDevice... others) {
        // Arm and head come first, then the extras, all bonded in one call. bond sets the whole
        // bonded set, which is how deviceManagement later drops the arm.
        TactDevice[] devices = Arrays.copyOf(new TactDevice[] {arm, head}, 2 + others.length);
        System.arraycopy(others, 0, devices, 2, others.length);
        TactDevice.bond(devices);
        // With the service unbindable, the handler is expected to run in legacy mode, as the first
        // test asserts.
        PlayerService.unbindable(app);
        handler = new SdkRequestHandler(app);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * A standalone stack outlives its test; quitting it keeps its player from writing (and
     * sending telemetry) while later tests run.
     */
    @After
    public void tearDown() {
        if (handler != null) {
            handler.quit();
        }
    }

    SimpleEvribexDevice find(String address) {
        for (SimpleEvribexDevice device : handler.getDeviceList()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void standaloneStartConnectsPairedDevices() {
        standalone();

        assertTrue(handler.isLegacyMode());
        List<SimpleEvribexDevice> devices = handler.getDeviceList();
        assertEquals(2, devices.size());
        // Head is listed before the arm, matching the position order checked in
        // EvribexManagerImplTest.
        SimpleEvribexDevice tactal = devices.get(0);
        SimpleEvribexDevice tactosy = devices.get(1);
        assertEquals(HEAD, tactal.getAddress());
        assertTrue(tactal.isConnected() && tactosy.isConnected());
        assertEquals(60, tactal.getBattery());
        assertTrue(tactal.isAudioJackIn());
        assertEquals(80, tactosy.getBattery());
        assertEquals(SimpleEvribexDevice.stringToPosition("ForearmL"), tactosy.getPosition());
        // Version bytes {5, 1} come back as "1.05"; index 1 is the arm because the head sorts
        // first.
        assertEquals("1.05", EvribexModule.getEvribexManager().getDeviceList().get(1).getVersion());
        // Starting the arm writes config byte 0, and togglePosition later writes 1 for ForearmR.
        assertArrayEquals(new byte[] {0}, arm.confBytes());
    }

    @Test
    public void registeredPatternPlaysOnDeviceThenStops() {
        // A third stub bonded alongside arm and head, used by the vest dots below.
        TactDevice vest = new TactDevice("AA:BB:CC:DD:EE:04", "TactotV2", new byte[] {1, 1}, 70, false);
        standalone(vest);
        handler.register("hit", PROJECT);
        assertTrue(handler.isRegistered("hit"));

        handler.submitRegisteredWithTime("hit", 0);
        await(() -> Arrays.equals(frame(0, 100), arm.motorBytes()));
        // The second key shifts x by 0.25, which moves motor 0 to motor 1, so both keys' values
        // show on the arm together.
        handler.submitRegistered("hit", "shifted", 1, 1, 0.25f, 0);
        byte[] both = frame(0, 100);
        both[1] = 100;
        await(() -> Arrays.equals(both, arm.motorBytes()));
        // Turning off only the shifted key leaves the original playing on motor 0.
        handler.turnOff("shifted");
        await(() -> Arrays.equals(frame(0, 100), arm.motorBytes()));
        assertTrue(handler.isPlaying("hit"));
        assertFalse(handler.isPlaying("shifted"));

        // Advancing the looper 300 ms ends the 300 ms frame, and the arm returns to zeros.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        await(() -> Arrays.equals(new byte[20], arm.motorBytes()));
        assertFalse(handler.isAnythingPlaying());

        handler.submitDot("k", "VestBack", new int[] {2}, new int[] {70}, 300);
        byte[] vestBytes = new byte[40];
        // VestBack index 2 appears at byte 22 of the 40-byte vest array, so back motors follow the
        // 20 front ones; getPositionStatus("Vest") returns the same combined bytes.
        vestBytes[22] = 70;
        await(() -> Arrays.equals(vestBytes, vest.motorBytes()));
        assertArrayEquals(vestBytes, handler.getPositionStatus("Vest"));
        // A VestFront dot fills byte 5 while the back value stays, so the stub receives both
        // halves in one array.
        handler.submitDot("f", "VestFront", new int[] {5}, new int[] {50}, 300);
        vestBytes[5] = 50;
        await(() -> Arrays.equals(vestBytes, vest.motorBytes()));
    }

    @Test
    public void dotAndPathFramesHoldForTheirDuration() {
        standalone();

        handler.submitDot("dot", "Head", new int[] {0, 5}, new int[] {40, 60}, 200);
        // The path point at x 0.6, y 0.5 is expected to light only motor 10, at 70.
        handler.submitPath("path", "VestFront", new float[] {0.6f}, new float[] {0.5f}, new int[] {70}, 200);
        byte[] dots = frame(0, 40);
        dots[5] = 60;
        // Only Head is polled; VestFront is then checked at once, since both were submitted before
        // the wait.
        await(() -> Arrays.equals(dots, handler.getPositionStatus("Head")));
        assertArrayEquals(frame(10, 70), handler.getPositionStatus("VestFront"));

        // After 200 ms of looper time both frames have ended.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        await(() -> Arrays.equals(new byte[20], handler.getPositionStatus("Head")));
        assertArrayEquals(new byte[20], handler.getPositionStatus("VestFront"));
    }

    @Test
    public void deviceManagement() {
        standalone();

        // Disabling disconnects the stub and marks the device disabled, and enabling again
        // reconnects it.
        handler.enableDevice(ARM, false);
        assertFalse(arm.isConnected());
        assertFalse(find(ARM).isConnected());
        assertFalse(find(ARM).isEnable());
        handler.enableDevice(ARM, true);
        assertTrue(arm.isConnected());
        assertTrue(find(ARM).isConnected());

        // Ping writes PING_BYTES at once, and the head's motors are later cleared back to zeros.
        handler.ping(HEAD);
        assertArrayEquals(EvribexManagerImpl.PING_BYTES, head.motorBytes());
        await(() -> Arrays.equals(new byte[20], head.motorBytes()));

        handler.togglePosition(ARM);
        assertArrayEquals(new byte[] {1}, arm.confBytes());
        assertEquals(SimpleEvribexDevice.stringToPosition("ForearmR"), find(ARM).getPosition());
        boolean kept = false;
        // A fresh PairedDeviceManagerImpl finds ARM at ForearmR, so the new position was stored,
        // not only held in the handler's list.
        for (com.evribex.commons.model.EvribexDevice device : new PairedDeviceManagerImpl(app).getPairedDevices()) {
            kept |= device.getAddress().equals(ARM) && device.getPosition() == PositionType.ForearmR;
        }
        assertTrue(kept);

        TactDevice glove = new TactDevice("AA:BB:CC:DD:EE:03", "TactGlove_L", new byte[] {1, 1}, 90, false);
        // Rebonding only head and glove drops the arm: after refreshPairing the list holds those
        // two, with the glove connected.
        TactDevice.bond(head, glove);
        handler.refreshPairing();
        assertEquals(null, find(ARM));
        assertTrue(find("AA:BB:CC:DD:EE:03").isConnected());
        assertEquals(2, handler.getDeviceList().size());
    }

    @Test
    public void deviceNotificationsShowInDeviceList() {
        standalone();

        head.notifyBattery(42);
        head.notifyAudioJack(false);

        assertEquals(42, find(HEAD).getBattery());
        assertFalse(find(HEAD).isAudioJackIn());
    }

    @Test
    public void streamingReachesPcPlayer() throws Exception {
        PcPlayer pcPlayer = new PcPlayer();
        pcPlayer.open();
        try {
            standalone();
            assertFalse(handler.isStreamingEnable());

            handler.toggleStreamingEnable();
            await(() -> handler.getStreamingHosts().size() == 1 && handler.getStreamingHosts().get(0).isConnected());
            StreamHost host = handler.getStreamingHosts().get(0);
            assertEquals("10.200.0.1", host.getIp());
            // A new streamer reads auto-start as true, so enabling streaming also stored that
            // setting.
            assertTrue(new DefaultHapticStreamer(app).getAutoStart());

            handler.register("hit", PROJECT);
            // Ratios of 1 with no offset, under the same key name.
            handler.submitRegistered("hit", "hit", 1, 1, 0, 0);
            await(() -> pcPlayer.frames.stream().anyMatch(
                    f -> f.contains("\"position\":\"ForearmL\"") && f.contains("{\"index\":0,\"intensity\":100}")));

            // Turning streaming off is expected to drop every connection the PcPlayer holds.
            handler.toggleStreamingEnable();
            assertFalse(handler.isStreamingEnable());
            await(() -> pcPlayer.connectionCount() == 0);
        } finally {
            pcPlayer.stop();
        }
    }

    @Test
    public void quitClosesDeviceLinks() {
        standalone();

        // quit is expected to close both stubs' links.
        handler.quit();

        assertFalse(arm.isConnected());
        assertFalse(head.isConnected());
    }

    @Test
    public void telemetryIsSentWhenPatternReachesDevice() throws Exception {
        // sends run one after another; once earlier tests' sends are done, lift the two-minute throttle
        CountDownLatch earlierSendsDone = new CountDownLatch(1);
        // A no-op queued on the serial executor runs only after every task queued before it has
        // finished.
        AsyncTask.SERIAL_EXECUTOR.execute(earlierSendsDone::countDown);
        earlierSendsDone.await(5, TimeUnit.SECONDS);
        // The static prevTime field is set to -1 by reflection so the next send is not held back.
        Field prevTime = Class.forName("com.evribex.bhapticsmanger.utils.DefaultHttpRequestTask")
                .getDeclaredField("prevTime");
        prevTime.setAccessible(true);
        prevTime.set(null, -1L);
        standalone();

        handler.submitDot("dot", "ForearmL", new int[] {0}, new int[] {50}, 100);

        // The test waits for a logged request whose query carries HEAD's address as lower-case hex
        // without colons, and the arm's name in lower case.
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("telemetry.example/collect?")
                && log.msg.contains("d_1_id=aabbccddee02") && log.msg.contains("d_2_name=tactosy2_l")));
    }

    PlayerService bindPlayer() {
        PlayerService player = new PlayerService();
        player.devices.add(new SimpleEvribexDevice("Tactal", HEAD, 3, true, true));
        // The stub is bound before the handler is built, so the handler finds the service and does
        // not run in legacy mode.
        player.bind(app);
        return player;
    }

    @Test
    public void serviceModeForwardsToPlayer() {
        PlayerService player = bindPlayer();
        // This is a local handler, so tearDown, which only quits the field, leaves it alone.
        SdkRequestHandler handler = new SdkRequestHandler(app);
        ShadowLooper.idleMainLooper();

        assertFalse(handler.isLegacyMode());
        assertEquals(HEAD, handler.getDeviceList().get(0).getAddress());
        // Forwarded calls carry the app's package name as the app id.
        String appId = app.getPackageName();
        handler.register("hit", PROJECT);
        assertTrue(player.calls.contains("registerHapticEvent " + appId + " hit"));
        assertTrue(handler.isRegistered("hit"));
        handler.submitDot("dot", "Head", new int[] {2}, new int[] {30}, 100);
        // Position status is expected right after submit, with no wait.
        assertArrayEquals(frame(2, 30), handler.getPositionStatus("Head"));
        assertTrue(handler.isPlaying("dot"));
    }

    @Test
    public void updateAppNameChangesLaterCalls() {
        PlayerService player = bindPlayer();
        SdkRequestHandler handler = new SdkRequestHandler(app);
        ShadowLooper.idleMainLooper();

        // The new name appears in later forwarded calls and in DefaultHttpClient.APP_ID.
        handler.updateAppName("com.game.other");
        handler.register("hit", PROJECT);

        assertTrue(player.calls.contains("registerHapticEvent com.game.other hit"));
        assertEquals("com.game.other", DefaultHttpClient.APP_ID);
    }

    @Test
    public void quitInServiceModeStopsPlayer() {
        bindPlayer();
        SdkRequestHandler handler = new SdkRequestHandler(app);
        ShadowLooper.idleMainLooper();

        handler.quit();

        // quit is expected to stop the service by its action filter and release one service
        // connection.
        assertEquals(HapticsConstants.EVRIBEX_ACTION_FILTER, shadowOf(app).getNextStoppedService().getAction());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
