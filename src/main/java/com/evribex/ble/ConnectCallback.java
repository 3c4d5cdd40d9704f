/*
 * Listener for connection events, registered through addConnectCallback.
 */
package com.evribex.ble;

/**
 * Device connection callback
 */
public interface ConnectCallback {
    void onConnect(String address);

    void onConnectionError(String address);

    void onDisconnect(String address);
}
