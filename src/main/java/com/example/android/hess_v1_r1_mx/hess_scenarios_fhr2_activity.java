/*
 * Drives a screen that turns a set of fetal heart rate settings into a 23-byte Bluetooth LE
 * advertisement and broadcasts it briefly each time the transmit button is pressed. onCreate binds
 * the sliders, text labels and spinners, reads a unit address from a private settings file, and
 * then fills the controls from a saved trend row in a local SQLite table. On a transmit click,
 * buildPacket reads every control, clamps the numeric fields and packs them into bit fields.
 * startAdvertising sends that packet, and delayed handler callbacks stop the broadcast again. The
 * fields clickWait and advertiseStarted are timestamps shared by the click gate, the restart path
 * and those delayed stop callbacks.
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
import java.util.Random;

/**
 * Manage FHR 2 transmissions
 */

public class hess_scenarios_fhr2_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener  {

    private static final String TAG = "hess_scen_fhr2_act";
    /**
     * Start position of both heart rate sliders, and the value buildPacket falls back to when a
     * heart rate label cannot be parsed.
     */
    private static final int FHR2_DEFAULT_VALUE = 140;
    /**
     * Start position of both variability sliders, and the fallback for an unparsable variability
     * label.
     */
    private static final int FHR2VAR_DEFAULT_VALUE = 15;
    /**
     * Initial text of the heart rate duration label, and its fallback when the label is not a
     * number.
     */
    private static final int FHR2_DEFAULT_DURATION_VALUE = 30;
    private static final int FHR2VAR_DEFAULT_DURATION_VALUE = 30;
    /**
     * These labels mirror the sliders through onProgressChanged; buildPacket reads and clamps the
     * label text rather than the slider position.
     */
    private TextView mStartFHR2Value;
    private TextView mEndFHR2Value;
    private TextView mStartFHR2VARValue;
    private TextView mEndFHR2VARValue;
    private TextView mFHR2DurationValue;
    private TextView mFHR2VARDurationValue;
    private Spinner mExistingFHR2Start;
    private Spinner mExistingFHR2VARStart;

    private Spinner mCONDECELMAGSpinner;
    private Spinner mCONDECELRSHIFTSpinner;
    private Spinner mCONDECELPROLONGSpinner;
    private Spinner mACCELWIDTHSpinner;
    private Spinner mACCELTYPESpinner;
    private Spinner mACCELFREQSpinner;
    private Spinner mACCELMAGSpinner;
    private Spinner mVARDECELWIDTHSpinner;
    private Spinner mVARDECELTYPESpinner;
    private Spinner mVARDECELFREQSpinner;
    private Spinner mVARDECELMAGSpinner;
    private Spinner mSINUSOIDALSpinner;


    /**
     * Heart rate sliders run 0 to 300 and variability sliders 0 to 50; each drives one label and
     * one tint.
     */
    private SeekBar mStartFHR2Slider;
    private SeekBar mEndFHR2Slider;
    private SeekBar mStartFHR2VARSlider;
    private SeekBar mEndFHR2VARSlider;
    /**
     * This is the standard 16-bit Generic Access service UUID (0x1800) expanded with the Bluetooth
     * base UUID, and it is listed in every advertisement alongside the packet.
     */
    public final static ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Stays null when the device has no adapter; startAdvertising and stopAdvertising then do
     * nothing.
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Milliseconds an advertisement is left running before the delayed check in startAdvertising
     * stops it.
     */
    private final static int advertiseTimeout = 1500;
    /**
     * Time of the latest startAdvertising call. Delayed stop callbacks compare against it, so a
     * newer start keeps an older callback from cutting the broadcast short.
     */
    private long advertiseStarted = System.currentTimeMillis();
    boolean transmitClickable = true; // force a 1 second delay on transmits
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted transmit. It starts at construction time, so a click within the
     * first second after the activity is created is ignored.
     */
    long clickWait = System.currentTimeMillis();

    /**
     * Held as chars but written into the packet as single bytes. onCreate sets them from fixed
     * values and from the settings address.
     */
    char deviceType = (char)0x00;
    char transactionType = (char)0x00;
    char deviceAddressMSB = (char)0x00;
    char deviceAddressLSB = (char)0x00;

    /**
     * Opened in onCreate and closed in onDestroy; loadtrend queries it.
     */
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "TrendsDB";
    private String dbQuery;
    private Toolbar toolbar;

    /**
     * Binds the views, seeds the controls, opens the database, parses the unit address and finally
     * loads the trend named in the launching intent, so the trend values replace the defaults set
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_fhr2_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mStartFHR2Value = (TextView) findViewById(R.id.fhr2start);
        mEndFHR2Value = (TextView) findViewById(R.id.fhr2end);
        mFHR2DurationValue = (TextView) findViewById(R.id.fhr2duration);
        mStartFHR2VARValue = (TextView) findViewById(R.id.fhr2varstart);
        mEndFHR2VARValue = (TextView) findViewById(R.id.fhr2varend);
        mFHR2VARDurationValue = (TextView) findViewById(R.id.fhr2varduration);

        mFHR2DurationValue.setText(String.valueOf(FHR2_DEFAULT_DURATION_VALUE));
        mFHR2VARDurationValue.setText(String.valueOf(FHR2VAR_DEFAULT_DURATION_VALUE));

        mStartFHR2Slider = (SeekBar) findViewById(R.id.fhr2startslider);
        mStartFHR2VARSlider = (SeekBar) findViewById(R.id.fhr2varstartslider);
        mEndFHR2Slider = (SeekBar) findViewById(R.id.fhr2endslider);
        mEndFHR2VARSlider = (SeekBar) findViewById(R.id.fhr2varendslider);

        // The listener is attached before setProgress, so the change from 0 to the default fires
        // onProgressChanged, which fills the label and tints the bar.
        mStartFHR2Slider.setMax(300);
        mStartFHR2Slider.setOnSeekBarChangeListener(this);
        mStartFHR2Slider.setProgress(FHR2_DEFAULT_VALUE);

        mEndFHR2Slider.setMax(300);
        mEndFHR2Slider.setOnSeekBarChangeListener(this);
        mEndFHR2Slider.setProgress(FHR2_DEFAULT_VALUE);

        mStartFHR2VARSlider.setMax(50);
        mStartFHR2VARSlider.setOnSeekBarChangeListener(this);
        mStartFHR2VARSlider.setProgress(FHR2VAR_DEFAULT_VALUE);

        mEndFHR2VARSlider.setMax(50);
        mEndFHR2VARSlider.setOnSeekBarChangeListener(this);
        mEndFHR2VARSlider.setProgress(FHR2VAR_DEFAULT_VALUE);

        // One yes/no adapter is shared by three spinners; buildPacket and loadtrend assume index 0
        // is Yes and index 1 is No.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingFHR2Start = (Spinner) findViewById(R.id.fhr2existingstart);
        mExistingFHR2Start.setAdapter(yesnoAdapter);
        mExistingFHR2Start.setSelection(0);

        mExistingFHR2VARStart = (Spinner) findViewById(R.id.fhr2varexistingstart);
        mExistingFHR2VARStart.setAdapter(yesnoAdapter);
        mExistingFHR2Start.setSelection(0);

        mSINUSOIDALSpinner = (Spinner) findViewById(R.id.fhr2sinusoidal);
        mSINUSOIDALSpinner.setAdapter(yesnoAdapter);
        mSINUSOIDALSpinner.setSelection(1);

        // The magnitude spinners are matched by their item text ("0" to "50" in steps of 5) in
        // buildPacket and by index in loadtrend, so the array order must agree with both.
        ArrayAdapter<CharSequence> fiftybyfivesAdapter = ArrayAdapter.createFromResource(this, R.array.fiftybyfives_array, R.layout.hess_spinner_item);
        fiftybyfivesAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mCONDECELMAGSpinner = (Spinner) findViewById(R.id.fhr2condecelmag);
        mCONDECELMAGSpinner.setAdapter(fiftybyfivesAdapter);
        mCONDECELMAGSpinner.setSelection(3);

        mACCELMAGSpinner = (Spinner) findViewById(R.id.fhr2accelmag);
        mACCELMAGSpinner.setAdapter(fiftybyfivesAdapter);
        mACCELMAGSpinner.setSelection(4);

        mVARDECELMAGSpinner = (Spinner) findViewById(R.id.fhr2vardecelmag);
        mVARDECELMAGSpinner.setAdapter(fiftybyfivesAdapter);
        mVARDECELMAGSpinner.setSelection(8);

        ArrayAdapter<CharSequence> acceldecelwidthAdapter = ArrayAdapter.createFromResource(this, R.array.acceldecelwidth_array, R.layout.hess_spinner_item);
        acceldecelwidthAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mACCELWIDTHSpinner = (Spinner) findViewById(R.id.fhr2accelwidth);
        mACCELWIDTHSpinner.setAdapter(acceldecelwidthAdapter);
        mACCELWIDTHSpinner.setSelection(0);

        mVARDECELWIDTHSpinner = (Spinner) findViewById(R.id.fhr2vardecelwidth);
        mVARDECELWIDTHSpinner.setAdapter(acceldecelwidthAdapter);
        mVARDECELWIDTHSpinner.setSelection(0);

        ArrayAdapter<CharSequence> acceldecelfrequencyAdapter = ArrayAdapter.createFromResource(this, R.array.acceldecelfrequency_array, R.layout.hess_spinner_item);
        acceldecelfrequencyAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mACCELFREQSpinner = (Spinner) findViewById(R.id.fhr2accelfreq);
        mACCELFREQSpinner.setAdapter(acceldecelfrequencyAdapter);
        mACCELFREQSpinner.setSelection(0);

        mVARDECELFREQSpinner = (Spinner) findViewById(R.id.fhr2vardecelfreq);
        mVARDECELFREQSpinner.setAdapter(acceldecelfrequencyAdapter);
        mVARDECELFREQSpinner.setSelection(0);

        ArrayAdapter<CharSequence> acceldeceltypeAdapter = ArrayAdapter.createFromResource(this, R.array.acceldeceltype_array, R.layout.hess_spinner_item);
        acceldeceltypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mACCELTYPESpinner = (Spinner) findViewById(R.id.fhr2acceltype);
        mACCELTYPESpinner.setAdapter(acceldeceltypeAdapter);
        mACCELTYPESpinner.setSelection(0);

        mVARDECELTYPESpinner = (Spinner) findViewById(R.id.fhr2vardeceltype);
        mVARDECELTYPESpinner.setAdapter(acceldeceltypeAdapter);
        mVARDECELTYPESpinner.setSelection(0);

        ArrayAdapter<CharSequence> decelrightshiftAdapter = ArrayAdapter.createFromResource(this, R.array.decelrightshift_array, R.layout.hess_spinner_item);
        decelrightshiftAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mCONDECELRSHIFTSpinner = (Spinner) findViewById(R.id.fhr2condecelrshift);
        mCONDECELRSHIFTSpinner.setAdapter(decelrightshiftAdapter);
        mCONDECELRSHIFTSpinner.setSelection(0);

        ArrayAdapter<CharSequence> prolongeddecelAdapter = ArrayAdapter.createFromResource(this, R.array.prolongeddecel_array, R.layout.hess_spinner_item);
        prolongeddecelAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mCONDECELPROLONGSpinner = (Spinner) findViewById(R.id.fhr2condecelprolong);
        mCONDECELPROLONGSpinner.setAdapter(prolongeddecelAdapter);
        mCONDECELPROLONGSpinner.setSelection(0);

        // The advertiser is looked up once here; if the adapter is missing, onResume finishes the
        // activity before any transmit can happen.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Creates the Trends table on first use so the query in loadtrend never fails on a fresh
        // install; on a fresh install no trend row exists.
        db=openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        dbQuery="CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // The file holds a UTF string written with writeUTF, which readUTF expects. If it is
        // missing or unreadable, a toast is shown and settingsdata stays a single space, so the
        // address tag below is not found.
        String filename = "hesssettings.txt";
        String settingsdata = " ";

        try
        {
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        }
        catch (IOException e)
        {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The address must be at least four hex digits. The first two become the high byte and the
        // next two the low byte, so "1A2B" gives 0x1A and 0x2B. A missing tag falls back to
        // "0000".
        String fetaladdr = getXMLTagContents(settingsdata,"<fetaladdr>", "</fetaladdr>");


        if (fetaladdr == null){
            fetaladdr = "0000";
        }
        String output = fetaladdr.substring(0, 2);
        deviceAddressMSB =  (char) Integer.parseInt(output, 16);
        output = fetaladdr.substring(2, 4);
        deviceAddressLSB =  (char) Integer.parseInt(output, 16);

        // Fixed values written to packet bytes 3 and 6. buildPacket only fills the data fields
        // when the transaction type is 0x02.
        deviceType = (char)0x19;
        transactionType = (char)0x02;
        TextView displayFHR2Addr = (TextView) findViewById(R.id.fetalfhr2unitaddress);
        displayFHR2Addr.setText(getResources().getString(R.string.System_UnitAddressFM)+fetaladdr);

        // The intent must carry SCENARIO_NAME, because loadtrend calls equals on it; a missing
        // TREND_NAME is turned into the text "null" by String.valueOf and then matches no row.
        Intent i=this.getIntent();
        String scenarioname = i.getStringExtra("SCENARIO_NAME");
        String trendname = i.getStringExtra("TREND_NAME");

        loadtrend(scenarioname, trendname);

    }

    /**
     * Up navigation in the toolbar behaves like the back key.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }


    /**
     * When Bluetooth is off or absent, this asks the system to enable it and closes this screen,
     * so the user has to reopen it afterwards. A device without LE support also closes the screen
     * after a toast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (clickWait+transmitClickDelay < System.currentTimeMillis()){
            transmitClickable = true;
        }
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }

    /**
     * Stops any running advertisement when the screen leaves the foreground, so a broadcast does
     * not outlive the visible screen.
     */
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
     * The settings ask for a non-connectable, low-latency, high-power broadcast with no built-in
     * timeout (0), so stopping is left to the delayed callback below. buildPacket runs here, so
     * each start sends the controls' current values.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) return;

            AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(false).setTimeout(0).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();

            AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(false).setIncludeTxPowerLevel(false).addServiceUuid(GENERICACCESS_SERVICE).addManufacturerData(0xFFFF, buildPacket()).build();
        if (isBluetoothAvailable()){
            mBluetoothLeAdvertiser.
                    startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }
        // Updated even when Bluetooth is unavailable, so the delayed check still measures from
        // this call.
        advertiseStarted = System.currentTimeMillis();

        // Runs advertiseTimeout ms later and stops only if no newer start has moved
        // advertiseStarted. For a start at t=0, the check at 1500 ms passes and stops the
        // broadcast; if a restart happened at t=1200, this check fails and the later start's own
        // check stops it. The comparison is strict, so a check landing exactly on the boundary
        // does nothing.
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted+advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);

    }

    /**
     * Stops BLE Advertising.
     */
    private void stopAdvertising() {
        // Uses the same callback instance that was passed to startAdvertising, which is how the
        // platform identifies which advertisement to stop.
        if (mBluetoothLeAdvertiser != null)
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    /**
     * Stopping first lets a new packet replace one that is still being broadcast under the same
     * callback.
     */
    private void restartAdvertising(){
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Returns true if BT is available, false otherwise.
     */
    private boolean isBluetoothAvailable() {
        // Checks the default adapter afresh on each call rather than the cached mBluetoothAdapter,
        // so Bluetooth being turned off after onResume is caught before advertising.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null &&
                bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }


    /**
     * Button handler from the layout. A click is accepted only when more than transmitClickDelay
     * ms have passed since the last accepted click, and only an accepted click moves clickWait
     * forward, so rapid repeated taps never extend the lockout.
     */
    public void onFHR2Click(View v) {  // check to make sure it isn't sent too quickly
        transmitClickable = false;
        if (clickWait+transmitClickDelay < System.currentTimeMillis()){
            transmitClickable = true;
        }
        if (transmitClickable) {  // transmit
            clickWait = System.currentTimeMillis();

            // The text turns red at once. An animation with no property changes still runs its
            // 2000 ms duration and then runs the end action, which turns the text back to black.
            final Button transmitButton = (Button) findViewById(R.id.FHR2Button);
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();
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
     * Handle seekbar setting of values
      */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // One listener serves all four sliders; the branch picks which label and which colour
        // scale to update. Heart rate sliders use the 0 to 300 scale and variability sliders the 0
        // to 50 scale.
        if (seekBar.equals(mStartFHR2Slider)) {
            setFHR2SliderColor(progress,mStartFHR2Slider);
            mStartFHR2Value.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndFHR2Slider)) {
            setFHR2SliderColor(progress,mEndFHR2Slider);
            mEndFHR2Value.setText(String.valueOf(progress));
        } else if (seekBar.equals(mStartFHR2VARSlider)) {
            setFHR2VARSliderColor(progress,mStartFHR2VARSlider);
            mStartFHR2VARValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndFHR2VARSlider)) {
            setFHR2VARSliderColor(progress,mEndFHR2VARSlider);
            mEndFHR2VARValue.setText(String.valueOf(progress));
        }
    }

    /**
     * Re-opens the click gate when the delay has passed. onFHR2Click re-evaluates the gate itself
     * on every click, so this has no effect on which clicks are accepted.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait+transmitClickDelay < System.currentTimeMillis()){
            transmitClickable = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Maps 0 to 300 onto a blue, cyan, green, yellow, red ramp in four bands with integer
     * division. For example, 0 gives (0,55,255), 75 gives (0,255,255), 150 gives (0,255,55), 225
     * gives (255,255,0) and 300 gives (255,55,0). Every channel stays within 0 to 255 for inputs
     * inside the slider range.
     */
    public void setFHR2SliderColor(Integer progress,SeekBar seekbar){
        if (progress<=150) {
            int scaledProgress = (progress/3)*2;
            if (progress<=75)
                setProgressBarColor(seekbar, Color.rgb(0, 255 - (100 - (scaledProgress * 2)) * 2, 255));
            else
                setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - ((scaledProgress - 50) * 2) * 2));
        } else {
            // Above 150, the scale restarts at 0 for progress 151 (151/3 = 50, so (50-50)*2 = 0),
            // so the yellow and red bands reuse the same arithmetic as the lower two.
            int scaledProgress = ((progress/3)-50)*2;
            if (progress<=225)
                setProgressBarColor(seekbar,Color.rgb(255 - (100 - (scaledProgress * 2)) * 2, 255, 0));
            else
                setProgressBarColor(seekbar,Color.rgb(255, 255 - ((scaledProgress - 50) * 2) * 2, 0));

        }
    }

    /**
     * Maps 0 to 50 onto blue, magenta, red. 0 gives (5,0,255), 25 gives (255,0,255) and 50 gives
     * (255,0,5).
     */
    public void setFHR2VARSliderColor(Integer progress,SeekBar seekbar){
        if (progress<=25){
            setProgressBarColor(seekbar,Color.rgb(255 - (50 - (progress * 2)) * 5, 0, 255));
        } else {
            setProgressBarColor(seekbar,Color.rgb(255, 0, 255 - ((progress - 25)*5) * 2));
        }

    }

    /**
     * The seekbar's progress drawable must be a LayerDrawable containing a ClipDrawable with the
     * id progressshape, or the casts throw. SRC_IN keeps the layer's shape and replaces its
     * colour.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor){
        LayerDrawable progressDrawable = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable) progressDrawable.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    // Build the advertised FHR 2 packet from the current settings, ending in a checksum byte
    private byte[] buildPacket() {

        // Layout: bytes 0 to 2 are fixed, 3 to 6 are device type, address and transaction type, 7
        // to 17 are the data fields, 18 to 20 are zero, 21 is random and 22 is the checksum. Each
        // spinner field is matched by its displayed text, and a selection that matches no case
        // keeps the value set just before the comparisons.
        int checksum = 0;
        byte[] thePacket = new byte[23];

        thePacket[0] = 0x01;
        thePacket[1] = 0x00;
        thePacket[2] = 0x00;
        thePacket[3] = (byte)deviceType;
        thePacket[4] = (byte) deviceAddressMSB;
        thePacket[5] = (byte) deviceAddressLSB;
        thePacket[6] =(byte)transactionType;

        // Any other transaction type leaves bytes 7 to 21 at zero, and only the checksum is
        // computed over the header.
        if (transactionType == 0x02)  //FHR 2 - reassess all data fields
        {
            try {
                // The label may hold text from a saved trend, so it is clamped before packing.
                // Above 300 becomes 300, below 1 is rewritten as "0", and non-numeric text is
                // reset to the default.
                if (Integer.parseInt(mStartFHR2Value.getText().toString())>300){
                    mStartFHR2Value.setText("300");
                }
                if (Integer.parseInt(mStartFHR2Value.getText().toString())<1){
                    mStartFHR2Value.setText("0");
                }
            } catch (NumberFormatException e) {
                mStartFHR2Value.setText(String.valueOf(FHR2_DEFAULT_VALUE));
            }
            int bytevalue = 0;
            try {
                bytevalue = Integer.parseInt(mStartFHR2Value.getText().toString());
            } catch (NumberFormatException e) {
                bytevalue = 0;
            }

        // Bytes 7 and 8 carry start heart rate as a 16-bit big-endian value. Within 0 to 300 the
        // high byte is only 0 or 1, so bits 1 to 7 of byte 7 are free for the fields added below.
        // For example, 300 gives 0x01 and 0x2C.
        thePacket[7] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[8] =  (byte) (bytevalue & 0xFF);
            try {
                if (Integer.parseInt(mEndFHR2Value.getText().toString())>300){
                    mEndFHR2Value.setText("300");
                }
                if (Integer.parseInt(mEndFHR2Value.getText().toString())<1){
                    mEndFHR2Value.setText("0");
                }
            } catch (NumberFormatException e) {
                mEndFHR2Value.setText(String.valueOf(FHR2_DEFAULT_VALUE));
            }

            bytevalue = 300;
            try {
                bytevalue = Integer.parseInt(mEndFHR2Value.getText().toString());
            } catch (NumberFormatException e) {
                bytevalue = 300;
            }

        // End heart rate uses the same 16-bit split in bytes 9 and 10, with the spare high bits of
        // byte 9 filled later.
        thePacket[9] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[10] =  (byte) (bytevalue & 0xFF);
            try {
                // Duration is clamped to 5 to 250 so it fits one unsigned byte.
                if (Integer.parseInt(mFHR2DurationValue.getText().toString())>250){
                    mFHR2DurationValue.setText("250");
                }
                if (Integer.parseInt(mFHR2DurationValue.getText().toString())<5){
                    mFHR2DurationValue.setText("5");
                }
            } catch (NumberFormatException e) {
                mFHR2DurationValue.setText(String.valueOf(FHR2_DEFAULT_DURATION_VALUE));
            }
            bytevalue = FHR2_DEFAULT_DURATION_VALUE;
            try {
                bytevalue = Integer.parseInt(mFHR2DurationValue.getText().toString());
            } catch (NumberFormatException e) {
                bytevalue = FHR2_DEFAULT_DURATION_VALUE;
            }
        thePacket[11] =  (byte) (bytevalue & 0xFF);

        try {
            if (Integer.parseInt(mStartFHR2VARValue.getText().toString())>50){
                mStartFHR2VARValue.setText("50");
            }
            if (Integer.parseInt(mStartFHR2VARValue.getText().toString())<1){
                mStartFHR2VARValue.setText("0");
            }
        } catch (NumberFormatException e) {
            mStartFHR2VARValue.setText(String.valueOf(FHR2VAR_DEFAULT_VALUE));
        }

            bytevalue = 0;
            try {
                bytevalue = Integer.parseInt(mStartFHR2VARValue.getText().toString());
            } catch (NumberFormatException e) {
                bytevalue = 0;
            }


            // Variability 0 to 50 shifted left by one occupies bits 1 to 6 of byte 7, since at
            // most 100 fits below 128, without disturbing bit 0 from the heart rate high byte.
            // With start 140 and variability 15, byte 7 becomes 30.
            thePacket[7] += (byte) ((bytevalue<<1) & 0xFF);

            try {
                if (Integer.parseInt(mEndFHR2VARValue.getText().toString())>50){
                    mEndFHR2VARValue.setText("50");
                }
                if (Integer.parseInt(mEndFHR2VARValue.getText().toString())<1){
                    mEndFHR2VARValue.setText("0");
                }
            } catch (NumberFormatException e) {
                mEndFHR2VARValue.setText(String.valueOf(FHR2VAR_DEFAULT_VALUE));
            }
            bytevalue = 50;
            try {
                bytevalue = Integer.parseInt(mEndFHR2VARValue.getText().toString());
            } catch (NumberFormatException e) {
                bytevalue = 50;
            }

            // Byte 9 gets the end variability in bits 1 to 6 in the same way.
            thePacket[9] += (byte) ((bytevalue<<1) & 0xFF);
            try {
                if (Integer.parseInt(mFHR2VARDurationValue.getText().toString())>250){
                    mFHR2VARDurationValue.setText("250");
                }
                if (Integer.parseInt(mFHR2VARDurationValue.getText().toString())<5){
                    mFHR2VARDurationValue.setText("5");
                }
            } catch (NumberFormatException e) {
                mFHR2VARDurationValue.setText(String.valueOf(FHR2VAR_DEFAULT_DURATION_VALUE));
            }
            bytevalue = FHR2VAR_DEFAULT_DURATION_VALUE;
            try {
                bytevalue = Integer.parseInt(mFHR2VARDurationValue.getText().toString());
            } catch (NumberFormatException e) {
                bytevalue = FHR2VAR_DEFAULT_DURATION_VALUE;
            }
            thePacket[12] =  (byte) (bytevalue & 0xFF);

            // Bit 7 of byte 7 is 1 only when the spinner text equals the localized Yes. Continuing
            // the example, 30 + 128 gives 0x9E.
            bytevalue = 1;
            if (!mExistingFHR2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))){
                bytevalue = 0;
            }
            // The compound += narrows back to a byte, so adding 128 to a byte below 128 sets the
            // top bit without losing the lower bits.
            thePacket[7] += (byte) ((bytevalue<<7) & 0xFF);

            bytevalue = 1;
            if (!mExistingFHR2VARStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))){
                bytevalue = 0;
            }
            thePacket[9] += (byte) ((bytevalue << 7) & 0xFF);
            // Byte 13 low nibble holds the magnitude index 0 to 10, with 3 kept when no text
            // matches. The right-shift index 0 to 4 is then added in bits 4 to 6.
            bytevalue = 3;
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("0")){ bytevalue = 0;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("5")){ bytevalue = 1;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("10")){ bytevalue = 2;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("15")){ bytevalue = 3;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("20")){ bytevalue = 4;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("25")){ bytevalue = 5;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("30")){ bytevalue = 6;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("35")){ bytevalue = 7;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("40")){ bytevalue = 8;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("45")){ bytevalue = 9;}
            if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("50")){ bytevalue = 10;}
            thePacket[13] = (byte) (bytevalue & 0xFF);

            bytevalue = 0;
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_None))){
                bytevalue = 0;
            }
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_25))){
                bytevalue = 1;
            }

            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_50))){
                bytevalue = 2;
            }
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_75))) {
                bytevalue = 3;
            }
            if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_100))) {
                bytevalue = 4;
            }
            thePacket[13] += (byte) ((bytevalue << 4) & 0xFF);

        // Byte 14 packs the type index 0 to 2 in bits 0 and 1, the width index 0 to 7 in bits 2 to
        // 4, and the prolonged index 0 to 5 in bits 5 to 7, so none of the three overlaps.
        bytevalue = 0;
        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_None))){
            bytevalue = 0;
        }
        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))){
            bytevalue = 1;
        }
        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))){
            bytevalue = 2;
        }
        thePacket[14] = (byte) (bytevalue & 0xFF);

        bytevalue = 0;
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_15))){
            bytevalue = 0;
        }
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))){
            bytevalue = 1;
        }

        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))){
            bytevalue = 2;
        }
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) {
            bytevalue = 3;
        }
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) {
            bytevalue = 4;
        }
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) {
            bytevalue = 5;
        }
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) {
            bytevalue = 6;
        }
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) {
            bytevalue = 7;
        }
        thePacket[14] += (byte) ((bytevalue << 2) & 0xFF);

        bytevalue = 0;
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_None))){
            bytevalue = 0;
        }
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_25))){
            bytevalue = 1;
        }

        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_50))){
            bytevalue = 2;
        }
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_75))) {
            bytevalue = 3;
        }
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_100))) {
            bytevalue = 4;
        }
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_125))) {
            bytevalue = 5;
        }

        thePacket[14] += (byte) ((bytevalue << 5) & 0xFF);

        // Byte 15 holds the frequency index 0 to 5 in the low nibble and the magnitude index 0 to
        // 10 in the high nibble, with 4 kept when no magnitude text matches.
        bytevalue = 0;
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_None))){
            bytevalue = 0;
        }
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))){
            bytevalue = 1;
        }

        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))){
            bytevalue = 2;
        }
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) {
            bytevalue = 3;
        }
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) {
            bytevalue = 4;
        }
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) {
            bytevalue = 5;
        }
        thePacket[15] = (byte) (bytevalue & 0xFF);

        bytevalue = 4;
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("0")){ bytevalue = 0;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("5")){ bytevalue = 1;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("10")){ bytevalue = 2;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("15")){ bytevalue = 3;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("20")){ bytevalue = 4;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("25")){ bytevalue = 5;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("30")){ bytevalue = 6;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("35")){ bytevalue = 7;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("40")){ bytevalue = 8;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("45")){ bytevalue = 9;}
        if (mACCELMAGSpinner.getSelectedItem().toString().equals("50")){ bytevalue = 10;}
        thePacket[15] += (byte) ((bytevalue << 4) & 0xFF);

        // Byte 16 reuses byte 14's layout for type and width, then sets bit 5 for sinusoidal. Any
        // selection other than the localized No counts as 1.
        bytevalue = 0;
        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_None))){
            bytevalue = 0;
        }
        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))){
            bytevalue = 1;
        }
        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))){
            bytevalue = 2;
        }
        thePacket[16] = (byte) (bytevalue & 0xFF);

        bytevalue = 0;
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_15))){
            bytevalue = 0;
        }
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))){
            bytevalue = 1;
        }

        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))){
            bytevalue = 2;
        }
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) {
            bytevalue = 3;
        }
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) {
            bytevalue = 4;
        }
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) {
            bytevalue = 5;
        }
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) {
            bytevalue = 6;
        }
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) {
            bytevalue = 7;
        }
        thePacket[16] += (byte) ((bytevalue<<2) & 0xFF);

        bytevalue = 0;
        if (!mSINUSOIDALSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))){
            bytevalue = 1;
        }
        thePacket[16] += (byte) ((bytevalue<<5) & 0xFF);

        // Byte 17 mirrors byte 15 for the second group of frequency and magnitude spinners.
        bytevalue = 0;
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_None))){
            bytevalue = 0;
        }
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))){
            bytevalue = 1;
        }

        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))){
            bytevalue = 2;
        }
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) {
            bytevalue = 3;
        }
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) {
            bytevalue = 4;
        }
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) {
            bytevalue = 5;
        }
        thePacket[17] = (byte) (bytevalue & 0xFF);

        bytevalue = 4;
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("0")){ bytevalue = 0;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("5")){ bytevalue = 1;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("10")){ bytevalue = 2;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("15")){ bytevalue = 3;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("20")){ bytevalue = 4;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("25")){ bytevalue = 5;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("30")){ bytevalue = 6;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("35")){ bytevalue = 7;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("40")){ bytevalue = 8;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("45")){ bytevalue = 9;}
        if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("50")){ bytevalue = 10;}
        thePacket[17] += (byte) ((bytevalue << 4) & 0xFF);

            // Pushes the clamped label values back onto the sliders so the bars match what was
            // sent. After the clamping above, each label holds a number, so these parses succeed.
            mStartFHR2Slider.setProgress(Integer.parseInt(mStartFHR2Value.getText().toString()));
            mEndFHR2Slider.setProgress(Integer.parseInt(mEndFHR2Value.getText().toString()));
            mStartFHR2VARSlider.setProgress(Integer.parseInt(mStartFHR2VARValue.getText().toString()));
            mEndFHR2VARSlider.setProgress(Integer.parseInt(mEndFHR2VARValue.getText().toString()));

        thePacket[18] = (byte) ((00) & 0xFF);
        thePacket[19] = (byte) ((00) & 0xFF);
        thePacket[20] = (byte) ((00) & 0xFF);
        // nextInt(255) yields 0 to 254, so this byte changes between otherwise identical packets.
        thePacket[21] = (byte) (((new Random()).nextInt(255)) & 0xFF); // random generation
    }

    // Sums bytes 0 to 21 as unsigned values (the & 0xFF undoes Java's sign extension), so a byte
    // of 0x9E adds 158, not -98.
    for (int i = 0; i < 22; i++) {
        checksum += (int) thePacket[i] & 0xFF;
    }
    // Chosen so that the low byte of the sum of all 23 bytes is 0xFF. For example, if bytes 0 to
    // 21 sum to 0x1A3, the low byte is 0xA3 and the checksum is 0xFF - 0xA3 = 0x5C.
    thePacket[22] =  (byte) (0xff-(checksum & 0xff));
        return thePacket;
 }

    /**
     * Only logs the outcome. A failed start is not retried, and the error code is written to the
     * log.
     */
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

    /**
     * Reads the newest non-deleted FHR2 row for the scenario and trend and copies its tag values
     * into the labels and spinners; no row means only a toast. Stored text is compared with the
     * English resource strings, while buildPacket compares spinner items with the localized ones,
     * so the stored form and the display form can differ.
     */
    public void loadtrend(String scenarioName, String trendName) {

        String dbScenarioName = scenarioName;
        // convert scenario back to database value
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }
        // Binding the names as parameters keeps quotes in a scenario or trend name from breaking
        // the SQL. Rows marked 'D' in Changed are skipped.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? AND Name=?";

        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbScenarioName, String.valueOf(trendName)});
        String trenddata;
        // Only the first matching row is used; later duplicates are ignored.
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        } else {
            trenddata = null;
        }
        sqlCursor.close();

        if (trenddata != null) {

            // A missing tag falls back to a fixed default. Text labels take the stored string as
            // is, and buildPacket later clamps and parses it.
            String tagdatafound = getXMLTagContents(trenddata,"<startfhr2>", "</startfhr2>");
            if (tagdatafound == null){
                tagdatafound = "0";
            }
            mStartFHR2Value.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<endfhr2>", "</endfhr2>");
            if (tagdatafound == null){
                tagdatafound = "300";
            }
            mEndFHR2Value.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<fhr2duration>", "</fhr2duration>");
            if (tagdatafound == null){
                tagdatafound = "30";
            }
            mFHR2DurationValue.setText(tagdatafound);

            // A missing flag counts as Yes. Anything other than the English Yes selects No at
            // index 1.
            tagdatafound = getXMLTagContents(trenddata,"<existingfhr2start>", "</existingfhr2start>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingFHR2Start.setSelection(0);
            }
            else {
                mExistingFHR2Start.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata,"<startfhr2var>", "</startfhr2var>");
            if (tagdatafound == null){
                tagdatafound = "0";
            }
            mStartFHR2VARValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<endfhr2var>", "</endfhr2var>");
            if (tagdatafound == null){
                tagdatafound = "100";
            }
            mEndFHR2VARValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<fhr2varduration>", "</fhr2varduration>");
            if (tagdatafound == null){
                tagdatafound = "30";
            }
            mFHR2VARDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<existingfhr2varstart>", "</existingfhr2varstart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingFHR2VARStart.setSelection(0);
            }
            else {
                mExistingFHR2VARStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2condecelmag>", "</fhr2condecelmag>");
            if (tagdatafound == null){
                tagdatafound = "15";
            }
            // Text that is not one of "0" to "50" in steps of 5 leaves the spinner's previous
            // selection in place.
            if (tagdatafound.equals("0")){ mCONDECELMAGSpinner.setSelection(0);}
            if (tagdatafound.equals("5")){ mCONDECELMAGSpinner.setSelection(1);}
            if (tagdatafound.equals("10")){ mCONDECELMAGSpinner.setSelection(2);}
            if (tagdatafound.equals("15")){ mCONDECELMAGSpinner.setSelection(3);}
            if (tagdatafound.equals("20")){ mCONDECELMAGSpinner.setSelection(4);}
            if (tagdatafound.equals("25")){ mCONDECELMAGSpinner.setSelection(5);}
            if (tagdatafound.equals("30")){ mCONDECELMAGSpinner.setSelection(6);}
            if (tagdatafound.equals("35")){ mCONDECELMAGSpinner.setSelection(7);}
            if (tagdatafound.equals("40")){ mCONDECELMAGSpinner.setSelection(8);}
            if (tagdatafound.equals("45")){ mCONDECELMAGSpinner.setSelection(9);}
            if (tagdatafound.equals("50")){ mCONDECELMAGSpinner.setSelection(10);}

            // Each comparison is independent, so only a value equal to one English option changes
            // the selection, and an unknown value keeps the onCreate default.
            tagdatafound = getXMLTagContents(trenddata,"<fhr2condecelrshift>", "</fhr2condecelrshift>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRDecelRightArray_None);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_None))){
                mCONDECELRSHIFTSpinner.setSelection(0);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_25))){
                mCONDECELRSHIFTSpinner.setSelection(1);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_50))){
                mCONDECELRSHIFTSpinner.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_75))) {
                mCONDECELRSHIFTSpinner.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelRightArray_100))) {
                mCONDECELRSHIFTSpinner.setSelection(4);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2condecelprolong>", "</fhr2condecelprolong>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRDecelProlongedArray_None);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_None))){
                mCONDECELPROLONGSpinner.setSelection(0);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_25))){
                mCONDECELPROLONGSpinner.setSelection(1);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_50))){
                mCONDECELPROLONGSpinner.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_75))) {
                mCONDECELPROLONGSpinner.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_100))) {
                mCONDECELPROLONGSpinner.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRDecelProlongedArray_125))) {
                mCONDECELPROLONGSpinner.setSelection(5);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2acceltype>", "</fhr2acceltype>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRADTypeArray_None);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_None))){
                mACCELTYPESpinner.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Periodic))){
                mACCELTYPESpinner.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Episodic))){
                mACCELTYPESpinner.setSelection(2);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2accelwidth>", "</fhr2accelwidth>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRADWidthArray_15);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_15))){
                mACCELWIDTHSpinner.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_20))){
                mACCELWIDTHSpinner.setSelection(1);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_25))){
                mACCELWIDTHSpinner.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_30))) {
                mACCELWIDTHSpinner.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_35))) {
                mACCELWIDTHSpinner.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_40))) {
                mACCELWIDTHSpinner.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_45))) {
                mACCELWIDTHSpinner.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_50))) {
                mACCELWIDTHSpinner.setSelection(7);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2accelfreq>", "</fhr2accelfreq>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRADFreqArray_None);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_None))){
                mACCELFREQSpinner.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_100))){
                mACCELFREQSpinner.setSelection(1);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_35))){
                mACCELFREQSpinner.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_20))) {
                mACCELFREQSpinner.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_15))) {
                mACCELFREQSpinner.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_10))) {
                mACCELFREQSpinner.setSelection(5);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2accelmag>", "</fhr2accelmag>");
            if (tagdatafound == null){
                tagdatafound = "15";
            }
            if (tagdatafound.equals("0")){ mACCELMAGSpinner.setSelection(0);}
            if (tagdatafound.equals("5")){ mACCELMAGSpinner.setSelection(1);}
            if (tagdatafound.equals("10")){ mACCELMAGSpinner.setSelection(2);}
            if (tagdatafound.equals("15")){ mACCELMAGSpinner.setSelection(3);}
            if (tagdatafound.equals("20")){ mACCELMAGSpinner.setSelection(4);}
            if (tagdatafound.equals("25")){ mACCELMAGSpinner.setSelection(5);}
            if (tagdatafound.equals("30")){ mACCELMAGSpinner.setSelection(6);}
            if (tagdatafound.equals("35")){ mACCELMAGSpinner.setSelection(7);}
            if (tagdatafound.equals("40")){ mACCELMAGSpinner.setSelection(8);}
            if (tagdatafound.equals("45")){ mACCELMAGSpinner.setSelection(9);}
            if (tagdatafound.equals("50")){ mACCELMAGSpinner.setSelection(10);}

            tagdatafound = getXMLTagContents(trenddata,"<fhr2vardeceltype>", "</fhr2vardeceltype>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRADTypeArray_None);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_None))){
                mVARDECELTYPESpinner.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Periodic))){
                mVARDECELTYPESpinner.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADTypeArray_Episodic))){
                mVARDECELTYPESpinner.setSelection(2);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2vardecelwidth>", "</fhr2vardecelwidth>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRADWidthArray_15);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_15))){
                mVARDECELWIDTHSpinner.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_20))){
                mVARDECELWIDTHSpinner.setSelection(1);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_25))){
                mVARDECELWIDTHSpinner.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_30))) {
                mVARDECELWIDTHSpinner.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_35))) {
                mVARDECELWIDTHSpinner.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_40))) {
                mVARDECELWIDTHSpinner.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_45))) {
                mVARDECELWIDTHSpinner.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADWidthArray_50))) {
                mVARDECELWIDTHSpinner.setSelection(7);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2vardecelfreq>", "</fhr2vardecelfreq>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_FHRADFreqArray_None);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_None))){
                mVARDECELFREQSpinner.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_100))){
                mVARDECELFREQSpinner.setSelection(1);
            }

            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_35))){
                mVARDECELFREQSpinner.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_20))) {
                mVARDECELFREQSpinner.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_15))) {
                mVARDECELFREQSpinner.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_FHRADFreqArray_10))) {
                mVARDECELFREQSpinner.setSelection(5);
            }

            tagdatafound = getXMLTagContents(trenddata,"<fhr2vardecelmag>", "</fhr2vardecelmag>");
            if (tagdatafound == null){
                tagdatafound = "15";
            }
            if (tagdatafound.equals("0")){ mVARDECELMAGSpinner.setSelection(0);}
            if (tagdatafound.equals("5")){ mVARDECELMAGSpinner.setSelection(1);}
            if (tagdatafound.equals("10")){ mVARDECELMAGSpinner.setSelection(2);}
            if (tagdatafound.equals("15")){ mVARDECELMAGSpinner.setSelection(3);}
            if (tagdatafound.equals("20")){ mVARDECELMAGSpinner.setSelection(4);}
            if (tagdatafound.equals("25")){ mVARDECELMAGSpinner.setSelection(5);}
            if (tagdatafound.equals("30")){ mVARDECELMAGSpinner.setSelection(6);}
            if (tagdatafound.equals("35")){ mVARDECELMAGSpinner.setSelection(7);}
            if (tagdatafound.equals("40")){ mVARDECELMAGSpinner.setSelection(8);}
            if (tagdatafound.equals("45")){ mVARDECELMAGSpinner.setSelection(9);}
            if (tagdatafound.equals("50")){ mVARDECELMAGSpinner.setSelection(10);}

            // Unlike the two existing-start flags, a missing sinusoidal tag defaults to No, and
            // only an exact English Yes selects index 0.
            tagdatafound = getXMLTagContents(trenddata,"<fhr2sinusoidal>", "</fhr2sinusoidal>");
            if (tagdatafound == null){
                tagdatafound = getResources().getString(R.string.English_YesNoArray_No);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSINUSOIDALSpinner.setSelection(0);
            }
            else {
                mSINUSOIDALSpinner.setSelection(1);
            }

            // Sliders clamp setProgress to their maximum, and a change fires onProgressChanged,
            // which rewrites the label with the slider value. A stored variability of 100
            // therefore shows as 50, and the default "0" start becomes 0. Label text that is not a
            // number makes parseInt throw here.
            mStartFHR2Slider.setProgress(Integer.parseInt(mStartFHR2Value.getText().toString()));
            mEndFHR2Slider.setProgress(Integer.parseInt(mEndFHR2Value.getText().toString()));
            mStartFHR2VARSlider.setProgress(Integer.parseInt(mStartFHR2VARValue.getText().toString()));
            mEndFHR2VARSlider.setProgress(Integer.parseInt(mEndFHR2VARValue.getText().toString()));

            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            displayScenName.setText("Scenario: " + scenarioName);
            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: " + trendName);
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first occurrence of startTag and the first occurrence of
     * endTag, or null if either is absent. For example, "<a>12</a>" with "<a>" and "</a>" gives
     * "12", and "<a></a>" gives an empty string. The end tag must come after the start tag, or
     * substring throws; nesting and repeated tags are not handled.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if (taStart >= 0 && taEnd >= 0)
        {
            tagContents = data.substring(taStart + startTag.length(),taEnd);
        }
        return  tagContents;
    }

}
