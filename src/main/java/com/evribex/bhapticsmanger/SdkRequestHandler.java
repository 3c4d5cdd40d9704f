/*
 * Sends the SDK's haptic, device and streaming requests either to a bound service through
 * EvribexServiceClient or to an in-process stack from EvribexModule. It switches to the in-process
 * stack once the binding callback reports status 3. Most methods branch on legacyMode. In legacy
 * mode the player, manager and streamer set up by initializeLegacyMode do the work, and most
 * playback calls are dropped when no device is connected. Otherwise the request goes to the
 * service client, tagged with appId where the call takes one. In legacy mode each change response
 * streams every position's current status whenever the streamer can stream.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.List;

public class SdkRequestHandler {

    /**
     * Starts false and becomes true only from the bind callback. Nothing here sets it back to
     * false.
     */
    private boolean legacyMode = false;
    private EvribexServiceClient evribexServiceClient;
    /**
     * Filled from AppUtils in the constructor and replaced by updateAppName. Service-mode playback
     * and registration calls pass it along with each key.
     */
    private String appId = "";
    public static final String TAG = LogUtils.makeLogTag(SdkRequestHandler.class);
    /**
     * player, hapticStreamer and evribexManager stay null until initializeLegacyMode runs. They
     * are read only in the legacy branches.
     */
    private HapticPlayer player;

    private HapticStreamer hapticStreamer;
    private EvribexManager evribexManager;
    /**
     * The five positions whose status is streamed on each change response.
     */
    private PositionType[] TYPES = new PositionType[]{
        PositionType.ForearmL,
        PositionType.ForearmR,
        PositionType.Head,
        PositionType.VestFront,
        PositionType.VestBack,
    };
    /**
     * One shared zero array, returned by getPositionStatus when no device is connected, so every
     * such call gets back the same instance.
     */
    byte[] emptyBytes = new byte[20];

    public SdkRequestHandler(final Context context) {
        Log.i(TAG, "SdkRequestHandler: ");
        appId = AppUtils.getAppId(context);
        evribexServiceClient = new EvribexServiceClient(context, new EvribexServiceClient.Callback() {
            @Override
            public void onBindChange(int status, String reason) {
                Log.i(TAG, "onBindChange: " + status + ", " + reason);

                // Only status 3 changes mode. Every other status is just logged.
                if (status == 3) {
                    // Go standalone mode
                    initializeLegacyMode(context);
                    legacyMode = true;
                }
            }
        });
    }

    private void initializeLegacyMode(Context context) {
        Log.w(TAG, "SdkRequestHandler: working as legacy mode." );
        this.legacyMode = true;
        // The static APP_ID is set before EvribexModule.initialize so the module's HTTP client
        // already sees this app's id.
        DefaultHttpClient.APP_ID = appId;
        EvribexModule.initialize(context);
        evribexManager = EvribexModule.getEvribexManager();
        player = EvribexModule.getHapticPlayer();
        hapticStreamer = EvribexModule.getHapticStreamer();
        // Candidate IPs are refreshed at startup only when auto-start is already on.
        if (hapticStreamer.getAutoStart()) {
            hapticStreamer.refreshCandidateIps();
        }
        evribexManager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onDeviceUpdate(List<EvribexDevice> list) {

            }

            @Override
            public void onChangeResponse() {
                // The status is read from EvribexModule's player, not from the player field, for
                // each of the five TYPES in order. Nothing is sent when the streamer cannot
                // stream.
                if (hapticStreamer.canStream()) {
                    for(PositionType type: TYPES) {
                        byte[] bytes = EvribexModule.getHapticPlayer().getPositionStatus(type);
                        hapticStreamer.stream(type, bytes);
                    }
                }
            }

            @Override
            public void onConnect(String s) {
                Log.v(TAG, "[stand-alone-mode] onConnect: "+s);
            }

            @Override
            public void onDisconnect(String s) {
                Log.v(TAG, "[stand-alone-mode] onDisconnect: "+s);
            }
        });
    }

    public void enableDevice(String address, boolean enable) {
        Log.i(TAG, "enableDevice: " + address + ", "+ enable);
        if (legacyMode) {
            evribexManager.enable(address, enable);
        } else {
            evribexServiceClient.enableDevice(address, enable);
        }
    }

    public List<SimpleEvribexDevice> getDeviceList() {
        if (legacyMode) {
            // Each EvribexDevice becomes a SimpleEvribexDevice. Position goes through its
            // toString() name and stringToPosition, and "connected" is true only for
            // ConnectionStatus.Connected.
            List<SimpleEvribexDevice> converted = new ArrayList<>();
            List<EvribexDevice> list = evribexManager.getDeviceList();
            for (EvribexDevice item: list) {
                SimpleEvribexDevice convertedItem = new SimpleEvribexDevice(
                    item.getDeviceName(),
                    item.getAddress(),
                    SimpleEvribexDevice.stringToPosition(item.getPosition().toString()),
                    item.isPaired(),
                    item.getConnectionStatus() == ConnectionStatus.Connected,
                    item.isEnable(),
                    item.getBattery(),
                    item.isAudioJackIn()
                );

                converted.add(convertedItem);
            }
            return converted;
        } else {
            return evribexServiceClient.getDeviceList();
        }
    }

    /**
     * In legacy mode the name must match a PositionType constant exactly, or PositionType.valueOf
     * throws IllegalArgumentException. With no device connected, the shared emptyBytes is returned
     * before the name is parsed.
     */
    public byte[] getPositionStatus(String position) {
        if (legacyMode) {
            boolean anyConnected = evribexManager.isAnyDeviceConnected();
            if (!anyConnected) {
                return emptyBytes;
            }
            return player.getPositionStatus(PositionType.valueOf(position));
        } else {
            return evribexServiceClient.getStatus(position);
        }
    }

    public List<StreamHost> getStreamingHosts() {
        if (legacyMode) {
            // The host collection is copied into a new ArrayList to satisfy the List return type.
            return new ArrayList<>(hapticStreamer.getHosts());
        } else {
            return evribexServiceClient.getStreamingHosts();
        }
    }

    public boolean isAnythingPlaying() {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }
            return player.isAnythingPlaying();
        } else {
            return evribexServiceClient.isAnythingPlaying();
        }
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    public boolean isPlaying(String key) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }
            return player.isPlaying(key);
        } else {
            return evribexServiceClient.isPlaying(appId, key);
        }
    }

    /**
     * The legacy path has no connection check. It answers through the player's cache of registered
     * keys.
     */
    public boolean isRegistered(String key) {
        if (legacyMode) {
            return player.isRegistered(key);
        } else {
            return evribexServiceClient.isRegistered(appId, key);
        }
    }

    public boolean isStreamingEnable() {
        if (legacyMode) {
            // In legacy mode, streaming being "enabled" means the streamer's auto-start flag is
            // on.
            return hapticStreamer.getAutoStart();
        } else {
            return evribexServiceClient.isStreamingEnable();
        }
    }

    public void ping(String address) {
        if (legacyMode) {
            evribexManager.ping(address);
        } else {
            evribexServiceClient.ping(address);
        }
    }

    /**
     * Legacy mode disposes the manager. Service mode stops the binding and drops the client
     * reference.
     */
    public void quit() {
        if (legacyMode) {
            evribexManager.dispose();
        } else {
            evribexServiceClient.stopBinding();
            evribexServiceClient = null;
        }
    }

    public void refreshPairing() {
        if (legacyMode) {
            evribexManager.refreshPairingInfo();
        } else {
            evribexServiceClient.refreshPairing();
        }
    }

    public void register(String key, String json) {
        if (legacyMode) {
            player.registerProject(key, json);
        } else {
            evribexServiceClient.registerHapticEvent(appId, key, json);
        }
    }

    public void registerReflected(String key, String json) {
        if (legacyMode) {
            player.registerProjectReflected(key, json);
        } else {
            evribexServiceClient.registerReflectHapticEvent(appId, key, json);
        }
    }

    public void submitDot(String key, String position, int[] index, int[] intensities, int durationMillis) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            player.submitDot(key, position, index, intensities, durationMillis);
        } else {
            // The service takes a 20-byte array, so each intensity is narrowed with a byte cast.
            // Values above 127 wrap, for example 200 becomes -56. An index outside 0 to 19 throws
            // ArrayIndexOutOfBoundsException.
            byte[] arr = new byte[20];

            for(int i =0 ; i < index.length ; i++) {
                arr[index[i]] = (byte) intensities[i];
            }

            evribexServiceClient.hapticEventDot(appId, key, position, arr, durationMillis);
        }
    }

    public void submitPath(String key, String position, float[] xf, float[] yf, int[] intensities, int durationMillis) {
        if (legacyMode) {
            if(!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] submitPath: device is not connected and ignored." );
                return;
            }
            player.submitPath(key, position, xf, yf, intensities, durationMillis);
        } else {
            // The point count sent to the service is xf.length. yf and intensities are expected to
            // be at least that long.
            evribexServiceClient.hapticEventPath(appId, key, position, xf.length, xf, yf, intensities, durationMillis);
        }
    }

    public void submitRegistered(String key, String altKey, float intensity, float duration, float offsetX, float offsetY) {
       if (legacyMode) {
            if(!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] submitRegistered: device is not connected and ignored." );
                return;
            }
            player.submitRegistered(key, altKey, intensity, duration, offsetX, offsetY);
        } else {
            evribexServiceClient.hapticEventRegistered(appId, key, altKey, intensity, duration, offsetX, offsetY);
        }
    }

    public void submitRegisteredWithTime(String key, int startTime) {
        if (legacyMode) {
            if(!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] submitRegisteredWithTime: device is not connected and ignored." );
                return;
            }
            player.submitRegisteredWithTime(key, startTime);
        } else {
            evribexServiceClient.hapticEventRegisteredByTime(appId, key, startTime);
        }
    }

    public void togglePosition(String address) {
        if (legacyMode) {
            Log.e(TAG, "togglePosition:[legacyMode]" );
            evribexManager.togglePosition(address);
        } else {
            evribexServiceClient.togglePosition(address);
        }
    }

    public void toggleStreamingEnable() {
        if (legacyMode) {
            // Flips auto-start and then refreshes candidate IPs whether the flag turned on or off.
            hapticStreamer.setAutoStart(!hapticStreamer.getAutoStart());
            hapticStreamer.refreshCandidateIps();
        } else {
            evribexServiceClient.toggleStreamingEnable();
        }
    }

    public void turnOff(String key) {
       if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] turnOff: device is not connected and ignored." );
                return;
            }
            player.turnOff(key);
        } else {
            evribexServiceClient.hapticStopEvent(appId, key);
        }
    }

    public void turnOffAll() {
        if (legacyMode) {
            if(!evribexManager.isAnyDeviceConnected()) {
                Log.v(TAG, "[stand-alone-mode] turnOffAll: device is not connected and ignored." );
                return;
            }
            player.turnOffAll();
        } else {
            evribexServiceClient.hapticStopAllEvent();
        }
    }

    /**
     * Updates both the local appId used in service calls and the static APP_ID used by
     * DefaultHttpClient.
     */
    public void updateAppName(String appIdString) {
        appId = appIdString;
        DefaultHttpClient.APP_ID = appIdString;
    }
}
