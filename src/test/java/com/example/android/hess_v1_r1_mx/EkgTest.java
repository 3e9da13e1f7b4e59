/*
 * Drives the EKG editor and its replay screen. The tests check the packet, the clamping of typed
 * values, the codes for None and Normal in the primary and alternate rhythms, and the save, load
 * and rename round trip. setUp writes the EKG address 12AB. pick chooses spinner entries by their
 * string-resource text. vtachScreen fills every field, and the save and replay tests build on it.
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
public class EkgTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<ekgaddr>12AB</ekgaddr>");
    }

    /** Selects the spinner item that shows the given string. */
    private static void pick(Activity screen, int spinnerId, int textId) {
        // Matches on resource text rather than position, and fails with the missing text if no
        // entry shows it.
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

    /** Pulse 280 to 150 over 60, VTach every 10 beats, no alternate rhythm. */
    private static hess_advekg_activity vtachScreen() {
        hess_advekg_activity screen = start(hess_advekg_activity.class);
        type(screen, R.id.ekgpulsestart, "280");
        type(screen, R.id.ekgpulseend, "150");
        type(screen, R.id.ekgpulseduration, "60");
        pick(screen, R.id.ekgpulseexistingstart, R.string.YesNoArray_Yes);
        pick(screen, R.id.primaryekgtype, R.string.PrimEKGTypeArray_VTach);
        type(screen, R.id.primarywaveduration, "4");
        pick(screen, R.id.primaryirregular, R.string.EKGIrregularArray_10);
        pick(screen, R.id.alternateekgtype, R.string.AltEKGTypeArray_None);
        type(screen, R.id.alternatewaveduration, "2");
        pick(screen, R.id.alternateirregular, R.string.EKGIrregularArray_NoBeat);
        return screen;
    }

    @Test
    public void transmitSendsTheEkgPacket() {
        byte[] packet = transmit(vtachScreen(), R.id.EKGButton);

        assertEquals(23, packet.length);
        // Bytes 7 and 8 carry start 280 (0x0118) and bytes 9 and 10 end 150, both high byte first.
        // Byte 11 is the duration and byte 12 the existing-start choice Yes. Bytes 13 to 15 hold
        // the primary rhythm VTach (5), wave duration 4 and every-10-beats (0x0A). Bytes 16 to 18
        // hold the alternate None (0xFF), wave duration 2 and skip-one-beat (0xFF).
        assertArrayEquals(new int[] {1, 0, 0, 0x15, 0x12, 0xAB, 2, 0x01, 0x18, 0, 150, 60, 1,
                5, 4, 0x0A, 0xFF, 2, 0xFF, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advekg_activity screen = start(hess_advekg_activity.class);
        type(screen, R.id.ekgpulsestart, "400");
        type(screen, R.id.ekgpulseend, "0");
        type(screen, R.id.ekgpulseduration, "2");
        type(screen, R.id.primarywaveduration, "300");
        type(screen, R.id.alternatewaveduration, "0");
        int[] b = unsigned(transmit(screen, R.id.EKGButton));

        // Start 400 is lowered to 300 (0x01, 0x2C), end 0 is raised to 1, and duration 2 is raised
        // to 5.
        assertArrayEquals(new int[] {0x01, 0x2C, 0, 1, 5}, Arrays.copyOfRange(b, 7, 12));
        // Primary wave duration 300 is lowered to 250 and alternate wave duration 0 is raised to
        // 1.
        assertEquals(250, b[14]);
        assertEquals(1, b[17]);
        assertEquals("300", text(screen, R.id.ekgpulsestart));
        assertEquals("1", text(screen, R.id.ekgpulseend));
        assertEquals("250", text(screen, R.id.primarywaveduration));
    }

    @Test
    public void noneAndNormalHaveTheirOwnCodesInEachRhythm() {
        hess_advekg_activity screen = start(hess_advekg_activity.class);
        pick(screen, R.id.primaryekgtype, R.string.PrimEKGTypeArray_None);
        pick(screen, R.id.primaryirregular, R.string.EKGIrregularArray_3);
        pick(screen, R.id.alternateekgtype, R.string.AltEKGTypeArray_Normal);
        int[] b = unsigned(transmit(screen, R.id.EKGButton));

        // On a fresh screen the existing-start byte is 0.
        assertEquals(0, b[12]);
        // Primary None sends 0x11 and every-3-beats sends 0x21, while alternate Normal sends 0x00.
        // In vtachScreen, alternate None sends 0xFF, so each rhythm keeps its own codes.
        assertEquals(0x11, b[13]);
        assertEquals(0x21, b[15]);
        assertEquals(0x00, b[16]);
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advekg_activity screen = vtachScreen();
        saveNewScenario(screen, "Arrest", "VT run");
        // Choices are saved as their full shown text, for example Ventricular tachycardia and
        // Every 10 beats, not as codes.
        assertEquals("<startekgpulse>280</startekgpulse><endekgpulse>150</endekgpulse>"
                + "<ekgpulseduration>60</ekgpulseduration><existingekgpulsestart>Yes</existingekgpulsestart>"
                + "<primaryekgtype>Ventricular tachycardia</primaryekgtype>"
                + "<primaryekgwaveduration>4</primaryekgwaveduration>"
                + "<primaryekgirregular>Every 10 beats</primaryekgirregular>"
                + "<alternateekgtype>None</alternateekgtype><alternateekgwaveduration>2</alternateekgwaveduration>"
                + "<alternateekgirregular>Skip one beat</alternateekgirregular>",
                tags("EKG", "Arrest", "VT run"));

        // Three inputs of different kinds are changed before load, so the assertions show each one
        // being restored.
        type(screen, R.id.ekgpulsestart, "70");
        pick(screen, R.id.primaryekgtype, R.string.PrimEKGTypeArray_AFib);
        pick(screen, R.id.alternateirregular, R.string.EKGIrregularArray_None);
        load(screen, "Arrest", "VT run");
        assertEquals("280", text(screen, R.id.ekgpulsestart));
        assertEquals(screen.getString(R.string.PrimEKGTypeArray_VTach), selected(screen, R.id.primaryekgtype));
        assertEquals(screen.getString(R.string.EKGIrregularArray_10), selected(screen, R.id.primaryirregular));
        assertEquals(screen.getString(R.string.EKGIrregularArray_NoBeat),
                selected(screen, R.id.alternateirregular));
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        rename(screen, "Arrest", "VT run", "VT storm");
        assertNull(tags("EKG", "Arrest", "VT run"));
        assertTrue(tags("EKG", "Arrest", "VT storm").contains("<startekgpulse>280</startekgpulse>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advekg_activity screen = vtachScreen();
        saveNewScenario(screen, "Arrest", "VT run");
        byte[] sent = transmit(screen, R.id.EKGButton);

        hess_scenarios_ekg_activity replay =
                start(hess_scenarios_ekg_activity.class, "Arrest", "VT run");
        assertEquals("280", text(replay, R.id.ekgpulsestart));
        byte[] replayed = transmit(replay, R.id.EKGButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }
}
