/*
 * Drives the capnography editor and its replay screen under Robolectric through the shared
 * TestSupport helpers. The tests check the packet a button press sends, how typed values are
 * clamped, and how trends are saved, loaded, renamed and replayed. setUp runs before each test,
 * turning Bluetooth on and writing the capno address 12AB, which reappears as bytes 4 and 5 of
 * every expected packet. screenWithValues fills the editor, TAGS is the tag string that saving
 * those values should store, and the replay tests require the first 21 packet bytes of a saved
 * trend to match the editor's.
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
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CapnoTest {

    /**
     * The tag string saved for the values in screenWithValues. existingrespstart reads No because
     * that spinner is never touched, while position 0 of CO2existingstart saves as Yes.
     */
    private static final String TAGS = "<startresp>12</startresp><endresp>30</endresp>"
            + "<respduration>60</respduration><existingrespstart>No</existingrespstart>"
            + "<startCO2>35</startCO2><endCO2>45</endCO2><CO2duration>90</CO2duration>"
            + "<existingCO2start>Yes</existingCO2start><capnogramtype>Bronchospasm</capnogramtype>"
            + "<rrtype>Kussmaul</rrtype>";

    @Before
    public void setUp() throws Exception {
        // Without Bluetooth the screen closes and asks for it (see
        // withoutBluetoothTheScreenAsksForItAndCloses), so every other test needs it on.
        bluetoothOn();
        writeSettings("<capnoaddr>12AB</capnoaddr>");
    }

    /**
     * Selects by position rather than shown text, so the positions below depend on the order of
     * each spinner's entries.
     */
    private static void select(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
    }

    private static int selected(Activity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
    }

    /** Resp 12 to 30 over 60, CO2 35 to 45 over 90 from the existing value, Bronchospasm, Kussmaul. */
    private static hess_advcapno_activity screenWithValues() {
        hess_advcapno_activity screen = start(hess_advcapno_activity.class);
        type(screen, R.id.respstart, "12");
        type(screen, R.id.respend, "30");
        type(screen, R.id.respduration, "60");
        type(screen, R.id.CO2start, "35");
        type(screen, R.id.CO2end, "45");
        type(screen, R.id.CO2duration, "90");
        // Position 0 sends 1 in byte 14. Position 3 of capnogramtype and of rrtype saves as
        // Bronchospasm and Kussmaul.
        select(screen, R.id.CO2existingstart, 0);
        select(screen, R.id.capnogramtype, 3);
        select(screen, R.id.rrtype, 3);
        return screen;
    }

    @Test
    public void transmitSendsTheCapnographyPacket() {
        byte[] packet = transmit(screenWithValues(), R.id.CapnoButton);

        assertEquals(23, packet.length);
        // Bytes 7 to 9 hold resp 12, 30 and 60, byte 10 the untouched resp existing-start choice,
        // bytes 11 to 13 CO2 35, 45 and 90, and byte 14 the CO2 choice. Bytes 15 and 16 are 2 and
        // 4 for spinner position 3, so they carry codes, not positions. Bytes 21 and 22 are
        // checked only through sum.
        assertArrayEquals(new int[] {1, 0, 0, 0x13, 0x12, 0xAB, 2, 12, 30, 60, 0, 35, 45, 90, 1, 2, 4,
                0, 0, 0, 0}, Arrays.copyOf(unsigned(packet), 21));
        assertEquals(0xFF, sum(packet));
    }

    @Test
    public void withoutBluetoothTheScreenAsksForItAndCloses() {
        // Set before start, so the screen sees no Bluetooth from its first launch.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        hess_advcapno_activity screen = start(hess_advcapno_activity.class);

        assertTrue(screen.isFinishing());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void saveLoadAndRenameATrend() {
        hess_advcapno_activity screen = screenWithValues();
        saveNewScenario(screen, "Asthma", "Attack");
        assertEquals(TAGS, tags("Capno", "Asthma", "Attack"));

        // A text field and a spinner are both changed first, so the assertions after load show
        // that load overwrites both kinds of input.
        type(screen, R.id.respstart, "20");
        select(screen, R.id.capnogramtype, 0);
        load(screen, "Asthma", "Attack");
        assertEquals("12", text(screen, R.id.respstart));
        assertEquals(3, selected(screen, R.id.capnogramtype));
        assertEquals(3, selected(screen, R.id.rrtype));
        assertEquals(screen.getString(R.string.Trend_Loaded), toast());

        // Renaming moves the row: the old name reads back null and the new name holds the
        // unchanged TAGS.
        rename(screen, "Asthma", "Attack", "Severe");
        assertNull(tags("Capno", "Asthma", "Attack"));
        assertEquals(TAGS, tags("Capno", "Asthma", "Severe"));
    }

    @Test
    public void replayShowsASavedTrendAndSendsItsPacket() {
        hess_advcapno_activity screen = screenWithValues();
        saveNewScenario(screen, "Asthma", "Attack");
        byte[] sent = transmit(screen, R.id.CapnoButton);

        // The extra arguments name the scenario and trend. The screen shows them behind Scenario:
        // and Trend: prefixes.
        hess_scenarios_capno_activity replay =
                start(hess_scenarios_capno_activity.class, "Asthma", "Attack");
        assertEquals("Scenario: Asthma", text(replay, R.id.ScenarioName));
        assertEquals("Trend: Attack", text(replay, R.id.TrendName));
        assertEquals("45", text(replay, R.id.CO2end));
        byte[] replayed = transmit(replay, R.id.CapnoButton);
        assertArrayEquals(Arrays.copyOf(sent, 21), Arrays.copyOf(replayed, 21));
    }

    @Test
    public void transmitClampsTypedValuesAndWritesThemBack() {
        hess_advcapno_activity screen = start(hess_advcapno_activity.class);
        type(screen, R.id.respstart, "150");
        type(screen, R.id.respend, "0");
        type(screen, R.id.respduration, "3");
        type(screen, R.id.CO2start, "-5");
        type(screen, R.id.CO2end, "abc");
        type(screen, R.id.CO2duration, "900");
        // Every byte from 7 to 13 comes from a clamp or fallback: 150 becomes 99, 0 becomes 1, 3
        // becomes 5, -5 becomes 0, abc becomes 39 and 900 becomes 250. Byte 10 is the untouched
        // existing-start choice.
        int[] b = unsigned(transmit(screen, R.id.CapnoButton));

        // Resp 1..99, CO2 0..99 (unreadable text becomes 39), durations 5..250.
        assertArrayEquals(new int[] {99, 1, 5, 0, 0, 39, 250}, Arrays.copyOfRange(b, 7, 14));
        // Clamped values are written back, so the fields show what was sent.
        assertEquals("99", text(screen, R.id.respstart));
        assertEquals("0", text(screen, R.id.CO2start));
        assertEquals("250", text(screen, R.id.CO2duration));
    }

    @Test
    public void waveTypesAreSentAsTheirCodesNotTheirPositions() {
        hess_advcapno_activity screen = start(hess_advcapno_activity.class);
        select(screen, R.id.capnogramtype, 1);   // None
        select(screen, R.id.rrtype, 8);          // Ataxic
        int[] b = unsigned(transmit(screen, R.id.CapnoButton));

        // If positions were sent, bytes 15 and 16 would read 1 and 8.
        assertEquals(9, b[15]);
        assertEquals(0x1B, b[16]);
    }

    @Test
    public void replayFillsMissingTagsWithDefaultsAndKeepsSlidersInRange() {
        // Writes a row straight into TrendsDB, bypassing the editor, so the replay screen meets a
        // trend with only three tags, one of them out of range.
        SQLiteDatabase db = app().openOrCreateDatabase("TrendsDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,"
                + "Tags TEXT,Changed VARCHAR);");
        db.execSQL("INSERT INTO Trends VALUES('Capno','Asthma','Old',?,'Y')",
                new Object[] {"<startresp>5</startresp><endresp>150</endresp><rrtype>Apnea</rrtype>"});
        db.close();

        hess_scenarios_capno_activity replay =
                start(hess_scenarios_capno_activity.class, "Asthma", "Old");
        assertEquals("5", text(replay, R.id.respstart));
        // endresp 150 is shown as the clamp value 99, while startresp 5 lies in range and stays as
        // stored. Missing CO2 tags fall back to 0, 99 and 30.
        assertEquals("99", text(replay, R.id.respend));
        assertEquals("0", text(replay, R.id.CO2start));
        assertEquals("99", text(replay, R.id.CO2end));
        assertEquals("30", text(replay, R.id.CO2duration));
        // Missing choice tags select position 0. The stored rrtype Apnea selects position 5.
        assertEquals(0, selected(replay, R.id.respexistingstart));
        assertEquals(0, selected(replay, R.id.capnogramtype));
        assertEquals(5, selected(replay, R.id.rrtype));
        assertTrue(text(replay, R.id.TrendName).endsWith("Old"));
    }
}
