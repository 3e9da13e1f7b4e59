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
import java.util.Random;

/**
 * This screen sets pulse and SpO2 start, goal and duration, two existing-value flags, the
 * arrhythmia rate and type and the SpO2 wave type. Transmit sends them once as a short BLE
 * manufacturer-data advertisement. The same settings can be saved, loaded and renamed as named
 * PulseOx trends under a scenario in the local Trends table.
 */
public class hess_advpulseox_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    private Toolbar toolbar;
    private static final String TAG = "hess_advpulseox_act";

    /**
     * Generic Access 16-bit UUID in the Bluetooth base form. It is listed in the advertisement
     * next to the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Defaults are slider positions. Pulse shows progress plus 1, so 59 appears as 60; ox shows
     * progress as is, so 98 appears as 98.
     */
    private static final int PULSE_DEFAULT_VALUE = 59;
    private static final int OX_DEFAULT_VALUE = 98;
    private static final int PULSE_DEFAULT_DURATION_VALUE = 30;
    private static final int OX_DEFAULT_DURATION_VALUE = 30;

    // Advertisement signature details
    private static final int advertiseTimeout = 1500;
    /**
     * Time of the latest advertisement start. Only a timer that fires more than advertiseTimeout
     * after this stops the advertisement.
     */
    private long advertiseStarted = System.currentTimeMillis();
    boolean transmitClickable = true;   //Prevent the transmit button clicked repeatedly
    int transmitClickDelay = 1000;
    /**
     * Time of the last counted Transmit press. It starts at creation, so a press within the first
     * second is ignored.
     */
    long clickWait = System.currentTimeMillis();

    // Device ident from settings
    char deviceType = 0x00;
    /**
     * Set in onCreate from the settings file and placed in packet bytes 3 to 6.
     */
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00;
    char deviceAddressLSB = 0x00;

    private static final String DATABASE_NAME = "TrendsDB";        // Database file name
    private android.database.sqlite.SQLiteDatabase db;              // Database handle to open/save/etc.
    private String dbQuery;                                         // Database query

    // Dialog Control
    private String loadScenarioChosen = null;
    /**
     * These hold the choices from earlier dialog steps, so later button callbacks can read them.
     */
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    private SeekBar mStartPulseSlider;
    private SeekBar mEndPulseSlider;
    private SeekBar mStartOxSlider;
    private SeekBar mEndOxSlider;
    private TextView mStartPulseValue;
    private TextView mEndPulseValue;
    private TextView mPulseDurationValue;
    private TextView mStartOxValue;
    private TextView mEndOxValue;
    private TextView mOxDurationValue;
    private Spinner mExistingPulseStart;
    private Spinner mArrhythmiaRate;
    private Spinner mArrhythmiaType;
    private Spinner mSPO2Type;
    private Spinner mExistingOxStart;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advpulseox_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set seekbar and values' attributes
        mStartPulseValue = (TextView) findViewById(R.id.pulsestart);
        mEndPulseValue = (TextView) findViewById(R.id.pulseend);
        mPulseDurationValue = (TextView) findViewById(R.id.pulseduration);
        mStartOxValue = (TextView) findViewById(R.id.oxstart);
        mEndOxValue = (TextView) findViewById(R.id.oxend);
        mOxDurationValue = (TextView) findViewById(R.id.oxduration);
        mPulseDurationValue.setText(String.valueOf(PULSE_DEFAULT_DURATION_VALUE));
        mOxDurationValue.setText(String.valueOf(OX_DEFAULT_DURATION_VALUE));
        mStartPulseSlider = (SeekBar) findViewById(R.id.pulsestartslider);
        mStartOxSlider = (SeekBar) findViewById(R.id.oxstartslider);
        mEndPulseSlider = (SeekBar) findViewById(R.id.pulseendslider);
        mEndOxSlider = (SeekBar) findViewById(R.id.oxendslider);
        // Pulse shows progress + 1, so max 288 gives 1..289. Ox shows progress directly, so max
        // 100 gives 0..100. The listener is set before setProgress, so the first change fills in
        // the value text and the bar color.
        mStartPulseSlider.setMax(288);
        mStartPulseSlider.setOnSeekBarChangeListener(this);
        mStartPulseSlider.setProgress(PULSE_DEFAULT_VALUE);
        mEndPulseSlider.setMax(288);
        mEndPulseSlider.setOnSeekBarChangeListener(this);
        mEndPulseSlider.setProgress(PULSE_DEFAULT_VALUE);
        mStartOxSlider.setMax(100);
        mStartOxSlider.setOnSeekBarChangeListener(this);
        mStartOxSlider.setProgress(OX_DEFAULT_VALUE);
        mEndOxSlider.setMax(100);
        mEndOxSlider.setOnSeekBarChangeListener(this);
        mEndOxSlider.setProgress(OX_DEFAULT_VALUE);

        // Set YES/NO spinner values
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingPulseStart = (Spinner) findViewById(R.id.pulseexistingstart);
        mExistingPulseStart.setAdapter(yesnoAdapter);
        // Yes is index 0 and No is index 1; loadtrend relies on the same positions.
        mExistingPulseStart.setSelection(1);     // Default to NO
        mExistingOxStart = (Spinner) findViewById(R.id.oxexistingstart);
        mExistingOxStart.setAdapter(yesnoAdapter);
        mExistingOxStart.setSelection(1);        // Default to NO

        // Set arrhythmia rate and type spinner values
        ArrayAdapter<CharSequence> arrhythmiaRateAdapter = ArrayAdapter.createFromResource(this,
                R.array.arrhythmiarate_array, R.layout.hess_spinner_item);
        arrhythmiaRateAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mArrhythmiaRate = (Spinner) findViewById(R.id.arrhythmiarate);
        mArrhythmiaRate.setAdapter(arrhythmiaRateAdapter);
        ArrayAdapter<CharSequence> arrhythmiaTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.arrhythmiatype_array, R.layout.hess_spinner_item);
        arrhythmiaTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mArrhythmiaType = (Spinner) findViewById(R.id.arrhythmiatype);
        mArrhythmiaType.setAdapter(arrhythmiaTypeAdapter);

        // Set SPO2 wave type spinner values
        ArrayAdapter<CharSequence> spo2TypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.spo2type_array, R.layout.hess_spinner_item);
        spo2TypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSPO2Type = (Spinner) findViewById(R.id.spo2type);
        mSPO2Type.setAdapter(spo2TypeAdapter);

        // Check for BTLE and initialize advertising
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null)
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

        // Create the database file and the Trends table
        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // Load the general settings
        String ifn = "hesssettings.txt";
        // On any read failure settingsdata stays a single space, no tag is found, and the address
        // falls back to 0000.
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
        String pulseoxaddr = getXMLTagContents(settingsdata, "<pulseoxaddr>", "</pulseoxaddr>");
        if (pulseoxaddr == null) pulseoxaddr = "0000";
        // pulseoxaddr must start with four hex digits: "1A2B" gives MSB 0x1A and LSB 0x2B.
        deviceAddressMSB = (char) Integer.parseInt(pulseoxaddr.substring(0, 2), 16);
        deviceAddressLSB = (char) Integer.parseInt(pulseoxaddr.substring(2, 4), 16);
        // These are fixed for this screen and sent as packet bytes 3 and 6.
        deviceType = 0x11;
        transactionType = 0x02;

        // Get unit address on display
        TextView displayPulseoxAddr = (TextView) findViewById(R.id.pulseoxunitaddress);
        displayPulseoxAddr.setText(getResources().getString(R.string.System_UnitAddressPO) + pulseoxaddr);
    }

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
            // The activity closes after asking to enable Bluetooth, so the user reopens it
            // afterwards. The return skips the LE check.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }
        // Ensures Bluetooth Low Energy is available on the device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Stopping here ends any advertisement when the screen leaves the front. Timers still
        // pending fire later, but they only call stopAdvertising.
        super.onPause();

        // Stop advertising
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    /**
     * Create signature packet data and start advertising
     */
    private void startAdvertising() {
        // The advertiser is null when Bluetooth was off or advertising was unsupported at
        // creation; a press then sends nothing.
        if (mBluetoothLeAdvertiser == null)
            return;

        // Low latency and high power give the short burst the best chance of being picked up.
        // Non-connectable, so receivers only read the data. A timeout of 0 means the stack never
        // ends it by itself; the Handler below and the 5-second timer in onPulseOxClick are what
        // stop it.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)     //no built-in timeout, stopped by the timer below
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // The 16-bit service UUID field takes 4 bytes (length, type, UUID). The manufacturer field
        // takes 27 (length, type, two-byte id, 23-byte packet). That is 31 in all, the whole
        // legacy advertising payload, so the packet cannot grow and the name and TX power cannot
        // be added.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket())
                .build();

        // Start advertising or report unavailable
        if (isBluetoothAvailable()) {
            // The same mAdvertiseCallback object is what stopAdvertising uses to find this
            // advertisement, so it must not be replaced between start and stop.
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // Create a timer to cut off transmission
        advertiseStarted = System.currentTimeMillis();
        // Every start records its own time, and each posted check measures from the latest start.
        // A check left over from an earlier press does nothing while the newer advertisement is
        // younger than advertiseTimeout. For example, after a restart at 1000 ms, the old check
        // fires 500 ms into the new advertisement and skips the stop. The Handler runs on the
        // calling thread's looper, the UI thread here.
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
        if (mBluetoothLeAdvertiser != null)
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    private void restartAdvertising() {
        // Stop must come first: starting again with a callback that is still advertising fails,
        // and the new packet would not be sent.
        stopAdvertising();
        startAdvertising();
    }

    private boolean isBluetoothAvailable() {
        // This is checked at each start because Bluetooth can be turned off while the screen is
        // open.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return !(bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON);
    }

    /* Check the Transmit button for a click and send the signature. Clicks that
     * come too close to the previous one are ignored.
     */
    public void onPulseOxClick(View v) {
        // A press counts only when more than transmitClickDelay (1000 ms) has passed since the
        // last counted press. clickWait moves only on counted presses, so fast repeated taps do
        // not stretch the lockout. Taps at 0, 500 and 1100 ms send at 0 and 1100.
        transmitClickable = false;
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis())   //don't allow 2 clicks too close to each other
            transmitClickable = true;

        if (transmitClickable) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.PulseOxButton);
            // Red text for 2 s shows the press was taken; the animation only times the switch back
            // to black.
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();

            // Start advertising the pulse oximetry setting parameters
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

    public void onSaveTrendClick(View v) {

        // First step, choose or new scenario
        final List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Query the sqlite database for the available scenarios that are not deleted
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        // Scenarios of every Type are listed, so a PulseOx trend can be added to a scenario that so
        // far holds only other types. The two fixed entries come first: item 0 creates a scenario
        // and item 1 is General.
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
                    View scenarioEntryView = LayoutInflater.from(hess_advpulseox_activity.this).inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advpulseox_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            int okToCreate = 1; // 1=ok to go, 0=problem
                            String notOKReason = "";
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                okToCreate = 0; // Can't have blank names
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // A single space is rejected as blank; two or more spaces are not.
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate = 0; // Can't have blank names
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // '-- General --' is the stored name of the general scenario, and the
                            // localized label maps to it, so neither may name a new scenario. Each
                            // failed check overwrites notOKReason, so the toast shows the last
                            // check that failed.
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                okToCreate = 0; // Can't use -- General -- as a scenario name
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            // Check if scenario exists
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            // This check covers every Type, not only PulseOx, so a scenario that
                            // holds only other types still counts as existing.
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{createScenarioName});
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0; // Scenario name already exists
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();

                            if (okToCreate > 0)
                                savetrend(createScenarioName, createTrendName, "Insert");
                            else
                                Toast.makeText(hess_advpulseox_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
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
                    // Index 0 is always the create entry; the rest are existing trend names in
                    // this scenario.
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    // The localized General label shown in the list is mapped to the stored '--
                    // General --' before any query.
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                        dbSelectScenarioChosen = "-- General --";
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();

                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpulseox_activity.this);
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen = trendNames[itemchosen].toString();

                            // Create a new trend or update or delete an existing trend
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                View trendEntryView = LayoutInflater.from(hess_advpulseox_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advpulseox_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1; // 1=ok to go, 0=problem
                                        String notOKReason = "";
                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
                                            okToCreate = 0; // Can't have blank names
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }

                                        // Check if trend exists
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                                            dbSelectScenarioChosen = "-- General --";
                                        // The new name is checked only within this scenario and
                                        // Type, so the same trend name may exist under another
                                        // scenario.
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, createTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0; // Trend name already exists
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();

                                        // The display name is passed because savetrend maps the
                                        // General label itself.
                                        if (okToCreate > 0)
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        else
                                            Toast.makeText(hess_advpulseox_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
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
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advpulseox_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Update and Delete act on the scenario and trend picked
                                        // in the earlier dialogs, held in these fields until the
                                        // next pick.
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

    public void onLoadTrendClick(View v) {

        // First step, choose a scenario
        final List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Query the sqlite database for the available scenarios that are not deleted
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario <> '-- General --' ORDER BY Scenario";
        // Only scenarios that hold live PulseOx trends are listed. General is always offered, even
        // when it is empty.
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
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpulseox_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        loadTrendChosen = trendNames[itemchosen].toString();
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }
                });
                if (sqlCursor.getCount() > 0)
                    chooseTrend.show();
                else
                    Toast.makeText(hess_advpulseox_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
    }

    public void onRenameTrendClick(View v) {

        // First step, choose a scenario
        final List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        // Query the sqlite database for the available scenarios that are not deleted
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario <> '-- General --' ORDER BY Scenario";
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
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpulseox_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen = trendNames[itemchosen].toString();

                        // Prompt to rename the trend
                        View trendEntryView = LayoutInflater.from(hess_advpulseox_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                        trendName.setText(renameTrendChosen);
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advpulseox_activity.this);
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
                                // Only live rows are checked, so keeping the old name unchanged is
                                // rejected as an existing name.
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? AND Name=?";
                                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                                if (sqlCursor.getCount() > 0) {
                                    okToRename = 0; // Trend name already exists
                                    notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();

                                if (okToRename > 0) {
                                    // Load the original trend data
                                    String trenddata = null;
                                    // Tags are read from the live row under the old name before
                                    // any write.
                                    dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? AND Name=?";
                                    sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                    if (sqlCursor.moveToFirst())
                                        trenddata = sqlCursor.getString(0);
                                    sqlCursor.close();
                                    // Add the new named trend
                                    dbQuery = "INSERT INTO Trends VALUES('PulseOx',?,?,?,'Y');";
                                    // The copy is inserted before the old row is marked. The
                                    // mark's WHERE has no Changed filter, but it matches only the
                                    // old Name, so the new row is left alone.
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, trenddata});
                                    // Flag the original trend as deleted
                                    dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='PulseOx' AND Scenario=? AND Name=?";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});

                                    Toast.makeText(hess_advpulseox_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(hess_advpulseox_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(hess_advpulseox_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(mStartPulseSlider)) {
            setPulseSliderColor(progress, mStartPulseSlider);
            // Pulse text is progress + 1 to undo the slider offset. Ox text is the raw progress.
            mStartPulseValue.setText(String.valueOf(progress+1));
        } else if (seekBar.equals(mEndPulseSlider)) {
            setPulseSliderColor(progress, mEndPulseSlider);
            mEndPulseValue.setText(String.valueOf(progress+1));
        } else if (seekBar.equals(mStartOxSlider)) {
            setOxSliderColor(progress, mStartOxSlider);
            mStartOxValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndOxSlider)) {
            setOxSliderColor(progress, mEndOxSlider);
            mEndOxValue.setText(String.valueOf(progress));
        }
    }

    /**
     * Touching a slider also re-arms the transmit button once the delay has passed.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait+transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // All the work is handled elsewhere, so we don't use it here.
        // But we need to include the method since we are using an interface.
    }

    /**
     * Maps pulse 1-289 across four ranges of 75: blue to cyan, cyan to green, green to yellow,
     * yellow to red. Integer division by 3 makes the color change in steps of three.
     */
    public void setPulseSliderColor(Integer progress, SeekBar seekbar) {

        if (progress+1 <= 150) {
            // Less than or equal to 150.
            // Normalize between 0 and 100 instead of 1 and 300. Divide by 3 and round down.
            int scaledProgress = (progress+1) / 3;
            scaledProgress = scaledProgress*2;      // Integral numbers, gets multiplied to get changes over.
            if (progress+1 <= 75) {
                // Page 1 of sliding.
                // Green rises up to 255 over page 1.
                int greenValue = 255 - ((100 - (scaledProgress * 2)) * 2);  // Doubly controlled/normalized between 0 and 100. Shift it to offset between 255 and 55.
                // Example: pulse 3 gives scaled 2 and green 63. Pulse 75 gives scaled 50 and green
                // 255.
                setProgressBarColor(seekbar, Color.rgb(0, greenValue, 255));
            } else {
                // Page 2 of sliding.
                // Blue falls from 255 over page 2.
                int blueValue = 255 - (((scaledProgress-50) * 2) * 2);      // Same normalization, followed by a mirror.
                // Example: pulse 76 gives blue 255. Pulse 150 gives scaled 100 and blue 55.
                setProgressBarColor(seekbar, Color.rgb(0, 255, blueValue));
            }
        } else {
            // Greater than 150.
            // Normalize between 0 and 100 instead of 1 and 300. Divide by 3 and round down.
            int scaledProgress = ((progress+1) / 3) - 50;
            scaledProgress = scaledProgress*2;      // Integral numbers, gets multiplied to get changes over.
            if (progress+1 <= 225) {
                // Page 3 of sliding.
                // Red rises up to 255 over page 3 (normalized)
                int redValue = 255 - ((100 - (scaledProgress * 2)) * 2);    // 55 to 255.
                // Example: pulse 151 gives scaled 0 and red 55. Pulse 225 gives scaled 50 and red
                // 255.
                setProgressBarColor(seekbar, Color.rgb(redValue, 255, 0));
            } else {
                // Page 4 of sliding.
                // Green falls from 255 over page 4.
                int greenValue = 255 - ((scaledProgress - 50) * 2) * 2;
                // Example: pulse 226 gives green 255. Pulse 289 gives scaled 92 and green 87.
                setProgressBarColor(seekbar, Color.rgb(255, greenValue, 0));
            }
        }
    }

    public void setOxSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 50) {
            // Less than or equal to 50.
            // Red rises from 55 to 255 over the range 0 to 50.
            int redNormalized = (progress * 2);         // Makes changes are over twice the space.
            // Example: 0 gives red 55. 50 gives red 255.
            int redValue = 255 - (((100-redNormalized)*2));
            setProgressBarColor(seekbar, Color.rgb(redValue, 0, 255));
        } else {
            // Greater than 50.
            // Blue falls from 255 to 55 over the range 51 to 100.
            int blueNormalized = ((progress-50) * 2);   // Makes changes are over twice the space.
            // Example: 51 gives blue 251. 100 gives blue 55.
            int blueValue = 255-(blueNormalized*2);
            setProgressBarColor(seekbar, Color.rgb(255, 0, blueValue));
        }
    }

    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        // Requires the progress drawable to be a LayerDrawable whose progressshape layer is a
        // ClipDrawable. Otherwise the casts throw. SRC_IN tints only the drawn pixels.
        ClipDrawable d = (ClipDrawable) ((LayerDrawable) seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Callback to receive information about the advertisement process.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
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
     * Builds the 23-byte manufacturer payload: bytes 0-2 header 1,0,0; 3 device type; 4-5 address;
     * 6 transaction type; 7-8 and 9-10 pulse start and end; 11 pulse duration; 12 existing pulse
     * start; 13-14 arrhythmia rate and type; 15-16 ox start and end; 17 ox duration; 18 existing
     * ox start; 19 SPO2 type; 20 zero; 21 random 0-254; 22 checksum. Bytes 7-21 stay zero unless
     * the transaction type is 0x02.
     */
    private byte[] buildPacket() {
        byte[] thePacket = new byte[23];
        int checksumByte=0;
        int checksum=0;

        // Header (three bytes)
        thePacket[0] = 1;
        thePacket[1] = 0;
        thePacket[2] = 0;

        // Set destination (device) type/address and transaction type.
        thePacket[3] = (byte) deviceType ;

        // Address is hex; two bytes.
        thePacket[4] = (byte) deviceAddressMSB ;
        thePacket[5] = (byte) deviceAddressLSB ;

        // Transaction type.
        thePacket[6] = (byte) transactionType ;

        // Pulse/Ox
        if (transactionType == 0x02) {


            // Two bytes for pulse start value.
            // Just make sure the pulse start is between 300 and 1.
            try {
                // Out-of-range text is written back into the view itself, so the screen matches
                // what is sent. Text that does not parse becomes 60.
                if (Integer.parseInt(mStartPulseValue.getText().toString())>300) {
                    mStartPulseValue.setText("300");
                }
                if (Integer.parseInt(mStartPulseValue.getText().toString())<1) {
                    mStartPulseValue.setText("1");
                }
            } catch(NumberFormatException e) {
                mStartPulseValue.setText(String.valueOf(60));
            }

            int bytevalue = 1;
            try {
                bytevalue = Integer.parseInt(mStartPulseValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            // The pulse goes out big-endian in two bytes. Example: 289 becomes 0x01, 0x21.
            thePacket[7] = (byte) ((bytevalue >> 8) & 0xFF);
            thePacket[8] = (byte) (bytevalue & 0xFF);

            // Two bytes for pulse end value.
            // Just make sure the pulse end is between 300 and 1.
            try {
                if (Integer.parseInt(mEndPulseValue.getText().toString())>300) {
                    mEndPulseValue.setText("300");
                }
                if (Integer.parseInt(mEndPulseValue.getText().toString())<1) {
                    mEndPulseValue.setText("1");
                }
            } catch(NumberFormatException e) {
                mEndPulseValue.setText(String.valueOf(60));
            }
            bytevalue = 300;
            try {
                bytevalue = Integer.parseInt(mEndPulseValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            thePacket[9] = (byte) ((bytevalue >> 8) & 0xFF);
            thePacket[10] = (byte) (bytevalue & 0xFF);

            // One byte for duration value.
            // Just make sure the duration is between 5 and 250.
            try {
                if (Integer.parseInt(mPulseDurationValue.getText().toString())>250) {
                    mPulseDurationValue.setText("250");
                }
                if (Integer.parseInt(mPulseDurationValue.getText().toString())<5) {
                    mPulseDurationValue.setText("5");
                }
            } catch(NumberFormatException e) {
                mPulseDurationValue.setText(String.valueOf(30));
            }
            bytevalue = 30;
            try {
                bytevalue = Integer.parseInt(mPulseDurationValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }

            thePacket[11] = (byte) (bytevalue & 0xFF);

            // One byte for existing start.
            // 1 if yes, 0 if no.
            bytevalue = 1;
            if (!mExistingPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
                bytevalue = 0;
            }
            thePacket[12] = (byte) (bytevalue & 0xFF);

            // One byte for Arrhythmia Rate.
            bytevalue = 0;
            // Rate codes: 0 for any other selection, 1 for the 10 entry, 2 for the 25 entry.
            if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_10))) {
                bytevalue = 1;
            }
            if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_25))) {
                bytevalue = 2;
            }

            thePacket[13] = (byte) (bytevalue & 0xFF);

            // One byte for Arrhythmia Type.
            // Note that the type is 0 if the rate is 0, regardless of what the original selection was.
            bytevalue = 0;
            // The type spinner is reset to match the byte sent: index 0 when the rate is None,
            // index 2 for Missing, otherwise index 1.
            if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_None))) {
                mArrhythmiaType.setSelection(0);
            } else {
                bytevalue = 1;
                if (mArrhythmiaType.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiatypeArray_Missing))) {
                    bytevalue = 2;
                    mArrhythmiaType.setSelection(2);
                } else {
                    mArrhythmiaType.setSelection(1);
                }
            }

            thePacket[14] = (byte) (bytevalue & 0xFF);

            // One byte for Ox start value.
            try {
                // Anything below 1 becomes 0, so the ox range is 0 to 100. Text that does not
                // parse becomes OX_DEFAULT_VALUE.
                if (Integer.parseInt(mStartOxValue.getText().toString())>100) {
                    mStartOxValue.setText("100");
                }
                if (Integer.parseInt(mStartOxValue.getText().toString())<1) {
                    mStartOxValue.setText("0");
                }
            } catch(NumberFormatException e) {
                mStartOxValue.setText(String.valueOf(OX_DEFAULT_VALUE));
            }

            bytevalue = 0;
            try {
                bytevalue = Integer.parseInt(mStartOxValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            thePacket[15] = (byte) (bytevalue & 0xFF);

            // One byte for Ox end value.
            // Just make sure the ox end is between 0 and 100.
            try {
                if (Integer.parseInt(mEndOxValue.getText().toString())>100) {
                    mEndOxValue.setText("100");
                }
                if (Integer.parseInt(mEndOxValue.getText().toString())<1) {
                    mEndOxValue.setText("0");
                }
            } catch(NumberFormatException e) {
                mEndOxValue.setText(String.valueOf(OX_DEFAULT_VALUE));
            }
            bytevalue = 100;
            try {
                bytevalue = Integer.parseInt(mEndOxValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            thePacket[16] = (byte) (bytevalue & 0xFF);

            // One byte for duration value.
            // Just make sure the duration is between 5 and 250.
            try {
                if (Integer.parseInt(mOxDurationValue.getText().toString())>250) {
                    mOxDurationValue.setText("250");
                }
                if (Integer.parseInt(mOxDurationValue.getText().toString())<5) {
                    mOxDurationValue.setText("5");
                }
            } catch(NumberFormatException e) {
                mOxDurationValue.setText(String.valueOf(OX_DEFAULT_DURATION_VALUE));
            }
            bytevalue = OX_DEFAULT_DURATION_VALUE;
            try {
                bytevalue = Integer.parseInt(mOxDurationValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }

            thePacket[17] = (byte) (bytevalue & 0xFF);

            // One byte for existing start.
            // 1 if yes, 0 if no.
            bytevalue = 1;
            if (!mExistingOxStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
                    bytevalue = 0;
            }
            thePacket[18] = (byte) (bytevalue & 0xFF);

            // One byte for SPO2 Type.
            bytevalue = 0;
            // Codes are matched by string, not by spinner position, so they do not follow the
            // order used in loadtrend. Normal matches none of these and stays 0.
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_None))) {
                bytevalue = 1;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Flatline))) {
                bytevalue = 2;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_SmallWeak))) {
                bytevalue = 3;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_LargeBounding))) {
                bytevalue = 4;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Chaotic))) {
                bytevalue = 5;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_NoDicroticNotch))) {
                bytevalue = 6;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_LowPerfusion))) {
                bytevalue = 7;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Noise))) {
                bytevalue = 8;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Alternating))) {
                bytevalue = 9;
            }

            thePacket[19] = (byte) (bytevalue & 0xFF);


            // Set the Sliders according to the selected values.
            mStartPulseSlider.setProgress(Integer.parseInt(mStartPulseValue.getText().toString()) - 1);
            // Pushing the values back into the sliders calls onProgressChanged, which rewrites the
            // text views from the slider positions after the packet bytes above are already set.
            mEndPulseSlider.setProgress(Integer.parseInt(mEndPulseValue.getText().toString()) - 1);
            mStartOxSlider.setProgress(Integer.parseInt(mStartOxValue.getText().toString()));
            mEndOxSlider.setProgress(Integer.parseInt(mEndOxValue.getText().toString()));

            // This byte is a 0 for Pulse/Ox.
            thePacket[20] = 0;

            // One byte for randomization.  Just generate a #=0-254 and go with it.
            thePacket[21] = (byte) (new Random().nextInt(255) & 0xFF);
        }

        // Checksum.  Bytes 1-22 should be added together (to fit in a byte...discard any larger bits), and the
        // complement shown in byte 23.
        for (int i=0;i<22;i++) {
            checksumByte = ((int)thePacket[i]) & 0xFF;
            checksum += checksumByte;
        }
        // Byte 22 is 255 minus the low byte of the sum of bytes 0-21, so all 23 bytes add to a low
        // byte of 0xFF. Example: a sum of 0x1F3 keeps 0xF3 (243), and 255 - 243 = 12.
        thePacket[22] = (byte) (255 - (((int) checksum )& 0xFF));

        return thePacket;
    }

    /**
     * saveType is "Update" or "Delete"; any other value inserts a new row. Values are clamped as
     * in buildPacket and written back to the screen before they are stored as tag text.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        // Save the trend from android to xml-like text

        String tofile = "";

        try {
            if (Integer.parseInt(mStartPulseValue.getText().toString()) > 300)
                mStartPulseValue.setText("300");
            if (Integer.parseInt(mStartPulseValue.getText().toString()) < 1)
                mStartPulseValue.setText("1");
        } catch (NumberFormatException e) {
            mStartPulseValue.setText(String.valueOf(60));
        }
        tofile += "<startpulse>" + mStartPulseValue.getText().toString() + "</startpulse>";

        try {
            if (Integer.parseInt(mEndPulseValue.getText().toString()) > 300)
                mEndPulseValue.setText("300");
            if (Integer.parseInt(mEndPulseValue.getText().toString()) < 1)
                mEndPulseValue.setText("1");
        } catch (NumberFormatException e) {
            mEndPulseValue.setText(String.valueOf(60));
        }
        tofile += "<endpulse>" + mEndPulseValue.getText().toString() + "</endpulse>";

        try {
            if (Integer.parseInt(mPulseDurationValue.getText().toString()) > 250)
                mPulseDurationValue.setText("250");
            if (Integer.parseInt(mPulseDurationValue.getText().toString()) < 5)
                mPulseDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mPulseDurationValue.setText(String.valueOf(PULSE_DEFAULT_DURATION_VALUE));
        }
        tofile += "<pulseduration>" + mPulseDurationValue.getText().toString() + "</pulseduration>";

        // The stored text is always the English string, whatever the display language, so a trend
        // saved under one locale loads under another. loadtrend compares against the same English
        // strings. Any selection other than the localized No is stored as Yes.
        String tofileExistingPulseStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))
            tofileExistingPulseStart = getResources().getString(R.string.English_YesNoArray_No);
        tofile += "<existingpulsestart>" + tofileExistingPulseStart + "</existingpulsestart>";

        String tofileArrhythmiaRate = getResources().getString(R.string.English_ArrhythmiarateArray_None);
        if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_10)))
            tofileArrhythmiaRate = getResources().getString(R.string.English_ArrhythmiarateArray_10);
        if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_25)))
            tofileArrhythmiaRate = getResources().getString(R.string.English_ArrhythmiarateArray_25);
        tofile += "<arrhythmiarate>" + tofileArrhythmiaRate + "</arrhythmiarate>";

        String tofileArrhythmiaType = getResources().getString(R.string.English_ArrhythmiatypeArray_None);
        if (mArrhythmiaType.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiatypeArray_Extra)))
            tofileArrhythmiaType = getResources().getString(R.string.English_ArrhythmiatypeArray_Extra);
        if (mArrhythmiaType.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiatypeArray_Missing)))
            tofileArrhythmiaType = getResources().getString(R.string.English_ArrhythmiatypeArray_Missing);
        tofile += "<arrhythmiatype>" + tofileArrhythmiaType + "</arrhythmiatype>";

        // This starts at Normal, so a selection that matches none of the listed strings is saved
        // as Normal.
        String tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_Normal);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_None)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_None);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_SmallWeak)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_SmallWeak);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_LargeBounding)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_LargeBounding);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Chaotic)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_Chaotic);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_NoDicroticNotch)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_NoDicroticNotch);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_LowPerfusion)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_LowPerfusion);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Noise)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_Noise);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Alternating)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_Alternating);
        if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Flatline)))
            tofileSPO2Wavetype = getResources().getString(R.string.English_SPO2WaveTypeArray_Flatline);
        tofile += "<spo2type>" + tofileSPO2Wavetype + "</spo2type>";

        try {
            if (Integer.parseInt(mStartOxValue.getText().toString()) > 100)
                mStartOxValue.setText("100");
            if (Integer.parseInt(mStartOxValue.getText().toString()) < 1)
                mStartOxValue.setText("0");
        } catch (NumberFormatException e) {
            mStartOxValue.setText(String.valueOf(OX_DEFAULT_VALUE));
        }
        tofile += "<startox>" + mStartOxValue.getText().toString() + "</startox>";

        try {
            if (Integer.parseInt(mEndOxValue.getText().toString()) > 100)
                mEndOxValue.setText("100");
            if (Integer.parseInt(mEndOxValue.getText().toString()) < 1)
                mEndOxValue.setText("0");
        } catch (NumberFormatException e) {
            mEndOxValue.setText(String.valueOf(OX_DEFAULT_VALUE));
        }
        tofile += "<endox>" + mEndOxValue.getText().toString() + "</endox>";

        try {
            if (Integer.parseInt(mOxDurationValue.getText().toString()) > 250)
                mOxDurationValue.setText("250");
            if (Integer.parseInt(mOxDurationValue.getText().toString()) < 5)
                mOxDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mOxDurationValue.setText(String.valueOf(OX_DEFAULT_DURATION_VALUE));
        }
        tofile += "<oxduration>" + mOxDurationValue.getText().toString() + "</oxduration>";

        String tofileExistingOxStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingOxStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))
            tofileExistingOxStart = getResources().getString(R.string.English_YesNoArray_No);
        tofile += "<existingoxstart>" + tofileExistingOxStart + "</existingoxstart>";

        // Update an existing trend or create a new trend
        String dbScenarioName = scenarioName;
        // The localized General label maps to the stored '-- General --', matching the queries in
        // the dialogs.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName = "-- General --";
        if (saveType.equals("Update")) {
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        } else if (saveType.equals("Delete")) {
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='PulseOx' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        } else {
            // No duplicate check here; callers check the name before asking for an insert.
            dbQuery = "INSERT INTO Trends VALUES('PulseOx',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills every field from the first stored PulseOx row that matches the scenario and trend
     * names. Tags missing from the row fall back to fixed defaults.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String dbScenarioName = scenarioName;
        // The localized General label is stored under the fixed name "-- General --".
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }

        // Note that the Changed field will necessitate removed things not REALLY removed.
        dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? AND Name=?";
        // Rows marked 'D' in Changed count as deleted and are skipped. Names are bound as
        // arguments rather than spliced into the SQL.
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbScenarioName, String.valueOf(trendName) });
        String trenddata = null;
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        if (trenddata!=null) {
            String tagdatafound;
            tagdatafound = getXMLTagContents(trenddata,"<startpulse>","</startpulse>");
            if (tagdatafound==null) { tagdatafound = "1"; }
            mStartPulseValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endpulse>","</endpulse>");
            if (tagdatafound==null) { tagdatafound = "300"; }
            mEndPulseValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<pulseduration>","</pulseduration>");
            if (tagdatafound==null) { tagdatafound = "30"; }
            mPulseDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingpulsestart>","</existingpulsestart>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingPulseStart.setSelection(0); } else { mExistingPulseStart.setSelection(1); }
            // Stored choices are compared with the English strings and mapped to spinner indexes,
            // so the saved data does not depend on the display language.
            tagdatafound = getXMLTagContents(trenddata,"<arrhythmiarate>","</arrhythmiarate>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_ArrhythmiarateArray_None); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiarateArray_None))) { mArrhythmiaRate.setSelection(0); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiarateArray_10))) { mArrhythmiaRate.setSelection(1); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiarateArray_25))) { mArrhythmiaRate.setSelection(2); }
            tagdatafound = getXMLTagContents(trenddata,"<arrhythmiatype>","</arrhythmiatype>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_ArrhythmiatypeArray_None); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiatypeArray_None))) { mArrhythmiaType.setSelection(0); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiatypeArray_Extra))) { mArrhythmiaType.setSelection(1); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiatypeArray_Missing))) { mArrhythmiaType.setSelection(2); }
            tagdatafound = getXMLTagContents(trenddata,"<spo2type>","</spo2type>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_SPO2WaveTypeArray_Normal); }
            // Set in an unusual way.
            int i = 0;
            // Here i is the spinner position, so these checks must stay in the same order as
            // spo2type_array.
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Normal))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_None))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_SmallWeak))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_LargeBounding))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Chaotic))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_NoDicroticNotch))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_LowPerfusion))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Noise))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Alternating))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Flatline))) { mSPO2Type.setSelection(i); }
            tagdatafound = getXMLTagContents(trenddata,"<startox>","</startox>");
            if (tagdatafound==null) { tagdatafound = "0"; }
            mStartOxValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endox>","</endox>");
            if (tagdatafound==null) { tagdatafound = "100"; }
            mEndOxValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<oxduration>","</oxduration>");
            if (tagdatafound==null) { tagdatafound = "30"; }
            mOxDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingoxstart>","</existingoxstart>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingOxStart.setSelection(0); } else { mExistingOxStart.setSelection(1); }

            // Set the Sliders according to the selected values.
            mStartPulseSlider.setProgress(Integer.parseInt(mStartPulseValue.getText().toString()) - 1);
            // Setting the sliders calls onProgressChanged, which rewrites the text views and
            // colors from the slider positions.
            mEndPulseSlider.setProgress(Integer.parseInt(mEndPulseValue.getText().toString()) - 1);
            mStartOxSlider.setProgress(Integer.parseInt(mStartOxValue.getText().toString()));
            mEndOxSlider.setProgress(Integer.parseInt(mEndOxValue.getText().toString()));

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null when either tag is
     * missing. For "<startpulse>72</startpulse><endpulse>90</endpulse>" and the startpulse tags it
     * returns "72". An empty element gives an empty string, not null.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        // Both tags must be present; only the first occurrence of each is used.
        if (taStart >= 0 && taEnd >= 0)
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        return tagContents;
    }

}
