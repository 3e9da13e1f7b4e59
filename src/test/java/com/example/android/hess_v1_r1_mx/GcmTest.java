/*
 * Robolectric tests for the gas monitor screen: the fields are filled in and the send button is
 * pressed, then the test checks the outgoing packet byte by byte, that typed values are clamped,
 * and that a trend survives saving, loading and renaming. A replay screen opened on the same saved
 * trend must send the same first 21 bytes. The unit address 12AB, written to settings before each
 * test, comes back as bytes 4 and 5 of every packet.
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
public class GcmTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        // The settings address text 12AB is what shows up as the packet bytes 0x12 and 0xAB.
        writeSettings("<gcmaddr>12AB</gcmaddr>");
    }

    /**
     * Position 0 is the choice a saved trend records as "Yes", as the saveLoadAndRenameATrend tags
     * show for O2 and H2S.
     */
    private static void yes(Activity screen, int spinnerId) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(0);
    }

    /** O2 20.9 to 19.5 over 60, CO 1500 to 200 over 45, H2S 40 to 10 over 20, LEL 50 to 5 over 90;
     *  O2 and H2S start from the existing value. */
    private static hess_advgcm_activity gasScreen() {
        hess_advgcm_activity screen = start(hess_advgcm_activity.class);
        type(screen, R.id.GCMO2start, "20.9");
        type(screen, R.id.GCMO2end, "19.5");
        type(screen, R.id.GCMO2duration, "60");
        type(screen, R.id.GCMCOstart, "1500");
        type(screen, R.id.GCMCOend, "200");
        type(screen, R.id.GCMCOduration, "45");
        type(screen, R.id.GCMH2Sstart, "40");
        type(screen, R.id.GCMH2Send, "10");
        type(screen, R.id.GCMH2Sduration, "20");
        type(screen, R.id.GCMLELstart, "50");
        type(screen, R.id.GCMLELend, "5");
        type(screen, R.id.GCMLELduration, "90");
        yes(screen, R.id.GCMO2existingstart);
        yes(screen, R.id.GCMH2Sexistingstart);
        return screen;
    }

    @Test
    public void transmitSendsTheGasPacket() {
        // Only the first 21 bytes are compared directly; the last two bytes are covered only by
        // the checksum assert below.
        byte[] packet = transmit(gasScreen(), R.id.GCMButton);

        // The readings are packed as follows: 20.9 goes out as 209 tenths in byte 8, 19.5 as 195
        // in byte 10, and the durations 60 and 90 in bytes 11 and 12. CO end 200 takes bytes 15
        // and 16 (0, 200), and bytes 17 to 20 hold the CO duration and the H2S start, end and
        // duration.
        assertEquals(23, packet.length);
        // 7: O2 high bit + LEL 50 << 1; 9: end O2 high bit + LEL 5 << 1;
        // 13: CO 1500 (0x05DC) high byte + flags O2|H2S (5) << 3.
        assertArrayEquals(new int[] {1, 0, 0, 22, 0x12, 0xAB, 2, 100, 209, 10, 195, 60, 90,
                5 + 40, 0xDC, 0, 200, 45, 40, 10, 20}, Arrays.copyOf(unsigned(packet), 21));
        // The helper's sum over the whole packet must come to 0xFF, so any change to a data byte
        // has to be balanced in the checksum.
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void aStartLelOf150GoesOutAs100() {
        hess_advgcm_activity screen = start(hess_advgcm_activity.class);
        // 150 is above the LEL start limit of 100. Only this field is typed, so O2 start is 0 here
        // and contributes no high bit to byte 7.
        type(screen, R.id.GCMLELstart, "150");
        int[] b = unsigned(transmit(screen, R.id.GCMButton));

        assertEquals(100 << 1, b[7]);
        // The clamp is also written back into the field, so the screen shows what was actually
        // sent.
        assertEquals("100", text(screen, R.id.GCMLELstart));
    }

    @Test
    public void typedValuesAreClampedToTheirRanges() {
        hess_advgcm_activity screen = start(hess_advgcm_activity.class);
        type(screen, R.id.GCMO2start, "35");
        type(screen, R.id.GCMO2end, "2.08");
        type(screen, R.id.GCMO2duration, "900");
        type(screen, R.id.GCMCOstart, "2500");
        type(screen, R.id.GCMH2Sstart, "300");
        type(screen, R.id.GCMLELduration, "2");
        // The expected bytes trace like this: O2 35 is cut to 30.0, which is 300 = 0x12C, so its
        // high bit gives byte 7 = 1 and byte 8 = 0x2C. O2 end 2.08 becomes 20 tenths. The duration
        // 900 is capped at 250 and the LEL duration 2 is raised to 5. CO 2500 is capped at 2000 =
        // 0x7D0, giving 7 and 0xD0 with no existing-start flags set.
        int[] b = unsigned(transmit(screen, R.id.GCMButton));

        assertArrayEquals(new int[] {1, 0x2C, 0, 20, 250, 5, 7, 0xD0},
                Arrays.copyOfRange(b, 7, 15));
        // H2S start 300 is capped at 200.
        assertEquals(200, b[18]);
        assertEquals("30.0", text(screen, R.id.GCMO2start));
        // 2.08 shows as 2.0, not 2.1, so the extra decimals are cut off rather than rounded.
        assertEquals("2.0", text(screen, R.id.GCMO2end));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advgcm_activity screen = gasScreen();
        saveNewScenario(screen, "Mine", "Leak");
        // Trends are stored as plain tag text in a fixed order: start, end, duration and
        // existing-start for each gas. CO and LEL keep their default spinner choice, which is
        // saved as "No".
        assertEquals("<startgcmo2>20.9</startgcmo2><endgcmo2>19.5</endgcmo2>"
                + "<gcmo2duration>60</gcmo2duration><existinggcmo2start>Yes</existinggcmo2start>"
                + "<startgcmco>1500</startgcmco><endgcmco>200</endgcmco>"
                + "<gcmcoduration>45</gcmcoduration><existinggcmcostart>No</existinggcmcostart>"
                + "<startgcmh2s>40</startgcmh2s><endgcmh2s>10</endgcmh2s>"
                + "<gcmh2sduration>20</gcmh2sduration><existinggcmh2sstart>Yes</existinggcmh2sstart>"
                + "<startgcmlel>50</startgcmlel><endgcmlel>5</endgcmlel>"
                + "<gcmlelduration>90</gcmlelduration><existinggcmlelstart>No</existinggcmlelstart>",
                tags("GCM", "Mine", "Leak"));

        // Changing the fields and the O2 spinner before loading proves that the load overwrites
        // each of them, not just empty ones.
        type(screen, R.id.GCMO2start, "12.0");
        type(screen, R.id.GCMCOstart, "7");
        ((Spinner) screen.findViewById(R.id.GCMO2existingstart)).setSelection(1);
        load(screen, "Mine", "Leak");
        assertEquals("20.9", text(screen, R.id.GCMO2start));
        assertEquals("1500", text(screen, R.id.GCMCOstart));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.GCMO2existingstart))
                .getSelectedItemPosition());
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        // After a rename, the trend is stored only under the new name, and its contents move with
        // it.
        rename(screen, "Mine", "Leak", "Spill");
        assertNull(tags("GCM", "Mine", "Leak"));
        assertTrue(tags("GCM", "Mine", "Spill").contains("<startgcmco>1500</startgcmco>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advgcm_activity screen = gasScreen();
        saveNewScenario(screen, "Mine", "Leak");
        // The packet is sent from the edited screen so that it can be compared with the replay of
        // what was saved.
        byte[] sent = transmit(screen, R.id.GCMButton);

        // The replay screen gets the group and trend names and fills its own fields from the
        // stored tags.
        hess_scenarios_gcm_activity replay =
                start(hess_scenarios_gcm_activity.class, "Mine", "Leak");
        assertEquals("20.9", text(replay, R.id.GCMO2start));
        byte[] replayed = transmit(replay, R.id.GCMButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }
}
