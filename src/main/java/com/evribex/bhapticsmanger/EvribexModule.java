package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.ble.PairedDeviceManagerImpl;
import com.evribex.commons.utils.LogUtils;

/**
 * The standalone stack used when no Player app can be bound: a haptic player, the BLE device
 * manager and the streamer to PC players. initialize builds a fresh stack for the given context on
 * the caller's thread, which must have a Looper.
 */
public class EvribexModule {
    public static final String TAG = LogUtils.makeLogTag(EvribexModule.class);

    private static HapticPlayer hapticPlayer;
    private static EvribexManager evribexManager;
    private static HapticStreamer hapticStreamer;

    public static void initialize(Context context) {
        Log.i(TAG, "initialize()");
        hapticPlayer = new HapticPlayerImpl();
        evribexManager = new EvribexManagerImpl(context, hapticPlayer,
                new PairedDeviceManagerImpl(context));
        hapticStreamer = new DefaultHapticStreamer(context);
    }

    public static EvribexManager getEvribexManager() {
        return evribexManager;
    }

    public static HapticPlayer getHapticPlayer() {
        return hapticPlayer;
    }

    public static HapticStreamer getHapticStreamer() {
        return hapticStreamer;
    }
}
