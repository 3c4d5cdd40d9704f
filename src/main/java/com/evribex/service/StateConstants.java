/*
 * Maps the bind state codes 0 to 3 to the text that goes with them; any other code gives
 * "unknown".
 */
package com.evribex.service;

public class StateConstants {

    /**
     * The text sent with each bind code of EvribexServiceClient.
     */
    public static String stateToDesc(int state) {
        switch (state) {
            case 0:
                return "connected";
            case 1:
                return "bind requested";
            case 2:
                return "disconnected";
            case 3:
                return "bind failed";
            default:
                return "unknown";
        }
    }
}
