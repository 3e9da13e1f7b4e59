/*
 * Exercises the QBL screen the same way: fields are typed, a spinner is set, the QBL button is
 * pressed, and the advertised bytes, saved Tags and restored values are checked. The device
 * address 34CD comes from the settings file written before each test. One test pauses
 * Robolectric's choreographer and moves both the wall clock and the main looper's clock by hand.
 * It checks when advertising stops after two presses close together.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QblTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        // 34CD is expected as bytes 0x34 and 0xCD at positions 4 and 5.
        writeSettings("<qbladdr>34CD</qbladdr>");
    }

    private static Spinner spinner(Activity screen, int id) {
        return (Spinner) screen.findViewById(id);
    }

    /** Weighed 3500 to 1200 over 60 from the existing value; drape 250 to 4000 over 100. */
    private static hess_advqbl_activity screenWithTrend() {
        hess_advqbl_activity screen = start(hess_advqbl_activity.class);
        type(screen, R.id.QBLWEIGHEDstart, "3500");
        type(screen, R.id.QBLWEIGHEDend, "1200");
        type(screen, R.id.QBLWEIGHEDduration, "60");
        // Position 0 of this spinner is saved as Yes and sent as 1 at position 12. The drape's
        // spinner keeps its default, which is saved as No and sent as 0.
        spinner(screen, R.id.QBLWEIGHEDexistingstart).setSelection(0);
        type(screen, R.id.QBLVDRAPEstart, "250");
        type(screen, R.id.QBLVDRAPEend, "4000");
        type(screen, R.id.QBLVDRAPEduration, "100");
        return screen;
    }

    @Test
    public void transmitSendsTheQblPacket() {
        byte[] packet = transmit(screenWithTrend(), R.id.QBLButton);

        assertEquals(23, packet.length);
        // Weighed and drape values take two bytes each, high byte first: 3500 is 0x0DAC, 1200 is
        // 0x04B0, 250 is 0x00FA and 4000 is 0x0FA0. Each duration takes one byte.
        assertArrayEquals(new int[] {1, 0, 0, 0x1D, 0x34, 0xCD, 2, 0x0D, 0xAC, 0x04, 0xB0, 60, 1,
                0x00, 0xFA, 0x0F, 0xA0, 100, 0, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    /** The wall clock and the main looper's clock move on together, as on a device. */
    private static void letTimePass(long millis) throws InterruptedException {
        // Both clocks have to move. Sleeping gets past the screen's wall-clock wait between
        // presses, and idling runs whatever the screen scheduled on the main looper within that
        // span.
        Thread.sleep(millis);
        idle(millis);
    }

    private static int advertising() {
        // Reads the shadow LE advertiser's count of advertising requests, so 0 means nothing is
        // being advertised.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getAdvertisementRequestCount();
    }

    @Test
    public void anEarlierPressDoesNotCutTheNextTransmissionShort() throws Exception {
        // Otherwise the frames of the button's colour animation move the looper's clock on.
        ShadowChoreographer.setPaused(true);
        hess_advqbl_activity screen = screenWithTrend();
        transmit(screen, R.id.QBLButton);
        // By 4.5 s after the first press nothing is advertised. The wall clock is also far enough
        // past that press for a plain click to be taken without transmit's extra sleep.
        letTimePass(4500);
        assertEquals(0, advertising());

        // A plain click keeps the second press at 4.5 s, before the stop that the first press
        // scheduled.
        screen.findViewById(R.id.QBLButton).performClick();
        letTimePass(600);   // the first press's 5 s stop falls due here
        // The first press's stop falls due here, but the second press's advertisement must still
        // be running.
        assertEquals(1, advertising());
        letTimePass(1000);  // 1.5 s after the second press
        // The second press's own advertising must have ended by now.
        assertEquals(0, advertising());
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advqbl_activity screen = screenWithTrend();
        saveNewScenario(screen, "Delivery", "Bleed");
        assertEquals("<startqblweighed>3500</startqblweighed><endqblweighed>1200</endqblweighed>"
                + "<qblweighedduration>60</qblweighedduration>"
                + "<existingqblweighedstart>Yes</existingqblweighedstart>"
                + "<startqblvdrape>250</startqblvdrape><endqblvdrape>4000</endqblvdrape>"
                + "<qblvdrapeduration>100</qblvdrapeduration>"
                + "<existingqblvdrapestart>No</existingqblvdrapestart>",
                tags("QBL", "Delivery", "Bleed"));

        type(screen, R.id.QBLWEIGHEDstart, "10");
        // Changing the field and the spinner first shows that the load restores both.
        spinner(screen, R.id.QBLWEIGHEDexistingstart).setSelection(1);
        load(screen, "Delivery", "Bleed");
        assertEquals("3500", text(screen, R.id.QBLWEIGHEDstart));
        // Position 0 comes back from the saved Yes.
        assertEquals(0, spinner(screen, R.id.QBLWEIGHEDexistingstart).getSelectedItemPosition());
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        rename(screen, "Delivery", "Bleed", "Haemorrhage");
        // After the rename the old name finds no live trend, and the new name keeps the drape
        // values.
        assertNull(tags("QBL", "Delivery", "Bleed"));
        assertTrue(tags("QBL", "Delivery", "Haemorrhage")
                .contains("<startqblvdrape>250</startqblvdrape>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advqbl_activity screen = screenWithTrend();
        saveNewScenario(screen, "Delivery", "Bleed");
        byte[] sent = transmit(screen, R.id.QBLButton);

        hess_scenarios_qbl_activity replay =
                start(hess_scenarios_qbl_activity.class, "Delivery", "Bleed");
        assertEquals("3500", text(replay, R.id.QBLWEIGHEDstart));
        byte[] replayed = transmit(replay, R.id.QBLButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advqbl_activity screen = start(hess_advqbl_activity.class);
        type(screen, R.id.QBLWEIGHEDstart, "5000");
        type(screen, R.id.QBLWEIGHEDend, "-3");
        type(screen, R.id.QBLWEIGHEDduration, "300");
        type(screen, R.id.QBLVDRAPEstart, "");
        type(screen, R.id.QBLVDRAPEduration, "1");
        int[] b = unsigned(transmit(screen, R.id.QBLButton));

        // 5000 is held to 4000 and -3 is raised to 0. Duration 300 is held at 250. The empty drape
        // start and the untouched drape end go out as zeros, and drape duration 1 is raised to 5.
        assertArrayEquals(new int[] {0x0F, 0xA0, 0, 0, 250, 0, 0, 0, 0, 0, 5, 0},
                Arrays.copyOfRange(b, 7, 19));
        // The clamped values are also written back into their fields.
        assertEquals("4000", text(screen, R.id.QBLWEIGHEDstart));
        assertEquals("0", text(screen, R.id.QBLWEIGHEDend));
    }
}
