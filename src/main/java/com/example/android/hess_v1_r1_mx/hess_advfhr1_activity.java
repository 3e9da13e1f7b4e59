/*
 * Lets the user set FHR1 start, end, variability and duration values with sliders and spinners,
 * send them as a 23-byte Bluetooth LE manufacturer-data packet, and save, load or rename named
 * trends in a local SQLite table. onCreate wires the views, opens the TrendsDB database and reads
 * the unit address from a settings file; that address plus a fixed device and transaction type
 * form the packet header. A transmit click restarts advertising with a freshly built packet, and
 * posted timers, onPause and a five-second backstop stop it again. The save, load and rename flows
 * walk nested dialogs that query the Trends table, while savetrend and loadtrend convert between
 * the on-screen controls and a tag-delimited string kept in the Tags column. Deleted trends are
 * only flagged with Changed='D', and every SELECT filters them out with Changed <> 'D'.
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
import java.util.Random;

/**
 * The activity is itself the listener for all four sliders, so a single onProgressChanged has to
 * work out which SeekBar fired and update the matching value text and bar colour.
 */
public class hess_advfhr1_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Log tag used only by the advertise callback when a start succeeds or fails.
     */
    private static final String TAG = "hess_advfhr1_act";

    private Toolbar toolbar;
    private SeekBar mStartFHR1Slider;
    private SeekBar mEndFHR1Slider;
    private SeekBar mStartFHR1VARSlider;
    private SeekBar mEndFHR1VARSlider;
    /**
     * The value text views, not the sliders, are what buildPacket, savetrend and loadtrend read
     * and write, so their text is what is actually sent and stored; the sliders are synced from
     * this text afterwards.
     */
    private TextView mStartFHR1Value;
    private TextView mEndFHR1Value;
    private TextView mStartFHR1VARValue;
    private TextView mEndFHR1VARValue;
    /**
     * The two duration fields have no slider; onCreate gives them 30 and loadtrend sets them, and
     * both buildPacket and savetrend clamp their text to 5..250 before using it.
     */
    private TextView mFHR1DurationValue;
    private TextView mFHR1VARDurationValue;
    /**
     * The spinner lists come from array resources; buildPacket and savetrend map a selection by
     * comparing its text against string resources, not by its position, so a list entry that
     * matches no resource string falls through to the default code.
     */
    private Spinner mExistingFHR1Start;
    private Spinner mSINUSOIDALSpinner;
    private Spinner mCONDECELMAGSpinner;
    private Spinner mACCELMAGSpinner;
    private Spinner mVARDECELMAGSpinner;
    private Spinner mACCELWIDTHSpinner;
    private Spinner mVARDECELWIDTHSpinner;
    private Spinner mACCELFREQSpinner;
    private Spinner mVARDECELFREQSpinner;
    private Spinner mACCELTYPESpinner;
    private Spinner mVARDECELTYPESpinner;
    private Spinner mCONDECELRSHIFTSpinner;
    private Spinner mCONDECELPROLONGSpinner;
    private Spinner mExistingFHR1VARStart;
    /**
     * Opened in onCreate and closed in onDestroy; every dialog callback that uses it runs on the
     * UI thread, so the database is never reached from two threads at once by this class.
     */
    private SQLiteDatabase db;
    /**
     * Scratch field for the SQL text; each query assigns it right before use, so its value between
     * calls carries no meaning and nothing should read it later.
     */
    private String dbQuery;
    /**
     * Used as the initial duration text and as the fallback written back when the duration text
     * does not parse as an integer.
     */
    private static final int FHR1_DEFAULT_DURATION_VALUE = 30;
    /**
     * Initial position of both FHR1 sliders and the value written back when their text does not
     * parse, in buildPacket as well as in savetrend.
     */
    private static final int FHR1_DEFAULT_VALUE = 140;
    /**
     * Initial variability duration text and its fallback when that text is not a valid integer.
     */
    private static final int FHR1VAR_DEFAULT_DURATION_VALUE = 30;
    /**
     * Initial position of both variability sliders and the fallback for unparsable variability
     * text.
     */
    private static final int FHR1VAR_DEFAULT_VALUE = 15;

    /**
     * Name of the private app database that holds the Trends table, shared by all save, load and
     * rename flows.
     */
    private static final String DATABASE_NAME = "TrendsDB";

    // How long, in milliseconds, a transmission keeps advertising.
    private static final int advertiseTimeout = 1500;

    /**
     * Service UUID added to every advertisement next to the manufacturer data; being public and
     * static, other classes can read it too.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE =
            ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Null on a device without a Bluetooth adapter; onResume then launches the enable request and
     * closes the screen.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Null when there is no adapter or the adapter offers no LE advertiser; startAdvertising and
     * stopAdvertising then do nothing at all.
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Time stamp of the most recent advertising start; the delayed stop runnables compare the
     * clock against it so that an older timer does not cut off a newer transmission.
     */
    private long advertiseStarted = System.currentTimeMillis();

    //Stops the user from clicking transmit too fast
    boolean transmitClickable = true;
    /**
     * Milliseconds that must pass after an accepted transmit click before the next one is
     * accepted; for example an accepted click at t=1000 blocks further clicks until the clock is
     * past t=2000.
     */
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted transmit click; it starts at object construction, so a click
     * within the first second after the activity is created is ignored.
     */
    long clickWait = System.currentTimeMillis();

    //Network address parts
    char deviceType = 0;
    char transactionType = 0;
    /**
     * Filled in onCreate from the first and second hex pairs of the stored address, e.g. "1A2B"
     * gives 0x1A here and 0x2B in the next field; both go into packet bytes 4 and 5.
     */
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    /**
     * Dialog selections are held in fields because the nested anonymous listeners read them after
     * the outer click handler has returned; each flow writes only its own pair, so load, save and
     * rename selections never overwrite each other.
     */
    private String loadScenarioChosen = null;
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    /**
     * Runs once before any user action. It wires the views, sets slider ranges and defaults, fills
     * the spinners from array resources, looks up the LE advertiser, makes sure the Trends table
     * exists, and derives the packet header from the unit address stored in the settings file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advfhr1_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mStartFHR1Value = (TextView) findViewById(R.id.fhr1start);
        mEndFHR1Value = (TextView) findViewById(R.id.fhr1end);
        mFHR1DurationValue = (TextView) findViewById(R.id.fhr1duration);
        mStartFHR1VARValue = (TextView) findViewById(R.id.fhr1varstart);
        mEndFHR1VARValue = (TextView) findViewById(R.id.fhr1varend);
        mFHR1VARDurationValue = (TextView) findViewById(R.id.fhr1varduration);
        // Both durations start at 30; since they have no slider, nothing else sets them until a
        // trend is loaded.
        mFHR1DurationValue.setText(String.valueOf(FHR1_DEFAULT_DURATION_VALUE));
        mFHR1VARDurationValue.setText(String.valueOf(FHR1VAR_DEFAULT_DURATION_VALUE));

        mStartFHR1Slider = (SeekBar) findViewById(R.id.fhr1startslider);
        mStartFHR1VARSlider = (SeekBar) findViewById(R.id.fhr1varstartslider);
        mEndFHR1Slider = (SeekBar) findViewById(R.id.fhr1endslider);
        mEndFHR1VARSlider = (SeekBar) findViewById(R.id.fhr1varendslider);

        // setMax runs before setProgress, because with the default maximum of 100 a progress of
        // 140 would be pinned to 100. The listener is attached first so that the initial
        // setProgress already calls onProgressChanged, which colours the bar and fills the value
        // text.
        mStartFHR1Slider.setMax(300);
        mStartFHR1Slider.setOnSeekBarChangeListener(this);
        mStartFHR1Slider.setProgress(FHR1_DEFAULT_VALUE);
        mEndFHR1Slider.setMax(300);
        mEndFHR1Slider.setOnSeekBarChangeListener(this);
        mEndFHR1Slider.setProgress(FHR1_DEFAULT_VALUE);
        // The variability sliders run 0..50, the same range that buildPacket and savetrend clamp
        // the variability text to.
        mStartFHR1VARSlider.setMax(50);
        mStartFHR1VARSlider.setOnSeekBarChangeListener(this);
        mStartFHR1VARSlider.setProgress(FHR1VAR_DEFAULT_VALUE);
        mEndFHR1VARSlider.setMax(50);
        mEndFHR1VARSlider.setOnSeekBarChangeListener(this);
        mEndFHR1VARSlider.setProgress(FHR1VAR_DEFAULT_VALUE);

        // One adapter serves the three yes/no spinners, so all three list the same entries.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingFHR1Start = (Spinner) findViewById(R.id.fhr1existingstart);
        mExistingFHR1Start.setAdapter(yesnoAdapter);
        // loadtrend selects index 0 for a stored English Yes and index 1 for anything else, so
        // index 1 is the non-Yes entry these spinners start on.
        mExistingFHR1Start.setSelection(1);

        mExistingFHR1VARStart = (Spinner) findViewById(R.id.fhr1varexistingstart);
        mExistingFHR1VARStart.setAdapter(yesnoAdapter);
        mExistingFHR1VARStart.setSelection(1);

        mSINUSOIDALSpinner = (Spinner) findViewById(R.id.fhr1sinusoidal);
        mSINUSOIDALSpinner.setAdapter(yesnoAdapter);
        mSINUSOIDALSpinner.setSelection(1);

        // The three magnitude spinners share this list; buildPacket and loadtrend match its
        // entries as the literal strings "0" to "50" in steps of 5, and loadtrend puts "15" at
        // index 3, so the index is value/5.
        ArrayAdapter<CharSequence> fiftybyfivesAdapter = ArrayAdapter.createFromResource(this,
                R.array.fiftybyfives_array, R.layout.hess_spinner_item);
        fiftybyfivesAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONDECELMAGSpinner = (Spinner) findViewById(R.id.fhr1condecelmag);
        mCONDECELMAGSpinner.setAdapter(fiftybyfivesAdapter);
        // Index 3 is the "15" entry by that mapping; the acceleration and variable deceleration
        // spinners below start at index 4 ("20") and index 8 ("40").
        mCONDECELMAGSpinner.setSelection(3);

        mACCELMAGSpinner = (Spinner) findViewById(R.id.fhr1accelmag);
        mACCELMAGSpinner.setAdapter(fiftybyfivesAdapter);
        mACCELMAGSpinner.setSelection(4);

        mVARDECELMAGSpinner = (Spinner) findViewById(R.id.fhr1vardecelmag);
        mVARDECELMAGSpinner.setAdapter(fiftybyfivesAdapter);
        mVARDECELMAGSpinner.setSelection(8);

        // Width entries turn into codes 0..7 in buildPacket by comparing the selected text with
        // the FHRADWidthArray string resources, so the list order and those resources have to stay
        // in step.
        ArrayAdapter<CharSequence> acceldecelwidthAdapter = ArrayAdapter.createFromResource(this,
                R.array.acceldecelwidth_array, R.layout.hess_spinner_item);
        acceldecelwidthAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mACCELWIDTHSpinner = (Spinner) findViewById(R.id.fhr1accelwidth);
        mACCELWIDTHSpinner.setAdapter(acceldecelwidthAdapter);
        mACCELWIDTHSpinner.setSelection(0);

        mVARDECELWIDTHSpinner = (Spinner) findViewById(R.id.fhr1vardecelwidth);
        mVARDECELWIDTHSpinner.setAdapter(acceldecelwidthAdapter);
        mVARDECELWIDTHSpinner.setSelection(0);

        // Frequency entries map to codes 0..5 in the resource order None, 100, 35, 20, 15, 10,
        // which is not numeric order; the code follows the resource name, not the number shown.
        ArrayAdapter<CharSequence> acceldecelfrequencyAdapter = ArrayAdapter.createFromResource(this,
                R.array.acceldecelfrequency_array, R.layout.hess_spinner_item);
        acceldecelfrequencyAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mACCELFREQSpinner = (Spinner) findViewById(R.id.fhr1accelfreq);
        mACCELFREQSpinner.setAdapter(acceldecelfrequencyAdapter);
        mACCELFREQSpinner.setSelection(0);

        mVARDECELFREQSpinner = (Spinner) findViewById(R.id.fhr1vardecelfreq);
        mVARDECELFREQSpinner.setAdapter(acceldecelfrequencyAdapter);
        mVARDECELFREQSpinner.setSelection(0);

        // Type entries map to codes None 0, Periodic 1 and Episodic 2, both for accelerations and
        // for variable decelerations.
        ArrayAdapter<CharSequence> acceldeceltypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.acceldeceltype_array, R.layout.hess_spinner_item);
        acceldeceltypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mACCELTYPESpinner = (Spinner) findViewById(R.id.fhr1acceltype);
        mACCELTYPESpinner.setAdapter(acceldeceltypeAdapter);
        mACCELTYPESpinner.setSelection(0);

        mVARDECELTYPESpinner = (Spinner) findViewById(R.id.fhr1vardeceltype);
        mVARDECELTYPESpinner.setAdapter(acceldeceltypeAdapter);
        mVARDECELTYPESpinner.setSelection(0);

        // Right-shift entries map to codes 0..4, from None up to the 100 entry.
        ArrayAdapter<CharSequence> decelrightshiftAdapter = ArrayAdapter.createFromResource(this,
                R.array.decelrightshift_array, R.layout.hess_spinner_item);
        decelrightshiftAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONDECELRSHIFTSpinner = (Spinner) findViewById(R.id.fhr1condecelrshift);
        mCONDECELRSHIFTSpinner.setAdapter(decelrightshiftAdapter);
        mCONDECELRSHIFTSpinner.setSelection(0);

        // Prolonged-deceleration entries map to codes 0..5, from None up to the 125 entry.
        ArrayAdapter<CharSequence> prolongeddecelAdapter = ArrayAdapter.createFromResource(this,
                R.array.prolongeddecel_array, R.layout.hess_spinner_item);
        prolongeddecelAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONDECELPROLONGSpinner = (Spinner) findViewById(R.id.fhr1condecelprolong);
        mCONDECELPROLONGSpinner.setAdapter(prolongeddecelAdapter);
        mCONDECELPROLONGSpinner.setSelection(0);

        // On a device without Bluetooth the adapter is null, and that null is carried on as a null
        // advertiser instead of failing here.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        //Create trend database;
        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // "Type; Scenario; Name; Tags; Changed";
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        // IF NOT EXISTS makes this a no-op after the first run; the table has no key, so the
        // uniqueness of Type, Scenario and Name depends entirely on the checks done in the save
        // and rename dialogs.
        db.execSQL(dbQuery);

        // Get our device network address.
        String filename = "hesssettings.txt";
        // Starts as a single space so that, when the file is missing or unreadable, the tag lookup
        // finds nothing and the address falls back to "0000".
        String settingsdata = " ";
        String fetaladdr;
        String output;

        try {
            // readUTF expects the length-prefixed modified UTF-8 format that
            // DataOutputStream.writeUTF produces, so the settings file has to be written that way.
            DataInputStream dis =  new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                // Closing in finally releases the file even when readUTF throws, before the outer
                // catch shows its toast.
                dis.close();
            }
        }
        catch (FileNotFoundException e) {
            // A missing settings file only shows a toast; the screen keeps going with the fallback
            // address.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Returns null when either tag is absent, which the next line turns into the default
        // address "0000".
        fetaladdr = getXMLTagContents(settingsdata,"<fetaladdr>","</fetaladdr>");
        if (fetaladdr == null) {fetaladdr="0000";};
        // Precondition: the address has at least four characters and the first four are hex
        // digits; a shorter string makes substring throw and a non-hex pair makes parseInt throw,
        // either of which ends onCreate with an exception.
        output = fetaladdr.substring(0,2);
        deviceAddressMSB = (char) Integer.parseInt(output,16);
        output = fetaladdr.substring(2,4);
        deviceAddressLSB = (char) Integer.parseInt(output,16);

        // The header values are fixed here; buildPacket fills the FHR1 fields only when
        // transactionType is 2, which is the value set on the next line.
        deviceType = 24; //0x18
        transactionType = 2; //0x0000 0010

        TextView displayFHR1Addr = (TextView) findViewById(R.id.fetalfhr1unitaddress);
        // Shows the unit address text as read (or its fallback) so the user can see which unit the
        // packets are addressed to.
        displayFHR1Addr.setText(getResources().getString(R.string.System_UnitAddressFM)+fetaladdr);

    }

    /**
     * Runs each time the screen comes to the front. It re-arms the transmit flag once the click
     * delay has passed, then checks Bluetooth: with the adapter missing or switched off it
     * launches the system enable request and closes this screen; with it on but no LE feature it
     * shows a toast and closes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Sets clicktransmit button to clickable again if it's been more than clickWait from previous click.
        if ( (clickWait+transmitClickDelay) < System.currentTimeMillis() ) {
            // onFHR1Click recomputes the flag on every click, so this assignment does not decide
            // whether a click is accepted.
            transmitClickable = true;
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Check if advertising is supported on the device.
            if (!getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                // finish does not stop the rest of onResume, but nothing follows it here anyway.
                finish();
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The request is fired without waiting for a result and the screen is closed straight
            // after, so the outcome is never seen here; the user comes back by opening the screen
            // again.
            startActivity(enableBtIntent);
            finish();
        }

    }

    /**
     * Stopping here means no packet keeps broadcasting once the screen leaves the front, whatever
     * delayed stop timers are still pending.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAdvertising();
    }

    /**
     * Closing the database here matches the open in onCreate; the null check covers the case where
     * onCreate failed before the database was opened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

   /**
    * Builds the settings and the payload from the current controls and starts a non-connectable LE
    * advertisement, then schedules a stop after advertiseTimeout. With no advertiser it returns
    * before buildPacket runs, so in that case the text fields are not clamped either.
    */
   private void startAdvertising() {

        if (mBluetoothLeAdvertiser == null) {
            return;
        }
        // Timeout 0 means the Bluetooth stack puts no time limit of its own on the advertisement;
        // stopping relies on the posted runnable below, on onPause, and on the five-second
        // backstop in onFHR1Click.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // buildPacket runs at this point, so every start reads and clamps the current control
        // values, and its 23 bytes are sent as manufacturer data under ID 0xFFFF together with the
        // service UUID.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF,buildPacket())
                .build();

        // The default adapter is checked again at send time because the user may have switched
        // Bluetooth off after onResume ran.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else{
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        //Start timer of last packet transmitted.
        advertiseStarted = System.currentTimeMillis();

        // The time stamp is set even when Bluetooth was unavailable, so the stop still runs. The
        // runnable stops only when more than advertiseTimeout has passed since the latest start:
        // with starts at t=0 and t=1000, the first runnable fires at about t=1500, sees 1500 >
        // 2500 as false and leaves the newer advertisement running.
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout)) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    /**
     * The same callback object that started the advertisement identifies it to the stack, so it
     * must be the one passed here.
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stopping first clears any advertisement still running from an earlier click, since starting
     * again with the same callback while it is active is reported as already started.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Callback when advertise succeeds or fails.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // Both outcomes are only logged; a failed start is not shown to the user and is not
        // retried.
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
     * Uses the process-wide default adapter rather than mBluetoothAdapter and demands both
     * isEnabled and STATE_ON, so a radio that is turning on or off counts as unavailable.
     */
    private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        if (bluetooth != null && bluetooth.isEnabled()
                && bluetooth.getState() == BluetoothAdapter.STATE_ON) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Transmit handler, bound from the layout. A click is accepted only when more than
     * transmitClickDelay ms have passed since the last accepted one; an accepted click stamps
     * clickWait, turns the button text red for two seconds and restarts advertising with a newly
     * built packet.
     */
    public void onFHR1Click(View v) {

        //Turns text red, which turns back to black after the animation ends.
        transmitClickable = false;
        // The flag was just reset to false and is recomputed from clickWait on every click, so
        // values left by onResume or onStartTrackingTouch never decide whether this click is
        // accepted.
        if ( (clickWait+transmitClickDelay) < System.currentTimeMillis() ) {
            transmitClickable = true;
        }
        if (transmitClickable == true) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.FHR1Button);
            transmitButton.setTextColor(Color.RED);
            // animate() with no property changes just acts as a 2000 ms timer whose end action
            // turns the text black again.
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();

            // Restarting, rather than only starting, replaces any advertisement still running from
            // an earlier accepted click.
            restartAdvertising();
        }

        //Stop advertising after 5 seconds.
        Handler forceAdvertiseEnd = new Handler();
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            public void run() {
                // Uses the same test as the stop in startAdvertising, so a click within
                // advertiseTimeout of the latest start leaves advertising running.
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    /**
     * Starts the save flow: a scenario list with a create-new entry, the general entry and every
     * live scenario, then either a dialog for a new scenario with its first trend or, for an
     * existing scenario, a trend list with its own create-new entry; choosing an existing trend
     * offers Update or Delete. Every write goes through savetrend.
     */
    public void onSaveTrendClick(View v) {

        // Create a dialog to get a scenario to change.
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Scenarios are collected from rows of every Type here, unlike load and rename, which list
        // only scenarios holding FHR1 trends. '-- General --' is the stored name of the general
        // scenario and is left out because its localized label was already added above.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop adds nothing
        // and only the two fixed entries are offered.
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        // Kept final so the listener can turn the clicked index back into a name; index 0 is the
        // create-new entry and index 1 the general entry.
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int itemchosen) {

                // Stored in a field because the trend dialogs opened from here read it later.
                changeScenarioChosen = scenarioNames[itemchosen].toString();

                // Compares against the localized label, so the create-new entry is recognised in
                // any app language.
                if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {

                    // Create a dialog to create a new scenario with a good starter trend.
                    View scenarioEntryView = LayoutInflater.from(hess_advfhr1_activity.this).inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);

                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advfhr1_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            int okToCreate = 1;
                            String notOKReason = "";

                            // The checks run in order and a later failure overwrites notOKReason,
                            // so the toast shows the last rule broken. Only an exactly empty name
                            // or a single space counts as blank; two spaces pass.
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {okToCreate = 0; notOKReason=getResources().getString(R.string.DialogScen_NamesBlank); }
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {okToCreate = 0; notOKReason=getResources().getString(R.string.DialogScen_NamesBlank); }
                            // Both the stored general name and its localized label are refused as
                            // a new scenario name, so a user scenario cannot collide with the
                            // general one.
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {okToCreate = 0; notOKReason=getResources().getString(R.string.DialogScen_Exists); }
                            // A scenario counts as existing when any live row of any Type uses its
                            // name.
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{createScenarioName});
                            if (sqlCursor.getCount() > 0) {okToCreate = 0; notOKReason=getResources().getString(R.string.DialogScen_Exists); }
                            sqlCursor.close();

                            if (okToCreate>0) {
                                // A scenario is created by inserting its first trend, because
                                // scenarios exist only as values in trend rows.
                                savetrend(createScenarioName,createTrendName,"Insert");
                            }
                            else {Toast.makeText(hess_advfhr1_activity.this, notOKReason, Toast.LENGTH_SHORT).show();}
                        }
                    });
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    createScenario.show();
                }
                else {
                    // Existing-scenario branch: lists that scenario's live FHR1 trends after a
                    // create-new entry at index 0.
                    List<String> trendItems = new ArrayList<String>();
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    // The localized general label is mapped to its stored name before it is used
                    // in SQL.
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                        dbSelectScenarioChosen = "-- General --";
                    }
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type="+
                            "'FHR1' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advfhr1_activity.this);
                    // The title shows the name as chosen, i.e. the localized general label rather
                    // than the stored name.
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+changeScenarioChosen);
                    chooseTrend.setItems(trendNames,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int itemchosen) {

                            // Stored in a field because the Update and Delete buttons read it
                            // after this handler returns.
                            changeTrendChosen = trendNames[itemchosen].toString();

                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {

                                // Create a dialog to create a new trend in the chosen scenario.
                                View trendEntryView = LayoutInflater.from(hess_advfhr1_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);

                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advfhr1_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";

                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {okToCreate = 0; notOKReason=getResources().getString(R.string.DialogScen_NamesBlank); }
                                        // Recomputed from changeScenarioChosen, which still holds
                                        // the choice made in the first dialog.
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen = "-- General --";
                                        }
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR1' AND "+
                                                "Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbSelectScenarioChosen, createTrendName});
                                        // The duplicate check covers one scenario and the FHR1
                                        // type only, so the same trend name may exist in another
                                        // scenario.
                                        if (sqlCursor.getCount() > 0) {okToCreate = 0; notOKReason=getResources().getString(R.string.DialogScenTren_Exists); }
                                        sqlCursor.close();

                                        if (okToCreate>0) {
                                            // The unmapped scenario name is passed on purpose,
                                            // since savetrend maps the localized general label
                                            // itself.
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        }
                                        else {Toast.makeText(hess_advfhr1_activity.this, notOKReason, Toast.LENGTH_SHORT).show();}
                                    }
                                });
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                createTrend.show();
                            }
                            else {
                                // Update and Delete act on the scenario and trend chosen in the
                                // two earlier lists; with three buttons, Update is the neutral
                                // one, Delete the positive one and Cancel the negative one.
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advfhr1_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Update overwrites the Tags text of the existing live row
                                        // with the current control values and marks it changed.
                                        savetrend(changeScenarioChosen,changeTrendChosen,"Update");
                                    }
                                });
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Delete only flags the row; the row stays in the table
                                        // and every later SELECT skips it.
                                        savetrend(changeScenarioChosen,changeTrendChosen,"Delete");
                                    }
                                });
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                actionTrend.show();
                            }
                        }});
                    chooseTrend.show();
                }
            }});

        //Show the scenario dialog.
        chooseScenario.show();

    }

    /**
     * Load flow: lists the general entry plus every scenario that has live FHR1 trends, then the
     * chosen scenario's trend names; picking one calls loadtrend, which fills the controls but
     * does not transmit.
     */
    public void onLoadTrendClick(View v) {

        // Create a dialog to get a scenario to load from.
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Only scenarios that already hold a live FHR1 trend appear, so each listed scenario
        // except the general entry has at least one trend to offer.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='FHR1' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int itemchosen) {

                // Kept in a field because the nested trend listener passes it to loadtrend after
                // this handler has returned.
                loadScenarioChosen = scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type=" +
                        "'FHR1' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advfhr1_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                chooseTrend.setItems(trendNames,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemchosen) {

                        loadTrendChosen = trendNames[itemchosen].toString();
                        // loadtrend maps the localized general label itself, so the name is passed
                        // exactly as it was listed.
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }});
                // Only the always-listed general entry can come back empty, and in that case a
                // toast is shown instead of an empty list.
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                }
                else {Toast.makeText(hess_advfhr1_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();}
            }});

        //Show the scenario dialog.
        chooseScenario.show();
    }

    /**
     * Rename flow: the same scenario and trend lists as loading, then a text dialog prefilled with
     * the current name. A rename copies the Tags text into a new row under the new name and flags
     * the old row deleted, rather than updating Name in place.
     */
    public void onRenameTrendClick(View v) {

        // Create a dialog to get a scenario to change.
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='FHR1' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int itemchosen) {

                // Kept in a field because the rename dialog nested two levels down maps and uses
                // it again.
                renameScenarioChosen = scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type=" +
                        "'FHR1' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advfhr1_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                chooseTrend.setItems(trendNames,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemchosen) {

                        renameTrendChosen = trendNames[itemchosen].toString();
                        // Reuses the new-trend layout, only prefilled with the current name, so
                        // the user edits the existing name.
                        View trendEntryView = LayoutInflater.from(hess_advfhr1_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                        trendName.setText(renameTrendChosen);

                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advfhr1_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String renameTrendName = trendName.getText().toString();
                                int okToRename = 1;
                                String notOKReason = "";
                                String trenddata = null;

                                // Same blank rule as the create dialogs: only an exactly empty
                                // name or a single space is refused.
                                if (renameTrendName.isEmpty() || renameTrendName.equals(" ")) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                }
                                String dbSelectScenarioChosen = renameScenarioChosen;
                                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                    dbSelectScenarioChosen = "-- General --";
                                }
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR1' AND " +
                                        "Scenario=? AND Name=?";
                                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                                // Keeping the name unchanged is refused as already existing,
                                // because the trend's own row matches this check.
                                if (sqlCursor.getCount() > 0) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();

                                if (okToRename > 0) {
                                    //Get old trend data
                                    dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='FHR1' AND "+
                                            "Scenario=? AND Name=?";
                                    // The old row is read again by its old name; if no live row
                                    // matches, trenddata stays null and that null is what the
                                    // insert below stores.
                                    sqlCursor = db.rawQuery(dbQuery,new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                    if (sqlCursor.moveToFirst()) {
                                        trenddata = sqlCursor.getString(0);
                                    }
                                    sqlCursor.close();
                                    //Save data to new name
                                    dbQuery = "INSERT INTO Trends VALUES('FHR1',?,?,?,'Y');";
                                    // The new row carries the copied Tags text and Changed='Y',
                                    // the same as any freshly saved trend.
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, trenddata});
                                    //Delete/flag old trend
                                    dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='FHR1' AND "+
                                            "Scenario=? AND Name=?";
                                    // This update has no Changed filter, so rows with the old name
                                    // that were already flagged simply stay flagged.
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});
                                    Toast.makeText(hess_advfhr1_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(hess_advfhr1_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        renameTrend.show();

                    }});
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                }
                else {Toast.makeText(hess_advfhr1_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();}
            }});

        //Show the scenario dialog.
        chooseScenario.show();
    }

    /**
     * Runs for user drags and for programmatic setProgress calls alike, so onCreate, buildPacket
     * and loadtrend all refresh colour and text through it. A setProgress to the current value
     * does not call it, and the text then keeps whatever was written before.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (seekBar.equals(mStartFHR1Slider)) {
            setFHR1SliderColor(progress,mStartFHR1Slider);
            mStartFHR1Value.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndFHR1Slider)) {
            setFHR1SliderColor(progress,mEndFHR1Slider);
            mEndFHR1Value.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mStartFHR1VARSlider)) {
            setFHR1VARSliderColor(progress,mStartFHR1VARSlider);
            mStartFHR1VARValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndFHR1VARSlider)) {
            setFHR1VARSliderColor(progress,mEndFHR1VARSlider);
            mEndFHR1VARValue.setText(String.valueOf(progress));
        }

    }

    /**
     * Touching any slider re-arms the transmit flag once the delay has passed, the same rule as in
     * onResume.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {

        //Sets clicktransmit button to clickable again if it's been more than clickWait from previous click.
        if ( (clickWait+transmitClickDelay) < System.currentTimeMillis() ) {
            transmitClickable = true;
        }

    }

    /**
     * Required by the listener interface; nothing happens when a drag ends.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Maps 0..300 onto four colour bands, each moving one channel between 55 and 255: 0..75 raises
     * green from rgb(0,55,255) to (0,255,255), 76..150 lowers blue to (0,255,55), 151..225 raises
     * red from (55,255,0) to (255,255,0), and 226..300 lowers green to (255,55,0). Integer
     * division by 3 makes the steps coarse; e.g. 100 gives scaled 66 and rgb(0,255,191).
     */
    public void setFHR1SliderColor(Integer progress, SeekBar seekbar) {

        if (progress<=150) {
            int scaledProgress =  (progress/3)*2;
            if (progress<=75) { setProgressBarColor(seekbar,Color.rgb(0,255-((100-(scaledProgress*2))*2),255)); }
            else { setProgressBarColor(seekbar,Color.rgb(0,255,255-(((scaledProgress-50)*2)*2))); }
        } else {
            // Subtracting 50 restarts the scale for the upper half: 151 gives (50-50)*2 = 0, and
            // 300 gives (100-50)*2 = 100.
            int scaledProgress =  ((progress/3)-50)*2;
            if (progress<=225) { setProgressBarColor(seekbar,Color.rgb(255-((100-(scaledProgress*2))*2),255,0)); }
            else { setProgressBarColor(seekbar,Color.rgb(255,255-(((scaledProgress-50)*2)*2),0)); }
        }
    }

    /**
     * Maps 0..50 through two bands: up to 25 red rises from 5 to 255 with blue at 255, e.g. 10
     * gives rgb(105,0,255); above 25 blue falls by 10 per step, reaching rgb(255,0,5) at 50.
     */
    public void setFHR1VARSliderColor(Integer progress, SeekBar seekbar) {

        if (progress<=25) {setProgressBarColor(seekbar,Color.rgb(255-((50-(progress*2))*5),0,255));}
        else {setProgressBarColor(seekbar, Color.rgb(255, 0, 255 - (((progress - 25) * 5) * 2)));}

    }

    /**
     * Requires the seekbar's progress drawable to be a LayerDrawable whose layer with id
     * progressshape is a ClipDrawable; any other drawable throws a ClassCastException, and a
     * missing layer gives a null. SRC_IN keeps the layer's shape and replaces its colour.
     */
    public void setProgressBarColor(SeekBar seekbar,int newColor) {

        ClipDrawable progressClip = (ClipDrawable)((LayerDrawable)seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        progressClip.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Builds the 23-byte manufacturer payload: bytes 0-2 fixed, 3-6 the header, 7-17 the FHR1
     * settings, 18-20 zero, 21 random and 22 a checksum. It clamps and rewrites the text fields as
     * it goes and finally pushes the clamped values back into the sliders, so sending also
     * normalises the screen.
     */
    private byte[] buildPacket() {
        byte[] thePacket = new byte[23];
        int bytevalue;
        int checksum = 0;

        // Bytes 0 to 2 are the same in every packet; only the header and payload bytes after them
        // vary.
        thePacket[0] = 1;
        thePacket[1] = 0;
        thePacket[2] = 0;
        thePacket[3] = (byte) (deviceType);
        thePacket[4] = (byte) (deviceAddressMSB);
        thePacket[5] = (byte) (deviceAddressLSB);
        thePacket[6] = (byte) (transactionType);

        // When transactionType is not 2, bytes 7 to 21 stay zero from the array's creation and
        // only the header and checksum are filled.
        if (transactionType == 2) {

            //START FHR 1
            //Format start FHR value into bytes for transmission
            try {
                // Values over 300 become "300" and values below 1 become "0"; unparsable text
                // falls back to 140. Each check parses the text anew, so "350" becomes "300" and
                // then passes the lower check.
                if (Integer.parseInt(mStartFHR1Value.getText().toString()) > 300) {
                    mStartFHR1Value.setText("300");
                }
                if (Integer.parseInt(mStartFHR1Value.getText().toString()) < 1) {
                    mStartFHR1Value.setText("0");
                }
            } catch (NumberFormatException e) {
                mStartFHR1Value.setText(String.valueOf(FHR1_DEFAULT_VALUE));
            }

            // The preset is only a fallback for a parse failure; after the step above the text
            // always parses, because each branch either leaves a valid number or writes one.
            bytevalue = 0;
            try {
                bytevalue = Integer.parseInt(mStartFHR1Value.getText().toString());
            } catch (NumberFormatException e) {
            }
            // Big-endian split over two bytes: 300 = 0x012C gives byte 7 = 0x01 and byte 8 = 0x2C.
            // As the value is at most 300, byte 7 uses only bit 0 here, leaving bits 1-7 for the
            // variability value and the existing-start flag added later.
            thePacket[7] = (byte) ((bytevalue >> 8) & 0xff);
            thePacket[8] = (byte) (bytevalue & 0xff);

            //END FHR 1
            //Format end FHR value into bytes for transmission
            try {
                if (Integer.parseInt(mEndFHR1Value.getText().toString()) > 300) {
                    mEndFHR1Value.setText("300");
                }
                if (Integer.parseInt(mEndFHR1Value.getText().toString()) < 1) {
                    mEndFHR1Value.setText("0");
                }
            } catch (NumberFormatException e) {
                mEndFHR1Value.setText(String.valueOf(FHR1_DEFAULT_VALUE));
            }

            // The end value gets the same clamp and two-byte split into bytes 9 and 10; its preset
            // of 300 likewise cannot be reached, since the text always parses by now.
            bytevalue = 300;
            try {
                bytevalue = Integer.parseInt(mEndFHR1Value.getText().toString());
            } catch (NumberFormatException e) {
            }
            thePacket[9] = (byte) ((bytevalue >> 8) & 0xff);
            thePacket[10] = (byte) (bytevalue & 0xff);

            //DURATION
            //Format duration value into bytes for transmission
            try {
                // Durations are clamped to 5..250 so that each fits into a single unsigned byte.
                if (Integer.parseInt(mFHR1DurationValue.getText().toString()) > 250) {
                    mFHR1DurationValue.setText("250");
                }
                if (Integer.parseInt(mFHR1DurationValue.getText().toString()) < 5) {
                    mFHR1DurationValue.setText("5");
                }
            } catch (NumberFormatException e) {
                mFHR1DurationValue.setText(String.valueOf(FHR1_DEFAULT_DURATION_VALUE));
            }

            bytevalue = 30;
            try {
                bytevalue = Integer.parseInt(mFHR1DurationValue.getText().toString());
            } catch (NumberFormatException e) {
            }
            // 250 is stored as 0xFA, which Java shows as -6 in a signed byte but a receiver
            // reading it unsigned gets back as 250.
            thePacket[11] = (byte) (bytevalue & 0xff);

            //FHRV START VALUE
            //Format FHRV start value into bytes for transmission
            try {
                // The variability values are clamped to 0..50, the slider range, which keeps the
                // shifted value within bits 1-6.
                if (Integer.parseInt(mStartFHR1VARValue.getText().toString()) > 50) {
                    mStartFHR1VARValue.setText("50");
                }
                if (Integer.parseInt(mStartFHR1VARValue.getText().toString()) < 1) {
                    mStartFHR1VARValue.setText("0");
                }
            } catch (NumberFormatException e) {
                mStartFHR1VARValue.setText(String.valueOf(FHR1VAR_DEFAULT_VALUE));
            }

            bytevalue = 0;
            try {bytevalue = Integer.parseInt(mStartFHR1VARValue.getText().toString());} catch (NumberFormatException e) {}
            // Shifted left one bit into bits 1-6 of byte 7; adding acts as OR because those bits
            // are still zero. E.g. a start of 140 (byte 7 = 0x00) with variability 15 gives byte 7
            // = 30 (0x1E).
            thePacket[7] += (byte) ( (bytevalue << 1) & 0xff);

            //FHRV END VALUE
            //Format FHRV end value into bytes for transmission
            try {
                if (Integer.parseInt(mEndFHR1VARValue.getText().toString()) > 50) {
                    mEndFHR1VARValue.setText("50");
                }
                if (Integer.parseInt(mEndFHR1VARValue.getText().toString()) < 1) {
                    mEndFHR1VARValue.setText("0");
                }
            } catch (NumberFormatException e) {
                mEndFHR1VARValue.setText(String.valueOf(FHR1VAR_DEFAULT_VALUE));
            }

            bytevalue = 50;
            try {bytevalue = Integer.parseInt(mEndFHR1VARValue.getText().toString());} catch (NumberFormatException e) {}
            // Same layout in byte 9: an end of 300 leaves bit 0 set, and variability 50 adds 100,
            // giving 101 (0x65).
            thePacket[9] += (byte) ( (bytevalue << 1) & 0xff);

            //FHRV duration
            //Format duration value into bytes for transmission
            try {
                if (Integer.parseInt(mFHR1VARDurationValue.getText().toString()) > 250) {
                    mFHR1VARDurationValue.setText("250");
                }
                if (Integer.parseInt(mFHR1VARDurationValue.getText().toString()) < 5) {
                    mFHR1VARDurationValue.setText("5");
                }
            } catch (NumberFormatException e) {
                mFHR1VARDurationValue.setText(String.valueOf(FHR1VAR_DEFAULT_DURATION_VALUE));
            }

            bytevalue = 30;
            try {
                bytevalue = Integer.parseInt(mFHR1VARDurationValue.getText().toString());
            } catch (NumberFormatException e) {
            }
            // The variability duration goes alone into byte 12, with the same 5..250 limits as the
            // FHR1 duration in byte 11.
            thePacket[12] = (byte) (bytevalue & 0xff);

            //Fetal FHR 1 existing start
            bytevalue = 1;
            // Bit 7 of byte 7 is set only when the spinner shows the localized Yes; any other
            // entry clears it.
            if (!mExistingFHR1Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
                bytevalue = 0;
            }
            // Adding 128 to a byte whose bit 7 is still clear sets exactly that bit, even though
            // the cast makes it -128 in Java.
            thePacket[7] += (byte) ((bytevalue << 7) & 0xff);

            //Fetal FHRV 1 existing start
            bytevalue = 1;
            if (!mExistingFHR1VARStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
                bytevalue = 0;
            }
            // The variability existing-start flag goes into bit 7 of byte 9 the same way, above
            // the end value and its variability.
            thePacket[9] += (byte) ((bytevalue << 7) & 0xff);

            //Fetal FHR 1 Condition Decelerations Magnitude
            bytevalue = 3;
            // Each literal sets the code value/5, e.g. "35" gives 7; the preset 3 applies only
            // when the selected text matches none of the eleven literals.
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("0")) {bytevalue = 0;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("5")) {bytevalue = 1;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("10")) {bytevalue = 2;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("15")) {bytevalue = 3;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("20")) {bytevalue = 4;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("25")) {bytevalue = 5;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("30")) {bytevalue = 6;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("35")) {bytevalue = 7;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("40")) {bytevalue = 8;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("45")) {bytevalue = 9;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("50")) {bytevalue = 10;}
            // The condition-deceleration magnitude code, 0..10, fits the low nibble of byte 13.
            thePacket[13] =  (byte) ((bytevalue) & 0xff);

            //Fetal FHR 1 Condition Decelerations RShift
            bytevalue = 0;
            // The right-shift code 0..4 goes into bits 4-6 of byte 13; e.g. magnitude 15 (code 3)
            // with the FHRDecelRightArray_25 entry (code 1) gives 0x13.
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_None))) {bytevalue = 0;}
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_25))) {bytevalue = 1;}
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_50))) {bytevalue = 2;}
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_75))) {bytevalue = 3;}
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_100))) {bytevalue = 4;}
            thePacket[13] += (byte) ((bytevalue << 4) & 0xff);

            //Fetal FHR 1 Acceleration Type
            bytevalue = 0;
            // The acceleration type code 0..2 takes bits 0-1 of byte 14.
            if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_None))) {bytevalue = 0;}
            if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) {bytevalue = 1;}
            if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) {bytevalue = 2;}
            thePacket[14] = (byte) ((bytevalue) & 0xff);

            //Fetal FHR 1 Acceleration Width
            bytevalue = 0;
            // The width code 0..7 is shifted into bits 2-4 of byte 14, above the type code.
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_15))) {bytevalue = 0;}
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) {bytevalue = 1;}
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) {bytevalue = 2;}
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) {bytevalue = 3;}
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) {bytevalue = 4;}
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) {bytevalue = 5;}
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) {bytevalue = 6;}
            if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) {bytevalue = 7;}
            thePacket[14] += (byte) ((bytevalue << 2) & 0xff);

            //Fetal FHR 1 Condition Deceleration Prolonged Value
            bytevalue = 0;
            // The prolonged code 0..5 is shifted into bits 5-7 of byte 14; 5 << 5 = 160, and even
            // with type 2 and width 7 (28) the byte tops out at 190 without carrying.
            if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_None))) {bytevalue = 0;}
            if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_25))) {bytevalue = 1;}
            if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_50))) {bytevalue = 2;}
            if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_75))) {bytevalue = 3;}
            if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_100))) {bytevalue = 4;}
            if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_125))) {bytevalue = 5;}
            thePacket[14] += (byte) ((bytevalue << 5) & 0xff);

            //Fetal FHR 1 Acceleration Frequency
            bytevalue = 0;
            // The acceleration frequency code 0..5 takes the low nibble of byte 15.
            if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_None))) {bytevalue = 0;}
            if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) {bytevalue = 1;}
            if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) {bytevalue = 2;}
            if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) {bytevalue = 3;}
            if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) {bytevalue = 4;}
            if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) {bytevalue = 5;}
            thePacket[15] = (byte) ((bytevalue) & 0xff);

            //Fetal FHR 1 Acceleration Magnitude
            bytevalue = 4;
            // Same value/5 mapping as the condition magnitude, but this preset is 4 rather than 3;
            // it matters only when no literal matches. The code lands in the high nibble of byte
            // 15.
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("0")) {bytevalue = 0;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("5")) {bytevalue = 1;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("10")) {bytevalue = 2;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("15")) {bytevalue = 3;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("20")) {bytevalue = 4;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("25")) {bytevalue = 5;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("30")) {bytevalue = 6;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("35")) {bytevalue = 7;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("40")) {bytevalue = 8;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("45")) {bytevalue = 9;}
            if (mACCELMAGSpinner.getSelectedItem().toString().equals("50")) {bytevalue = 10;}
            thePacket[15] += (byte) ((bytevalue << 4) & 0xff);

            //Fetal FHR 1 VAR Deceleration Type
            bytevalue = 0;
            // Byte 16 repeats byte 14's layout for variable decelerations: type in bits 0-1 and
            // width in bits 2-4, with bit 5 taken by the sinusoidal flag below.
            if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_None))) {bytevalue = 0;}
            if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) {bytevalue = 1;}
            if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) {bytevalue = 2;}
            thePacket[16] = (byte) ((bytevalue) & 0xff);

            //Fetal FHR 1 VAR Deceleration Width
            bytevalue = 0;
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_15))) {bytevalue = 0;}
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) {bytevalue = 1;}
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) {bytevalue = 2;}
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) {bytevalue = 3;}
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) {bytevalue = 4;}
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) {bytevalue = 5;}
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) {bytevalue = 6;}
            if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) {bytevalue = 7;}
            thePacket[16] += (byte) ((bytevalue << 2) & 0xff);

            //Fetal FHR 1 Sinusoidal FHR is yes
            bytevalue = 0;
            // The sinusoidal bit is set for any selection other than the localized No, the
            // opposite test from the existing-start flags, which look for Yes.
            if (!mSINUSOIDALSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {bytevalue = 1;}
            thePacket[16] += (byte) ((bytevalue << 5) & 0xff);

            //Fetal FHR 1 VAR Deceleration Frequency
            bytevalue = 0;
            // Byte 17 repeats byte 15's layout: the variable deceleration frequency code in the
            // low nibble and its magnitude code in the high nibble.
            if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_None))) {bytevalue = 0;}
            if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) {bytevalue = 1;}
            if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) {bytevalue = 2;}
            if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) {bytevalue = 3;}
            if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) {bytevalue = 4;}
            if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) {bytevalue = 5;}
            thePacket[17] = (byte) ((bytevalue) & 0xff);

            //Fetal FHR 1 VAR Deceleration Magnitude
            bytevalue = 4;
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("0")) {bytevalue = 0;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("5")) {bytevalue = 1;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("10")) {bytevalue = 2;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("15")) {bytevalue = 3;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("20")) {bytevalue = 4;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("25")) {bytevalue = 5;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("30")) {bytevalue = 6;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("35")) {bytevalue = 7;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("40")) {bytevalue = 8;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("45")) {bytevalue = 9;}
            if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("50")) {bytevalue = 10;}
            thePacket[17] += (byte) ((bytevalue << 4) & 0xff);

            //Update sliders
            mStartFHR1Slider.setProgress( Integer.parseInt(mStartFHR1Value.getText().toString()));
            // The sliders are set after all clamping, so they move to the values actually sent;
            // each call that changes a slider comes back through onProgressChanged, which writes
            // the same number into the text again.
            mEndFHR1Slider.setProgress( Integer.parseInt(mEndFHR1Value.getText().toString()));
            mStartFHR1VARSlider.setProgress( Integer.parseInt(mStartFHR1VARValue.getText().toString()));
            mEndFHR1VARSlider.setProgress( Integer.parseInt(mEndFHR1VARValue.getText().toString()));

            //Bytes 18-20 are sent as zero; byte 21 is random.
            thePacket[18] = 0;
            thePacket[19] = 0;
            thePacket[20] = 0;
            // nextInt(255) yields 0..254, so 0xFF never appears in this byte; it still makes two
            // packets with identical settings differ.
            thePacket[21] = (byte) (new Random().nextInt(255) & 0xFF);

        }

        //Sum of the first 22 bytes.
        for (int i = 0; i < 22; i++)  {
            // Masking with 0xFF turns the signed Java byte into 0..255 before it is added, so e.g.
            // byte -128 counts as 128.
            bytevalue = thePacket[i] & 0xFF;
            checksum += bytevalue;
        }

        //Send checksum
        thePacket[22] = (byte ) (255 - ( checksum & 0xFF) );

        // Byte 22 is 255 minus the low byte of the sum, so all 23 bytes add up to 255 modulo 256;
        // e.g. a sum of 0x1234 gives byte 22 = 0xFF - 0x34 = 0xCB.
        return thePacket;
    }

    /**
     * Serializes the controls into <tag>value</tag> pairs in a fixed order and writes them by
     * saveType: "Update" rewrites the live row's Tags, "Delete" flags matching rows 'D', and any
     * other value inserts a new row. The numeric fields are clamped as in buildPacket, but the
     * sliders are not touched here.
     */
    public void savetrend(String scenarioName,String trendName,String saveType) {
        String tofileExistingFHR1Start;
        String tofileExistingFHR1VarStart;
        String tofileAccelFreq;
        String tofileAccelWidth;
        String tofileAccelType;
        String tofileDecelRShift;
        String tofileDecelProlong;
        String tofileVarDecelFreq;
        String tofileVarDecelWidth;
        String tofileVarDecelType;
        String tofileFHR1Sinusoidal;
        // Built by string concatenation in a fixed tag order; loadtrend looks each tag up by name,
        // so the order only matters for readability.
        String tofile = "";

        // Same clamp and fallback as in buildPacket; the text is rewritten first, so the stored
        // number is the clamped one.
        try {if (Integer.parseInt(mStartFHR1Value.getText().toString()) > 300){mStartFHR1Value.setText("300");} if (Integer.parseInt(mStartFHR1Value.getText().toString()) < 1){mStartFHR1Value.setText("0");}} catch (NumberFormatException e){mStartFHR1Value.setText(String.valueOf(FHR1_DEFAULT_VALUE));}
        try {tofile += "<startfhr1>"+ mStartFHR1Value.getText().toString()+"</startfhr1>";} catch (NumberFormatException e){tofile += "<startfhr1>"+ "0" +"</startfhr1>";}

        // The end value gets the same treatment, stored under endfhr1.
        try {if (Integer.parseInt(mEndFHR1Value.getText().toString()) > 300){mEndFHR1Value.setText("300");} if (Integer.parseInt(mEndFHR1Value.getText().toString()) < 1){mEndFHR1Value.setText("0");}} catch (NumberFormatException e){mEndFHR1Value.setText(String.valueOf(FHR1_DEFAULT_VALUE));}
        try {tofile += "<endfhr1>"+ mEndFHR1Value.getText().toString() +"</endfhr1>";} catch (NumberFormatException e){tofile += "<endfhr1>"+ "300" +"</endfhr1>";}

        // Durations are clamped to 5..250 here too, so a saved trend always holds values that
        // buildPacket would also accept unchanged.
        try {if (Integer.parseInt(mFHR1DurationValue.getText().toString()) > 250){mFHR1DurationValue.setText("250");} if (Integer.parseInt(mFHR1DurationValue.getText().toString()) < 5){mFHR1DurationValue.setText("5");}} catch (NumberFormatException e){mFHR1DurationValue.setText(String.valueOf(FHR1_DEFAULT_DURATION_VALUE));}
        try {tofile += "<fhr1duration>"+ mFHR1DurationValue.getText().toString() +"</fhr1duration>";} catch (NumberFormatException e){tofile += "<fhr1duration>"+ "30" +"</fhr1duration>";}

        // The variability start and end are clamped to 0..50, matching their slider range.
        try {if (Integer.parseInt(mStartFHR1VARValue.getText().toString()) > 50){mStartFHR1VARValue.setText("50");} if (Integer.parseInt(mStartFHR1VARValue.getText().toString()) < 1){mStartFHR1VARValue.setText("0");}} catch (NumberFormatException e){mStartFHR1VARValue.setText(String.valueOf(FHR1VAR_DEFAULT_VALUE));}
        try {tofile += "<startfhr1var>"+ mStartFHR1VARValue.getText().toString()+"</startfhr1var>";} catch (NumberFormatException e){tofile += "<startfhr1var>"+ "0" +"</startfhr1var>";}

        try {if (Integer.parseInt(mEndFHR1VARValue.getText().toString()) > 50){mEndFHR1VARValue.setText("50");} if (Integer.parseInt(mEndFHR1VARValue.getText().toString()) < 1){mEndFHR1VARValue.setText("0");}} catch (NumberFormatException e){mEndFHR1VARValue.setText(String.valueOf(FHR1VAR_DEFAULT_VALUE));}
        try {tofile += "<endfhr1var>"+ mEndFHR1VARValue.getText().toString() +"</endfhr1var>";} catch (NumberFormatException e){tofile += "<endfhr1var>"+ "50" +"</endfhr1var>";}

        try {if (Integer.parseInt(mFHR1VARDurationValue.getText().toString()) > 250){mFHR1VARDurationValue.setText("250");} if (Integer.parseInt(mFHR1VARDurationValue.getText().toString()) < 5){mFHR1VARDurationValue.setText("5");}} catch (NumberFormatException e){mFHR1VARDurationValue.setText(String.valueOf(FHR1VAR_DEFAULT_DURATION_VALUE));}
        try {tofile += "<fhr1varduration>"+ mFHR1VARDurationValue.getText().toString() +"</fhr1varduration>";} catch (NumberFormatException e){tofile += "<fhr1varduration>"+ "30" +"</fhr1varduration>";}

        //We do English language in the data file no matter what the app language is set to
        tofileExistingFHR1Start = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingFHR1Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingFHR1Start = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile += "<existingfhr1start>"+tofileExistingFHR1Start+"</existingfhr1start>";

        tofileExistingFHR1VarStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingFHR1VARStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingFHR1VarStart = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile += "<existingfhr1varstart>"+tofileExistingFHR1VarStart+"</existingfhr1varstart>";

        // Magnitudes are stored as their displayed digits without translation, matching the
        // literal checks in loadtrend.
        tofile += "<fhr1condecelmag>"+ mCONDECELMAGSpinner.getSelectedItem().toString()+"</fhr1condecelmag>";

        // Each localized selection is translated to its English counterpart; text that matches
        // nothing keeps the English None default.
        tofileDecelRShift = getResources().getString(R.string.English_FHRDecelRightArray_None);
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_25))) { tofileDecelRShift=getResources().getString(R.string.English_FHRDecelRightArray_25);}
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_50))) { tofileDecelRShift=getResources().getString(R.string.English_FHRDecelRightArray_50);}
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_75))) { tofileDecelRShift=getResources().getString(R.string.English_FHRDecelRightArray_75);}
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_100))) { tofileDecelRShift=getResources().getString(R.string.English_FHRDecelRightArray_100);}
        tofile += "<fhr1condecelrshift>"+ tofileDecelRShift+"</fhr1condecelrshift>";

        tofileDecelProlong = getResources().getString(R.string.English_FHRDecelProlongedArray_None);
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_25))) { tofileDecelProlong=getResources().getString(R.string.English_FHRDecelProlongedArray_25);}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_50))) { tofileDecelProlong=getResources().getString(R.string.English_FHRDecelProlongedArray_50);}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_75))) { tofileDecelProlong=getResources().getString(R.string.English_FHRDecelProlongedArray_75);}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_100))) { tofileDecelProlong=getResources().getString(R.string.English_FHRDecelProlongedArray_100);}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_125))) { tofileDecelProlong=getResources().getString(R.string.English_FHRDecelProlongedArray_125);}
        tofile += "<fhr1condecelprolong>"+ tofileDecelProlong+"</fhr1condecelprolong>";

        tofileAccelType = getResources().getString(R.string.English_FHRADTypeArray_None);
        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) { tofileAccelType=getResources().getString(R.string.English_FHRADTypeArray_Periodic);}
        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) { tofileAccelType=getResources().getString(R.string.English_FHRADTypeArray_Episodic);}
        tofile += "<fhr1acceltype>"+ tofileAccelType+"</fhr1acceltype>";

        // Width defaults to the English 15 entry, the first item of the width list.
        tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_15);
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) { tofileAccelWidth=getResources().getString(R.string.English_FHRADWidthArray_20);}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) { tofileAccelWidth=getResources().getString(R.string.English_FHRADWidthArray_25);}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) { tofileAccelWidth=getResources().getString(R.string.English_FHRADWidthArray_30);}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) { tofileAccelWidth=getResources().getString(R.string.English_FHRADWidthArray_35);}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) { tofileAccelWidth=getResources().getString(R.string.English_FHRADWidthArray_40);}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) { tofileAccelWidth=getResources().getString(R.string.English_FHRADWidthArray_45);}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) { tofileAccelWidth=getResources().getString(R.string.English_FHRADWidthArray_50);}
        tofile += "<fhr1accelwidth>"+ tofileAccelWidth+"</fhr1accelwidth>";

        // Frequency starts from English None and is translated the same way, in the resource order
        // used by buildPacket.
        tofileAccelFreq = getResources().getString(R.string.English_FHRADFreqArray_None);
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) { tofileAccelFreq=getResources().getString(R.string.English_FHRADFreqArray_100);}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) { tofileAccelFreq=getResources().getString(R.string.English_FHRADFreqArray_35);}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) { tofileAccelFreq=getResources().getString(R.string.English_FHRADFreqArray_20);}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) { tofileAccelFreq=getResources().getString(R.string.English_FHRADFreqArray_15);}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) { tofileAccelFreq=getResources().getString(R.string.English_FHRADFreqArray_10);}
        tofile += "<fhr1accelfreq>"+ tofileAccelFreq+"</fhr1accelfreq>";

        tofile += "<fhr1accelmag>"+ mACCELMAGSpinner.getSelectedItem().toString()+"</fhr1accelmag>";

        // The variable deceleration fields reuse the type, width and frequency resources of the
        // acceleration fields.
        tofileVarDecelType = getResources().getString(R.string.English_FHRADTypeArray_None);
        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) { tofileVarDecelType=getResources().getString(R.string.English_FHRADTypeArray_Periodic);}
        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) { tofileVarDecelType=getResources().getString(R.string.English_FHRADTypeArray_Episodic);}
        tofile += "<fhr1vardeceltype>"+ tofileVarDecelType+"</fhr1vardeceltype>";

        tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_15);
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) { tofileVarDecelWidth=getResources().getString(R.string.English_FHRADWidthArray_20);}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) { tofileVarDecelWidth=getResources().getString(R.string.English_FHRADWidthArray_25);}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) { tofileVarDecelWidth=getResources().getString(R.string.English_FHRADWidthArray_30);}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) { tofileVarDecelWidth=getResources().getString(R.string.English_FHRADWidthArray_35);}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) { tofileVarDecelWidth=getResources().getString(R.string.English_FHRADWidthArray_40);}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) { tofileVarDecelWidth=getResources().getString(R.string.English_FHRADWidthArray_45);}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) { tofileVarDecelWidth=getResources().getString(R.string.English_FHRADWidthArray_50);}
        tofile += "<fhr1vardecelwidth>"+ tofileVarDecelWidth+"</fhr1vardecelwidth>";

        tofileVarDecelFreq = getResources().getString(R.string.English_FHRADFreqArray_None);
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) { tofileVarDecelFreq=getResources().getString(R.string.English_FHRADFreqArray_100);}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) { tofileVarDecelFreq=getResources().getString(R.string.English_FHRADFreqArray_35);}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) { tofileVarDecelFreq=getResources().getString(R.string.English_FHRADFreqArray_20);}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) { tofileVarDecelFreq=getResources().getString(R.string.English_FHRADFreqArray_15);}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) { tofileVarDecelFreq=getResources().getString(R.string.English_FHRADFreqArray_10);}
        tofile += "<fhr1vardecelfreq>"+ tofileVarDecelFreq+"</fhr1vardecelfreq>";

        tofile += "<fhr1vardecelmag>"+ mVARDECELMAGSpinner.getSelectedItem().toString()+"</fhr1vardecelmag>";

        // Sinusoidal follows the same Yes-unless-No rule as the existing-start flags.
        tofileFHR1Sinusoidal = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mSINUSOIDALSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileFHR1Sinusoidal = getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile += "<fhr1sinusoidal>"+ tofileFHR1Sinusoidal+"</fhr1sinusoidal>";

        // Maps the localized general label to the stored name; other scenario names are stored as
        // typed.
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName="-- General --";
        }
        // Update matches only live rows, while Delete matches any row with the name, so earlier
        // flagged copies are simply flagged again.
        if (saveType.equals("Update")) {
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y'" +
                    " WHERE Changed <> 'D' AND Type='FHR1' AND Scenario=? AND Name=?";
                    db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
                    Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        }
        else if (saveType.equals("Delete")) {
            dbQuery = "UPDATE Trends SET Changed='D'" +
                    " WHERE Type='FHR1' AND Scenario=? AND Name=?";
                    db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
                    Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        }
        else {//Insert
            // Insert checks nothing itself; the create dialogs run the blank and duplicate checks
            // before they call savetrend.
            dbQuery = "INSERT INTO Trends VALUES('FHR1',?,?,?,'Y');";
                    db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
                    Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the live Tags text of one FHR1 trend and pushes each tag back into the controls, then
     * syncs the sliders to the loaded text. A missing tag falls back to a fixed default, and a
     * stored value that matches no spinner entry leaves that spinner as it was.
     */
    public void loadtrend(String scenarioName,String trendName) {
        String tagdatafound;
        String trenddata = null;

        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName="-- General --";
        }
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='FHR1' AND "+
                "Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbScenarioName, trendName});
        // Takes the first matching live row if more than one exists.
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        // A missing row or NULL Tags ends in the not-loaded toast without touching any control.
        if (trenddata != null) {
            tagdatafound = getXMLTagContents(trenddata,"<startfhr1>","</startfhr1>");
            if (tagdatafound == null) {tagdatafound="0";}
            // Numeric tags are written into the text views as stored; the parseInt calls at the
            // end need them to be integers, or they throw.
            mStartFHR1Value.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<endfhr1>","</endfhr1>");
            if (tagdatafound == null) {tagdatafound="300";}
            mEndFHR1Value.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<fhr1duration>","</fhr1duration>");
            if (tagdatafound == null) {tagdatafound="30";}
            mFHR1DurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<existingfhr1start>","</existingfhr1start>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_YesNoArray_Yes);}
            // Index 0 is treated as Yes; any other stored text selects index 1.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingFHR1Start.setSelection(0);}
            else { mExistingFHR1Start.setSelection(1);};

            tagdatafound = getXMLTagContents(trenddata,"<startfhr1var>","</startfhr1var>");
            if (tagdatafound == null) {tagdatafound="0";}
            mStartFHR1VARValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<endfhr1var>","</endfhr1var>");
            if (tagdatafound == null) {tagdatafound="100";}
            mEndFHR1VARValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<fhr1varduration>","</fhr1varduration>");
            if (tagdatafound == null) {tagdatafound="30";}
            mFHR1VARDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<existingfhr1varstart>","</existingfhr1varstart>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_YesNoArray_Yes);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingFHR1VARStart.setSelection(0);}
            else { mExistingFHR1VARStart.setSelection(1);};

            tagdatafound = getXMLTagContents(trenddata,"<fhr1condecelmag>","</fhr1condecelmag>");
            // A missing magnitude tag defaults to "15", which selects index 3.
            if (tagdatafound == null) {tagdatafound="15";}
            if (tagdatafound.equals("0")) { mCONDECELMAGSpinner.setSelection(0);}
            if (tagdatafound.equals("5")) { mCONDECELMAGSpinner.setSelection(1);}
            if (tagdatafound.equals("10")) { mCONDECELMAGSpinner.setSelection(2);}
            if (tagdatafound.equals("15")) { mCONDECELMAGSpinner.setSelection(3);}
            if (tagdatafound.equals("20")) { mCONDECELMAGSpinner.setSelection(4);}
            if (tagdatafound.equals("25")) { mCONDECELMAGSpinner.setSelection(5);}
            if (tagdatafound.equals("30")) { mCONDECELMAGSpinner.setSelection(6);}
            if (tagdatafound.equals("35")) { mCONDECELMAGSpinner.setSelection(7);}
            if (tagdatafound.equals("40")) { mCONDECELMAGSpinner.setSelection(8);}
            if (tagdatafound.equals("45")) { mCONDECELMAGSpinner.setSelection(9);}
            if (tagdatafound.equals("50")) { mCONDECELMAGSpinner.setSelection(10);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1condecelrshift>","</fhr1condecelrshift>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRDecelRightArray_None);}
            // Matches against the English resource strings because savetrend always stores
            // English, whatever the current app language.
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_None))) { mCONDECELRSHIFTSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_25))) { mCONDECELRSHIFTSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_50))) { mCONDECELRSHIFTSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_75))) { mCONDECELRSHIFTSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_100))) { mCONDECELRSHIFTSpinner.setSelection(4);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1condecelprolong>","</fhr1condecelprolong>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRDecelProlongedArray_None);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_None))) { mCONDECELPROLONGSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_25))) { mCONDECELPROLONGSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_50))) { mCONDECELPROLONGSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_75))) { mCONDECELPROLONGSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_100))) { mCONDECELPROLONGSpinner.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_125))) { mCONDECELPROLONGSpinner.setSelection(5);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1acceltype>","</fhr1acceltype>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRADTypeArray_None);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_None))) { mACCELTYPESpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Periodic))) { mACCELTYPESpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Episodic))) { mACCELTYPESpinner.setSelection(2);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1accelwidth>","</fhr1accelwidth>");
            // A missing width tag defaults to the English 15 entry at index 0.
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRADWidthArray_15);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_15))) { mACCELWIDTHSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_20))) { mACCELWIDTHSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_25))) { mACCELWIDTHSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_30))) { mACCELWIDTHSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_35))) { mACCELWIDTHSpinner.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_40))) { mACCELWIDTHSpinner.setSelection(5);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_45))) { mACCELWIDTHSpinner.setSelection(6);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_50))) { mACCELWIDTHSpinner.setSelection(7);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1accelfreq>","</fhr1accelfreq>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRADFreqArray_None);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_None))) { mACCELFREQSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_100))) { mACCELFREQSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_35))) { mACCELFREQSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_20))) { mACCELFREQSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_15))) { mACCELFREQSpinner.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_10))) { mACCELFREQSpinner.setSelection(5);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1accelmag>","</fhr1accelmag>");
            // Acceleration magnitude uses the same value/5 index mapping as the condition
            // magnitude.
            if (tagdatafound == null) {tagdatafound="15";}
            if (tagdatafound.equals("0")) { mACCELMAGSpinner.setSelection(0);}
            if (tagdatafound.equals("5")) { mACCELMAGSpinner.setSelection(1);}
            if (tagdatafound.equals("10")) { mACCELMAGSpinner.setSelection(2);}
            if (tagdatafound.equals("15")) { mACCELMAGSpinner.setSelection(3);}
            if (tagdatafound.equals("20")) { mACCELMAGSpinner.setSelection(4);}
            if (tagdatafound.equals("25")) { mACCELMAGSpinner.setSelection(5);}
            if (tagdatafound.equals("30")) { mACCELMAGSpinner.setSelection(6);}
            if (tagdatafound.equals("35")) { mACCELMAGSpinner.setSelection(7);}
            if (tagdatafound.equals("40")) { mACCELMAGSpinner.setSelection(8);}
            if (tagdatafound.equals("45")) { mACCELMAGSpinner.setSelection(9);}
            if (tagdatafound.equals("50")) { mACCELMAGSpinner.setSelection(10);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1vardeceltype>","</fhr1vardeceltype>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRADTypeArray_None);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_None))) { mVARDECELTYPESpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Periodic))) { mVARDECELTYPESpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Episodic))) { mVARDECELTYPESpinner.setSelection(2);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1vardecelwidth>","</fhr1vardecelwidth>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRADWidthArray_15);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_15))) { mVARDECELWIDTHSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_20))) { mVARDECELWIDTHSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_25))) { mVARDECELWIDTHSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_30))) { mVARDECELWIDTHSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_35))) { mVARDECELWIDTHSpinner.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_40))) { mVARDECELWIDTHSpinner.setSelection(5);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_45))) { mVARDECELWIDTHSpinner.setSelection(6);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_50))) { mVARDECELWIDTHSpinner.setSelection(7);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1vardecelfreq>","</fhr1vardecelfreq>");
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_FHRADFreqArray_None);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_None))) { mVARDECELFREQSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_100))) { mVARDECELFREQSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_35))) { mVARDECELFREQSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_20))) { mVARDECELFREQSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_15))) { mVARDECELFREQSpinner.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_10))) { mVARDECELFREQSpinner.setSelection(5);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1vardecelmag>","</fhr1vardecelmag>");
            // Variable deceleration magnitude also defaults to "15", index 3.
            if (tagdatafound == null) {tagdatafound="15";}
            if (tagdatafound.equals("0")) { mVARDECELMAGSpinner.setSelection(0);}
            if (tagdatafound.equals("5")) { mVARDECELMAGSpinner.setSelection(1);}
            if (tagdatafound.equals("10")) { mVARDECELMAGSpinner.setSelection(2);}
            if (tagdatafound.equals("15")) { mVARDECELMAGSpinner.setSelection(3);}
            if (tagdatafound.equals("20")) { mVARDECELMAGSpinner.setSelection(4);}
            if (tagdatafound.equals("25")) { mVARDECELMAGSpinner.setSelection(5);}
            if (tagdatafound.equals("30")) { mVARDECELMAGSpinner.setSelection(6);}
            if (tagdatafound.equals("35")) { mVARDECELMAGSpinner.setSelection(7);}
            if (tagdatafound.equals("40")) { mVARDECELMAGSpinner.setSelection(8);}
            if (tagdatafound.equals("45")) { mVARDECELMAGSpinner.setSelection(9);}
            if (tagdatafound.equals("50")) { mVARDECELMAGSpinner.setSelection(10);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr1sinusoidal>","</fhr1sinusoidal>");
            // A missing sinusoidal tag defaults to No, while the existing-start flags default to
            // Yes.
            if (tagdatafound == null) {tagdatafound=getResources().getString(R.string.English_YesNoArray_No);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mSINUSOIDALSpinner.setSelection(0);}
            else { mSINUSOIDALSpinner.setSelection(1);};

            //Update sliders
            mStartFHR1Slider.setProgress( Integer.parseInt(mStartFHR1Value.getText().toString()));
            // The sliders move to the loaded numbers and onProgressChanged recolours them; a
            // number above a slider's maximum leaves that slider pinned at the maximum.
            mEndFHR1Slider.setProgress( Integer.parseInt(mEndFHR1Value.getText().toString()));
            mStartFHR1VARSlider.setProgress( Integer.parseInt(mStartFHR1VARValue.getText().toString()));
            mEndFHR1VARSlider.setProgress( Integer.parseInt(mEndFHR1VARValue.getText().toString()));

            // The toast confirms the load only; nothing is transmitted until the user clicks
            // transmit.
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the text between the first startTag and the first endTag, or null when either is
     * absent; there is no nesting or escaping. E.g. "<a>12</a>" with "<a>" and "</a>" gives "12".
     * Tags match as whole strings including the angle brackets, so <startfhr1> is not found inside
     * <startfhr1var>. An end tag found before the start tag's end makes substring throw.
     */
    public String getXMLTagContents(String data,String startTag,String endTag) {
        int taStart;
        int taEnd;
        String tagContents = null;

        taStart = data.indexOf(startTag);
        taEnd = data.indexOf(endTag);
        if ((taStart>=0) && (taEnd>=0)) {
            tagContents = data.substring(taStart+startTag.length(),taEnd);
        }
        return tagContents;
    }

}
