package com.evribex.commons.model;

import java.util.Arrays;
import java.util.List;

/**
 * The kind of Tact device, told by the prefix of its Bluetooth name. Prefixes are checked in
 * declaration order, so the longer ones come before the "Tactosy" they start with.
 */
public enum EvribexDeviceType {
    TactGlove("TactGlove", PositionType.GloveL, PositionType.GloveR),
    Tactal("Tactal", PositionType.Head),
    Tactot("Tactot", PositionType.Vest),
    TactosyH("TactosyH", PositionType.HandL, PositionType.HandR),
    TactosyF("TactosyF", PositionType.FootL, PositionType.FootR),
    Tactosy("Tactosy", PositionType.ForearmL, PositionType.ForearmR),
    Others(null);

    private final String prefix;
    private final List<PositionType> positions;

    EvribexDeviceType(String prefix, PositionType... positions) {
        this.prefix = prefix;
        this.positions = Arrays.asList(positions);
    }

    /**
     * The positions this kind can take, in toggle order. The first is its default.
     */
    public List<PositionType> getPositions() {
        return positions;
    }

    public static EvribexDeviceType fromName(String deviceName) {
        if (deviceName == null) {
            return Others;
        }
        for (EvribexDeviceType type : values()) {
            if (type.prefix != null && deviceName.startsWith(type.prefix)) {
                return type;
            }
        }
        return Others;
    }
}
