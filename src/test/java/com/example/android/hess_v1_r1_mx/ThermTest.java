/*
 * Robolectric tests of the thermometer trend screen and its replay screen, driven through
 * TestSupport helpers. Each test types start, end and duration values, then either presses the
 * thermometer button and checks the captured packet bytes, or saves, loads and renames a trend and
 * checks the stored tags, toasts and Trends table. setUp turns Bluetooth on and stores the
 * thermometer address 12AB before any screen starts; the first test finds 0x12, 0xAB at bytes 4
 * and 5.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThermTest {

    @Before
    public void setUp() throws Exception {
        bluetoothOn();
        writeSettings("<thermaddr>12AB</thermaddr>");
    }

    /**
     * Starts a fresh screen and types the three values as raw text, so tests can feed spaces or
     * out-of-range numbers.
     */
    private static hess_advtherm_activity screenWith(String start, String end, String duration) {
        hess_advtherm_activity screen = start(hess_advtherm_activity.class);
        type(screen, R.id.tempstart, start);
        type(screen, R.id.tempend, end);
        type(screen, R.id.tempduration, duration);
        return screen;
    }

    @Test
    public void transmitSendsTheThermometerPacket() {
        hess_advtherm_activity screen = screenWith("99.5", "101.2", "60");
        byte[] packet = transmit(screen, R.id.ThermometerButton);

        assertEquals(23, packet.length);
        int[] b = unsigned(packet);
        // A temperature goes out as whole part then tenths digit: 99.5 gives 99, 5 and 101.2 gives
        // 101, 2 at bytes 7 to 10. Duration 60 lands at byte 12, after byte 11, which is 1 here
        // and 2 with the Celsius setting.
        assertArrayEquals(new int[] {1, 0, 0, 0x12, 0x12, 0xAB, 2, 99, 5, 101, 2, 1, 60, 0},
                Arrays.copyOf(b, 14));
        // Checked over all 23 bytes, so a change to any byte must keep this total.
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void transmitClampsValuesAndSendsCelsius() throws Exception {
        // Replaces the setUp settings, keeping the address and adding the Celsius option.
        writeSettings("<thermaddr>12AB</thermaddr><thermcelcius>Yes</thermcelcius>");
        hess_advtherm_activity screen = screenWith("120", "37.25", "900");
        int[] b = unsigned(transmit(screen, R.id.ThermometerButton));

        // Start 120 comes out as 110.0, end 37.25 keeps only the tenths digit 2, byte 11 becomes
        // 2, and duration 900 is capped at 250.
        assertArrayEquals(new int[] {110, 0, 37, 2, 2, 250}, Arrays.copyOfRange(b, 7, 13));
        // The capped duration is also written back into the field.
        assertEquals("250", text(screen, R.id.tempduration));
    }

    @Test
    public void spacesTypedBeforeTheTemperaturesAreDropped() {
        hess_advtherm_activity screen = screenWith(" 99.5", " 101.2", "60");
        int[] b = unsigned(transmit(screen, R.id.ThermometerButton));

        // Leading spaces leave the bytes unchanged, and the field shows the trimmed text
        // afterwards.
        assertArrayEquals(new int[] {99, 5, 101, 2}, Arrays.copyOfRange(b, 7, 11));
        assertEquals("99.5", text(screen, R.id.tempstart));
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advtherm_activity screen = screenWith("99.5", "101.2", "60");
        saveNewScenario(screen, "Fever", "Rising");
        // The saved trend is stored as tags under the Therm type with its scenario and trend
        // names, and existingtempstart is No here.
        assertEquals("<starttemp>99.5</starttemp><endtemp>101.2</endtemp>"
                + "<tempduration>60</tempduration><existingtempstart>No</existingtempstart>",
                tags("Therm", "Fever", "Rising"));

        // Changing the field first shows that loading really overwrites it.
        type(screen, R.id.tempstart, "97.0");
        load(screen, "Fever", "Rising");
        assertEquals("99.5", text(screen, R.id.tempstart));
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        rename(screen, "Fever", "Rising", "Peak");
        // Renaming leaves no entry under the old name.
        assertNull(tags("Therm", "Fever", "Rising"));
        assertTrue(tags("Therm", "Fever", "Peak").contains("<endtemp>101.2</endtemp>"));
    }

    @Test
    public void aBlankTrendNameIsRefused() {
        hess_advtherm_activity screen = screenWith("99.5", "101.2", "60");
        press(screen, R.string.Button_SaveTrend);
        choose(screen.getString(R.string.DialogScen_CreateNewDBAdd));
        // A trend name of one space counts as blank.
        answer(AlertDialog.BUTTON_POSITIVE, R.id.scenarioName, "Fever", R.id.trendName, " ");

        assertEquals(screen.getString(R.string.DialogScen_NamesBlank), toast());
        // Nothing reaches the Trends table when the names are refused.
        assertNull(row("SELECT * FROM Trends"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advtherm_activity screen = screenWith("99.5", "101.2", "60");
        saveNewScenario(screen, "Fever", "Rising");
        byte[] sent = transmit(screen, R.id.ThermometerButton);

        hess_scenarios_therm_activity replay =
                start(hess_scenarios_therm_activity.class, "Fever", "Rising");
        assertEquals("99.5", text(replay, R.id.tempstart));
        byte[] replayed = transmit(replay, R.id.ThermometerButton);
        // Only the first 21 of the 23 bytes must match between the live and replayed packets.
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }
}
