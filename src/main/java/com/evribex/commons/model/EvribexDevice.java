/*
 * Holds one paired Tact device: its fixed identity, its settings and its live state. The type and
 * the starting position are worked out once, in the constructor, from the name. Later renames are
 * impossible because there is no setter for the name. Fields that other threads write are
 * volatile.
 */
package com.evribex.commons.model;

/**
 * A paired Tact device and its state. Its type comes from its name, and its position starts as
 * the type's default (Head for Others).
 */
public class EvribexDevice {
    private String address;
    private String deviceName;
    private int rawValue;
    private boolean enable;
    private boolean paired;
    private PositionType position;
    private EvribexDeviceType type;
    /**
     * Written by BLE callbacks and read on the player's timer thread.
     */
    private volatile ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    /**
     * Stays at -1 until setBattery is called, so -1 means no reading yet.
     */
    private int battery = -1;
    private boolean audioJackIn;
    private String version;
    private volatile boolean ping;
    /**
     * The setter keeps the caller's array itself, so changing that array later also changes what
     * getLastBytes returns.
     */
    private volatile byte[] lastBytes;

    public EvribexDevice(String address, String deviceName, int rawValue, boolean enable) {
        this.address = address;
        this.deviceName = deviceName;
        this.rawValue = rawValue;
        this.enable = enable;
        // Type is matched on the name's prefix: "Tactosy2_L" gives Tactosy, and "TactosyH" gives
        // TactosyH rather than Tactosy.
        this.type = EvribexDeviceType.fromName(deviceName);
        // Uses the type's first position, e.g. ForearmL for a Tactosy. Others has no positions, so
        // such a device starts at Head.
        this.position = type.getPositions().isEmpty() ? PositionType.Head : type.getPositions().get(0);
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getRawValue() {
        return rawValue;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public PositionType getPosition() {
        return position;
    }

    public void setPosition(PositionType position) {
        this.position = position;
    }

    public EvribexDeviceType getType() {
        return type;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    public void setAudioJackIn(boolean audioJackIn) {
        this.audioJackIn = audioJackIn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isPing() {
        return ping;
    }

    public void setPing(boolean ping) {
        this.ping = ping;
    }

    public byte[] getLastBytes() {
        return lastBytes;
    }

    public void setLastBytes(byte[] lastBytes) {
        this.lastBytes = lastBytes;
    }

    @Override
    public String toString() {
        // Leaves out rawValue, the flags and the version.
        return "EvribexDevice{" + address + ", " + deviceName + ", " + position + ", "
                + connectionStatus + ", battery " + battery + "}";
    }
}
