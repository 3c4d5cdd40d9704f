package com.evribex.commons.utils;

import com.evribex.commons.model.PositionType;

public class SettingUtils {

    /**
     * The motor-config frame written to a device when it takes a position: {1} for a right-side
     * position, {0} for any other.
     */
    public static byte[] getConfig(PositionType position) {
        switch (position) {
            case ForearmR:
            case HandR:
            case FootR:
            case GloveR:
                return new byte[] {1};
            default:
                return new byte[] {0};
        }
    }
}
