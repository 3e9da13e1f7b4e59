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

/**
 * Used to send simulated GLUCO information.
 */

//*****************************************************************************
// GLUCO Transmitter Advertisement packet format (23 bytes):
// 0) Packet header byte (1)
// 1-2) Reserved
// 3) Device Type Identifier
// 4) Hess Device Identifier MSB
// 5) Hess Device Identifier LSB
// 6) Transaction Type ID
// 7-8) uint16 Starting value
// 9-10) uint16 Ending value
// 11) uint8 Duration value
// 12) uint8 Existing start flag
// 13-20) Reserved
// 21) Comm Identifier to separate messages from the same device
// 22) Checksum: complement of the sum of bytes 0-21
//*****************************************************************************

public class hess_scenarios_gluco_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    private static final int GLUCO_DEFAULT_VALUE = 80;
    private static final int GLUCO_DEFAULT_DURATION_VALUE = 30;

    private Toolbar toolbar;

    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothAdapter mBluetoothAdapter;
    private static final String TAG = "hess_scen_gluco_act";
    private long advertiseStarted=System.currentTimeMillis(); //Used to stop advertising after setting amount of time
    private static final int advertiseTimeout=1500; //Time in ms for advertisement packet to transmit

    private Spinner mExistingGLUCOStart;
    private SeekBar mStartGLUCOSlider;
    private SeekBar mEndGLUCOSlider;
    private TextView mStartGLUCOValue;
    private TextView mEndGLUCOValue;
    private TextView mGLUCODurationValue;

    boolean transmitClickable=true; //Used to block button so multiple transmissions wont occur at the same time
    int transmitClickDelay=1000; //Block button for x milliseconds
    long clickWait=System.currentTimeMillis(); //default for button blocking

    char deviceType=0; //device type code
    char transactionType=0; //transaction type code
    char deviceAddressMSB=0; //high order set address
    char deviceAddressLSB=0; //low order set address

    public static final ParcelUuid GENERICACCESS_SERVICE =
            ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    private static final String DATABASE_NAME = "TrendsDB"; //Name of the database
    private String dbQuery;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_gluco_page);

        //*****************************************************************************
        // Set the action toolbar
        //*****************************************************************************
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        //Use the toolbar as the action bar
        setSupportActionBar(toolbar);
        //Display back home button on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //*****************************************************************************
        // Find and set GLUCO value textboxes and sliders
        //*****************************************************************************
        mStartGLUCOValue = (TextView) findViewById(R.id.GLUCOstart);
        mEndGLUCOValue = (TextView) findViewById(R.id.GLUCOend);
        mGLUCODurationValue = (TextView) findViewById(R.id.GLUCOduration);
        //Sets the start number box to the default value
        mStartGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        mEndGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        mGLUCODurationValue.setText(String.valueOf(GLUCO_DEFAULT_DURATION_VALUE));
        //Assign seek bars to seek bar var's, set max values, set change listeners, set default values
        mStartGLUCOSlider = (SeekBar) findViewById(R.id.GLUCOstartslider);
        mEndGLUCOSlider = (SeekBar) findViewById(R.id.GLUCOendslider);
        mStartGLUCOSlider.setMax(700);
        // The listener is registered before setProgress so the change event sets the text box and
        // the bar colour. Progress starts at 0, so setting 80 is a real change that fires the
        // event.
        mStartGLUCOSlider.setOnSeekBarChangeListener(this);
        //Send the default value to the slider which will change the text box as well
        mStartGLUCOSlider.setProgress(GLUCO_DEFAULT_VALUE);
        mEndGLUCOSlider.setMax(700);
        mEndGLUCOSlider.setOnSeekBarChangeListener(this);
        //Send the default value to the slider which will change the text box as well
        mEndGLUCOSlider.setProgress(GLUCO_DEFAULT_VALUE);

        //*****************************************************************************
        // Create and Set Yes No spinner list
        //*****************************************************************************
        final ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,R.array.yesno_array,R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingGLUCOStart = (Spinner)findViewById(R.id.GLUCOexistingstart);
        mExistingGLUCOStart.setAdapter(yesnoAdapter);

        //*****************************************************************************
        // Create and Access Information Packet for Advertisements
        //*****************************************************************************
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager mBluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Read once at creation. getBluetoothLeAdvertiser returns null when Bluetooth is off or LE
        // advertising is unsupported, which makes start and stop no-ops.
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        //*****************************************************************************
        // Create Trend Database Connection
        //*****************************************************************************
        db=openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        //Query describing the database structure
        dbQuery="CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        //*****************************************************************************
        // Load the settings from settings data file into data variable
        //*****************************************************************************
        String filename="hesssettings.txt";
        // If the file cannot be read, this single space stays, so the tag lookup returns null and
        // the address falls back to "0000".
        String settingsdata=" ";
        try {
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            // readUTF expects the length-prefixed string format written by
            // DataOutputStream.writeUTF.
            try {
                settingsdata=dis.readUTF(); //Read the settings date from the file
            } finally {
                dis.close();
            }
        }
        catch (FileNotFoundException e) {
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0001),Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            Toast.makeText(this,getResources().getString(R.string.System_FileErr0002),Toast.LENGTH_SHORT).show();

            e.printStackTrace();
        }

        //Fill global vars with predefined GLUCO device ID, transmit type ID
        String glucoaddr = getXMLTagContents(settingsdata,"<glucoaddr>","</glucoaddr>");
        if(glucoaddr==null) {
            glucoaddr="0000"; //Default value if loading does not work
        }
        // glucoaddr needs at least four hex digits. For example, "1A2B" gives MSB 0x1A and LSB
        // 0x2B.
        deviceAddressMSB=(char)Integer.parseInt(glucoaddr.substring(0, 2), 16);
        deviceAddressLSB=(char)Integer.parseInt(glucoaddr.substring(2,4), 16);
        deviceType=0x1a; //GLUCO device type code
        transactionType=0x02; //transaction type code for button click

        TextView displayGLUCOAddr;
        displayGLUCOAddr = (TextView) findViewById(R.id.glucounitaddress);
        displayGLUCOAddr.setText(getResources().getString(R.string.System_UnitAddressGluco) + glucoaddr);

        //*****************************************************************************
        // Load the trend data into the main page view
        //*****************************************************************************
        Intent intent = getIntent(); //Get the information that was passed into this activity by the start of this activity
        String scenarioname = intent.getStringExtra("SCENARIO_NAME"); //Get the scenario name from intent
        String trendname = intent.getStringExtra("TREND_NAME"); //Get the trend name from intent
        //Call function to load trend data
        loadtrend(scenarioname, trendname);
    }

    //*****************************************************************************
    // When the up button is pressed this will be called
    //*****************************************************************************
    @Override
    public boolean onSupportNavigateUp(){
        //This method is called when the up button is pressed. Just the pop back stack.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the transmit button when the click delay has already passed while the
        // activity was in the background.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            // The activity closes after asking to enable Bluetooth, so it has to be opened again
            // once Bluetooth is on.
            finish();
            return; //Just makes sure nothing after this is run
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops advertising when leaving the screen so the packet is not broadcast in the
        // background.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) return;

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0) //Max duration of advertisement in ms
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        //Data Field is Limited to 29 Bytes
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket()) //Company Identifier Code 0xFFFF = Testing Manufacture ID
                .build();

        if(isBluetoothAvailable()){
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        }else{
            //BT may be off
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show(); //Bluetooth Unavailable
        }

        //Start a timer to remove the advertisements after they are sent
        advertiseStarted=System.currentTimeMillis(); //log when the advertisements started again
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Every restart resets advertiseStarted, so a timer left over from an earlier
                // click finds too little elapsed time and leaves the newer advertisement running.
                // For example, with starts at 0 ms and 1200 ms, the first timer fires at 1500 ms
                // and 1500 is not past 1200 + 1500.
                if(System.currentTimeMillis()>advertiseStarted+advertiseTimeout){ //Stop advertisements if they have been running for the set duration
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null)
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    private boolean isBluetoothAvailable() {
        //Returns true if bluetooth is present, enabled and on
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The STATE_ON check also excludes an adapter that is still turning on or off.
        return (adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON);
    }

    //Callback logs the result of starting the advertisement
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: " + errorCode);
        }
    };

    //onGLUCOClick is called when the transmit button is pressed
    public void onGLUCOClick(View v){
        transmitClickable=false;
        // Clicks within 1000 ms of the last accepted click are ignored. clickWait is updated only
        // on accepted clicks.
        if(clickWait+transmitClickDelay<System.currentTimeMillis()) { //Check to make sure minimum delay between button clicks is met
            transmitClickable=true;
        }
        if(transmitClickable){
            clickWait=System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.GLUCOButton);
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
            restartAdvertising(); //Transmit new advertisements each time button clicked
        }
        //Start a timer to remove the advertisements after they are sent
        Handler forceAdvertiseEnd = new Handler();
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                   stopAdvertising();
               }
            }
        }, 5000); //5 seconds should force advertisement to stop
    }

    //******************************************************************************
    // Overload functions for the Seekbar listener
    //******************************************************************************
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(mStartGLUCOSlider)) {
            //Change bar slider back ground color
            setGLUCOSliderColor(progress,mStartGLUCOSlider);
            //Display the current progress of SeekBar
            mStartGLUCOValue.setText(String.valueOf(progress));
        }
        else if(seekBar.equals(mEndGLUCOSlider)) {
            //Change bar slider back ground color
            setGLUCOSliderColor(progress,mEndGLUCOSlider);
            //Display the current progress of SeekBar
            mEndGLUCOValue.setText(String.valueOf(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if(clickWait+transmitClickDelay<System.currentTimeMillis()) { //Check to make sure minimum delay between button clicks is met
            transmitClickable=true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    //******************************************************************************
    // Function to set the color of the on screen slider bar
    //******************************************************************************
    public void setGLUCOSliderColor(Integer progress, SeekBar seekbar) {
        if(progress<=175){
            //Blue to cyan
            Integer NormalizedProgress=(progress/7)*2;
            // Each colour band maps progress onto 0..100 in steps of 7. For example, 0 gives
            // rgb(0,55,255) and 175 gives rgb(0,255,255). Every component stays within 55..255 for
            // progress 0..700.
            Integer ColorValG=255-((100-(NormalizedProgress*2))*2);
            Integer ColorValB=255; //Blue always full bright
            setProgressBarColor(seekbar,Color.rgb(0,ColorValG,ColorValB));
        } else if (progress <= 350) {
            //Cyan to green
            Integer NormalizedProgress=(progress/7)*2;
            Integer ColorValG=255; //Green always full bright
            // 350 normalizes to 100, so blue falls to 55, giving rgb(0,255,55).
            Integer ColorValB=255-(((NormalizedProgress-50)*2)*2);
            setProgressBarColor(seekbar,Color.rgb(0,ColorValG,ColorValB));
        } else if (progress <= 525) {
            //Green to yellow
            Integer NormalizedProgress=((progress/7)-50)*2;
            Integer ColorValR=255-((100-(NormalizedProgress*2))*2);
            Integer ColorValG=255; //Green always full bright
            setProgressBarColor(seekbar,Color.rgb(ColorValR,ColorValG,0));
        } else {
            //Yellow to red
            Integer NormalizedProgress=((progress/7)-50)*2;
            Integer ColorValR=255; //Red always full bright
            // 700 normalizes to 100, so green falls to 55, giving rgb(255,55,0).
            Integer ColorValG=255-(((NormalizedProgress-50)*2)*2);
            Integer ColorValB=0;
            setProgressBarColor(seekbar,Color.rgb(ColorValR,ColorValG,ColorValB));
        }
    }

    //Change the color of the seek bar progress layer
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        // This requires the seek bar's progress drawable to be a LayerDrawable holding a
        // ClipDrawable with id progressshape. Any other drawable throws a ClassCastException or
        // NullPointerException here.
        ClipDrawable d = (ClipDrawable)((LayerDrawable)seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    private byte[] buildPacket(){
        int bytevalue=0;
        int checksum=0;
        // The layout follows the packet format table at the top of the class. Indexes 0-21 are
        // fixed fields and 22 is the checksum, so the length must stay 23.
        byte thePacket[] = new byte[23]; //Buffer for all sections of packet with one byte for checksum

        thePacket[0]= (byte) (1); //Packet header
        thePacket[1]= 0; //Reserved
        thePacket[2]= 0; //Reserved
        thePacket[3]= (byte) (deviceType); //Type of device for transmit
        thePacket[4]= (byte) (deviceAddressMSB); //Device address MSB
        thePacket[5]= (byte) (deviceAddressLSB); //Device address LSB
        thePacket[6]= (byte) (transactionType); //Transaction type

        //GLUCO Start value
        try{
            if(Integer.parseInt(mStartGLUCOValue.getText().toString())>700){
                mStartGLUCOValue.setText("700"); //Do not let value go over
            }
            // A value below 1 becomes "0", so 0 is kept and negative input is raised to 0.
            if(Integer.parseInt(mStartGLUCOValue.getText().toString())<1){
                mStartGLUCOValue.setText("0"); //Do not let value go under
            }
        }catch (NumberFormatException nfe){ //If not a number set check value is contents are parse-able
            mStartGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        }
        try{
            bytevalue=Integer.parseInt(mStartGLUCOValue.getText().toString());
        } catch (NumberFormatException nfe){ //If not a valid int set tags value to default
            bytevalue=0;
        }
        // Values are written big-endian, high byte first. For example, 80 gives 0x00 0x50 and 700
        // gives 0x02 0xBC. The clamping above keeps start and end within 0..700, so they always
        // fit in uint16.
        thePacket[7]= (byte) ((bytevalue >> 8) & 0xff);
        thePacket[8]= (byte) (bytevalue & 0xff);

        //GLUCO End value
        try{
            if(Integer.parseInt(mEndGLUCOValue.getText().toString())>700){
                mEndGLUCOValue.setText("700"); //Do not let value go over
            }
            if(Integer.parseInt(mEndGLUCOValue.getText().toString())<1){
                mEndGLUCOValue.setText("0"); //Do not let value go under
            }
        }catch (NumberFormatException nfe){ //If not a number set check value is contents are parse-able
            mEndGLUCOValue.setText(String.valueOf(GLUCO_DEFAULT_VALUE));
        }
        try{
            bytevalue=Integer.parseInt(mEndGLUCOValue.getText().toString());
        } catch (NumberFormatException nfe){ //If not a valid int set tags value to default
            bytevalue=0;
        }
        thePacket[9]= (byte) ((bytevalue >> 8) & 0xff);
        thePacket[10]= (byte) (bytevalue & 0xff);

        //GLUCO Duration Value
        try{
            if(Integer.parseInt(mGLUCODurationValue.getText().toString())>250){
                mGLUCODurationValue.setText("250"); //Do not let value go over
            }
            if(Integer.parseInt(mGLUCODurationValue.getText().toString())<5){
                mGLUCODurationValue.setText("5"); //Do not let value go under
            }
        }catch (NumberFormatException nfe){ //If not a number set check value is contents are parse-able
            mGLUCODurationValue.setText(String.valueOf(GLUCO_DEFAULT_DURATION_VALUE));
        }
        try{
            bytevalue=Integer.parseInt(mGLUCODurationValue.getText().toString());
        } catch (NumberFormatException nfe){ //If not a valid int set tags value to default
            bytevalue=GLUCO_DEFAULT_DURATION_VALUE;
        }
        // Duration is clamped to 5..250 above, so it fits in the single uint8 byte without losing
        // bits.
        thePacket[11]= (byte) (bytevalue & 0xff);

        //Existing Start
        bytevalue=0;
        // This compares against the localized Yes text, because the spinner shows translated
        // items. Yes sends 1 and anything else sends 0.
        if(mExistingGLUCOStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue=1;
        }
        thePacket[12]= (byte) (bytevalue & 0xff);

        //Borrow this to set static slider
        mStartGLUCOSlider.setProgress(Integer.parseInt(mStartGLUCOValue.getText().toString()));
        mEndGLUCOSlider.setProgress(Integer.parseInt(mEndGLUCOValue.getText().toString()));

        thePacket[13]= 0; //Reserved Bytes
        thePacket[14]= 0; //Reserved Bytes
        thePacket[15]= 0; //Reserved Bytes
        thePacket[16]= 0; //Reserved Bytes
        thePacket[17]= 0; //Reserved Bytes
        thePacket[18]= 0; //Reserved Bytes
        thePacket[19]= 0; //Reserved Bytes
        thePacket[20]= 0; //Reserved Bytes
        // nextInt(255) yields 0..254, so the comm ID is never 0xFF.
        thePacket[21]= (byte) ((new Random().nextInt(255)) & 0xff); //COMM ID

        //Checksum calculation
        for(int i=0;i<22;i++){ //Calculate checksum
            bytevalue=thePacket[i] & 0xff; //Get right byte
            checksum+=bytevalue; //Sum the values for each byte
        }
        // The checksum is 255 minus the low byte of the sum of bytes 0-21, so bytes 0-22 together
        // always sum to 0xFF modulo 256. For example, a sum of 0x1A3 has low byte 0xA3, giving
        // 0x5C, and 0xA3 + 0x5C = 0xFF. Any byte written after this line would break the check.
        thePacket[22]= (byte) ((255-(checksum & 0xff))); //Complement

        return thePacket;
    }

    //**********************************************************************************************
    // Loads a trend data based on the scenario name and trendname specified
    //**********************************************************************************************
    public void loadtrend(String scenarioname,String trendname){
        String trenddata=null;
        String tagdatafound="0";

        String dbScenarioName=scenarioname;
        // The localized label for the general scenario is mapped to the fixed stored name, so
        // lookups work in any language. scenarioname must be non-null or equals throws.
        if(dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
            dbScenarioName="-- General --"; //Make sure this is a forced value in database. Translation could change this!
        }

        //*****************************************************************************
        // Load trend and data from database table
        //*****************************************************************************
        dbQuery="SELECT Tags FROM Trends WHERE Changed <> \'D\' AND Type=\'GLUCO\' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbScenarioName,String.valueOf(trendname)});
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0); //Should pull tag data from the only line fetched
        }
        sqlCursor.close();
        if(trenddata!=null) {
            //*****************************************************************************
            // Load trend data from loaded set of data
            //*****************************************************************************
            tagdatafound=getXMLTagContents(trenddata,"<startgluco>","</startgluco>");
            tagdatafound=tagdatafound==null?"0":tagdatafound;
            mStartGLUCOValue.setText(tagdatafound);
            tagdatafound=getXMLTagContents(trenddata,"<endgluco>","</endgluco>");
            // When tags are missing, the defaults are start 0, end 700, duration 30 and existing
            // start Yes.
            tagdatafound=tagdatafound==null?"700":tagdatafound;
            mEndGLUCOValue.setText(tagdatafound);
            tagdatafound=getXMLTagContents(trenddata,"<glucoduration>","</glucoduration>");
            tagdatafound=tagdatafound==null?"30":tagdatafound;
            mGLUCODurationValue.setText(tagdatafound);
            tagdatafound=getXMLTagContents(trenddata,"<existingglucostart>","</existingglucostart>");
            tagdatafound=tagdatafound==null?getResources().getString(R.string.English_YesNoArray_Yes):tagdatafound;
            // Stored values use the English Yes string. Spinner position 0 is taken to be Yes and
            // 1 No, matching the order of yesno_array.
            if(tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))){ //Keep text fixed to ENGLISH or contents will not change to height state if language is selected
                mExistingGLUCOStart.setSelection(0);
            }else{
                mExistingGLUCOStart.setSelection(1);
            }

            //*****************************************************************************
            // Make sure sliders have proper data value
            //*****************************************************************************
            mStartGLUCOSlider.setProgress(Integer.parseInt(mStartGLUCOValue.getText().toString()));
            mEndGLUCOSlider.setProgress(Integer.parseInt(mEndGLUCOValue.getText().toString()));

            //*****************************************************************************
            // Display the name of the trend and the scenario in the top left of the screen
            //*****************************************************************************
            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            displayScenName.setText("Scenario: "+scenarioname);
            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: "+trendname);

            //*****************************************************************************
            // Alert user
            //*****************************************************************************
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();

        } else {
            //*****************************************************************************
            // Alert user
            //*****************************************************************************
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    //**********************************************************************************************
    // Takes XML data, the start tag and the end tag and returns data between them
    //**********************************************************************************************
    public String getXMLTagContents(String data,String starttag, String endtag){
        String tagcontents=null;
        // Only the first occurrence of each tag is used, and there is no nesting or attribute
        // handling. For example, "<a>12</a>" with tags "<a>" and "</a>" gives substring(3, 5),
        // which is "12". A missing tag gives null.
        int taStart=data.indexOf(starttag); //Get starting index for start tag
        int taEnd=data.indexOf(endtag); //Get ending index for end tag
        if(taStart>=0&&taEnd>=0) { //If both tags found
            //*****************************************************************************
            // Get tag value
            //*****************************************************************************
            tagcontents=data.substring(starttag.length()+taStart, taEnd); //Get data after end of start tag index the end of the data is just before starting index of end tag
        } //End if both tags found
        return tagcontents;
    }

}
