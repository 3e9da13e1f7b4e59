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
import android.support.v7.app.ActionBar;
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
 * Implements the SeekBar listener itself, so all six sliders share one onProgressChanged, which
 * tells them apart by comparing the SeekBar passed in against the fields.
 */
public class hess_advbpm_activity extends ActionBarActivity
        implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "hess_advbpm_act";

    // Constants used in this activity
    private static final int advertiseTimeout = 1500;  // Advertise for no more than this time (mSec)
    /**
     * The 16-bit UUID 0x1800 written in the Bluetooth base UUID form; startAdvertising adds it as
     * the service UUID next to the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    private static final int BPSYS_DEFAULT_VALUE = 120;
    private static final int BPDIA_DEFAULT_VALUE = 80;
    /**
     * Pulse sliders run 0..249 and show progress plus MIN_BPPULSE_SLIDER_VALUE, so a progress of
     * 59 is shown as 60.
     */
    private static final int BPPULSE_DEFAULT_VALUE = 59;  // 60 minus the pulse slider offset
    /**
     * Offset between pulse slider progress and the pulse value shown; buildPacket and loadtrend
     * subtract 1 when setting the slider back from the text.
     */
    private static final int MIN_BPPULSE_SLIDER_VALUE = 1;
    /**
     * Default durations fill the duration text views in onCreate and replace unparseable text;
     * buildPacket and savetrend clamp durations to 5..250.
     */
    private static final int BPSYS_DEFAULT_DURATION_VALUE = 30;
    private static final int BPDIA_DEFAULT_DURATION_VALUE = 30;
    private static final int BPPULSE_DEFAULT_DURATION_VALUE = 30;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Stays null when the device has no Bluetooth adapter, and the advertising methods then do
     * nothing.
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Time of the most recent advertising start; delayed stop runnables compare against it so that
     * a timer left from an earlier start does not cut a newer advertisement short.
     */
    private long advertiseStarted = System.currentTimeMillis();

    // Button can only be pushed once every X ms
    boolean transmitClickable = true;
    /**
     * Minimum gap in milliseconds between two accepted transmit clicks, measured from clickWait.
     */
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted transmit click; onBPMClick, onResume and onStartTrackingTouch
     * compare it with transmitClickDelay.
     */
    long clickWait = System.currentTimeMillis();

    private Toolbar toolbar;
    private TextView mStartBPSYSValue;
    private TextView mEndBPSYSValue;
    private TextView mBPSYSDurationValue;
    private TextView mStartBPDIAValue;
    private TextView mEndBPDIAValue;
    private TextView mBPDIADurationValue;
    private TextView mStartBPPULSEValue;
    private TextView mEndBPPULSEValue;
    private TextView mBPPULSEDurationValue;
    private SeekBar mStartBPSYSSlider;
    private SeekBar mEndBPSYSSlider;
    private SeekBar mStartBPDIASlider;
    private SeekBar mEndBPDIASlider;
    private SeekBar mStartBPPULSESlider;
    private SeekBar mEndBPPULSESlider;
    private Spinner mExistingBPSYSStart;
    private Spinner mExistingBPDIAStart;
    private Spinner mExistingBPPULSEStart;
    private Spinner mBPMAutomaticMode;
    private Spinner mABPType;

    /**
     * Header fields copied into packet bytes 3 to 6; onCreate sets them once from fixed values and
     * the settings file address.
     */
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    // Database items
    private SQLiteDatabase db;
    /**
     * Shared by every query in the class and overwritten before each use, so no method may rely on
     * a value left by another.
     */
    private String dbQuery;
    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * The chosen scenario and trend are kept in fields so the nested dialog listeners, which run
     * later, can read what the earlier dialog picked.
     */
    private String loadScenarioChosen = null;
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    // Advertising Callback
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // The callback only logs the result; nothing else in the class reacts to a failed start.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            // errorCode is one of the AdvertiseCallback ADVERTISE_FAILED_* constants.
            Log.w(TAG, "LE Advertise Failed: "+errorCode);
        }
    };

    /**
     * Wires every view before any listener can fire, then opens the database and reads the
     * address; the rest of the class assumes these fields are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold every id looked up below, or the casts and calls that follow fail.
        setContentView(R.layout.hess_advbpm_page);

        // Set up the Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the ActionBar
        final ActionBar ab = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        ab.setDisplayHomeAsUpEnabled(true); // Enable the 'Back' button on the actionbar

        mStartBPSYSValue = (TextView) findViewById(R.id.BPSYSstart);
        mEndBPSYSValue = (TextView) findViewById(R.id.BPSYSend);
        mBPSYSDurationValue = (TextView) findViewById(R.id.BPSYSduration);
        mStartBPDIAValue = (TextView) findViewById(R.id.BPDIAstart);
        mEndBPDIAValue = (TextView) findViewById(R.id.BPDIAend);
        mBPDIADurationValue = (TextView) findViewById(R.id.BPDIAduration);
        mStartBPPULSEValue = (TextView) findViewById(R.id.BPPULSEstart);
        mEndBPPULSEValue = (TextView) findViewById(R.id.BPPULSEend);
        mBPPULSEDurationValue = (TextView) findViewById(R.id.BPPULSEduration);

        // Durations have no slider, so their text views are seeded directly with the defaults.
        mBPSYSDurationValue.setText(String.valueOf(BPSYS_DEFAULT_DURATION_VALUE));
        mBPDIADurationValue.setText(String.valueOf(BPDIA_DEFAULT_DURATION_VALUE));
        mBPPULSEDurationValue.setText(String.valueOf(BPPULSE_DEFAULT_DURATION_VALUE));

        mStartBPSYSSlider = (SeekBar) findViewById(R.id.BPSYSstartslider);
        mStartBPDIASlider = (SeekBar) findViewById(R.id.BPDIAstartslider);
        mStartBPPULSESlider = (SeekBar) findViewById(R.id.BPPULSEstartslider);
        mEndBPSYSSlider = (SeekBar) findViewById(R.id.BPSYSendslider);
        mEndBPDIASlider = (SeekBar) findViewById(R.id.BPDIAendslider);
        mEndBPPULSESlider = (SeekBar) findViewById(R.id.BPPULSEendslider);

        // Set up the seek bars
        mStartBPSYSSlider.setMax(250);
        // The listener is attached before setProgress, so moving from the initial progress of 0 to
        // the default fires onProgressChanged and fills the value text and bar colour.
        mStartBPSYSSlider.setOnSeekBarChangeListener(this);
        mStartBPSYSSlider.setProgress(BPSYS_DEFAULT_VALUE);
        mEndBPSYSSlider.setMax(250);
        mEndBPSYSSlider.setOnSeekBarChangeListener(this);
        mEndBPSYSSlider.setProgress(BPSYS_DEFAULT_VALUE);
        mStartBPDIASlider.setMax(250);
        mStartBPDIASlider.setOnSeekBarChangeListener(this);
        mStartBPDIASlider.setProgress(BPDIA_DEFAULT_VALUE);
        mEndBPDIASlider.setMax(250);
        mEndBPDIASlider.setOnSeekBarChangeListener(this);
        mEndBPDIASlider.setProgress(BPDIA_DEFAULT_VALUE);
        // Pulse sliders stop at 249 so that, with the offset of 1, the shown pulse spans 1..250.
        mStartBPPULSESlider.setMax(249);
        mStartBPPULSESlider.setOnSeekBarChangeListener(this);
        mStartBPPULSESlider.setProgress(BPPULSE_DEFAULT_VALUE);
        mEndBPPULSESlider.setMax(249);
        mEndBPPULSESlider.setOnSeekBarChangeListener(this);
        mEndBPPULSESlider.setProgress(BPPULSE_DEFAULT_VALUE);

        // Set up the yes/no spinners
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mExistingBPSYSStart = (Spinner) findViewById(R.id.BPSYSexistingstart);
        mExistingBPSYSStart.setAdapter(yesnoAdapter);
        // Index 1 of the yes/no list is the entry loadtrend uses for No, so each yes/no spinner
        // starts on No.
        mExistingBPSYSStart.setSelection(1);
        mExistingBPDIAStart = (Spinner) findViewById(R.id.BPDIAexistingstart);
        mExistingBPDIAStart.setAdapter(yesnoAdapter);
        mExistingBPDIAStart.setSelection(1);
        mExistingBPPULSEStart = (Spinner) findViewById(R.id.BPPULSEexistingstart);
        mExistingBPPULSEStart.setAdapter(yesnoAdapter);
        mExistingBPPULSEStart.setSelection(1);
        mBPMAutomaticMode = (Spinner) findViewById(R.id.BPMAutomaticMode);
        mBPMAutomaticMode.setAdapter(yesnoAdapter);
        mBPMAutomaticMode.setSelection(1);

        // Set up the abptype spinner
        ArrayAdapter<CharSequence> abpTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.abptype_array, R.layout.hess_spinner_item);
        abpTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mABPType = (Spinner) findViewById(R.id.abptype);
        // No selection is set, so the ABP type starts at index 0, the position loadtrend uses for
        // the Normal wave type.
        mABPType.setAdapter(abpTypeAdapter);

        // Get the Bluetooth adapter; whether it is enabled is checked in onResume
        BluetoothManager bluetootManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth; the advertiser is then left null
        // and onResume asks for Bluetooth and closes the screen.
        mBluetoothAdapter = bluetootManager.getAdapter();

        // BluetoothAdapter init.
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Set up a database to save trends in one central location
        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // Type is 'BPM' for rows written here; Tags holds the tag string from savetrend; Changed
        // is 'Y' on insert or update and 'D' once deleted or renamed away.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        // IF NOT EXISTS lets this run on every start without disturbing saved trends.
        db.execSQL(dbQuery);

        // Grab the bpm address from the settings file - if we can't find it, set to 0000 hex and warn user
        String filename = "hesssettings.txt";
        // A non-null fallback, so getXMLTagContents can search it when the file is missing; it
        // holds no tag, so the address falls back to "0000".
        String settingsdata = " ";
        try {
            // readUTF reads a single length-prefixed string in the DataOutputStream.writeUTF
            // format, so the whole settings text must be stored that way.
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                // Closed in finally so the stream is released even when readUTF throws.
                dis.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported but not fatal; the code below continues with the fallback
            // text.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The tag value must be at least four hex digits, MSB first: "1A2B" gives msb 0x1A (26)
        // and lsb 0x2B (43).
        String bpmaddr = getXMLTagContents(settingsdata, "<bpmaddr>", "</bpmaddr>");
        if (bpmaddr == null) { bpmaddr = "0000";  }
        int msb = Integer.parseInt(bpmaddr.substring(0, 2), 16);
        int lsb = Integer.parseInt(bpmaddr.substring(2, 4), 16);
        // Masking keeps each address part to one byte before it is stored as a char.
        deviceAddressMSB = (char) (msb & 0xFF);
        deviceAddressLSB = (char) (lsb & 0xFF);
        deviceType = (char) 20;   // Type: BPM
        transactionType = (char) 2;  // Transaction = set parameters

        // Now display this in the display
        TextView displayBPMAddr = (TextView) findViewById(R.id.bpmunitaddress);
        // Shows the address text as read, or "0000" when the tag was absent.
        displayBPMAddr.setText(getResources().getString(R.string.System_UnitAddressBP)+bpmaddr);
    }

    /**
     * Runs after onCreate and whenever the screen returns; it can close the screen before the user
     * acts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set the clickable affordance for the button
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // Check to see if Bluetooth is available and enabled; if not, ask the user to enable it
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }

        // Check if Bluetooth LE is supported. If not, send a quick error and bail from the activity
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Stops any advertisement so it does not keep going while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAdvertising();
    }

    /**
     * The database opened in onCreate is closed here; the null check covers a screen destroyed
     * before onCreate reached the open.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    /**
     * Builds the packet from the current text fields each time, so what is sent reflects the
     * fields at the moment of the click, clamped by buildPacket.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            // Low-latency mode and high power send the packet often and loudly; timeout 0 sets no
            // system time limit, so the Handler below and onPause are what stop it.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(false)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();

            // Device name and TX power are left out, so the advertisement holds only the service
            // UUID and the 23-byte packet keyed by manufacturer id 0xFFFF.
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addServiceUuid(GENERICACCESS_SERVICE)
                    .addManufacturerData(0xFFFF, buildPacket())
                    .build();

            // Checked again at send time, since Bluetooth may have been turned off after onResume;
            // the stop timer below is still scheduled either way.
            if (isBluetoothAvailable()) {
                mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
            } else {
                Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
            }

            // End advertising after the advertiseTimeout period
            advertiseStarted = System.currentTimeMillis();
            // new Handler() binds to the calling thread's Looper, here the main thread that
            // delivered the click.
            Handler advertiseEnd = new Handler();
            advertiseEnd.postDelayed(new Runnable() {
                public void run() {
                    // The test is strictly greater; a runnable that happens to run within the same
                    // millisecond the window ends skips the stop, and the five-second runnable
                    // from onBPMClick covers that case.
                    if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                        stopAdvertising();
                    }
                }
            }, advertiseTimeout);
        }
    }

    private void stopAdvertising() {
        // The same callback object passed to startAdvertising identifies which advertisement to
        // stop.
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stopping first makes the new advertisement carry a freshly built packet, with a new random
     * byte and checksum, in place of the old one.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Looks up the default adapter afresh rather than using mBluetoothAdapter; true only when an
     * adapter exists, reports enabled and is in STATE_ON.
     */
    private boolean isBluetoothAvailable() {
        boolean bluetoothAvailable = true;

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if ((bluetooth != null) && (bluetooth.isEnabled())) {
            if (bluetooth.getState() != BluetoothAdapter.STATE_ON) {
                bluetoothAvailable = false;
            }
        } else {
            bluetoothAvailable = false;
        }

        return bluetoothAvailable;
    }

    /**
     * Called from the layout's click handler for the transmit button; accepts a click only if more
     * than transmitClickDelay has passed since the last accepted one.
     */
    public void onBPMClick(View v) {
        // Cleared and recomputed on every call, so the flag reflects only the time since
        // clickWait: with clickWait 10000 and delay 1000, a click at 10800 is ignored and one at
        // 11001 is accepted.
        transmitClickable = false;

        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        if (transmitClickable) {
            // Only accepted clicks move clickWait, so ignored clicks do not extend the wait.
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.BPMButton);
            // Red text marks the send; the animation changes no property and serves as a
            // two-second timer whose end action restores black.
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();

            // Sends the current settings; the packet is built inside startAdvertising.
            restartAdvertising();
        }

        // Stop advertising after a short delay so the settings go out as a one-shot advertisement
        Handler forceAdvertiseEnd = new Handler();
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    /**
     * Opens a chain of dialogs: pick a scenario (create new, General, or one from the database),
     * then either name a new scenario and trend, or pick a trend in that scenario (create new, or
     * an existing one to update or delete), and each path ends in savetrend.
     */
    public void onSaveTrendClick(View v) {
        // Prep the scenario names list and add the 'add scenario' and general scenario texts
        List<String> scenarioItems = new ArrayList<String>();
        // The first two entries are fixed, and the listener below recognises them by display text,
        // not by position.
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Now add all the scenarios found in the database
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and only the fixed entries are shown.
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        // Convert the list into the CharSequence array needed by the Dialog Builder
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // Create an alert builder
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);

        // Set the dialog title
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));

        // Specify the list array and the listener
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            // itemchosen indexes scenarioNames, the array captured when the dialog was built, so
            // it matches the list the user saw.
            public void onClick(DialogInterface dialog, int itemchosen) {
                changeScenarioChosen = (String) scenarioNames[itemchosen].toString();
                if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {
                    LayoutInflater scenarioFactory = LayoutInflater.from(hess_advbpm_activity.this);
                    // Inflated with no parent because the view becomes the dialog's content
                    // through setView.
                    final View scenarioEntryView = scenarioFactory.inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);

                    // Present a dialog to create the new scenario
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advbpm_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        // The checks run in order and each failing one overwrites notOKReason, so
                        // the toast shows the last rule broken.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            int okToCreate = 1;
                            String notOKReason = "";

                            // Check to see if we got good name input
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // We will not allow the creation of the General scenario as a new unique name
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            //  Check to see if the scenario name collides with any other existing scenarios in the DB
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{createScenarioName});
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();

                            // savetrend with "Insert" writes a new BPM row holding the current
                            // settings under the two new names.
                            if (okToCreate > 0) {
                                // And now save the trend as the requested scenario.trend
                                savetrend(createScenarioName, createTrendName, "Insert");
                            } else {
                                Toast.makeText(hess_advbpm_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Cancel only closes the dialog; no selection field is cleared.
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing
                        }
                    });
                    createScenario.show();
                } else {  // Save using an existing scenario
                    // Prep the trend names list and add the 'add trend' text
                    List<String> trendItems = new ArrayList<String>();
                    // Index 0 is the create-new entry, followed by the saved BPM trends of the
                    // chosen scenario in name order.
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    // Now add all the trends of this scenario found in the database
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    // Maps the General display string to its stored name before querying;
                    // savetrend does the same mapping for the name passed to it.
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                        dbSelectScenarioChosen = "-- General --";
                    }
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();
                    // Convert the list into the CharSequence array needed by the Dialog Builder
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                    // Now build the trend dialog list box
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advbpm_activity.this);

                    // Set the dialog title
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);

                    // Specify the list array and the listener
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        // trendNames is captured from the enclosing call, so itemchosen matches
                        // the trend list shown.
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen = (String) trendNames[itemchosen].toString();
                            // Compared by display text, so a saved trend whose name equals the
                            // create-new text would open the create dialog too.
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                LayoutInflater trendFactory = LayoutInflater.from(hess_advbpm_activity.this);
                                final View trendEntryView = trendFactory.inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);

                                // Present a dialog to create the new trend
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advbpm_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    // Same blank-name rule as the new-scenario dialog, applied to
                                    // the trend name alone.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";

                                        // Check to see if we got good name input
                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }

                                        //  Check to see if the trend name collides with any other trend name within our scenario
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen = "-- General --";
                                        }
                                        // We don't have to check to see that our scenario exists - it already had to exist
                                        // in order to select it, so we only have to check for the trend name already existing
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, createTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();

                                        if (okToCreate > 0) {
                                            // And now save the trend as the requested scenario.trend
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        } else {
                                            Toast.makeText(hess_advbpm_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing
                                    }
                                });
                                createTrend.show();
                            } else {  // An existing trend is selected - we modify or delete it now
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advbpm_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));

                                // Update overwrites the saved trend's tags with the current screen
                                // values and leaves the names unchanged.
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                    }
                                });

                                // Delete only marks the row with Changed='D'; the lists and
                                // lookups in this class skip such rows.
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Delete");
                                    }
                                });

                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing
                                    }
                                });
                                //The next line needs to be AT THE END of the dialog builder build
                                actionTrend.show();
                            }
                        }
                    });

                    //The next line needs to be AT THE END of the dialog builder build
                    chooseTrend.show();
                }
            }
        });

        //The next line needs to be AT THE END of the dialog builder build
        chooseScenario.show();
    }

    /**
     * Lists General plus every scenario holding a non-deleted BPM trend, then that scenario's
     * trends, and loads the picked one into the screen through loadtrend.
     */
    public void onLoadTrendClick(View v) {
        // Get the list of scenarios from the DB and place them in a new temporary array
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Now add all the scenarios found in the database
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        // Convert the list into the CharSequence array needed by the Dialog Builder
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // Create an alert builder
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);

        // Set the dialog title
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));

        // Specify the list array and the listener
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                // loadScenarioChosen keeps the display string; the stored name is used only for
                // the query, and loadtrend maps it again.
                loadScenarioChosen = (String) scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                // Convert the list into the CharSequence array needed by the Dialog Builder
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                // Now build the trend dialog list box
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advbpm_activity.this);

                // Set the dialog title
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+loadScenarioChosen);

                // Specify the list array and the listener
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        loadTrendChosen = (String) trendNames[itemchosen].toString();
                        // loadtrend reports through a toast whether a row was found and loaded.
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }
                });

                if (sqlCursor.getCount() > 0) {
                    // Only show the trend dialog if there are some trends saved in the selected scenario
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advbpm_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //The next line needs to be AT THE END of the dialog builder build
        chooseScenario.show();
    }

    /**
     * Same scenario and trend picking as loading; the picked trend is renamed inside its scenario
     * by inserting a copy under the new name and marking the old row deleted.
     */
    public void onRenameTrendClick(View v) {
        // Get the list of scenarios from the DB and place them in a new temporary array
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Now add all the scenarios found in the database
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        // Convert the list into the CharSequence array needed by the Dialog Builder
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        // Create an alert builder
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);

        // Set the dialog title
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));

        // Specify the list array and the listener
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                renameScenarioChosen = (String) scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                // Convert the list into the CharSequence array needed by the Dialog Builder
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                // Now build the trend dialog list box
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advbpm_activity.this);

                // Set the dialog title
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+renameScenarioChosen);

                // Specify the list array and the listener
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen = (String) trendNames[itemchosen].toString();

                        LayoutInflater trendFactory = LayoutInflater.from(hess_advbpm_activity.this);
                        final View trendEntryView = trendFactory.inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);

                        // Give the EditText a default text of the selected trend
                        trendName.setText(renameTrendChosen);

                        // Present a dialog to rename the trend
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advbpm_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String renameTrendName = trendName.getText().toString();

                                int okToRename = 1;
                                String notOKReason = "";

                                // Check to see if we got good name input
                                if (renameTrendName.isEmpty() || renameTrendName.equals(" ")) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                }

                                //  Check to see if the trend name collides with any other trend name within our scenario
                                String dbSelectScenarioChosen = renameScenarioChosen;
                                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                    dbSelectScenarioChosen = "-- General --";
                                }
                                // We don't have to check to see that our scenario exists - it already had to exist
                                // in order to select it, so we only have to check for the trend name already existing
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? AND Name=?";
                                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                                if (sqlCursor.getCount() > 0) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();

                                if (okToRename > 0) {
                                    // First read in the tags
                                    String trenddata = null;
                                    // Reads the tags of the first non-deleted BPM row with the old
                                    // name; if none is found trenddata stays null.
                                    dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? AND Name=?";
                                    sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                    if (sqlCursor.moveToFirst()) {
                                        trenddata = sqlCursor.getString(0);
                                    }
                                    sqlCursor.close();

                                    // Second, save the Tags to the new trend name
                                    // Note the Type is BPM because we are only working with BPM trends - we're on the bpm page
                                    dbQuery = "INSERT INTO Trends VALUES('BPM',?,?,?,'Y');";
                                    // Inserted before the old row is marked, so the tags exist
                                    // under the new name first; a null trenddata is stored as the
                                    // text "null", which holds no tags, so loading it gives the
                                    // defaults.
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, String.valueOf(trenddata)});

                                    // Third, delete the current trend being renamed
                                    dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='BPM' AND Scenario=? AND Name=?";
                                    // Marks every BPM row with the old name in this scenario as
                                    // deleted, including rows already marked.
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});

                                    Toast.makeText(hess_advbpm_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(hess_advbpm_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        });
                        renameTrend.show();
                    }
                });

                if (sqlCursor.getCount() > 0) {
                    // Only show the trend dialog if there are some trends saved in the selected scenario
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advbpm_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //The next line needs to be AT THE END of the dialog builder build
        chooseScenario.show();
    }

    /**
     * Callback used by the SeekBar used to be notified when the current progress
     * has changed. This is part of the SeekBar.OnSeekBarChangeListener
     * interface.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Matches the slider by reference, updates its bar colour and writes the shown value;
        // systolic and diastolic show progress as it is, pulse shows progress plus 1, so a pulse
        // progress of 59 shows "60".
        if (seekBar.equals(mStartBPSYSSlider)) {
            setBPSYSSliderColor(progress, mStartBPSYSSlider);
            mStartBPSYSValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndBPSYSSlider)) {
            setBPSYSSliderColor(progress, mEndBPSYSSlider);
            mEndBPSYSValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mStartBPDIASlider)) {
            setBPDIASliderColor(progress, mStartBPDIASlider);
            mStartBPDIAValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndBPDIASlider)) {
            setBPDIASliderColor(progress, mEndBPDIASlider);
            mEndBPDIAValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mStartBPPULSESlider)) {
            setBPPULSESliderColor(progress, mStartBPPULSESlider);
            mStartBPPULSEValue.setText(String.valueOf(progress+MIN_BPPULSE_SLIDER_VALUE));
        } else if (seekBar.equals(mEndBPPULSESlider)) {
            setBPPULSESliderColor(progress, mEndBPPULSESlider);
            mEndBPPULSEValue.setText(String.valueOf(progress+MIN_BPPULSE_SLIDER_VALUE));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Lets a slider touch re-enable transmit once the delay has passed; onBPMClick still
        // checks the time itself.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps 0..250 onto blue, cyan, green, yellow, red in bands split at 62, 125 and 188, and
     * integer division by 5 changes the colour in steps of 5. Progress 40 gives scaled 32 and
     * rgb(0,183,255); 120 gives scaled 96 and rgb(0,255,71); 200 gives scaled 60 and
     * rgb(255,215,0).
     */
    public void setBPSYSSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 125) {
            int scaledProgress = ((progress/5)*4);  // Scale progress to 0 - 100, is then used to calc color RGB
            if (progress <= 62) {    // Blue to cyan
                setProgressBarColor(seekbar, Color.rgb(0, (255-((100-(2*scaledProgress))*2)), 255));
            } else  {  // Cyan to green
                // Math.min holds blue at 255 just past the band edge: at progress 63 scaled is 48
                // and 255-2*(2*(48-50)) is 263, which is capped to 255.
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255-(2*(2*(scaledProgress-50))))));
            }
        } else {
            // The upper half is rescaled to 0..100 from 125 up: progress 150 gives (30-25)*4 = 20,
            // and the green-to-yellow branch gives rgb(135,255,0).
            int scaledProgress = ((progress/5-25)*4);
            if (progress <= 188) {    // Green to yellow
                setProgressBarColor(seekbar, Color.rgb((255-((100-(2*scaledProgress))*2)), 255, 0));
            } else  {  // Yellow to red
                setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255-(2*(2*(scaledProgress-50)))), 0));

            }
        }
    }

    /**
     * Same colour mapping as the systolic slider, including its bands and step of 5.
     */
    public void setBPDIASliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 125) {
            int scaledProgress = ((progress/5)*4);  // Scale progress to 0 - 100, is then used to calc color RGB
            if (progress <= 62) {    // Blue to cyan
                setProgressBarColor(seekbar, Color.rgb(0, (255-((100-(2*scaledProgress))*2)), 255));
            } else  {  // Cyan to green
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255-(2*(2*(scaledProgress-50))))));
            }
        } else {
            int scaledProgress = ((progress/5-25)*4);
            if (progress <= 188) {    // Green to yellow
                setProgressBarColor(seekbar, Color.rgb((255-((100-(2*scaledProgress))*2)), 255, 0));
            } else  {  // Yellow to red
                setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255-(2*(2*(scaledProgress-50)))), 0));

            }
        }
    }

    /**
     * Uses progress+1, the pulse value shown, so the colour matches the number displayed: progress
     * 59 is value 60, scaled (12)*4 = 48, and that gives rgb(0,247,255).
     */
    public void setBPPULSESliderColor(Integer progress, SeekBar seekbar) {
        if ((progress+1) <= 125) {
            int scaledProgress = (((progress+1)/5)*4);
            if ((progress+1) <= 62) {    // Blue to cyan
                setProgressBarColor(seekbar, Color.rgb(0, (255-((100-(2*scaledProgress))*2)), 255));
            } else  {  // Cyan to green
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255-(2*(2*(scaledProgress-50))))));
            }
        } else {
            int scaledProgress = (((progress+1)/5-25)*4);
            if ((progress+1) <= 188) {    // Green to yellow
                setProgressBarColor(seekbar, Color.rgb((255-((100-(2*scaledProgress))*2)), 255, 0));
            } else  {  // Yellow to red
                setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255-(2*(2*(scaledProgress-50)))), 0));

            }
        }
    }

    /**
     * The slider's progress drawable must be a LayerDrawable with a ClipDrawable layer of id
     * progressshape; SRC_IN tints only that layer, leaving the background layer as it is.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        ClipDrawable d1 = (ClipDrawable) ((LayerDrawable) seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Lays out bytes 0..6 as header, 7..20 as settings, 21 as a random byte and 22 as a checksum,
     * reading each value from its text view after clamping it and writing the clamped text back
     * into the view.
     */
    private byte[] buildPacket() {
        // Bytes not assigned stay 0, so the header's unused byte 2 is zero.
        byte[] thePacket = new byte[23];
        int bytevalue;
        int checksum = 0;

        // Header section
        thePacket[0] = (byte) (1 & 0xFF); // Major version
        thePacket[1] = (byte) (0 & 0xFF); // Minor version
        thePacket[2] = (byte) (0 & 0xFF); // Unused
        thePacket[3] = (byte) (deviceType & 0xFF); // Type
        thePacket[4] = (byte) (deviceAddressMSB & 0xFF); // Address MSB
        thePacket[5] = (byte) (deviceAddressLSB & 0xFF); // Address LSB
        thePacket[6] = (byte) (transactionType & 0xFF); // Transaction Type: Parameters

        // Data section
        try {
            // Clamps the text in place: over 250 becomes "250" and under 1 becomes "0", so "-5" is
            // sent as 0; unparseable text is replaced by the default 120.
            if (Integer.parseInt(mStartBPSYSValue.getText().toString()) > 250) {
                mStartBPSYSValue.setText("250");
            }
            if (Integer.parseInt(mStartBPSYSValue.getText().toString()) < 1) {
                mStartBPSYSValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mStartBPSYSValue.setText(String.valueOf(BPSYS_DEFAULT_VALUE));
        }
        // A fallback used only if the clamped text still fails to parse.
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartBPSYSValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        // Values up to 250 fit an unsigned byte; Java stores 200 as -56, and the receiver reads
        // the same bits as 200.
        thePacket[7] = (byte) (bytevalue & 0xFF); // Starting BPSYS

        try {
            if (Integer.parseInt(mEndBPSYSValue.getText().toString()) > 250) {
                mEndBPSYSValue.setText("250");
            }
            if (Integer.parseInt(mEndBPSYSValue.getText().toString()) < 1) {
                mEndBPSYSValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mEndBPSYSValue.setText(String.valueOf(BPSYS_DEFAULT_VALUE));
        }
        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndBPSYSValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[8] = (byte) (bytevalue & 0xFF); // Ending BPSYS

        try {
            // Durations clamp to 5..250, so "2" becomes "5" and "300" becomes "250".
            if (Integer.parseInt(mBPSYSDurationValue.getText().toString()) > 250) {
                mBPSYSDurationValue.setText("250");
            }
            if (Integer.parseInt(mBPSYSDurationValue.getText().toString()) < 5) {
                mBPSYSDurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mBPSYSDurationValue.setText(String.valueOf(BPSYS_DEFAULT_DURATION_VALUE));
        }
        bytevalue = BPSYS_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mBPSYSDurationValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[9] = (byte) (bytevalue & 0xFF); // BPSYS Duration

        bytevalue = 1;  // Default is Yes in case of software issues
        // Sent as 1 only when the selection equals the Yes string of the current language; any
        // other item sends 0.
        if (!(mExistingBPSYSStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))) {
            bytevalue = 0;
        }
        thePacket[10] = (byte) (bytevalue & 0xFF); // BPSYS Existing at start?

        try {
            if (Integer.parseInt(mStartBPDIAValue.getText().toString()) > 250) {
                mStartBPDIAValue.setText("250");
            }
            if (Integer.parseInt(mStartBPDIAValue.getText().toString()) < 1) {
                mStartBPDIAValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mStartBPDIAValue.setText(String.valueOf(BPDIA_DEFAULT_VALUE));
        }
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartBPDIAValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[11] = (byte) (bytevalue & 0xFF); // Starting BPDIA

        try {
            if (Integer.parseInt(mEndBPDIAValue.getText().toString()) > 250) {
                mEndBPDIAValue.setText("250");
            }
            if (Integer.parseInt(mEndBPDIAValue.getText().toString()) < 1) {
                mEndBPDIAValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mEndBPDIAValue.setText(String.valueOf(BPDIA_DEFAULT_VALUE));
        }
        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndBPDIAValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[12] = (byte) (bytevalue & 0xFF); // Ending BPDIA

        try {
            if (Integer.parseInt(mBPDIADurationValue.getText().toString()) > 250) {
                mBPDIADurationValue.setText("250");
            }
            if (Integer.parseInt(mBPDIADurationValue.getText().toString()) < 5) {
                mBPDIADurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mBPDIADurationValue.setText(String.valueOf(BPDIA_DEFAULT_DURATION_VALUE));
        }
        bytevalue = BPDIA_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mBPDIADurationValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[13] = (byte) (bytevalue & 0xFF); // BPDIA Duration

        bytevalue = 1;  // Default is Yes in case of software issues
        if (!(mExistingBPDIAStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))) {
            bytevalue = 0;
        }
        thePacket[14] = (byte) (bytevalue & 0xFF); // BPDIA Existing at start?

        try {
            // Pulse values clamp to 1..250 rather than 0..250, and unparseable text becomes 60,
            // matching the slider offset.
            if (Integer.parseInt(mStartBPPULSEValue.getText().toString()) > 250) {
                mStartBPPULSEValue.setText("250");
            }
            if (Integer.parseInt(mStartBPPULSEValue.getText().toString()) < 1) {
                mStartBPPULSEValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mStartBPPULSEValue.setText(String.valueOf(60));
        }
        bytevalue = MIN_BPPULSE_SLIDER_VALUE;
        try {
            bytevalue = Integer.parseInt(mStartBPPULSEValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[15] = (byte) (bytevalue & 0xFF); // Starting BPPULSE

        try {
            if (Integer.parseInt(mEndBPPULSEValue.getText().toString()) > 250) {
                mEndBPPULSEValue.setText("250");
            }
            if (Integer.parseInt(mEndBPPULSEValue.getText().toString()) < 1) {
                mEndBPPULSEValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mEndBPPULSEValue.setText(String.valueOf(60));
        }
        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndBPPULSEValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[16] = (byte) (bytevalue & 0xFF); // Ending BPPULSE

        try {
            if (Integer.parseInt(mBPPULSEDurationValue.getText().toString()) > 250) {
                mBPPULSEDurationValue.setText("250");
            }
            if (Integer.parseInt(mBPPULSEDurationValue.getText().toString()) < 5) {
                mBPPULSEDurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mBPPULSEDurationValue.setText(String.valueOf(BPPULSE_DEFAULT_DURATION_VALUE));
        }
        bytevalue = BPPULSE_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mBPPULSEDurationValue.getText().toString());
        } catch (NumberFormatException e) {
            // Do nothing: Default value will already be set
        }
        thePacket[17] = (byte) (bytevalue & 0xFF); // BPPULSE Duration

        bytevalue = 1;  // Default is Yes in case of software issues
        if (!(mExistingBPPULSEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))) {
            bytevalue = 0;
        }
        thePacket[18] = (byte) (bytevalue & 0xFF); // BPPULSE Existing at start?

        // Unlike the existing-at-start bytes, automatic mode is 0 unless Yes is selected.
        bytevalue = 0;  // Default is no to BPM Automatic Mode
        if ((mBPMAutomaticMode.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))) {
            bytevalue = 1;
        }
        thePacket[19] = (byte) (bytevalue & 0xFF); // BPM Automatic Mode

        // Stays 0 when the selection matches none of the strings below, as for the Normal wave
        // type; the values used are 1 to 12, then 14 and 16.
        bytevalue = 0;
        // Each test is separate, so if two resource strings were equal the later test would set
        // the value.
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_None)))) {
            bytevalue = 1;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Flatline)))) {
            bytevalue = 2;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_SmallWeak)))) {
            bytevalue = 3;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_LargeBounding)))) {
            bytevalue = 4;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Chaotic)))) {
            bytevalue = 5;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Underdamped)))) {
            bytevalue = 6;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Overdamped)))) {
            bytevalue = 7;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_NoDicroticNotch)))) {
            bytevalue = 8;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_SlowUpstroke)))) {
            bytevalue = 9;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Corrigan)))) {
            bytevalue = 10;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Bisferiens)))) {
            bytevalue = 11;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Alternating)))) {
            bytevalue = 12;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Bigeminal)))) {
            bytevalue = 14;
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Paradoxical)))) {
            bytevalue = 16;
        }
        thePacket[20] = (byte) (bytevalue & 0xFF); // ABP Type

        // Reset the slider positions to match the values in the text boxes
        mStartBPSYSSlider.setProgress(Integer.parseInt(mStartBPSYSValue.getText().toString()));
        // setProgress fires onProgressChanged only when the progress changes, and the listener
        // then writes back the same value, so the text stays as clamped.
        mEndBPSYSSlider.setProgress(Integer.parseInt(mEndBPSYSValue.getText().toString()));
        mStartBPDIASlider.setProgress(Integer.parseInt(mStartBPDIAValue.getText().toString()));
        mEndBPDIASlider.setProgress(Integer.parseInt(mEndBPDIAValue.getText().toString()));
        // Minus 1 undoes the offset: a shown pulse of 60 puts the slider at 59.
        mStartBPPULSESlider.setProgress(Integer.parseInt(mStartBPPULSEValue.getText().toString()) - 1);
        mEndBPPULSESlider.setProgress(Integer.parseInt(mEndBPPULSEValue.getText().toString()) - 1);

        // Randomizer section
        thePacket[21] = (byte) (new Random().nextInt(255) & 0xFF); // Randomizer

        // Checksum section
        for(int i = 0; i < 22; i++){
            // Sums bytes 0..21 as unsigned values, the random byte included; nextInt(255) gives
            // 0..254, so two packets with the same settings normally differ in bytes 21 and 22.
            int checksumByte = thePacket[i] & 0xFF;
            checksum += checksumByte;
        }
        // Makes the low byte of the sum of all 23 bytes equal 255: a sum of 600 has low byte 88,
        // so the checksum is 167 and 88 + 167 = 255.
        thePacket[22] = (byte) (255-(checksum & 0xFF)); // Checksum

        return thePacket;
    }

    /**
     * Clamps the fields exactly as buildPacket does, writing clamped text back to the screen, then
     * joins them into one tag string and inserts, updates or soft-deletes the row named by
     * scenarioName and trendName according to saveType.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        // Grows into tags in a fixed order, for example
        // "<startbpsys>120</startbpsys><endbpsys>120</endbpsys><bpsysduration>30</bpsysduration>...";
        // getXMLTagContents takes each tag's first occurrence, so the order does not matter when
        // loading.
        String tofile = "";

        try {
            if (Integer.parseInt(mStartBPSYSValue.getText().toString()) > 250) {
                mStartBPSYSValue.setText("250");
            }
            if (Integer.parseInt(mStartBPSYSValue.getText().toString()) < 1) {
                mStartBPSYSValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mStartBPSYSValue.setText(String.valueOf(BPSYS_DEFAULT_VALUE));
        }
        try {
            tofile += "<startbpsys>" + mStartBPSYSValue.getText().toString() + "</startbpsys>";
        } catch (NumberFormatException e) {
            tofile += "<startbpsys>0</startbpsys>";
        }

        try {
            if (Integer.parseInt(mEndBPSYSValue.getText().toString()) > 250) {
                mEndBPSYSValue.setText("250");
            }
            if (Integer.parseInt(mEndBPSYSValue.getText().toString()) < 1) {
                mEndBPSYSValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mEndBPSYSValue.setText(String.valueOf(BPSYS_DEFAULT_VALUE));
        }
        try {
            tofile += "<endbpsys>" + mEndBPSYSValue.getText().toString() + "</endbpsys>";
        } catch (NumberFormatException e) {
            tofile += "<endbpsys>250</endbpsys>";
        }

        try {
            if (Integer.parseInt(mBPSYSDurationValue.getText().toString()) > 250) {
                mBPSYSDurationValue.setText("250");
            }
            if (Integer.parseInt(mBPSYSDurationValue.getText().toString()) < 5) {
                mBPSYSDurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mBPSYSDurationValue.setText(String.valueOf(BPSYS_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile += "<bpsysduration>" + mBPSYSDurationValue.getText().toString() + "</bpsysduration>";
        } catch (NumberFormatException e) {
            tofile += "<bpsysduration>" + BPSYS_DEFAULT_DURATION_VALUE + "</bpsysduration>";
        }

        // Yes/No are stored as the English_ strings whatever language the screen shows, and
        // loadtrend compares against the same strings; any selection other than the current No
        // string is saved as Yes.
        String tofileExistingBPSYSStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if ((mExistingBPSYSStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))) {
            tofileExistingBPSYSStart = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile += "<existingbpsysstart>" + tofileExistingBPSYSStart + "</existingbpsysstart>";

        try {
            if (Integer.parseInt(mStartBPDIAValue.getText().toString()) > 250) {
                mStartBPDIAValue.setText("250");
            }
            if (Integer.parseInt(mStartBPDIAValue.getText().toString()) < 1) {
                mStartBPDIAValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mStartBPDIAValue.setText(String.valueOf(BPDIA_DEFAULT_VALUE));
        }
        try {
            tofile += "<startbpdia>" + mStartBPDIAValue.getText().toString() + "</startbpdia>";
        } catch (NumberFormatException e) {
            tofile += "<startbpdia>0</startbpdia>";
        }

        try {
            if (Integer.parseInt(mEndBPDIAValue.getText().toString()) > 250) {
                mEndBPDIAValue.setText("250");
            }
            if (Integer.parseInt(mEndBPDIAValue.getText().toString()) < 1) {
                mEndBPDIAValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mEndBPDIAValue.setText(String.valueOf(BPDIA_DEFAULT_VALUE));
        }
        try {
            tofile += "<endbpdia>" + mEndBPDIAValue.getText().toString() + "</endbpdia>";
        } catch (NumberFormatException e) {
            tofile += "<endbpdia>250</endbpdia>";
        }

        try {
            if (Integer.parseInt(mBPDIADurationValue.getText().toString()) > 250) {
                mBPDIADurationValue.setText("250");
            }
            if (Integer.parseInt(mBPDIADurationValue.getText().toString()) < 5) {
                mBPDIADurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mBPDIADurationValue.setText(String.valueOf(BPDIA_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile += "<bpdiaduration>" + mBPDIADurationValue.getText().toString() + "</bpdiaduration>";
        } catch (NumberFormatException e) {
            tofile += "<bpdiaduration>" + BPDIA_DEFAULT_DURATION_VALUE + "</bpdiaduration>";
        }

        String tofileExistingBPDIAStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if ((mExistingBPDIAStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))) {
            tofileExistingBPDIAStart = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile += "<existingbpdiastart>" + tofileExistingBPDIAStart + "</existingbpdiastart>";

        try {
            if (Integer.parseInt(mStartBPPULSEValue.getText().toString()) > 250) {
                mStartBPPULSEValue.setText("250");
            }
            if (Integer.parseInt(mStartBPPULSEValue.getText().toString()) < 1) {
                mStartBPPULSEValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mStartBPPULSEValue.setText(String.valueOf(60));
        }
        try {
            tofile += "<startbppulse>" + mStartBPPULSEValue.getText().toString() + "</startbppulse>";
        } catch (NumberFormatException e) {
            tofile += "<startbppulse>" + MIN_BPPULSE_SLIDER_VALUE + "</startbppulse>";
        }

        try {
            if (Integer.parseInt(mEndBPPULSEValue.getText().toString()) > 250) {
                mEndBPPULSEValue.setText("250");
            }
            if (Integer.parseInt(mEndBPPULSEValue.getText().toString()) < 1) {
                mEndBPPULSEValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mEndBPPULSEValue.setText(String.valueOf(60));
        }
        try {
            tofile += "<endbppulse>" + mEndBPPULSEValue.getText().toString() + "</endbppulse>";
        } catch (NumberFormatException e) {
            tofile += "<endbppulse>250</endbppulse>";
        }

        try {
            if (Integer.parseInt(mBPPULSEDurationValue.getText().toString()) > 250) {
                mBPPULSEDurationValue.setText("250");
            }
            if (Integer.parseInt(mBPPULSEDurationValue.getText().toString()) < 5) {
                mBPPULSEDurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mBPPULSEDurationValue.setText(String.valueOf(BPPULSE_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile += "<bppulseduration>" + mBPPULSEDurationValue.getText().toString() + "</bppulseduration>";
        } catch (NumberFormatException e) {
            tofile += "<bppulseduration>" + BPPULSE_DEFAULT_DURATION_VALUE + "</bppulseduration>";
        }

        String tofileExistingBPPULSEStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if ((mExistingBPPULSEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))) {
            tofileExistingBPPULSEStart = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile += "<existingbppulsestart>" + tofileExistingBPPULSEStart + "</existingbppulsestart>";

        // Saved as Yes unless No is selected, whereas buildPacket sends 0 unless Yes is selected.
        String tofileBPMAutoMode = getResources().getString(R.string.English_YesNoArray_Yes);
        if ((mBPMAutomaticMode.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))) {
            tofileBPMAutoMode = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile += "<bpmautomaticmode>" + tofileBPMAutoMode + "</bpmautomaticmode>";

        // The screen text is mapped to its English_ string; a selection matching none of the
        // strings below is saved as the Normal type.
        String tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Normal);
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_None)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_None);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Flatline)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Flatline);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_SmallWeak)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_SmallWeak);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_LargeBounding)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_LargeBounding);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Chaotic)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Chaotic);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Underdamped)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Underdamped);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Overdamped)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Overdamped);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_NoDicroticNotch)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_NoDicroticNotch);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_SlowUpstroke)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_SlowUpstroke);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Corrigan)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Corrigan);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Bisferiens)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Bisferiens);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Alternating)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Alternating);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Bigeminal)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Bigeminal);
        }
        if ((mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Paradoxical)))) {
            tofileABPWavetype = getResources().getString(R.string.English_ABPWaveTypeArray_Paradoxical);
        }
        tofile += "<abptype>" + tofileABPWavetype + "</abptype>";

        // And now save the trend to the database as the requested scenario.trend
        String dbScenarioName = scenarioName;
        // The General display string is stored as "-- General --", the name the queries in this
        // class exclude from their scenario lists.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }
        // Updates only non-deleted BPM rows with this scenario and name and marks them changed.
        if (saveType.equals("Update")) {
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        } else if (saveType.equals("Delete")) {
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='BPM' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        } else {  // Insert type is the default
            // Note the Type is BPM because we are only working with BPM trends - we're on the bpm page
            dbQuery = "INSERT INTO Trends VALUES('BPM',?,?,?,'Y');";
            // Inserts without checking for an existing name; the create dialogs run their clash
            // checks before calling here.
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the tags of the first non-deleted BPM row for this scenario and trend, fills each
     * field from its tag or a fixed default when the tag is absent, then moves the sliders to
     * match.
     */
    public void loadtrend(String scenarioName, String trendName) {
        // Read in the data from the database
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbScenarioName, trendName});
        String trenddata = null;
        // moveToFirst is false when no row matches, leaving trenddata null and leading to the
        // not-loaded toast.
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        if (trenddata != null) {
            String tagdatafound = getXMLTagContents(trenddata, "<startbpsys>", "</startbpsys>");
            if (tagdatafound == null) {
                tagdatafound = "0";
            }
            // Loaded text is not clamped here; buildPacket or savetrend clamp it on the next send
            // or save.
            mStartBPSYSValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endbpsys>", "</endbpsys>");
            if (tagdatafound == null) {
                tagdatafound = "250";
            }
            mEndBPSYSValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<bpsysduration>", "</bpsysduration>");
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mBPSYSDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingbpsysstart>", "</existingbpsysstart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            // Index 0 is used for Yes and index 1 for anything else, the same order onCreate
            // relies on when it selects index 1 for No.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingBPSYSStart.setSelection(0);
            } else {
                mExistingBPSYSStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<startbpdia>", "</startbpdia>");
            if (tagdatafound == null) {
                tagdatafound = "0";
            }
            mStartBPDIAValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endbpdia>", "</endbpdia>");
            if (tagdatafound == null) {
                tagdatafound = "250";
            }
            mEndBPDIAValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<bpdiaduration>", "</bpdiaduration>");
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mBPDIADurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingbpdiastart>", "</existingbpdiastart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingBPDIAStart.setSelection(0);
            } else {
                mExistingBPDIAStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<startbppulse>", "</startbppulse>");
            if (tagdatafound == null) {
                tagdatafound = "1";
            }
            mStartBPPULSEValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endbppulse>", "</endbppulse>");
            if (tagdatafound == null) {
                tagdatafound = "250";
            }
            mEndBPPULSEValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<bppulseduration>", "</bppulseduration>");
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mBPPULSEDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingbppulsestart>", "</existingbppulsestart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingBPPULSEStart.setSelection(0);
            } else {
                mExistingBPPULSEStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<bpmautomaticmode>", "</bpmautomaticmode>");
            if (tagdatafound == null) {
                // A missing automatic-mode tag loads as No, while the missing existing-at-start
                // tags above load as Yes.
                tagdatafound = getResources().getString(R.string.English_YesNoArray_No);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mBPMAutomaticMode.setSelection(0);
            } else {
                mBPMAutomaticMode.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<abptype>", "</abptype>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_ABPWaveTypeArray_Normal);
            }
            // The positions must follow the order of abptype_array: Normal 0, None 1, SmallWeak 2,
            // LargeBounding 3, Chaotic 4, Underdamped 5, Overdamped 6, NoDicroticNotch 7,
            // SlowUpstroke 8, Corrigan 9, Bisferiens 10, Alternating 11, Bigeminal 12, Paradoxical
            // 13, Flatline 14; an unmatched value leaves the spinner as it was.
            int spinnerIndex = 0;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Normal))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_None))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_SmallWeak))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_LargeBounding))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Chaotic))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Underdamped))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Overdamped))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_NoDicroticNotch))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_SlowUpstroke))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Corrigan))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Bisferiens))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Alternating))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Bigeminal))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Paradoxical))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Flatline))) {
                mABPType.setSelection(spinnerIndex);
            }

            // Reset the slider positions to match the values in the text boxes
            mStartBPSYSSlider.setProgress(Integer.parseInt(mStartBPSYSValue.getText().toString()));
            // setProgress limits progress to 0..max, so loaded "300" moves the slider to 250, and
            // if the progress changed the listener rewrites the text as "250".
            mEndBPSYSSlider.setProgress(Integer.parseInt(mEndBPSYSValue.getText().toString()));
            mStartBPDIASlider.setProgress(Integer.parseInt(mStartBPDIAValue.getText().toString()));
            mEndBPDIASlider.setProgress(Integer.parseInt(mEndBPDIAValue.getText().toString()));
            // Subtracting 1 turns the loaded pulse value back into slider progress, so "1" maps to
            // progress 0.
            mStartBPPULSESlider.setProgress(Integer.parseInt(mStartBPPULSEValue.getText().toString()) - 1);
            mEndBPPULSESlider.setProgress(Integer.parseInt(mEndBPPULSEValue.getText().toString()) - 1);

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null if either is
     * missing: with data "<a>5</a>" and tag "<a>", taStart is 0, taEnd is 4 and the result is "5".
     * data must be non-null, and the first end tag must not come before the first start tag, or
     * substring throws.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart, taEnd;
        taStart = data.indexOf(startTag);
        taEnd = data.indexOf(endTag);
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }
        return tagContents;
    }

} // End of Class
