/*
 * Keeps the app's paired-device list as a map from address to EvribexDevice. The map is built
 * from the system's bonded Bluetooth devices and overlaid with settings saved in paired.json under
 * the app's files directory. It is read at construction and on refresh, and add, update and remove
 * change the map and then rewrite the whole file from it. Saved entries only refine devices that
 * are still bonded, so a device that is no longer bonded drops out on the next read.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.EvribexDeviceType;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PairedDeviceManagerImpl implements PairedDeviceManager {
    public static final String TAG = LogUtils.makeLogTag(PairedDeviceManagerImpl.class);
    private static String FILE_NAME = "paired.json";
    private Map<String, EvribexDevice> pairedDevicesMap;
    private Context context;

    public PairedDeviceManagerImpl(Context context) {
        this.context = context;
        pairedDevicesMap = new ConcurrentHashMap<>();

        readPairedList();
    }

    /**
     * Converts bonded devices to EvribexDevice and skips those of type Others. The second FootL,
     * ForearmL or HandL seen becomes the right-side position. For example, three HandL devices
     * come out as HandL, HandR, HandL, because only a count of exactly 2 is changed.
     */
    private Collection<EvribexDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = BluetoothDeviceUtils.getBondedDevices();
        List<EvribexDevice> pairedList = new ArrayList<>();

        int footLCount = 0;
        int armLCount = 0;
        int handLCount = 0;
        // Paired list
        for (BluetoothDevice bluetoothDevice : devices) {
            Log.d(TAG, "paired Device: " + bluetoothDevice.getAddress() + " " + bluetoothDevice.getName());
            // rawValue -1 and enabled true are placeholders; saved file entries for the same
            // address replace the whole device in readPairedList.
            EvribexDevice device = new EvribexDevice(bluetoothDevice
                    .getAddress(), bluetoothDevice.getName(), -1, true);

            if (device.getType() == EvribexDeviceType.Others) {
                continue;
            }
            // the second left-side device of a kind is taken as the right one
            if (device.getPosition() == PositionType.FootL) {
                footLCount++;
                if (footLCount == 2) {
                    device.setPosition(PositionType.FootR);
                }
            } else if (device.getPosition() == PositionType.ForearmL) {
                armLCount++;
                if (armLCount == 2) {
                    device.setPosition(PositionType.ForearmR);
                }
            } else if (device.getPosition() == PositionType.HandL) {
                handLCount++;
                if (handLCount == 2) {
                    device.setPosition(PositionType.HandR);
                }
            }

            device.setPaired(true);
            pairedList.add(device);
        }

        return pairedList;
    }

    private File getFile() {
        File filesDir = this.context.getFilesDir();
        File file = new File(filesDir, FILE_NAME);
        Log.i(TAG, "getFile: " + file);

        return file;
    }

    /**
     * Entries that fail to convert are left out of the array instead of failing the whole save.
     */
    private static JSONArray pairedDeviceToJson(Map<String, EvribexDevice> deviceMap) {
        JSONArray json = new JSONArray();
        for (EvribexDevice device : deviceMap.values()) {
            JSONObject jsonObject = toJson(device);
            if (jsonObject == null) {
                Log.w(TAG, "pairedDeviceToJson: parsing failed.");
                continue;
            }
            json.put(jsonObject);
        }

        return json;
    }

    private void readPairedList() {
        pairedDevicesMap.clear();

        Collection<EvribexDevice> list = getBondedDevices();

        for (EvribexDevice device : list) {
            pairedDevicesMap.put(device.getAddress(), device);
        }

        File file = getFile();
        if (file == null) {
            Log.i(TAG, "readPairedList() File not exist.");
            return;
        }

        // Saved entries replace bonded ones only for addresses that are still bonded. Saved
        // devices that are no longer bonded are skipped, and they disappear from the file at the
        // next write.
        List<EvribexDevice> devices = toPairedDeviceList(file);
        for (EvribexDevice device : devices) {
            if (!pairedDevicesMap.containsKey(device.getAddress())) {
                continue;
            }
            pairedDevicesMap.put(device.getAddress(), device);
        }
    }

    /**
     * Requires id, name, position and rawValue; enable defaults to true when it is absent. A
     * missing key, a wrong type, or a position that is not a PositionType name returns null.
     */
    private static EvribexDevice toDevice(JSONObject json) {
        try {
            String id = json.getString("id");
            String name = json.getString("name");
            String position = json.getString("position");
            int rawValue = json.getInt("rawValue");
            boolean isEnable = true;
            if (json.has("enable")) {
                isEnable = json.getBoolean("enable");
            }

            EvribexDevice device = new EvribexDevice(id, name, rawValue, isEnable);
            device.setPosition(PositionType.valueOf(position));

            return device;
        } catch (Exception e) {
            Log.w(TAG, "toDevice: " + e.getMessage() + ", " + json);
            return null;
        }
    }

    /**
     * Uses the same keys that toDevice reads, with the address stored as id.
     */
    private static JSONObject toJson(EvribexDevice device) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", device.getAddress());
            result.put("name", device.getDeviceName());
            result.put("position", device.getPosition().toString());
            result.put("rawValue", device.getRawValue());
            result.put("enable", device.isEnable());
        } catch (Exception e) {
            Log.w(TAG, "toJson: ", e);
            return null;
        }

        return result;
    }

    /**
     * An empty, unreadable or malformed file gives an empty list. A single bad entry is skipped
     * and the rest are kept, each marked as paired.
     */
    private static List<EvribexDevice> toPairedDeviceList(File file) {
        List<EvribexDevice> list = null;
        try {
            String pairedJson = FileUtils.readFile(file);

            Log.v(TAG, "toPairedDeviceList: " + pairedJson);
            if (pairedJson == null || pairedJson.isEmpty()) {
                Log.i(TAG, "toPairedDeviceList() file is empty. " + pairedJson);

                return Collections.emptyList();
            }
            list = new ArrayList<>();
            JSONArray arr = new JSONArray(pairedJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                EvribexDevice device = toDevice(json);

                if (device == null) {
                    Log.w(TAG, "Json parsing failed.");
                    continue;
                }

                device.setPaired(true);
                list.add(device);
            }
        } catch (Exception e) {
            Log.w(TAG, "toPairedDeviceList: " + e.getMessage());
            return Collections.emptyList();
        }

        return list;
    }

    /**
     * Rewrites the whole file from the current map. A failure is only logged, so the map and the
     * file can differ afterwards.
     */
    private void writeToFile() {
        File file = this.getFile();
        if (file == null) {
            return;
        }

        try {
            FileUtils.writeFile(file, pairedDeviceToJson(pairedDevicesMap).toString());
        } catch (Exception e) {
            Log.e(TAG, "IO Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void add(EvribexDevice device) {
        pairedDevicesMap.put(device.getAddress(), device);

        writeToFile();
    }

    @Override
    public List<EvribexDevice> getPairedDevices() {
        // Returns a copy, so changes to the list do not touch the map.
        return new ArrayList<>(pairedDevicesMap.values());
    }

    @Override
    public void refresh() {
        pairedDevicesMap = new ConcurrentHashMap<>();
        readPairedList();
    }

    @Override
    public void remove(String address) {
        // The file is rewritten even when the address was not present.
        if (pairedDevicesMap.containsKey(address)) {
            pairedDevicesMap.remove(address);
        }

        writeToFile();
    }

    @Override
    public void update(String address, EvribexDevice device) {
        // Unknown addresses are ignored and nothing is written, so update never adds a device; add
        // does that.
        if (!pairedDevicesMap.containsKey(address)) {
            Log.w(TAG, "update: does not contain " + address);
            return;
        }

        pairedDevicesMap.put(address, device);

        writeToFile();
    }
}
