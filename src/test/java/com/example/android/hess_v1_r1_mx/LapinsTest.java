/*
 * Robolectric tests for the infusion pump screen, which has four channels: volume, flow, pressure
 * and tank. Each channel has a start, end and duration, and every channel but tank has an
 * existing-start choice. The tests check the byte layout and clamping of the sent packet, and that
 * a trend saved under a group and name can be loaded, renamed and replayed with an identical
 * packet. The address 12AB from settings appears in bytes 4 and 5.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LapinsTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<lapinsaddr>12AB</lapinsaddr>");
    }

    /**
     * This is a small cast helper; position 0 of the existing-start spinners is saved as "Yes" and
     * position 1 as "No".
     */
    private static Spinner spinner(hess_advlapins_activity screen, int id) {
        return (Spinner) screen.findViewById(id);
    }

    /** Volume 12.5 to 40.0 over 60, flow 2.5 to 12.0 over 45, pressure 20 to 35 over 50,
     *  tank 4 to 2 over 90; volume and pressure start from the existing value. */
    private static hess_advlapins_activity infusionScreen() {
        hess_advlapins_activity screen = start(hess_advlapins_activity.class);
        type(screen, R.id.LAPINSVOLUMEstart, "12.5");
        type(screen, R.id.LAPINSVOLUMEend, "40.0");
        type(screen, R.id.LAPINSVOLUMEduration, "60");
        type(screen, R.id.LAPINSFLOWstart, "2.5");
        type(screen, R.id.LAPINSFLOWend, "12.0");
        type(screen, R.id.LAPINSFLOWduration, "45");
        type(screen, R.id.LAPINSPRESSUREstart, "20");
        type(screen, R.id.LAPINSPRESSUREend, "35");
        type(screen, R.id.LAPINSPRESSUREduration, "50");
        type(screen, R.id.LAPINSTANKstart, "4");
        type(screen, R.id.LAPINSTANKend, "2");
        type(screen, R.id.LAPINSTANKduration, "90");
        spinner(screen, R.id.LAPINSVOLUMEexistingstart).setSelection(0);
        spinner(screen, R.id.LAPINSPRESSUREexistingstart).setSelection(0);
        return screen;
    }

    @Test
    public void transmitSendsTheInfusionPacket() {
        // The packet is laid out as follows: byte 11 holds the volume duration 60, and flow goes
        // out in tenths (2.5 as 25, 12.0 as 120) in bytes 12 and 13, followed by its duration 45.
        // Bytes 15 to 17 hold the pressure values 20, 35 and 50 unchanged, and bytes 19 and 20
        // hold the tank end 2 and its duration 90.
        byte[] packet = transmit(infusionScreen(), R.id.LAPINSButton);

        assertEquals(23, packet.length);
        // 7-8: 125 tenths; 9-10: 400 tenths (0x0190); 18: tank 4 + flags volume|pressure (5) << 3.
        assertArrayEquals(new int[] {1, 0, 0, 0x1E, 0x12, 0xAB, 2, 0, 125, 1, 0x90, 60, 25, 120,
                45, 20, 35, 50, 4 + 40, 2, 90}, Arrays.copyOf(unsigned(packet), 21));
        // The helper's sum over all 23 bytes must come to 0xFF.
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void typedValuesAreClampedToTheirRanges() {
        hess_advlapins_activity screen = start(hess_advlapins_activity.class);
        // The expected bytes trace like this: volume 150 is capped at 99.9, which is 999 = 0x3E7,
        // so it goes out as 3 and 0xE7. The volume duration 2 is raised to 5 and flow 30 is capped
        // at 25.0, giving 250 tenths.
        type(screen, R.id.LAPINSVOLUMEstart, "150");
        type(screen, R.id.LAPINSVOLUMEduration, "2");
        type(screen, R.id.LAPINSFLOWstart, "30");
        // Pressure 120 is capped at 99 and tank 9 at 6. With no existing-start choice set, byte 18
        // holds only the tank value. The tank duration 900 is capped at 250.
        type(screen, R.id.LAPINSPRESSUREstart, "120");
        type(screen, R.id.LAPINSTANKstart, "9");
        type(screen, R.id.LAPINSTANKduration, "900");
        int[] b = unsigned(transmit(screen, R.id.LAPINSButton));

        assertArrayEquals(new int[] {3, 0xE7}, Arrays.copyOfRange(b, 7, 9));
        assertEquals(5, b[11]);
        assertEquals(250, b[12]);
        assertEquals(99, b[15]);
        assertEquals(6, b[18]);
        assertEquals(250, b[20]);
        // Like every clamp here, the capped volume is written back into the field with one
        // decimal.
        assertEquals("99.9", text(screen, R.id.LAPINSVOLUMEstart));
        assertEquals("25.0", text(screen, R.id.LAPINSFLOWstart));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advlapins_activity screen = infusionScreen();
        saveNewScenario(screen, "Ward", "Drip");
        // The flow and tank spinners are left at their default, which is saved as "No".
        assertEquals("<startlapinsvolume>12.5</startlapinsvolume>"
                + "<endlapinsvolume>40.0</endlapinsvolume>"
                + "<lapinsvolumeduration>60</lapinsvolumeduration>"
                + "<existinglapinsvolumestart>Yes</existinglapinsvolumestart>"
                + "<startlapinsflow>2.5</startlapinsflow><endlapinsflow>12.0</endlapinsflow>"
                + "<lapinsflowduration>45</lapinsflowduration>"
                + "<existinglapinsflowstart>No</existinglapinsflowstart>"
                + "<startlapinspressure>20</startlapinspressure>"
                + "<endlapinspressure>35</endlapinspressure>"
                + "<lapinspressureduration>50</lapinspressureduration>"
                + "<existinglapinspressurestart>Yes</existinglapinspressurestart>"
                + "<startlapinstank>4</startlapinstank><endlapinstank>2</endlapinstank>"
                + "<lapinstankduration>90</lapinstankduration>"
                + "<existinglapinstankstart>No</existinglapinstankstart>",
                tags("LAPINS", "Ward", "Drip"));

        // Several fields and a spinner are changed before loading, so the asserts below prove that
        // the load restores each kind of field.
        type(screen, R.id.LAPINSVOLUMEstart, "1.0");
        type(screen, R.id.LAPINSTANKstart, "0");
        spinner(screen, R.id.LAPINSVOLUMEexistingstart).setSelection(1);
        load(screen, "Ward", "Drip");
        assertEquals("12.5", text(screen, R.id.LAPINSVOLUMEstart));
        assertEquals("4", text(screen, R.id.LAPINSTANKstart));
        assertEquals(0, spinner(screen, R.id.LAPINSVOLUMEexistingstart).getSelectedItemPosition());
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        // After the rename, only the new name holds the trend.
        rename(screen, "Ward", "Drip", "Bolus");
        assertNull(tags("LAPINS", "Ward", "Drip"));
        assertTrue(tags("LAPINS", "Ward", "Bolus").contains("<endlapinsflow>12.0</endlapinsflow>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advlapins_activity screen = infusionScreen();
        saveNewScenario(screen, "Ward", "Drip");
        byte[] sent = transmit(screen, R.id.LAPINSButton);

        // The replay screen reads the trend named by its extras, and its first 21 bytes must match
        // the packet sent from the edited screen.
        hess_scenarios_lapins_activity replay =
                start(hess_scenarios_lapins_activity.class, "Ward", "Drip");
        assertEquals("12.5", text(replay, R.id.LAPINSVOLUMEstart));
        byte[] replayed = transmit(replay, R.id.LAPINSButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }
}
