package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

/**
 * Callback interface for EvribexManager.
 */
public interface EvribexManagerCallback {

    /**
     * Called when devices are checked.
     * You can check all available devices here.
     *
     */
    void onDeviceUpdate(List<EvribexDevice> list);

    /**
     * Called when some device connected.
     */
    void onConnect(String address);

    /**
     * Called when some device disconnected.
     */
    void onDisconnect(String address);


    /**
     * Called when some changes occurred.
     * Device list, Connection status, Position.
     */
    void onChangeResponse();
}
