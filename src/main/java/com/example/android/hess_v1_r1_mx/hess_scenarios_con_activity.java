/*
 * Edits one stored trend through four sliders, two duration labels and eight spinners, and
 * broadcasts the current settings as a 23-byte Bluetooth LE manufacturer-data packet. onCreate
 * builds the controls with defaults, reads a four-hex-digit unit address from a settings file,
 * opens the TrendsDB database and calls loadtrend, which overwrites the controls from the trend's
 * Tags text. The slider labels are the packet's source: onProgressChanged writes them, and
 * buildPacket reads, clamps and packs them. A button click runs onCONClick, then
 * restartAdvertising and startAdvertising, and delayed handlers stop the advertisement about 1.5 s
 * later; onPause also stops it.
 */
package com.example.android.hess_v1_r1_mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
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
 * Registered in onCreate as the change listener of all four sliders, so onProgressChanged tells
 * them apart by comparing its SeekBar argument with each slider field.
 */
public class hess_scenarios_con_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    //misc
    private static final String TAG = "hess_scen_con_act";

    //constants
    private static final int MIN_CONDUR_SLIDER_VALUE = 15; //VALUE+MIN_CONDUR_SLIDER_VALUE
    /**
     * onCreate writes the duration defaults into the labels, and buildPacket reuses them when a
     * duration label does not parse.
     */
    private static final int CONTOCO_DEFAULT_DURATION_VALUE = 30;
    private static final int CONDUR_DEFAULT_DURATION_VALUE = 30;
    /**
     * Starting progress of both CONTOCO sliders, and the text buildPacket restores when a CONTOCO
     * label does not parse.
     */
    private static final int CONTOCO_DEFAULT_VALUE = 70;
    /**
     * This is raw slider progress, not the shown value: with the offset of 15 the CONDUR labels
     * start at 60.
     */
    private static final int CONDUR_DEFAULT_VALUE = 45;
    /**
     * Milliseconds an advertisement may run before the delayed runnables stop it.
     */
    private static final int advertiseTimeout = 1500;

    /**
     * Service UUID added to every advertisement beside the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    //UI elements and related
    private TextView mStartCONTOCOValue;
    private TextView mEndCONTOCOValue;
    private TextView mCONTOCODurationValue;
    private Spinner mExistingCONTOCOStart;
    private TextView mStartCONDURValue;
    private TextView mEndCONDURValue;
    private TextView mCONDURDurationValue;
    private Spinner mExistingCONDURStart;
    private Spinner mCONTOCOBASESpinner;
    private Spinner mCONTOCOVARSpinner;
    private Spinner mCONTOCOPEAKVARSpinner;
    private Spinner mCONINTSpinner;
    private Spinner mCONTOCOTYPESpinner;
    private Spinner mCONCOUPLETSSpinner;
    /**
     * Each slider and its label stay in step: a slider change rewrites its label, and buildPacket
     * and loadtrend move the slider back to whatever the label holds.
     */
    private SeekBar mStartCONTOCOSlider;
    private SeekBar mEndCONTOCOSlider;
    private SeekBar mStartCONDURSlider;
    private SeekBar mEndCONDURSlider;
    private Toolbar toolbar;

    //Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Time of the latest startAdvertising call. Delayed stop runnables compare against it, so a
     * newer start keeps an older runnable from stopping the newer advertisement.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Debounce flag for the transmit button; onCONClick, onResume and onStartTrackingTouch set it
     * true only once transmitClickDelay ms have passed since clickWait.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted transmit click.
     */
    long clickWait = System.currentTimeMillis();
    /**
     * Header values copied into bytes 3 to 6 of each packet; onCreate sets the type and
     * transaction fields to fixed numbers.
     */
    char deviceType = 0;
    char transactionType = 0;
    /**
     * Each half of the unit address is parsed from two hex digits of the settings text, so it lies
     * between 0 and 255.
     */
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    //SQL settings
    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * Opened in onCreate, queried by loadtrend and closed in onDestroy.
     */
    private SQLiteDatabase db;
    /**
     * Reused by onCreate for the table creation and by loadtrend for its select.
     */
    private String dbQuery;

    /**
     * Order matters here: the labels must exist before the sliders get their listeners, the
     * database must be open before loadtrend runs, and loadtrend comes last so a found trend
     * replaces the defaults set above.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hess_scenarios_con_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled by onSupportNavigateUp, which behaves like the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get references to all our layout elements
        mStartCONTOCOValue = (TextView) findViewById(R.id.contocostart);
        mEndCONTOCOValue = (TextView) findViewById(R.id.contocoend);
        mCONTOCODurationValue = (TextView) findViewById(R.id.contocoduration);
        mStartCONDURValue = (TextView) findViewById(R.id.condurstart);
        mEndCONDURValue = (TextView) findViewById(R.id.condurend);
        mCONDURDurationValue = (TextView) findViewById(R.id.condurduration);

        //durations are not controlled by slider so set their default values here
        mCONTOCODurationValue.setText(String.valueOf(CONTOCO_DEFAULT_DURATION_VALUE));
        mCONDURDurationValue.setText(String.valueOf(CONDUR_DEFAULT_DURATION_VALUE));

        mStartCONTOCOSlider = (SeekBar) findViewById(R.id.contocostartslider);
        mStartCONDURSlider = (SeekBar) findViewById(R.id.condurstartslider);
        mEndCONTOCOSlider = (SeekBar) findViewById(R.id.contocoendslider);
        mEndCONDURSlider = (SeekBar) findViewById(R.id.condurendslider);

        // The listener is attached before setProgress, so the resulting onProgressChanged call
        // fills the label and tints the bar.
        mStartCONTOCOSlider.setMax(100);
        mStartCONTOCOSlider.setOnSeekBarChangeListener(this);
        mStartCONTOCOSlider.setProgress(CONTOCO_DEFAULT_VALUE);

        mEndCONTOCOSlider.setMax(100);
        mEndCONTOCOSlider.setOnSeekBarChangeListener(this);
        mEndCONTOCOSlider.setProgress(CONTOCO_DEFAULT_VALUE);

        // A maximum of 105 plus the offset of 15 gives shown values from 15 to 120, the same range
        // buildPacket clamps to.
        mStartCONDURSlider.setMax(105);
        mStartCONDURSlider.setOnSeekBarChangeListener(this);
        mStartCONDURSlider.setProgress(CONDUR_DEFAULT_VALUE);

        mEndCONDURSlider.setMax(105);
        mEndCONDURSlider.setOnSeekBarChangeListener(this);
        mEndCONDURSlider.setProgress(CONDUR_DEFAULT_VALUE);

        // One adapter backs all three yes/no spinners; loadtrend treats position 0 as yes and
        // position 1 as no.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(
                this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mExistingCONTOCOStart = (Spinner) findViewById(R.id.contocoexistingstart);
        mExistingCONTOCOStart.setAdapter(yesnoAdapter);
        mExistingCONTOCOStart.setSelection(0);

        mExistingCONDURStart = (Spinner) findViewById(R.id.condurexistingstart);
        mExistingCONDURStart.setAdapter(yesnoAdapter);
        mExistingCONDURStart.setSelection(0);

        mCONCOUPLETSSpinner = (Spinner) findViewById(R.id.concouplets);
        mCONCOUPLETSSpinner.setAdapter(yesnoAdapter);
        // Couplets start at position 1, which loadtrend's mapping treats as no.
        mCONCOUPLETSSpinner.setSelection(1);

        ArrayAdapter<CharSequence> fiftybyfivesAdapter = ArrayAdapter.createFromResource(
                this, R.array.fiftybyfives_array, R.layout.hess_spinner_item);
        fiftybyfivesAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);


        mCONTOCOBASESpinner = (Spinner) findViewById(R.id.contocobase);
        mCONTOCOBASESpinner.setAdapter(fiftybyfivesAdapter);
        // Position 4 is where loadtrend puts the entry "20", which buildPacket sends as base index
        // 4.
        mCONTOCOBASESpinner.setSelection(4);

        ArrayAdapter<CharSequence> thirtybythreesAdapter = ArrayAdapter.createFromResource(
                this, R.array.thirtybythrees_array, R.layout.hess_spinner_item);
        thirtybythreesAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONTOCOVARSpinner = (Spinner) findViewById(R.id.contocovar);
        mCONTOCOVARSpinner.setAdapter(thirtybythreesAdapter);
        // The VAR and PEAKVAR spinners share this adapter; their defaults, positions 1 and 4,
        // match the entries "3" and "12" that loadtrend uses as fallbacks.
        mCONTOCOVARSpinner.setSelection(1);

        mCONTOCOPEAKVARSpinner = (Spinner) findViewById(R.id.contocopeakvar);
        mCONTOCOPEAKVARSpinner.setAdapter(thirtybythreesAdapter);
        mCONTOCOPEAKVARSpinner.setSelection(4);

        ArrayAdapter<CharSequence> conintAdapter = ArrayAdapter.createFromResource(
                this, R.array.conint_array, R.layout.hess_spinner_item);
        conintAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONINTSpinner = (Spinner) findViewById(R.id.conint);
        mCONINTSpinner.setAdapter(conintAdapter);
        // Position 4 is where loadtrend puts the ConIntArray_2_5m entry, the same fallback it uses
        // when the tag is missing.
        mCONINTSpinner.setSelection(4);

        ArrayAdapter<CharSequence> contocotypeAdapter = ArrayAdapter.createFromResource(
                this, R.array.contocotype_array, R.layout.hess_spinner_item);
        contocotypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONTOCOTYPESpinner = (Spinner) findViewById(R.id.contocotype);
        mCONTOCOTYPESpinner.setAdapter(contocotypeAdapter);
        mCONTOCOTYPESpinner.setSelection(0);


        // Get the system bluetooth service and its LE advertiser
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // With no adapter the advertiser stays null; startAdvertising and stopAdvertising then
        // return without doing anything, and onResume finishes the activity.
        mBluetoothAdapter = btManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Opened here because loadtrend, at the end of onCreate, reads from it.
        db = this.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // Trend settings live in the Tags column as tag-delimited text; loadtrend skips rows whose
        // Changed value is 'D'.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        String filename = "hesssettings.txt";
        String settingsdata = " ";
        try {
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                // readUTF expects the modified UTF-8 form with a two-byte length prefix, as
                // written by DataOutputStream.writeUTF, so the settings file must be stored that
                // way.
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (FileNotFoundException fnf) {
            // In either failure case settingsdata stays a single space, no tag is found, and the
            // address falls back to "0000".
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException ioe) {
            Toast.makeText(hess_scenarios_con_activity.this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            ioe.printStackTrace();
        }

        //values are stored as text in XML format with tags
        String fetaladdr = getXMLTagContents(settingsdata, "<fetaladdr>", "</fetaladdr>");
        if (fetaladdr == null) {fetaladdr = "0000";}

        // The address needs at least four hex digits; for example "1A2B" gives MSB 0x1A (26) and
        // LSB 0x2B (43).
        String output = fetaladdr.substring(0, 2);
        int decoded = Integer.parseInt(output, 16);
        deviceAddressMSB = (char)decoded;

        output = fetaladdr.substring(2, 4);
        decoded = Integer.parseInt(output, 16);
        deviceAddressLSB = (char)decoded;

        // buildPacket fills the payload bytes only when transactionType is 2, so this value turns
        // on bytes 7 to 21.
        deviceType = 23;
        transactionType = 2;

        //populate fetal addr label
        TextView displayCONAddr = (TextView) findViewById(R.id.fetalconunitaddress);
        // The label shows the raw address text, not the parsed bytes.
        displayCONAddr.setText(getResources().getString(R.string.System_UnitAddressFM) + fetaladdr);

        // The scenario and trend names come from the launching intent and select the row that
        // loadtrend reads.
        Intent intent = getIntent();
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");
        loadtrend(scenarioname, trendname);
    }

    /**
     * Returning true tells the toolbar that the up action was handled.
     */
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the transmit button if the one-second debounce ran out while the activity was
        // hidden.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {transmitClickable = true;}
        // Without an enabled adapter the user is sent to the system enable prompt and this screen
        // closes, so it must be opened again once Bluetooth is on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            //Bluetooth is disabled
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }
        // A device without LE support cannot advertise, so the screen closes after a short
        // message.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps the advertisement from running on after the screen leaves the
        // foreground.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        // The database opened in onCreate stays open for the activity's whole life and is closed
        // only here.
        if (db != null) {db.close();}
        super.onDestroy();
    }

    /**
     * The callback only logs the outcome; the same instance must be passed to stopAdvertising so
     * that the matching advertisement is stopped.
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
     * A fresh packet is built on every call, so each advertisement carries the current control
     * values and a new random byte.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) {return;}
        // A timeout of 0 means the system never ends the advertisement by itself, so the delayed
        // runnable below is what stops it.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // The packet travels as manufacturer data under ID 0xFFFF, next to the service UUID; the
        // device name and TX power are not included.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF,buildPacket())
                .build();
        // The LE advertiser is obtained once in onCreate, so Bluetooth state is checked again here
        // before each start.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();}

        //stop advertising once it has run for 1.5s
        advertiseStarted = System.currentTimeMillis();
        // Worked case: a start at t=0 posts a check for t=1500. If a click restarted at t=1000,
        // advertiseStarted is 1000, the check at 1500 fails, and the later runnable at 2500 does
        // the stop.
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout)) {stopAdvertising();}
            }
        }, advertiseTimeout);

    }

    private void stopAdvertising() {
        // The shared callback identifies the advertisement started in startAdvertising; nothing
        // happens when no advertiser was found.
        if (mBluetoothLeAdvertiser != null) {mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);}
    }

    private void restartAdvertising() {
        // Stopping first ends any advertisement still running under the same callback, so the new
        // packet replaces the old one.
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Reads the default adapter fresh on each call, so it reflects Bluetooth being switched off
     * after onCreate; it requires both isEnabled and the STATE_ON state.
     */
    private boolean isBluetoothAvailable(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isAvailable = false;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {isAvailable=true;}
        }
        return isAvailable;
    }

    /**
     * Accepts a click only if more than transmitClickDelay ms have passed since the last accepted
     * one; for example, clicks at 0, 600 and 1200 ms start advertising at 0 and 1200 only.
     */
    public void onCONClick(View v) {
        // The flag is cleared first, so the time check below alone decides this click.
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {transmitClickable = true;}
        if (transmitClickable) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.CONButton);
            transmitButton.setTextColor(Color.RED); //give the user UI feedback
            // The animator has no property changes set; its end action after 2000 ms restores the
            // text colour.
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();
            // Builds a new packet from the current controls and replaces any advertisement still
            // running.
            restartAdvertising();
        }
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        Handler forceAdvertiseEnd = new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);

    }

    /**
     * fromUser is ignored, so programmatic setProgress calls from onCreate, buildPacket and
     * loadtrend also rewrite the labels and colours.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(mStartCONTOCOSlider)) {
            setCONTOCOSliderColor(progress,mStartCONTOCOSlider);
            mStartCONTOCOValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndCONTOCOSlider)) {
            setCONTOCOSliderColor(progress,mEndCONTOCOSlider);
            mEndCONTOCOValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mStartCONDURSlider)) {
            setCONDURSliderColor(progress,mStartCONDURSlider);
            // CONDUR labels show progress plus 15: the default progress of 45 shows 60, and the
            // maximum of 105 shows 120.
            mStartCONDURValue.setText(String.valueOf(progress + MIN_CONDUR_SLIDER_VALUE));
        } else if (seekBar.equals(mEndCONDURSlider)) {
            setCONDURSliderColor(progress,mEndCONDURSlider);
            mEndCONDURValue.setText(String.valueOf(progress + MIN_CONDUR_SLIDER_VALUE));
        }
    }

    /**
     * Touching any slider also lifts the transmit debounce once its delay has run out.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {transmitClickable = true;}

    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Red rises from 55 at 0 to 255 at 50, giving rgb(255,0,255), and then blue falls to 55 at
     * 100; for example, 25 gives rgb(155,0,255) and 75 gives rgb(255,0,155).
     */
    public void setCONTOCOSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 50) {
            setProgressBarColor(seekbar,Color.rgb(255 - ((100 - (progress * 2))*2),0,255));
        } else {setProgressBarColor(seekbar,Color.rgb(255, 0, 255 - ((progress-50)*2)*2));}
    }

    /**
     * Works on the shown value, progress plus 15, with 60 as the midpoint: 15 gives rgb(75,0,255),
     * 60 gives rgb(255,0,255) and 120 gives rgb(255,0,15).
     */
    public void setCONDURSliderColor(Integer progress, SeekBar seekbar) {
        progress = progress + MIN_CONDUR_SLIDER_VALUE;
        if (progress <= 60) {
            setProgressBarColor(seekbar,Color.rgb(255 - ((120 - (progress * 2))*2),0,255));
        } else {setProgressBarColor(seekbar,Color.rgb(255, 0, 255 - ((progress-60)*2)*2));}

    }

    /**
     * Needs a LayerDrawable progress drawable that holds a ClipDrawable layer with id
     * progressshape, or the casts fail; SRC_IN replaces that layer's colour and keeps its shape.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        LayerDrawable layers = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable)layers.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Packet layout: byte 0 is the marker, bytes 1 and 2 are zero, bytes 3 to 6 are the header
     * fields, bytes 7 to 15 are control values, bytes 16 to 20 are zero, byte 21 is random and
     * byte 22 is the checksum. It also clamps the labels in place and moves the sliders to match,
     * so calling it changes the UI.
     */
    private byte[] buildPacket() {
        int checksum = 0;
        byte[] thePacket = new byte[23];
        thePacket[0] = 1; //start marker 0x01
        thePacket[1] = 0;
        thePacket[2] = 0;
        thePacket[3] = (byte)deviceType;
        thePacket[4] = (byte)deviceAddressMSB;
        thePacket[5] = (byte)deviceAddressLSB;
        thePacket[6] = (byte)transactionType;
        //CONDUR
        if (transactionType == 2) {
            // Each numeric label is handled in two steps: the first try clamps the text or
            // replaces unparsable text with a default, and the second parses the result, keeping
            // the preset value if parsing still fails.
            int bytevalue;
            try {
                if (Integer.parseInt(mStartCONTOCOValue.getText().toString()) > 100) {mStartCONTOCOValue.setText("100");}
                // Anything below 1 becomes "0", so both 0 and negative text end up as 0.
                if (Integer.parseInt(mStartCONTOCOValue.getText().toString()) < 1) {mStartCONTOCOValue.setText("0");}
            } catch (NumberFormatException ne){mStartCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
            bytevalue = 0;
            try {bytevalue = Integer.parseInt(mStartCONTOCOValue.getText().toString());} catch (NumberFormatException ne){}
            // Values up to 100 fit in one unsigned byte without loss.
            thePacket[7] = (byte)(bytevalue & 0xFF);
            try {
                if (Integer.parseInt(mEndCONTOCOValue.getText().toString()) > 100) {mEndCONTOCOValue.setText("100");}
                if (Integer.parseInt(mEndCONTOCOValue.getText().toString()) < 1) {mEndCONTOCOValue.setText("0");}
            } catch (NumberFormatException ne){mEndCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
            bytevalue = 100;
            try {bytevalue = Integer.parseInt(mEndCONTOCOValue.getText().toString());} catch (NumberFormatException ne){}
            thePacket[8] = (byte)(bytevalue & 0xFF);
            // CONDUR values are kept within 15..120, and unparsable text becomes 60.
            try {
                if (Integer.parseInt(mStartCONDURValue.getText().toString()) > 120) {mStartCONDURValue.setText("120");}
                if (Integer.parseInt(mStartCONDURValue.getText().toString()) < 15) {mStartCONDURValue.setText("15");}
            } catch (NumberFormatException ne){mStartCONDURValue.setText(String.valueOf(60));}
            bytevalue = 15;
            try {bytevalue = Integer.parseInt(mStartCONDURValue.getText().toString());} catch (NumberFormatException ne){}
            thePacket[9] = (byte)(bytevalue & 0xFF);
            try {
                if (Integer.parseInt(mEndCONDURValue.getText().toString()) > 120) {mEndCONDURValue.setText("120");}
                if (Integer.parseInt(mEndCONDURValue.getText().toString()) < 15) {mEndCONDURValue.setText("15");}
            } catch (NumberFormatException ne){mEndCONDURValue.setText(String.valueOf(60));}
            bytevalue = 120;
            try {bytevalue = Integer.parseInt(mEndCONDURValue.getText().toString());} catch (NumberFormatException ne){}
            thePacket[10] = (byte)(bytevalue & 0xFF);
            try {
                // Durations are kept within 5..250, which still fits in an unsigned byte.
                if (Integer.parseInt(mCONTOCODurationValue.getText().toString()) > 250) {mCONTOCODurationValue.setText("250");}
                if (Integer.parseInt(mCONTOCODurationValue.getText().toString()) < 5) {mCONTOCODurationValue.setText("5");}
            } catch (NumberFormatException ne){mCONTOCODurationValue.setText(String.valueOf(CONTOCO_DEFAULT_DURATION_VALUE));}
            bytevalue = CONTOCO_DEFAULT_DURATION_VALUE;
            try {bytevalue = Integer.parseInt(mCONTOCODurationValue.getText().toString());} catch (NumberFormatException ne){}
            thePacket[11] = (byte)(bytevalue & 0xFF);
            try {
                if (Integer.parseInt(mCONDURDurationValue.getText().toString()) > 250) {mCONDURDurationValue.setText("250");}
                if (Integer.parseInt(mCONDURDurationValue.getText().toString()) < 5) {mCONDURDurationValue.setText("5");}
            } catch (NumberFormatException ne){mCONDURDurationValue.setText(String.valueOf(CONDUR_DEFAULT_DURATION_VALUE));}
            bytevalue = CONDUR_DEFAULT_DURATION_VALUE;
            try {bytevalue = Integer.parseInt(mCONDURDurationValue.getText().toString());} catch (NumberFormatException ne){}
            thePacket[12] = (byte)(bytevalue & 0xFF);

            // Base and VAR share byte 13 as two 4-bit indexes, base in the low half and VAR in the
            // high half. The preset values 4 and 1 apply when the selected text matches no entry.
            bytevalue = 4;
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("0")) {bytevalue=0;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("5")) {bytevalue=1;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("10")) {bytevalue=2;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("15")) {bytevalue=3;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("20")) {bytevalue=4;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("25")) {bytevalue=5;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("30")) {bytevalue=6;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("35")) {bytevalue=7;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("40")) {bytevalue=8;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("45")) {bytevalue=9;}
            if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("50")) {bytevalue=10;}
            thePacket[13] = (byte)(bytevalue & 0xFF);
            bytevalue = 1;
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("0")) {bytevalue=0;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("3")) {bytevalue=1;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("6")) {bytevalue=2;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("9")) {bytevalue=3;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("12")) {bytevalue=4;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("15")) {bytevalue=5;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("18")) {bytevalue=6;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("21")) {bytevalue=7;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("24")) {bytevalue=8;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("27")) {bytevalue=9;}
            if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("30")) {bytevalue=10;}
            // Example: base "20" (index 4) and VAR "3" (index 1) give 4 + (1 << 4) = 0x14, which
            // is 20.
            thePacket[13] += (byte)((bytevalue << 4) & 0xFF);

            bytevalue = 4;
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("0")) {bytevalue = 0;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("3")) {bytevalue = 1;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("6")) {bytevalue = 2;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("9")) {bytevalue = 3;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("12")) {bytevalue = 4;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("15")) {bytevalue = 5;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("18")) {bytevalue = 6;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("21")) {bytevalue = 7;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("24")) {bytevalue = 8;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("27")) {bytevalue = 9;}
            if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("30")) {bytevalue = 10;}
            // The low half of byte 14 holds the PEAKVAR index; the CONINT index is added into the
            // high half below.
            thePacket[14] = (byte)(bytevalue & 0xFF);

            bytevalue = 4;
            // Matched against the ConIntArray string resources; the indexes run from 0 to 13 and
            // fit in the high four bits.
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_30s))) {bytevalue = 0;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_1m))) {bytevalue = 1;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_1_5m))) {bytevalue = 2;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_2m))) {bytevalue = 3;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_2_5m))) {bytevalue = 4;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_3m))) {bytevalue = 5;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_3_5m))) {bytevalue = 6;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_4m))) {bytevalue = 7;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_4_5m))) {bytevalue = 8;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_5m))) {bytevalue = 9;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_6m))) {bytevalue = 10;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_7m))) {bytevalue = 11;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_8m))) {bytevalue = 12;}
            if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_9m))) {bytevalue = 13;}
            // Adding a shifted value to a byte wraps within 8 bits, so for index 13 the byte still
            // ends up as 0xD0 plus the low half.
            thePacket[14] += (byte)((bytevalue << 4) & 0xFF);

            // Byte 15 holds flags: bit 0 is the existing CONTOCO start, bit 1 the existing CONDUR
            // start, bits 2 and 3 the type index, and bit 4 couplets. Any text other than yes
            // counts as no.
            bytevalue = 1;
            if (!mExistingCONTOCOStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {bytevalue = 0;}
            thePacket[15] = (byte)(bytevalue & 0xFF);
            bytevalue = 1;
            if (!mExistingCONDURStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {bytevalue = 0;}
            thePacket[15] += (byte)((bytevalue << 1) & 0xFF);

            bytevalue = 0;
            if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Normal))) {bytevalue = 0;}
            if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Strong))) {bytevalue = 1;}
            if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Weak))) {bytevalue = 2;}
            if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_PushIntervals))) {bytevalue = 3;}
            // A type index of 0..3 shifted by 2 fills bits 2 and 3 without overlapping the other
            // flags.
            thePacket[15] += (byte)((bytevalue << 2) & 0xFF);

            bytevalue = 1;
            if (!mCONCOUPLETSSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {bytevalue = 0;}
            // Example: yes, no, Strong and yes give 1 + 0 + 4 + 16 = 21.
            thePacket[15] += (byte)((bytevalue << 4) & 0xFF);

            //position the slider
            mStartCONTOCOSlider.setProgress(Integer.parseInt(mStartCONTOCOValue.getText().toString()));
            mEndCONTOCOSlider.setProgress(Integer.parseInt(mEndCONTOCOValue.getText().toString()));
            // The sliders hold progress, so the CONDUR offset of 15 is taken off again; each
            // setProgress fires onProgressChanged, which writes the same value back into the
            // label.
            mStartCONDURSlider.setProgress(Integer.parseInt(mStartCONDURValue.getText().toString()) - MIN_CONDUR_SLIDER_VALUE);
            mEndCONDURSlider.setProgress(Integer.parseInt(mEndCONDURValue.getText().toString()) - MIN_CONDUR_SLIDER_VALUE);

        thePacket[16] = 0; //reserved
        thePacket[17] = 0; //reserved
        thePacket[18] = 0; //reserved
        thePacket[19] = 0; //reserved
        thePacket[20] = 0; //reserved
        // nextInt(255) yields 0 to 254, so repeated packets with unchanged controls usually still
        // differ.
        thePacket[21] = (byte)(new Random().nextInt(255) & 0xFF);

        }

        // The checksum covers bytes 0 to 21, each read as unsigned through & 0xFF.
        for (int i=0; i < 22; i++) {
            int checksumByte = thePacket[i] & 0xFF;
            checksum += checksumByte;
        }
        // Byte 22 makes the low byte of the sum of all 23 bytes equal 0xFF; for example, a running
        // sum of 0x234 has low byte 0x34 (52), so byte 22 is 255 - 52 = 203.
        thePacket[22] = (byte)(0xFF - (checksum & 0xFF));

        return thePacket;
    }

    /**
     * Reads the Tags text of the first matching row and pushes each tagged value into its control,
     * with a fallback when a tag is missing. Stored choices are compared with English resource
     * strings, while buildPacket compares against other string resources, so spinners are restored
     * by position; a value that matches no entry leaves the spinner where onCreate put it.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String dbScenarioName = scenarioName;
        // The localized label for the general scenario is stored in the table as the fixed text
        // "-- General --".
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {dbScenarioName = "-- General --"; }
        // Bound parameters carry the names, so quotes in a scenario or trend name do not break the
        // query.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbScenarioName, String.valueOf(trendName)});
        String trenddata = null;
        // Only the first row is used if several match.
        if (sqlCursor.moveToFirst()) {trenddata = sqlCursor.getString(0);} //get the 1st row
        sqlCursor.close();

        if (trenddata != null) {
            String tagdatafound = getXMLTagContents(trenddata, "<startcontoco>", "</startcontoco>");
            // Missing tags fall back to the edges of each range (0, 100, 15, 120) and to 30 for
            // durations; these differ from the slider defaults set in onCreate.
            if (tagdatafound==null) {tagdatafound= "0";}
            mStartCONTOCOValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endcontoco>", "</endcontoco>");
            if (tagdatafound==null) {tagdatafound= "100";}
            mEndCONTOCOValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<contocoduration>", "</contocoduration>");
            if (tagdatafound==null) {tagdatafound= "30";}
            mCONTOCODurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingcontocostart>", "</existingcontocostart>");
            // Stored yes/no values are compared with the English resource text, not with the text
            // shown in the spinner.
            if (tagdatafound==null) {tagdatafound= getResources().getString(R.string.English_YesNoArray_Yes);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {mExistingCONTOCOStart.setSelection(0);} else {mExistingCONTOCOStart.setSelection(1);}

            tagdatafound = getXMLTagContents(trenddata, "<startcondur>", "</startcondur>");
            if (tagdatafound==null) {tagdatafound= "15";}
            mStartCONDURValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endcondur>", "</endcondur>");
            if (tagdatafound==null) {tagdatafound= "120";}
            mEndCONDURValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<condurduration>", "</condurduration>");
            if (tagdatafound==null) {tagdatafound= "30";}
            mCONDURDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingcondurstart>", "</existingcondurstart>");
            if (tagdatafound==null) {tagdatafound= getResources().getString(R.string.English_YesNoArray_Yes);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {mExistingCONDURStart.setSelection(0);} else {mExistingCONDURStart.setSelection(1);}

            tagdatafound = getXMLTagContents(trenddata, "<contocobase>", "</contocobase>");
            if (tagdatafound==null) {tagdatafound= "20";}
            // Each stored number selects its spinner position, and buildPacket converts that
            // position back into the index it sends.
            if (tagdatafound.equals("0")) {mCONTOCOBASESpinner.setSelection(0);}
            if (tagdatafound.equals("5")) {mCONTOCOBASESpinner.setSelection(1);}
            if (tagdatafound.equals("10")) {mCONTOCOBASESpinner.setSelection(2);}
            if (tagdatafound.equals("15")) {mCONTOCOBASESpinner.setSelection(3);}
            if (tagdatafound.equals("20")) {mCONTOCOBASESpinner.setSelection(4);}
            if (tagdatafound.equals("25")) {mCONTOCOBASESpinner.setSelection(5);}
            if (tagdatafound.equals("30")) {mCONTOCOBASESpinner.setSelection(6);}
            if (tagdatafound.equals("35")) {mCONTOCOBASESpinner.setSelection(7);}
            if (tagdatafound.equals("40")) {mCONTOCOBASESpinner.setSelection(8);}
            if (tagdatafound.equals("45")) {mCONTOCOBASESpinner.setSelection(9);}
            if (tagdatafound.equals("50")) {mCONTOCOBASESpinner.setSelection(10);}

            tagdatafound = getXMLTagContents(trenddata, "<contocovar>", "</contocovar>");
            if (tagdatafound==null) {tagdatafound= "3";}
            if (tagdatafound.equals("0")) {mCONTOCOVARSpinner.setSelection(0);}
            if (tagdatafound.equals("3")) {mCONTOCOVARSpinner.setSelection(1);}
            if (tagdatafound.equals("6")) {mCONTOCOVARSpinner.setSelection(2);}
            if (tagdatafound.equals("9")) {mCONTOCOVARSpinner.setSelection(3);}
            if (tagdatafound.equals("12")) {mCONTOCOVARSpinner.setSelection(4);}
            if (tagdatafound.equals("15")) {mCONTOCOVARSpinner.setSelection(5);}
            if (tagdatafound.equals("18")) {mCONTOCOVARSpinner.setSelection(6);}
            if (tagdatafound.equals("21")) {mCONTOCOVARSpinner.setSelection(7);}
            if (tagdatafound.equals("24")) {mCONTOCOVARSpinner.setSelection(8);}
            if (tagdatafound.equals("27")) {mCONTOCOVARSpinner.setSelection(9);}
            if (tagdatafound.equals("30")) {mCONTOCOVARSpinner.setSelection(10);}

            tagdatafound = getXMLTagContents(trenddata, "<contocopeakvar>", "</contocopeakvar>");
            if (tagdatafound==null) {tagdatafound= "12";}
            if (tagdatafound.equals("0")) {mCONTOCOPEAKVARSpinner.setSelection(0);}
            if (tagdatafound.equals("3")) {mCONTOCOPEAKVARSpinner.setSelection(1);}
            if (tagdatafound.equals("6")) {mCONTOCOPEAKVARSpinner.setSelection(2);}
            if (tagdatafound.equals("9")) {mCONTOCOPEAKVARSpinner.setSelection(3);}
            if (tagdatafound.equals("12")) {mCONTOCOPEAKVARSpinner.setSelection(4);}
            if (tagdatafound.equals("15")) {mCONTOCOPEAKVARSpinner.setSelection(5);}
            if (tagdatafound.equals("18")) {mCONTOCOPEAKVARSpinner.setSelection(6);}
            if (tagdatafound.equals("21")) {mCONTOCOPEAKVARSpinner.setSelection(7);}
            if (tagdatafound.equals("24")) {mCONTOCOPEAKVARSpinner.setSelection(8);}
            if (tagdatafound.equals("27")) {mCONTOCOPEAKVARSpinner.setSelection(9);}
            if (tagdatafound.equals("30")) {mCONTOCOPEAKVARSpinner.setSelection(10);}

            tagdatafound = getXMLTagContents(trenddata, "<conint>", "</conint>");
            // A missing interval falls back to the English_ConIntArray_2_5m entry at position 4,
            // which is also the onCreate default.
            if (tagdatafound==null) {tagdatafound= getResources().getString(R.string.English_ConIntArray_2_5m);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_30s))) {mCONINTSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_1m))) {mCONINTSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_1_5m))) {mCONINTSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_2m))) {mCONINTSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_2_5m))) {mCONINTSpinner.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_3m))) {mCONINTSpinner.setSelection(5);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_3_5m))) {mCONINTSpinner.setSelection(6);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_4m))) {mCONINTSpinner.setSelection(7);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_4_5m))) {mCONINTSpinner.setSelection(8);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_5m))) {mCONINTSpinner.setSelection(9);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_6m))) {mCONINTSpinner.setSelection(10);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_7m))) {mCONINTSpinner.setSelection(11);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_8m))) {mCONINTSpinner.setSelection(12);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_9m))) {mCONINTSpinner.setSelection(13);}

            tagdatafound = getXMLTagContents(trenddata, "<contocotype>", "</contocotype>");
            if (tagdatafound==null) {tagdatafound= getResources().getString(R.string.English_ConMatEffortArray_Normal);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_Normal))) {mCONTOCOTYPESpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_Strong))) {mCONTOCOTYPESpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_Weak))) {mCONTOCOTYPESpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_PushIntervals))) {mCONTOCOTYPESpinner.setSelection(3);}

            tagdatafound = getXMLTagContents(trenddata, "<concouplets>", "</concouplets>");
            // Couplets default to no when the tag is missing, matching position 1 set in onCreate.
            if (tagdatafound==null) {tagdatafound= getResources().getString(R.string.English_YesNoArray_No);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {mCONCOUPLETSSpinner.setSelection(0);} else {mCONCOUPLETSSpinner.setSelection(1);}

            //position the slider
            mStartCONTOCOSlider.setProgress(Integer.parseInt(mStartCONTOCOValue.getText().toString()));
            mEndCONTOCOSlider.setProgress(Integer.parseInt(mEndCONTOCOValue.getText().toString()));
            // These parses have no fallback, so each stored slider value must be integer text; the
            // CONDUR values have the offset of 15 subtracted.
            mStartCONDURSlider.setProgress(Integer.parseInt(mStartCONDURValue.getText().toString()) - MIN_CONDUR_SLIDER_VALUE);
            mEndCONDURSlider.setProgress(Integer.parseInt(mEndCONDURValue.getText().toString()) - MIN_CONDUR_SLIDER_VALUE);
            //populate scen/trend label
            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            // The labels use fixed English prefixes and the names as passed in, not the mapped
            // database name.
            displayScenName.setText("Scenario: " + scenarioName);
            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: " + trendName);
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            // When no row is found, the controls keep the defaults set in onCreate.
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the text between the first start tag and the first end tag, or null when either tag
     * is absent; only the first occurrence of each tag is used.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if (taStart >= 0 && taEnd >= 0) {
            // Example: data "<a>5</a>" with tags "<a>" and "</a>" gives start 0 and end 4, and
            // substring(3, 4) returns "5".
            tagContents = data.substring(taStart+startTag.length(), taEnd);
        }
        return tagContents;
    }
}
