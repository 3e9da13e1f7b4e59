/*
 * Drives the contraction editor and its replay screen. The tests check the packet bytes, how typed
 * values are clamped and written back, how trends are saved, loaded and renamed, and how the
 * colour of a duration slider tracks its shown value. setUp writes the fetal address 12AB, which
 * appears as bytes 4 and 5 of the packet. screen fills every field through pick, which selects
 * spinner entries by their shown text, so the assertions do not depend on entry order.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<fetaladdr>12AB</fetaladdr>");
    }

    /** Selects the spinner item that shows this text, as a user would. */
    private static void pick(Activity screen, int id, String item) {
        // Walks the entries in order and selects the first whose text matches. An entry that is
        // missing throws with its text, rather than leaving the default selected.
        Spinner spinner = screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item);
    }

    private static hess_advcon_activity screen() {
        hess_advcon_activity screen = start(hess_advcon_activity.class);
        type(screen, R.id.contocostart, "40");
        type(screen, R.id.contocoend, "80");
        type(screen, R.id.contocoduration, "60");
        type(screen, R.id.condurstart, "50");
        type(screen, R.id.condurend, "90");
        type(screen, R.id.condurduration, "45");
        pick(screen, R.id.contocoexistingstart, "Yes");
        pick(screen, R.id.contocobase, "35");
        pick(screen, R.id.contocovar, "9");
        // The interval and effort entries are looked up from string resources, so their shown text
        // is not fixed in the test.
        pick(screen, R.id.conint, screen.getString(R.string.ConIntArray_4m));
        pick(screen, R.id.contocotype, screen.getString(R.string.ConMatEffortArray_Weak));
        pick(screen, R.id.concouplets, "Yes");
        return screen;
    }

    @Test
    public void transmitSendsTheContractionPacket() {
        // Bytes 7 to 12 carry TOCO start 40, end 80, duration start 50, end 90, TOCO duration 60
        // and duration duration 45. The two durations follow the four start and end values instead
        // of sitting beside them.
        byte[] packet = transmit(screen(), R.id.CONButton);

        // 13: base 35 (7) + variation 9 (3) << 4; 14: peak 12 (4) + interval 4 min (7) << 4;
        // 15: existing TOCO start + Weak (2) << 2 + couplets << 4.
        assertArrayEquals(new int[] {1, 0, 0, 0x17, 0x12, 0xAB, 2, 40, 80, 50, 90, 60, 45,
                0x37, 0x74, 1 + 8 + 16, 0, 0, 0, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void transmitClampsTypedValues() {
        hess_advcon_activity screen = screen();
        type(screen, R.id.contocostart, "150");
        type(screen, R.id.condurstart, "5");
        type(screen, R.id.condurend, "200");
        type(screen, R.id.contocoduration, "999");
        type(screen, R.id.condurduration, "x");
        // TOCO start 150 becomes 100, duration start 5 becomes 15, duration end 200 becomes 120,
        // TOCO duration 999 becomes 250, and the unreadable x becomes 30. TOCO end keeps 80 from
        // screen().
        int[] b = unsigned(transmit(screen, R.id.CONButton));

        assertArrayEquals(new int[] {100, 80, 15, 120, 250, 30}, Arrays.copyOfRange(b, 7, 13));
        assertEquals("15", text(screen, R.id.condurstart));
        assertEquals("120", text(screen, R.id.condurend));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advcon_activity screen = screen();
        saveNewScenario(screen, "Labour", "Early");
        // contocopeakvar 12 and existingcondurstart No are saved although screen() never sets
        // them. The peak value 12 is also the one packed into byte 14.
        assertEquals("<startcontoco>40</startcontoco><endcontoco>80</endcontoco>"
                + "<contocoduration>60</contocoduration><startcondur>50</startcondur>"
                + "<endcondur>90</endcondur><condurduration>45</condurduration>"
                + "<existingcontocostart>Yes</existingcontocostart>"
                + "<existingcondurstart>No</existingcondurstart><contocobase>35</contocobase>"
                + "<contocovar>9</contocovar><contocopeakvar>12</contocopeakvar>"
                + "<conint>4 min</conint><contocotype>Weak</contocotype>"
                + "<concouplets>Yes</concouplets>", tags("Con", "Labour", "Early"));

        // Changing both a field and the interval spinner before load shows that load restores
        // both.
        type(screen, R.id.condurstart, "100");
        pick(screen, R.id.conint, screen.getString(R.string.ConIntArray_30s));
        load(screen, "Labour", "Early");
        assertEquals("50", text(screen, R.id.condurstart));
        assertEquals(screen.getString(R.string.ConIntArray_4m),
                ((Spinner) screen.findViewById(R.id.conint)).getSelectedItem().toString());

        rename(screen, "Labour", "Early", "Late");
        assertNull(tags("Con", "Labour", "Early"));
        // After the rename only the new name holds the trend, still carrying the 4 min interval.
        assertTrue(tags("Con", "Labour", "Late").contains("<conint>4 min</conint>"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advcon_activity screen = screen();
        saveNewScenario(screen, "Labour", "Early");
        byte[] sent = transmit(screen, R.id.CONButton);

        hess_scenarios_con_activity replay =
                start(hess_scenarios_con_activity.class, "Labour", "Early");
        assertEquals("50", text(replay, R.id.condurstart));
        byte[] replayed = transmit(replay, R.id.CONButton);
        // The replay must rebuild the same first 21 bytes from the stored tags alone.
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void durationSliderColourFollowsTheShownValue() {
        hess_advcon_activity screen = start(hess_advcon_activity.class);
        SeekBar slider = (SeekBar) screen.findViewById(R.id.condurstartslider);
        // Progress 55 shows as 70, an offset of 15 that matches the lowest duration start allowed
        // by the clamp test.
        slider.setProgress(55);

        assertEquals("70", text(screen, R.id.condurstart));
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((LayerDrawable) slider
                .getProgressDrawable()).findDrawableByLayerId(R.id.progressshape).getColorFilter();
        // Shown 70 is past 60: full red, blue 255 - (70 - 60) * 4 = 215.
        assertEquals(0xFFFF00D7, filter.getColor());
    }
}
