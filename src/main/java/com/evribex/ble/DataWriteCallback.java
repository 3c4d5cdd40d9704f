package com.evribex.ble;

import java.util.UUID;

/**
 * One-shot callback that BluetoothLeModule runs once for the request it was given with.
 */
public interface DataWriteCallback {
    void onWrite(String address, UUID uuid, int status);
}
