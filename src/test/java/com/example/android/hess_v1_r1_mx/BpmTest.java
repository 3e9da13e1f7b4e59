/*
 * Robolectric tests for the blood pressure screen, which fills in systolic, diastolic and pulse
 * trends from text fields and spinners. The tests check the bytes it transmits, how out-of-range
 * input is clamped, and how spinner positions map to wave codes. They also save, load and rename a
 * named trend as tagged text, and replay a saved trend from a second screen. Each test builds its
 * screen through screenWith, after setUp has turned Bluetooth on and stored a device address.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BpmTest {

    /**
     * In the first test this position goes out as code 16 in byte 20, not as 13.
     */
    private static final int PARADOXICAL = 13;  // abptype_array position

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        // The address 12AB turns up as bytes 0x12 and 0xAB at indices 4 and 5 of every packet.
        writeSettings("<bpmaddr>12AB</bpmaddr>");
    }

    private static Spinner spinner(Activity screen, int id) {
        return (Spinner) screen.findViewById(id);
    }

    /** Systolic 130-150 in 60 s, existing start Yes; diastolic 85-95 in 40; pulse 70-90 in 20. */
    private static hess_advbpm_activity screenWith(int abpType) {
        hess_advbpm_activity screen = start(hess_advbpm_activity.class);
        type(screen, R.id.BPSYSstart, "130");
        type(screen, R.id.BPSYSend, "150");
        type(screen, R.id.BPSYSduration, "60");
        // Position 0 is saved as "Yes". The diastolic and pulse existing-start spinners are left
        // alone and save as "No", which is why bytes 10, 14 and 18 come out as 1, 0 and 0.
        spinner(screen, R.id.BPSYSexistingstart).setSelection(0);
        type(screen, R.id.BPDIAstart, "85");
        type(screen, R.id.BPDIAend, "95");
        type(screen, R.id.BPDIAduration, "40");
        type(screen, R.id.BPPULSEstart, "70");
        type(screen, R.id.BPPULSEend, "90");
        type(screen, R.id.BPPULSEduration, "20");
        // Position 0 here is also saved as "Yes" and is sent as 1 in byte 19.
        spinner(screen, R.id.BPMAutomaticMode).setSelection(0);
        spinner(screen, R.id.abptype).setSelection(abpType);
        return screen;
    }

    @Test
    public void transmitSendsTheBpmPacket() {
        byte[] packet = transmit(screenWith(PARADOXICAL), R.id.BPMButton);

        // Only the first 21 of the 23 bytes are compared by value; the rest are covered by the sum
        // check below.
        assertEquals(23, packet.length);
        assertArrayEquals(new int[] {1, 0, 0, 0x14, 0x12, 0xAB, 2, 130, 150, 60, 1, 85, 95, 40, 0,
                70, 90, 20, 0, 1, 16}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advbpm_activity screen = screenWith(PARADOXICAL);
        // The trend is stored under scenario "Shock" and trend "Early", which tags("BPM", ...)
        // reads back as one tagged string.
        saveNewScenario(screen, "Shock", "Early");
        assertEquals("<startbpsys>130</startbpsys><endbpsys>150</endbpsys>"
                + "<bpsysduration>60</bpsysduration><existingbpsysstart>Yes</existingbpsysstart>"
                + "<startbpdia>85</startbpdia><endbpdia>95</endbpdia>"
                + "<bpdiaduration>40</bpdiaduration><existingbpdiastart>No</existingbpdiastart>"
                + "<startbppulse>70</startbppulse><endbppulse>90</endbppulse>"
                + "<bppulseduration>20</bppulseduration><existingbppulsestart>No</existingbppulsestart>"
                + "<bpmautomaticmode>Yes</bpmautomaticmode><abptype>Paradoxical</abptype>",
                tags("BPM", "Shock", "Early"));

        hess_advbpm_activity fresh = start(hess_advbpm_activity.class);
        load(fresh, "Shock", "Early");
        assertEquals("130", text(fresh, R.id.BPSYSstart));
        assertEquals("90", text(fresh, R.id.BPPULSEend));
        assertEquals(0, spinner(fresh, R.id.BPSYSexistingstart).getSelectedItemPosition());
        assertEquals(PARADOXICAL, spinner(fresh, R.id.abptype).getSelectedItemPosition());
        assertEquals(fresh.getString(R.string.Trend_Loaded), toast());

        // A rename moves the stored text to the new key, so the old key reads back as null.
        rename(fresh, "Shock", "Early", "Late");
        assertNull(tags("BPM", "Shock", "Early"));
        assertTrue(tags("BPM", "Shock", "Late").contains("<abptype>Paradoxical</abptype>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advbpm_activity screen = screenWith(PARADOXICAL);
        saveNewScenario(screen, "Shock", "Early");
        byte[] sent = transmit(screen, R.id.BPMButton);

        hess_scenarios_bpm_activity replay =
                start(hess_scenarios_bpm_activity.class, "Shock", "Early");
        // The replay screen is started with only the scenario and trend names, so everything it
        // sends must come from the saved tags.
        assertEquals("Trend: Early", text(replay, R.id.TrendName));
        byte[] replayed = transmit(replay, R.id.BPMButton);
        // Matching the first 21 bytes shows that replay rebuilds the same address, trend values,
        // mode and wave code from storage.
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advbpm_activity screen = screenWith(0);
        type(screen, R.id.BPSYSstart, "300");
        type(screen, R.id.BPSYSend, "-5");
        type(screen, R.id.BPSYSduration, "2");
        type(screen, R.id.BPDIAduration, "999");
        type(screen, R.id.BPPULSEstart, "0");
        type(screen, R.id.BPPULSEend, "fast");
        int[] b = unsigned(transmit(screen, R.id.BPMButton));

        // Systolic 300 is capped to 250, -5 is raised to 0, and duration 2 is raised to 5.
        assertArrayEquals(new int[] {250, 0, 5}, Arrays.copyOfRange(b, 7, 10));
        // A diastolic duration of 999 is capped to 250.
        assertEquals(250, b[13]);
        // Pulse start 0 becomes 1, and the non-numeric "fast" falls back to 60.
        assertArrayEquals(new int[] {1, 60}, Arrays.copyOfRange(b, 15, 17));
        assertEquals("250", text(screen, R.id.BPSYSstart));
        // Clamping also writes the corrected value back into the field.
        assertEquals("60", text(screen, R.id.BPPULSEend));
    }

    @Test
    public void abpWaveTypesSendTheirCodesNotTheirPositions() {
        // Normal 0, Flatline (last in the list) 2, Bigeminal 14: codes 13 and 15 are skipped
        int[][] positionAndCode = {{0, 0}, {14, 2}, {12, 14}};
        hess_advbpm_activity screen = screenWith(0);
        for (int[] pc : positionAndCode) {
            spinner(screen, R.id.abptype).setSelection(pc[0]);
            assertEquals(pc[1], unsigned(transmit(screen, R.id.BPMButton))[20]);
        }
    }
}
