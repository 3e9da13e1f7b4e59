/*
 * Drives the Doppler editor and its replay screen. The tests check the packet, the clamping of
 * typed values, the save, load and rename round trip, and the code sent for each wave-type
 * position. setUp writes the Doppler address 12AB. screenWith types the pulse start, end and
 * duration and selects the monophasic wave type, and most tests build on it.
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
public class DoppTest {

    /**
     * Spinner position of the monophasic wave type. It saves as Monophasic and is sent as 2 in
     * byte 13.
     */
    private static final int MONOPHASIC = 2;

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<doppaddr>12AB</doppaddr>");
    }

    private static Spinner spinner(Activity screen, int id) {
        return (Spinner) screen.findViewById(id);
    }

    private static hess_advdopp_activity screenWith(String start, String end, String duration) {
        hess_advdopp_activity screen = start(hess_advdopp_activity.class);
        type(screen, R.id.dopppulsestart, start);
        type(screen, R.id.dopppulseend, end);
        type(screen, R.id.dopppulseduration, duration);
        spinner(screen, R.id.doppwavetype).setSelection(MONOPHASIC);
        return screen;
    }

    @Test
    public void transmitSendsTheDopplerPacket() {
        byte[] packet = transmit(screenWith("72", "300", "60"), R.id.DOPPButton);

        assertEquals(23, packet.length);
        // Pulse values take two bytes, high byte first: start 72 becomes 0, 72 and end 300 becomes
        // 0x01, 0x2C. Byte 11 is the duration 60, byte 12 the existing-start choice, byte 13 the
        // wave type.
        assertArrayEquals(new int[] {1, 0, 0, 0x1B, 0x12, 0xAB, 2, 0, 72, 0x01, 0x2C, 60, 0, 2,
                0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advdopp_activity screen = screenWith("72", "300", "60");
        saveNewScenario(screen, "Ward", "Weak");
        assertEquals("<startdopppulse>72</startdopppulse><enddopppulse>300</enddopppulse>"
                + "<dopppulseduration>60</dopppulseduration>"
                + "<existingdopppulsestart>No</existingdopppulsestart>"
                + "<doppwavetype>Monophasic</doppwavetype>", tags("DOPP", "Ward", "Weak"));

        type(screen, R.id.dopppulsestart, "100");
        spinner(screen, R.id.doppwavetype).setSelection(0);
        load(screen, "Ward", "Weak");
        assertEquals("72", text(screen, R.id.dopppulsestart));
        assertEquals(MONOPHASIC, spinner(screen, R.id.doppwavetype).getSelectedItemPosition());
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        rename(screen, "Ward", "Weak", "Faint");
        assertNull(tags("DOPP", "Ward", "Weak"));
        assertTrue(tags("DOPP", "Ward", "Faint").contains("<doppwavetype>Monophasic</doppwavetype>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advdopp_activity screen = screenWith("72", "300", "60");
        saveNewScenario(screen, "Ward", "Weak");
        byte[] sent = transmit(screen, R.id.DOPPButton);

        hess_scenarios_dopp_activity replay =
                start(hess_scenarios_dopp_activity.class, "Ward", "Weak");
        assertEquals("72", text(replay, R.id.dopppulsestart));
        byte[] replayed = transmit(replay, R.id.DOPPButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advdopp_activity screen = screenWith("0", "999", "");
        int[] b = unsigned(transmit(screen, R.id.DOPPButton));

        // Start 0 is raised to 1 and sent as 0, 1, end 999 is lowered to 300 (0x01, 0x2C), and the
        // empty duration falls back to 30.
        assertArrayEquals(new int[] {0, 1, 0x01, 0x2C, 30}, Arrays.copyOfRange(b, 7, 12));
        assertEquals("300", text(screen, R.id.dopppulseend));
    }

    @Test
    public void eachChoiceSendsItsCode() {
        hess_advdopp_activity screen = screenWith("72", "300", "60");
        // Position 0 of the existing-start spinner sends 1 in byte 12 on every pass of the loop
        // below.
        spinner(screen, R.id.dopppulseexistingstart).setSelection(0);
        for (int position = 0; position < 10; position++) {
            spinner(screen, R.id.doppwavetype).setSelection(position);
            // clickWait is reset before each click so the ten clicks can run back to back, each
            // read through lastPacket instead of transmit.
            screen.clickWait = 0;
            screen.findViewById(R.id.DOPPButton).performClick();
            int[] b = unsigned(lastPacket());
            assertEquals(1, b[12]);
            // For this spinner the code sent equals the position, for all ten positions.
            assertEquals(position, b[13]);
        }
    }
}
