/*
 * Drives the advanced pulse-oximetry screen under Robolectric with Bluetooth LE switched on and a
 * settings file that holds the device address 12AB. Each test fills the screen's fields and
 * spinners, presses a button, and then checks one of three things: the bytes of the LE
 * advertisement, the Tags saved in TrendsDB, or the values that a load or a replay screen puts
 * back. The shared TestSupport steps do all of this. The transmit step sleeps just over a second
 * before each press, so every transmit costs that much wall time.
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
public class PulseOxTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        // The address 12AB comes back as bytes 0x12 and 0xAB at positions 4 and 5 of the sent
        // packet.
        writeSettings("<pulseoxaddr>12AB</pulseoxaddr>");
    }

    private static void select(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
    }

    private static int selected(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
    }

    /** Pulse 72 to 80 over 60, SpO2 95 to 90 over 45, rate 10, type Missing, LowPerfusion. */
    private static hess_advpulseox_activity screenWithValues() {
        hess_advpulseox_activity screen = start(hess_advpulseox_activity.class);
        type(screen, R.id.pulsestart, "72");
        type(screen, R.id.pulseend, "80");
        type(screen, R.id.pulseduration, "60");
        type(screen, R.id.oxstart, "95");
        type(screen, R.id.oxend, "90");
        type(screen, R.id.oxduration, "45");
        // These are spinner positions, not labels. Rate position 1 is saved as 10 and sent as 1,
        // type position 2 is Missing and is sent as 2, and SpO2 type position 6 is Low perfusion
        // and goes out as 7.
        select(screen, R.id.arrhythmiarate, 1);
        select(screen, R.id.arrhythmiatype, 2);
        select(screen, R.id.spo2type, 6);
        return screen;
    }

    @Test
    public void transmitSendsThePulseOxPacket() {
        hess_advpulseox_activity screen = screenWithValues();
        byte[] packet = transmit(screen, R.id.PulseOxButton);

        // Only the first 21 of the 23 bytes are compared. The whole packet must still add up to
        // 0xFF modulo 256, and the sum step adds the unsigned values.
        assertEquals(23, packet.length);
        // Pulse values take two bytes, high byte first (0, 72 and 0, 80), while the durations and
        // SpO2 values take one byte each.
        assertArrayEquals(new int[] {1, 0, 0, 0x11, 0x12, 0xAB, 2, 0, 72, 0, 80, 60, 0, 1, 2,
                95, 90, 45, 0, 7, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advpulseox_activity screen = screenWithValues();
        saveNewScenario(screen, "Shock", "Desat");
        assertEquals("<startpulse>72</startpulse><endpulse>80</endpulse>"
                + "<pulseduration>60</pulseduration><existingpulsestart>No</existingpulsestart>"
                + "<arrhythmiarate>10</arrhythmiarate><arrhythmiatype>Missing</arrhythmiatype>"
                + "<spo2type>Low perfusion</spo2type><startox>95</startox><endox>90</endox>"
                + "<oxduration>45</oxduration><existingoxstart>No</existingoxstart>",
                tags("PulseOx", "Shock", "Desat"));

        // A field and a spinner are changed before loading, to show that the load overwrites both
        // from the saved Tags.
        type(screen, R.id.pulsestart, "100");
        select(screen, R.id.spo2type, 0);
        load(screen, "Shock", "Desat");
        assertEquals("72", text(screen, R.id.pulsestart));
        assertEquals(6, selected(screen, R.id.spo2type));
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        // The rename moves the row, so the old name no longer finds a live trend while the new
        // name holds the same Tags.
        rename(screen, "Shock", "Desat", "Low");
        assertNull(tags("PulseOx", "Shock", "Desat"));
        assertTrue(tags("PulseOx", "Shock", "Low").contains("<startox>95</startox>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advpulseox_activity screen = screenWithValues();
        saveNewScenario(screen, "Shock", "Desat");
        byte[] sent = transmit(screen, R.id.PulseOxButton);

        hess_scenarios_pulseox_activity replay =
                start(hess_scenarios_pulseox_activity.class, "Shock", "Desat");
        assertEquals("72", text(replay, R.id.pulsestart));
        byte[] replayed = transmit(replay, R.id.PulseOxButton);
        // The replay screen, opened with only the scenario and trend names, must send the same
        // leading 21 bytes as the screen that saved the trend.
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advpulseox_activity screen = screenWithValues();
        type(screen, R.id.pulsestart, "400");
        type(screen, R.id.pulseend, "0");
        type(screen, R.id.pulseduration, "2");
        type(screen, R.id.oxstart, "150");
        type(screen, R.id.oxduration, "900");
        int[] b = unsigned(transmit(screen, R.id.PulseOxButton));

        // Pulse start 400 is held to 300, sent as 1, 44. End 0 is raised to 1, sent as 0, 1.
        // Duration 2 is raised to 5.
        assertArrayEquals(new int[] {1, 44, 0, 1, 5}, Arrays.copyOfRange(b, 7, 12));
        // SpO2 start 150 is held at 100 and SpO2 duration 900 at 250, and the oxduration field
        // itself is rewritten with the clamped 250.
        assertEquals(100, b[15]);
        assertEquals(250, b[17]);
        assertEquals("250", text(screen, R.id.oxduration));
    }

    @Test
    public void choicesAreSentAsTheirCodes() {
        hess_advpulseox_activity screen = screenWithValues();
        select(screen, R.id.arrhythmiarate, 2);
        select(screen, R.id.arrhythmiatype, 0);
        select(screen, R.id.spo2type, 9);
        int[] b = unsigned(transmit(screen, R.id.PulseOxButton));
        // Rate 25 is code 2; a rate with type None goes out as Extra (1); Flatline is code 2.
        assertArrayEquals(new int[] {2, 1}, Arrays.copyOfRange(b, 13, 15));
        // Position 9 of the SpO2 type spinner goes out at byte 19.
        assertEquals(2, b[19]);

        select(screen, R.id.arrhythmiarate, 0);
        select(screen, R.id.arrhythmiatype, 2);
        b = unsigned(transmit(screen, R.id.PulseOxButton));
        // Without a rate the type is sent as 0 and the type spinner goes back to None.
        assertArrayEquals(new int[] {0, 0}, Arrays.copyOfRange(b, 13, 15));
        assertEquals(0, selected(screen, R.id.arrhythmiatype));
    }
}
