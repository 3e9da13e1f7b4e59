/*
 * Screen that edits one stored PACEADJ trend and broadcasts it over Bluetooth LE. onCreate builds
 * the views, reads the target unit's address from a settings file, opens the TrendsDB database and
 * calls loadtrend, which fills the labels, sliders and spinners from the tagged text saved for the
 * scenario and trend named in the intent. Sliders count tenths, and each label shows the same
 * value with one decimal. The label text is what gets sent, and buildPacket and loadtrend push it
 * back into the sliders. A Transmit click runs restartAdvertising, which builds a 23-byte packet
 * from the current values and advertises it as manufacturer data for about 1.5 seconds; delayed
 * checks against advertiseStarted and onPause end the broadcast.
 */
package com.example.android.hess_v1_r1_mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

/**
 * The activity is its own SeekBar listener, so one onProgressChanged serves all ten sliders and
 * tells them apart by comparing the slider it receives against each field.
 */
public class hess_scenarios_paceadj_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Log tag used only by the advertise callback's start and failure messages.
     */
    private static final String TAG = "hess_scen_paceadj_act";
    private Toolbar toolbar;                              // Declaring the Toolbar Object
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Time of the latest startAdvertising call. Both delayed stop checks stop only once 1.5 s have
     * passed since this value, so a newer start postpones the stop that an older pending check
     * would otherwise make.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Debounce flag for the Transmit button. onPACEADJClick clears it on every click and sets it
     * again only when more than transmitClickDelay ms have passed since clickWait.
     */
    boolean transmitClickable = true;
    /**
     * Minimum gap in milliseconds between two accepted Transmit clicks.
     */
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted Transmit click. It starts at construction time, so a click in the
     * first second after the activity is created is ignored.
     */
    long clickWait = System.currentTimeMillis();
    /**
     * Length of one transmission burst in milliseconds; used both as the Handler delay in
     * startAdvertising and as the age a start must reach before a delayed check stops it.
     */
    private static final int advertiseTimeout = 1500; // 1.5 seconds

    /**
     * Header bytes 3 to 6 of every packet, set in onCreate. The two address halves come from the
     * settings file. They are held as char but each is written as a single byte in buildPacket.
     */
    char deviceType;
    char transactionType;
    char deviceAddressMSB;
    char deviceAddressLSB;

    /**
     * Default label and slider values. The five wave, noise and capture defaults are in tenths,
     * matching slider progress (25 shows as 2.5). The duration default is a whole number and has
     * no slider.
     */
    private static final int PACEADJ_DEFAULT_DURATION_VALUE = 30;
    private static final int PACEADJPWAVE_DEFAULT_VALUE = 25;
    private static final int PACEADJRWAVE_DEFAULT_VALUE = 100;
    private static final int PACEADJVNOISE_DEFAULT_VALUE = 35;
    private static final int PACEADJACAPTURE_DEFAULT_VALUE = 50;
    private static final int PACEADJVCAPTURE_DEFAULT_VALUE = 80;

    /**
     * Each parameter has a start and an end SeekBar, each with a TextView label. Progress counts
     * tenths and the label shows progress/10 with one decimal. buildPacket and loadtrend treat the
     * label text as the value of record and then copy it back into the slider.
     */
    private SeekBar mStartPACEADJPWAVESlider;
    private TextView mStartPACEADJPWAVEValue;
    private SeekBar mEndPACEADJPWAVESlider;
    private TextView mEndPACEADJPWAVEValue;
    private SeekBar mStartPACEADJRWAVESlider;
    private TextView mStartPACEADJRWAVEValue;
    private SeekBar mEndPACEADJRWAVESlider;
    private TextView mEndPACEADJRWAVEValue;
    private SeekBar mStartPACEADJVNOISESlider;
    private TextView mStartPACEADJVNOISEValue;
    private SeekBar mEndPACEADJVNOISESlider;
    private TextView mEndPACEADJVNOISEValue;
    private SeekBar mStartPACEADJACAPTURESlider;
    private TextView mStartPACEADJACAPTUREValue;
    private SeekBar mEndPACEADJACAPTURESlider;
    private TextView mEndPACEADJACAPTUREValue;
    private SeekBar mStartPACEADJVCAPTURESlider;
    private TextView mStartPACEADJVCAPTUREValue;
    private SeekBar mEndPACEADJVCAPTURESlider;
    private TextView mEndPACEADJVCAPTUREValue;
    private TextView mPACEADJDurationValue;
    /**
     * Selection spinners. buildPacket compares their selected text with the resource strings to
     * get bit codes, and loadtrend sets them by position.
     */
    private Spinner mExistingPACEADJStart;
    private Spinner mPACEADJPWAVEVariability;
    private Spinner mPACEADJRWAVEVariability;
    private Spinner mPACEADJVNOISEVariability;
    private Spinner mPACEADJACAPTUREVariability;
    private Spinner mPACEADJVCAPTUREVariability;
    private Spinner mPACEADJAFailureRate;
    private Spinner mPACEADJVFailureRate;

    /**
     * Service UUID placed in every advertisement next to the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Starts one non-connectable advertisement that carries a freshly built packet, then schedules
     * its stop. It returns at once when there is no LE advertiser. Because buildPacket runs here,
     * each start also normalizes the label texts and resyncs the sliders before anything is sent.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) return;

        // Low latency and high power give a fast, strong burst. A timeout of 0 means the platform
        // never ends the advertisement by itself, so the Handler check below is what stops it.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // The device name and power level are left out, so the payload holds only the service UUID
        // and the manufacturer data that wraps the 23-byte packet.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket())
                .build();


        // The adapter state is checked again at send time, because Bluetooth can be turned off
        // after onResume. When it is off, only a toast is shown, but advertiseStarted is still
        // updated and the stop check is still scheduled.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // Recorded after the start so that the delayed check measures from this burst. Example: a
        // start at t=0 and another at t=1000. The first check runs near t=1500, finds 1500 not
        // past 2500 and leaves advertising on. The second check runs just after t=2500 and stops
        // it.
        advertiseStarted = System.currentTimeMillis();

        // A Handler created without a Looper argument posts to the current thread's queue, here
        // the main thread, so the check runs on the UI thread.
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A strict greater-than against the latest start time: a burst started less than
                // advertiseTimeout ago is left running for its own check to end.
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    /**
     * The advertisement is identified by its callback, so this must pass the same
     * mAdvertiseCallback object that startAdvertising used. It is called from onPause,
     * restartAdvertising and both delayed checks, whether or not an advertisement is running.
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stop comes before start so that the new packet replaces the one being sent. Starting again
     * with the same callback while one advertisement is still running would end in an
     * already-started failure.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * True only when a default adapter exists, reports enabled and is in STATE_ON. It is evaluated
     * at each start rather than cached.
     */
    private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Only logs the outcome. A failure code goes to the log, and the user sees nothing. The
     * instance is kept in a field because stopAdvertising needs the very same object.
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

    // Define database variables
    private SQLiteDatabase db;
    /**
     * Holds the last SQL text. onCreate uses it for the table creation and loadtrend reuses it for
     * the select.
     */
    private String dbQuery;
    private static final String DATABASE_NAME = "TrendsDB";

    /**
     * Builds the screen in a fixed order: labels and defaults, sliders, spinners, Bluetooth
     * handles, database, device address, then loadtrend. loadtrend must come last because it
     * writes into the views and queries the database opened just before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_paceadj_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);    // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onSupportNavigateUp turns into a Back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each label is looked up before its slider, because the slider's first setProgress fires
        // onProgressChanged, which writes into the label.
        mStartPACEADJPWAVEValue = (TextView)findViewById(R.id.PACEADJPWAVEstart);
        mEndPACEADJPWAVEValue = (TextView)findViewById(R.id.PACEADJPWAVEend);

        mStartPACEADJRWAVEValue = (TextView)findViewById(R.id.PACEADJRWAVEstart);
        mEndPACEADJRWAVEValue = (TextView)findViewById(R.id.PACEADJRWAVEend);

        mStartPACEADJVNOISEValue = (TextView)findViewById(R.id.PACEADJVNOISEstart);
        mEndPACEADJVNOISEValue = (TextView)findViewById(R.id.PACEADJVNOISEend);

        mStartPACEADJACAPTUREValue = (TextView)findViewById(R.id.PACEADJACAPTUREstart);
        mEndPACEADJACAPTUREValue = (TextView)findViewById(R.id.PACEADJACAPTUREend);

        mStartPACEADJVCAPTUREValue = (TextView)findViewById(R.id.PACEADJVCAPTUREstart);
        mEndPACEADJVCAPTUREValue = (TextView)findViewById(R.id.PACEADJVCAPTUREend);

        mPACEADJDurationValue = (TextView)findViewById(R.id.PACEADJduration);

        // Raw defaults go in first, such as 25. They are rewritten in tenths format, such as 2.5,
        // as soon as the matching slider's setProgress below changes the progress.
        mStartPACEADJPWAVEValue.setText(String.valueOf(PACEADJPWAVE_DEFAULT_VALUE));
        mEndPACEADJPWAVEValue.setText(String.valueOf(PACEADJPWAVE_DEFAULT_VALUE));

        mStartPACEADJRWAVEValue.setText(String.valueOf(PACEADJRWAVE_DEFAULT_VALUE));
        mEndPACEADJRWAVEValue.setText(String.valueOf(PACEADJRWAVE_DEFAULT_VALUE));

        mStartPACEADJVNOISEValue.setText(String.valueOf(PACEADJVNOISE_DEFAULT_VALUE));
        mEndPACEADJVNOISEValue.setText(String.valueOf(PACEADJVNOISE_DEFAULT_VALUE));

        mStartPACEADJACAPTUREValue.setText(String.valueOf(PACEADJACAPTURE_DEFAULT_VALUE));
        mEndPACEADJACAPTUREValue.setText(String.valueOf(PACEADJACAPTURE_DEFAULT_VALUE));

        mStartPACEADJVCAPTUREValue.setText(String.valueOf(PACEADJVCAPTURE_DEFAULT_VALUE));
        mEndPACEADJVCAPTUREValue.setText(String.valueOf(PACEADJVCAPTURE_DEFAULT_VALUE));

        mPACEADJDurationValue.setText(String.valueOf(PACEADJ_DEFAULT_DURATION_VALUE));

        // Sliders are looked up by id; their ranges and listeners are set in the next block.
        mStartPACEADJPWAVESlider = (SeekBar)findViewById(R.id.PACEADJPWAVEstartslider);
        mEndPACEADJPWAVESlider = (SeekBar)findViewById(R.id.PACEADJPWAVEendslider);

        mStartPACEADJRWAVESlider = (SeekBar)findViewById(R.id.PACEADJRWAVEstartslider);
        mEndPACEADJRWAVESlider = (SeekBar)findViewById(R.id.PACEADJRWAVEendslider);

        mStartPACEADJVNOISESlider = (SeekBar)findViewById(R.id.PACEADJVNOISEstartslider);
        mEndPACEADJVNOISESlider = (SeekBar)findViewById(R.id.PACEADJVNOISEendslider);

        mStartPACEADJACAPTURESlider = (SeekBar)findViewById(R.id.PACEADJACAPTUREstartslider);
        mEndPACEADJACAPTURESlider = (SeekBar)findViewById(R.id.PACEADJACAPTUREendslider);

        mStartPACEADJVCAPTURESlider = (SeekBar)findViewById(R.id.PACEADJVCAPTUREstartslider);
        mEndPACEADJVCAPTURESlider = (SeekBar)findViewById(R.id.PACEADJVCAPTUREendslider);

        // The listener is attached before setProgress, so the change from 0 to the default fires
        // onProgressChanged, which colours the bar and formats the label. A max of 100 gives a
        // range of 0.0 to 10.0, the same limit buildPacket enforces for PWAVE.
        mStartPACEADJPWAVESlider.setMax(100);
        mStartPACEADJPWAVESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJPWAVESlider.setProgress(PACEADJPWAVE_DEFAULT_VALUE);
        mEndPACEADJPWAVESlider.setMax(100);
        mEndPACEADJPWAVESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJPWAVESlider.setProgress(PACEADJPWAVE_DEFAULT_VALUE);

        // The RWAVE range is 0 to 250 tenths, or 0.0 to 25.0. The default 100 shows as 10.0.
        mStartPACEADJRWAVESlider.setMax(250);
        mStartPACEADJRWAVESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJRWAVESlider.setProgress(PACEADJRWAVE_DEFAULT_VALUE);
        mEndPACEADJRWAVESlider.setMax(250);
        mEndPACEADJRWAVESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJRWAVESlider.setProgress(PACEADJRWAVE_DEFAULT_VALUE);

        // VNOISE uses the PWAVE range of 0.0 to 10.0. The default 35 shows as 3.5.
        mStartPACEADJVNOISESlider.setMax(100);
        mStartPACEADJVNOISESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJVNOISESlider.setProgress(PACEADJVNOISE_DEFAULT_VALUE);
        mEndPACEADJVNOISESlider.setMax(100);
        mEndPACEADJVNOISESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJVNOISESlider.setProgress(PACEADJVNOISE_DEFAULT_VALUE);

        // The ACAPTURE range is 0 to 200 tenths, or 0.0 to 20.0. The default 50 shows as 5.0.
        mStartPACEADJACAPTURESlider.setMax(200);
        mStartPACEADJACAPTURESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJACAPTURESlider.setProgress(PACEADJACAPTURE_DEFAULT_VALUE);
        mEndPACEADJACAPTURESlider.setMax(200);
        mEndPACEADJACAPTURESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJACAPTURESlider.setProgress(PACEADJACAPTURE_DEFAULT_VALUE);

        // The VCAPTURE range is 0 to 250 tenths, like RWAVE. The default 80 shows as 8.0.
        mStartPACEADJVCAPTURESlider.setMax(250);
        mStartPACEADJVCAPTURESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJVCAPTURESlider.setProgress(PACEADJVCAPTURE_DEFAULT_VALUE);
        mEndPACEADJVCAPTURESlider.setMax(250);
        mEndPACEADJVCAPTURESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJVCAPTURESlider.setProgress(PACEADJVCAPTURE_DEFAULT_VALUE);

        // Item order in these arrays matters. loadtrend selects by position (Yes at 0, variability
        // 0 to 3, failure rate 0 to 7), while buildPacket matches the selected text.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingPACEADJStart = (Spinner) findViewById(R.id.PACEADJexistingstart);
        mExistingPACEADJStart.setAdapter(yesnoAdapter);

        // One adapter is shared by all five variability spinners; each spinner keeps its own
        // selection.
        ArrayAdapter<CharSequence> variabilityAdapter = ArrayAdapter.createFromResource(this, R.array.variability_array, R.layout.hess_spinner_item);
        variabilityAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mPACEADJPWAVEVariability = (Spinner) findViewById(R.id.PACEADJPWAVEVariability);
        mPACEADJPWAVEVariability.setAdapter(variabilityAdapter);
        mPACEADJRWAVEVariability = (Spinner) findViewById(R.id.PACEADJRWAVEVariability);
        mPACEADJRWAVEVariability.setAdapter(variabilityAdapter);
        mPACEADJVNOISEVariability = (Spinner) findViewById(R.id.PACEADJVNOISEVariability);
        mPACEADJVNOISEVariability.setAdapter(variabilityAdapter);
        mPACEADJACAPTUREVariability = (Spinner) findViewById(R.id.PACEADJACAPTUREVariability);
        mPACEADJACAPTUREVariability.setAdapter(variabilityAdapter);
        mPACEADJVCAPTUREVariability = (Spinner) findViewById(R.id.PACEADJVCAPTUREVariability);
        mPACEADJVCAPTUREVariability.setAdapter(variabilityAdapter);

        // Both chamber failure spinners share one adapter with eight entries, which buildPacket
        // maps to codes 0 to 7.
        ArrayAdapter<CharSequence> chamberfailureAdapter = ArrayAdapter.createFromResource(this, R.array.chamberfailure_array, R.layout.hess_spinner_item);
        chamberfailureAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mPACEADJAFailureRate = (Spinner) findViewById(R.id.PACEADJAFailureRate);
        mPACEADJAFailureRate.setAdapter(chamberfailureAdapter);
        mPACEADJVFailureRate = (Spinner) findViewById(R.id.PACEADJVFailureRate);
        mPACEADJVFailureRate.setAdapter(chamberfailureAdapter);

        // The advertiser is left null when there is no adapter, or when the adapter returns none.
        // startAdvertising then does nothing, and onResume closes the screen if the adapter is
        // missing or disabled.
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Opens, or creates, the private TrendsDB and makes sure the Trends table exists, so the
        // select in loadtrend never meets a missing table. The handle stays open until onDestroy.
        db = openOrCreateDatabase(DATABASE_NAME, android.content.Context.MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // Get board address from the settings file
        String paceadjaddr = null;
        // settingsdata starts as a single space. If reading fails, getXMLTagContents finds no tag
        // and the address falls back to 0000.
        String filename = "hesssettings.txt";
        String settingsdata = " ";

        try {
            // The file holds one length-prefixed modified UTF-8 string, which readUTF reads in a
            // single call. Closing in finally releases the stream even when the read throws.
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        }

        catch (FileNotFoundException e) {
            // A missing file only shows a toast and keeps the fallback address. Other read errors
            // show a different toast and also print the stack trace.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        }

        catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The address is expected as four hex digits. The first two become the MSB and the last
        // two the LSB. Example: 1A2B gives MSB 0x1A (26) and LSB 0x2B (43), which buildPacket
        // sends as bytes 4 and 5.
        paceadjaddr = getXMLTagContents(settingsdata,"<paceadjaddr>","</paceadjaddr>");
        if (paceadjaddr == null) {paceadjaddr = "0000";}

        String output = paceadjaddr.substring(0,2);
        // Two hex digits give 0 to 255, which the char holds unchanged until buildPacket casts it
        // to a byte.
        deviceAddressMSB = (char)Integer.parseInt(output, 16);

        output = paceadjaddr.substring(2,4);
        deviceAddressLSB = (char)Integer.parseInt(output, 16);

        // Fixed header values for bytes 3 and 6 of every packet from this screen.
        deviceType = 31;
        transactionType = 2;

        TextView displayPACEADJAddr = (TextView)findViewById(R.id.paceadjunitaddress);
        // Shows the address text as read, or 0000, after the unit-address caption.
        displayPACEADJAddr.setText(getResources().getString(R.string.System_UnitAddressPACEADJ) + paceadjaddr);

        // Get intent passed
        Intent intent = getIntent();

        // Scenario and trend names to load
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");

        // Called with the intent extras exactly as given. loadtrend compares the scenario name
        // with a resource string and binds both names into its query.
        loadtrend (scenarioname,trendname);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The request is only launched, not awaited: finish() follows at once, so this
            // activity does not receive the result.
            startActivity(enableBtIntent);
            finish();
        } else {
            // Runs only when the adapter is present and enabled, so the toast here is about LE
            // support alone.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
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
     * Handler for the Transmit button. A click counts only when more than transmitClickDelay ms
     * have passed since the last accepted click. With an accepted click at t=0, a click at t=600
     * is ignored and one at t=1200 is accepted. An accepted click turns the button text red for
     * two seconds and restarts advertising with a newly built packet.
     */
    public void onPACEADJClick(View v) {
        // What happens when the "Transmit" button is clicked

        // Don't allow user to click more than once every "transmitClickDelay" milliseconds
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        if (transmitClickable) {
            // The time of this accepted click becomes the base for the next debounce test.
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.PACEADJButton);
            transmitButton.setTextColor(Color.RED);
            // The animation changes no property; it serves only as a two-second timer whose end
            // action sets the text back to black.
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();

            // Rebuilds the packet from the current screen values and sends it as a new burst.
            restartAdvertising();
        }

        // Five seconds after the click, shut off transmission

        Handler forceAdvertiseEnd = new Handler();
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same test as the check in startAdvertising. After a start at t=0, this check at
                // t=5000 stops advertising. If a later start happened at t=4000, it leaves that
                // burst to its own 1.5 s check.
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    /**
     * An identity chain picks the slider. Each branch recolours that bar and writes progress/10
     * with one decimal into its label, so progress 137 shows 13.7. Locale.US keeps the decimal
     * separator a point, which buildPacket relies on when it strips the point to read tenths. This
     * runs for user drags and for the setProgress calls in onCreate, buildPacket and loadtrend.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Update variable number label as seekBar is moved
        if (seekBar.equals(mStartPACEADJPWAVESlider)) {
            setPACEADJPWAVESliderColor(progress,mStartPACEADJPWAVESlider);
            mStartPACEADJPWAVEValue.setText(String.format(Locale.US,"%.1f", ((double)progress/10)));
        }
        else {
            if (seekBar.equals(mEndPACEADJPWAVESlider)) {
                setPACEADJPWAVESliderColor(progress, mEndPACEADJPWAVESlider);
                mEndPACEADJPWAVEValue.setText(String.format(Locale.US, "%.1f", ((double)progress/10)));
            }
            else {
                // The RWAVE sliders use their own colour ramp with breakpoints at 62, 100 and 188
                // to cover the longer 0 to 250 range.
                if (seekBar.equals(mStartPACEADJRWAVESlider)) {
                    setPACEADJRWAVESliderColor(progress, mStartPACEADJRWAVESlider);
                    mStartPACEADJRWAVEValue.setText(String.format(Locale.US, "%.1f", ((double)progress/10)));
                } else {
                    if (seekBar.equals(mEndPACEADJRWAVESlider)) {
                        setPACEADJRWAVESliderColor(progress, mEndPACEADJRWAVESlider);
                        mEndPACEADJRWAVEValue.setText(String.format(Locale.US, "%.1f", ((double)progress/10)));
                    } else {
                        if (seekBar.equals(mStartPACEADJVNOISESlider)) {
                            setPACEADJVNOISESliderColor(progress, mStartPACEADJVNOISESlider);
                            mStartPACEADJVNOISEValue.setText(String.format(Locale.US, "%.1f", ((double)progress/10)));
                        } else {
                            if (seekBar.equals(mEndPACEADJVNOISESlider)) {
                                setPACEADJVNOISESliderColor(progress, mEndPACEADJVNOISESlider);
                                mEndPACEADJVNOISEValue.setText(String.format(Locale.US, "%.1f", ((double)progress/10)));
                            } else {
                                // The ACAPTURE sliders have a 0 to 200 range and their own ramp
                                // split at 100.
                                if (seekBar.equals(mStartPACEADJACAPTURESlider)) {
                                    setPACEADJACAPTURESliderColor(progress, mStartPACEADJACAPTURESlider);
                                    mStartPACEADJACAPTUREValue.setText(String.format(Locale.US, "%.1f", ((double)progress/10)));
                                } else {
                                    if (seekBar.equals(mEndPACEADJACAPTURESlider)) {
                                        setPACEADJACAPTURESliderColor(progress, mEndPACEADJACAPTURESlider);
                                        mEndPACEADJACAPTUREValue.setText(String.format(Locale.US, "%.1f", ((double)progress/10)));
                                    } else {
                                        // The VCAPTURE sliders share the RWAVE range and
                                        // breakpoints.
                                        if (seekBar.equals(mStartPACEADJVCAPTURESlider)) {
                                            setPACEADJVCAPTURESliderColor(progress, mStartPACEADJVCAPTURESlider);
                                            mStartPACEADJVCAPTUREValue.setText(String.format(Locale.US, "%.1f", ((double)progress / 10)));
                                        } else {
                                            if (seekBar.equals(mEndPACEADJVCAPTURESlider)) {
                                                setPACEADJVCAPTURESliderColor(progress, mEndPACEADJVCAPTURESlider);
                                                mEndPACEADJVCAPTUREValue.setText(String.format(Locale.US, "%.1f", ((double)progress / 10)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Colour ramp for the 0 to 100 sliders. Green rises as 55 + 4p up to p=50 while blue stays
     * 255; above 50, green stays 255 and blue falls as 255 - 4(p - 50). Examples: p=0 gives
     * (0,55,255), p=25 gives (0,155,255), p=50 gives (0,255,255) and p=100 gives (0,255,55).
     */
    public void setPACEADJPWAVESliderColor(Integer progress, SeekBar seekbar) {

        int colorR,colorG,colorB;

        colorR=0;
        colorG=0;
        colorB=255;

        // Shade the progress bar from blue towards cyan in the lower half
        // and from cyan towards green in the upper half

        if (progress <= 50) {
            // Expands to 55 + 4 * progress, so the lower end is (0,55,255), not pure blue.
            colorG = 255 - ((100 - progress * 2)*2);
        } else {
            colorG = 255;
            // At the top of the range, p=100, blue is 255 - 200 = 55.
            colorB = 255 - ((progress - 50) * 2 * 2);
        }

        setProgressBarColor(seekbar,Color.rgb(colorR,colorG,colorB));
    }

    /**
     * Colour ramp for the 0 to 250 RWAVE sliders, in two halves split at 100. Progress is first
     * scaled to mv = (p/5)*4 with integer division, so the colour changes in steps of 5 tenths. Up
     * to 62, green = 55 + 4mv. From 63 to 100, green is 255 and blue falls, capped at 255. Above
     * 100, the scale restarts, red rises up to 188 and green falls after it.
     */
    public void setPACEADJRWAVESliderColor(Integer progress, SeekBar seekbar) {

        int colorR,colorG,colorB;

        colorR=0;
        colorG=0;
        colorB=255;

        // Shade the progress bar from blue through cyan up to 100,
        // then from green through yellow towards red above it

        if (progress <= 100) {
            // Example p=62: 62/5 = 12, mv = 48, green 55 + 192 = 247. Example p=100: mv = 80, blue
            // 255 - 4*30 = 135.
            int mv = ((progress/5)*4);
            if (progress <= 62) {
                colorG = 255 - ((100 - mv * 2) * 2);
            } else {
                colorG = 255;
                // Math.min caps blue. At p=63, mv is still 48, and the formula alone would give
                // 263.
                colorB = Math.min(255, 255 - ((mv - 50) * 2 * 2));
            }
        } else {
            // Math.max holds mv at 0 from 101 to 124, where (p/5) - 25 is negative, so red stays
            // at 55 there. Example p=150: 30 - 25 = 5, mv = 20, red 135.
            int mv = Math.max(0, (((progress/5)-25)*4));
            if (progress <= 188) {
                colorR = 255 - ((100 - mv * 2) * 2);
                colorG = 255;
                colorB = 0;
            } else {
                colorB = 0;
                colorR = 255;
                // Example p=250: mv = (50 - 25)*4 = 100, green 255 - 200 = 55, ending at
                // (255,55,0). At p=189, mv is 48 and Math.min keeps green at 255.
                colorG = Math.min(255, 255 - ((mv - 50) * 2 * 2));
            }
        }
        setProgressBarColor(seekbar,Color.rgb(colorR,colorG,colorB));
    }

    /**
     * Same ramp as PWAVE, used by the 0 to 100 VNOISE sliders. The default 35 gives green 55 + 140
     * = 195.
     */
    public void setPACEADJVNOISESliderColor(Integer progress, SeekBar seekbar) {

        int colorR,colorG,colorB;

        colorR=0;
        colorG=0;
        colorB=255;

        // Shade the progress bar from blue towards cyan in the lower half
        // and from cyan towards green in the upper half

        if (progress <= 50) {
            colorG = 255 - ((100 - progress * 2)*2);
        } else {
            colorG = 255;
            colorB = 255 - ((progress - 50) * 2 * 2);
        }

        setProgressBarColor(seekbar,Color.rgb(colorR,colorG,colorB));
    }

    /**
     * Colour ramp for the 0 to 200 ACAPTURE sliders. The first 100 follow the PWAVE ramp; in the
     * second 100, mA = p - 100 moves red up and then green down. Examples: the default p=50 gives
     * (0,255,255); p=125, mA=25, gives (155,255,0); p=150 gives (255,255,0); p=200, mA=100, gives
     * (255,55,0).
     */
    public void setPACEADJACAPTURESliderColor(Integer progress, SeekBar seekbar) {

        int colorR,colorG,colorB;
        int mA;

        colorR=0;
        colorG=0;
        colorB=255;

        // Shade the progress bar from blue through cyan up to 100,
        // then from green through yellow towards red above it

        if (progress  <= 100) {
            mA = progress;
            if (progress <= 50) {
                colorG = 255 - ((100 - mA * 2) * 2);
            } else {
                colorG = 255;
                colorB = 255 - ((mA - 50) * 2 * 2);
            }
        } else {
            // Restarts the 0 to 100 scale for the upper half, so the red rise mirrors the earlier
            // green rise.
            mA = progress - 100;
            if (progress <= 150) {
                colorR = 255 - ((100 - mA * 2) * 2);
                colorG = 255;
                colorB = 0;
            } else {
                colorR = 255;
                colorB = 0;
                colorG = 255 - ((mA - 50) * 2 * 2);
            }
        }

        setProgressBarColor(seekbar,Color.rgb(colorR,colorG,colorB));
    }

    /**
     * Colour ramp for the VCAPTURE sliders, with the same breakpoints and scaling as the RWAVE
     * ramp. Example at the default p=80: 80/5 = 16, mv = 64, so green is 255 and blue min(255, 255
     * - 56) = 199, giving (0,255,199). At p=150, mv = (30 - 25)*4 = 20 and red is 135.
     */
    public void setPACEADJVCAPTURESliderColor(Integer progress, SeekBar seekbar) {

        int colorR,colorG,colorB;

        colorR=0;
        colorG=0;
        colorB=255;

        // Shade the progress bar from blue through cyan up to 100,
        // then from green through yellow towards red above it

        if (progress <= 100) {
            int mv = ((progress/5)*4);
            if (progress <= 62) {
                colorG = 255 - ((100 - mv * 2) * 2);
            } else {
                colorG = 255;
                colorB = Math.min(255, 255 - ((mv - 50) * 2 * 2));
            }
        } else {
            int mv = (((progress/5)-25)*4);
            if (progress <= 188) {
                colorR = 255 - ((100 - mv * 2) * 2);
                colorG = 255;
                colorB = 0;
            } else {
                colorB = 0;
                colorR = 255;
                colorG = 255 - ((mv - 50) * 2 * 2);
            }
        }
        setProgressBarColor(seekbar,Color.rgb(colorR,colorG,colorB));
    }

    /**
     * Tints only the layer with id progressshape inside the bar's progress drawable. SRC_IN keeps
     * that layer's shape and alpha and replaces its colour. The slider's progress drawable must be
     * a LayerDrawable whose progressshape layer is a ClipDrawable, or the casts throw.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {

        LayerDrawable layerDrawable = (LayerDrawable)seekbar.getProgressDrawable();
        ClipDrawable progressDrawable = (ClipDrawable)layerDrawable.findDrawableByLayerId(R.id.progressshape);
        progressDrawable.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads every label and spinner, writing corrected text back into the labels as it goes, so
     * the screen ends up showing what is sent. Each decimal label goes through the same steps: a
     * range check on the digits with the point removed, four format fixes that leave one digit
     * after the point, a second range check, and then its tenths value is written to a byte. After
     * packing, the sliders are reset from the labels.
     */
    private byte[] buildPacket() {
        // Builds the 23-byte packet: header (bytes 0-6), parameter values (bytes 7-19),
        // byte 20 (always 0), a random byte and the checksum

        byte[] thePacket;

        thePacket = new byte[23];

        // Bytes 0 to 2 are always 1, 0 and 0.
        thePacket[0] = 1;

        thePacket[1] = 0;
        thePacket[2] = 0;
        thePacket[3] = (byte)deviceType;
        thePacket[4] = (byte)deviceAddressMSB; // Set device address MSB
        thePacket[5] = (byte)deviceAddressLSB; // Set device address LSB
        thePacket[6] = (byte)transactionType;

        // Validate value of slider #1 i.e. the "Start PACE ADJ PWAVE Value" TextView before transmitting
        try {
            // Removing the point turns tenths text into an integer, so 2.5 becomes 25. Above 100,
            // the label is set to the maximum, 10.0. Below 1, covering 0.0 and negatives, it is
            // set to 0.0. Text that does not parse, such as an empty label, also becomes 0.0.
            int value = Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mStartPACEADJPWAVEValue.setText("10.0");
            }
            if (value < 1) {
                mStartPACEADJPWAVEValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mStartPACEADJPWAVEValue.setText("0.0");
        }

        // sVal is read after the range check, so it already holds any replacement text from it.
        String sVal = mStartPACEADJPWAVEValue.getText().toString();
        sVal.replace(" ","");

        // Whole numbers get a decimal: 7 becomes 7.0 (70). An entry of 12 passes the first check
        // as 12, becomes 12.0, which is 120, and is then set to 10.0.
        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJPWAVEValue.setText(sVal);
        }

        // Puts a zero in front of a leading point, so .5 becomes 0.5. A point is present here in
        // every case, since the previous step adds one if needed.
        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJPWAVEValue.setText(sVal);
        }

        // A trailing point gets a zero, so 3. becomes 3.0.
        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJPWAVEValue.setText(sVal);
        }

        // Cuts everything after the first digit past the point. Example: 0.57 passes the first
        // check as 57 and becomes 0.5.
        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJPWAVEValue.setText(sVal);
        }

        // Rechecks the final text, since the format fixes can change its value. 0.0 parses to 0
        // and is set to 0.0 again.
        try {
            int value = Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mStartPACEADJPWAVEValue.setText("10.0");
            }
            if (value < 1) {
                mStartPACEADJPWAVEValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mStartPACEADJPWAVEValue.setText("0.0");
        }

        // Move value of slider #1 i.e. the "Start PACE ADJ PWAVE Value" TextView into Byte[] array
        int bytevalue = 0;
        try {
            // The catch keeps 0 if the label still fails to parse. Start PWAVE is at most 100, so
            // it fits in the low seven bits of byte 7, leaving bit 7 free for the end value.
            bytevalue = Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}
        thePacket[7] = (byte)(bytevalue & 0xFF);

        // Validate value of slider #1b i.e. the "End PACE ADJ PWAVE Value" TextView before transmitting
        try {
            // End PWAVE goes through the same steps with the same limit of 10.0.
            int value = Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mEndPACEADJPWAVEValue.setText("10.0");
            }
            if (value < 1) {
                mEndPACEADJPWAVEValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mEndPACEADJPWAVEValue.setText("0.0");
        }

        sVal = mEndPACEADJPWAVEValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJPWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJPWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJPWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJPWAVEValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mEndPACEADJPWAVEValue.setText("10.0");
            }
            if (value < 1) {
                mEndPACEADJPWAVEValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mEndPACEADJPWAVEValue.setText("0.0");
        }

        // Move value of slider #1b i.e. the "End PACE ADJ PWAVE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}

        // Lowest bit of the end value goes into the top bit of byte 7, the rest into byte 8
        thePacket[7]+=(byte)(bytevalue << 7 & 0xFF);
        // Example: end 2.5 is 25. 25 << 7 masked to a byte is 128, setting bit 7 of byte 7, and 25
        // >> 1 = 12 goes into byte 8. The end value is at most 100, so its upper part is at most
        // 50 and fits in bits 0 to 5.
        thePacket[8]=(byte)(bytevalue >> 1 & 0xFF);

            bytevalue = 0;

            // PACE ADJ PWAVE Variability (2 bits)
            if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_0))) {
                bytevalue = 0; // 00 - variability set to 0%
            }

            if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {
                bytevalue = 1; // 01 - variability set to 5%
            }

            if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {
                bytevalue = 2; // 10 - variability set to 10%
            }

            if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {
                // Example: 20% gives code 3, which shifted by 6 is 192. With end PWAVE 10.0 (100,
                // upper part 50), byte 8 holds 242; the cast to a signed Java byte keeps the same
                // bit pattern.
                bytevalue = 3; // 11 - variability set to 20%
            }

            // Variability goes into the top two bits of byte 8
            thePacket[8] += (byte)(bytevalue << 6 & 0xFF);


        /// Validate value of slider #2 i.e. the "Start PACE ADJ RWAVE Value" TextView before transmitting
        try {
            // The RWAVE limit is 250 tenths, shown as 25.0. Each value needs a whole byte, so
            // start and end RWAVE go to bytes 9 and 10 with no shared bits.
            int value = Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mStartPACEADJRWAVEValue.setText("25.0");
            }
            if (value < 1) {
                mStartPACEADJRWAVEValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mStartPACEADJRWAVEValue.setText("0.0");
        }

        sVal = mStartPACEADJRWAVEValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJRWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJRWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJRWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJRWAVEValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mStartPACEADJRWAVEValue.setText("25.0");
            }
            if (value < 1) {
                mStartPACEADJRWAVEValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mStartPACEADJRWAVEValue.setText("0.0");
        }

        // Move value of slider #2 i.e. the "Start PACE ADJ RWAVE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}
        // Up to 250 fits in one unsigned byte; the receiver sees bits, not Java's signed value.
        thePacket[9]=(byte)(bytevalue & 0xFF);

        // Validate value of slider #2b i.e. the "End PACE ADJ RWAVE Value" TextView before transmitting
        try {
            // End RWAVE uses the same steps and limit as start RWAVE.
            int value = Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mEndPACEADJRWAVEValue.setText("25.0");
            }
            if (value < 1) {
                mEndPACEADJRWAVEValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mEndPACEADJRWAVEValue.setText("0.0");
        }

        sVal = mEndPACEADJRWAVEValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJRWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJRWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJRWAVEValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJRWAVEValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mEndPACEADJRWAVEValue.setText("25.0");
            }
            if (value < 1) {
                mEndPACEADJRWAVEValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mEndPACEADJRWAVEValue.setText("0.0");
        }

        // Move value of slider #2b i.e. the "End PACE ADJ RWAVE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}

        thePacket[10] = (byte)(bytevalue & 0xFF);

        /// Validate value of slider #4 i.e. the "Start PACE ADJ VNOISE Value" TextView before transmitting
        try {
            // VNOISE uses the PWAVE limits and packing. Start goes in bits 0 to 6 of byte 11. End
            // is split across bit 7 of byte 11 and bits 0 to 5 of byte 12.
            int value = Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mStartPACEADJVNOISEValue.setText("10.0");
            }
            if (value < 1) {
                mStartPACEADJVNOISEValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mStartPACEADJVNOISEValue.setText("0.0");
        }

        sVal = mStartPACEADJVNOISEValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJVNOISEValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJVNOISEValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJVNOISEValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mStartPACEADJVNOISEValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mStartPACEADJVNOISEValue.setText("10.0");
            }
            if (value < 1) {
                mStartPACEADJVNOISEValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mStartPACEADJVNOISEValue.setText("0.0");
        }

        // Move value of slider #4 i.e. the "Start PACE ADJ VNOISE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", ""));

        } catch(NumberFormatException e) {}

        thePacket[11] = (byte)(bytevalue & 0xFF);

        // Validate value of slider #4b i.e. the "End PACE ADJ VNOISE Value" TextView before transmitting
        try {
            // End VNOISE is validated with the same 10.0 limit as start VNOISE.
            int value = Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mEndPACEADJVNOISEValue.setText("10.0");
            }
            if (value < 1) {
                mEndPACEADJVNOISEValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mEndPACEADJVNOISEValue.setText("0.0");
        }

        sVal = mEndPACEADJVNOISEValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJVNOISEValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJVNOISEValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJVNOISEValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 100) {
                sVal="10.0";
            }
            mEndPACEADJVNOISEValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", ""));
            if (value > 100) {
                mEndPACEADJVNOISEValue.setText("10.0");
            }
            if (value < 1) {
                mEndPACEADJVNOISEValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mEndPACEADJVNOISEValue.setText("0.0");
        }

        // Move value of slider #4b i.e. the "End PACE ADJ VNOISE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}

        // Lowest bit of the end value goes into the top bit of byte 11, the rest into byte 12
        thePacket[11] += (byte)(bytevalue << 7 & 0xFF);
        // Example: end 3.5 is 35. Its low bit, 1, sets bit 7 of byte 11 (adding 128), and 35 >> 1
        // = 17 goes into byte 12.
        thePacket[12] = (byte)(bytevalue >> 1 & 0xFF);

            bytevalue = 0;

            // PACE ADJ VNOISE Variability (2 bits)
            if (mPACEADJVNOISEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_0))) {
                bytevalue = 0; // 00 - variability set to 0%
            }

            // Same four codes as the PWAVE variability, read from the VNOISE spinner.
            if (mPACEADJVNOISEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {
                bytevalue = 1; // 01 - variability set to 5%
            }

            if (mPACEADJVNOISEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {
                bytevalue = 2; // 10 - variability set to 10%
            }

            if (mPACEADJVNOISEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {
                bytevalue = 3; // 11 - variability set to 20%
            }

            // Variability goes into the top two bits of byte 12
            thePacket[12] += (byte)(bytevalue << 6 & 0xFF);

        /// Validate value of slider #5 i.e. the "Start PACE ADJ ACAPTURE Value" TextView before transmitting
        try {
            // The ACAPTURE limit is 200 tenths, shown as 20.0. Start and end fill bytes 13 and 14
            // whole.
            int value = Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", ""));
            if (value > 200) {
                mStartPACEADJACAPTUREValue.setText("20.0");
            }
            if (value < 1) {
                mStartPACEADJACAPTUREValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mStartPACEADJACAPTUREValue.setText("0.0");
        }

         sVal = mStartPACEADJACAPTUREValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mStartPACEADJACAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mStartPACEADJACAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mStartPACEADJACAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mStartPACEADJACAPTUREValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", ""));
            if (value > 200) {
                mStartPACEADJACAPTUREValue.setText("20.0");
            }
            if (value < 1) {
                mStartPACEADJACAPTUREValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mStartPACEADJACAPTUREValue.setText("0.0");
        }

        // Move value of slider #5 i.e. the "Start PACE ADJ ACAPTURE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", ""));

        } catch(NumberFormatException e) {}

        thePacket[13] = (byte)(bytevalue & 0xFF);

        // Validate value of slider #5b i.e. the "End PACE ADJ ACAPTURE Value" TextView before transmitting
        try {
            // End ACAPTURE is validated with the same 20.0 limit.
            int value = Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", ""));
            if (value > 200) {
                mEndPACEADJACAPTUREValue.setText("20.0");
            }
            if (value < 1) {
                mEndPACEADJACAPTUREValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mEndPACEADJACAPTUREValue.setText("0.0");
        }

        sVal = mEndPACEADJACAPTUREValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mEndPACEADJACAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mEndPACEADJACAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mEndPACEADJACAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 200) {
                sVal="20.0";
            }
            mEndPACEADJACAPTUREValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", ""));
            if (value > 200) {
                mEndPACEADJACAPTUREValue.setText("20.0");
            }
            if (value < 1) {
                mEndPACEADJACAPTUREValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mEndPACEADJACAPTUREValue.setText("0.0");
        }

        // Move value of slider #5b i.e. the "End PACE ADJ ACAPTURE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}

        thePacket[14]=(byte)(bytevalue & 0xFF);

        /// Validate value of slider #6 i.e. the "Start PACE ADJ VCAPTURE Value" TextView before transmitting
        try {
            // VCAPTURE shares the RWAVE limit of 250 tenths (25.0). Start and end fill bytes 15
            // and 16.
            int value = Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mStartPACEADJVCAPTUREValue.setText("25.0");
            }
            if (value < 1) {
                mStartPACEADJVCAPTUREValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mStartPACEADJVCAPTUREValue.setText("0.0");
        }

        sVal = mStartPACEADJVCAPTUREValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJVCAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJVCAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJVCAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mStartPACEADJVCAPTUREValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mStartPACEADJVCAPTUREValue.setText("25.0");
            }
            if (value < 1) {
                mStartPACEADJVCAPTUREValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mStartPACEADJVCAPTUREValue.setText("0.0");
        }

        // Move value of slider #6 i.e. the "Start PACE ADJ VCAPTURE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}

        thePacket[15]=(byte)(bytevalue & 0xFF);


        // Validate value of slider #6b i.e. the "End PACE ADJ VCAPTURE Value" TextView before transmitting
        try {
            // End VCAPTURE is validated with the same 25.0 limit.
            int value = Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mEndPACEADJVCAPTUREValue.setText("25.0");
            }
            if (value < 1) {
                mEndPACEADJVCAPTUREValue.setText("0.0");
            }        }

        catch(NumberFormatException e) {
            mEndPACEADJVCAPTUREValue.setText("0.0");
        }

        sVal = mEndPACEADJVCAPTUREValue.getText().toString();
        sVal.replace(" ","");

        if (sVal.indexOf(".") < 0) {
            sVal +=".0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJVCAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") < 1) {
            sVal ="0" + sVal;
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJVCAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") == (sVal.length()- 1)) {
            sVal +="0";
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJVCAPTUREValue.setText(sVal);
        }

        if (sVal.indexOf(".") != (sVal.length()- 2)) {
            sVal = sVal.substring(0,sVal.indexOf(".")+2);
            sVal.replace(" ","");
            int value = Integer.parseInt(sVal.replace(".", ""));
            if (value > 250) {
                sVal="25.0";
            }
            mEndPACEADJVCAPTUREValue.setText(sVal);
        }

        try {
            int value = Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
            if (value > 250) {
                mEndPACEADJVCAPTUREValue.setText("25.0");
            }
            if (value < 1) {
                mEndPACEADJVCAPTUREValue.setText("0.0");
            }
        }

        catch(NumberFormatException e) {
            mEndPACEADJVCAPTUREValue.setText("0.0");
        }

        // Move value of slider #6b i.e. the "End PACE ADJ VCAPTURE Value" TextView into Byte[] array
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
        } catch(NumberFormatException e) {}

        thePacket[16]=(byte)(bytevalue & 0xFF);

        /// Validate value of combo#1 i.e. "PACE ADJ A Failure Rate" before transmitting
        // Default to 0% if nothing is chosen
        bytevalue = 0;

        // The eight failure-rate entries map to codes 0 to 7, which fill the low three bits of
        // byte 17. When nothing matches, the code stays 0.
        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_0))) {
            bytevalue = 0; // 000 - Failure Rate 0%
        }

        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_25))) {
            bytevalue = 1; // 001 - Failure Rate 25%
        }

        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_33))) {
            bytevalue = 2; // 010 - Failure Rate 33%
        }

        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_50))) {
            bytevalue = 3; // 011 - Failure Rate 50%
        }

        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_67))) {
            bytevalue = 4; // 100 - Failure Rate 67%
        }

        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_75))) {
            bytevalue = 5; // 101 - Failure Rate 75%
        }

        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_90))) {
            bytevalue = 6; // 110 - Failure Rate 90%
        }

        if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_100))) {
            bytevalue = 7; // 111 - Failure Rate 100%
        }

        // Byte 17 is assigned here, and the V failure rate and RWAVE variability are added into it
        // afterwards, so this assignment must come first.
        thePacket[17] = (byte)(bytevalue & 0xFF);

        bytevalue = 0;

        // PACE ADJ VFailure Rate
        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_0))) {
            bytevalue = 0; // 000 - Failure Rate 0%
        }

        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_25))) {
            bytevalue = 1; // 001 - Failure Rate 25%
        }

        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_33))) {
            bytevalue = 2; // 010 - Failure Rate 33%
        }

        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_50))) {
            bytevalue = 3; // 011 - Failure Rate 50%
        }

        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_67))) {
            bytevalue = 4; // 100 - Failure Rate 67%
        }

        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_75))) {
            bytevalue = 5; // 101 - Failure Rate 75%
        }

        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_90))) {
            bytevalue = 6; // 110 - Failure Rate 90%
        }

        if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_100))) {
            bytevalue = 7; // 111 - Failure Rate 100%
        }

        // V failure rate goes into bits 3-5 of byte 17
        thePacket[17] += (byte)(bytevalue << 3 & 0xFF);

        /// Validate value of combo#2 i.e. "PACE ADJ RWAVE Variability" before transmitting
        bytevalue = 0;

        // PACE ADJ RWAVE Variability (2 bits)
        if (mPACEADJRWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_0))) {
            bytevalue = 0; // 00 - variability set to 0%
        }

        if (mPACEADJRWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {
            bytevalue = 1; // 01 - variability set to 5%
        }

        if (mPACEADJRWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {
            bytevalue = 2; // 10 - variability set to 10%
        }

        // Example: an A rate of 50% (3), a V rate of 90% (6 << 3 = 48) and RWAVE variability 10%
        // (2 << 6 = 128) give byte 17 = 179.
        if (mPACEADJRWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {
            bytevalue = 3; // 11 - variability set to 20%
        }

        // RWAVE variability goes into the top two bits of byte 17
        thePacket[17] += (byte)(bytevalue << 6 & 0xFF);

        /// Validate value of slider #7 i.e. the "PACE ADJ Duration Value" TextView before transmitting
        try {
            // Duration is a whole number with no decimal point. It is clamped to 5 through 250,
            // which fits in one byte. Text that does not parse resets to the default 30.
            int value = Integer.parseInt(mPACEADJDurationValue.getText().toString());
            if (value > 250 ) {
                mPACEADJDurationValue.setText("250");
            }
            if (value < 5 ) {
                mPACEADJDurationValue.setText("5");
            }        }

        catch(NumberFormatException e) {
            mPACEADJDurationValue.setText(String.valueOf(PACEADJ_DEFAULT_DURATION_VALUE));
        }

        // Move value of slider #7 i.e. the "PACE ADJ Duration Value" TextView into Byte[] array
        bytevalue = PACEADJ_DEFAULT_DURATION_VALUE;
        // Starting from the default means a parse failure still sends 30.
        try {
            bytevalue = Integer.parseInt(mPACEADJDurationValue.getText().toString());
        } catch(NumberFormatException e) {}

            // The clamped duration goes into byte 18 directly, with no tenths scaling.
            thePacket[18] = (byte)(bytevalue & 0xFF);

            //// Validate value of combo#4 i.e. "PACE ADJ ACAPTURE Variability" before transmitting
        bytevalue = 0;

        // PACE ADJ ACAPTURE Variability (2 bits)
        if (mPACEADJACAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_0))) {
            bytevalue = 0; // 00 - variability set to 0%
        }

        if (mPACEADJACAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {
            bytevalue = 1; // 01 - variability set to 5%
        }

        if (mPACEADJACAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {
            bytevalue = 2; // 10 - variability set to 10%
        }

        if (mPACEADJACAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {
            bytevalue = 3; // 11 - variability set to 20%
        }

        // Byte 19 collects three fields: ACAPTURE variability in bits 0 and 1, assigned here;
        // VCAPTURE variability, added in bits 2 and 3; and the existing-start flag, added in bit
        // 4.
        thePacket[19] = (byte)(bytevalue & 0xFF);

        //// Validate value of combo#5 i.e. "PACE ADJ VCAPTURE Variability" before transmitting
            bytevalue = 0;

            // PACE ADJ VCAPTURE Variability (2 bits)
            if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_0))) {
                // Same four codes as the other variability spinners, read from the VCAPTURE
                // spinner.
                bytevalue = 0; // 00 - variability set to 0%
            }

            if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {
                bytevalue = 1; // 01 - variability set to 5%
            }

            if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {
                bytevalue = 2; // 10 - variability set to 10%
            }

            if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {
                bytevalue = 3; // 11 - variability set to 20%
            }

        // VCAPTURE variability goes into bits 2-3 of byte 19
        thePacket[19] += (byte)(bytevalue << 2 & 0xFF);


        //// Validate value of combo#6 i.e. "Existing PACE ADJ Start" before transmitting

        bytevalue = 0;

        // Only the Yes entry sets the flag, and (8-4) shifts it to bit 4, value 16. Example:
        // ACAPTURE 5% (1), VCAPTURE 20% (3 << 2 = 12) and Yes give byte 19 = 29.
        if (mExistingPACEADJStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue = 1; // 1 - Yes
        }

        thePacket[19] += (byte)(bytevalue << (8-4)& 0xFF);

        // Move parameter values to sliders
        mStartPACEADJPWAVESlider.setProgress(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")));
        // Each setProgress here fires onProgressChanged when the value differs, which rewrites the
        // label in the one-decimal format and recolours its bar.
        mEndPACEADJPWAVESlider.setProgress(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", "")));

        mStartPACEADJRWAVESlider.setProgress(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", "")));
        mEndPACEADJRWAVESlider.setProgress(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", "")));

        mStartPACEADJVNOISESlider.setProgress(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", "")));
        mEndPACEADJVNOISESlider.setProgress(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", "")));

        mStartPACEADJACAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", "")));
        mEndPACEADJACAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", "")));

        mStartPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", "")));
        mEndPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", "")));


        // Byte 20 is always 0, byte 21 is random
        thePacket[20] = 0;
        Random random = new Random();
        // nextInt(255) yields 0 to 254, so consecutive packets with the same settings usually
        // differ in bytes 21 and 22.
        thePacket[21] = (byte)(random.nextInt(255) & 0xFF);

       // Compute checksum by adding the content of all bytes on packet except for the Checksum byte
       int checksum=0;
        // Sums bytes 0 to 21 as unsigned values; & 0xFF undoes the sign that Java gives bytes
        // above 127.
        for (int i=0; i<22;i++) {
            int checksumByte = (thePacket[i] & 0xFF);
            checksum+=checksumByte;
        }

        // The checksum is 255 minus the low byte of the sum, so all 23 bytes added together end in
        // 0xFF. Example: a sum of 300 has low byte 44 and gives checksum 211; 300 + 211 = 511,
        // whose low byte is 255.
        thePacket[22] = (byte)( (255 - (checksum & 0xFF) )   ) ;

    return thePacket;
    }

    // This function loads data from the DB and displays it on the main window
    public void loadtrend (String scenarioName, String trendName) {

        // If scenario is "General", replace it with the placeholder
        String dbScenarioName = scenarioName;
        // The General scenario is stored under the fixed name -- General --, so the name passed in
        // is swapped before querying. scenarioName itself is kept for the on-screen label.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }

        // Now find the scenario name and the trend name which we want to load

        String trenddata; // This is where we hold the found data
        // Stays null when no row matches, which leads to the not-loaded toast at the end.
        trenddata = null; // This is where we hold the found data

        // Rows marked D in Changed are skipped, and only PACEADJ rows for this scenario and trend
        // name match. The names are bound as ? parameters, so quotes in them need no escaping.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";

        // String.valueOf turns a null trend name into the text null instead of binding a null.
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbScenarioName, String.valueOf(trendName) });

        // Moves the record set pointer to first record
        if (sqlCursor.moveToFirst()) {
            // If several rows match, only the first row's Tags column is used.
            trenddata = sqlCursor.getString(0);
        }

        // Close record set
        sqlCursor.close();

        // Tags holds one string of tagged fields. Each field is pulled out by tag name, defaulted
        // if missing, normalized as in buildPacket and written to its label.
        if (trenddata != null) {

            String sVal;

            String tagdatafound = getXMLTagContents(trenddata, "<startpaceadjpwave>", "</startpaceadjpwave>");
            // A missing start tag defaults to 0.0.
            if (tagdatafound == null) {tagdatafound = "0.0";}
            mStartPACEADJPWAVEValue.setText(tagdatafound);
            // Normalize the loaded "Start PACE ADJ PWAVE Value"
            sVal = mStartPACEADJPWAVEValue.getText().toString();
            // Loaded values go through the format fixes but not the two range checks of
            // buildPacket. Values above the limit are still caught in the fix steps that run: 12
            // becomes 12.0, which is 120, and is set to 10.0.
            sVal = sVal.replace(" ", "");
            mStartPACEADJPWAVEValue.setText(sVal);

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(sVal);
            }

            // Truncation to one decimal, as in buildPacket: 2.37 becomes 2.3.
            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(sVal);
            }

            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjpwave>", "</endpaceadjpwave>");
            // End tags default to the top of each range: 10.0 here, 25.0 for RWAVE and VCAPTURE,
            // and 20.0 for ACAPTURE.
            if (tagdatafound == null) {tagdatafound = "10.0";}
            mEndPACEADJPWAVEValue.setText(tagdatafound);

            // Normalize the loaded "End PACE ADJ PWAVE Value"
            sVal = mEndPACEADJPWAVEValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(sVal);
            }


            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjrwave>", "</startpaceadjrwave>");
            if (tagdatafound == null) {tagdatafound = "0.0";}
            // Start RWAVE is normalized with the 25.0 limit.
            mStartPACEADJRWAVEValue.setText(tagdatafound);

            // Normalize the loaded "Start PACE ADJ RWAVE Value"
            sVal = mStartPACEADJRWAVEValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(sVal);
            }

            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjrwave>", "</endpaceadjrwave>");
            // A missing end RWAVE tag defaults to the slider maximum, 25.0.
            if (tagdatafound == null) {tagdatafound = "25.0";}
            mEndPACEADJRWAVEValue.setText(tagdatafound);

            // Normalize the loaded "End PACE ADJ RWAVE Value"
            sVal = mEndPACEADJRWAVEValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(sVal);
            }


            tagdatafound = getXMLTagContents( trenddata,"<startpaceadjvnoise>", "</startpaceadjvnoise>");
            if (tagdatafound == null) {tagdatafound = "0.0";}
            // Start VNOISE is normalized with the 10.0 limit.
            mStartPACEADJVNOISEValue.setText(tagdatafound);

            // Normalize the loaded "Start PACE ADJ VNOISE Value"
            sVal = mStartPACEADJVNOISEValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(sVal);
            }

            tagdatafound = getXMLTagContents( trenddata,"<endpaceadjvnoise>", "</endpaceadjvnoise>");
            if (tagdatafound == null) {tagdatafound = "10.0";}
            mEndPACEADJVNOISEValue.setText(tagdatafound);

            // Normalize the loaded "End PACE ADJ VNOISE Value"
            sVal = mEndPACEADJVNOISEValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 100) {
                    sVal = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(sVal);
            }

            tagdatafound = getXMLTagContents( trenddata,"<startpaceadjacapture>", "</startpaceadjacapture>");
            if (tagdatafound == null) {tagdatafound = "0.0";}
            // Start ACAPTURE is normalized with the 20.0 limit.
            mStartPACEADJACAPTUREValue.setText(tagdatafound);

            // Normalize the loaded "Start PACE ADJ ACAPTURE Value"
            sVal = mStartPACEADJACAPTUREValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(sVal);
            }

            tagdatafound = getXMLTagContents( trenddata,"<endpaceadjacapture>", "</endpaceadjacapture>");
            // A missing end ACAPTURE tag defaults to the slider maximum, 20.0.
            if (tagdatafound == null) {tagdatafound = "20.0";}
            mEndPACEADJACAPTUREValue.setText(tagdatafound);

            // Normalize the loaded "End PACE ADJ ACAPTURE Value"
            sVal = mEndPACEADJACAPTUREValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 200) {
                    sVal = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(sVal);
            }


            tagdatafound = getXMLTagContents( trenddata,"<startpaceadjvcapture>", "</startpaceadjvcapture>");
            if (tagdatafound == null) {tagdatafound = "0.0";}
            // Start VCAPTURE is normalized with the 25.0 limit.
            mStartPACEADJVCAPTUREValue.setText(tagdatafound);

            // Normalize the loaded "Start PACE ADJ VCAPTURE Value"
            sVal = mStartPACEADJVCAPTUREValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(sVal);
            }

            tagdatafound = getXMLTagContents( trenddata,"<endpaceadjvcapture>", "</endpaceadjvcapture>");
            // A missing end VCAPTURE tag defaults to the slider maximum, 25.0.
            if (tagdatafound == null) {tagdatafound = "25.0";}
            mEndPACEADJVCAPTUREValue.setText(tagdatafound);

            // Normalize the loaded "End PACE ADJ VCAPTURE Value"
            sVal = mEndPACEADJVCAPTUREValue.getText().toString();
            sVal.replace(" ", "");

            if (sVal.indexOf(".") < 0) {
                sVal += ".0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") < 1) {
                sVal = "0" + sVal;
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") == (sVal.length() - 1)) {
                sVal += "0";
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(sVal);
            }

            if (sVal.indexOf(".") != (sVal.length() - 2)) {
                sVal = sVal.substring(0, sVal.indexOf(".") + 2);
                sVal.replace(" ", "");
                int value = Integer.parseInt(sVal.replace(".", ""));
                if (value > 250) {
                    sVal = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(sVal);
            }


            // Stored text is compared with the English_ resource strings, not the ones buildPacket
            // uses, so the saved tags are read the same way whatever the device language. A match
            // selects positions 0 to 3, and unknown text leaves the spinner as it was.
            tagdatafound=getXMLTagContents( trenddata,"<paceadjpwavevariability>", "</paceadjpwavevariability>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {mPACEADJPWAVEVariability.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {mPACEADJPWAVEVariability.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {mPACEADJPWAVEVariability.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {mPACEADJPWAVEVariability.setSelection(3);}

            // RWAVE variability loads the same way; a missing tag selects 0%.
            tagdatafound=getXMLTagContents( trenddata,"<paceadjrwavevariability>", "</paceadjrwavevariability>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {mPACEADJRWAVEVariability.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {mPACEADJRWAVEVariability.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {mPACEADJRWAVEVariability.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {mPACEADJRWAVEVariability.setSelection(3);}

            tagdatafound=getXMLTagContents( trenddata,"<paceadjvnoisevariability>", "</paceadjvnoisevariability>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {mPACEADJVNOISEVariability.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {mPACEADJVNOISEVariability.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {mPACEADJVNOISEVariability.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {mPACEADJVNOISEVariability.setSelection(3);}

            tagdatafound=getXMLTagContents( trenddata, "<paceadjacapturevariability>","</paceadjacapturevariability>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {mPACEADJACAPTUREVariability.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {mPACEADJACAPTUREVariability.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {mPACEADJACAPTUREVariability.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {mPACEADJACAPTUREVariability.setSelection(3);}

            tagdatafound=getXMLTagContents( trenddata, "<paceadjvcapturevariability>","</paceadjvcapturevariability>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {mPACEADJVCAPTUREVariability.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {mPACEADJVCAPTUREVariability.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {mPACEADJVCAPTUREVariability.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {mPACEADJVCAPTUREVariability.setSelection(3);}

            // Failure rates map to positions 0 to 7 the same way; a missing tag selects 0%.
            tagdatafound=getXMLTagContents( trenddata,"<paceadjafailurerate>", "</paceadjafailurerate>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_ChamberFailureArray_0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_0))) {mPACEADJAFailureRate.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_25))) {mPACEADJAFailureRate.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_33))) {mPACEADJAFailureRate.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_50))) {mPACEADJAFailureRate.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_67))) {mPACEADJAFailureRate.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_75))) {mPACEADJAFailureRate.setSelection(5);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_90))) {mPACEADJAFailureRate.setSelection(6);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_100))) {mPACEADJAFailureRate.setSelection(7);}

            tagdatafound=getXMLTagContents( trenddata,"<paceadjvfailurerate>", "</paceadjvfailurerate>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_ChamberFailureArray_0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_0))) {mPACEADJVFailureRate.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_25))) {mPACEADJVFailureRate.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_33))) {mPACEADJVFailureRate.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_50))) {mPACEADJVFailureRate.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_67))) {mPACEADJVFailureRate.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_75))) {mPACEADJVFailureRate.setSelection(5);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_90))) {mPACEADJVFailureRate.setSelection(6);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_100))) {mPACEADJVFailureRate.setSelection(7);}


            // Duration is written exactly as stored, with no check here. buildPacket clamps it to
            // 5 through 250 when sending, and a missing tag gives 30.
            tagdatafound=getXMLTagContents( trenddata,"<paceadjduration>", "</paceadjduration>");
            if (tagdatafound == null) {tagdatafound = "30";}
            mPACEADJDurationValue.setText(tagdatafound);


            // A missing tag counts as Yes. Yes selects position 0, and any other text, including
            // No, selects position 1.
            tagdatafound=getXMLTagContents( trenddata,"<existingpaceadjstart>", "</existingpaceadjstart>");
            if (tagdatafound == null) {tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingPACEADJStart.setSelection(0);
            } else {
                mExistingPACEADJStart.setSelection(1);
            }

            // Set slider values
            mStartPACEADJPWAVESlider.setProgress(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")));
            // These setProgress calls fire onProgressChanged, which reformats each label from its
            // slider value and recolours the bars.
            mEndPACEADJPWAVESlider.setProgress(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", "")));

            mStartPACEADJRWAVESlider.setProgress(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", "")));
            mEndPACEADJRWAVESlider.setProgress(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", "")));

            mStartPACEADJVNOISESlider.setProgress(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", "")));
            mEndPACEADJVNOISESlider.setProgress(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", "")));

            mStartPACEADJACAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", "")));
            mEndPACEADJACAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", "")));

            mStartPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", "")));
            mEndPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", "")));

            // Update category name and trend name on main screen

            TextView displayScenName = (TextView)findViewById(R.id.ScenarioName);
            // The label uses the name as passed in, so General shows in its display form, not as
            // the stored placeholder.
            displayScenName.setText("Scenario: " + scenarioName);

            TextView displayTrendName = (TextView)findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: " + trendName);

            // Display load notification popup
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();

            // If no trend data was found from database, let's display an error message
        } else {

            // Display trend not loaded popup
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    // Returns the text between startTag and endTag in data, or null if either tag is missing
    public String getXMLTagContents (String data, String startTag, String endTag) {

        String tagContents = null; // Function will return this if we don't find anything
        // Uses the first occurrence of each tag, so a repeated tag returns only its first value.
        // Example: for data <a>12</a> with tags <a> and </a>, taStart is 0, the contents start at
        // 3, taEnd is 5 and the result is 12.
        int taStart = data.indexOf(startTag); // Where does start tag begin?
        int taEnd = data.indexOf(endTag); // Where does end tag begin?

        // Both tags must exist. A missing one returns null, which each caller replaces with its
        // own default.
        if (taStart >= 0 && taEnd >= 0) {
            tagContents = data.substring(taStart + startTag.length(), taEnd); // If found, get tag contents
        }

    return tagContents;
    }

} // End of main activity
