package com.evribex.ble;

/**
 * One-shot callback that BluetoothLeModule runs once for the request it was given with.
 */
public interface DiscoverCallback {
    void onDiscovered();
}
