package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;

import java.util.List;

/**
 * Manager interface for evriBex device.
 * Implemented class will check devices and notify via {@link EvribexManagerCallback}.
 */
public interface EvribexManager{

    /**
     * Enum for evriBex devices.
     * It contains information about devices.
     *
     * Head, Vest, ForearmL, ForearmR, HandL, HandR, FootL, FootR, GloveL, GloveR
     */
    enum DeviceType {
        Head,
        Vest,
        ForearmL,
        ForearmR,
        HandL,
        HandR,
        FootL,
        FootR,
        GloveL,
        GloveR;

        /**
         * Maps each value to the PositionType of the same name. Adding a DeviceType without a case
         * here silently maps it to Head through the default branch.
         */
        public static PositionType toPositionType(DeviceType input) {

            switch (input) {
                case Head:
                return PositionType.Head;
                case Vest:
                return PositionType.Vest;
                case ForearmL:
                return PositionType.ForearmL;
                case ForearmR:
                return PositionType.ForearmR;
                case FootL:
                return PositionType.FootL;
                case FootR:
                return PositionType.FootR;
                case HandL:
                return PositionType.HandL;
                case HandR:
                return PositionType.HandR;
                case GloveL:
                return PositionType.GloveL;
                case GloveR:
                return PositionType.GloveR;
                // Only reachable for a constant added later without a case, since every current
                // constant is listed. A null input throws before the switch rather than landing
                // here.
                default:
                return PositionType.Head;
            }
        }
    }

    /**
     * Add callback on device status changed (connect or disconnect, position changed)
     */
    void addEvribexManageCallback(EvribexManagerCallback callback);

    /**
     * Ping to all devices;
     */
    void pingAll();

    /**
     * Ping to device on address;
     */
    void ping(String address);

    /**
     * Change mapped (virtual) position for address.
     */
    void changePosition(String address, PositionType position);

    /**
     * Toggle mapped (virtual) position for address.
     */
    void togglePosition(String address);

    /**
     * Refresh device list information.
     */
    void refreshPairingInfo();

    /**
     * Enable some address or not.
     */
    void enable(String address, boolean value);

    /**
     * Check existing connected device.
     * @param type DeviceType to check.
     * @return true if input devicetype connected.
     */
    boolean isDeviceConnected(EvribexManager.DeviceType type);
    /**
     * Returns true if at least one device of any type is connected.
     */
    boolean isAnyDeviceConnected();

    /**
     * Get evribex device list.
     */
    List<EvribexDevice> getDeviceList();

    /**
     * Set motor for address.
     *
     * Simple sample:
     * <pre>{@code
     *      byte[] values = new byte[16];
     *      Arrays.fill(values, (byte) 100);
     *      evribexManager.setMotor("192.168.2.18", values);
     * }</pre>
     */
    void setMotor(String address, byte[] motorValues);

    /**
     * Releases the manager. Callers should not use it after this.
     */
    void dispose();
}
