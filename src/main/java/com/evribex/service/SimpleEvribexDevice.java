/*
 * Holds one haptic device's address, name, body position, pairing, connection, enable, battery and
 * audio-jack state, and converts it to and from the JSON strings that
 * EvribexServiceClient.getDeviceList receives from the service. fromJsonString and toJsonString
 * use the same eight keys. positionToString and stringToPosition map the position codes 0 to 9 to
 * fixed names and back.
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleEvribexDevice {
    public static final String TAG = LogUtils.makeLogTag(SimpleEvribexDevice.class);

    private String address;
    private String deviceName;
    private boolean connected;
    private int position;
    private boolean paired;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    private boolean enable;
    /**
     * -1 is the value on every path except the eight-argument constructor, including the
     * no-argument constructor that fromJsonString uses when no battery key is present.
     */
    private int battery = -1;

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    public void setAudioJackIn(boolean audioJackIn) {
        this.audioJackIn = audioJackIn;
    }

    private boolean audioJackIn;

    /**
     * Fills the five fields that fromJsonString requires and sets the optional ones to their
     * defaults: enable true, battery -1 and audioJackIn false.
     */
    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired, boolean connected) {
        this.address = address;
        this.deviceName = deviceName;
        this.position = position;
        this.connected = connected;
        this.paired = paired;
        this.enable = true;
        this.battery = -1;
        this.audioJackIn = false;
    }

    public SimpleEvribexDevice(String deviceName, String address, int position,
                                boolean paired, boolean connected, boolean enable, int battery,
                                boolean audioJackIn) {
        this.address = address;
        this.deviceName = deviceName;
        this.position = position;
        this.connected = connected;
        this.paired = paired;
        this.enable = enable;
        this.audioJackIn = audioJackIn;
        this.battery = battery;
    }

    /**
     * Leaves address and deviceName null, enable and audioJackIn false and battery -1;
     * fromJsonString starts from this and fills the fields.
     */
    public SimpleEvribexDevice() {

    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getPosition() {
        return position;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }


    /**
     * address, deviceName, position, connected and paired are required: if any is missing or of
     * the wrong type, the outer catch logs it and returns null.
     */
    public static SimpleEvribexDevice fromJsonString(String str) {
        try {
            SimpleEvribexDevice device = new SimpleEvribexDevice();
            JSONObject jsonObject = new JSONObject(str);
            // JSON null is checked first so that it becomes a Java null instead of going through
            // getString.
            device.setAddress(jsonObject.get("address") == JSONObject.NULL ? null
                    : jsonObject.getString("address"));
            device.setDeviceName(jsonObject.get("deviceName") == JSONObject.NULL ? null
                    : jsonObject.getString("deviceName"));
            device.setPosition(jsonObject.getInt("position"));
            device.setConnected(jsonObject.getBoolean("connected"));
            device.setPaired(jsonObject.getBoolean("paired"));

            // The optional keys have their own catch so that a bad value does not discard the
            // device. Reading stops at the first bad key: with "enable":"yes", getBoolean throws,
            // battery and audioJackIn are not read, and the device comes back with enable false
            // from the no-argument constructor, battery -1 and audioJackIn false.
            try {
                if (jsonObject.has("enable")) {
                    device.setEnable(jsonObject.getBoolean("enable"));
                } else {
                    // Set explicitly because the no-argument constructor leaves enable false,
                    // while a missing key means enabled, as in the five-argument constructor.
                    device.setEnable(true);
                }
                if (jsonObject.has("battery")) {
                    device.setBattery(jsonObject.getInt("battery"));
                }
                if (jsonObject.has("audioJackIn")) {
                    device.setAudioJackIn(jsonObject.getBoolean("audioJackIn"));
                }
            } catch (Exception e) {
                Log.i(TAG, "fromJsonString: " + e.getMessage());
            }

            return device;
        } catch (Exception e) {
            Log.w(TAG, "fromJsonString: " + str + " " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Always writes all eight keys, a null name or address as JSON null, so its output parses back
     * in full through fromJsonString. A null device throws NullPointerException, which this method
     * does not catch.
     */
    public static String toJsonString(SimpleEvribexDevice device) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("address", JSONObject.wrap(device.getAddress()));
            jsonObject.put("deviceName", JSONObject.wrap(device.getDeviceName()));
            jsonObject.put("position", device.getPosition());
            jsonObject.put("connected", device.isConnected());
            jsonObject.put("paired", device.isPaired());
            jsonObject.put("enable", device.isEnable());
            jsonObject.put("battery", device.getBattery());
            jsonObject.put("audioJackIn", device.isAudioJackIn());

            return jsonObject.toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJsonObject: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A code outside 0 to 9 gives an empty string.
     */
    public static String positionToString(int position) {
        switch (position) {
            case 0:
                return "Vest";
            case 1:
                return "ForearmL";
            case 2:
                return "ForearmR";
            case 3:
                return "Head";
            case 4:
                return "HandL";
            case 5:
                return "HandR";
            case 6:
                return "FootL";
            case 7:
                return "FootR";
            case 8:
                return "GloveL";
            case 9:
                return "GloveR";
            default:
                return "";
        }
    }
    /**
     * Inverse of positionToString for the ten names; any other name gives -1, so
     * stringToPosition(positionToString(12)) is -1. A null argument throws NullPointerException,
     * since a switch on a String dereferences it.
     */
    public static int stringToPosition(String position) {
        switch (position) {
            case "Vest":
                return 0;
            case "ForearmL":
                return 1;
            case "ForearmR":
                return 2;
            case "Head":
                return 3;
            case "HandL":
                return 4;
            case "HandR":
                return 5;
            case "FootL":
                return 6;
            case "FootR":
                return 7;
            case "GloveL":
                return 8;
            case "GloveR":
                return 9;
            default:
                return -1;
        }
    }
}
