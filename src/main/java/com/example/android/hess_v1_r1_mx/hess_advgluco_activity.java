/*
 * Lets the user set a start and end glucose value, a duration and a yes/no option, then broadcasts
 * them as a 23-byte manufacturer-data payload in a short, non-connectable BLE advertisement
 * addressed to the glucometer unit named in a settings file. Moving a slider updates its number
 * field and tints the slider. buildPacket clamps the fields, writes them into fixed byte positions
 * and appends a random byte and a checksum. The same values can be saved, loaded, renamed, updated
 * or soft-deleted as named trends grouped by scenario in a local SQLite table, through chains of
 * list and input dialogs. onCreate must run first, as it wires the views, opens the database and
 * reads the unit address that every other method relies on.
 */
package com.example.android.hess_v1_r1_mx;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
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
import java.util.Random;

/**
 * Acts as the listener for both sliders. The transmit, save, load and rename handlers are public
 * methods taking a View, the signature Android requires for click handlers named in a layout.
 */
public class hess_advgluco_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "hess_advgluco_act";

    /**
     * Added as a service UUID in every advertisement; it is the 16-bit Generic Access service
     * 0x1800 expanded onto the Bluetooth base UUID.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE =
            ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Milliseconds an advertisement runs before the delayed check in startAdvertising stops it.
     */
    private static final int advertiseTimeout = 1500;
    /**
     * Time of the most recent startAdvertising call. Every delayed stop check compares against
     * this value, so a newer start pushes back all stops that are still pending.
     */
    private long advertiseStarted = System.currentTimeMillis();
    private static final int GLUCO_DEFAULT_VALUE = 80;
    private static final int GLUCO_DEFAULT_DURATION_VALUE = 30;
    /**
     * Click throttle: a transmit is accepted only when more than transmitClickDelay milliseconds
     * have passed since clickWait, the time of the last accepted transmit.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();
    /**
     * Header values copied into packet bytes 3 to 6. onCreate sets them from the settings file and
     * from fixed codes.
     */
    char deviceType = 0x00;
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00;
    char deviceAddressLSB = 0x00;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private Toolbar toolbar;

    /**
     * Scenario and trend names picked in the save, load and rename dialog chains. They are fields,
     * not locals, so nested dialog callbacks that run after the outer method has returned can
     * still read the earlier choice.
     */
    private String loadScenarioChosen = null;
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * Handle to the Trends table, opened in onCreate and closed in onDestroy. dbQuery is scratch
     * text that each query overwrites just before use.
     */
    private SQLiteDatabase db;
    private String dbQuery;

    private TextView mStartGLUCOValue;
    private TextView mEndGLUCOValue;
    private TextView mGLUCODurationValue;
    private SeekBar mStartGLUCOSlider;
    private SeekBar mEndGLUCOSlider;
    private Spinner mExistingGLUCOStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advgluco_page);

        // Toolbar code
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This pre-fills the fields with default values
        mStartGLUCOValue = (TextView) findViewById(R.id.GLUCOstart);
        mEndGLUCOValue = (TextView) findViewById(R.id.GLUCOend);
        mGLUCODurationValue = (TextView) findViewById(R.id.GLUCOduration);
        // Both glucose fields start at 80 and the duration field at 30.
        mStartGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        mEndGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        mGLUCODurationValue.setText(String.valueOf(GLUCO_DEFAULT_DURATION_VALUE));

        // This links listeners to the seekbars
        mStartGLUCOSlider = (SeekBar) findViewById(R.id.GLUCOstartslider);
        mEndGLUCOSlider = (SeekBar) findViewById(R.id.GLUCOendslider);
        // The slider range is 0 to 700, the same bound buildPacket and savetrend clamp the text
        // to. setMax comes before setProgress so that 80 is inside the range. setProgress then
        // fires onProgressChanged, which tints the slider and writes the same value back to the
        // text field.
        mStartGLUCOSlider.setMax(700);
        mStartGLUCOSlider.setOnSeekBarChangeListener(this);
        mStartGLUCOSlider.setProgress(GLUCO_DEFAULT_VALUE);
        mEndGLUCOSlider.setMax(700);
        mEndGLUCOSlider.setOnSeekBarChangeListener(this);
        mEndGLUCOSlider.setProgress(GLUCO_DEFAULT_VALUE);

        // This builds the spinner items and sets the default selection to No.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingGLUCOStart = (Spinner) findViewById(R.id.GLUCOexistingstart);
        mExistingGLUCOStart.setAdapter(yesnoAdapter);
        // Selects the second entry of the yes/no array. loadtrend treats index 0 as Yes and index
        // 1 as No, so the screen starts at No.
        mExistingGLUCOStart.setSelection(1);

        BluetoothManager mBluetoothManager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Null when the device has no adapter; startAdvertising and stopAdvertising then do
        // nothing.
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null)
                ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // Creates the table on first run. Each row is one saved trend. Type is 'GLUCO' for this
        // screen, and Tags holds the tag-wrapped field values. Changed is 'Y' for live rows and
        // 'D' for rows that were deleted or replaced by a rename; every query here filters out the
        // 'D' rows.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends" +
                "(Type VARCHAR,Scenario VARCHAR,Name VARCHAR," +
                "Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // The next block retrieves the unit glucometer address and stores it in two bytes. The
        // stored address is expressed as four HEX digits, while the two stored bytes are
        // calculated as the decimal equivalents of the two MSDs and the two LSDs of the address,
        // respectively.
        String filename = "hesssettings.txt";
        // A single space rather than null, so getXMLTagContents still gets a string when the file
        // is missing or unreadable. It then finds no tag, and the address falls back to 0000.
        String settingsdata = " ";
        DataInputStream dis;
        try {
            // openFileInput reads from the app's private files directory. A missing file only
            // shows a toast and keeps the default text.
            dis = new DataInputStream(openFileInput(filename));
            try {
                // readUTF reads one length-prefixed modified-UTF-8 string, so the file must have
                // been written with writeUTF.
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(hess_advgluco_activity.this,
                    getResources().getString(R.string.System_FileErr0001),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(hess_advgluco_activity.this,
                    getResources().getString(R.string.System_FileErr0002),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        String glucoaddr = getXMLTagContents(settingsdata,
                "<glucoaddr>", "</glucoaddr>");
        if (glucoaddr == null) {glucoaddr = "0000";}
        // Example: a stored address of 0C35 gives MSB parseInt("0C", 16) = 12 and LSB
        // parseInt("35", 16) = 53. The tag must hold at least four hex digits, because
        // substring(2,4) and parseInt throw on shorter or non-hex text.
        deviceAddressMSB = (char) Integer.parseInt(glucoaddr.substring(0,2),16);
        deviceAddressLSB = (char) Integer.parseInt(glucoaddr.substring(2,4),16);
        // Fixed device-type and transaction codes for this screen, written into packet bytes 3 and
        // 6.
        deviceType = (char) 0x1A;
        transactionType = (char) 0x02;

        // Display the unit address
        TextView displayGLUCOAddr = (TextView) findViewById(R.id.glucounitaddress);
        displayGLUCOAddr.setText(getResources().getString(R.string.System_UnitAddressGluco)
                + glucoaddr);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The next block is used to keep excessive button pressing from occurring
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // With no adapter, or with Bluetooth off, the screen asks the system to enable Bluetooth
        // and closes itself. The later steps of this method and the transmit path therefore only
        // run while an enabled adapter exists.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }

        // Check for Bluetooth LE Support.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE support the screen closes, since every transmit goes through BLE
            // advertising.
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any running broadcast so it does not continue while the screen is in the
        // background.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate; the dialog handlers that query db rely on it
        // staying open until this point.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Starts BLE Advertising of the current packet and schedules its end.
     */
    private void startAdvertising() {
        // Without an advertiser nothing is sent and no stop is scheduled.
        if (mBluetoothLeAdvertiser == null) return;
        // A timeout of 0 turns off the system's own time limit, so the Handler below is what ends
        // the broadcast. It is non-connectable because the packet itself is the whole message.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // The payload is the Generic Access UUID plus buildPacket's 23 bytes under manufacturer ID
        // 0xFFFF. buildPacket also clamps and rewrites the text fields and sliders, so every
        // transmit normalises the form.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF,buildPacket())
                .build();
        // isBluetoothAvailable checks the adapter again, because Bluetooth can be turned off after
        // onResume has run.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable),
                    Toast.LENGTH_SHORT).show();
        }
        // Set even when the start was skipped, so the check below still measures from this call.
        advertiseStarted = System.currentTimeMillis();
        final Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops only if no later start has happened since. Example: starts at t=0 and
                // t=500 post checks for about 1500 and 2000. The first check sees the later start
                // still within its 1500 ms and leaves the broadcast running. The second check is
                // the one that can end it.
                if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout)) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    /**
     * Stops BLE Advertising.
     */
    private void stopAdvertising() {
        // Passes the same callback object that started the broadcast, which is how the advertiser
        // identifies the advertisement to stop.
        if (mBluetoothLeAdvertiser != null)
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    /**
     * Stopping first lets a fresh packet replace one still being broadcast. The BLE stack refuses
     * a second start on a callback that is already in use.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Returns true if Bluetooth is available.
     */
    private boolean isBluetoothAvailable() {
        // Uses the default adapter rather than the field, and requires both isEnabled and
        // STATE_ON, so an adapter that is still turning on or off counts as unavailable.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled()
                && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Callback to receive information about the advertisement process.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: "+errorCode);
        }
    };

    /**
     * The transmit pushbutton click processing for the Advanced Glucometer screen
     */
    public void onGLUCOClick(View v) {
        // This next section of code keeps button clicks from occurring too frequently.
        transmitClickable = false;
        // Example: after an accepted click at t=10000, a click at 10800 fails this check and only
        // posts the backstop below, while a click at 11001 passes.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
        if (transmitClickable) {
            // Recorded only for accepted clicks, so the 1000 ms window runs from the last transmit
            // and not from the last press.
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.GLUCOButton);
            // Turns the label red for an animation of 2000 ms that changes no property and acts as
            // a timer. Its end action sets the label back to black, as visible feedback that a
            // transmit happened.
            transmitButton.setTextColor(0xFFFF0000);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(0xFF000000);
                }
            }).start();
            // Restarts so the broadcast carries a packet built from the current field values.
            restartAdvertising();
        }
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        final Handler forceAdvertiseEnd = new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }}, 5000);
    }

    /**
     * The save trend pushbutton click processing for the Advanced Glucometer screen
     */
    public void onSaveTrendClick(View v) {
        // The first two entries are fixed: create-new at index 0 and the General label at index 1,
        // followed by the stored scenarios. General is stored as the literal '-- General --' but
        // shown under its localised label, so the query excludes the literal to avoid listing it
        // twice. This query has no Type filter, so scenarios that only hold other device types'
        // trends appear as well.
        final List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND " +
                "Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        for (sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
            scenarioItems.add(sqlCursor.getString(0));
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int itemchosen) {
                // Chooses the branch by comparing the chosen label text with the resource string,
                // not by its index.
                changeScenarioChosen = scenarioNames[itemchosen].toString();
                if (changeScenarioChosen.equals(getResources().
                        getString(R.string.DialogScen_CreateNewDBAdd))) {
                    final View scenarioEntryView = LayoutInflater.from(hess_advgluco_activity.this).
                            inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName =
                            (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName =
                            (EditText) scenarioEntryView.findViewById(R.id.trendName);
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advgluco_activity.this);
                    createScenario.setTitle(getResources().
                            getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().
                                    getString(R.string.Dialog_Create),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String createScenarioName = scenarioName.getText().toString();
                                    String createTrendName = trendName.getText().toString();
                                    // The checks run in order and each failure overwrites
                                    // notOKReason, so the toast shows the last rule that failed.
                                    // Any single failure blocks the insert.
                                    int okToCreate = 1;
                                    String notOKReason = "";
                                    if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                        okToCreate = 0;
                                        notOKReason =
                                                getResources()
                                                        .getString(R.string.DialogScen_NamesBlank);
                                    }
                                    // Only a name that is exactly one space is caught here; longer
                                    // names made only of spaces pass this check.
                                    if (createScenarioName.equals(" ")
                                            || createTrendName.equals(" ")) {
                                        okToCreate = 0;
                                        notOKReason = getResources().
                                                getString(R.string.DialogScen_NamesBlank);
                                    }
                                    // Both the reserved literal and the localised General label
                                    // are refused, because savetrend maps that label to the
                                    // literal.
                                    if (createScenarioName.equals("-- General --") ||
                                            createScenarioName.equals(getResources().
                                                    getString(R.string.DialogScen_GeneralDBAdd))) {
                                        okToCreate = 0;
                                        notOKReason =
                                                getResources()
                                                        .getString(R.string.DialogScen_Exists);
                                    }
                                    // Any live row with this scenario name, of any Type, counts as
                                    // an existing scenario. The name is passed as a bound
                                    // argument, not pasted into the SQL.
                                    dbQuery = "SELECT Scenario FROM Trends WHERE " +
                                            "Changed <> 'D' AND Scenario=?";
                                    Cursor sqlCursor = db.rawQuery(dbQuery,
                                            new String[]{createScenarioName});
                                    if (sqlCursor.getCount() > 0) {
                                        okToCreate = 0;
                                        notOKReason =
                                                getResources()
                                                        .getString(R.string.DialogScen_Exists);
                                    }
                                    sqlCursor.close();
                                    if (okToCreate > 0) {
                                        // A new scenario exists only through its first trend row,
                                        // because the table holds no separate scenario records.
                                        savetrend(createScenarioName, createTrendName, "Insert");
                                    } else {
                                        Toast.makeText(hess_advgluco_activity.this, notOKReason,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                    createScenario.setNegativeButton(getResources().
                                    getString(R.string.Dialog_Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do not do anything; Cancel the request.
                                }
                            }
                    );
                    createScenario.show();
                } else {
                    // Index 0 is the create-new-trend entry, followed by the chosen scenario's
                    // stored GLUCO trend names in name order.
                    final List<String> trendItems = new ArrayList<String>();
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    // Maps the General label to the stored literal for the query only.
                    // changeScenarioChosen keeps the label for the dialog title and for savetrend,
                    // which does the same mapping.
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if (dbSelectScenarioChosen.equals(getResources().
                            getString(R.string.DialogScen_GeneralDBAdd)))
                    {dbSelectScenarioChosen = "-- General --";}
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND " +
                            "Type='GLUCO' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    for (sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
                        trendItems.add(sqlCursor.getString(0));
                    }
                    sqlCursor.close();
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advgluco_activity.this);
                    chooseTrend.setTitle(getResources().
                            getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen = trendNames[itemchosen].toString();
                            if (changeTrendChosen.equals(getResources().
                                    getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                final View trendEntryView = LayoutInflater.
                                        from(hess_advgluco_activity.this).
                                        inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName =
                                        (EditText) trendEntryView.findViewById(R.id.trendName);
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advgluco_activity.this);
                                createTrend.setTitle(getResources().
                                        getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().
                                                getString(R.string.Dialog_Create),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                String createTrendName = trendName.getText().toString();
                                                // Uses the same order of checks as for a new
                                                // scenario: empty, a single space, then a live trend
                                                // with this name in the same scenario.
                                                int okToCreate = 1;
                                                String notOKReason = "";
                                                if (createTrendName.isEmpty()) {
                                                    okToCreate = 0;
                                                    notOKReason = getResources().
                                                            getString(R.string.DialogScen_NamesBlank);
                                                }
                                                if (createTrendName.equals(" ")) {
                                                    okToCreate = 0;
                                                    notOKReason = getResources().
                                                            getString(R.string.DialogScen_NamesBlank);
                                                }
                                                String dbSelectScenarioChosen = changeScenarioChosen;
                                                if (dbSelectScenarioChosen.equals(getResources().
                                                        getString(R.string.DialogScen_GeneralDBAdd))) {
                                                    dbSelectScenarioChosen = "-- General --";
                                                }
                                                dbQuery = "SELECT Name FROM Trends WHERE " +
                                                        "Changed <> 'D' AND " +
                                                        "Type='GLUCO' AND " +
                                                        "Scenario=? AND Name=?";
                                                Cursor sqlCursor = db.rawQuery(dbQuery,
                                                        new String[]{dbSelectScenarioChosen, createTrendName});
                                                if (sqlCursor.getCount() > 0) {
                                                    okToCreate = 0;
                                                    notOKReason = getResources().
                                                            getString(R.string.DialogScenTren_Exists);
                                                }
                                                sqlCursor.close();
                                                if (okToCreate > 0) {
                                                    // Passes the displayed scenario name; savetrend
                                                    // turns the General label back into the stored
                                                    // literal.
                                                    savetrend(changeScenarioChosen,
                                                            createTrendName, "Insert");
                                                } else {
                                                    Toast.makeText(hess_advgluco_activity.this, notOKReason,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                );
                                createTrend.setNegativeButton(getResources().
                                                getString(R.string.Dialog_Cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                // Do not do anything; Cancel the request.
                                            }
                                        }
                                );
                                createTrend.show();
                            } else {
                                // An existing trend offers Update, which overwrites its stored
                                // values with the current fields, and Delete, which marks it 'D'.
                                // Both act on the scenario and trend held in the choice fields.
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advgluco_activity.this);
                                actionTrend.setTitle(getResources().
                                        getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().
                                                getString(R.string.Dialog_Update),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                            }
                                        }
                                );
                                actionTrend.setPositiveButton(getResources().
                                                getString(R.string.Dialog_Delete),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                savetrend(changeScenarioChosen, changeTrendChosen, "Delete");
                                            }
                                        }
                                );
                                actionTrend.setNegativeButton(getResources().
                                                getString(R.string.Dialog_Cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                // Do not do anything; Cancel the request.
                                            }
                                        }
                                );
                                actionTrend.show();

                            }
                        }});
                    chooseTrend.show();
                }
            }});
        chooseScenario.show();

    }

    /**
     * The load trend pushbutton click processing for the Advanced Glucometer screen
     */
    public void onLoadTrendClick(View v) {
        // Unlike the save list, this one has no create entry and lists only scenarios that hold
        // GLUCO trends. The General entry is always offered first, even when it holds nothing.
        final List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND " +
                "Type='GLUCO' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        for (sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
            scenarioItems.add(sqlCursor.getString(0));
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int itemchosen) {
                // Kept in a field because the inner trend-list callback runs after this method has
                // returned.
                loadScenarioChosen = scenarioNames[itemchosen].toString();
                final List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().
                        getString(R.string.DialogScen_GeneralDBAdd)))
                {dbSelectScenarioChosen = "-- General --";}
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND " +
                        "Type='GLUCO' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                for (sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
                    trendItems.add(sqlCursor.getString(0));
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advgluco_activity.this);
                chooseTrend.setTitle(getResources().
                        getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int itemchosen ) {
                        loadTrendChosen = trendNames[itemchosen].toString();
                        // Loads the chosen trend into the form only; nothing is transmitted until
                        // the transmit button is pressed.
                        loadtrend(loadScenarioChosen,loadTrendChosen);
                    }});
                // The trend list is shown only when the chosen scenario has at least one GLUCO
                // trend; otherwise a toast says there are none.
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advgluco_activity.this, 
                            getResources().getString(R.string.DialogScenTren_NoTrends), 
                            Toast.LENGTH_SHORT).show();
                }
            }});
        chooseScenario.show();

    }

    /**
     * Renames a GLUCO trend through three dialogs in turn: scenario, then trend, then a text box
     * holding the current name.
     */
    public void onRenameTrendClick(View v) {
        final List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND " +
                "Type='GLUCO' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        for (sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
            scenarioItems.add(sqlCursor.getString(0));
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int itemchosen) {
                // Kept in a field so that the rename button's callback, which runs two dialogs
                // later, still knows the scenario.
                renameScenarioChosen = scenarioNames[itemchosen].toString();
                final List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().
                        getString(R.string.DialogScen_GeneralDBAdd))) {dbSelectScenarioChosen = "-- General --";}
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND " +
                        "Type='GLUCO' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                for (sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
                    trendItems.add(sqlCursor.getString(0));
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advgluco_activity.this);
                chooseTrend.setTitle(getResources().
                        getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int itemchosen ) {
                        renameTrendChosen = trendNames[itemchosen].toString();
                        final View trendEntryView =
                                LayoutInflater.
                                        from(hess_advgluco_activity.this).
                                        inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName =
                                (EditText) trendEntryView.findViewById(R.id.trendName);
                        // Pre-fills the current name so the user edits it rather than retyping it.
                        trendName.setText(renameTrendChosen);
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advgluco_activity.this);
                        renameTrend.setTitle(getResources().
                                getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(getResources().
                                        getString(R.string.Dialog_Rename),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        String renameTrendName = trendName.getText().toString();
                                        int okToRename = 1;
                                        String notOKReason = "";
                                        if (renameTrendName.isEmpty()) {
                                            okToRename = 0;
                                            notOKReason = getResources().
                                                    getString(R.string.DialogScen_NamesBlank);
                                        }
                                        if (renameTrendName.equals(" ")) {
                                            okToRename = 0;
                                            notOKReason = getResources().
                                                    getString(R.string.DialogScen_NamesBlank);
                                        }
                                        String dbSelectScenarioChosen = renameScenarioChosen;
                                        if (dbSelectScenarioChosen.
                                                equals(getResources().
                                                        getString(
                                                                R.string.
                                                                        DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen = "-- General --";
                                        }
                                        // Rejects any name that is already live in the scenario.
                                        // This includes the unchanged current name, because the
                                        // query then finds the trend's own row.
                                        dbQuery = "SELECT Name FROM Trends WHERE " +
                                                "Changed <> 'D' AND " +
                                                "Type='GLUCO' AND " +
                                                "Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery,
                                                new String[]{dbSelectScenarioChosen, renameTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToRename = 0;
                                            notOKReason = getResources().
                                                    getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();
                                        if (okToRename > 0) {
                                            // Copies the old Tags into a new row under the new
                                            // name, then marks the rows with the old name 'D'. The
                                            // rename is therefore an insert plus a soft delete,
                                            // not an in-place update. The soft delete matches on
                                            // the old name, so the new row is not affected.
                                            String trenddata = null;
                                            dbQuery = "SELECT Tags FROM Trends WHERE " +
                                                    "Changed <> 'D' AND " +
                                                    "Type='GLUCO' AND " +
                                                    "Scenario=? AND Name=?";
                                            sqlCursor = db.rawQuery(dbQuery,
                                                    new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                            if(sqlCursor.moveToFirst()) {
                                                trenddata = sqlCursor.getString(0);
                                            }
                                            sqlCursor.close();
                                            dbQuery = "INSERT INTO Trends VALUES('GLUCO',?,?,?,'Y');";
                                            db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen,
                                                    renameTrendName, String.valueOf(trenddata)});
                                            // Has no Changed filter, so rows with the old name
                                            // that were already marked 'D' are set to 'D' again,
                                            // which leaves them as they were.
                                            dbQuery = "UPDATE Trends SET Changed='D' " +
                                                    "WHERE Type='GLUCO' AND " +
                                                    "Scenario=? AND Name=?";
                                            db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen,
                                                    renameTrendChosen});
                                            Toast.makeText(hess_advgluco_activity.this,
                                                    getResources().
                                                            getString(R.string.Trend_Renamed),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(hess_advgluco_activity.this,
                                                    notOKReason,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                        );
                        renameTrend.setNegativeButton(getResources().
                                        getString(R.string.Dialog_Cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Do not do anything; Cancel the request.
                                    }
                                }
                        );
                        renameTrend.show();
                    }});
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advgluco_activity.this,
                            getResources().
                                    getString(R.string.DialogScenTren_NoTrends),
                            Toast.LENGTH_SHORT).show();
                }
            }});
        chooseScenario.show();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for setProgress calls alike, since fromUser is not checked. Each
        // change tints the slider and copies the value into its text field, which is what
        // buildPacket and savetrend read.
        if (seekBar.equals(mStartGLUCOSlider)) {
            setGLUCOSliderColor(progress, mStartGLUCOSlider);
            mStartGLUCOValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndGLUCOSlider)) {
            setGLUCOSliderColor(progress, mEndGLUCOSlider);
            mEndGLUCOValue.setText(String.valueOf(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Applies the same 1000 ms check as onGLUCOClick when a drag begins.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps 0 to 700 onto four bands of 175 using integer arithmetic, each band moving one RGB
     * channel between 55 and 255. Green rises while blue is full, then blue falls, then red rises
     * while green is full, then green falls.
     */
    public void setGLUCOSliderColor(Integer progress, SeekBar seekbar) {
        int scaledProgress;
        if (progress <= 350) {
            // The integer division happens before the doubling. Example: progress 80 gives 80/7 =
            // 11, times 2 = 22, so green is 255 - 2*(100 - 44) = 143 and the colour is (0, 143,
            // 255). Progress 0 gives green 55 and 175 gives 255.
            scaledProgress = (progress / 7 * 2);
            if (progress <= 175) {
                setProgressBarColor(seekbar, Color.rgb(
                        0, 255 - 2 * (100 - 2 * scaledProgress), 255));
            } else {
                // Example: progress 176 gives scaled 50 and blue 255, and progress 350 gives
                // scaled 100 and blue 255 - 2*(2*50) = 55.
                setProgressBarColor(seekbar, Color.rgb(
                        0,
                        255,
                        255 - 2 * (2 * (scaledProgress - 50))));
            }
        } else {
            // Rebases the upper half so that scaled again runs from 0 to 100. Example: 351 gives
            // 2*(50 - 50) = 0 and red 55; 525 gives 2*(75 - 50) = 50 and red 255; 700 gives 100
            // and green 55.
            scaledProgress = 2 * (progress / 7 - 50);
            if (progress <= 525) {
                setProgressBarColor(seekbar, Color.rgb(
                        255 - 2 * (100 - 2 * scaledProgress),
                        255,
                        0));

            } else {
                setProgressBarColor(seekbar, Color.rgb(
                        255,
                        255 - 2 * (2 * (scaledProgress - 50)),
                0));
            }
        }
    }

    /**
     * The progress drawable must be a LayerDrawable with a ClipDrawable layer whose id is
     * progressshape, or the casts fail. SRC_IN keeps that layer's shape and alpha and replaces
     * only its colour.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        LayerDrawable drawable = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable sourceDrawable = (ClipDrawable)
                drawable.findDrawableByLayerId(R.id.progressshape);
        sourceDrawable.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the byte packet.
     */
    private byte[] buildPacket() {

        // Byte layout: 0 identifier; 3 device type; 4 and 5 address; 6 transaction type; 7 and 8
        // start glucose; 9 and 10 end glucose; 11 duration; 12 existing-start flag; 21 random; 22
        // checksum. The other bytes stay zero.
        byte[] thePacket = new byte[23];

        int bytevalue;
        int checksum = 0x0000;
        char bytestring;

        // First byte is the packet identifier, set to 0x01.
        thePacket[0] = (char) 0x01;
        // We have no use for this byte, so it is set to 0x00
        thePacket[1] = (char) 0x00;
        // We have no use for this byte, so it is set to 0x00
        thePacket[2] = (char) 0x00;

        // Byte 4 is the device type we are trying to connect to
        thePacket[3] = (byte) deviceType;
        // Byte 5 is the MSB of the address that we are trying to connect to
        thePacket[4] = (byte) deviceAddressMSB;
        // Byte 6 is the LSB of the address that we are trying to connect to
        thePacket[5] = (byte) deviceAddressLSB;

        // Transaction Type
        thePacket[6] = (byte) transactionType;

        int newProgress;
        try {
            // Clamps the text before reading it: above 700 becomes 700, below 1 becomes 0, and
            // non-numeric text becomes 80. The visible field is rewritten, so the form shows the
            // value that is sent.
            newProgress = Integer.parseInt(mStartGLUCOValue.getText().toString());
            if (newProgress > 700) { mStartGLUCOValue.setText("700"); }
            if (newProgress < 1) { mStartGLUCOValue.setText("0"); }
        } catch (NumberFormatException e) {
            mStartGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        }
        bytevalue = 0;
        try {
            // Parsed again from the rewritten text; the empty catch leaves 0 if parsing still
            // fails.
            bytevalue = Integer.parseInt(mStartGLUCOValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        // MSB of Starting Glucose
        bytestring = (char) ((bytevalue >> 8) & 0xff);
        // Big-endian split: 300 gives byte 7 = 300 >> 8 = 1 and byte 8 = 300 & 0xff = 44. Values
        // up to 700 need both bytes.
        thePacket[7] = (byte) bytestring;
        // LSB of Starting Glucose
        bytestring = (char) (bytevalue & 0xff);
        thePacket[8] = (byte) bytestring;
        try {
            // The end value gets the same clamping and the same two-byte split, into bytes 9 and
            // 10.
            newProgress = Integer.parseInt(mEndGLUCOValue.getText().toString());
            if (newProgress > 700) { mEndGLUCOValue.setText("700"); }
            if (newProgress < 1) { mEndGLUCOValue.setText("0"); }
        } catch (NumberFormatException e) {
            mEndGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        }
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndGLUCOValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        // MSB of Ending Glucose
        bytestring = (char) ((bytevalue >> 8) & 0xff);
        thePacket[9] = (byte) bytestring;
        // LSB of Ending Glucose
        bytestring = (char) (bytevalue & 0xff);
        thePacket[10] = (byte) bytestring;
        try {
            // Duration is clamped to 5 to 250 so that it fits in the single byte 11; non-numeric
            // text becomes 30.
            newProgress = Integer.parseInt(mGLUCODurationValue.getText().toString());
            if (newProgress > 250) { mGLUCODurationValue.setText("250"); }
            if (newProgress < 5) { mGLUCODurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mGLUCODurationValue.setText(String.valueOf(GLUCO_DEFAULT_DURATION_VALUE));
        }
        bytevalue = GLUCO_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mGLUCODurationValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        // LSB of Duration to Reach New Glucose Setting
        bytestring = (char) (bytevalue & 0xff);
        thePacket[11] = (byte) bytestring;
        bytevalue = 0;
        // Byte 12 is 1 when the spinner shows the localised Yes and 0 for anything else.
        if (mExistingGLUCOStart.
                getSelectedItem().
                toString().
                equals(getResources()
                        .getString(R.string.YesNoArray_Yes))) {
                    bytevalue = 1;
                }
        // Existing start glucose switch
        bytestring = (char) (bytevalue & 0xff);
        thePacket[12] = (byte) bytestring;

        // Moves the sliders to the clamped values. A change fires onProgressChanged, which
        // re-tints the slider and writes the same number back to the text.
        mStartGLUCOSlider.setProgress(Integer.parseInt(mStartGLUCOValue.getText().toString()));
        mEndGLUCOSlider.setProgress(Integer.parseInt(mEndGLUCOValue.getText().toString()));

        // Byte 14 is unused
        thePacket[13] = (char) 0x00;
        // Byte 15 is unused
        thePacket[14] = (char) 0x00;
        // Byte 16 is unused
        thePacket[15] = (char) 0x00;
        // Byte 17 is unused
        thePacket[16] = (char) 0x00;
        // Byte 18 is unused
        thePacket[17] = (char) 0x00;
        // Byte 19 is unused
        thePacket[18] = (char) 0x00;
        // Byte 20 is unused
        thePacket[19] = (char) 0x00;
        // Byte 21 is unused
        thePacket[20] = (char) 0x00;
        // Byte 22 is a random number in the range [0,254]
        int randomnum = new Random().nextInt(255);
        // nextInt(255) returns 0 to 254, so two packets built from identical settings usually
        // differ in this byte.
        bytestring = (char) (randomnum & 0xff);
        thePacket[21] = (byte) bytestring;

        // Checksum over Byte 1 to Byte 22, taking each byte as unsigned.
        for (int i = 0; i < 22; i++) {
            // Masking with 0xff undoes Java's signed bytes, so a stored 0xC8 adds 200 rather than
            // -56.
            bytevalue = thePacket[i] & 0xff;
            checksum =  checksum + bytevalue;
        }
        // The low byte of the sum is subtracted from 255 and placed in Byte 23
        bytevalue = (char) (255-(0xff&checksum));
        bytestring = (char) (bytevalue & 0xff);
        thePacket[22] = (byte) bytestring;

        return thePacket;
    }

    /**
     * Clamps the fields exactly as buildPacket does, then concatenates them as startgluco,
     * endgluco, glucoduration and existingglucostart tags. saveType picks Update, Delete or, for
     * any other value, Insert.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        String tofile = "";
        int newProgress;

        try {
            newProgress = Integer.parseInt(mStartGLUCOValue.getText().toString());
            if (newProgress > 700) { mStartGLUCOValue.setText("700"); }
            if (newProgress < 1) { mStartGLUCOValue.setText("0"); }
        } catch (NumberFormatException e) {
            mStartGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        }
        try {
            // The tag text is whatever the field holds after clamping, for example
            // <startgluco>80</startgluco>; loadtrend reads it back with getXMLTagContents.
            tofile += "<startgluco>" + mStartGLUCOValue.getText().toString() + "</startgluco>";
        } catch (NumberFormatException e) {
            tofile += "<startgluco>0</startgluco>";
        }
        try {
            newProgress = Integer.parseInt(mEndGLUCOValue.getText().toString());
            if (newProgress > 700) { mEndGLUCOValue.setText("700"); }
            if (newProgress < 1) { mEndGLUCOValue.setText("0"); }
        } catch (NumberFormatException e) {
            mEndGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        }
        try {
            tofile += "<endgluco>" + mEndGLUCOValue.getText().toString() + "</endgluco>";
        } catch (NumberFormatException e) {
            tofile += "<endgluco>0</endgluco>";
        }
        try {
            newProgress = Integer.parseInt(mGLUCODurationValue.getText().toString());
            if (newProgress > 250) { mGLUCODurationValue.setText("250"); }
            if (newProgress < 5) { mGLUCODurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mGLUCODurationValue.setText(String.valueOf(GLUCO_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile += "<glucoduration>" + mGLUCODurationValue.getText().toString() + "</glucoduration>";
        } catch (NumberFormatException e) {
            tofile += "<glucoduration>30</glucoduration>";
        }
        // Stores the English Yes or No whatever the display language, and loadtrend compares
        // against the same English string, so saved trends load the same under any locale.
        // Anything other than the localised No is stored as Yes.
        String tofileExistingGlucoStart = getResources().
                getString(R.string.English_YesNoArray_Yes);
        if (mExistingGLUCOStart.
                getSelectedItem().
                toString().
                equals(getResources()
                        .getString(R.string.YesNoArray_No))) {
            tofileExistingGlucoStart = getResources().
                    getString(R.string.English_YesNoArray_No);
        }
        tofile += "<existingglucostart>" + tofileExistingGlucoStart + "</existingglucostart>";

        String dbScenarioName = scenarioName;
        // The General label is mapped to the stored literal here, so callers pass the displayed
        // name.
        if (dbScenarioName.equals(getResources().
                getString(R.string.DialogScen_GeneralDBAdd)))
        {dbScenarioName = "-- General --";}
        // Update changes only live rows and marks them 'Y'. A trend already marked 'D' is left
        // untouched.
        if (saveType.equals("Update")) {
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' " +
                    "WHERE Changed <> 'D' AND " +
                    "Type='GLUCO' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(hess_advgluco_activity.this,
                    getResources().getString(R.string.Trend_Updated),
                    Toast.LENGTH_SHORT).show();
        } else if(saveType.equals("Delete")) {
            // Delete is a soft delete: the row stays with Changed = 'D', and every query here
            // skips it. Matching on scenario and name without a Changed filter also marks any
            // older deleted copies.
            dbQuery = "UPDATE Trends SET Changed='D' " +
                    "WHERE Type='GLUCO' AND " +
                    "Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(hess_advgluco_activity.this,
                    getResources().getString(R.string.Trend_Deleted),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Insert does no duplicate check of its own; the dialogs check for an existing live
            // name before they call with Insert.
            dbQuery = "INSERT INTO Trends VALUES('GLUCO',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(hess_advgluco_activity.this,
                    getResources().getString(R.string.Trend_Created),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void loadtrend(String scenarioName, String trendName) {
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
        {dbScenarioName = "-- General --";}
        String trenddata = null;
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND " +
                "Type='GLUCO' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbScenarioName, trendName});
        // Only the first matching live row is read. If there is none, trenddata stays null and the
        // not-loaded toast is shown without touching the form.
        if(sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();
        if (trenddata != null ) {
            String tagdatafound =
                    getXMLTagContents(trenddata, "<startgluco>", "</startgluco>");
            // Missing tags fall back to start 0, end 700, duration 30 and Yes, which differ from
            // the screen defaults set in onCreate.
            if (tagdatafound == null) {tagdatafound = "0";}
            mStartGLUCOValue.setText(tagdatafound);
            tagdatafound =
                    getXMLTagContents(trenddata, "<endgluco>", "</endgluco>");
            if (tagdatafound == null) {tagdatafound = "700";}
            mEndGLUCOValue.setText(tagdatafound);
            tagdatafound =
                    getXMLTagContents(trenddata, "<glucoduration>", "</glucoduration>");
            if (tagdatafound == null) {tagdatafound = "30";}
            mGLUCODurationValue.setText(tagdatafound);
            tagdatafound =
                    getXMLTagContents(trenddata, "<existingglucostart>", "</existingglucostart>");
            if (tagdatafound == null) {tagdatafound =
                    getResources().
                            getString(R.string.English_YesNoArray_Yes);}
            // In the spinner array, index 0 is Yes and index 1 is No.
            if (tagdatafound.equals(getResources().
                    getString(R.string.English_YesNoArray_Yes))) {
                mExistingGLUCOStart.setSelection(0);
            } else {
                mExistingGLUCOStart.setSelection(1);
            }
            // The sliders follow the loaded values; a change fires onProgressChanged, which
            // re-tints them.
            mStartGLUCOSlider.setProgress(Integer.parseInt(mStartGLUCOValue.getText().toString()));
            mEndGLUCOSlider.setProgress(Integer.parseInt(mEndGLUCOValue.getText().toString()));
            Toast.makeText(hess_advgluco_activity.this,
                    getResources().getString(R.string.Trend_Loaded),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(hess_advgluco_activity.this,
                    getResources().getString(R.string.Trend_NotLoaded),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first occurrence of startTag and the first occurrence of
     * endTag, or null when either tag is absent. Example: data <a>5</a><b>7</b> with tags <b> and
     * </b> finds them at indexes 8 and 12 and returns substring(11, 12), which is 7. There is no
     * nesting or escaping, and an empty element returns an empty string.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if (taStart >= 0 && taEnd >= 0) {
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }
        return tagContents;
    }
}
