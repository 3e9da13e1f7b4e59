/*
 * Checks the start screen. On first start it shows a disclaimer and creates the Trends table and
 * the settings file, and the build button follows the settings file. With Bluetooth off it asks
 * for Bluetooth and closes. Each menu item and button must open its screen, and the about screen
 * must show the app name and version and close on Up.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheDisclaimerAndCreatesTableAndSettings() throws Exception {
        // Without this step the start screen takes the Bluetooth-off path tested below.
        bluetoothOn();
        hess_start_activity screen = start(hess_start_activity.class);

        assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.BuildScenariosButton).getVisibility());
        assertTrue(readSettings().contains("<buildchangehidden>No</buildchangehidden>"));
        // count(*) always yields one row, so this check passes only when the query runs, which
        // means the Trends table exists.
        assertNotNull(row("SELECT count(*) FROM Trends"));
    }

    @Test
    public void theBuildButtonFollowsTheSetting() throws Exception {
        bluetoothOn();
        // Yes in the file removes the button from the layout (GONE, not INVISIBLE).
        writeSettings("<buildchangehidden>Yes</buildchangehidden>");
        hess_start_activity screen = start(hess_start_activity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.BuildScenariosButton).getVisibility());
    }

    @Test
    public void withBluetoothOffItAsksToEnableAndCloses() {
        // With the adapter left off, the screen asks for Bluetooth to be enabled and finishes
        // itself.
        hess_start_activity screen = start(hess_start_activity.class);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() {
        bluetoothOn();
        hess_start_activity screen = start(hess_start_activity.class);
        Object[][] opens = {
            {R.id.action_about, hess_about_activity.class},
            {R.id.action_scenarios, hess_scenarios_activity.class},
            {R.id.action_settings, hess_settings_activity.class},
        };
        for (Object[] item : opens) {
            // Each click's started intent is taken off the shadow's queue, so the next step reads
            // the intent for its own click.
            shadowOf(screen).clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // The run and build buttons are reached by their labels.
        press(screen, R.string.Button_RunScenarios);
        assertEquals(hess_scenarios_activity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        press(screen, R.string.Button_BuildScenarios);
        assertEquals(hess_main_activity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensAndUpClosesIt() {
        hess_about_activity about = start(hess_about_activity.class);
        // This is the about page's root view: child 1 holds the app name and child 2 the version
        // text.
        ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), ((TextView) page.getChildAt(1)).getText());
        assertEquals("1.0", ((TextView) page.getChildAt(2)).getText());
        // Pressing Up (android.R.id.home) must finish the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
