/*
 * Wraps Android's BLE GATT API for devices identified by address string, and acts as the single
 * BluetoothGattCallback for every connection it opens. A caller connects, waits for the connected
 * callback, discovers services, and then reads, writes or enables notifications by service and
 * characteristic UUID. Framework callbacks arrive on this object. They are passed to listener
 * lists that apply to every device, and to one-shot callbacks stored per address or per
 * address-plus-characteristic key. Reads and writes take a per-device lock from DeviceLockManager,
 * and the matching framework callback releases it, so only one such request per device is in
 * flight.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.internal.BLEException;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothLeModule extends BluetoothGattCallback {

    private static final String TAG = LogUtils.makeLogTag(BluetoothLeModule.class);

    // Bluetooth
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;

    // Internal states
    private Map<String, BluetoothDevice> cachedBleDevices;
    /**
     * Gatt per address, added only when the framework reports STATE_CONNECTED. read, write,
     * setCharacteristicNotification and the lookup methods all fail with BLEException when the
     * address is absent here.
     */
    private Map<String, BluetoothGatt> connections;
    /**
     * Listeners that receive every read result, notification and write result from every device.
     */
    private List<DataCallback> dataCallbacks;
    private List<ConnectCallback> connectCallbacks;
    private DeviceLockManager deviceLockManager;
    /**
     * One-shot read callbacks keyed by the address followed directly by the characteristic UUID's
     * string form. Each is removed after its first delivery.
     */
    private Map<String, ReadCallback> readCallbacks;
    /**
     * One-shot callbacks keyed by address alone. A second request on the same address before the
     * first completes replaces the earlier callback.
     */
    private Map<String, DiscoverCallback> discoverCallbackMap;
    private Map<String, ConnectedCallback> connectedCallbackMap;
    private Map<String, DescriptorCallback> descriptorCallbackMap;
    /**
     * One-shot write callbacks, keyed the same way as readCallbacks.
     */
    private Map<String, DataWriteCallback> dataWriteCallbackMap;

    private Context context;

    public BluetoothLeModule(Context context, String name) {
        // All Bluetooth LE API is gained through BluetoothManager or BluetoothAdapter
        bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        cachedBleDevices = new ConcurrentHashMap<>();
        connections = new ConcurrentHashMap<>();
        dataCallbacks = new ArrayList<>();
        connectCallbacks = new ArrayList<>();
        deviceLockManager = new DeviceLockManager();

        readCallbacks = new HashMap<>();
        discoverCallbackMap = new HashMap<>();
        connectedCallbackMap = new HashMap<>();
        descriptorCallbackMap = new HashMap<>();
        dataWriteCallbackMap = new HashMap<>();

        this.context = context;
    }

    /**
     * Returns the cached device if there is one. Otherwise it asks the adapter, and caches and
     * returns the device only when its name starts with "Tact". Unnamed or differently named
     * devices give null, which makes connect return false.
     */
    private BluetoothDevice getDevice(String address) {
        if (cachedBleDevices.containsKey(address)) {
            Log.i(TAG, "getDevice: cached! " + address);
            return cachedBleDevices.get(address);
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "getDevice: remote Device null!" + address);
            return null;
        }
        if (device.getName() != null
                && device.getName().startsWith("Tact")) {
            Log.i(TAG, "getDevice name: " + device.getName() + ", " + device.getAddress());
            cachedBleDevices.put(address, device);
            return device;
        }

        Log.e(TAG, "getDevice: remote Device null!" + address + device.getName());
        return null;
    }

    private BluetoothGatt getGatt(String address) {
        if (connections.containsKey(address)) {
            return connections.get(address);
        }

        return null;
    }

    // event listener
    private void onConnect(String address) {
        // Global listeners are told first. Then the one-shot ConnectedCallback from connect()
        // fires and is dropped, so a later reconnection of the same address reaches only the
        // global listeners.
        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.onConnect(address);
        }

        ConnectedCallback connectedCallback = connectedCallbackMap.get(address);
        if (connectedCallback != null) {
            connectedCallback.onConnected(address);
            connectedCallbackMap.remove(address);
        }
    }

    private void onDisconnect(String address) {
        // Forgetting the lock lets the first read or write after a reconnect proceed, even if a
        // request was still pending when the link dropped.
        deviceLockManager.unTrack(address);
        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.onDisconnect(address);
        }
    }

    private void onRead(String address, UUID uuid, byte[] value, int status) {
        // Same key format that read() stores. The one-shot callback runs before the global
        // DataCallbacks.
        String key = address + uuid;
        if (readCallbacks.get(key) != null) {
            readCallbacks.get(key).onRead(address, uuid, value, status);
            readCallbacks.remove(key);
        }

        for (DataCallback dataCallback : dataCallbacks) {
            dataCallback.onRead(address, uuid, value, status);
        }
    }

    private void onWrite(String address, UUID uuid, int status) {
        // Unlike onRead, the global listeners run before the one-shot write callback.
        for (DataCallback dataCallback : dataCallbacks) {
            dataCallback.onWrite(address, uuid, status);
        }

        String key = address + uuid;
        if (dataWriteCallbackMap.containsKey(key)) {
            dataWriteCallbackMap.get(key).onWrite(address, uuid, status);
            dataWriteCallbackMap.remove(key);
        }
    }

    // exposed methods.
    /**
     * Register listener of connection events
     *
     * @param connectCallback {@link ConnectCallback}
     */
    public void addConnectCallback(ConnectCallback connectCallback) {
        connectCallbacks.add(connectCallback);
    }

    public void addDataCallback(DataCallback dataCallback) {
        dataCallbacks.add(dataCallback);
    }

    public boolean connect(final String address, ConnectedCallback callback) {
        // With autoConnect true, the framework waits and connects when the device becomes
        // available instead of attempting a direct connection.
        return connect(address, true, callback);
    }

    public boolean connect(final String address, boolean autoConnect, ConnectedCallback callback) {
        // Returns false for a missing address or an unknown or non-matching device. True only
        // means the attempt was started; the outcome arrives later in onConnectionStateChange.
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "connect(): Address not provided " + address);
            return false;
        }
        final BluetoothDevice device = getDevice(address);
        if (device == null) {
            Log.e(TAG, "connect: device null " + address);
            return false;
        }
        if (callback != null) {
            // Stored before connectGatt, so the callback is in place however quickly the connected
            // event arrives. A null callback leaves any earlier one for this address untouched.
            connectedCallbackMap.put(address, callback);
        }
        Log.w(TAG, "connect: " + address);
        // A gatt left from an earlier connection of this address is closed before the new one
        // replaces it.
        BluetoothGatt previous = connections.remove(address);
        if (previous != null) {
            previous.close();
        }
        // This object becomes the callback for the new gatt, so every event for it comes back to
        // the overrides below.
        device.connectGatt(context, autoConnect, this);

        return true;
    }

    public void disconnect(final String address) {
        // A missing address throws, but a missing gatt is only logged.
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }
        BluetoothGatt connection = getGatt(address);
        if (connection == null) {
            Log.w(TAG, "Maybe connection is broken.");
            return;
        }

        // Releasing the lock here lets new requests through even if a pending read or write never
        // gets its completion. The gatt stays in connections until the next connect of this
        // address or dispose closes it.
        connection.disconnect();
        deviceLockManager.unlock(address);
    }

    public void discoverAllServices(String address, DiscoverCallback callback) {
        BluetoothGatt connection = getGatt(address);
        if (connection == null) {
            // Results arrive in onServicesDiscovered. getServices and getChars see only what
            // discovery has filled in.
            throw new BLEException("Maybe connection is broken." + address);
        }

        if (callback != null) {
            discoverCallbackMap.put(address, callback);
        }

        connection.discoverServices();
    }

    public void dispose() {

        // Iterates over an array copy of the values. Each disconnect failure is logged and
        // skipped, so the remaining gatts are still disconnected and closed before the maps are
        // cleared.
        for (BluetoothGatt gatt : connections.values().toArray(new BluetoothGatt[0])) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }

        connections.clear();
        cachedBleDevices.clear();

        dataCallbacks.clear();

        connectCallbacks.clear();

        readCallbacks.clear();
        connectedCallbackMap.clear();
        discoverCallbackMap.clear();
        descriptorCallbackMap.clear();
        dataWriteCallbackMap.clear();
        // Dropping all lock state means the next request on any device starts unlocked.
        deviceLockManager.dispose();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Throws BLEException when the address is not connected or the service is not among the
     * discovered ones.
     */
    public List<BluetoothGattCharacteristic> getChars(String address, UUID serviceUuid) {
        BluetoothGatt connection = getGatt(address);
        if (connection == null) {
            throw new BLEException("Attempt to reading broken connection" + address);
        }

        BluetoothGattService service = connection.getService(serviceUuid);
        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceUuid);
        }

        return service.getCharacteristics();
    }

    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt connection = getGatt(address);
        if (connection == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }

        return connection.getServices();
    }

    // callbacks
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications go through onRead with GATT_SUCCESS, so listeners see them as read
        // results. No lock is released, because no request was issued.
        String address = gatt.getDevice().getAddress();
        onRead(address, characteristic.getUuid(), characteristic.getValue(), BluetoothGatt.GATT_SUCCESS);
        Log.i(TAG, "onCharacteristicChanged: " + StringUtils.bytesToHexString(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status
    ) {
        String address = gatt.getDevice().getAddress();
        // Unlocked before listeners run, so a callback can start the next read or write on this
        // device straight away.
        deviceLockManager.unlock(address);
        onRead(address, characteristic.getUuid(), characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String address = gatt.getDevice().getAddress();
        // Released before listeners run, for the same reason as in onCharacteristicRead.
        deviceLockManager.unlock(address);
        onWrite(address, characteristic.getUuid(), status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        // Only the connected and disconnected states are acted on. The status is logged but not
        // checked.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.i(TAG, "onConnectionStateChange: " + address + " connected. " + status);
                // Stored before listeners run, so they can call discoverAllServices, read or write
                // for this address at once.
                connections.put(address, gatt);
                onConnect(address);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.e(TAG, "onConnectionStateChange: " + address + " disconnected " + status);
                onDisconnect(address);
                break;
            default:
                Log.d(TAG, "New state not processed: " + newState);
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        String address = gatt.getDevice().getAddress();
        // Set by setCharacteristicNotification. The write status is only logged, so the callback
        // runs whether or not the descriptor write succeeded.
        DescriptorCallback descriptorCallback = descriptorCallbackMap.get(address);
        if (descriptorCallback != null) {
            descriptorCallback.onWriteDescriptor();
            descriptorCallbackMap.remove(address);
        }

        Log.d(TAG, "onDescriptorWrite(): " + gatt.getDevice().getAddress() + " " + status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered() " + status);

        String address = gatt.getDevice().getAddress();
        // The one-shot callback runs whatever the discovery status is.
        DiscoverCallback callback = discoverCallbackMap.get(address);
        if (callback != null) {
            callback.onDiscovered();
            discoverCallbackMap.remove(address);
        }
    }

    /**
     * Takes the device lock first, then checks the gatt, service and characteristic. Each failure
     * releases the lock before throwing, so a failed call does not leave the device locked. A
     * successful request is unlocked in onCharacteristicRead, and until then further reads or
     * writes throw "Other operation is running".
     */
    public void read(String address, UUID serviceId, UUID characteristicId, ReadCallback callback) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }
        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(address);
        Log.w(TAG, "readCharacteristic: found gatt" + gatt);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing service: " + serviceId);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing characteristic");
        }

        // Must match the key that onRead builds from the address and characteristic UUID.
        String key = address + characteristicId;
        readCallbacks.put(key, callback);
        if (!gatt.readCharacteristic(characteristic)) {
            deviceLockManager.unlock(address);
            throw new BLEException("Read request refused: " + characteristicId);
        }
    }

    /**
     * Takes no device lock. Completion is reported only through onDescriptorWrite to the given
     * callback.
     */
    public void setCharacteristicNotification(
            String address,
            UUID serviceId,
            UUID characteristicId,
            boolean enable,
            DescriptorCallback callback) {
        Log.d(TAG, "setCharacteristicNotification: " + enable);
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            Log.e(TAG, "Attempt to reading broken connection");

            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceId);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if (characteristic == null) {
            throw new BLEException("Attempt to writing non-existing characteristic: " + characteristicId);
        }

        // Turns local delivery of changes for this characteristic on or off. The device itself is
        // told through the descriptor write below.
        gatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        descriptorCallbackMap.put(address, callback);
        gatt.writeDescriptor(descriptor);
        Log.d(TAG, "setCharacteristicNotification:");
    }

    /**
     * Uses the same lock and validation steps as read. The lock is released in
     * onCharacteristicWrite.
     */
    public void write(String address, UUID serviceId, UUID characteristicId, byte[] value, boolean withResponse) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + serviceId);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + characteristicId);
        }

        // Example: writeWithoutResponse passes false and gets WRITE_TYPE_NO_RESPONSE;
        // writeWithResponse passes true and gets WRITE_TYPE_DEFAULT.
        int writeType = withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        // Type and value are set on the characteristic object immediately before
        // writeCharacteristic, which sends the value it holds at that moment.
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) {
            deviceLockManager.unlock(address);
            throw new BLEException("Write request refused: " + characteristicId);
        }
    }

    public void writeWithResponse(String address, UUID serviceId, UUID characteristicId, byte[] value) {
        write(address, serviceId, characteristicId, value, true);
    }

    /**
     * Like write with a response, but also registers a one-shot DataWriteCallback under the
     * address-plus-UUID key. onWrite fires it after the global DataCallbacks.
     */
    public void writeWithResponse(
            String address,
            UUID serviceId,
            UUID characteristicId,
            byte[] value,
            DataWriteCallback callback
    ) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + serviceId);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + characteristicId);
        }

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        String key = address + characteristicId;
        // Registered before writeCharacteristic, so the callback is in place before the completion
        // can arrive.
        dataWriteCallbackMap.put(key, callback);
        Log.d(TAG, "writeWithResponse: " + dataWriteCallbackMap.size());
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) {
            deviceLockManager.unlock(address);
            throw new BLEException("Write request refused: " + characteristicId);
        }
    }


    public void writeWithoutResponse(String address, UUID serviceId, UUID characteristicId, byte[] value) {
        write(address, serviceId, characteristicId, value, false);
    }
}
