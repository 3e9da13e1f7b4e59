/*
 * Drives the first fetal heart rate editor and its replay screen. The tests check the packet with
 * its packed bytes, the clamping of typed values, the save, load and rename round trip, and replay
 * of a saved trend. setUp writes the fetal address 12AB. pick chooses spinner entries by shown
 * text, and screen() fills the fields used by every test.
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
public class Fhr1Test {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<fetaladdr>12AB</fetaladdr>");
    }

    /** Selects the spinner item that shows this text, as a user would. */
    private static void pick(Activity screen, int id, String item) {
        // Picks the first entry whose text matches, and throws with the text if none does.
        Spinner spinner = (Spinner) screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item);
    }

    private static String selected(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItem().toString();
    }

    private static hess_advfhr1_activity screen() {
        hess_advfhr1_activity screen = start(hess_advfhr1_activity.class);
        type(screen, R.id.fhr1start, "150");
        type(screen, R.id.fhr1end, "120");
        type(screen, R.id.fhr1duration, "60");
        type(screen, R.id.fhr1varstart, "10");
        type(screen, R.id.fhr1varend, "20");
        type(screen, R.id.fhr1varduration, "40");
        pick(screen, R.id.fhr1accelwidth, "30");
        pick(screen, R.id.fhr1accelfreq, "20");
        pick(screen, R.id.fhr1vardeceltype, "Periodic");
        return screen;
    }

    @Test
    public void transmitSendsTheFhr1Packet() {
        byte[] packet = transmit(screen(), R.id.FHR1Button);

        // 7-8: FHR 150 with variability 10 << 1 in byte 7; 9-10: FHR 120 with 20 << 1; 14: width
        // 30 (3) << 2; 15: frequency 20 (3) + magnitude 20 (4) << 4; 16: Periodic (1).
        assertArrayEquals(new int[] {1, 0, 0, 0x18, 0x12, 0xAB, 2, 20, 150, 40, 120, 60, 40,
                3, 12, 0x43, 1, 0x80, 0, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advfhr1_activity screen = screen();
        // Start 400 is lowered to 300 and variability 80 to 50. Unreadable end text falls back to
        // 140, duration 2 is raised to 5, and variability duration 300 is lowered to 250.
        type(screen, R.id.fhr1start, "400");
        type(screen, R.id.fhr1varstart, "80");
        type(screen, R.id.fhr1end, "abc");
        type(screen, R.id.fhr1duration, "2");
        type(screen, R.id.fhr1varduration, "300");
        int[] b = unsigned(transmit(screen, R.id.FHR1Button));

        // 300 = 0x12C: bit 0 of byte 7 and 0x2C in byte 8, variability 50 << 1 above it; an
        // unreadable end FHR becomes 140.
        assertArrayEquals(new int[] {1 + 100, 0x2C, 40, 140, 5, 250}, Arrays.copyOfRange(b, 7, 13));
        assertEquals("300", text(screen, R.id.fhr1start));
        assertEquals("50", text(screen, R.id.fhr1varstart));
        assertEquals("140", text(screen, R.id.fhr1end));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advfhr1_activity screen = screen();
        saveNewScenario(screen, "Labour", "Baseline");
        // Only the start, the acceleration tags and the decel type are checked piecewise. The full
        // string is kept so the rename check can compare it whole.
        String saved = tags("FHR1", "Labour", "Baseline");
        assertTrue(saved, saved.startsWith("<startfhr1>150</startfhr1><endfhr1>120</endfhr1>"));
        assertTrue(saved, saved.contains("<fhr1accelwidth>30</fhr1accelwidth>"
                + "<fhr1accelfreq>20</fhr1accelfreq>"));
        assertTrue(saved, saved.contains("<fhr1vardeceltype>Periodic</fhr1vardeceltype>"));

        // The frequency spinner is moved to None before load, so reading 20 afterwards shows that
        // load restored it.
        type(screen, R.id.fhr1start, "100");
        pick(screen, R.id.fhr1accelfreq, "None");
        load(screen, "Labour", "Baseline");
        assertEquals("150", text(screen, R.id.fhr1start));
        assertEquals("20", selected(screen, R.id.fhr1accelfreq));

        rename(screen, "Labour", "Baseline", "Decels");
        assertNull(tags("FHR1", "Labour", "Baseline"));
        // The renamed row must hold exactly the saved tag string.
        assertEquals(saved, tags("FHR1", "Labour", "Decels"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advfhr1_activity screen = screen();
        saveNewScenario(screen, "Labour", "Baseline");
        byte[] sent = transmit(screen, R.id.FHR1Button);

        hess_scenarios_fhr1_activity replay =
                start(hess_scenarios_fhr1_activity.class, "Labour", "Baseline");
        assertEquals("Trend: Baseline", text(replay, R.id.TrendName));
        assertEquals("150", text(replay, R.id.fhr1start));
        assertEquals("Periodic", selected(replay, R.id.fhr1vardeceltype));
        byte[] replayed = transmit(replay, R.id.FHR1Button);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }
}
