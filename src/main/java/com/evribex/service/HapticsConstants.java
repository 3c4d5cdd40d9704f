package com.evribex.service;

public class HapticsConstants {
    /**
     * The action string is derived from the package, for example
     * "com.evribex.player.EvribexHapticService".
     */
    public static final String EVRIBEX_PACKAGE = "com.evribex.player";
    public static final String EVRIBEX_ACTION_FILTER = EVRIBEX_PACKAGE +".EvribexHapticService";
}
