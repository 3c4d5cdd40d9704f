package com.evribex.commons.model;

/**
 * Body positions a haptic frame or a device can take. The names travel as strings, so they must
 * not change.
 */
public enum PositionType {
    Head,
    Vest,
    ForearmL,
    ForearmR,
    HandL,
    HandR,
    FootL,
    FootR,
    GloveL,
    GloveR,
    VestFront,
    VestBack
}
