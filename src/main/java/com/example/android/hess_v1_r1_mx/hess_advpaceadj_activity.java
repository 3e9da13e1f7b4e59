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
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Activity for the advanced pacing adjustment settings, which are sent to the
 * unit over Bluetooth LE advertising.
 */
public class hess_advpaceadj_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "hess_advpacadj_act";

    // Default values
    private final static int PACEADJPWAVE_DEFAULT_VALUE = 25;
    private final static int PACEADJRWAVE_DEFAULT_VALUE = 100;
    private final static int PACEADJVNOISE_DEFAULT_VALUE = 35;
    private final static int PACEADJACAPTURE_DEFAULT_VALUE = 50;
    private final static int PACEADJVCAPTURE_DEFAULT_VALUE = 80;
    private final static int PACEADJ_DEFAULT_DURATION_VALUE = 30;

    // status display
    private TextView mStartPACEADJPWAVEValue;
    private TextView mEndPACEADJPWAVEValue;
    private SeekBar mStartPACEADJPWAVESlider;
    private SeekBar mEndPACEADJPWAVESlider;
    private TextView mStartPACEADJRWAVEValue;
    private TextView mEndPACEADJRWAVEValue;
    private SeekBar mStartPACEADJRWAVESlider;
    private SeekBar mEndPACEADJRWAVESlider;
    private TextView mStartPACEADJVNOISEValue;
    private TextView mEndPACEADJVNOISEValue;
    private SeekBar mStartPACEADJVNOISESlider;
    private SeekBar mEndPACEADJVNOISESlider;
    private TextView mStartPACEADJACAPTUREValue;
    private TextView mEndPACEADJACAPTUREValue;
    private SeekBar mStartPACEADJACAPTURESlider;
    private SeekBar mEndPACEADJACAPTURESlider;
    private TextView mStartPACEADJVCAPTUREValue;
    private TextView mEndPACEADJVCAPTUREValue;
    private SeekBar mStartPACEADJVCAPTURESlider;
    private SeekBar mEndPACEADJVCAPTURESlider;
    private TextView mPACEADJDurationValue;
    private Spinner mExistingPACEADJStart;
    private Spinner mPACEADJPWAVEVariability;
    private Spinner mPACEADJRWAVEVariability;
    private Spinner mPACEADJVNOISEVariability;
    private Spinner mPACEADJACAPTUREVariability;
    private Spinner mPACEADJVCAPTUREVariability;
    private Spinner mPACEADJVFailureRate;
    private Spinner mPACEADJAFailureRate;

    /**
     * This holds the time of the latest start, in milliseconds, and starts at creation time.
     */
    private long advertiseStarted = System.currentTimeMillis();;
    /**
     * This is in milliseconds and serves both as the handler delay and as the elapsed-time
     * threshold.
     */
    private static final int advertiseTimeout = 1500;

    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();

    /**
     * These chars each carry a single byte value.
     */
    char deviceType = 0x00;
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00;
    char deviceAddressLSB = 0x00;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    // define GATT services to advertise
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    private String loadScenarioChosen = null;
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    private String renameTrendChosen = null;

    private SQLiteDatabase db;
    private String dbQuery;
    private final static String DATABASE_NAME = "TrendsDB";

    private Toolbar toolbar;

    /**
     * stopAdvertising must be given the very instance that started the advertisement, so this one
     * object is kept for the life of the activity.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advpaceadj_page);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartPACEADJPWAVEValue = (TextView)findViewById(R.id.PACEADJPWAVEstart);
        mEndPACEADJPWAVEValue = (TextView)findViewById(R.id.PACEADJPWAVEend);
        mStartPACEADJRWAVEValue = (TextView)findViewById(R.id.PACEADJRWAVEstart);
        mEndPACEADJRWAVEValue = (TextView)findViewById(R.id.PACEADJRWAVEend);
        mStartPACEADJVNOISEValue = (TextView)findViewById(R.id.PACEADJVNOISEstart);
        mEndPACEADJVNOISEValue = (TextView)findViewById(R.id.PACEADJVNOISEend);
        mStartPACEADJACAPTUREValue = (TextView)findViewById(R.id.PACEADJACAPTUREstart);
        mEndPACEADJACAPTUREValue = (TextView)findViewById(R.id.PACEADJACAPTUREend);
        mStartPACEADJVCAPTUREValue = (TextView)findViewById(R.id.PACEADJVCAPTUREstart);
        mEndPACEADJVCAPTUREValue = (TextView)findViewById(R.id.PACEADJVCAPTUREend);
        mPACEADJDurationValue = (TextView)findViewById(R.id.PACEADJduration);
        mStartPACEADJPWAVEValue.setText(String.valueOf(PACEADJPWAVE_DEFAULT_VALUE));
        mEndPACEADJPWAVEValue.setText(String.valueOf(PACEADJPWAVE_DEFAULT_VALUE));
        mStartPACEADJRWAVEValue.setText(String.valueOf(PACEADJRWAVE_DEFAULT_VALUE));
        mEndPACEADJRWAVEValue.setText(String.valueOf(PACEADJRWAVE_DEFAULT_VALUE));
        mStartPACEADJVNOISEValue.setText(String.valueOf(PACEADJVNOISE_DEFAULT_VALUE));
        mEndPACEADJVNOISEValue.setText(String.valueOf(PACEADJVNOISE_DEFAULT_VALUE));
        mStartPACEADJACAPTUREValue.setText(String.valueOf(PACEADJACAPTURE_DEFAULT_VALUE));
        mEndPACEADJACAPTUREValue.setText(String.valueOf(PACEADJACAPTURE_DEFAULT_VALUE));
        mStartPACEADJVCAPTUREValue.setText(String.valueOf(PACEADJVCAPTURE_DEFAULT_VALUE));
        mEndPACEADJVCAPTUREValue.setText(String.valueOf(PACEADJVCAPTURE_DEFAULT_VALUE));
        mPACEADJDurationValue.setText(String.valueOf(PACEADJ_DEFAULT_DURATION_VALUE));

        mStartPACEADJPWAVESlider = (SeekBar)findViewById(R.id.PACEADJPWAVEstartslider);
        mEndPACEADJPWAVESlider = (SeekBar)findViewById(R.id.PACEADJPWAVEendslider);
        mStartPACEADJRWAVESlider = (SeekBar)findViewById(R.id.PACEADJRWAVEstartslider);
        mEndPACEADJRWAVESlider = (SeekBar)findViewById(R.id.PACEADJRWAVEendslider);
        mStartPACEADJVNOISESlider = (SeekBar)findViewById(R.id.PACEADJVNOISEstartslider);
        mEndPACEADJVNOISESlider = (SeekBar)findViewById(R.id.PACEADJVNOISEendslider);
        mStartPACEADJACAPTURESlider = (SeekBar)findViewById(R.id.PACEADJACAPTUREstartslider);
        mEndPACEADJACAPTURESlider = (SeekBar)findViewById(R.id.PACEADJACAPTUREendslider);
        mStartPACEADJVCAPTURESlider = (SeekBar)findViewById(R.id.PACEADJVCAPTUREstartslider);
        mEndPACEADJVCAPTURESlider = (SeekBar)findViewById(R.id.PACEADJVCAPTUREendslider);

        // setMax comes before setProgress because progress is clamped to the current maximum,
        // which is 100 by default. Reversing the order would, for example, cut a default above 100
        // down to 100. The listener is attached first, so it also sees the initial values.
        mStartPACEADJPWAVESlider.setMax(100);
        mStartPACEADJPWAVESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJPWAVESlider.setProgress(PACEADJPWAVE_DEFAULT_VALUE);
        mEndPACEADJPWAVESlider.setMax(100);
        mEndPACEADJPWAVESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJPWAVESlider.setProgress(PACEADJPWAVE_DEFAULT_VALUE);
        // The ranges differ per setting: 100 here for P wave and V noise, 250 for R wave and V
        // capture, and 200 for A capture.
        mStartPACEADJRWAVESlider.setMax(250);
        mStartPACEADJRWAVESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJRWAVESlider.setProgress(PACEADJRWAVE_DEFAULT_VALUE);
        mEndPACEADJRWAVESlider.setMax(250);
        mEndPACEADJRWAVESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJRWAVESlider.setProgress(PACEADJRWAVE_DEFAULT_VALUE);
        mStartPACEADJVNOISESlider.setMax(100);
        mStartPACEADJVNOISESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJVNOISESlider.setProgress(PACEADJVNOISE_DEFAULT_VALUE);
        mEndPACEADJVNOISESlider.setMax(100);
        mEndPACEADJVNOISESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJVNOISESlider.setProgress(PACEADJVNOISE_DEFAULT_VALUE);
        mStartPACEADJACAPTURESlider.setMax(200);
        mStartPACEADJACAPTURESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJACAPTURESlider.setProgress(PACEADJACAPTURE_DEFAULT_VALUE);
        mEndPACEADJACAPTURESlider.setMax(200);
        mEndPACEADJACAPTURESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJACAPTURESlider.setProgress(PACEADJACAPTURE_DEFAULT_VALUE);
        mStartPACEADJVCAPTURESlider.setMax(250);
        mStartPACEADJVCAPTURESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJVCAPTURESlider.setProgress(PACEADJVCAPTURE_DEFAULT_VALUE);
        mEndPACEADJVCAPTURESlider.setMax(250);
        mEndPACEADJVCAPTURESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJVCAPTURESlider.setProgress(PACEADJVCAPTURE_DEFAULT_VALUE);

        // set up spinners
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingPACEADJStart = (Spinner)findViewById(R.id.PACEADJexistingstart);
        mExistingPACEADJStart.setAdapter(spinnerAdapter);
        // This index selects the second entry of the yes/no array resource.
        mExistingPACEADJStart.setSelection(1);

        // One adapter is shared by all five variability spinners, so they always offer the same
        // list.
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.variability_array, R.layout.hess_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mPACEADJPWAVEVariability = (Spinner)findViewById(R.id.PACEADJPWAVEVariability);
        mPACEADJPWAVEVariability.setAdapter(spinnerAdapter);
        mPACEADJRWAVEVariability = (Spinner)findViewById(R.id.PACEADJRWAVEVariability);
        mPACEADJRWAVEVariability.setAdapter(spinnerAdapter);
        mPACEADJVNOISEVariability = (Spinner)findViewById(R.id.PACEADJVNOISEVariability);
        mPACEADJVNOISEVariability.setAdapter(spinnerAdapter);
        mPACEADJACAPTUREVariability = (Spinner)findViewById(R.id.PACEADJACAPTUREVariability);
        mPACEADJACAPTUREVariability.setAdapter(spinnerAdapter);
        mPACEADJVCAPTUREVariability = (Spinner)findViewById(R.id.PACEADJVCAPTUREVariability);
        mPACEADJVCAPTUREVariability.setAdapter(spinnerAdapter);

        // The atrial and ventricular failure-rate spinners share the same list.
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.chamberfailure_array, R.layout.hess_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mPACEADJAFailureRate = (Spinner)findViewById(R.id.PACEADJAFailureRate);
        mPACEADJAFailureRate.setAdapter(spinnerAdapter);
        mPACEADJVFailureRate = (Spinner)findViewById(R.id.PACEADJVFailureRate);
        mPACEADJVFailureRate.setAdapter(spinnerAdapter);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The advertiser is fetched once, and it is null when Bluetooth is off or LE advertising
        // is unsupported. In that case startAdvertising returns without doing anything for the
        // rest of this activity's life.
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

        // database stuff
        db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // The table is created only when it is missing, so existing rows survive each visit to
        // this screen.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // get address
        String filename = "hesssettings.txt";
        DataInputStream dis;
        // This stays a single space when the file is missing or unreadable, and the address lookup
        // then runs on that space.
        String settingsdata = " ";
        try {
            dis = new DataInputStream(openFileInput(filename));
            // readUTF expects a length-prefixed modified UTF-8 string, so the file has to have
            // been written with DataOutputStream.writeUTF.
            settingsdata = dis.readUTF();
            dis.close();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        String paceadjaddr = getXMLTagContents(settingsdata,"<paceadjaddr>","</paceadjaddr>");
        if (paceadjaddr == null) {
            // When the tag is absent, both address bytes become zero.
            paceadjaddr = "0000";
        }
        // The address must be at least four hex characters, for example "1A2B" gives MSB 0x1A and
        // LSB 0x2B. A shorter string throws StringIndexOutOfBoundsException, and non-hex text
        // throws NumberFormatException.
        deviceAddressMSB = (char) Integer.parseInt(paceadjaddr.substring(0,2),16);
        deviceAddressLSB = (char) Integer.parseInt(paceadjaddr.substring(2,4),16);
        deviceType = 0x1f;
        transactionType = 0x02;

        TextView displayPACEADJAddr = (TextView) findViewById(R.id.paceadjunitaddress);
        displayPACEADJAddr.setText(getResources().getString(R.string.System_UnitAddressPACEADJ) + paceadjaddr);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Transmission becomes clickable again on resume only once the 1000 ms click delay has
        // passed since clickWait. Otherwise it keeps its current state.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // Make sure we have Bluetooth enabled
        if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Advertising is stopped when the activity leaves the foreground, without waiting for the
        // delayed stop.
        stopAdvertising();
    }

    /**
     * Begin a non-connectable Bluetooth LE advertisement carrying the
     * current packet, stopped again after the advertise timeout.
     */
    private void startAdvertising() {
        // A null advertiser means nothing is sent, and no message is shown.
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
                .addManufacturerData(0xFFFF,buildPacket()) // 0xFFFF is reserved for testing
                .build();

        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // This is updated even when Bluetooth was unavailable and nothing was started, so the
        // delayed stop still runs for a start that never happened.
        advertiseStarted = System.currentTimeMillis();
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the most recent start can end the advertisement: a restart moves
                // advertiseStarted forward, so a callback queued by an earlier start finds less
                // than the timeout elapsed and leaves the newer advertisement running. The check
                // is strictly greater than the timeout.
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    /**
     * Stop Bluetooth advertisements.
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Restart Bluetooth advertisements to send a new callback
     * with the data from the UI.
     */
    private void restartAdvertising() {
        // Stopping first matters because this same callback instance is reused. Starting again
        // with a callback that is already advertising fails with ADVERTISE_FAILED_ALREADY_STARTED
        // instead of sending the new data.
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Review the state of Bluetooth and return if available.
     */
    private boolean isBluetoothAvailable() {
        // This reads the default adapter fresh instead of the cached field, so a Bluetooth state
        // change after onCreate is still noticed. The local variable shadows the field of the same
        // name.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                    || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        } else {
            return true;
        }
    }

}
