/*
 * Builds a Bluetooth LE advertisement from the Doppler pulse settings on screen and lets the user
 * keep those settings as named trends. A transmit click packs the start, end and duration values
 * and the two spinner choices into a 23-byte manufacturer payload, then advertises it for about
 * 1.5 seconds, with a five-second backstop timer. The text views are the working copy of the
 * numbers: the sliders write into them, and packet building and saving clamp them and push them
 * back into the sliders. Trends are rows of the SQLite table Trends, grouped by scenario, holding
 * the settings as a tagged string; deletes and renames set Changed to 'D' rather than removing
 * rows. The device address comes from a tag in a settings file read once in onCreate.
 */
package com.example.android.hess_v1_r1_mx;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The activity is its own listener for both pulse sliders, so onProgressChanged tells them apart
 * by comparing the SeekBar it receives.
 */
public class hess_advdopp_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "hess_advdopp_act";
    private Toolbar toolbar;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * The standard 16-bit UUID 0x1800, expanded onto the Bluetooth base UUID, is added to the
     * service list of every advertisement this screen sends.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Slider progress runs from 0 to 299 and stands for values 1 to 300. The matching text view
     * holds the value itself, and the packet and saved trends are built from that text.
     */
    private SeekBar mStartDOPPPulseSlider, mEndDOPPPulseSlider;
    private TextView mStartDOPPPulseValue, mEndDOPPPulseValue, mDOPPPulseDurationValue;
    private Spinner mExistingDOPPPulseStart, mDOPPWaveType;
    /**
     * Only written into the duration text view at startup. The literal 30 used as a fallback in
     * buildPacket and savetrend is a separate copy.
     */
    private static final int DOPPPULSE_DEFAULT_DURATION_VALUE = 30;

    /**
     * This is slider progress, not a value: 59 plus MIN_DOPPPULSE_SLIDER_VALUE shows as 60 in the
     * text views.
     */
    private static final int DOPPPULSE_DEFAULT_VALUE = 59;
    /**
     * This offset is added when progress becomes text and subtracted when text becomes progress. A
     * value of 300 therefore sits at progress 299, the slider maximum.
     */
    private static final int MIN_DOPPPULSE_SLIDER_VALUE = 1;

    /**
     * Advertising length in milliseconds. It is both the delay of the stop runnable and the margin
     * it checks against advertiseStarted.
     */
    private static final int advertiseTimeout = 1500;
    /**
     * Time of the latest startAdvertising call. Every delayed stop runnable compares against this
     * shared value, so a newer start keeps older runnables from stopping it.
     */
    private long advertiseStarted = System.currentTimeMillis();

    /**
     * Debounce state for the transmit button: a click counts only if more than transmitClickDelay
     * ms have passed since clickWait, the time of the last accepted click.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();

    /**
     * Packet bytes 3 and 6. Both are fixed in onCreate.
     */
    char deviceType = 0, transactionType = 0;
    /**
     * Packet bytes 4 and 5, parsed from the first and second hex pairs of the stored address.
     */
    char deviceAddressMSB = 0, deviceAddressLSB = 0;

    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * One query string shared by every method and dialog. Each use assigns it right before running
     * it, so no earlier contents are ever relied on.
     */
    private String dbQuery;

    /**
     * Dialog selections are kept in fields because the nested dialog callbacks run later and read
     * them after the method that opened the first dialog has returned.
     */
    private String loadScenarioChosen = null, loadTrendChosen = null, changeScenarioChosen = null, changeTrendChosen = null, renameScenarioChosen = null, renameTrendChosen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advdopp_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartDOPPPulseValue = (TextView) findViewById(R.id.dopppulsestart);
        mEndDOPPPulseValue = (TextView) findViewById(R.id.dopppulseend);
        mDOPPPulseDurationValue = (TextView) findViewById(R.id.dopppulseduration);
        mDOPPPulseDurationValue.setText(String.valueOf(DOPPPULSE_DEFAULT_DURATION_VALUE));

        mStartDOPPPulseSlider = (SeekBar) findViewById(R.id.dopppulsestartslider);
        mEndDOPPPulseSlider = (SeekBar) findViewById(R.id.dopppulseendslider);
        // Setting the maximum before the progress keeps setProgress(59) from being clamped.
        // Attaching the listener first means the programmatic change fires onProgressChanged,
        // which fills the value text and tints the bar before the user touches anything.
        mStartDOPPPulseSlider.setMax(300 - MIN_DOPPPULSE_SLIDER_VALUE);
        mStartDOPPPulseSlider.setOnSeekBarChangeListener(this);
        mStartDOPPPulseSlider.setProgress(DOPPPULSE_DEFAULT_VALUE);
        mEndDOPPPulseSlider.setMax(300 - MIN_DOPPPULSE_SLIDER_VALUE);
        mEndDOPPPulseSlider.setOnSeekBarChangeListener(this);
        mEndDOPPPulseSlider.setProgress(DOPPPULSE_DEFAULT_VALUE);

        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingDOPPPulseStart = (Spinner)findViewById(R.id.dopppulseexistingstart);
        mExistingDOPPPulseStart.setAdapter(yesnoAdapter);
        // Starts at index 1. That is the index loadtrend also selects for any stored value other
        // than yes.
        mExistingDOPPPulseStart.setSelection(1);

        ArrayAdapter<CharSequence> DOPPWaveTypeAdapter = ArrayAdapter.createFromResource(this, R.array.dopplerwavetype_array, R.layout.hess_spinner_item);
        DOPPWaveTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mDOPPWaveType = (Spinner)findViewById(R.id.doppwavetype);
        // The order of this array must match the indices 0 to 9 that loadtrend selects and the
        // codes 0 to 9 that buildPacket sends, since both map the same labels in the same order.
        mDOPPWaveType.setAdapter(DOPPWaveTypeAdapter);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The advertiser stays null when there is no adapter. startAdvertising and stopAdvertising
        // test for null instead of failing.
        if (mBluetoothAdapter != null) { mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser(); }

        // The database is opened once here and closed in onDestroy. Each row stores a type,
        // scenario, trend name, a tagged settings string and a Changed flag, where 'Y' marks a
        // live saved row and 'D' a deleted one.
        db = this.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends"
                + "(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        final String filename = "hesssettings.txt";
        // The single-space default contains no tags, so if the file is missing or unreadable the
        // address lookup returns null and falls back to "0000".
        String settingsdata = " ";
        try {
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                // readUTF reads one string whose length is given by a two-byte prefix, so the
                // whole settings file is expected to be a single writeUTF record.
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (java.io.FileNotFoundException e) {
            // A missing file only shows a toast. Setup continues with the default settings text.
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (java.io.IOException e) {
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        String doppaddr = getXMLTagContents(settingsdata,"<doppaddr>","</doppaddr>");
        if (doppaddr == null) { doppaddr = "0000"; }
        // The tag contents must start with four hex digits. For example "1A2B" gives MSB 0x1A (26)
        // and LSB 0x2B (43).
        deviceAddressMSB = (char)Integer.parseInt(doppaddr.substring(0,2),16);
        deviceAddressLSB = (char)Integer.parseInt(doppaddr.substring(2,4),16);
        deviceType = 27;
        transactionType = 2;
        TextView displayDOPPAddr = (TextView) findViewById(R.id.doppunitaddress);
        // The address is shown exactly as read, as four hex characters after the label.
        displayDOPPAddr.setText(getResources().getString(R.string.System_UnitAddressDopp) + doppaddr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables transmitting on return if the one-second debounce window has already passed.
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) { transmitClickable = true; }
        // With no adapter or with Bluetooth off, this asks the system to turn Bluetooth on and
        // closes this screen. The user must reopen it once Bluetooth is on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        }
        else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here ends any running advertisement when the screen leaves the foreground,
        // before its timer would.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // db is opened unconditionally in onCreate, so closing it here frees the database handle
        // when the activity goes away.
        if (db != null) {
            db.close();
        }
    }

    private void startAdvertising() {
        // Without an advertiser nothing is sent and no stop timer is posted.
        if (mBluetoothLeAdvertiser == null) { return; }

        // Timeout 0 puts no system time limit on the advertisement, so it runs until
        // stopAdvertising is called by one of the handler runnables or by onPause.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // buildPacket is called for every start, so each transmission carries the values on screen
        // at click time. It also clamps those values and writes them back to the text views and
        // sliders.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(65535, buildPacket())
                .build();

        // The availability check runs at each start because Bluetooth can be switched off after
        // the onResume check. Even on failure the timestamp and stop timer below are still set.
        if (isBluetoothAvailable() == true) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // The runnable checks strictly later than start plus 1500 ms. Example: a start at t=0 and
        // another at t=1000 leave the first runnable, firing at t=1500, seeing 1500 > 2500 as
        // false and doing nothing. Only the second one, or the five-second backstop, then stops
        // the advertisement.
        advertiseStarted = System.currentTimeMillis();
        // Created on the UI thread, so the handler runs its runnable on the main looper alongside
        // the click handlers that change advertiseStarted.
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout)) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            // Stopping is tied to mAdvertiseCallback, the same instance passed to
            // startAdvertising, so that object identifies the advertisement being stopped.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stopping first clears any advertisement still running under the same callback, so the new
     * start carries a freshly built packet instead of failing as already started.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    private boolean isBluetoothAvailable() {
        // This uses the system default adapter rather than mBluetoothAdapter and checks its
        // current state on every call.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be present on the device, enabled and switched on.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() ||
                bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        return true;
    }

    public void onDOPPClick(View v) {
        // The flag is forced false and is set true again only if more than one second has passed
        // since the last accepted click. Example: accepted at t=0, a click at t=800 is ignored and
        // one at t=1200 is accepted. Ignored clicks do not move clickWait, so they never extend
        // the wait.
        transmitClickable = false;
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) { transmitClickable = true; }
        if (transmitClickable == true) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.DOPPButton);
            // The text stays red while a two-second animation with no property changes acts as a
            // timer; its end action sets the text back to black.
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            transmitButton.setTextColor(Color.BLACK);
                        }
                    }).start();
            restartAdvertising();
        }
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        Handler forceAdvertiseEnd= new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable() {
          public void run() {
              if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                  stopAdvertising();
              }
          }
        }, 5000);
    }

    /**
     * Saving runs through nested dialogs. First a scenario list, whose fixed first two entries are
     * "create new scenario" and the general scenario. A new scenario asks for scenario and trend
     * names. An existing one lists its DOPP trends under a "create new trend" entry, and picking a
     * listed trend offers update, delete or cancel.
     */
    public void onSaveTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Unlike the load and rename lists, this query has no Type filter, so scenarios that hold
        // only other trend types are offered too. The general scenario is left out here because a
        // fixed entry above already stands for it.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop adds nothing
        // and only the fixed entries appear.
        sqlCursor.moveToFirst();
        while (sqlCursor.isAfterLast() == false) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        // The array keeps list order, so the index the dialog passes back maps straight onto the
        // entry it showed.
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // --- List of Scenario Names
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(hess_advdopp_activity.this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                changeScenarioChosen = scenarioNames[itemchosen].toString();
                // The choice is matched by its displayed text. A stored scenario named the same as
                // the localized "create new" entry would therefore open the creation dialog.
                if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {
                    // --- Create New Scenario and Trend
                    // --- Get Input for Text Edit Field
                    LayoutInflater inflater = LayoutInflater.from(hess_advdopp_activity.this);
                    final View scenarioEntryView = inflater.inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);

                    // --- Create Scenario and Trend
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advdopp_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            int okToCreate = 1;
                            String notOKReason = "";
                            // --- Check for Blank Names
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) { okToCreate = 0; notOKReason = getResources().getString(R.string.DialogScen_NamesBlank); }
                            if ((createScenarioName.equals(" ")) || (createTrendName.equals(" "))) { okToCreate = 0; notOKReason =  getResources().getString(R.string.DialogScen_NamesBlank); }
                            // Both the stored marker "-- General --" and the displayed general
                            // label are refused as new scenario names, since either would be saved
                            // as the general scenario.
                            if ((createScenarioName.equals("-- General --")) || (createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))) { okToCreate = 0; notOKReason = getResources().getString(R.string.DialogScen_Exists); }
                            // --- Check to See if Scenario Already Exists
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { createScenarioName });
                            if (sqlCursor.getCount() > 0) { okToCreate = 0; notOKReason =  getResources().getString(R.string.DialogScen_Exists); }
                            sqlCursor.close();
                            // --- Save Trend
                            if (okToCreate > 0) {
                                // The displayed scenario name is passed on; savetrend does its own
                                // mapping of the general label.
                                savetrend(createScenarioName, createTrendName,"Insert");
                            } else {
                                Toast.makeText(hess_advdopp_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    });
                    createScenario.show();
                } else {
                    List<String> trendItems = new ArrayList<String>();
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    // The general label is shown in the dialog but stored as "-- General --", so
                    // it is mapped before querying. The title below keeps the displayed form.
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
                    sqlCursor.moveToFirst();
                    while (sqlCursor.isAfterLast() == false) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();
                    // Index 0 is always the "create new trend" entry, so this list is never empty
                    // and is always shown.
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                    // --- List of Trend Names
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advdopp_activity.this);
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen = trendNames[itemchosen].toString();
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                // --- Create New Trend in Chosen Scenario
                                // --- Get Input for Text Edit Field
                                LayoutInflater inflater = LayoutInflater.from(hess_advdopp_activity.this);
                                final View trendEntryView = inflater.inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);

                                // --- Create Trend
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advdopp_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";
                                        // --- Check for Blank Names
                                        if (createTrendName.isEmpty()) { okToCreate = 0; notOKReason = getResources().getString(R.string.DialogScen_NamesBlank); }
                                        if ((createTrendName.equals(" "))) { okToCreate = 0; notOKReason = getResources().getString(R.string.DialogScen_NamesBlank); }
                                        // --- Check to See if Trend Already Exists
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
                                        // The duplicate check covers only live DOPP rows in the
                                        // same scenario, so the same name may exist in other
                                        // scenarios or among deleted rows.
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen, createTrendName });
                                        if (sqlCursor.getCount() > 0) { okToCreate = 0; notOKReason =  getResources().getString(R.string.DialogScenTren_Exists); }
                                        sqlCursor.close();
                                        // --- Save Trend
                                        if (okToCreate > 0) {
                                            savetrend(changeScenarioChosen, createTrendName,"Insert");
                                        } else {
                                            Toast.makeText(hess_advdopp_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {}
                                });
                                createTrend.show();
                            } else {
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advdopp_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                // Update overwrites the chosen trend's tags with the values now on
                                // screen. Delete only marks the row 'D', and every query that
                                // lists or loads filters those rows out.
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { savetrend(changeScenarioChosen, changeTrendChosen,"Update"); }
                                });
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { savetrend(changeScenarioChosen, changeTrendChosen,"Delete"); }
                                });
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {}
                                });

                                actionTrend.show();
                            }
                        }
                    });
                    chooseTrend.show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Only scenarios that hold live DOPP trends are listed, after the general entry, which is
     * always offered even when it has no trends. Picking a trend passes its displayed scenario
     * name to loadtrend.
     */
    public void onLoadTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (sqlCursor.isAfterLast() == false) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // --- List of Scenario Names
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(hess_advdopp_activity.this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                loadScenarioChosen = scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
                sqlCursor.moveToFirst();
                while (sqlCursor.isAfterLast() == false) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                // Unlike the save flow there is no "create" entry here, so an empty scenario gives
                // an empty array.
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                // --- List of Trend Names
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advdopp_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        loadTrendChosen = trendNames[itemchosen].toString();
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }
                });
                // A scenario with no live DOPP trends, such as an unused general scenario, shows a
                // toast instead of an empty list.
                if (sqlCursor.getCount() >0 ) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Renaming is done as copy then delete: the old row's tags go into a new 'Y' row under the new
     * name, and the old row is marked 'D'. Scenario and trend are picked the same way as in
     * onLoadTrendClick.
     */
    public void onRenameTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (sqlCursor.isAfterLast() == false) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // --- List of Scenario Names
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(hess_advdopp_activity.this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                renameScenarioChosen = scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
                sqlCursor.moveToFirst();
                while (sqlCursor.isAfterLast() == false) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                // --- List of Trend Names
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advdopp_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen = trendNames[itemchosen].toString();

                        // --- Rename Trend
                        // --- Get Input for Text Edit Field
                        LayoutInflater inflater = LayoutInflater.from(hess_advdopp_activity.this);
                        final View trendEntryView = inflater.inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                        // The edit field starts with the current name. Pressing Rename unchanged
                        // fails the duplicate check below and shows the "exists" message.
                        trendName.setText(renameTrendChosen);

                        // --- Rename Dialog
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advdopp_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String renameTrendName = trendName.getText().toString();
                                int okToRename = 1;
                                String notOKReason = "";
                                // --- Check for Blank Names
                                if (renameTrendName.isEmpty()) { okToRename = 0; notOKReason = getResources().getString(R.string.DialogScen_NamesBlank); }
                                if ((renameTrendName.equals(" "))) { okToRename = 0; notOKReason = getResources().getString(R.string.DialogScen_NamesBlank); }
                                // --- Check to See if Trend Already Exists
                                String dbSelectScenarioChosen = renameScenarioChosen;
                                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? AND Name=?";
                                Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen, renameTrendName });
                                // The current name counts as an existing trend, so renaming a
                                // trend to its own name is refused.
                                if (sqlCursor.getCount() > 0) { okToRename = 0;  notOKReason = getResources().getString(R.string.DialogScenTren_Exists);  }
                                sqlCursor.close();
                                // --- Save Trend
                                if (okToRename > 0) {
                                    String trenddata = null;
                                    // Tags are read from the old row, not from the screen, so
                                    // renaming keeps the stored settings whatever is currently
                                    // displayed.
                                    dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? AND Name=?";
                                    sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen, renameTrendChosen });
                                    if (sqlCursor.moveToFirst()) { trenddata = sqlCursor.getString(0); }
                                    sqlCursor.close();
                                    dbQuery = "INSERT INTO Trends VALUES('DOPP',?,?,?,'Y');";
                                    db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendName, String.valueOf(trenddata) });
                                    // This update matches only the old name. The duplicate check
                                    // made sure the new name differs, so the row just inserted
                                    // stays live.
                                    dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='DOPP' AND Scenario=? AND Name=?";
                                    db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendChosen });
                                    Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(hess_advdopp_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        renameTrend.show();
                    }
                });
                if (sqlCursor.getCount() >0 ) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
                }
            }
        });
        chooseScenario.show();
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so programmatic setProgress calls from onCreate, buildPacket and
        // loadtrend also update the text and colour. For example, progress 59 shows "60".
        if (seekBar.equals(mStartDOPPPulseSlider)) {
            setDOPPPulseSliderColor(progress, mStartDOPPPulseSlider);
            mStartDOPPPulseValue.setText(String.valueOf(progress + MIN_DOPPPULSE_SLIDER_VALUE));
        } else if(seekBar.equals(mEndDOPPPulseSlider)) {
            setDOPPPulseSliderColor(progress, mEndDOPPPulseSlider);
            mEndDOPPPulseValue.setText(String.valueOf(progress + MIN_DOPPPULSE_SLIDER_VALUE));
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        // A touch on a slider also re-enables the transmit flag once the debounce window has
        // passed.
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) { transmitClickable = true; }
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }


    /**
     * Tints the bar by the slider value v = progress + 1 in four bands of 75: blue to cyan, cyan
     * to green, green to yellow, yellow to red. Each band moves one channel between 55 and 255.
     * Integer division by 3 means the colour changes only every third value. Examples: v=1 gives
     * (0,55,255), v=75 gives (0,255,255), v=150 gives (0,255,55), v=151 gives (55,255,0), and
     * v=300 gives (255,55,0).
     */
    public void setDOPPPulseSliderColor(Integer progress, SeekBar seekbar) {
        if ((progress+MIN_DOPPPULSE_SLIDER_VALUE) <= 150) {
            int scaledProgress = ( ((progress + MIN_DOPPPULSE_SLIDER_VALUE) / 3));
            scaledProgress = scaledProgress * 2;
            if ((progress+MIN_DOPPPULSE_SLIDER_VALUE) <= 75) {
                setProgressBarColor(seekbar,Color.rgb(0,255-((100-scaledProgress*2)*2),255));
            } else {
                setProgressBarColor(seekbar,Color.rgb(0,255,255-(((scaledProgress-50)*2)*2)));
            }
        } else {
            // In the upper half the value is shifted down by 150 (50 after dividing by 3), so 151
            // to 300 gives the same 0 to 100 scale the lower half uses.
            int scaledProgress = ( ((progress + MIN_DOPPPULSE_SLIDER_VALUE) / 3)-50)*2;
            if ((progress+MIN_DOPPPULSE_SLIDER_VALUE) <= 225) {
                setProgressBarColor(seekbar,Color.rgb(255-((100-scaledProgress*2)*2),255,0));
            } else {
                setProgressBarColor(seekbar,Color.rgb(255,255-(((scaledProgress-50)*2)*2),0));
            }
        }
    }

    /**
     * The seek bar's progress drawable must be a LayerDrawable with a ClipDrawable layer whose id
     * is progressshape, or the casts fail. SRC_IN keeps that layer's shape and replaces its colour
     * with newColor.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        LayerDrawable ld = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable) ld.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Payload layout: bytes 0 to 2 fixed, 3 device type, 4 and 5 the address, 6 transaction type,
     * 7 and 8 start value, 9 and 10 end value (both big-endian), 11 duration, 12 existing-start
     * flag, 13 wave type code, 14 to 20 zero, 21 random, and 22 a checksum over bytes 0 to 21.
     */
    private byte[] buildPacket() {
        byte thePacket[] = new byte[23];
        thePacket[0] = 1;
        thePacket[1] = 0;
        thePacket[2] = 0;

        thePacket[3] = (byte)deviceType; //Device Type Identity
        thePacket[4] = (byte)deviceAddressMSB;
        thePacket[5] = (byte)deviceAddressLSB;
        thePacket[6] = (byte)transactionType;

        int bytevalue;

        try {
            // Out-of-range text is clamped to 1..300 and written back to the view, and text that
            // is not a number is replaced with 60. What is sent is therefore also what stays on
            // screen.
            if (Integer.parseInt(mStartDOPPPulseValue.getText().toString()) > 300) { mStartDOPPPulseValue.setText("300"); }
            if (Integer.parseInt(mStartDOPPPulseValue.getText().toString()) < 1) { mStartDOPPPulseValue.setText("1"); }
        } catch (NumberFormatException NullPointerException) { mStartDOPPPulseValue.setText(String.valueOf(60)); }
        bytevalue = 1; //Default
        try { bytevalue = Integer.parseInt(mStartDOPPPulseValue.getText().toString()); } catch (NumberFormatException nfe) {}
        // Two bytes, high byte first. Example: 300 gives 0x01 then 0x2C.
        thePacket[7] =  (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[8] =  (byte) (bytevalue & 0xFF);

        try {
            if (Integer.parseInt(mEndDOPPPulseValue.getText().toString()) > 300) { mEndDOPPPulseValue.setText("300"); }
            if (Integer.parseInt(mEndDOPPPulseValue.getText().toString()) < 1) { mEndDOPPPulseValue.setText("1"); }
        } catch (NumberFormatException NullPointerException) { mEndDOPPPulseValue.setText(String.valueOf(60)); }
        bytevalue = 300; //Default
        try { bytevalue = Integer.parseInt(mEndDOPPPulseValue.getText().toString()); } catch (NumberFormatException nfe) {}
        thePacket[9] =  (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[10] =  (byte) (bytevalue & 0xFF);

        try {
            // Duration is kept between 5 and 250, so it fits in one unsigned byte.
            if (Integer.parseInt(mDOPPPulseDurationValue.getText().toString()) > 250) { mDOPPPulseDurationValue.setText("250"); }
            if (Integer.parseInt(mDOPPPulseDurationValue.getText().toString()) < 5) { mDOPPPulseDurationValue.setText("5"); }
        } catch (NumberFormatException NullPointerException) { mDOPPPulseDurationValue.setText(String.valueOf(30)); }
        bytevalue = 30; //Default
        try { bytevalue = Integer.parseInt(mDOPPPulseDurationValue.getText().toString()); } catch (NumberFormatException nfe) {}
        thePacket[11] = (byte)(bytevalue & 0xFF);

        bytevalue = 1; //Default
        // The flag is 1 only when the selected label equals the localized yes; any other choice
        // sends 0.
        if (!mExistingDOPPPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) { bytevalue = 0; }
        thePacket[12] =  (byte)(bytevalue & 0xFF);

        bytevalue = 0; //Default
        // Labels are compared in the current language and mapped to codes 0 to 9 in array order. A
        // label matching none of them leaves the code at 0.
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Triphasic))) { bytevalue = 0; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Biphasic))) { bytevalue = 1; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Monophasic))) { bytevalue = 2; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart1))) { bytevalue = 3; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart2))) { bytevalue = 4; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart3))) { bytevalue = 5; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalBloodFlow))) { bytevalue = 6; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_MaternalSounds))) { bytevalue = 7; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_PlacentalSounds))) { bytevalue = 8; }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_None))) { bytevalue = 9; }
        thePacket[13] =  (byte)(bytevalue & 0xFF);

        // The sliders are moved to the clamped values. Through onProgressChanged this also
        // rewrites the text and bar colour.
        mStartDOPPPulseSlider.setProgress(Integer.parseInt(mStartDOPPPulseValue.getText().toString()) - MIN_DOPPPULSE_SLIDER_VALUE);
        mEndDOPPPulseSlider.setProgress(Integer.parseInt(mEndDOPPPulseValue.getText().toString()) - MIN_DOPPPULSE_SLIDER_VALUE);


        thePacket[14] =  (byte)0;
        thePacket[15] =  (byte)0;
        thePacket[16] =  (byte)0;
        thePacket[17] =  (byte)0;
        thePacket[18] =  (byte)0;
        thePacket[19] =  (byte)0;
        thePacket[20] =  (byte)0;
        // nextInt(255) returns 0 to 254, so byte 21 is never 255, and two packets with the same
        // settings usually still differ.
        thePacket[21] = (byte)(new Random().nextInt(255) & 0xFF);

        // Bytes 0 to 21 are summed as unsigned values and byte 22 is 255 minus the low eight bits.
        // All 23 bytes then sum to 255 mod 256. Example: a sum of 0x1F3 has low byte 243, giving a
        // checksum byte of 12.
        int checksumByte, checksum = 0;
        for (int btpkcount=0; btpkcount<22; btpkcount++) {
            checksumByte = ((int)thePacket[btpkcount]) & (0xFF);
            checksum = checksum + checksumByte;
        }
        thePacket[22] = (byte)(255-(checksum & 0xFF));
        return thePacket;
    }

    /**
     * Writes the screen's settings into one tagged string, in the same tag set loadtrend reads,
     * with numbers clamped just as buildPacket clamps them. saveType "Update" rewrites a live DOPP
     * row and "Delete" marks matching rows 'D'; any other value inserts a new row without a
     * duplicate check, which the callers perform first.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        String tofile = "";
        try {
            if (Integer.parseInt(mStartDOPPPulseValue.getText().toString()) > 300) { mStartDOPPPulseValue.setText("300"); }
            if (Integer.parseInt(mStartDOPPPulseValue.getText().toString()) < 1) { mStartDOPPPulseValue.setText("1"); }
        } catch (NumberFormatException NullPointerException) { mStartDOPPPulseValue.setText(String.valueOf(60)); }
        try {
            tofile = tofile + "<startdopppulse>" + mStartDOPPPulseValue.getText().toString() + "</startdopppulse>";
        } catch (NumberFormatException nfe) { tofile = tofile + "<startdopppulse>1</startdopppulse>"; }
        try {
            if (Integer.parseInt(mEndDOPPPulseValue.getText().toString()) > 300) { mEndDOPPPulseValue.setText("300"); }
            if (Integer.parseInt(mEndDOPPPulseValue.getText().toString()) < 1) { mEndDOPPPulseValue.setText("1"); }
        } catch (NumberFormatException NullPointerException) { mEndDOPPPulseValue.setText(String.valueOf(60)); }
        try {
            tofile = tofile + "<enddopppulse>" + mEndDOPPPulseValue.getText().toString() + "</enddopppulse>";
        } catch (NumberFormatException nfe) { tofile = tofile + "<enddopppulse>300</enddopppulse>"; }
        try {
            if (Integer.parseInt(mDOPPPulseDurationValue.getText().toString()) > 250) { mDOPPPulseDurationValue.setText("250"); }
            if (Integer.parseInt(mDOPPPulseDurationValue.getText().toString()) < 5) { mDOPPPulseDurationValue.setText("5"); }
        } catch (NumberFormatException NullPointerException) { mDOPPPulseDurationValue.setText(String.valueOf(30)); }
        try {
            tofile = tofile + "<dopppulseduration>" + mDOPPPulseDurationValue.getText().toString() + "</dopppulseduration>";
        } catch (NumberFormatException nfe) { tofile = tofile + "<dopppulseduration>30</dopppulseduration>"; }

        // Spinner choices are stored as the English labels and loadtrend compares against the
        // English labels too, so a trend saved under one language loads under another.
        String tofileExistingDOPPStart = getResources().getString(R.string.English_YesNoArray_Yes);
        // Yes is the default here: only a selection equal to the localized no stores the English
        // no.
        if (mExistingDOPPPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) { tofileExistingDOPPStart = getResources().getString(R.string.English_YesNoArray_No); }
        tofile = tofile + "<existingdopppulsestart>" + tofileExistingDOPPStart + "</existingdopppulsestart>";

        String tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic);
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Biphasic))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_Biphasic); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Monophasic))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_Monophasic); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart1))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart1); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart2))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart2); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart3))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart3); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalBloodFlow))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_FetalBloodFlow); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_MaternalSounds))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_MaternalSounds); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_PlacentalSounds))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_PlacentalSounds); }
        if (mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_None))) { tofileDoppWavetype = getResources().getString(R.string.English_DopplerWaveTypeArray_None); }
        tofile = tofile + "<doppwavetype>" + tofileDoppWavetype + "</doppwavetype>";

        String dbScenarioName = scenarioName;
        // The displayed general label is stored as "-- General --", which the scenario lists
        // filter out and replace with their fixed entry.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbScenarioName = "-- General --"; }
        if (saveType.equals("Update")) {
            // Changed is reset to 'Y', and the filter on Changed <> 'D' leaves deleted rows with
            // the same name untouched.
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[] { tofile, dbScenarioName, trendName });
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        } else if (saveType.equals("Delete")) {
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='DOPP' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[] { dbScenarioName, trendName });
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        } else {
            dbQuery = "INSERT INTO Trends VALUES('DOPP',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[] { dbScenarioName, trendName, tofile });
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the first live DOPP row for the scenario and trend and spreads its tags over the
     * controls. A missing tag falls back to 1, 300, 30, yes and triphasic. A missing row shows a
     * "not loaded" toast and changes nothing.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbScenarioName = "-- General --"; }
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbScenarioName, trendName });
        String trenddata = null;
        if (sqlCursor.moveToFirst()) { trenddata = sqlCursor.getString(0); }
        sqlCursor.close();
        if (trenddata != null) {
            String tagdatafound;
            tagdatafound = getXMLTagContents(trenddata,"<startdopppulse>","</startdopppulse>"); if (tagdatafound == null) { tagdatafound = "1"; }
            mStartDOPPPulseValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<enddopppulse>","</enddopppulse>"); if (tagdatafound == null) { tagdatafound = "300"; }
            mEndDOPPPulseValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<dopppulseduration>","</dopppulseduration>"); if (tagdatafound == null) { tagdatafound = "30"; }
            mDOPPPulseDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<existingdopppulsestart>","</existingdopppulsestart>"); if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            // Index 0 is chosen only for the English yes; anything else, including text in another
            // language, selects index 1.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingDOPPPulseStart.setSelection(0); } else { mExistingDOPPPulseStart.setSelection(1); }
            tagdatafound = getXMLTagContents(trenddata,"<doppwavetype>","</doppwavetype>"); if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic); }
            // Indices 0 to 9 follow the same label order that buildPacket maps to codes 0 to 9. An
            // unrecognised label leaves the spinner where it was.
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic))) { mDOPPWaveType.setSelection(0); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Biphasic))) { mDOPPWaveType.setSelection(1); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Monophasic))) { mDOPPWaveType.setSelection(2); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart1))) { mDOPPWaveType.setSelection(3); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart2))) { mDOPPWaveType.setSelection(4); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart3))) { mDOPPWaveType.setSelection(5); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalBloodFlow))) { mDOPPWaveType.setSelection(6); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_MaternalSounds))) { mDOPPWaveType.setSelection(7); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_PlacentalSounds))) { mDOPPWaveType.setSelection(8); }
            if (tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_None))) { mDOPPWaveType.setSelection(9); }

            // The text is set first and the sliders are moved afterwards from that text. Their
            // onProgressChanged then rewrites the same value and updates the bar colour.
            mStartDOPPPulseSlider.setProgress(Integer.parseInt(mStartDOPPPulseValue.getText().toString()) - MIN_DOPPPULSE_SLIDER_VALUE);
            mEndDOPPPulseSlider.setProgress(Integer.parseInt(mEndDOPPPulseValue.getText().toString()) - MIN_DOPPPULSE_SLIDER_VALUE);

            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(hess_advdopp_activity.this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A single callback object serves every start, and stopAdvertising passes the same one back to
     * identify the advertisement. Results are only logged and do not change any state.
     */
    private AdvertiseCallback mAdvertiseCallback  = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: " + errorCode);
        }
    };

    /**
     * This is a plain text search, not an XML parser: it takes the first occurrence of each tag
     * and returns what lies between them, or null if either tag is missing. The end tag must come
     * after the start tag. Example: "<a>5</a>" with "<a>" and "</a>" gives "5", and an empty pair
     * gives "".
     */
    public String getXMLTagContents(String data, String startTag, String endTag ) {
        String tagContents = null;
        int taStart, taEnd;

        taStart = data.indexOf(startTag);
        taEnd = data.indexOf(endTag);
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }
        return tagContents;
    }

}
