/*
 * Robolectric tests for the pacing adjustment screen. It packs P wave, R wave, V noise, A capture
 * and V capture ranges, plus variability and failure-rate choices, a duration and an
 * existing-start flag, into the sent packet, using bit fields that split some values across bytes.
 * The tests check that layout and its checksum, clamping of typed values, that spinner positions
 * go out as codes, and that a saved trend loads, renames and replays with the same bytes.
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
public class PaceAdjTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<paceadjaddr>12AB</paceadjaddr>");
    }

    private static void select(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
    }

    /**
     * Spinner positions here are also the codes that go into the packet, as
     * choicesAreSentAsTheirCodes shows.
     */
    private static int selected(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
    }

    /** P wave 2.5 to 3.5, R wave 10.0 to 24.5, P variability 10%, V failure 50%, existing start Yes. */
    private static hess_advpaceadj_activity screenWithValues() {
        hess_advpaceadj_activity screen = start(hess_advpaceadj_activity.class);
        type(screen, R.id.PACEADJPWAVEstart, "2.5");
        type(screen, R.id.PACEADJPWAVEend, "3.5");
        type(screen, R.id.PACEADJRWAVEstart, "10.0");
        type(screen, R.id.PACEADJRWAVEend, "24.5");
        select(screen, R.id.PACEADJPWAVEVariability, 2);
        select(screen, R.id.PACEADJVFailureRate, 3);
        select(screen, R.id.PACEADJexistingstart, 0);
        return screen;
    }

    @Test
    public void transmitSendsThePacingPacket() {
        // Bytes 9 and 10 carry the R wave 10.0 and 24.5 as 100 and 245 tenths. Byte 11 is the V
        // noise start 35 plus 128 for the odd end, and byte 12 is 35 >> 1, which is 17. Bytes 13
        // to 16 hold 50, 50, 80 and 80, and the final byte 20 is zero.
        byte[] packet = transmit(screenWithValues(), R.id.PACEADJButton);

        assertEquals(23, packet.length);
        // Byte 7: P start 25 plus the end's low bit (35 is odd) in bit 7; byte 8: 35 >> 1 plus
        // variability code 2 in bits 6-7. V noise 3.5/3.5, A capture 5.0, V capture 8.0 and
        // duration 30 are the screen's defaults; V failure code 3 sits in bits 3-5 of byte 17
        // and the existing-start flag in bit 4 of byte 19.
        assertArrayEquals(new int[] {1, 0, 0, 0x1F, 0x12, 0xAB, 2, 25 + 128, 17 + 128, 100, 245,
                35 + 128, 17, 50, 50, 80, 80, 3 << 3, 30, 16, 0},
                Arrays.copyOf(unsigned(packet), 21));
        // The checksum has to make the helper's sum of all 23 bytes come to 0xFF.
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advpaceadj_activity screen = screenWithValues();
        saveNewScenario(screen, "Pacing", "Capture");
        // Fields the test never touched are saved with their default text, and the percentage
        // spinners are saved by their labels, not by their codes.
        assertEquals("<startpaceadjpwave>2.5</startpaceadjpwave><endpaceadjpwave>3.5</endpaceadjpwave>"
                + "<startpaceadjrwave>10.0</startpaceadjrwave><endpaceadjrwave>24.5</endpaceadjrwave>"
                + "<startpaceadjvnoise>3.5</startpaceadjvnoise><endpaceadjvnoise>3.5</endpaceadjvnoise>"
                + "<startpaceadjacapture>5.0</startpaceadjacapture><endpaceadjacapture>5.0</endpaceadjacapture>"
                + "<startpaceadjvcapture>8.0</startpaceadjvcapture><endpaceadjvcapture>8.0</endpaceadjvcapture>"
                + "<paceadjpwavevariability>10%</paceadjpwavevariability>"
                + "<paceadjrwavevariability>0%</paceadjrwavevariability>"
                + "<paceadjvnoisevariability>0%</paceadjvnoisevariability>"
                + "<paceadjacapturevariability>0%</paceadjacapturevariability>"
                + "<paceadjvcapturevariability>0%</paceadjvcapturevariability>"
                + "<paceadjafailurerate>0%</paceadjafailurerate><paceadjvfailurerate>50%</paceadjvfailurerate>"
                + "<paceadjduration>30</paceadjduration><existingpaceadjstart>Yes</existingpaceadjstart>",
                tags("PACEADJ", "Pacing", "Capture"));

        // A field and a spinner are changed before loading, to show that both get restored.
        type(screen, R.id.PACEADJPWAVEstart, "9.9");
        select(screen, R.id.PACEADJVFailureRate, 0);
        load(screen, "Pacing", "Capture");
        assertEquals("2.5", text(screen, R.id.PACEADJPWAVEstart));
        assertEquals(3, selected(screen, R.id.PACEADJVFailureRate));
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        // The rename leaves no record under the old name.
        rename(screen, "Pacing", "Capture", "Loss");
        assertNull(tags("PACEADJ", "Pacing", "Capture"));
        assertTrue(tags("PACEADJ", "Pacing", "Loss").contains("<endpaceadjrwave>24.5</endpaceadjrwave>"));
    }

    @Test
    public void replaySendsTheSavedTrendsPacket() {
        hess_advpaceadj_activity screen = screenWithValues();
        saveNewScenario(screen, "Pacing", "Capture");
        byte[] sent = transmit(screen, R.id.PACEADJButton);

        // The replay screen's first 21 bytes must equal the packet sent from the edited screen.
        hess_scenarios_paceadj_activity replay =
                start(hess_scenarios_paceadj_activity.class, "Pacing", "Capture");
        assertEquals("2.5", text(replay, R.id.PACEADJPWAVEstart));
        byte[] replayed = transmit(replay, R.id.PACEADJButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void typedValuesAreClampedToTheirRanges() {
        hess_advpaceadj_activity screen = start(hess_advpaceadj_activity.class);
        type(screen, R.id.PACEADJPWAVEstart, "12");      // 12.0 is above 10.0
        type(screen, R.id.PACEADJPWAVEend, "0.25");      // cut to 0.2
        type(screen, R.id.PACEADJRWAVEstart, "30");      // above 25.0
        type(screen, R.id.PACEADJACAPTUREstart, "abc");  // not a number
        type(screen, R.id.PACEADJACAPTUREend, ".5");
        type(screen, R.id.PACEADJduration, "900");
        // The expected bytes trace like this: P start 100 is 10.0 with no high bit, because the
        // end 2 is even. Byte 8 is 2 >> 1, which is 1, with variability 0. R start 250 is 25.0,
        // and "abc" goes out as 0. ".5" is read as 0.5, so it gives 5. The duration 900 is capped
        // at 250.
        int[] b = unsigned(transmit(screen, R.id.PACEADJButton));

        assertArrayEquals(new int[] {100, 1, 250}, Arrays.copyOfRange(b, 7, 10));
        assertArrayEquals(new int[] {0, 5}, Arrays.copyOfRange(b, 13, 15));
        assertEquals(250, b[18]);
        assertEquals("10.0", text(screen, R.id.PACEADJPWAVEstart));
        // Clamped and parsed values are written back into their fields with one decimal.
        assertEquals("0.5", text(screen, R.id.PACEADJACAPTUREend));
    }

    @Test
    public void choicesAreSentAsTheirCodes() {
        hess_advpaceadj_activity screen = start(hess_advpaceadj_activity.class);
        select(screen, R.id.PACEADJAFailureRate, 7);          // 100% -> 7
        select(screen, R.id.PACEADJVFailureRate, 2);          // 33% -> 2
        select(screen, R.id.PACEADJRWAVEVariability, 3);      // 20% -> 3
        select(screen, R.id.PACEADJVNOISEVariability, 3);     // 20% -> 3
        select(screen, R.id.PACEADJACAPTUREVariability, 1);   // 5% -> 1
        select(screen, R.id.PACEADJVCAPTUREVariability, 3);   // 20% -> 3, existing start stays No
        int[] b = unsigned(transmit(screen, R.id.PACEADJButton));

        // Byte 12 is the V noise end 35 >> 1, which is 17, with the V noise code 3 in bits 6 and
        // 7.
        assertEquals(17 + (3 << 6), b[12]);
        // Byte 17 packs the A failure code 7 in bits 0 to 2, the V failure code 2 in bits 3 to 5,
        // and a variability code 3 in bits 6 and 7.
        assertEquals(7 + (2 << 3) + (3 << 6), b[17]);
        // With existing start left at No, bit 4 is clear. Byte 19 holds the A capture code 1 in
        // bits 0 and 1 and a variability code 3 in bits 2 and 3.
        assertEquals(1 + (3 << 2), b[19]);
    }
}
