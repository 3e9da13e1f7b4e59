/*
 * Tests the scenario browser against a TrendsDB seeded with three trends in two scenarios, and
 * against a documents provider backed by a temporary folder. A scenario is chosen through the
 * screen's chooser dialog. The tests then check the trend list and the replay screen it opens, and
 * renaming both with a name clash and without one. They also cover a round trip of export, delete
 * and import, and the refusal of an import file whose scenario name holds a hyphen. A document
 * pick is answered by giving the screen's pending result request a chosen URI.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScenariosTest {

    /**
     * Each test gets a fresh folder, so exported files do not carry over from one test to the
     * next.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        bluetoothOn();
        // Documents that the screen picks or creates map to files in this folder, which lets the
        // export test look on disk.
        FolderDocumentsProvider.register(storage.getRoot());
        // The screen is opened before the insert, and the insert needs the Trends table to exist
        // already.
        hess_scenarios_activity screen = start(hess_scenarios_activity.class);
        // Night Shift gets a Therm trend and a BPM trend, and Day Shift gets one Therm trend, all
        // flagged Y.
        screen.openOrCreateDatabase("TrendsDB", Context.MODE_PRIVATE, null).execSQL(
                "INSERT INTO Trends VALUES('Therm','Night Shift','Fever',"
                        + "'<starttemp>99.5</starttemp>','Y'),"
                        + "('BPM','Night Shift','Shock','<startsys>80</startsys>','Y'),"
                        + "('Therm','Day Shift','Normal','<starttemp>98.6</starttemp>','Y')");
    }

    /** Opens the browser and chooses a scenario, as a user does. */
    private static hess_scenarios_activity choose(String scenario) {
        hess_scenarios_activity screen = start(hess_scenarios_activity.class);
        press(screen, R.string.DialogScen_Choose);
        // The call is qualified because this class's own choose(String) hides the static import,
        // so an unqualified call would recurse.
        TestSupport.choose(scenario);
        return screen;
    }

    /** Answers the document picker that the screen started with this URI. */
    private static void pick(Activity screen, Uri picked) {
        // Takes the intent the screen started for a result and replies with RESULT_OK and the URI
        // as data. Idling then runs whatever the screen posts in response.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        idle(0);
    }

    @Test
    public void listsTheTrendsWithTheirLabelsAndOpensTheReplayScreen() {
        hess_scenarios_activity screen = choose("Night Shift");
        ListView list = (ListView) screen.findViewById(R.id.trendlistview);
        // Only Night Shift's two trends are listed, Therm first and then BPM. Each label is a type
        // prefix string followed by the trend name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(screen.getString(R.string.Scen_ThermName) + "Fever", list.getAdapter().getItem(0));
        assertEquals(screen.getString(R.string.Scen_BPName) + "Shock", list.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ScenarioButtonLinearLayout).getVisibility());

        // Clicking the BPM entry must open the BPM replay screen, with the scenario and trend
        // names passed as extras.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(hess_scenarios_bpm_activity.class.getName(), started.getComponent().getClassName());
        assertEquals("Night Shift", started.getStringExtra("SCENARIO_NAME"));
        assertEquals("Shock", started.getStringExtra("TREND_NAME"));
    }

    @Test
    public void renameMovesTheTrendsAndRefusesANameInUse() {
        choose("Night Shift").findViewById(R.id.RenameScenarioButton).performClick();
        // Day Shift is already in use, so the rename is refused with a toast and nothing moves.
        answer(AlertDialog.BUTTON_POSITIVE, R.id.scenarioName, "Day Shift");
        assertEquals(app().getString(R.string.DialogScen_Exists), toast());

        choose("Night Shift").findViewById(R.id.RenameScenarioButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE, R.id.scenarioName, "Late Shift");
        assertEquals(app().getString(R.string.Scenario_Renamed), toast());
        // Both trends move to the new name with their Tags unchanged, and none stays under the old
        // one.
        assertEquals("<starttemp>99.5</starttemp>", tags("Therm", "Late Shift", "Fever"));
        assertEquals("<startsys>80</startsys>", tags("BPM", "Late Shift", "Shock"));
        assertNull(tags("Therm", "Night Shift", "Fever"));
    }

    @Test
    public void exportThenImportBringsADeletedScenarioBack() throws Exception {
        hess_scenarios_activity screen = choose("Night Shift");
        screen.findViewById(R.id.ExportScenarioButton).performClick();
        pick(screen, FolderDocumentsProvider.treeUri());
        assertEquals(app().getString(R.string.Scenario_Exported), toast());
        // The export file is named after the scenario with its space removed.
        assertTrue(new File(storage.getRoot(), "NightShift").length() > 0);

        choose("Night Shift").findViewById(R.id.DeleteScenarioButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.Scenario_Deleted), toast());
        assertNull(tags("Therm", "Night Shift", "Fever"));

        screen = start(hess_scenarios_activity.class);
        press(screen, R.string.Button_ImportScenario);
        pick(screen, FolderDocumentsProvider.documentUri("NightShift"));
        assertEquals("Imported Night Shift with 2 trends", toast());
        // The query skips rows flagged D and expects the re-imported Fever trend to be flagged N,
        // not the Y it was seeded with.
        assertArrayEquals(new String[] {"Fever", "N"}, row("SELECT Name, Changed FROM Trends WHERE "
                + "Changed <> 'D' AND Type='Therm' AND Scenario='Night Shift'"));
        assertTrue(tags("BPM", "Night Shift", "Shock").contains("<startsys>80</startsys>"));
    }

    @Test
    public void anImportWhoseScenarioNameIsNotPlainIsRefused() throws Exception {
        // A hand-written export whose scenario name holds a hyphen and which declares one trend.
        Files.write(storage.newFile("bad").toPath(), ("<hessexportscenarioname>Night-Shift"
                + "</hessexportscenarioname><hessexporttrendcount>1</hessexporttrendcount>")
                .getBytes(StandardCharsets.UTF_8));
        hess_scenarios_activity screen = start(hess_scenarios_activity.class);
        press(screen, R.string.Button_ImportScenario);
        pick(screen, FolderDocumentsProvider.documentUri("bad"));

        assertEquals(app().getString(R.string.Scenario_NotImported), toast());
        // Nothing is written under the refused name.
        assertNull(row("SELECT * FROM Trends WHERE Scenario='Night-Shift'"));
    }
}
