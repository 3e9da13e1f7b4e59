/*
 * Robolectric tests for the glucometer screen. They check that a start, end and duration, plus the
 * existing-start choice, go out in a fixed packet layout, and that values out of range or not
 * numeric are clamped. A trend must survive saving, loading into a fresh screen and renaming, and
 * the replay screen must send the same bytes. One test empties the settings file and checks that
 * the replay screen shows an error toast and falls back to address 0000.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlucoTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<glucoaddr>12AB</glucoaddr>");
    }

    /**
     * Every test builds on this screen, so position 0 of the spinner is the "Yes" that the saved
     * tags record.
     */
    private static hess_advgluco_activity screenWith(String start, String end, String duration) {
        hess_advgluco_activity screen = start(hess_advgluco_activity.class);
        type(screen, R.id.GLUCOstart, start);
        type(screen, R.id.GLUCOend, end);
        type(screen, R.id.GLUCOduration, duration);
        ((Spinner) screen.findViewById(R.id.GLUCOexistingstart)).setSelection(0);  // Yes
        return screen;
    }

    @Test
    public void transmitSendsTheGlucometerPacket() {
        // Bytes 7 and 8 carry the start 120 as 0 and 120, byte 11 the duration 45, and byte 12 the
        // existing-start flag (1 for Yes). Bytes 13 to 20 are unused and must be zero.
        byte[] packet = transmit(screenWith("120", "450", "45"), R.id.GLUCOButton);

        assertEquals(23, packet.length);
        // glucose as two bytes, high first: 450 = 0x01C2
        assertArrayEquals(new int[] {1, 0, 0, 0x1A, 0x12, 0xAB, 2, 0, 120, 1, 0xC2, 45, 1,
                0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        // The packet's checksum must make the helper's sum come to 0xFF.
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advgluco_activity screen = screenWith("120", "450", "45");
        saveNewScenario(screen, "Diabetic", "Crash");
        assertEquals("<startgluco>120</startgluco><endgluco>450</endgluco>"
                + "<glucoduration>45</glucoduration><existingglucostart>Yes</existingglucostart>",
                tags("GLUCO", "Diabetic", "Crash"));

        // The trend is loaded into a new screen to show that the data comes from storage, not from
        // the fields left on the screen that saved it.
        hess_advgluco_activity fresh = start(hess_advgluco_activity.class);
        load(fresh, "Diabetic", "Crash");
        assertEquals("450", text(fresh, R.id.GLUCOend));
        assertEquals(0, ((Spinner) fresh.findViewById(R.id.GLUCOexistingstart))
                .getSelectedItemPosition());
        assertEquals(fresh.getString(R.string.Trend_Loaded), toast());

        // The rename removes the old key entirely rather than leaving a copy behind.
        rename(fresh, "Diabetic", "Crash", "Recovery");
        assertNull(tags("GLUCO", "Diabetic", "Crash"));
        assertTrue(tags("GLUCO", "Diabetic", "Recovery").contains("<endgluco>450</endgluco>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advgluco_activity screen = screenWith("120", "450", "45");
        saveNewScenario(screen, "Diabetic", "Crash");
        byte[] sent = transmit(screen, R.id.GLUCOButton);

        hess_scenarios_gluco_activity replay =
                start(hess_scenarios_gluco_activity.class, "Diabetic", "Crash");
        assertEquals("450", text(replay, R.id.GLUCOend));
        byte[] replayed = transmit(replay, R.id.GLUCOButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void transmitClampsTypedValues() {
        // The start 900 is capped at 700, the end -3 is raised to 0, and the duration 2 is raised
        // to 5.
        hess_advgluco_activity screen = screenWith("900", "-3", "2");
        int[] b = unsigned(transmit(screen, R.id.GLUCOButton));
        // 700 = 0x02BC
        assertArrayEquals(new int[] {2, 0xBC, 0, 0, 5}, Arrays.copyOfRange(b, 7, 12));
        assertEquals("700", text(screen, R.id.GLUCOstart));

        // A start that is not a number goes out as 80, and the duration 400 is capped at 250.
        type(screen, R.id.GLUCOstart, "high");
        type(screen, R.id.GLUCOduration, "400");
        b = unsigned(transmit(screen, R.id.GLUCOButton));
        assertArrayEquals(new int[] {0, 80}, Arrays.copyOfRange(b, 7, 9));
        assertEquals(250, b[11]);
    }

    @Test
    public void replayReportsAnUnreadableSettingsFile() throws Exception {
        start(hess_advgluco_activity.class);  // creates the Trends table
        app().openFileOutput("hesssettings.txt", Context.MODE_PRIVATE).close();  // empty: readUTF fails
        // The toast log is cleared so that the assert below only sees toasts raised by the replay
        // screen.
        ShadowToast.reset();

        hess_scenarios_gluco_activity replay = start(hess_scenarios_gluco_activity.class, "A", "B");
        assertTrue(ShadowToast.showedToast(replay.getString(R.string.System_FileErr0002)));
        // When the settings cannot be read, the address label falls back to 0000.
        assertEquals(replay.getString(R.string.System_UnitAddressGluco) + "0000",
                text(replay, R.id.glucounitaddress));
    }
}
