/*
 * Tests BluetoothLeModule against a TactDevice stub behind Robolectric's shadowed GATT. Each test
 * grants BLUETOOTH_CONNECT, creates a stub at one address and builds a module with the name filter
 * "Tact", then connects and discovers services before issuing requests. The cases check that a
 * device allows one outstanding request at a time and that neither a refused write nor a read
 * without a callback keeps it busy. They also check that GATT objects are closed on reconnect and
 * dispose, and that a device with another name is refused.
 */
package com.evribex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;

import com.evribex.ble.internal.BLEException;
import com.evribex.stubs.TactDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeModuleTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    @Test
    public void oneRequestAtATimePerDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The stub is not bonded; connect works from the address alone.
        new TactDevice(ADDRESS, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        BluetoothLeModule module = new BluetoothLeModule(app, "Tact");
        assertTrue(module.connect(ADDRESS, null));
        module.discoverAllServices(ADDRESS, null);
        List<byte[]> reads = new ArrayList<>();

        // the motor characteristic holds no value yet, so its read stays in flight
        module.read(ADDRESS, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_MOTOR_UUID,
                (address, uuid, value, status) -> reads.add(value));
        // A second read on the same device throws while the first is pending.
        try {
            module.read(ADDRESS, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_VERSION_UUID,
                    (address, uuid, value, status) -> reads.add(value));
            fail("second read went through");
        } catch (BLEException e) {
            assertEquals("Other operation is running", e.getMessage());
        }
        // A write counts against the same one-request limit as a read.
        try {
            module.writeWithResponse(ADDRESS, BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                    BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[20]);
            fail("write went through");
        } catch (BLEException e) {
            assertEquals("Other operation is running", e.getMessage());
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothGattCharacteristic motor = shadowOf(device).getBluetoothGatts().get(0)
                .getService(BluetoothLeConstants.SERIVCE_MOTOR_UUID).getCharacteristic(BluetoothLeConstants.CHAR_MOTOR_UUID);
        // Calling the read callback by hand with status 0 completes the pending read and frees the
        // device.
        module.onCharacteristicRead(shadowOf(device).getBluetoothGatts().get(0), motor, 0);
        // This read completes within the call, as the count of two callbacks right after shows.
        module.read(ADDRESS, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_VERSION_UUID,
                (address, uuid, value, status) -> reads.add(value));
        assertEquals(2, reads.size());
    }

    @Test
    public void refusedRequestsFreeTheDeviceAndGattsAreClosed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        new TactDevice(ADDRESS, "Tactosy2_L", new byte[] {5, 1}, 80, false);
        BluetoothLeModule module = new BluetoothLeModule(app, "Tact");
        module.connect(ADDRESS, null);
        module.discoverAllServices(ADDRESS, null);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts();

        // a read with no callback of its own
        module.read(ADDRESS, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_VERSION_UUID, null);
        // The shadow now refuses the next write with a busy code.
        shadowOf(gatts.get(0)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The refusal surfaces as a BLEException instead of being reported as sent.
        try {
            module.writeWithResponse(ADDRESS, BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                    BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[20]);
            fail("refused write reported as sent");
        } catch (BLEException e) {
            assertTrue(e.getMessage().startsWith("Write request refused"));
        }
        // This write goes through, so neither the null-callback read nor the refused write left
        // the device busy.
        shadowOf(gatts.get(0)).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        module.writeWithResponse(ADDRESS, BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[20]);

        // Connecting again closes the first GATT; the new one is second in the shadow's list.
        module.connect(ADDRESS, null);
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        // dispose closes the GATT made by the reconnect.
        module.dispose();
        assertTrue(shadowOf(gatts.get(1)).isClosed());
    }

    @Test
    public void connectRefusesDevicesNotNamedTact() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The adapter reports a different name, and no stub exists at this address.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setName("Headphones");

        assertFalse(new BluetoothLeModule(app, "Tact").connect(ADDRESS, null));
    }
}
