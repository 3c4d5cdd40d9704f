/*
 * The four link states of a device; EvribexDevice starts at Disconnected.
 */
package com.evribex.commons.model;

public enum ConnectionStatus {
    Connected,
    Connecting,
    Disconnected,
    Disconnecting
}
