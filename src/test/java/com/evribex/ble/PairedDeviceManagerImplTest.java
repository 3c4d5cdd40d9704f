/*
 * Checks, under Robolectric, how PairedDeviceManagerImpl builds its paired list from the Bluetooth
 * adapter's bonded devices and from a paired.json file in the app's files directory. Each test
 * first fixes the bonded set with TactDevice.bond and then builds a fresh manager, reading the
 * list only after construction. positions() reduces that list to sorted positions, so the
 * assertions do not depend on the order the manager returns.
 */
package com.evribex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.stubs.TactDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairedDeviceManagerImplTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test because reading bonded device names needs BLUETOOTH_CONNECT on
        // newer Android levels.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Collections.sort orders the enum values by their declaration order, and the expected lists
     * in the tests are written in that order.
     */
    List<PositionType> positions(PairedDeviceManager manager) {
        List<PositionType> positions = new ArrayList<>();
        for (EvribexDevice device : manager.getPairedDevices()) {
            positions.add(device.getPosition());
        }
        Collections.sort(positions);
        return positions;
    }

    @Test
    public void secondLeftDeviceOfAKindBecomesRightAndOthersAreSkipped() {
        // Three bonded devices share the name Tactosy2_L, and a fourth has a name of no Tact kind.
        // The expectation is three entries: two ForearmL and one ForearmR, with the Headphones
        // device left out.
        TactDevice.bond(new TactDevice("AA:BB:CC:DD:EE:01", "Tactosy2_L", new byte[] {1, 1}, 50, false),
                new TactDevice("AA:BB:CC:DD:EE:02", "Tactosy2_L", new byte[] {1, 1}, 50, false),
                new TactDevice("AA:BB:CC:DD:EE:03", "Tactosy2_L", new byte[] {1, 1}, 50, false),
                new TactDevice("AA:BB:CC:DD:EE:04", "Headphones", new byte[] {1, 1}, 50, false));

        PairedDeviceManager manager = new PairedDeviceManagerImpl(app);

        assertEquals(List.of(PositionType.ForearmL, PositionType.ForearmL, PositionType.ForearmR), positions(manager));
    }

    @Test
    public void savedEntriesRefineOnlyBondedDevicesAndBadFilesAreIgnored() throws Exception {
        TactDevice.bond(new TactDevice("AA:BB:CC:DD:EE:01", "TactosyH_L", new byte[] {1, 1}, 50, false));
        File file = new File(app.getFilesDir(), "paired.json");

        // The saved entry for the bonded address 01 overrides its position to HandR and its enable
        // flag to false. Address 09 is saved but not bonded, so the expected list has a single
        // entry.
        FileUtils.writeFile(file, "[{\"id\":\"AA:BB:CC:DD:EE:01\",\"name\":\"TactosyH_L\",\"position\":\"HandR\",\"rawValue\":-1,\"enable\":false},"
                + "{\"id\":\"AA:BB:CC:DD:EE:09\",\"name\":\"Tactal\",\"position\":\"Head\",\"rawValue\":-1}]");
        PairedDeviceManager manager = new PairedDeviceManagerImpl(app);
        assertEquals(List.of(PositionType.HandR), positions(manager));
        assertFalse(manager.getPairedDevices().get(0).isEnable());

        // An empty file and an unparsable file are each written over the same path, and a new
        // manager is built for each. Both are expected to fall back to the name-derived HandL.
        for (String content : new String[] {"", "not json"}) {
            FileUtils.writeFile(file, content);
            assertEquals(List.of(PositionType.HandL), positions(new PairedDeviceManagerImpl(app)));
        }
    }
}
