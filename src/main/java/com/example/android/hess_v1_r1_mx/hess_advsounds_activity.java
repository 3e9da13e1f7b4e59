/*
 * Sets up three timed sound segments on one screen and broadcasts them over Bluetooth LE
 * advertising. Each segment has a start rate, an end rate, a duration, a sound type and an
 * existing-start flag. A press of the send button re-reads the unit address from the settings
 * file, builds a 23-byte checksummed packet from the widget texts, and advertises it as
 * manufacturer data until a delayed task stops it. The same widget values can be saved to, loaded
 * from and renamed in a local SQLite table of trends grouped by scenario. The values are stored as
 * tag-delimited text with English labels.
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
 * One listener instance serves all six rate sliders, and onProgressChanged tells them apart by
 * comparing the SeekBar it receives. Several kinds of state live in fields: the widget references,
 * the advertising start time, the click throttle, the packet header bytes and the open database.
 * They are read and written by UI callbacks and by Handler tasks created on the UI thread.
 */
public class hess_advsounds_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    //***************************************************************************************************************************************
    //****************************************************** Global Constants ***************************************************************
    //***************************************************************************************************************************************

    private static final String TAG = "hess_advsounds_act";
    /**
     * Put in the service UUID list of each advertisement that startAdvertising builds, next to the
     * manufacturer-specific payload. It uses the standard Bluetooth base-UUID form, in which short
     * UUIDs differ only in the leading part.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * Name of the app-private SQLite database. onCreate opens it and onDestroy closes it, and it
     * holds the Trends table that the save, load and rename paths share.
     */
    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * Milliseconds an advertisement is meant to run. startAdvertising posts its stop task with
     * this delay. That task and the five-second backstop in onSOUNDSClick both compare the current
     * time with advertiseStarted plus this value, so both checks follow any change to it.
     */
    private static final int advertiseTimeout = 1500;

    /**
     * Initial slider progress. Labels show progress plus one, so every rate field starts at 60.
     * That is also the text buildPacket and savetrend write into a rate field that holds
     * non-numeric text.
     */
    private static final int SOUNDSRATE_DEFAULT_VALUE = 59;
    /**
     * Lowest displayed rate, which is progress 0 plus one. It is also the fallback start rate when
     * a saved trend has no start tag.
     */
    private static final int MIN_SOUNDSRATE_SLIDER_VALUE = 1;
    /**
     * Written into each duration field at start-up. It is also the reset value when a duration's
     * text cannot be parsed; otherwise durations are held to 5..250 before being sent or saved.
     */
    private static final int SOUNDSRATE_DEFAULT_DURATION_VALUE = 30;
    /**
     * The packet code a segment's type byte keeps when the spinner text matches none of the labels
     * checked in buildPacket.
     */
    private static final int SOUNDSTYPE_DEFAULT_VALUE = 0;  //0 = No Sounds

    /**
     * Time of the most recent startAdvertising call. Every pending stop task compares against the
     * latest value, so a newer start pushes back the moment at which any earlier stop task may end
     * advertising.
     */
    private long advertiseStarted = System.currentTimeMillis();

    //***************************************************************************************************************************************
    //****************************************************** Global Variables ***************************************************************
    //***************************************************************************************************************************************

    boolean transmitClickable = true;
    /**
     * Minimum gap in milliseconds between accepted presses of the send button. onSOUNDSClick
     * builds and advertises a packet only when more than this has passed since clickWait.
     */
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted send press. It starts at object construction, so a press within
     * the first second after the activity object is created does not pass the throttle.
     */
    long clickWait = System.currentTimeMillis();
    /**
     * Header byte written to packet index 3. It is set in onCreate and set again on every accepted
     * press.
     */
    char deviceType = 0;
    /**
     * Header byte written to packet index 6, set together with deviceType.
     */
    char transactionType = 0;
    /**
     * High byte of the unit address, parsed from the first two hex digits of the soundsaddr
     * setting. It goes to packet index 4.
     */
    char deviceAddressMSB = 0;
    /**
     * Low byte of the unit address, from the third and fourth hex digits. It goes to packet index
     * 5.
     */
    char deviceAddressLSB = 0;

    /**
     * Null on a device without Bluetooth. In that case onResume finishes the activity and the
     * advertiser below stays null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null when the adapter is missing or supplies no LE advertiser. startAdvertising and
     * stopAdvertising check for this and then do nothing.
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * Segment 1 widgets. The start and end TextViews hold the displayed rate, which is the slider
     * progress plus one. buildPacket and savetrend read these texts rather than the sliders, so
     * the text is the value of record and the sliders are moved afterwards to match it.
     */
    private TextView mStartSOUNDSRate1Value;
    private TextView mEndSOUNDSRate1Value;
    private TextView mSOUNDSRate1DurationValue;
    private SeekBar mStartSOUNDSRate1Slider;
    private SeekBar mEndSOUNDSRate1Slider;

    /**
     * Segment 2 widgets, paired and read the same way as segment 1.
     */
    private TextView mStartSOUNDSRate2Value;
    private TextView mEndSOUNDSRate2Value;
    private TextView mSOUNDSRate2DurationValue;
    private SeekBar mStartSOUNDSRate2Slider;
    private SeekBar mEndSOUNDSRate2Slider;

    /**
     * Segment 3 widgets, paired and read the same way as segment 1.
     */
    private TextView mStartSOUNDSRate3Value;
    private TextView mEndSOUNDSRate3Value;
    private TextView mSOUNDSRate3DurationValue;
    private SeekBar mStartSOUNDSRate3Slider;
    private SeekBar mEndSOUNDSRate3Slider;

    /**
     * One Yes/No spinner per segment, with Yes at position 0 and No at position 1; loadtrend
     * depends on that order. buildPacket turns each Yes into bit value 1, 2 or 4 of the flags
     * byte.
     */
    private Spinner mExistingSOUNDSRate1Start;
    private Spinner mExistingSOUNDSRate2Start;
    private Spinner mExistingSOUNDSRate3Start;

    /**
     * Sound type spinners filled from the same string array. buildPacket maps the selected text to
     * a packet code, savetrend maps it to an English label, and loadtrend maps it back to a
     * position.
     */
    private Spinner mSOUNDSType1;
    private Spinner mSOUNDSType2;
    private Spinner mSOUNDSType3;

    /**
     * Holds the SQL text for the next query. Every method assigns it right before use, so it
     * carries nothing between calls.
     */
    private String dbQuery;
    /**
     * Open handle to the trend database for the activity's lifetime. Every dialog listener and
     * savetrend or loadtrend call uses it.
     */
    private SQLiteDatabase db;

    /**
     * Labels picked in the load, save and rename dialogs. They are fields because the nested
     * listeners of later dialogs read the choice made in an earlier one. They hold the label as
     * shown, so each query maps the general-scenario label to the stored name first.
     */
    private String loadScenarioChosen = null;
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    //Toolbar
    private Toolbar toolbar;

    //***************************************************************************************************************************************
    //**************************************************** Activity Methods *****************************************************************
    //***************************************************************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen with default segment values, looks up the LE advertiser, makes sure
        // the Trends table exists, and loads and shows the unit address. Whether Bluetooth is on
        // is not checked here; onResume does that each time the screen comes forward.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advsounds_page);

        // The toolbar becomes the support action bar, and the up arrow is then enabled on that
        // action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartSOUNDSRate1Value = (TextView) findViewById(R.id.soundsrate1start);
        mEndSOUNDSRate1Value = (TextView) findViewById(R.id.soundsrate1end);
        mSOUNDSRate1DurationValue = (TextView) findViewById(R.id.soundsrate1duration);
        mStartSOUNDSRate2Value = (TextView) findViewById(R.id.soundsrate2start);
        mEndSOUNDSRate2Value = (TextView) findViewById(R.id.soundsrate2end);
        mSOUNDSRate2DurationValue = (TextView) findViewById(R.id.soundsrate2duration);
        mStartSOUNDSRate3Value = (TextView) findViewById(R.id.soundsrate3start);
        mEndSOUNDSRate3Value = (TextView) findViewById(R.id.soundsrate3end);
        mSOUNDSRate3DurationValue = (TextView) findViewById(R.id.soundsrate3duration);

        // Durations have no slider, so their fields get the default text directly instead of
        // through onProgressChanged.
        mSOUNDSRate1DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        mSOUNDSRate2DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        mSOUNDSRate3DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));

        mStartSOUNDSRate1Slider = (SeekBar) findViewById(R.id.soundsrate1startslider);
        mEndSOUNDSRate1Slider = (SeekBar) findViewById(R.id.soundsrate1endslider);
        mStartSOUNDSRate2Slider = (SeekBar) findViewById(R.id.soundsrate2startslider);
        mEndSOUNDSRate2Slider = (SeekBar) findViewById(R.id.soundsrate2endslider);
        mStartSOUNDSRate3Slider = (SeekBar) findViewById(R.id.soundsrate3startslider);
        mEndSOUNDSRate3Slider = (SeekBar) findViewById(R.id.soundsrate3endslider);

        //slider range is 0-249; the displayed value is progress + 1 (i.e. 1-250)
        mStartSOUNDSRate1Slider.setMax(249);
        // The listener is attached before setProgress so that the progress change reaches
        // onProgressChanged. That callback writes the label (59 + 1 = 60) and colors the bar. The
        // same order is used for all six sliders.
        mStartSOUNDSRate1Slider.setOnSeekBarChangeListener(this);
        mStartSOUNDSRate1Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);
        mStartSOUNDSRate2Slider.setMax(249);
        mStartSOUNDSRate2Slider.setOnSeekBarChangeListener(this);
        mStartSOUNDSRate2Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);
        mStartSOUNDSRate3Slider.setMax(249);
        mStartSOUNDSRate3Slider.setOnSeekBarChangeListener(this);
        mStartSOUNDSRate3Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);

        // End sliders get the same range and default as the start sliders, so each segment starts
        // and ends at 60 until changed.
        mEndSOUNDSRate1Slider.setMax(249);
        mEndSOUNDSRate1Slider.setOnSeekBarChangeListener(this);
        mEndSOUNDSRate1Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);
        mEndSOUNDSRate2Slider.setMax(249);
        mEndSOUNDSRate2Slider.setOnSeekBarChangeListener(this);
        mEndSOUNDSRate2Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);
        mEndSOUNDSRate3Slider.setMax(249);
        mEndSOUNDSRate3Slider.setOnSeekBarChangeListener(this);
        mEndSOUNDSRate3Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);

        // One adapter backs all three Yes/No spinners, and each spinner is then set to position 1.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,R.array.yesno_array,
                R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mExistingSOUNDSRate1Start = (Spinner) findViewById(R.id.soundsrate1existingstart);
        mExistingSOUNDSRate1Start.setAdapter(yesnoAdapter);
        mExistingSOUNDSRate1Start.setSelection(1);  //causes No to be the default choice

        mExistingSOUNDSRate2Start = (Spinner) findViewById(R.id.soundsrate2existingstart);
        mExistingSOUNDSRate2Start.setAdapter(yesnoAdapter);
        mExistingSOUNDSRate2Start.setSelection(1);  //causes No to be the default choice

        mExistingSOUNDSRate3Start = (Spinner) findViewById(R.id.soundsrate3existingstart);
        mExistingSOUNDSRate3Start.setAdapter(yesnoAdapter);
        mExistingSOUNDSRate3Start.setSelection(1);  //causes No to be the default choice

        //The Sound Type spinners will use the same array of type values
        ArrayAdapter<CharSequence> SOUNDSType1Adapter = ArrayAdapter.createFromResource(this,R.array.soundstype_array,
                R.layout.hess_spinner_item);
        // Each type spinner gets its own adapter over the same array. loadtrend selects positions
        // in this array by counting through a fixed list of English labels, so the array's entry
        // order has to match that list.
        SOUNDSType1Adapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSOUNDSType1 = (Spinner) findViewById(R.id.soundstype1);
        mSOUNDSType1.setAdapter(SOUNDSType1Adapter);

        ArrayAdapter<CharSequence> SOUNDSType2Adapter = ArrayAdapter.createFromResource(this,R.array.soundstype_array,
                R.layout.hess_spinner_item);
        SOUNDSType2Adapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSOUNDSType2 = (Spinner) findViewById(R.id.soundstype2);
        mSOUNDSType2.setAdapter(SOUNDSType2Adapter);

        ArrayAdapter<CharSequence> SOUNDSType3Adapter = ArrayAdapter.createFromResource(this,R.array.soundstype_array,
                R.layout.hess_spinner_item);
        SOUNDSType3Adapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSOUNDSType3 = (Spinner) findViewById(R.id.soundstype3);
        mSOUNDSType3.setAdapter(SOUNDSType3Adapter);

        // BluetoothManager.getAdapter returns null on hardware without Bluetooth, so the
        // advertiser lookup is guarded. onResume then finishes the activity.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Opens or creates the database private to this app. The Trends table has no key, so the
        // dialogs check for existing active rows themselves. The Changed column is 'Y' for rows
        // written by this screen and 'D' for rows treated as deleted.
        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        dbQuery="CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        //*******************************************************************************************************
        //Initialize the Unit Addresses from the settings file
        String filename = "hesssettings.txt";
        // A single space rather than file text, so when the file is missing or unreadable the tag
        // search below finds nothing and the address falls back to 0000.
        String settingsdata = " ";
        try {
            // The settings file is read as one length-prefixed modified-UTF-8 string by readUTF.
            // The finally block closes the stream even when readUTF throws.
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The address is expected to be at least four hex digits. For 1A2B the high byte is 0x1A
        // (26) and the low byte 0x2B (43). Text shorter than four characters, or with non-hex
        // digits in those places, makes substring or parseInt throw.
        String soundsaddr = getXMLTagContents(settingsdata,"<soundsaddr>","</soundsaddr>");
        if (soundsaddr == null) { soundsaddr = "0000"; }
        deviceAddressMSB = (char)Integer.parseInt(soundsaddr.substring(0,2),16);
        deviceAddressLSB = (char)Integer.parseInt(soundsaddr.substring(2,4),16);
        // These two header values are fixed for this screen. onSOUNDSClick sets them again along
        // with the re-read address.
        deviceType = 28;
        transactionType = 2;

        //*******************************************************************************************************
        //* Display the Addresses
        TextView displaySOUNDSAddr = (TextView) findViewById(R.id.soundsunitaddress);
        // Shows the address text as read, including the 0000 fallback when no setting was found.
        displaySOUNDSAddr.setText(getResources().getString(R.string.System_UnitAddressSounds) + soundsaddr);
    }

    @Override
    protected void onResume() {
        // Runs every time the screen comes to the front, so Bluetooth turned off while away is
        // caught here before a send is attempted.
        super.onResume();

        // Sets the send flag again once the throttle window has passed. onSOUNDSClick clears and
        // recomputes the flag on each press, so this value does not decide whether a press is
        // accepted.
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The activity finishes right after starting the enable request, so it does not wait
            // for the user's answer. The return skips the LE feature check for this case.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        } else {
            // Checks if Bluetooth LE is supported on the device.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        // Stopping here ends any advertisement still running when the user leaves, even if its
        // delayed stop task has not fired yet. Tasks already posted can still run later and call
        // stopAdvertising once more.
        super.onPause();
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        // The handle opened in onCreate is released here, tying the database's lifetime to the
        // activity's.
        super.onDestroy();
        db.close();
    }

    //***************************************************************************************************************************************
    //**************************************************** Advertising Methods **************************************************************
    //***************************************************************************************************************************************

    // Starting the BLE Advertiser
    private void startAdvertising() {
        // Returns before scheduling anything when there is no advertiser, so no stop task is
        // posted either.
        if (mBluetoothLeAdvertiser == null) return;
        // Non-connectable, low-latency, high-power advertising with timeout 0, which sets no
        // system time limit. Advertising is ended instead by the delayed stop task below, by the
        // backstop in onSOUNDSClick, or by onPause.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // Device name and TX power are left out, so the advertisement carries the service UUID and
        // the 23-byte buildPacket payload under manufacturer id 65535. buildPacket runs here, so
        // the payload reflects the widget texts at the moment of sending.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(65535, buildPacket())
                .build();

        // Checks the default adapter's live state, since Bluetooth may have been switched off
        // after onResume. When it is off, only a toast is shown, but advertiseStarted is still
        // updated and the stop task is still posted.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // Ends the advertising period.
        advertiseStarted = System.currentTimeMillis();
        // Each start posts its own stop task. A task stops advertising only if more than
        // advertiseTimeout has passed since the latest start. With starts at 0 ms and 1000 ms, the
        // task due at 1500 ms tests 1500 > 2500, which is false, and leaves the second
        // advertisement for the later checks.
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout)) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    // Stopping the BLE Advertiser
    private void stopAdvertising() {
        // Passing the same callback object that was used to start is how the Bluetooth stack
        // identifies the advertisement to stop.
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    // Restarts the Advertising Data
    private void restartAdvertising() {
        // Stopping first means each send begins a fresh advertisement carrying a newly built
        // packet, rather than a second start with the same callback while the first is still
        // running.
        stopAdvertising();
        startAdvertising();
    }

    // Checks if Bluetooth is available on the device.
    private boolean isBluetoothAvailable() {
        // Uses the process-wide default adapter rather than mBluetoothAdapter. Requiring both
        // isEnabled and STATE_ON makes the turning-on and turning-off states count as unavailable.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        return bluetooth != null && bluetooth.isEnabled() && bluetooth.getState() == BluetoothAdapter.STATE_ON;
    }

    // Device Advertise callback
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // One callback object serves every start and stop. It only logs the outcome, so a failed
        // start shows nothing on screen and the posted stop task still runs.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: " + errorCode);
        }
    };

    //***************************************************************************************************************************************
    //**************************************************** User Interface Methods ***********************************************************
    //***************************************************************************************************************************************

    public void onSOUNDSClick(View v) {  //gets called when the user presses the SOUNDS Button

        // Throttle: the flag is cleared, then set only if more than transmitClickDelay has passed
        // since the last accepted press. With presses at 0 ms and 800 ms, the second tests 1000 <
        // 800, which is false, and is dropped. A press at 1200 ms is accepted and moves clickWait
        // to 1200.
        transmitClickable = false;
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
            transmitClickable = true;
        }
        if (transmitClickable) {
            clickWait = System.currentTimeMillis();

            // The button text turns red as feedback. The 2000 ms animator changes no view
            // property; it is used for its end action, which sets the text back to black.
            final Button transmitButton = (Button) findViewById(R.id.SOUNDSButton);

            //Make the button red temporarily
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();

            //*******************************************************************************************************
            //Re-read the Unit Addresses from the settings file
            String filename = "hesssettings.txt";
            // Re-reading here lets a changed address in the settings file take effect on the next
            // send without recreating the screen. The parse and the 0000 fallback follow the same
            // rules as in onCreate.
            String settingsdata = " ";
            try {
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                try {
                    settingsdata = dis.readUTF();
                } finally {
                    dis.close();
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            String soundsaddr = getXMLTagContents(settingsdata, "<soundsaddr>", "</soundsaddr>");
            if (soundsaddr == null) {
                soundsaddr = "0000";
            }
            deviceAddressMSB = (char) Integer.parseInt(soundsaddr.substring(0, 2), 16);
            deviceAddressLSB = (char) Integer.parseInt(soundsaddr.substring(2, 4), 16);
            deviceType = 28;
            transactionType = 2;

            //*******************************************************************************************************

            restartAdvertising();
        }

        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        Handler forceAdvertiseEnd = new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable() {
            public void run() {
                // Five seconds is well past the 1500 ms advertiseTimeout. After a single accepted
                // press, this test is true and repeats the stop already made by the first task.
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    /**
     * Chains dialogs: pick or create a scenario, then pick or create a trend, then choose update
     * or delete for an existing trend. Each step runs inside the previous dialog's click listener.
     * The choices are kept in changeScenarioChosen and changeTrendChosen so the innermost
     * listeners can reach them.
     */
    public void onSaveTrendClick(View v) {

        //choose the scenario or create it
        List<String> scenarioItems = new ArrayList<String>();
        // The two fixed entries come first, so position 0 is create-new and position 1 is the
        // general scenario. The query excludes the stored general name so it is not listed twice.
        // It does not filter by Type, so scenarios that hold only other kinds of trend are offered
        // too.
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        // Walks the cursor from the first row until past the last. On an empty result, moveToFirst
        // fails and isAfterLast is already true, so only the fixed entries remain.
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (sqlCursor.isAfterLast() == false) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        // setItems takes a CharSequence array. The array is final so the listener can index it
        // with the tapped position.
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        // Tapping an entry dismisses the list and passes the tapped position, which indexes the
        // array built above.
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int itemchosen) {
                changeScenarioChosen = scenarioNames[itemchosen].toString();

                // here is where the dialog for scenarios does differ
                if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {

                    //show the new scenario dialog with the custom layout file
                    View scenarioEntryView = LayoutInflater.from(hess_advsounds_activity.this).inflate(R.layout.hess_new_scenario_dialog,null);
                    final EditText scenarioName = (EditText)scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText)scenarioEntryView.findViewById(R.id.trendName);
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advsounds_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);

                    // if Create is clicked
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Each failing check overwrites notOKReason, so the toast shows the
                            // last failure; an existing scenario name wins over a blank trend
                            // name. Only an empty string or exactly one space counts as blank.
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            int okToCreate = 1;
                            String notOKReason = "";
                            if ((createScenarioName.isEmpty()) || (createTrendName.isEmpty())) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            if ((createScenarioName.equals(" ")) || (createTrendName.equals(" "))) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // Both the stored general name and its shown label are refused,
                            // because savetrend maps that label to the stored name.
                            if (createScenarioName.equals("-- General --") || (createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            // Checks active rows of every Type, so a name is refused if any active
                            // trend of any kind already uses it as its scenario.
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {createScenarioName});
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();
                            // Insert writes a new SOUNDS row with the current widget values under
                            // the new scenario and trend names.
                            if (okToCreate > 0) { //create the new scenario with its first trend
                                savetrend(createScenarioName, createTrendName, "Insert");
                            } else {
                                Toast.makeText(hess_advsounds_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // if Cancel is clicked
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    createScenario.show();

                } else {    //selected one of the already made ones

                    //choose the trend for the scenario
                    List<String> trendItems = new ArrayList<String>();
                    // Create-new is position 0 here, followed by this scenario's active SOUNDS
                    // trends in name order.
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    // The list shows the general label, but rows store '-- General --', so the
                    // label is translated before the query.
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                        dbSelectScenarioChosen = "-- General --";
                    }
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (sqlCursor.isAfterLast() == false) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();

                    //have them choose the trend to change or to create new
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advsounds_activity.this);
                    // The title uses the label as picked, so the general scenario appears under
                    // its shown name rather than the stored one.
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen = trendNames[itemchosen].toString();

                            // here is where the dialog for trends does differ
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {

                                //show the new trend dialog with the custom layout file
                                View trendEntryView = LayoutInflater.from(hess_advsounds_activity.this).inflate(R.layout.hess_new_trend_dialog,null);
                                final EditText trendName = (EditText)trendEntryView.findViewById(R.id.trendName);
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advsounds_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);

                                // if Create is clicked
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Uses the same blank rules as the scenario dialog. The
                                        // duplicate check covers only active SOUNDS rows in this
                                        // scenario, so the same trend name may exist under another
                                        // type or scenario.
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";
                                        if (createTrendName.isEmpty()) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }
                                        if (createTrendName.equals(" ")) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen = "-- General --";
                                        }
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen, createTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();
                                        if (okToCreate > 0) {
                                            // Passes the picked label rather than the stored name;
                                            // savetrend performs the general-label translation
                                            // itself.
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");  //should create it
                                        } else {
                                            Toast.makeText(hess_advsounds_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // if Cancel is clicked
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                createTrend.show();

                            } else {    //selected one of the already made ones, so modify it

                                // have the user choose the action to perform, edit or delete
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advsounds_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Update affects only active rows with this scenario and
                                        // name, and sets Changed to 'Y'.
                                        savetrend(changeScenarioChosen,changeTrendChosen,"Update");
                                    }
                                });
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The delete is soft: the row stays in the table with
                                        // Changed 'D', which every list and load query in this
                                        // class skips.
                                        savetrend(changeScenarioChosen,changeTrendChosen,"Delete");
                                    }
                                });
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                actionTrend.show();
                            }
                        }
                    });
                    // Shown even when the scenario has no SOUNDS trends, because the create-new
                    // entry is always present. The load and rename flows check the row count
                    // instead.
                    chooseTrend.show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Two dialogs: pick a scenario, then a trend, whose stored tags loadtrend applies to the
     * widgets. Loading only changes the screen; nothing is sent until the send button is pressed.
     */
    public void onLoadTrendClick(View v) {

        // choose the scenario from which to choose the trend
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Filtered by Type, unlike the save list, so only scenarios with at least one active
        // SOUNDS trend are listed. The general entry is added first whether or not it has any.
        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (sqlCursor.isAfterLast() == false) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int itemchosen) {
                // Kept in a field because the inner trend listener passes it to loadtrend, which
                // does its own general-label translation.
                loadScenarioChosen = scenarioNames[itemchosen].toString();

                //have them choose the trend for the scenario
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }
                // Lists active SOUNDS trends of the picked scenario in name order. There is no
                // create-new entry here, so positions match the query rows directly.
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (sqlCursor.isAfterLast() == false) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advsounds_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        loadTrendChosen = trendNames[itemchosen].toString();
                        // The tapped name and the scenario label go straight to loadtrend.
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }
                });
                // The trend query's row count decides between showing the list and a no-trends
                // toast. In practice this comes up for the general entry, which is listed even
                // when it has no SOUNDS trends.
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advsounds_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Same scenario and trend picks as loading, followed by a text dialog prefilled with the
     * current name. The rename inserts a new row and soft-deletes the old one, so the old name
     * stays in the table marked 'D'.
     */
    public void onRenameTrendClick(View v) {

        //choose the scenario
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Same filtered scenario list as the load dialog: general first, then scenarios with
        // active SOUNDS trends.
        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (sqlCursor.isAfterLast() == false) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int itemchosen) {
                // Kept in a field because the rename listener, two dialogs deeper, translates and
                // queries with it.
                renameScenarioChosen = scenarioNames[itemchosen].toString();

                //choose the trend for the scenario
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen = "-- General --";
                }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (sqlCursor.isAfterLast() == false) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();

                // have them choose the trend to rename
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advsounds_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen = trendNames[itemchosen].toString();

                        //show the trend name dialog with the custom layout file
                        View trendEntryView = LayoutInflater.from(hess_advsounds_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                        trendName.setText(renameTrendChosen);
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advsounds_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);

                        // if Rename is clicked
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String renameTrendName = trendName.getText().toString();
                                int okToRename = 1;
                                String notOKReason = "";
                                // Same blank rules as creating a trend: an empty string or exactly
                                // one space is refused.
                                if (renameTrendName.isEmpty()) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                }
                                if (renameTrendName.equals(" ")) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                }
                                // Translates the general label before the duplicate check and
                                // before the insert and update below, which all use the stored
                                // name.
                                String dbSelectScenarioChosen = renameScenarioChosen;
                                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                    dbSelectScenarioChosen = "-- General --";
                                }
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? AND Name=?";
                                Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen, renameTrendName});
                                // The new name must not match any active SOUNDS trend in the same
                                // scenario, including the trend being renamed.
                                if (sqlCursor.getCount() > 0) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();
                                if (okToRename > 0) {

                                    //The rename creates a new entry with the new trend name, using the tags
                                    //of the old entry, and then marks the old entry as deleted.
                                    String trenddata = null;
                                    dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? AND Name=?";
                                    sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen, renameTrendChosen});
                                    if (sqlCursor.moveToFirst()) {  //get the old one's tags
                                        trenddata = sqlCursor.getString(0);
                                    }
                                    sqlCursor.close();
                                    //create the new one using the old one's value
                                    dbQuery = "INSERT INTO Trends VALUES('SOUNDS',?,?,?,'Y');";
                                    // The insert comes before the soft delete. The UPDATE matches
                                    // only the old name, so the new row keeps Changed 'Y'.
                                    db.execSQL(dbQuery, new Object[] {dbSelectScenarioChosen, renameTrendName, String.valueOf(trenddata)});
                                    //update the old one that it is no longer in use
                                    dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='SOUNDS' AND Scenario=? AND Name=?";
                                    // This UPDATE has no Changed filter, so rows with the old name
                                    // that were already marked 'D' are marked again, which leaves
                                    // them unchanged.
                                    db.execSQL(dbQuery, new Object[] {dbSelectScenarioChosen, renameTrendChosen});
                                    Toast.makeText(hess_advsounds_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(hess_advsounds_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // if Cancel is clicked
                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        renameTrend.show();

                    }
                });
                // As in loading, the row count decides whether the trend list or a no-trends toast
                // is shown.
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Toast.makeText(hess_advsounds_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Runs for user drags and also for the setProgress calls in onCreate, buildPacket and
     * loadtrend, since fromUser is not checked. Each call rewrites the matching label as progress
     * plus one and recolors that slider; progress 249 shows 250.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { //gets called when the user drags a slider

        if (seekBar.equals(mStartSOUNDSRate1Slider)) {
            setSOUNDSRateSliderColor(progress,mStartSOUNDSRate1Slider);
            mStartSOUNDSRate1Value.setText(String.valueOf(progress + 1));
        }
        else if (seekBar.equals(mEndSOUNDSRate1Slider)) {
            setSOUNDSRateSliderColor(progress,mEndSOUNDSRate1Slider);
            mEndSOUNDSRate1Value.setText(String.valueOf(progress + 1));
        }
        else if (seekBar.equals(mStartSOUNDSRate2Slider)) {
            setSOUNDSRateSliderColor(progress,mStartSOUNDSRate2Slider);
            mStartSOUNDSRate2Value.setText(String.valueOf(progress + 1));
        }
        else if (seekBar.equals(mEndSOUNDSRate2Slider)) {
            setSOUNDSRateSliderColor(progress,mEndSOUNDSRate2Slider);
            mEndSOUNDSRate2Value.setText(String.valueOf(progress + 1));
        }
        else if (seekBar.equals(mStartSOUNDSRate3Slider)) {
            setSOUNDSRateSliderColor(progress,mStartSOUNDSRate3Slider);
            mStartSOUNDSRate3Value.setText(String.valueOf(progress + 1));
        }
        else if (seekBar.equals(mEndSOUNDSRate3Slider)) {
            setSOUNDSRateSliderColor(progress,mEndSOUNDSRate3Slider);
            mEndSOUNDSRate3Value.setText(String.valueOf(progress + 1));
        }
    }

    /**
     * Touching a slider sets the send flag once the throttle window has passed. onSOUNDSClick
     * resets and recomputes the flag on every press, so this value does not decide whether a press
     * is accepted.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {  //allows transmitting again if the timer window is expired
            transmitClickable = true;
        }
    }

    /**
     * Nothing is needed when a drag ends, because labels and colors are updated on every progress
     * change.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps a progress value to a color on a blue, cyan, green, yellow, red scale over displayed
     * rates 1..250, then tints that slider's progress layer. Because of integer division on rate /
     * 5, the color changes in steps of five rate units.
     */
    public void setSOUNDSRateSliderColor(Integer progress, SeekBar seekbar) {

        //Force the slider color graphic bar to change with the slider movement, need to use
        //the progress value passed to this method to determine percent values
        int colorborder = 50;
        int colorscale = 100;
        int newColor = 0;
        int scaledProgress = 0;

        // The low half covers displayed rates 1..125. Example: the default progress 59 shows 60;
        // 60 / 5 = 12, and times 100 / 25 = 4 gives scaledProgress 48.
        if ((progress + 1) <= 125) {     //low range (blue to green)

            scaledProgress = ((progress + 1) / 5) * (colorscale / 25);

            // 125 / 2 is 62 in integer math, so rates 1..62 use the blue-to-cyan formula. For rate
            // 60, green is 255 - ((100 - 96) * 2) = 247, giving rgb(0, 247, 255). Rate 1 gives
            // scaledProgress 0 and green 55.
            if ((progress + 1) <= (125 / 2)) {    //blue to cyan

                newColor = Color.rgb(0, 255 - ((colorscale - (scaledProgress * 2)) * 2), 255);

            } else {    //cyan to green

                // For rates 63..125, blue falls by 4 per scaled step past 50. Rate 63 gives scaled
                // 48, so 255 - (-2 * 4) = 263, which Math.min caps at 255. Rate 100 gives scaled
                // 80 and blue 255 - 120 = 135. Rate 125 gives blue 55.
                newColor = Color.rgb(0, 255, Math.min(255, 255 - ((scaledProgress - colorborder) * (colorscale / (colorborder / 2)))));

            }

        } else {    //high range (green to red)

            // The high half covers rates 126..250. Subtracting 25 from rate / 5 restarts
            // scaledProgress at 0: rate 126 gives 0, rate 150 gives (30 - 25) * 4 = 20, and rate
            // 250 gives 100.
            scaledProgress = ((((progress + 1) / 5) - 25) * (colorscale / 25));

            // Rates 126..188 raise red with the same formula the low half uses for green. Rate 150
            // gives red 255 - ((100 - 40) * 2) = 135, so rgb(135, 255, 0); rate 126 gives red 55.
            if ((progress + 1) <= 188) {    //green to yellow

                newColor = Color.rgb(255 - ((colorscale - (scaledProgress * 2)) * 2), 255, 0);

            } else {    //yellow to red

                // Rates 189..250 lower green by 4 per scaled step past 50, capped at 255 just past
                // the boundary. Rate 189 gives scaled 48 and is capped; rate 250 gives green 255 -
                // (50 * 4) = 55, so rgb(255, 55, 0).
                newColor = Color.rgb(255, Math.min(255, 255 - ((scaledProgress - colorborder) * (colorscale / (colorborder / 2)))), 0);

            }

        }

        setProgressBarColor(seekbar,newColor);

    }

    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        // Expects the slider's progress drawable to be a LayerDrawable holding a ClipDrawable with
        // id progressshape; any other drawable or a missing layer makes this line throw. SRC_IN
        // keeps the layer's shape and alpha and replaces its color, so only the filled part of the
        // bar is tinted.
        ClipDrawable d1 = (ClipDrawable)((LayerDrawable) seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    //***************************************************************************************************************************************
    //********************************************** Transmit Packet Methods & Utility Functions **********************************************
    //***************************************************************************************************************************************

    private byte[] buildPacket(){

        // Builds the 23-byte payload. Byte 0 is 0x01, bytes 1 and 2 are zero, byte 3 is the device
        // type, bytes 4 and 5 are the address, and byte 6 is the transaction type. Each segment
        // then takes four bytes (start, end, duration, type) at 7..10, 11..14 and 15..18. Byte 19
        // holds the flags, byte 20 a zero, byte 21 a random value and byte 22 the checksum. It
        // also rewrites out-of-range texts and moves the sliders.
        int i, checksum = 0;
        byte[] thePacket = new byte[23];

        int bytevalue;

        thePacket[0] = 0x01;
        thePacket[1] = 0;
        thePacket[2] = 0;
        thePacket[3] = (byte)(deviceType);
        thePacket[4] = (byte)(deviceAddressMSB);
        thePacket[5] = (byte)(deviceAddressLSB);
        thePacket[6] = (byte)(transactionType);

        try {   //clamps the input value to its allowed range
            // Rate texts are held to 1..250, and non-numeric text is reset to 60 before the value
            // is read; the corrected text stays on screen. For example, a loaded 300 becomes 250
            // and is sent as 0xFA.
            if (Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()) > 250) { mStartSOUNDSRate1Value.setText("250"); }
            if (Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()) < 1) { mStartSOUNDSRate1Value.setText("1"); }
        } catch (NumberFormatException e) {
            mStartSOUNDSRate1Value.setText(String.valueOf(60));
        }
        bytevalue = MIN_SOUNDSRATE_SLIDER_VALUE;
        try { bytevalue = Integer.parseInt(mStartSOUNDSRate1Value.getText().toString());
        } catch (NumberFormatException e) { }
        // Values up to 250 fit in one unsigned byte. The cast keeps the low 8 bits, so 250 is
        // stored as the signed byte -6, which reads back as 250 when treated as unsigned.
        thePacket[7] = (byte)(bytevalue & 0xFF);    //Rate1 Start Value (1 byte)

        try {   //clamps the input value to its allowed range
            // The end rate follows the same 1..250 bounds and the same reset to 60 as the start
            // rate.
            if (Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()) > 250) { mEndSOUNDSRate1Value.setText("250"); }
            if (Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()) < 1) { mEndSOUNDSRate1Value.setText("1"); }
        } catch (NumberFormatException e) {
            mEndSOUNDSRate1Value.setText(String.valueOf(60));
        }
        bytevalue = 250;
        try { bytevalue = Integer.parseInt(mEndSOUNDSRate1Value.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[8] = (byte)(bytevalue & 0xFF);   //Rate1 End Value (1 byte)

        try {   //clamps the input value to its allowed range
            // Durations use a lower bound of 5 instead of 1, and non-numeric text resets to the
            // default 30 rather than 60.
            if (Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString()) > 250) { mSOUNDSRate1DurationValue.setText("250"); }
            if (Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString()) < 5) { mSOUNDSRate1DurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mSOUNDSRate1DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        }
        bytevalue = SOUNDSRATE_DEFAULT_DURATION_VALUE;
        try { bytevalue = Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[9] = (byte)(bytevalue & 0xFF);   //Rate1 Duration Value (1 byte)

        bytevalue = SOUNDSTYPE_DEFAULT_VALUE;   //sets to No Sounds if it does not find a match
        // The spinner text is compared with every shown label, and a match sets the code. Because
        // text is compared rather than position, these codes do not depend on the order of
        // soundstype_array. A label present in the array but absent here is sent as 0.
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_None))) { bytevalue = 0; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal))) { bytevalue = 1; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation))) { bytevalue = 2; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis))) { bytevalue = 3; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect))) { bytevalue = 4; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur))) { bytevalue = 5; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation))) { bytevalue = 6; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis))) { bytevalue = 7; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub))) { bytevalue = 8; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis))) { bytevalue = 9; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop))) { bytevalue = 10; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop))) { bytevalue = 11; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2))) { bytevalue = 12; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect))) { bytevalue = 13; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) { bytevalue = 14; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) { bytevalue = 31; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) { bytevalue = 32; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) { bytevalue = 33; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) { bytevalue = 34; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal))) { bytevalue = 126; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast))) { bytevalue = 127; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial))) { bytevalue = 128; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory))) { bytevalue = 129; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic))) { bytevalue = 130; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic))) { bytevalue = 131; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse))) { bytevalue = 132; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine))) { bytevalue = 133; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) { bytevalue = 151; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) { bytevalue = 152; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) { bytevalue = 153; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal))) { bytevalue = 201; }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit))) { bytevalue = 241; }
        thePacket[10] = (byte)(bytevalue & 0xFF);   //Rate1 Type Value (1 byte)

        try {   //clamps the input value to its allowed range
            // Segment 2 repeats the segment 1 steps with the same bounds and codes, filling bytes
            // 11 to 14.
            if (Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()) > 250) { mStartSOUNDSRate2Value.setText("250"); }
            if (Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()) < 1) { mStartSOUNDSRate2Value.setText("1"); }
        } catch (NumberFormatException e) {
            mStartSOUNDSRate2Value.setText(String.valueOf(60));
        }
        bytevalue = MIN_SOUNDSRATE_SLIDER_VALUE;
        try { bytevalue = Integer.parseInt(mStartSOUNDSRate2Value.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[11] = (byte)(bytevalue & 0xFF);   //Rate2 Start Value (1 byte)

        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()) > 250) { mEndSOUNDSRate2Value.setText("250"); }
            if (Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()) < 1) { mEndSOUNDSRate2Value.setText("1"); }
        } catch (NumberFormatException e) {
            mEndSOUNDSRate2Value.setText(String.valueOf(60));
        }
        bytevalue = 250;
        try { bytevalue = Integer.parseInt(mEndSOUNDSRate2Value.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[12] = (byte)(bytevalue & 0xFF);   //Rate2 End Value (1 byte)

        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString()) > 250) { mSOUNDSRate2DurationValue.setText("250"); }
            if (Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString()) < 5) { mSOUNDSRate2DurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mSOUNDSRate2DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        }
        bytevalue = SOUNDSRATE_DEFAULT_DURATION_VALUE;
        try { bytevalue = Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[13] = (byte)(bytevalue & 0xFF);   //Rate2 Duration Value (1 byte)

        bytevalue = SOUNDSTYPE_DEFAULT_VALUE;   //sets to No Sounds if it does not find a match
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_None))) { bytevalue = 0; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal))) { bytevalue = 1; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation))) { bytevalue = 2; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis))) { bytevalue = 3; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect))) { bytevalue = 4; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur))) { bytevalue = 5; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation))) { bytevalue = 6; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis))) { bytevalue = 7; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub))) { bytevalue = 8; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis))) { bytevalue = 9; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop))) { bytevalue = 10; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop))) { bytevalue = 11; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2))) { bytevalue = 12; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect))) { bytevalue = 13; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) { bytevalue = 14; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) { bytevalue = 31; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) { bytevalue = 32; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) { bytevalue = 33; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) { bytevalue = 34; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal))) { bytevalue = 126; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast))) { bytevalue = 127; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial))) { bytevalue = 128; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory))) { bytevalue = 129; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic))) { bytevalue = 130; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic))) { bytevalue = 131; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse))) { bytevalue = 132; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine))) { bytevalue = 133; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) { bytevalue = 151; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) { bytevalue = 152; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) { bytevalue = 153; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal))) { bytevalue = 201; }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit))) { bytevalue = 241; }
        thePacket[14] = (byte)(bytevalue & 0xFF);   //Rate2 Type Value (1 byte)

        try {   //clamps the input value to its allowed range
            // Segment 3 fills bytes 15 to 18 the same way.
            if (Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()) > 250) { mStartSOUNDSRate3Value.setText("250"); }
            if (Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()) < 1) { mStartSOUNDSRate3Value.setText("1"); }
        } catch (NumberFormatException e) {
            mStartSOUNDSRate3Value.setText(String.valueOf(60));
        }
        bytevalue = MIN_SOUNDSRATE_SLIDER_VALUE;
        try { bytevalue = Integer.parseInt(mStartSOUNDSRate3Value.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[15] = (byte)(bytevalue & 0xFF);   //Rate3 Start Value (1 byte)

        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()) > 250) { mEndSOUNDSRate3Value.setText("250"); }
            if (Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()) < 1) { mEndSOUNDSRate3Value.setText("1"); }
        } catch (NumberFormatException e) {
            mEndSOUNDSRate3Value.setText(String.valueOf(60));
        }
        bytevalue = 250;
        try { bytevalue = Integer.parseInt(mEndSOUNDSRate3Value.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[16] = (byte)(bytevalue & 0xFF);   //Rate3 End Value (1 byte)

        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString()) > 250) { mSOUNDSRate3DurationValue.setText("250"); }
            if (Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString()) < 5) { mSOUNDSRate3DurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mSOUNDSRate3DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        }
        bytevalue = SOUNDSRATE_DEFAULT_DURATION_VALUE;
        try { bytevalue = Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString());
        } catch (NumberFormatException e) { }
        thePacket[17] = (byte)(bytevalue & 0xFF);   //Rate3 Duration Value (1 byte)

        bytevalue = SOUNDSTYPE_DEFAULT_VALUE;   //sets to No Sounds if it does not find a match
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_None))) { bytevalue = 0; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal))) { bytevalue = 1; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation))) { bytevalue = 2; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis))) { bytevalue = 3; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect))) { bytevalue = 4; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur))) { bytevalue = 5; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation))) { bytevalue = 6; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis))) { bytevalue = 7; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub))) { bytevalue = 8; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis))) { bytevalue = 9; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop))) { bytevalue = 10; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop))) { bytevalue = 11; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2))) { bytevalue = 12; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect))) { bytevalue = 13; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) { bytevalue = 14; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) { bytevalue = 31; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) { bytevalue = 32; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) { bytevalue = 33; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) { bytevalue = 34; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal))) { bytevalue = 126; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast))) { bytevalue = 127; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial))) { bytevalue = 128; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory))) { bytevalue = 129; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic))) { bytevalue = 130; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic))) { bytevalue = 131; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse))) { bytevalue = 132; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine))) { bytevalue = 133; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) { bytevalue = 151; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) { bytevalue = 152; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) { bytevalue = 153; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal))) { bytevalue = 201; }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit))) { bytevalue = 241; }
        thePacket[18] = (byte)(bytevalue & 0xFF);   //Rate3 Type Value (1 byte)

        bytevalue = 0;  //one bit per rate: start from the existing rate
        // A Yes adds the segment's bit value: Yes, No, Yes gives 1 + 4 = 5. The comparison uses
        // the shown Yes label, so it works in whatever language the spinner displays.
        if (mExistingSOUNDSRate1Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) { bytevalue += 1; }
        if (mExistingSOUNDSRate2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) { bytevalue += 2; }
        if (mExistingSOUNDSRate3Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) { bytevalue += 4; }
        thePacket[19] = (byte)(bytevalue & 0xFF);   //Existing Start Flags (1 byte)

        //Move the sliders to the place indicated by the value
        mStartSOUNDSRate1Slider.setProgress((Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()))-1);
        mEndSOUNDSRate1Slider.setProgress((Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()))-1);
        mStartSOUNDSRate2Slider.setProgress((Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()))-1);
        mEndSOUNDSRate2Slider.setProgress((Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()))-1);
        mStartSOUNDSRate3Slider.setProgress((Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()))-1);
        mEndSOUNDSRate3Slider.setProgress((Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()))-1);

        thePacket[20] = (byte)0x00;   //not used (1 byte)

        // nextInt(255) returns 0..254, so this byte is at most 0xFE.
        Random rnd = new Random();
        thePacket[21] = (byte)((rnd.nextInt(255)) & 0xFF);   //random value so repeated packets differ (1 byte)

        // Sums bytes 0..21 as unsigned values. The & 0xFF undoes Java's sign extension of bytes
        // above 127, so 0xFA adds 250, not -6.
        for(i=0;i<22;i++) {
            int checksumByte = ( thePacket[i] & 0xFF );
            checksum = checksum + checksumByte;
        }

        // Sets the low byte of the sum of all 23 bytes to 0xFF. Example: if bytes 0..21 sum to
        // 0x1234, the low byte is 0x34 and the checksum is 0xFF - 0x34 = 0xCB; 0x34 + 0xCB = 0xFF.
        // Any byte changed earlier must be set before this sum.
        thePacket[22] = (byte)(0xFF - (checksum & 0xFF));  //checksum byte (1 byte)

        // The array is passed as manufacturer data by startAdvertising, which calls this private
        // method on each send.
        return thePacket;
    }

    //***************************************************************************************************************************************
    //**************************************************** Save/Load Methods ****************************************************************
    //***************************************************************************************************************************************

    public void savetrend(String scenarioName, String trendName, String saveType) {

        // Serializes the three segments into one string of start and end tag pairs. It first
        // clamps the on-screen rate and duration texts as buildPacket does, then writes according
        // to saveType: Update, Delete, or anything else as Insert. The output begins
        // <startsoundsrate1>60</startsoundsrate1><endsoundsrate1>60</endsoundsrate1> for default
        // values.
        String tofile = "";

        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()) > 250) { mStartSOUNDSRate1Value.setText("250"); }
            if (Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()) < 1) { mStartSOUNDSRate1Value.setText("1"); }
        } catch (NumberFormatException e) {
            mStartSOUNDSRate1Value.setText(String.valueOf(60));
        }
        try { tofile = tofile + "<startsoundsrate1>" + mStartSOUNDSRate1Value.getText().toString() + "</startsoundsrate1>";
        } catch (NumberFormatException e) { tofile = tofile + "<startsoundsrate1>" + MIN_SOUNDSRATE_SLIDER_VALUE + "</startsoundsrate1>"; }
        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()) > 250) { mEndSOUNDSRate1Value.setText("250"); }
            if (Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()) < 1) { mEndSOUNDSRate1Value.setText("1"); }
        } catch (NumberFormatException e) {
            mEndSOUNDSRate1Value.setText(String.valueOf(60));
        }
        try { tofile = tofile + "<endsoundsrate1>" + mEndSOUNDSRate1Value.getText().toString() + "</endsoundsrate1>";
        } catch (NumberFormatException e) { tofile = tofile + "<endsoundsrate1>250</endsoundsrate1>"; }
        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString()) > 250) { mSOUNDSRate1DurationValue.setText("250"); }
            if (Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString()) < 5) { mSOUNDSRate1DurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mSOUNDSRate1DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        }
        try { tofile = tofile + "<soundsrate1duration>" + mSOUNDSRate1DurationValue.getText().toString() + "</soundsrate1duration>";
        } catch (NumberFormatException e) { tofile = tofile + "<soundsrate1duration>" + SOUNDSRATE_DEFAULT_DURATION_VALUE + "</soundsrate1duration>"; }

        // The flag is stored as the English Yes or No label, and any selection other than the
        // shown No is saved as Yes. Storing English text lets a trend saved in one app language
        // load in another, because loadtrend compares against the English labels.
        String tofileExistingSOUNDSRate1Start = getResources().getString(R.string.English_YesNoArray_Yes);       //sets to Yes if it does not find a match
        if (mExistingSOUNDSRate1Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) { tofileExistingSOUNDSRate1Start = getResources().getString(R.string.English_YesNoArray_No); }
        tofile = tofile + "<existingsoundsrate1start>" + tofileExistingSOUNDSRate1Start + "</existingsoundsrate1start>";

        // Types are also stored by English label. Each check compares the full text, so their
        // order does not matter here. A selection that matches none of these, including None
        // itself, is stored as the English None label.
        String tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_None);       //sets to No Sounds if it does not find a match
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartNormal); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsNormal); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal); }
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit))) { tofileSOUNDSType1 = getResources().getString(R.string.English_SoundsTypeArray_VascularBruit); }
        tofile = tofile + "<soundstype1>" + tofileSOUNDSType1 + "</soundstype1>";

        try {   //clamps the input value to its allowed range
            // Segment 2 uses the same bounds, fallbacks and English labels, with tag names ending
            // in 2.
            if (Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()) > 250) { mStartSOUNDSRate2Value.setText("250"); }
            if (Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()) < 1) { mStartSOUNDSRate2Value.setText("1"); }
        } catch (NumberFormatException e) {
            mStartSOUNDSRate2Value.setText(String.valueOf(60));
        }
        try { tofile = tofile + "<startsoundsrate2>" + mStartSOUNDSRate2Value.getText().toString() + "</startsoundsrate2>";
        } catch (NumberFormatException e) { tofile = tofile + "<startsoundsrate2>" + MIN_SOUNDSRATE_SLIDER_VALUE + "</startsoundsrate2>"; }
        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()) > 250) { mEndSOUNDSRate2Value.setText("250"); }
            if (Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()) < 1) { mEndSOUNDSRate2Value.setText("1"); }
        } catch (NumberFormatException e) {
            mEndSOUNDSRate2Value.setText(String.valueOf(60));
        }
        try { tofile = tofile + "<endsoundsrate2>" + mEndSOUNDSRate2Value.getText().toString() + "</endsoundsrate2>";
        } catch (NumberFormatException e) { tofile = tofile + "<endsoundsrate2>250</endsoundsrate2>"; }
        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString()) > 250) { mSOUNDSRate2DurationValue.setText("250"); }
            if (Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString()) < 5) { mSOUNDSRate2DurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mSOUNDSRate2DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        }
        try { tofile = tofile + "<soundsrate2duration>" + mSOUNDSRate2DurationValue.getText().toString() + "</soundsrate2duration>";
        } catch (NumberFormatException e) { tofile = tofile + "<soundsrate2duration>" + SOUNDSRATE_DEFAULT_DURATION_VALUE + "</soundsrate2duration>"; }

        String tofileExistingSOUNDSRate2Start = getResources().getString(R.string.English_YesNoArray_Yes);       //sets to Yes if it does not find a match
        if (mExistingSOUNDSRate2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) { tofileExistingSOUNDSRate2Start = getResources().getString(R.string.English_YesNoArray_No); }
        tofile = tofile + "<existingsoundsrate2start>" + tofileExistingSOUNDSRate2Start + "</existingsoundsrate2start>";

        String tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_None);       //sets to No Sounds if it does not find a match
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartNormal); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsNormal); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal); }
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit))) { tofileSOUNDSType2 = getResources().getString(R.string.English_SoundsTypeArray_VascularBruit); }
        tofile = tofile + "<soundstype2>" + tofileSOUNDSType2 + "</soundstype2>";

        try {   //clamps the input value to its allowed range
            // Segment 3 is handled the same way, with tag names ending in 3.
            if (Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()) > 250) { mStartSOUNDSRate3Value.setText("250"); }
            if (Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()) < 1) { mStartSOUNDSRate3Value.setText("1"); }
        } catch (NumberFormatException e) {
            mStartSOUNDSRate3Value.setText(String.valueOf(60));
        }
        try { tofile = tofile + "<startsoundsrate3>" + mStartSOUNDSRate3Value.getText().toString() + "</startsoundsrate3>";
        } catch (NumberFormatException e) { tofile = tofile + "<startsoundsrate3>" + MIN_SOUNDSRATE_SLIDER_VALUE + "</startsoundsrate3>"; }
        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()) > 250) { mEndSOUNDSRate3Value.setText("250"); }
            if (Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()) < 1) { mEndSOUNDSRate3Value.setText("1"); }
        } catch (NumberFormatException e) {
            mEndSOUNDSRate3Value.setText(String.valueOf(60));
        }
        try { tofile = tofile + "<endsoundsrate3>" + mEndSOUNDSRate3Value.getText().toString() + "</endsoundsrate3>";
        } catch (NumberFormatException e) { tofile = tofile + "<endsoundsrate3>250</endsoundsrate3>"; }
        try {   //clamps the input value to its allowed range
            if (Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString()) > 250) { mSOUNDSRate3DurationValue.setText("250"); }
            if (Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString()) < 5) { mSOUNDSRate3DurationValue.setText("5"); }
        } catch (NumberFormatException e) {
            mSOUNDSRate3DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        }
        try { tofile = tofile + "<soundsrate3duration>" + mSOUNDSRate3DurationValue.getText().toString() + "</soundsrate3duration>";
        } catch (NumberFormatException e) { tofile = tofile + "<soundsrate3duration>" + SOUNDSRATE_DEFAULT_DURATION_VALUE + "</soundsrate3duration>"; }

        String tofileExistingSOUNDSRate3Start = getResources().getString(R.string.English_YesNoArray_Yes);       //sets to Yes if it does not find a match
        if (mExistingSOUNDSRate3Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) { tofileExistingSOUNDSRate3Start = getResources().getString(R.string.English_YesNoArray_No); }
        tofile = tofile + "<existingsoundsrate3start>" + tofileExistingSOUNDSRate3Start + "</existingsoundsrate3start>";

        String tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_None);       //sets to No Sounds if it does not find a match
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartNormal); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsNormal); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal); }
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit))) { tofileSOUNDSType3 = getResources().getString(R.string.English_SoundsTypeArray_VascularBruit); }
        tofile = tofile + "<soundstype3>" + tofileSOUNDSType3 + "</soundstype3>";

        // Rows store '-- General --' for the general scenario, while callers pass the label shown
        // in the lists, so saves translate it here.
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }
        if (saveType.equals("Update")) {
            // Overwrites the tags of active rows with this scenario and name and sets Changed to
            // 'Y'. execSQL returns no row count, so the updated toast shows whether or not a row
            // matched.
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[] {tofile, dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        } else if (saveType.equals("Delete")) {
            // Marks matching rows 'D' whatever their current Changed value. No DELETE statement is
            // used in this class, so rows are only hidden, never removed.
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='SOUNDS' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[] {dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        } else {    //(if Insert)
            // Inserts without checking for an existing row. The dialogs that call this with Insert
            // run the duplicate check first.
            dbQuery = "INSERT INTO Trends VALUES('SOUNDS',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[] {dbScenarioName, trendName, tofile});
            Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the stored tags for one active SOUNDS trend and copies each tag into its widget, using
     * a fallback when a tag is missing, then moves the sliders to match. Numbers are written to
     * the texts as stored; clamping waits for the next buildPacket or savetrend. A missing row
     * only shows the not-loaded toast and leaves the screen unchanged.
     */
    public void loadtrend(String scenarioName, String trendName) {

        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }
        // Rows are not unique, so moveToFirst takes the first row the query returns when several
        // match.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? AND Name=?";
        String trenddata = null;
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbScenarioName, trendName});
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        if (trenddata != null) {    //got some for the choice but some may be missing individual tags

            String tagdatafound;
            tagdatafound = getXMLTagContents(trenddata,"<startsoundsrate1>","</startsoundsrate1>");
            // A missing start tag falls back to 1, a missing end tag to 250 and a missing duration
            // to 30. Each value goes into its TextView first and reaches the slider only in the
            // block at the end.
            if (tagdatafound == null) { tagdatafound = String.valueOf(MIN_SOUNDSRATE_SLIDER_VALUE); }
            mStartSOUNDSRate1Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endsoundsrate1>","</endsoundsrate1>");
            if (tagdatafound == null) { tagdatafound = "250"; }
            mEndSOUNDSRate1Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<soundsrate1duration>","</soundsrate1duration>");
            if (tagdatafound == null) { tagdatafound = String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE); }
            mSOUNDSRate1DurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingsoundsrate1start>","</existingsoundsrate1start>");
            // A missing flag loads as Yes (position 0). Any stored text other than the English
            // Yes, including No, selects position 1.
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingSOUNDSRate1Start.setSelection(0); }
            else { mExistingSOUNDSRate1Start.setSelection(1); }
            tagdatafound = getXMLTagContents(trenddata,"<soundstype1>","</soundstype1>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_SoundsTypeArray_None); }
            // Positions count up one per check through None, HeartNormal, HeartNormalFast and so
            // on, ending with VascularBruit at position 31. This order must match the entries of
            // soundstype_array, or a load selects the wrong type. A tag that matches no label
            // leaves the spinner where it was.
            int spinnerIndex = 0;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_None))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormal))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormal))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal))) { mSOUNDSType1.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_VascularBruit))) { mSOUNDSType1.setSelection(spinnerIndex); }

            // Segment 2 is loaded with the same fallbacks and the same spinner position order.
            tagdatafound = getXMLTagContents(trenddata,"<startsoundsrate2>","</startsoundsrate2>");
            if (tagdatafound == null) { tagdatafound = String.valueOf(MIN_SOUNDSRATE_SLIDER_VALUE); }
            mStartSOUNDSRate2Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endsoundsrate2>","</endsoundsrate2>");
            if (tagdatafound == null) { tagdatafound = "250"; }
            mEndSOUNDSRate2Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<soundsrate2duration>","</soundsrate2duration>");
            if (tagdatafound == null) { tagdatafound = String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE); }
            mSOUNDSRate2DurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingsoundsrate2start>","</existingsoundsrate2start>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingSOUNDSRate2Start.setSelection(0); }
            else { mExistingSOUNDSRate2Start.setSelection(1); }
            tagdatafound = getXMLTagContents(trenddata,"<soundstype2>","</soundstype2>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_SoundsTypeArray_None); }
            spinnerIndex = 0;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_None))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormal))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormal))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal))) { mSOUNDSType2.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_VascularBruit))) { mSOUNDSType2.setSelection(spinnerIndex); }

            // Segment 3 is loaded with the same fallbacks and the same spinner position order.
            tagdatafound = getXMLTagContents(trenddata,"<startsoundsrate3>","</startsoundsrate3>");
            if (tagdatafound == null) { tagdatafound = String.valueOf(MIN_SOUNDSRATE_SLIDER_VALUE); }
            mStartSOUNDSRate3Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endsoundsrate3>","</endsoundsrate3>");
            if (tagdatafound == null) { tagdatafound = "250"; }
            mEndSOUNDSRate3Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<soundsrate3duration>","</soundsrate3duration>");
            if (tagdatafound == null) { tagdatafound = String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE); }
            mSOUNDSRate3DurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingsoundsrate3start>","</existingsoundsrate3start>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingSOUNDSRate3Start.setSelection(0); }
            else { mExistingSOUNDSRate3Start.setSelection(1); }
            tagdatafound = getXMLTagContents(trenddata,"<soundstype3>","</soundstype3>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_SoundsTypeArray_None); }
            spinnerIndex = 0;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_None))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormal))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormal))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal))) { mSOUNDSType3.setSelection(spinnerIndex); } spinnerIndex +=1;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_VascularBruit))) { mSOUNDSType3.setSelection(spinnerIndex); }

            //Move the sliders to the place indicated by the value
            mStartSOUNDSRate1Slider.setProgress((Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()))-1);
            mEndSOUNDSRate1Slider.setProgress((Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()))-1);
            mStartSOUNDSRate2Slider.setProgress((Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()))-1);
            mEndSOUNDSRate2Slider.setProgress((Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()))-1);
            mStartSOUNDSRate3Slider.setProgress((Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()))-1);
            mEndSOUNDSRate3Slider.setProgress((Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()))-1);

            // Reached only when a row was found; the toast does not confirm that every tag was
            // present.
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first occurrence of startTag and the first occurrence of
     * endTag, or null when either is missing. No real XML parsing is done. For data <a>5</a>,
     * start <a> is at 0 and end </a> at 4, giving substring(3, 4), which is 5. Only the first
     * occurrence of each tag is seen.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {

        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(taStart + startTag.length(),taEnd);
        }

        return tagContents;
    }

}
