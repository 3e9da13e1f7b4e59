/*
 * Lets the user set start, end and duration values for BPSYS, BPDIA and BPPULSE and several
 * spinner choices, then sends them as a short Bluetooth LE advertisement. onCreate binds the
 * views, reads a four-hex-digit unit address from a private settings file, and fills the controls
 * from a saved Trends row through loadtrend and getXMLTagContents. Each slider move goes through
 * onProgressChanged, which copies the value into its label and recolors the bar. A click that
 * passes a one-second debounce calls restartAdvertising, which uses buildPacket to clamp the
 * labels, resync the sliders and pack 23 bytes; a delayed task stops the advertisement about 1.5
 * seconds later.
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
import java.util.Random;

/**
 * The activity is the listener for all six sliders, so onProgressChanged tells them apart by
 * comparing the SeekBar it receives with each slider field.
 */
public class hess_scenarios_bpm_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "hess_scen_bpm_act";
    private static final String DATABASE_NAME = "TrendsDB";

    /**
     * The 16-bit UUID 0x1800 written out in full with the Bluetooth base UUID; startAdvertising
     * puts it in the service UUID list next to the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Milliseconds an advertisement runs before the delayed checks in startAdvertising and
     * onBPMClick stop it; the advertise settings themselves set no timeout.
     */
    private static final int advertiseTimeout = 1500;
    /**
     * Time of the latest startAdvertising call. Each delayed stop compares against it, so a check
     * left over from an earlier start does nothing while a newer advertisement is less than
     * advertiseTimeout old.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Debounce state for the transmit button: clickWait holds the time of the last accepted click,
     * and a click counts only when more than transmitClickDelay ms have passed since then.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();

    /**
     * Header values copied into bytes 3 to 6 of every packet; onCreate sets all four, the address
     * pair from the settings file.
     */
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    /**
     * The start and end defaults seed both sliders of each pair in onCreate, and buildPacket
     * restores these values when a label does not parse as a number.
     */
    private static final int BPSYS_DEFAULT_VALUE = 120;
    private static final int BPSYS_DEFAULT_DURATION_VALUE = 30;   // must be >= 5
    private static final int BPDIA_DEFAULT_VALUE = 80;
    private static final int BPDIA_DEFAULT_DURATION_VALUE = 30;   // must be >= 5
    private static final int BPPULSE_DEFAULT_VALUE = 59;
    private static final int BPPULSE_DEFAULT_DURATION_VALUE = 30;   // must be >= 5
    /**
     * Offset between a pulse slider's progress and its shown value. With max 249 the slider covers
     * 1 to 250, so progress 59 shows as 60.
     */
    private static final int MIN_BPPULSE_SLIDER_VALUE = 1;

    /**
     * Opened in onCreate and closed in onDestroy; loadtrend reads from it.
     */
    private SQLiteDatabase db;
    /**
     * Reused for the table creation in onCreate and for the select in loadtrend; it only holds the
     * last statement built.
     */
    private String dbQuery;

    /**
     * The value labels are what buildPacket reads and clamps; the sliders reach them only through
     * onProgressChanged.
     */
    private Spinner mExistingBPSYSStart;
    private TextView mStartBPSYSValue;
    private TextView mEndBPSYSValue;
    private TextView mBPSYSDurationValue;
    private Spinner mExistingBPDIAStart;
    private TextView mStartBPDIAValue;
    private TextView mEndBPDIAValue;
    private TextView mBPDIADurationValue;
    private Spinner mExistingBPPULSEStart;
    private TextView mStartBPPULSEValue;
    private TextView mEndBPPULSEValue;
    private TextView mBPPULSEDurationValue;
    private Spinner mBPMAutomaticMode;
    private Spinner mABPType;
    private SeekBar mStartBPSYSSlider;
    private SeekBar mStartBPDIASlider;
    private SeekBar mStartBPPULSESlider;
    private SeekBar mEndBPSYSSlider;
    private SeekBar mEndBPDIASlider;
    private SeekBar mEndBPPULSESlider;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_bpm_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow is handled by onSupportNavigateUp, which treats it as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartBPSYSValue = (TextView) findViewById(R.id.BPSYSstart);
        mEndBPSYSValue = (TextView) findViewById(R.id.BPSYSend);
        mBPSYSDurationValue = (TextView) findViewById(R.id.BPSYSduration);

        mStartBPDIAValue = (TextView) findViewById(R.id.BPDIAstart);
        mEndBPDIAValue = (TextView) findViewById(R.id.BPDIAend);
        mBPDIADurationValue = (TextView) findViewById(R.id.BPDIAduration);

        mStartBPPULSEValue = (TextView) findViewById(R.id.BPPULSEstart);
        mEndBPPULSEValue = (TextView) findViewById(R.id.BPPULSEend);
        mBPPULSEDurationValue = (TextView) findViewById(R.id.BPPULSEduration);

        // The duration labels have no slider, so they are seeded directly here and are changed
        // only by buildPacket's clamping or by loadtrend.
        mBPSYSDurationValue.setText(String.valueOf(BPSYS_DEFAULT_DURATION_VALUE));
        mBPDIADurationValue.setText(String.valueOf(BPDIA_DEFAULT_DURATION_VALUE));
        mBPPULSEDurationValue.setText(String.valueOf(BPPULSE_DEFAULT_DURATION_VALUE));

        mStartBPSYSSlider = (SeekBar) findViewById(R.id.BPSYSstartslider);
        mStartBPDIASlider = (SeekBar) findViewById(R.id.BPDIAstartslider);
        mStartBPPULSESlider = (SeekBar) findViewById(R.id.BPPULSEstartslider);
        mEndBPSYSSlider = (SeekBar) findViewById(R.id.BPSYSendslider);
        mEndBPDIASlider = (SeekBar) findViewById(R.id.BPDIAendslider);
        mEndBPPULSESlider = (SeekBar) findViewById(R.id.BPPULSEendslider);

        // The listener is attached before setProgress, so the move from the initial progress 0 to
        // the default fires onProgressChanged, which fills in the label and color; setting the
        // progress first would skip that first update.
        mStartBPSYSSlider.setMax(250);
        mStartBPSYSSlider.setOnSeekBarChangeListener(this);
        mStartBPSYSSlider.setProgress(BPSYS_DEFAULT_VALUE);
        mEndBPSYSSlider.setMax(250);
        mEndBPSYSSlider.setOnSeekBarChangeListener(this);
        mEndBPSYSSlider.setProgress(BPSYS_DEFAULT_VALUE);

        mStartBPDIASlider.setMax(250);
        mStartBPDIASlider.setOnSeekBarChangeListener(this);
        mStartBPDIASlider.setProgress(BPDIA_DEFAULT_VALUE);
        mEndBPDIASlider.setMax(250);
        mEndBPDIASlider.setOnSeekBarChangeListener(this);
        mEndBPDIASlider.setProgress(BPDIA_DEFAULT_VALUE);

        // The pulse sliders run from 0 to 249 and are shown with the +1 offset, which gives 1 to
        // 250; the default progress 59 appears as 60.
        mStartBPPULSESlider.setMax(249);
        mStartBPPULSESlider.setOnSeekBarChangeListener(this);
        mStartBPPULSESlider.setProgress(BPPULSE_DEFAULT_VALUE);
        mEndBPPULSESlider.setMax(249);
        mEndBPPULSESlider.setOnSeekBarChangeListener(this);
        mEndBPPULSESlider.setProgress(BPPULSE_DEFAULT_VALUE);

        // One yes/no adapter is shared by four spinners. loadtrend selects index 0 for Yes and
        // index 1 for anything else, and buildPacket compares the selected text with the Yes
        // string.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mExistingBPSYSStart = (Spinner) findViewById(R.id.BPSYSexistingstart);
        mExistingBPSYSStart.setAdapter(yesnoAdapter);

        mExistingBPDIAStart = (Spinner) findViewById(R.id.BPDIAexistingstart);
        mExistingBPDIAStart.setAdapter(yesnoAdapter);

        mExistingBPPULSEStart = (Spinner) findViewById(R.id.BPPULSEexistingstart);
        mExistingBPPULSEStart.setAdapter(yesnoAdapter);

        mBPMAutomaticMode = (Spinner) findViewById(R.id.BPMAutomaticMode);
        mBPMAutomaticMode.setAdapter(yesnoAdapter);
        mBPMAutomaticMode.setSelection(1);  // No

        ArrayAdapter<CharSequence> abpTypeAdapter = ArrayAdapter.createFromResource(this, R.array.abptype_array, R.layout.hess_spinner_item);
        abpTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mABPType = (Spinner) findViewById(R.id.abptype);
        mABPType.setAdapter(abpTypeAdapter);

        //init bluetooth
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on a device with no Bluetooth adapter, and the advertiser is null
        // when either part is missing. startAdvertising and stopAdvertising then do nothing, and
        // onResume closes the screen when the adapter is missing.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Creates the Trends table on first use, so the query in loadtrend has a table to read
        // even before any trend is saved.
        db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // Expects a single modified-UTF-8 string as written by writeUTF. On any read failure
        // settingsdata keeps its one-space value, which holds no tags, so the address falls back
        // below.
        String filename = "hesssettings.txt";
        String settingsdata = " ";
        try {
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (FileNotFoundException e) {
            // A missing settings file is reported with a toast but is not fatal; the screen
            // carries on with the default address.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        String bpmaddr;
        String output;

        // A missing tag gives null, and the address falls back to "0000". The value must start
        // with four hex digits, or substring or parseInt throws and onCreate fails.
        bpmaddr = getXMLTagContents(settingsdata, "<bpmaddr>", "</bpmaddr>");
        if (bpmaddr == null) bpmaddr = "0000";

        // The first two hex digits form the MSB and the next two the LSB; for example, "1A2B"
        // gives MSB 0x1A (26) and LSB 0x2B (43).
        output = bpmaddr.substring(0, 2);
        deviceAddressMSB = (char) Integer.parseInt(output, 16);
        output = bpmaddr.substring(2, 4);
        deviceAddressLSB = (char) Integer.parseInt(output, 16);
        // Fixed header values sent in every packet built by this screen.
        deviceType = 0x14;
        transactionType = 0x02;

        TextView displayBPAddr = (TextView) findViewById(R.id.bpmunitaddress);
        displayBPAddr.setText(getResources().getString(R.string.System_UnitAddressBP) + bpmaddr);

        Intent intent = getIntent();
        // SCENARIO_NAME must be present, because loadtrend calls equals on it.
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");

        // Runs after the sliders and spinners are set up, so the values loaded here overwrite the
        // defaults above.
        loadtrend(scenarioname, trendname);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returning true marks the Up press as handled after it is treated as Back.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the debounce flag on return; onBPMClick recomputes the flag itself before
        // using it.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) transmitClickable = true;

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled, fire an intent to display a dialog asking the user to grant permission to enable it.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The enable request opens as a separate activity while this screen finishes, rather
            // than waiting here for the user's answer.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }
        // Checked after the adapter test, so a device with Bluetooth enabled but no LE support
        // also leaves the screen, with a toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any advertisement still running, so none keeps going after the screen is no longer
        // in front.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database is opened in onCreate and closed only here.
        if (db != null) db.close();
    }

    /**
     * Builds a fresh payload from buildPacket on every call, so it reflects the controls at the
     * moment of the click. The advertisement is non-connectable, low-latency and high-power, and
     * timeout 0 sets no limit, so the stop comes from the delayed runnable below.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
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
                    .addManufacturerData(0xFFFF, buildPacket())
                    .build();
            // This re-checks through the default adapter, so a radio turned off after onResume
            // shows a toast instead of starting.
            if (isBluetoothAvailable()) {
                mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
            } else {
                Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
            }
            // For example, with starts at t=0 and t=1000, the first check at about t=1500 finds
            // the time not greater than 2500 and leaves the newer advertisement running; the
            // second start's own check stops it later.
            advertiseStarted = System.currentTimeMillis();
            // Created during a UI callback, so the runnable runs on the main thread's looper.
            Handler advertiseEnd = new Handler();
            advertiseEnd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                        stopAdvertising();
                    }
                }
            }, advertiseTimeout);
        }
    }

    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            // The same mAdvertiseCallback object passed to startAdvertising identifies which
            // advertisement to stop.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    private void restartAdvertising() {
        // Stopping first lets the new payload replace one that may still be on air from an earlier
        // click.
        stopAdvertising();
        startAdvertising();
    }

    private boolean isBluetoothAvailable() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // All three conditions must hold, and they are checked on the default adapter rather than
        // on mBluetoothAdapter.
        return ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON));
    }

    /**
     * A click counts only when more than 1000 ms have passed since the last accepted click. For
     * example, after a click accepted at t=0, a click at t=600 is ignored and one at t=1200 is
     * accepted and becomes the new clickWait.
     */
    public void onBPMClick(View v) {
        // The flag is cleared first, so a true left by onResume or onStartTrackingTouch cannot
        // bypass the time test.
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) transmitClickable = true;

        if (transmitClickable) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.BPMButton);
            // Red text marks a transmission; the animator here only times a 2000 ms delay before
            // the end action turns the text back to black.
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();
            // Builds and sends a new packet from the current control values.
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

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for setProgress calls from code alike, which is how onCreate,
        // loadtrend and buildPacket refresh labels and colors. Pulse labels show progress+1; the
        // other four show progress unchanged.
        if (seekBar.equals(mStartBPSYSSlider)) {
            setBPSYSSliderColor(progress, mStartBPSYSSlider);
            mStartBPSYSValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndBPSYSSlider)) {
            setBPSYSSliderColor(progress, mEndBPSYSSlider);
            mEndBPSYSValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mStartBPDIASlider)) {
            setBPDIASliderColor(progress, mStartBPDIASlider);
            mStartBPDIAValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndBPDIASlider)) {
            setBPDIASliderColor(progress, mEndBPDIASlider);
            mEndBPDIAValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mStartBPPULSESlider)) {
            setBPPULSESliderColor(progress, mStartBPPULSESlider);
            mStartBPPULSEValue.setText(String.valueOf(progress + MIN_BPPULSE_SLIDER_VALUE));
        } else if (seekBar.equals(mEndBPPULSESlider)) {
            setBPPULSESliderColor(progress, mEndBPPULSESlider);
            mEndBPPULSEValue.setText(String.valueOf(progress + MIN_BPPULSE_SLIDER_VALUE));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only refreshes the debounce flag; onBPMClick recomputes it before use.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) transmitClickable = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Maps progress 0 to 250 onto a ramp of blue, cyan, green, yellow and red in four bands split
     * at 62, 125 and 188. scratch = 4 × (progress/5) uses integer division, so the color changes
     * in steps of 5. For example, 40 gives scratch 32 and rgb(0, 183, 255), and 100 gives scratch
     * 80 and rgb(0, 255, 135).
     */
    public void setBPSYSSliderColor(Integer progress, SeekBar seekbar) {
        int scratch;

        if (progress <= 125) {
            scratch = 4 * (progress / 5);
            if (progress <= 62) {
                setProgressBarColor(seekbar, Color.rgb(0, 255 - (2 * (100 - (2 * scratch))), 255));
            } else {
                // Math.min caps blue at 255: at progress 63 scratch is 48, and the formula alone
                // would give 263.
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255 - (2 * (2 * (scratch - 50))))));
            }
        } else {
            // The upper half restarts scratch at 0 for progress 126 to 129. For example, 150 gives
            // scratch 20 and rgb(135, 255, 0), and 220 gives scratch 76 and rgb(255, 151, 0).
            scratch = 4 * ((progress / 5) - 25);
            if (progress <= 188) {
                setProgressBarColor(seekbar, Color.rgb(255 - (2 * (100 - (2 * scratch))), 255, 0));
            } else {
                // The same cap applies at progress 189, where scratch 48 would push green to 263.
                setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255 - (2 * (2 * (scratch - 50)))), 0));
            }
        }
    }

    /**
     * Same ramp and bands as setBPSYSSliderColor, kept as a separate copy, so a change to one does
     * not carry over to the other.
     */
    public void setBPDIASliderColor(Integer progress, SeekBar seekbar) {
        int scratch;

        if (progress <= 125) {
            scratch = 4 * (progress / 5);
            if (progress <= 62) {
                setProgressBarColor(seekbar, Color.rgb(0, 255 - (2 * (100 - (2 * scratch))), 255));
            } else {
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255 - (2 * (2 * (scratch - 50))))));
            }
        } else {
            scratch = 4 * ((progress / 5) - 25);
            if (progress <= 188) {
                setProgressBarColor(seekbar, Color.rgb(255 - (2 * (100 - (2 * scratch))), 255, 0));
            } else {
                setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255 - (2 * (2 * (scratch - 50)))), 0));
            }
        }
    }

    /**
     * Same ramp, applied to progress plus the offset so the color follows the shown value:
     * progress 59 is colored as 60, which gives scratch 48 and rgb(0, 247, 255).
     */
    public void setBPPULSESliderColor(Integer progress, SeekBar seekbar) {
        int scratch;

        if ((progress + MIN_BPPULSE_SLIDER_VALUE) <= 125) {
            scratch = 4 * ((progress + MIN_BPPULSE_SLIDER_VALUE) / 5);
            if ((progress + MIN_BPPULSE_SLIDER_VALUE) <= 62) {
                setProgressBarColor(seekbar, Color.rgb(0, 255 - (2 * (100 - (2 * scratch))), 255));
            } else {
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255 - (2 * (2 * (scratch - 50))))));
            }
        } else {
            scratch = 4 * (((progress + MIN_BPPULSE_SLIDER_VALUE) / 5) - 25);
            if ((progress + MIN_BPPULSE_SLIDER_VALUE) <= 188) {
                setProgressBarColor(seekbar, Color.rgb(255 - (2 * (100 - (2 * scratch))), 255, 0));
            } else {
                setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255 - (2 * (2 * (scratch - 50)))), 0));
            }
        }
    }

    /**
     * Requires the slider's progress drawable to be a LayerDrawable with a layer whose id is
     * progressshape; otherwise the cast or setColorFilter throws. SRC_IN tints only that layer
     * with the given color.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        Drawable progressDrawable = seekbar.getProgressDrawable();
        LayerDrawable d = (LayerDrawable) progressDrawable;
        Drawable d1 = (ClipDrawable) d.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shared by start and stop. It only logs, so a failed start changes no state here and the
     * error code appears only in the log.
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
     * Packs 23 bytes: byte 0 is fixed at 1, bytes 1-2 are the counter, 3-6 the header fields, 7-10
     * BPSYS start, end, duration and existing flag, 11-14 the same for BPDIA, 15-18 for BPPULSE,
     * 19 automatic mode, 20 the ABP type code, 21 a random byte and 22 the checksum. As a side
     * effect it rewrites out-of-range labels and moves the sliders to match.
     */
    private byte[] buildPacket() {
        byte[] thePacket = new byte[23];
        int bytevalue;
        int checksum = 0;

        thePacket[0] = 1;
        thePacket[1] = 0;                        // packet counter, set to 0
        thePacket[2] = 0;                        // packet counter, set to 0
        thePacket[3] = (byte) deviceType;
        thePacket[4] = (byte) deviceAddressMSB;
        thePacket[5] = (byte) deviceAddressLSB;
        thePacket[6] = (byte) transactionType;

        try {
            // Labels above 250 become 250, labels below 1 become "0", and a non-number is reset to
            // the default; the label is then parsed again so the packet carries the corrected
            // text.
            if (Integer.parseInt(mStartBPSYSValue.getText().toString()) > 250) mStartBPSYSValue.setText("250");
            if (Integer.parseInt(mStartBPSYSValue.getText().toString()) < 1) mStartBPSYSValue.setText("0");
        } catch (NumberFormatException e) {
            mStartBPSYSValue.setText(String.valueOf(BPSYS_DEFAULT_VALUE));
        }

        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartBPSYSValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        // & 0xff keeps the low eight bits. Values up to 250 fit an unsigned byte; 200, for
        // example, is stored as the signed byte -56 and reads back as 200 with & 0xff.
        thePacket[7] = (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mEndBPSYSValue.getText().toString()) > 250) mEndBPSYSValue.setText("250");
            if (Integer.parseInt(mEndBPSYSValue.getText().toString()) < 1) mEndBPSYSValue.setText("0");
        } catch (NumberFormatException e) {
            mEndBPSYSValue.setText(String.valueOf(BPSYS_DEFAULT_VALUE));
        }

        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndBPSYSValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[8] = (byte) (bytevalue & 0xff);

        try {
            // Durations are held to the range 5 to 250; for example, 3 becomes 5 and 400 becomes
            // 250.
            if (Integer.parseInt(mBPSYSDurationValue.getText().toString()) > 250) mBPSYSDurationValue.setText("250");
            if (Integer.parseInt(mBPSYSDurationValue.getText().toString()) < 5) mBPSYSDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mBPSYSDurationValue.setText(String.valueOf(BPSYS_DEFAULT_DURATION_VALUE));
        }

        bytevalue = BPSYS_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mBPSYSDurationValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[9] = (byte) (bytevalue & 0xff);

        bytevalue = 1;              // default yes
        // The flag is 1 only when the selected text exactly matches the Yes string resource; any
        // other entry sends 0.
        if (! mExistingBPSYSStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue = 0;
        }
        thePacket[10] = (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mStartBPDIAValue.getText().toString()) > 250) mStartBPDIAValue.setText("250");
            if (Integer.parseInt(mStartBPDIAValue.getText().toString()) < 1) mStartBPDIAValue.setText("0");
        } catch (NumberFormatException e) {
            mStartBPDIAValue.setText(String.valueOf(BPDIA_DEFAULT_VALUE));
        }

        bytevalue = 0;
        try {
            bytevalue = Integer.parseInt(mStartBPDIAValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[11] = (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mEndBPDIAValue.getText().toString()) > 250) mEndBPDIAValue.setText("250");
            if (Integer.parseInt(mEndBPDIAValue.getText().toString()) < 1) mEndBPDIAValue.setText("0");
        } catch (NumberFormatException e) {
            mEndBPDIAValue.setText(String.valueOf(BPDIA_DEFAULT_VALUE));
        }

        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndBPDIAValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[12] = (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mBPDIADurationValue.getText().toString()) > 250) mBPDIADurationValue.setText("250");
            if (Integer.parseInt(mBPDIADurationValue.getText().toString()) < 5) mBPDIADurationValue.setText("5");
        } catch (NumberFormatException e) {
            mBPDIADurationValue.setText(String.valueOf(BPDIA_DEFAULT_DURATION_VALUE));
        }

        bytevalue = BPDIA_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mBPDIADurationValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[13] = (byte) (bytevalue & 0xff);

        bytevalue = 1;              // default yes
        if (! mExistingBPDIAStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue = 0;
        }
        thePacket[14] = (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mStartBPPULSEValue.getText().toString()) > 250) mStartBPPULSEValue.setText("250");
            // Pulse labels have a floor of "1", matching the slider's lowest shown value, and a
            // non-number resets to 60, the default progress plus the offset.
            if (Integer.parseInt(mStartBPPULSEValue.getText().toString()) < 1) mStartBPPULSEValue.setText("1");
        } catch (NumberFormatException e) {
            mStartBPPULSEValue.setText(String.valueOf(BPPULSE_DEFAULT_VALUE + MIN_BPPULSE_SLIDER_VALUE));
        }

        bytevalue = MIN_BPPULSE_SLIDER_VALUE;
        try {
            bytevalue = Integer.parseInt(mStartBPPULSEValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[15] = (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mEndBPPULSEValue.getText().toString()) > 250) mEndBPPULSEValue.setText("250");
            if (Integer.parseInt(mEndBPPULSEValue.getText().toString()) < 1) mEndBPPULSEValue.setText("1");
        } catch (NumberFormatException e) {
            mEndBPPULSEValue.setText(String.valueOf(BPPULSE_DEFAULT_VALUE + MIN_BPPULSE_SLIDER_VALUE));
        }

        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndBPPULSEValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[16] = (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mBPPULSEDurationValue.getText().toString()) > 250) mBPPULSEDurationValue.setText("250");
            if (Integer.parseInt(mBPPULSEDurationValue.getText().toString()) < 5) mBPPULSEDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mBPPULSEDurationValue.setText(String.valueOf(BPPULSE_DEFAULT_DURATION_VALUE));
        }

        bytevalue = BPPULSE_DEFAULT_DURATION_VALUE;
        try {
            bytevalue = Integer.parseInt(mBPPULSEDurationValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        thePacket[17] = (byte) (bytevalue & 0xff);

        bytevalue = 1;              // default yes
        if (! mExistingBPPULSEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue = 0;
        }
        thePacket[18] = (byte) (bytevalue & 0xff);

        bytevalue = 0;              // default no
        // Opposite default to the existing-start flags: 0 unless Yes is selected.
        if (mBPMAutomaticMode.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue = 1;              // derived from spinner item
        }
        thePacket[19] = (byte) (bytevalue & 0xff);

        // Compares the selected text with each ABP string resource in turn. The last match wins,
        // text that matches none keeps 0, and the named types send codes 1 to 12, 14 and 16.
        bytevalue = 0;              // default Normal
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_None))) {
            bytevalue = 1;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Flatline))) {
            bytevalue = 2;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_SmallWeak))) {
            bytevalue = 3;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_LargeBounding))) {
            bytevalue = 4;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Chaotic))) {
            bytevalue = 5;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Underdamped))) {
            bytevalue = 6;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Overdamped))) {
            bytevalue = 7;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_NoDicroticNotch))) {
            bytevalue = 8;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_SlowUpstroke))) {
            bytevalue = 9;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Corrigan))) {
            bytevalue = 10;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Bisferiens))) {
            bytevalue = 11;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Alternating))) {
            bytevalue = 12;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Bigeminal))) {
            bytevalue = 14;
        }
        if (mABPType.getSelectedItem().toString().equals(getResources().getString(R.string.ABPWaveTypeArray_Paradoxical))) {
            bytevalue = 16;
        }
        thePacket[20] = (byte) (bytevalue & 0xff);

        // Moving the sliders to the clamped labels fires onProgressChanged, which rewrites each
        // label from its slider. The pulse offset is removed first, so a label of 60 becomes
        // progress 59 and shows 60 again.
        mStartBPSYSSlider.setProgress(Integer.parseInt(mStartBPSYSValue.getText().toString()));
        mEndBPSYSSlider.setProgress(Integer.parseInt(mEndBPSYSValue.getText().toString()));

        mStartBPDIASlider.setProgress(Integer.parseInt(mStartBPDIAValue.getText().toString()));
        mEndBPDIASlider.setProgress(Integer.parseInt(mEndBPDIAValue.getText().toString()));

        mStartBPPULSESlider.setProgress(Integer.parseInt(mStartBPPULSEValue.getText().toString()) - MIN_BPPULSE_SLIDER_VALUE);
        mEndBPPULSESlider.setProgress(Integer.parseInt(mEndBPPULSEValue.getText().toString()) - MIN_BPPULSE_SLIDER_VALUE);

        // nextInt(255) yields 0 to 254, so this byte is never 255, and it usually differs between
        // builds.
        thePacket[21] = (byte) ((new Random().nextInt(255)) & 0xff);
        // The checksum adds bytes 0 to 21 as unsigned values, and byte 22 is chosen so that all 23
        // bytes sum to 0xff modulo 256. For example, a sum of 0x1234 keeps 0x34 and stores 0xff −
        // 0x34 = 0xcb, and 0x34 + 0xcb = 0xff.
        for (int i = 0; i < 22; i++) {
            bytevalue = thePacket[i] & 0xff;
            checksum = checksum + bytevalue;
        }
        thePacket[22] = (byte) (0xff - (checksum & 0xff));

        return thePacket;
    }

    /**
     * Reads the Tags text of the first non-deleted BPM row for the scenario and trend, then fills
     * each control from its tag, using a fixed default when a tag is missing. When no row matches
     * it only shows a toast and leaves the startup defaults in place.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String trenddata;
        String dbScenarioName = scenarioName;

        // The localized general-entry label is stored under the fixed name "-- General --", so it
        // is mapped before the query; the caption below still shows the name as passed in.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }
        // Bound parameters carry the names, and rows with Changed='D' are left out. String.valueOf
        // turns a null trend name into the text "null" rather than a null argument.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbScenarioName, String.valueOf(trendName) });
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        } else {
            trenddata = null;
        }
        sqlCursor.close();
        if (trenddata != null) {
            String tagdatafound;

            // Numeric tags are copied as text, so they must hold integers: the slider sync at the
            // end parses them and throws otherwise.
            tagdatafound = getXMLTagContents(trenddata, "<startbpsys>", "</startbpsys>");
            if (tagdatafound == null) tagdatafound = "0";
            mStartBPSYSValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endbpsys>", "</endbpsys>");
            if (tagdatafound == null) tagdatafound = "250";
            mEndBPSYSValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<bpsysduration>", "</bpsysduration>");
            if (tagdatafound == null) tagdatafound = "30";
            mBPSYSDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingbpsysstart>", "</existingbpsysstart>");
            // Yes/no tags are compared with the English strings whatever the locale. A missing tag
            // counts as Yes here, and anything other than Yes selects index 1.
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingBPSYSStart.setSelection(0);
            } else {
                mExistingBPSYSStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<startbpdia>", "</startbpdia>");
            if (tagdatafound == null) tagdatafound = "0";
            mStartBPDIAValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endbpdia>", "</endbpdia>");
            if (tagdatafound == null) tagdatafound = "250";
            mEndBPDIAValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<bpdiaduration>", "</bpdiaduration>");
            if (tagdatafound == null) tagdatafound = "30";
            mBPDIADurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingbpdiastart>", "</existingbpdiastart>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingBPDIAStart.setSelection(0);
            } else {
                mExistingBPDIAStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<startbppulse>", "</startbppulse>");
            if (tagdatafound == null) tagdatafound = "1";
            mStartBPPULSEValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<endbppulse>", "</endbppulse>");
            if (tagdatafound == null) tagdatafound = "250";
            mEndBPPULSEValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<bppulseduration>", "</bppulseduration>");
            if (tagdatafound == null) tagdatafound = "30";
            mBPPULSEDurationValue.setText(tagdatafound);

            tagdatafound = getXMLTagContents(trenddata, "<existingbppulsestart>", "</existingbppulsestart>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingBPPULSEStart.setSelection(0);
            } else {
                mExistingBPPULSEStart.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<bpmautomaticmode>", "</bpmautomaticmode>");
            // A missing automatic-mode tag defaults to No, unlike the three existing-start flags.
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_No);
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mBPMAutomaticMode.setSelection(0);
            } else {
                mBPMAutomaticMode.setSelection(1);
            }

            tagdatafound = getXMLTagContents(trenddata, "<abptype>", "</abptype>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_ABPWaveTypeArray_Normal);

            // Each step advances spinnerIndex by one and selects that index on a match, so this
            // list must follow the order of abptype_array. When nothing matches, the spinner keeps
            // its current selection.
            int spinnerIndex = 0;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Normal))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_None))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_SmallWeak))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_LargeBounding))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Chaotic))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Underdamped))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Overdamped))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_NoDicroticNotch))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_SlowUpstroke))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Corrigan))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Bisferiens))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Alternating))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Bigeminal))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Paradoxical))) {
                mABPType.setSelection(spinnerIndex);
            }
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_ABPWaveTypeArray_Flatline))) {
                mABPType.setSelection(spinnerIndex);
            }

            // setProgress keeps each slider within its range and fires onProgressChanged, which
            // rewrites the label, so a stored 300, for example, shows as 250; pulse values have
            // the offset removed first.
            mStartBPSYSSlider.setProgress(Integer.parseInt(mStartBPSYSValue.getText().toString()));
            mEndBPSYSSlider.setProgress(Integer.parseInt(mEndBPSYSValue.getText().toString()));

            mStartBPDIASlider.setProgress(Integer.parseInt(mStartBPDIAValue.getText().toString()));
            mEndBPDIASlider.setProgress(Integer.parseInt(mEndBPDIAValue.getText().toString()));

            mStartBPPULSESlider.setProgress(Integer.parseInt(mStartBPPULSEValue.getText().toString()) - MIN_BPPULSE_SLIDER_VALUE);
            mEndBPPULSESlider.setProgress(Integer.parseInt(mEndBPPULSEValue.getText().toString()) - MIN_BPPULSE_SLIDER_VALUE);

            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            // The captions use the names as passed in, not the mapped database name.
            displayScenName.setText("Scenario: " + scenarioName);

            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: " + trendName);

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plain substring search, not an XML parser. It returns the text between the first startTag
     * and the first endTag, or null when either is missing; endTag must come after startTag or
     * substring throws. For example, "<a>5</a>" with "<a>" and "</a>" gives "5".
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;

        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }
        return tagContents;
    }
}
