/*
 * Listener for every read, notification and write result from all devices, identified by address
 * and characteristic UUID.
 */
package com.evribex.ble;

import java.util.UUID;

/**
 * Data callback for advanced usage
 */
public interface DataCallback {
    void onDataError(String address, String error, int status);

    void onRead(String address, UUID characteristicId, byte[] value, int status);

    void onWrite(String address, UUID characteristicId, int status);
}
