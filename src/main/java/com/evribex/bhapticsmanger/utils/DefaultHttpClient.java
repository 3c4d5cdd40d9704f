/*
 * Turns the connected devices into numbered query parameters and adds platform, device and app
 * fields. It then hands the encoded query and the endpoint to a DefaultHttpRequestTask, which
 * sends them off the calling thread. Any exception inside is logged and swallowed, so callers
 * never see a failure.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.util.Log;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DefaultHttpClient {
    public static final String TAG = DefaultHttpClient.class.getSimpleName();
    private static String url = "https://telemetry.example/collect";
    /**
     * Computed once when the class loads: "4" when the device name contains "Quest", otherwise
     * "2".
     */
    public static String PLATFORM = AppUtils.isQuest() ? "4" : "2";
    public static String PLAYER_VERSION = "android-sdk-v-1.27";
    public static String APP_ID = "appId";

    public static void logQuest(Context context, List<EvribexDevice> devices) {
        try {
            String did = AppUtils.getUniqueDeviceId(context);

            Map<String, String> params = new HashMap<>();
            int index = 0;
            for(EvribexDevice device: devices) {
                if (device.getConnectionStatus() != ConnectionStatus.Connected) {
                    continue;
                }
                // Only connected devices take a number, counting from 1 in list order, so with
                // three devices where the second is disconnected the keys are d_1 and d_2.
                index += 1;
                // Lowercased with the colons removed, so "AA:BB:CC" becomes "aabbcc".
                params.put("d_" + index + "_id", device.getAddress().toLowerCase(Locale.US).replaceAll(":", ""));
                params.put("d_" + index + "_name", device.getDeviceName().toLowerCase(Locale.US));
                params.put("d_" + index + "_version", device.getVersion());
                params.put("d_" + index + "_is_wired_ath", device.isAudioJackIn() ? "true" : "false");
            }

            // With no connected device nothing is sent.
            if (index < 1) {
                return;
            }



            params.put("p", PLATFORM);
            params.put("u_id", did);
            params.put("logged", "false");
            params.put("a_id", APP_ID);
            params.put("p_v", PLAYER_VERSION);
            params.put("is_ath", "false");


            String query = "?" + HttpUtils.urlEncodeUTF8(params);
            DefaultHttpRequestTask task = new DefaultHttpRequestTask();
            task.execute(url, query);
        } catch (Exception e) {
            Log.e(TAG, "logQuest: " + e.getMessage() );
        }
    }
}
