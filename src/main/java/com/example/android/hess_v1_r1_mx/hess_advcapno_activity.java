/*
 * Lets a user set a start and goal respiration rate, start and goal CO2 value, two transition
 * durations, two existing-value flags and two waveform types, then broadcasts them as a short,
 * non-connectable Bluetooth LE advertisement whose manufacturer data is the 23-byte packet from
 * buildPacket. A transmit click restarts advertising, and delayed handlers stop it again, so a
 * broadcast lasts about advertiseTimeout unless a newer start replaces it. The same settings can
 * be saved, loaded and renamed as named trends grouped by scenario in a local SQLite table. They
 * are stored as one string of start and end tags that getXMLTagContents reads back. buildPacket
 * and savetrend both clamp the displayed values and write the corrected text back to the views, so
 * the text, the sliders and the outgoing data agree. The unit address comes from a settings file
 * that onCreate reads.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SeekBar listener for all four sliders; onProgressChanged tells them apart by
 * identity and updates the matching value text and bar color. Nested dialog callbacks read and
 * write the fields below after the methods that built the dialogs have returned.
 */
public class hess_advcapno_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    private Toolbar toolbar;
    /**
     * Log tag used only by the advertise callback.
     */
    private static final String TAG = "hess_advcapno_act";

    /**
     * Service UUID put into every advertisement beside the manufacturer data built by buildPacket.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Defaults for the sliders and durations. For respiration the slider progress is one below the
     * shown rate (see MIN_RESP_SLIDER_VALUE), so progress 19 shows 20, and the parse fallbacks use
     * RESP_DEFAULT_VALUE+1 to give that same shown value.
     */
    private static final int CO2_DEFAULT_VALUE = 39;
    private static final int CO2_DEFAULT_DURATION_VALUE = 30;
    private static final int RESP_DEFAULT_VALUE = 19;
    private static final int RESP_DEFAULT_DURATION_VALUE = 30;
    /**
     * Offset between respiration slider progress and the displayed rate: progress 0..98 displays
     * 1..99.
     */
    private static final int MIN_RESP_SLIDER_VALUE = 1;

    // Advertisement signature details
    private static final int advertiseTimeout = 1500;
    /**
     * Time of the latest startAdvertising call, in wall-clock milliseconds. The delayed stop
     * runnables compare against it, so a timer left by an older start does not cut off a newer
     * broadcast that is still within advertiseTimeout (1500 ms).
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * onCapnoClick recomputes this from clickWait on every click, so it is true only when more
     * than transmitClickDelay ms have passed since the last accepted click.
     */
    boolean transmitClickable = true;   //Prevent the transmit button clicked repeatedly
    /**
     * Minimum gap in milliseconds between accepted transmit clicks.
     */
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted transmit click. It starts at construction time, so a transmit
     * click within the first second after the activity is created is ignored.
     */
    long clickWait = System.currentTimeMillis();

    // Device ident from settings
    char deviceType = 0x00;
    /**
     * Header bytes 3 to 6 of every packet. onCreate sets all four from fixed values and the
     * settings address before the screen can be used, and nothing else changes them.
     */
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00;
    char deviceAddressLSB = 0x00;

    /**
     * Trend storage: one Trends table in which rows written here have Changed 'Y' when live and
     * 'D' once deleted or renamed away. No row is ever removed, and every SELECT in this class
     * filters on Changed <> 'D'.
     */
    private static final String DATABASE_NAME = "TrendsDB";        // Database file name
    private android.database.sqlite.SQLiteDatabase db;              // Database handle to open/save/etc.
    /**
     * Scratch holder for the current SQL text; each use assigns it right before running, so it
     * carries nothing from one call to the next.
     */
    private String dbQuery;                                         // Database query

    // Dialog Control
    private String loadScenarioChosen = null;
    /**
     * Choices made in one dialog step and read by the callbacks of the next step. They are fields
     * because those callbacks run after the enclosing method has returned. The load, save (change)
     * and rename flows each keep their own pair, so one flow does not overwrite another's choice.
     */
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    /**
     * onCreate sets the respiration sliders to max 98 and the CO2 sliders to max 99. The TextViews
     * beside them hold the values that buildPacket and savetrend actually read, and the two
     * duration views have no slider at all.
     */
    private SeekBar mStartRespSlider;
    private SeekBar mEndRespSlider;
    private SeekBar mStartCO2Slider;
    private SeekBar mEndCO2Slider;
    private TextView mStartRespValue;
    private TextView mEndRespValue;
    private TextView mRespDurationValue;
    private TextView mStartCO2Value;
    private TextView mEndCO2Value;
    private TextView mCO2DurationValue;
    /**
     * Spinner selections are compared as display text against string resources in buildPacket,
     * savetrend and loadtrend, never by position, except when loadtrend sets them.
     */
    private Spinner mExistingRespStart;
    private Spinner mCapnogramType;
    private Spinner mRRType;
    private Spinner mExistingCO2Start;

    /**
     * mBluetoothAdapter is null when the device has no Bluetooth adapter. The advertiser is then
     * null too, and it is also null when getBluetoothLeAdvertiser gives none. In either case
     * startAdvertising and stopAdvertising return without doing anything.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * Wires up the views, fills in the defaults, opens the trend database and reads the unit
     * address. The advertiser is fetched only here, once per creation of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advcapno_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set seekbar and values' attributes
        mStartRespValue = (TextView) findViewById(R.id.respstart);
        mEndRespValue = (TextView) findViewById(R.id.respend);
        mRespDurationValue = (TextView) findViewById(R.id.respduration);
        mStartCO2Value = (TextView) findViewById(R.id.CO2start);
        mEndCO2Value = (TextView) findViewById(R.id.CO2end);
        mCO2DurationValue = (TextView) findViewById(R.id.CO2duration);
        // The duration views get their defaults directly because no slider callback fills them.
        mRespDurationValue.setText(String.valueOf(RESP_DEFAULT_DURATION_VALUE));
        mCO2DurationValue.setText(String.valueOf(CO2_DEFAULT_DURATION_VALUE));
        mStartRespSlider = (SeekBar) findViewById(R.id.respstartslider);
        mStartCO2Slider = (SeekBar) findViewById(R.id.CO2startslider);
        mEndRespSlider = (SeekBar) findViewById(R.id.respendslider);
        mEndCO2Slider = (SeekBar) findViewById(R.id.CO2endslider);
        // Max is set and the listener is attached before setProgress. The first setProgress then
        // runs onProgressChanged, which fills the value text and bar color. Example: progress 19
        // on max 98 displays 20.
        mStartRespSlider.setMax(98);
        mStartRespSlider.setOnSeekBarChangeListener(this);
        mStartRespSlider.setProgress(RESP_DEFAULT_VALUE);
        mEndRespSlider.setMax(98);
        mEndRespSlider.setOnSeekBarChangeListener(this);
        mEndRespSlider.setProgress(RESP_DEFAULT_VALUE);
        // The CO2 sliders show their progress as is, so the range is 0..99 and the default
        // progress 39 displays 39.
        mStartCO2Slider.setMax(99);
        mStartCO2Slider.setOnSeekBarChangeListener(this);
        mStartCO2Slider.setProgress(CO2_DEFAULT_VALUE);
        mEndCO2Slider.setMax(99);
        mEndCO2Slider.setOnSeekBarChangeListener(this);
        mEndCO2Slider.setProgress(CO2_DEFAULT_VALUE);

        // Set YES/NO spinner values
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        // Both YES/NO spinners share this one adapter; buildPacket and savetrend read the
        // selection back by comparing text with the Yes and No string resources.
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingRespStart = (Spinner) findViewById(R.id.respexistingstart);
        mExistingRespStart.setAdapter(yesnoAdapter);
        mExistingRespStart.setSelection(1);     // Default to NO
        mExistingCO2Start = (Spinner) findViewById(R.id.CO2existingstart);
        mExistingCO2Start.setAdapter(yesnoAdapter);
        mExistingCO2Start.setSelection(1);      // Default to NO

        // Set capnogram type spinner values
        ArrayAdapter<CharSequence> capnogramTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.capnogramtype_array, R.layout.hess_spinner_item);
        capnogramTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCapnogramType = (Spinner) findViewById(R.id.capnogramtype);
        mCapnogramType.setAdapter(capnogramTypeAdapter);

        // Set respiration type spinner values
        ArrayAdapter<CharSequence> rrTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.rrtype_array, R.layout.hess_spinner_item);
        rrTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mRRType = (Spinner) findViewById(R.id.rrtype);
        mRRType.setAdapter(rrTypeAdapter);

        // Check for BTLE and initialize advertising
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter and advertiser are captured once. onResume later checks the adapter again
        // before the screen can be used.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Create the database file and capnography template table
        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // Tags holds the serialized settings string. Type is 'Capno' for every row written by this
        // class, and Changed is 'Y' on insert or update and 'D' on delete or rename.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // Load the general settings
        String ifn = "hesssettings.txt";
        // The file is read as a single modified-UTF-8 string, the format DataInputStream.readUTF
        // expects. If the file is missing or unreadable, the user sees a toast and settingsdata
        // stays a single space, which holds no tag.
        java.io.DataInputStream settingsfile;
        String settingsdata = " ";
        try {
            settingsfile = new java.io.DataInputStream(this.openFileInput(ifn));
            try {
                settingsdata = settingsfile.readUTF();
            } finally {
                settingsfile.close();
            }
        } catch (java.io.FileNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (java.io.IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Example: '<capnoaddr>0A1F</capnoaddr>' yields '0A1F', so the MSB becomes 0x0A and the
        // LSB 0x1F. The address text has to be at least four hex digits for the two substrings and
        // parses. The fallback '0000' applies only when the tag is absent.
        String capnoaddr = getXMLTagContents(settingsdata, "<capnoaddr>", "</capnoaddr>");
        if (capnoaddr == null) capnoaddr = "0000";
        deviceAddressMSB = (char) Integer.parseInt(capnoaddr.substring(0, 2), 16);
        deviceAddressLSB = (char) Integer.parseInt(capnoaddr.substring(2, 4), 16);
        // Fixed header values used by every packet sent from this screen.
        deviceType = 0x13;
        transactionType = 0x02;

        // Get unit address on display
        TextView displayCapnoAddr = (TextView) findViewById(R.id.capnounitaddress);
        // Shows the address text as read from settings, before any hex parsing.
        displayCapnoAddr.setText(getResources().getString(R.string.System_UnitAddressCapno) + capnoaddr);
    }

    /**
     * Runs on first start and whenever the screen returns to the foreground, including after the
     * Bluetooth enable request started below.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // On a double back, make sure it doesn't happen too soon and trigger accidental advertisement
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis())
            transmitClickable = true;

        // Open Bluetooth and initialize advertising
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // requests that the user enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The enable request is started and this activity finishes at once, so the screen has
            // to be opened again once Bluetooth is on. The return keeps the LE check below from
            // running on a finishing activity.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }
        // Ensures Bluetooth Low Energy is available on the device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The check runs only when the adapter exists and is enabled; without LE support the
            // screen closes after the toast.
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Stopping here means a broadcast does not outlast the screen leaving the foreground. Delayed
     * stop runnables that are already posted may still fire later and call stopAdvertising again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stop advertising
        stopAdvertising();
    }

    /**
     * Closes the handle opened in onCreate; the dialog callbacks and trend methods that use db are
     * not meant to run after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null)
            db.close();
    }

    /**
     * Create signature packet data and start advertising
     */
    private void startAdvertising() {
        // Returns silently when onCreate got no advertiser; the unavailable toast below is not
        // shown in that case.
        if (mBluetoothLeAdvertiser == null)
            return;

        // Low-latency, high-power, non-connectable broadcast with no system timeout. Only explicit
        // stopAdvertising calls end it: the timers below, the backstop in onCapnoClick, onPause
        // and restartAdvertising.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)     //no built-in timeout, stopped by the timer below
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // buildPacket runs on every start, so each broadcast reflects the current views; it also
        // clamps and rewrites those views. The packet is sent as manufacturer data under id
        // 0xFFFF, beside the service UUID. A start that the platform rejects is reported only
        // through the log in mAdvertiseCallback.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket())
                .build();

        // Start advertising or report unavailable
        if (isBluetoothAvailable()) {
            // Availability is checked on the default adapter at each start, not on the
            // mBluetoothAdapter captured in onCreate.
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // Create a timer to cut off transmission
        advertiseStarted = System.currentTimeMillis();
        // The timer is armed whether or not advertising actually started. The handler is bound to
        // the calling thread, the UI thread here, so stopAdvertising runs there. Example: with
        // starts at 0 ms and 1000 ms, the first runnable fires near 1500 ms and finds the time is
        // not past 1000+1500, so it does nothing. The second one fires about 1500 ms after its own
        // start and stops the broadcast.
        android.os.Handler advertiseEnd = new android.os.Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Close an advertisement after max time has passed
                if ((System.currentTimeMillis()) > (advertiseStarted + advertiseTimeout)) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);   // Running a timer in case advertising lingers on
    }

    /**
     * Stop BLE Advertising.
     */
    private void stopAdvertising() {
        // Passes the same callback object given to startAdvertising, which is how the platform
        // identifies the broadcast to stop.
        if (mBluetoothLeAdvertiser != null)
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    /**
     * Stopping first ends any broadcast still running from an earlier click. The new packet then
     * replaces it, instead of the start being refused because this callback is already
     * advertising.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * True only when a default adapter exists, is enabled and reports STATE_ON.
     */
    private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return !(bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON);
    }

    /* Check the Transmit button for a click and send the signature. Clicks that
     * come too close to the previous one are ignored.
     */
    public void onCapnoClick(View v) {
        // Example: with transmitClickDelay 1000, a click 800 ms after the last accepted one leaves
        // transmitClickable false and only posts the five-second backstop. A click 1200 ms after
        // it is accepted and becomes the new clickWait.
        transmitClickable = false;
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis())   //don't allow 2 clicks too close to each other
            transmitClickable = true;

        if (transmitClickable) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.CapnoButton);
            // The button turns red for about two seconds. The animate() call changes no property;
            // it only times the end action that sets the text back to black.
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();

            // Start advertising the capnography setting parameters
            restartAdvertising();
        }

        // After five seconds, stop advertising
        android.os.Handler forceAdvertiseEnd = new android.os.Handler();
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);   // Running a timer for 5 sec in case advertising lingers on
    }

    /**
     * Runs the save flow through nested dialogs. The first list offers 'create new', the general
     * entry and each stored scenario. 'Create new' asks for a scenario name and a trend name. Any
     * other choice lists that scenario's Capno trends with their own 'create new' entry, and
     * picking an existing trend offers Update or Delete. Every path that completes ends in
     * savetrend with 'Insert', 'Update' or 'Delete'.
     */
    public void onSaveTrendClick(View v) {

        // First step, choose or new scenario
        final List<String> scenarioItems = new ArrayList<>();
        // The two fixed entries come first and the stored scenarios follow; the choice is later
        // identified by comparing its text, not its index.
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Query the sqlite database for the available scenarios that are not deleted
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        // Lists scenarios of every Type, not only Capno, and leaves out '-- General --' because
        // the fixed entry above stands for it. On an empty table moveToFirst fails and isAfterLast
        // is already true, so the loop adds nothing.
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                changeScenarioChosen = scenarioNames[itemchosen].toString();

                // Create a new scenario and trend
                if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {
                    // The layout supplies both the scenarioName and trendName fields; inflating
                    // with a null parent suits dialog content, which has no parent yet.
                    View scenarioEntryView = LayoutInflater.from(hess_advcapno_activity.this).inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advcapno_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            // The checks run in order and each failing one overwrites notOKReason,
                            // so the last failure wins. Example: scenario '-- General --' with an
                            // empty trend name fails the blank check and then the reserved-name
                            // check, and the user sees the Exists message.
                            int okToCreate = 1; // 1=ok to go, 0=problem
                            String notOKReason = "";
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                okToCreate = 0; // Can't have blank names
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // A name that is exactly one space is refused as blank, the same as an
                            // empty one.
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate = 0; // Can't have blank names
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // Both the stored reserved value and its display label are refused,
                            // since either would land in the general bucket.
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                okToCreate = 0; // Can't use -- General -- as a scenario name
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            // Check if scenario exists
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            // The existence check ignores Type but skips rows flagged 'D', so a
                            // scenario name used only by deleted rows can be reused.
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{createScenarioName});
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0; // Scenario name already exists
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();

                            // A new scenario exists only through its first trend row; there is no
                            // separate scenario record.
                            if (okToCreate > 0)
                                savetrend(createScenarioName, createTrendName, "Insert");
                            else
                                Toast.makeText(hess_advcapno_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                        }
                    });
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    });
                    createScenario.show();
                } else {
                    // Brake the dialog and go a little deeper
                    final List<String> trendItems = new ArrayList<>();
                    // Only this fixed entry comes before the stored trends, so a scenario with no
                    // trends still offers creating one.
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    // The general entry's display label is mapped to the stored '-- General --'
                    // before any query. The same mapping repeats in each flow and in savetrend and
                    // loadtrend.
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                        dbSelectScenarioChosen = "-- General --";
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();

                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advcapno_activity.this);
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen = trendNames[itemchosen].toString();

                            // Create a new trend or update or delete an existing trend
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                // Same layout as the rename dialog, holding only a trend name
                                // field.
                                View trendEntryView = LayoutInflater.from(hess_advcapno_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advcapno_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1; // 1=ok to go, 0=problem
                                        String notOKReason = "";
                                        // Empty or single-space names are refused, and the
                                        // duplicate check below can replace that reason.
                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
                                            okToCreate = 0; // Can't have blank names
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }

                                        // Check if trend exists
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        // The duplicate check runs when Create is pressed, against
                                        // the stored form of the scenario chosen earlier, and only
                                        // counts live Capno rows.
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                                            dbSelectScenarioChosen = "-- General --";
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, createTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0; // Trend name already exists
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();

                                        if (okToCreate > 0)
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        else
                                            Toast.makeText(hess_advcapno_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing.
                                    }
                                });
                                createTrend.show();
                            } else {
                                // Brake dialog and prompt with update or delete options
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advcapno_activity.this);
                                // The neutral button runs Update with the current screen values,
                                // and the positive button marks the trend deleted. Both use the
                                // scenario and trend names kept in the change fields.
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                    }
                                });
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Delete");
                                    }
                                });
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing.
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
     * Runs the load flow: choose the general entry or a scenario that has Capno trends, then a
     * trend, and loadtrend copies its values into the views. Unlike the save list, this one has no
     * 'create new' entry and filters scenarios to Type 'Capno'.
     */
    public void onLoadTrendClick(View v) {

        // First step, choose a scenario
        final List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Query the sqlite database for the available scenarios that are not deleted
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario <> '-- General --' ORDER BY Scenario";
        // On an empty table the list holds only the general entry, which can still be chosen.
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                loadScenarioChosen = scenarioNames[itemchosen].toString();
                // Pull up the trends for the chosen scenario
                final List<String> trendItems = new ArrayList<>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                    dbSelectScenarioChosen = "-- General --";
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? ORDER BY Name";
                // The trend names come back sorted by name, and the dialog shows them in that
                // order.
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advcapno_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        loadTrendChosen = trendNames[itemchosen].toString();
                        // Passes the display form of the scenario; loadtrend maps the general
                        // label to '-- General --' itself.
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }
                });
                if (sqlCursor.getCount() > 0)
                    chooseTrend.show();
                else
                    Toast.makeText(hess_advcapno_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
    }

    /**
     * Runs the rename flow: pick a scenario and a trend as in the load flow, and edit the name,
     * which starts as the old name. The row is then copied under the new name with Changed 'Y',
     * and the old row is flagged 'D', so the trend keeps its Tags.
     */
    public void onRenameTrendClick(View v) {

        // First step, choose a scenario
        final List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Query the sqlite database for the available scenarios that are not deleted
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                renameScenarioChosen = scenarioNames[itemchosen].toString();
                // Pull up the trends for the chosen scenario
                final List<String> trendItems = new ArrayList<>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                    dbSelectScenarioChosen = "-- General --";
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advcapno_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen = trendNames[itemchosen].toString();

                        // Prompt to rename the trend
                        View trendEntryView = LayoutInflater.from(hess_advcapno_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                        // Because the old name is prefilled, pressing Rename without editing fails
                        // the duplicate check against that same name and shows the Exists message.
                        trendName.setText(renameTrendChosen);
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advcapno_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String renameTrendName = trendName.getText().toString();
                                int okToRename = 1; // 1=ok to go, 0=problem
                                String notOKReason = "";
                                if (renameTrendName.isEmpty() || renameTrendName.equals(" ")) {
                                    okToRename = 0; // Can't have blank names
                                    notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                }

                                // Check if trend exists
                                String dbSelectScenarioChosen = renameScenarioChosen;
                                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                                    dbSelectScenarioChosen = "-- General --";
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? AND Name=?";
                                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                                if (sqlCursor.getCount() > 0) {
                                    okToRename = 0; // Trend name already exists
                                    notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();

                                if (okToRename > 0) {
                                    // Load the original trend data
                                    String trenddata = null;
                                    // Reads Tags from the old live row using the stored scenario
                                    // form. If no row matches, trenddata stays null and the copy
                                    // is inserted with a NULL Tags value.
                                    dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? AND Name=?";
                                    sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                    if (sqlCursor.moveToFirst())
                                        trenddata = sqlCursor.getString(0);
                                    sqlCursor.close();
                                    // Add the new named trend
                                    dbQuery = "INSERT INTO Trends VALUES('Capno',?,?,?,'Y');";
                                    // The copy is inserted before the original is flagged. The
                                    // flag UPDATE has no Changed filter, so it matches every row
                                    // with the old name in that scenario, including ones already
                                    // deleted.
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, trenddata});
                                    // Flag the original trend as deleted
                                    dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='Capno' AND Scenario=? AND Name=?";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});

                                    Toast.makeText(hess_advcapno_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(hess_advcapno_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        });
                        renameTrend.show();
                    }
                });
                if (sqlCursor.getCount() > 0)
                    chooseTrend.show();
                else
                    Toast.makeText(hess_advcapno_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
    }

    /**
     * Also runs for programmatic setProgress calls, with fromUser false; onCreate, buildPacket and
     * loadtrend rely on this to refresh the text and color. Example: the start respiration slider
     * at progress 19 shows 20, and a CO2 slider at 39 shows 39.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Match the moved slider to set its progress bar color and displayed value
        if (seekBar.equals(mStartRespSlider)) {
            setRespSliderColor(progress, mStartRespSlider);
            mStartRespValue.setText(String.valueOf(progress + MIN_RESP_SLIDER_VALUE));
        } else {
            if (seekBar.equals(mEndRespSlider)) {
                setRespSliderColor(progress, mEndRespSlider);
                mEndRespValue.setText(String.valueOf(progress + MIN_RESP_SLIDER_VALUE));
            } else {
                if (seekBar.equals(mStartCO2Slider)) {
                    setCO2SliderColor(progress, mStartCO2Slider);
                    mStartCO2Value.setText(String.valueOf(progress));
                } else if (seekBar.equals(mEndCO2Slider)) {
                    setCO2SliderColor(progress, mEndCO2Slider);
                    mEndCO2Value.setText(String.valueOf(progress));
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Applies the same time check as onResume whenever a slider drag starts; onCapnoClick
        // recomputes the flag itself before it acts on it.
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis())   //don't allow 2 clicks too close to each other
            transmitClickable = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing.
    }

    /**
     * Colors a respiration bar from blue at low rates, through cyan at 50, to green at high rates,
     * after adding the display offset. Example: progress 19 means rate 20, intensity
     * (100-40)*2=120, giving rgb(0,135,255). Progress 98 means rate 99, intensity 98 and blue
     * 255-196=59, giving rgb(0,255,59). Over rates 1..99 every channel stays within 0..255.
     */
    public void setRespSliderColor(Integer progress, SeekBar seekbar) {
        // The Integer is unboxed, incremented and reboxed locally; the caller's value is
        // unchanged.
        progress += MIN_RESP_SLIDER_VALUE;
        if (progress <= 50) {
            int intensity = (100 - progress * 2) * 2;
            setProgressBarColor(seekbar, Color.rgb(0, 255 - intensity, 255));
        } else {
            int intensity = (progress - 50) * 2;
            setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - intensity * 2));
        }
    }

    /**
     * Same curve as the respiration bar but without the offset. CO2 0 gives intensity 200 and
     * rgb(0,55,255), 50 gives rgb(0,255,255), and 99 gives rgb(0,255,59).
     */
    public void setCO2SliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 50) {
            int intensity = (100 - progress * 2) * 2;
            setProgressBarColor(seekbar, Color.rgb(0, 255 - intensity, 255));
        } else {
            int intensity = (progress - 50) * 2;
            setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - intensity * 2));
        }
    }

    /**
     * Expects the bar's progress drawable to be a LayerDrawable whose layer with id progressshape
     * is a ClipDrawable; with any other drawable the cast or lookup does not yield it. SRC_IN
     * keeps the layer's shape and alpha and replaces its color, so only the filled part is tinted.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        ClipDrawable d1 = (ClipDrawable) ((LayerDrawable) seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Callback to receive information about the advertisement process.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // Both results are only logged; a failed start shows nothing to the user.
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
     * Build advertising packet to start transmission
     *
     * @return the byte array of the advertising packet to be broadcasted.
     */

    private byte[] buildPacket() {
        // Byte layout: 0-2 fixed header, 3 device type, 4-5 address, 6 transaction type, 7-9
        // respiration start, goal and duration, 10 existing-respiration flag, 11-13 CO2 start,
        // goal and duration, 14 existing-CO2 flag, 15 capnogram type, 16 respiration waveform
        // type, 17-20 zero, 21 random, 22 checksum. Building the packet also rewrites out-of-range
        // view text and moves the sliders.
        int checksum = 0;
        byte[] thePacket = new byte[23];

        thePacket[0] = 0x01;
        thePacket[1] = 0x00;
        thePacket[2] = 0x00;
        thePacket[3] = (byte) deviceType;
        thePacket[4] = (byte) deviceAddressMSB;
        thePacket[5] = (byte) deviceAddressLSB;
        thePacket[6] = (byte) transactionType;

        // RESPIRATION STARTUP VALUE
        int bytevalue;
        // Each numeric field is clamped in its view first and then read back. Example: '150'
        // becomes '99', '0' becomes '1', and non-numeric text becomes '20'; the parse that follows
        // gets the corrected value.
        try {
            if (Integer.parseInt(mStartRespValue.getText().toString()) > 99)
                mStartRespValue.setText("99");
            if (Integer.parseInt(mStartRespValue.getText().toString()) < 1)
                mStartRespValue.setText("1");
        } catch (NumberFormatException e) {
            mStartRespValue.setText(String.valueOf(RESP_DEFAULT_VALUE+1));
        }
        bytevalue = 1;
        try {
            bytevalue = Integer.parseInt(mStartRespValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }
        // Masking keeps the low 8 bits. Every clamped value is at most 250, so it fits as an
        // unsigned byte even though Java reads bytes as signed.
        thePacket[7] = (byte) (bytevalue & 0x000000ff);

        // RESPIRATION GOAL VALUE
        try {
            if (Integer.parseInt(mEndRespValue.getText().toString()) > 99)
                mEndRespValue.setText("99");
            if (Integer.parseInt(mEndRespValue.getText().toString()) < 1)
                mEndRespValue.setText("1");
        } catch (NumberFormatException e) {
            mEndRespValue.setText(String.valueOf(RESP_DEFAULT_VALUE+1));
        }
        bytevalue = 99;
        try {
            bytevalue = Integer.parseInt(mEndRespValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }
        thePacket[8] = (byte) (bytevalue & 0x000000ff);

        // RESPIRATION DURATION VALUE
        try {
            if (Integer.parseInt(mRespDurationValue.getText().toString()) > 250)
                mRespDurationValue.setText("250");
            if (Integer.parseInt(mRespDurationValue.getText().toString()) < 5)
                mRespDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mRespDurationValue.setText(String.valueOf(RESP_DEFAULT_DURATION_VALUE));
        }
        bytevalue = RESP_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mRespDurationValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }
        thePacket[9] = (byte) (bytevalue & 0x000000ff);

        // EXISTING RESPIRATION FLAG
        bytevalue = 1;
        // The flag is 1 only when the selected text equals the Yes resource; any other selection
        // sends 0.
        if (!mExistingRespStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            bytevalue = 0;
        thePacket[10] = (byte) (bytevalue & 0x000000ff);

        // CO2 STARTUP VALUE
        try {
            // CO2 text below 1 is set to '0' rather than '1', so the sent range is 0..99, the same
            // as the CO2 sliders.
            if (Integer.parseInt(mStartCO2Value.getText().toString()) > 99)
                mStartCO2Value.setText("99");
            if (Integer.parseInt(mStartCO2Value.getText().toString()) < 1)
                mStartCO2Value.setText("0");
        } catch (NumberFormatException e) {
            mStartCO2Value.setText(String.valueOf(CO2_DEFAULT_VALUE));
        }
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartCO2Value.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }
        thePacket[11] = (byte) (bytevalue & 0x000000ff);

        // CO2 GOAL VALUE
        try {
            if (Integer.parseInt(mEndCO2Value.getText().toString()) > 99)
                mEndCO2Value.setText("99");
            if (Integer.parseInt(mEndCO2Value.getText().toString()) < 1)
                mEndCO2Value.setText("0");
        } catch (NumberFormatException e) {
            mEndCO2Value.setText(String.valueOf(CO2_DEFAULT_VALUE));
        }
        bytevalue = 99;
        try {
            bytevalue = Integer.parseInt(mEndCO2Value.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }
        thePacket[12] = (byte) (bytevalue & 0x000000ff);

        // CO2 DURATION VALUE
        try {
            if (Integer.parseInt(mCO2DurationValue.getText().toString()) > 250)
                mCO2DurationValue.setText("250");
            if (Integer.parseInt(mCO2DurationValue.getText().toString()) < 5)
                mCO2DurationValue.setText("5");
        } catch (NumberFormatException e) {
            mCO2DurationValue.setText(String.valueOf(CO2_DEFAULT_DURATION_VALUE));
        }
        bytevalue = RESP_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mCO2DurationValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing
        }
        thePacket[13] = (byte) (bytevalue & 0x000000ff);

        // EXISTING CO2 FLAG
        bytevalue = 1;
        if (!mExistingCO2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            bytevalue = 0;
        thePacket[14] = (byte) (bytevalue & 0x000000ff);

        // CAPNOGRAM WAVEFORM TYPE
        bytevalue = 0;
        // Each listed display name maps to a fixed code; any selection not listed, such as a
        // normal entry, leaves 0.
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_SlopPlat)))
            bytevalue = 0x01;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Broncho)))
            bytevalue = 0x02;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Curare)))
            bytevalue = 0x03;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_ElevBase)))
            bytevalue = 0x04;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_CardOsc)))
            bytevalue = 0x05;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_ETTubeSeal)))
            bytevalue = 0x06;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Poor)))
            bytevalue = 0x07;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Flatline)))
            bytevalue = 0x08;
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_None)))
            bytevalue = 0x09;
        thePacket[15] = (byte) (bytevalue & 0x000000ff);

        // RESPIRATION WAVEFORM TYPE
        bytevalue = 0;
        // The codes here are not consecutive. Each listed name maps to the value shown, and any
        // selection not listed sends 0.
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_None)))
            bytevalue = 0x01;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Flatline)))
            bytevalue = 0x02;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Shallow)))
            bytevalue = 0x03;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Kussmaul)))
            bytevalue = 0x04;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Sighing)))
            bytevalue = 0x05;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Apnea)))
            bytevalue = 0x09;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Biots)))
            bytevalue = 0x0D;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_CheyneStokes)))
            bytevalue = 0x15;
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Ataxic)))
            bytevalue = 0x1B;
        thePacket[16] = (byte) (bytevalue & 0x000000ff);

        // Update all the sliders
        mStartRespSlider.setProgress(Integer.parseInt(mStartRespValue.getText().toString()) - MIN_RESP_SLIDER_VALUE);
        // Sets each slider from the clamped text, removing the display offset for respiration; for
        // example, '20' gives progress 19. Setting the progress also refreshes the bar colors
        // through onProgressChanged.
        mEndRespSlider.setProgress(Integer.parseInt(mEndRespValue.getText().toString()) - MIN_RESP_SLIDER_VALUE);
        mStartCO2Slider.setProgress(Integer.parseInt(mStartCO2Value.getText().toString()));
        mEndCO2Slider.setProgress(Integer.parseInt(mEndCO2Value.getText().toString()));

        // Add a modifier byte
        thePacket[17] = (byte) 0x00;
        thePacket[18] = (byte) 0x00;
        thePacket[19] = (byte) 0x00;
        thePacket[20] = (byte) 0x00;

        // Random byte so that otherwise identical packets differ
        java.util.Random transRandomGen = new java.util.Random();
        // nextInt(0xff) returns 0..254, so this byte is never 255.
        int dRand = transRandomGen.nextInt(0xff);
        thePacket[21] = (byte) (dRand & 0x000000ff);

        // CHECKSUM
        for (int counter = 0; counter < 22; counter++) {
            // The & 0xff turns a signed byte such as (byte)0xF0 into 240 before adding it, so the
            // sum uses unsigned values.
            int checksumByte = (thePacket[counter] & 0xff);
            checksum += checksumByte;
        }
        // Stores 0xFF minus the low byte of the sum of bytes 0..21, so the low byte of the sum of
        // all 23 bytes is always 0xFF. Example: a sum of 0x1234 has low byte 0x34, the checksum is
        // 0xCB, and 0x34 + 0xCB = 0xFF.
        bytevalue = 0xFF - (checksum & 0xFF);
        thePacket[22] = (byte) (bytevalue & 0x000000ff);

        return thePacket;
    }

    /**
     * Serializes the current settings into one tag string and writes it according to saveType.
     * 'Update' replaces Tags on the live rows, 'Delete' flags the rows 'D', and any other value
     * inserts a new row. Like buildPacket, it clamps the view text first, so saving also corrects
     * what is shown, and the stored numbers are the ones a transmit would send.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        // Save the trend from android to xml-like text

        String tofile = "";

        // With the defaults, the string begins
        // '<startresp>20</startresp><endresp>20</endresp><respduration>30</respduration>' and
        // continues in the same form for each field.
        try {
            if (Integer.parseInt(mStartRespValue.getText().toString()) > 99)
                mStartRespValue.setText("99");
            if (Integer.parseInt(mStartRespValue.getText().toString()) < 1)
                mStartRespValue.setText("1");
        } catch (NumberFormatException e) {
            mStartRespValue.setText(String.valueOf(RESP_DEFAULT_VALUE+1));
        }
        try {
            tofile += "<startresp>" + mStartRespValue.getText().toString() + "</startresp>";
        } catch (NumberFormatException e) {
            tofile += "<startresp>" + MIN_RESP_SLIDER_VALUE + "</startresp>";
        }

        try {
            if (Integer.parseInt(mEndRespValue.getText().toString()) > 99)
                mEndRespValue.setText("99");
            if (Integer.parseInt(mEndRespValue.getText().toString()) < 1)
                mEndRespValue.setText("1");
        } catch (NumberFormatException e) {
            mEndRespValue.setText(String.valueOf(RESP_DEFAULT_VALUE+1));
        }
        try {
            tofile += "<endresp>" + mEndRespValue.getText().toString() + "</endresp>";
        } catch (NumberFormatException e) {
            tofile += "<endresp>99</endresp>";
        }

        try {
            if (Integer.parseInt(mRespDurationValue.getText().toString()) > 250)
                mRespDurationValue.setText("250");
            if (Integer.parseInt(mRespDurationValue.getText().toString()) < 5)
                mRespDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mRespDurationValue.setText(String.valueOf(RESP_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile += "<respduration>" + mRespDurationValue.getText().toString() + "</respduration>";
        } catch (NumberFormatException e) {
            tofile += "<respduration>" + RESP_DEFAULT_DURATION_VALUE + "</respduration>";
        }

        // Stores the English_ resource text instead of the displayed text; loadtrend compares
        // against the same English_ strings. Any selection other than the No entry is saved as
        // Yes.
        String tofileExistingRespStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingRespStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))
            tofileExistingRespStart = getResources().getString(R.string.English_YesNoArray_No);
        tofile += "<existingrespstart>" + tofileExistingRespStart + "</existingrespstart>";

        try {
            if (Integer.parseInt(mStartCO2Value.getText().toString()) > 99)
                mStartCO2Value.setText("99");
            if (Integer.parseInt(mStartCO2Value.getText().toString()) < 1)
                mStartCO2Value.setText("0");
        } catch (NumberFormatException e) {
            mStartCO2Value.setText(String.valueOf(CO2_DEFAULT_VALUE));
        }
        try {
            tofile += "<startCO2>" + mStartCO2Value.getText().toString() + "</startCO2>";
        } catch (NumberFormatException e) {
            tofile += "<startCO2>0</startCO2>";
        }

        try {
            if (Integer.parseInt(mEndCO2Value.getText().toString()) > 99)
                mEndCO2Value.setText("99");
            if (Integer.parseInt(mEndCO2Value.getText().toString()) < 1)
                mEndCO2Value.setText("0");
        } catch (NumberFormatException e) {
            mEndCO2Value.setText(String.valueOf(CO2_DEFAULT_VALUE));
        }
        try {
            tofile += "<endCO2>" + mEndCO2Value.getText().toString() + "</endCO2>";
        } catch (NumberFormatException e) {
            tofile += "<endCO2>99</endCO2>";
        }

        try {
            if (Integer.parseInt(mCO2DurationValue.getText().toString()) > 250)
                mCO2DurationValue.setText("250");
            if (Integer.parseInt(mCO2DurationValue.getText().toString()) < 5)
                mCO2DurationValue.setText("5");
        } catch (NumberFormatException e) {
            mCO2DurationValue.setText(String.valueOf(CO2_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile += "<CO2duration>" + mCO2DurationValue.getText().toString() + "</CO2duration>";
        } catch (NumberFormatException e) {
            tofile += "<CO2duration>" + CO2_DEFAULT_DURATION_VALUE + "</CO2duration>";
        }

        String tofileExistingCO2Start = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingCO2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))
            tofileExistingCO2Start = getResources().getString(R.string.English_YesNoArray_No);
        tofile += "<existingCO2start>" + tofileExistingCO2Start + "</existingCO2start>";

        // Starts from Normal and is overwritten on a match, so any selection not listed is saved
        // as Normal.
        String tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_Normal);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_None)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_None);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_SlopPlat)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_SlopPlat);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Broncho)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_Broncho);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Curare)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_Curare);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_ElevBase)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_ElevBase);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_CardOsc)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_CardOsc);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_ETTubeSeal)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_ETTubeSeal);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Poor)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_Poor);
        if (mCapnogramType.getSelectedItem().toString().equals(getResources().getString(R.string.CapnogramWaveTypeArray_Flatline)))
            tofileCapnoWavetype = getResources().getString(R.string.English_CapnogramWaveTypeArray_Flatline);
        tofile += "<capnogramtype>" + tofileCapnoWavetype + "</capnogramtype>";

        String tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Normal);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_None)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_None);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Flatline)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Flatline);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Shallow)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Shallow);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Kussmaul)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Kussmaul);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Sighing)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Sighing);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Apnea)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Apnea);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Biots)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Biots);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_CheyneStokes)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_CheyneStokes);
        if (mRRType.getSelectedItem().toString().equals(getResources().getString(R.string.RRWaveTypeArray_Ataxic)))
            tofileRRWavetype = getResources().getString(R.string.English_RRWaveTypeArray_Ataxic);
        tofile += "<rrtype>" + tofileRRWavetype + "</rrtype>";

        // Update an existing trend or create a new trend
        String dbScenarioName = scenarioName;
        // Maps the general display label to the stored '-- General --', the same form the dialogs
        // query with.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName = "-- General --";
        // Update changes every live Capno row with this scenario and name. Delete has no Changed
        // filter and flags every matching row.
        if (saveType.equals("Update")) {
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        } else if (saveType.equals("Delete")) {
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='Capno' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        } else {
            // The insert makes no duplicate check of its own; both dialog paths that pass 'Insert'
            // run that check before calling.
            dbQuery = "INSERT INTO Trends VALUES('Capno',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the Tags string of the live row and fills each value view from its tag, or from a
     * default when the tag is absent. It selects the spinners by matching the English_ strings and
     * then moves the sliders. Loaded values are not clamped here; that happens on the next
     * buildPacket or savetrend.
     */
    public void loadtrend(String scenarioName, String trendName) {
        // Load the trend from xml-like text for editing
        String tagdatafound;
        String trenddata;

        // Load the original trend data
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName = "-- General --";
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbScenarioName, trendName});
        // Takes the first matching live row. If none matches, only the Trend_NotLoaded toast
        // appears and the views keep their current values.
        if (sqlCursor.moveToFirst())
            trenddata = sqlCursor.getString(0);
        else
            trenddata = null;
        sqlCursor.close();

        if (trenddata != null) {
            tagdatafound = getXMLTagContents(trenddata, "<startresp>", "</startresp>");
            // Defaults for missing tags: start rate 1, goal rate 99, both durations 30, start CO2
            // 0, goal CO2 99, and Yes for both existing flags.
            if (tagdatafound == null) tagdatafound = String.valueOf(MIN_RESP_SLIDER_VALUE);
            mStartRespValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endresp>", "</endresp>");
            if (tagdatafound == null) tagdatafound = String.valueOf(99);
            mEndRespValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<respduration>", "</respduration>");
            if (tagdatafound == null) tagdatafound = String.valueOf(RESP_DEFAULT_DURATION_VALUE);
            mRespDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingrespstart>", "</existingrespstart>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            // Only the exact English_ Yes text selects index 0; anything else selects index 1.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                mExistingRespStart.setSelection(0);
            else
                mExistingRespStart.setSelection(1);

            tagdatafound = getXMLTagContents(trenddata, "<startCO2>", "</startCO2>");
            if (tagdatafound == null) tagdatafound = String.valueOf(0);
            mStartCO2Value.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endCO2>", "</endCO2>");
            if (tagdatafound == null) tagdatafound = String.valueOf(99);
            mEndCO2Value.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<CO2duration>", "</CO2duration>");
            if (tagdatafound == null) tagdatafound = String.valueOf(CO2_DEFAULT_DURATION_VALUE);
            mCO2DurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingCO2start>", "</existingCO2start>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                mExistingCO2Start.setSelection(0);
            else
                mExistingCO2Start.setSelection(1);

            tagdatafound = getXMLTagContents(trenddata, "<capnogramtype>", "</capnogramtype>");
            if (tagdatafound == null)
                tagdatafound = getResources().getString(R.string.English_CapnogramWaveTypeArray_Normal);
            // A name's index is its position in this chain, from 0 for Normal up to 9 for
            // Flatline, so the chain has to follow the order of capnogramtype_array. A name that
            // matches none leaves the spinner as it was.
            int spinnerIndex = 0;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_Normal)))
                mCapnogramType.setSelection(spinnerIndex);  // default = NORMAL
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_None)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_SlopPlat)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_Broncho)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_Curare)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_ElevBase)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_CardOsc)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_ETTubeSeal)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_Poor)))
                mCapnogramType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_CapnogramWaveTypeArray_Flatline)))
                mCapnogramType.setSelection(spinnerIndex);

            tagdatafound = getXMLTagContents(trenddata, "<rrtype>", "</rrtype>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_RRWaveTypeArray_Normal);
            // Here Flatline is checked last, at index 9, after Ataxic at 8; this chain likewise
            // has to follow the order of rrtype_array.
            spinnerIndex = 0;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Normal)))
                mRRType.setSelection(spinnerIndex);  // default = NORMAL
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_None)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Shallow)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Kussmaul)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Sighing)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Apnea)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Biots)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_CheyneStokes)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Ataxic)))
                mRRType.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_RRWaveTypeArray_Flatline)))
                mRRType.setSelection(spinnerIndex);

            // Update all the sliders
            mStartRespSlider.setProgress(Integer.parseInt(mStartRespValue.getText().toString()) - MIN_RESP_SLIDER_VALUE);
            // SeekBar clamps progress to 0..max, so a stored start rate of '150' moves that slider
            // to 98.
            mEndRespSlider.setProgress(Integer.parseInt(mEndRespValue.getText().toString()) - MIN_RESP_SLIDER_VALUE);
            mStartCO2Slider.setProgress(Integer.parseInt(mStartCO2Value.getText().toString()));
            mEndCO2Slider.setProgress(Integer.parseInt(mEndCO2Value.getText().toString()));

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null when either tag is
     * absent. The tags are plain substrings, not parsed XML. Example: data '<endCO2>45</endCO2>'
     * with '<endCO2>' and '</endCO2>' gives start 0 and end 10, and substring(8, 10) is '45'.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        // endTag is searched from the beginning of data, not from where startTag was found.
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if (taStart >= 0 && taEnd >= 0)
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        return tagContents;
    }

}
