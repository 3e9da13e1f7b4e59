package com.example.android.hess_v1_r1_mx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * Steps the screen tests share: Bluetooth on with LE, the settings file, starting a screen as
 * Android does, pressing its buttons and answering its dialogs, and reading what was sent or saved.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth on and the LE feature present, as the screens check in onResume. */
    static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Writes hesssettings.txt the way the settings screen does: one writeUTF string. */
    static void writeSettings(String tags) throws IOException {
        DataOutputStream dos = new DataOutputStream(
                app().openFileOutput("hesssettings.txt", Context.MODE_PRIVATE));
        dos.writeUTF(tags);
        dos.close();
    }

    static String readSettings() throws IOException {
        DataInputStream dis = new DataInputStream(app().openFileInput("hesssettings.txt"));
        String data = dis.readUTF();
        dis.close();
        return data;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static <T extends Activity> T start(Class<T> screen, String scenario, String trend) {
        Intent intent = new Intent(app(), screen);
        intent.putExtra("SCENARIO_NAME", scenario);
        intent.putExtra("TREND_NAME", trend);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets the main looper's clock run, past the transmit buttons' one-second debounce. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Presses a transmit button as a user would, a moment after the screen opened: the screens
     * take a press only a second (by the wall clock) after the last one or after they opened.
     */
    static byte[] transmit(Activity screen, int buttonId) {
        try {
            Thread.sleep(1001);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        screen.findViewById(buttonId).performClick();
        return lastPacket();
    }

    /** The manufacturer data (id 0xFFFF) of the last advertisement started. */
    static byte[] lastPacket() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF);
    }

    /** Packet bytes as unsigned values, for readable assertions. */
    static int[] unsigned(byte[] packet) {
        int[] values = new int[packet.length];
        for (int i = 0; i < packet.length; i++) {
            values[i] = packet[i] & 0xFF;
        }
        return values;
    }

    static int sum(byte[] packet) {
        return Arrays.stream(unsigned(packet)).sum() & 0xFF;
    }

    /** Presses the button that shows the given text (buttons bound only by android:onClick). */
    static void press(Activity screen, int textId) {
        Button button = findButton(screen.getWindow().getDecorView(), screen.getString(textId));
        if (button == null) {
            throw new AssertionError("no button " + screen.getString(textId));
        }
        button.performClick();
        idle(0);
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the list item with this text in the latest dialog. */
    static void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog()).clickOnItem(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError(item + " not in " + Arrays.toString(items));
    }

    /** Types into the latest dialog's fields (id, text, id, text ...) and presses a button. */
    static void answer(int whichButton, Object... idsAndTexts) {
        AlertDialog dialog = dialog();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) idsAndTexts[i]))
                    .setText((String) idsAndTexts[i + 1]);
        }
        dialog.getButton(whichButton).performClick();
        idle(0);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs a query on the app's TrendsDB and returns the first row's columns, or null. */
    static String[] row(String sql, String... args) {
        SQLiteDatabase db = app().openOrCreateDatabase("TrendsDB", Context.MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery(sql, args);
        String[] values = null;
        if (cursor.moveToFirst()) {
            values = new String[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cursor.getString(i);
            }
        }
        cursor.close();
        return values;
    }

    /** The Tags of the live trend of this type, scenario and name, or null. */
    static String tags(String type, String scenario, String trend) {
        String[] values = row("SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type=? AND "
                + "Scenario=? AND Name=?", type, scenario, trend);
        return values == null ? null : values[0];
    }

    /** Saves the screen's values as a new trend in a new scenario, through the save dialogs. */
    static void saveNewScenario(Activity screen, String scenario, String trend) {
        press(screen, R.string.Button_SaveTrend);
        choose(screen.getString(R.string.DialogScen_CreateNewDBAdd));
        answer(AlertDialog.BUTTON_POSITIVE, R.id.scenarioName, scenario, R.id.trendName, trend);
    }

    /** Loads a trend through the load dialogs. */
    static void load(Activity screen, String scenario, String trend) {
        press(screen, R.string.Button_LoadTrend);
        choose(scenario);
        choose(trend);
    }

    /** Renames a trend through the rename dialogs. */
    static void rename(Activity screen, String scenario, String trend, String newName) {
        press(screen, R.string.Button_RenameTrend);
        choose(scenario);
        choose(trend);
        answer(AlertDialog.BUTTON_POSITIVE, R.id.trendName, newName);
    }
}
