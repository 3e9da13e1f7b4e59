/*
 * Lets the user set up to three timed segments, each with a start rate, an end rate, a duration, a
 * sound type and a start flag, and sends them as a 23-byte Bluetooth LE advertisement to one
 * addressed unit. onCreate wires the six rate sliders, text fields and spinners, opens the Trends
 * SQLite table and reads the unit address from a settings file. It then calls loadtrend with the
 * scenario and trend names from the Intent. The widgets are the shared state: onProgressChanged
 * keeps each rate text equal to slider progress plus one, loadtrend writes texts and selections,
 * and buildPacket reads them back, clamps them and encodes them. A transmit click, limited to one
 * per second, restarts advertising with a fresh packet, and delayed handlers plus onPause stop it
 * again.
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
 * Acts as the change listener for all six rate sliders, so onProgressChanged has to tell them
 * apart. Besides the widget references it holds the debounce clock, the advertise start time read
 * by delayed stop tasks, the four header values copied into every packet, and the database handle
 * that onDestroy closes.
 */
public class hess_scenarios_sounds_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    private static final int SOUNDSTYPE_DEFAULT_VALUE = 0;
    private static final int SOUNDSRATE_DEFAULT_VALUE = 59;  // The default value will be 60 in the
                                                            // UI since the value in this field is
                                                            // assumed to always be the actual value
                                                            // minus 1.
    private static final int SOUNDSRATE_DEFAULT_DURATION_VALUE = 30;
    /**
     * Offset between slider progress and the shown rate: the text shows progress plus this value,
     * and code that moves a slider subtracts it again. With the slider maximum set to 250 minus 1
     * = 249, progress 0..249 maps to rates 1..250.
     */
    private static final int MIN_SOUNDSRATE_SLIDER_VALUE = 1;
    private Toolbar toolbar;

    /**
     * The nine text fields across the three segments hold the values buildPacket actually
     * transmits. The rate texts are driven by their sliders through onProgressChanged, while the
     * duration texts have no slider and change only through defaults, loaded trends or clamping in
     * buildPacket.
     */
    private TextView mStartSOUNDSRate1Value;
    private SeekBar mStartSOUNDSRate1Slider;
    private TextView mEndSOUNDSRate1Value;
    private TextView mSOUNDSRate1DurationValue;
    /**
     * Yes/No spinner for segment 1; buildPacket turns each Yes into one bit of byte 19, and
     * loadtrend selects index 0 for a stored English Yes and index 1 for anything else.
     */
    private Spinner mExistingSOUNDSRate1Start;
    private SeekBar mEndSOUNDSRate1Slider;
    /**
     * Sound type spinner for segment 1; buildPacket turns its selected label into a one-byte code
     * for byte 10, and loadtrend selects it by position.
     */
    private Spinner mSOUNDSType1;
    private TextView mStartSOUNDSRate2Value;
    private SeekBar mStartSOUNDSRate2Slider;
    private TextView mEndSOUNDSRate2Value;
    private TextView mSOUNDSRate2DurationValue;
    private Spinner mExistingSOUNDSRate2Start;
    private SeekBar mEndSOUNDSRate2Slider;
    private Spinner mSOUNDSType2;
    private TextView mStartSOUNDSRate3Value;
    private SeekBar mStartSOUNDSRate3Slider;
    private TextView mEndSOUNDSRate3Value;
    private TextView mSOUNDSRate3DurationValue;
    private Spinner mExistingSOUNDSRate3Start;
    private SeekBar mEndSOUNDSRate3Slider;
    private Spinner mSOUNDSType3;

    /**
     * Time of the latest startAdvertising call. Every delayed stop task compares the clock with
     * this value plus advertiseTimeout, so a newer start makes the tasks left by older starts do
     * nothing.
     */
    private long advertiseStarted = System.currentTimeMillis();
    private static final int advertiseTimeout = 1500;  // Timeout in milliseconds.

    /**
     * Service UUID placed in every advertisement next to the manufacturer data that carries the
     * packet.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * Debounce state: a transmit click is accepted only when more than transmitClickDelay
     * milliseconds have passed since clickWait, the time of the last accepted click.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();
    /**
     * Header values written into bytes 3 to 6 of every packet. The two address parts come from the
     * settings file in onCreate and the two type codes are fixed there; chars are used only as
     * holders and are cast to byte when the packet is built.
     */
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    /**
     * Null when the device has no adapter or the adapter gives no LE advertiser; startAdvertising
     * and stopAdvertising then return without doing anything.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * Database file opened by name; only its Trends table is used here.
     */
    private static final String DATABASE_NAME = "TrendsDB";

    /**
     * Log tag used by the advertise callback.
     */
    private static final String TAG = "hess_scen_sounds_act";


    /**
     * Opened in onCreate, read by loadtrend and closed in onDestroy; loadtrend needs it open when
     * called.
     */
    private String dbQuery;
    private SQLiteDatabase db;

    /**
     * Builds the screen in a fixed order: widgets, then sliders with the listener attached before
     * setProgress, then spinners, Bluetooth handles, database, unit address, and last loadtrend,
     * which needs every widget and the database to exist first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_sounds_page);

        // The toolbar takes the place of the action bar so the up arrow can be shown;
        // onSupportNavigateUp handles its press.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Line below enable the back button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Define the value fields and sliders.
        mStartSOUNDSRate1Value = (TextView) findViewById(R.id.soundsrate1start);
        mEndSOUNDSRate1Value = (TextView) findViewById(R.id.soundsrate1end);
        mSOUNDSRate1DurationValue = (TextView) findViewById(R.id.soundsrate1duration);
        mStartSOUNDSRate2Value = (TextView) findViewById(R.id.soundsrate2start);
        mEndSOUNDSRate2Value = (TextView) findViewById(R.id.soundsrate2end);
        mSOUNDSRate2DurationValue = (TextView) findViewById(R.id.soundsrate2duration);
        mStartSOUNDSRate3Value = (TextView) findViewById(R.id.soundsrate3start);
        mEndSOUNDSRate3Value = (TextView) findViewById(R.id.soundsrate3end);
        mSOUNDSRate3DurationValue = (TextView) findViewById(R.id.soundsrate3duration);

        // Duration fields start at 30 and, unlike the rate fields, get no update from a slider.
        mSOUNDSRate1DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        mSOUNDSRate2DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));
        mSOUNDSRate3DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));

        mStartSOUNDSRate1Slider = (SeekBar) findViewById(R.id.soundsrate1startslider);
        mEndSOUNDSRate1Slider = (SeekBar) findViewById(R.id.soundsrate1endslider);
        mStartSOUNDSRate2Slider = (SeekBar) findViewById(R.id.soundsrate2startslider);
        mEndSOUNDSRate2Slider = (SeekBar) findViewById(R.id.soundsrate2endslider);
        mStartSOUNDSRate3Slider = (SeekBar) findViewById(R.id.soundsrate3startslider);
        mEndSOUNDSRate3Slider = (SeekBar) findViewById(R.id.soundsrate3endslider);
        // setMax(249) gives progress 0..249, which plus one is the rate range 1..250. The listener
        // is attached before setProgress so that, when 59 differs from the current progress,
        // onProgressChanged fires, writes "60" into the matching text and colours the bar;
        // attached afterwards, the text and colour would stay unset until the user moves the
        // slider.
        mStartSOUNDSRate1Slider.setMax(250 - MIN_SOUNDSRATE_SLIDER_VALUE);  // Max rate is 250.
        mStartSOUNDSRate1Slider.setOnSeekBarChangeListener(this);
        mStartSOUNDSRate1Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);  // Set start scale to 60.
        mStartSOUNDSRate2Slider.setMax(250 - MIN_SOUNDSRATE_SLIDER_VALUE);  // Max rate is 250.
        mStartSOUNDSRate2Slider.setOnSeekBarChangeListener(this);
        mStartSOUNDSRate2Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);  // Set start scale to 60.
        mStartSOUNDSRate3Slider.setMax(250 - MIN_SOUNDSRATE_SLIDER_VALUE);  // Max rate is 250.
        mStartSOUNDSRate3Slider.setOnSeekBarChangeListener(this);
        mStartSOUNDSRate3Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);  // Set start scale to 60.
        mEndSOUNDSRate1Slider.setMax(250 - MIN_SOUNDSRATE_SLIDER_VALUE);  // Max rate is 250.
        mEndSOUNDSRate1Slider.setOnSeekBarChangeListener(this);
        mEndSOUNDSRate1Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);  // Set end scale to 60.
        mEndSOUNDSRate2Slider.setMax(250 - MIN_SOUNDSRATE_SLIDER_VALUE);  // Max rate is 250.
        mEndSOUNDSRate2Slider.setOnSeekBarChangeListener(this);
        mEndSOUNDSRate2Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);  // Set end scale to 60.
        mEndSOUNDSRate3Slider.setMax(250 - MIN_SOUNDSRATE_SLIDER_VALUE);  // Max rate is 250.
        mEndSOUNDSRate3Slider.setOnSeekBarChangeListener(this);
        mEndSOUNDSRate3Slider.setProgress(SOUNDSRATE_DEFAULT_VALUE);  // Set end scale to 60.

        // Define and fill the spinner boxes for the
        // existing SOUNDS rate at start spinner box.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        // One adapter serves all three Yes/No spinners. The order of yesno_array decides which
        // position holds Yes, and loadtrend selects position 0 when the stored value is the
        // English Yes.
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingSOUNDSRate1Start = (Spinner) findViewById(R.id.soundsrate1existingstart);
        mExistingSOUNDSRate1Start.setAdapter(yesnoAdapter);
        mExistingSOUNDSRate2Start = (Spinner) findViewById(R.id.soundsrate2existingstart);
        mExistingSOUNDSRate2Start.setAdapter(yesnoAdapter);
        mExistingSOUNDSRate3Start = (Spinner) findViewById(R.id.soundsrate3existingstart);
        mExistingSOUNDSRate3Start.setAdapter(yesnoAdapter);

        // Define and fill the spinner boxes for the
        // sounds type spinner boxes.
        ArrayAdapter<CharSequence> SOUNDSType1Adapter = ArrayAdapter.createFromResource(this,
                R.array.soundstype_array, R.layout.hess_spinner_item);
        // Each type spinner gets its own adapter over the same array. loadtrend picks entries by
        // counted position, so its chain of comparisons has to follow the order of
        // soundstype_array entry by entry.
        SOUNDSType1Adapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSOUNDSType1 = (Spinner) findViewById(R.id.soundstype1);
        mSOUNDSType1.setAdapter(SOUNDSType1Adapter);

        ArrayAdapter<CharSequence> SOUNDSType2Adapter = ArrayAdapter.createFromResource(this,
                R.array.soundstype_array, R.layout.hess_spinner_item);
        SOUNDSType2Adapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSOUNDSType2 = (Spinner) findViewById(R.id.soundstype2);
        mSOUNDSType2.setAdapter(SOUNDSType2Adapter);

        ArrayAdapter<CharSequence> SOUNDSType3Adapter = ArrayAdapter.createFromResource(this,
                R.array.soundstype_array, R.layout.hess_spinner_item);
        SOUNDSType3Adapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSOUNDSType3 = (Spinner) findViewById(R.id.soundstype3);
        mSOUNDSType3.setAdapter(SOUNDSType3Adapter);

        // BLE LE-advertising stuff.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter leaves the advertiser null as well; onResume then asks the system to
        // enable Bluetooth and closes the screen.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Opened read-write and created if missing; the CREATE TABLE IF NOT EXISTS that follows
        // makes loadtrend's query valid on a fresh database, where it simply finds no rows.
        db = openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
        // The Tags column holds the tag-delimited text that loadtrend parses; rows whose Changed
        // value is 'D' are skipped by loadtrend's query.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // Read the unit's address from the settings file.
        String filename = "hesssettings.txt";
        // Starts as a single space so that, when the file is missing or unreadable,
        // getXMLTagContents finds no tag and the address falls back to "0000".
        String settingsdata = " ";
        try {
            // readUTF expects the layout written by DataOutputStream.writeUTF, a two-byte length
            // followed by modified UTF-8, and reads only the first such string in the file.
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file and a read failure both leave settingsdata at its default and only
            // show a short message; the screen still opens with address 0000.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        String soundsaddr = getXMLTagContents(settingsdata, "<soundsaddr>", "</soundsaddr>");
        // The address needs at least four hex digits: the first two become the high byte and the
        // next two the low byte. For "1A2B", MSB is 0x1A (26) and LSB is 0x2B (43); a shorter or
        // non-hex value makes substring or parseInt throw here.
        if (soundsaddr == null) soundsaddr = "0000";

        String output = soundsaddr.substring(0, 2);
        deviceAddressMSB = (char) Integer.parseInt(output, 16);
        output = soundsaddr.substring(2, 4);
        deviceAddressLSB = (char) Integer.parseInt(output, 16);
        // Fixed device type and transaction type for this screen, sent as bytes 3 and 6.
        deviceType = 0x1c;
        transactionType = 0x02;

        // Show the unit's address in a textbox.
        TextView displaySOUNDSAddr;
        displaySOUNDSAddr = (TextView) findViewById(R.id.soundsunitaddress);
        // Shows the address text as read, not the parsed bytes, so "0000" appears when the
        // settings hold no address.
        displaySOUNDSAddr.setText(getResources().getString(R.string.System_UnitAddressSounds) + soundsaddr);

        Intent intent = getIntent();

        // Both extras go straight to loadtrend; the scenario name must be present, because
        // loadtrend calls equals on it.
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");

        loadtrend(scenarioname, trendname);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the up arrow like the back key; returning true reports the press as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms transmit if the debounce window passed while the screen was in the background.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) transmitClickable = true;
        // Without an enabled adapter this asks the system to turn Bluetooth on and closes the
        // screen, so it must be opened again afterwards.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }

        // Are we on a phone that supports Bluetooth LE? Verify that Bluetooth LE is available and enabled.
        final boolean mBluetoothLeAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // A device without the LE feature cannot advertise, so the screen closes with a message.
        if (!mBluetoothLeAvailable) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any broadcast when the screen leaves the foreground, even before the delayed stop
        // tasks run.
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        // The database opened in onCreate is closed before the superclass teardown.
        if (db != null) db.close();
        super.onDestroy();
    }

    // Advertise callback.
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // Start results are only logged; a failed start shows nothing on screen, and the transmit
        // button still turns red.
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
     * Builds a fresh packet from the current widgets on each call, so each transmission matches
     * what is on screen, including any clamping buildPacket writes back into the fields.
     */
    private void startAdvertising() {
        // Returns before the packet is built, so without an advertiser the clamping in buildPacket
        // does not happen either.
        if(mBluetoothLeAdvertiser == null) return;

        // Build the data packet to send to rx and build the transmit message.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // Advertisement content: no device name or power field, the service UUID, and the 23-byte
        // packet as manufacturer data under ID 0xffff. setTimeout(0) in the settings means the
        // stack sets no time limit, so the delayed tasks are what end the broadcast.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xffff, buildPacket())  // This is where we transmit the data.
                .build();

        // Checks the default adapter again at send time, since Bluetooth may have been switched
        // off after onResume.
        if (isBluetoothAvailable()) {
            // Starting is asynchronous; the result arrives later in mAdvertiseCallback.
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // Set a timer to turn off the transmission after a designated time.
        advertiseStarted = System.currentTimeMillis();
        // The Handler uses the main looper here, since clicks arrive on that thread. Example: a
        // start at t=10000 ms sets advertiseStarted; the task runs about 1500 ms later and stops
        // only if the clock is past 11500. If another start at 11000 moved advertiseStarted, this
        // task does nothing and the newer task takes over.
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis()>advertiseStarted+advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    /**
     * The same callback object used to start identifies the advertisement to stop. Called from
     * onPause, from the delayed tasks and from restartAdvertising.
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stops first because the advertiser rejects a start with a callback that is still active,
     * reporting an already-started error, so a plain start would keep the old packet on air.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Uses the default adapter, which must exist, report enabled and be in STATE_ON; if any check
     * fails, startAdvertising shows the unavailable message instead of sending.
     */
    private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Bound to the transmit button. With the 1000 ms window: an accepted click at t=0 sets
     * clickWait to 0; a click at t=600 fails 0+1000<600 and is ignored; a click at t=1200 passes
     * and sends again.
     */
    public void onSOUNDSClick(View v) {
        // Cleared first so the flag depends only on this click's own time check, not on a value
        // left by onResume or onStartTrackingTouch.
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) transmitClickable = true;
        if (transmitClickable) {
            // Only accepted clicks move clickWait, so rapid ignored taps do not push the window
            // further out.
            clickWait = System.currentTimeMillis();

            // The text turns red at once; the two-second animation changes no property and acts
            // only as a timer whose end action sets the text back to black.
            final Button transmitButton = (Button) findViewById(R.id.SOUNDSButton);
            transmitButton.setTextColor(0xffff0000);  // Set button text color to red while transmitting.
            transmitButton.animate().setDuration(2000).withEndAction( new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(0xff000000);
                }
            }).start();

            // Only accepted clicks restart advertising, each with a newly built packet.
            restartAdvertising();
        }
        // Set a timer to turn off the transmission after a designated time.
        Handler forceAdvertiseEnd = new Handler();
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    /**
     * Keeps each rate text equal to progress plus MIN_SOUNDSRATE_SLIDER_VALUE and recolours the
     * bar. fromUser is not checked, so setProgress calls from onCreate, buildPacket and loadtrend
     * update the texts too; progress 59 writes "60".
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Matches the firing slider against each of the six fields in turn; a slider that matches
        // none is ignored.
        if (seekBar.equals(mStartSOUNDSRate1Slider)) {
            setSOUNDSRateSliderColor(progress, mStartSOUNDSRate1Slider);
            mStartSOUNDSRate1Value.setText(String.valueOf(progress + MIN_SOUNDSRATE_SLIDER_VALUE));
        } else if (seekBar.equals(mEndSOUNDSRate1Slider)) {
            setSOUNDSRateSliderColor(progress, mEndSOUNDSRate1Slider);
            mEndSOUNDSRate1Value.setText(String.valueOf(progress + MIN_SOUNDSRATE_SLIDER_VALUE));
        } else if (seekBar.equals(mStartSOUNDSRate2Slider)) {
            setSOUNDSRateSliderColor(progress, mStartSOUNDSRate2Slider);
            mStartSOUNDSRate2Value.setText(String.valueOf(progress + MIN_SOUNDSRATE_SLIDER_VALUE));
        } else if (seekBar.equals(mEndSOUNDSRate2Slider)) {
            setSOUNDSRateSliderColor(progress, mEndSOUNDSRate2Slider);
            mEndSOUNDSRate2Value.setText(String.valueOf(progress + MIN_SOUNDSRATE_SLIDER_VALUE));
        } else if (seekBar.equals(mStartSOUNDSRate3Slider)) {
            setSOUNDSRateSliderColor(progress, mStartSOUNDSRate3Slider);
            mStartSOUNDSRate3Value.setText(String.valueOf(progress + MIN_SOUNDSRATE_SLIDER_VALUE));
        } else if (seekBar.equals(mEndSOUNDSRate3Slider)) {
            setSOUNDSRateSliderColor(progress, mEndSOUNDSRate3Slider);
            mEndSOUNDSRate3Value.setText(String.valueOf(progress + MIN_SOUNDSRATE_SLIDER_VALUE));
        }

    }

    /**
     * Touching a slider also re-arms transmit once the debounce window has passed; onSOUNDSClick
     * recomputes the flag anyway.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) transmitClickable = true;
    }

    /**
     * Nothing is needed when a drag ends, since each change was already handled in
     * onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Helper method to set the seek bar's color.
    public void setSOUNDSRateSliderColor(Integer progress, SeekBar seekbar) {

        // Colour goes from blue over cyan and green to yellow and red as the rate rises.
        int i;
        // Rates 1..125 use the low band, where i rises by 4 for every 5 rate steps. Rate 60
        // (progress 59): i=(60/5)*4=48, and since 60<=62, green is 255-((100-96)*2)=247, giving
        // rgb(0,247,255). Rate 1 gives i=0 and green 55.
        if (progress+1<=125) {  // Actual SOUNDS rate is progress+1.
            i = ((progress+1) / 5) * 4;
            if (progress+1<=62) {
                setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(i*2))*2), 255));
            } else {
                // From rate 63 on, blue falls as i grows; Math.min caps it at 255 where i is still
                // below 50. Rate 100: i=80, blue=255-((80-50)*4)=135, rgb(0,255,135); rate 125:
                // i=100, blue 55.
                setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255 - (((i - 50)*2)*2))));
            }
        } else {
            // The high band subtracts 25 before scaling, so i starts again from 0. Rate 126:
            // 126/5=25, i=0, red=255-200=55, rgb(55,255,0); rate 188: i=(37-25)*4=48, red 247.
            i = (((progress+1) / 5) - 25) * 4;
            if (progress+1<=188) {
                setProgressBarColor(seekbar, Color.rgb(255-((100-(i*2))*2), 255, 0));
            } else {
                // Above 188, green falls from yellow toward red. Rate 200: i=(40-25)*4=60, green
                // 215; rate 250: i=(50-25)*4=100, green=255-200=55, rgb(255,55,0).
                setProgressBarColor(seekbar, Color.rgb(255,  Math.min(255, 255 - (((i - 50)*2)*2)), 0));
            }
        }
    }

    // Helper method to set the seek bar's color.
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        // The slider's progress drawable must be a LayerDrawable holding a ClipDrawable layer with
        // id progressshape; any other drawable makes these casts throw. SRC_IN paints the new
        // colour only where the layer is drawn, so the filled part changes colour and keeps its
        // shape.
        LayerDrawable d = (LayerDrawable) seekbar
                .getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable) d
                .findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    // Build a transmit packet.
    private byte[] buildPacket() {

        // Byte 0 - ID of sender.
        // Byte 1 - User Information (free-form)
        // Byte 2 - User Information (free-form)
        // Byte 3 - Device Type
        // Byte 4 - Device Address M
        // Byte 5 - Device Address L
        // Byte 6 - Transaction Type
        // Byte 7, 8, 9 - Segment 1 - Starting Rate, Ending Rate, Duration
        // Byte 10 - Segment 1 - SOUNDS Type
        // Byte 11, 12, 13 - Segment 2 - Starting Rate, Ending Rate, Duration
        // Byte 14 - Segment 2 - SOUNDS Type
        // Byte 15, 16, 17 - Segment 3 - Starting Rate, Ending Rate, Duration
        // Byte 18 - Segment 3 - SOUNDS Type
        // Byte 19 - Starting Flags (1 - SOUNDS 1, 2 - SOUNDS 2, 4 - SOUNDS 3)
        // Byte 20 - User Information (free-form)
        // Byte 21 - A random number.
        // Byte 22 - Checksum, chosen so that the sum of bytes 0 to 22 ends in 0xFF.

        // Set the value of data to transmit.
        byte thePacket[] = new byte[23];  // We preset all to zero by default.

        // Reads the widgets, writes clamped values back into any out-of-range text, and encodes
        // each field as one unsigned byte value. It is called from startAdvertising, so clamping
        // happens on each transmit attempt.
        int checksum = 0;
        // Holds each field as an int in 0..255 before the cast to byte.
        int bytevalue;

        // The sender ID is fixed at 1; bytes 1 and 2 stay zero.
        thePacket[0] = (byte) 1;  // Set ID of sender here.
        thePacket[1] = (byte) 0;  // User information, unused.
        thePacket[2] = (byte) 0;  // User information, unused.
        // Header bytes come from the fields set in onCreate; an address read as "1A2B" puts 0x1A
        // in byte 4 and 0x2B in byte 5.
        thePacket[3] = (byte) deviceType;  // We know ID of recipient, now use it.
        thePacket[4] = (byte) deviceAddressMSB;  // We know ID of recipient, now use it.
        thePacket[5] = (byte) deviceAddressLSB;  // We know ID of recipient, now use it.
        thePacket[6] = (byte) transactionType;  // We know ID of transaction type, now use it.

        // Fill in user selections into byte fields [bytes 7-21].

        // bytes 7-9
        try {
            // Clamping writes back into the text, so the screen shows what is sent: "300" becomes
            // "250" and "0" becomes "1". Empty or non-numeric text throws NumberFormatException
            // and is reset to 60, the default 59 plus 1.
            if (Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()) > 250) mStartSOUNDSRate1Value.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mStartSOUNDSRate1Value.getText().toString()) < 1) mStartSOUNDSRate1Value.setText("1");  // Do a boundary check to protect for values < 1.
        } catch (NumberFormatException e) {mStartSOUNDSRate1Value.setText(String.valueOf(SOUNDSRATE_DEFAULT_VALUE+MIN_SOUNDSRATE_SLIDER_VALUE));}
        // Fallback used only if the second parse fails, which the repair above prevents. Values
        // 1..250 fit one unsigned byte; 250 is stored as 0xFA, which Java prints as -6.
        bytevalue = 1;
        try {
            bytevalue = Integer.parseInt(mStartSOUNDSRate1Value.getText().toString());
        } catch (NumberFormatException e) {}
        // The & 0xFF and cast keep the low 8 bits, which is all a value in 1..250 needs.
        thePacket[7] = (byte) (bytevalue & 0xFF);
        try {
            if (Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()) > 250) mEndSOUNDSRate1Value.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mEndSOUNDSRate1Value.getText().toString()) < 1) mEndSOUNDSRate1Value.setText("1");  // Do a boundary check to protect for values < 1.
        } catch (NumberFormatException e) {mEndSOUNDSRate1Value.setText(String.valueOf(SOUNDSRATE_DEFAULT_VALUE+MIN_SOUNDSRATE_SLIDER_VALUE));}
        // The end rate follows the same clamp and repair; its fallback is 250 instead of 1.
        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndSOUNDSRate1Value.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[8] = (byte) (bytevalue & 0xFF);
        try {
            // Durations clamp to 5..250 rather than 1..250, and bad text resets to 30 instead of
            // 60.
            if (Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString()) > 250) mSOUNDSRate1DurationValue.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString()) < 5) mSOUNDSRate1DurationValue.setText("5");  // Do a boundary check to protect for values < 5.
        } catch (NumberFormatException e) {mSOUNDSRate1DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));}
        bytevalue = 30;
        try {
            bytevalue = Integer.parseInt(mSOUNDSRate1DurationValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[9] = (byte) (bytevalue & 0xFF);

        // byte 10
        bytevalue = 0;
        // Compares the selected label with the localized string resources, so it matches whatever
        // UI language the spinner shows. Each matching test sets that type's code; when no label
        // matches, the byte stays 0. Every test runs even after a match, so a later test overrides
        // an earlier one only if two resources have the same text.
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_None)))  bytevalue = 0x00;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal)))  bytevalue = 0x01;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation)))  bytevalue = 0x02;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis)))  bytevalue = 0x03;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect)))  bytevalue = 0x04;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur)))  bytevalue = 0x05;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation)))  bytevalue = 0x06;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis)))  bytevalue = 0x07;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub)))  bytevalue = 0x08;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis)))  bytevalue = 0x09;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop)))  bytevalue = 0x0a;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop)))  bytevalue = 0x0b;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2)))  bytevalue = 0x0c;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect)))  bytevalue = 0x0d;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) bytevalue = 0x0e;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) bytevalue = 0x1f;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) bytevalue = 0x20;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) bytevalue = 0x21;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) bytevalue = 0x22;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal)))  bytevalue = 0x7e;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast)))  bytevalue = 0x7f;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial)))  bytevalue = 0x80;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory)))  bytevalue = 0x81;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic)))  bytevalue = 0x82;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic)))  bytevalue = 0x83;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse)))  bytevalue = 0x84;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine)))  bytevalue = 0x85;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) bytevalue = 0x97;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) bytevalue = 0x98;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) bytevalue = 0x99;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal)))  bytevalue = 0xc9;
        if (mSOUNDSType1.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit)))  bytevalue = 0xf1;
        // Codes above 0x7f become negative Java bytes but are sent with their bit pattern
        // unchanged; 0xf1 is sent as 0xf1.
        thePacket[10] = (byte) (bytevalue & 0xFF);

        // bytes 11-13
        try {
            // Segment 2 uses segment 1's rules: rates clamp to 1..250 and bad text resets to 60.
            if (Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()) > 250) mStartSOUNDSRate2Value.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mStartSOUNDSRate2Value.getText().toString()) < 1) mStartSOUNDSRate2Value.setText("1");  // Do a boundary check to protect for values < 1.
        } catch (NumberFormatException e) {mStartSOUNDSRate2Value.setText(String.valueOf(SOUNDSRATE_DEFAULT_VALUE+MIN_SOUNDSRATE_SLIDER_VALUE));}
        bytevalue = 1;
        try {
            bytevalue = Integer.parseInt(mStartSOUNDSRate2Value.getText().toString());
        } catch (NumberFormatException e) {}
        // Start rate 2 goes into byte 11.
        thePacket[11] = (byte) (bytevalue & 0xFF);
        try {
            if (Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()) > 250) mEndSOUNDSRate2Value.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mEndSOUNDSRate2Value.getText().toString()) < 1) mEndSOUNDSRate2Value.setText("1");  // Do a boundary check to protect for values < 1.
        } catch (NumberFormatException e) {mEndSOUNDSRate2Value.setText(String.valueOf(SOUNDSRATE_DEFAULT_VALUE+MIN_SOUNDSRATE_SLIDER_VALUE));}
        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndSOUNDSRate2Value.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[12] = (byte) (bytevalue & 0xFF);
        try {
            // Duration 2 clamps to 5..250 and resets to 30 on bad text.
            if (Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString()) > 250) mSOUNDSRate2DurationValue.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString()) < 5) mSOUNDSRate2DurationValue.setText("5");  // Do a boundary check to protect for values < 5.
        } catch (NumberFormatException e) {mSOUNDSRate2DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));}
        bytevalue = 30;
        try {
            bytevalue = Integer.parseInt(mSOUNDSRate2DurationValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[13] = (byte) (bytevalue & 0xFF);

        // byte 14
        bytevalue = 0;
        // Same label-to-code table as byte 10, applied to the second type spinner; a new sound
        // type has to be added to all three tables here and to the three position lists in
        // loadtrend.
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_None)))  bytevalue = 0x00;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal)))  bytevalue = 0x01;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation)))  bytevalue = 0x02;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis)))  bytevalue = 0x03;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect)))  bytevalue = 0x04;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur)))  bytevalue = 0x05;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation)))  bytevalue = 0x06;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis)))  bytevalue = 0x07;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub)))  bytevalue = 0x08;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis)))  bytevalue = 0x09;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop)))  bytevalue = 0x0a;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop)))  bytevalue = 0x0b;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2)))  bytevalue = 0x0c;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect)))  bytevalue = 0x0d;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) bytevalue = 0x0e;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) bytevalue = 0x1f;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) bytevalue = 0x20;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) bytevalue = 0x21;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) bytevalue = 0x22;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal)))  bytevalue = 0x7e;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast)))  bytevalue = 0x7f;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial)))  bytevalue = 0x80;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory)))  bytevalue = 0x81;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic)))  bytevalue = 0x82;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic)))  bytevalue = 0x83;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse)))  bytevalue = 0x84;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine)))  bytevalue = 0x85;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) bytevalue = 0x97;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) bytevalue = 0x98;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) bytevalue = 0x99;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal)))  bytevalue = 0xc9;
        if (mSOUNDSType2.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit)))  bytevalue = 0xf1;
        thePacket[14] = (byte) (bytevalue & 0xFF);

        // bytes 15-17
        try {
            // Segment 3 repeats the same rate clamps, filling bytes 15 and 16.
            if (Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()) > 250) mStartSOUNDSRate3Value.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mStartSOUNDSRate3Value.getText().toString()) < 1) mStartSOUNDSRate3Value.setText("1");  // Do a boundary check to protect for values < 1.
        } catch (NumberFormatException e) {mStartSOUNDSRate3Value.setText(String.valueOf(SOUNDSRATE_DEFAULT_VALUE+MIN_SOUNDSRATE_SLIDER_VALUE));}
        bytevalue = 1;
        try {
            bytevalue = Integer.parseInt(mStartSOUNDSRate3Value.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[15] = (byte) (bytevalue & 0xFF);
        try {
            if (Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()) > 250) mEndSOUNDSRate3Value.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mEndSOUNDSRate3Value.getText().toString()) < 1) mEndSOUNDSRate3Value.setText("1");  // Do a boundary check to protect for values < 1.
        } catch (NumberFormatException e) {mEndSOUNDSRate3Value.setText(String.valueOf(SOUNDSRATE_DEFAULT_VALUE+MIN_SOUNDSRATE_SLIDER_VALUE));}
        bytevalue = 250;
        try {
            bytevalue = Integer.parseInt(mEndSOUNDSRate3Value.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[16] = (byte) (bytevalue & 0xFF);
        try {
            // Duration 3 clamps to 5..250 and goes into byte 17.
            if (Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString()) > 250) mSOUNDSRate3DurationValue.setText("250");  // Do a boundary check to protect for values > 250.
            if (Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString()) < 5) mSOUNDSRate3DurationValue.setText("5");  // Do a boundary check to protect for values < 5.
        } catch (NumberFormatException e) {mSOUNDSRate3DurationValue.setText(String.valueOf(SOUNDSRATE_DEFAULT_DURATION_VALUE));}
        bytevalue = 30;
        try {
            bytevalue = Integer.parseInt(mSOUNDSRate3DurationValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[17] = (byte) (bytevalue & 0xFF);

        // byte 18
        bytevalue = 0;
        // Same table again for the third type spinner, filling byte 18.
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_None)))  bytevalue = 0x00;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormal)))  bytevalue = 0x01;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticRegurgitation)))  bytevalue = 0x02;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAorticStenosis)))  bytevalue = 0x03;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartAtrialSeptalDefect)))  bytevalue = 0x04;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartInnocentMurmur)))  bytevalue = 0x05;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralRegurgitation)))  bytevalue = 0x06;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartMitralStenosis)))  bytevalue = 0x07;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPericardialRub)))  bytevalue = 0x08;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPulmonaryStenosis)))  bytevalue = 0x09;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS3Gallop)))  bytevalue = 0x0a;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartS4Gallop)))  bytevalue = 0x0b;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartSplitS2)))  bytevalue = 0x0c;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartVentricularSeptalDefect)))  bytevalue = 0x0d;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartNormalFast))) bytevalue = 0x0e;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricNormal))) bytevalue = 0x1f;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricArteriosus))) bytevalue = 0x20;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricMuscularVSD))) bytevalue = 0x21;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_HeartPediatricPerimembranousVSD))) bytevalue = 0x22;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormal)))  bytevalue = 0x7e;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsNormalFast)))  bytevalue = 0x7f;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsBronchial)))  bytevalue = 0x80;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeExpiratory)))  bytevalue = 0x81;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezePolyphonic)))  bytevalue = 0x82;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsWheezeMonophonic)))  bytevalue = 0x83;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesCoarse)))  bytevalue = 0x84;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsCracklesFine)))  bytevalue = 0x85;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricNormal))) bytevalue = 0x97;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricStridor))) bytevalue = 0x98;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_LungsPediatricGrunting))) bytevalue = 0x99;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_AbdominalNormal)))  bytevalue = 0xc9;
        if (mSOUNDSType3.getSelectedItem().toString().equals(getResources().getString(R.string.SoundsTypeArray_VascularBruit)))  bytevalue = 0xf1;
        thePacket[18] = (byte) (bytevalue & 0xFF);

        // byte 19
        bytevalue = 0;
        // Each segment set to Yes adds its own bit: Yes, No, Yes gives 1+4=5, and all No gives 0.
        // The comparison uses the localized Yes text, matching what the spinner shows.
        if (mExistingSOUNDSRate1Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))  bytevalue+=1;
        if (mExistingSOUNDSRate2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))  bytevalue+=2;
        if (mExistingSOUNDSRate3Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)))  bytevalue+=4;
        // The total is at most 7, so bits 3 to 7 of this byte stay zero.
        thePacket[19] = (byte) (bytevalue & 0xFF);

        // Update the sliders.
        mStartSOUNDSRate1Slider.setProgress(Integer.parseInt(mStartSOUNDSRate1Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
        // After clamping, every rate text holds an integer in 1..250, so these parses succeed, and
        // each slider moves to the value minus one; text "250" gives progress 249. When the
        // progress changes, onProgressChanged rewrites the same text and recolours the bar.
        mEndSOUNDSRate1Slider.setProgress(Integer.parseInt(mEndSOUNDSRate1Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
        mStartSOUNDSRate2Slider.setProgress(Integer.parseInt(mStartSOUNDSRate2Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
        mEndSOUNDSRate2Slider.setProgress(Integer.parseInt(mEndSOUNDSRate2Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
        mStartSOUNDSRate3Slider.setProgress(Integer.parseInt(mStartSOUNDSRate3Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
        mEndSOUNDSRate3Slider.setProgress(Integer.parseInt(mEndSOUNDSRate3Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);

        // bytes 20, 21
        thePacket[20] = (byte) 0x00;  // User information, unused.
        // nextInt(255) returns 0..254, so this byte is never 0xFF; two packets built from the same
        // settings usually differ here.
        thePacket[21] = (byte) (new Random().nextInt(255) & 0xFF);  // Random noise.

        // Calculate and add the correct checksum to the last byte.
        for (int i=0; i<22; i++) {
            // Masking undoes Java's sign extension so every byte counts as 0..255; 0xFA counts as
            // 250, not -6.
            int checksumByte = thePacket[i] & 0xFF;
            checksum += checksumByte;
        }
        // Makes the low byte of the sum over bytes 0 to 22 equal 0xFF. Example: bytes 0 to 21 add
        // up to 0x1234, whose low byte is 0x34; the checksum is 0xFF-0x34=0xCB, and
        // 0x34+0xCB=0xFF.
        thePacket[22] = (byte) (0xFF -  (checksum & 0xFF));

        // The array becomes the manufacturer data of the advertisement built in startAdvertising.
        return thePacket;
    }

    //------------------------------------------------------------------------------------------------
    // Load a scenario trend from the database.

    public void loadtrend(String scenarioName, String trendName) {

        // Fills the widgets from the first matching SOUNDS trend row, or shows a not-loaded
        // message and leaves the current values. Tags missing from the stored text fall back to
        // start 1, end 250, duration 30, Yes and the None type.
        String tagdatafound;
        String dbScenarioName = scenarioName;
        // The localized label for the general entry is mapped to the fixed stored name "-- General
        // --", so the query matches those rows in any UI language. A null scenarioName throws
        // here.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbScenarioName = "-- General --";
        // Values are bound through ? placeholders, so quotes in names need no escaping; rows whose
        // Changed value is 'D' are excluded.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? AND Name=?";
        // String.valueOf turns a null trendName into the text "null", which is then matched
        // literally.
        Cursor sqlCursor =  db.rawQuery(dbQuery, new String[] {dbScenarioName, String.valueOf(trendName)});
        String trenddata;
        // Only the first row is used if several match.
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        } else trenddata = null;
        // The cursor is closed before parsing, since only the Tags text is needed.
        sqlCursor.close();
        if (trenddata != null) {
            tagdatafound = getXMLTagContents(trenddata, "<startsoundsrate1>", "</startsoundsrate1>");
            if (tagdatafound == null) tagdatafound = "1";
            // Loaded text goes into the field as stored, without range checks; buildPacket clamps
            // it when sending, and the slider update at the end clamps the rates.
            mStartSOUNDSRate1Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endsoundsrate1>", "</endsoundsrate1>");
            if (tagdatafound == null) tagdatafound = "250";
            mEndSOUNDSRate1Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<soundsrate1duration>", "</soundsrate1duration>");
            if (tagdatafound == null) tagdatafound = "30";
            mSOUNDSRate1DurationValue.setText(tagdatafound);
            // spinner box below.  Yes and No are supposed to be English here.
            tagdatafound = getXMLTagContents(trenddata, "<existingsoundsrate1start>", "</existingsoundsrate1start>");
            // Stored flags are English text, so they are compared with the English resources, not
            // the localized ones buildPacket uses. Any value other than the English Yes, including
            // No or unknown text, selects position 1.
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);  // Must be English version.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))  mExistingSOUNDSRate1Start.setSelection(0);
            else mExistingSOUNDSRate1Start.setSelection(1);
            // spinner box below.  All next spinner box items must be in English.
            tagdatafound = getXMLTagContents(trenddata, "<soundstype1>", "</soundstype1>");
            if (tagdatafound==null) tagdatafound = getResources().getString(R.string.English_SoundsTypeArray_None);
            // The spinner position is the number of tests before the match, so this list has to
            // follow soundstype_array entry by entry. This order differs from the code order in
            // buildPacket: HeartNormalFast is position 2 here but code 0x0e there. An unknown
            // stored type matches nothing and leaves the spinner as it was.
            int spinnerIndex=0;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_None))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormal))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormal))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal))) mSOUNDSType1.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_VascularBruit))) mSOUNDSType1.setSelection(spinnerIndex);

            tagdatafound = getXMLTagContents(trenddata, "<startsoundsrate2>", "</startsoundsrate2>");
            if (tagdatafound == null) tagdatafound = "1";
            // Segment 2 uses the same tag names with the digit 2 and the same defaults.
            mStartSOUNDSRate2Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endsoundsrate2>", "</endsoundsrate2>");
            if (tagdatafound == null) tagdatafound = "250";
            mEndSOUNDSRate2Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<soundsrate2duration>", "</soundsrate2duration>");
            if (tagdatafound == null) tagdatafound = "30";
            mSOUNDSRate2DurationValue.setText(tagdatafound);
            // spinner box below.  Yes and No are supposed to be English here.
            tagdatafound = getXMLTagContents(trenddata, "<existingsoundsrate2start>", "</existingsoundsrate2start>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);  // Must be English version.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))  mExistingSOUNDSRate2Start.setSelection(0);
            else mExistingSOUNDSRate2Start.setSelection(1);
            // spinner box below. All next spinner box items must be in English.
            tagdatafound = getXMLTagContents(trenddata, "<soundstype2>", "</soundstype2>");
            // Segment 2's type uses the same position list as segment 1, restarted from 0.
            if (tagdatafound==null) tagdatafound = getResources().getString(R.string.English_SoundsTypeArray_None);
            spinnerIndex=0;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_None))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormal))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormal))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal))) mSOUNDSType2.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_VascularBruit))) mSOUNDSType2.setSelection(spinnerIndex);

            tagdatafound = getXMLTagContents(trenddata, "<startsoundsrate3>", "</startsoundsrate3>");
            if (tagdatafound == null) tagdatafound = "1";
            // Segment 3 follows the same pattern with the digit 3.
            mStartSOUNDSRate3Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endsoundsrate3>", "</endsoundsrate3>");
            if (tagdatafound == null) tagdatafound = "250";
            mEndSOUNDSRate3Value.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<soundsrate3duration>", "</soundsrate3duration>");
            if (tagdatafound == null) tagdatafound = "30";
            mSOUNDSRate3DurationValue.setText(tagdatafound);
            // spinner box below.  Yes and No are supposed to be English here.
            tagdatafound = getXMLTagContents(trenddata, "<existingsoundsrate3start>", "</existingsoundsrate3start>");
            if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);  // Must be English version.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))  mExistingSOUNDSRate3Start.setSelection(0);
            else mExistingSOUNDSRate3Start.setSelection(1);
            // spinner box below.  All next spinner box items must be in English.
            tagdatafound = getXMLTagContents(trenddata, "<soundstype3>", "</soundstype3>");
            // Segment 3's type uses the same position list, restarted from 0.
            if (tagdatafound==null) tagdatafound = getResources().getString(R.string.English_SoundsTypeArray_None);
            spinnerIndex=0;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_None))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormal))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartNormalFast))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticRegurgitation))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAorticStenosis))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartAtrialSeptalDefect))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartInnocentMurmur))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralRegurgitation))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartMitralStenosis))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPericardialRub))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPulmonaryStenosis))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS3Gallop))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartS4Gallop))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartSplitS2))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartVentricularSeptalDefect))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricNormal))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricArteriosus))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricMuscularVSD))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_HeartPediatricPerimembranousVSD))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormal))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsNormalFast))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsBronchial))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeExpiratory))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezePolyphonic))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsWheezeMonophonic))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesCoarse))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsCracklesFine))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricNormal))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricStridor))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_LungsPediatricGrunting))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_AbdominalNormal))) mSOUNDSType3.setSelection(spinnerIndex);
            spinnerIndex++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SoundsTypeArray_VascularBruit))) mSOUNDSType3.setSelection(spinnerIndex);

            // With the texts loaded, the sliders follow: a stored 60 gives progress 59.
            // setProgress clamps into 0..249 and, when the progress changes, onProgressChanged
            // rewrites the text as progress plus 1, so a stored 300 ends up shown as 250 and a
            // stored 0 as 1. Stored rates must be integers for these parses to succeed.
            mStartSOUNDSRate1Slider.setProgress(Integer.parseInt(mStartSOUNDSRate1Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
            mEndSOUNDSRate1Slider.setProgress(Integer.parseInt(mEndSOUNDSRate1Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
            mStartSOUNDSRate2Slider.setProgress(Integer.parseInt(mStartSOUNDSRate2Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
            mEndSOUNDSRate2Slider.setProgress(Integer.parseInt(mEndSOUNDSRate2Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
            mStartSOUNDSRate3Slider.setProgress(Integer.parseInt(mStartSOUNDSRate3Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);
            mEndSOUNDSRate3Slider.setProgress(Integer.parseInt(mEndSOUNDSRate3Value.getText().toString())-MIN_SOUNDSRATE_SLIDER_VALUE);

            TextView displayScenName;
            displayScenName =(TextView)findViewById(R.id.ScenarioName);
            // The names appear only after a successful load; when nothing is found, these labels
            // keep their layout text.
            displayScenName.setText("Scenario: "+scenarioName);

            TextView displayTrendName;
            displayTrendName =(TextView)findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: "+trendName);

            // The loaded message is shown only on the path where a row was found.
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();

        } else Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();

    }


    //------------------------------------------------------------------------------------------------
    // Helper method to get the contents of an XML tag.
    public String getXMLTagContents(String data, String startTag, String endTag) {

        // Takes the first occurrence of each tag and handles no nesting or escaping. Example: for
        // "<a>12</a>" the start tag is at 0 and the end tag at 5, so the result is substring(3,5),
        // "12". Returns null when either tag is missing, and callers then use their defaults.
        String tagContents = null;
        int taStart=data.indexOf(startTag);
        int taEnd=data.indexOf(endTag);
        if (taStart>=0 && taEnd>=0) {
            // The end tag must come after the start tag; if it appears earlier in the data, the
            // substring bounds are reversed and substring throws StringIndexOutOfBoundsException.
            tagContents = data.substring(startTag.length()+taStart,taEnd);
        }
        // An empty tag pair such as "<a></a>" returns an empty string, not null, so the caller's
        // null default does not apply.
        return tagContents;

    }



}
