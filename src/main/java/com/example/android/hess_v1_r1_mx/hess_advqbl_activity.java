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
import java.util.Random;

public class hess_advqbl_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "hess_advqbl_act";
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private SeekBar mStartQBLWEIGHEDSlider, mEndQBLWEIGHEDSlider, mStartQBLVDRAPESlider, mEndQBLVDRAPESlider;
    private TextView mStartQBLWEIGHEDValue, mEndQBLWEIGHEDValue, mStartQBLVDRAPEValue, mEndQBLVDRAPEValue;
    private TextView mQBLWEIGHEDDurationValue, mQBLVDRAPEDurationValue;
    private Spinner mExistingQBLWEIGHEDStart, mExistingQBLVDRAPEStart;
    private Toolbar toolbar;
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid
            .fromString("00001800-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private static final int QBLWEIGHED_DEFAULT_VALUE = 0, QBLVDRAPE_DEFAULT_VALUE = 0;
    private static final int QBLWEIGHED_DEFAULT_DURATION_VALUE = 30,
            QBLVDRAPE_DEFAULT_DURATION_VALUE = 30;
    //-------time that advertise started
    private long advertiseStarted = System.currentTimeMillis();
    private static final int advertiseTimeout = 1500; //milliseconds
    //--------only let transmit button be clicked at a fixed rate
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();
    //--------link to database for save/load trends
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "TrendsDB";
    private String dbQuery;
    //--------Character values for QBL specific packet
    char deviceType = '\0';
    char transactionType = '\0';
    char deviceAddressMSB = '\0',
            deviceAddressLSB = '\0';
    //--------Various strings for chosen items
    private String loadScenarioChosen = null, loadTrendChosen = null,
            changeScenarioChosen = null, changeTrendChosen = null,
            renameScenarioChosen = null, renameTrendChosen = null;

    /*
     * Set up the value displays, sliders and spinners, open the trend database,
     * and pull in the stored QBL unit address.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hess_advqbl_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartQBLWEIGHEDValue = (TextView) this.findViewById(R.id.QBLWEIGHEDstart);
        mEndQBLWEIGHEDValue = (TextView) this.findViewById(R.id.QBLWEIGHEDend);
        mQBLWEIGHEDDurationValue = (TextView) this.findViewById(R.id.QBLWEIGHEDduration);
        mStartQBLVDRAPEValue = (TextView) this.findViewById(R.id.QBLVDRAPEstart);
        mEndQBLVDRAPEValue = (TextView) this.findViewById(R.id.QBLVDRAPEend);
        mQBLVDRAPEDurationValue = (TextView) this.findViewById(R.id.QBLVDRAPEduration);

        mStartQBLWEIGHEDValue.setText(String.valueOf(QBLWEIGHED_DEFAULT_VALUE));
        mStartQBLVDRAPEValue.setText(String.valueOf(QBLVDRAPE_DEFAULT_VALUE));
        mEndQBLWEIGHEDValue.setText(String.valueOf(QBLWEIGHED_DEFAULT_VALUE));
        mEndQBLVDRAPEValue.setText(String.valueOf(QBLVDRAPE_DEFAULT_VALUE));
        mQBLWEIGHEDDurationValue.setText(String.valueOf(QBLWEIGHED_DEFAULT_DURATION_VALUE));
        mQBLVDRAPEDurationValue.setText(String.valueOf(QBLVDRAPE_DEFAULT_DURATION_VALUE));

        mStartQBLWEIGHEDSlider = (SeekBar) this.findViewById(R.id.QBLWEIGHEDstartslider);
        mStartQBLVDRAPESlider = (SeekBar) this.findViewById(R.id.QBLVDRAPEstartslider);
        mEndQBLWEIGHEDSlider = (SeekBar) this.findViewById(R.id.QBLWEIGHEDendslider);
        mEndQBLVDRAPESlider = (SeekBar) this.findViewById(R.id.QBLVDRAPEendslider);
        mStartQBLWEIGHEDSlider.setMax(4000);
        mStartQBLWEIGHEDSlider.setOnSeekBarChangeListener(this);
        mStartQBLWEIGHEDSlider.setProgress(QBLWEIGHED_DEFAULT_VALUE);
        mEndQBLWEIGHEDSlider.setMax(4000);
        mEndQBLWEIGHEDSlider.setOnSeekBarChangeListener(this);
        mEndQBLWEIGHEDSlider.setProgress(QBLWEIGHED_DEFAULT_VALUE);
        mStartQBLVDRAPESlider.setMax(4000);
        mStartQBLVDRAPESlider.setOnSeekBarChangeListener(this);
        mStartQBLVDRAPESlider.setProgress(QBLVDRAPE_DEFAULT_VALUE);
        mEndQBLVDRAPESlider.setMax(4000);
        mEndQBLVDRAPESlider.setOnSeekBarChangeListener(this);
        mEndQBLVDRAPESlider.setProgress(QBLVDRAPE_DEFAULT_VALUE);

        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingQBLWEIGHEDStart = (Spinner) this.findViewById(R.id.QBLWEIGHEDexistingstart);
        mExistingQBLWEIGHEDStart.setAdapter(yesnoAdapter);
        mExistingQBLWEIGHEDStart.setSelection(1);
        mExistingQBLVDRAPEStart = (Spinner) this.findViewById(R.id.QBLVDRAPEexistingstart);
        mExistingQBLVDRAPEStart.setAdapter(yesnoAdapter);
        mExistingQBLVDRAPEStart.setSelection(1);

        final BluetoothManager mBluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        //connect to the database of trends, create the Trends table if it does not exist
        db = this.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends" +
                "(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);

        String filename = "hesssettings.txt";
        String settingsdata = " ";
        try {
            DataInputStream dis = new DataInputStream(this.openFileInput(filename));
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
        String qbladdr = getXMLTagContents(settingsdata, "<qbladdr>", "</qbladdr>");
        if (qbladdr == null) qbladdr = "0000";
        //-------- convert the 4-digit hex address into 2 char values for deviceAddressMSB and deviceAddressLSB
        deviceAddressMSB = (char) Integer.parseInt(qbladdr.substring(0, 2), 16);
        deviceAddressLSB = (char) Integer.parseInt(qbladdr.substring(2, 4), 16);
        deviceType = '\u001d';
        transactionType = '\u0002';
        //-------- and update the textview display for the address
        TextView displayQBLAddr = (TextView) this.findViewById(R.id.qblunitaddress);
        displayQBLAddr.setText(getResources().getString(R.string.System_UnitAddressQBL)+qbladdr);
    }

    /*
     * If Bluetooth is not enabled, prompt the user to enable it and close the activity. If it's enabled,
     * check that this phone has Bluetooth LE support, and close the activity if it doesn't.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (clickWait+transmitClickDelay < System.currentTimeMillis()) transmitClickable = true; //handle the tap rate limiting, then re-enable at allowed rate.

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else if (!getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /*
     * If the user leaves, stop advertising.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAdvertising();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    /*
     * Start advertising a packet of information. Set up the advertise mode, then the
     * packet that drives it. From there, a timer makes sure the advertise is stopped
     * after its intended rapid-fire transmit. This only starts from the Transmit button onClick method
     */
    private void startAdvertising() {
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
                .addManufacturerData(65535, buildPacket())
                .build();

        if (isBluetoothAvailable()) {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
        }

        //note when the advertise started, to be compared with the current time so the advertise timeout
        //doesn't turn off the advertiser if a newer packet was sent out.
        advertiseStarted = System.currentTimeMillis();

        //after the duration, stop the advertising
        Handler advertiseEnd = new Handler();
        advertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout)
                    stopAdvertising(); //don't kill a new advertise with the old advertise timer
            }
        }, advertiseTimeout);
    }

    /*
     * Stop advertising.
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    /*
     * Stop any running advertise and start a new one with the current control values.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    /*
     * Callback handles success or failure events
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

    /*
     * Make sure bluetooth is available (not on a plane or anything)
     */
    private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /*
     * When the transmit button is clicked, flash the transmit button color for 2 seconds
     * and send one packet rapid-fire for 1.5 seconds. Also stop advertising after 5 seconds.
     */
    public void onQBLClick(View v) {
        transmitClickable = false;
        if (clickWait+transmitClickDelay < System.currentTimeMillis()) transmitClickable = true; //handle the tap rate limiting, then re-enable at allowed rate.
        if (transmitClickable) {
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) this.findViewById(R.id.QBLButton);

            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start(); //then color button back to normal; start() begins the animation

            restartAdvertising();
        }

        //----only keep advertising for 5 seconds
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

    /*
     * If the Save Trend button is pushed, prompt to choose an existing scenario or add a new one
     */
    public void onSaveTrendClick(View v) {

        List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        //----populate the scenario list
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {

                changeScenarioChosen = scenarioNames[itemchosen].toString();

                if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {
                    //if they want to create a new scenario, pop them here
                    LayoutInflater newtrendinflater = LayoutInflater.from(hess_advqbl_activity.this);
                    View scenarioEntryView = newtrendinflater.inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName =
                            (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName =
                            (EditText) scenarioEntryView.findViewById(R.id.trendName);
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advqbl_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    //create the item in the database
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            int okToCreate = 1;
                            String notOKReason = "";
                            //----check if anything is blank
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            //----check if scenario already exists
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{createScenarioName});
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();
                            //----if it's not blank and it's a unique scenario, go ahead and create it
                            if (okToCreate > 0)
                                savetrend(createScenarioName, createTrendName, "Insert");
                            else
                                Toast.makeText(hess_advqbl_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                        }
                    });
                    //if none is created, just cancel
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    createScenario.show();
                } else {

                    List<String> trendItems = new ArrayList<>();
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                        dbSelectScenarioChosen = "-- General --";
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advqbl_activity.this);
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    //----populate the trend list for a particular scenario, user must either update one in the list, create a new one, or delete one
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int itemchosen) {

                            changeTrendChosen = trendNames[itemchosen].toString();

                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                //if they want to create a new trend, pop them here
                                LayoutInflater newtrendinflater = LayoutInflater.from(hess_advqbl_activity.this);
                                View trendEntryView = newtrendinflater.inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advqbl_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                //----prevent duplicates of the trend
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";
                                        //----check if anything is blank
                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }
                                        //----check if trend already exists
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                                            dbSelectScenarioChosen = "-- General --";
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, createTrendName});
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();
                                        //----if not blank or a duplicate, then create it
                                        if (okToCreate > 0)
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        else
                                            Toast.makeText(hess_advqbl_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                createTrend.show();
                            } else {
                                //otherwise they're updating an existing one or deleting an existing one
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advqbl_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                    }
                                });
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Delete");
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

    /*
     * If the Load Trend button is pushed, prompt to load one of the saved scenarios
     */
    public void onLoadTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery,null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        //----populate the scenario list
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                loadScenarioChosen = scenarioNames[itemchosen].toString();

                List<String> trendItems = new ArrayList<>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                    dbSelectScenarioChosen = "-- General --";
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advqbl_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
                //----populate the trend list for a particular scenario
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        loadTrendChosen = trendNames[itemchosen].toString();
                        loadtrend(loadScenarioChosen, loadTrendChosen);
                    }
                });
                //-------- if a scenario has no trends, tell the user that there aren't any
                if (sqlCursor.getCount() > 0)
                    chooseTrend.show();
                else
                    Toast.makeText(hess_advqbl_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
    }

    /*
     * If the Rename Trend button is pushed, prompt to choose a scenario and then trend, and then rename that trend
     * to a different string to retain the same scenario and trend settings
     */
    public void onRenameTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        //----populate the scenario list
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                renameScenarioChosen = scenarioNames[itemchosen].toString();

                List<String> trendItems = new ArrayList<>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                    dbSelectScenarioChosen = "-- General --";
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advqbl_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
                //----populate the trend list for a particular scenario
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen = trendNames[itemchosen].toString();

                        LayoutInflater newtrendinflater = LayoutInflater.from(hess_advqbl_activity.this);
                        View trendEntryView = newtrendinflater.inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                        trendName.setText(renameTrendChosen); //add that chosen trend name to the new name for editing
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advqbl_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        //----prevent duplicates of the trend
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String renameTrendName = trendName.getText().toString();
                                int okToRename = 1;
                                String notOKReason = "";
                                //----check if anything is blank
                                if (renameTrendName.isEmpty() || renameTrendName.equals(" ")) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                }
                                //----check if trend already exists
                                String dbSelectScenarioChosen = renameScenarioChosen;
                                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                                    dbSelectScenarioChosen = "-- General --";
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? AND Name=?";
                                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                                if (sqlCursor.getCount() > 0) {
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();
                                //----if it's not blank and it's a unique name, copy the trend under the new name
                                //----and mark the old one as deleted
                                if (okToRename > 0) {
                                    //----get the body of the original trend for the new trend
                                    String trenddata = null;
                                    dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? AND Name=?";
                                    sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                    if (sqlCursor.moveToFirst())
                                        trenddata = sqlCursor.getString(0);
                                    sqlCursor.close();
                                    //----create the new trend
                                    dbQuery = "INSERT INTO Trends VALUES('QBL',?,?,?,'Y');";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, String.valueOf(trenddata)});
                                    //----quietly remove the old trend from the list
                                    dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='QBL' AND Scenario=? AND Name=?";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});
                                    Toast.makeText(hess_advqbl_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                                } else
                                    Toast.makeText(hess_advqbl_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                            }
                        });
                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        renameTrend.show();
                    }
                });
                //-------- if a scenario has no trends, tell the user that there aren't any
                if (sqlCursor.getCount() > 0)
                    chooseTrend.show();
                else
                    Toast.makeText(hess_advqbl_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
    }

    /*
     * When a slider moves, recolor it and show its new value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(mStartQBLWEIGHEDSlider)) {
            setQBLWEIGHEDSliderColor(progress, mStartQBLWEIGHEDSlider);
            mStartQBLWEIGHEDValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndQBLWEIGHEDSlider)) {
            setQBLWEIGHEDSliderColor(progress, mEndQBLWEIGHEDSlider);
            mEndQBLWEIGHEDValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mStartQBLVDRAPESlider)) {
            setQBLVDRAPESliderColor(progress, mStartQBLVDRAPESlider);
            mStartQBLVDRAPEValue.setText(String.valueOf(progress));
        } else if (seekBar.equals(mEndQBLVDRAPESlider)) {
            setQBLVDRAPESliderColor(progress, mEndQBLVDRAPESlider);
            mEndQBLVDRAPEValue.setText(String.valueOf(progress));
        }
    }

    /*
     * If someone starts moving a slider, re-enable the transmit button once the click delay has passed.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (clickWait+transmitClickDelay < System.currentTimeMillis()) transmitClickable = true; //handle the tap rate limiting, then re-enable at allowed rate.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Nothing happens here
    }

    /*
     * Map the QBL WEIGHED slider progress to a color running from blue through cyan, green and yellow to red.
     */
    public void setQBLWEIGHEDSliderColor(Integer progress, SeekBar seekbar) {
        int scaledProgress;
        if (progress<=2000) {
            scaledProgress = progress/20;
            if (progress<=1000)
                setProgressBarColor(seekbar,Color.rgb(0,255-((100-scaledProgress*2)*2),255));
            else
                setProgressBarColor(seekbar,Color.rgb(0,255,255-((scaledProgress-50)*2*2)));
        } else {
            scaledProgress = progress/20-100;
            if (progress<=3000)
                setProgressBarColor(seekbar,Color.rgb(255-((100-scaledProgress*2)*2),255,0));
            else
                setProgressBarColor(seekbar,Color.rgb(255,255-((scaledProgress-50)*2*2),0));
        }
    }

    /*
     * Map the QBL VDRAPE slider progress to a color running from blue through cyan, green and yellow to red.
     */
    public void setQBLVDRAPESliderColor(Integer progress, SeekBar seekbar) {
        int scaledProgress;
        if (progress<=2000) {
            scaledProgress = progress/20;
            if (progress<=1000)
                setProgressBarColor(seekbar,Color.rgb(0,255-((100-scaledProgress*2)*2),255));
            else
                setProgressBarColor(seekbar,Color.rgb(0,255,255-((scaledProgress-50)*2*2)));
        } else {
            scaledProgress = progress/20-100;
            if (progress<=3000)
                setProgressBarColor(seekbar,Color.rgb(255-((100-scaledProgress*2)*2),255,0));
            else
                setProgressBarColor(seekbar,Color.rgb(255,255-((scaledProgress-50)*2*2),0));
        }
    }

    /*
     * Update the specific seekbar color to the desired one. This refers to the shape drawable that the
     * seekBar shape was assigned to.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        LayerDrawable d0 = (LayerDrawable)seekbar.getProgressDrawable();
        ClipDrawable d1;
        d1 = (ClipDrawable)d0.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /*
     * Assemble the 23-byte advertise packet from the current control values, clamping them into range,
     * and finish it with a checksum byte.
     */
    private byte[] buildPacket() {
        byte[] thePacket = new byte[23];
        thePacket[0] = 1;
        thePacket[1] = 0;
        thePacket[2] = 0;
        thePacket[3] = (byte) deviceType;
        thePacket[4] = (byte) deviceAddressMSB;
        thePacket[5] = (byte) deviceAddressLSB;
        thePacket[6] = (byte) transactionType;
        int bytevalue=0;
        try {
            if (Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString())>4000)
                mStartQBLWEIGHEDValue.setText("4000");
            if (Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString())<1)
                mStartQBLWEIGHEDValue.setText("0");
        } catch (NumberFormatException e) {
            mStartQBLWEIGHEDValue.setText((String.valueOf(0)));
        }
        try {
            bytevalue = Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString());
        } catch (NumberFormatException e) {
            //----keep the default value
        }
        thePacket[7] = (byte) ((bytevalue >> 8) & 0xFF); //brings out the MSB
        thePacket[8] = (byte) (bytevalue & 0xFF); //brings out the LSB
        bytevalue=0;
        try {
            if (Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString())>4000)
                mEndQBLWEIGHEDValue.setText("4000");
            if (Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString())<1)
                mEndQBLWEIGHEDValue.setText("0");
        } catch (NumberFormatException e) {
            mEndQBLWEIGHEDValue.setText((String.valueOf(0)));
        }
        try {
            bytevalue = Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString());
        } catch (NumberFormatException e) {
            //----keep the default value
        }
        thePacket[9] = (byte) ((bytevalue >> 8) & 0xFF); //brings out the MSB
        thePacket[10] = (byte) (bytevalue & 0xFF); //brings out the LSB
        try {
            if (Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString())>250)
                mQBLWEIGHEDDurationValue.setText("250");
            if (Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString())<5)
                mQBLWEIGHEDDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mQBLWEIGHEDDurationValue.setText((String.valueOf(30)));
        }
        bytevalue=30;
        try {
            bytevalue = Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString());
        } catch (NumberFormatException e) {
            //----keep the default value
        }
        thePacket[11] = (byte) (bytevalue & 0xFF); //brings out the LSB
        bytevalue=1;
        if (!mExistingQBLWEIGHEDStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) bytevalue=0;
        thePacket[12] = (byte) (bytevalue & 0xFF); //brings out the LSB
        try {
            if (Integer.parseInt(mStartQBLVDRAPEValue.getText().toString())>4000)
                mStartQBLVDRAPEValue.setText("4000");
            if (Integer.parseInt(mStartQBLVDRAPEValue.getText().toString())<1)
                mStartQBLVDRAPEValue.setText("0");
        } catch (NumberFormatException e) {
            mStartQBLVDRAPEValue.setText((String.valueOf(0)));
        }
        bytevalue=0;
        try {
            bytevalue = Integer.parseInt(mStartQBLVDRAPEValue.getText().toString());
        } catch (NumberFormatException e) {
            //----keep the default value
        }
        thePacket[13] = (byte) ((bytevalue >> 8) & 0xFF); //brings out the MSB
        thePacket[14] = (byte) (bytevalue & 0xFF); //brings out the LSB
        try {
            if (Integer.parseInt(mEndQBLVDRAPEValue.getText().toString())>4000)
                mEndQBLVDRAPEValue.setText("4000");
            if (Integer.parseInt(mEndQBLVDRAPEValue.getText().toString())<1)
                mEndQBLVDRAPEValue.setText("0");
        } catch (NumberFormatException e) {
            mEndQBLVDRAPEValue.setText((String.valueOf(0)));
        }
        bytevalue=0;
        try {
            bytevalue = Integer.parseInt(mEndQBLVDRAPEValue.getText().toString());
        } catch (NumberFormatException e) {
            //----keep the default value
        }
        thePacket[15] = (byte) ((bytevalue >> 8) & 0xFF); //brings out the MSB
        thePacket[16] = (byte) (bytevalue & 0xFF); //brings out the LSB
        try {
            if (Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString())>250)
                mQBLVDRAPEDurationValue.setText("250");
            if (Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString())<5)
                mQBLVDRAPEDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mQBLVDRAPEDurationValue.setText((String.valueOf(30)));
        }
        bytevalue=30;
        try {
            bytevalue = Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString());
        } catch (NumberFormatException e) {
            //----keep the default value
        }
        thePacket[17] = (byte) (bytevalue & 0xFF); //brings out the LSB
        bytevalue=1;
        if (!mExistingQBLVDRAPEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) bytevalue=0;
        thePacket[18] = (byte) (bytevalue & 0xFF); //brings out the LSB

        //-------- sync the sliders with the clamped values
        mStartQBLWEIGHEDSlider.setProgress(Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString()));
        mEndQBLWEIGHEDSlider.setProgress(Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString()));
        mStartQBLVDRAPESlider.setProgress(Integer.parseInt(mStartQBLVDRAPEValue.getText().toString()));
        mEndQBLVDRAPESlider.setProgress(Integer.parseInt(mEndQBLVDRAPEValue.getText().toString()));

        thePacket[19] = 0;
        thePacket[20] = 0;

        //random byte so that repeated packets with the same settings still differ
        thePacket[21] = (byte) (new Random().nextInt(255) & 0xFF);

        //checksum: add up packet bytes 0-21 and store 255 minus the low byte of the sum
        int checksum=0;
        for (int i=0;i<22;i++) {
            int checksumByte = thePacket[i] & 0xFF;
            checksum += checksumByte;
        }
        thePacket[22] = (byte)(255-(checksum & 0xFF));

        return thePacket;
    }

    /*
     * Insert, update or delete a trend for the given scenario. Trend values are stored as tagged text.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        String tofile="";
        try {
            if (Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString())>4000)
                mStartQBLWEIGHEDValue.setText("4000");
            if (Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString())<1)
                mStartQBLWEIGHEDValue.setText("0");
        } catch (NumberFormatException e) {
            mStartQBLWEIGHEDValue.setText(String.valueOf(0));
        }
        try {
            tofile = tofile + "<startqblweighed>" + mStartQBLWEIGHEDValue.getText().toString() + "</startqblweighed>";
        } catch (NumberFormatException e) {
            tofile = tofile + "<startqblweighed>0</startqblweighed>";
        }
        try {
            if (Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString())>4000)
                mEndQBLWEIGHEDValue.setText("4000");
            if (Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString())<1)
                mEndQBLWEIGHEDValue.setText("0");
        } catch (NumberFormatException e) {
            mEndQBLWEIGHEDValue.setText(String.valueOf(0));
        }
        try {
            tofile = tofile + "<endqblweighed>" + mEndQBLWEIGHEDValue.getText().toString() + "</endqblweighed>";
        } catch (NumberFormatException e) {
            tofile = tofile + "<endqblweighed>0</endqblweighed>";
        }
        try {
            if (Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString())>250)
                mQBLWEIGHEDDurationValue.setText("250");
            if (Integer.parseInt(mQBLWEIGHEDDurationValue.getText().toString())<5)
                mQBLWEIGHEDDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mQBLWEIGHEDDurationValue.setText(String.valueOf(30));
        }
        try {
            tofile = tofile + "<qblweighedduration>" + mQBLWEIGHEDDurationValue.getText().toString() + "</qblweighedduration>";
        } catch (NumberFormatException e) {
            tofile = tofile + "<qblweighedduration>30</qblweighedduration>";
        }
        //stored in English regardless of the display language of the spinner
        String tofileExistingQBLWEIGHEDStart=getResources().getString(R.string.English_YesNoArray_Yes);
        if(mExistingQBLWEIGHEDStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))
            tofileExistingQBLWEIGHEDStart=getResources().getString(R.string.English_YesNoArray_No);
        tofile = tofile + "<existingqblweighedstart>" + tofileExistingQBLWEIGHEDStart + "</existingqblweighedstart>";
        try {
            if (Integer.parseInt(mStartQBLVDRAPEValue.getText().toString())>4000)
                mStartQBLVDRAPEValue.setText("4000");
            if (Integer.parseInt(mStartQBLVDRAPEValue.getText().toString())<1)
                mStartQBLVDRAPEValue.setText("0");
        } catch (NumberFormatException e) {
            mStartQBLVDRAPEValue.setText(String.valueOf(0));
        }
        try {
            tofile = tofile + "<startqblvdrape>" + mStartQBLVDRAPEValue.getText().toString() + "</startqblvdrape>";
        } catch (NumberFormatException e) {
            tofile = tofile + "<startqblvdrape>0</startqblvdrape>";
        }
        try {
            if (Integer.parseInt(mEndQBLVDRAPEValue.getText().toString())>4000)
                mEndQBLVDRAPEValue.setText("4000");
            if (Integer.parseInt(mEndQBLVDRAPEValue.getText().toString())<1)
                mEndQBLVDRAPEValue.setText("0");
        } catch (NumberFormatException e) {
            mEndQBLVDRAPEValue.setText(String.valueOf(0));
        }
        try {
            tofile = tofile + "<endqblvdrape>" + mEndQBLVDRAPEValue.getText().toString() + "</endqblvdrape>";
        } catch (NumberFormatException e) {
            tofile = tofile + "<endqblvdrape>0</endqblvdrape>";
        }
        try {
            if (Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString())>250)
                mQBLVDRAPEDurationValue.setText("250");
            if (Integer.parseInt(mQBLVDRAPEDurationValue.getText().toString())<5)
                mQBLVDRAPEDurationValue.setText("5");
        } catch (NumberFormatException e) {
            mQBLVDRAPEDurationValue.setText(String.valueOf(30));
        }
        try {
            tofile = tofile + "<qblvdrapeduration>" + mQBLVDRAPEDurationValue.getText().toString() + "</qblvdrapeduration>";
        } catch (NumberFormatException e) {
            tofile = tofile + "<qblvdrapeduration>30</qblvdrapeduration>";
        }
        //stored in English regardless of the display language of the spinner
        String tofileExistingQBLVDRAPEStart=getResources().getString(R.string.English_YesNoArray_Yes);
        if(mExistingQBLVDRAPEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No)))
            tofileExistingQBLVDRAPEStart=getResources().getString(R.string.English_YesNoArray_No);
        tofile = tofile + "<existingqblvdrapestart>" + tofileExistingQBLVDRAPEStart + "</existingqblvdrapestart>";
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName="-- General --";
        if (saveType.equals("Update")) {
            dbQuery="UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        } else if (saveType.equals("Delete")) {
            dbQuery="UPDATE Trends SET Changed='D' WHERE Type='QBL' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        } else {
            dbQuery="INSERT INTO Trends VALUES('QBL',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Load the trend settings if everything goes right, or if there's an issue then leave them as is
     */
    public void loadtrend(String scenarioName, String trendName) {
        String dataelementfound = "";
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName="-- General --";
        dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbScenarioName, trendName});
        String trenddata=null;
        if (sqlCursor.moveToFirst()) trenddata = sqlCursor.getString(0);
        sqlCursor.close();
        if (trenddata!=null) {
            dataelementfound = getXMLTagContents(trenddata, "<startqblweighed>", "</startqblweighed>");
            if (dataelementfound==null) dataelementfound = "0";
            mStartQBLWEIGHEDValue.setText(dataelementfound);
            dataelementfound = getXMLTagContents(trenddata, "<endqblweighed>", "</endqblweighed>");
            if (dataelementfound==null) dataelementfound = "4000";
            mEndQBLWEIGHEDValue.setText(dataelementfound);
            dataelementfound = getXMLTagContents(trenddata, "<qblweighedduration>", "</qblweighedduration>");
            if (dataelementfound==null) dataelementfound = "30";
            mQBLWEIGHEDDurationValue.setText(dataelementfound);
            dataelementfound = getXMLTagContents(trenddata, "<existingqblweighedstart>", "</existingqblweighedstart>");
            if (dataelementfound==null) dataelementfound = getResources().getString(R.string.English_YesNoArray_Yes);
            if (dataelementfound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) mExistingQBLWEIGHEDStart.setSelection(0);
            else mExistingQBLWEIGHEDStart.setSelection(1);
            dataelementfound = getXMLTagContents(trenddata, "<startqblvdrape>", "</startqblvdrape>");
            if (dataelementfound==null) dataelementfound = "0";
            mStartQBLVDRAPEValue.setText(dataelementfound);
            dataelementfound = getXMLTagContents(trenddata, "<endqblvdrape>", "</endqblvdrape>");
            if (dataelementfound==null) dataelementfound = "4000";
            mEndQBLVDRAPEValue.setText(dataelementfound);
            dataelementfound = getXMLTagContents(trenddata, "<qblvdrapeduration>", "</qblvdrapeduration>");
            if (dataelementfound==null) dataelementfound = "30";
            mQBLVDRAPEDurationValue.setText(dataelementfound);
            dataelementfound = getXMLTagContents(trenddata, "<existingqblvdrapestart>", "</existingqblvdrapestart>");
            if (dataelementfound==null) dataelementfound = getResources().getString(R.string.English_YesNoArray_Yes);
            if (dataelementfound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) mExistingQBLVDRAPEStart.setSelection(0);
            else mExistingQBLVDRAPEStart.setSelection(1);

            mStartQBLWEIGHEDSlider.setProgress(Integer.parseInt(mStartQBLWEIGHEDValue.getText().toString()));
            mEndQBLWEIGHEDSlider.setProgress(Integer.parseInt(mEndQBLWEIGHEDValue.getText().toString()));
            mStartQBLVDRAPESlider.setProgress(Integer.parseInt(mStartQBLVDRAPEValue.getText().toString()));
            mEndQBLVDRAPESlider.setProgress(Integer.parseInt(mEndQBLVDRAPEValue.getText().toString()));

            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
    }

    //--------utility method to extract the tag contents from the user settings
    public String getXMLTagContents(String data,String startTag,String endTag) {
        String tagContents=null;
        int taStart=data.indexOf(startTag);
        int taEnd=data.indexOf(endTag);
        if (taStart>=0 && taEnd>=0) {
            tagContents=data.substring(taStart+startTag.length(),taEnd);
        }
        return tagContents;
    }
}
