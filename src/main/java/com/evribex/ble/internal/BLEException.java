package com.evribex.ble.internal;

/**
 * Thrown by BluetoothLeModule when a request cannot be made.
 */
public class BLEException extends RuntimeException {
    public BLEException(String message) {
        super(message);
    }
}
