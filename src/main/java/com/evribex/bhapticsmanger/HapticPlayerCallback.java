package com.evribex.bhapticsmanger;

/**
 * Told on each HapticTimer check that the player's position status may have changed.
 */
public interface HapticPlayerCallback {
    void onChange();
}
