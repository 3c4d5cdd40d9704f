/*
 * Checks JSON round trips of SimpleEvribexDevice and StreamHost, and the mapping between integer
 * position codes and their names. Each round trip serializes with toJsonString and parses back
 * with fromJsonString. The expectations show that JSON lacking required keys parses to null rather
 * than to a partly filled object.
 */
package com.evribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleEvribexDeviceTest {

    @Test
    public void jsonRoundTripsAndMissingKeysGiveNull() {
        SimpleEvribexDevice device = new SimpleEvribexDevice("Tactal", "AA:BB", 3, true, true, false, 42, true);
        SimpleEvribexDevice back = SimpleEvribexDevice.fromJsonString(SimpleEvribexDevice.toJsonString(device));
        assertEquals("AA:BB", back.getAddress());
        assertEquals(3, back.getPosition());
        assertEquals(false, back.isEnable());
        assertEquals(42, back.getBattery());
        assertTrue(back.isAudioJackIn());
        assertNull(SimpleEvribexDevice.fromJsonString("{\"address\":\"AA:BB\"}"));
        // A null device name still survives the round trip: the address is kept and the name comes
        // back as null.
        SimpleEvribexDevice unnamed = SimpleEvribexDevice.fromJsonString(SimpleEvribexDevice.toJsonString(
                new SimpleEvribexDevice(null, "AA:BB", 3, true, true)));
        assertEquals("AA:BB", unnamed.getAddress());
        assertNull(unnamed.getDeviceName());

        StreamHost host = new StreamHost("10.200.0.1");
        host.setConnected(true);
        StreamHost hostBack = StreamHost.fromJsonString(StreamHost.toJsonString(host));
        assertEquals("10.200.0.1", hostBack.getIp());
        assertTrue(hostBack.isConnected());
        // A StreamHost given only an ip is expected to parse to null.
        assertNull(StreamHost.fromJsonString("{\"ip\":\"10.200.0.1\"}"));
    }

    @Test
    public void positionNamesAndCodesInvertEachOther() {
        // Codes 0 through 9 each map to a name and back again. Code 10 gives an empty name, and an
        // unknown name gives -1, so those results mark values outside the mapping.
        for (int code = 0; code <= 9; code++) {
            assertEquals(code, SimpleEvribexDevice.stringToPosition(SimpleEvribexDevice.positionToString(code)));
        }
        assertEquals("", SimpleEvribexDevice.positionToString(10));
        assertEquals(-1, SimpleEvribexDevice.stringToPosition("VestFront"));
    }
}
