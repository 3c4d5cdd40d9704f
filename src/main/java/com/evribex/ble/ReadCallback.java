package com.evribex.ble;

import java.util.UUID;

/**
 * One-shot callback that BluetoothLeModule runs once for the request it was given with.
 */
public interface ReadCallback {
    void onRead(String address, UUID uuid, byte[] value, int status);
}
