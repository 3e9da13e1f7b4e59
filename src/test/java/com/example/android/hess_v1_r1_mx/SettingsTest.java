/*
 * Checks that the settings screen shows an address read from hesssettings.txt. On Update it must
 * write the typed addresses and hidden flags back, turn an address that is too short into 0000,
 * and keep the cloudconnectlimit value already in the file.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        bluetoothOn();
    }

    @Test
    public void updateWritesAddressesAndFlagsToTheSettingsFile() throws Exception {
        writeSettings("<cloudconnectlimit>7</cloudconnectlimit><thermaddr>1111</thermaddr>");
        hess_settings_activity screen = start(hess_settings_activity.class);
        assertEquals("1111", text(screen, R.id.thermaddr));

        type(screen, R.id.thermaddr, "12AB");
        type(screen, R.id.bpmaddr, "C0DE");
        // A three-character address is not kept, so both the file and the field end up with 0000.
        type(screen, R.id.ekgaddr, "123");
        ((Spinner) screen.findViewById(R.id.gcmhidden)).setSelection(0);
        press(screen, R.string.Dialog_Update);

        String saved = readSettings();
        assertTrue(saved, saved.contains("<thermaddr>12AB</thermaddr>"));
        assertTrue(saved, saved.contains("<bpmaddr>C0DE</bpmaddr>"));
        assertTrue(saved, saved.contains("<ekgaddr>0000</ekgaddr>"));
        assertTrue(saved, saved.contains("<gcmhidden>Yes</gcmhidden>"));
        assertTrue(saved, saved.contains("<capnohidden>No</capnohidden>"));
        assertTrue(saved, saved.contains("<cloudconnectlimit>7</cloudconnectlimit>"));
        assertEquals("0000", text(screen, R.id.ekgaddr));
        assertEquals(screen.getString(R.string.System_SettingsUpdated), toast());
    }
}
