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
import android.support.v7.app.ActionBar;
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
import java.util.Random;

/*********************************************************************************************
 * QBL Activity Class
 *
 * Activity that sets QBL trend values and transmits them through BLE advertising.
 *********************************************************************************************/

public class hess_scenarios_qbl_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "hess_scen_qbl_act";

    /**
     * 16-bit UUID 0x1800 in the Bluetooth base UUID form, added to every advertisement.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    private Toolbar toolbar;

    // database connection
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "TrendsDB"; // database name
    private String dbQuery; // database query holder

    // advertising control
    private static final int advertiseTimeout = 1500; // timeout in ms
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private long advertiseStarted = System.currentTimeMillis();

    // clock timers for button delays (so they can't be spammed)
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;  // 1000 ms
    long clickWait = System.currentTimeMillis();

    // type and address placeholders
    char deviceType = 0x00;
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00;
    char deviceAddressLSB = 0x00;

    // default values used to initialize fields
    private static final int QBLVDRAPE_DEFAULT_VALUE = 0;
    private static final int QBLVDRAPE_DEFAULT_DURATION_VALUE = 30;
    private static final int QBLWEIGHED_DEFAULT_VALUE = 0;
    private static final int QBLWEIGHED_DEFAULT_DURATION_VALUE = 30;

    // GUI fields
    private SeekBar mStartQBLWEIGHEDSlider;
    private TextView mStartQBLWEIGHEDValue;
    private SeekBar mStartQBLVDRAPESlider;
    private TextView mStartQBLVDRAPEValue;
    private SeekBar mEndQBLWEIGHEDSlider;
    private TextView mEndQBLWEIGHEDValue;
    private SeekBar mEndQBLVDRAPESlider;
    private TextView mEndQBLVDRAPEValue;
    private TextView mQBLWEIGHEDDurationValue;
    private TextView mQBLVDRAPEDurationValue;
    private Spinner mExistingQBLWEIGHEDStart;
    private Spinner mExistingQBLVDRAPEStart;

    /**
     * Advertise callback
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Start failures, including oversized advertising data, are only logged and not shown
            // to the user.
            Log.w(TAG, "LE Advertise Failed: " + errorCode);
        }
    };

    /**
     * Main start of screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_qbl_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // setup visual functions
        mStartQBLWEIGHEDValue = (TextView) findViewById(R.id.QBLWEIGHEDstart);
        mEndQBLWEIGHEDValue = (TextView) findViewById(R.id.QBLWEIGHEDend);
        mQBLWEIGHEDDurationValue = (TextView) findViewById(R.id.QBLWEIGHEDduration);
        mStartQBLVDRAPEValue = (TextView) findViewById(R.id.QBLVDRAPEstart);
        mEndQBLVDRAPEValue = (TextView) findViewById(R.id.QBLVDRAPEend);
        mQBLVDRAPEDurationValue = (TextView) findViewById(R.id.QBLVDRAPEduration);

        mStartQBLWEIGHEDValue.setText(String.valueOf(QBLWEIGHED_DEFAULT_VALUE));
        mStartQBLVDRAPEValue.setText(String.valueOf(QBLVDRAPE_DEFAULT_VALUE));
        mEndQBLWEIGHEDValue.setText(String.valueOf(QBLWEIGHED_DEFAULT_VALUE));
        mEndQBLVDRAPEValue.setText(String.valueOf(QBLVDRAPE_DEFAULT_VALUE));
        mQBLWEIGHEDDurationValue.setText(String.valueOf(QBLWEIGHED_DEFAULT_DURATION_VALUE));
        mQBLVDRAPEDurationValue.setText(String.valueOf(QBLVDRAPE_DEFAULT_DURATION_VALUE));

        mStartQBLWEIGHEDSlider = (SeekBar) findViewById(R.id.QBLWEIGHEDstartslider);
        mStartQBLVDRAPESlider = (SeekBar) findViewById(R.id.QBLVDRAPEstartslider);
        mEndQBLWEIGHEDSlider = (SeekBar) findViewById(R.id.QBLWEIGHEDendslider);
        mEndQBLVDRAPESlider = (SeekBar) findViewById(R.id.QBLVDRAPEendslider);
        // All four sliders span 0..4000, the same range buildPacket clamps the text fields to.
        mStartQBLWEIGHEDSlider.setMax(4000);
        // The listener is attached before setProgress, so later setProgress calls, including those
        // in loadtrend and buildPacket, update the text and the slider color.
        mStartQBLWEIGHEDSlider.setOnSeekBarChangeListener(this);
        mStartQBLWEIGHEDSlider.setProgress(QBLWEIGHED_DEFAULT_VALUE);
        mEndQBLWEIGHEDSlider.setMax(4000);
        mEndQBLWEIGHEDSlider.setOnSeekBarChangeListener(this);
        mEndQBLWEIGHEDSlider.setProgress(QBLWEIGHED_DEFAULT_VALUE);
        mStartQBLVDRAPESlider.setMax(4000);
        mStartQBLVDRAPESlider.setOnSeekBarChangeListener(this);
        mStartQBLVDRAPESlider.setProgress(QBLVDRAPE_DEFAULT_VALUE);
        mEndQBLVDRAPESlider.setMax(4000);
        mEndQBLVDRAPESlider.setOnSeekBarChangeListener(this);
        mEndQBLVDRAPESlider.setProgress(QBLVDRAPE_DEFAULT_VALUE);

        // Setup the spinners for the yes/no selection.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingQBLWEIGHEDStart = ((Spinner)findViewById(R.id.QBLWEIGHEDexistingstart));
        mExistingQBLWEIGHEDStart.setAdapter(yesnoAdapter);
        mExistingQBLVDRAPEStart = ((Spinner)findViewById(R.id.QBLVDRAPEexistingstart));
        mExistingQBLVDRAPEStart.setAdapter(yesnoAdapter);

        // setup bluetooth advertiser
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Open database client and create the table if it does not exist yet
        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);
        // Load existing values from settings file
        String filename = "hesssettings.txt";
        String settingsdata = " ";
        try { // open the file for reading
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                // The file must have been written with writeUTF, since readUTF expects its two-byte
                // length prefix.
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001),Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Get qbl address - if this settings value is missing we'll just use a "0000".
        String qbladdr = getXMLTagContents(settingsdata, "<qbladdr>", "</qbladdr>");
        if (qbladdr == null) {
            qbladdr = "0000";
        }
        // qbladdr must hold at least four hex digits; for example, "1A2B" gives MSB 0x1A and LSB
        // 0x2B. Shorter text makes substring throw, and non-hex text makes parseInt throw.
        deviceAddressMSB = (char)Integer.parseInt(qbladdr.substring(0,2),16);  // first two nibbles of the unit hex address
        deviceAddressLSB = (char)Integer.parseInt(qbladdr.substring(2,4),16);  // second two nibbles

        deviceType = 0x1D;      // packet data type (byte 0x1D)
        transactionType = 0x02; // transaction type (byte 0x02)

        // Show the unit address (for information)
        TextView displayQBLAddr = (TextView) findViewById(R.id.qblunitaddress);
        displayQBLAddr.setText(getResources().getString(R.string.System_UnitAddressQBL) + qbladdr);

        // Now go load up a trend if one was specified
        Intent intent = getIntent();
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");
        // A missing SCENARIO_NAME extra arrives as null, but loadtrend calls equals on the
        // scenario name.
        loadtrend(scenarioname, trendname);

    } // end of onCreate()

    /**
     * Handle the up button by going back.
     */
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /*****************************************************************************
     * Resume from other activity.
     *****************************************************************************/
    @Override
    protected void onResume()
    {
        super.onResume();

        // See if button delay period has elapsed; allows buttons to be clicked again
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // Check that Bluetooth is on and the phone supports BLE.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Bluetooth missing or off; ask the user to enable it
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    } // end of onResume()

    /*****************************************************************************
     * Pause from other activity.
     *****************************************************************************/
    @Override
    protected void onPause()
    {
        super.onPause();
        // Advertising stops when the screen leaves the foreground, whatever delayed stops are
        // still pending.
        stopAdvertising(); // stop advertising
    } // end of onPause()

    @Override
    protected void onDestroy()
    {
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    } // end of onDestroy()

    /*****************************************************************************
     * Start BLE Advertisement.
     *****************************************************************************/
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) return;

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(65535, buildPacket())
                .build();

        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable),
                    Toast.LENGTH_SHORT).show();
        }

        // The start time is stamped after every start. A pending stop from an earlier start then
        // sees the newer time and skips stopping, so a restart stays alive for its full 1500 ms.
        advertiseStarted = System.currentTimeMillis();
        //Delay ending advertisement
        final Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The comparison is strictly greater, so the stop fires only once the whole
                // timeout has passed since the latest start.
                if (System.currentTimeMillis() > advertiseStarted+advertiseTimeout) {
                    // stop advertising if timeout expired
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);

    } // End of startAdvertising()

    /*****************************************************************************
     * Stop BLE Advertisement.
     *****************************************************************************/
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }
    // End of stopAdvertising()

    /*****************************************************************************
     * Restart BLE Advertisement.
     *****************************************************************************/
    private void restartAdvertising() {
        // Stopping first lets startAdvertising reuse the same callback. The new packet is built
        // from the field values as they are at this moment.
        stopAdvertising();
        startAdvertising();
    } // end of restartAdvertising()
    
    /*****************************************************************************
     * Check for Bluetooth availability.
     *****************************************************************************/
    private boolean isBluetoothAvailable() {
        // This checks the default adapter rather than the field and requires both isEnabled and
        // STATE_ON, so it reports false while Bluetooth is turning on or off.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled()
                && BluetoothAdapter.STATE_ON == mBluetoothAdapter.getState()) {
            // Bluetooth is enabled.
            return true;
        }
        return false;
    } // end of isBluetoothAvailable()

    /**********************************************************************************
     * QBL button click actions.
     **********************************************************************************/
    public void onQBLClick(View v)
    {
        // Check if delay timer function allows button to be clicked again
        transmitClickable = false;
        // A click counts only when more than 1000 ms have passed since the last accepted one.
        // clickWait is set when the activity is constructed, so clicks in its first second are
        // ignored.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
        if (transmitClickable==true) {
            // The delay window restarts only for accepted clicks, so rapid repeated clicks do not
            // keep extending it.
            clickWait = System.currentTimeMillis();

            final Button transmitButton =(Button)findViewById(R.id.QBLButton);
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();
            restartAdvertising();
        }
        // Delay ending advertisement a little longer
        final Handler forceAdvertiseEnd = new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (System.currentTimeMillis() > advertiseStarted+advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    } // end of onQBLClick

    /**********************************************************************************
     * The next three functions are used to handle the SeekBar dragging
     **********************************************************************************/
    @Override
    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
    {
        // Determine which field this belongs to and update accordingly
        if (seekBar.equals(mStartQBLWEIGHEDSlider)) {
            setQBLWEIGHEDSliderColor(progress, mStartQBLWEIGHEDSlider);
            mStartQBLWEIGHEDValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndQBLWEIGHEDSlider)) {
            setQBLWEIGHEDSliderColor(progress, mEndQBLWEIGHEDSlider);
            mEndQBLWEIGHEDValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mStartQBLVDRAPESlider)) {
            setQBLVDRAPESliderColor(progress, mStartQBLVDRAPESlider);
            mStartQBLVDRAPEValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndQBLVDRAPESlider)) {
            setQBLVDRAPESliderColor(progress, mEndQBLVDRAPESlider);
            mEndQBLVDRAPEValue.setText(String.valueOf(progress));
        }
    } // end of onProgressChanged() for seekbars

    @Override
    public void onStartTrackingTouch (SeekBar seekBar)
    {// allow the button again once the delay period has elapsed
        // Touching a slider also re-enables transmitting after the delay, though onQBLClick
        // recomputes the flag on every click anyway.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }

    @Override
    public void onStopTrackingTouch (SeekBar seekBar)
    {// do nothing
    }

    /**********************************************************************************
     * Slider color changer.
     **********************************************************************************/
    public void setQBLWEIGHEDSliderColor(Integer progress, SeekBar seekbar)
    {
        int RGB;
        int rgb;
        // Maps 0..4000 through blue, cyan, green, yellow and red in four 1000-step bands, each
        // moving one channel between 55 and 255. For example, 0 gives (0, 55, 255), 1000 gives (0,
        // 255, 255), 3000 gives (255, 255, 0) and 4000 gives (255, 55, 0).
        if (progress <= 2000) {
            RGB = progress / 20;
            if (progress <= 1000) {
                rgb = ((100 - (RGB * 2)) * 2);
                setProgressBarColor(seekbar, Color.rgb(0, 255 - rgb, 255));
            } else {
                rgb = (RGB - 50) * 2;
                setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (rgb * 2)));
            }
        } else {
            RGB = (progress / 20) - 100;
            if (progress <= 3000) {
                rgb = ((100 - (RGB * 2)) * 2);
                setProgressBarColor(seekbar, Color.rgb(255 - rgb, 255, 0));
            } else {
                rgb = (RGB - 50) * 2;
                setProgressBarColor(seekbar, Color.rgb(255, 255 - (rgb * 2), 0));
            }
        }
    }
    /**
     * Same mapping as setQBLWEIGHEDSliderColor; keep the two in step.
     */
    public void setQBLVDRAPESliderColor(Integer progress, SeekBar seekbar)
    {
        int RGB;
        int rgb;
        if (progress <= 2000) {
            RGB = progress / 20;
            if (progress <= 1000) {
                rgb = ((100 - (RGB * 2)) * 2);
                setProgressBarColor(seekbar, Color.rgb(0, 255 - rgb, 255));
            } else {
                rgb = (RGB - 50) * 2;
                setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (rgb * 2)));
            }
        } else {
            RGB = (progress / 20) - 100;
            if (progress <= 3000) {
                rgb = ((100 - (RGB * 2)) * 2);
                setProgressBarColor(seekbar, Color.rgb(255 - rgb, 255, 0));
            } else {
                rgb = (RGB - 50) * 2;
                setProgressBarColor(seekbar, Color.rgb(255, 255 - (rgb * 2), 0));
            }
        }
    }

    /**********************************************************************************
     * Slider color changer.
     **********************************************************************************/
    public void setProgressBarColor(SeekBar seekbar, int NewColor)
    {// Change seekbar color, which uses a layerlist
        // The progress drawable must be a LayerDrawable whose progressshape layer is a
        // ClipDrawable, or the casts throw ClassCastException. SRC_IN tints only that layer.
        LayerDrawable layerDrawable = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(NewColor, PorterDuff.Mode.SRC_IN);
    }

    /*****************************************************************************
     * Build a packet.
     *
     *****************************************************************************/
    private byte[]  buildPacket()
    {
        // Byte layout: header and two zero bytes, type, address MSB and LSB, transaction type, the
        // two trends in bytes 7 to 18, two zero bytes, the random byte, then the checksum. Adding
        // a field means resizing the array and moving the checksum index.
        byte[] thePacket = new byte[23];
        int bytevalue;
        int checksum = 0x00; // starting value for checksum
        int addtochecksum; // byte added to checksum

        // load necessary bytes
        thePacket[0] = 0x01;
        thePacket[1] = 0x00; //custom company ID
        thePacket[2] = 0x00; //custom company part B
        thePacket[3] = (byte)deviceType;
        thePacket[4] = (byte)deviceAddressMSB;  // device address MSB
        thePacket[5] = (byte)deviceAddressLSB;  // device address LSB
        thePacket[6] = (byte)transactionType;

        // Load in values for transmision. First see if these exceed max and reset accordingly.
        try {
            // Each field is clamped by rewriting its text and then parsing it again, so the screen
            // shows exactly what is sent. Anything below 1, including negatives, becomes 0, and
            // non-numeric text also becomes 0.
            if (Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString()) > 4000) {
                mStartQBLWEIGHEDValue.setText(String.valueOf(4000));
            }
            if (Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString()) < 1) {
                mStartQBLWEIGHEDValue.setText(String.valueOf(0));
            }
        } catch (NumberFormatException e) {
            mStartQBLWEIGHEDValue.setText(String.valueOf(0));
        }
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing; keep 0 as the argument
        }
        // The value was clamped to 0..4000 above, so it fits in two bytes, high byte first. For
        // example, 4000 = 0x0FA0 is sent as 0x0F, 0xA0.
        thePacket[7] = (byte)((bytevalue >> 8) & 0xff); //MSN
        thePacket[8] = (byte)(bytevalue & 0xff); //LSN

        try {
            if (Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString()) > 4000) {
                mEndQBLWEIGHEDValue.setText(String.valueOf(4000));
            }
            if (Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString()) < 1) {
                mEndQBLWEIGHEDValue.setText(String.valueOf(0));
            }
        } catch (NumberFormatException e) {
            mEndQBLWEIGHEDValue.setText(String.valueOf(0));
        }
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing; keep 0 as the argument
        }
        thePacket[9] = (byte)((bytevalue >> 8) & 0xff); //MSN
        thePacket[10] = (byte)(bytevalue & 0xff); //LSN

        try {
            if (Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString()) > 250) {
                mQBLWEIGHEDDurationValue.setText(String.valueOf(250));
            }
            if (Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString()) < 5) {
                mQBLWEIGHEDDurationValue.setText(String.valueOf(5));
            }
        } catch (NumberFormatException e) {
            mQBLWEIGHEDDurationValue.setText(String.valueOf(QBLWEIGHED_DEFAULT_DURATION_VALUE));
        }
        bytevalue = QBLWEIGHED_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing; keep default as the value
        }
        // Duration is clamped to 5..250 so that a single byte holds it. Non-numeric text falls
        // back to the default of 30.
        thePacket[11] = (byte)(bytevalue & 0xff); //LSN Only

        bytevalue = 0x01; // Yes
        // This compares against the localized Yes string, so the flag is 1 only when the spinner
        // shows exactly that text. Any other selection sends 0.
        if (! mExistingQBLWEIGHEDStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) { bytevalue = 0x00; } // set to 0x00 if not yes
        thePacket[12] = (byte)(bytevalue & 0xff);

        try {
            if (Integer.parseInt(mStartQBLVDRAPEValue.getText().toString()) > 4000) {
                mStartQBLVDRAPEValue.setText(String.valueOf(4000));
            }
            if (Integer.parseInt(mStartQBLVDRAPEValue.getText().toString()) < 1) {
                mStartQBLVDRAPEValue.setText(String.valueOf(0));
            }
        } catch (NumberFormatException e) {
            mStartQBLVDRAPEValue.setText(String.valueOf(0));
        }
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartQBLVDRAPEValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing; keep 0 as the argument
        }
        thePacket[13] = (byte)((bytevalue >> 8) & 0xff); //MSN
        thePacket[14] = (byte)(bytevalue & 0xff); //LSN

        try {
            if (Integer.parseInt(mEndQBLVDRAPEValue.getText().toString()) > 4000) {
                mEndQBLVDRAPEValue.setText(String.valueOf(4000));
            }
            if (Integer.parseInt(mEndQBLVDRAPEValue.getText().toString()) < 1) {
                mEndQBLVDRAPEValue.setText(String.valueOf(0));
            }
        } catch (NumberFormatException e) {
            mEndQBLVDRAPEValue.setText(String.valueOf(0));
        }
        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mEndQBLVDRAPEValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing; keep 0 as the argument
        }
        thePacket[15] = (byte)((bytevalue >> 8) & 0xff); //MSN
        thePacket[16] = (byte)(bytevalue & 0xff); //LSN

        try {
            if (Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString()) > 250) {
                mQBLVDRAPEDurationValue.setText(String.valueOf(250));
            }
            if (Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString()) < 5) {
                mQBLVDRAPEDurationValue.setText(String.valueOf(5));
            }
        } catch (NumberFormatException e) {
            mQBLVDRAPEDurationValue.setText(String.valueOf(QBLVDRAPE_DEFAULT_DURATION_VALUE));
        }
        bytevalue = QBLVDRAPE_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString());
        } catch (NumberFormatException e) {
            // do nothing; keep default as the value
        }
        thePacket[17] = (byte)(bytevalue & 0xff); //LSN Only

        bytevalue = 0x01; // Yes
        if (! mExistingQBLVDRAPEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) { bytevalue = 0x00; } // set to 0x00 if not yes
        thePacket[18] = (byte)(bytevalue & 0xff);

        // Update all sliders from the text fields
        mStartQBLWEIGHEDSlider.setProgress(Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString()));
        mEndQBLWEIGHEDSlider.setProgress(Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString()));
        mStartQBLVDRAPESlider.setProgress(Integer.parseInt(mStartQBLVDRAPEValue.getText().toString()));
        mEndQBLVDRAPESlider.setProgress(Integer.parseInt(mEndQBLVDRAPEValue.getText().toString()));

        // remaining bytes
        thePacket[19] = 0x00; //dummy byte
        thePacket[20] = 0x00; //dummy byte
        // nextInt(255) yields 0 to 254, so this byte is never 0xFF. It also makes packets with
        // identical settings differ from one another.
        thePacket[21] = (byte) (new Random().nextInt(255) & 0xFF); //Final byte - random

        // Now generate the transmission checksum (just adds all elements in thePacket together)
        for (int i=0; i < thePacket.length-1; i++) {
            addtochecksum = thePacket[i] & 0xff;
            checksum = checksum + addtochecksum;
        }
        // The last byte makes the low byte of the sum of all 23 bytes equal 0xFF. For example, if
        // bytes 0 to 21 add up to 0x1234, the low byte 0x34 gives a checksum of 0xCB, and 0x34 +
        // 0xCB = 0xFF.
        thePacket[22] = (byte) (0xff - (checksum & 0xff));

        return thePacket;
    } // end of buildPacket()

    /**
     * Load an existing trend from the database. Fills values into the display. The transmission packet
     * itself is generated later when data gets broadcast.
     */
    public void loadtrend(String scenarioName, String trendName)
    {
        // Create the query to select the specific trend data, then execute it
        String trenddata = null;
        String tagdatafound = null;
        String dbScenarioName = scenarioName;
        // scenarioName must not be null. The localized general entry is stored in the database
        // under the fixed name "-- General --".
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {dbScenarioName = "-- General --";}
        // Rows with Changed = 'D' are excluded. When several rows match, only the first row's Tags
        // are used.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND " +
                "Scenario=? AND " +
                "Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbScenarioName, String.valueOf(trendName)});
        // if there's a value returned, put it into the trend string; if nothing found, default is null
        if (sqlCursor.moveToFirst()) { trenddata = sqlCursor.getString(0); }
        sqlCursor.close(); // now that text is captured, close the cursor

        // Go through the trend data and pull back out the individual elements into the fields,
        if (trenddata != null) {
            tagdatafound = getXMLTagContents(trenddata, "<startqblweighed>", "</startqblweighed>");
            if (tagdatafound == null) { tagdatafound = "0"; }
            mStartQBLWEIGHEDValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endqblweighed>", "</endqblweighed>");
            // A missing end tag defaults to 4000, the slider maximum, while a missing start tag
            // defaults to 0.
            if (tagdatafound == null) { tagdatafound = "4000"; }
            mEndQBLWEIGHEDValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<qblweighedduration>", "</qblweighedduration>");
            if (tagdatafound == null) { tagdatafound = "30"; }
            mQBLWEIGHEDDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<existingqblweighedstart>", "</existingqblweighedstart>");
            // Stored flags are compared with the English Yes string whatever the display language,
            // while buildPacket compares the spinner with the localized one.
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {mExistingQBLWEIGHEDStart.setSelection(0);}
            else {mExistingQBLWEIGHEDStart.setSelection(1);} // selection dropdown box values: 0=yes; 1=no
            tagdatafound = getXMLTagContents(trenddata, "<startqblvdrape>", "</startqblvdrape>");
            if (tagdatafound == null) { tagdatafound = "0"; }
            mStartQBLVDRAPEValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endqblvdrape>", "</endqblvdrape>");
            if (tagdatafound == null) { tagdatafound = "4000"; }
            mEndQBLVDRAPEValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<qblvdrapeduration>", "</qblvdrapeduration>");
            if (tagdatafound == null) { tagdatafound = "30"; }
            mQBLVDRAPEDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<existingqblvdrapestart>", "</existingqblvdrapestart>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {mExistingQBLVDRAPEStart.setSelection(0);}
            else {mExistingQBLVDRAPEStart.setSelection(1);} // selection dropdown box values: 0=yes; 1=no

            // Update all sliders from the text fields
            mStartQBLWEIGHEDSlider.setProgress(Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString()));
            mEndQBLWEIGHEDSlider.setProgress(Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString()));
            mStartQBLVDRAPESlider.setProgress(Integer.parseInt(mStartQBLVDRAPEValue.getText().toString()));
            mEndQBLVDRAPESlider.setProgress(Integer.parseInt(mEndQBLVDRAPEValue.getText().toString()));

            // update display information to show what trend is loaded
            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            displayScenName.setText("Scenario: " + scenarioName);
            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: " + trendName);

            // Show a message
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            // Show a message
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
        return;
    } // end of loadtrend()
    
    /*****************************************************************************
     * A support routine that just picks out what's inside an XML tag in a string
     *
     * @param data Incoming string to process
     * @param startTag String defined as start of tag we're trying to locate
     * @param endTag String defined as end of tag we're trying to locate
     *
     * @return String The contents found between the start and end tags, or null if nothing was found
     *****************************************************************************/
    public String getXMLTagContents(String data, String startTag, String endTag)
    {
        // Locate both tags and return what lies between them
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if ((taStart >= 0) && (taEnd >= 0)) {
            return data.substring( startTag.length() + taStart, taEnd);
        }
        return null;
    } // end of getXMLTagContents()

} // end of qbl_activity
