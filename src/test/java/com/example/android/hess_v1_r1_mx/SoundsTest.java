/*
 * Drives the advanced sounds screen, which takes three segments. Each segment has start, end and
 * duration fields, an existing-start choice and a sound type. Spinners are set by the text of a
 * string resource rather than by position, so the tests follow the labels wherever they sit in the
 * arrays. Tests cover the advertised packet, clamping of typed values, saving, loading and
 * renaming a trend, and replaying it from the scenario screen.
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
public class SoundsTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<soundsaddr>12AB</soundsaddr>");
    }

    /** Selects the spinner item that shows the given string. */
    private static void pick(Activity screen, int spinnerId, int textId) {
        // Compares each item's toString with the resolved string and selects the first match. If
        // no item shows that text, the test fails.
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        String text = screen.getString(textId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    private static String selected(Activity screen, int spinnerId) {
        return ((Spinner) screen.findViewById(spinnerId)).getSelectedItem().toString();
    }

    /**
     * Fills one segment: the three fields first, then the existing-start spinner and the type
     * spinner, both chosen by label.
     */
    private static void segment(Activity screen, int startId, String start, int endId, String end,
            int durationId, String duration, int existingId, int existing, int typeId, int type) {
        type(screen, startId, start);
        type(screen, endId, end);
        type(screen, durationId, duration);
        pick(screen, existingId, existing);
        pick(screen, typeId, type);
    }

    /** Wheeze from the existing rate, then a fast heart, then a bruit from the existing rate. */
    private static hess_advsounds_activity threeSegments() {
        hess_advsounds_activity screen = start(hess_advsounds_activity.class);
        // The first segment starts from the existing value and the second does not, so the packet
        // and the Tags carry both Yes and No choices.
        segment(screen, R.id.soundsrate1start, "60", R.id.soundsrate1end, "120", R.id.soundsrate1duration,
                "30", R.id.soundsrate1existingstart, R.string.YesNoArray_Yes,
                R.id.soundstype1, R.string.SoundsTypeArray_LungsWheezeExpiratory);
        segment(screen, R.id.soundsrate2start, "200", R.id.soundsrate2end, "250", R.id.soundsrate2duration,
                "90", R.id.soundsrate2existingstart, R.string.YesNoArray_No,
                R.id.soundstype2, R.string.SoundsTypeArray_HeartNormalFast);
        segment(screen, R.id.soundsrate3start, "10", R.id.soundsrate3end, "20", R.id.soundsrate3duration,
                "5", R.id.soundsrate3existingstart, R.string.YesNoArray_Yes,
                R.id.soundstype3, R.string.SoundsTypeArray_VascularBruit);
        return screen;
    }

    @Test
    public void transmitSendsTheThreeSegments() {
        byte[] packet = transmit(threeSegments(), R.id.SOUNDSButton);

        assertEquals(23, packet.length);
        // The three segments sit in bytes 7 to 18, four bytes each. Each segment begins with its
        // start, end and duration exactly as typed, for example 60, 120 and 30 for the first.
        assertArrayEquals(new int[] {1, 0, 0, 28, 0x12, 0xAB, 2, 60, 120, 30, 129, 200, 250, 90, 14,
                10, 20, 5, 241, 1 + 4, 0}, Arrays.copyOf(unsigned(packet), 21));
        // As on the other screens, all 23 bytes must add up to 0xFF modulo 256.
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advsounds_activity screen = start(hess_advsounds_activity.class);
        type(screen, R.id.soundsrate1start, "0");
        type(screen, R.id.soundsrate1end, "300");
        type(screen, R.id.soundsrate1duration, "4");
        type(screen, R.id.soundsrate2start, "fast");
        type(screen, R.id.soundsrate3duration, "251");
        int[] b = unsigned(transmit(screen, R.id.SOUNDSButton));

        // Start 0 is raised to 1, end 300 is held at 250, and duration 4 is raised to 5.
        assertArrayEquals(new int[] {1, 250, 5}, Arrays.copyOfRange(b, 7, 10));
        // Text that is not a number, such as "fast", goes out as 60 and is written back into the
        // field.
        assertEquals(60, b[11]);
        // Duration 251 is held at 250, the same ceiling as the end value.
        assertEquals(250, b[17]);
        assertEquals("250", text(screen, R.id.soundsrate1end));
        assertEquals("60", text(screen, R.id.soundsrate2start));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advsounds_activity screen = threeSegments();
        saveNewScenario(screen, "Asthma", "Attack");
        String saved = tags("SOUNDS", "Asthma", "Attack");
        // The Tags follow segment order. For each segment they hold the start, end, duration,
        // existing choice and type label in turn.
        assertTrue(saved.startsWith("<startsoundsrate1>60</startsoundsrate1><endsoundsrate1>120</endsoundsrate1>"
                + "<soundsrate1duration>30</soundsrate1duration><existingsoundsrate1start>Yes</existingsoundsrate1start>"
                + "<soundstype1>Lungs: expiratory wheeze</soundstype1><startsoundsrate2>200</startsoundsrate2>"));
        assertTrue(saved.contains("<existingsoundsrate2start>No</existingsoundsrate2start>"
                + "<soundstype2>Heart: normal, fast</soundstype2>"));
        assertTrue(saved.endsWith("<soundstype3>Vascular: bruit</soundstype3>"));

        // Values are changed before loading to show that the load restores fields and spinners
        // alike, including a spinner left unchanged.
        type(screen, R.id.soundsrate2start, "90");
        pick(screen, R.id.soundstype1, R.string.SoundsTypeArray_None);
        pick(screen, R.id.soundstype2, R.string.SoundsTypeArray_HeartNormal);
        load(screen, "Asthma", "Attack");
        assertEquals("200", text(screen, R.id.soundsrate2start));
        assertEquals(screen.getString(R.string.SoundsTypeArray_LungsWheezeExpiratory),
                selected(screen, R.id.soundstype1));
        assertEquals(screen.getString(R.string.SoundsTypeArray_HeartNormalFast), selected(screen, R.id.soundstype2));
        assertEquals(screen.getString(R.string.YesNoArray_No), selected(screen, R.id.soundsrate2existingstart));
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        rename(screen, "Asthma", "Attack", "Recovery");
        assertNull(tags("SOUNDS", "Asthma", "Attack"));
        // The renamed trend keeps exactly the Tags that were saved under the old name.
        assertEquals(saved, tags("SOUNDS", "Asthma", "Recovery"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advsounds_activity screen = threeSegments();
        saveNewScenario(screen, "Asthma", "Attack");
        byte[] sent = transmit(screen, R.id.SOUNDSButton);

        hess_scenarios_sounds_activity replay =
                start(hess_scenarios_sounds_activity.class, "Asthma", "Attack");
        // The replay screen restores the second segment's start and sends the same first 21 bytes.
        assertEquals("200", text(replay, R.id.soundsrate2start));
        byte[] replayed = transmit(replay, R.id.SOUNDSButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }
}
