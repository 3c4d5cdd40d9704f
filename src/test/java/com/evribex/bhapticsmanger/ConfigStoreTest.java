/*
 * Checks that a boolean written through one ConfigStore is read back by a fresh store on the same
 * file, and that a stored string value does not read as true.
 */
package com.evribex.bhapticsmanger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evribex.ble.utils.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Test
    public void valuesSurviveANewStoreAndOnlyTrueReadsTrue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ConfigStore(app, "config.json").setBoolean("isAutoStart", true);
        assertTrue(new ConfigStore(app, "config.json").getBoolean("isAutoStart", false));

        // The file is overwritten directly so the stored value is the string "yes", not a JSON
        // boolean; the expected false, even with a default of true, shows that the default is not
        // returned either.
        FileUtils.writeFile(new File(app.getFilesDir(), "config.json"), "{\"isAutoStart\":\"yes\"}");
        assertFalse(new ConfigStore(app, "config.json").getBoolean("isAutoStart", true));
    }
}
