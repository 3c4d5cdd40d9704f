/*
 * Holds the devices the app treats as paired, keyed by address, with add, update, remove and
 * reload.
 */
package com.evribex.ble;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface PairedDeviceManager {
    void add(EvribexDevice device);

    List<EvribexDevice> getPairedDevices();

    void refresh();

    void remove(String address);

    void update(String address, EvribexDevice device);
}
