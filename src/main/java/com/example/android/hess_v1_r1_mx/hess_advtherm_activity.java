/*
 * Drives a screen that sends thermometer settings to a unit by Bluetooth LE advertising, and
 * stores those settings as named trends in a local SQLite table. onCreate reads a settings file
 * for the unit address and the Fahrenheit/Celsius choice, which set the slider ranges and the
 * packet header fields. An accepted transmit click runs buildPacket through startAdvertising: it
 * normalizes the start, end and duration text, re-syncs the sliders and packs a 23-byte
 * checksummed payload into manufacturer data, and delayed Handler checks stop the short
 * advertisement. The save, load and rename buttons chain dialogs over the Trends table, keep the
 * chosen scenario and trend in fields for the nested listeners, and call savetrend and loadtrend,
 * which exchange a tag string holding temperatures in Fahrenheit. No row is ever removed: deletes
 * and renames set Changed to 'D', and every SELECT filters those rows out.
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Provides methods and UI for the Therm module of the app
 */

public class hess_advtherm_activity extends ActionBarActivity
        implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "hess_advtherm_act";
    /**
     * Duration the field starts with, and the one used when the duration text is not a whole
     * number or the tag is missing; a parsed value is clamped to 5..250 instead.
     */
    private static final int TEMP_DEFAULT_DURATION_VALUE = 30;

    /**
     * Milliseconds an advertisement may run; startAdvertising posts a check this far ahead that
     * stops advertising once the clock has passed advertiseStarted plus this value.
     */
    private static final int advertiseTimeout = 1500;
    /**
     * Service UUID added to every advertisement built in startAdvertising, next to the
     * manufacturer data packet.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid
            .fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * mBluetoothAdapter stays null on a device without Bluetooth, which makes onResume close the
     * screen; a null advertiser makes startAdvertising and stopAdvertising do nothing.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private Toolbar toolbar;

    private TextView mStartTempValue;
    private TextView mEndTempValue;
    private TextView mTempDurationValue;

    private SeekBar mStartTempSlider;
    private SeekBar mEndTempSlider;

    private Spinner mExistingTempStart;

    /**
     * Slider progress used at start-up; with MIN_TEMP_SLIDER_VALUE it gives the default label,
     * e.g. (86 + 900) / 10 = 98.6 in Fahrenheit and (40 + 330) / 10 = 37.0 in Celsius.
     */
    private int TEMP_DEFAULT_VALUE = 86;
    /**
     * Temperature, in tenths of a degree, that slider progress 0 stands for; every label and
     * slider conversion adds or subtracts it, so a Fahrenheit slider with max 200 covers
     * 90.0..110.0.
     */
    private int MIN_TEMP_SLIDER_VALUE = 900;
    /**
     * Also copied into packet byte 11, and decides whether savetrend and loadtrend convert between
     * the displayed Celsius values and the Fahrenheit values kept in the database.
     */
    private int TEMP_CELCIUS = 1; // 1 = Fahrenheit, 2 = Celsius

    /**
     * Opened in onCreate and closed in onDestroy; every dialog listener and savetrend/loadtrend
     * goes through this one handle.
     */
    private SQLiteDatabase db;
    /**
     * Shared holder for SQL text; each query assigns it right before use, so its value between
     * calls means nothing.
     */
    private String dbQuery;
    private static final String DATABASE_NAME = "TrendsDB";

    /**
     * Time the latest advertisement began; the delayed checks compare against it, so a check
     * posted for an earlier start does not stop an advertisement started after it.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Click throttle: onThermometerClick accepts a click only when more than transmitClickDelay ms
     * have passed since clickWait, the time of the last accepted click. clickWait is set when the
     * activity is constructed, so clicks in the first second after that are dropped.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();
    /**
     * Header values for packet bytes 3 to 6, filled in onCreate from fixed codes and the unit
     * address; char only holds the unsigned value, and each one is cast to byte in buildPacket.
     */
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    /**
     * Scenario and trend picked in the load, save and rename dialog chains; kept as fields because
     * the nested listeners run later and read them after the outer onClick has returned.
     */
    private String loadScenarioChosen = null;
    private String loadTrendChosen = null;

    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;

    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    /**
     * Wires the views, opens the database, then reads the settings file; the unit choice from that
     * file is applied last, so in Celsius mode it replaces the slider ranges set first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advtherm_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartTempValue = (TextView) findViewById(R.id.tempstart);
        mEndTempValue = (TextView) findViewById(R.id.tempend);
        mTempDurationValue = (TextView) findViewById(R.id.tempduration);

        // Gives the duration field a number, so buildPacket has something to parse before the user
        // edits it.
        mTempDurationValue.setText(String.valueOf(TEMP_DEFAULT_DURATION_VALUE));

        mStartTempSlider= (SeekBar) findViewById(R.id.starttempslider);
        mEndTempSlider = (SeekBar) findViewById(R.id.endtempslider);

        // Fahrenheit range first: 0..200 steps of 0.1 degree. The listener is registered before
        // setProgress because setProgress fires onProgressChanged, and that is what writes the
        // label text.
        mStartTempSlider.setMax(200);
        mStartTempSlider.setOnSeekBarChangeListener(this);
        mStartTempSlider.setProgress(TEMP_DEFAULT_VALUE);
        mEndTempSlider.setMax(200);
        mEndTempSlider.setOnSeekBarChangeListener(this);
        mEndTempSlider.setProgress(TEMP_DEFAULT_VALUE);

        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array,R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingTempStart = (Spinner) findViewById(R.id.tempexistingstart);
        mExistingTempStart.setAdapter(yesnoAdapter);
        // Starts the existing-temperature spinner on its second entry; buildPacket sends 1 only
        // when the selection equals the localized yes string.
        mExistingTempStart.setSelection(1);

        final BluetoothManager manager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null)
                ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Open or create the scenario/trends database so we can access it
        db = openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
        // Create table in database if it doesn't exist yet
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,"
                +"Tags TEXT,Changed VARCHAR);";
        // The table has no key; rows are matched by Type, Scenario and Name values, and Changed
        // holds 'Y' for saved rows or 'D' for rows treated as deleted.
        db.execSQL(dbQuery);

        // Load data from a file on phone if one exists
        String filename = "hesssettings.txt";
        String settingsdata = " ";
        DataInputStream dis = null;
        try {
            // readUTF expects a two-byte length followed by modified UTF-8, as
            // DataOutputStream.writeUTF writes it; the whole settings text is one such string.
            dis = new DataInputStream(this.openFileInput(filename));  // For reading the file
            try {
                settingsdata = dis.readUTF(); // Reads a String
            } finally {
                dis.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported but not fatal: settingsdata stays a single space, so
            // every tag lookup below returns null and the defaults apply.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Get the thermometer address from settings
        String thermaddr = null;
        thermaddr = getXMLTagContents(settingsdata,"<thermaddr>","</thermaddr>");
        // Without an address tag the address is four zero digits, so the MSB and LSB both become
        // 0.
        if (thermaddr == null) { thermaddr = "0000"; }
        // Also get Celsius/Fahrenheit option
        String thermcelcius = null;
        thermcelcius = getXMLTagContents(settingsdata,"<thermcelcius>","</thermcelcius>");
        // A missing Celsius tag counts as the English no string, which selects Fahrenheit below.
        if (thermcelcius == null) { thermcelcius = getResources()
                .getString(R.string.English_YesNoArray_No); }

        // Now build the address packet parts from the address (there's two parts)
        deviceAddressMSB = (char)Integer.parseInt(thermaddr.substring(0, 2), 16);
        // The first two address characters are read as a hex byte for the MSB and the next two for
        // the LSB; for example "1A2B" gives 0x1A and 0x2B, which go into packet bytes 4 and 5.
        deviceAddressLSB = (char)Integer.parseInt(thermaddr.substring(2, 4), 16);
        // Device type and transaction type are the same for all therm advanced packets
        deviceType = 0x12;
        transactionType = 0x02;

        TextView displayThermAddr = (TextView)findViewById(R.id.thermunitaddress);
        displayThermAddr.setText(getResources().getString(R.string.System_UnitAddressTherm)
                +thermaddr);

        TextView cTempLabel = (TextView)findViewById(R.id.temprangelabel);
        // Compares with the English yes string, not the localized one, because the settings file
        // holds English values. MIN_TEMP_SLIDER_VALUE changes before setProgress so that the label
        // written by onProgressChanged uses the new offset: progress 40 gives (40 + 330) / 10 =
        // 37.0.
        if (thermcelcius.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
            TEMP_CELCIUS = 2;
            TEMP_DEFAULT_VALUE = 40;
            MIN_TEMP_SLIDER_VALUE = 330;
            mStartTempSlider.setMax(100);
            mStartTempSlider.setProgress(TEMP_DEFAULT_VALUE);
            mEndTempSlider.setMax(100);
            mEndTempSlider.setProgress(TEMP_DEFAULT_VALUE);
            cTempLabel.setText(getResources().getString(R.string.Therm_BodyTemp)+" (C):");
        } else {
            TEMP_CELCIUS = 1;
            TEMP_DEFAULT_VALUE = 86;
            MIN_TEMP_SLIDER_VALUE = 900;
            mStartTempSlider.setMax(200);
            mStartTempSlider.setProgress(TEMP_DEFAULT_VALUE);
            mEndTempSlider.setMax(200);
            mEndTempSlider.setProgress(TEMP_DEFAULT_VALUE);
            cTempLabel.setText(getResources().getString(R.string.Therm_BodyTemp)+" (F):");
        }

    }

    /**
     * Runs on every return to the screen. It re-arms the click flag, then closes the screen after
     * starting the enable-Bluetooth request, or when the device lacks LE support, so the screen
     * stays open past this point only with an enabled, LE-capable adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // The enable request is started and the screen finished in the same pass; the request is
        // not waited on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * An advertisement started by a click is stopped as soon as the screen leaves the foreground,
     * without waiting for the delayed checks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAdvertising();
    }

    /**
     * Releases the handle opened by openOrCreateDatabase in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    /**
     * Builds a fresh packet from the current field values on each call, starts a non-connectable,
     * high-power, low-latency advertisement, and schedules its own stop advertiseTimeout ms later.
     */
    private void startAdvertising() {

        if (mBluetoothLeAdvertiser != null) {
            // setTimeout(0) turns off the platform's own advertising timeout, so the Handler check
            // below is what ends the advertisement.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(false)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();

            // buildPacket runs here, so building the advertisement also rewrites the temperature
            // and duration text and moves the sliders.
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addServiceUuid(GENERICACCESS_SERVICE)
                    .addManufacturerData(0xFFFF,buildPacket())
                    .build();

            // Rechecks the adapter state at send time; when it is off, only a toast appears, and
            // the stop check below is still scheduled.
            if (isBluetoothAvailable()) {
                mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
            } else {
                Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable),
                        Toast.LENGTH_SHORT).show();
            }

            // Recorded even when nothing was started, so the timing checks always have a current
            // base.
            advertiseStarted = System.currentTimeMillis();

            final Handler handler3 = new Handler();
            Runnable checkAdvertising = new Runnable() {
                @Override
                public void run() {
                    // Strict comparison with the latest start time: if a later click restarted
                    // advertising after this check was posted, advertiseStarted has moved forward
                    // and this check leaves the newer advertisement running.
                    if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                        stopAdvertising();
                    }
                }
            };
            // new Handler() binds to the calling thread's looper, which is the UI thread for
            // click-driven calls, so the check runs there alongside the other field accesses.
            handler3.postDelayed(checkAdvertising, advertiseTimeout);

        }
    }

    /**
     * Passes the same mAdvertiseCallback instance that startAdvertising used, since the platform
     * identifies the advertisement to stop by its callback.
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stopping first lets a new packet replace one still on air; starting again with a callback
     * that is already advertising is reported as an already-started failure.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Reads the default adapter fresh instead of the mBluetoothAdapter field, so the state is
     * current; true only when the adapter exists, reports enabled, and its state is STATE_ON.
     */
    private boolean isBluetoothAvailable() {

        // Make sure Bluetooth exists on device and is turned on
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() ||
                mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return (false);
        } else {
            return (true);
        }
    }

    /*
     * Image button clicks
     */
    public void onThermometerClick(View v) {

        // Throttle: the flag is cleared, then set again only if more than transmitClickDelay ms
        // have passed since clickWait. With clicks at 0, 600 and 1200 ms after clickWait, the one
        // at 600 is dropped and the one at 1200 goes through.
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) { transmitClickable = true; }

        if (transmitClickable) {

            // Only accepted clicks move clickWait, so dropped clicks do not extend the wait.
            clickWait = System.currentTimeMillis();

            final Button transmitButton = (Button) findViewById(R.id.ThermometerButton);
            // The text turns red, and the animation, which changes no property, serves only as a
            // two-second timer whose end action turns the text black again.
            transmitButton.setTextColor(0xffff0000);
            transmitButton.animate()
                    .setDuration(2000)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            transmitButton.setTextColor(0xff000000);
                        }
                    }).start();

            // Stop-then-start, so each accepted click sends a packet built from what is on screen
            // at that moment.
            restartAdvertising();

        }

        // Make sure we never advertise longer than 5 seconds
        final Handler handler4 = new Handler();
        Runnable forceAdvertiseStop = new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        };
        // Posted on every click, accepted or dropped, as a second stop check five seconds later;
        // it uses the same comparison with advertiseStarted as the check in startAdvertising.
        handler4.postDelayed(forceAdvertiseStop, 5000);

    }

    /**
     * Save flow: pick or create a scenario, then pick or create a trend, then insert, update or
     * delete through savetrend. Each level is a dialog whose listener builds the next, so the
     * chosen scenario stays in changeScenarioChosen until the innermost listener runs.
     */
    public void onSaveTrendClick (View v) {

        // The two fixed entries come first, so index 0 is create-new and index 1 is the General
        // scenario; database scenarios follow in name order.
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Lists scenarios from rows of any Type, not only Therm; the stored '-- General --' name
        // is left out because it already appears as the fixed General entry.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND "
                +"Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        sqlCursor.moveToFirst();
        while(!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames =
                scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // Get the list of scenarios for a dialog choice
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {

                changeScenarioChosen = scenarioNames[itemchosen].toString();

                if (changeScenarioChosen.equals(
                        getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {

                    View scenarioEntryView = LayoutInflater.from(hess_advtherm_activity.this)
                            .inflate(R.layout.hess_new_scenario_dialog,null);
                    final EditText scenarioName = (EditText) scenarioEntryView
                            .findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView
                            .findViewById(R.id.trendName);

                    AlertDialog.Builder createScenario = new AlertDialog.Builder(
                            hess_advtherm_activity.this);
                    createScenario.setTitle(
                            getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(
                            getResources().getString(R.string.Dialog_Create),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();

                            int okToCreate = 1;
                            String notOKReason = "";

                            // Only the empty string and a single space count as blank; two spaces,
                            // for example, pass these checks.
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                okToCreate = 0;
                                notOKReason = getResources()
                                        .getString(R.string.DialogScen_NamesBlank);
                            }

                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate = 0;
                                notOKReason = getResources()
                                        .getString(R.string.DialogScen_NamesBlank);
                            }

                            // Both the stored form and the displayed General label are reserved,
                            // since either would become '-- General --' once savetrend maps the
                            // label.
                            if (createScenarioName.equals("-- General --") ||
                                    createScenarioName.equals(getResources()
                                            .getString(R.string.DialogScen_GeneralDBAdd))) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            // Rejects a scenario name used by any non-deleted row of any type.
                            // Each failing check only lowers okToCreate, so when several fail, the
                            // toast shows the reason from the last one.
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' " +
                                    "AND Scenario=?";
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{createScenarioName});
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();

                            // No row exists yet for the new scenario, so this insert creates the
                            // scenario together with its first trend.
                            if (okToCreate > 0) {
                                savetrend(createScenarioName, createTrendName, "Insert");
                            } else {
                                Toast.makeText(
                                        hess_advtherm_activity.this,
                                        notOKReason,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    });
                    createScenario.setNegativeButton(
                            getResources().getString(R.string.Dialog_Cancel),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    createScenario.show();

                } else {

                    // Index 0 is the create-new entry; the scenario's existing Therm trend names
                    // follow in name order.
                    List<String> trendItems = new ArrayList<String>();
                    trendItems.add(getResources()
                            .getString(R.string.DialogScenTren_CreateNewDBAdd));

                    // The General label shown in the dialog is stored as '-- General --', so it is
                    // mapped before querying; the dialog title still shows the unmapped label.
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if (dbSelectScenarioChosen
                            .equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                        dbSelectScenarioChosen = "-- General --";
                    }

                    // Only Therm trends are listed, while the scenario list above can include
                    // scenarios that hold only other types; for those the list contains just the
                    // create-new entry.
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Therm'" +
                            " AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();
                    final CharSequence[] trendNames =
                            trendItems.toArray(new CharSequence[trendItems.size()]);

                    // Get the list of trends for a dialog choice
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advtherm_activity.this);
                    chooseTrend
                            .setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int itemchosen) {

                            changeTrendChosen = trendNames[itemchosen].toString();

                            // Create-new opens a name dialog; any other entry is an existing trend
                            // and opens the update/delete dialog for it.
                            if (changeTrendChosen.equals(getResources()
                                    .getString(R.string.DialogScenTren_CreateNewDBAdd))) {

                                View trendEntryView = LayoutInflater.from(hess_advtherm_activity.this)
                                        .inflate(R.layout.hess_new_trend_dialog,null);
                                final EditText trendName = (EditText) trendEntryView
                                        .findViewById(R.id.trendName);

                                AlertDialog.Builder createTrend = new AlertDialog.Builder(
                                        hess_advtherm_activity.this);
                                createTrend.setTitle(
                                        getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(
                                        getResources().getString(R.string.Dialog_Create),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                String createTrendName = trendName.getText().toString();

                                                int okToCreate = 1;
                                                String notOKReason = "";

                                                // Same blank rule as for scenario names: empty, or
                                                // exactly one space.
                                                if (createTrendName.isEmpty() || createTrendName.equals(" ")){
                                                    okToCreate = 0;
                                                    notOKReason = getResources()
                                                            .getString(R.string.DialogScen_NamesBlank);
                                                }

                                                String dbSelectScenarioChosen = changeScenarioChosen;
                                                if (dbSelectScenarioChosen.equals(getResources()
                                                        .getString(R.string.DialogScen_GeneralDBAdd))) {
                                                    dbSelectScenarioChosen = "-- General --";
                                                }

                                                // The duplicate check covers only non-deleted Therm
                                                // rows in this scenario, so a name held by a deleted
                                                // row or by another type can be reused.
                                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND " +
                                                        "Type='Therm' AND Scenario=? AND Name=?";
                                                Cursor sqlCursor = db.rawQuery(dbQuery,
                                                        new String[]{dbSelectScenarioChosen, createTrendName});
                                                if (sqlCursor.getCount() > 0) {
                                                    okToCreate = 0;
                                                    notOKReason = getResources()
                                                            .getString(R.string.DialogScenTren_Exists);
                                                }
                                                sqlCursor.close();

                                                if (okToCreate > 0) {
                                                    // Passes the displayed scenario label; savetrend
                                                    // does the same General mapping before writing.
                                                    savetrend(changeScenarioChosen,
                                                            createTrendName,"Insert");
                                                } else {
                                                    Toast.makeText(hess_advtherm_activity.this, notOKReason,
                                                            Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        });
                                createTrend.setNegativeButton(getResources()
                                        .getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                    }
                                });

                                createTrend.show();


                            } else {

                                // For an existing trend, Update overwrites its Tags with the
                                // current screen values, Delete marks it 'D', and Cancel does
                                // nothing.
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(
                                        hess_advtherm_activity.this);
                                actionTrend.setTitle(getResources()
                                        .getString(R.string.DialogScenTren_DeleteTren));
                                // savetrend reads the fields at the moment of the click, so Update
                                // saves what is on screen, not what was last loaded.
                                actionTrend.setNeutralButton(
                                        getResources().getString(R.string.Dialog_Update),
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                    }
                                });
                                actionTrend.setPositiveButton(
                                        getResources().getString(R.string.Dialog_Delete),
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Delete");
                                    }
                                });
                                actionTrend.setNegativeButton(
                                        getResources().getString(R.string.Dialog_Cancel),
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                    }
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
     * Load flow: a list of scenarios that hold Therm rows, then that scenario's Therm trends, then
     * loadtrend copies the chosen trend into the fields and sliders.
     */
    public void onLoadTrendClick(View v) {

        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Unlike the save flow, only scenarios with non-deleted Therm rows are offered, after the
        // fixed General entry, and there is no create-new entry.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='Therm' AND " +
                "Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        sqlCursor.moveToFirst();
        while(!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames =
                scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // Get the list of scenarios for a dialog choice
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {

                loadScenarioChosen = scenarioNames[itemchosen].toString();

                List<String> trendItems = new ArrayList<String>();

                // The General label maps to the stored '-- General --' name before querying.
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen
                        .equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }

                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Therm' AND " +
                        "Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while(!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames =
                        trendItems.toArray(new CharSequence[trendItems.size()]);

                // Get the list of trends for a dialog choice
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advtherm_activity.this);
                chooseTrend
                        .setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {

                        loadTrendChosen = trendNames[itemchosen].toString();
                        // loadtrend receives the displayed label and does its own General mapping.
                        loadtrend(loadScenarioChosen, loadTrendChosen);

                    }
                });

                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(
                            hess_advtherm_activity.this,
                            getResources().getString(R.string.DialogScenTren_NoTrends),
                            Toast.LENGTH_SHORT
                    ).show();
                }

            }

        });

        chooseScenario.show();

    }

    /**
     * Rename flow: pick a scenario, pick a trend, edit its name. A rename writes a new row under
     * the new name carrying the old Tags, then marks the Therm rows with the old name in that
     * scenario as 'D'.
     */
    public void onRenameTrendClick(View v) {

        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='Therm' AND " +
                "Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        sqlCursor.moveToFirst();
        while(!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames =
                scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // Get the list of scenarios for a dialog choice
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {

                renameScenarioChosen = scenarioNames[itemchosen].toString();

                List<String> trendItems = new ArrayList<String>();

                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen
                        .equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }

                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Therm' AND " +
                        "Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while(!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames =
                        trendItems.toArray(new CharSequence[trendItems.size()]);

                // Get the list of trends for a dialog choice
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advtherm_activity.this);
                chooseTrend
                        .setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {

                        renameTrendChosen = trendNames[itemchosen].toString();

                        View trendEntryView = LayoutInflater.from(hess_advtherm_activity.this)
                                .inflate(R.layout.hess_new_trend_dialog,null);
                        final EditText trendName = (EditText) trendEntryView
                                .findViewById(R.id.trendName);
                        // The edit box starts with the current name; submitting it unchanged fails
                        // the duplicate check below, because the original row still exists.
                        trendName.setText(renameTrendChosen);

                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advtherm_activity.this);
                        renameTrend.setTitle(getResources()
                                .getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(
                                getResources().getString(R.string.Dialog_Rename),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        String renameTrendName = trendName.getText().toString();

                                        int okToRename = 1;
                                        String notOKReason = "";

                                        if (renameTrendName.isEmpty() || renameTrendName.equals(" ")) {
                                            okToRename = 0;
                                            notOKReason = getResources()
                                                    .getString(R.string.DialogScen_NamesBlank);
                                        }

                                        String dbSelectScenarioChosen = renameScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources()
                                                .getString(R.string.DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen = "-- General --";
                                        }

                                        // The new name must not match any non-deleted Therm trend
                                        // in the same scenario.
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND "+
                                                "Type='Therm' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery,
                                                new String[]{dbSelectScenarioChosen, renameTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToRename = 0;
                                            notOKReason = getResources()
                                                    .getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();

                                        if (okToRename > 0) {
                                            String trenddata = null;
                                            // Reads the old trend's Tags so that the new row keeps
                                            // the same settings.
                                            dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' " +
                                                    "AND Type='Therm' AND Scenario=? AND Name=?";
                                            sqlCursor = db.rawQuery(dbQuery,
                                                    new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                            if (sqlCursor.moveToFirst()) {
                                                trenddata = sqlCursor.getString(0);
                                            }
                                            sqlCursor.close();

                                            // The insert comes before the old name is marked
                                            // deleted; the update matches by the old name, and the
                                            // check above rules out equal names, so the new row is
                                            // not caught by it.
                                            dbQuery = "INSERT INTO Trends VALUES('Therm',?,?,?,'Y');";
                                            db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen,
                                                    renameTrendName, String.valueOf(trenddata)});
                                            // There is no Changed filter here, so rows with the
                                            // old name that were already 'D' are simply set to 'D'
                                            // again.
                                            dbQuery = "UPDATE Trends SET Changed='D' WHERE " +
                                                    "Type='Therm' AND Scenario=? AND Name=?";
                                            db.execSQL(dbQuery,
                                                    new Object[]{dbSelectScenarioChosen, renameTrendChosen});
                                            Toast.makeText(
                                                    hess_advtherm_activity.this,
                                                    getResources().getString(R.string.Trend_Renamed),
                                                    Toast.LENGTH_SHORT
                                            ).show();

                                        } else {
                                            Toast.makeText(
                                                    hess_advtherm_activity.this,
                                                    notOKReason,
                                                    Toast.LENGTH_SHORT
                                            ).show();
                                        }

                                    }
                                });
                        renameTrend.setNegativeButton(
                                getResources().getString(R.string.Dialog_Cancel),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });

                        renameTrend.show();

                    }
                });

                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(
                            hess_advtherm_activity.this,
                            getResources().getString(R.string.DialogScenTren_NoTrends),
                            Toast.LENGTH_SHORT
                    ).show();
                }

            }

        });

        chooseScenario.show();

    }

    /*
     Advertising Callback methods
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // These callbacks only log the outcome; a failed start is neither retried nor shown to the
        // user, and no field of the activity depends on them.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: " + errorCode);
        }

    };


    /*
     Methods for seekbars
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // One listener serves both sliders; equals picks which label and tint to update.
        if (seekBar.equals(mStartTempSlider)) {
            setTempSliderColor(progress, mStartTempSlider);
            // Label = (progress + MIN_TEMP_SLIDER_VALUE) / 10 with one decimal: Fahrenheit
            // progress 86 gives 98.6, Celsius progress 40 gives 37.0. Locale.US keeps '.' as the
            // separator, which buildPacket, savetrend and loadtrend rely on when they split the
            // text on '.'.
            mStartTempValue.setText(String.format(Locale.US, "%.1f", (progress + MIN_TEMP_SLIDER_VALUE) / 10.0));
        } else if (seekBar.equals(mEndTempSlider)) {
            setTempSliderColor(progress, mEndTempSlider);
            mEndTempValue.setText(String.format(Locale.US, "%.1f", (progress + MIN_TEMP_SLIDER_VALUE) / 10.0));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Re-arms the click flag once the throttle delay has passed; onThermometerClick recomputes
        // the flag on each click anyway.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) { transmitClickable = true; }

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Tints the slider track by temperature: blue through magenta up to the midpoint, magenta
     * through red above it. Each branch maps its range onto a 0..100 scale, so both units use the
     * same colour formulas.
     */
    public void setTempSliderColor(Integer progress, SeekBar seekbar) {

        if (TEMP_CELCIUS == 1) {
            // Halves Fahrenheit progress 0..200 to 0..100; for example, 98.6 F (progress 86) gives
            // 43.
            int scaledProgress = (progress + MIN_TEMP_SLIDER_VALUE - 900) / 2;

            // Up to 100.0 F shade from blue to magenta, above it from magenta to red
            if ((progress + MIN_TEMP_SLIDER_VALUE) <= 1000) {
                // Red rises from 55 at 90.0 F (scaled 0) to 255 at 100.0 F (scaled 50); at 98.6 F,
                // scaled 43 gives 255 - (100 - 86) * 2 = 227.
                setProgressBarColor(seekbar, Color.rgb(255 - (100 - scaledProgress * 2) * 2, 0, 255));
            } else {
                // Above 100.0 F, blue falls from 255 to 55 at 110.0 F; for example, 105.0 F
                // (progress 150, scaled 75) gives 255 - 25 * 4 = 155.
                setProgressBarColor(seekbar, Color.rgb(255, 0, 255 - (scaledProgress - 50) * 2 * 2));
            }
        } else {

            // In Celsius, scaledProgress is progress, giving 0..100 over 33.0..43.0. The switch
            // between the two shading rules is at 38.0 C.
            int scaledProgress = (progress + MIN_TEMP_SLIDER_VALUE - 330);

            // Up to 38.0 C shade from blue to magenta, above it from magenta to red
            if ((progress + MIN_TEMP_SLIDER_VALUE) <= 380) {
                // Same formula on the Celsius scale: 37.0 C (progress 40) gives red 255 - (100 -
                // 80) * 2 = 215.
                setProgressBarColor(seekbar, Color.rgb(255 - (100 - scaledProgress * 2) * 2, 0, 255));
            } else {
                setProgressBarColor(seekbar, Color.rgb(255, 0, 255 - (scaledProgress - 50) * 2 * 2));
            }

        }
    }

    /**
     * Expects the slider's progress drawable to be a LayerDrawable whose progressshape layer is a
     * ClipDrawable, or the casts throw. SRC_IN replaces the layer's colour with newColor and keeps
     * its shape.
     */
    public void setProgressBarColor(SeekBar seekbar,int newColor) {
        LayerDrawable progressDrawable = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable progressShape = (ClipDrawable) progressDrawable.findDrawableByLayerId(R.id.progressshape);
        progressShape.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }


    /*
     Build the advertising packet for the thermometer
     */
    private byte[] buildPacket () {

        // Layout: byte 0 is 0x01, 1-2 zero, 3 device type, 4-5 unit address, 6 transaction type,
        // 7-8 start temperature whole part and tenths, 9-10 end temperature, 11 unit, 12 duration,
        // 13 existing-start flag, 14-20 zero, 21 random id, 22 checksum. Reading the fields also
        // normalizes their text and moves the sliders.
        int bytevalue = 0;
        int checksum = 0;

        byte[] thePacket = new byte[23];
        thePacket[0] = (byte)0x01;
        thePacket[1] = 0;
        thePacket[2] = 0;
        thePacket[3] = (byte)deviceType;
        thePacket[4] = (byte)deviceAddressMSB;
        thePacket[5] = (byte)deviceAddressLSB;
        thePacket[6] = (byte)transactionType;

        // An empty start field takes the unit's default, 98.6 F or 37.0 C.
        if (mStartTempValue.getText().toString().equals("")) {
            mStartTempValue.setText("98.6");
            if (TEMP_CELCIUS == 2) { mStartTempValue.setText("37.0"); }
        }
        String startTempValue = mStartTempValue.getText().toString();
        // These steps leave one digit after a single '.': spaces are removed, "98" becomes "98.0",
        // ".5" becomes "0.5", "98." becomes "98.0", and "98.65" is cut, not rounded, to "98.6".
        // The text view is rewritten after each step.
        startTempValue = startTempValue.replace(" ",""); mStartTempValue.setText(startTempValue);
        if (startTempValue.indexOf(".") < 0) { startTempValue = startTempValue + ".0"; mStartTempValue.setText(startTempValue); }
        if (startTempValue.indexOf(".") < 1) { startTempValue = "0" + startTempValue; mStartTempValue.setText(startTempValue); }
        if (startTempValue.indexOf(".") == (startTempValue.length() - 1)) { startTempValue = startTempValue + "0"; mStartTempValue.setText(startTempValue); }
        if (startTempValue.indexOf(".") != (startTempValue.length() - 2)) { startTempValue = startTempValue.substring(0,startTempValue.indexOf("." )+2); startTempValue.replace(" ", ""); mStartTempValue.setText(startTempValue); }
        try {
            // Clamps to 0.0..110.0, and any value under 0.1 shows as 0.0. Text that is still not a
            // number, such as "abc" (by then "abc.0"), lands in the catch and takes the unit
            // default.
            if (Double.parseDouble(startTempValue) > 110.0) { mStartTempValue.setText("110.0"); startTempValue = mStartTempValue.getText().toString(); }
            if (Double.parseDouble(startTempValue) < 0.1) { mStartTempValue.setText("0.0"); startTempValue = mStartTempValue.getText().toString(); }
        } catch (NumberFormatException nfe) {
            startTempValue = "98.6";
            if (TEMP_CELCIUS == 2) { startTempValue = "37.0"; }
            mStartTempValue.setText(startTempValue);
        }

        // Update the slider as well
        StringTokenizer starttokens = new StringTokenizer(mStartTempValue.getText().toString(), ".");
        // After normalization the text has one '.', so the tokenizer yields the whole part and the
        // tenths digit; for example, "98.6" gives "98" and "6".
        String tempWholePortion = starttokens.nextToken();
        String tempDecimalPortion = starttokens.nextToken();
        int wholeseekbarportion = 90;
        try {
            wholeseekbarportion = Integer.parseInt(tempWholePortion);
        } catch (NumberFormatException nfe) {
        }
        int decimalseekbarportion = 0;
        try {
            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
        } catch (NumberFormatException nfe) {
        }
        // Slider position = tenths of a degree minus the offset, so 98.6 F gives 986 - 900 = 86.
        // setProgress clamps to the slider's range, so a text of 37.0 in Fahrenheit mode gives
        // -530 and the slider rests at 0.
        int seekbartemp = (wholeseekbarportion * 10) + decimalseekbarportion;
        mStartTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
        // setProgress fires onProgressChanged, which overwrites the label with the slider's value.
        // Writing startTempValue back restores the normalized text, which matters when it lies
        // outside the slider range, such as 110.0 in Celsius mode.
        mStartTempValue.setText(startTempValue);

        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(tempWholePortion);
        } catch (NumberFormatException nfe) {
        }
        // Bytes 7-8 carry the whole part and the tenths digit separately: 98.6 gives 98 and 6, and
        // 110.0 gives 110 and 0, so each clamped value fits in a byte.
        thePacket[7] = (byte) (bytevalue & 0xFF);
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(tempDecimalPortion);
        } catch (NumberFormatException nfe) {
        }
        thePacket[8] = (byte) (bytevalue & 0xFF);

        if (mEndTempValue.getText().toString().equals("")) {
            mEndTempValue.setText("98.6");
            if (TEMP_CELCIUS == 2) { mEndTempValue.setText("37.0"); }
        }
        String endTempValue = mEndTempValue.getText().toString();
        endTempValue = endTempValue.replace(" ",""); mEndTempValue.setText(endTempValue);
        if (endTempValue.indexOf(".") < 0) { endTempValue = endTempValue + ".0"; mEndTempValue.setText(endTempValue); }
        if (endTempValue.indexOf(".") < 1) { endTempValue = "0" + endTempValue; mEndTempValue.setText(endTempValue); }
        if (endTempValue.indexOf(".") == (endTempValue.length() - 1)) { endTempValue = endTempValue + "0"; mEndTempValue.setText(endTempValue); }
        if (endTempValue.indexOf(".") != (endTempValue.length() - 2)) { endTempValue = endTempValue.substring(0,endTempValue.indexOf("." )+2); endTempValue.replace(" ", ""); mEndTempValue.setText(endTempValue); }
        try {
            if (Double.parseDouble(endTempValue) > 110.0) { mEndTempValue.setText("110.0"); endTempValue = mEndTempValue.getText().toString(); }
            if (Double.parseDouble(endTempValue) < 0.1) { mEndTempValue.setText("0.0"); endTempValue = mEndTempValue.getText().toString(); }
        } catch (NumberFormatException nfe) {
            endTempValue = "98.6";
            if (TEMP_CELCIUS == 2) { endTempValue = "37.0"; }
            mEndTempValue.setText(endTempValue);
        }

        StringTokenizer endtokens = new StringTokenizer(mEndTempValue.getText().toString(), ".");
        tempWholePortion = endtokens.nextToken();
        tempDecimalPortion = endtokens.nextToken();
        try {
            wholeseekbarportion = Integer.parseInt(tempWholePortion);
        } catch (NumberFormatException nfe) {
            // A whole part that fails to parse becomes MIN_TEMP_SLIDER_VALUE / 10, which is 90 in
            // Fahrenheit or 33 in Celsius.
            wholeseekbarportion = MIN_TEMP_SLIDER_VALUE / 10;
        }
        decimalseekbarportion = 0;
        try {
            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
        } catch (NumberFormatException nfe) {
        }
        seekbartemp = (wholeseekbarportion * 10) + decimalseekbarportion;
        mEndTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
        mEndTempValue.setText(endTempValue);

        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(tempWholePortion);
        } catch (NumberFormatException nfe) { }
        // Bytes 9-10 use the same split as bytes 7-8; for example, 100.4 gives 100 and 4.
        thePacket[9] = (byte)(bytevalue & 0xFF);
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(tempDecimalPortion);
        } catch (NumberFormatException nfe) { }
        thePacket[10] = (byte)(bytevalue & 0xFF);

        // Unit code from TEMP_CELCIUS, 1 for Fahrenheit or 2 for Celsius; bytes 7-10 hold
        // temperatures in that unit.
        thePacket[11] = (byte)TEMP_CELCIUS;

        // Send the duration (if available) - Default is 30
        try {
            // Clamps the duration text to 5..250 so that it fits one byte: "300" becomes "250",
            // "2" becomes "5", and non-numeric text becomes the default 30.
            if (Integer.parseInt(mTempDurationValue.getText().toString()) > 250) {
                mTempDurationValue.setText("250");
            }
            if (Integer.parseInt(mTempDurationValue.getText().toString()) < 5) {
                mTempDurationValue.setText("5");
            }
        } catch (NumberFormatException nfe) {
            mTempDurationValue.setText(String.valueOf(TEMP_DEFAULT_DURATION_VALUE));
        }
        // The field now holds a number in range, so the fallback of 30 only guards the parse.
        bytevalue = TEMP_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mTempDurationValue.getText().toString());
        } catch (NumberFormatException nfe) { }
        thePacket[12] = (byte)(bytevalue & 0xFF);

        // Existing temperature start flag
        bytevalue = 1;
        // Byte 13 is 1 only when the spinner shows the localized yes string; any other selection
        // sends 0.
        if (!mExistingTempStart.getSelectedItem().toString()
                .equals(getResources().getString(R.string.YesNoArray_Yes))) { bytevalue = 0; }
        thePacket[13] = (byte)(bytevalue & 0xFF);

        thePacket[14] = (byte)0x00;
        thePacket[15] = (byte)0x00;
        thePacket[16] = (byte)0x00;
        thePacket[17] = (byte)0x00;
        thePacket[18] = (byte)0x00;
        thePacket[19] = (byte)0x00;
        thePacket[20] = (byte)0x00;

        // Random packet ID
        Random r = new Random();
        // nextInt(255) returns 0..254, so the id byte is never 0xFF.
        int packetId = r.nextInt(255);
        thePacket[21] = (byte)(packetId & 0xFF);

        // Create checksum
        for(int c = 0; c < 22; c++){
            // & 0xff turns Java's signed byte into its unsigned value before summing bytes 0-21.
            int checksumByte = thePacket[c] & 0xff;
            checksum += checksumByte;
        }
        // The checksum makes all 23 bytes add up to 0xFF modulo 256: if bytes 0-21 sum to 0x1234,
        // the low byte 0x34 gives 0xFF - 0x34 = 0xCB, and 0x34 + 0xCB = 0xFF.
        thePacket[22] = (byte)(0xFF - (checksum & 0xFF));

        return(thePacket);
    }

    /*
     Utility methods
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {

        // Builds the tag string <starttemp>, <endtemp>, <tempduration>, <existingtempstart>, in
        // that order, normalizing the fields and sliders much as buildPacket does, then inserts,
        // updates or marks the Therm row deleted. saveType must be exactly "Update" or "Delete"
        // for those actions; any other value inserts.
        String tofile = "";

        String startTempValue;
        try {
            startTempValue = mStartTempValue.getText().toString();
            startTempValue.replace(" ","");
            if (startTempValue.indexOf(".") < 0) { startTempValue = startTempValue + ".0"; mStartTempValue.setText(startTempValue); }
            if (startTempValue.indexOf(".") < 1) { startTempValue = "0" + startTempValue; mStartTempValue.setText(startTempValue); }
            if (startTempValue.indexOf(".") == (startTempValue.length() - 1)) { startTempValue = startTempValue + "0"; mStartTempValue.setText(startTempValue); }
            if (startTempValue.indexOf(".") != (startTempValue.length() - 2)) { startTempValue = startTempValue.substring(0,startTempValue.indexOf("." )+2); startTempValue.replace(" ", ""); mStartTempValue.setText(startTempValue); }
            if (Double.parseDouble(startTempValue) > 110.0) { mStartTempValue.setText("110.0"); startTempValue = mStartTempValue.getText().toString(); }
            if (Double.parseDouble(startTempValue) < 0.1) { mStartTempValue.setText("0.0"); startTempValue = mStartTempValue.getText().toString(); }
        } catch (NumberFormatException nfe) {
            startTempValue = "98.6";
            if (TEMP_CELCIUS == 2) { startTempValue = "37.0"; }
        }

        String saveStartValue = startTempValue;
        // Temperatures are stored in Fahrenheit whatever the display unit: 37.0 C becomes 32 +
        // 37.0 * 1.8 = 98.6, formatted with Locale.US so that the '.' survives.
        if (TEMP_CELCIUS == 2) {
            Double celciusStartTemp = Double.parseDouble(startTempValue);
            Double fahrenheitStartTempConversion = 32 + (celciusStartTemp*1.8);
            saveStartValue = String.format(Locale.US, "%.1f", fahrenheitStartTempConversion);
        }
        try {
            tofile = tofile + "<starttemp>" + saveStartValue + "</starttemp>";
        } catch (NumberFormatException nfe) {
            tofile = tofile + "<starttemp>98.6</starttemp>";
        }

        // Update the slider as well
        StringTokenizer starttokens = new StringTokenizer(mStartTempValue.getText().toString(), ".");
        // Re-syncs the start slider from the normalized text; the label is written back after
        // setProgress because onProgressChanged overwrites it.
        String tempWholePortion = starttokens.nextToken();
        String tempDecimalPortion = starttokens.nextToken();
        int wholeseekbarportion;
        try {
            wholeseekbarportion = Integer.parseInt(tempWholePortion);
        } catch (NumberFormatException nfe) {
            wholeseekbarportion = MIN_TEMP_SLIDER_VALUE / 10;
        }
        int decimalseekbarportion = 0;
        try {
            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
        } catch (NumberFormatException nfe) {
        }
        int seekbartemp = (wholeseekbarportion * 10) + decimalseekbarportion;
        mStartTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
        mStartTempValue.setText(startTempValue);

        String endTempValue;
        try {
            endTempValue = mEndTempValue.getText().toString();
            endTempValue.replace(" ","");
            if (endTempValue.indexOf(".") < 0) { endTempValue = endTempValue + ".0"; mEndTempValue.setText(endTempValue); }
            if (endTempValue.indexOf(".") < 1) { endTempValue = "0" + endTempValue; mEndTempValue.setText(endTempValue); }
            if (endTempValue.indexOf(".") == (endTempValue.length() - 1)) { endTempValue = endTempValue + "0"; mEndTempValue.setText(endTempValue); }
            if (endTempValue.indexOf(".") != (endTempValue.length() - 2)) { endTempValue = endTempValue.substring(0,endTempValue.indexOf("." )+2); endTempValue.replace(" ", ""); mEndTempValue.setText(endTempValue); }
            if (Double.parseDouble(endTempValue) > 110.0) { mEndTempValue.setText("110.0"); endTempValue = mEndTempValue.getText().toString(); }
            if (Double.parseDouble(endTempValue) < 0.1) { mEndTempValue.setText("0.0"); endTempValue = mEndTempValue.getText().toString(); }
        } catch (NumberFormatException nfe) {
            endTempValue = "98.6";
            if (TEMP_CELCIUS == 2) { endTempValue = "37.0"; }
        }

        String saveEndValue = endTempValue;
        if (TEMP_CELCIUS == 2) {
            // Same Celsius-to-Fahrenheit conversion as for the start value; for example, 40.0 C is
            // saved as 104.0.
            Double fahrenheitEndTempConversion = 32 + (Double.parseDouble(endTempValue) * 1.8);
            saveEndValue = String.format(Locale.US, "%.1f", fahrenheitEndTempConversion);
        }
        try {
            tofile = tofile + "<endtemp>" + saveEndValue + "</endtemp>";
        } catch (NumberFormatException nfe) {
            tofile = tofile + "<endtemp>98.6</endtemp>";
        }

        StringTokenizer endtokens = new StringTokenizer(mEndTempValue.getText().toString(), ".");
        tempWholePortion = endtokens.nextToken();
        tempDecimalPortion = endtokens.nextToken();
        try {
            wholeseekbarportion = Integer.parseInt(tempWholePortion);
        } catch (NumberFormatException nfe) {
            wholeseekbarportion = MIN_TEMP_SLIDER_VALUE / 10;
        }
        decimalseekbarportion = 0;
        try {
            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
        } catch (NumberFormatException nfe) {
        }
        seekbartemp = (wholeseekbarportion * 10) + decimalseekbarportion;
        mEndTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
        mEndTempValue.setText(endTempValue);

        // Clamp the duration (if available) - Default is 30
        try {
            // Same 5..250 clamp as in buildPacket, so the stored duration is a number within one
            // byte's range.
            if (Integer.parseInt(mTempDurationValue.getText().toString()) > 250) {
                mTempDurationValue.setText("250");
            }
            if (Integer.parseInt(mTempDurationValue.getText().toString()) < 5) {
                mTempDurationValue.setText("5");
            }
        } catch (NumberFormatException nfe) {
            mTempDurationValue.setText(String.valueOf(TEMP_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile = tofile + "<tempduration>" + mTempDurationValue.getText().toString()
                    + "</tempduration>";
        } catch (NumberFormatException nfe) {
            tofile = tofile + "<tempduration>"+TEMP_DEFAULT_DURATION_VALUE+"</tempduration>";
        }

        // Existing temperature start flag
        String tofileExistingTempStart = getResources().getString(R.string.English_YesNoArray_Yes);
        // Stores the English yes/no string, not the localized one, with yes as the default;
        // loadtrend compares against the English yes string, so a saved flag reads back the same
        // in any language.
        if (mExistingTempStart.getSelectedItem().toString()
                .equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingTempStart = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile = tofile + "<existingtempstart>"+tofileExistingTempStart
                +"</existingtempstart>";

        // Write to database; the 'General' scenario is stored as -- General --
        String dbScenarioName = scenarioName;
        // Same General mapping as in the dialogs, so callers may pass either the displayed label
        // or a stored scenario name.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }

        // Update touches only non-deleted rows, while Delete marks every Therm row with this
        // scenario and name. Insert and update both set Changed to 'Y'.
        if (saveType.equals("Update")) {
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' " +
                    "AND Type='Therm' AND Scenario=? AND " +
                    "Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(
                    this,
                    getResources().getString(R.string.Trend_Updated),
                    Toast.LENGTH_SHORT
            ).show();
        } else if (saveType.equals("Delete")) {
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='Therm' AND " +
                    "Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(
                    this,
                    getResources().getString(R.string.Trend_Deleted),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            // No check for an existing row here; the create dialogs run their duplicate checks
            // before calling with "Insert".
            dbQuery = "INSERT INTO Trends VALUES('Therm',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(
                    this,
                    getResources().getString(R.string.Trend_Created),
                    Toast.LENGTH_SHORT
            ).show();
        }

    }

    /**
     * Reads the first non-deleted Therm row for the scenario and name, parses its tags back into
     * the fields and sliders, and converts the stored Fahrenheit values to Celsius when
     * TEMP_CELCIUS is 2; missing tags fall back to defaults.
     */
    public void loadtrend(String scenarioName, String trendName) {

        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }

        String trenddata = null;
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='Therm' AND Scenario=?"
                +" AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbScenarioName, trendName});
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        // With no matching row, or NULL Tags, the fields stay as they are and the not-loaded toast
        // appears.
        if (trenddata != null) {

            // Parse the trend data to update the fields (as they are organized in XML)
            String tagdatafound = null;

            // A missing start tag gives 98.6, a Fahrenheit value, which is converted below in
            // Celsius mode.
            tagdatafound = getXMLTagContents(trenddata, "<starttemp>", "</starttemp>");
            if (tagdatafound == null) {
                tagdatafound = "98.6";
            }
            mStartTempValue.setText(tagdatafound);
            if (mStartTempValue.getText().toString().equals("")) {
                mStartTempValue.setText("98.6");
            }
            String startTempValue = mStartTempValue.getText().toString();
            startTempValue.replace(" ","");
            // Same one-decimal normalization and 0.0..110.0 clamp as in buildPacket, applied to
            // the stored Fahrenheit text before any conversion.
            if (startTempValue.indexOf(".") < 0) { startTempValue = startTempValue + ".0"; mStartTempValue.setText(startTempValue); }
            if (startTempValue.indexOf(".") < 1) { startTempValue = "0" + startTempValue; mStartTempValue.setText(startTempValue); }
            if (startTempValue.indexOf(".") == (startTempValue.length() - 1)) { startTempValue = startTempValue + "0"; mStartTempValue.setText(startTempValue); }
            if (startTempValue.indexOf(".") != (startTempValue.length() - 2)) { startTempValue = startTempValue.substring(0,startTempValue.indexOf("." )+2); startTempValue.replace(" ", ""); mStartTempValue.setText(startTempValue); }
            if (Double.parseDouble(startTempValue) > 110.0) { mStartTempValue.setText("110.0"); startTempValue = mStartTempValue.getText().toString(); }
            if (Double.parseDouble(startTempValue) < 0.1) { mStartTempValue.setText("0.0"); startTempValue = mStartTempValue.getText().toString(); }
            // Stored values are Fahrenheit; in Celsius mode, 32.0 F or below shows as 0.0, and
            // anything else as (F - 32) * 5/9 with one decimal, so 98.6 gives 37.0 and 104.0 gives
            // 40.0.
            if (TEMP_CELCIUS == 2) {
                if (Double.parseDouble(startTempValue) <= 32.0) {
                    mStartTempValue.setText("0.0");
                    startTempValue = mStartTempValue.getText().toString();
                } else {
                    Double celciusStartTempConversion = (Double.parseDouble(startTempValue) - 32.0) * 0.5555555555555556;
                    mStartTempValue.setText(String.format(Locale.US, "%.1f", celciusStartTempConversion));
                    startTempValue = mStartTempValue.getText().toString();
                }
            }

            // Update the slider as well
            StringTokenizer starttokens = new StringTokenizer(mStartTempValue.getText().toString(), ".");
            // Re-syncs the start slider; the label is written back after setProgress because
            // onProgressChanged replaces it with the slider's value.
            String tempWholePortion = starttokens.nextToken();
            String tempDecimalPortion = starttokens.nextToken();
            int wholeseekbarportion;
            try {
                wholeseekbarportion = Integer.parseInt(tempWholePortion);
            } catch (NumberFormatException nfe) {
                wholeseekbarportion = MIN_TEMP_SLIDER_VALUE / 10;
            }
            int decimalseekbarportion = 0;
            try {
                decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
            } catch (NumberFormatException nfe) {
            }
            int seekbartemp = (wholeseekbarportion * 10) + decimalseekbarportion;
            mStartTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
            mStartTempValue.setText(startTempValue);

            // The end temperature goes through the same default, normalization, conversion and
            // slider sync as the start temperature.
            tagdatafound = getXMLTagContents(trenddata, "<endtemp>", "</endtemp>");
            if (tagdatafound == null) {
                tagdatafound = "98.6";
            }
            mEndTempValue.setText(tagdatafound);
            if (mEndTempValue.getText().toString().equals("")) {
                mEndTempValue.setText("98.6");
            }
            String endTempValue = mEndTempValue.getText().toString();
            endTempValue.replace(" ","");
            if (endTempValue.indexOf(".") < 0) { endTempValue = endTempValue + ".0"; mEndTempValue.setText(endTempValue); }
            if (endTempValue.indexOf(".") < 1) { endTempValue = "0" + endTempValue; mEndTempValue.setText(endTempValue); }
            if (endTempValue.indexOf(".") == (endTempValue.length() - 1)) { endTempValue = endTempValue + "0"; mEndTempValue.setText(endTempValue); }
            if (endTempValue.indexOf(".") != (endTempValue.length() - 2)) { endTempValue = endTempValue.substring(0,endTempValue.indexOf("." )+2); endTempValue.replace(" ", ""); mEndTempValue.setText(endTempValue); }
            if (Double.parseDouble(endTempValue) > 110.0) { mEndTempValue.setText("110.0"); endTempValue = mEndTempValue.getText().toString(); }
            if (Double.parseDouble(endTempValue) < 0.1) { mEndTempValue.setText("0.0"); endTempValue = mEndTempValue.getText().toString(); }
            if (TEMP_CELCIUS == 2) {
                if (Double.parseDouble(endTempValue) <= 32.0) {
                    mEndTempValue.setText("0.0");
                    endTempValue = mEndTempValue.getText().toString();
                } else {
                    Double celciusEndTempConversion = (Double.parseDouble(endTempValue) - 32.0) * 0.5555555555555556;
                    mEndTempValue.setText(String.format(Locale.US, "%.1f", celciusEndTempConversion));
                    endTempValue = mEndTempValue.getText().toString();
                }
            }

            StringTokenizer endtokens = new StringTokenizer(mEndTempValue.getText().toString(), ".");
            tempWholePortion = endtokens.nextToken();
            tempDecimalPortion = endtokens.nextToken();
            try {
                wholeseekbarportion = Integer.parseInt(tempWholePortion);
            } catch (NumberFormatException nfe) {
                wholeseekbarportion = MIN_TEMP_SLIDER_VALUE / 10;
            }
            decimalseekbarportion = 0;
            try {
                decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
            } catch (NumberFormatException nfe) {
            }
            seekbartemp = (wholeseekbarportion * 10) + decimalseekbarportion;
            mEndTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
            mEndTempValue.setText(endTempValue);

            // The duration is copied as stored, without clamping; buildPacket clamps it before
            // sending.
            tagdatafound = getXMLTagContents(trenddata, "<tempduration>", "</tempduration>");
            if (tagdatafound == null) {
                tagdatafound = String.valueOf(TEMP_DEFAULT_DURATION_VALUE);
            }
            mTempDurationValue.setText(tagdatafound);

            // Existing temperature start flag
            tagdatafound = getXMLTagContents(trenddata, "<existingtempstart>",
                    "</existingtempstart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            // A missing tag counts as yes. Spinner position 0 is chosen for the English yes
            // string, and position 1 for anything else.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingTempStart.setSelection(0);
            } else {
                mExistingTempStart.setSelection(1);
            }

            Toast.makeText(
                    this,
                    getResources().getString(R.string.Trend_Loaded),
                    Toast.LENGTH_SHORT
            ).show();

        } else {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.Trend_NotLoaded),
                    Toast.LENGTH_SHORT
            ).show();
        }

    }

    /**
     * Returns the text between the first occurrence of startTag and the first occurrence of
     * endTag, or null when either tag is absent; for example, "<endtemp>99.1</endtemp>" gives
     * "99.1".
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {

        String tagContents = null;

        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);

        // Both indices must be found; an empty pair such as "<x></x>" returns an empty string, not
        // null.
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(taStart+startTag.length(), taEnd);
        }

        return (tagContents);

    }


}
