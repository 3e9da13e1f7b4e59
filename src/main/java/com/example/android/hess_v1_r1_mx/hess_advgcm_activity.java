/*
 * Lets a user set start and end values and a duration for four channels named O2, CO, H2S and LEL,
 * plus a yes/no existing-start flag for each, and sends them as a short burst of non-connectable
 * Bluetooth LE advertisements. The value labels hold the working state: sliders write into them
 * through onProgressChanged, and buildPacket and savetrend clamp and reformat them, then push them
 * back into the sliders. buildPacket packs the labels, the unit address read from a settings file
 * in onCreate and a random byte into a 23-byte checksummed payload. The same form values can be
 * saved, loaded, renamed and soft-deleted as named trends, grouped by scenario, in a local SQLite
 * table.
 */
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
 * Registers itself as the listener of all eight sliders, so a single onProgressChanged tells them
 * apart by comparing the SeekBar it receives with each slider field.
 */
public class hess_advgcm_activity extends ActionBarActivity implements
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "hess_advgcm_act";

    /**
     * Null when getAdapter returns null; onResume treats that like Bluetooth being off and closes
     * the screen.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Stays null when there is no adapter or the adapter offers no LE advertiser, and
     * startAdvertising and stopAdvertising then do nothing.
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Time of the latest startAdvertising call. Every delayed stop runnable reads it, so an older
     * runnable can see that a newer start happened and leave that burst running.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Milliseconds a burst is left running after a start before the posted runnable stops it. The
     * system timeout is set to 0, so this runnable and the five-second backstop in onGCMClick are
     * what end a burst.
     */
    private static final int advertiseTimeout=1500;
    /**
     * Added as a service UUID to every advertisement, next to the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid
            .fromString("00001800-0000-1000-8000-00805f9b34fb");

    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * Opened in onCreate and closed in onDestroy; every dialog handler queries it directly on the
     * UI thread.
     */
    private SQLiteDatabase db;
    /**
     * Scratch field for SQL text. Each method overwrites it before each query, so no method may
     * rely on the value another one left behind.
     */
    private String dbQuery;

    private Toolbar toolbar;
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
    private SeekBar mEndGCMO2Slider;
    private SeekBar mStartGCMCOSlider;
    private SeekBar mEndGCMCOSlider;
    private SeekBar mStartGCMH2SSlider;
    private SeekBar mEndGCMH2SSlider;
    private SeekBar mStartGCMLELSlider;
    private SeekBar mEndGCMLELSlider;

    private Spinner mExistingGCMO2Start;
    private Spinner mExistingGCMCOStart;
    private Spinner mExistingGCMH2SStart;
    private Spinner mExistingGCMLELStart;

    /**
     * O2 values are held in tenths: 208 is the slider progress and shows as 20.8 once the slider
     * listener reformats the label. The other channels use whole units.
     */
    private static final int GCMO2_DEFAULT_VALUE=208;
    private static final int GCMCO_DEFAULT_VALUE=0;
    private static final int GCMH2S_DEFAULT_VALUE=0;
    private static final int GCMLEL_DEFAULT_VALUE=0;

    /**
     * buildPacket and savetrend later keep durations within 5 to 250, and 30 is also the fallback
     * when a duration label cannot be parsed.
     */
    private static final int GCMO2_DEFAULT_DURATION_VALUE=30;
    private static final int GCMCO_DEFAULT_DURATION_VALUE=30;
    private static final int GCMH2S_DEFAULT_DURATION_VALUE=30;
    private static final int GCMLEL_DEFAULT_DURATION_VALUE=30;

    /**
     * Click throttle: transmitClickable says whether a transmit click is accepted,
     * transmitClickDelay is the minimum gap in milliseconds, and clickWait is the time of the last
     * accepted click. clickWait starts at construction time, so a click within one second of the
     * activity being created is ignored.
     */
    boolean transmitClickable=true;
    int transmitClickDelay=1000;
    long clickWait=System.currentTimeMillis();

    /**
     * Header bytes 3 to 6 of the packet. onCreate sets them before any transmit can happen, the
     * address pair from the settings file.
     */
    char deviceType=0;
    char transactionType=0;
    char deviceAddressMSB=0;
    char deviceAddressLSB=0;

    /**
     * Choices made in the save, load and rename dialog chains. They are fields so the nested
     * listeners of each chain can read the scenario and trend picked in an earlier dialog.
     */
    private String loadScenarioChosen=null;
    private String loadTrendChosen=null;
    private String changeScenarioChosen=null;
    private String changeTrendChosen=null;
    private String renameScenarioChosen=null;
    private String renameTrendChosen=null;

    /**
     * Wires up the form with its defaults, opens the database and reads the unit address. The
     * labels are filled before the sliders, so each slider's setProgress, which runs after its
     * listener is attached, overwrites the matching label in slider format.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advgcm_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartGCMO2Value=(TextView)findViewById(R.id.GCMO2start);
        mEndGCMO2Value=(TextView)findViewById(R.id.GCMO2end);
        mGCMO2DurationValue=(TextView)findViewById(R.id.GCMO2duration);
        mStartGCMCOValue=(TextView)findViewById(R.id.GCMCOstart);
        mEndGCMCOValue=(TextView)findViewById(R.id.GCMCOend);
        mGCMCODurationValue=(TextView)findViewById(R.id.GCMCOduration);
        mStartGCMH2SValue=(TextView)findViewById(R.id.GCMH2Sstart);
        mEndGCMH2SValue=(TextView)findViewById(R.id.GCMH2Send);
        mGCMH2SDurationValue=(TextView)findViewById(R.id.GCMH2Sduration);
        mStartGCMLELValue=(TextView)findViewById(R.id.GCMLELstart);
        mEndGCMLELValue=(TextView)findViewById(R.id.GCMLELend);
        mGCMLELDurationValue=(TextView)findViewById(R.id.GCMLELduration);

        // Initial label text. For O2 this raw 208 is soon replaced by 20.8 when the O2 sliders are
        // set below.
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

        mStartGCMO2Slider=(SeekBar)findViewById(R.id.GCMO2startslider);
        mStartGCMCOSlider=(SeekBar)findViewById(R.id.GCMCOstartslider);
        mStartGCMH2SSlider=(SeekBar)findViewById(R.id.GCMH2Sstartslider);
        mStartGCMLELSlider=(SeekBar)findViewById(R.id.GCMLELstartslider);
        mEndGCMO2Slider=(SeekBar)findViewById(R.id.GCMO2endslider);
        mEndGCMCOSlider=(SeekBar)findViewById(R.id.GCMCOendslider);
        mEndGCMH2SSlider=(SeekBar)findViewById(R.id.GCMH2Sendslider);
        mEndGCMLELSlider=(SeekBar)findViewById(R.id.GCMLELendslider);

        // Slider maxima match the clamps in buildPacket and savetrend: O2 300 tenths (30.0), CO
        // 2000, H2S 200 and LEL 100. Any value the clamps let through can therefore be shown on
        // its slider.
        mStartGCMO2Slider.setMax(300);
        // The listener is attached before setProgress, so the progress change already runs
        // onProgressChanged, which colors the bar and rewrites the label; for O2 that turns 208
        // into 20.8.
        mStartGCMO2Slider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mStartGCMO2Slider.setProgress(GCMO2_DEFAULT_VALUE);

        mEndGCMO2Slider.setMax(300);
        mEndGCMO2Slider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mEndGCMO2Slider.setProgress(GCMO2_DEFAULT_VALUE);

        mStartGCMCOSlider.setMax(2000);
        mStartGCMCOSlider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mStartGCMCOSlider.setProgress(GCMCO_DEFAULT_VALUE);

        mEndGCMCOSlider.setMax(2000);
        mEndGCMCOSlider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mEndGCMCOSlider.setProgress(GCMCO_DEFAULT_VALUE);

        mStartGCMH2SSlider.setMax(200);
        mStartGCMH2SSlider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mStartGCMH2SSlider.setProgress(GCMH2S_DEFAULT_VALUE);

        mEndGCMH2SSlider.setMax(200);
        mEndGCMH2SSlider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mEndGCMH2SSlider.setProgress(GCMH2S_DEFAULT_VALUE);

        mStartGCMLELSlider.setMax(100);
        mStartGCMLELSlider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mStartGCMLELSlider.setProgress(GCMLEL_DEFAULT_VALUE);

        mEndGCMLELSlider.setMax(100);
        mEndGCMLELSlider.setOnSeekBarChangeListener(hess_advgcm_activity.this);
        mEndGCMLELSlider.setProgress(GCMLEL_DEFAULT_VALUE);

        // One adapter over the yes/no resource array serves all four spinners. loadtrend selects
        // position 0 for a stored English yes and position 1 for anything else.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
                R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

        mExistingGCMO2Start=(Spinner)findViewById(R.id.GCMO2existingstart);
        mExistingGCMO2Start.setAdapter(yesnoAdapter);
        // Starts at position 1, the same position loadtrend chooses when a trend does not store
        // the English yes.
        mExistingGCMO2Start.setSelection(1);

        mExistingGCMCOStart=(Spinner)findViewById(R.id.GCMCOexistingstart);
        mExistingGCMCOStart.setAdapter(yesnoAdapter);
        mExistingGCMCOStart.setSelection(1);

        mExistingGCMH2SStart=(Spinner)findViewById(R.id.GCMH2Sexistingstart);
        mExistingGCMH2SStart.setAdapter(yesnoAdapter);
        mExistingGCMH2SStart.setSelection(1);

        mExistingGCMLELStart=(Spinner)findViewById(R.id.GCMLELexistingstart);
        mExistingGCMLELStart.setAdapter(yesnoAdapter);
        mExistingGCMLELStart.setSelection(1);

        // The advertiser is fetched only once, here. getBluetoothLeAdvertiser can return null when
        // Bluetooth is off or LE advertising is unsupported, and advertising then stays disabled
        // for this activity instance.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        mBluetoothLeAdvertiser = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
        // Creates the Trends table on first use. Each row is one saved trend: Type is 'GCM' for
        // every row this screen writes, Scenario groups trends, Name identifies one, Tags holds
        // the tag-delimited form values from savetrend, and Changed is 'Y' for live rows or 'D'
        // for soft-deleted rows that every read here filters out.
        db = this.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends" + "(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        String filename="hesssettings.txt";
        String settingsdata=" ";
        try {
            // readUTF reads one string with a two-byte length prefix in modified UTF-8, the format
            // written by writeUTF. The settings are a flat tag-delimited string like the trend
            // data.
            DataInputStream dis = new DataInputStream(this.openFileInput(filename));
            try {
                settingsdata=dis.readUTF();
            } finally {
                dis.close();
            }
        }
        catch (FileNotFoundException e) {
            // A missing settings file leaves settingsdata as a single space, so the address lookup
            // below falls back to 0000.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0001),
                    Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            // A read error also keeps the single-space default and so the 0000 address fallback.
            Toast.makeText(this, getResources().getString(R.string.System_FileErr0002),
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Takes the text between the gcmaddr tags. The result is null when either tag is missing,
        // which includes the single-space fallback string.
        String gcmaddr = getXMLTagContents(settingsdata, "<gcmaddr>", "</gcmaddr>");
        if (gcmaddr == null) {
            gcmaddr = "0000";
        }

        // The address must have at least four hex characters. The first two become the MSB and the
        // next two the LSB, e.g. 1A2B gives 0x1A (26) and 0x2B (43); characters after the fourth
        // are ignored.
        deviceAddressMSB=(char)Integer.parseInt(gcmaddr.substring(0,2),16);
        deviceAddressLSB=(char)Integer.parseInt(gcmaddr.substring(2,4),16);
        // Fixed header values for packet bytes 3 and 6.
        deviceType=22;
        transactionType=2;

        // Shows the address text as read, or 0000 when the setting was missing.
        TextView displayGCMAddr=(TextView)findViewById(R.id.gcmunitaddress);
        displayGCMAddr.setText(getResources().getString(R.string.
                System_UnitAddressGCM)+gcmaddr);
    }

    /**
     * Re-arms the transmit throttle, then checks that Bluetooth is on and LE is supported, leaving
     * the screen when either check fails.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Same test as in onGCMClick: transmit is allowed again once more than transmitClickDelay
        // milliseconds have passed since the last accepted click.
        if (clickWait+transmitClickDelay<System.currentTimeMillis()) {
            transmitClickable = true;
        }

        // With no adapter or with Bluetooth off, it starts the system's enable request and closes
        // this screen at once, without waiting for the result.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
        }
        // Check for Bluetooth LE Support.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Devices without the LE feature get a toast, and the screen closes.
            Toast.makeText(this,
                    getResources().getString(R.string.System_NoLESupport),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

    }

    /**
     * Advertising is stopped whenever the screen leaves the foreground, even if the delayed stop
     * runnables have not run yet.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopAdvertising();
    }

    /**
     * Closes the database opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

    /**
     * Start advertising the packet built from the current values, if an advertiser is available.
     */
    private void startAdvertising() {
        // Builds the settings and data afresh on each call, so each burst carries the form values
        // as they are at that moment.
        if (mBluetoothLeAdvertiser != null) {
            // Non-connectable, highest TX power and lowest-latency mode. setTimeout(0) means the
            // system imposes no time limit, so the handler posted below has to stop the burst.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(false)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();

            // The 16-bit service UUID field (4 bytes) and the manufacturer field (length, type,
            // two ID bytes and the 23-byte packet, 27 bytes) take 31 bytes, the whole of a legacy
            // advertisement payload, and device name and TX power are left out. buildPacket runs
            // here even if Bluetooth turns out to be unavailable, and it also normalizes the form
            // labels.
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addServiceUuid(GENERICACCESS_SERVICE)
                    .addManufacturerData(0xffff, buildPacket())
                    .build();

            // When the adapter is off, the packet was still built but nothing is started; the
            // delayed stop below is posted either way.
            if(isBluetoothAvailable()) {
                mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
            }
            else {
                Toast.makeText(this,
                        getResources().getString(R.string.System_BTUnavailable),
                        Toast.LENGTH_SHORT).show();
            }

            // advertiseStarted is set even when nothing was started, and every pending stop
            // runnable compares against this latest value.
            advertiseStarted = System.currentTimeMillis();
            Handler advertiseEnd = new Handler();
            // Runs on the UI thread after advertiseTimeout ms and stops only if no later start has
            // moved advertiseStarted forward. Example: starts at t=0 and t=1000 post runnables for
            // about t=1500 and t=2500; the first finds 1500 > 2500 false and leaves the newer
            // burst alone, and the second stops it.
            advertiseEnd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis()>advertiseStarted+advertiseTimeout) {
                        stopAdvertising();
                    }
                }
            }, advertiseTimeout);

        }
    }

    /**
     * Stop Bluetooth advertisements.
     */
    private void stopAdvertising() {
        // Passes the same callback that was used to start, which is how the advertiser identifies
        // the advertisement to stop.
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Stopping first lets startAdvertising reuse mAdvertiseCallback. A start with a callback that
     * is still active would be reported to onStartFailure as already started.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /**
     * Reads the default adapter's live state, so the result reflects Bluetooth being turned off
     * after onCreate. It returns false when there is no adapter, when it is disabled, or when its
     * state is anything but STATE_ON.
     */
    private boolean isBluetoothAvailable() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()
                || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        return true;
    }

    /**
     * Our Advertise callback.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // Success and failure are only logged: a failed start is not retried, and the user sees no
        // message.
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
     * Click handler of the transmit button. Restarts advertising with a freshly built packet,
     * at most once per click delay, and forces advertising to stop after five seconds.
     */
    public void onGCMClick(View v) {
        // transmitClickable is recomputed from clickWait on every click, so values left by
        // onResume or onStartTrackingTouch do not decide this click. Example: after an accepted
        // click at 10000 ms, a click at 10800 is ignored because 11000 is not below 10800, and one
        // at 11200 is accepted.
        transmitClickable=false;

        if (clickWait+transmitClickDelay<System.currentTimeMillis()) {
            transmitClickable = true;
        }

        if (transmitClickable) {
            clickWait = System.currentTimeMillis();
            // The button text turns red. The animation changes no property and acts only as a
            // two-second timer whose end action sets the text back to black.
            final Button transmitButton=(Button)findViewById(R.id.GCMButton);
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(
                new Runnable() {
                  @Override
                  public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                  }
                }).start();

            // Stop, then start, so the advertisement always carries a packet built from the
            // current form.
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
     * Opens a chain of dialogs to save the form: pick a scenario or create one, then pick an
     * existing GCM trend to update or delete, or name a new one. The scenario list comes from live
     * rows of every Type, while the load and rename lists show only scenarios that hold GCM
     * trends.
     */
    public void onSaveTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<>();
        // The create-new entry always comes first and the General entry second, ahead of the
        // stored scenario names.
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        
        // '-- General --' is the stored name of the General scenario. It is left out here because
        // the General entry above already stands for it, and the dialogs translate that display
        // label to the stored name before querying.
        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor= db.rawQuery(dbQuery, null);
        // On an empty result moveToFirst leaves isAfterLast true, so the loop adds nothing and
        // only the two fixed entries remain.
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast())
        {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence [] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        final AlertDialog.Builder chooseScenario=new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                // The choice is recognized by comparing its text with the create-new resource
                // string, not by its position in the list.
                changeScenarioChosen=scenarioNames[itemchosen].toString();
                if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {
                    //Scenario create new chosen; dialog to enter both
                    final View scenarioEntryView= LayoutInflater.from(hess_advgcm_activity.this)
                            .inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName=(EditText)scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName=(EditText)scenarioEntryView.findViewById(R.id.trendName);

                    final AlertDialog.Builder createScenario=new AlertDialog.Builder(hess_advgcm_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            // Validation runs every check and keeps the reason from the last one
                            // that fails. For example, scenario -- General -- with an empty trend
                            // name shows the exists message, not the blank one.
                            final String createScenarioName=scenarioName.getText().toString();
                            final String createTrendName=trendName.getText().toString();
                            int okToCreate=1;
                            String notOKReason="";

                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                okToCreate=0; notOKReason=getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // This catches a name of exactly one space; isEmpty above catches the
                            // empty string.
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate=0; notOKReason=getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            // Both the stored General name and its display label are reserved, so
                            // a new scenario cannot alias the General group.
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                okToCreate=0; notOKReason=getResources().getString(R.string.DialogScen_Exists);
                            }

                            // Existence is checked against live rows of any Type, so a scenario
                            // name used by another trend type also counts as taken.
                            dbQuery="SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            Cursor sqlCursor= db.rawQuery(dbQuery, new String[]{createScenarioName});
                            if (sqlCursor.getCount()>0) {
                                okToCreate=0; notOKReason=getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();

                            if (okToCreate>0) {
                                // savetrend gets the names exactly as typed. In savetrend, Insert
                                // is the branch taken for any saveType other than Update or
                                // Delete.
                                savetrend(createScenarioName,createTrendName,"Insert");
                            }
                            else {
                                Toast.makeText(hess_advgcm_activity.this, notOKReason,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                        }
                    });
                    createScenario.show();
                }
                else {
                    //Existing scenario chosen; list its trends plus the create new option
                    List<String> trendItems = new ArrayList<>();
                    // The create-new trend entry comes first, so this list is never empty, even
                    // for a scenario with no GCM trends.
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));

                    // The General display label is translated to its stored name before it is used
                    // as a query parameter.
                    String dbSelectScenarioChosen=changeScenarioChosen;
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                        dbSelectScenarioChosen="-- General --";
                    }

                    // Only trends of Type 'GCM' are listed, in name order, after the create-new
                    // entry.
                    dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor= db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast())
                    {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();

                    final CharSequence [] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                    final AlertDialog.Builder chooseTrend=new AlertDialog.Builder(hess_advgcm_activity.this);
                    // The title shows the scenario as chosen, which is the display label when
                    // General was picked.
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen=trendNames[itemchosen].toString();

                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                //New trend chosen
                                final View trendEntryView= LayoutInflater.from(hess_advgcm_activity.this)
                                        .inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName=(EditText)trendEntryView.findViewById(R.id.trendName);

                                final AlertDialog.Builder createTrend=new AlertDialog.Builder(hess_advgcm_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int whichButton) {
                                        final String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";

                                        // A name that is empty or a single space is rejected here;
                                        // the query below also rejects a name already used by a
                                        // live GCM trend in this scenario, though names may repeat
                                        // across scenarios.
                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }

                                        // changeScenarioChosen is read again when Create is
                                        // pressed. Only this save chain sets it, so it still holds
                                        // the scenario picked two dialogs earlier.
                                        String dbSelectScenarioChosen=changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen="-- General --";
                                        }

                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? AND " +
                                                "Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, createTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();

                                        if (okToCreate > 0) {
                                            // The display label is passed on, and savetrend maps
                                            // General to its stored name itself.
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        } else {
                                            Toast.makeText(hess_advgcm_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int whichButton) {
                                    }
                                });
                                createTrend.show();
                            }
                            else {
                                //Existing trend options dialog
                                final AlertDialog.Builder actionTrend=new AlertDialog.Builder(hess_advgcm_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen,"Update");
                                    }
                                });
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen,changeTrendChosen,"Delete");
                                    }
                                });
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                actionTrend.show();
                            }
                        }
                    });
                    chooseTrend.show();
                }
            }
        });
        chooseScenario.show();

    }

    /**
     * Lets the user pick a scenario and then one of its GCM trends, and loads that trend into the
     * form through loadtrend. There is no create entry, and the scenario list holds only scenarios
     * with at least one live GCM trend, plus General.
     */
    public void onLoadTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<>();
        // General is offered even when it holds no GCM trends, so the trend step can come up empty
        // and end in the no-trends toast.
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor= db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast())
        {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence [] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        final AlertDialog.Builder chooseScenario=new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                loadScenarioChosen=scenarioNames[itemchosen].toString();

                List<String> trendItems = new ArrayList<>();

                // The General display label maps to the stored name for the query only;
                // loadScenarioChosen keeps the label for the title and for loadtrend.
                String dbSelectScenarioChosen=loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen="-- General --";
                }

                dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor= db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast())
                {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();

                final CharSequence [] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                final AlertDialog.Builder chooseTrend=new AlertDialog.Builder(hess_advgcm_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+loadScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        // The tapped name and the scenario as displayed go to loadtrend, which
                        // maps General to its stored name itself.
                        loadTrendChosen=trendNames[itemchosen].toString();
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }
                });

                if (sqlCursor.getCount()>0) {
                    chooseTrend.show();
                }
                else {
                    Toast.makeText(hess_advgcm_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends),Toast.LENGTH_SHORT).show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Renames a GCM trend by copying its stored values into a new live row under the new name and
     * soft-deleting the old row, within the same scenario; scenarios themselves are not renamed
     * here.
     */
    public void onRenameTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor= db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast())
        {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();

        final CharSequence [] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        final AlertDialog.Builder chooseScenario=new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                renameScenarioChosen=scenarioNames[itemchosen].toString();

                List<String> trendItems = new ArrayList<>();

                String dbSelectScenarioChosen=renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                    dbSelectScenarioChosen="-- General --";
                }

                dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor= db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast())
                {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();

                final CharSequence [] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                final AlertDialog.Builder chooseTrend=new AlertDialog.Builder(hess_advgcm_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen=trendNames[itemchosen].toString();

                        final View trendEntryView= LayoutInflater.from(hess_advgcm_activity.this)
                                .inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName=(EditText)trendEntryView.findViewById(R.id.trendName);
                        // The entry starts with the current name, which fails the exists check
                        // below, so the user has to change it before Rename succeeds.
                        trendName.setText(renameTrendChosen);

                        final AlertDialog.Builder renameTrend=new AlertDialog.Builder(hess_advgcm_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                final String renameTrendName=trendName.getText().toString();
                                int okToRename=1;
                                String notOKReason="";

                                // An empty name or a single space is rejected as blank.
                                if (renameTrendName.isEmpty() || renameTrendName.equals(" ")) {
                                    okToRename=0; notOKReason=getResources().getString(R.string.DialogScen_NamesBlank);
                                }

                                String dbSelectScenarioChosen=renameScenarioChosen;
                                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                    dbSelectScenarioChosen="-- General --";
                                }

                                // Any live GCM trend with the new name in this scenario blocks the
                                // rename, including the trend being renamed.
                                dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? " +
                                        "AND Name=?";
                                Cursor sqlCursor= db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                                if (sqlCursor.getCount()>0) {
                                    okToRename=0; notOKReason=getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();

                                if (okToRename>0) {
                                    String trenddata = null;

                                    // Copies the old row's Tags. If no live row is found,
                                    // trenddata stays null and the copy is inserted with null
                                    // Tags, which loadtrend later reports as not loaded.
                                    dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? AND " +
                                            "Name=?";
                                    sqlCursor= db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                    if (sqlCursor.moveToFirst()){
                                        trenddata=sqlCursor.getString(0);
                                    }
                                    sqlCursor.close();

                                    // The exists check guarantees the new name differs from the
                                    // old one, so the UPDATE below marks only rows with the old
                                    // name and leaves this new copy live.
                                    dbQuery="INSERT INTO Trends VALUES('GCM',?,?,?,'Y');";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, trenddata});

                                    // Marks every row with the old name in this scenario, rows
                                    // already deleted included, because this UPDATE has no Changed
                                    // filter.
                                    dbQuery="UPDATE Trends SET Changed='D' WHERE Type='GCM' AND Scenario=? AND Name=?";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});

                                    Toast.makeText(hess_advgcm_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(hess_advgcm_activity.this, notOKReason,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                            }
                        });
                        renameTrend.show();
                    }
                });

                if (sqlCursor.getCount()>0) {
                    chooseTrend.show();
                }
                else {
                    Toast.makeText(hess_advgcm_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends),Toast.LENGTH_SHORT).show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Runs for user drags and for the setProgress calls in onCreate, buildPacket and loadtrend
     * alike, since fromUser is not checked; each call recolors the bar and rewrites the label.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(mStartGCMO2Slider)) {
            setGCMO2SliderColor(progress,mStartGCMO2Slider);
            // O2 progress is in tenths and is formatted with one decimal under Locale.US, e.g. 208
            // becomes 20.8. The fixed locale keeps the dot as the separator, which buildPacket and
            // savetrend depend on when they strip it and parse the digits.
            mStartGCMO2Value.setText(String.format(Locale.US,"%.1f",progress/10.0));
        }
        else if (seekBar.equals(mEndGCMO2Slider)) {
            setGCMO2SliderColor(progress, mEndGCMO2Slider);
            mEndGCMO2Value.setText(String.format(Locale.US, "%.1f", progress / 10.0));
        }
        else if (seekBar.equals(mStartGCMCOSlider)) {
            setGCMCOSliderColor(progress, mStartGCMCOSlider);
            // The other channels show the progress as a plain integer, the form buildPacket parses
            // directly.
            mStartGCMCOValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndGCMCOSlider)) {
            setGCMCOSliderColor(progress, mEndGCMCOSlider);
            mEndGCMCOValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mStartGCMH2SSlider)) {
            setGCMH2SSliderColor(progress, mStartGCMH2SSlider);
            mStartGCMH2SValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndGCMH2SSlider)) {
            setGCMH2SSliderColor(progress, mEndGCMH2SSlider);
            mEndGCMH2SValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mStartGCMLELSlider)) {
            setGCMLELSliderColor(progress, mStartGCMLELSlider);
            mStartGCMLELValue.setText(String.valueOf(progress));
        }
        else if (seekBar.equals(mEndGCMLELSlider)) {
            setGCMLELSliderColor(progress, mEndGCMLELSlider);
            mEndGCMLELValue.setText(String.valueOf(progress));
        }
    }

    /**
     * Touching any slider re-arms transmitClickable once the click delay has passed, with the same
     * test as onResume; onGCMClick recomputes the flag itself anyway.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait+transmitClickDelay<System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }

    /**
     * Nothing to do when a drag ends, because the label was already updated on each change.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Colors an O2 bar (progress 0 to 300) on a ramp from blue through cyan, green and yellow to
     * red; each quarter of the range moves one color channel between 55 and 255. Worked values: 0
     * gives rgb(0,55,255), 75 gives scaledProgress 50 and rgb(0,255,255), 150 gives scaledProgress
     * 100 and rgb(0,255,55), 225 gives rgb(255,255,0), and 300 gives rgb(255,55,0).
     */
    public void setGCMO2SliderColor(Integer progress,SeekBar seekbar) {
        if (progress <=150) {
            // The division comes first, so scaledProgress steps by 2 every 3 progress units, e.g.
            // 74 gives 24*2 = 48 rather than 49.
            int scaledProgress=progress/3*2;
            if (progress<=75) {
                setProgressBarColor(seekbar,Color.rgb(0,255-2*(100-2*scaledProgress),255));
            }
            else {
                setProgressBarColor(seekbar,Color.rgb(0,255,255-2*(2*(scaledProgress-50))));
            }
        }
        else {
            // In the upper half the offset restarts at 0, e.g. 151 gives 2*(50-50) = 0 and
            // rgb(55,255,0).
            int scaledProgress=2*(progress/3-50);
            if (progress <=225) {
                setProgressBarColor(seekbar,Color.rgb(255-2*(100-2*scaledProgress),255,0));
            }
            else {
                setProgressBarColor(seekbar,Color.rgb(255,255-2*(2*(scaledProgress-50)),0));
            }
        }
    }

    /**
     * Same ramp as O2, scaled to 0..2000: scaledProgress is progress/10 in the lower half and
     * progress/10 - 100 in the upper half. So 500 gives rgb(0,255,255), 1000 gives rgb(0,255,55),
     * 1500 gives rgb(255,255,0) and 2000 gives rgb(255,55,0).
     */
    public void setGCMCOSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 1000) {
            int scaledProgress = progress/10;
            if (progress <= 500) {
                setProgressBarColor(seekbar,Color.rgb(0,255-2*(100-2*scaledProgress),255));
            } else {
                setProgressBarColor(seekbar,Color.rgb(0,255,255-2*(2*(scaledProgress-50))));
            }
        } else {
            int scaledProgress = progress/10 - 100;
            if (progress <= 1500) {
                setProgressBarColor(seekbar, Color.rgb(255 - 2 * (100 - 2 * scaledProgress), 255, 0));
            } else {
                setProgressBarColor(seekbar, Color.rgb(255, 255 - 2 * (2 * (scaledProgress - 50)), 0));
            }
        }
    }

    /**
     * Same ramp for H2S (0..200), unscaled in the lower half: 50 gives rgb(0,255,255), 100 gives
     * rgb(0,255,55), 150 gives rgb(255,255,0) and 200 gives rgb(255,55,0).
     */
    public void setGCMH2SSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 100) {
            int scaledProgress = progress;
            if (progress <= 50) {
                setProgressBarColor(seekbar,Color.rgb(0,255-2*(100-2*scaledProgress),255));
            } else {
                setProgressBarColor(seekbar,Color.rgb(0,255,255-2*(2*(scaledProgress-50))));
            }
        } else {
            int scaledProgress = progress-100;
            if (progress <= 150) {
                setProgressBarColor(seekbar,Color.rgb(255-2*(100-2*scaledProgress),255,0));
            } else {
                setProgressBarColor(seekbar,Color.rgb(255,255-2*(2*(scaledProgress-50)),0));
            }
        }
    }

    /**
     * LEL (0..100) uses a single two-step ramp in the red and blue channels with green held at 0:
     * 0 gives rgb(55,0,255), 50 gives rgb(255,0,255) and 100 gives rgb(255,0,55).
     */
    public void setGCMLELSliderColor(Integer progress, SeekBar seekbar) {
        if (progress <= 50) {
            setProgressBarColor(seekbar,Color.rgb(255-2*(100-2*progress),0,255));
        } else {
            setProgressBarColor(seekbar,Color.rgb(255,0,255-2*(2*(progress-50))));
        }
    }

    /**
     * Tints only the layer with id progressshape inside the slider's progress LayerDrawable, and
     * the casts require that drawable to be a LayerDrawable whose layer is a ClipDrawable. SRC_IN
     * keeps the layer's shape and replaces its color.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        ClipDrawable d1=(ClipDrawable)((LayerDrawable)seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the packet. All the bytes and bits are initially set to 0, and the incoming data fills it in
     * after that.
     */
    private byte[] buildPacket() {
        byte[] thePacket;
        String tempstring;
        int bytevalue;
        int checksum = 0;
        int checksumbyte;

        // Byte layout: 0-2 constant 1,0,0; 3 device type; 4-5 address MSB and LSB; 6 transaction
        // type; 7-8 O2 start; 9-10 O2 end; 11 O2 duration; 12 LEL duration; 13-14 CO start; 15-16
        // CO end; 17 CO duration; 18 H2S start; 19 H2S end; 20 H2S duration; 21 random; 22
        // checksum. Bytes 7, 9 and 13 also carry LEL start, LEL end and the existing-start flags.
        thePacket = new byte[23];

        thePacket[0]=1;
        thePacket[1]=(byte)0;
        thePacket[2]=(byte)0;

        thePacket[3]=(byte)deviceType;
        thePacket[4]=(byte)deviceAddressMSB;
        thePacket[5]=(byte)deviceAddressLSB;

        thePacket[6]=(byte)transactionType;

        try {
            // First clamp on the raw label, read in tenths by dropping the dot: 31.5 reads as 315
            // and becomes 30.0; anything below 1, such as 0.0 or a negative, becomes 0.0; and
            // empty or non-numeric text fails to parse and becomes 0.0.
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")) > 300) {
                mStartGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")) < 1) {
                mStartGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMO2Value.setText("0.0");
        }

        // The steps below bring the label to exactly one digit after a single dot, rechecking the
        // 300 cap after each change: 5 becomes 5.0, .5 becomes 0.5, 21. becomes 21.0, and 1.25 is
        // cut to 1.2.
        tempstring=mStartGCMO2Value.getText().toString();
        tempstring.replace(" ", "");
        if (tempstring.indexOf(".")<0) {
            tempstring=tempstring+".0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")<1) {
            tempstring="0"+tempstring;
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")==(tempstring.length()-1)) {
            tempstring=tempstring+"0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")!=(tempstring.length()-2)) {
            tempstring=tempstring.substring(0,tempstring.indexOf(".")+2);
            tempstring.replace(" ", "");
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }

        // Repeats the range check on the formatted text, so the value parsed next is between 0 and
        // 300 tenths.
        try {
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".", "")) > 300) {
                mStartGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".", "")) < 1) {
                mStartGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMO2Value.setText("0.0");
        }

        // O2 start in tenths, e.g. 20.8 gives 208.
        try {
            bytevalue = Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".",""));
        } catch (NumberFormatException ex) {
            bytevalue = 0;
        }

        // High byte into 7 and low byte into 8. With at most 300 (0x12C) the high byte is 0 or 1,
        // which leaves bits 1 to 7 of byte 7 for LEL start. Example: 25.6 gives 256, so byte 7
        // gets 1 and byte 8 gets 0; 20.8 gives 0 and 208 (0xD0).
        thePacket[7] |= (byte) (bytevalue >> 8 & 0xff);
        thePacket[8] |= (byte) (bytevalue & 0xff);

        // O2 end goes through the same clamp and format steps as O2 start and ends up in bytes 9
        // and 10.
        try {
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".", "")) > 300) {
                mEndGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".", "")) < 1) {
                mEndGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMO2Value.setText("0.0");
        }

        tempstring=mEndGCMO2Value.getText().toString();
        tempstring.replace(" ", "");
        if (tempstring.indexOf(".")<0) {
            tempstring=tempstring+".0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")<1) {
            tempstring="0"+tempstring;
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")==(tempstring.length()-1)) {
            tempstring=tempstring+"0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")!=(tempstring.length()-2)) {
            tempstring=tempstring.substring(0,tempstring.indexOf(".")+2);
            tempstring.replace(" ", "");
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }

        try {
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".", "")) > 300) {
                mEndGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".", "")) < 1) {
                mEndGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMO2Value.setText("0.0");
        }

        try {
            bytevalue = Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".",""));
        } catch (NumberFormatException ex) {
            bytevalue = 0;
        }

        thePacket[9] |= (byte) (bytevalue >> 8 & 0xff);
        thePacket[10] |= (byte) (bytevalue & 0xff);

        // Durations are clamped to 5..250, which always fits one byte; an unparseable duration
        // falls back to 30.
        try {
            if (Integer.parseInt(mGCMO2DurationValue.getText().toString()) > 250) {
                mGCMO2DurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMO2DurationValue.getText().toString()) < 5) {
                mGCMO2DurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMO2DurationValue.setText(String.valueOf(GCMO2_DEFAULT_DURATION_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mGCMO2DurationValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMO2_DEFAULT_DURATION_VALUE;
        }

        // O2 duration in byte 11, e.g. 30 gives 0x1E.
        thePacket[11] |= (byte) (bytevalue & 0xff);

        //LEL start and end values are added, shifted left by one, onto bytes 7 and 9

        try {
            // LEL start is clamped to 0..100: values from 1 to 100 pass, and anything below 1
            // becomes 0.
            if (Integer.parseInt(mStartGCMLELValue.getText().toString()) > 100) {
                mStartGCMLELValue.setText("100");
            }
            if (Integer.parseInt(mStartGCMLELValue.getText().toString()) < 1) {
                mStartGCMLELValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mStartGCMLELValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMLEL_DEFAULT_VALUE;
        }

        // Added at bit 1 and above: LEL up to 100 doubles to at most 200, and byte 7 holds only
        // the O2 high bit (0 or 1) in bit 0, so the sum stays within the byte. Example: O2 start
        // 25.6 and LEL start 10 make byte 7 = 1 + 20 = 21.
        thePacket[7] += (byte) (bytevalue << 1 & 0xff);

        try {
            if (Integer.parseInt(mEndGCMLELValue.getText().toString()) > 100) {
                mEndGCMLELValue.setText("100");
            }
            if (Integer.parseInt(mEndGCMLELValue.getText().toString()) < 1) {
                mEndGCMLELValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mEndGCMLELValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMLEL_DEFAULT_VALUE;
        }

        // Same packing for LEL end, onto byte 9 next to the O2 end high bit.
        thePacket[9] += (byte) (bytevalue << 1 & 0xff);

        try {
            if (Integer.parseInt(mGCMLELDurationValue.getText().toString()) > 250) {
                mGCMLELDurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMLELDurationValue.getText().toString()) < 5) {
                mGCMLELDurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMLELDurationValue.setText(String.valueOf(GCMLEL_DEFAULT_DURATION_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mGCMLELDurationValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMLEL_DEFAULT_DURATION_VALUE;
        }

        // LEL duration in byte 12, clamped like the other durations.
        thePacket[12] |= (byte) (bytevalue & 0xff);

        // CO values are clamped to 0..2000 and sent as two bytes. 2000 is 0x07D0, so the high byte
        // never exceeds 7 and uses only bits 0 to 2 of byte 13.
        try {
            if (Integer.parseInt(mStartGCMCOValue.getText().toString()) > 2000) {
                mStartGCMCOValue.setText("2000");
            }
            if (Integer.parseInt(mStartGCMCOValue.getText().toString()) < 1) {
                mStartGCMCOValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mStartGCMCOValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMCO_DEFAULT_VALUE;
        }

        // Byte 13 gets the CO start high bits now and the existing-start flags later; e.g. 1500
        // (0x05DC) puts 5 in byte 13 and 0xDC in byte 14.
        thePacket[13] |= (byte) (bytevalue >> 8 & 0xff);
        thePacket[14] |= (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mEndGCMCOValue.getText().toString()) > 2000) {
                mEndGCMCOValue.setText("2000");
            }
            if (Integer.parseInt(mEndGCMCOValue.getText().toString()) < 1) {
                mEndGCMCOValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mEndGCMCOValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMCO_DEFAULT_VALUE;
        }

        // CO end high and low bytes go into 15 and 16; byte 15 carries nothing else.
        thePacket[15] |= (byte) (bytevalue >> 8 & 0xff);
        thePacket[16] |= (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mGCMCODurationValue.getText().toString()) > 250) {
                mGCMCODurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMCODurationValue.getText().toString()) < 5) {
                mGCMCODurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMCODurationValue.setText(String.valueOf(GCMCO_DEFAULT_DURATION_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mGCMCODurationValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMCO_DEFAULT_DURATION_VALUE;
        }

        // CO duration in byte 17.
        thePacket[17] |= (byte) (bytevalue & 0xff);

        try {
            // H2S values are clamped to 0..200, so each fits one byte and start and end fill bytes
            // 18 and 19 whole.
            if (Integer.parseInt(mStartGCMH2SValue.getText().toString()) > 200) {
                mStartGCMH2SValue.setText("200");
            }
            if (Integer.parseInt(mStartGCMH2SValue.getText().toString()) < 1) {
                mStartGCMH2SValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mStartGCMH2SValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMH2S_DEFAULT_VALUE;
        }

        thePacket[18] |= (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mEndGCMH2SValue.getText().toString()) > 200) {
                mEndGCMH2SValue.setText("200");
            }
            if (Integer.parseInt(mEndGCMH2SValue.getText().toString()) < 1) {
                mEndGCMH2SValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mEndGCMH2SValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMH2S_DEFAULT_VALUE;
        }

        thePacket[19] |= (byte) (bytevalue & 0xff);

        try {
            if (Integer.parseInt(mGCMH2SDurationValue.getText().toString()) > 250) {
                mGCMH2SDurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMH2SDurationValue.getText().toString()) < 5) {
                mGCMH2SDurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMH2SDurationValue.setText(String.valueOf(GCMH2S_DEFAULT_DURATION_VALUE));
        }

        try {
            bytevalue = Integer.parseInt(mGCMH2SDurationValue.getText().toString());
        } catch (NumberFormatException ex) {
            bytevalue = GCMH2S_DEFAULT_DURATION_VALUE;
        }

        // H2S duration in byte 20.
        thePacket[20] |= (byte) (bytevalue & 0xff);

        //Existing start flags: bit 0 O2, bit 1 CO, bit 2 H2S, bit 3 LEL;
        //added onto byte 13 shifted left by three
        bytevalue=0;

        // A flag counts only when the spinner's text equals the localized yes string; e.g. O2 and
        // LEL set gives 1 + 8 = 9.
        if (mExistingGCMO2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue++;
        }
        if (mExistingGCMCOStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue+=2;
        }
        if (mExistingGCMH2SStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue+=4;
        }
        if (mExistingGCMLELStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue+=8;
        }

        // The flags sit in bits 3 to 6, above the CO start high bits in bits 0 to 2. The largest
        // sum, 7 + 15*8 = 127, still fits. Example: CO start 2000 with O2 and LEL flagged gives 7
        // + 9*8 = 79.
        thePacket[13] += (byte) (bytevalue << 3 & 0xff);

        // Pushes the normalized labels back into the sliders after all bytes are set. Each
        // setProgress runs onProgressChanged, so bar colors and labels match the values just sent.
        // These parses sit outside any try and rely on the checks above having left every label
        // numeric.
        mStartGCMO2Slider.setProgress(Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")));
        mEndGCMO2Slider.setProgress(Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".", "")));
        mStartGCMCOSlider.setProgress(Integer.parseInt(mStartGCMCOValue.getText().toString()));
        mEndGCMCOSlider.setProgress(Integer.parseInt(mEndGCMCOValue.getText().toString()));
        mStartGCMH2SSlider.setProgress(Integer.parseInt(mStartGCMH2SValue.getText().toString()));
        mEndGCMH2SSlider.setProgress(Integer.parseInt(mEndGCMH2SValue.getText().toString()));
        mStartGCMLELSlider.setProgress(Integer.parseInt(mStartGCMLELValue.getText().toString()));
        mEndGCMLELSlider.setProgress(Integer.parseInt(mEndGCMLELValue.getText().toString()));

        // Byte 21 is random, 0 to 254 because nextInt(255) excludes 255, so two packets built from
        // the same form still differ in this byte and in the checksum.
        Random randomgen = new Random();
        thePacket[21] = (byte) (randomgen.nextInt(255) & 0xff);

        // Sums bytes 0 to 21 as unsigned values; the total is at most 22 * 255, far inside int
        // range.
        for (int i=0;i<22;i++) {
            checksumbyte=thePacket[i] & 0xff;
            checksum += checksumbyte;
        }

        // Byte 22 makes the low byte of the sum of all 23 bytes equal 0xFF. Example: bytes 0 to 21
        // summing to 0x1234 give a low byte of 0x34 = 52, so byte 22 is 203, and 52 + 203 = 255.
        thePacket[22]=(byte)(255-(checksum&0xff));

        return thePacket;
    }

    /**
     * Normalizes the form labels with the same clamps and formatting as buildPacket and writes
     * them into one tag-delimited string in a fixed order. It then inserts, updates or
     * soft-deletes the trend row according to saveType; the string is built for Delete too, where
     * it goes unused. A saved string starts like
     * <startgcmo2>20.8</startgcmo2><endgcmo2>20.8</endgcmo2><gcmo2duration>30</gcmo2duration>, and
     * loadtrend reads it back tag by tag.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        String tofile="";
        String tofileExistingO2Start;
        String tofileExistingCOStart;
        String tofileExistingH2SStart;
        String tofileExistingLELStart;

        String tempstring;
        // O2 start gets the same clamp, one-decimal formatting and second clamp as in buildPacket,
        // so the saved text has exactly one digit after the dot and reads as 0 to 300 tenths.
        try {
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")) > 300) {
                mStartGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")) < 1) {
                mStartGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMO2Value.setText("0.0");
        }
        tempstring=mStartGCMO2Value.getText().toString();
        tempstring.replace(" ", "");
        if (tempstring.indexOf(".")<0) {
            tempstring=tempstring+".0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")<1) {
            tempstring="0"+tempstring;
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")==(tempstring.length()-1)) {
            tempstring=tempstring+"0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")!=(tempstring.length()-2)) {
            tempstring=tempstring.substring(0,tempstring.indexOf(".")+2);
            tempstring.replace(" ", "");
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mStartGCMO2Value.setText(tempstring);
        }
        try {
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")) > 300) {
                mStartGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".","")) < 1) {
                mStartGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMO2Value.setText("0.0");
        }
        try {
            tofile = tofile + "<startgcmo2>" + mStartGCMO2Value.getText().toString() + "</startgcmo2>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<startgcmo2>0.0</startgcmo2>";
        }
        try {
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")) > 300) {
                mEndGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")) < 1) {
                mEndGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMO2Value.setText("0.0");
        }
        tempstring=mEndGCMO2Value.getText().toString();
        tempstring.replace(" ", "");
        if (tempstring.indexOf(".")<0) {
            tempstring=tempstring+".0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")<1) {
            tempstring="0"+tempstring;
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")==(tempstring.length()-1)) {
            tempstring=tempstring+"0";
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }
        if (tempstring.indexOf(".")!=(tempstring.length()-2)) {
            tempstring=tempstring.substring(0,tempstring.indexOf(".")+2);
            tempstring.replace(" ", "");
            if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                tempstring = "30.0";
            }
            mEndGCMO2Value.setText(tempstring);
        }
        try {
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")) > 300) {
                mEndGCMO2Value.setText("30.0");
            }
            if (Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")) < 1) {
                mEndGCMO2Value.setText("0.0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMO2Value.setText("0.0");
        }
        try {
            tofile = tofile + "<endgcmo2>" + mEndGCMO2Value.getText().toString() + "</endgcmo2>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<endgcmo2>0.0</endgcmo2>";
        }
        try {
            if (Integer.parseInt(mGCMO2DurationValue.getText().toString()) > 250) {
                mGCMO2DurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMO2DurationValue.getText().toString()) < 5) {
                mGCMO2DurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMO2DurationValue.setText(String.valueOf(GCMO2_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile = tofile + "<gcmo2duration>" + mGCMO2DurationValue.getText().toString() + "</gcmo2duration>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<gcmo2duration>30</gcmo2duration>";
        }
        //Save all values to English so can be loaded on any system locale instead of saving the selected value directly
        tofileExistingO2Start = getResources().getString(R.string.English_YesNoArray_Yes);
        // The stored flag is the English yes unless the spinner shows the localized no, so any
        // selection other than no is saved as yes.
        if (mExistingGCMO2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingO2Start=getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile=tofile+"<existinggcmo2start>"+tofileExistingO2Start+"</existinggcmo2start>";

        // CO, H2S and LEL values and all durations are clamped as in buildPacket and stored as the
        // integer text left in the label.
        try {
            if (Integer.parseInt(mStartGCMCOValue.getText().toString()) > 2000) {
                mStartGCMCOValue.setText("2000");
            }
            if (Integer.parseInt(mStartGCMCOValue.getText().toString()) < 1) {
                mStartGCMCOValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        }
        try {
            tofile = tofile + "<startgcmco>" + mStartGCMCOValue.getText().toString() + "</startgcmco>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<startgcmco>0</startgcmco>";
        }
        try {
            if (Integer.parseInt(mEndGCMCOValue.getText().toString()) > 2000) {
                mEndGCMCOValue.setText("2000");
            }
            if (Integer.parseInt(mEndGCMCOValue.getText().toString()) < 1) {
                mEndGCMCOValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMCOValue.setText(String.valueOf(GCMCO_DEFAULT_VALUE));
        }
        try {
            tofile = tofile + "<endgcmco>" + mEndGCMCOValue.getText().toString() + "</endgcmco>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<endgcmco>0</endgcmco>";
        }
        try {
            if (Integer.parseInt(mGCMCODurationValue.getText().toString()) > 250) {
                mGCMCODurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMCODurationValue.getText().toString()) < 5) {
                mGCMCODurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMCODurationValue.setText(String.valueOf(GCMCO_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile = tofile + "<gcmcoduration>" + mGCMCODurationValue.getText().toString() + "</gcmcoduration>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<gcmcoduration>30</gcmcoduration>";
        }
        tofileExistingCOStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingGCMCOStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingCOStart=getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile=tofile+"<existinggcmcostart>"+tofileExistingCOStart+"</existinggcmcostart>";

        try {
            if (Integer.parseInt(mStartGCMH2SValue.getText().toString()) > 200) {
                mStartGCMH2SValue.setText("200");
            }
            if (Integer.parseInt(mStartGCMH2SValue.getText().toString()) < 1) {
                mStartGCMH2SValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        }
        try {
            tofile = tofile + "<startgcmh2s>" + mStartGCMH2SValue.getText().toString() + "</startgcmh2s>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<startgcmh2s>0</startgcmh2s>";
        }
        try {
            if (Integer.parseInt(mEndGCMH2SValue.getText().toString()) > 200) {
                mEndGCMH2SValue.setText("200");
            }
            if (Integer.parseInt(mEndGCMH2SValue.getText().toString()) < 1) {
                mEndGCMH2SValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMH2SValue.setText(String.valueOf(GCMH2S_DEFAULT_VALUE));
        }
        try {
            tofile = tofile + "<endgcmh2s>" + mEndGCMH2SValue.getText().toString() + "</endgcmh2s>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<endgcmh2s>0</endgcmh2s>";
        }
        try {
            if (Integer.parseInt(mGCMH2SDurationValue.getText().toString()) > 250) {
                mGCMH2SDurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMH2SDurationValue.getText().toString()) < 5) {
                mGCMH2SDurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMH2SDurationValue.setText(String.valueOf(GCMH2S_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile = tofile + "<gcmh2sduration>" + mGCMH2SDurationValue.getText().toString() + "</gcmh2sduration>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<gcmh2sduration>30</gcmh2sduration>";
        }
        tofileExistingH2SStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingGCMH2SStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingH2SStart=getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile=tofile+"<existinggcmh2sstart>"+tofileExistingH2SStart+"</existinggcmh2sstart>";

        try {
            if (Integer.parseInt(mStartGCMLELValue.getText().toString()) > 100) {
                mStartGCMLELValue.setText("100");
            }
            if (Integer.parseInt(mStartGCMLELValue.getText().toString()) < 1) {
                mStartGCMLELValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mStartGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        }
        try {
            tofile = tofile + "<startgcmlel>" + mStartGCMLELValue.getText().toString() + "</startgcmlel>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<startgcmlel>0</startgcmlel>";
        }
        try {
            if (Integer.parseInt(mEndGCMLELValue.getText().toString()) > 100) {
                mEndGCMLELValue.setText("100");
            }
            if (Integer.parseInt(mEndGCMLELValue.getText().toString()) < 1) {
                mEndGCMLELValue.setText("0");
            }
        } catch (NumberFormatException ex) {
            mEndGCMLELValue.setText(String.valueOf(GCMLEL_DEFAULT_VALUE));
        }
        try {
            tofile = tofile + "<endgcmlel>" + mEndGCMLELValue.getText().toString() + "</endgcmlel>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<endgcmlel>0</endgcmlel>";
        }
        try {
            if (Integer.parseInt(mGCMLELDurationValue.getText().toString()) > 250) {
                mGCMLELDurationValue.setText("250");
            }
            if (Integer.parseInt(mGCMLELDurationValue.getText().toString()) < 5) {
                mGCMLELDurationValue.setText("5");
            }
        } catch (NumberFormatException ex) {
            mGCMLELDurationValue.setText(String.valueOf(GCMLEL_DEFAULT_DURATION_VALUE));
        }
        try {
            tofile = tofile + "<gcmlelduration>" + mGCMLELDurationValue.getText().toString() + "</gcmlelduration>";
        } catch (NumberFormatException ex) {
            tofile = tofile + "<gcmlelduration>30</gcmlelduration>";
        }
        tofileExistingLELStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingGCMLELStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingLELStart=getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile=tofile+"<existinggcmlelstart>"+tofileExistingLELStart+"</existinggcmlelstart>";

        // The General display label is translated to its stored name; other scenario names are
        // stored exactly as given.
        String dbScenarioName;
        dbScenarioName=scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName="-- General --";
        }

        //update case
        if (saveType.equals("Update")) {
            // Only the live row is updated, and Changed is set to 'Y'.
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(hess_advgcm_activity.this,getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        }
        //delete case, mark the trend with Changed='D'
        else if (saveType.equals("Delete")) {
            // Soft delete: the row stays in the table with Changed='D', and every read here skips
            // it.
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='GCM' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(hess_advgcm_activity.this,getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        }
        else {
            // Any saveType other than Update or Delete inserts a new live row. The create dialogs
            // have already checked that no live row with this name exists.
            dbQuery = "INSERT INTO Trends VALUES('GCM',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(hess_advgcm_activity.this,getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the Tags string of one live GCM trend, fills the form from it with a default for each
     * missing tag, then moves the sliders to match. When no row is found or its Tags is null, the
     * form is left as it is and a not-loaded toast is shown.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String tagdatafound;
        String trenddata;

        String dbScenarioName;
        dbScenarioName=scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbScenarioName="-- General --";
        }
        // If more than one live row matches, moveToFirst takes whichever row the query returns
        // first.
        dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? AND Name=?";
        Cursor sqlCursor= db.rawQuery(dbQuery, new String[]{dbScenarioName, trendName});
        if (sqlCursor.moveToFirst()){
            trenddata=sqlCursor.getString(0);
        }
        else {
            trenddata=null;
        }
        sqlCursor.close();

        if (trenddata != null) {
            //load form data
            tagdatafound = getXMLTagContents(trenddata, "<startgcmo2>", "</startgcmo2>");
            // A missing O2 start defaults to 0.0. Missing end values default to the slider maxima
            // (30.0, 2000, 200 and 100), and missing durations to 30.
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }
            mStartGCMO2Value.setText(tagdatafound);
            // Only the O2 labels get the dot formatting; CO, H2S and LEL values and the durations
            // are set from the stored text unchanged, which savetrend wrote as clamped integers.
            String tempstring=mStartGCMO2Value.getText().toString();
            tempstring.replace(" ", "");
            if (tempstring.indexOf(".")<0) {
                tempstring=tempstring+".0";
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mStartGCMO2Value.setText(tempstring);
            }
            if (tempstring.indexOf(".")<1) {
                tempstring="0"+tempstring;
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mStartGCMO2Value.setText(tempstring);
            }
            if (tempstring.indexOf(".")==(tempstring.length()-1)) {
                tempstring=tempstring+"0";
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mStartGCMO2Value.setText(tempstring);
            }
            if (tempstring.indexOf(".")!=(tempstring.length()-2)) {
                tempstring=tempstring.substring(0,tempstring.indexOf(".")+2);
                tempstring.replace(" ", "");
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mStartGCMO2Value.setText(tempstring);
            }
            tagdatafound = getXMLTagContents(trenddata, "<endgcmo2>", "</endgcmo2>");
            if (tagdatafound == null) {
                tagdatafound = "30.0";
            }
            mEndGCMO2Value.setText(tagdatafound);
            tempstring=mEndGCMO2Value.getText().toString();
            tempstring.replace(" ", "");
            if (tempstring.indexOf(".")<0) {
                tempstring=tempstring+".0";
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mEndGCMO2Value.setText(tempstring);
            }
            if (tempstring.indexOf(".")<1) {
                tempstring="0"+tempstring;
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mEndGCMO2Value.setText(tempstring);
            }
            if (tempstring.indexOf(".")==(tempstring.length()-1)) {
                tempstring=tempstring+"0";
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mEndGCMO2Value.setText(tempstring);
            }
            if (tempstring.indexOf(".")!=(tempstring.length()-2)) {
                tempstring=tempstring.substring(0,tempstring.indexOf(".")+2);
                tempstring.replace(" ", "");
                if (Integer.parseInt(tempstring.replace(".","")) > 300) {
                    tempstring = "30.0";
                }
                mEndGCMO2Value.setText(tempstring);
            }
            // Durations are not range-checked here; the next buildPacket or savetrend clamps them
            // to 5..250.
            tagdatafound = getXMLTagContents(trenddata, "<gcmo2duration>", "</gcmo2duration>");
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mGCMO2DurationValue.setText(tagdatafound);
            // A missing flag counts as yes. The English yes selects position 0 and anything else
            // position 1, which matches savetrend storing the flags in English whatever the
            // current locale.
            tagdatafound = getXMLTagContents(trenddata, "<existinggcmo2start>", "</existinggcmo2start>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingGCMO2Start.setSelection(0);
            }
            else {
                mExistingGCMO2Start.setSelection(1);
            }
            tagdatafound = getXMLTagContents(trenddata, "<startgcmco>", "</startgcmco>");
            if (tagdatafound == null) {
                tagdatafound = "0";
            }
            mStartGCMCOValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endgcmco>", "</endgcmco>");
            if (tagdatafound == null) {
                tagdatafound = "2000";
            }
            mEndGCMCOValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<gcmcoduration>", "</gcmcoduration>");
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mGCMCODurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<existinggcmcostart>", "</existinggcmcostart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingGCMCOStart.setSelection(0);
            }
            else {
                mExistingGCMCOStart.setSelection(1);
            }
            tagdatafound = getXMLTagContents(trenddata, "<startgcmh2s>", "</startgcmh2s>");
            if (tagdatafound == null) {
                tagdatafound = "0";
            }
            mStartGCMH2SValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endgcmh2s>", "</endgcmh2s>");
            if (tagdatafound == null) {
                tagdatafound = "200";
            }
            mEndGCMH2SValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<gcmh2sduration>", "</gcmh2sduration>");
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mGCMH2SDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<existinggcmh2sstart>", "</existinggcmh2sstart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingGCMH2SStart.setSelection(0);
            }
            else {
                mExistingGCMH2SStart.setSelection(1);
            }
            tagdatafound = getXMLTagContents(trenddata, "<startgcmlel>", "</startgcmlel>");
            if (tagdatafound == null) {
                tagdatafound = "0";
            }
            mStartGCMLELValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<endgcmlel>", "</endgcmlel>");
            if (tagdatafound == null) {
                tagdatafound = "100";
            }
            mEndGCMLELValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<gcmlelduration>", "</gcmlelduration>");
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mGCMLELDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata, "<existinggcmlelstart>", "</existinggcmlelstart>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingGCMLELStart.setSelection(0);
            }
            else {
                mExistingGCMLELStart.setSelection(1);
            }

            // These parses are outside any try, so every loaded label must be integer text once
            // the dot is removed from O2. setProgress then fires onProgressChanged, which recolors
            // the bars and rewrites the labels in slider format.
            mStartGCMO2Slider.setProgress(Integer.parseInt(mStartGCMO2Value.getText().toString().replace(".", "")));
            mEndGCMO2Slider.setProgress(Integer.parseInt(mEndGCMO2Value.getText().toString().replace(".","")));
            mStartGCMCOSlider.setProgress(Integer.parseInt(mStartGCMCOValue.getText().toString()));
            mEndGCMCOSlider.setProgress(Integer.parseInt(mEndGCMCOValue.getText().toString()));
            mStartGCMH2SSlider.setProgress(Integer.parseInt(mStartGCMH2SValue.getText().toString()));
            mEndGCMH2SSlider.setProgress(Integer.parseInt(mEndGCMH2SValue.getText().toString()));
            mStartGCMLELSlider.setProgress(Integer.parseInt(mStartGCMLELValue.getText().toString()));
            mEndGCMLELSlider.setProgress(Integer.parseInt(mEndGCMLELValue.getText().toString()));
            Toast.makeText(hess_advgcm_activity.this,getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        }
        else {
            // Reached when no live row matched or its Tags column was null, as happens for a
            // rename copy of a row that could not be read.
            Toast.makeText(hess_advgcm_activity.this,getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first occurrence of startTag and the first occurrence of
     * endTag, or null when either is absent; adjacent tags give an empty string. There is no
     * escaping or nesting, and the end tag must follow the start tag. Example:
     * <gcmaddr>1A2B</gcmaddr> with those tags gives 1A2B.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        int taStart,taEnd;
        String tagContents=null;

        taStart=data.indexOf(startTag);
        taEnd=data.indexOf(endTag);

        if (taStart>=0 && taEnd>=0) {
            tagContents=data.substring(taStart+startTag.length(),taEnd);
        }
        return tagContents;
    }

}
