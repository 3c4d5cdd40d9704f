/*
 * Two Robolectric tests drive SdkRequestHandler and print what it reports. standaloneMode grants
 * the Bluetooth permission, bonds two Tact devices, makes the Player service unbindable and opens
 * a PC player. serviceMode instead binds a PlayerService that already lists one device. Each test
 * sets up its environment before it constructs the handler, then idles the main looper so that
 * work posted to it runs before anything is read.
 */
package com.evribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;
import com.evribex.stubs.PcPlayer;
import com.evribex.stubs.PlayerService;
import com.evribex.stubs.TactDevice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game's part against the stand-ins in stubs/, and prints what comes back.
 * Run with: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Device addresses, used both to build the devices and to name them in togglePosition and
     * ping.
     */
    static final String ARM = "AA:BB:CC:DD:EE:01";
    static final String HEAD = "AA:BB:CC:DD:EE:02";

    Application app = RuntimeEnvironment.getApplication();

    /**
     * The path is relative, so it resolves against the working directory and the tests must run
     * from the project root.
     */
    static String pattern() throws Exception {
        return new String(Files.readAllBytes(Paths.get("example/com/evribex/example/pattern.json")), StandardCharsets.UTF_8);
    }

    /**
     * Prints one line per device the handler currently lists, so the output shows state before and
     * after each step.
     */
    void printDevices(SdkRequestHandler handler) {
        for (SimpleEvribexDevice device : handler.getDeviceList()) {
            System.out.println("  " + device.getDeviceName() + " " + device.getAddress() + " at "
                    + SimpleEvribexDevice.positionToString(device.getPosition()) + ", connected " + device.isConnected()
                    + ", battery " + device.getBattery() + ", audio jack " + device.isAudioJackIn());
        }
    }

    @Test
    public void standaloneMode() throws Exception {
        System.out.println("== standalone mode: no Player app, two Tact devices bonded ==");
        // Granted before the handler is built, so the permission is already in place when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        TactDevice arm = new TactDevice(ARM, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        TactDevice head = new TactDevice(HEAD, "Tactal", new byte[] {12, 2}, 60, true);
        TactDevice.bond(arm, head);
        PlayerService.unbindable(app);
        PcPlayer pcPlayer = new PcPlayer();
        pcPlayer.open();

        SdkRequestHandler handler = new SdkRequestHandler(app);
        // Advances the main looper's clock by a second and runs the tasks that fall due in that
        // time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("devices after 1 s:");
        printDevices(handler);

        handler.register("pattern", pattern());
        handler.submitRegistered("pattern", "pattern", 1, 1, 0, 0);
        // Robolectric's SystemClock follows this idled looper, so pattern timing is read at about
        // 150 ms; the sleep that follows waits in real time.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        System.out.println("150 ms into the pattern, playing " + handler.isPlaying("pattern"));
        System.out.println("  status ForearmL " + Arrays.toString(handler.getPositionStatus("ForearmL")));
        System.out.println("  Tactosy motor   " + Arrays.toString(arm.motorBytes()));
        System.out.println("  Tactal motor    " + Arrays.toString(head.motorBytes()));

        handler.submitDot("dot", "Head", new int[] {0, 5}, new int[] {40, 60}, 500);
        // In CoreWrapper's 4 by 5 grid, the point (0.5, 0.5) is column 2, row 2, so motor 10.
        handler.submitPath("path", "VestFront", new float[] {0.5f}, new float[] {0.5f}, new int[] {70}, 500);
        Thread.sleep(200);
        System.out.println("dot on Head:       " + Arrays.toString(handler.getPositionStatus("Head")));
        System.out.println("path on VestFront: " + Arrays.toString(handler.getPositionStatus("VestFront")));

        handler.togglePosition(ARM);
        handler.ping(HEAD);
        System.out.println("toggled the Tactosy (config " + Arrays.toString(arm.confBytes()) + "), pinged the Tactal (motor "
                + Arrays.toString(head.motorBytes()) + ")");
        head.notifyBattery(42);
        System.out.println("after a battery notification from the Tactal:");
        printDevices(handler);

        handler.toggleStreamingEnable();
        // Polls every 100 ms, for at most 50 tries (about 5 s), until a first streaming host is
        // listed and connected.
        for (int i = 0; i < 50 && (handler.getStreamingHosts().isEmpty() || !handler.getStreamingHosts().get(0).isConnected()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        for (StreamHost host : handler.getStreamingHosts()) {
            System.out.println("streaming host " + host.getIp() + ", connected " + host.isConnected());
        }
        // Shows the first received frame that contains an "index" field, or "none".
        System.out.println("the PC player got " + pcPlayer.frames.size() + " frames, e.g. "
                + pcPlayer.frames.stream().filter(frame -> frame.contains("\"index\"")).findFirst().orElse("none"));

        // The connection states printed next show what quitting did to both devices.
        handler.quit();
        System.out.println("quit: Tactosy connected " + arm.isConnected() + ", Tactal connected " + head.isConnected());
        pcPlayer.stop();
    }

    @Test
    public void serviceMode() throws Exception {
        System.out.println("== service mode: the Player app is installed ==");
        // The device is added before bind, so the Player already lists it when the handler
        // connects.
        PlayerService player = new PlayerService();
        player.devices.add(new SimpleEvribexDevice("Tactal", HEAD, 3, true, true));
        player.bind(app);

        SdkRequestHandler handler = new SdkRequestHandler(app);
        // Runs every task already posted to the main looper, including the binding, before the
        // pattern is registered.
        ShadowLooper.idleMainLooper();
        handler.register("pattern", pattern());
        handler.submitRegistered("pattern", "pattern", 1, 1, 0, 0);
        System.out.println("devices from the Player:");
        printDevices(handler);
        System.out.println("registered " + handler.isRegistered("pattern") + ", playing " + handler.isPlaying("pattern"));

        handler.quit();
        // Lists the calls the Player recorded, the quit among them.
        System.out.println("the Player got: " + player.calls);
    }
}
