/*
 * Sets up a gas-scenario screen and broadcasts its settings as a short Bluetooth LE advertisement.
 * The screen has four channels, O2, CO, H2S and LEL, and each has start and end sliders, a
 * duration field and a yes/no spinner. onCreate wires the views, creates the Trends table if it is
 * absent, reads the unit address from a private settings file, and then calls loadtrend to fill
 * the controls from a stored trend row. A button press runs onGCMClick, which debounces the click
 * and restarts advertising; startAdvertising then calls buildPacket, which clamps and reformats
 * the on-screen values, writes the corrections back to the views, and returns the 23-byte payload.
 * A delayed task stops advertising after advertiseTimeout, a 5 s backstop and onPause stop it too,
 * and the fields clickWait, transmitClickable and advertiseStarted carry timing state between
 * these callbacks.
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
 * The activity is its own slider listener, so one onProgressChanged serves all eight sliders and
 * tells them apart by identity.
 */
public class hess_scenarios_gcm_activity extends ActionBarActivity
        implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "hess_scen_gcm_act";
    private Toolbar toolbar;
    /**
     * Time of the most recent start. The delayed stop tasks compare against it, so a task
     * scheduled by an earlier start skips its stop while a later start is still inside its window.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Used both as the delay of the stop task and as the window that task checks against
     * advertiseStarted.
     */
    private static final int advertiseTimeout = 1500;  // In ms
    /**
     * Added to every advertisement as a service UUID alongside the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE =
            ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    private  static final String DATABASE_NAME = "TrendsDB";
    /**
     * Opened in onCreate, used by loadtrend and closed in onDestroy.
     */
    private SQLiteDatabase db;
    /**
     * Holds the text of the last SQL statement built; it is reused for the table creation and the
     * trend query.
     */
    private String dbQuery;

    /**
     * O2 values are kept in tenths, so 208 shows as 20.8 once the slider listener formats it, and
     * the slider maximum of 300 means 30.0.
     */
    private static final int GCMO2_DEFAULT_VALUE = 208;
    /**
     * Each duration default is also the fallback in buildPacket when the duration text does not
     * parse.
     */
    private static final int GCMO2_DEFAULT_DURATION_VALUE = 30;
    private static final int GCMCO_DEFAULT_VALUE = 0;
    private static final int GCMCO_DEFAULT_DURATION_VALUE = 30;
    private static final int GCMH2S_DEFAULT_VALUE = 0;
    private static final int GCMH2S_DEFAULT_DURATION_VALUE = 30;
    private static final int GCMLEL_DEFAULT_VALUE = 0;
    private static final int GCMLEL_DEFAULT_DURATION_VALUE = 30;

    /**
     * Debounce state: a click is accepted only when more than transmitClickDelay ms have passed
     * since clickWait, the time of the last accepted click.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();
    /**
     * These chars are used as unsigned 8-bit holders that buildPacket writes into packet bytes 3
     * to 6.
     */
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    /**
     * The text views are what buildPacket reads and corrects; the sliders mirror them and are
     * re-synced from the text after each packet is built.
     */
    private TextView mStartGCMO2Value;
    private TextView mEndGCMO2Value;
    private TextView mGCMO2DurationValue;
    private TextView mStartGCMCOValue;
    private TextView mEndGCMCOValue;
    private TextView mGCMCODurationValue;
    private TextView mStartGCMH2SValue;
    private TextView mEndGCMH2SValue;
    private TextView mGCMH2SDurationValue;
    private TextView mStartGCMLELValue;
    private TextView mEndGCMLELValue;
    private TextView mGCMLELDurationValue;
    private SeekBar mStartGCMO2Slider;
    private SeekBar mStartGCMCOSlider;
    private SeekBar mStartGCMH2SSlider;
    private SeekBar mStartGCMLELSlider;
    private SeekBar mEndGCMO2Slider;
    private SeekBar mEndGCMCOSlider;
    private SeekBar mEndGCMH2SSlider;
    private SeekBar mEndGCMLELSlider;
    private Spinner mExistingGCMO2Start;
    private Spinner mExistingGCMCOStart;
    private Spinner mExistingGCMH2SStart;
    private Spinner mExistingGCMLELStart;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hess_scenarios_gcm_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartGCMO2Value = (TextView) findViewById(R.id.GCMO2start);
        mEndGCMO2Value = (TextView) findViewById(R.id.GCMO2end);
        mGCMO2DurationValue = (TextView) findViewById(R.id.GCMO2duration);
        mStartGCMCOValue = (TextView) findViewById(R.id.GCMCOstart);
        mEndGCMCOValue = (TextView) findViewById(R.id.GCMCOend);
        mGCMCODurationValue = (TextView) findViewById(R.id.GCMCOduration);
        mStartGCMH2SValue = (TextView) findViewById(R.id.GCMH2Sstart);
        mEndGCMH2SValue = (TextView) findViewById(R.id.GCMH2Send);
        mGCMH2SDurationValue = (TextView) findViewById(R.id.GCMH2Sduration);
        mStartGCMLELValue = (TextView) findViewById(R.id.GCMLELstart);
        mEndGCMLELValue = (TextView) findViewById(R.id.GCMLELend);
        mGCMLELDurationValue = (TextView) findViewById(R.id.GCMLELduration);

        // Sets initial texts before the sliders exist. The O2 texts read "208" here until the
        // setProgress calls below move those sliders off 0 and onProgressChanged rewrites them in
        // tenths.
        mStartGCMO2Value.setText(String.valueOf(GCMO2_DEFAULT_VALUE));
        mStartGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        mStartGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        mStartGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        mEndGCMO2Value.setText(String.valueOf(GCMO2_DEFAULT_VALUE));
        mEndGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        mEndGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        mEndGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        mGCMO2DurationValue.setText(String.valueOf(GCMO2_DEFAULT_DURATION_VALUE));
        mGCMCODurationValue.setText(String.valueOf(GCMCO_DEFAULT_DURATION_VALUE));
        mGCMH2SDurationValue.setText(String.valueOf(GCMH2S_DEFAULT_DURATION_VALUE));
        mGCMLELDurationValue.setText(String.valueOf(GCMLEL_DEFAULT_DURATION_VALUE));

        mStartGCMO2Slider = (SeekBar) findViewById(R.id.GCMO2startslider);
        mStartGCMCOSlider = (SeekBar) findViewById(R.id.GCMCOstartslider);
        mStartGCMH2SSlider = (SeekBar) findViewById(R.id.GCMH2Sstartslider);
        mStartGCMLELSlider = (SeekBar) findViewById(R.id.GCMLELstartslider);
        mEndGCMO2Slider = (SeekBar) findViewById(R.id.GCMO2endslider);
        mEndGCMCOSlider = (SeekBar) findViewById(R.id.GCMCOendslider);
        mEndGCMH2SSlider = (SeekBar) findViewById(R.id.GCMH2Sendslider);
        mEndGCMLELSlider = (SeekBar) findViewById(R.id.GCMLELendslider);

        // The listener is attached before setProgress so the initial value passes through
        // onProgressChanged for colouring and formatting. The maximums set the ranges: O2 0 to 300
        // tenths, CO 0 to 2000, H2S 0 to 200, LEL 0 to 100.
        mStartGCMO2Slider.setMax(300);
        mStartGCMO2Slider.setOnSeekBarChangeListener(this);
        mStartGCMO2Slider.setProgress(GCMO2_DEFAULT_VALUE);
        mEndGCMO2Slider.setMax(300);
        mEndGCMO2Slider.setOnSeekBarChangeListener(this);
        mEndGCMO2Slider.setProgress(GCMO2_DEFAULT_VALUE);

        mStartGCMCOSlider.setMax(2000);
        mStartGCMCOSlider.setOnSeekBarChangeListener(this);
        mStartGCMCOSlider.setProgress(GCMCO_DEFAULT_VALUE);
        mEndGCMCOSlider.setMax(2000);
        mEndGCMCOSlider.setOnSeekBarChangeListener(this);
        mEndGCMCOSlider.setProgress(GCMCO_DEFAULT_VALUE);

        mStartGCMH2SSlider.setMax(200);
        mStartGCMH2SSlider.setOnSeekBarChangeListener(this);
        mStartGCMH2SSlider.setProgress(GCMH2S_DEFAULT_VALUE);
        mEndGCMH2SSlider.setMax(200);
        mEndGCMH2SSlider.setOnSeekBarChangeListener(this);
        mEndGCMH2SSlider.setProgress(GCMH2S_DEFAULT_VALUE);

        mStartGCMLELSlider.setMax(100);
        mStartGCMLELSlider.setOnSeekBarChangeListener(this);
        mStartGCMLELSlider.setProgress(GCMLEL_DEFAULT_VALUE);
        mEndGCMLELSlider.setMax(100);
        mEndGCMLELSlider.setOnSeekBarChangeListener(this);
        mEndGCMLELSlider.setProgress(GCMLEL_DEFAULT_VALUE);

        // One adapter is shared by all four spinners, so they list the same yes/no entries in the
        // same order.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mExistingGCMO2Start = (Spinner) findViewById(R.id.GCMO2existingstart);
        mExistingGCMO2Start.setAdapter(yesnoAdapter);
        mExistingGCMCOStart = (Spinner) findViewById(R.id.GCMCOexistingstart);
        mExistingGCMCOStart.setAdapter(yesnoAdapter);
        mExistingGCMH2SStart = (Spinner) findViewById(R.id.GCMH2Sexistingstart);
        mExistingGCMH2SStart.setAdapter(yesnoAdapter);
        mExistingGCMLELStart = (Spinner) findViewById(R.id.GCMLELexistingstart);
        mExistingGCMLELStart.setAdapter(yesnoAdapter);

        // get Bluetooth adapter
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(
                Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth; onResume then sends the user to
        // the enable request and finishes.
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Get bluetooth advertiser
        mBluetoothLeAdvertiser = (mBluetoothAdapter == null) ? null
                : mBluetoothAdapter.getBluetoothLeAdvertiser();

        // The database is private to the app; the table is created only if missing, so existing
        // trend rows survive.
        db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        String tablecreate =
                "CREATE TABLE IF NOT EXISTS Trends("
                        + "Type VARCHAR,"
                        + "Scenario VARCHAR,"
                        + "Name VARCHAR,"
                        + "Tags TEXT,"
                        + "Changed VARCHAR"
                        + ");";
        // Trends rows store each trend's settings as tag-delimited text in Tags; loadtrend filters
        // on Type, Scenario, Name and Changed.
        dbQuery = tablecreate;
        db.execSQL(dbQuery);

        String filename = "hesssettings.txt";
        // Starts as a single space so that, when the file is missing or unreadable,
        // getXMLTagContents finds no tag and the address falls back to "0000".
        String settingsdata = " ";
        try {
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                // readUTF expects a length-prefixed modified UTF-8 string, so the file must have
                // been written with DataOutputStream.writeUTF.
                settingsdata = dis.readUTF();
            } finally {
                // The stream is closed even when readUTF throws; the outer catches then only show
                // a toast.
                dis.close();
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this,
                    getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT)
                    .show();
        } catch (IOException e) {
            Toast.makeText(this,
                    getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }
        // Only the first <gcmaddr> element in the settings text is used.
        String gcmaddr = getXMLTagContents(settingsdata, "<gcmaddr>", "</gcmaddr>");
        if (gcmaddr == null)
        {
            gcmaddr = "0000";
        }
        // The address must be at least four hex digits; for example "1A2B" gives MSB 0x1A (26) and
        // LSB 0x2B (43). A shorter or non-hex value throws here.
        deviceAddressMSB = (char)Integer.parseInt(gcmaddr.substring(0,2), 16);
        deviceAddressLSB = (char)Integer.parseInt(gcmaddr.substring(2,4), 16);
        // Fixed header values written to packet bytes 3 and 6 by buildPacket.
        deviceType = (char) 0x16;
        transactionType = (char) 0x02;

        TextView displayGCMAddr = (TextView) findViewById(R.id.gcmunitaddress);
        displayGCMAddr.setText(getResources().getString(R.string.System_UnitAddressGCM)
                + gcmaddr);

        // loadtrend calls equals on the scenario name, so the SCENARIO_NAME extra must be present
        // or onCreate throws a NullPointerException.
        Intent intent = getIntent();
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");

        // This runs after every view is bound and the table exists, because loadtrend writes to
        // the views and queries Trends.
        loadtrend(scenarioname, trendname);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar's up arrow like Back, returning to whatever activity started this
        // one.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Re-enables transmitting on return if the debounce window has already passed; onGCMClick
        // recomputes the flag anyway.
        if (clickWait + transmitClickDelay < System.currentTimeMillis())
        {
            transmitClickable = true;
        }

        // Without an enabled adapter the activity asks the system to enable Bluetooth and closes
        // itself, so the user must reopen it afterwards.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {
            // The LE check runs only when Bluetooth is on; without LE support the activity also
            // closes.
            if (!getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources()
                                .getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stopping here means no advertisement keeps running while the screen is not in the
        // foreground.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        // db is null only if onCreate did not reach openOrCreateDatabase.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    private void startAdvertising() {
        // With no advertiser nothing is sent, buildPacket is not called and no stop task is
        // scheduled.
        if (mBluetoothLeAdvertiser == null) return;

        // A timeout of 0 means the system sets no time limit, so the Handler task below is what
        // ends the broadcast. The advertisement is non-connectable, so receivers only read the
        // payload.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // buildPacket runs here on every start, even when Bluetooth turns out to be unavailable,
        // so its clamping of the on-screen values still takes effect.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(65535,buildPacket())
                .build();

        // Checks the default adapter's live state at send time, because Bluetooth may have been
        // switched off since onResume.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable),
                    Toast.LENGTH_SHORT).show();
        }

        // The start time is recorded and the stop scheduled even when the start was refused, which
        // is harmless because stopAdvertising only calls stop on the advertiser.
        advertiseStarted = System.currentTimeMillis();
        final Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: a start at t=0 and a restart at t=1000 move advertiseStarted to 1000,
                // so the first task, running near t=1500, sees 1500 > 2500 as false and leaves the
                // newer broadcast alone.
                if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout))
                {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            // The same callback object used to start is passed to stop, because the advertiser
            // identifies the advertisement by that callback.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    private void restartAdvertising() {
        // Stopping first lets the new payload from buildPacket replace the one being broadcast
        // instead of starting a second advertisement on the same callback.
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Both outcomes are only logged; a failed start changes no state and shows nothing on screen.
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

    private boolean isBluetoothAvailable() {
        // Uses the process-wide default adapter rather than mBluetoothAdapter, and requires both
        // isEnabled and STATE_ON.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null &&
                bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Button handler, wired by name from the layout. Example: an accepted click at t=0 sets
     * clickWait to 0; a click at t=600 fails 0+1000 < 600 and is refused, while a click at t=1200
     * is accepted.
     */
    public void onGCMClick(View v) {

        // The flag is cleared and recomputed on each click, so only the elapsed time since the
        // last accepted click decides.
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis())
        {
            transmitClickable = true;
        }

        if (transmitClickable)
        {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.GCMButton);
            transmitButton.setTextColor(Color.RED);
            // The animation changes no property; it serves as a 2 s timer whose end action
            // restores the black text.
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();

            // Accepted clicks rebuild the packet from the current screen values and rebroadcast
            // it.
            restartAdvertising();
        }
        // Backstop stop after 5 s. It is scheduled on every click, including refused ones, and is
        // skipped while a later start is still within its advertiseTimeout.
        final Handler forceAdvertiseEnd = new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout))
                {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Sliders are matched by identity. O2 progress is in tenths and is formatted with
        // Locale.US, so the decimal separator is always '.', which buildPacket and loadtrend rely
        // on when they strip '.' to parse; for example 208 becomes "20.8".
        if(seekBar.equals(mStartGCMO2Slider)) {
            setGCMO2SliderColor(progress,mStartGCMO2Slider);
            mStartGCMO2Value.setText(String.format(Locale.US, "%.1f", progress / 10.0));
        } else if(seekBar.equals(mEndGCMO2Slider)) {
            setGCMO2SliderColor(progress, mEndGCMO2Slider);
            mEndGCMO2Value.setText(String.format(Locale.US, "%.1f", progress / 10.0));
        } else if(seekBar.equals(mStartGCMCOSlider)) {
            setGCMCOSliderColor(progress, mStartGCMCOSlider);
            mStartGCMCOValue.setText(String.valueOf(progress));
        } else if(seekBar.equals(mEndGCMCOSlider)) {
            setGCMCOSliderColor(progress, mEndGCMCOSlider);
            mEndGCMCOValue.setText(String.valueOf(progress));
        } else if(seekBar.equals(mStartGCMH2SSlider)) {
            setGCMH2SSliderColor(progress, mStartGCMH2SSlider);
            mStartGCMH2SValue.setText(String.valueOf(progress));
        } else if(seekBar.equals(mEndGCMH2SSlider)) {
            setGCMH2SSliderColor(progress, mEndGCMH2SSlider);
            mEndGCMH2SValue.setText(String.valueOf(progress));
        } else if(seekBar.equals(mStartGCMLELSlider)) {
            setGCMLELSliderColor(progress, mStartGCMLELSlider);
            mStartGCMLELValue.setText(String.valueOf(progress));
        } else if(seekBar.equals(mEndGCMLELSlider)) {
            setGCMLELSliderColor(progress, mEndGCMLELSlider);
            mEndGCMLELValue.setText(String.valueOf(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching any slider re-enables transmitting once the debounce window has passed.
        if (clickWait + transmitClickDelay < System.currentTimeMillis())
        {
            transmitClickable = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps progress to a blue-to-green-to-red ramp. Each half is scaled to s in 0..100: in the
     * first quarter green is 255-(100-2s)*2, rising 55 to 255, and in the second quarter the
     * fading channel is 255-(s-50)*4, falling 255 to 55.
     */
    public void setGCMO2SliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 150) //blue to green colors for 0:150 -> and then green to red 151:300
        {
            // Integer division comes first: progress 75 gives 25*2 = 50 and progress 150 gives
            // 50*2 = 100, so s covers 0..100 across 0..150.
            int progressScaled = progress/3 * 2;
            if (progress <= 75)
            {
                // Example: progress 0 gives s=0 and rgb(0,55,255); progress 75 gives s=50 and
                // rgb(0,255,255).
                setProgressBarColor(seekbar, Color.rgb(0,(255-((100-(progressScaled*2))*2)),255));
            }
            else
            {
                // Example: progress 150 gives s=100 and blue 255-(50*2*2) = 55, so rgb(0,255,55).
                setProgressBarColor(seekbar, Color.rgb(0,255,(255-((((progressScaled-50)*2)*2)))));
            }
        }
        else
        {
            // Example: progress 208 gives (69-50)*2 = 38, which is at most 225, so red is
            // 255-((100-76)*2) = 207 and the colour is rgb(207,255,0).
            int progressScaled = (((progress/3)-50)) * 2;
            if (progress <= 225)
            {
                setProgressBarColor(seekbar, Color.rgb(255-((100-(progressScaled*2))*2),255,0));
            }
            else
            {
                // Example: progress 300 gives (100-50)*2 = 100, so green falls to 255-200 = 55 and
                // the colour is rgb(255,55,0).
                setProgressBarColor(seekbar, Color.rgb(255,(255-((((progressScaled-50)*2)*2))),0));
            }
        }
    }

    public void setGCMCOSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 1000) //blue to green colors for 0:1000 -> and then green to red 1001:2000
        {
            // CO uses the same ramp over 0..2000; dividing by 10 gives s in 0..100 for each half,
            // so 500 gives s=50 at the green peak.
            int progressScaled = progress/10;
            if (progress <= 500)
            {
                setProgressBarColor(seekbar, Color.rgb(0,(255-((100-(progressScaled*2))*2)),255));
            }
            else
            {
                setProgressBarColor(seekbar, Color.rgb(0,255,(255-((((progressScaled-50)*2)*2)))));
            }
        }
        else
        {
            // For progress 1001..2000, s restarts at 0; for example 1500 gives 50 and the colour
            // rgb(255,255,0).
            int progressScaled = (progress/10)-100;
            if (progress <= 1500)
            {
                setProgressBarColor(seekbar, Color.rgb(255-((100-(progressScaled*2))*2),255,0));
            }
            else
            {
                setProgressBarColor(seekbar, Color.rgb(255,(255-((((progressScaled-50)*2)*2))),0));
            }
        }
    }

    public void setGCMH2SSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 100) //blue to green colors for 0:100 -> and then green to red 101:200
        {
            // H2S progress 0..100 already equals s, so no scaling is needed.
            int progressScaled = progress;
            if (progress <= 50)
            {
                setProgressBarColor(seekbar, Color.rgb(0,(255-((100-(progressScaled*2))*2)),255));
            }
            else
            {
                setProgressBarColor(seekbar, Color.rgb(0,255,(255-((((progressScaled-50)*2)*2)))));
            }
        }
        else
        {
            // Example: progress 200 gives s=100 and rgb(255,55,0).
            int progressScaled = progress-100;
            if (progress <= 150)
            {
                setProgressBarColor(seekbar, Color.rgb(255-((100-(progressScaled*2))*2),255,0));
            }
            else
            {
                setProgressBarColor(seekbar, Color.rgb(255,(255-((((progressScaled-50)*2)*2))),0));
            }
        }
    }

    public void setGCMLELSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 50) //blue to magenta colors for 0:50 -> and then magenta to red 51:100
        {
            // LEL uses a blue-to-magenta-to-red ramp without scaling: progress 0 gives red 55, and
            // 50 gives rgb(255,0,255).
            setProgressBarColor(seekbar, Color.rgb(255-((100-(progress*2))*2),0,255));
        }
        else
        {
            // Example: progress 100 gives blue 255-((50*2)*2) = 55, so rgb(255,0,55).
            setProgressBarColor(seekbar, Color.rgb(255,0,(255-((((progress-50)*2)*2)))));
        }
    }

    /**
     * The slider's progress drawable must be a LayerDrawable holding a ClipDrawable with id
     * progressshape, or the cast or lookup fails. SRC_IN tints only that filled part.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        ClipDrawable d1 = (ClipDrawable)
                ((LayerDrawable)seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the 23-byte payload from the text views and corrects out-of-range text on the way.
     * Layout: header bytes 0-2, device type 3, address 4-5, transaction type 6, O2 start 7-8, O2
     * end 9-10, O2 duration 11, LEL duration 12, CO start 13-14, CO end 15-16, CO duration 17, H2S
     * start and end 18-19, H2S duration 20, random byte 21, checksum 22.
     */
    private byte[] buildPacket() {

        byte[] thePacket = new byte[23];

        // Masking with 0xFF keeps only the low 8 bits before each narrowing cast.
        thePacket[0] = (byte)(0x01 & 0xFF);
        thePacket[1] = (byte)(0x00 & 0xFF);
        thePacket[2] = (byte)(0x00 & 0xFF);
        thePacket[3] = (byte)(deviceType & 0xFF);
        thePacket[4] = (byte)(deviceAddressMSB & 0xFF);
        thePacket[5] = (byte)(deviceAddressLSB & 0xFF);
        thePacket[6] = (byte)(transactionType & 0xFF);

        int bytevalue = 0;

        try
        {
            // First pass: strips '.' to get tenths and clamps the text to "30.0" or "0.0"; text
            // that does not parse becomes "0.0".
            bytevalue = (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")));
            if (bytevalue > 300)
            {
                mStartGCMO2Value.setText("30.0");
            }
            if (bytevalue < 1)
            {
                mStartGCMO2Value.setText("0.0");
            }
        }
        catch (NumberFormatException e)
        {
            mStartGCMO2Value.setText("0.0");
        }

        // The following steps force the text into digits, '.', one digit. For example "25" becomes
        // "25.0" (250), ".5" becomes "0.5", "20." becomes "20.0", and "35" becomes "35.0", which
        // is 350, over 300, so it is set to "30.0".
        String startGCMO2Value = mStartGCMO2Value.getText().toString();
        startGCMO2Value.replace(" ","");
        if (startGCMO2Value.indexOf(".") < 0)
        {
            startGCMO2Value = startGCMO2Value + ".0";
            bytevalue = (Integer.parseInt(startGCMO2Value.replace(".","")));
            if (bytevalue > 300)
            {
                startGCMO2Value = "30.0";
            }
            mStartGCMO2Value.setText(startGCMO2Value);
        }
        if (startGCMO2Value.indexOf(".") < 1)
        {
            startGCMO2Value = "0" + startGCMO2Value;
            bytevalue = (Integer.parseInt(startGCMO2Value.replace(".","")));
            if (bytevalue > 300)
            {
                startGCMO2Value = "30.0";
            }
            mStartGCMO2Value.setText(startGCMO2Value);
        }
        if (startGCMO2Value.indexOf(".") == startGCMO2Value.length()-1)
        {
            startGCMO2Value = startGCMO2Value + "0";
            bytevalue = (Integer.parseInt(startGCMO2Value.replace(".","")));
            if (bytevalue > 300)
            {
                startGCMO2Value = "30.0";
            }
            mStartGCMO2Value.setText(startGCMO2Value);
        }
        // More than one digit after '.' is cut to one, so "20.85" becomes "20.8" (208).
        if (startGCMO2Value.indexOf(".") != startGCMO2Value.length()-2)
        {
            startGCMO2Value = startGCMO2Value.substring(0,startGCMO2Value.indexOf(".") + 2);
            startGCMO2Value.replace(" ", "");
            bytevalue = (Integer.parseInt(startGCMO2Value.replace(".", "")));
            if (bytevalue > 300)
            {
                startGCMO2Value = "30.0";
            }
            mStartGCMO2Value.setText(startGCMO2Value);
        }

        try
        {
            // Second pass: the reformatted text can exceed 300 tenths again, for example "25" read
            // as 25 in the first pass and then 250, so the clamp is repeated.
            bytevalue = (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")));
            if (bytevalue > 300)
            {
                mStartGCMO2Value.setText("30.0");
            }
            if (bytevalue < 1)
            {
                mStartGCMO2Value.setText("0.0");
            }
        }
        catch (NumberFormatException e)
        {
            mStartGCMO2Value.setText("0.0");
        }

        // Reset to 0 so that text which still fails to parse is sent as zero.
        bytevalue = 0;
        try
        {
            bytevalue = (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")));
        }
        catch (NumberFormatException e)
        {

        }
        // Tenths are sent big-endian: 208 gives 0x00 and 0xD0, and 300 gives 0x01 and 0x2C.
        thePacket[7] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[8] = (byte) (bytevalue & 0xFF);

        try
        {
            // The end O2 value goes through the same clamp, reformat and clamp sequence as the
            // start value.
            bytevalue = (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")));
            if (bytevalue > 300)
            {
                mEndGCMO2Value.setText("30.0");
            }
            if (bytevalue < 1)
            {
                mEndGCMO2Value.setText("0.0");
            }
        }
        catch (NumberFormatException e)
        {
            mEndGCMO2Value.setText("0.0");
        }

        String endGCMO2Value = mEndGCMO2Value.getText().toString();
        endGCMO2Value.replace(" ","");
        if (endGCMO2Value.indexOf(".") < 0)
        {
            endGCMO2Value = endGCMO2Value + ".0";
            bytevalue = (Integer.parseInt(endGCMO2Value.replace(".","")));
            if (bytevalue > 300)
            {
                endGCMO2Value = "30.0";
            }
            mEndGCMO2Value.setText(endGCMO2Value);
        }
        if (endGCMO2Value.indexOf(".") < 1)
        {
            endGCMO2Value = "0" + endGCMO2Value;
            bytevalue = (Integer.parseInt(endGCMO2Value.replace(".","")));
            if (bytevalue > 300)
            {
                endGCMO2Value = "30.0";
            }
            mEndGCMO2Value.setText(endGCMO2Value);
        }
        if (endGCMO2Value.indexOf(".") == endGCMO2Value.length()-1)
        {
            endGCMO2Value = endGCMO2Value + "0";
            bytevalue = (Integer.parseInt(endGCMO2Value.replace(".","")));
            if (bytevalue > 300)
            {
                endGCMO2Value = "30.0";
            }
            mEndGCMO2Value.setText(endGCMO2Value);
        }
        if (endGCMO2Value.indexOf(".") != endGCMO2Value.length()-2)
        {
            endGCMO2Value = endGCMO2Value.substring(0,endGCMO2Value.indexOf(".") + 2);
            endGCMO2Value.replace(" ", "");
            bytevalue = (Integer.parseInt(endGCMO2Value.replace(".", "")));
            if (bytevalue > 300)
            {
                endGCMO2Value = "30.0";
            }
            mEndGCMO2Value.setText(endGCMO2Value);
        }

        try
        {
            bytevalue = (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")));
            if (bytevalue > 300)
            {
                mEndGCMO2Value.setText("30.0");
            }
            if (bytevalue < 1)
            {
                mEndGCMO2Value.setText("0.0");
            }
        }
        catch (NumberFormatException e)
        {
            mEndGCMO2Value.setText("0.0");
        }

        bytevalue = 0;
        try
        {
            bytevalue = (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")));
        }
        catch (NumberFormatException e)
        {

        }
        // End O2 is big-endian in bytes 9-10; its high byte is at most 1 because the value is
        // clamped to 300.
        thePacket[9] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[10] = (byte) (bytevalue & 0xFF);

        try
        {
            // Durations are clamped to 5..250 so they fit one byte; text that does not parse is
            // reset to the default of 30.
            bytevalue = (Integer.parseInt(mGCMO2DurationValue.getText().toString()));
            if (bytevalue > 250)
            {
                mGCMO2DurationValue.setText("250");
            }
            if (bytevalue < 5)
            {
                mGCMO2DurationValue.setText("5");
            }
        }
        catch (NumberFormatException e)
        {
            mGCMO2DurationValue.setText(String.valueOf(GCMO2_DEFAULT_DURATION_VALUE));
        }

        bytevalue = GCMO2_DEFAULT_DURATION_VALUE;
        try
        {
            bytevalue = (Integer.parseInt(mGCMO2DurationValue.getText().toString()));
        }
        catch (NumberFormatException e)
        {

        }
        // The O2 duration fills byte 11 alone.
        thePacket[11] = (byte) (bytevalue & 0xFF);

        try
        {
            // Start LEL is clamped to 0..100; unparseable text becomes the LEL default of 0.
            bytevalue = Integer.parseInt(mStartGCMLELValue.getText().toString());
            if(bytevalue > 100)
            {
                mStartGCMLELValue.setText("100");
            }
            if(bytevalue < 1)
            {
                mStartGCMLELValue.setText("0");
            }
        }
        catch (NumberFormatException e)
        {
            mStartGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        }

        bytevalue = (byte)(GCMLEL_DEFAULT_VALUE & 0xFF);
        try
        {
            bytevalue = Integer.parseInt(mStartGCMLELValue.getText().toString());
        }
        catch (NumberFormatException e)
        {

        }
        // Start LEL is packed into byte 7, which already holds the O2 high byte. O2 uses only bit
        // 0 (at most 300 >> 8 = 1), and LEL << 1 fills bits 1-7; for example O2 300 with LEL 100
        // gives 1 + 200 = 201 (0xC9). This must come after byte 7 is first written.
        thePacket[7] += ((bytevalue << 1)) & 0xFF;

        try
        {
            bytevalue = Integer.parseInt(mEndGCMLELValue.getText().toString());
            if(bytevalue > 100)
            {
                mEndGCMLELValue.setText("100");
            }
            if(bytevalue < 1)
            {
                mEndGCMLELValue.setText("0");
            }
        }
        catch (NumberFormatException e)
        {
            mEndGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        }

        bytevalue = (byte)(GCMLEL_DEFAULT_VALUE & 0xFF);
        try
        {
            bytevalue = (Integer.parseInt(mEndGCMLELValue.getText().toString()));
        }
        catch (NumberFormatException e)
        {

        }
        // End LEL shares byte 9 with the end O2 high byte in the same way.
        thePacket[9] += ((bytevalue << 1)) & 0xFF;

        try
        {
            // The LEL duration goes through the same 5..250 clamp and falls back to 30 when it
            // does not parse.
            bytevalue = (Integer.parseInt(mGCMLELDurationValue.getText().toString()));
            if (bytevalue > 250)
            {
                mGCMLELDurationValue.setText("250");
            }
            if (bytevalue < 5)
            {
                mGCMLELDurationValue.setText("5");
            }
        }
        catch (NumberFormatException e)
        {
            mGCMLELDurationValue.setText(String.valueOf(GCMLEL_DEFAULT_DURATION_VALUE));
        }

        bytevalue = GCMO2_DEFAULT_DURATION_VALUE;
        try
        {
            bytevalue = (Integer.parseInt(mGCMLELDurationValue.getText().toString()));
        }
        catch (NumberFormatException e)
        {

        }
        // The LEL duration goes in byte 12, between the O2 and CO fields rather than after the LEL
        // values.
        thePacket[12] = (byte) (bytevalue & 0xFF);

        try
        {
            // CO is clamped to 0..2000; unparseable text becomes 0.
            bytevalue = Integer.parseInt(mStartGCMCOValue.getText().toString());
            if (bytevalue > 2000)
            {
                mStartGCMCOValue.setText("2000");
            }
            if (bytevalue < 1)
            {
                mStartGCMCOValue.setText("0");
            }
        }
        catch (NumberFormatException e)
        {
            mStartGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        }

        bytevalue = GCMCO_DEFAULT_VALUE;
        try
        {
            bytevalue = Integer.parseInt(mStartGCMCOValue.getText().toString());
        }
        catch (NumberFormatException e)
        {

        }
        // CO is big-endian; 2000 is 0x07D0, so the high byte is at most 7 and uses only bits 0-2,
        // which leaves room for the flags added later.
        thePacket[13] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[14] = (byte) (bytevalue & 0xFF);

        try
        {
            bytevalue = Integer.parseInt(mEndGCMCOValue.getText().toString());
            if (bytevalue > 2000)
            {
                mEndGCMCOValue.setText("2000");
            }
            if (bytevalue < 1)
            {
                mEndGCMCOValue.setText("0");
            }
        }
        catch (NumberFormatException e)
        {
            mEndGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        }

        bytevalue = GCMCO_DEFAULT_VALUE;
        try
        {
            bytevalue = Integer.parseInt(mEndGCMCOValue.getText().toString());
        }
        catch (NumberFormatException e)
        {

        }
        // End CO goes in bytes 15-16 without any packed flags.
        thePacket[15] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[16] = (byte) (bytevalue & 0xFF);

        try
        {
            // The CO duration uses the same 5..250 clamp and goes into byte 17.
            bytevalue = (Integer.parseInt(mGCMCODurationValue.getText().toString()));
            if (bytevalue > 250)
            {
                mGCMCODurationValue.setText("250");
            }
            if (bytevalue < 5)
            {
                mGCMCODurationValue.setText("5");
            }
        }
        catch (NumberFormatException e)
        {
            mGCMCODurationValue.setText(String.valueOf(GCMCO_DEFAULT_DURATION_VALUE));
        }

        bytevalue = GCMO2_DEFAULT_DURATION_VALUE;
        try
        {
            bytevalue = (Integer.parseInt(mGCMCODurationValue.getText().toString()));
        }
        catch (NumberFormatException e)
        {

        }
        thePacket[17] = (byte) (bytevalue & 0xFF);

        try
        {
            // H2S is clamped to 0..200, so each value fits a single byte with no high byte.
            bytevalue = Integer.parseInt(mStartGCMH2SValue.getText().toString());
            if (bytevalue > 200)
            {
                mStartGCMH2SValue.setText("200");
            }
            if (bytevalue < 1)
            {
                mStartGCMH2SValue.setText("0");
            }
        }
        catch (NumberFormatException e)
        {
            mStartGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        }

        bytevalue = GCMH2S_DEFAULT_VALUE;
        try
        {
            bytevalue = Integer.parseInt(mStartGCMH2SValue.getText().toString());
        }
        catch (NumberFormatException e)
        {

        }
        // Start H2S fills byte 18.
        thePacket[18] = (byte) (bytevalue & 0xFF);

        try
        {
            bytevalue = Integer.parseInt(mEndGCMH2SValue.getText().toString());
            if (bytevalue > 200)
            {
                mEndGCMH2SValue.setText("200");
            }
            if (bytevalue < 1)
            {
                mEndGCMH2SValue.setText("0");
            }
        }
        catch (NumberFormatException e)
        {
            mEndGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        }

        bytevalue = GCMH2S_DEFAULT_VALUE;
        try
        {
            bytevalue = Integer.parseInt(mEndGCMH2SValue.getText().toString());
        }
        catch (NumberFormatException e)
        {

        }
        thePacket[19] = (byte) (bytevalue & 0xFF);

        try
        {
            // The H2S duration uses the same 5..250 clamp and goes into byte 20.
            bytevalue = (Integer.parseInt(mGCMH2SDurationValue.getText().toString()));
            if (bytevalue > 250)
            {
                mGCMH2SDurationValue.setText("250");
            }
            if (bytevalue < 5)
            {
                mGCMH2SDurationValue.setText("5");
            }
        }
        catch (NumberFormatException e)
        {
            mGCMH2SDurationValue.setText(String.valueOf(GCMH2S_DEFAULT_DURATION_VALUE));
        }

        bytevalue = GCMH2S_DEFAULT_DURATION_VALUE;
        try
        {
            bytevalue = (Integer.parseInt(mGCMH2SDurationValue.getText().toString()));
        }
        catch (NumberFormatException e)
        {

        }
        thePacket[20] = (byte) (bytevalue & 0xFF);

        // One flag bit per channel: O2 is 0x01, CO 0x02, H2S 0x04 and LEL 0x08, set when the
        // spinner shows the localized yes string.
        bytevalue = 0;
        String yesValue = getResources().getString(R.string.YesNoArray_Yes);
        if (mExistingGCMO2Start.getSelectedItem().toString().equals(yesValue))
        {
            bytevalue += 0x01;
        }
        if (mExistingGCMCOStart.getSelectedItem().toString().equals(yesValue))
        {
            bytevalue += 0x02;
        }
        if (mExistingGCMH2SStart.getSelectedItem().toString().equals(yesValue))
        {
            bytevalue += 0x04;
        }
        if (mExistingGCMLELStart.getSelectedItem().toString().equals(yesValue))
        {
            bytevalue += 0x08;
        }
        // The flags move to bits 3-6 of byte 13, above the CO high byte in bits 0-2; for example
        // CO 2000 with all four yes gives 0x07 + 0x78 = 0x7F.
        thePacket[13] += ((bytevalue << 3)) & 0xFF;

        // Re-syncs the sliders with the corrected text; any change fires onProgressChanged, which
        // reformats and recolours, and SeekBar clamps to its own maximum.
        mStartGCMO2Slider.setProgress(Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")));
        mEndGCMO2Slider.setProgress(Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")));
        mStartGCMCOSlider.setProgress(Integer.parseInt(mStartGCMCOValue.getText().toString()));
        mEndGCMCOSlider.setProgress(Integer.parseInt(mEndGCMCOValue.getText().toString()));
        mStartGCMH2SSlider.setProgress(Integer.parseInt(mStartGCMH2SValue.getText().toString()));
        mEndGCMH2SSlider.setProgress(Integer.parseInt(mEndGCMH2SValue.getText().toString()));
        mStartGCMLELSlider.setProgress(Integer.parseInt(mStartGCMLELValue.getText().toString()));
        mEndGCMLELSlider.setProgress(Integer.parseInt(mEndGCMLELValue.getText().toString()));

        Random rand = new Random();
        // nextInt(255) gives 0..254, so this byte never reaches 255.
        thePacket[21] = (byte) (rand.nextInt(255) & 0xFF);

        // Sums bytes 0-21 as unsigned values; only the low 8 bits of the sum are used.
        int checksum = 0;
        for(int i = 0; i < 22; i++) {
            int checksumByte = (int) (thePacket[i] & 0xFF);
            checksum += checksumByte;
        }

        // Makes the low byte of the sum over all 23 bytes equal 255; for example, a partial sum
        // low byte of 0x37 (55) gives a checksum of 200, and 55+200 = 255.
        thePacket[22] = (byte) (255 - (checksum & 0xFF));

        return thePacket;
    }

    /**
     * Fills every control from the first matching trend row, or only shows a toast if none
     * matches. Missing tags fall back to per-field defaults, and the sliders are re-synced at the
     * end.
     */
    public void loadtrend(String scenarioName, String trendName)
    {
        String dbScenarioName = scenarioName;
        // The general scenario is shown under a localized label but stored under the fixed name
        // "-- General --".
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
        {
            dbScenarioName = "-- General --";
        }

        // Rows with Changed equal to 'D' are skipped, and Type is fixed to GCM. Scenario and Name
        // are bound as arguments, so quotes in names do not affect the SQL.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='"
                + "GCM"
                + "' AND Scenario=?"
                + " AND Name=?";

        Cursor sqlCursor = db.rawQuery(dbQuery,
                new String[] {dbScenarioName, String.valueOf(trendName)});
        String trenddata = null;

        // Only the first matching row is read; any later duplicates are ignored.
        if(sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        if(trenddata != null) {
            String tagdatafound;

            // Start O2 is normalized to the one-decimal form as in buildPacket, with values over
            // 300 tenths set to "30.0". There is no parse-failure handling here and no lower
            // clamp.
            tagdatafound = getXMLTagContents(trenddata,"<startgcmo2>","</startgcmo2>");
            if (tagdatafound == null)
            {
                tagdatafound = "0.0";
            }
            mStartGCMO2Value.setText(tagdatafound);
            String startGCMO2Value = mStartGCMO2Value.getText().toString();
            startGCMO2Value.replace(" ","");
            if (startGCMO2Value.indexOf(".") < 0)
            {
                startGCMO2Value = startGCMO2Value + ".0";
                if (Integer.parseInt(startGCMO2Value.replace(".","")) > 300)
                {
                    startGCMO2Value = "30.0";
                }
                mStartGCMO2Value.setText(startGCMO2Value);
            }
            if (startGCMO2Value.indexOf(".") < 1)
            {
                startGCMO2Value = "0" + startGCMO2Value;
                if (Integer.parseInt(startGCMO2Value.replace(".","")) > 300)
                {
                    startGCMO2Value = "30.0";
                }
                mStartGCMO2Value.setText(startGCMO2Value);
            }
            if (startGCMO2Value.indexOf(".") == startGCMO2Value.length()-1)
            {
                startGCMO2Value = startGCMO2Value + "0";
                if (Integer.parseInt(startGCMO2Value.replace(".","")) > 300)
                {
                    startGCMO2Value = "30.0";
                }
                mStartGCMO2Value.setText(startGCMO2Value);
            }
            if (startGCMO2Value.indexOf(".") != startGCMO2Value.length()-2)
            {
                startGCMO2Value = startGCMO2Value.substring(0,startGCMO2Value.indexOf(".") + 2);
                startGCMO2Value.replace(" ", "");
                if (Integer.parseInt(startGCMO2Value.replace(".", "")) > 300)
                {
                    startGCMO2Value = "30.0";
                }
                mStartGCMO2Value.setText(startGCMO2Value);
            }

            // A missing end O2 tag defaults to "30.0", while a missing start tag defaults to
            // "0.0".
            tagdatafound = getXMLTagContents(trenddata,"<endgcmo2>","</endgcmo2>");
            if (tagdatafound == null)
            {
                tagdatafound = "30.0";
            }
            mEndGCMO2Value.setText(tagdatafound);
            String endGCMO2Value = mEndGCMO2Value.getText().toString();
            endGCMO2Value.replace(" ","");
            if (endGCMO2Value.indexOf(".") < 0)
            {
                endGCMO2Value = endGCMO2Value + ".0";
                if (Integer.parseInt(endGCMO2Value.replace(".","")) > 300)
                {
                    endGCMO2Value = "30.0";
                }
                mEndGCMO2Value.setText(endGCMO2Value);
            }
            if (endGCMO2Value.indexOf(".") < 1)
            {
                endGCMO2Value = "0" + endGCMO2Value;
                if (Integer.parseInt(endGCMO2Value.replace(".","")) > 300)
                {
                    endGCMO2Value = "30.0";
                }
                mEndGCMO2Value.setText(endGCMO2Value);
            }
            if (endGCMO2Value.indexOf(".") == endGCMO2Value.length()-1)
            {
                endGCMO2Value = endGCMO2Value + "0";
                if (Integer.parseInt(endGCMO2Value.replace(".","")) > 300)
                {
                    endGCMO2Value = "30.0";
                }
                mEndGCMO2Value.setText(endGCMO2Value);
            }
            if (endGCMO2Value.indexOf(".") != endGCMO2Value.length()-2)
            {
                endGCMO2Value = endGCMO2Value.substring(0,endGCMO2Value.indexOf(".") + 2);
                endGCMO2Value.replace(" ", "");
                if (Integer.parseInt(endGCMO2Value.replace(".", "")) > 300)
                {
                    endGCMO2Value = "30.0";
                }
                mEndGCMO2Value.setText(endGCMO2Value);
            }

            tagdatafound = getXMLTagContents(trenddata,"<gcmo2duration>","</gcmo2duration>");
            if (tagdatafound == null)
            {
                tagdatafound = "30";
            }
            mGCMO2DurationValue.setText(tagdatafound);

            // Stored yes/no values are compared with the English yes string whatever the device
            // locale. Yes or a missing tag selects position 0, and any other value selects
            // position 1.
            tagdatafound = getXMLTagContents(trenddata,"<existinggcmo2start>","</existinggcmo2start>");
            if (tagdatafound == null)
            {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
            {
                mExistingGCMO2Start.setSelection(0);
            }
            else
            {
                mExistingGCMO2Start.setSelection(1);
            }

            // CO, H2S and LEL values are copied in unchanged; clamping happens only later, in
            // buildPacket.
            tagdatafound = getXMLTagContents(trenddata,"<startgcmco>","</startgcmco>");
            if (tagdatafound == null)
            {
                tagdatafound = "0";
            }
            mStartGCMCOValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<endgcmco>","</endgcmco>");
            if (tagdatafound == null)
            {
                tagdatafound = "2000";
            }
            mEndGCMCOValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<gcmcoduration>","</gcmcoduration>");
            if (tagdatafound == null)
            {
                tagdatafound = "30";
            }
            mGCMCODurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<existinggcmcostart>","</existinggcmcostart>");
            if (tagdatafound == null)
            {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
            {
                mExistingGCMCOStart.setSelection(0);
            }
            else
            {
                mExistingGCMCOStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata,"<startgcmh2s>","</startgcmh2s>");
            if (tagdatafound == null)
            {
                tagdatafound = "0";
            }
            mStartGCMH2SValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<endgcmh2s>","</endgcmh2s>");
            if (tagdatafound == null)
            {
                tagdatafound = "200";
            }
            mEndGCMH2SValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<gcmh2sduration>","</gcmh2sduration>");
            if (tagdatafound == null)
            {
                tagdatafound = "30";
            }
            mGCMH2SDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<existinggcmh2sstart>","</existinggcmh2sstart>");
            if (tagdatafound == null)
            {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
            {
                mExistingGCMH2SStart.setSelection(0);
            }
            else
            {
                mExistingGCMH2SStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata,"<startgcmlel>","</startgcmlel>");
            if (tagdatafound == null)
            {
                tagdatafound = "0";
            }
            mStartGCMLELValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<endgcmlel>","</endgcmlel>");
            if (tagdatafound == null)
            {
                tagdatafound = "100";
            }
            mEndGCMLELValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<gcmlelduration>","</gcmlelduration>");
            if (tagdatafound == null)
            {
                tagdatafound = "30";
            }
            mGCMLELDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata,"<existinggcmlelstart>","</existinggcmlelstart>");
            if (tagdatafound == null)
            {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
            {
                mExistingGCMLELStart.setSelection(0);
            }
            else
            {
                mExistingGCMLELStart.setSelection(1);
            }

            // The sliders are set from the loaded text, which reformats O2 in tenths and recolours
            // all bars; stored text that is not an integer makes parseInt throw here.
            mStartGCMO2Slider.setProgress(Integer
                    .parseInt(mStartGCMO2Value.getText().toString().replace(".", "")));
            mEndGCMO2Slider.setProgress(Integer
                    .parseInt(mEndGCMO2Value.getText().toString().replace(".", "")));
            mStartGCMCOSlider.setProgress(Integer.parseInt(mStartGCMCOValue.getText().toString()));
            mEndGCMCOSlider.setProgress(Integer.parseInt(mEndGCMCOValue.getText().toString()));
            mStartGCMH2SSlider.setProgress(Integer.parseInt(mStartGCMH2SValue.getText().toString()));
            mEndGCMH2SSlider.setProgress(Integer.parseInt(mEndGCMH2SValue.getText().toString()));
            mStartGCMLELSlider.setProgress(Integer.parseInt(mStartGCMLELValue.getText().toString()));
            mEndGCMLELSlider.setProgress(Integer.parseInt(mEndGCMLELValue.getText().toString()));

            // The scenario and trend names appear only after a successful load, and the scenario
            // is shown under its caller-supplied label.
            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            displayScenName.setText("Scenario: " + scenarioName);
            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: " + trendName);

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT)
                    .show();
        }
        else
        {
            // When no row matches, the controls keep the defaults set in onCreate.
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null when either is
     * absent. An endTag that appears before startTag makes substring throw.
     */
    public String getXMLTagContents(String data, String startTag, String endTag)
    {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);

        if (taStart >= 0 && taEnd >= 0) {
            // Example: for "<a>12</a>" the start is at 0 and the end at 5, so substring(0+3, 5)
            // gives "12".
            tagContents = data.substring(startTag.length() + taStart, taEnd);
        }
        return tagContents;
    }
}
