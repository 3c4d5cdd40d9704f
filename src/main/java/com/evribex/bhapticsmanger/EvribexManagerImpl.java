/*
 * Keeps a map of paired haptic BLE devices keyed by address, connects the enabled ones and streams
 * motor byte patterns to them. Patterns come from the HapticPlayer: on each status change, every
 * connected device receives its position's bytes through setMotor, which writes them to the motor
 * characteristic. A connect request marks the device Connecting. The module's connect callback
 * then starts a chained setup (discovery, version, battery, notifications). Only at the end of
 * that chain does the device become Connected and receive its position config. Listeners get a
 * freshly sorted device list after each state change.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.ConnectCallback;
import com.evribex.ble.DataCallback;
import com.evribex.ble.DataWriteCallback;
import com.evribex.ble.DescriptorCallback;
import com.evribex.ble.DiscoverCallback;
import com.evribex.ble.PairedDeviceManager;
import com.evribex.ble.ReadCallback;
import com.evribex.ble.internal.BLEException;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.SettingUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EvribexManagerImpl implements EvribexManager {

    /**
     * Written by ping() to devices whose position is not a glove; all three arrays are 20 bytes
     * long.
     */
    public static final byte[] PING_BYTES = new byte[] {100, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100, 0, 0, 0, 0};
    /**
     * Used instead of PING_BYTES when the device position is GloveL or GloveR.
     */
    public static final byte[] PING_GLOVE_BYTES = new byte[] {100, 0, 100, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Written one second after a ping pattern by the ping timer task.
     */
    public static final byte[] EMPTY_BYTES = new byte[20];

    private Context context;
    private HapticPlayer player;
    private boolean isDestroying = false;
    static final String TAG = LogUtils.makeLogTag(EvribexManagerImpl.class);
    /**
     * Keyed by device address and seeded from the paired-device list. Read from BLE callbacks, the
     * delayed Handler and the ping Timer thread, which runs on its own thread.
     */
    private ConcurrentHashMap<String, EvribexDevice> deviceMap;
    /**
     * Plain ArrayList: appended by addEvribexManageCallback and iterated by every notify method,
     * with no duplicate check.
     */
    private List<EvribexManagerCallback> deviceUpdaterList;
    /**
     * Holds addresses whose bluetoothLeModule.connect call returned true; disconnect() removes the
     * entry.
     */
    private ConcurrentHashMap<String, Boolean> connectedRequestedMap = new ConcurrentHashMap<>();
    private PairedDeviceManager pairedDeviceManager;
    BluetoothLeModule bluetoothLeModule;

    public EvribexManagerImpl(Context context, HapticPlayer hapticPlayer, PairedDeviceManager pairedDeviceManager) {
        Log.i(TAG, "EvribexManagerImpl()");
        this.context = context;
        this.player = hapticPlayer;
        // On each player status change, pushes each connected device's current position pattern to
        // it, then tells listeners that the response changed.
        hapticPlayer.setStatusChangeCallback(new HapticPlayerCallback() {
            @Override
            public void onChange() {
                boolean isUpdated = false;
                for (EvribexDevice device : deviceMap.values()) {
                    if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                        byte[] statusBytes = hapticPlayer.getPositionStatus(device.getPosition());
                        // A null result means the player has nothing for that position, so the
                        // device is skipped and does not count as updated.
                        if (statusBytes == null) {
                            continue;
                        }
                        setMotor(device.getAddress(), statusBytes);
                        isUpdated = true;
                    }
                }
                // The log upload runs only when at least one device received a pattern;
                // onChangeResponse fires either way.
                if (isUpdated) {
                    DefaultHttpClient.logQuest(context, getDeviceList());
                }
                notifyPlayerResponseChange();
            }
        });
        this.deviceMap = new ConcurrentHashMap<>();
        this.bluetoothLeModule = new BluetoothLeModule(context, "Tact");
        this.deviceUpdaterList = new ArrayList<>();

        this.pairedDeviceManager = pairedDeviceManager;
        // Routes link events from the BLE module into handleOnConnect and handleOnDisconnect.
        this.bluetoothLeModule.addConnectCallback(new ConnectCallback() {
            @Override
            public void onConnect(String address) {
                handleOnConnect(address);
            }

            @Override
            public void onDisconnect(String address) {
                handleOnDisconnect(address);
            }

            @Override
            public void onConnectionError(String address) {
                Log.e(TAG, "onConnectionError(): " + address );
            }
        });
        // Handles values the module delivers outside the explicit read chains, updating cached
        // battery and audio-jack fields.
        this.bluetoothLeModule.addDataCallback(new DataCallback() {
            @Override
            public void onDataError(String address, String error, int status) {

            }

            @Override
            public void onRead(String address, UUID uuid, byte[] value, int status) {
                // value[0] is read before any check, so at least one byte is assumed.
                Log.i(TAG, "onRead: " + address + ", " + uuid + ", " + value[0]);
                if (!deviceMap.containsKey(address)) {
                    Log.e(TAG, "onRead: not contained device" + address);
                    return;
                }
                EvribexDevice evribexDevice = deviceMap.get(address);
                if (uuid.equals(BluetoothLeConstants.CHAR_BATTERY_UUID)) {
                    evribexDevice.setBattery(value[0]);
                    Log.i(TAG, "onRead: battery " + evribexDevice.getBattery());
                } else if (uuid.equals(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID)){
                    // Only bit 0 of the first byte counts. For example, 0x03 gives 1 (jack in),
                    // while 0x02 gives 0 (jack out).
                    int nextAudio = value[0] & 0x00000001;
                    Log.i(TAG, "onRead: audio jack " + (nextAudio > 0));
                    evribexDevice.setAudioJackIn(nextAudio > 0);
                } else {
                    // Values from other characteristics are dropped without notifying listeners.
                    return;
                }

                notifyDevicesChange();
            }

            @Override
            public void onWrite(String address, UUID uuid, int status) {

            }
        });

        // Paired devices enter the map before any connect attempt, so connect() can find them.
        for (EvribexDevice evribexDevice : pairedDeviceManager.getPairedDevices()) {
            this.deviceMap.put(evribexDevice.getAddress(), evribexDevice);
        }

        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one. After 1000 ms it tries each enabled
        // device.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (EvribexDevice evribexDevice : deviceMap.values()) {
                    if (evribexDevice.isEnable()) {
                        connect(evribexDevice.getAddress());
                    }
                }

            }
        }, 1000);
    }

    /**
     * Only acts on devices in the map whose status is Disconnected; any other status is left
     * alone, so repeated calls do not stack requests.
     */
    private void connect(String address) {
        EvribexDevice evribexDevice = deviceMap.get(address);
        if (evribexDevice == null) {
            Log.w(TAG, "connect(): device not in the list. ");
            return;
        }
        if (evribexDevice.getConnectionStatus() != ConnectionStatus.Disconnected) {
            Log.w(TAG, "connect(): but it's connection status is " + evribexDevice.getConnectionStatus() );
            return;
        }
        try {
            // The status becomes Connecting and listeners are notified before the request is sent.
            // If connect() returns false, the status goes back to Disconnected and listeners are
            // notified again.
            evribexDevice.setConnectionStatus(ConnectionStatus.Connecting);
            notifyDevicesChange();
            boolean connect = this.bluetoothLeModule.connect(address, null);
            if (connect) {
                connectedRequestedMap.put(address, true);
            } else {
                evribexDevice.setConnectionStatus(ConnectionStatus.Disconnected);
                notifyDevicesChange();
            }
            Log.i(TAG, "connect(): , " + evribexDevice);
        } catch (Exception e) {
            Log.e(TAG, "connect request failed: " + e.getMessage(), e);
            evribexDevice.setConnectionStatus(ConnectionStatus.Disconnected);
            notifyDevicesChange();
        }
    }

    /**
     * The status is not changed here. It becomes Disconnected only when the module reports
     * onDisconnect and handleOnDisconnect runs.
     */
    final void disconnect(String address) {
        EvribexDevice evribexDevice = deviceMap.get(address);
        if (evribexDevice == null) {
            Log.i(TAG, "disconnect: not found");
            return;
        }
        try {
            this.bluetoothLeModule.disconnect(address);
            connectedRequestedMap.remove(address);
        } catch (Exception e) {
            Log.w(TAG, "disconnect: ", e);
        }
    }

    /**
     * Reports whether the default-notification setup in handleAdditionalMonitor finished.
     */
    interface NotificationSetupCallback {
        void onSetup(boolean isSuccess);
    }

    /**
     * Reads the default notification characteristic, then enables notifications on it, and reports
     * true once the descriptor write completes. The read value itself is not used here. Only an
     * exception thrown synchronously from the read call reaches the catch and reports false.
     */
    final void handleAdditionalMonitor(String address, EvribexDevice device, NotificationSetupCallback callback) {
        try {
            bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                    BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, new ReadCallback() {
                        @Override
                        public void onRead(String address, UUID uuid, byte[] value, int status) {
                            bluetoothLeModule.setCharacteristicNotification(address,
                                    BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                                    BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID,
                                    true, new DescriptorCallback() {
                                        @Override
                                        public void onWriteDescriptor() {
                                            callback.onSetup(true);
                                        }
                                    });
                        }
                    });
        } catch (Exception e) {
            Log.i(TAG, "onRead: failed to set notification " + e.getMessage());
            callback.onSetup(false);
        }
    }

    /**
     * The device is looked up before discovery starts. An address missing from the map is still
     * discovered, then disconnected in the callback.
     */
    private void handleOnConnect(final String address) {
        final EvribexDevice device = deviceMap.get(address);
        bluetoothLeModule.discoverAllServices(address, new DiscoverCallback() {
            @Override
            public void onDiscovered() {
                if (device == null) {
                    Log.i(TAG, "onConnect(): but device not detected in the list," + address);
                    disconnect(address);
                    return;
                }

                // Clears a ping flag left from an earlier session, because setMotor and
                // setMotorConfig refuse to write while it is set.
                device.setPing(false);
                Log.i(TAG, "onConnect(): discoverAllServices() " + device.getPosition() + "," + address);

                // version -> battery notification -> battery -> extra notification -> motor config
                bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                        BluetoothLeConstants.CHAR_VERSION_UUID, new ReadCallback() {
                            @Override
                            public void onRead(String address, UUID uuid, byte[] value, int status) {
                                try {
                                    // Version is value[1] as major and value[0] as a two-digit
                                    // minor: {5, 1} gives "1.05" and {12, 1} gives "1.12".
                                    String version = "" + value[1];
                                    String minor = value[0] > 9 ? "" + value[0] : "0" + value[0];
                                    version += '.' + minor;
                                    Log.e(TAG, "onRead version: " + version);
                                    device.setVersion(version);
                                } catch (Exception e) {
                                    Log.e(TAG, "onRead: " + e.getMessage(), e);
                                }

                                bluetoothLeModule.setCharacteristicNotification(address,
                                        BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                                        BluetoothLeConstants.CHAR_BATTERY_UUID, true,
                                        new DescriptorCallback() {
                                            @Override
                                            public void onWriteDescriptor() {
                                                bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                                                        BluetoothLeConstants.CHAR_BATTERY_UUID, new ReadCallback() {
                                                            @Override
                                                            public void onRead(String address, UUID uuid, byte[] value, int status) {
                                                                Log.i(TAG, "onRead(): " + device.getPosition() + "," + address + ", " + status);
                                                                // Battery is taken from the first byte of the read
                                                                // value.
                                                                device.setBattery(value[0]);
                                                                handleAdditionalMonitor(address, device, new NotificationSetupCallback() {
                                                                    @Override
                                                                    public void onSetup(boolean isSuccess) {
                                                                        // Runs whether setup succeeded or not. The first
                                                                        // notify publishes the version and battery while the
                                                                        // status is still Connecting. The status must be
                                                                        // Connected before setMotorConfig, which rejects
                                                                        // other states; a second notify and onConnect
                                                                        // follow.
                                                                        notifyDevicesChange();
                                                                        byte[] config = SettingUtils.getConfig(device.getPosition());
                                                                        device.setConnectionStatus(ConnectionStatus.Connected);
                                                                        setMotorConfig(device, config);
                                                                        notifyDevicesChange();
                                                                        notifyDeviceConnect(device.getAddress());
                                                                        Log.i(TAG, "onConnect(): " + device.getPosition() + ",");
                                                                    }
                                                                });
                                                            }
                                                        });
                                            }
                                        });
                            }
                        });

            }
        });
    }


    /**
     * Marks the device Disconnected and drops it from the map unless it is paired. Listeners get
     * the updated list before the per-address disconnect event.
     */
    private void handleOnDisconnect(String address) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.e(TAG, "onDisconnect(): cannot find device: ");
            return;
        }
        device.setConnectionStatus(ConnectionStatus.Disconnected);
        if (!device.isPaired()) {
            deviceMap.remove(address);
        }

        Log.i(TAG, "onDisconnect(): ," + device);
        notifyDevicesChange();
        notifyDeviceDisconnect(address);
    }

    final void notifyDeviceConnect(String address) {
        for (EvribexManagerCallback evribexManagerCallback : this.deviceUpdaterList) {
            evribexManagerCallback.onConnect(address);
        }
    }

    private void notifyDeviceDisconnect(String address) {
        for (EvribexManagerCallback evribexManagerCallback : this.deviceUpdaterList) {
            evribexManagerCallback.onDisconnect(address);
        }
    }

    /**
     * Builds one sorted snapshot and hands the same list to every listener.
     */
    final void notifyDevicesChange() {
        List<EvribexDevice> deviceList = getDeviceList();
        for (EvribexManagerCallback evribexManagerCallback : this.deviceUpdaterList) {
            evribexManagerCallback.onDeviceUpdate(deviceList);
        }
    }

    private void notifyPlayerResponseChange() {
        for (EvribexManagerCallback evribexManagerCallback : this.deviceUpdaterList) {
            evribexManagerCallback.onChangeResponse();
        }
    }

    /**
     * Writes a position config to the config characteristic, skipped when not Connected or while a
     * ping is running. Clearing lastBytes first means the next setMotor is never treated as a
     * duplicate of a pattern written before this config.
     */
    final void setMotorConfig(EvribexDevice device, byte[] values) {
        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            Log.e(TAG, "setMotorConfig(): not connected");
            return;
        }

        if (device.isPing()) {
            Log.i(TAG, "setMotorConfig: under ping");
            return;
        }

        try {
            device.setLastBytes(null);
            Log.i(TAG, "setMotorConfig():" + device.getAddress() + ", " + StringUtils.bytesToHexString(values));
            bluetoothLeModule.writeWithResponse(device.getAddress(),
                    BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                    BluetoothLeConstants.CHAR_CONF_UUID,  values,
                    new DataWriteCallback() {
                        @Override
                        public void onWrite(String address, UUID uuid, int status) {
                            Log.i(TAG, "onWrite: " + address);
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "setMotorConfig(): " + e.getMessage());
        }
    }

    @Override
    public void addEvribexManageCallback(EvribexManagerCallback evribexManagerCallback) {
        this.deviceUpdaterList.add(evribexManagerCallback);
    }

    @Override
    public void changePosition(String address, PositionType position) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "changePosition(): " + address + " is not in the list");
            return;
        }
        device.setPosition(position);
        byte[] config = SettingUtils.getConfig(device.getPosition());
        setMotorConfig(device, config);
        pairedDeviceManager.update(address, device);
        notifyDevicesChange();
    }

    @Override
    public void dispose() {
        Log.e(TAG, "dispose(): " );
        this.isDestroying = true;
        deviceMap.clear();
        this.bluetoothLeModule.dispose();
    }

    @Override
    public void enable(String address, boolean isEnable) {
        if (!this.deviceMap.containsKey(address)) {
            Log.i(TAG, "enable: cannot find device with : " + address);
            return;
        }
        EvribexDevice evribexDevice = this.deviceMap.get(address);
        ConnectionStatus beforeStatus = evribexDevice.getConnectionStatus();
        if (beforeStatus == ConnectionStatus.Connecting || beforeStatus == ConnectionStatus.Disconnecting) {
            Log.i(TAG, "enable: not ready");
            return;
        }

        evribexDevice.setEnable(isEnable);
        this.pairedDeviceManager.update(address, evribexDevice);

        beforeStatus = evribexDevice.getConnectionStatus();
        if (!isEnable) {
            if (beforeStatus == ConnectionStatus.Connected) {
                disconnect(evribexDevice.getAddress());
            }
            return;
        }

        if (beforeStatus != ConnectionStatus.Connected) {
            connect(evribexDevice.getAddress());
        }

    }


    @Override
    public List<EvribexDevice> getDeviceList() {
        Log.v(TAG, "getDeviceList() size: " + this.deviceMap.size());
        List<EvribexDevice> deviceList = new ArrayList<>(this.deviceMap.values());
        Collections.sort(deviceList, new EvribexDeviceComparator());

        for (int i = 0; i < deviceList.size(); ++i) {
            Log.i(TAG, "getDeviceList (" + i + "):" + deviceList.get(i));
        }
        return deviceList;
    }

    @Override
    public boolean isAnyDeviceConnected() {
        try {
            for (EvribexDevice evribexDevice : this.deviceMap.values()) {
                if (evribexDevice.getConnectionStatus() == ConnectionStatus.Connected) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "isAnyDeviceConnected: " + e.getMessage(), e);
        }

        return false;
    }

    @Override
    public boolean isDeviceConnected(DeviceType deviceType) {
        try {
            PositionType position = DeviceType.toPositionType(deviceType);
            for (EvribexDevice evribexDevice : this.deviceMap.values()) {
                if (evribexDevice.getPosition() == position && evribexDevice.getConnectionStatus() == ConnectionStatus.Connected) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "isDeviceConnected: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void ping(final String address) {
        final EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "ping(): " + address + " is not in the list");
            return;
        }

        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            Log.w(TAG, "ping(): " + address + " is not in the connected status");
            return;
        }

        if (device.isPing()) {
            Log.i(TAG, "isPing: " + device.isPing());
            return;
        }

        // The timer clears the ping flag before writing EMPTY_BYTES. Otherwise setMotor would
        // reject the stop pattern because of the ping guard. Its one task then ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                device.setPing(false);
                setMotor(address, EMPTY_BYTES);
                timer.cancel();
            }
        }, 1000);
        // Glove positions get PING_GLOVE_BYTES; every other position gets PING_BYTES.
        if (device.getPosition() == PositionType.GloveL || device.getPosition() == PositionType.GloveR) {
            setMotor(address, PING_GLOVE_BYTES);
        } else {
            setMotor(address, PING_BYTES);
        }

        // The flag is set only after the write, because setMotor returns early while it is true
        // and would otherwise drop the ping pattern itself.
        device.setPing(true);
    }

    @Override
    public void pingAll() {
        for (EvribexDevice device : deviceMap.values()) {
            this.ping(device.getAddress());
        }
    }

    @Override
    public void refreshPairingInfo() {
        this.pairedDeviceManager.refresh();
        List<EvribexDevice> pairedDevices = this.pairedDeviceManager.getPairedDevices();
        List<String> unpairedList = new ArrayList<>();
        for (String address : deviceMap.keySet()) {
            boolean isPaired = false;
            for (EvribexDevice evribexDevice : pairedDevices) {
                if (evribexDevice.getAddress().equals(address)){
                    isPaired = true;
                    break;
                }
            }
            if (!isPaired) {
                unpairedList.add(address);
            }
        }

        for (String address : unpairedList) {
            this.deviceMap.remove(address);
        }

        for (EvribexDevice evribexDevice : pairedDevices) {
            Log.e(TAG, "refreshPairingInfo: " + evribexDevice.getDeviceName() + " " +
                    deviceMap.containsKey(evribexDevice.getAddress()) + ", " + deviceMap.size());

            if (!this.deviceMap.containsKey(evribexDevice.getAddress())) {
                deviceMap.put(evribexDevice.getAddress(), evribexDevice);
                connect(evribexDevice.getAddress());
            }
        }

        notifyDevicesChange();
    }

    @Override
    public void setMotor(String address, byte[] values) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.i(TAG, "setMotor: device null with " + address);
            return;
        }
        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            return;
        }

        try {
            if (StringUtils.isEquals(values, device.getLastBytes())) {
                return;
            }
            if (device.isPing()) {
                Log.i(TAG, "setMotor: ping() is working.");
                return;
            }

            bluetoothLeModule.writeWithResponse(device.getAddress(),
                    BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                    BluetoothLeConstants.CHAR_MOTOR_UUID,  values,
                    new DataWriteCallback() {
                        @Override
                        public void onWrite(String address, UUID uuid, int status) {
                            Log.d(TAG, "onWrite: ");
                        }
                    });
            // The array reference itself is kept, so later comparisons use whatever that array
            // holds at the time.
            device.setLastBytes(values);
        } catch (BLEException e) {
            Log.i(TAG, "setMotor(): " + address + ", " + e.getMessage());
        } catch (Exception e){
            Log.e(TAG, "setMotor(): " + address  + ", " + e.getMessage());
        }
    }

    @Override
    public void togglePosition(String address) {
        EvribexDevice device = this.deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "togglePosition(): " + address + " is not in the list");
            return;
        }
        PositionType current = device.getPosition();

        List<PositionType> positions = device.getType().getPositions();
        int index = -1;
        for (int i = 0; i < positions.size(); ++i) {
            if (current == positions.get(i)) {
                index = i;
            }
        }
        index++;
        if (index < 0) {
            index = 0;
        }
        int nextIndex = index < positions.size() ? index : 0;
        changePosition(address, positions.get(nextIndex));
    }

    /**
     * Connected devices sort before all others. Within the same connection state, the higher
     * position rank comes first, because the difference is negated. For example, Vest against Head
     * gives -(5 - 4) = -1, so Vest sorts first.
     */
    class EvribexDeviceComparator implements Comparator<EvribexDevice> {
        @Override
        public int compare(EvribexDevice device1, EvribexDevice device2) {
            if (device1.getConnectionStatus() == ConnectionStatus.Connected
                    && device2.getConnectionStatus() != ConnectionStatus.Connected) {
                return -1;
            } else if (device1.getConnectionStatus() != ConnectionStatus.Connected
                    && device2.getConnectionStatus() == ConnectionStatus.Connected) {
                return 1;
            }
            int device1Index = positionToNumber(device1.getPosition());
            int device2Index = positionToNumber(device2.getPosition());
            return -(device1Index - device2Index);
        }

        /**
         * Left and right variants share one rank, so their relative order is left to the stable
         * sort, which keeps map iteration order. Positions outside the switch get -1 and sort
         * last.
         */
        private int positionToNumber(PositionType position) {
            int index = -1;

            switch (position) {
                case FootL:
                case FootR:
                    index = 0;
                    break;
                case GloveL:
                case GloveR:
                    index = 1;
                    break;
                case HandL:
                case HandR:
                    index = 2;
                    break;
                case ForearmL:
                case ForearmR:
                    index = 3;
                    break;
                case Head:
                    index = 4;
                    break;
                case Vest:
                    index = 5;
                    break;
                default:
                    index = -1;
            }

            return index;
        }

    }
}
