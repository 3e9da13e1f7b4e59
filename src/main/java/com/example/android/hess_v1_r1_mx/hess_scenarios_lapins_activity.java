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
import android.graphics.drawable.Drawable;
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
 * Screen for editing one LAPINS trend and broadcasting it as a single BLE advertisement. Each of
 * the four parameters (volume, flow, pressure, tank) has a start value, an end value, a ramp
 * duration and a yes/no "start from existing value" flag.
 */
public class hess_scenarios_lapins_activity extends ActionBarActivity
        implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "hess_scen_lapins_act";

    private SQLiteDatabase db;
    private String dbQuery;
    private static final String DATABASE_NAME = "TrendsDB";

    private Toolbar toolbar;

    private TextView mStartLAPINSVOLUMEValue;
    private TextView mEndLAPINSVOLUMEValue;
    private TextView mLAPINSVOLUMEDurationValue;
    private Spinner mExistingLAPINSVOLUMEStart;
    private SeekBar mStartLAPINSVOLUMESlider;
    private SeekBar mEndLAPINSVOLUMESlider;
    private static final int LAPINSVOLUME_DEFAULT_VALUE = 0;
    private static final int LAPINSVOLUME_DEFAULT_DURATION_VALUE = 30;

    private TextView mStartLAPINSFLOWValue;
    private TextView mEndLAPINSFLOWValue;
    private TextView mLAPINSFLOWDurationValue;
    private Spinner mExistingLAPINSFLOWStart;
    private SeekBar mStartLAPINSFLOWSlider;
    private SeekBar mEndLAPINSFLOWSlider;
    private static final int LAPINSFLOW_DEFAULT_VALUE = 0;
    private static final int LAPINSFLOW_DEFAULT_DURATION_VALUE = 30;

    private TextView mStartLAPINSPRESSUREValue;
    private TextView mEndLAPINSPRESSUREValue;
    private TextView mLAPINSPRESSUREDurationValue;
    private Spinner mExistingLAPINSPRESSUREStart;
    private SeekBar mStartLAPINSPRESSURESlider;
    private SeekBar mEndLAPINSPRESSURESlider;
    private static final int LAPINSPRESSURE_DEFAULT_VALUE = 0;
    private static final int LAPINSPRESSURE_DEFAULT_DURATION_VALUE = 30;

    private TextView mStartLAPINSTANKValue;
    private TextView mEndLAPINSTANKValue;
    private TextView mLAPINSTANKDurationValue;
    private Spinner mExistingLAPINSTANKStart;
    private SeekBar mStartLAPINSTANKSlider;
    private SeekBar mEndLAPINSTANKSlider;
    private static final int LAPINSTANK_DEFAULT_VALUE = 6;
    private static final int LAPINSTANK_DEFAULT_DURATION_VALUE = 30;

    /**
     * Milliseconds an advertisement stays up after startAdvertising before the delayed stop runs.
     */
    private static final int advertiseTimeout = 1500;
    /**
     * Reset on every startAdvertising; the delayed stop compares against it, so only the most
     * recent start decides when advertising ends.
     */
    private long advertiseStarted = System.currentTimeMillis();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * The 16-bit Generic Access UUID 0x1800 in Bluetooth base-UUID form. It goes into the
     * advertisement as a 2-byte UUID field.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Click debounce: a transmit is accepted only when more than transmitClickDelay ms have passed
     * since clickWait, the time of the last accepted click.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();

    /**
     * Header fields copied into bytes 3 to 6 of every packet. onCreate fills them before any
     * packet can be built.
     */
    char deviceType = (char) 0x00;
    char transactionType = (char) 0x00;
    char deviceAddressMSB = (char) 0x00;
    char deviceAddressLSB = (char) 0x00;

    /**
     * Results are only logged. A failed start leaves nothing to retry, so the user has to press
     * transmit again.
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
     * Wires up the views, loads the unit address from the settings file, then loads the trend
     * named in the intent. loadtrend must stay last because it writes to the sliders, text fields
     * and spinners set up above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_lapins_page);

        // ActionBarActivity setup
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartLAPINSVOLUMEValue = (TextView) findViewById(R.id.LAPINSVOLUMEstart);
        mEndLAPINSVOLUMEValue = (TextView) findViewById(R.id.LAPINSVOLUMEend);
        mLAPINSVOLUMEDurationValue = (TextView) findViewById(R.id.LAPINSVOLUMEduration);

        mStartLAPINSFLOWValue = (TextView) findViewById(R.id.LAPINSFLOWstart);
        mEndLAPINSFLOWValue = (TextView) findViewById(R.id.LAPINSFLOWend);
        mLAPINSFLOWDurationValue = (TextView) findViewById(R.id.LAPINSFLOWduration);

        mStartLAPINSPRESSUREValue = (TextView) findViewById(R.id.LAPINSPRESSUREstart);
        mEndLAPINSPRESSUREValue = (TextView) findViewById(R.id.LAPINSPRESSUREend);
        mLAPINSPRESSUREDurationValue = (TextView) findViewById(R.id.LAPINSPRESSUREduration);

        mStartLAPINSTANKValue = (TextView) findViewById(R.id.LAPINSTANKstart);
        mEndLAPINSTANKValue = (TextView) findViewById(R.id.LAPINSTANKend);
        mLAPINSTANKDurationValue = (TextView) findViewById(R.id.LAPINSTANKduration);

        mStartLAPINSVOLUMEValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_VALUE));
        mStartLAPINSFLOWValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_VALUE));
        mStartLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
        mStartLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));

        mEndLAPINSVOLUMEValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_VALUE));
        mEndLAPINSFLOWValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_VALUE));
        mEndLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
        mEndLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));

        mLAPINSVOLUMEDurationValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_DURATION_VALUE));
        mLAPINSFLOWDurationValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_DURATION_VALUE));
        mLAPINSPRESSUREDurationValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_DURATION_VALUE));
        mLAPINSTANKDurationValue.setText(String.valueOf(LAPINSTANK_DEFAULT_DURATION_VALUE));

        mStartLAPINSVOLUMESlider = (SeekBar)findViewById(R.id.LAPINSVOLUMEstartslider);
        mStartLAPINSFLOWSlider = (SeekBar)findViewById(R.id.LAPINSFLOWstartslider);
        mStartLAPINSPRESSURESlider = (SeekBar)findViewById(R.id.LAPINSPRESSUREstartslider);
        mStartLAPINSTANKSlider = (SeekBar)findViewById(R.id.LAPINSTANKstartslider);

        mEndLAPINSVOLUMESlider = (SeekBar)findViewById(R.id.LAPINSVOLUMEendslider);
        mEndLAPINSFLOWSlider = (SeekBar)findViewById(R.id.LAPINSFLOWendslider);
        mEndLAPINSPRESSURESlider = (SeekBar)findViewById(R.id.LAPINSPRESSUREendslider);
        mEndLAPINSTANKSlider = (SeekBar)findViewById(R.id.LAPINSTANKendslider);

        // Volume and flow sliders hold tenths: 999 means 99.9 and 250 means 25.0. Pressure and
        // tank sliders hold whole units. The listener is attached before setProgress, so any
        // progress change already updates the text and color.
        mStartLAPINSVOLUMESlider.setMax(999);
        mStartLAPINSVOLUMESlider.setOnSeekBarChangeListener(this);
        mStartLAPINSVOLUMESlider.setProgress(0);
        mEndLAPINSVOLUMESlider.setMax(999);
        mEndLAPINSVOLUMESlider.setOnSeekBarChangeListener(this);
        mEndLAPINSVOLUMESlider.setProgress(0);

        mStartLAPINSFLOWSlider.setMax(250);
        mStartLAPINSFLOWSlider.setOnSeekBarChangeListener(this);
        mStartLAPINSFLOWSlider.setProgress(0);
        mEndLAPINSFLOWSlider.setMax(250);
        mEndLAPINSFLOWSlider.setOnSeekBarChangeListener(this);
        mEndLAPINSFLOWSlider.setProgress(0);

        mStartLAPINSPRESSURESlider.setMax(99);
        mStartLAPINSPRESSURESlider.setOnSeekBarChangeListener(this);
        mStartLAPINSPRESSURESlider.setProgress(0);
        mEndLAPINSPRESSURESlider.setMax(99);
        mEndLAPINSPRESSURESlider.setOnSeekBarChangeListener(this);
        mEndLAPINSPRESSURESlider.setProgress(0);

        mStartLAPINSTANKSlider.setMax(6);
        mStartLAPINSTANKSlider.setOnSeekBarChangeListener(this);
        mStartLAPINSTANKSlider.setProgress(6);
        mEndLAPINSTANKSlider.setMax(6);
        mEndLAPINSTANKSlider.setOnSeekBarChangeListener(this);
        mEndLAPINSTANKSlider.setProgress(6);

        // Create an ArrayAdapter to populate the spinner controls
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        // All four spinners share this adapter. Code below treats position 0 as Yes.
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        //Populate the yes/no spinners that choose whether each parameter starts from its existing value
        mExistingLAPINSVOLUMEStart = (Spinner)findViewById(R.id.LAPINSVOLUMEexistingstart);
        mExistingLAPINSVOLUMEStart.setAdapter(yesnoAdapter);

        mExistingLAPINSFLOWStart = (Spinner)findViewById(R.id.LAPINSFLOWexistingstart);
        mExistingLAPINSFLOWStart.setAdapter(yesnoAdapter);

        mExistingLAPINSPRESSUREStart = (Spinner)findViewById(R.id.LAPINSPRESSUREexistingstart);
        mExistingLAPINSPRESSUREStart.setAdapter(yesnoAdapter);

        mExistingLAPINSTANKStart = (Spinner)findViewById(R.id.LAPINSTANKexistingstart);
        mExistingLAPINSTANKStart.setAdapter(yesnoAdapter);

        // getBluetoothLeAdvertiser returns null when Bluetooth is off or LE advertising is
        // unsupported. startAdvertising and stopAdvertising both guard against that.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Try opening old database, if it doesn't exist then create one
        db = this.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        // Form the query that creates the table if it doesn't exist
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // Settings file to read
        String filename = "hesssettings.txt";

        // Starts as a single space rather than null, so the tag lookup below works when the
        // settings file is missing or unreadable. In that case it returns null and the "0000"
        // fallback is used.
        String settingsdata = " ";
        DataInputStream dis;

        // try to read from the internal storage
        try {
            dis = new DataInputStream(this.openFileInput(filename));
            // readUTF expects a 2-byte length prefix followed by modified UTF-8, the form
            // DataOutputStream.writeUTF produces.
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (java.io.FileNotFoundException fnfe) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The tag must hold at least four hex digits, and only the first four are used. For
        // example "1A2B" gives MSB 0x1A and LSB 0x2B. A shorter string makes substring throw, and
        // non-hex text makes parseInt throw, either of which ends onCreate.
        String tagdatafound = getXMLTagContents(settingsdata, "<lapinsaddr>", "</lapinsaddr>");
        if (tagdatafound == null) {
            tagdatafound = "0000";
        };
        deviceAddressMSB = (char) Integer.parseInt(tagdatafound.substring(0, 2), 16);
        deviceAddressLSB = (char) Integer.parseInt(tagdatafound.substring(2, 4), 16);

        // Fixed device-type and transaction-type bytes for this screen.
        deviceType = 0x1E;
        transactionType = 0x02;

        TextView displayLAPINSAddr = (TextView) findViewById(R.id.lapinsunitaddress);
        displayLAPINSAddr.setText(getResources().getString(R.string.System_UnitAddressLAPINS)+tagdatafound);

        // Get the scenario and trend names selected by the user on the previous screen
        Intent intent = getIntent();
        // Both extras must be present. loadtrend calls equals on the scenario name and would throw
        // on null.
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");
        loadtrend(scenarioname, trendname);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Bluetooth must be present and on. Otherwise the system enable dialog is started and this
     * screen closes, so the user comes back to it through navigation.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-enable the transmit button just in case
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }

        // No return is needed after finish here because nothing follows in this method.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Stops any advertisement still running so it does not carry on while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Builds a fresh packet from the current field values and advertises it. A timeout of 0
     * disables the framework's own timeout, and the Handler below enforces advertiseTimeout
     * instead.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) {
            return;
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // Size budget for the legacy 31-byte advertising payload: 23 packet bytes plus the 2-byte
        // company ID plus a 2-byte AD header make 27, and the UUID field adds 4, for 31. That is
        // why device name and TX power are left out. A longer packet needs something else removed.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket())
                .build();

        // Checked again here because the adapter can be switched off after onResume.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        //Track beginning of advertisement
        advertiseStarted = System.currentTimeMillis();
        // If another start happens within advertiseTimeout, advertiseStarted moves forward, this
        // check fails, and the newer start's own delayed stop takes over.
        final Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stops first because starting again with a callback that is already advertising fails.
     * Stopping also makes the new packet contents replace the old ones.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null
                && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Transmit button handler. Accepted clicks flash the button red for 2 s and re-advertise.
     * Clicks within transmitClickDelay of the last accepted one are ignored, but they still
     * schedule the 5 s stop.
     */
    public void onLAPINSClick(View v) {

        // The flag is recomputed on every click, so it depends only on elapsed time, not on
        // earlier state.
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) { transmitClickable = true; }

        if(transmitClickable) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.LAPINSButton);
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            transmitButton.setTextColor(Color.BLACK);
                        }
                    }
            ).start();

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
            }
        }, 5000);
    }

    /**
     * Mirrors each slider into its text field and recolors it. Volume and flow show progress/10
     * with one decimal, so 123 shows as "12.3". Locale.US forces a "." separator, which
     * buildPacket and loadtrend strip before parsing. A "," would make those parses fail.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(mStartLAPINSVOLUMESlider)) {//Volume Start
            setLAPINSVOLUMESliderColor(progress, mStartLAPINSVOLUMESlider);
            mStartLAPINSVOLUMEValue.setText(String.format(Locale.US, "%.1f", (double) progress / 10));
        }
        else if (seekBar.equals(mEndLAPINSVOLUMESlider)) {//Volume End
            setLAPINSVOLUMESliderColor(progress, mEndLAPINSVOLUMESlider);
            mEndLAPINSVOLUMEValue.setText(String.format(Locale.US, "%.1f", (double) progress / 10));
        }
        else if (seekBar.equals(mStartLAPINSFLOWSlider)) {//Flow Start
            setLAPINSFLOWSliderColor(progress, mStartLAPINSFLOWSlider);
            mStartLAPINSFLOWValue.setText(String.format(Locale.US, "%.1f", (double)progress/10));
        }
        else if (seekBar.equals(mEndLAPINSFLOWSlider)) {//Flow End
            setLAPINSFLOWSliderColor(progress, mEndLAPINSFLOWSlider);
            mEndLAPINSFLOWValue.setText(String.format(Locale.US, "%.1f", (double)progress/10));
        }
        else if (seekBar.equals(mStartLAPINSPRESSURESlider)) {//Pressure Start
            setLAPINSPRESSURESliderColor(progress, mStartLAPINSPRESSURESlider);
            mStartLAPINSPRESSUREValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndLAPINSPRESSURESlider)) {//Pressure End
            setLAPINSPRESSURESliderColor(progress, mEndLAPINSPRESSURESlider);
            mEndLAPINSPRESSUREValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mStartLAPINSTANKSlider)) {//Tank Start
            setLAPINSTANKSliderColor(progress, mStartLAPINSTANKSlider);
            mStartLAPINSTANKValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndLAPINSTANKSlider)) {//Tank End
            setLAPINSTANKSliderColor(progress, mEndLAPINSTANKSlider);
            mEndLAPINSTANKValue.setText(String.valueOf(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Re-enable the transmit button once the click delay has passed
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) { transmitClickable = true; }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    //This will control the progress bar color changes for the volume slider from Dk Blue to Lt Blue then green then yellow then red
    //RGB values are int from 0-255 where 0 is fully excluded and 255 is full inclusion
    //(0,0,0) is full black and (255,255,255) is white
    //Setting (255,0,0) is full red so to make yellow (255,255,0)
    public void setLAPINSVOLUMESliderColor(Integer progress, SeekBar seekbar)
    {
        // Maps 0..999 onto four color stages. In every stage the changing channel runs from 55 to
        // 255 or back. For example, progress 100 gives pro 20, so green is 55 + 4*20 = 135, giving
        // rgb(0,135,255).
        int pro;
        if (progress<=500) {//Counting from 0 to 50
            pro = progress/5;
            if (progress<=250) {//Counting from 0 to 25
                setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(pro*2))*2), 255));//DK Blue to Lt Blue
            }
            else {//Counting from 25 to 50
                setProgressBarColor(seekbar, Color.rgb(0, 255, 255-(((pro-50)*2)*2)));//Lt Blue to Green
            }
        }
        else {//Counting from 50 to 100
            // Above 500, pro restarts near 0, so progress 501 gives pro 0 and progress 999 gives
            // pro 99.
            pro = (progress/5)-100;
            if (progress<=750) {//Counting from 51 to 75
                setProgressBarColor(seekbar, Color.rgb(255-((100-(pro*2))*2), 255, 0));//Green to Yellow
            }
            else {//Counting from 75 to 100
                setProgressBarColor(seekbar, Color.rgb(255, 255-(((pro-50)*2)*2), 0));//Yellow to RED
            }
        }
    }

    //This will control the progress bar color changes for the flow slider
    public void setLAPINSFLOWSliderColor(Integer progress, SeekBar seekbar)
    {
        // The flow slider's 0..250 range is split at 62, 125 and 188 into the same four stages as
        // volume.
        int pro;
        if (progress<=125) {//Counting from 0 to 50
            pro = (progress/5)*4;
            if (progress<=62) {//Counting from 0 to 25
                setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(pro*2))*2), 255));//DK Blue to Lt Blue
            }
            else {//Counting from 25 to 50
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255-(((pro-50)*2)*2))));//Lt Blue to Green
            }
        }
        else {//Counting from 50 to 100
            pro = ((progress/5)-25)*4;
            if (progress<=188) {//Counting from 51 to 75
                setProgressBarColor(seekbar, Color.rgb(255-((100-(pro*2))*2), 255, 0));//Green to Yellow
            }
            else {//Counting from 75 to 100
                setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255-(((pro-50)*2)*2)), 0));//Yellow to RED
            }
        }
    }

    //This will control the progress bar color changes for the pressure slider
    public void setLAPINSPRESSURESliderColor(Integer progress, SeekBar seekbar)
    {
        // Pressure 0..99. Red rises 55..255 up to 50, then blue falls from 251 at 51 to 59 at 99.
        if (progress<=50) {//Counting from 0 to 50
            setProgressBarColor( seekbar, Color.rgb(255-((100-(progress*2))*2), 0, 255));//Blue to Magenta
        }
        else {//Counting from 50 to 99
            setProgressBarColor( seekbar, Color.rgb(255, 0, 255-(((progress-50)*2)*2)));//Magenta to Red
        }
    }

    //This will control the progress bar color changes for the tank slider from BLUE to MAGENTA to RED
    public void setLAPINSTANKSliderColor(Integer progress, SeekBar seekbar)
    {
        // Tank 0..6 scaled by 16. Steps 0 to 3 give red 55, 119, 183 and 247. Steps 4 to 6 give
        // blue 199, 135 and 71.
        int pro=progress*16;
        if (progress<=3) {//Counting from 0 to 3
            setProgressBarColor(seekbar, Color.rgb(255-((100-(pro*2))*2), 0, 255));//Blue to Magenta
        }
        else {//Counting from 3 to 6
            setProgressBarColor(seekbar, Color.rgb(255, 0, 255-(((pro-50)*2)*2)));//Magenta to Red
        }
    }

    //This will set the color of the progress bar for all sliders
    public void setProgressBarColor( SeekBar seekbar, int newColor) {
        // The progress drawable must be a LayerDrawable whose R.id.progressshape layer is a
        // ClipDrawable. Otherwise the casts or the lookup fail. SRC_IN paints the color only where
        // the shape is drawn, so its outline and alpha stay as they are.
        LayerDrawable pbLayerDrawable = (LayerDrawable) seekbar.getProgressDrawable();
        Drawable d1 =  pbLayerDrawable.findDrawableByLayerId(R.id.progressshape); //Normal progress of seekbar
        ClipDrawable progressClip = (ClipDrawable) d1;
        progressClip.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    //This is for advertising manufacturers data in the easiest way possible
    private byte[] buildPacket() {
        // Returns the 23-byte manufacturer payload. Layout: 0-2 fixed identifier, 3 device type,
        // 4-5 address MSB/LSB, 6 transaction type, 7-8 start volume, 9-10 end volume, 11 volume
        // duration, 12 start flow, 13 end flow, 14 flow duration, 15 start pressure, 16 end
        // pressure, 17 pressure duration, 18 start tank plus flags, 19 end tank, 20 tank duration,
        // 21 random, 22 checksum. As a side effect, each text field is rewritten to the clamped
        // value that was sent.
        int checksum = 0;

        byte[] thePacket = new byte[23];
        int bytevalue;
        String stringvalue;
        int packetIndex = 0;

        //Set packet identifier
        thePacket[packetIndex] = (byte) 0x01;
        packetIndex++;
        thePacket[packetIndex] = (byte) 0x00;
        packetIndex++;
        thePacket[packetIndex] = (byte) 0x00;
        packetIndex++;

        //Set device type id
        thePacket[packetIndex] = (byte) deviceType;
        packetIndex++;
        thePacket[packetIndex] = (byte) deviceAddressMSB;
        packetIndex++;
        thePacket[packetIndex] = (byte) deviceAddressLSB;
        packetIndex++;

        //Set transaction type
        thePacket[packetIndex] = (byte) transactionType;
        packetIndex++;

        //Fill remaining packet with the parameters you want to send
        //NOTE:     If sending hex then programming the receiving microcontroller code is easiest done
        //          Using single bytes to represent one byte of value one at a time.
        //          Multiple bytes are harder to reconstruct on the microcontroller.

        //Send 2 bytes of LAPINS starting volume
        try { if (Integer.parseInt((mStartLAPINSVOLUMEValue.getText().toString()).replace(".","")) > 999) { (mStartLAPINSVOLUMEValue).setText("99.9"); } }
        catch (NumberFormatException e) { (mStartLAPINSVOLUMEValue).setText("0.0"); }
        // The first pair of checks turns any text that is not numeric after removing "." into
        // "0.0". It also maps anything below 1 (including negatives) to "0.0" and anything above
        // 999 to "99.9". This ensures the parses in the normalizing steps below see digits.
        try { if (Integer.parseInt((mStartLAPINSVOLUMEValue.getText().toString()).replace(".","")) < 1) { (mStartLAPINSVOLUMEValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mStartLAPINSVOLUMEValue).setText("0.0"); }
        // Normalizes to exactly one decimal place: "7" becomes "7.0", ".5" becomes "0.5", "3."
        // becomes "3.0", and "12.34" is truncated, not rounded, to "12.3".
        stringvalue = (mStartLAPINSVOLUMEValue.getText().toString());
        stringvalue.replace(" ", "");
        if (stringvalue.indexOf(".") < 0) {
            stringvalue = (stringvalue + ".0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mStartLAPINSVOLUMEValue).setText(stringvalue);
        }
        // At this point the "." is always present, so this only fires when it is the first
        // character.
        if (stringvalue.indexOf(".") < 1) {
            stringvalue = ("0" + stringvalue);
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mStartLAPINSVOLUMEValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
            stringvalue = (stringvalue + "0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mStartLAPINSVOLUMEValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
            stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
            stringvalue.replace(" ", "");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mStartLAPINSVOLUMEValue).setText(stringvalue);
        }
        // Clamped again, because padding or truncating can change the value, for example "1000"
        // becomes "1000.0".
        try { if (Integer.parseInt((mStartLAPINSVOLUMEValue.getText().toString()).replace(".","")) > 999) { (mStartLAPINSVOLUMEValue).setText("99.9"); } }
        catch (NumberFormatException e) { (mStartLAPINSVOLUMEValue).setText("0.0"); }
        try { if (Integer.parseInt((mStartLAPINSVOLUMEValue.getText().toString()).replace(".","")) < 1) { (mStartLAPINSVOLUMEValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mStartLAPINSVOLUMEValue).setText("0.0"); }
        // Sent as tenths in two big-endian bytes. For example "12.3" gives 123, sent as 0x00 0x7B,
        // and the maximum "99.9" gives 999, sent as 0x03 0xE7.
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".","")); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue >> 8) & 0xFF);
        packetIndex++;
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 2 bytes of LAPINS ending volume
        try { if (Integer.parseInt((mEndLAPINSVOLUMEValue.getText().toString()).replace(".","")) > 999) { (mEndLAPINSVOLUMEValue).setText("99.9"); } }
        catch (NumberFormatException e) { (mEndLAPINSVOLUMEValue).setText("0.0"); }
        try { if (Integer.parseInt((mEndLAPINSVOLUMEValue.getText().toString()).replace(".","")) < 1) { (mEndLAPINSVOLUMEValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mEndLAPINSVOLUMEValue).setText("0.0"); }
        stringvalue = (mEndLAPINSVOLUMEValue.getText().toString());
        stringvalue.replace(" ", "");
        if (stringvalue.indexOf(".") < 0) {
            stringvalue = (stringvalue + ".0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mEndLAPINSVOLUMEValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") < 1) {
            stringvalue = ("0" + stringvalue);
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mEndLAPINSVOLUMEValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
            stringvalue = (stringvalue + "0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mEndLAPINSVOLUMEValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
            stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
            stringvalue.replace(" ", "");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
            (mEndLAPINSVOLUMEValue).setText(stringvalue);
        }
        try { if (Integer.parseInt((mEndLAPINSVOLUMEValue.getText().toString()).replace(".","")) > 999) { (mEndLAPINSVOLUMEValue).setText("99.9"); } }
        catch (NumberFormatException e) { (mEndLAPINSVOLUMEValue).setText("0.0"); }
        try { if (Integer.parseInt((mEndLAPINSVOLUMEValue.getText().toString()).replace(".","")) < 1) { (mEndLAPINSVOLUMEValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mEndLAPINSVOLUMEValue).setText("0.0"); }
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".","")); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue >> 8) & 0xFF);
        packetIndex++;
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the duration over which LAPINS volume ramps
        try { if (Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString()) > 250) { mLAPINSVOLUMEDurationValue.setText("250"); } }
        catch (NumberFormatException e) { mLAPINSVOLUMEDurationValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_DURATION_VALUE)); }
        // Durations are clamped to 5..250 so they fit in one byte. Non-numeric text falls back to
        // 30.
        try { if (Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString()) < 5) { mLAPINSVOLUMEDurationValue.setText("5"); } }
        catch (NumberFormatException e) { mLAPINSVOLUMEDurationValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_DURATION_VALUE)); }
        bytevalue = LAPINSVOLUME_DEFAULT_DURATION_VALUE;
        try { bytevalue = Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString()); } catch (NumberFormatException e) {}
        // Durations are whole numbers. The text is parsed as-is with no "." stripping, so "30.0"
        // fails the checks above and resets to the default.
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the starting LAPINS fluid flow rate
        try { if (Integer.parseInt((mStartLAPINSFLOWValue.getText().toString()).replace(".","")) > 250) { (mStartLAPINSFLOWValue).setText("25.0"); } }
        catch (NumberFormatException e) { (mStartLAPINSFLOWValue).setText("0.0"); }
        try { if (Integer.parseInt((mStartLAPINSFLOWValue.getText().toString()).replace(".","")) < 1) { (mStartLAPINSFLOWValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mStartLAPINSFLOWValue).setText("0.0"); }
        stringvalue = (mStartLAPINSFLOWValue.getText().toString());
        stringvalue.replace(" ", "");
        if (stringvalue.indexOf(".") < 0) {
            stringvalue = (stringvalue + ".0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mStartLAPINSFLOWValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") < 1) {
            stringvalue = ("0" + stringvalue);
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mStartLAPINSFLOWValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
            stringvalue = (stringvalue + "0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mStartLAPINSFLOWValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
            stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
            stringvalue.replace(" ", "");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mStartLAPINSFLOWValue).setText(stringvalue);
        }
        try { if (Integer.parseInt((mStartLAPINSFLOWValue.getText().toString()).replace(".","")) > 250) { (mStartLAPINSFLOWValue).setText("25.0"); } }
        catch (NumberFormatException e) { (mStartLAPINSFLOWValue).setText("0.0"); }
        try { if (Integer.parseInt((mStartLAPINSFLOWValue.getText().toString()).replace(".","")) < 1) { (mStartLAPINSFLOWValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mStartLAPINSFLOWValue).setText("0.0"); }
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".","")); } catch (NumberFormatException e) {}
        // Flow is capped at 25.0, which is 250 tenths, so it fits in one unsigned byte. For
        // example "12.5" is sent as 125 (0x7D).
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the ending LAPINS fluid flow rate
        try { if (Integer.parseInt((mEndLAPINSFLOWValue.getText().toString()).replace(".","")) > 250) { (mEndLAPINSFLOWValue).setText("25.0"); } }
        catch (NumberFormatException e) { (mEndLAPINSFLOWValue).setText("0.0"); }
        try { if (Integer.parseInt((mEndLAPINSFLOWValue.getText().toString()).replace(".","")) < 1) { (mEndLAPINSFLOWValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mEndLAPINSFLOWValue).setText("0.0"); }
        stringvalue = (mEndLAPINSFLOWValue.getText().toString());
        stringvalue.replace(" ", "");
        if (stringvalue.indexOf(".") < 0) {
            stringvalue = (stringvalue + ".0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mEndLAPINSFLOWValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") < 1) {
            stringvalue = ("0" + stringvalue);
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mEndLAPINSFLOWValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
            stringvalue = (stringvalue + "0");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mEndLAPINSFLOWValue).setText(stringvalue);
        }
        if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
            stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
            stringvalue.replace(" ", "");
            if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
            (mEndLAPINSFLOWValue).setText(stringvalue);
        }
        try { if (Integer.parseInt((mEndLAPINSFLOWValue.getText().toString()).replace(".","")) > 250) { (mEndLAPINSFLOWValue).setText("25.0"); } }
        catch (NumberFormatException e) { (mEndLAPINSFLOWValue).setText("0.0"); }
        try { if (Integer.parseInt((mEndLAPINSFLOWValue.getText().toString()).replace(".","")) < 1) { (mEndLAPINSFLOWValue).setText("0.0"); } }
        catch (NumberFormatException e) { (mEndLAPINSFLOWValue).setText("0.0"); }
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".","")); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the duration over which LAPINS flow ramps
        try { if (Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString()) > 250) { mLAPINSFLOWDurationValue.setText("250"); } }
        catch (NumberFormatException e) { mLAPINSFLOWDurationValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_DURATION_VALUE)); }
        try { if (Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString()) < 5) { mLAPINSFLOWDurationValue.setText("5"); } }
        catch (NumberFormatException e) { mLAPINSFLOWDurationValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_DURATION_VALUE)); }
        bytevalue = LAPINSVOLUME_DEFAULT_DURATION_VALUE;
        try { bytevalue = Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString()); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the starting LAPINS fluid pressure
        try { if (Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()) > 99) { mStartLAPINSPRESSUREValue.setText("99"); } }
        catch (NumberFormatException e) { mStartLAPINSPRESSUREValue.setText(String.valueOf(0)); }
        // Pressure is a whole number clamped to 0..99. Non-numeric text becomes 0.
        try { if (Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()) < 1) { mStartLAPINSPRESSUREValue.setText("0"); } }
        catch (NumberFormatException e) { mStartLAPINSPRESSUREValue.setText(String.valueOf(0)); }
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the ending LAPINS fluid pressure
        try { if (Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()) > 99) { mEndLAPINSPRESSUREValue.setText("99"); } }
        catch (NumberFormatException e) { mEndLAPINSPRESSUREValue.setText(String.valueOf(0)); }
        try { if (Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()) < 1) { mEndLAPINSPRESSUREValue.setText("0"); } }
        catch (NumberFormatException e) { mEndLAPINSPRESSUREValue.setText(String.valueOf(0)); }
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the duration over which LAPINS pressure ramps
        try { if (Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString()) > 250) { mLAPINSPRESSUREDurationValue.setText("250"); } }
        catch (NumberFormatException e) { mLAPINSPRESSUREDurationValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_DURATION_VALUE)); }
        try { if (Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString()) < 5) { mLAPINSPRESSUREDurationValue.setText("5"); } }
        catch (NumberFormatException e) { mLAPINSPRESSUREDurationValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_DURATION_VALUE)); }
        bytevalue = LAPINSPRESSURE_DEFAULT_DURATION_VALUE;
        try { bytevalue = Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString()); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the starting LAPINS fluid tank
        try { if (Integer.parseInt(mStartLAPINSTANKValue.getText().toString()) > 6) { mStartLAPINSTANKValue.setText("6"); } }
        catch (NumberFormatException e) { mStartLAPINSTANKValue.setText(String.valueOf(6)); }
        // Tank is clamped to 0..6. Non-numeric text becomes 6. The value must stay at or below 7,
        // because bits 3 and up of this byte carry the flags added below.
        try { if (Integer.parseInt(mStartLAPINSTANKValue.getText().toString()) < 1) { mStartLAPINSTANKValue.setText("0"); } }
        catch (NumberFormatException e) { mStartLAPINSTANKValue.setText(String.valueOf(6)); }
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mStartLAPINSTANKValue.getText().toString()); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Pack the "start from existing value" flags into the upper bits of the starting tank byte
        bytevalue = 0;
        // Yes is matched against the localized string because the spinner shows localized items.
        // Bit 0 is volume, bit 1 flow, bit 2 pressure and bit 3 tank.
        if (mExistingLAPINSVOLUMEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            { bytevalue += 1; }
        if (mExistingLAPINSFLOWStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            { bytevalue += 2; }
        if (mExistingLAPINSPRESSUREStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            { bytevalue += 4; }
        if (mExistingLAPINSTANKStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))
            { bytevalue += 8; }
        // packetIndex has already moved past the start-tank byte, so index - 1 targets it. For
        // example, tank 5 with the volume and tank flags set gives 9 << 3 = 72, and 5 + 72 = 77
        // (0x4D).
        thePacket[packetIndex - 1] += (byte) (((bytevalue) << 3) & 0xFF);

        //Send 1 byte of the ending LAPINS fluid tank
        try { if (Integer.parseInt(mEndLAPINSTANKValue.getText().toString()) > 6) { mEndLAPINSTANKValue.setText("6"); } }
        catch (NumberFormatException e) { mEndLAPINSTANKValue.setText(String.valueOf(6)); }
        try { if (Integer.parseInt(mEndLAPINSTANKValue.getText().toString()) < 1) { mEndLAPINSTANKValue.setText("0"); } }
        catch (NumberFormatException e) { mEndLAPINSTANKValue.setText(String.valueOf(6)); }
        bytevalue = 0;
        try { bytevalue = Integer.parseInt(mEndLAPINSTANKValue.getText().toString()); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        //Send 1 byte of the duration over which LAPINS fluid tank ramps
        try { if (Integer.parseInt(mLAPINSTANKDurationValue.getText().toString()) > 250) { mLAPINSTANKDurationValue.setText("250"); } }
        catch (NumberFormatException e) { mLAPINSTANKDurationValue.setText(String.valueOf(LAPINSTANK_DEFAULT_DURATION_VALUE)); }
        try { if (Integer.parseInt(mLAPINSTANKDurationValue.getText().toString()) < 5) { mLAPINSTANKDurationValue.setText("5"); } }
        catch (NumberFormatException e) { mLAPINSTANKDurationValue.setText(String.valueOf(LAPINSTANK_DEFAULT_DURATION_VALUE)); }
        bytevalue = LAPINSTANK_DEFAULT_DURATION_VALUE;
        try { bytevalue = Integer.parseInt(mLAPINSTANKDurationValue.getText().toString()); } catch (NumberFormatException e) {}
        thePacket[packetIndex] = (byte) ((bytevalue) & 0xFF);
        packetIndex++;

        // Update the sliders to the filtered values so the display matches the transmitted packet
        mStartLAPINSVOLUMESlider.setProgress(Integer.parseInt((mStartLAPINSVOLUMEValue.getText().toString()).replace(".","")));
        // SeekBar clamps these values to each slider's max. When the progress actually changes,
        // onProgressChanged rewrites the text in its one-decimal form. The bytes above are already
        // written, so the packet keeps the values read from the text.
        mEndLAPINSVOLUMESlider.setProgress(Integer.parseInt((mEndLAPINSVOLUMEValue.getText().toString()).replace(".","")));
        mStartLAPINSFLOWSlider.setProgress(Integer.parseInt((mStartLAPINSFLOWValue.getText().toString()).replace(".","")));
        mEndLAPINSFLOWSlider.setProgress(Integer.parseInt((mEndLAPINSFLOWValue.getText().toString()).replace(".","")));
        mStartLAPINSPRESSURESlider.setProgress(Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()));
        mEndLAPINSPRESSURESlider.setProgress(Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()));
        mStartLAPINSTANKSlider.setProgress(Integer.parseInt(mStartLAPINSTANKValue.getText().toString()));
        mEndLAPINSTANKSlider.setProgress(Integer.parseInt(mEndLAPINSTANKValue.getText().toString()));

        // A fresh random byte makes packets differ even when all settings are unchanged.
        // nextInt(255) yields 0..254, so this byte is never 0xFF.
        Random r = new Random();
        thePacket[packetIndex] = (byte) (r.nextInt(255) & 0xFF);
        packetIndex++;

        // Sums bytes 0..21 as unsigned values. The last slot is excluded because it will hold the
        // checksum.
        for (int i = 0; i < (thePacket.length - 1); i++) { checksum += (int) (thePacket[i] & 0xFF); }
        // Example: if the low byte of the sum is 0x37, the checksum is 0xFF - 0x37 = 0xC8, and
        // 0x37 + 0xC8 = 0xFF.
        thePacket[packetIndex] = (byte) (0xFF - (checksum & 0xFF));
        //NOTE: To validate at the microcontroller level, add up all bytes up to and including the checksum;
        //      the lower 8 bits of that sum will equal 0xFF

        return thePacket;
    }

    /**
     * Fills every field from the saved trend's Tags XML. If no live row matches, the fields keep
     * the onCreate defaults and a "not loaded" toast is shown.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String dbScenarioName = scenarioName;
        // The localized label for the general scenario is stored under the fixed key "-- General
        // --".
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            { dbScenarioName = "-- General --"; }

        //Make sure to skip loading records which have 'D'eleted as changed flag
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='" + "LAPINS" + "' AND Scenario=? AND Name=?";
        // The scenario and name are bound as parameters, so quotes in them need no escaping. Only
        // the first matching row is read.
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbScenarioName, String.valueOf(trendName) });

        // Set a variable to unassigned which will indicate if we found a value or not
        String trenddata = null;

        // move to the first entry in the cursor
        if (sqlCursor.moveToFirst()) {
            // get the data from the cursor (the only selected column, Tags)
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        // Each missing tag gets its own default, and these differ from onCreate in places: end
        // volume 99.9, end flow 25.0, end pressure 99, start tank 0.
        if (trenddata!=null) {
            String tagdatafound;

            // Loaded volume and flow text goes through the same one-decimal normalizing as in
            // buildPacket. Pressure, tank and durations are set as stored.
            tagdatafound = getXMLTagContents(trenddata, "<startlapinsvolume>", "</startlapinsvolume>");
            if (tagdatafound==null) { tagdatafound = "0.0"; }
            (mStartLAPINSVOLUMEValue).setText(tagdatafound);
            String stringvalue = (mStartLAPINSVOLUMEValue.getText().toString());
            stringvalue.replace(" ", "");
            if (stringvalue.indexOf(".") < 0) {
                stringvalue = (stringvalue + ".0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mStartLAPINSVOLUMEValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") < 1) {
                stringvalue = ("0" + stringvalue);
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mStartLAPINSVOLUMEValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
                stringvalue = (stringvalue + "0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mStartLAPINSVOLUMEValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
                stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
                stringvalue.replace(" ", "");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mStartLAPINSVOLUMEValue).setText(stringvalue);
            }

            tagdatafound = getXMLTagContents(trenddata, "<endlapinsvolume>", "</endlapinsvolume>");
            if (tagdatafound==null) { tagdatafound = "99.9"; }
            mEndLAPINSVOLUMEValue.setText(tagdatafound);
            stringvalue = (mEndLAPINSVOLUMEValue.getText().toString());
            stringvalue.replace(" ", "");
            if (stringvalue.indexOf(".") < 0) {
                stringvalue = (stringvalue + ".0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mEndLAPINSVOLUMEValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") < 1) {
                stringvalue = ("0" + stringvalue);
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mEndLAPINSVOLUMEValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
                stringvalue = (stringvalue + "0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mEndLAPINSVOLUMEValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
                stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
                stringvalue.replace(" ", "");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 999) { stringvalue = "99.9"; }
                (mEndLAPINSVOLUMEValue).setText(stringvalue);
            }

            tagdatafound = getXMLTagContents(trenddata, "<lapinsvolumeduration>", "</lapinsvolumeduration>");
            if (tagdatafound == null) { tagdatafound = "30"; }
            mLAPINSVOLUMEDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existinglapinsvolumestart>", "</existinglapinsvolumestart>");
            // Stored flags are compared with the English Yes string, not the localized one. A
            // missing flag counts as Yes, and any other text selects position 1.
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingLAPINSVOLUMEStart.setSelection(0); } else { mExistingLAPINSVOLUMEStart.setSelection(1); }

            tagdatafound = getXMLTagContents(trenddata, "<startlapinsflow>", "</startlapinsflow>");
            if (tagdatafound == null) { tagdatafound = "0.0"; }
            mStartLAPINSFLOWValue.setText(tagdatafound);
            stringvalue = (mStartLAPINSFLOWValue.getText().toString());
            stringvalue.replace(" ", "");
            if (stringvalue.indexOf(".") < 0) {
                stringvalue = (stringvalue + ".0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mStartLAPINSFLOWValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") < 1) {
                stringvalue = ("0" + stringvalue);
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mStartLAPINSFLOWValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
                stringvalue = (stringvalue + "0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mStartLAPINSFLOWValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
                stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
                stringvalue.replace(" ", "");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mStartLAPINSFLOWValue).setText(stringvalue);
            }

            tagdatafound = getXMLTagContents(trenddata, "<endlapinsflow>", "</endlapinsflow>");
            if (tagdatafound == null) { tagdatafound = "25.0"; }
            mEndLAPINSFLOWValue.setText(tagdatafound);
            stringvalue = (mEndLAPINSFLOWValue.getText().toString());
            stringvalue.replace(" ", "");
            if (stringvalue.indexOf(".") < 0) {
                stringvalue = (stringvalue + ".0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mEndLAPINSFLOWValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") < 1) {
                stringvalue = ("0" + stringvalue);
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mEndLAPINSFLOWValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") == stringvalue.length() - 1) {
                stringvalue = (stringvalue + "0");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mEndLAPINSFLOWValue).setText(stringvalue);
            }
            if (stringvalue.indexOf(".") != stringvalue.length() - 2) {
                stringvalue = stringvalue.substring(0, stringvalue.indexOf(".") + 2);
                stringvalue.replace(" ", "");
                if (Integer.parseInt(stringvalue.replace(".", "")) > 250) { stringvalue = "25.0"; }
                (mEndLAPINSFLOWValue).setText(stringvalue);
            }

            tagdatafound = getXMLTagContents(trenddata, "<lapinsflowduration>", "</lapinsflowduration>");
            if (tagdatafound == null) { tagdatafound = "30"; }
            mLAPINSFLOWDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existinglapinsflowstart>", "</existinglapinsflowstart>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingLAPINSFLOWStart.setSelection(0); } else { mExistingLAPINSFLOWStart.setSelection(1); }

            tagdatafound = getXMLTagContents(trenddata, "<startlapinspressure>", "</startlapinspressure>");
            if (tagdatafound==null) { tagdatafound = "0"; }
            mStartLAPINSPRESSUREValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endlapinspressure>", "</endlapinspressure>");
            if (tagdatafound==null) { tagdatafound = "99"; }
            mEndLAPINSPRESSUREValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<lapinspressureduration>", "</lapinspressureduration>");
            if (tagdatafound==null) { tagdatafound = "30"; }
            mLAPINSPRESSUREDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existinglapinspressurestart>", "</existinglapinspressurestart>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingLAPINSPRESSUREStart.setSelection(0); } else { mExistingLAPINSPRESSUREStart.setSelection(1); }

            tagdatafound = getXMLTagContents(trenddata, "<startlapinstank>", "</startlapinstank>");
            if (tagdatafound==null) { tagdatafound = "0"; }
            mStartLAPINSTANKValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endlapinstank>", "</endlapinstank>");
            if (tagdatafound==null) { tagdatafound = "6"; }
            mEndLAPINSTANKValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<lapinstankduration>", "</lapinstankduration>");
            if (tagdatafound==null) { tagdatafound = "30"; }
            mLAPINSTANKDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existinglapinstankstart>", "</existinglapinstankstart>");
            if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingLAPINSTANKStart.setSelection(0); } else { mExistingLAPINSTANKStart.setSelection(1); }

            // Syncs the sliders to the loaded text. Pressure and tank text was not normalized, so
            // it must parse as a whole number or this throws. Values above a slider's max are
            // clamped by SeekBar.
            mStartLAPINSVOLUMESlider.setProgress(Integer.parseInt((mStartLAPINSVOLUMEValue.getText().toString()).replace(".", "")));
            mEndLAPINSVOLUMESlider.setProgress(Integer.parseInt((mEndLAPINSVOLUMEValue.getText().toString()).replace(".", "")));
            mStartLAPINSFLOWSlider.setProgress(Integer.parseInt((mStartLAPINSFLOWValue.getText().toString()).replace(".", "")));
            mEndLAPINSFLOWSlider.setProgress(Integer.parseInt((mEndLAPINSFLOWValue.getText().toString()).replace(".", "")));
            mStartLAPINSPRESSURESlider.setProgress(Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()));
            mEndLAPINSPRESSURESlider.setProgress(Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()));
            mStartLAPINSTANKSlider.setProgress(Integer.parseInt(mStartLAPINSTANKValue.getText().toString()));
            mEndLAPINSTANKSlider.setProgress(Integer.parseInt(mEndLAPINSTANKValue.getText().toString()));

            //Show the user which trend is loaded
            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            displayScenName.setText("Scenario: " + scenarioName);

            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: " + trendName);

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else { Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * getXMLTagContents() - Returns the contents of an xml tag specified.
     * @return tagcontents the contents of the tag
     * @param data the raw xml in string format
     * @param startTag the start tag for the xml tag being searched
     * @param endTag the end tag for the xml tag being searched
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        // Uses the first occurrence of each tag and returns the contents untrimmed. Returns null
        // when either tag is absent. If the end tag appears before the start tag, substring
        // throws.
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);

        // If both tags found
        if (taStart >= 0 && taEnd >= 0) {
            // return the data from the tag
            tagContents = data.substring(startTag.length() + taStart, taEnd);
        }
        return tagContents;
    }
}
