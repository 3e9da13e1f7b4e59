package com.example.android.hess_v1_r1_mx;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Activity for the advanced pacing adjustment settings, which are sent to the
 * unit over Bluetooth LE advertising.
 *
 * This activity sends PACE adjustment adverts and saves and loads PACEADJ trends in the Trends
 * table. Rows with Changed = 'D' are left out of every query here, so they count as deleted.
 *
 * Screen for the PACEADJ trend values, with a start and an end slider for each of five settings,
 * and a dialog chain that renames a saved PACEADJ trend.
 *
 * This is the activity for a PACEADJ trend's settings: start and end values for five quantities,
 * variability and failure-rate choices, a duration and an existing-start flag. savetrend clamps
 * the text in each view and writes it back, so saving also changes what the user sees.
 *
 * This is the activity for the advanced PACE Adjustment screen. It implements the SeekBar listener
 * interface so its sliders can report changes to it.
 */
public class hess_advpaceadj_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag used only by the advertise callback below; it is a label in the log and nothing
     * reads it back.
     */
    private static final String TAG = "hess_advpacadj_act";

    // Default values
    private final static int PACEADJPWAVE_DEFAULT_VALUE = 25;
    /**
     * The five slider defaults are progress values in tenths, so 100 shows as 10.0 and 35 as 3.5
     * once onProgressChanged formats them. Each one must stay within the maximum that onCreate
     * gives its slider, or setProgress will clip it.
     */
    private final static int PACEADJRWAVE_DEFAULT_VALUE = 100;
    private final static int PACEADJVNOISE_DEFAULT_VALUE = 35;
    private final static int PACEADJACAPTURE_DEFAULT_VALUE = 50;
    private final static int PACEADJVCAPTURE_DEFAULT_VALUE = 80;
    /**
     * The duration default is a whole number of the same kind as the duration text, which has no
     * decimal point. buildPacket and savetrend fall back to a literal 30 when that text does not
     * parse, so changing this constant alone does not change their fallback.
     */
    private final static int PACEADJ_DEFAULT_DURATION_VALUE = 30;

    //----------------------------------------------------------------------------------
    // Declare variables for the advanced PACE Adjustment screen
    //----------------------------------------------------------------------------------
    // status display
    //Values
    /**
     * The start and end views hold text with one decimal. savetrend rewrites them in place before
     * building the record.
     */
    //Pwave
    private TextView mStartPACEADJPWAVEValue;
    private TextView mEndPACEADJPWAVEValue;
    /**
     * Each SeekBar's progress is its value in tenths. onProgressChanged copies slider to text, and
     * the setProgress calls at the end of buildPacket and loadtrend copy text back to slider, so
     * the two stay in step after every send or load.
     */
    private SeekBar mStartPACEADJPWAVESlider;
    private SeekBar mEndPACEADJPWAVESlider;
    //Rwave
    private TextView mStartPACEADJRWAVEValue;
    private TextView mEndPACEADJRWAVEValue;
    /**
     * Slider ranges set in onCreate are 0..100 for P wave and V noise, 0..250 for R wave and V
     * capture, and 0..200 for A capture. The same limits reappear as clamp values in buildPacket,
     * savetrend and loadtrend and must be changed together.
     */
    private SeekBar mStartPACEADJRWAVESlider;
    private SeekBar mEndPACEADJRWAVESlider;
    //Vnoise
    private TextView mStartPACEADJVNOISEValue;
    private TextView mEndPACEADJVNOISEValue;
    private SeekBar mStartPACEADJVNOISESlider;
    private SeekBar mEndPACEADJVNOISESlider;
    //Acapture
    private TextView mStartPACEADJACAPTUREValue;
    private TextView mEndPACEADJACAPTUREValue;
    private SeekBar mStartPACEADJACAPTURESlider;
    private SeekBar mEndPACEADJACAPTURESlider;
    //Vcapture
    private TextView mStartPACEADJVCAPTUREValue;
    private TextView mEndPACEADJVCAPTUREValue;
    private SeekBar mStartPACEADJVCAPTURESlider;
    private SeekBar mEndPACEADJVCAPTURESlider;
    //Text Values
    private TextView mPACEADJDurationValue;
    //Spinners
    private Spinner mExistingPACEADJStart;
    /**
     * The spinner selections are matched by their displayed text against string resources in
     * buildPacket and savetrend. loadtrend works the other way, turning stored text into a
     * position, so the order of each resource array must match the indexes used there.
     */
    private Spinner mPACEADJPWAVEVariability;
    private Spinner mPACEADJRWAVEVariability;
    private Spinner mPACEADJVNOISEVariability;
    private Spinner mPACEADJACAPTUREVariability;
    private Spinner mPACEADJVCAPTUREVariability;
    /**
     * Both failure-rate spinners share the chamberfailure_array adapter. buildPacket maps its
     * eight texts to the codes 0 to 7 and packs each code into three bits of byte 17.
     */
    private Spinner mPACEADJVFailureRate;
    private Spinner mPACEADJAFailureRate;

    /**
     * Time of the latest startAdvertising call. Each delayed stop compares the clock with this
     * value, so a timer left over from an earlier start does nothing while a newer advertisement
     * is still inside its advertiseTimeout window.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Length in milliseconds of each advertising burst. It is also the delay of the stop timer
     * that startAdvertising posts.
     */
    private static final int advertiseTimeout = 1500;

    /**
     * Send gate for onPACEADJClick. That method sets it to false and then recomputes it from
     * clickWait on every press; onResume and onStartTrackingTouch can also set it back to true
     * once the delay has passed.
     */
    boolean transmitClickable = true;
    /**
     * Minimum gap in milliseconds between two accepted sends. For example, a press 800 ms after an
     * accepted press is ignored, while one 1200 ms after it is sent.
     */
    int transmitClickDelay = 1000;
    /**
     * Time of the last accepted send. It starts at the moment the activity object is built, so a
     * press within the first transmitClickDelay ms after construction is not sent either.
     */
    long clickWait = System.currentTimeMillis();

    /**
     * These chars each carry a single byte value.
     * These header values are chars, and the (byte) cast keeps only their low 8 bits. All four
     * stay 0 unless they are set elsewhere.
     */
    char deviceType = 0x00;
    /**
     * onCreate sets deviceType to 0x1f and transactionType to 0x02 and fills the two address bytes
     * from the settings file. buildPacket copies all four into bytes 3 to 6 of every packet.
     */
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00;
    char deviceAddressLSB = 0x00;

    /**
     * Taken from BluetoothManager in onCreate; it is null on hardware without Bluetooth, and
     * onResume then finishes the activity.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null when there is no adapter. startAdvertising and stopAdvertising both check for null, so
     * a send or pause on such a device does nothing.
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    // define GATT services to advertise
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Each nested dialog listener runs later, after the method that built it has returned, so the
     * chosen scenario and trend are kept in fields. The load, change and rename pairs belong to
     * onLoadTrendClick, onSaveTrendClick and onRenameTrendClick respectively.
     */
    private String loadScenarioChosen = null;
    private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;
    private String renameScenarioChosen = null;
    /**
     * renameTrendChosen keeps the old trend name while the rename dialog is open. The positive
     * button uses it to copy the old Tags and then mark the old row deleted.
     */
    private String renameTrendChosen = null;

    //Database
    private SQLiteDatabase db;          //App database
    /**
     * Holds the SQL text of the latest query. It is reassigned for each query and carries no state
     * between calls.
     * This holds the last statement built by savetrend and is overwritten on every save.
     */
    private String dbQuery;
    /**
     * Name of the app-private SQLite database that onCreate opens into db and onDestroy closes.
     * Every query in this class runs on the UI thread through that one handle.
     */
    private final static String DATABASE_NAME = "TrendsDB";

    private Toolbar toolbar;

    /**
     * Only logs the outcome of a start. The same instance is passed to stopAdvertising, because
     * the LE advertiser identifies the advertisement to stop by its callback object.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            // The platform error code is logged as a number, and no retry follows; the next press
            // calls restartAdvertising again.
            Log.w(TAG, "LE Advertise Failed: " + errorCode);
        }
    };

    /**
     * Builds the screen in a fixed order: view lookups, default texts, sliders, spinners,
     * Bluetooth, the database and finally the unit address. Every other method uses these fields
     * without null checks, so none of them may run before this one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.hess_advpaceadj_page);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns non-null after setSupportActionBar has installed the
        // toolbar on the line above.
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
        // These whole-number texts, such as 25, are placeholders. The setProgress calls below fire
        // onProgressChanged and replace them with one-decimal text such as 2.5.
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

        // Each slider gets its maximum before its progress because setProgress clamps to the
        // current maximum. The listener is attached before setProgress so that the change callback
        // runs, which formats the matching text view and colours the bar.
        mStartPACEADJPWAVESlider.setMax(100);
        mStartPACEADJPWAVESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJPWAVESlider.setProgress(PACEADJPWAVE_DEFAULT_VALUE);
        mEndPACEADJPWAVESlider.setMax(100);
        mEndPACEADJPWAVESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJPWAVESlider.setProgress(PACEADJPWAVE_DEFAULT_VALUE);
        // R wave runs 0..250 in tenths, shown as 0.0 to 25.0; the default 100 shows as 10.0 in a
        // blue-green shade.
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
        // A capture runs 0..200 (0.0 to 20.0). Its colour function scales progress 1:1 at or below
        // 100 and uses progress minus 100 above it.
        mStartPACEADJACAPTURESlider.setMax(200);
        mStartPACEADJACAPTURESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJACAPTURESlider.setProgress(PACEADJACAPTURE_DEFAULT_VALUE);
        mEndPACEADJACAPTURESlider.setMax(200);
        mEndPACEADJACAPTURESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJACAPTURESlider.setProgress(PACEADJACAPTURE_DEFAULT_VALUE);
        // V capture uses the same 0..250 range and colour function as R wave; the default 80 shows
        // as 8.0.
        mStartPACEADJVCAPTURESlider.setMax(250);
        mStartPACEADJVCAPTURESlider.setOnSeekBarChangeListener(this);
        mStartPACEADJVCAPTURESlider.setProgress(PACEADJVCAPTURE_DEFAULT_VALUE);
        mEndPACEADJVCAPTURESlider.setMax(250);
        mEndPACEADJVCAPTURESlider.setOnSeekBarChangeListener(this);
        mEndPACEADJVCAPTURESlider.setProgress(PACEADJVCAPTURE_DEFAULT_VALUE);

        // set up spinners
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        // One adapter instance is shared by all the spinners in each group below. The spinners
        // only read from it, so sharing it does not tie their selections together.
        spinnerAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingPACEADJStart = (Spinner)findViewById(R.id.PACEADJexistingstart);
        mExistingPACEADJStart.setAdapter(spinnerAdapter);
        // Selects the second entry of yesno_array at start. loadtrend maps a stored English Yes to
        // position 0 and any other text to position 1.
        mExistingPACEADJStart.setSelection(1);

        // The variability adapter serves five spinners. buildPacket maps its four texts to the
        // codes 0 to 3, and savetrend stores them as the English variants.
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

        // The failure-rate adapter is shared by the atrial and ventricular spinners; both map to
        // the same eight codes.
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.chamberfailure_array, R.layout.hess_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mPACEADJAFailureRate = (Spinner)findViewById(R.id.PACEADJAFailureRate);
        mPACEADJAFailureRate.setAdapter(spinnerAdapter);
        mPACEADJVFailureRate = (Spinner)findViewById(R.id.PACEADJVFailureRate);
        mPACEADJVFailureRate.setAdapter(spinnerAdapter);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService returns a BluetoothManager on devices that have the Bluetooth system
        // service; the adapter it gives may still be null.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The advertiser is looked up once here. If Bluetooth is off at this point,
        // getBluetoothLeAdvertiser may return null, and all later sends then do nothing until the
        // activity is recreated.
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // database stuff
        db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // IF NOT EXISTS makes this line a no-op on later launches. The Changed column holds 'Y'
        // for rows this class writes and 'D' for rows it treats as deleted; rows are never removed
        // physically.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        // get address
        String filename = "hesssettings.txt";
        DataInputStream dis;
        // A single space is the fallback when the settings file is missing or unreadable.
        // getXMLTagContents finds no tag in it and returns null, so the address falls back to
        // 0000.
        String settingsdata = " ";
        try {
            // openFileInput opens the app-private file; readUTF expects the length-prefixed
            // modified UTF-8 string that DataOutputStream.writeUTF produces.
            dis = new DataInputStream(openFileInput(filename));
            try {
                // The whole settings document is read as one string; only the paceadjaddr tag is
                // used here.
                settingsdata = dis.readUTF();
            } finally {
                // close runs in the finally block, so the stream is released even when readUTF
                // throws.
                dis.close();
            }
        } catch (FileNotFoundException e) {
            // Both failure paths only show a toast and continue, leaving settingsdata as the
            // single-space fallback.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Takes the text between the first <paceadjaddr> and </paceadjaddr> in the settings
        // string. A null result means either tag is missing.
        String paceadjaddr = getXMLTagContents(settingsdata,"<paceadjaddr>","</paceadjaddr>");
        if (paceadjaddr == null) {
            paceadjaddr = "0000";
        }
        // The address text must hold at least four hex digits; the first two become the MSB and
        // the next two the LSB. For example, 1A2B gives MSB 0x1A and LSB 0x2B. Text that is not
        // hex throws NumberFormatException here.
        deviceAddressMSB = (char) Integer.parseInt(paceadjaddr.substring(0,2),16);
        deviceAddressLSB = (char) Integer.parseInt(paceadjaddr.substring(2,4),16);
        // These fixed header values go into bytes 3 and 6 of every packet that buildPacket builds.
        deviceType = 0x1f;
        transactionType = 0x02;

        TextView displayPACEADJAddr = (TextView) findViewById(R.id.paceadjunitaddress);
        // Shows the address exactly as read, including the 0000 fallback, after the resource
        // label.
        displayPACEADJAddr.setText(getResources().getString(R.string.System_UnitAddressPACEADJ) + paceadjaddr);
    }

    /**
     * Runs on every return to the foreground. It re-arms the send gate and closes the screen when
     * Bluetooth or LE support is missing, so the send path can assume an adapter exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-arms sending if the 1000 ms gap has passed since the last accepted press.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // Make sure we have Bluetooth enabled
        if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
            // Asks the system to turn Bluetooth on and closes this screen at once; the user has to
            // reopen it after enabling Bluetooth.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without the LE feature the advertiser cannot be used, so the screen is closed after
            // the toast.
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Stops any advertisement when the screen leaves the foreground. Delayed stops that are still
     * pending may fire later and call stopAdvertising again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAdvertising();
    }

    /**
     * Closes the database opened in onCreate. Any dialog listener that ran after this would find
     * db closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    /* If user clicks "PACE ADJ" button then send out a PACE adjustment */
    public void onPACEADJClick(View v) {
        //Prevent repeat clicks: this condition is executed if the clickable flag is set and the minimum delay has passed then do...
        transmitClickable = false;
        // The gate is forced false and set back to true only if more than transmitClickDelay ms
        // have passed. For example, with an accepted press at t=0, a press at t=800 is dropped and
        // a press at t=1200 is sent, moving clickWait to 1200.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // Only an accepted press resets clickWait; dropped presses leave the window where it was.
        if (transmitClickable)
        {
            //Reset click delay timer
            clickWait = System.currentTimeMillis();

            //Change color of button while advertising and then return original text color
            final Button transmitButton = (Button) findViewById(R.id.PACEADJButton);
            // The text turns red at once. The animator has no property changes, so it acts only as
            // a 2000 ms timer whose end action sets the text back to black.
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();
            //Send advertisement message
            restartAdvertising();
        }

        //Set timer to stop any advertising messages that might be in process of being sent after some seconds
        Handler forceAdvertiseEnd = new Handler();
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            // This backstop runs 5000 ms after every press, accepted or not.
            @Override
            public void run() {
                // With a start at t=0 and this check at t=5000, 5000 > 1500 holds and advertising
                // stops. A start after t=3500 keeps the check from stopping it.
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);

    }

    /**
     * Begin a non-connectable Bluetooth LE advertisement carrying the
     * current packet, stopped again after the advertise timeout.
     */
    private void startAdvertising() {
        // Returns before recording advertiseStarted or posting a timer when there is no
        // advertiser.
        if (mBluetoothLeAdvertiser == null) return;

        // Low latency and high power make the short burst as easy as possible to pick up. Timeout
        // 0 sets no stack timeout, so only the Handler below or a stop from elsewhere ends the
        // advertisement.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // buildPacket runs on every start, so each send first clamps and rewrites the text views
        // and then packs their current values.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF,buildPacket()) // 0xFFFF is reserved for testing
                .build();

        // The adapter state is checked again at send time because Bluetooth can be turned off
        // after onResume ran its check.
        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        // Recorded even when the start was skipped, so a later backstop timer still measures from
        // this moment.
        advertiseStarted = System.currentTimeMillis();
        Handler advertiseEnd = new Handler();
        // This stop fires advertiseTimeout ms after the start. If another start happened in
        // between, the check fails and the newer advertisement keeps running until its own timer
        // fires.
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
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
        // Stopping by callback lets a stop with nothing running pass without error; the null check
        // covers devices without an advertiser.
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Restart Bluetooth advertisements to send a new callback
     * with the data from the UI.
     */
    private void restartAdvertising() {
        // The previous advertisement is stopped before the new one starts, because the LE
        // advertiser rejects a start that reuses a callback that is already advertising.
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Review the state of Bluetooth and return if available.
     */
    private boolean isBluetoothAvailable() {
        // Reads the default adapter rather than the field, so the check reflects the adapter's
        // current state.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must exist, report enabled and be in STATE_ON; any other state makes the
        // send show a toast instead.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                    || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        } else {
            return true;
        }
    }

	/**
	 * Packs the screen into a 23-byte frame: a seven-byte header, ten values in tenths in bytes 7
	 * to 16 with two end values split across byte pairs, code bits in bytes 17 to 19, then a zero
	 * byte, a random byte and a checksum. It rewrites every value text view while it validates,
	 * and it moves the sliders to match, so calling it changes what the user sees.
	 */
	private byte[] buildPacket() {
    	//If the slider ranges change, change these values!!!!
    	int rwavemax = 250;
    	int pwavemax = 100;
    	int acapturemax = 200;
    	int vcapturemax = 250;
    	int vnoisemax = 100;
    	
    	// bytevalue is reused for every field; it is reset before each field so no earlier value
    	// leaks into the next one.
    	int bytevalue = 0;
    	int checksum = 0;

		// The byte offsets below form the format the unit reads. Moving or resizing a field also
		// changes the checksum range at the end.
		byte[] thePacket = new byte[23];
    	// Bytes 0 to 2 are fixed as 1, 0, 0 and come before the device type and address.
    	thePacket[0] = (byte)1;
    	thePacket[1] = (byte)0;
    	thePacket[2] = (byte)0;
    	// A char cast to byte keeps only its low 8 bits; every value stored here fits in one byte.
    	thePacket[3] = (byte)deviceType;
    	thePacket[4] = (byte)deviceAddressMSB;
    	thePacket[5] = (byte)deviceAddressLSB;
    	thePacket[6] = (byte)transactionType;

    	//Start P Wave
    	try {
    		// First clamp pass on the raw text, done by stripping the point and comparing tenths.
    		// 12.0 becomes 120, which is over 100, so the text becomes 10.0; 0.0, a negative value
    		// or any unparsable text becomes 0.0.
    		if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")) > pwavemax) {
    			mStartPACEADJPWAVEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJPWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJPWAVEValue.setText("0.0");
    	}  

    	// From here the text is normalised to exactly one digit after the point and written back
    	// into the view after each step.
    	String tmpString2 = mStartPACEADJPWAVEValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	// A value with no point gets .0 appended; for example 7 becomes 7.0, or 10.0 if the result
    	// is over the maximum.
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}

    	// A point at the start gets a leading zero, so .5 becomes 0.5. An earlier step has already
    	// added a point where one was missing.
    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}
    	
    	// A trailing point gets a zero, so 3. becomes 3.0.
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}

    	// More than one decimal is cut off without rounding: 2.57 becomes 2.5 and 2.59 also
    	// becomes 2.5.
    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}
    	// A second clamp pass runs on the normalised text, so the value packed next is always
    	// within 0 to pwavemax tenths or 0.
    	try {
    		if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")) > pwavemax) {
    			mStartPACEADJPWAVEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJPWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJPWAVEValue.setText("0.0");
    	}  
    	// Reads the final text as tenths, so 2.5 gives 25. If it still failed to parse, bytevalue
    	// stays 0.
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Start P wave fits in the low seven bits because it is at most 100, which leaves bit 7
    	// free for the end value.
    	thePacket[7] = (byte)(bytevalue & 0xFF);

    	//End P-Wave
    	try {
    		// The end P wave gets the same clamp and normalisation steps, with the same 0..100
    		// limit.
    		if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", "")) > pwavemax) {
    			mEndPACEADJPWAVEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJPWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJPWAVEValue.setText("0.0");
    	}  
    	tmpString2 = mEndPACEADJPWAVEValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mEndPACEADJPWAVEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mEndPACEADJPWAVEValue.setText(tmpString2);
    	}
    	
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mEndPACEADJPWAVEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mEndPACEADJPWAVEValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", "")) > pwavemax) {
    			mEndPACEADJPWAVEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJPWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJPWAVEValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	//The lowest bit of the end value goes into the top bit of this byte, the rest into the next byte
    	thePacket[7] += (byte)((bytevalue << 7) & 0xFF);
    	// Example: end 2.5 is 25, binary 11001. Its bit 0 (1) becomes bit 7 of byte 7, so a start
    	// of 2.5 gives 25 + 128 = 153; 25 >> 1 = 12 goes into byte 8, where at most 50 fills bits
    	// 0 to 5.
    	thePacket[8] = (byte)((bytevalue >> 1) & 0xFF);
    	
    	// P wave variability is coded 0 to 3 by matching the selected text against four resource
    	// strings; text that matches none leaves the code at 0.
    	bytevalue = 0;
            	
		// Each if compares the full displayed text. With code 2, 2 << 6 = 128 is added to byte 8,
		// so 12 becomes 140.
		if (mPACEADJPWAVEVariability.getSelectedItem().toString().
		  equals(this.getResources().getString(R.string.VariabilityArray_0)))
          {
			bytevalue = 0;
          }
		if (mPACEADJPWAVEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_5)))
          {
			bytevalue = 1;
          }
		if (mPACEADJPWAVEVariability.getSelectedItem().toString().
		  equals(this.getResources().getString(R.string.VariabilityArray_10)))
          {
			bytevalue = 2;
          }
		if (mPACEADJPWAVEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_20)))
          {
			bytevalue = 3;
          }
		// Shift the Selected Item to the two Most significant Bits
    	thePacket[8] += (byte)((bytevalue << 6) & 0xFF);
    	
    	//Start R Wave
    	try {
    		// R wave uses 25.0 (250 tenths) as both the limit and the replacement, and fills a
    		// whole byte because 250 is at most 255.
    		if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", "")) > rwavemax) {
    			mStartPACEADJRWAVEValue.setText("25.0");
    		}
    		if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJRWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJRWAVEValue.setText("0.0");
    	}  
    	tmpString2 = mStartPACEADJRWAVEValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}
    		mStartPACEADJRWAVEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}
    		mStartPACEADJRWAVEValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}
    		mStartPACEADJRWAVEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}			
    		mStartPACEADJRWAVEValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", "")) > rwavemax) {
    			mStartPACEADJRWAVEValue.setText("25.0");
    		}
    		if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJRWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJRWAVEValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Byte 9 holds the start R wave in tenths, 0 to 250; unlike the P wave, it shares its byte
    	// with nothing.
    	thePacket[9] = (byte)(bytevalue & 0xFF);

    	//End R Wave
    	try {
    		// End R wave follows the same steps and limit as the start value.
    		if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", "")) > rwavemax) {
    			mEndPACEADJRWAVEValue.setText("25.0");
    		}
    		if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJRWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJRWAVEValue.setText("0.0");
    	}  
    	tmpString2 = mEndPACEADJRWAVEValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}
    		mEndPACEADJRWAVEValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}
    		mEndPACEADJRWAVEValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}
    		mEndPACEADJRWAVEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > rwavemax) {
    			tmpString2 = "25.0";
    		}	
    		mEndPACEADJRWAVEValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", "")) > rwavemax) {
    			mEndPACEADJRWAVEValue.setText("25.0");
    		}
    		if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJRWAVEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJRWAVEValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Byte 10 holds the end R wave in tenths.
    	thePacket[10] = (byte)(bytevalue & 0xFF);
    	
    	//Start v noise
    	try {
    		// V noise uses the same 0..100 limit, 10.0 replacement and split layout as P wave, in
    		// bytes 11 and 12.
    		if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", "")) > vnoisemax) {
    			mStartPACEADJVNOISEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJVNOISEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJVNOISEValue.setText("0.0");
    	}  
    	tmpString2 = mStartPACEADJVNOISEValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJVNOISEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJVNOISEValue.setText(tmpString2);
    	}
    	
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJVNOISEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJVNOISEValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", "")) > vnoisemax) {
    			mStartPACEADJVNOISEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJVNOISEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJVNOISEValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Start V noise is at most 100, so it fills the low seven bits of byte 11 and leaves bit 7
    	// for the end value.
    	thePacket[11] = (byte)(bytevalue & 0xFF);

    	//End v noise
    	try {
    		// End V noise is normalised like the start value before it is split across two bytes.
    		if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", "")) > vnoisemax) {
    			mEndPACEADJVNOISEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJVNOISEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJVNOISEValue.setText("0.0");
    	}  
    	tmpString2 = mEndPACEADJVNOISEValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}
    		mEndPACEADJVNOISEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}			
    		mEndPACEADJVNOISEValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}
    		mEndPACEADJVNOISEValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vnoisemax) {
    			tmpString2 = "10.0";
    		}			
    		mEndPACEADJVNOISEValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", "")) > vnoisemax) {
    			mEndPACEADJVNOISEValue.setText("10.0");
    		}
    		if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJVNOISEValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJVNOISEValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	//The lowest bit of the end value goes into the top bit of this byte, the rest into the next byte
    	thePacket[11] += (byte)((bytevalue << 7) & 0xFF);
    	// The rest of the end value goes into bits 0 to 5 of byte 12. For example, 10.0 is 100:
    	// bit 0 is 0, and 100 >> 1 = 50.
    	thePacket[12] = (byte)((bytevalue >> 1) & 0xFF);

    	//V-Noise: now the 2 bits for the variability
    	bytevalue = 0;
    	
		// V noise variability sits in bits 6 and 7 of byte 12, coded 0 to 3 like the P wave
		// variability.
		if (mPACEADJVNOISEVariability.getSelectedItem().toString().
		  equals(this.getResources().getString(R.string.VariabilityArray_0)))
         {
			bytevalue = 0;
         }
		if (mPACEADJVNOISEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_5)))
         {
			bytevalue = 1;
         }
		if (mPACEADJVNOISEVariability.getSelectedItem().toString().
		  equals(this.getResources().getString(R.string.VariabilityArray_10)))
         {
			bytevalue = 2;
         }
		if (mPACEADJVNOISEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_20)))
         {
			bytevalue = 3;
         }
		// Shift the Selected Item to the two Most significant Bits
	    thePacket[12] += (byte)((bytevalue << 6) & 0xFF);

		//Start a cap
    	try {
    		// A capture is limited to 20.0, which is 200 tenths, and each value takes a whole
    		// byte.
    		if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", "")) > acapturemax) {
    			mStartPACEADJACAPTUREValue.setText("20.0");
    		}
    		if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJACAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJACAPTUREValue.setText("0.0");
    	}  
    	tmpString2 = mStartPACEADJACAPTUREValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}
    		mStartPACEADJACAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}
    		mStartPACEADJACAPTUREValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}
    		mStartPACEADJACAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}			
    		mStartPACEADJACAPTUREValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", "")) > acapturemax) {
    			mStartPACEADJACAPTUREValue.setText("20.0");
    		}
    		if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJACAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJACAPTUREValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Byte 13 holds the start A capture in tenths.
    	thePacket[13] = (byte)(bytevalue & 0xFF);

    	//End a cap
    	try {
    		// End A capture is normalised the same way before it goes into byte 14.
    		if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", "")) > acapturemax) {
    			mEndPACEADJACAPTUREValue.setText("20.0");
    		}
    		if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJACAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJACAPTUREValue.setText("0.0");
    	}  
    	tmpString2 = mEndPACEADJACAPTUREValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}
    		mEndPACEADJACAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}			
    		mEndPACEADJACAPTUREValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}
    		mEndPACEADJACAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > acapturemax) {
    			tmpString2 = "20.0";
    		}
    		mEndPACEADJACAPTUREValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", "")) > acapturemax) {
    			mEndPACEADJACAPTUREValue.setText("20.0");
    		}
    		if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJACAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJACAPTUREValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Byte 14 holds the end A capture in tenths.
    	thePacket[14] = (byte)(bytevalue & 0xFF);
    	
    	//Start v capture
    	try {
    		// V capture is limited to 25.0 (250 tenths), the same as R wave.
    		if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", "")) > vcapturemax) {
    			mStartPACEADJVCAPTUREValue.setText("25.0");
    		}
    		if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJVCAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJVCAPTUREValue.setText("0.0");
    	}  
    	tmpString2 = mStartPACEADJVCAPTUREValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}
    		mStartPACEADJVCAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}			
    		mStartPACEADJVCAPTUREValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}
    		mStartPACEADJVCAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}
    		mStartPACEADJVCAPTUREValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", "")) > vcapturemax) {
    			mStartPACEADJVCAPTUREValue.setText("25.0");
    		}
    		if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mStartPACEADJVCAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mStartPACEADJVCAPTUREValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Byte 15 holds the start V capture in tenths.
    	thePacket[15] = (byte)(bytevalue & 0xFF);

    	//End v capture
    	try {
    		// End V capture follows the same steps before it goes into byte 16.
    		if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", "")) > vcapturemax) {
    			mEndPACEADJVCAPTUREValue.setText("25.0");
    		}
    		if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJVCAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJVCAPTUREValue.setText("0.0");
    	}  
    	tmpString2 = mEndPACEADJVCAPTUREValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}
    		mEndPACEADJVCAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}			
    		mEndPACEADJVCAPTUREValue.setText(tmpString2);
    	}
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}
    		mEndPACEADJVCAPTUREValue.setText(tmpString2);
    	}

    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > vcapturemax) {
    			tmpString2 = "25.0";
    		}	
    		mEndPACEADJVCAPTUREValue.setText(tmpString2);
    	}
    	try {
    		if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", "")) > vcapturemax) {
    			mEndPACEADJVCAPTUREValue.setText("25.0");
    		}
    		if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", "")) < 1) {
    			mEndPACEADJVCAPTUREValue.setText("0.0");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mEndPACEADJVCAPTUREValue.setText("0.0");
    	}  
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Byte 16 holds the end V capture in tenths; it is the last value byte.
    	thePacket[16] = (byte)(bytevalue & 0xFF);
    	
    	// Build the 2 3-bit ChamberFailure Variables
        bytevalue = 0;
		// The atrial failure rate is coded 0 to 7 from eight resource strings; text that matches
		// none gives 0.
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_0)))
		        {
			bytevalue = 0;
		        }
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_25)))
		        {
			bytevalue = 1;
		        }
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_33)))
		        {
			bytevalue = 2;
		        }
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_50)))
		        {
			bytevalue = 3;
		        }
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_67)))
		        {
			bytevalue = 4;
		        }
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_75)))
		        {
			bytevalue = 5;
		        }
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_90)))
		        {
			bytevalue = 6;
		        }
		if (mPACEADJAFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_100)))
		        {
			bytevalue = 7;
		        }
    	// The atrial code takes bits 0 to 2 of byte 17.
    	thePacket[17] = (byte)(bytevalue & 0xFF);		
        
        bytevalue = 0;
		// The ventricular failure rate uses the same eight-way mapping and goes into the next
		// three bits of byte 17.
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_0)))
		        {
			bytevalue = 0;
		        }
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_25)))
		        {
			bytevalue = 1;
		        }
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_33)))
		        {
			bytevalue = 2;
		        }
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_50)))
		        {
			bytevalue = 3;
		        }
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_67)))
		        {
			bytevalue = 4;
		        }
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_75)))
		        {
			bytevalue = 5;
		        }
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_90)))
		        {
			bytevalue = 6;
		        }
		if (mPACEADJVFailureRate.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.ChamberFailureArray_100)))
		        {
			bytevalue = 7;
		        }
		
    	//The V failure rate goes into the second 3 bits
    	thePacket[17] += (byte)((bytevalue << 3) & 0xFF);

    	// R wave variability is coded here, not next to the R wave bytes, and takes bits 6 and 7
    	// of byte 17.
    	bytevalue = 0;
		if (mPACEADJRWAVEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_0)))
        {
			bytevalue = 0;
        }
		if (mPACEADJRWAVEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_5)))
        {
			bytevalue = 1;
        }
		if (mPACEADJRWAVEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_10)))
        {
			bytevalue = 2;
        }
		if (mPACEADJRWAVEVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_20)))
        {
			bytevalue = 3;
        }
		
		// Example byte 17: atrial code 3, ventricular code 5 (5 << 3 = 40) and R variability 1
		// (64) give 3 + 40 + 64 = 107. The three fields do not overlap, so the additions act like
		// OR.
		thePacket[17] += (byte)((bytevalue << 6) & 0xFF);
    	
    	// set the minimum to the value of 5 instead of zero
    	
    	try {
    		// Duration is a whole number with no point handling. It is clamped to 5..250; text
    		// that does not parse, such as 12.5, is replaced by 30.
    		if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) > 250) {
    			mPACEADJDurationValue.setText("250");
    		}
    		if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) < 5) {
    			mPACEADJDurationValue.setText("5");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		// The replacement text is written into the view, so the user sees the 30 that will be
    		// sent.
    		mPACEADJDurationValue.setText(String.valueOf(30));
    	} 
    	// 30 is the fallback if the text still fails to parse; otherwise the clamped text replaces
    	// it.
    	bytevalue = 30;
    	try {
    		bytevalue = Integer.parseInt(mPACEADJDurationValue.getText().toString());
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// Byte 18 holds the duration, 5 to 250, which always fits in one unsigned byte.
    	thePacket[18] = (byte)(bytevalue & 0xFF);
    	// Now do the A Capture 

    	bytevalue = 0;
		// A capture variability takes bits 0 and 1 of byte 19.
		if (mPACEADJACAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_0)))
		  {
				bytevalue = 0;
		  }
		if (mPACEADJACAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_5)))
		  {
				bytevalue = 1;
		  }
		if (mPACEADJACAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_10)))
		  {
				bytevalue = 2;
		  }
		if (mPACEADJACAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_20)))
		  {
				bytevalue = 3;
		  }
		// This byte 19 assignment uses = and the following ones use +=, so this step must come
		// first.
		thePacket[19] = (byte)(bytevalue & 0xFF);
	   
    	// Now do the V Capture 

    	bytevalue = 0;
		// V capture variability takes bits 2 and 3 of byte 19 after the shift below.
		if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_0)))
		  {
				bytevalue = 0;
		  }
		if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_5)))
		  {
				bytevalue = 1;
		  }
		if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_10)))
		  {
				bytevalue = 2;
		  }
		if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().
		   equals(this.getResources().getString(R.string.VariabilityArray_20)))
		  {
				bytevalue = 3;
		  }
		//Shift them to bits 2 and 3
		bytevalue = (bytevalue << 2);
		// The shifted code is 0, 4, 8 or 12 and cannot reach the A capture bits.
		thePacket[19] += (byte)(bytevalue & 0xFF);
	    
		
		bytevalue = 0;
		// The existing-start flag is 1 only when the selection matches the Yes text; anything else
		// gives 0.
		if (mExistingPACEADJStart.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.YesNoArray_Yes)))
		        {
			bytevalue = 1;
		        }
		// shift the start value to bit 4
		bytevalue = (bytevalue << 4);
		// Example byte 19: A variability 1, V variability 2 (8) and Yes (16) give 25.
		thePacket[19] += (byte)(bytevalue & 0xFF);
    	
    	// turn the values back into ints for the sliders to process...
		mStartPACEADJPWAVESlider.setProgress(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")));
		// Each setProgress fires onProgressChanged if the value changed, which rewrites the text
		// with one decimal. For example, text 2.5 gives progress 25 and text 2.5 again. These
		// parses have no try block; they rely on the clamp passes above having left valid text.
		mEndPACEADJPWAVESlider.setProgress(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".", "")));
		mStartPACEADJRWAVESlider.setProgress(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".", "")));
		mEndPACEADJRWAVESlider.setProgress(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".","")));
		mStartPACEADJVNOISESlider.setProgress(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".","")));
		mEndPACEADJVNOISESlider.setProgress(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".","")));
		mStartPACEADJACAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".","")));
		mEndPACEADJACAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".","")));
		mStartPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".","")));
		mEndPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".","")));
		//Checksum
	    Random r = new Random();
	    // Byte 20 is always zero.
	    thePacket[20] = (byte)0x00;
    	// nextInt(255) gives 0 to 254, so two packets built from the same settings usually differ
    	// in bytes 21 and 22.
    	thePacket[21] = (byte)(r.nextInt(255) & 0xFF);
    	
    	// The checksum covers bytes 0 to 21 and excludes the checksum byte itself.
    	for(int i = 0; i < 22;i++) {
    		// Masking with 0xFF turns a signed byte into 0 to 255; without it, bytes such as 153
    		// would add as -103.
    		int checksumByte = thePacket[i]&(0xFF);
    		checksum += checksumByte;
    	}
    	// Example: if the low byte of the sum is 0xA3, the checksum is 0xFF - 0xA3 = 0x5C, so all
    	// 23 bytes then sum to 0xFF modulo 256.
    	thePacket[22] = (byte) (0xFF - (checksum  & 0xFF));
		// The caller passes this array straight to AdvertiseData as manufacturer data, with no
		// further copy in this class.
		return thePacket;

	}

	/**
	 * Dispatches by slider identity. fromUser is ignored, so calls to setProgress from code
	 * reformat the text and recolour the bar just as a drag does.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Each branch pairs one slider with its text view and colour function. A slider added to
		// the layout needs its own branch here, or its text will not follow it.
		if (seekBar.equals(mStartPACEADJPWAVESlider)){
			setPACEADJPWAVESliderColor(Integer.valueOf(progress), mStartPACEADJPWAVESlider);
			// Tenths become one-decimal text, so 37 gives 3.7. Locale.US keeps the point that the
			// clamp code removes with replace, since a comma-decimal locale would make parseInt
			// fail.
			double usefulPWAVEProgress = progress/10.0;
			mStartPACEADJPWAVEValue.setText(String.format(Locale.US, "%.1f", usefulPWAVEProgress));
		} else if (seekBar.equals(mEndPACEADJPWAVESlider)){
			setPACEADJPWAVESliderColor(Integer.valueOf(progress), mEndPACEADJPWAVESlider);
			double usefulENDPWAVEProgress = progress/10.0;
			mEndPACEADJPWAVEValue.setText(String.format(Locale.US, "%.1f", usefulENDPWAVEProgress));
		} else if (seekBar.equals(mStartPACEADJRWAVESlider)){
			setPACEADJRWAVESliderColor(Integer.valueOf(progress), mStartPACEADJRWAVESlider);
			double usefulRWAVEProgress = progress/10.0;
			mStartPACEADJRWAVEValue.setText(String.format(Locale.US, "%.1f", usefulRWAVEProgress));
		} else if (seekBar.equals(mEndPACEADJRWAVESlider)){
			setPACEADJRWAVESliderColor(Integer.valueOf(progress), mEndPACEADJRWAVESlider);
			double usefulRENDWAVEProgress = progress/10.0;
			mEndPACEADJRWAVEValue.setText(String.format(Locale.US, "%.1f", usefulRENDWAVEProgress));
		} else if (seekBar.equals(mStartPACEADJVNOISESlider)){
			setPACEADJVNOISESliderColor(Integer.valueOf(progress), mStartPACEADJVNOISESlider);
			double usefulSTARTVNOISEProgress = progress/10.0;
			mStartPACEADJVNOISEValue.setText(String.format(Locale.US, "%.1f", usefulSTARTVNOISEProgress));
		} else if (seekBar.equals(mEndPACEADJVNOISESlider)){
			setPACEADJVNOISESliderColor(Integer.valueOf(progress), mEndPACEADJVNOISESlider);
			double usefulENDVNOISEProgress = progress/10.0;
			mEndPACEADJVNOISEValue.setText(String.format(Locale.US, "%.1f", usefulENDVNOISEProgress));
		} else if (seekBar.equals(mStartPACEADJACAPTURESlider)){
			setPACEADJACAPTURESliderColor(Integer.valueOf(progress), mStartPACEADJACAPTURESlider);
			double usefulSTARTACAPTUREProgress = progress/10.0;
			mStartPACEADJACAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulSTARTACAPTUREProgress));
		} else if (seekBar.equals(mEndPACEADJACAPTURESlider)){
			setPACEADJACAPTURESliderColor(Integer.valueOf(progress), mEndPACEADJACAPTURESlider);
			double usefulENDACAPTUREProgress = progress/10.0;
			mEndPACEADJACAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulENDACAPTUREProgress));
		} else if (seekBar.equals(mStartPACEADJVCAPTURESlider)){
			setPACEADJVCAPTURESliderColor(Integer.valueOf(progress), mStartPACEADJVCAPTURESlider);
			double usefulSTARTVCAPTUREProgress = progress/10.0;
			mStartPACEADJVCAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulSTARTVCAPTUREProgress));
		} else if (seekBar.equals(mEndPACEADJVCAPTURESlider)){
			setPACEADJVCAPTURESliderColor(Integer.valueOf(progress), mEndPACEADJVCAPTURESlider);
			double usefulENDVCAPTUREProgress = progress/10.0;
			mEndPACEADJVCAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulENDVCAPTUREProgress));
		}
	}

	/**
	 * Re-arms the send gate when a drag starts, under the same transmitClickDelay rule as
	 * onResume.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			transmitClickable = true;
		}
	}

	/**
	 * Required by the listener interface; nothing happens when a drag ends.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * For 0..100: up to 50, green rises from 55 at 0 to 255 at 50 with blue at 255; above 50, blue
	 * falls from 255 to 55 at 100, so the bar goes from blue to cyan to green.
	 */
	public void setPACEADJPWAVESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 50){
			// At progress 20: 255 - (100 - 40) * 2 = 135, giving rgb(0, 135, 255).
			setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*progress))*2), 255));
		}
		else{
			// At progress 75: 255 - 25 * 2 * 2 = 155, giving rgb(0, 255, 155).
			setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((progress-50)*2)*2)));
		}
	}
	
	/**
	 * For 0..250: the lower half scales progress by (p / 5) * 4 with integer division, so 100
	 * becomes 80; the upper half uses ((p / 5) - 25) * 4, so 250 becomes 100. The two halves shade
	 * blue to green and green to red.
	 */
	public void setPACEADJRWAVESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 100){
			// Integer division steps the colour in groups of five: 60 to 64 all give 48.
			int scaledProgress = (progress / 5) *  4;
			// At 62 the scaled value is 48 and green is 247. From 63 the other branch applies, and
			// min caps blue at 255 because 48 - 50 is negative.
			if (progress <= 62){
				setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*scaledProgress))*2), 255));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255 - (((scaledProgress-50)*2)*2))));
			}
		}
		else{
			// At 101 the raw scaled value is -20, so max lifts it to 0 and red starts at 55,
			// giving rgb(55, 255, 0).
			int scaledProgress = Math.max(0, ((progress / 5) - 25) *  4);
			// At 188 the scaled value is 48 and red is 247; at 250 the else branch gives green 255
			// - 200 = 55, giving rgb(255, 55, 0).
			if (progress <= 188){
				setProgressBarColor(seekbar, Color.rgb(255-((100-(2*scaledProgress))*2), 255, 0));
			}
			else{
				// min caps green at 255 for 189 to 194, where the scaled value is still below 50.
				setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255 - (((scaledProgress-50)*2)*2)), 0));
			}
		}
	}
	
	/**
	 * V noise shares the 0..100 range and the formula of the P wave colour.
	 */
	public void setPACEADJVNOISESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 50){
			setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*progress))*2), 255));
		}
		else{
			setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((progress-50)*2)*2)));
		}
	}
	
	/**
	 * For 0..200: at or below 100 it matches the P wave colour; above 100 it uses progress minus
	 * 100 to go from green toward red.
	 */
	public void setPACEADJACAPTURESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 100){
			int scaledProgress = progress;
			if (progress <= 50){
				setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*scaledProgress))*2), 255));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((scaledProgress-50)*2)*2)));
			}
		}
		else{
			// At 120 the scaled value is 20 and red is 255 - (100 - 40) * 2 = 135.
			int scaledProgress = progress - 100;
			if (progress <= 150){
				setProgressBarColor(seekbar, Color.rgb(255-((100-(2*scaledProgress))*2), 255, 0));
			}
			else{
				// At 200 the scaled value is 100 and green is 55, giving rgb(255, 55, 0).
				setProgressBarColor(seekbar, Color.rgb(255, 255 - (((scaledProgress-50)*2)*2), 0));
			}
		}
	}
	
	/**
	 * V capture shares the 0..250 range and the formula of the R wave colour.
	 */
	public void setPACEADJVCAPTURESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 100){
			int scaledProgress = (progress / 5) *  4;
			if (progress <= 62){
				setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*scaledProgress))*2), 255));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(0, 255, Math.min(255, 255 - (((scaledProgress-50)*2)*2))));
			}
		}
		else{
			int scaledProgress = Math.max(0, ((progress / 5) - 25) *  4);
			if (progress <= 188){
				setProgressBarColor(seekbar, Color.rgb(255-((100-(2*scaledProgress))*2), 255, 0));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(255, Math.min(255, 255 - (((scaledProgress-50)*2)*2)), 0));
			}
		}
	}
	
	/**
	 * Tints only the filled part of the bar. The slider's progress drawable must be a
	 * LayerDrawable whose progressshape layer is a ClipDrawable, or the casts here throw.
	 */
	public void setProgressBarColor(SeekBar seekbar, int newColor){
		Drawable draw = seekbar.getProgressDrawable();
		// getProgressDrawable returns the drawable from the slider's layout, so the cast depends
		// on that resource.
		LayerDrawable progressLayer = (LayerDrawable) draw;
		// SRC_IN keeps the layer's shape and replaces its colour, so the clipped length still
		// shows the progress.
		Drawable d1 = progressLayer.findDrawableByLayerId(R.id.progressshape);
		((ClipDrawable) d1).setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	}

    /**
     * Starts the save chain: choose a scenario, then either create a scenario and trend, create a
     * trend, or update or delete an existing trend. Each branch ends in savetrend with the current
     * screen values.
     */
    public void onSaveTrendClick(View v) {
        //Create string list for pull downs
        List<String> scenarioItems = new ArrayList<String>();
        // The two fixed entries come first. The click handler tells them apart from database names
        // by comparing text with these resources, not by position.
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        //Add list of scenarios from DB
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        // This list has no Type filter, so scenarios that hold only other trend types also appear.
        // The General scenario is left out because the fixed entry above stands for it.
        Cursor sqlCursor = db.rawQuery(dbQuery, null);

        //Add database items to string list
        sqlCursor.moveToFirst();
        // moveToFirst on an empty cursor leaves it after the last row, so the loop is skipped and
        // only the two fixed entries remain.
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        //Close cursor
        sqlCursor.close();

        // The array is final so the anonymous listener can index it with the position the user
        // tapped.
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);    //Set list as a charsequence array
        //Build scenario selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {

            // itemchosen is the position in scenarioNames, so index 0 is the create entry and
            // index 1 is General.
            public void onClick(DialogInterface dialog, int itemchosen) {
                //Record the scenario chosen from pull down
                changeScenarioChosen = scenarioNames[itemchosen].toString();

                //If user selected "Create a New Scenario" item then trigger the pop up to enter a new scenario and trend
                if(changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd)))
                {
                    //Use XML Inflater (putting it in a local variable means returning a view)
                    View scenarioEntryView = LayoutInflater.from(hess_advpaceadj_activity.this).inflate(R.layout.hess_new_scenario_dialog, null);
                    //Source new trend text entry into variable and presend user with text entry pop up
                    final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);
                    //Setup New Scenario Dialog
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    //Make XML Inflater our view
                    createScenario.setView(scenarioEntryView);
                    //Create
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Setup initial variables and conditions
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            // All checks run in turn; a later failing check overwrites
                            // notOKReason, so the last failure found is the one shown.
                            int okToCreate = 1;
                            String notOKReason = "";

                            //If scenario or trend name is empty then do not create
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                // Empty names are rejected before any database work on them.
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // Only a name that is exactly one space counts as blank here; longer
                            // runs of spaces pass.
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }

                            //Do not allow user to create a scenario named the same as the "general"
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                // Both the stored literal and the localized display name are
                                // reserved for the built-in General scenario.
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            //Do not allow user to update an existing scenario
                            //Read list of scenarios and trends from database
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            // A scenario name counts as taken if any non-deleted row of any type
                            // uses it.
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {createScenarioName});
                            //If scenario name already exists then disable saving
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            // The cursor is closed before the save, so savetrend works on a free
                            // database handle.
                            sqlCursor.close();

                            //If everything checks out then create the scenario.trend; if not then toast user with reason
                            if (okToCreate > 0) {
                                //Save Insert
                                savetrend(createScenarioName, createTrendName, "Insert");
                            }
                            else {
                                //Toast user
                                Toast.makeText(hess_advpaceadj_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    //Cancel
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    //Show dialog
                    createScenario.show();

                }
                else    //current scenario
                {
                    //Create string list for pull downs
                    List<String> trendItems = new ArrayList<String>();
                    // The create-trend entry always comes first, so the list is never empty even
                    // when the scenario has no PACEADJ trends.
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));

                    //Add list of trends from DB
                    //Change the scenario name if the user selected general
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    // The display name of General is stored as the literal -- General -- in the
                    // database, so it is mapped before the query.
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                        dbSelectScenarioChosen = "-- General --";
                    }
                    // Only live PACEADJ names for the chosen scenario are listed, in name order.
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen});

                    //Add items to string list
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    //Close cursor
                    sqlCursor.close();

                    // Held final so the nested listener can map the tapped position back to a
                    // name.
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);    //Set list as a charsequence array
                    //Build trend selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                    // The title shows the display name, not the mapped database value.
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {

                        // Choosing the first entry opens the new-trend dialog; any other entry
                        // opens the update, delete or cancel dialog.
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            //Record the trend chosen from pull down
                            changeTrendChosen = trendNames[itemchosen].toString();

                            //If user selected "Create a New Trend" item then trigger the pop up to enter a new trend name
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                //Use XML Inflater (putting it in a local variable means returning a view)
                                View trendEntryView = LayoutInflater.from(hess_advpaceadj_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                                //Source new trend text entry into variable and presend user with text entry pop up
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                                //Setup New Trend Dialog
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                //Make XML Inflater our view
                                createTrend.setView(trendEntryView);
                                //Create
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Setup initial variables and conditions
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";

                                        //If trend name is blank
                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
                                            // An empty or single-space name is rejected before the
                                            // duplicate check.
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }

                                        //Change the scenario name if the user selected general
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        // Mapped again here because this listener runs later and
                                        // cannot reuse the local variable of the outer listener.
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen = "-- General --";
                                        }
                                        //Read list of scenarios and trends from database
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
                                        // The duplicate check is limited to PACEADJ trends in this
                                        // scenario, so the same name can exist under another type.
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen, createTrendName});
                                        //If trend name already exists then disable saving
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();

                                        //If everything checks out then create the scenario.trend; if not then toast user with reason
                                        if (okToCreate > 0) {
                                            //Save Insert
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        }
                                        else {
                                            //Toast user
                                            Toast.makeText(hess_advpaceadj_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                //Cancel
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                //Show dialog
                                createTrend.show();

                            } //if trend selected is existing trend
                            else {
                                //Show dialog
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                                // The buttons act on changeScenarioChosen and changeTrendChosen,
                                // which were set before this dialog was built.
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                //Update
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    // Update replaces the stored Tags of the chosen trend with the
                                    // current screen values.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Save Update
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                    }
                                });
                                //Delete
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    // Delete only marks rows with 'D', which every query in this
                                    // class skips.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Save Delete
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Delete");
                                    }
                                });
                                //Cancel
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                //Show dialog
                                actionTrend.show();
                            }
                        }
                    });
                    chooseTrend.show();
                }
            }
        });
        // Only the first dialog is shown here; the others are built and shown from inside the
        // listeners.
        chooseScenario.show();
    }

	/**
	 * Starts the load chain: choose a scenario, then a trend, then loadtrend. A scenario with no
	 * PACEADJ trends shows a toast instead of an empty list.
	 */
	public void onLoadTrendClick(View v) {
		//Create string list for pull downs
		List<String> scenarioItems = new ArrayList<String>();
		// General is always offered first, even when it holds no PACEADJ trends.
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

		//Add list of scenarios from DB
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario <> '-- General --' ORDER BY Scenario";
		// Unlike the save list, this one only offers scenarios that hold live PACEADJ trends.
		Cursor sqlCursor = db.rawQuery(dbQuery, null);

		//Add database items to string list
		sqlCursor.moveToFirst();
		while (!sqlCursor.isAfterLast()) {
			scenarioItems.add(sqlCursor.getString(0));
			sqlCursor.moveToNext();
		}
		//Close cursor
		sqlCursor.close();

		// Final so the listener can index it with the tapped position.
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);    //Set list as a charsequence array
		//Build scenario selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {

			// loadScenarioChosen holds the display name; the General entry is mapped to the
			// database literal just below.
			public void onClick(DialogInterface dialog, int itemchosen) {
				//Record the scenario chosen from pull down
				loadScenarioChosen = scenarioNames[itemchosen].toString();

				//Create string list for pull downs
				List<String> trendItems = new ArrayList<String>();

				//Add list of trends from DB
				//Change the scenario name if the user selected general
				String dbSelectScenarioChosen = loadScenarioChosen;
				// Matches the localized General entry and swaps in the value stored in the
				// Scenario column.
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
					dbSelectScenarioChosen = "-- General --";
				}
				dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? ORDER BY Name";
				// The cursor's row count also decides, after the list is built, whether the trend
				// dialog is shown or the no-trends toast.
				Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen});

				//Add items to string list
				sqlCursor.moveToFirst();
				while (!sqlCursor.isAfterLast()) {
					trendItems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				}
				//Close cursor
				sqlCursor.close();

				final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);    //Set list as a charsequence array
				//Build trend selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
				AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
				// The title carries the scenario name as the user saw it.
				chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
				chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {

					// loadtrend does its own General mapping, so the display names can be passed
					// as they are.
					public void onClick(DialogInterface dialog, int itemchosen) {
						//Record the trend chosen from pull down
						loadTrendChosen = trendNames[itemchosen].toString();
						//Call load trend
						loadtrend(loadScenarioChosen, loadTrendChosen);
					}
				});
				//Make sure there are trends for user to choose!
				if (sqlCursor.getCount() > 0) {
					//Show dialog
					chooseTrend.show();
				}
				else {
					//Toast user
					Toast.makeText(hess_advpaceadj_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
				}
			}
		});
		chooseScenario.show();
	}

	/**
	 * Starts the rename chain: choose a scenario, choose a trend, then type a new name. The rename
	 * copies the Tags into a new row and marks the old row 'D'.
	 */
	public void onRenameTrendClick (View view) {
		final List<String> scentitems = new ArrayList<String>();
		scentitems.add (getResources().getString(R.string.DialogScen_GeneralDBAdd));
		// Only scenarios with live PACEADJ trends are offered, the same as in the load chain.
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery, null);
		sqlCursor.moveToFirst();

		while (!sqlCursor.isAfterLast()) { 
			scentitems.add(sqlCursor.getString(0));
			sqlCursor.moveToNext();
		};

		sqlCursor.close();

		// Final so the listener can index it with the tapped position.
		final CharSequence[] scenarioNames = scentitems.toArray(new CharSequence[scentitems.size()]);

		// Choose a scenario to display its trends
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemchosen) {
				// Kept in a field because the rename button's listener needs it after this method
				// returns.
				renameScenarioChosen = scenarioNames[itemchosen].toString();
				final List<String> trenditems = new ArrayList<String>();

				String dbSelectScenarioChosen = renameScenarioChosen;
				// The localized General entry maps to the literal stored in the database.
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
				{
					dbSelectScenarioChosen = "-- General --";
				};
				
				dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? ORDER BY Name";
				// The row count of this cursor also decides whether the trend list or the
				// no-trends toast is shown.
				Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
				sqlCursor.moveToFirst();

				while (!sqlCursor.isAfterLast()) { 
					trenditems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				};

				sqlCursor.close();

				final CharSequence[] trendNames = trenditems.toArray(new CharSequence[trenditems.size()]);

				// Choose a trend to rename
				AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
				chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);

				chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int itemchosen) {
						// The old name is kept so the rename can read its Tags and mark its row
						// deleted.
						renameTrendChosen = trendNames[itemchosen].toString();

						// Custom layout with a name field, prefilled with the current trend name
						View layout = LayoutInflater.from(hess_advpaceadj_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
						final EditText trendName = (EditText)layout.findViewById(R.id.trendName);
						// The field starts with the current name; pressing Rename without a change
						// hits the duplicate check and is rejected.
						trendName.setText(renameTrendChosen);

						// Ask the user for a trend name to rename
						AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
						renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
						renameTrend.setView(layout);

						renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The new name is read when the button is pressed, not when the
								// dialog is built.
								String renameTrendName = trendName.getText().toString();

								// Checking names
								int okToRename = 1;
								String notOKReason = "";

								// Checking for blank names
								if ((renameTrendName.isEmpty()) || (renameTrendName.equals(" ")))
								{
									// An empty or single-space name is rejected.
									okToRename = 0;
									notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
								}

								String dbSelectScenarioChosen = renameScenarioChosen;
								if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
								{
									dbSelectScenarioChosen = "-- General --";
								};

								// Checking for existing trend name for that scenario
								dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
								// A name already used by a live PACEADJ trend in this scenario is
								// rejected.
								Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen, renameTrendName });

								if (sqlCursor.getCount() > 0)
								{
									okToRename = 0;
									notOKReason =  getResources().getString(R.string.DialogScenTren_Exists);
								}
								sqlCursor.close();

								if (okToRename > 0)
								{
									String trenddata = null;
									// Reads the Tags of the trend being renamed so they can be
									// copied to the new row unchanged.
									dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
									sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen, renameTrendChosen });
									if (sqlCursor.moveToFirst())
									{
										trenddata = sqlCursor.getString(0);
									};

									sqlCursor.close();

									// The new row is written before the old one is marked deleted,
									// and it gets Changed = 'Y' like any saved trend.
									dbQuery = "INSERT INTO Trends VALUES('PACEADJ',?,?,?,'Y');";
									db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendName, String.valueOf(trenddata) });
									// This update matches only the old name, so the new row is
									// left alone; it has no Changed filter, so older 'D' rows with
									// the old name match again.
									dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='PACEADJ' AND Scenario=? AND Name=?";
									db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendChosen });
									// The screen values are not touched; only the stored rows
									// change.
									Toast.makeText(hess_advpaceadj_activity.this, getResources().getString(R.string.Trend_Renamed),Toast.LENGTH_SHORT).show();
								}
								else

								{
									// Shows the last failing reason, either a blank name or a name
									// already in use.
									Toast.makeText(hess_advpaceadj_activity.this, notOKReason,Toast.LENGTH_SHORT).show();
								}
							}
						});

						renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

						renameTrend.show();
					}
				});

				// Only show the trend list if the scenario has trends
				if (sqlCursor.getCount() > 0) {
					chooseTrend.show();
				}
				else
				{
					Toast.makeText(hess_advpaceadj_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends),Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		chooseScenario.show();
	}

	/**
	 * Validates the pace adjustment values and writes them out as a tagged trend record
	 * (update, delete or insert depending on the save type).
	 */
	public void savetrend(String scenarioName, String trendName, String saveType) {
	    // Builds the record as tags concatenated with no enclosing element. getXMLTagContents
	    // finds each tag by name, so their order does not matter for loading.
	    String tofile = "";
	    
	    try {
	      // Same clamp as buildPacket but with literal limits: 100 tenths for P wave, with
	      // replacements 10.0 and 0.0.
	      if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")) > 100) {
	    	  mStartPACEADJPWAVEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJPWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJPWAVEValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    String pwavein;
	    // The normalisation below matches buildPacket: add .0, add a leading 0, fill a trailing
	    // point, then cut to one decimal, writing back to the view after each step.
	    pwavein = mStartPACEADJPWAVEValue.getText().toString();
	    pwavein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(pwavein.indexOf(".") < 0) { 
	      // For example, 7 becomes 7.0; if stripping the point then gives more than 100, the text
	      // becomes 10.0.
	      pwavein = pwavein + ".0";
	      if(Integer.parseInt(pwavein.replace(".","")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // .5 becomes 0.5.
	    if(pwavein.indexOf(".") < 1) { 
	      pwavein = "0" + pwavein;
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // 3. becomes 3.0.
	    if(pwavein.indexOf(".") == pwavein.length()-1) { 
	      pwavein = pwavein + "0";
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // 2.57 becomes 2.5; digits are cut, not rounded.
	    if(pwavein.indexOf(".") != pwavein.length()-2) { 
	      pwavein = pwavein.substring(0, pwavein.indexOf(".")+2);
	      pwavein.replace(" ", "");
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // The second clamp pass means that the text stored next is the validated one shown on
	    // screen.
	    try {
	      if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")) > 100) {
	    	  mStartPACEADJPWAVEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJPWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJPWAVEValue.setText("0.0");
	    }
	    
	    try {
	      // The stored value is the view's text, for example 2.5, not the tenths integer used in
	      // the packet.
	      tofile = tofile + "<startpaceadjpwave>" + mStartPACEADJPWAVEValue.getText().toString() + "</startpaceadjpwave>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<startpaceadjpwave>0.0</startpaceadjpwave>";
	    }
	    
	    try {
	      // End P wave gets the same clamp and normalisation before it is stored.
	      if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".","")) > 100) {
	    	  mEndPACEADJPWAVEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJPWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJPWAVEValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    pwavein = mEndPACEADJPWAVEValue.getText().toString();
	    pwavein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(pwavein.indexOf(".") < 0) { 
	      pwavein = pwavein + ".0";
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mEndPACEADJPWAVEValue.setText(pwavein);
	    }
	    if(pwavein.indexOf(".") < 1) { 
	      pwavein = "0" + pwavein;
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mEndPACEADJPWAVEValue.setText(pwavein);
	    }
	    if(pwavein.indexOf(".") == pwavein.length()-1) { 
	      pwavein = pwavein + "0";
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mEndPACEADJPWAVEValue.setText(pwavein);
	    }
	    if(pwavein.indexOf(".") != pwavein.length()-2) { 
	      pwavein = pwavein.substring(0, pwavein.indexOf(".")+2);
	      pwavein.replace(" ", "");
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mEndPACEADJPWAVEValue.setText(pwavein);
	    }
	    try {
	      if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".","")) > 100) {
	    	  mEndPACEADJPWAVEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJPWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJPWAVEValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<endpaceadjpwave>" + mEndPACEADJPWAVEValue.getText().toString() + "</endpaceadjpwave>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<endpaceadjpwave>0.0</endpaceadjpwave>";
	    }
	    
	    try {
	      // R wave uses 250 tenths as its limit, with 25.0 as the replacement.
	      if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".","")) > 250) {
	    	  mStartPACEADJRWAVEValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJRWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJRWAVEValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    String rwavein;
	    rwavein = mStartPACEADJRWAVEValue.getText().toString();
	    rwavein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(rwavein.indexOf(".") < 0) { 
	      rwavein = rwavein + ".0";
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mStartPACEADJRWAVEValue.setText(rwavein);
	    }
	    if(rwavein.indexOf(".") < 1) { 
	      rwavein = "0" + rwavein;
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mStartPACEADJRWAVEValue.setText(rwavein);
	    }
	    if(rwavein.indexOf(".") == rwavein.length()-1) { 
	      rwavein = rwavein + "0";
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mStartPACEADJRWAVEValue.setText(rwavein);
	    }
	    if(rwavein.indexOf(".") != rwavein.length()-2) { 
	      rwavein = rwavein.substring(0, rwavein.indexOf(".")+2);
	      rwavein.replace(" ", "");
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mStartPACEADJRWAVEValue.setText(rwavein);
	    }
	    try {
	      if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".","")) > 250) {
	    	  mStartPACEADJRWAVEValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJRWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJRWAVEValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<startpaceadjrwave>" + mStartPACEADJRWAVEValue.getText().toString() + "</startpaceadjrwave>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<startpaceadjrwave>0.0</startpaceadjrwave>";
	    }
	    
	    // End R wave follows the same steps and limit.
	    try {
	      if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".","")) > 250) {
	    	  mEndPACEADJRWAVEValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJRWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJRWAVEValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    rwavein = mEndPACEADJRWAVEValue.getText().toString();
	    rwavein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(rwavein.indexOf(".") < 0) { 
	      rwavein = rwavein + ".0";
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mEndPACEADJRWAVEValue.setText(rwavein);
	    }
	    if(rwavein.indexOf(".") < 1) { 
	      rwavein = "0" + rwavein;
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mEndPACEADJRWAVEValue.setText(rwavein);
	    }
	    if(rwavein.indexOf(".") == rwavein.length()-1) { 
	      rwavein = rwavein + "0";
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mEndPACEADJRWAVEValue.setText(rwavein);
	    }
	    if(rwavein.indexOf(".") != rwavein.length()-2) { 
	      rwavein = rwavein.substring(0, rwavein.indexOf(".")+2);
	      rwavein.replace(" ", "");
	      if(Integer.parseInt(rwavein.replace(".", "")) > 250) { rwavein = "25.0"; }
	      mEndPACEADJRWAVEValue.setText(rwavein);
	    }
	    try {
	      if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".","")) > 250) {
	    	  mEndPACEADJRWAVEValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJRWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJRWAVEValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<endpaceadjrwave>" + mEndPACEADJRWAVEValue.getText().toString() + "</endpaceadjrwave>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<endpaceadjrwave>0.0</endpaceadjrwave>";
	    }
	    
	    try {
	      // V noise uses the 100 tenths limit, like P wave.
	      if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".","")) > 100) {
	    	  mStartPACEADJVNOISEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJVNOISEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJVNOISEValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    String vnoisein;
	    vnoisein = mStartPACEADJVNOISEValue.getText().toString();
	    vnoisein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(vnoisein.indexOf(".") < 0) { 
	      vnoisein = vnoisein + ".0";
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mStartPACEADJVNOISEValue.setText(vnoisein);
	    }
	    if(vnoisein.indexOf(".") < 1) { 
	      vnoisein = "0" + vnoisein;
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mStartPACEADJVNOISEValue.setText(vnoisein);
	    }
	    if(vnoisein.indexOf(".") == vnoisein.length()-1) { 
	      vnoisein = vnoisein + "0";
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mStartPACEADJVNOISEValue.setText(vnoisein);
	    }
	    if(vnoisein.indexOf(".") != vnoisein.length()-2) { 
	      vnoisein = vnoisein.substring(0, vnoisein.indexOf(".")+2);
	      vnoisein.replace(" ", "");
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mStartPACEADJVNOISEValue.setText(vnoisein);
	    }
	    try {
	      if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".","")) > 100) {
	    	  mStartPACEADJVNOISEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJVNOISEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJVNOISEValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<startpaceadjvnoise>" + mStartPACEADJVNOISEValue.getText().toString() + "</startpaceadjvnoise>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<startpaceadjvnoise>0.0</startpaceadjvnoise>";
	    }
	    
	    // End V noise follows the same steps and limit.
	    try {
	      if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".","")) > 100) {
	    	  mEndPACEADJVNOISEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJVNOISEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJVNOISEValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    vnoisein = mEndPACEADJVNOISEValue.getText().toString();
	    vnoisein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(vnoisein.indexOf(".") < 0) { 
	      vnoisein = vnoisein + ".0";
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mEndPACEADJVNOISEValue.setText(vnoisein);
	    }
	    if(vnoisein.indexOf(".") < 1) { 
	      vnoisein = "0" + vnoisein;
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mEndPACEADJVNOISEValue.setText(vnoisein);
	    }
	    if(vnoisein.indexOf(".") == vnoisein.length()-1) { 
	      vnoisein = vnoisein + "0";
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mEndPACEADJVNOISEValue.setText(vnoisein);
	    }
	    if(vnoisein.indexOf(".") != vnoisein.length()-2) { 
	      vnoisein = vnoisein.substring(0, vnoisein.indexOf(".")+2);
	      vnoisein.replace(" ", "");
	      if(Integer.parseInt(vnoisein.replace(".", "")) > 100) { vnoisein = "10.0"; }
	      mEndPACEADJVNOISEValue.setText(vnoisein);
	    }
	    try {
	      if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".","")) > 100) {
	    	  mEndPACEADJVNOISEValue.setText("10.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJVNOISEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJVNOISEValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<endpaceadjvnoise>" + mEndPACEADJVNOISEValue.getText().toString() + "</endpaceadjvnoise>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<endpaceadjvnoise>0.0</endpaceadjvnoise>";
	    }
	    
	    try {
	      // A capture uses the 200 tenths limit, with 20.0 as the replacement.
	      if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".","")) > 200) {
	    	  mStartPACEADJACAPTUREValue.setText("20.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJACAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJACAPTUREValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    String acapturein;
	    acapturein = mStartPACEADJACAPTUREValue.getText().toString();
	    acapturein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(acapturein.indexOf(".") < 0) { 
	      acapturein = acapturein + ".0";
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mStartPACEADJACAPTUREValue.setText(acapturein);
	    }
	    if(acapturein.indexOf(".") < 1) { 
	      acapturein = "0" + acapturein;
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mStartPACEADJACAPTUREValue.setText(acapturein);
	    }
	    if(acapturein.indexOf(".") == acapturein.length()-1) { 
	      acapturein = acapturein + "0";
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mStartPACEADJACAPTUREValue.setText(acapturein);
	    }
	    if(acapturein.indexOf(".") != acapturein.length()-2) { 
	      acapturein = acapturein.substring(0, acapturein.indexOf(".")+2);
	      acapturein.replace(" ", "");
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mStartPACEADJACAPTUREValue.setText(acapturein);
	    }
	    try {
	      if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".","")) > 200) {
	    	  mStartPACEADJACAPTUREValue.setText("20.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJACAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJACAPTUREValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<startpaceadjacapture>" + mStartPACEADJACAPTUREValue.getText().toString() + "</startpaceadjacapture>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<startpaceadjacapture>0.0</startpaceadjacapture>";
	    }
	    
	    // End A capture follows the same steps and limit.
	    try {
	      if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".","")) > 200) {
	    	  mEndPACEADJACAPTUREValue.setText("20.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJACAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJACAPTUREValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    acapturein = mEndPACEADJACAPTUREValue.getText().toString();
	    acapturein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(acapturein.indexOf(".") < 0) { 
	      acapturein = acapturein + ".0";
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mEndPACEADJACAPTUREValue.setText(acapturein);
	    }
	    if(acapturein.indexOf(".") < 1) { 
	      acapturein = "0" + acapturein;
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mEndPACEADJACAPTUREValue.setText(acapturein);
	    }
	    if(acapturein.indexOf(".") == acapturein.length()-1) { 
	      acapturein = acapturein + "0";
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mEndPACEADJACAPTUREValue.setText(acapturein);
	    }
	    if(acapturein.indexOf(".") != acapturein.length()-2) { 
	      acapturein = acapturein.substring(0, acapturein.indexOf(".")+2);
	      acapturein.replace(" ", "");
	      if(Integer.parseInt(acapturein.replace(".", "")) > 200) { acapturein = "20.0"; }
	      mEndPACEADJACAPTUREValue.setText(acapturein);
	    }
	    try {
	      if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".","")) > 200) {
	    	  mEndPACEADJACAPTUREValue.setText("20.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJACAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJACAPTUREValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<endpaceadjacapture>" + mEndPACEADJACAPTUREValue.getText().toString() + "</endpaceadjacapture>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<endpaceadjacapture>0.0</endpaceadjacapture>";
	    }
	    
	    try {
	      // V capture uses the 250 tenths limit, with 25.0 as the replacement.
	      if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".","")) > 250) {
	    	  mStartPACEADJVCAPTUREValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJVCAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJVCAPTUREValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    String vcapturein;
	    vcapturein = mStartPACEADJVCAPTUREValue.getText().toString();
	    vcapturein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(vcapturein.indexOf(".") < 0) { 
	      vcapturein = vcapturein + ".0";
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mStartPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    if(vcapturein.indexOf(".") < 1) { 
	      vcapturein = "0" + vcapturein;
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mStartPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    if(vcapturein.indexOf(".") == vcapturein.length()-1) { 
	      vcapturein = vcapturein + "0";
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mStartPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    if(vcapturein.indexOf(".") != vcapturein.length()-2) { 
	      vcapturein = vcapturein.substring(0, vcapturein.indexOf(".")+2);
	      vcapturein.replace(" ", "");
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mStartPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    try {
	      if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".","")) > 250) {
	    	  mStartPACEADJVCAPTUREValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJVCAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJVCAPTUREValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<startpaceadjvcapture>" + mStartPACEADJVCAPTUREValue.getText().toString() + "</startpaceadjvcapture>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<startpaceadjvcapture>0.0</startpaceadjvcapture>";
	    }
	    
	    // End V capture follows the same steps and limit.
	    try {
	      if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".","")) > 250) {
	    	  mEndPACEADJVCAPTUREValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJVCAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJVCAPTUREValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    vcapturein = mEndPACEADJVCAPTUREValue.getText().toString();
	    vcapturein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(vcapturein.indexOf(".") < 0) { 
	      vcapturein = vcapturein + ".0";
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mEndPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    if(vcapturein.indexOf(".") < 1) { 
	      vcapturein = "0" + vcapturein;
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mEndPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    if(vcapturein.indexOf(".") == vcapturein.length()-1) { 
	      vcapturein = vcapturein + "0";
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mEndPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    if(vcapturein.indexOf(".") != vcapturein.length()-2) { 
	      vcapturein = vcapturein.substring(0, vcapturein.indexOf(".")+2);
	      vcapturein.replace(" ", "");
	      if(Integer.parseInt(vcapturein.replace(".", "")) > 250) { vcapturein = "25.0"; }
	      mEndPACEADJVCAPTUREValue.setText(vcapturein);
	    }
	    try {
	      if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".","")) > 250) {
	    	  mEndPACEADJVCAPTUREValue.setText("25.0");
	      }       
	      if(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".","")) < 1) {
	    	  mEndPACEADJVCAPTUREValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mEndPACEADJVCAPTUREValue.setText("0.0");
	    }
	    
	    try {
	      tofile = tofile + "<endpaceadjvcapture>" + mEndPACEADJVCAPTUREValue.getText().toString() + "</endpaceadjvcapture>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<endpaceadjvcapture>0.0</endpaceadjvcapture>";
	    }
	    
	    //Pace Adjust Pwave Variability
	    String pwavevin = getResources().getString(R.string.English_VariabilityArray_0);
	    // The choice is stored as the matching English_ resource string rather than the displayed
	    // text; loadtrend compares with the same English_ strings. Text that matches none is
	    // stored as the English 0 entry.
	    if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {pwavevin = getResources().getString(R.string.English_VariabilityArray_5);}
	    if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {pwavevin = getResources().getString(R.string.English_VariabilityArray_10);}
	    if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {pwavevin = getResources().getString(R.string.English_VariabilityArray_20);}
	    // Each variability tag is stored as English text, never as a spinner position.
	    tofile = tofile + "<paceadjpwavevariability>" + pwavevin + "</paceadjpwavevariability>";
	    
	    //Pace Adjust Rwave Variability
	    String rwavevin = getResources().getString(R.string.English_VariabilityArray_0);
	    // R wave variability uses the same four-way text mapping.
	    if (mPACEADJRWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {rwavevin = getResources().getString(R.string.English_VariabilityArray_5);}
	    if (mPACEADJRWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {rwavevin = getResources().getString(R.string.English_VariabilityArray_10);}
	    if (mPACEADJRWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {rwavevin = getResources().getString(R.string.English_VariabilityArray_20);}
	    tofile = tofile + "<paceadjrwavevariability>" + rwavevin + "</paceadjrwavevariability>";
	    
	    //Pace Adjust Vnoise Variability
	    String vnoisevin = getResources().getString(R.string.English_VariabilityArray_0);
	    if (mPACEADJVNOISEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {vnoisevin = getResources().getString(R.string.English_VariabilityArray_5);}
	    if (mPACEADJVNOISEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {vnoisevin = getResources().getString(R.string.English_VariabilityArray_10);}
	    if (mPACEADJVNOISEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {vnoisevin = getResources().getString(R.string.English_VariabilityArray_20);}
	    tofile = tofile + "<paceadjvnoisevariability>" + vnoisevin + "</paceadjvnoisevariability>";
	    
	    //Pace Adjust Acapture Variability
	    String acapturevin = getResources().getString(R.string.English_VariabilityArray_0);
	    if (mPACEADJACAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {acapturevin = getResources().getString(R.string.English_VariabilityArray_5);}
	    if (mPACEADJACAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {acapturevin = getResources().getString(R.string.English_VariabilityArray_10);}
	    if (mPACEADJACAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {acapturevin = getResources().getString(R.string.English_VariabilityArray_20);}
	    tofile = tofile + "<paceadjacapturevariability>" + acapturevin + "</paceadjacapturevariability>";
	    
	    //Pace Adjust Vcapture Variability
	    String vcapturevin = getResources().getString(R.string.English_VariabilityArray_0);
	    if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {vcapturevin = getResources().getString(R.string.English_VariabilityArray_5);}
	    if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {vcapturevin = getResources().getString(R.string.English_VariabilityArray_10);}
	    if (mPACEADJVCAPTUREVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {vcapturevin = getResources().getString(R.string.English_VariabilityArray_20);}
	    tofile = tofile + "<paceadjvcapturevariability>" + vcapturevin + "</paceadjvcapturevariability>";
	    
	    //Pace Adjust Atrial Failure Rate
	    String aratein = getResources().getString(R.string.English_ChamberFailureArray_0);
	    // Failure rates map eight displayed texts to eight English_ strings, with the 0 entry as
	    // the default.
	    if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_25))) {aratein = getResources().getString(R.string.English_ChamberFailureArray_25);}
	    if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_33))) {aratein = getResources().getString(R.string.English_ChamberFailureArray_33);}
	    if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_50))) {aratein = getResources().getString(R.string.English_ChamberFailureArray_50);}
	    if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_67))) {aratein = getResources().getString(R.string.English_ChamberFailureArray_67);}
	    if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_75))) {aratein = getResources().getString(R.string.English_ChamberFailureArray_75);}
	    if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_90))) {aratein = getResources().getString(R.string.English_ChamberFailureArray_90);}
	    if (mPACEADJAFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_100))) {aratein = getResources().getString(R.string.English_ChamberFailureArray_100);}
	    tofile = tofile + "<paceadjafailurerate>" + aratein + "</paceadjafailurerate>";

	    //Pace Adjust Ventricular Failure Rate
	    String vratein = getResources().getString(R.string.English_ChamberFailureArray_0);
	    // The ventricular rate uses the same mapping as the atrial rate.
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_25))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_25);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_33))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_33);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_50))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_50);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_67))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_67);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_75))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_75);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_90))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_90);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_100))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_100);}
	    // The failure-rate tags end the spinner section; the duration and the existing-start flag
	    // follow.
	    tofile = tofile + "<paceadjvfailurerate>" + vratein + "</paceadjvfailurerate>";
	    
	    //Pace Adjust Duration
	    try {
	      // Duration is clamped to 5..250, and unparsable text becomes 30, the same as in
	      // buildPacket.
	      if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) > 250) {
	    	  mPACEADJDurationValue.setText("250");
	      }       
	      if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) < 5) {
	    	  mPACEADJDurationValue.setText("5");
	      }
	    } catch (NumberFormatException nfe) {
	      mPACEADJDurationValue.setText(String.valueOf(30));
	    }
	    
	    try {
	      // The duration is stored as a whole-number string with no decimal point.
	      tofile = tofile + "<paceadjduration>" + mPACEADJDurationValue.getText().toString() + "</paceadjduration>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<paceadjduration>30</paceadjduration>";
	    }
	    
	    //Existing Pace Adjust Start
	    String startin = getResources().getString(R.string.English_YesNoArray_Yes);
	    // Yes is the default here; only a selection that matches the No text stores English No.
	    if (mExistingPACEADJStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {startin = getResources().getString(R.string.English_YesNoArray_No);}
	    tofile = tofile + "<existingpaceadjstart>" + startin + "</existingpaceadjstart>";
	   
	    // The General display name is stored as the literal -- General -- so that all queries
	    // match it the same way.
	    if(scenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){ scenarioName = "-- General --"; }
	    
	    // Update, delete or insert the trend depending on the save type
	    if(saveType.equals("Update")) {
	      // Updates only live rows of this scenario and name, setting Changed back to 'Y'.
	      dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
	      db.execSQL(dbQuery, new Object[] {tofile, scenarioName, trendName});
	      Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
	    } else if(saveType.equals("Delete")) {
	      // Marks every matching PACEADJ row with 'D'; no row is removed.
	      dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='PACEADJ' AND Scenario=? AND Name=?";
	      db.execSQL(dbQuery, new Object[] {scenarioName, trendName});
	      Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
	    } else {
	      // Any saveType other than Update or Delete inserts a new row. The callers check for
	      // duplicate names before they pass Insert.
	      dbQuery = "INSERT INTO Trends VALUES('PACEADJ',?,?,?,'Y');";
	      db.execSQL(dbQuery, new Object[] {scenarioName, trendName, tofile});
	      Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
	    }
		
	}

    //LoadTrend
    //------------------------------------------------------------------------------------
    public void loadtrend (String dbscenname, String dbtrendname) {
        // Reads one trend's Tags, writes each value into its view, normalises the numbers to one
        // decimal, sets the spinners and finally moves the sliders. If no live row matches, only a
        // not-loaded toast appears and the screen is untouched.
        String trenddata = null;
        String tagdatafound = null;


        //Check for -- General -- value requiring a translated database value for correct query
        if (dbscenname.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            // The localized General name is mapped to the stored literal, the same mapping the
            // save path uses.
            dbscenname = "-- General --";
        }

        //Get the trend.Tags record from the database
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> \'D\' AND Type=\'PACEADJ\' AND " +
                "Scenario=? AND Name=?";
        // String.valueOf turns the name into a String for the argument array; the query matches
        // live PACEADJ rows only.
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbscenname, String.valueOf(dbtrendname)});
        // Only the first matching row is read if duplicates exist.
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();

        // A null trenddata means no live row matched; the else branch then reports it.
        if (trenddata != null) {
            //----------------------------------------------------------------------------------
            //Parse the trend.Tags string and assign values to object variables as appropriate
            //----------------------------------------------------------------------------------

            //----------------------------------------------------------------------------------
            //String:  startpaceadjpwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjpwave>", "</startpaceadjpwave>");
            // A missing start tag loads as 0.0; the end tags below default to the top of each
            // range instead.
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            // The text is written into the view first; normalisation then reads it back and writes
            // each corrected form over it.
            mStartPACEADJPWAVEValue.setText(tagdatafound);
            String PACEADJPWAVEtext = mStartPACEADJPWAVEValue.getText().toString();
            PACEADJPWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (PACEADJPWAVEtext.indexOf(".") < 0) {
                // These parses have no NumberFormatException guard and no lower clamp, so each
                // stored value must be digits with at most one point; 7 becomes 7.0 and 12 becomes
                // 10.0.
                PACEADJPWAVEtext = PACEADJPWAVEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (PACEADJPWAVEtext.indexOf(".") < 1) {
                // .5 becomes 0.5.
                PACEADJPWAVEtext = "0" + PACEADJPWAVEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (PACEADJPWAVEtext.indexOf(".") == PACEADJPWAVEtext.length() - 1) {
                // 3. becomes 3.0.
                PACEADJPWAVEtext = PACEADJPWAVEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (PACEADJPWAVEtext.indexOf(".") != PACEADJPWAVEtext.length() - 2) {
                // 2.57 becomes 2.5, cut and not rounded.
                PACEADJPWAVEtext = PACEADJPWAVEtext.substring(0, PACEADJPWAVEtext.indexOf(".") + 2);
                PACEADJPWAVEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjpwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjpwave>", "</endpaceadjpwave>");
            // A missing end P wave tag loads as 10.0, the top of its range.
            if (tagdatafound == null) {
                tagdatafound = "10.0";
            }

            mEndPACEADJPWAVEValue.setText(tagdatafound);
            String EndPACEADJPWAVEtext = mEndPACEADJPWAVEValue.getText().toString();
            EndPACEADJPWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJPWAVEtext.indexOf(".") < 0) {
                EndPACEADJPWAVEtext = EndPACEADJPWAVEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJPWAVEtext.indexOf(".") < 1) {
                EndPACEADJPWAVEtext = "0" + EndPACEADJPWAVEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJPWAVEtext.indexOf(".") == EndPACEADJPWAVEtext.length() - 1) {
                EndPACEADJPWAVEtext = EndPACEADJPWAVEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJPWAVEtext.indexOf(".") != EndPACEADJPWAVEtext.length() - 2) {
                EndPACEADJPWAVEtext = EndPACEADJPWAVEtext.substring(0, EndPACEADJPWAVEtext.indexOf(".") + 2);
                EndPACEADJPWAVEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //----------------------------------------------------------------------------------
            //String:  startpaceadjrwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjrwave>", "</startpaceadjrwave>");
            // R wave uses the limit 250 tenths, with 25.0 as the replacement.
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJRWAVEValue.setText(tagdatafound);
            String StartPACEADJRWAVEtext = mStartPACEADJRWAVEValue.getText().toString();
            StartPACEADJRWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJRWAVEtext.indexOf(".") < 0) {
                StartPACEADJRWAVEtext = StartPACEADJRWAVEtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJRWAVEtext.indexOf(".") < 1) {
                StartPACEADJRWAVEtext = "0" + StartPACEADJRWAVEtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJRWAVEtext.indexOf(".") == StartPACEADJRWAVEtext.length() - 1) {
                StartPACEADJRWAVEtext = StartPACEADJRWAVEtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJRWAVEtext.indexOf(".") != StartPACEADJRWAVEtext.length() - 2) {
                StartPACEADJRWAVEtext = StartPACEADJRWAVEtext.substring(0, StartPACEADJRWAVEtext.indexOf(".") + 2);
                StartPACEADJRWAVEtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjrwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjrwave>", "</endpaceadjrwave>");
            // A missing end R wave tag loads as 25.0.
            if (tagdatafound == null) {
                tagdatafound = "25.0";
            }

            mEndPACEADJRWAVEValue.setText(tagdatafound);
            String EndPACEADJRWAVEtext = mEndPACEADJRWAVEValue.getText().toString();
            EndPACEADJRWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJRWAVEtext.indexOf(".") < 0) {
                EndPACEADJRWAVEtext = EndPACEADJRWAVEtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJRWAVEtext.indexOf(".") < 1) {
                EndPACEADJRWAVEtext = "0" + EndPACEADJRWAVEtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJRWAVEtext.indexOf(".") == EndPACEADJRWAVEtext.length() - 1) {
                EndPACEADJRWAVEtext = EndPACEADJRWAVEtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJRWAVEtext.indexOf(".") != EndPACEADJRWAVEtext.length() - 2) {
                EndPACEADJRWAVEtext = EndPACEADJRWAVEtext.substring(0, EndPACEADJRWAVEtext.indexOf(".") + 2);
                EndPACEADJRWAVEtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }
            
            //----------------------------------------------------------------------------------
            //String:  startpaceadjvnoise     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjvnoise>", "</startpaceadjvnoise>");
            // V noise uses the limit 100 tenths.
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJVNOISEValue.setText(tagdatafound);
            String StartPACEADJVNOISEtext = mStartPACEADJVNOISEValue.getText().toString();
            StartPACEADJVNOISEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJVNOISEtext.indexOf(".") < 0) {
                StartPACEADJVNOISEtext = StartPACEADJVNOISEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJVNOISEtext.indexOf(".") < 1) {
                StartPACEADJVNOISEtext = "0" + StartPACEADJVNOISEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJVNOISEtext.indexOf(".") == StartPACEADJVNOISEtext.length() - 1) {
                StartPACEADJVNOISEtext = StartPACEADJVNOISEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJVNOISEtext.indexOf(".") != StartPACEADJVNOISEtext.length() - 2) {
                StartPACEADJVNOISEtext = StartPACEADJVNOISEtext.substring(0, StartPACEADJVNOISEtext.indexOf(".") + 2);
                StartPACEADJVNOISEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjvnoise     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjvnoise>", "</endpaceadjvnoise>");
            // A missing end V noise tag loads as 10.0.
            if (tagdatafound == null) {
                tagdatafound = "10.0";
            }

            mEndPACEADJVNOISEValue.setText(tagdatafound);
            String EndPACEADJVNOISEtext = mEndPACEADJVNOISEValue.getText().toString();
            EndPACEADJVNOISEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJVNOISEtext.indexOf(".") < 0) {
                EndPACEADJVNOISEtext = EndPACEADJVNOISEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJVNOISEtext.indexOf(".") < 1) {
                EndPACEADJVNOISEtext = "0" + EndPACEADJVNOISEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJVNOISEtext.indexOf(".") == EndPACEADJVNOISEtext.length() - 1) {
                EndPACEADJVNOISEtext = EndPACEADJVNOISEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJVNOISEtext.indexOf(".") != EndPACEADJVNOISEtext.length() - 2) {
                EndPACEADJVNOISEtext = EndPACEADJVNOISEtext.substring(0, EndPACEADJVNOISEtext.indexOf(".") + 2);
                EndPACEADJVNOISEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }
            
            //----------------------------------------------------------------------------------
            //String:  startpaceadjacapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjacapture>", "</startpaceadjacapture>");
            // A capture uses the limit 200 tenths.
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJACAPTUREValue.setText(tagdatafound);
            String StartPACEADJACAPTUREtext = mStartPACEADJACAPTUREValue.getText().toString();
            StartPACEADJACAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJACAPTUREtext.indexOf(".") < 0) {
                StartPACEADJACAPTUREtext = StartPACEADJACAPTUREtext + ".0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJACAPTUREtext.indexOf(".") < 1) {
                StartPACEADJACAPTUREtext = "0" + StartPACEADJACAPTUREtext;
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJACAPTUREtext.indexOf(".") == StartPACEADJACAPTUREtext.length() - 1) {
                StartPACEADJACAPTUREtext = StartPACEADJACAPTUREtext + "0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJACAPTUREtext.indexOf(".") != StartPACEADJACAPTUREtext.length() - 2) {
                StartPACEADJACAPTUREtext = StartPACEADJACAPTUREtext.substring(0, StartPACEADJACAPTUREtext.indexOf(".") + 2);
                StartPACEADJACAPTUREtext.replace(" ", "");
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjacapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjacapture>", "</endpaceadjacapture>");
            // A missing end A capture tag loads as 20.0.
            if (tagdatafound == null) {
                tagdatafound = "20.0";
            }

            mEndPACEADJACAPTUREValue.setText(tagdatafound);
            String EndPACEADJACAPTUREtext = mEndPACEADJACAPTUREValue.getText().toString();
            EndPACEADJACAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJACAPTUREtext.indexOf(".") < 0) {
                EndPACEADJACAPTUREtext = EndPACEADJACAPTUREtext + ".0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJACAPTUREtext.indexOf(".") < 1) {
                EndPACEADJACAPTUREtext = "0" + EndPACEADJACAPTUREtext;
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJACAPTUREtext.indexOf(".") == EndPACEADJACAPTUREtext.length() - 1) {
                EndPACEADJACAPTUREtext = EndPACEADJACAPTUREtext + "0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJACAPTUREtext.indexOf(".") != EndPACEADJACAPTUREtext.length() - 2) {
                EndPACEADJACAPTUREtext = EndPACEADJACAPTUREtext.substring(0, EndPACEADJACAPTUREtext.indexOf(".") + 2);
                EndPACEADJACAPTUREtext.replace(" ", "");
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }
            
            //----------------------------------------------------------------------------------
            //String:  startpaceadjvcapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjvcapture>", "</startpaceadjvcapture>");
            // V capture uses the limit 250 tenths.
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJVCAPTUREValue.setText(tagdatafound);
            String StartPACEADJVCAPTUREtext = mStartPACEADJVCAPTUREValue.getText().toString();
            StartPACEADJVCAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJVCAPTUREtext.indexOf(".") < 0) {
                StartPACEADJVCAPTUREtext = StartPACEADJVCAPTUREtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJVCAPTUREtext.indexOf(".") < 1) {
                StartPACEADJVCAPTUREtext = "0" + StartPACEADJVCAPTUREtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJVCAPTUREtext.indexOf(".") == StartPACEADJVCAPTUREtext.length() - 1) {
                StartPACEADJVCAPTUREtext = StartPACEADJVCAPTUREtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJVCAPTUREtext.indexOf(".") != StartPACEADJVCAPTUREtext.length() - 2) {
                StartPACEADJVCAPTUREtext = StartPACEADJVCAPTUREtext.substring(0, StartPACEADJVCAPTUREtext.indexOf(".") + 2);
                StartPACEADJVCAPTUREtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjvcapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjvcapture>", "</endpaceadjvcapture>");
            // A missing end V capture tag loads as 25.0.
            if (tagdatafound == null) {
                tagdatafound = "25.0";
            }

            mEndPACEADJVCAPTUREValue.setText(tagdatafound);
            String EndPACEADJVCAPTUREtext = mEndPACEADJVCAPTUREValue.getText().toString();
            EndPACEADJVCAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJVCAPTUREtext.indexOf(".") < 0) {
                EndPACEADJVCAPTUREtext = EndPACEADJVCAPTUREtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJVCAPTUREtext.indexOf(".") < 1) {
                EndPACEADJVCAPTUREtext = "0" + EndPACEADJVCAPTUREtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJVCAPTUREtext.indexOf(".") == EndPACEADJVCAPTUREtext.length() - 1) {
                EndPACEADJVCAPTUREtext = EndPACEADJVCAPTUREtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJVCAPTUREtext.indexOf(".") != EndPACEADJVCAPTUREtext.length() - 2) {
                EndPACEADJVCAPTUREtext = EndPACEADJVCAPTUREtext.substring(0, EndPACEADJVCAPTUREtext.indexOf(".") + 2);
                EndPACEADJVCAPTUREtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }
            
            //----------------------------------------------------------------------------------
            //Spinners
            //----------------------------------------------------------------------------------
            //String:  paceadjpwavevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjpwavevariability>", "</paceadjpwavevariability>");
            // A missing tag selects position 0. Stored text that matches none of the four English
            // strings sets nothing, so the spinner keeps its current position.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            // The positions 0 to 3 assume the variability_array order matches the 0, 5, 10, 20
            // resource order used in buildPacket.
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJPWAVEVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJPWAVEVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJPWAVEVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJPWAVEVariability.setSelection(3);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjrwavevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjrwavevariability>", "</paceadjrwavevariability>");
            // R wave variability uses the same text-to-position mapping.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJRWAVEVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJRWAVEVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJRWAVEVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJRWAVEVariability.setSelection(3);
            }
            
            
            //----------------------------------------------------------------------------------
            //String:  paceadjvnoisevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjvnoisevariability>", "</paceadjvnoisevariability>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJVNOISEVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJVNOISEVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJVNOISEVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJVNOISEVariability.setSelection(3);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjacapturevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjacapturevariability>", "</paceadjacapturevariability>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJACAPTUREVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJACAPTUREVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJACAPTUREVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJACAPTUREVariability.setSelection(3);
            }
            
            //----------------------------------------------------------------------------------
            //String:  paceadjvcapturevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjvcapturevariability>", "</paceadjvcapturevariability>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJVCAPTUREVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJVCAPTUREVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJVCAPTUREVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJVCAPTUREVariability.setSelection(3);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjafailurerate     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjafailurerate>", "</paceadjafailurerate>");
            // Failure rates map eight English strings to positions 0 to 7 in chamberfailure_array.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_ChamberFailureArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_0))) {
                mPACEADJAFailureRate.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_25))) {
                mPACEADJAFailureRate.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_33))) {
                mPACEADJAFailureRate.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_50))) {
                mPACEADJAFailureRate.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_67))) {
                mPACEADJAFailureRate.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_75))) {
                mPACEADJAFailureRate.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_90))) {
                mPACEADJAFailureRate.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_100))) {
                mPACEADJAFailureRate.setSelection(7);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjvfailurerate     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjvfailurerate>", "</paceadjvfailurerate>");
            // The ventricular rate uses the same mapping as the atrial rate.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_ChamberFailureArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_0))) {
                mPACEADJVFailureRate.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_25))) {
                mPACEADJVFailureRate.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_33))) {
                mPACEADJVFailureRate.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_50))) {
                mPACEADJVFailureRate.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_67))) {
                mPACEADJVFailureRate.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_75))) {
                mPACEADJVFailureRate.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_90))) {
                mPACEADJVFailureRate.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_100))) {
                mPACEADJVFailureRate.setSelection(7);
            }

            //----------------------------------------------------------------------------------
            //String:  paceadjduration
            tagdatafound = getXMLTagContents(trenddata, "<paceadjduration>", "</paceadjduration>");
            // A missing duration loads as 30.
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            // The duration is written as stored, with no clamp here; buildPacket and savetrend
            // clamp it to 5..250 when they next run.
            mPACEADJDurationValue.setText(tagdatafound);


            //----------------------------------------------------------------------------------
            //String:  existingpaceadjstart     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<existingpaceadjstart>", "</existingpaceadjstart>");
            // A missing flag loads as Yes.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            // English Yes selects position 0, and anything else, including text that matches
            // nothing, selects position 1.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingPACEADJStart.setSelection(0);
            }
            else {
                mExistingPACEADJStart.setSelection(1);
            }


            //Set the sliders from the validated values (n.n without the . gives tenths)
            mStartPACEADJPWAVESlider.setProgress(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")));
            // The sliders are set last, from the normalised text without its point, so 2.5 gives
            // 25. Each change fires onProgressChanged, which rewrites the text in the same
            // one-decimal form and recolours the bar.
            mEndPACEADJPWAVESlider.setProgress(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".","")));
            mStartPACEADJRWAVESlider.setProgress(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".","")));
            mEndPACEADJRWAVESlider.setProgress(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".","")));
            mStartPACEADJVNOISESlider.setProgress(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".","")));
            mEndPACEADJVNOISESlider.setProgress(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".","")));

            // The capture sliders follow the same text-to-progress step with their own maxima.
            mStartPACEADJACAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".","")));
            mEndPACEADJACAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".","")));
            mStartPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".","")));
            mEndPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".","")));

            // Shown only when a row was found and applied.
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            // No view or slider was changed on this path.
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }



    //get_xml_tag_contents
    //------------------------------------------------------------------------------------
    public String getXMLTagContents (String scanxmldata, String tagname, String tagnameend) {
        // Returns the text between the first open tag and the first close tag, or null if either
        // tag is missing.
        String tagval = null;
        // The first occurrence wins, so a duplicated tag is never read past its first copy.
        int taStart = scanxmldata.indexOf(tagname);
        // The close tag is searched from the start of the string, not from after the open tag.
        int taEnd = scanxmldata.indexOf(tagnameend);
        // Both tags must be present; with only one of them the result stays null and callers use
        // their defaults.
        if (taStart >= 0 && taEnd >= 0) {
            // Example: in <a>5.0</a>, the open tag starts at 0 with length 3 and the close tag at
            // 6, so substring(3, 6) gives 5.0.
            tagval = scanxmldata.substring((taStart + tagname.length()), taEnd);
        }
        // Returns null or the raw inner text, with no trimming or unescaping.
        return tagval;
    }
}
