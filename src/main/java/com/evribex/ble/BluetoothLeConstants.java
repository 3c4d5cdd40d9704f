/*
 * UUID constants for a BLE service and seven related characteristics. They are public static
 * fields that are not final, so any code can reassign them.
 */
package com.evribex.ble;

import java.util.UUID;

public class BluetoothLeConstants {

    /**
     * All eight share one base and differ only in the last two digits of the first group.
     */
    public static UUID SERIVCE_MOTOR_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            CHAR_MOTOR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            CHAR_MOTOR_STABLE_UUID = UUID.fromString("6e40000a-b5a3-f393-e0a9-e50e24dcca9e"),
            CHAR_CONF_UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e"),
            CHAR_BATTERY_UUID = UUID.fromString("6e400008-b5a3-f393-e0a9-e50e24dcca9e"),
            CHAR_SERIAL_KEY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
            CHAR_DEFAULT_NOTI_UUID = UUID.fromString("6e40000b-b5a3-f393-e0a9-e50e24dcca9e"),
            CHAR_VERSION_UUID = UUID.fromString("6e400007-b5a3-f393-e0a9-e50e24dcca9e");
}
