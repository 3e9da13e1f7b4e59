/*
 * Drives an EKG simulator control screen. Sliders, text fields and spinners set the pulse range,
 * the durations, the rhythm types and the irregular-beat choices. The transmit button packs them
 * into a 23-byte manufacturer-data block and sends it as a short, non-connectable Bluetooth LE
 * advertisement. The unit address in that block is read once, at creation, from a tagged settings
 * file. The same control values can be saved as tagged text in the SQLite table Trends, keyed by
 * type EKG, scenario and trend name, then loaded, updated, renamed or marked deleted through
 * chains of AlertDialogs.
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
import java.util.Random;

/**
 * Registers itself as the change listener of both pulse sliders, and onProgressChanged tells them
 * apart by identity. The text views, not the sliders, hold the values that buildPacket and
 * savetrend read. The sliders only feed and mirror those views.
 */
public class hess_advekg_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "hess_advekg_act";
    /**
     * startAdvertising posts a stop check after this many milliseconds. Both stop checks compare
     * the clock against advertiseStarted plus this value.
     */
    private static final int advertiseTimeout = 1500; // Time, in milliseconds, to advertise for each transmit
    /**
     * Sent as the advertised service UUID next to the manufacturer data; nothing in this class
     * reads it back.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE =
            ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Time of the latest startAdvertising call, shared with the delayed stop runnables. Each start
     * moves it forward, so a stop check posted by an older start finds the window still open and
     * leaves the newer broadcast running. It is set even when Bluetooth was unavailable and
     * nothing started.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * onEKGClick recomputes this flag from clickWait on each click before it uses it, so the
     * values written in onResume and onStartTrackingTouch are replaced there anyway.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000; // Delay between clicks in milliseconds
    /**
     * Time of the last accepted transmit click. A click is accepted only when more than
     * transmitClickDelay ms have passed since then. With clicks at 0, 600 and 1200 ms, the 600 ms
     * click fails 0 + 1000 < 600 and is ignored, and the 1200 ms click is accepted. The field
     * starts at construction time, so a click within the first second also counts as too soon.
     */
    long clickWait = System.currentTimeMillis();

    private TextView mStartEKGPulseValue;
    private TextView mEndEKGPulseValue;
    private TextView mEKGPulseDurationValue;
    private TextView mPrimaryWaveDurationValue;
    private TextView mAlternateWaveDurationValue;
    private Spinner mPrimaryEKGType;
    private Spinner mExistingEKGPulseStart;
    private Spinner mPrimaryEKGIrregular;
    private Spinner mAlternateEKGIrregular;
    private Spinner mAlternateEKGType;
    private SeekBar mStartEKGPulseSlider;
    private SeekBar mEndEKGPulseSlider;

    /**
     * Each of these four chars is masked to its low 8 bits when buildPacket copies it into the
     * packet. onCreate sets the type and transaction values and decodes the address from the
     * settings file.
     */
    char deviceType = 0x00;
    char transactionType = 0x00;
    char deviceAddressMSB = 0x00; // These last two bytes form the unit address number
    char deviceAddressLSB = 0x00;

    /**
     * Added to slider progress to get the shown pulse value and subtracted on the way back. With
     * setMax(300 - 1) the sliders cover 1 to 300.
     */
    private static final int MIN_EKGPULSE_SLIDER_VALUE = 1;
    /**
     * A slider progress, not a shown value: progress 59 shows as 60.
     */
    private static final int EKGPULSE_DEFAULT_VALUE = 59;
    private static final int EKGPULSE_DEFAULT_DURATION_VALUE = 30;
    /**
     * Starting text of both wave-duration fields. buildPacket and savetrend also fall back to it
     * when those fields hold no number.
     */
    private static final int WAVE_DEFAULT_DURATION_VALUE = 3;

    /**
     * Opened in onCreate and closed in onDestroy. Every trend dialog, savetrend and loadtrend work
     * on this one handle from the UI thread.
     */
    private static final String DATABASE_NAME = "TrendsDB";
    private SQLiteDatabase db;
    /**
     * Scratch SQL string reused by every query. Each use assigns it right before running it, so no
     * value carries over between methods.
     */
    private String dbQuery;
    /**
     * Selections made in one dialog and read by its nested listeners, which run later on separate
     * clicks. The load, change (save) and rename flows each write only their own pair.
     */
    private String loadScenarioChosen=null;
    private String loadTrendChosen=null;
    private String changeScenarioChosen=null;
    private String changeTrendChosen=null;
    private String renameScenarioChosen=null;
    private String renameTrendChosen=null;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advekg_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartEKGPulseValue = (TextView) findViewById(R.id.ekgpulsestart);
        mEndEKGPulseValue = (TextView) findViewById(R.id.ekgpulseend);
        mEKGPulseDurationValue = (TextView) findViewById(R.id.ekgpulseduration);
        mPrimaryWaveDurationValue = (TextView) findViewById(R.id.primarywaveduration);
        mAlternateWaveDurationValue = (TextView) findViewById(R.id.alternatewaveduration);
        // Only the duration fields get a starting number here. The two pulse fields are filled by
        // the setProgress calls below, through onProgressChanged.
        mEKGPulseDurationValue.setText(String.valueOf(EKGPULSE_DEFAULT_DURATION_VALUE));
        mPrimaryWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
        mAlternateWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));

        mStartEKGPulseSlider = (SeekBar) findViewById(R.id.ekgpulsestartslider);
        mEndEKGPulseSlider = (SeekBar) findViewById(R.id.ekgpulseendslider);
        // The listener is registered before setProgress, so the starting progress runs through
        // onProgressChanged. That call writes the pulse text (59 + 1 = 60) and tints the bar
        // before the user touches anything.
        mStartEKGPulseSlider.setMax(300 - MIN_EKGPULSE_SLIDER_VALUE);
        mStartEKGPulseSlider.setOnSeekBarChangeListener(this);
        mStartEKGPulseSlider.setProgress(EKGPULSE_DEFAULT_VALUE);
        mEndEKGPulseSlider.setMax(300 - MIN_EKGPULSE_SLIDER_VALUE);
        mEndEKGPulseSlider.setOnSeekBarChangeListener(this);
        mEndEKGPulseSlider.setProgress(EKGPULSE_DEFAULT_VALUE);

        // The yes/no choice feeds packet byte 12 and the existingekgpulsestart tag. loadtrend
        // treats index 0 as the Yes entry, so the selection of 1 here starts on the other entry.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingEKGPulseStart = (Spinner) findViewById(R.id.ekgpulseexistingstart);
        mExistingEKGPulseStart.setAdapter(yesnoAdapter);
        mExistingEKGPulseStart.setSelection(1);

        // The primary and alternate irregular spinners each get their own adapter over the same
        // array. loadtrend selects indices 0 to 8 in both, so the array order must match the order
        // used there.
        ArrayAdapter<CharSequence> EKGIrregularAdapter = ArrayAdapter.createFromResource(this, R.array.ekgirregular_array, R.layout.hess_spinner_item);
        EKGIrregularAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mPrimaryEKGIrregular = (Spinner) findViewById(R.id.primaryirregular);
        mPrimaryEKGIrregular.setAdapter(EKGIrregularAdapter);
        ArrayAdapter<CharSequence> EKGIrregularAdapter2 = ArrayAdapter.createFromResource(this, R.array.ekgirregular_array, R.layout.hess_spinner_item);
        EKGIrregularAdapter2.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mAlternateEKGIrregular = (Spinner) findViewById(R.id.alternateirregular);
        mAlternateEKGIrregular.setAdapter(EKGIrregularAdapter2);

        // The two type spinners use different arrays. loadtrend's index order puts Normal first in
        // the primary list and None first in the alternate list, and both lists run to index 18.
        ArrayAdapter<CharSequence> primaryEKGTypeAdapter = ArrayAdapter.createFromResource(this, R.array.primaryekgtype_array, R.layout.hess_spinner_item);
        primaryEKGTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mPrimaryEKGType = (Spinner) findViewById(R.id.primaryekgtype);
        mPrimaryEKGType.setAdapter(primaryEKGTypeAdapter);
        ArrayAdapter<CharSequence> alternateEKGTypeAdapter = ArrayAdapter.createFromResource(this, R.array.alternateekgtype_array, R.layout.hess_spinner_item);
        alternateEKGTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mAlternateEKGType = (Spinner) findViewById(R.id.alternateekgtype);
        mAlternateEKGType.setAdapter(alternateEKGTypeAdapter);

        // getAdapter may return null on a device without Bluetooth; the advertiser is then null
        // too, and start/stopAdvertising return without acting. The advertiser is fetched only
        // here.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeAdvertiser = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Mode 0 is Context.MODE_PRIVATE. CREATE TABLE IF NOT EXISTS leaves an existing table and
        // its rows alone, so every launch can run it.
        db =  openOrCreateDatabase(DATABASE_NAME, 0, null);
        // The columns as the queries use them: Type is EKG for every row written here, and
        // Scenario holds a name or the stored marker -- General --. Tags holds the tag text built
        // by savetrend, and Changed is Y when a row is written and D when it is logically deleted.
        // No row is ever physically removed here.
        dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
        db.execSQL(dbQuery);  // Creates table if it does not already exist

        // The settings file is read with readUTF, so it must begin with the two-byte length prefix
        // that DataOutputStream.writeUTF writes. On a missing or unreadable file a toast is shown
        // and settingsdata keeps its single-space value, in which no tag is found.
        String filename = "hesssettings.txt";
        String settingsdata = " ";
        try {
            // The stream is closed in finally even when readUTF fails, before the IOException
            // handler shows its toast.
            DataInputStream dis = new DataInputStream(openFileInput(filename));
            try {
                settingsdata = dis.readUTF();
            } finally {
                dis.close();
            }
        }  catch (FileNotFoundException e) {
            Context context = this;
            CharSequence text = getResources().getString(R.string.System_FileErr0001);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }  catch (IOException e) {
            Context context = this;
            CharSequence text = getResources().getString(R.string.System_FileErr0002);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            e.printStackTrace();
        }
        // A missing ekgaddr tag falls back to 0000. The value is read as four hex digits, two per
        // byte: 1A2B gives MSB 0x1A (26) and LSB 0x2B (43), which become packet bytes 4 and 5.
        String ekgaddr=getXMLTagContents(settingsdata,"<ekgaddr>","</ekgaddr>");
        if(ekgaddr==null){
            ekgaddr="0000";
        }
        String output=ekgaddr.substring(0,2);
        deviceAddressMSB = ( char ) Integer.parseInt(output, 16 );
        output=ekgaddr.substring(2,4);
        deviceAddressLSB = ( char ) Integer.parseInt(output, 16 );

        // Fixed for this screen; buildPacket writes deviceType into byte 3 and transactionType
        // into byte 6.
        deviceType = 0x0015;
        transactionType = 0x0002;

        // Shows the raw settings text, not the parsed address bytes.
        TextView displayEKGAddr = (TextView) findViewById(R.id.ekgunitaddress);
        displayEKGAddr.setText(getResources().getString(R.string.System_UnitAddressEKG)+ekgaddr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the transmit gate when more than transmitClickDelay ms have passed since the
        // last accepted click.
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
            // Last click was longer than transmitClickDelay
            transmitClickable = true;
        }

        // With Bluetooth present and on, only a missing LE feature closes the screen. With no
        // adapter, or with Bluetooth off, the system enable request is started and this activity
        // finishes at once without waiting for the answer. The screen then has to be opened again
        // once Bluetooth is on.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handle opened in onCreate; no method here reopens it.
        if (db != null) {
            db.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends any advertisement still running when the screen leaves the foreground, instead of
        // waiting for a posted stop check.
        stopAdvertising();
    }

    /**
     * The same instance is passed to every start and stop call, and stopAdvertising uses it to
     * tell the advertiser which broadcast to end. Both results are only logged; a failed start is
     * not retried or shown to the user.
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

    /**
     * Starts a BLE advertisement containing the UUID that this app looks for. It only advertises for the value of
     * advertiseTimeout milliseconds.
     */
    private void startAdvertising() {
        if (mBluetoothLeAdvertiser == null) {
            return;
        }
        // A timeout of 0 sets no framework time limit. Each broadcast is instead bounded by the
        // delayed stop posted below and by the 5-second check in onEKGClick. Low-latency mode and
        // high TX power favour a prompt, strong signal over battery use.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // The payload is rebuilt from the current controls on every start. buildPacket also clamps
        // and rewrites the text fields and sliders as a side effect. The device name and TX power
        // are left out, so the payload holds only the service UUID and the 23-byte block under key
        // 0xFFFF.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(GENERICACCESS_SERVICE)
                .addManufacturerData(0xFFFF, buildPacket())
                .build();

        // Checks the default adapter again at send time, because Bluetooth can be switched off
        // after onResume ran.
        if(isBluetoothAvailable()){
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
        } else {
            Context context = this;
            CharSequence text = getResources().getString(R.string.System_BTUnavailable);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        // Recorded even when nothing was started, which still moves the window forward for older
        // stop checks.
        advertiseStarted = System.currentTimeMillis();
        // Hardcoded stop of the Advertising initiated here
        Handler advertiseEnd = new Handler();
        // new Handler() binds to the calling thread's looper, here the main thread. The runnable
        // runs about advertiseTimeout ms later and stops advertising only if the clock has passed
        // advertiseStarted + advertiseTimeout. If another start came in between, advertiseStarted
        // is newer, and that broadcast is left to its own stop check.
        advertiseEnd.postDelayed(new Runnable() {
            public void run() {
                if(System.currentTimeMillis()>(advertiseStarted+advertiseTimeout)){
                    stopAdvertising();
                }
            }
        }, advertiseTimeout);
    }

    /**
     * Stops all BLE advertising
     */
    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser == null) {
            return;
        }
        mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    /**
     * Stopping first ends the previous broadcast before the new packet is sent, rather than
     * starting again with a callback that is still in use.
     */
    private void restartAdvertising() {
        stopAdvertising();
        startAdvertising();
    }

    // Checks whether Bluetooth is enabled
    private boolean isBluetoothAvailable() {
        // Reads the default adapter rather than mBluetoothAdapter. All three conditions must hold:
        // an adapter exists, it is enabled, and its state is STATE_ON.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    /**
     * When the transmit button is pressed, 1) trigger a Bluetooth LE transmission, and 2) change the text to red for 2 seconds
     * @param v View
     */
    public void onEKGClick(View v) {
        // The gate starts false and becomes true only when more than transmitClickDelay ms have
        // passed since clickWait, so it is decided fresh for each click. Example: clickWait 10,000
        // and a click at 10,800 gives 11,000 < 10,800, which is false, so that click only posts
        // the backstop check below.
        transmitClickable = false;
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
            // Last click was longer than transmitClickDelay
            transmitClickable = true;
        }
        // An accepted click moves clickWait to now, so clicks in the next second are ignored.
        if(transmitClickable){
            clickWait = System.currentTimeMillis();
            final Button transmitButton = (Button) findViewById(R.id.EKGButton);
            transmitButton.setTextColor(Color.RED);
            // The animation changes no properties. It only times the 2000 ms after which the end
            // action turns the text back to black.
            transmitButton.animate().setDuration(2000).withEndAction(
                    new Runnable() {
                        public void run() {
                            transmitButton.setTextColor(Color.BLACK);
                        }
                    }).start();
            // Sends a packet built from the controls as they are at this click.
            restartAdvertising();
        }
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        Handler forceAdvertiseEnd = new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable() { // Hardcoded stop of the Advertising initiated here
            public void run() {
                if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
                    stopAdvertising();
                }
            }
        }, 5000);
    }

    /**
     * Save flow. The first list offers a create-new entry and the general scenario label. It then
     * lists every non-deleted scenario name of any type except the stored -- General -- marker,
     * which the label already stands for. Create-new asks for a new scenario and trend name. A
     * scenario choice lists its EKG trends, where create-new asks for a trend name and an existing
     * trend offers update or delete.
     */
    public void onSaveTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        // On an empty result moveToFirst leaves the cursor past the end, so the loop adds nothing
        // and only the two fixed entries appear.
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                // The choice is compared by its text, not by its position in the list.
                changeScenarioChosen=scenarioNames[itemchosen].toString();
                if(changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))){
                    LayoutInflater inflater = LayoutInflater.from(hess_advekg_activity.this);
                    final View scenarioEntryView = inflater.inflate(R.layout.hess_new_scenario_dialog, null);
                    final EditText scenarioName = (EditText)scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText)scenarioEntryView.findViewById(R.id.trendName);
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advekg_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    createScenario.setView(scenarioEntryView);
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            // okToCreate and notOKReason gather the result of all checks below.
                            // Each failing check overwrites the reason, so when several fail the
                            // toast shows the last one.
                            int okToCreate = 1;
                            String notOKReason = "";

                            if(createScenarioName.isEmpty() || createTrendName.isEmpty()){
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }

                            // A name of exactly one space counts as blank; longer runs of spaces
                            // pass this test.
                            if(createScenarioName.equals(" ") || createTrendName.equals(" ")){
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }

                            // Neither the stored marker nor its display label may name a new
                            // scenario. savetrend turns the label into the marker, so both would
                            // land in the general scenario.
                            if(createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            // Any non-deleted row with this scenario, of any type, makes the name
                            // taken. The query is parameterised, so quotes in names need no
                            // escaping.
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            Cursor sqlCursor=db.rawQuery(dbQuery, new String[]{createScenarioName});
                            if(sqlCursor.getCount()>0){
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                            sqlCursor.close();

                            // savetrend with Insert stores the current controls as the scenario's
                            // first trend. Nothing is written when a check failed, and the dialog
                            // has already closed either way.
                            if(okToCreate>0){
                                savetrend(createScenarioName,createTrendName,"Insert");
                            } else{
                                Context context = hess_advekg_activity.this;
                                CharSequence text = notOKReason;
                                int duration = Toast.LENGTH_SHORT;
                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        }
                    });
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Nothing to process
                        }
                    });
                    createScenario.show();
                } else {
                    // Trend list for an existing scenario: the create-new label first, then the
                    // scenario's non-deleted EKG trend names in name order. The list is shown even
                    // when create-new is its only entry.
                    List<String> trendItems = new ArrayList<String>();
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                    // The general label is swapped for the stored marker only for querying.
                    // changeScenarioChosen keeps the label for the title and for savetrend, which
                    // does the same swap itself.
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    if(dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
                        dbSelectScenarioChosen = "-- General --";
                    }
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor=db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    sqlCursor.close();
                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advekg_activity.this);
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int itemchosen) {
                            changeTrendChosen = trendNames[itemchosen].toString();
                            // Create-new asks for a trend name; any other entry is an existing
                            // trend and gets the update/delete dialog.
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                LayoutInflater inflater = LayoutInflater.from(hess_advekg_activity.this);
                                final View trendEntryView = inflater.inflate(R.layout.hess_new_trend_dialog, null);
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advekg_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                createTrend.setView(trendEntryView);
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";

                                        // Blank means empty or exactly one space, as in the
                                        // scenario dialog.
                                        if(createTrendName.isEmpty() || createTrendName.equals(" ")){
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }

                                        // Derived again here because this listener runs later and
                                        // reads changeScenarioChosen at click time.
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if(dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
                                            dbSelectScenarioChosen = "-- General --";
                                        }
                                        // A name counts as taken only within the same scenario and
                                        // only by non-deleted EKG rows, so a name marked D can be
                                        // reused.
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? AND Name=?";
                                        Cursor sqlCursor=db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, createTrendName});
                                        if(sqlCursor.getCount()>0){
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                        sqlCursor.close();

                                        if(okToCreate>0){
                                            // Passes the display label; savetrend maps the general
                                            // label to the stored marker itself.
                                            savetrend(changeScenarioChosen,createTrendName,"Insert");
                                        } else{
                                            Context context = hess_advekg_activity.this;
                                            CharSequence text = notOKReason;
                                            int duration = Toast.LENGTH_SHORT;
                                            Toast toast = Toast.makeText(context, text, duration);
                                            toast.show();
                                        }
                                    }
                                });
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Nothing to process
                                    }
                                });
                                createTrend.show();
                            } else {
                                // Three buttons: neutral Update, positive Delete and negative
                                // Cancel. Update overwrites the trend's Tags with the current
                                // controls; Delete marks the trend's rows D.
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advekg_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                            }
                                        }
                                );
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        savetrend(changeScenarioChosen,changeTrendChosen,"Delete");
                                    }
                                });
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Nothing to process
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
     * Load flow. The general label comes first, then the distinct non-deleted EKG scenarios.
     * Picking one lists its trend names, and picking a trend calls loadtrend. Unlike the save list
     * there is no create-new entry, and scenarios that hold only other types are left out.
     */
    public void onLoadTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario <> '-- General --' ORDER BY Scenario";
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
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                // Kept in a field because the nested trend listener runs on a later click and
                // passes it to loadtrend, which does its own swap from label to marker.
                loadScenarioChosen=scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = loadScenarioChosen;
                if(dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
                    dbSelectScenarioChosen = "-- General --";
                }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor=db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advekg_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+loadScenarioChosen);

                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        loadTrendChosen=trendNames[itemchosen].toString();
                        loadtrend(loadScenarioChosen,loadTrendChosen);
                    }
                });
                // The trend query's row count decides what happens. When the scenario has no EKG
                // trends, for example the general entry on an empty table, a toast replaces the
                // empty list.
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Context context = hess_advekg_activity.this;
                    CharSequence text = getResources().getString(R.string.DialogScenTren_NoTrends);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Rename flow: the same scenario and trend lists as loading, then a name dialog prefilled with
     * the current trend name. A rename copies the old row's Tags into a new row under the new
     * name, then marks the old name's rows D.
     */
    public void onRenameTrendClick(View v) {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario <> '-- General --' ORDER BY Scenario";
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
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
                renameScenarioChosen=scenarioNames[itemchosen].toString();
                List<String> trendItems = new ArrayList<String>();
                String dbSelectScenarioChosen = renameScenarioChosen;
                if(dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
                    dbSelectScenarioChosen = "-- General --";
                }
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor=db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast()) {
                    trendItems.add(sqlCursor.getString(0));
                    sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advekg_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+renameScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemchosen) {
                        renameTrendChosen = trendNames[itemchosen].toString();
                        LayoutInflater inflater = LayoutInflater.from(hess_advekg_activity.this);
                        final View trendEntryView = inflater.inflate(R.layout.hess_new_trend_dialog, null);
                        final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                        // Because of the prefill, an unchanged name hits the duplicate check
                        // below. The old row still exists and is not yet marked D, so it is
                        // refused with the exists message.
                        trendName.setText(renameTrendChosen);
                        AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advekg_activity.this);
                        renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                        renameTrend.setView(trendEntryView);
                        renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String renameTrendName = trendName.getText().toString();
                                int okToRename = 1;
                                String notOKReason = "";

                                // Blank means empty or exactly one space.
                                if(renameTrendName.isEmpty() || renameTrendName.equals(" ")){
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                }

                                String dbSelectScenarioChosen = renameScenarioChosen;
                                if(dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
                                    dbSelectScenarioChosen = "-- General --";
                                }
                                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? AND Name=?";
                                Cursor sqlCursor=db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                                if(sqlCursor.getCount()>0){
                                    okToRename = 0;
                                    notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                }
                                sqlCursor.close();

                                // The steps run in order: read the old Tags, insert the copy, then
                                // mark the old name. If no non-deleted old row is found, trenddata
                                // stays null and the new row gets a null Tags, which loadtrend
                                // reports as not loaded.
                                if(okToRename>0){
                                    String trenddata=null;
                                    dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? AND Name=?";
                                    sqlCursor=db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendChosen});
                                    if(sqlCursor.moveToFirst()) {
                                        trenddata=sqlCursor.getString(0);
                                    }
                                    sqlCursor.close();
                                    dbQuery="INSERT INTO Trends VALUES('EKG',?,?,?,'Y');";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, trenddata});
                                    // This update has no Changed filter, so every row with the old
                                    // name in the scenario, including rows already marked D, is
                                    // set to D.
                                    dbQuery="UPDATE Trends SET Changed='D' WHERE Type='EKG' AND Scenario=? AND Name=?";
                                    db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});
                                    Context context = hess_advekg_activity.this;
                                    CharSequence text = getResources().getString(R.string.Trend_Renamed);
                                    int duration = Toast.LENGTH_SHORT;
                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.show();
                                } else{
                                    Context context = hess_advekg_activity.this;
                                    CharSequence text = notOKReason;
                                    int duration = Toast.LENGTH_SHORT;
                                    Toast toast = Toast.makeText(context, text, duration);
                                    toast.show();
                                }
                            }
                        });
                        renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Nothing to process
                            }
                        });
                        renameTrend.show();
                    }
                });
                // Same empty-list rule as loading: a scenario with no EKG trends gives a toast
                // instead of the list.
                if (sqlCursor.getCount() > 0) {
                    chooseTrend.show();
                } else {
                    Context context = hess_advekg_activity.this;
                    CharSequence text = getResources().getString(R.string.DialogScenTren_NoTrends);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            }
        });
        chooseScenario.show();
    }

    /**
     * Slider changes
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both sliders share this listener, and identity decides which text view and bar to
        // update. Progress 0 to 299 is shown as 1 to 300. fromUser is not checked, so setProgress
        // calls in onCreate, buildPacket and loadtrend also refresh the text and the tint.
        if(seekBar.equals(mStartEKGPulseSlider)) {
            setEKGPulseSliderColor(progress, mStartEKGPulseSlider);
            mStartEKGPulseValue.setText(String.valueOf(progress + MIN_EKGPULSE_SLIDER_VALUE));
        } else if(seekBar.equals(mEndEKGPulseSlider)) {
            setEKGPulseSliderColor(progress, mEndEKGPulseSlider);
            mEndEKGPulseValue.setText(String.valueOf(progress + MIN_EKGPULSE_SLIDER_VALUE));
        }
    }
    /**
     * Only refreshes the transmit gate; onEKGClick recomputes it on each click.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
            transmitClickable = true;
        }
    }
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Maps the shown value v = progress + 1 onto a blue-to-red scale in four bands of 75. Integer
     * division by 3 changes the colour every three units. Band 1 (v ≤ 75) raises green toward 255
     * with blue full, band 2 (76–150) lowers blue, band 3 (151–225) raises red, and band 4
     * (226–300) lowers green.
     */
    public void setEKGPulseSliderColor(Integer progress, SeekBar seekbar) {
        int newcolor;
        if(progress+MIN_EKGPULSE_SLIDER_VALUE<=150){
            // Example: v = 60 gives (60/3)*2 = 40 and green = 255 − (100 − 80)*2 = 215, so the
            // colour is rgb(0, 215, 255). v = 75 reaches scaled 50 and full green. v = 150 gives
            // scaled 100 and blue 255 − 200 = 55.
            int scaledprogress=((progress+MIN_EKGPULSE_SLIDER_VALUE)/3)*2;
            if(progress+MIN_EKGPULSE_SLIDER_VALUE<=75){
                newcolor=Color.rgb(0,255-((100-(scaledprogress*2))*2),255);
            } else{
                newcolor=Color.rgb(0,255,255-(((scaledprogress-50)*2)*2));
            }
        } else{
            // The upper half restarts the scale at 0. v = 151 gives (50 − 50)*2 = 0 and red 55, v
            // = 225 gives 50 and red 255, and v = 300 gives 100 and green 55, ending at rgb(255,
            // 55, 0). Each channel stays between 55 and 255 over 1 to 300.
            int scaledprogress=((((progress+MIN_EKGPULSE_SLIDER_VALUE)/3)-50)*2);
            if(progress+MIN_EKGPULSE_SLIDER_VALUE<=225){
                newcolor=Color.rgb(255-((100-(scaledprogress*2))*2),255,0);
            } else{
                newcolor=Color.rgb(255,255-(((scaledprogress-50)*2)*2),0);
            }
        }
        setProgressBarColor(seekbar, newcolor);
    }

    /**
     * The casts require the bar's progress drawable to be a LayerDrawable whose layer with id
     * progressshape is a ClipDrawable. SRC_IN paints the new colour only over that layer's opaque
     * pixels, so the filled part changes colour but keeps its shape. The other layers are left as
     * they are.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) {
        LayerDrawable layers = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable) layers.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the necessary Packet to simulate an EKG trend
     * @return byte array to be sent as the BLE packet data
     */
    private byte[] buildPacket() {
        int bytevalue;
        int checksum=0;
        // Byte offsets: 0 start marker, 1–3 device type, 4–5 address, 6 transaction type, 7–18
        // control data, 19–21 other, 22 checksum.
        byte [] thePacket = new byte [23];  // 1 Packet Start Indication + 3 Device Type + 2 Device Address + 1 Transaction Type + 12 Data + 3 Others + 1 Checksum
        //Packet Start Indication
        thePacket[0] = 0x01;  //Packet Start Indication
        //Device Type
        thePacket[1] = 0x00;
        thePacket[2] = 0x00;
        // Only the low byte of deviceType (0x0015) is sent; bytes 1 and 2 stay zero.
        thePacket[3] = (byte) (deviceType & 0xFF);
        //Device Address
        thePacket[4] = (byte) (deviceAddressMSB & 0xFF);
        thePacket[5] = (byte) (deviceAddressLSB & 0xFF);
        //Transaction Type
        thePacket[6] = (byte) (transactionType & 0xFF);
        // Data bytes follow
        try { // Start EKG Pulse
            // Clamps the shown start value to 1..300 in the text view itself, then reads it back.
            // Text that is not an integer is replaced by 60, and the fallback 1 is used only if
            // the read-back fails. The value can exceed one byte, so it is sent big-endian in two
            // bytes: 150 gives 0x00 0x96 and 300 gives 0x01 0x2C.
            if(Integer.parseInt(mStartEKGPulseValue.getText().toString())>300){
                mStartEKGPulseValue.setText("300");
            }
            if(Integer.parseInt(mStartEKGPulseValue.getText().toString())<1){
                mStartEKGPulseValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mStartEKGPulseValue.setText(String.valueOf(60));
        }
        bytevalue=1;
        try {
            bytevalue=Integer.parseInt(mStartEKGPulseValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[7] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[8] = (byte) (bytevalue & 0xFF);
        // Same clamp as the start value, with 300 as the read fallback. The two pulse values are
        // clamped separately, so start may exceed end.
        try { // End EKG Pulse
            if(Integer.parseInt(mEndEKGPulseValue.getText().toString())>300){
                mEndEKGPulseValue.setText("300");
            }
            if(Integer.parseInt(mEndEKGPulseValue.getText().toString())<1){
                mEndEKGPulseValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mEndEKGPulseValue.setText(String.valueOf(60));
        }
        bytevalue=300;
        try {
            bytevalue=Integer.parseInt(mEndEKGPulseValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[9] = (byte) ((bytevalue >> 8) & 0xFF);
        thePacket[10] = (byte) (bytevalue & 0xFF);
        // Pulse duration is clamped to 5..250 and falls back to 30, so it fits the single byte 11.
        try { // EKG Pulse Duration
            if(Integer.parseInt(mEKGPulseDurationValue.getText().toString())>250){
                mEKGPulseDurationValue.setText("250");
            }
            if(Integer.parseInt(mEKGPulseDurationValue.getText().toString())<5){
                mEKGPulseDurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mEKGPulseDurationValue.setText(String.valueOf(EKGPULSE_DEFAULT_DURATION_VALUE));
        }
        bytevalue=EKGPULSE_DEFAULT_DURATION_VALUE;
        try {
            bytevalue=Integer.parseInt(mEKGPulseDurationValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[11] = (byte) (bytevalue & 0xFF);
        // Byte 12 is 1 unless the selected label differs from the Yes label; the flag takes no
        // other values.
        bytevalue=1; // mExistingEKGPulseStart defaults to Yes (0x01)
        if(!mExistingEKGPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            bytevalue=0; // mExistingEKGPulseStart to No (0x00)
        }
        thePacket[12] = (byte) (bytevalue & 0xFF);
        // Each test compares the selected label text with one resource string, and a later match
        // overrides an earlier one. A label that matches none of them leaves 0x00. The codes are
        // not contiguous; None, for example, is 0x11 and Wide QRS is 0x1D.
        bytevalue=0x00; // mPrimaryEKGType defaults to Normal (0x00)
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_AFib))) {
            bytevalue=0x01; // mPrimaryEKGType to Atrial Fibrillation (0x01)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_VFib))) {
            bytevalue=0x04; // mPrimaryEKGType to Ventricular Fibrillation (0x04)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_VTach))) {
            bytevalue=0x05; // mPrimaryEKGType to Ventricular Tachycardia (0x05)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_SVT))) {
            bytevalue=0x06; // mPrimaryEKGType to SVT (0x06)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_AFlutter))) {
            bytevalue=0x07; // mPrimaryEKGType to Atrial Flutter (0x07)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_MI))) {
            bytevalue=0x08; // mPrimaryEKGType to MI (0x08)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_Asystole))) {
            bytevalue=0x09; // mPrimaryEKGType to Asystole (0x09)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_JunctRhythm))) {
            bytevalue=0x0A; // mPrimaryEKGType to Junctional Rhythm (0x0A)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_1stDegAV))) {
            bytevalue=0x0B; // mPrimaryEKGType to 1st Degree AV Block (0x0B)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_DelayedQRS))) {
            bytevalue=0x0C; // mPrimaryEKGType to Delayed QRS (0x0C)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_DroppedQRS))) {
            bytevalue=0x0D; // mPrimaryEKGType to Dropped QRS (0x0D)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_PVC))) {
            bytevalue=0x0E; // mPrimaryEKGType to PVC (0x0E)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_Torsades))) {
            bytevalue=0x0F; // mPrimaryEKGType to Torsades (0x0F)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_None))) {
            bytevalue=0x11; // mPrimaryEKGType to None (0x11)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_2ndDegAV1))) {
            bytevalue=0x12; // mPrimaryEKGType to 2nd Degree AV Block 1 (0x12)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_2ndDegAV2))) {
            bytevalue=0x16; // mPrimaryEKGType to 2nd Degree AV Block 2 (0x16)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_3rdDegAV))) {
            bytevalue=0x1A; // mPrimaryEKGType to 3rd Degree AV Block (0x1A)
        }
        if(mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_WideQRS))) {
            bytevalue=0x1D; // mPrimaryEKGType to Wide QRS (0x1D)
        }
        thePacket[13] = (byte) (bytevalue & 0xFF);
        // Wave durations are clamped to 1..250 and fall back to 3, so each fits one byte.
        try { // Primary EKG Wave Duration
            if(Integer.parseInt(mPrimaryWaveDurationValue.getText().toString())>250){
                mPrimaryWaveDurationValue.setText("250");
            }
            if(Integer.parseInt(mPrimaryWaveDurationValue.getText().toString())<1){
                mPrimaryWaveDurationValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mPrimaryWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
        }
        bytevalue=WAVE_DEFAULT_DURATION_VALUE;
        try {
            bytevalue=Integer.parseInt(mPrimaryWaveDurationValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[14] = (byte) (bytevalue & 0xFF);
        // The irregular codes shrink as the beat count grows, from 0x21 for 3 beats down to 0x01
        // for 100. 0x00 and 0xFF mark the two special choices, and unmatched labels keep 0x00. The
        // alternate spinner uses the same mapping for byte 18.
        bytevalue=0x00; // mPrimaryEKGIrregular defaults to None (0x00)
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_3))) {
            bytevalue=0x21; // mPrimaryEKGIrregular to 3 Beats (0x21)
        }
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_5))) {
            bytevalue=0x14; // mPrimaryEKGIrregular to 5 Beats (0x14)
        }
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_7))) {
            bytevalue=0x0E; // mPrimaryEKGIrregular to 7 Beats (0x0E)
        }
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_10))) {
            bytevalue=0x0A; // mPrimaryEKGIrregular to 10 Beats (0x0A)
        }
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_25))) {
            bytevalue=0x04; // mPrimaryEKGIrregular to 25 Beats (0x04)
        }
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_50))) {
            bytevalue=0x02; // mPrimaryEKGIrregular to 50 Beats (0x02)
        }
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_100))) {
            bytevalue=0x01; // mPrimaryEKGIrregular to 100 Beats (0x01)
        }
        if(mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_NoBeat))) {
            bytevalue=0xFF; // mPrimaryEKGIrregular to Skip One Beat (0xFF)
        }
        thePacket[15] = (byte) (bytevalue & 0xFF);
        // Unlike the primary type, the alternate type defaults to 0xFF, which a None selection or
        // any unmatched label sends. Normal is sent here as 0x00.
        bytevalue=0xFF; // mAlternateEKGType defaults to None (0xFF)
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_Normal))) {
            bytevalue=0x00; // mAlternateEKGType to NSR (0x00)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_AFib))) {
            bytevalue=0x01; // mAlternateEKGType to Atrial Fibrillation (0x01)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_VFib))) {
            bytevalue=0x04; // mAlternateEKGType to Ventricular Fibrillation (0x04)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_VTach))) {
            bytevalue=0x05; // mAlternateEKGType to Ventricular Tachycardia (0x05)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_SVT))) {
            bytevalue=0x06; // mAlternateEKGType to SVT (0x06)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_AFlutter))) {
            bytevalue=0x07; // mAlternateEKGType to Atrial Flutter (0x07)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_MI))) {
            bytevalue=0x08; // mAlternateEKGType to MI (0x08)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_Asystole))) {
            bytevalue=0x09; // mAlternateEKGType to Asystole (0x09)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_JunctRhythm))) {
            bytevalue=0x0A; // mAlternateEKGType to Junctional Rhythm (0x0A)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_1stDegAV))) {
            bytevalue=0x0B; // mAlternateEKGType to 1st Degree AV Block (0x0B)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_DelayedQRS))) {
            bytevalue=0x0C; // mAlternateEKGType to Delayed QRS (0x0C)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_DroppedQRS))) {
            bytevalue=0x0D; // mAlternateEKGType to Dropped QRS (0x0D)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_PVC))) {
            bytevalue=0x0E; // mAlternateEKGType to PVC (0x0E)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_Torsades))) {
            bytevalue=0x0F; // mAlternateEKGType to Torsades (0x0F)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_2ndDegAV1))) {
            bytevalue=0x12; // mAlternateEKGType to 2nd Degree AV Block 1 (0x12)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_2ndDegAV2))) {
            bytevalue=0x16; // mAlternateEKGType to 2nd Degree AV Block 2 (0x16)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_3rdDegAV))) {
            bytevalue=0x1A; // mAlternateEKGType to 3rd Degree AV Block (0x1A)
        }
        if(mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_WideQRS))) {
            bytevalue=0x1D; // mAlternateEKGType to Wide QRS (0x1D)
        }
        thePacket[16] = (byte) (bytevalue & 0xFF);
        try { // Alternate EKG Wave Duration
            if(Integer.parseInt(mAlternateWaveDurationValue.getText().toString())>250){
                mAlternateWaveDurationValue.setText("250");
            }
            if(Integer.parseInt(mAlternateWaveDurationValue.getText().toString())<1){
                mAlternateWaveDurationValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mAlternateWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
        }
        bytevalue=WAVE_DEFAULT_DURATION_VALUE;
        try {
            bytevalue=Integer.parseInt(mAlternateWaveDurationValue.getText().toString());
        } catch (NumberFormatException e) {}
        thePacket[17] = (byte) (bytevalue & 0xFF);
        bytevalue=0x00; // mAlternateEKGIrregular defaults to None (0x00)
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_3))) {
            bytevalue=0x21; // mAlternateEKGIrregular to 3 Beats (0x21)
        }
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_5))) {
            bytevalue=0x14; // mAlternateEKGIrregular to 5 Beats (0x14)
        }
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_7))) {
            bytevalue=0x0E; // mAlternateEKGIrregular to 7 Beats (0x0E)
        }
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_10))) {
            bytevalue=0x0A; // mAlternateEKGIrregular to 10 Beats (0x0A)
        }
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_25))) {
            bytevalue=0x04; // mAlternateEKGIrregular to 25 Beats (0x04)
        }
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_50))) {
            bytevalue=0x02; // mAlternateEKGIrregular to 50 Beats (0x02)
        }
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_100))) {
            bytevalue=0x01; // mAlternateEKGIrregular to 100 Beats (0x01)
        }
        if(mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_NoBeat))) {
            bytevalue=0xFF; // mAlternateEKGIrregular to Skip One Beat (0xFF)
        }
        thePacket[18] = (byte) (bytevalue & 0xFF);
        // Moves both sliders to the clamped text values. setProgress fires onProgressChanged,
        // which rewrites the same text and tints the bars again. A start value of 120 becomes
        // progress 119.
        mStartEKGPulseSlider.setProgress(Integer.parseInt(mStartEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);
        mEndEKGPulseSlider.setProgress(Integer.parseInt(mEndEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);

        //Other bytes in packet
        thePacket[19] =  0x00;
        thePacket[20] =  0x00;
        bytevalue=new Random().nextInt(255);
        thePacket[21] =  (byte) (bytevalue & 0xFF);
        //Checksum
        for (int i = 0; i < 22; i++)
        {
            // Masking with 0xFF turns each signed Java byte back into 0..255 before summing;
            // without it, bytes at or above 0x80 would subtract. The sum covers bytes 0 to 21
            // only.
            bytevalue=0x00FF & (int) thePacket[i];
            checksum=checksum+bytevalue;
        }
        // The checksum is 255 minus the low byte of the sum, so all 23 bytes add up to 255 modulo
        // 256. Example: a sum of 0x0234 has low byte 0x34 (52), which gives 203 (0xCB), and 52 +
        // 203 = 255.
        bytevalue= 0x00FF & (checksum);
        bytevalue=255-bytevalue;
        thePacket[22] =  (byte) (bytevalue & 0xFF);
        return thePacket;
    }

    /**
     * Serialises the current controls as concatenated tag pairs, then writes them under
     * scenarioName and trendName. The numeric text views are clamped and rewritten on the way,
     * exactly as buildPacket does. saveType Update or Delete selects those operations, and any
     * other value, such as Insert, adds a new row. With the starting controls the text begins
     * <startekgpulse>60</startekgpulse><endekgpulse>60</endekgpulse><ekgpulseduration>30</ekgpulseduration>.
     */
    public void savetrend(String scenarioName, String trendName, String saveType) {
        String tofile="";
        // These clamps change what the user sees too: saving a start value of 400 leaves 300 in
        // the field and in the stored text.
        try { // Start EKG Pulse
            if(Integer.parseInt(mStartEKGPulseValue.getText().toString())>300){
                mStartEKGPulseValue.setText("300");
            }
            if(Integer.parseInt(mStartEKGPulseValue.getText().toString())<1){
                mStartEKGPulseValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mStartEKGPulseValue.setText(String.valueOf(60));
        }
        // Stores the clamped text exactly as the view now reads.
        try { // Start EKG Pulse
            tofile=tofile+"<startekgpulse>"+mStartEKGPulseValue.getText().toString()+"</startekgpulse>";
        } catch (NumberFormatException e) {
            tofile=tofile+"<startekgpulse>1</startekgpulse>";
        }
        try { // End EKG Pulse
            if(Integer.parseInt(mEndEKGPulseValue.getText().toString())>300){
                mEndEKGPulseValue.setText("300");
            }
            if(Integer.parseInt(mEndEKGPulseValue.getText().toString())<1){
                mEndEKGPulseValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mEndEKGPulseValue.setText(String.valueOf(60));
        }
        try { // End EKG Pulse
            tofile=tofile+"<endekgpulse>"+mEndEKGPulseValue.getText().toString()+"</endekgpulse>";
        } catch (NumberFormatException e) {
            tofile=tofile+"<endekgpulse>300</endekgpulse>";
        }
        try { // EKG Pulse Duration
            if(Integer.parseInt(mEKGPulseDurationValue.getText().toString())>250){
                mEKGPulseDurationValue.setText("250");
            }
            if(Integer.parseInt(mEKGPulseDurationValue.getText().toString())<5){
                mEKGPulseDurationValue.setText("5");
            }
        } catch (NumberFormatException e) {
            mEKGPulseDurationValue.setText(String.valueOf(EKGPULSE_DEFAULT_DURATION_VALUE));
        }
        try { // EKG Pulse Duration
            tofile=tofile+"<ekgpulseduration>"+mEKGPulseDurationValue.getText().toString()+"</ekgpulseduration>";
        } catch (NumberFormatException e) {
            tofile=tofile+"<ekgpulseduration>30</ekgpulseduration>";
        }
        // Choice fields are stored as English_ resource strings rather than the shown labels, and
        // loadtrend compares against the same English_ strings. Here the stored value is Yes
        // unless the selection equals the No label.
        String tofileExistingEKGPulseStart=getResources().getString(R.string.English_YesNoArray_Yes); //Default
        if (mExistingEKGPulseStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
            tofileExistingEKGPulseStart=getResources().getString(R.string.English_YesNoArray_No);
        }
        tofile=tofile+"<existingekgpulsestart>"+tofileExistingEKGPulseStart+"</existingekgpulsestart>";
        // Each matching label replaces the default Normal, and a selection matching none of the
        // tests keeps Normal.
        String tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_Normal); //Default
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_None))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_None);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_AFib))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_AFib);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_AFlutter))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_AFlutter);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_VFib))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_VFib);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_VTach))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_VTach);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_MI))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_MI);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_JunctRhythm))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_JunctRhythm);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_SVT))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_SVT);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_Torsades))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_Torsades);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_1stDegAV))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_1stDegAV);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_2ndDegAV1))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_2ndDegAV1);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_2ndDegAV2))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_2ndDegAV2);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_3rdDegAV))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_3rdDegAV);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_Asystole))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_Asystole);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_WideQRS))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_WideQRS);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_DelayedQRS))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_DelayedQRS);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_DroppedQRS))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_DroppedQRS);
        }
        if (mPrimaryEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.PrimEKGTypeArray_PVC))) {
            tofilePrimaryEKGtype=getResources().getString(R.string.English_PrimEKGTypeArray_PVC);
        }
        tofile=tofile+"<primaryekgtype>"+tofilePrimaryEKGtype+"</primaryekgtype>";
        try { // Primary EKG Wave Duration
            if(Integer.parseInt(mPrimaryWaveDurationValue.getText().toString())>250){
                mPrimaryWaveDurationValue.setText("250");
            }
            if(Integer.parseInt(mPrimaryWaveDurationValue.getText().toString())<1){
                mPrimaryWaveDurationValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mPrimaryWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
        }
        try { // Primary EKG Wave Duration
            tofile=tofile+"<primaryekgwaveduration>"+mPrimaryWaveDurationValue.getText().toString()+"</primaryekgwaveduration>";
        } catch (NumberFormatException e) {
            tofile=tofile+"<primaryekgwaveduration>1</primaryekgwaveduration>";
        }
        // The irregular and alternate-type fields follow the same pattern, with None as their
        // stored default.
        String tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_None); //Default
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_3))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_3);
        }
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_5))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_5);
        }
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_7))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_7);
        }
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_10))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_10);
        }
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_25))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_25);
        }
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_50))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_50);
        }
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_100))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_100);
        }
        if (mPrimaryEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_NoBeat))) {
            tofilePrimaryEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_NoBeat);
        }
        tofile=tofile+"<primaryekgirregular>"+tofilePrimaryEKGIrregular+"</primaryekgirregular>";

        String tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_None); //Default
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_Normal))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_Normal);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_AFib))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_AFib);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_AFlutter))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_AFlutter);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_VFib))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_VFib);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_VTach))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_VTach);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_MI))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_MI);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_JunctRhythm))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_JunctRhythm);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_SVT))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_SVT);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_Torsades))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_Torsades);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_1stDegAV))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_1stDegAV);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_2ndDegAV1))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_2ndDegAV1);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_2ndDegAV2))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_2ndDegAV2);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_3rdDegAV))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_3rdDegAV);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_Asystole))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_Asystole);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_WideQRS))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_WideQRS);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_DelayedQRS))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_DelayedQRS);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_DroppedQRS))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_DroppedQRS);
        }
        if (mAlternateEKGType.getSelectedItem().toString().equals(getResources().getString(R.string.AltEKGTypeArray_PVC))) {
            tofileAlternateEKGtype=getResources().getString(R.string.English_AltEKGTypeArray_PVC);
        }
        tofile=tofile+"<alternateekgtype>"+tofileAlternateEKGtype+"</alternateekgtype>";

        try { // Alternate EKG Wave Duration
            if(Integer.parseInt(mAlternateWaveDurationValue.getText().toString())>250){
                mAlternateWaveDurationValue.setText("250");
            }
            if(Integer.parseInt(mAlternateWaveDurationValue.getText().toString())<1){
                mAlternateWaveDurationValue.setText("1");
            }
        } catch (NumberFormatException e) {
            mAlternateWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
        }
        try { // Alternate EKG Wave Duration
            tofile=tofile+"<alternateekgwaveduration>"+mAlternateWaveDurationValue.getText().toString()+"</alternateekgwaveduration>";
        } catch (NumberFormatException e) {
            tofile=tofile+"<alternateekgwaveduration>1</alternateekgwaveduration>";
        }
        String tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_None); //Default
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_3))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_3);
        }
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_5))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_5);
        }
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_7))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_7);
        }
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_10))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_10);
        }
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_25))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_25);
        }
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_50))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_50);
        }
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_100))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_100);
        }
        if (mAlternateEKGIrregular.getSelectedItem().toString().equals(getResources().getString(R.string.EKGIrregularArray_NoBeat))) {
            tofileAlternateEKGIrregular=getResources().getString(R.string.English_EKGIrregularArray_NoBeat);
        }
        tofile=tofile+"<alternateekgirregular>"+tofileAlternateEKGIrregular+"</alternateekgirregular>";

        // Update, delete or insert the trend under the chosen scenario
        String dbScenarioName = scenarioName;
        // The general label is stored as the marker -- General --, which the save dialog refuses
        // as a new scenario name.
        if(dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
            dbScenarioName = "-- General --";
        }
        // Update touches only non-deleted rows and sets them to Y. If no such row exists it
        // changes nothing but still shows the updated toast.
        if(saveType.equals("Update")) {
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Context context = this;
            CharSequence text = getResources().getString(R.string.Trend_Updated);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        } else if(saveType.equals("Delete")){
            // Delete is logical: rows keep their Tags and get Changed D, which every read here
            // filters out. It touches all rows with that scenario and name, already deleted ones
            // included.
            dbQuery="UPDATE Trends SET Changed='D' WHERE Type='EKG' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Context context = this;
            CharSequence text = getResources().getString(R.string.Trend_Deleted);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        } else {
            // Insert checks for no existing name here; the dialogs run that check before they call
            // with Insert.
            dbQuery = "INSERT INTO Trends VALUES('EKG',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Context context = this;
            CharSequence text = getResources().getString(R.string.Trend_Created);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    /**
     * Reads the first non-deleted EKG row for the scenario and name and pushes each tag into its
     * control, with a per-tag fallback when a tag is missing. Numeric text is set as stored,
     * without clamping; buildPacket and savetrend clamp it later. If no row matches or Tags is
     * null, nothing changes and a not-loaded toast appears.
     */
    public void loadtrend(String scenarioName, String trendName) {
        String tagdatafound="";
        int spinnerindex=0;
        String dbScenarioName = scenarioName;
        if(dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){
            dbScenarioName = "-- General --";
        }
        String trenddata=null;
        // Only the first matching row is used; the dialogs refuse names that are already taken, so
        // one non-deleted row per name is the expected case.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? AND Name=?";
        Cursor sqlCursor=db.rawQuery(dbQuery, new String[]{dbScenarioName, trendName});
        if(sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        sqlCursor.close();
        if(trenddata != null){
            // Missing numeric tags fall back to 1 for start, 300 for end, 30 for pulse duration
            // and 1 for each wave duration. These differ from the 60 and 3 that buildPacket uses
            // for unparsable text.
            tagdatafound=getXMLTagContents(trenddata,"<startekgpulse>","</startekgpulse>");
            if(tagdatafound==null){
                tagdatafound="1";
            }
            mStartEKGPulseValue.setText(tagdatafound);

            tagdatafound=getXMLTagContents(trenddata,"<endekgpulse>","</endekgpulse>");
            if(tagdatafound==null){
                tagdatafound="300";
            }
            mEndEKGPulseValue.setText(tagdatafound);

            tagdatafound=getXMLTagContents(trenddata,"<ekgpulseduration>","</ekgpulseduration>");
            if(tagdatafound==null){
                tagdatafound="30";
            }
            mEKGPulseDurationValue.setText(tagdatafound);

            // A stored Yes selects index 0, and any other value selects index 1.
            tagdatafound=getXMLTagContents(trenddata,"<existingekgpulsestart>","</existingekgpulsestart>");
            if(tagdatafound==null){
                tagdatafound=getResources().getString(R.string.English_YesNoArray_Yes);
            }
            if(tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingEKGPulseStart.setSelection(0);
            } else {
                mExistingEKGPulseStart.setSelection(1);
            }

            tagdatafound=getXMLTagContents(trenddata,"<primaryekgtype>","</primaryekgtype>");
            if(tagdatafound==null){
                tagdatafound=getResources().getString(R.string.English_PrimEKGTypeArray_Normal);
            }
            // spinnerindex steps through the English_ strings in the primary list's order, from
            // Normal at 0 to PVC at 18. A stored value that matches none of them leaves the
            // spinner where it was. Example: a stored AFlutter value matches at the fourth test
            // and selects index 3.
            spinnerindex=0;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_Normal))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_None))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_AFib))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_AFlutter))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_VFib))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_VTach))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_MI))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_JunctRhythm))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_SVT))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_Torsades))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_1stDegAV))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_2ndDegAV1))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_2ndDegAV2))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_3rdDegAV))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_Asystole))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_WideQRS))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_DelayedQRS))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_DroppedQRS))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_PVC))) {
                mPrimaryEKGType.setSelection(spinnerindex);
            }

            tagdatafound=getXMLTagContents(trenddata,"<primaryekgwaveduration>","</primaryekgwaveduration>");
            if(tagdatafound==null){
                tagdatafound="1";
            }
            mPrimaryWaveDurationValue.setText(tagdatafound);

            tagdatafound=getXMLTagContents(trenddata,"<primaryekgirregular>","</primaryekgirregular>");
            if(tagdatafound==null){
                tagdatafound=getResources().getString(R.string.English_EKGIrregularArray_None);
            }
            // For both irregular spinners the indices run None 0, 3 beats 1, 5 beats 2, and so on
            // up to skip-one-beat 8.
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_None))) {
                mPrimaryEKGIrregular.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_3))) {
                mPrimaryEKGIrregular.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_5))) {
                mPrimaryEKGIrregular.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_7))) {
                mPrimaryEKGIrregular.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_10))) {
                mPrimaryEKGIrregular.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_25))) {
                mPrimaryEKGIrregular.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_50))) {
                mPrimaryEKGIrregular.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_100))) {
                mPrimaryEKGIrregular.setSelection(7);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_NoBeat))) {
                mPrimaryEKGIrregular.setSelection(8);
            }

            tagdatafound=getXMLTagContents(trenddata,"<alternateekgtype>","</alternateekgtype>");
            if(tagdatafound==null){
                tagdatafound=getResources().getString(R.string.English_AltEKGTypeArray_None);
            }
            // The alternate list starts with None at 0 and Normal at 1, the reverse of the primary
            // list. AFib through PVC keep the same indices, 2 to 18.
            spinnerindex=0;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_None))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_Normal))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_AFib))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_AFlutter))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_VFib))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_VTach))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_MI))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_JunctRhythm))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_SVT))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_Torsades))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_1stDegAV))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_2ndDegAV1))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_2ndDegAV2))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_3rdDegAV))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_Asystole))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_WideQRS))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_DelayedQRS))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_DroppedQRS))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }
            spinnerindex=spinnerindex+1;
            if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_PVC))) {
                mAlternateEKGType.setSelection(spinnerindex);
            }

            tagdatafound=getXMLTagContents(trenddata,"<alternateekgwaveduration>","</alternateekgwaveduration>");
            if(tagdatafound==null){
                tagdatafound="1";
            }
            mAlternateWaveDurationValue.setText(tagdatafound);

            tagdatafound=getXMLTagContents(trenddata,"<alternateekgirregular>","</alternateekgirregular>");
            if(tagdatafound==null){
                tagdatafound=getResources().getString(R.string.English_EKGIrregularArray_None);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_None))) {
                mAlternateEKGIrregular.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_3))) {
                mAlternateEKGIrregular.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_5))) {
                mAlternateEKGIrregular.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_7))) {
                mAlternateEKGIrregular.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_10))) {
                mAlternateEKGIrregular.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_25))) {
                mAlternateEKGIrregular.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_50))) {
                mAlternateEKGIrregular.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_100))) {
                mAlternateEKGIrregular.setSelection(7);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_EKGIrregularArray_NoBeat))) {
                mAlternateEKGIrregular.setSelection(8);
            }
            // Moves the sliders to the loaded values, which also tints them again through
            // onProgressChanged; a stored start of 120 becomes progress 119. The loaded text must
            // parse as an integer here.
            mStartEKGPulseSlider.setProgress(Integer.parseInt(mStartEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);
            mEndEKGPulseSlider.setProgress(Integer.parseInt(mEndEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);

            Context context = this;
            CharSequence text = getResources().getString(R.string.Trend_Loaded);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        } else {
            Context context = this;
            CharSequence text = getResources().getString(R.string.Trend_NotLoaded);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }

    }

    /**
     * Returns the text between the first occurrence of startTag and the first occurrence of
     * endTag, or null when either tag is absent. Example: data <a>12</a> with startTag <a> at 0
     * and endTag at 5 gives substring(3, 5) = 12, and <a></a> gives an empty string. Callers rely
     * on the end tag following the start tag, as savetrend writes them. data must not be null, and
     * loadtrend checks this before calling.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents=null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if (taStart >= 0 && taEnd >= 0) {
            // Adding startTag.length() to taStart skips the opening tag, so the tag itself is
            // never part of the result.
            tagContents = data.substring(startTag.length() + taStart, taEnd);
        }
        return tagContents;
    }

} //End hess_advekg_activity
