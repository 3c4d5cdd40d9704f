/*
 * Stand-in for a Tact BLE device (a device, not rebuilt): a plain stand-in over Robolectric's
 * Bluetooth shadows. It names the adapter's own device for its address, offers the motor service
 * with the characteristics of BluetoothLeConstants, and reports each new GATT connection as
 * connected. Robolectric's gatt then answers discover, read, write and descriptor writes.
 */
package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.evribex.ble.BluetoothLeConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TactDevice {
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private volatile BluetoothGatt gatt;

    /**
     * version is {minor, major}, as the device sends it.
     */
    public TactDevice(String address, String name, byte[] version, int battery, boolean audioJackIn) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {BluetoothLeConstants.CHAR_MOTOR_UUID, BluetoothLeConstants.CHAR_CONF_UUID,
                BluetoothLeConstants.CHAR_BATTERY_UUID, BluetoothLeConstants.CHAR_VERSION_UUID,
                BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        characteristic(BluetoothLeConstants.CHAR_VERSION_UUID).setValue(version);
        characteristic(BluetoothLeConstants.CHAR_BATTERY_UUID).setValue(new byte[] {(byte) battery});
        characteristic(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID).setValue(new byte[] {(byte) (audioJackIn ? 1 : 0)});

        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /**
     * Makes exactly these devices the adapter's bonded ones.
     */
    public static void bond(TactDevice... devices) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (TactDevice tact : devices) {
            bonded.add(tact.device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public byte[] motorBytes() {
        return characteristic(BluetoothLeConstants.CHAR_MOTOR_UUID).getValue();
    }

    public byte[] confBytes() {
        return characteristic(BluetoothLeConstants.CHAR_CONF_UUID).getValue();
    }

    public void notifyBattery(int level) {
        notifyChange(BluetoothLeConstants.CHAR_BATTERY_UUID, (byte) level);
    }

    public void notifyAudioJack(boolean in) {
        notifyChange(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, (byte) (in ? 1 : 0));
    }

    private void notifyChange(UUID uuid, byte value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        characteristic.setValue(new byte[] {value});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }
}
