/*
 * Drives the second fetal heart rate editor and its replay screen. The tests check the packet and
 * how each choice spinner changes the packed bytes, plus the save, load and rename round trip and
 * replay. setUp writes the fetal address 12AB. screen() sets an end rate of 300, so the high bit
 * of the end value lands in byte 9, and every test builds on that.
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
public class Fhr2Test {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<fetaladdr>12AB</fetaladdr>");
    }

    /** Selects the spinner item that shows this text, as a user would. */
    private static void pick(Activity screen, int id, String item) {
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

    private static hess_advfhr2_activity screen() {
        hess_advfhr2_activity screen = start(hess_advfhr2_activity.class);
        type(screen, R.id.fhr2start, "150");
        // 300 is above 255, so its high bit joins variability 20 << 1 in byte 9 (1 + 40) and 0x2C
        // goes in byte 10.
        type(screen, R.id.fhr2end, "300");
        type(screen, R.id.fhr2duration, "60");
        type(screen, R.id.fhr2varstart, "10");
        type(screen, R.id.fhr2varend, "20");
        type(screen, R.id.fhr2varduration, "40");
        pick(screen, R.id.fhr2accelwidth, "30");
        pick(screen, R.id.fhr2accelfreq, "20");
        return screen;
    }

    @Test
    public void transmitSendsTheFhr2Packet() {
        byte[] packet = transmit(screen(), R.id.FHR2Button);

        // 7-8: FHR 150 with variability 10 << 1 in byte 7; 9-10: FHR 300 (0x12C) with 20 << 1;
        // 13: decel magnitude 15 (3); 14: width 30 (3) << 2; 15: frequency 20 (3) + magnitude
        // 20 (4) << 4; 17: variable decel magnitude 40 (8) << 4.
        assertArrayEquals(new int[] {1, 0, 0, 0x19, 0x12, 0xAB, 2, 20, 150, 1 + 40, 0x2C, 60, 40,
                3, 12, 0x43, 0, 0x80, 0, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void transmitMapsChoicesToTheirCodes() {
        hess_advfhr2_activity screen = screen();
        pick(screen, R.id.fhr2existingstart, "Yes");
        pick(screen, R.id.fhr2varexistingstart, "Yes");
        pick(screen, R.id.fhr2sinusoidal, "Yes");
        pick(screen, R.id.fhr2acceltype, "Episodic");
        pick(screen, R.id.fhr2condecelprolong, "125");
        pick(screen, R.id.fhr2condecelrshift, "75");
        pick(screen, R.id.fhr2vardecelfreq, "10");
        int[] b = unsigned(transmit(screen, R.id.FHR2Button));

        // Each expected byte is the value from transmitSendsTheFhr2Packet plus bits from the new
        // choices. Existing start Yes adds 0x80 to byte 7's 20, and variability existing start Yes
        // adds 0x80 to byte 9's 41.
        assertEquals(20 + 0x80, b[7]);
        assertEquals(41 + 0x80, b[9]);
        // Byte 13 keeps its 3 and gains 3 << 4. Byte 14 keeps its 12 and gains 2 and 5 << 5.
        assertEquals(3 + (3 << 4), b[13]);
        assertEquals(2 + 12 + (5 << 5), b[14]);
        // Byte 16 goes from 0 to 1 << 5, and byte 17 keeps its 0x80 and gains 5.
        assertEquals(1 << 5, b[16]);
        assertEquals(0x80 + 5, b[17]);
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advfhr2_activity screen = screen();
        saveNewScenario(screen, "Labour", "Baseline");
        // The start and acceleration tags are checked piecewise. The whole string is kept for the
        // rename comparison.
        String saved = tags("FHR2", "Labour", "Baseline");
        assertTrue(saved, saved.startsWith("<startfhr2>150</startfhr2><endfhr2>300</endfhr2>"));
        assertTrue(saved, saved.contains("<fhr2accelwidth>30</fhr2accelwidth>"
                + "<fhr2accelfreq>20</fhr2accelfreq>"));

        type(screen, R.id.fhr2start, "100");
        // The acceleration width is changed to 15 before load, so reading 30 afterwards shows that
        // load restored the spinner.
        pick(screen, R.id.fhr2accelwidth, "15");
        load(screen, "Labour", "Baseline");
        assertEquals("150", text(screen, R.id.fhr2start));
        assertEquals("30", selected(screen, R.id.fhr2accelwidth));

        rename(screen, "Labour", "Baseline", "Tachycardia");
        assertNull(tags("FHR2", "Labour", "Baseline"));
        // The renamed row must hold the saved tags unchanged.
        assertEquals(saved, tags("FHR2", "Labour", "Tachycardia"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advfhr2_activity screen = screen();
        saveNewScenario(screen, "Labour", "Baseline");
        byte[] sent = transmit(screen, R.id.FHR2Button);

        hess_scenarios_fhr2_activity replay =
                start(hess_scenarios_fhr2_activity.class, "Labour", "Baseline");
        assertEquals("150", text(replay, R.id.fhr2start));
        byte[] replayed = transmit(replay, R.id.FHR2Button);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }
}
