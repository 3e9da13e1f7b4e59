/*
 * Drives one screen that sets up a pulse and oxygen-saturation trend and broadcasts it as a short
 * Bluetooth LE advertisement. onCreate binds the sliders, text fields and spinners, reads the
 * target unit address from a settings file, and fills the controls from a stored trend row through
 * loadtrend and getXMLTagContents. Each accepted tap on the transmit button calls
 * restartAdvertising, which places the 23-byte frame from buildPacket into manufacturer data and
 * schedules a stop after advertiseTimeout. The text fields hold the values sent; the sliders
 * mirror them, with pulse text equal to progress plus one.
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

// hess_scenarios_pulseox_activity.java: Code for the Pulse Ox tab

public class hess_scenarios_pulseox_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    // Private Fields.

    private final static String TAG = "hess_scen_pulseox_act";

    // BLE Manager and Adapter.
    private BluetoothAdapter mBluetoothAdapter;

    // Layout Views.
    private Spinner mExistingPulseStart;
    private Spinner mArrhythmiaRate;
    private Spinner mArrhythmiaType;
    private Spinner mSPO2Type;
    private Spinner mExistingOxStart;
    private TextView mStartPulseValue;
    private TextView mEndPulseValue;
    private TextView mStartOxValue;
    private TextView mEndOxValue;
    private TextView mPulseDurationValue;
    private TextView mOxDurationValue;
    private SeekBar mStartPulseSlider;
    private SeekBar mStartOxSlider;
    private SeekBar mEndPulseSlider;
    private SeekBar mEndOxSlider;
    private Toolbar toolbar;

    // Defaults
    private final static int PULSE_DEFAULT_VALUE          = 59;
    private final static int OX_DEFAULT_VALUE             = 98;
    private final static int PULSE_DEFAULT_DURATION_VALUE = 30;
    private final static int OX_DEFAULT_DURATION_VALUE    = 30;

    // Minimum slider values
    private final static int MIN_PULSE_SLIDER_VALUE = 1;
    // No OX slider minimum. Universal value of 0.

    // BLE Advertising.
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Added to every advertisement as a service UUID, next to the manufacturer data that carries
     * the frame.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    // Database.
    private SQLiteDatabase db;
    private String dbQuery;
    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * Time of the latest startAdvertising call; the delayed stop runnables compare against it, so
     * a later start pushes back the stops posted by earlier ones.
     */
    private long advertiseStarted = System.currentTimeMillis();
    private static final int advertiseTimeout = 1500; // Timeout for BLE advertise in milliseconds.

    /**
     * Debounce state for the transmit button: a tap is accepted only when more than
     * transmitClickDelay ms have passed since clickWait, the time of the last accepted tap.
     */
    boolean transmitClickable = true;   // Variable states whether transmit button has been clicked recently.
    int transmitClickDelay = 1000;      // Number of milliseconds to wait before allowing another click after transmitting.
    /**
     * Set at construction, so a tap within the first second after the activity is created is also
     * ignored.
     */
    long clickWait = System.currentTimeMillis(); // Records the system time the transmit button was clicked.

    /**
     * Copied into packet bytes 3 to 6; onCreate fills them, and transactionType 0x02 is the only
     * value for which buildPacket writes the pulse/ox payload.
     */
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

    /**
     * Sets up views, spinners, Bluetooth and the database, then reads the unit address and loads
     * the trend named in the intent; loadtrend needs every view and the open database, so it has
     * to run last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_scenarios_pulseox_page);

        // Action Bar Creation.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize views.
            // Editable fields.
                mStartPulseValue = (TextView) findViewById(R.id.pulsestart);
                mEndPulseValue = (TextView) findViewById(R.id.pulseend);
                mPulseDurationValue = (TextView) findViewById(R.id.pulseduration);
                mStartOxValue = (TextView) findViewById(R.id.oxstart);
                mEndOxValue = (TextView) findViewById(R.id.oxend);
                mOxDurationValue = (TextView) findViewById(R.id.oxduration);
            // Duration fields have no slider, so they get their default text directly; the other
            // value fields are filled by onProgressChanged.
            mPulseDurationValue.setText(String.valueOf(PULSE_DEFAULT_DURATION_VALUE));
            mOxDurationValue.setText(String.valueOf(OX_DEFAULT_DURATION_VALUE));
            // Selector values.
                mStartPulseSlider = (SeekBar) findViewById(R.id.pulsestartslider);
                mStartOxSlider = (SeekBar) findViewById(R.id.oxstartslider);
                mEndPulseSlider = (SeekBar) findViewById(R.id.pulseendslider);
                mEndOxSlider = (SeekBar) findViewById(R.id.oxendslider);

        // Set sliders and slider values.
        mStartPulseSlider.setMax(288);
        // The listener is attached before setProgress so the initial value flows through
        // onProgressChanged, which writes the text and colours the bar; progress 59 shows pulse
        // 60, while the ox sliders show progress unchanged, so 98 shows 98.
        mStartPulseSlider.setOnSeekBarChangeListener(this);
        mStartPulseSlider.setProgress(PULSE_DEFAULT_VALUE);
        mEndPulseSlider.setMax(288);
        mEndPulseSlider.setOnSeekBarChangeListener(this);
        mEndPulseSlider.setProgress(PULSE_DEFAULT_VALUE);
        mStartOxSlider.setMax(100);
        mStartOxSlider.setOnSeekBarChangeListener(this);
        mStartOxSlider.setProgress(OX_DEFAULT_VALUE);
        mEndOxSlider.setMax(100);
        mEndOxSlider.setOnSeekBarChangeListener(this);
        mEndOxSlider.setProgress(OX_DEFAULT_VALUE);

        // Create spinners (drop-down menus).
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        // One adapter serves both yes/no spinners, so both list the same entries in the same order
        // that loadtrend's setSelection indexes assume.
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingPulseStart = (Spinner) findViewById(R.id.pulseexistingstart);
        mExistingPulseStart.setAdapter(yesnoAdapter);
        mExistingOxStart = (Spinner) findViewById(R.id.oxexistingstart);
        mExistingOxStart.setAdapter(yesnoAdapter);
        ArrayAdapter<CharSequence> arrythmiarateAdapter = ArrayAdapter.createFromResource(this,
                R.array.arrhythmiarate_array, R.layout.hess_spinner_item);
        arrythmiarateAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mArrhythmiaRate = (Spinner) findViewById(R.id.arrhythmiarate);
        mArrhythmiaRate.setAdapter(arrythmiarateAdapter);
        ArrayAdapter<CharSequence> arrythmiatypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.arrhythmiatype_array, R.layout.hess_spinner_item);
        arrythmiatypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mArrhythmiaType = (Spinner) findViewById(R.id.arrhythmiatype);
        mArrhythmiaType.setAdapter(arrythmiatypeAdapter);
        ArrayAdapter<CharSequence> spo2typeAdapter = ArrayAdapter.createFromResource(this,
                R.array.spo2type_array, R.layout.hess_spinner_item);
        spo2typeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mSPO2Type = (Spinner) findViewById(R.id.spo2type);
        mSPO2Type.setAdapter(spo2typeAdapter);

        // Bluetooth Setup.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // With no adapter the advertiser stays null; startAdvertising and stopAdvertising then
        // return without doing anything, and onResume sends the user to enable Bluetooth.
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Database Setup.
        db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // Query that creates the table if it doesn't already exist.
        dbQuery="CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        // Trend rows keep their settings as tag-delimited text in Tags; loadtrend skips rows whose
        // Changed column is 'D'.
        db.execSQL(dbQuery);

        // Get device address from the settings file.
        String filename = "hesssettings.txt";
        // A non-empty placeholder with no tags, so when the file is missing or unreadable the
        // address lookup returns null and falls back to "0000".
        String settingsdata = " ";
        try {
            // readUTF expects the length-prefixed modified UTF-8 string that
            // DataOutputStream.writeUTF writes; the whole settings document is one such string.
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
        String pulseoxaddr = getXMLTagContents( settingsdata, "<pulseoxaddr>", "</pulseoxaddr>");
        if (pulseoxaddr == null) {
            pulseoxaddr = "0000";
        }
        // The address must start with four hex digits: "1A2B" gives MSB 0x1A (26) and LSB 0x2B
        // (43); shorter or non-hex text throws here.
        String output = pulseoxaddr.substring(0, 2);
        deviceAddressMSB = (char) Integer.parseInt(output, 16);
        output = pulseoxaddr.substring(2, 4);
        deviceAddressLSB = (char) Integer.parseInt(output, 16);
        deviceType = 0x11;
        transactionType = 0x02;
        // Show address
        TextView displayPulseoxAddr = (TextView) findViewById(R.id.pulseoxunitaddress);
        displayPulseoxAddr.setText(getResources().getString(R.string.System_UnitAddressPO)+pulseoxaddr);

        // Both extras go to loadtrend, which looks up the row and on success also shows the names
        // on screen.
        Intent intent = getIntent();
        // Get scenario and trend names
        String scenarioname = intent.getStringExtra("SCENARIO_NAME");
        String trendname = intent.getStringExtra("TREND_NAME");
        loadtrend(scenarioname,trendname);
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * A tap that came just before the activity was left may have set transmitClickable to false;
     * it is reset here once the delay has run out.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // If the user presses the button too soon after returning, the button would reset.
        // This code ensures that such does not happen.
        if (clickWait+transmitClickDelay<System.currentTimeMillis()) {
            transmitClickable=true;
        }

        // Bluetooth Check. Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting the user enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The activity finishes straight after requesting Bluetooth, so it has to be reopened
            // once Bluetooth is on.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();

        } else {
            // Checks that the device actually supports BLE.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Stops any running advertisement so it does not keep broadcasting while the screen is not
     * shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAdvertising();
    }

    /**
     * The database opened in onCreate is closed here, after which loadtrend cannot run.
     */
    @Override
    protected void onDestroy() {
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Broadcasts the current settings once and schedules a stop; the frame is built when this
     * runs, so it holds whatever the fields show at the moment of the tap.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) return;

        // Non-connectable, fastest interval, highest power, and timeout 0, meaning the stack never
        // ends it by itself; only stopAdvertising does.
        final AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // Device name and TX power are left out so the service UUID plus the 23-byte frame fit in
        // the advertisement payload.
        final AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket())
                .build();

        // The time is recorded and the stop is scheduled even when Bluetooth is unavailable, in
        // which case the later stop call does nothing harmful.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // Determine/Set time to end this advertisement.
        advertiseStarted = System.currentTimeMillis();
        // and schedule it. But use a handler.
        Handler advertiseEnd = new Handler();
        // Stops only if no newer start came in: start at t=0, restart at t=1000, and the first
        // runnable fires at 1500, sees 1500 > 2500 false, and leaves the second advertisement to
        // the runnable firing near 2500.
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis()>advertiseStarted+advertiseTimeout) {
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
     * Stopping first lets the same callback be reused, since Android rejects a start with a
     * callback whose advertisement is still running.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Check if Bluetooth is available for advertising
     */
    private boolean isBluetoothAvailable() {
        // Checks the system default adapter rather than mBluetoothAdapter, and needs it both
        // enabled and in STATE_ON.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    /**
     * Logs whether LE advertising started or failed.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // The callback only logs the outcome; a failed start leaves no state to reset.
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
     * Handler for the transmit button; it reads the time, sends only when the debounce window has
     * passed, and always posts a backstop stop.
     */
    public void onPulseOxClick(View v) {
        // Only clickable once the click delay has passed.
        transmitClickable = false;
        // Example: last accepted tap at 10000 ms and a new tap at 10800 gives 11000 < 10800 false,
        // so the tap is ignored; a tap at 11001 is accepted.
        if (clickWait+transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        if (transmitClickable) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.PulseOxButton);
            // Change text color of transmit button briefly.
            transmitButton.setTextColor(Color.RED);

            // The animation changes no property; it serves as a two-second timer whose end action
            // turns the red text back to black.
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();
            // restartAdvertising calls buildPacket, which clamps and rewrites the fields and
            // sliders before the frame is sent.
            restartAdvertising();
        }
        // Handler to force stop advertising after 5 seconds.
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
        }, 5000);
    }

    /**
     * Keeps each value field and bar colour in step with its slider, whether the change comes from
     * the user or from setProgress in code; pulse text is progress+1, ox text is progress.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(mStartPulseSlider)) {
            setPulseSliderColor(progress, mStartPulseSlider);
            mStartPulseValue.setText(String.valueOf(progress+1));
        } else if (seekBar.equals(mEndPulseSlider)) {
            setPulseSliderColor(progress, mEndPulseSlider);
            mEndPulseValue.setText(String.valueOf(progress+1));
        } else if (seekBar.equals(mStartOxSlider)) {
            setOxSliderColor(progress, mStartOxSlider);
            mStartOxValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndOxSlider)) {
            setOxSliderColor(progress, mEndOxSlider);
            mEndOxValue.setText(String.valueOf(progress));
        }
    }

    /**
     * Touching a slider also re-arms the transmit button once the delay has passed; it never
     * blocks it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait+transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // All the work is handled elsewhere, so we don't use it here.
        // But we need to include the method since we are using an interface.
    }

    /**
     * Maps a pulse of progress+1 into four bands, each fading one channel between 55 and 255: blue
     * to cyan (1-75), cyan to green (76-150), green to yellow (151-225) and yellow toward red (226
     * up).
     */
    public void setPulseSliderColor(Integer progress, SeekBar seekbar) {

        if (progress+1 <= 150) {
            // Less than or equal to 150.
            // Normalize between 0 and 100 instead of 1 and 300. Divide by 3 and round down.
            int scaledProgress = (progress+1) / 3;
            // Values step in threes, so the colour changes every third pulse unit; pulse 60 gives
            // 60/3 = 20, doubled to 40.
            scaledProgress = scaledProgress*2;      // Integral numbers, gets multiplied to get changes over.
            if (progress+1 <= 75) {
                // Page 1 of sliding.
                // Green rises up to 255 over page 1.
                int greenValue = 255 - ((100 - (scaledProgress * 2)) * 2);  // Doubly controlled/normalized between 0 and 100. Shift it to offset between 255 and 55.
                // Pulse 60: green = 255 - ((100 - 80) * 2) = 215, giving rgb(0, 215, 255); pulse 1
                // gives 55 and pulse 75 gives 255.
                setProgressBarColor(seekbar, Color.rgb(0, greenValue, 255));
            } else {
                // Page 2 of sliding.
                // Blue falls from 255 over page 2.
                int blueValue = 255 - (((scaledProgress-50) * 2) * 2);      // Same normalization, followed by a mirror.
                // Pulse 76: scaled 50, blue = 255 - 0 = 255; pulse 150: scaled 100, blue = 255 -
                // 200 = 55.
                setProgressBarColor(seekbar, Color.rgb(0, 255, blueValue));
            }
        } else {
            // Greater than 150.
            // Normalize between 0 and 100 instead of 1 and 300. Divide by 3 and round down.
            int scaledProgress = ((progress+1) / 3) - 50;
            // The band is shifted down by 50 so pulses 151-225 reuse the first band's arithmetic;
            // pulse 151 gives (50 - 50) * 2 = 0.
            scaledProgress = scaledProgress*2;      // Integral numbers, gets multiplied to get changes over.
            if (progress+1 <= 225) {
                // Page 3 of sliding.
                // Red rises up to 255 over page 3 (normalized)
                int redValue = 255 - ((100 - (scaledProgress * 2)) * 2);    // 55 to 255.
                // Pulse 151 gives red 55 and pulse 225 gives 255 - 0 = 255.
                setProgressBarColor(seekbar, Color.rgb(redValue, 255, 0));
            } else {
                // Page 4 of sliding.
                // Green falls from 255 over page 4.
                int greenValue = 255 - ((scaledProgress - 50) * 2) * 2;
                // Pulse 226 gives green 255; at the slider's top, progress 288 is pulse 289,
                // scaled (96 - 50) * 2 = 92, so green = 255 - 168 = 87.
                setProgressBarColor(seekbar, Color.rgb(255, greenValue, 0));
            }
        }
    }

    /**
     * Ox colour runs from blue (0) through magenta (50) to red (100), fading one channel between
     * 55 and 255.
     */
    public void setOxSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 50) {
            // Less than or equal to 50.
            // Red rises from 55 to 255 over the range 0 to 50.
            int redNormalized = (progress * 2);         // Makes changes are over twice the space.
            // Progress 0: red = 255 - 200 = 55; progress 50: red = 255 - 0 = 255.
            int redValue = 255 - (((100-redNormalized)*2));
            setProgressBarColor(seekbar, Color.rgb(redValue, 0, 255));
        } else {
            // Greater than 50.
            // Blue falls from 255 to 55 over the range 51 to 100.
            int blueNormalized = ((progress-50) * 2);   // Makes changes are over twice the space.
            // Progress 98 (the default): blueNormalized 96, blue = 255 - 192 = 63, giving rgb(255,
            // 0, 63); progress 100 gives 55.
            int blueValue = 255-(blueNormalized*2);
            setProgressBarColor(seekbar, Color.rgb(255, 0, blueValue));
        }
    }

    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        // The seek bar's progress drawable must be a LayerDrawable whose progressshape layer is a
        // ClipDrawable, or the casts fail; SRC_IN tints only that layer's opaque pixels, so the
        // track keeps its own colour.
        ClipDrawable d = (ClipDrawable) ((LayerDrawable) seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the 23-byte frame sent as manufacturer data, clamping each value field and writing
     * the clamped text back so the screen shows what was sent.
     */
    private byte[] buildPacket() {
        // Layout: 0-2 header, 3 device type, 4-5 address, 6 transaction type, 7-10 pulse start and
        // end, 11 pulse duration, 12 existing pulse start, 13-14 arrhythmia rate and type, 15-16
        // ox start and end, 17 ox duration, 18 existing ox start, 19 SpO2 type, 20 zero, 21
        // random, 22 checksum.
        byte[] thePacket = new byte[23];
        int checksumByte=0;
        int checksum=0;

        // Header (three bytes)
        thePacket[0] = 1;
        thePacket[1] = 0;
        thePacket[2] = 0;

        // Set destination (device) type/address and transaction type.
        thePacket[3] = (byte) deviceType ;

        // Address is hex; two bytes.
        thePacket[4] = (byte) deviceAddressMSB ;
        thePacket[5] = (byte) deviceAddressLSB ;

        // Transaction type.
        thePacket[6] = (byte) transactionType ;

        // Pulse/Ox
        if (transactionType == 0x02) {


            // Two bytes for pulse start value.
            // Just make sure the pulse start is between 300 and 1.
            try {
                // Text that is not a number is replaced by 60, so the parse below always succeeds;
                // the fallback of 1 held in bytevalue is never used.
                if (Integer.parseInt(mStartPulseValue.getText().toString())>300) {
                    mStartPulseValue.setText("300");
                }
                if (Integer.parseInt(mStartPulseValue.getText().toString())<1) {
                    mStartPulseValue.setText("1");
                }
            } catch(NumberFormatException e) {
                mStartPulseValue.setText(String.valueOf(60));
            }

            int bytevalue = 1;
            try {
                bytevalue = Integer.parseInt(mStartPulseValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            // Sent big-endian: pulse 300 is 0x012C, giving bytes 0x01 then 0x2C; pulse 60 gives
            // 0x00, 0x3C.
            thePacket[7] = (byte) ((bytevalue >> 8) & 0xFF);
            thePacket[8] = (byte) (bytevalue & 0xFF);

            // Two bytes for pulse end value.
            // Just make sure the pulse end is between 300 and 1.
            try {
                if (Integer.parseInt(mEndPulseValue.getText().toString())>300) {
                    mEndPulseValue.setText("300");
                }
                if (Integer.parseInt(mEndPulseValue.getText().toString())<1) {
                    mEndPulseValue.setText("1");
                }
            } catch(NumberFormatException e) {
                mEndPulseValue.setText(String.valueOf(60));
            }
            bytevalue = 300;
            try {
                bytevalue = Integer.parseInt(mEndPulseValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            thePacket[9] = (byte) ((bytevalue >> 8) & 0xFF);
            thePacket[10] = (byte) (bytevalue & 0xFF);

            // One byte for duration value.
            // Just make sure the duration is between 5 and 250.
            try {
                // The duration fits in one byte; clamping to 5-250 keeps it below 256, so the mask
                // drops nothing.
                if (Integer.parseInt(mPulseDurationValue.getText().toString())>250) {
                    mPulseDurationValue.setText("250");
                }
                if (Integer.parseInt(mPulseDurationValue.getText().toString())<5) {
                    mPulseDurationValue.setText("5");
                }
            } catch(NumberFormatException e) {
                mPulseDurationValue.setText(String.valueOf(30));
            }
            bytevalue = 30;
            try {
                bytevalue = Integer.parseInt(mPulseDurationValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }

            thePacket[11] = (byte) (bytevalue & 0xFF);

            // One byte for existing start.
            // 1 if yes, 0 if no.
            bytevalue = 1;
            // Yes is compared against the displayed spinner text, so the spinner array and this
            // string resource must match exactly.
            if (!mExistingPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
                bytevalue = 0;
            }
            thePacket[12] = (byte) (bytevalue & 0xFF);

            // One byte for Arrhythmia Rate.
            bytevalue = 0;
            // A rate of None, or any text matching neither the 10 nor the 25 string, is sent as 0.
            if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_10))) {
                bytevalue = 1;
            }
            if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_25))) {
                bytevalue = 2;
            }

            thePacket[13] = (byte) (bytevalue & 0xFF);

            // One byte for Arrhythmia Type.
            // Note that the type is 0 if the rate is 0, regardless of what the original selection was.
            bytevalue = 0;
            // The type spinner is forced to match what is sent: with no rate it goes to position 0
            // and byte 0; with a rate, Missing gives position 2 and byte 2, and anything else,
            // None included, gives position 1 and byte 1.
            if (mArrhythmiaRate.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiarateArray_None))) {
                mArrhythmiaType.setSelection(0);
            } else {
                bytevalue = 1;
                if (mArrhythmiaType.getSelectedItem().toString().equals(getResources().getString(R.string.ArrhythmiatypeArray_Missing))) {
                    bytevalue = 2;
                    mArrhythmiaType.setSelection(2);
                } else {
                    mArrhythmiaType.setSelection(1);
                }
            }

            thePacket[14] = (byte) (bytevalue & 0xFF);

            // One byte for Ox start value.
            try {
                // Ox has one byte, so values are clamped to at most 100; non-numeric text falls
                // back to OX_DEFAULT_VALUE (98).
                if (Integer.parseInt(mStartOxValue.getText().toString())>100) {
                    mStartOxValue.setText("100");
                }
                if (Integer.parseInt(mStartOxValue.getText().toString())<1) {
                    mStartOxValue.setText("0");
                }
            } catch(NumberFormatException e) {
                mStartOxValue.setText(String.valueOf(OX_DEFAULT_VALUE));
            }

            bytevalue = 0;
            try {
                bytevalue = Integer.parseInt(mStartOxValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            thePacket[15] = (byte) (bytevalue & 0xFF);

            // One byte for Ox end value.
            // Just make sure the ox end is between 0 and 100.
            try {
                if (Integer.parseInt(mEndOxValue.getText().toString())>100) {
                    mEndOxValue.setText("100");
                }
                if (Integer.parseInt(mEndOxValue.getText().toString())<1) {
                    mEndOxValue.setText("0");
                }
            } catch(NumberFormatException e) {
                mEndOxValue.setText(String.valueOf(OX_DEFAULT_VALUE));
            }
            bytevalue = 100;
            try {
                bytevalue = Integer.parseInt(mEndOxValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }
            thePacket[16] = (byte) (bytevalue & 0xFF);

            // One byte for duration value.
            // Just make sure the duration is between 5 and 250.
            try {
                if (Integer.parseInt(mOxDurationValue.getText().toString())>250) {
                    mOxDurationValue.setText("250");
                }
                if (Integer.parseInt(mOxDurationValue.getText().toString())<5) {
                    mOxDurationValue.setText("5");
                }
            } catch(NumberFormatException e) {
                mOxDurationValue.setText(String.valueOf(OX_DEFAULT_DURATION_VALUE));
            }
            bytevalue = OX_DEFAULT_DURATION_VALUE;
            try {
                bytevalue = Integer.parseInt(mOxDurationValue.getText().toString());
            } catch(NumberFormatException e) {
                //do nothing
            }

            // Same rule as the pulse duration, with non-numeric text reset to
            // OX_DEFAULT_DURATION_VALUE.
            thePacket[17] = (byte) (bytevalue & 0xFF);

            // One byte for existing start.
            // 1 if yes, 0 if no.
            bytevalue = 1;
            if (!mExistingOxStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
                    bytevalue = 0;
            }
            thePacket[18] = (byte) (bytevalue & 0xFF);

            // One byte for SPO2 Type.
            bytevalue = 0;
            // Each check compares the whole displayed text, so only one can match; a selection
            // matching none of the nine strings stays 0.
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_None))) {
                bytevalue = 1;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Flatline))) {
                bytevalue = 2;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_SmallWeak))) {
                bytevalue = 3;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_LargeBounding))) {
                bytevalue = 4;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Chaotic))) {
                bytevalue = 5;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_NoDicroticNotch))) {
                bytevalue = 6;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_LowPerfusion))) {
                bytevalue = 7;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Noise))) {
                bytevalue = 8;
            }
            if (mSPO2Type.getSelectedItem().toString().equals(getResources().getString(R.string.SPO2WaveTypeArray_Alternating))) {
        bytevalue = 9;
    }

            thePacket[19] = (byte) (bytevalue & 0xFF);


            // Set the Sliders according to the selected values.
            mStartPulseSlider.setProgress(Integer.parseInt(mStartPulseValue.getText().toString()) - 1);
            // The clamping above guarantees every field parses here; each setProgress then runs
            // onProgressChanged, which rewrites the field from the new progress and recolours the
            // bar.
            mEndPulseSlider.setProgress(Integer.parseInt(mEndPulseValue.getText().toString()) - 1);
            mStartOxSlider.setProgress(Integer.parseInt(mStartOxValue.getText().toString()));
            mEndOxSlider.setProgress(Integer.parseInt(mEndOxValue.getText().toString()));

            // This byte is a 0 for Pulse/Ox.
            thePacket[20] = 0;

            // One byte for randomization.  Just generate a #=0-254 and go with it.
            thePacket[21] = (byte) (new Random().nextInt(255) & 0xFF);
        }

        // Checksum.  Bytes 1-22 should be added together (to fit in a byte...discard any larger bits), and the
        // complement shown in byte 23.
        for (int i=0;i<22;i++) {
            // The mask reads each signed byte as 0-255, so 0xC8 adds 200, not -56.
            checksumByte = ((int)thePacket[i]) & 0xFF;
            checksum += checksumByte;
        }
        // Stores 255 minus the low byte of the sum, so the 23 bytes together sum to 255 mod 256; a
        // low byte of 0x34 (52) gives 203.
        thePacket[22] = (byte) (255 - (((int) checksum )& 0xFF));

        return thePacket;
    }

    /**
     * Loads one PulseOx trend row into the controls; when no row matches, the controls keep the
     * values set in onCreate and only a toast reports it.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String dbScenarioName = scenarioName;
        // The on-screen label for the general scenario is stored under the fixed name "-- General
        // --", so it is swapped before the query.
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName = "-- General --";
        }

        // Note that the Changed field will necessitate removed things not REALLY removed.
        dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? AND Name=?";
        // Names are bound as parameters rather than spliced into the SQL text; rows with Changed
        // set to 'D' count as deleted and are skipped.
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbScenarioName, String.valueOf(trendName) });
        String trenddata = null;
        // Only the first matching row is used, so duplicate scenario/name pairs resolve to
        // whichever row SQLite returns first.
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        // Each missing tag falls back to a fixed default, so a row holding only some tags still
        // loads.
        if (trenddata!=null) {
            String tagdatafound;
            tagdatafound = getXMLTagContents(trenddata,"<startpulse>","</startpulse>");
            if (tagdatafound==null) { tagdatafound = "1"; }
            mStartPulseValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endpulse>","</endpulse>");
            if (tagdatafound==null) { tagdatafound = "300"; }
            mEndPulseValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<pulseduration>","</pulseduration>");
            if (tagdatafound==null) { tagdatafound = "30"; }
            mPulseDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingpulsestart>","</existingpulsestart>");
            // Stored choices are the English strings and are mapped to spinner positions, not
            // matched against displayed text, so the order of each spinner array must agree with
            // these indices.
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingPulseStart.setSelection(0); } else { mExistingPulseStart.setSelection(1); }
            // A rate matching none of the three strings leaves the spinner where it was.
            tagdatafound = getXMLTagContents(trenddata,"<arrhythmiarate>","</arrhythmiarate>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_ArrhythmiarateArray_None); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiarateArray_None))) { mArrhythmiaRate.setSelection(0); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiarateArray_10))) { mArrhythmiaRate.setSelection(1); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiarateArray_25))) { mArrhythmiaRate.setSelection(2); }
            tagdatafound = getXMLTagContents(trenddata,"<arrhythmiatype>","</arrhythmiatype>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_ArrhythmiatypeArray_None); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiatypeArray_None))) { mArrhythmiaType.setSelection(0); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiatypeArray_Extra))) { mArrhythmiaType.setSelection(1); }
            if (tagdatafound.equals(getResources().getString(R.string.English_ArrhythmiatypeArray_Missing))) { mArrhythmiaType.setSelection(2); }
            tagdatafound = getXMLTagContents(trenddata,"<spo2type>","</spo2type>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_SPO2WaveTypeArray_Normal); }
            // Set in an unusual way.
            int i = 0;
            // i counts spinner positions 0 to 9 in the order checked here, which must follow the
            // spo2type array's order.
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Normal))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_None))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_SmallWeak))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_LargeBounding))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Chaotic))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_NoDicroticNotch))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_LowPerfusion))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Noise))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Alternating))) { mSPO2Type.setSelection(i); }
            i++;
            if (tagdatafound.equals(getResources().getString(R.string.English_SPO2WaveTypeArray_Flatline))) { mSPO2Type.setSelection(i); }
            tagdatafound = getXMLTagContents(trenddata,"<startox>","</startox>");
            if (tagdatafound==null) { tagdatafound = "0"; }
            mStartOxValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endox>","</endox>");
            if (tagdatafound==null) { tagdatafound = "100"; }
            mEndOxValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<oxduration>","</oxduration>");
            if (tagdatafound==null) { tagdatafound = "30"; }
            mOxDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingoxstart>","</existingoxstart>");
            if (tagdatafound==null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
            // Set in an unusual way.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingOxStart.setSelection(0); } else { mExistingOxStart.setSelection(1); }

            // Set the Sliders according to the selected values.
            mStartPulseSlider.setProgress(Integer.parseInt(mStartPulseValue.getText().toString()) - 1);
            // Loaded text goes through the sliders, so onProgressChanged rewrites each field from
            // its slider; a stored value that is not a whole number throws here.
            mEndPulseSlider.setProgress(Integer.parseInt(mEndPulseValue.getText().toString()) - 1);
            mStartOxSlider.setProgress(Integer.parseInt(mStartOxValue.getText().toString()));
            mEndOxSlider.setProgress(Integer.parseInt(mEndOxValue.getText().toString()));

            // Set the scenario and trend names.
            TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
            // Shows the name as passed in, not the swapped database name.
            displayScenName.setText("Scenario: "+scenarioName);
            TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
            displayTrendName.setText("Trend: "+trendName);

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            // Nothing is shown for the scenario or trend name when loading fails.
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    // Parse the file contents. Get all the data between two assigned XML tags. If those tags don't exist, returns null.
    public String getXMLTagContents(String data, String startTag, String endTag) {
        // Returns the text between the first startTag and the first endTag, or null if either is
        // absent; "<a>5</a>" with "<a>" and "</a>" gives start 0 and end 4, so substring(3, 4) is
        // "5".
        int taStart, taEnd;
        String tagContents = null;
        taStart = data.indexOf(startTag);
        taEnd = data.indexOf(endTag);
        // Tags are found by plain text search with no nesting or escaping, so the end tag has to
        // come after the start tag.
        if (taStart >=0 && taEnd >=0 ) { tagContents = data.substring(taStart + startTag.length(),taEnd); }
        return tagContents;
    }
}
