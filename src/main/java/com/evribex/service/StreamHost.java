/*
 * Holds one streaming host's ip and connected flag, and converts it to and from the JSON strings
 * that EvribexServiceClient.getStreamingHosts receives, using the keys "ip" and "connected".
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamHost {
    public static final String TAG = LogUtils.makeLogTag(StreamHost.class);

    private String ip;
    private boolean connected;

    /**
     * New hosts start disconnected; fromJsonString then sets the flag from the JSON.
     */
    public StreamHost(String ip) {
        this.ip = ip;
        this.connected = false;
    }

    public String getIp() {
        return ip;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Both keys are required; a missing or mistyped key, or text that is not a JSON object, is
     * logged and gives null.
     */
    public static StreamHost fromJsonString(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            StreamHost newObject = new StreamHost(jsonObject.getString("ip"));
            newObject.setConnected(jsonObject.getBoolean("connected"));
            return newObject;
        } catch (Exception e) {
            Log.w(TAG, "fromJsonString: " + str + " " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A null host throws NullPointerException, which is not caught here. A null ip makes put drop
     * the "ip" key, so fromJsonString returns null for that output.
     */
    public static String toJsonString(StreamHost host) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip", host.getIp());
            jsonObject.put("connected", host.isConnected());

            return jsonObject.toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJsonObject: " + e.getMessage(), e);
            return null;
        }
    }
}
