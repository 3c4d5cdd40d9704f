/*
 * Drives EvribexManagerImpl, on its own and through EvribexModule, against TactDevice stubs bonded
 * to Robolectric's Bluetooth adapter. start() builds a manager and advances the main looper one
 * second so work queued by the constructor has run before assertions. device() returns the list
 * entry for an address, or null when absent. The cases cover callbacks and position changes,
 * deduplicated motor writes and the ping lock, list ordering, a refused enable while connecting, a
 * failed connect's status sequence, and a one-byte version reply.
 */
package com.evribex.bhapticsmanger;

import static com.evribex.bhapticsmanger.SdkRequestHandlerTest.ARM;
import static com.evribex.bhapticsmanger.SdkRequestHandlerTest.HEAD;
import static com.evribex.bhapticsmanger.SdkRequestHandlerTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.evribex.ble.DataCallback;
import com.evribex.ble.PairedDeviceManagerImpl;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.stubs.TactDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EvribexManagerImplTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any manager is built, so Bluetooth calls made during
        // construction run with it held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    EvribexManagerImpl start() {
        EvribexManagerImpl manager = new EvribexManagerImpl(app, new HapticPlayerImpl(), new PairedDeviceManagerImpl(app));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return manager;
    }

    EvribexDevice device(EvribexManager manager, String address) {
        for (EvribexDevice device : manager.getDeviceList()) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void managerCallsFromTheModule() {
        // The stub takes an address, a name, version bytes, a battery level and an audio-jack
        // flag; SdkRequestHandlerTest reads these same values back as version "1.05", battery 80
        // and audio jack in.
        TactDevice arm = new TactDevice(ARM, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        TactDevice head = new TactDevice(HEAD, "Tactal", new byte[] {12, 2}, 60, true);
        // Both stubs are bonded before initialize, so the module finds them as paired devices when
        // it starts.
        TactDevice.bond(arm, head);
        EvribexModule.initialize(app);
        EvribexManager manager = EvribexModule.getEvribexManager();
        List<String> connected = new ArrayList<>();
        AtomicInteger updates = new AtomicInteger();
        manager.addEvribexManageCallback(new EvribexManagerCallback() {
            public void onDeviceUpdate(List<EvribexDevice> list) {
                updates.incrementAndGet();
            }

            public void onConnect(String address) {
                connected.add(address);
            }

            public void onDisconnect(String address) {
            }

            public void onChangeResponse() {
            }
        });
        // After one second of looper time, both bonded stubs are expected to have reported
        // onConnect.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, connected.size());

        assertTrue(manager.isDeviceConnected(EvribexManager.DeviceType.ForearmL));
        assertFalse(manager.isDeviceConnected(EvribexManager.DeviceType.ForearmR));
        // Moving the arm to ForearmR is expected to write config byte 1 to the stub (the
        // standalone start writes 0 for ForearmL) and to make it count as a ForearmR device.
        manager.changePosition(ARM, PositionType.ForearmR);
        assertArrayEquals(new byte[] {1}, arm.confBytes());
        assertTrue(manager.isDeviceConnected(EvribexManager.DeviceType.ForearmR));
        assertTrue(updates.get() > 0);

        manager.setMotor(ARM, frame(4, 50));
        assertArrayEquals(frame(4, 50), arm.motorBytes());
        // pingAll writes PING_BYTES to every connected stub, replacing the frame just written to
        // the arm.
        manager.pingAll();
        assertArrayEquals(EvribexManagerImpl.PING_BYTES, arm.motorBytes());
        assertArrayEquals(EvribexManagerImpl.PING_BYTES, head.motorBytes());

        // After dispose the manager reports nothing connected, and the stub sees its link closed.
        manager.dispose();
        assertFalse(manager.isAnyDeviceConnected());
        assertFalse(arm.isConnected());
    }

    @Test
    public void setMotorSkipsRepeatedBytesAndRefusesWritesDuringPing() {
        TactDevice arm = new TactDevice(ARM, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        TactDevice.bond(arm);
        EvribexManagerImpl manager = start();
        AtomicInteger writes = new AtomicInteger();
        // Write completions are counted at the BLE module, so a skipped duplicate can be told
        // apart from a sent one.
        manager.bluetoothLeModule.addDataCallback(new DataCallback() {
            public void onDataError(String type, String address, int errorCode) {
            }

            public void onRead(String address, UUID characteristicId, byte[] value, int status) {
            }

            public void onWrite(String address, UUID characteristicId, int status) {
                writes.incrementAndGet();
            }
        });

        // The same bytes go out twice, but only one write is expected, so setMotor compares
        // against the last bytes sent to that device.
        manager.setMotor(ARM, frame(0, 10));
        manager.setMotor(ARM, frame(0, 10));
        assertEquals(1, writes.get());

        // A setMotor right after ping must not replace the ping pattern; the stub still holds
        // PING_BYTES afterwards.
        manager.ping(ARM);
        manager.setMotor(ARM, frame(0, 20));
        assertArrayEquals(EvribexManagerImpl.PING_BYTES, arm.motorBytes());
    }

    @Test
    public void deviceListPutsConnectedFirstThenOrdersByPosition() {
        String[] names = {"TactosyF_L", "TactGlove_L", "TactosyH_L", "Tactosy2_L", "Tactal", "Tactot"};
        TactDevice[] devices = new TactDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // Addresses end in 10 to 15 in name order, so the one ending in 15 is the sixth
            // device, which the expected order places as Vest.
            devices[i] = new TactDevice("AA:BB:CC:DD:EE:1" + i, names[i], new byte[] {1, 1}, 50, false);
        }
        TactDevice.bond(devices);
        EvribexManagerImpl manager = start();

        // Five devices stay connected. They come out as Head, ForearmL, HandL, GloveL, FootL, the
        // reverse of bonding order, so the list is sorted by position and the disabled device
        // follows them.
        manager.enable("AA:BB:CC:DD:EE:15", false);

        List<PositionType> order = new ArrayList<>();
        for (EvribexDevice device : manager.getDeviceList()) {
            order.add(device.getPosition());
        }
        assertEquals(List.of(PositionType.Head, PositionType.ForearmL, PositionType.HandL, PositionType.GloveL,
                PositionType.FootL, PositionType.Vest), order);
        assertEquals(ConnectionStatus.Disconnected, device(manager, "AA:BB:CC:DD:EE:15").getConnectionStatus());
    }

    @Test
    public void enableIsRefusedWhileConnecting() {
        // The device is bonded directly on the adapter, with no stub behind it; after start it is
        // expected to remain Connecting.
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ARM);
        shadowOf(silent).setName("Tactosy2_L");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(silent);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        EvribexManagerImpl manager = start();
        assertEquals(ConnectionStatus.Connecting, device(manager, ARM).getConnectionStatus());

        // Disabling while connecting is ignored, and the device keeps isEnable true.
        manager.enable(ARM, false);

        assertTrue(device(manager, ARM).isEnable());
    }

    @Test
    public void listenersSeeAFailedConnectGoBackToDisconnected() {
        TactDevice arm = new TactDevice(ARM, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        TactDevice.bond(arm);
        // The manager is built without start(), so the callback is registered before the looper
        // runs the queued connect and sees every status update.
        EvribexManagerImpl manager = new EvribexManagerImpl(app, new HapticPlayerImpl(), new PairedDeviceManagerImpl(app));
        List<ConnectionStatus> seen = new ArrayList<>();
        manager.addEvribexManageCallback(new EvribexManagerCallback() {
            public void onDeviceUpdate(List<EvribexDevice> list) {
                seen.add(list.get(0).getConnectionStatus());
            }

            public void onConnect(String address) {
            }

            public void onDisconnect(String address) {
            }

            public void onChangeResponse() {
            }
        });
        // the adapter no longer knows the device's name, so the BLE module refuses to connect it
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ARM)).setName(null);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Exactly two updates arrive, Connecting and then Disconnected, with nothing reported in
        // between.
        assertEquals(List.of(ConnectionStatus.Connecting, ConnectionStatus.Disconnected), seen);
    }

    @Test
    public void shortVersionBytesStillConnect() {
        // The version reply here is one byte instead of two.
        TactDevice.bond(new TactDevice(ARM, "Tactosy2_L", new byte[] {5}, 80, false));

        EvribexManagerImpl manager = start();

        // The device still connects and reports its battery level, while its version stays null
        // instead of being built from the short reply.
        assertEquals(ConnectionStatus.Connected, device(manager, ARM).getConnectionStatus());
        assertNull(device(manager, ARM).getVersion());
        assertEquals(80, device(manager, ARM).getBattery());
    }
}
