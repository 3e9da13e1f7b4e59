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
import java.util.Random;

public class hess_scenarios_dopp_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "hess_scen_dopp_act";
    private static final String DATABASE_NAME = "TrendsDB";

    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final int advertiseTimeout = 1500; //milliseconds
    private static final int DOPPPULSE_DEFAULT_DURATION_VALUE = 30;
    private static final int DOPPPULSE_DEFAULT_VALUE = 59;
    private static final int MIN_DOPPPULSE_SLIDER_VALUE = 1;

    private long advertiseStarted = System.currentTimeMillis();
    boolean transmitClickable = true;
    int transmitClickDelay = 1000; //milliseconds
    long clickWait = System.currentTimeMillis();

    private SeekBar mStartDOPPPulseSlider;
    private TextView mStartDOPPPulseValue, mEndDOPPPulseValue, mDOPPPulseDurationValue;
    private SeekBar mEndDOPPPulseSlider;
    private Spinner mExistingDOPPPulseStart;
    private Spinner mDOPPWaveType;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    char deviceType = 0x00;
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00;
    char deviceAddressLSB = 0x00;

    private SQLiteDatabase db;
    private String dbQuery;

    private Toolbar toolbar;

    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_dopp_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartDOPPPulseValue = (TextView) findViewById(R.id.dopppulsestart);
        mEndDOPPPulseValue = (TextView) findViewById(R.id.dopppulseend);
        mDOPPPulseDurationValue = (TextView) findViewById(R.id.dopppulseduration);
        mDOPPPulseDurationValue.setText(String.valueOf(DOPPPULSE_DEFAULT_DURATION_VALUE));

        mStartDOPPPulseSlider = (SeekBar) findViewById(R.id.dopppulsestartslider);
        mEndDOPPPulseSlider = (SeekBar) findViewById(R.id.dopppulseendslider);

        // Progress runs from 0 to 299 and is shown as progress+1, so the text covers 1 to 300.
        // This matches the clamp in buildPacket.
        mStartDOPPPulseSlider.setMax(300 - MIN_DOPPPULSE_SLIDER_VALUE); //increase scale by one because we are unable to decrement slider to less than 0
        mStartDOPPPulseSlider.setOnSeekBarChangeListener(this);
        // The listener is set first so that this call fills the text ("60") and the colour. A
        // progress equal to the current one would not trigger the callback.
        mStartDOPPPulseSlider.setProgress(DOPPPULSE_DEFAULT_VALUE);

        mEndDOPPPulseSlider.setMax(300 - MIN_DOPPPULSE_SLIDER_VALUE); //increase scale by one because we are unable to decrement slider to less than 0
        mEndDOPPPulseSlider.setOnSeekBarChangeListener(this);
        mEndDOPPPulseSlider.setProgress(DOPPPULSE_DEFAULT_VALUE);

        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingDOPPPulseStart = (Spinner) findViewById(R.id.dopppulseexistingstart);
        mExistingDOPPPulseStart.setAdapter(yesnoAdapter);

        ArrayAdapter<CharSequence> DOPPWaveTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.dopplerwavetype_array, R.layout.hess_spinner_item);
        DOPPWaveTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mDOPPWaveType = (Spinner) findViewById(R.id.doppwavetype);
        mDOPPWaveType.setAdapter(DOPPWaveTypeAdapter);

        // Get BluetoothAdapter and the LE advertiser
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        db = openOrCreateDatabase(DATABASE_NAME,MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);
        DataInputStream dis;
        String filename = "hesssettings.txt";
        // A non-empty placeholder that contains no tags, so a missing or unreadable file falls
        // through to the default address.
        String settingsdata = " ";
        try {
            dis = new DataInputStream(openFileInput(filename));
            // The file must have been written with writeUTF. readUTF expects its two-byte length
            // prefix.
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

        String doppaddr = getXMLTagContents(settingsdata,"<doppaddr>","</doppaddr>");
        if(doppaddr == null) //set default value if no saved value
            doppaddr = "0000";
        // The address must start with four hex digits: two for the MSB and two for the LSB. For
        // example, "1A2F" gives 0x1A and 0x2F. A shorter or non-hex value throws here.
        String output = doppaddr.substring(0,2);
        deviceAddressMSB = (char)Integer.parseInt(output,16);
        output = doppaddr.substring(2,4);
        deviceAddressLSB = (char)Integer.parseInt(output,16);
        deviceType = 0x1B;
        transactionType = 0x02;
        TextView displayDOPPAddr = (TextView) findViewById(R.id.doppunitaddress);
        displayDOPPAddr.setText(getResources().getString(R.string.System_UnitAddressDopp)+doppaddr);

        Intent intent = getIntent();
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");
        loadtrend(scenarioname,trendname);
    }

    //
    // Used to support back arrow in toolbar
    //
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Re-enable transmit and check Bluetooth onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        if((clickWait+transmitClickDelay) < System.currentTimeMillis()){
            transmitClickable = true;
        }

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            // The activity closes while the enable request is shown. The return prevents the LE
            // check from calling finish a second time.
            finish();
            return;
        }

        // check if your phone supports BLE. If not, then close this Activity.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps the packet from being broadcast after the screen is left.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /*
     * Start advertising the packet
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) {
            return;
        }

        // A timeout of 0 means the stack never stops advertising by itself. The delayed stop
        // below, the 5 s stop in onDOPPClick and onPause are what end it.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // As advertising structures, the 16-bit service UUID takes 4 bytes and the manufacturer
        // field takes 2+2+23 = 27. Together they fill the 31-byte legacy advertising payload, so
        // the packet has no room to grow.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket())
                .build();

        if (isBluetoothAvailable())
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        else
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable),Toast.LENGTH_SHORT).show();

        // This is set even when Bluetooth was unavailable and nothing started. The stop that
        // follows is then harmless.
        advertiseStarted = System.currentTimeMillis(); //track when transmit was started
        final Handler advertiseEnd = new Handler(); //advertise stop timer
        advertiseEnd.postDelayed(new Runnable() {
            public void run() {
                // advertiseStarted moves forward on every restart. A timer left over from an
                // earlier start therefore finds its window not yet passed and does nothing. Only
                // the timer from the latest start stops advertising, about 1.5 s after that start.
                if(System.currentTimeMillis() > (advertiseStarted+advertiseTimeout)) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    /*
     * Stop Advertising
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /*
     * Stops advertising (which may or may not already be in progress) and starts advertising.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /*
     * Verify that Bluetooth is available and running
     */
    private boolean isBluetoothAvailable() {
        // The result requires the default adapter to be present, enabled and fully in STATE_ON. A
        // transitional state counts as unavailable.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled() &&
                (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON));
    }

    //
    // Button to trigger the start of broadcasting packet
    public void onDOPPClick(View v) {
        transmitClickable = false;
        // A click is acted on only when more than transmitClickDelay has passed since the last
        // accepted click. clickWait moves only on accepted clicks.
        if((clickWait+transmitClickDelay) < System.currentTimeMillis()){
            transmitClickable = true;
        }
        if(transmitClickable) //if clickable, then click event can be processed
        {
            clickWait = System.currentTimeMillis(); //button clicked, so use this as new time to enable button
            //code to make button red when transmitting
            final Button transmitButton = (Button) findViewById(R.id.DOPPButton);
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate()
                    .setDuration(2000)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            transmitButton.setTextColor(Color.BLACK);
                        }
                    })
                    .start();
            restartAdvertising();
        }

        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        final Handler forceAdvertiseEnd = new Handler(); //advertise stop timer
        forceAdvertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    /*
     * The callback on how the advertising went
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

    /*
      Build the transmit packet
     */
    private byte[] buildPacket() {
        int bytevalue;
        int i, checksum = 0;
        final int PACKET_SIZE = 23;
        byte b;
        byte[] thePacket = new byte[PACKET_SIZE];

        thePacket[0] = (byte) 0x01;
        thePacket[1] = (byte) 0x00;
        thePacket[2] = (byte) 0x00;
        thePacket[3] = (byte) deviceType;
        thePacket[4] = (byte) deviceAddressMSB;
        thePacket[5] = (byte) deviceAddressLSB;
        thePacket[6] = (byte) transactionType;
        // Check start dopp pulse value range
        try {
            if (Integer.parseInt(mStartDOPPPulseValue.getText().toString()) > 300)
                mStartDOPPPulseValue.setText("300");
            if (Integer.parseInt(mStartDOPPPulseValue.getText().toString()) < 1)
                mStartDOPPPulseValue.setText("1");
        }
        catch (NumberFormatException ex) {
            // The slider default of 59 is shown as 60, so the text fallback adds one to match.
            mStartDOPPPulseValue.setText(String.valueOf(DOPPPULSE_DEFAULT_VALUE+1)); //default value if improper value
        }

        bytevalue = 1; //min value as default value if improper value
        try {
            bytevalue = Integer.parseInt(mStartDOPPPulseValue.getText().toString());
        }
        catch (NumberFormatException ignored)
        {}
        // Pulse values go up to 300, which does not fit in one byte, so they are sent big-endian
        // in two bytes. For example, 300 = 0x012C is sent as 0x01, 0x2C.
        thePacket[7] = (byte) ((bytevalue >> 8) & 0xFF);  //DOPP Start Pulse - MSB
        thePacket[8] = (byte) (bytevalue & 0xFF);  //DOPP Start Pulse - LSB

        // Check end dopp pulse value range
        try {
            if (Integer.parseInt(mEndDOPPPulseValue.getText().toString()) > 300)
                mEndDOPPPulseValue.setText("300");
            if (Integer.parseInt(mEndDOPPPulseValue.getText().toString()) < 1)
                mEndDOPPPulseValue.setText("1");
        }
        catch (NumberFormatException ex) {
            mEndDOPPPulseValue.setText(String.valueOf(DOPPPULSE_DEFAULT_VALUE+1)); //default value if improper value
        }

        bytevalue = 300; //max value as default value if improper value
        try {
            bytevalue = Integer.parseInt(mEndDOPPPulseValue.getText().toString());
        }
        catch (NumberFormatException ignored)
        {}
        thePacket[9] = (byte)((bytevalue >> 8) & 0xFF);  //DOPP End Pulse - MSB
        thePacket[10] = (byte)(bytevalue & 0xFF);  //DOPP End Pulse - LSB

        // Check doppler pulse duration range
        try {
            if (Integer.parseInt(mDOPPPulseDurationValue.getText().toString()) > 250)
                mDOPPPulseDurationValue.setText("250");
            if (Integer.parseInt(mDOPPPulseDurationValue.getText().toString()) < 5)
                mDOPPPulseDurationValue.setText("5");
        }
        catch (NumberFormatException ex) {
            mDOPPPulseDurationValue.setText(String.valueOf(DOPPPULSE_DEFAULT_DURATION_VALUE)); //default value if improper value
        }

        bytevalue = 30; //default value if improper value
        try {
            bytevalue = Integer.parseInt(mDOPPPulseDurationValue.getText().toString());
        }
        catch (NumberFormatException ignored)
        {}
        // The duration is clamped to 5 to 250, so it fits in one unsigned byte.
        thePacket[11] = (byte)(bytevalue & 0xFF);  //DOPP Pulse Duration

        bytevalue = 1; //yes is default
        // Only an exact match with the Yes string sends 1. No, or anything else, sends 0.
        if(!mExistingDOPPPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            bytevalue = 0; //no
        thePacket[12] = (byte)(bytevalue & 0xFF);  //DOPP Existing Pulse Values at Start.

        bytevalue = 0; //triphasic is default
        // The wave code is chosen by exact match with the displayed string and takes values 0 to
        // 9. Any text that matches none of them is sent as 0.
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Triphasic)))
            bytevalue = 0;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Biphasic)))
            bytevalue = 1;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_Monophasic)))
            bytevalue = 2;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart1)))
            bytevalue = 3;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart2)))
            bytevalue = 4;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalHeart3)))
            bytevalue = 5;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_FetalBloodFlow)))
            bytevalue = 6;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_MaternalSounds)))
            bytevalue = 7;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_PlacentalSounds)))
            bytevalue = 8;
        if(mDOPPWaveType.getSelectedItem().toString().equals(getResources().getString(R.string.DopplerWaveTypeArray_None)))
            bytevalue = 9;
        thePacket[13] = (byte)(bytevalue & 0xFF);  //DOPP Wave Type

        // After the clamping above, both texts always hold an integer from 1 to 300, so these
        // parses cannot fail. The progress is set back to the text value minus one, which also
        // refreshes the colour and text through onProgressChanged.
        mStartDOPPPulseSlider.setProgress(Integer.parseInt(mStartDOPPPulseValue.getText().toString()) - 1);
        mEndDOPPPulseSlider.setProgress(Integer.parseInt(mEndDOPPPulseValue.getText().toString()) - 1);

        thePacket[14] = 0x00; //byte pattern fields = unused
        thePacket[15] = 0x00; //byte pattern fields = unused
        thePacket[16] = 0x00; //byte pattern fields = unused
        thePacket[17] = 0x00; //byte pattern fields = unused
        thePacket[18] = 0x00; //byte pattern fields = unused
        thePacket[19] = 0x00; //byte pattern fields = unused
        thePacket[20] = (byte)0x00; //byte pattern fields = unused
        //last byte field before the checksum is a random number to make the packet unique
        Random rand = new Random();
        // nextInt(255) yields 0 to 254, so this byte is never 0xFF. It changes on every build, so
        // two transmits with the same settings still produce different packets.
        thePacket[21]  = (byte)(rand.nextInt(255) & 0xFF); //random byte

        // The sum of all 23 bytes, kept to its low byte, must come to 255. Byte 22 is therefore
        // 255 minus the low byte of the sum of bytes 0 to 21. For example, if those bytes sum to
        // 0x1A3, the low byte is 163, so byte 22 is 92, and 0x1A3 + 92 = 0x1FF. Any change to
        // bytes 0 to 21 must happen before this loop.
        for (i = 0; i < 22; i++) { //check sum of entire packet must be 255
            b = thePacket[i];
            bytevalue = b & 0xFF;
            checksum += bytevalue;
        }
        b = (byte)(checksum & 0xFF);
        b = (byte)((byte)255 - b);
        thePacket[22] = (byte)b; //checksum byte

        return thePacket;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { //called to change slider color and changed number
        // fromUser is ignored, so text and colour follow both dragging and setProgress calls made
        // in code.
        if(seekBar.equals(mStartDOPPPulseSlider)){
            setDOPPPulseSliderColor(progress,mStartDOPPPulseSlider);
            mStartDOPPPulseValue.setText(String.valueOf(progress+1));
        }
        else if(seekBar.equals(mEndDOPPPulseSlider)){
            setDOPPPulseSliderColor(progress,mEndDOPPPulseSlider);
            mEndDOPPPulseValue.setText(String.valueOf(progress+1));
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if((clickWait+transmitClickDelay) < System.currentTimeMillis()){
            transmitClickable = true; //re-enable transmit once the click delay has passed
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /*
     * Method to change color of slider. Colors run blue -> cyan -> green -> yellow -> red
     * over the slider range, in steps of 75 values.
     * Colors used are of the form r,g,b with values from 0 to 255
     */
    public void setDOPPPulseSliderColor(Integer progress, SeekBar seekbar) {
        int scalecolor2;

        // Integer division makes the colour change every 3 steps. Each component runs from 55 to
        // 255, not from 0. For example, at p = 1 the colour is (0,55,255), at p = 75 it is
        // (0,255,255) and at p = 150 it is (0,255,55).
        if(progress + 1 <= 150) {
            scalecolor2 = (((progress + 1) / 3) * 2); //scale from 0 to 100 over progress range 1 to 150 to enable division
            if((progress + 1) <= 75) {
                setProgressBarColor(seekbar,Color.rgb(0,255-((100-scalecolor2*2)*2),255)); //blue to cyan
            }
            else {
                setProgressBarColor(seekbar,Color.rgb(0,255,255-(((scalecolor2-50)*2)*2))); //cyan to green
            }
        }
        else {
            // For example, at p = 151 the colour is (55,255,0), at p = 225 it is (255,255,0) and
            // at p = 300 it is (255,55,0).
            scalecolor2 = (((((progress + 1) / 3) - 50) * 2)); //scale from 0 to 100 over progress range 151 to 300 to enable division
            if((progress + 1) <= 225) {
                setProgressBarColor(seekbar,Color.rgb(255-((100-scalecolor2*2)*2),255,0)); //green to yellow
            }
            else {
                setProgressBarColor(seekbar,Color.rgb(255,255-(((scalecolor2-50)*2)*2),0)); //yellow to red
            }
        }
    }

    /*
     * Assigning the new color to the progress bar of slider
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        // The seek bar's progress drawable must be a LayerDrawable whose R.id.progressshape layer
        // is a ClipDrawable. Otherwise the cast or the lookup fails. SRC_IN replaces the colour
        // but keeps the shape's alpha.
        ClipDrawable d1 = (ClipDrawable) ((LayerDrawable)seekbar.getProgressDrawable())
                .findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /*
     * Open the selected Trend and load the saved values
     */
    public void loadtrend(String scenarioName, String trendName)
    {
        String tagdatafound;
        String dbScenarioName = scenarioName;
        // The localized label for the general scenario is stored under the fixed key "-- General
        // --".
        if(dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName = "-- General --";
        // Rows marked 'D' in Changed are excluded. The names are bound as parameters, not pasted
        // into the SQL.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbScenarioName, String.valueOf(trendName)});
        String trenddata;
        // Only the first matching row is used.
        if(sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        else
            trenddata = null; //no data found for TREND
        sqlCursor.close();

        if(trenddata != null) //check that data is available for display of trend
        {
            String startdopppulse = "<startdopppulse>";
            String enddopppulse = "</startdopppulse>";
            tagdatafound = getXMLTagContents(trenddata,startdopppulse,enddopppulse); //get strings as bytes custom xml tag value
            if(tagdatafound == null) //set default value if no saved value
                tagdatafound = "1";
            mStartDOPPPulseValue.setText(tagdatafound);

            String enddopppulseEndTag = "<enddopppulse>";
            String enddopppulseValue = "</enddopppulse>";
            tagdatafound = getXMLTagContents(trenddata,enddopppulseEndTag,enddopppulseValue); //get strings as bytes custom xml tag value
            if(tagdatafound == null) //set default value if no saved value
                tagdatafound = "300";
            mEndDOPPPulseValue.setText(tagdatafound);

            String dopppulsetagStart = "<dopppulseduration>";
            String dopppulsetagEnd = "</dopppulseduration>";
            tagdatafound = getXMLTagContents(trenddata,dopppulsetagStart,dopppulsetagEnd); //get strings as bytes custom xml tag value
            if(tagdatafound == null) //set default value if no saved value
                tagdatafound = "30";
            mDOPPPulseDurationValue.setText(tagdatafound);

            String existingdopppulsestartStartTag = "<existingdopppulsestart>";
            String existingdopppulsestartEndTag = "</existingdopppulsestart>";
            tagdatafound = getXMLTagContents(trenddata,existingdopppulsestartStartTag,existingdopppulsestartEndTag); //get strings as bytes custom xml tag value
            if(tagdatafound == null) //set default value if no saved value
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            // Index 0 is Yes and index 1 is No. Any saved value other than the English Yes selects
            // No.
            if(tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                mExistingDOPPPulseStart.setSelection(0);
            else
                mExistingDOPPPulseStart.setSelection(1);

            String doppwavetypeStartTag = "<doppwavetype>";
            String doppwavetypeEndTag = "</doppwavetype>";
            tagdatafound = getXMLTagContents(trenddata,doppwavetypeStartTag,doppwavetypeEndTag); //get strings as bytes custom xml tag value
            if(tagdatafound == null) //set default value if no saved value
                tagdatafound = getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic);
            // These indices must follow the order of dopplerwavetype_array. Saved values are
            // compared with the English strings, so stored trends do not depend on the display
            // language. An unknown value leaves the current selection.
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Triphasic)))
                mDOPPWaveType.setSelection(0);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Biphasic)))
                mDOPPWaveType.setSelection(1);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_Monophasic)))
                mDOPPWaveType.setSelection(2);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart1)))
                mDOPPWaveType.setSelection(3);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart2)))
                mDOPPWaveType.setSelection(4);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalHeart3)))
                mDOPPWaveType.setSelection(5);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_FetalBloodFlow)))
                mDOPPWaveType.setSelection(6);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_MaternalSounds)))
                mDOPPWaveType.setSelection(7);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_PlacentalSounds)))
                mDOPPWaveType.setSelection(8);
            if(tagdatafound.equals(getResources().getString(R.string.English_DopplerWaveTypeArray_None)))
                mDOPPWaveType.setSelection(9);

            // The saved start and end pulse values must be integers, or these parses throw.
            mStartDOPPPulseSlider.setProgress(Integer.parseInt(mStartDOPPPulseValue.getText().toString()) - 1);
            mEndDOPPPulseSlider.setProgress(Integer.parseInt(mEndDOPPPulseValue.getText().toString()) - 1);

            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            displayScenName.setText("Scenario: "+scenarioName);
            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: "+trendName);
            //generated toast to show successful operation
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the text between the first start tag and the first end tag. It returns null if
     * either tag is absent. Nested or repeated tags are not handled, and an end tag found before
     * the start tag makes substring throw.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) //get string from start and end tag
    {
        String tagContents = null;
        int taStart,taEnd;

        taStart = data.indexOf(startTag);
        taEnd = data.indexOf(endTag);
        if(taStart>=0 && taEnd>=0)
        {
            tagContents = data.substring(taStart+startTag.length(),taEnd); //grab the tag contents
        }
        return tagContents;
    }
}
