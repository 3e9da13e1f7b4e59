/*
 * Lets the user edit one group of numeric and menu settings, store them as named trends in a local
 * SQLite table, and broadcast them over Bluetooth LE. onCreate wires four sliders, six value
 * labels and eight spinners, opens the Trends table and reads a four-hex-digit unit address from a
 * settings file. A transmit click runs buildPacket. It clamps the label values and packs every
 * control into a 23-byte payload with a checksum, which startAdvertising sends as manufacturer
 * data for about 1.5 seconds. savetrend and loadtrend move the same controls into and out of a
 * tag-delimited string in the Tags column, and the save, load and rename dialog chains supply the
 * scenario and trend names. No row is ever removed; a Changed value of 'D' hides a row from every
 * SELECT here.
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
 * The activity is also the change listener for all four sliders, so onProgressChanged tells them
 * apart by identity. The controls hold the only live copy of the settings: buildPacket and
 * savetrend read and normalize the labels, and loadtrend writes them.
 */
public class hess_advcon_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener
    {
    /**
     * Log tag used only by the advertise callback at the end of the class.
     */
    private static final String TAG = "hess_advcon_act";
    /**
     * Name of the app-private database opened in onCreate; the only table this class creates or
     * queries in it is Trends.
     */
    private static final String DATABASE_NAME = "TrendsDB";

    /**
     * Either may be null: the adapter on a device without Bluetooth, and the advertiser when the
     * adapter is null or the platform returns none. startAdvertising and stopAdvertising both do
     * nothing when the advertiser is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * Wall-clock time of the latest startAdvertising call. Each delayed stop compares the current
     * time against it, so a newer start pushes back the stops that older starts posted.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Milliseconds an advertisement runs before its own delayed stop. It is also the window that
     * keeps the five-second backstop in onCONClick from cutting a newer run short.
     */
    private static final int advertiseTimeout = 1500;
    /**
     * 16-bit service UUID in the standard Bluetooth base form, added to every advertisement beside
     * the manufacturer data.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE =
    ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Start positions in slider units. The CONTOCO sliders run 0 to 100 and show their progress
     * unchanged. The CONDUR sliders run 0 to 105 and show progress plus MIN_CONDUR_SLIDER_VALUE,
     * so the default 45 appears as 60.
     */
    private static final int CONTOCO_DEFAULT_VALUE = 70;
    private static final int CONDUR_DEFAULT_VALUE = 45;
    /**
     * Initial text of the two duration labels, which have no slider. This is also the fallback
     * when their text is not a number; buildPacket and savetrend hold these labels to 5 through
     * 250.
     */
    private static final int CONTOCO_DEFAULT_DURATION_VALUE = 30;
    private static final int CONDUR_DEFAULT_DURATION_VALUE = 30;
    /**
     * Offset between CONDUR slider progress and the value that is shown, sent and saved: shown =
     * progress + 15, so the 0 to 105 slider covers 15 to 120. Every conversion between the two
     * adds or subtracts it.
     */
    private static final int MIN_CONDUR_SLIDER_VALUE = 15;
    /**
     * Selections are read as their display text and matched against fixed numbers or resource
     * strings. The order and wording of the backing arrays must therefore agree with the index
     * tables in buildPacket and loadtrend.
     */
    private Spinner mExistingCONTOCOStart, mExistingCONDURStart, mCONTOCOBASESpinner, mCONTOCOVARSpinner, mCONTOCOPEAKVARSpinner, mCONINTSpinner, mCONTOCOTYPESpinner, mCONCOUPLETSSpinner;
    private SeekBar mStartCONTOCOSlider, mStartCONDURSlider, mEndCONTOCOSlider, mEndCONDURSlider;
    /**
     * The labels, not the sliders, are what buildPacket and savetrend read. Both write clamped
     * values back into them, so the labels can briefly differ from slider positions.
     */
    private TextView mStartCONTOCOValue, mEndCONTOCOValue, mCONTOCODurationValue, mStartCONDURValue, mEndCONDURValue, mCONDURDurationValue;

    /**
     * Debounce state for the transmit button: a click is accepted only when more than
     * transmitClickDelay milliseconds have passed since clickWait, the time of the last accepted
     * click. onCONClick recomputes transmitClickable on every click, so the writes to it elsewhere
     * do not decide acceptance.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    long clickWait = System.currentTimeMillis();

    /**
     * Header values copied into packet bytes 3 to 6. Each is cast to byte there, so only its low
     * eight bits are sent. onCreate fills the two address halves from the settings file and fixes
     * the other two.
     */
    char deviceType = 0, transactionType = 0, deviceAddressMSB = 0, deviceAddressLSB = 0;

    private SQLiteDatabase db;
    /**
     * Scratch holder for the SQL text of the current statement. Each method assigns it just before
     * use, so whatever value it held before never matters.
     */
    private String dbQuery;
    /**
     * Names picked in the load, save and rename dialogs. They are fields because dialog listeners
     * that run later read them. Each keeps the label as shown, so the General entry still has to
     * be swapped for the stored '-- General --' marker before any query.
     */
    private String loadScenarioChosen = null, loadTrendChosen = null, changeScenarioChosen = null, changeTrendChosen = null, renameScenarioChosen = null, renameTrendChosen = null;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_advcon_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStartCONTOCOValue = (TextView) findViewById(R.id.contocostart);
        mEndCONTOCOValue = (TextView) findViewById(R.id.contocoend);
        mCONTOCODurationValue = (TextView) findViewById(R.id.contocoduration);
        mStartCONDURValue = (TextView) findViewById(R.id.condurstart);
        mEndCONDURValue = (TextView) findViewById(R.id.condurend);
        mCONDURDurationValue = (TextView) findViewById(R.id.condurduration);
        // The duration labels have no slider, so they get their starting text directly. The other
        // four labels are filled by the slider callback when the sliders are set below.
        mCONTOCODurationValue.setText(String.valueOf(CONTOCO_DEFAULT_DURATION_VALUE));
        mCONDURDurationValue.setText(String.valueOf(CONDUR_DEFAULT_DURATION_VALUE));

        mStartCONTOCOSlider = (SeekBar) findViewById(R.id.contocostartslider);
        mStartCONDURSlider = (SeekBar) findViewById(R.id.condurstartslider);
        mEndCONTOCOSlider = (SeekBar) findViewById(R.id.contocoendslider);
        mEndCONDURSlider = (SeekBar) findViewById(R.id.condurendslider);
        mStartCONTOCOSlider.setMax(100);
        // The listener is attached before setProgress. Moving from the initial progress 0 to the
        // default therefore fires onProgressChanged, which writes the label text and tints the
        // slider.
        mStartCONTOCOSlider.setOnSeekBarChangeListener(this);
        mStartCONTOCOSlider.setProgress(CONTOCO_DEFAULT_VALUE);
        mEndCONTOCOSlider.setMax(100);
        mEndCONTOCOSlider.setOnSeekBarChangeListener(this);
        mEndCONTOCOSlider.setProgress(CONTOCO_DEFAULT_VALUE);
        // 105 steps plus the 15 offset give a shown range of 15 to 120, the same limits that
        // buildPacket and savetrend clamp to.
        mStartCONDURSlider.setMax(105);
        mStartCONDURSlider.setOnSeekBarChangeListener(this);
        mStartCONDURSlider.setProgress(CONDUR_DEFAULT_VALUE);
        mEndCONDURSlider.setMax(105);
        mEndCONDURSlider.setOnSeekBarChangeListener(this);
        mEndCONDURSlider.setProgress(CONDUR_DEFAULT_VALUE);

        // One adapter serves the three yes/no spinners. loadtrend selects index 0 for a stored Yes
        // and 1 for anything else.
        ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mExistingCONTOCOStart = (Spinner) findViewById(R.id.contocoexistingstart);
        mExistingCONTOCOStart.setAdapter(yesnoAdapter);
        mExistingCONTOCOStart.setSelection(1);  // "No" by default
        mExistingCONDURStart = (Spinner) findViewById(R.id.condurexistingstart);
        mExistingCONDURStart.setAdapter(yesnoAdapter);
        mExistingCONDURStart.setSelection(1);  // "No" by default
        mCONCOUPLETSSpinner = (Spinner) findViewById(R.id.concouplets);
        mCONCOUPLETSSpinner.setAdapter(yesnoAdapter);
        mCONCOUPLETSSpinner.setSelection(1);  // "No" by default

        // Base spinner: buildPacket and loadtrend map its items "0" to "50" in steps of five to
        // indexes 0 to 10.
        ArrayAdapter<CharSequence> fiftybyfivesAdapter = ArrayAdapter.createFromResource(this, R.array.fiftybyfives_array, R.layout.hess_spinner_item);
        fiftybyfivesAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONTOCOBASESpinner = (Spinner) findViewById(R.id.contocobase);
        mCONTOCOBASESpinner.setAdapter(fiftybyfivesAdapter);
        mCONTOCOBASESpinner.setSelection(4); // "20" by default

        // Shared by the variation and peak-variation spinners; their items "0" to "30" in steps of
        // three map to indexes 0 to 10.
        ArrayAdapter<CharSequence> thirtybythreesAdapter = ArrayAdapter.createFromResource(this, R.array.thirtybythrees_array, R.layout.hess_spinner_item);
        thirtybythreesAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONTOCOVARSpinner = (Spinner) findViewById(R.id.contocovar);
        mCONTOCOVARSpinner.setAdapter(thirtybythreesAdapter);
        mCONTOCOVARSpinner.setSelection(1);  // "3" by default
        mCONTOCOPEAKVARSpinner = (Spinner) findViewById(R.id.contocopeakvar);
        mCONTOCOPEAKVARSpinner.setAdapter(thirtybythreesAdapter);
        mCONTOCOPEAKVARSpinner.setSelection(4);  // "12" by default

        // Interval spinner; buildPacket encodes its 14 entries as 0 to 13 by comparing them with
        // localized strings.
        ArrayAdapter<CharSequence> conintAdapter = ArrayAdapter.createFromResource(this, R.array.conint_array, R.layout.hess_spinner_item);
        conintAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONINTSpinner = (Spinner) findViewById(R.id.conint);
        mCONINTSpinner.setAdapter(conintAdapter);
        mCONINTSpinner.setSelection(4);  // 2.5 minute interval by default

        // Type spinner; its four entries encode as 0 to 3 in bits 2 and 3 of packet byte 15.
        ArrayAdapter<CharSequence> contocotypeAdapter = ArrayAdapter.createFromResource(this, R.array.contocotype_array, R.layout.hess_spinner_item);
        contocotypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
        mCONTOCOTYPESpinner = (Spinner) findViewById(R.id.contocotype);
        mCONTOCOTYPESpinner.setAdapter(contocotypeAdapter);
        mCONTOCOTYPESpinner.setSelection(0);  // "Normal" by default

      // Initializes Bluetooth adapter.
      final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      // getAdapter returns null on a device without Bluetooth, so the advertiser lookup is
      // guarded. onResume then finishes the activity in that case.
      mBluetoothAdapter = bluetoothManager.getAdapter();
      mBluetoothLeAdvertiser = (mBluetoothAdapter == null) ? null : mBluetoothAdapter.getBluetoothLeAdvertiser();

      // Opened once here and closed in onDestroy; every dialog, savetrend and loadtrend use this
      // one handle.
      db=openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
      // Type is 'Con' for rows written by this screen. Scenario and Name identify a trend, and
      // Tags holds the string built by savetrend. Changed is 'Y' for written rows and 'D' for rows
      // treated as deleted. The table enforces no uniqueness; the dialogs check for duplicates
      // before inserting.
      dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
      db.execSQL(dbQuery);

      String filename = "hesssettings.txt";
      // A single space, so that a missing or unreadable file still leaves a string to search.
      // getXMLTagContents then finds no tag, and the address falls back to "0000".
      String settingsdata = " ";

        try
          {
          // The file is expected to hold one string written by writeUTF. readUTF reads its
          // two-byte length prefix and then that many bytes of modified UTF-8.
          DataInputStream dis = new DataInputStream(openFileInput(filename));
          try
            {
            settingsdata = dis.readUTF();
            }
          finally
            {
            // Closed in finally, so a failed read does not leave the stream open before the catch
            // blocks below report it.
            dis.close();
            }
          }
        catch(FileNotFoundException fnf)
          {
          // A missing file is not fatal: the toast reports it and the default address below is
          // used.
          Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
          }
        catch(IOException i)
          {
          Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
          i.printStackTrace();
          }

        // The address is read as four hex digits: the first pair becomes the high byte and the
        // second pair the low byte. For example, "1A2B" gives 0x1A (26) and 0x2B (43). Text
        // shorter than four characters, or holding non-hex digits, throws here, and nothing in
        // this method catches it.
        String fetaladdr = getXMLTagContents(settingsdata,"<fetaladdr>","</fetaladdr>");
        if (fetaladdr == null)
          fetaladdr = "0000";
        String output = fetaladdr.substring(0,2);
        deviceAddressMSB = (char)Integer.parseInt(output,16);
        output = fetaladdr.substring(2,4);
        deviceAddressLSB = (char)Integer.parseInt(output,16);
        // Fixed header values for packet bytes 3 and 6. buildPacket checks for transactionType 2
        // before it fills bytes 7 to 21.
        deviceType = 23;
        transactionType = 2;
        TextView displayCONAddr = (TextView) findViewById(R.id.fetalconunitaddress);
        // Shows the raw four-digit text, or "0000" when the file gave none, after the label
        // resource.
        displayCONAddr.setText(getResources().getString(R.string.System_UnitAddressFM) + fetaladdr);
        }

    @Override
    protected void onResume()
        {
        super.onResume();

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (clickWait + transmitClickDelay < System.currentTimeMillis())
            transmitClickable = true;

        // With no adapter, or with Bluetooth off, the system enable request is started and this
        // activity finishes at once. The user has to reopen the screen after turning Bluetooth on.
        // The return keeps the LE check below from running on a finished activity.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
            return;
            }

        // Without LE support the activity also finishes. No return follows, but nothing after this
        // block remains to run.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            finish();
            }

        }

    @Override
    protected void onPause()
      {
      super.onPause();
      // Stopping here keeps an advertisement from outliving the screen when it pauses before the
      // delayed stop has run.
      stopAdvertising();
      }

    @Override
    protected void onDestroy()
      {
      super.onDestroy();
      // Closes the handle opened in onCreate; the null check covers a destroy that happens before
      // the database was opened.
      if (db != null)
        db.close();
      }

    /**
    * Starts BLE Advertising.
    */
    private void startAdvertising()
        {
        // Without an advertiser nothing is sent and no delayed stop is posted, so advertiseStarted
        // also stays unchanged.
        if (mBluetoothLeAdvertiser == null)
            return;

        // Low latency selects the platform's most frequent advertising interval, and high power
        // its strongest transmit level. The advertisement cannot be connected to. A timeout of 0
        // sets no platform time limit, so only the delayed stop below, onPause or the onCONClick
        // backstop end it.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .setConnectable(false)
        .setTimeout(0)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        .build();

        // buildPacket runs on every start, so the payload reflects the controls at that moment.
        // Its clamped values are written back to the labels even when Bluetooth turns out to be
        // unavailable just below. The 23 bytes are carried as manufacturer data under id 0xFFFF,
        // next to the service UUID.
        AdvertiseData data = new AdvertiseData.Builder()
        .setIncludeDeviceName(false)
        .setIncludeTxPowerLevel(false)
        .addServiceUuid(GENERICACCESS_SERVICE)
        .addManufacturerData(0xFFFF, buildPacket())
        .build();

        // This check reads the system default adapter rather than the field, so a radio switched
        // off after onResume is caught here. A start the platform rejects is reported only through
        // mAdvertiseCallback.
        if (isBluetoothAvailable())
            {
            mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
            }
        else
            {
            Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
            }

        // Set even when the start was skipped, so every call defers older stops. For example, with
        // starts at t = 0 and t = 1200 ms, the first stop runs at 1500, finds that 1500 > 2700 is
        // false and leaves the new run alone. The second stop, at 2700, then ends it.
        advertiseStarted = System.currentTimeMillis();
        // A Handler created with no arguments binds to the calling thread's looper, here the main
        // thread, so the stop check runs on the UI thread alongside the click handlers.
        Handler advertiseEnd = new Handler();
          advertiseEnd.postDelayed(new Runnable()
          {
          @Override
          public void run()
            {
            // stop only if no newer advertising run has started in the meantime
            if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout)
              {
              stopAdvertising();
              }
            }
          }, advertiseTimeout);

        }

    /**
    * Stops BLE Advertising.
    */
    private void stopAdvertising()
        {
        // The platform pairs a stop with its start by callback object, so this must pass the same
        // mAdvertiseCallback instance that startAdvertising used.
        if (mBluetoothLeAdvertiser != null)
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }

    /**
    * Restart advertising.
    */

    private void restartAdvertising()
        {
        // Stopping first lets a click replace a running advertisement with a freshly built packet.
        // Starting again with a callback that is still advertising would instead be reported as an
        // already-started failure.
        stopAdvertising();
        startAdvertising();
        }

    /**
    * Check if bluetooth is on and available
    */
    private boolean isBluetoothAvailable()
        {
        // True only when an adapter exists, reports itself enabled and is in STATE_ON. A radio
        // that is still turning on or off counts as unavailable.
        boolean blueToothAvailable = false;
        final BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (blueToothAdapter == null || !blueToothAdapter.isEnabled() || blueToothAdapter.getState() != BluetoothAdapter.STATE_ON)
            blueToothAvailable = false;
        else
            blueToothAvailable = true;

        return blueToothAvailable;
        }

    /**
    * Click Callbacks
    */

    public void onCONClick(View v)
        {
        // Debounce: a click counts only if more than transmitClickDelay ms have passed since the
        // last accepted click. For example, after a click accepted at t = 0, a click at 800 is
        // ignored because 1000 < 800 fails. A click at 1100 is accepted and moves clickWait to
        // 1100. Ignored clicks leave clickWait unchanged.
        transmitClickable = false;
        if (clickWait + transmitClickDelay < System.currentTimeMillis())
            transmitClickable = true;
        if (transmitClickable)
            {
            clickWait = System.currentTimeMillis();
            // The animation changes no view property. It serves only as a 2000 ms timer whose end
            // action turns the text black again, so the button stays red for two seconds after
            // each accepted click.
            final Button transmitButton = (Button) findViewById(R.id.CONButton);
            transmitButton.setTextColor(Color.RED);
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
              public void run() {
                transmitButton.setTextColor(Color.BLACK);
              }
            }).start();
            // Rebuilds the packet from the current controls and advertises it for advertiseTimeout
            // ms.
            restartAdvertising();
            }
        // Posted on every click, accepted or not, as a backstop. Five seconds later it stops
        // advertising, unless a later start is still within its advertiseTimeout.
        Handler forceAdvertiseEnd = new Handler();
        forceAdvertiseEnd.postDelayed(new Runnable()
        {
        @Override
        public void run()
            {
            // stop advertising after 5 seconds
            if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout)
              {
              stopAdvertising();
              }
            }
        }, 5000);
        }

    /**
     * Starts a chain of dialogs. The user picks a scenario, or creates one along with its first
     * trend. Then the user picks a trend in it, or creates one, and finally updates or deletes
     * that trend. Each step runs in the listener of the step before, and the picks travel through
     * changeScenarioChosen and changeTrendChosen. Every write goes through savetrend with the
     * current control values.
     */
    public void onSaveTrendClick(View v)
        {
        List<String> scenarioItems = new ArrayList<String>();
        // The two fixed entries come first, so index 0 is always create-new and index 1 is the
        // General scenario. Stored scenarios follow in alphabetical order.
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // This list is not limited to Type 'Con'. A scenario whose live rows are all of other
        // types also appears, and its trend list below then holds only the create-new entry.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and only the fixed entries remain.
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast())
        {
        scenarioItems.add(sqlCursor.getString(0));
        sqlCursor.moveToNext();
        }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener()
        {
        @Override
        public void onClick(DialogInterface dialog, int itemchosen)
            {
            changeScenarioChosen = scenarioNames[itemchosen].toString();
            // The chosen entry is recognised by its displayed text. Create-new opens a form for
            // both names, because a scenario exists only through the trend rows stored under it.
            if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd)))
                {
                View scenarioEntryView = LayoutInflater.from(hess_advcon_activity.this).inflate(R.layout.hess_new_scenario_dialog, null);
                final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);
                AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advcon_activity.this);
                createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                createScenario.setView(scenarioEntryView);
                createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int whichButton)
                        {
                        String createScenarioName = scenarioName.getText().toString();
                        String createTrendName = trendName.getText().toString();
                        // Every check runs, and the last one that fails sets the message, so a
                        // name that is both reserved and already used reports the exists message.
                        // Only an empty string, or exactly one space, counts as blank.
                        int okToCreate = 1;
                        String notOKReason = "";
                        if (createScenarioName.isEmpty() || createTrendName.isEmpty())
                            {
                            okToCreate = 0;
                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                        if (createScenarioName.equals(" ") || createTrendName.equals(" "))
                            {
                            okToCreate = 0;
                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                        // Both the stored marker and the displayed General label are refused.
                        // savetrend turns that label into the marker, so allowing it would file
                        // the new trend under General.
                        if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                            {
                            okToCreate = 0;
                            notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                        // Any live row with this scenario, of any Type, makes the name count as
                        // taken.
                        dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{createScenarioName});
                        if (sqlCursor.getCount() > 0)
                            {
                            okToCreate = 0;
                            notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }
                        sqlCursor.close();
                        // The new row stores whatever the controls show at this moment, under the
                        // typed scenario and trend names.
                        if (okToCreate > 0)
                            savetrend(createScenarioName,createTrendName,"Insert");
                        else
                            Toast.makeText(hess_advcon_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                        }
                    });
                createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int whichButton){}
                    });
                createScenario.show();
                }
            else
                {
                // A trend list for the chosen scenario: the create-new entry first, then its live
                // 'Con' trend names in order. The General label is swapped for the stored marker
                // only in a local copy. changeScenarioChosen keeps the label, because savetrend
                // does its own swap.
                List<String> trendItems = new ArrayList<String>();
                trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
                String dbSelectScenarioChosen = changeScenarioChosen;
                if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                    dbSelectScenarioChosen = "-- General --";
                // Parameters are passed with ? placeholders, so scenario names containing quotes
                // need no escaping.
                dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? ORDER BY Name";
                Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
                sqlCursor.moveToFirst();
                while (!sqlCursor.isAfterLast())
                {
                trendItems.add(sqlCursor.getString(0));
                sqlCursor.moveToNext();
                }
                sqlCursor.close();
                final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
                AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advcon_activity.this);
                chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int itemchosen)
                        {
                        changeTrendChosen = trendNames[itemchosen].toString();
                        if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd)))
                            {
                            View trendEntryView = LayoutInflater.from(hess_advcon_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                            final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                            AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advcon_activity.this);
                            createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                            createTrend.setView(trendEntryView);
                            createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener()
                                {
                                public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                    String createTrendName = trendName.getText().toString();
                                    int okToCreate = 1;
                                    String notOKReason = "";
                                    // Same blank rule as the scenario form: an empty name or
                                    // exactly one space is refused.
                                    if (createTrendName.isEmpty() || createTrendName.equals(" "))
                                        {
                                        okToCreate = 0;
                                        notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }
                                    String dbSelectScenarioChosen = changeScenarioChosen;
                                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                                        dbSelectScenarioChosen = "-- General --";
                                    // Uniqueness is checked per scenario and Type only, so the
                                    // same trend name may exist under another scenario.
                                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? AND Name=?";
                                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, createTrendName});
                                    if (sqlCursor.getCount() > 0)
                                        {
                                        okToCreate = 0;
                                        notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }
                                    sqlCursor.close();
                                    // Passes the displayed scenario label; savetrend maps the
                                    // General label to the marker itself.
                                    if (okToCreate > 0)
                                        savetrend(changeScenarioChosen,createTrendName,"Insert");
                                    else
                                        Toast.makeText(hess_advcon_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener()
                                {
                                public void onClick(DialogInterface dialog, int whichButton){}
                                });
                            createTrend.show();
                            }
                        else
                            {
                            // For an existing trend, Update overwrites its Tags with the current
                            // controls, Delete marks it 'D', and Cancel does nothing.
                            AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advcon_activity.this);
                            actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                            actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                        // Update keeps the row and rewrites Tags, so the values on
                                        // screen replace the stored ones with no further
                                        // confirmation.
                                        savetrend(changeScenarioChosen,changeTrendChosen,"Update");
                                        }
                                });
                            actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener()
                                {
                                public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                    // Deletion is soft. The row remains in the table but vanishes
                                    // from every list, and its name becomes free for a new trend.
                                    savetrend(changeScenarioChosen,changeTrendChosen,"Delete");
                                    }
                                });
                            actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener()
                                {
                                public void onClick(DialogInterface dialog, int whichButton){}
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
     * Two dialogs: the user picks a scenario, with General always offered, then picks a trend,
     * which loadtrend copies into the controls. The picks travel in loadScenarioChosen and
     * loadTrendChosen.
     */
    public void onLoadTrendClick(View v)
        {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Unlike the save list, this one is limited to live 'Con' rows. Every stored scenario
        // offered therefore has at least one trend to load; only General may turn out empty.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast())
            {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
            }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(hess_advcon_activity.this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener()
        {
        @Override
        public void onClick(DialogInterface dialog, int itemchosen)
            {
            // The displayed label is kept in the field for the title and for loadtrend, and a
            // local copy gets the General-to-marker swap for this query.
            loadScenarioChosen = scenarioNames[itemchosen].toString();
            List<String> trendItems = new ArrayList<String>();
            String dbSelectScenarioChosen = loadScenarioChosen;
            if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                dbSelectScenarioChosen = "-- General --";
            dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? ORDER BY Name";
            Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
            sqlCursor.moveToFirst();
            while (!sqlCursor.isAfterLast())
                {
                trendItems.add(sqlCursor.getString(0));
                sqlCursor.moveToNext();
                }
            sqlCursor.close();
            final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
            AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advcon_activity.this);
            chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
            chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener()
              {
              @Override
              public void onClick(DialogInterface dialog, int itemchosen)
                  {
                  loadTrendChosen = trendNames[itemchosen].toString();
                  loadtrend(loadScenarioChosen,loadTrendChosen);
                  }
              });
            // An empty trend list shows a toast instead of an empty dialog. With the scenario
            // filter above, this can only happen for General.
            if (sqlCursor.getCount() > 0)
                chooseTrend.show();
            else
                Toast.makeText(hess_advcon_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
        }

    /**
     * Uses the same scenario and trend pickers as loading, then a form prefilled with the current
     * name. Renaming copies the row under the new name and soft-deletes the old one, rather than
     * changing the row in place.
     */
    public void onRenameTrendClick(View v)
        {
        List<String> scenarioItems = new ArrayList<String>();
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
        // Limited to scenarios with live 'Con' rows, like the load list; General is always offered
        // first.
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);
        sqlCursor.moveToFirst();
        while (!sqlCursor.isAfterLast())
            {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
            }
        sqlCursor.close();
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(hess_advcon_activity.this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener()
        {
        @Override
        public void onClick(DialogInterface dialog, int itemchosen)
            {
            renameScenarioChosen = scenarioNames[itemchosen].toString();
            List<String> trendItems = new ArrayList<String>();
            String dbSelectScenarioChosen = renameScenarioChosen;
            if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                dbSelectScenarioChosen = "-- General --";
            dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? ORDER BY Name";
            Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
            sqlCursor.moveToFirst();
            while (!sqlCursor.isAfterLast())
                {
                trendItems.add(sqlCursor.getString(0));
                sqlCursor.moveToNext();
                }
            sqlCursor.close();
            final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
            AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advcon_activity.this);
            chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
            chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener()
              {
              @Override
              public void onClick(DialogInterface dialog, int itemchosen)
                  {
                  // The old name is kept in renameTrendChosen, because the form's listener runs
                  // later and needs it to find the row to copy.
                  renameTrendChosen = trendNames[itemchosen].toString();
                  View trendEntryView = LayoutInflater.from(hess_advcon_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                  final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                  trendName.setText(renameTrendChosen);
                  AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advcon_activity.this);
                  renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
                  renameTrend.setView(trendEntryView);
                  renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener()
                      {
                      public void onClick(DialogInterface dialog, int whichButton)
                          {
                          String renameTrendName = trendName.getText().toString();
                          int okToRename = 1;
                          String notOKReason = "";
                          // Same blank rule as elsewhere: an empty name or exactly one space is
                          // refused.
                          if (renameTrendName.isEmpty() || renameTrendName.equals(" "))
                              {
                              okToRename = 0;
                              notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                              }
                          String dbSelectScenarioChosen = renameScenarioChosen;
                          if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
                              dbSelectScenarioChosen = "-- General --";
                          dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? AND Name=?";
                          Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendName});
                          // Keeping the same name is refused too: the lookup then finds the trend
                          // itself, and the exists message is shown.
                          if (sqlCursor.getCount() > 0)
                              {
                              okToRename = 0;
                              notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                              }
                          sqlCursor.close();
                          if (okToRename > 0)
                              {
                              // The old row's Tags are read first, then inserted under the new
                              // name with Changed 'Y', and only then is the old name marked 'D'.
                              // If no live row with the old name is found, the copy is inserted
                              // with null Tags.
                              String trenddata = null;
                              dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? AND Name=?";
                              sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen, renameTrendChosen});
                              if (sqlCursor.moveToFirst())
                                  trenddata = sqlCursor.getString(0);
                              sqlCursor.close();
                              dbQuery = "INSERT INTO Trends VALUES('Con',?,?,?,'Y');";
                              db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, trenddata});
                              // This update has no Changed filter, so rows with the old name that
                              // were already 'D' are marked again, which leaves them as they were.
                              dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='Con' AND Scenario=? AND Name=?";
                              db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});
                              Toast.makeText(hess_advcon_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
                              }
                          else
                              Toast.makeText(hess_advcon_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                          }
                      });
                    renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener()
                      {
                      public void onClick(DialogInterface dialog, int whichButton){}
                      });
                    renameTrend.show();
                  }
              });
            if (sqlCursor.getCount() > 0)
                chooseTrend.show();
            else
                Toast.makeText(hess_advcon_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
            }
        });
        chooseScenario.show();
        }

    /**
     * fromUser is ignored, so setProgress calls from code also land here. That is how onCreate,
     * buildPacket and loadtrend refresh labels and colours.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        // CONTOCO labels show progress unchanged. CONDUR labels show progress + 15, so progress 45
        // shows 60 and progress 105 shows 120.
        if (seekBar.equals(mStartCONTOCOSlider))
            {
            setCONTOCOSliderColor(progress,mStartCONTOCOSlider);
            mStartCONTOCOValue.setText(String.valueOf(progress));
            }
        else if (seekBar.equals(mEndCONTOCOSlider))
            {
            setCONTOCOSliderColor(progress,mEndCONTOCOSlider);
            mEndCONTOCOValue.setText(String.valueOf(progress));
            }
        else if (seekBar.equals(mStartCONDURSlider))
            {
            setCONDURSliderColor(progress,mStartCONDURSlider);
            mStartCONDURValue.setText(String.valueOf(progress+MIN_CONDUR_SLIDER_VALUE));
            }
        else if (seekBar.equals(mEndCONDURSlider))
            {
            setCONDURSliderColor(progress,mEndCONDURSlider);
            mEndCONDURValue.setText(String.valueOf(progress+MIN_CONDUR_SLIDER_VALUE));
            }
        }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
        {
        // Touching a slider re-arms the transmit flag once the debounce window has passed.
        // onCONClick still recomputes the flag from clickWait.
        if (clickWait + transmitClickDelay < System.currentTimeMillis())
            transmitClickable = true;
        }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

    /**
     * Green stays 0, and the colour runs from blue through magenta toward red. Up to 50, blue is
     * 255 and red rises 4 per step: 0 gives 255 - 200 = 55, 25 gives 155 and 50 gives 255. Above
     * 50, red is 255 and blue falls 4 per step: 75 gives 155 and 100 gives 55.
     */
    public void setCONTOCOSliderColor(Integer progress, SeekBar seekbar)
        {
        if (progress <= 50)
            setProgressBarColor(seekbar,Color.rgb(255-((100-(progress*2))*2),0,255));
        else
            setProgressBarColor(seekbar,Color.rgb(255,0,255-(((progress-50)*2)*2)));
        }

    /**
     * The test and both branches use progress plus 15. Example: progress 0 (shown 15) gives red
     * 255 - (120 - 30) * 2 = 75, and progress 105 (shown 120) gives blue 255 - 60 * 4 = 15.
     */
    public void setCONDURSliderColor(Integer progress, SeekBar seekbar)
        {
        int scaledProgress = progress;
        scaledProgress += MIN_CONDUR_SLIDER_VALUE;
        // Shown value 60 (progress 45, the default) is the turning point: 255 - (120 - 120) * 2 =
        // 255 red with 255 blue, pure magenta.
        if (scaledProgress <= 60)
            setProgressBarColor(seekbar,Color.rgb(255-((120-(scaledProgress*2))*2),0,255));
        else
            setProgressBarColor(seekbar,Color.rgb(255,0,255-(((scaledProgress-60)*2)*2)));
        }

    public void setProgressBarColor(SeekBar seekbar, int newColor)
        {
        // Expects the slider's progress drawable to be a LayerDrawable whose layer
        // R.id.progressshape is a ClipDrawable; any other drawable makes the casts throw. SRC_IN
        // keeps that layer's shape and replaces its colour, so only the progress layer is tinted.
        LayerDrawable layer = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable) layer.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

    /**
    * Builds the 23-byte advertising packet from the current settings,
    * ending with a checksum byte.
    */
    private byte[] buildPacket()
        {
        // Byte 0 is 1 and bytes 1 and 2 are 0. Byte 3 is the device type, bytes 4 and 5 the
        // address high and low bytes, and byte 6 the transaction type. Bytes 7 to 15 hold the
        // settings, 16 to 20 are zero, 21 is random and 22 is the checksum. Bytes 7 to 21 are
        // filled only for transaction type 2; otherwise they stay 0, as new Java arrays are
        // zero-filled.
        byte[] thePacket  = new byte[23];
        int i, bytevalue = 0, checksum = 0;

        thePacket[0] = 1;
        thePacket[1] = 0;
        thePacket[2] = 0;
        thePacket[3] = (byte)deviceType;
        thePacket[4] = (byte)deviceAddressMSB;
        thePacket[5] = (byte)deviceAddressLSB;
        thePacket[6] = (byte)transactionType;

        if (transactionType == 2)
          {
          // Clamp, then read: each label is checked against its upper and lower limit and
          // rewritten in place, and text that is not a number is replaced by a default. The labels
          // then show exactly the value sent. Here the range is 0 to 100, negative text becomes
          // "0", and non-numeric text becomes 70.
          try{if (Integer.parseInt(mStartCONTOCOValue.getText().toString()) > 100){mStartCONTOCOValue.setText("100");}}catch(NumberFormatException nfe){mStartCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
          try{if (Integer.parseInt(mStartCONTOCOValue.getText().toString()) < 1){mStartCONTOCOValue.setText("0");}}catch(NumberFormatException nfe){mStartCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
          try{bytevalue = Integer.parseInt(mStartCONTOCOValue.getText().toString());}catch(NumberFormatException nfe){bytevalue = 0;}
          // Each value is masked to its low eight bits. After the clamps every value fits in one
          // byte: 100 and 120 stay below 128, and 250 goes out as 0xFA.
          thePacket[7] = (byte)(bytevalue&0xFF);
          try{if (Integer.parseInt(mEndCONTOCOValue.getText().toString()) > 100){mEndCONTOCOValue.setText("100");}}catch(NumberFormatException nfe){mEndCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
          try{if (Integer.parseInt(mEndCONTOCOValue.getText().toString()) < 1){mEndCONTOCOValue.setText("0");}}catch(NumberFormatException nfe){mEndCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
          try{bytevalue = Integer.parseInt(mEndCONTOCOValue.getText().toString());}catch(NumberFormatException nfe){bytevalue = 100;}
          thePacket[8] = (byte)(bytevalue&0xFF);
          // The CONDUR pair is held to 15 to 120, the range of slider progress plus 15;
          // non-numeric text becomes 60.
          try{if (Integer.parseInt(mStartCONDURValue.getText().toString()) > 120){mStartCONDURValue.setText("120");}}catch(NumberFormatException nfe){mStartCONDURValue.setText(String.valueOf(60));}
          try{if (Integer.parseInt(mStartCONDURValue.getText().toString()) < 15){mStartCONDURValue.setText("15");}}catch(NumberFormatException nfe){mStartCONDURValue.setText(String.valueOf(60));}
          try{bytevalue = Integer.parseInt(mStartCONDURValue.getText().toString());}catch(NumberFormatException nfe){bytevalue = 15;}
          thePacket[9] = (byte)(bytevalue&0xFF);
          try{if (Integer.parseInt(mEndCONDURValue.getText().toString()) > 120){mEndCONDURValue.setText("120");}}catch(NumberFormatException nfe){mEndCONDURValue.setText(String.valueOf(60));}
          try{if (Integer.parseInt(mEndCONDURValue.getText().toString()) < 15){mEndCONDURValue.setText("15");}}catch(NumberFormatException nfe){mEndCONDURValue.setText(String.valueOf(60));}
          try{bytevalue = Integer.parseInt(mEndCONDURValue.getText().toString());}catch(NumberFormatException nfe){bytevalue = 120;}
          thePacket[10] = (byte)(bytevalue&0xFF);
          // The durations have no slider and are held to 5 to 250; non-numeric text becomes the
          // default of 30.
          try{if (Integer.parseInt(mCONTOCODurationValue.getText().toString()) > 250){mCONTOCODurationValue.setText("250");}}catch(NumberFormatException nfe){mCONTOCODurationValue.setText(String.valueOf(CONTOCO_DEFAULT_DURATION_VALUE));}
          try{if (Integer.parseInt(mCONTOCODurationValue.getText().toString()) < 5){mCONTOCODurationValue.setText("5");}}catch(NumberFormatException nfe){mCONTOCODurationValue.setText(String.valueOf(CONTOCO_DEFAULT_DURATION_VALUE));}
          try{bytevalue = Integer.parseInt(mCONTOCODurationValue.getText().toString());}catch(NumberFormatException nfe){bytevalue = CONTOCO_DEFAULT_DURATION_VALUE;}
          thePacket[11] = (byte)(bytevalue&0xFF);
          try{if (Integer.parseInt(mCONDURDurationValue.getText().toString()) > 250){mCONDURDurationValue.setText("250");}}catch(NumberFormatException nfe){mCONDURDurationValue.setText(String.valueOf(CONDUR_DEFAULT_DURATION_VALUE));}
          try{if (Integer.parseInt(mCONDURDurationValue.getText().toString()) < 5){mCONDURDurationValue.setText("5");}}catch(NumberFormatException nfe){mCONDURDurationValue.setText(String.valueOf(CONDUR_DEFAULT_DURATION_VALUE));}
          try{bytevalue = Integer.parseInt(mCONDURDurationValue.getText().toString());}catch(NumberFormatException nfe){bytevalue = CONDUR_DEFAULT_DURATION_VALUE;}
          thePacket[12] = (byte)(bytevalue&0xFF);

          // Byte 13 packs two 4-bit indexes: base in the low nibble and variation in the high
          // nibble. The value set before the matches is kept when no item text matches. For
          // example, base "20" gives 4 and variation "3" gives 1, so byte 13 = 4 + (1 << 4) =
          // 0x14.
          bytevalue = 4;
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("0")){bytevalue = 0;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("5")){bytevalue = 1;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("10")){bytevalue = 2;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("15")){bytevalue = 3;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("20")){bytevalue = 4;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("25")){bytevalue = 5;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("30")){bytevalue = 6;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("35")){bytevalue = 7;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("40")){bytevalue = 8;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("45")){bytevalue = 9;}
          if (mCONTOCOBASESpinner.getSelectedItem().toString().equals("50")){bytevalue = 10;}
          thePacket[13] = (byte)(bytevalue&0xFF);

          bytevalue = 1;
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("0")){bytevalue = 0;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("3")){bytevalue = 1;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("6")){bytevalue = 2;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("9")){bytevalue = 3;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("12")){bytevalue = 4;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("15")){bytevalue = 5;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("18")){bytevalue = 6;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("21")){bytevalue = 7;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("24")){bytevalue = 8;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("27")){bytevalue = 9;}
          if (mCONTOCOVARSpinner.getSelectedItem().toString().equals("30")){bytevalue = 10;}
          // Adding acts as a bitwise OR here, because the low nibble is at most 10 and the shifted
          // value has zero low bits. Index 10 shifted gives 160, which is negative as a byte, but
          // the stored bits are still 0xA0 plus the base.
          thePacket[13] += (byte)((bytevalue << 4)&0xFF);

          // Byte 14 holds peak variation in the low nibble and interval in the high nibble. The
          // defaults "12" and 2.5 minutes give 4 + (4 << 4) = 0x44.
          bytevalue = 4;
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("0")){bytevalue = 0;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("3")){bytevalue = 1;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("6")){bytevalue = 2;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("9")){bytevalue = 3;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("12")){bytevalue = 4;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("15")){bytevalue = 5;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("18")){bytevalue = 6;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("21")){bytevalue = 7;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("24")){bytevalue = 8;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("27")){bytevalue = 9;}
          if (mCONTOCOPEAKVARSpinner.getSelectedItem().toString().equals("30")){bytevalue = 10;}
          thePacket[14] = (byte)(bytevalue&0xFF);

          bytevalue = 4;
          // Interval entries are compared with localized strings, so the spinner array and these
          // resources must use identical text. The 14 entries map to 0 to 13, which still fits in
          // four bits.
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_30s))){bytevalue = 0;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_1m))){bytevalue = 1;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_1_5m))){bytevalue = 2;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_2m))){bytevalue = 3;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_2_5m))){bytevalue = 4;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_3m))){bytevalue = 5;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_3_5m))){bytevalue = 6;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_4m))){bytevalue = 7;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_4_5m))){bytevalue = 8;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_5m))){bytevalue = 9;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_6m))){bytevalue = 10;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_7m))){bytevalue = 11;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_8m))){bytevalue = 12;}
          if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_9m))){bytevalue = 13;}
          thePacket[14] += (byte)((bytevalue << 4)&0xFF);

          // Byte 15 holds flags: bit 0 is existing CONTOCO start, bit 1 is existing CONDUR start,
          // bits 2 and 3 are the type (0 to 3) and bit 4 is couplets. Each flag is 1 only when its
          // selection equals the localized Yes. For example, Yes, No, Strong, Yes gives 1 + 0 + 4
          // + 16 = 21, and the on-screen defaults give 0.
          bytevalue = 1;
          if (!mExistingCONTOCOStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))){bytevalue = 0;}
          thePacket[15] = (byte)(bytevalue&0xFF);
          bytevalue = 1;
          if (!mExistingCONDURStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))){bytevalue = 0;}
          thePacket[15] += (byte)((bytevalue << 1)&0xFF);

          bytevalue = 0;
          if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Normal))){bytevalue = 0;}
          if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Strong))){bytevalue = 1;}
          if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Weak))){bytevalue = 2;}
          if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_PushIntervals))){bytevalue = 3;}
          thePacket[15] += (byte)((bytevalue << 2)&0xFF);
          bytevalue = 1;
          if (!mCONCOUPLETSSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))){bytevalue = 0;}
          thePacket[15] += (byte)((bytevalue << 4)&0xFF);

          // Moves the sliders to the clamped values, so slider, label and packet agree; the CONDUR
          // sliders take the shown value minus 15. These parses have no catch. They depend on the
          // clamping above having left a number in every label.
          mStartCONTOCOSlider.setProgress(Integer.parseInt(mStartCONTOCOValue.getText().toString()));
          mEndCONTOCOSlider.setProgress(Integer.parseInt(mEndCONTOCOValue.getText().toString()));
          mStartCONDURSlider.setProgress(Integer.parseInt(mStartCONDURValue.getText().toString())-MIN_CONDUR_SLIDER_VALUE);
          mEndCONDURSlider.setProgress(Integer.parseInt(mEndCONDURValue.getText().toString())-MIN_CONDUR_SLIDER_VALUE);

          thePacket[16] = 0;
          thePacket[17] = 0;
          thePacket[18] = 0;
          thePacket[19] = 0;
          thePacket[20] = 0;

          // nextInt(0xFF) returns 0 to 254. Two packets built from identical settings therefore
          // usually differ in byte 21 and in the checksum.
          i = new Random().nextInt(0xFF);
          thePacket[21] = (byte)(i&0xFF);
          }

        // The checksum covers bytes 0 to 21, each read unsigned. Byte 22 is 0xFF minus the low
        // byte of the sum, so the 23 bytes add up to a value whose low byte is 0xFF. For example,
        // a sum of 0x1234 has low byte 0x34, giving 0xCB, and 0x34 + 0xCB = 0xFF. The signed byte
        // cast inside does not change this, because the outer cast keeps only 8 bits.
        for (i=0;i<22;i++)
          checksum += (int)(thePacket[i]&0xFF);
        thePacket[22] = (byte)((0xFF)-((byte)(checksum&0xFF)));
        return (thePacket);
        }

    /**
     * Serializes the controls into one string of <tag>value</tag> pairs in a fixed order. saveType
     * decides the write: "Update" and "Delete" act on the existing row for this scenario and
     * trend, and any other value inserts a new row. The clamps match buildPacket's, so saving also
     * normalizes the labels, but the sliders are not moved here.
     */
    public void savetrend(String scenarioName, String trendName, String saveType)
        {
        String tofile = "";

        try{if (Integer.parseInt(mStartCONTOCOValue.getText().toString()) > 100){mStartCONTOCOValue.setText("100");}}catch(NumberFormatException nfe){mStartCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
        try{if (Integer.parseInt(mStartCONTOCOValue.getText().toString()) < 1){mStartCONTOCOValue.setText("0");}}catch(NumberFormatException nfe){mStartCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
        // Numbers are stored as label text after clamping. For example, start 70, end 70 and
        // duration 30 give
        // "<startcontoco>70</startcontoco><endcontoco>70</endcontoco><contocoduration>30</contocoduration>".
        try{tofile += "<startcontoco>" + mStartCONTOCOValue.getText().toString() + "</startcontoco>";}catch(NumberFormatException nfe){tofile += "<startcontoco>0</startcontoco>";}
        try{if (Integer.parseInt(mEndCONTOCOValue.getText().toString()) > 100){mEndCONTOCOValue.setText("100");}}catch(NumberFormatException nfe){mEndCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
        try{if (Integer.parseInt(mEndCONTOCOValue.getText().toString()) < 1){mEndCONTOCOValue.setText("0");}}catch(NumberFormatException nfe){mEndCONTOCOValue.setText(String.valueOf(CONTOCO_DEFAULT_VALUE));}
        try{tofile += "<endcontoco>" + mEndCONTOCOValue.getText().toString() + "</endcontoco>";}catch(NumberFormatException nfe){tofile += "<endcontoco>100</endcontoco>";}
        try{if (Integer.parseInt(mCONTOCODurationValue.getText().toString()) > 250){mCONTOCODurationValue.setText("250");}}catch(NumberFormatException nfe){mCONTOCODurationValue.setText(String.valueOf(CONTOCO_DEFAULT_DURATION_VALUE));}
        try{if (Integer.parseInt(mCONTOCODurationValue.getText().toString()) < 5){mCONTOCODurationValue.setText("5");}}catch(NumberFormatException nfe){mCONTOCODurationValue.setText(String.valueOf(CONTOCO_DEFAULT_DURATION_VALUE));}
        try{tofile += "<contocoduration>" + mCONTOCODurationValue.getText().toString() + "</contocoduration>";}catch(NumberFormatException nfe){tofile += "<contocoduration>" + CONTOCO_DEFAULT_DURATION_VALUE + "</contocoduration>";}
        try{if (Integer.parseInt(mStartCONDURValue.getText().toString()) > 120){mStartCONDURValue.setText("120");}}catch(NumberFormatException nfe){mStartCONDURValue.setText(String.valueOf(60));}
        try{if (Integer.parseInt(mStartCONDURValue.getText().toString()) < 15){mStartCONDURValue.setText("15");}}catch(NumberFormatException nfe){mStartCONDURValue.setText(String.valueOf(60));}
        try{tofile += "<startcondur>" + mStartCONDURValue.getText().toString() + "</startcondur>";}catch(NumberFormatException nfe){tofile += "<startcondur>15</startcondur>";}
        try{if (Integer.parseInt(mEndCONDURValue.getText().toString()) > 120){mEndCONDURValue.setText("120");}}catch(NumberFormatException nfe){mEndCONDURValue.setText(String.valueOf(60));}
        try{if (Integer.parseInt(mEndCONDURValue.getText().toString()) < 15){mEndCONDURValue.setText("15");}}catch(NumberFormatException nfe){mEndCONDURValue.setText(String.valueOf(60));}
        try{tofile += "<endcondur>" + mEndCONDURValue.getText().toString() + "</endcondur>";}catch(NumberFormatException nfe){tofile += "<endcondur>120</endcondur>";}
        try{if (Integer.parseInt(mCONDURDurationValue.getText().toString()) > 250){mCONDURDurationValue.setText("250");}}catch(NumberFormatException nfe){mCONDURDurationValue.setText(String.valueOf(CONDUR_DEFAULT_DURATION_VALUE));}
        try{if (Integer.parseInt(mCONDURDurationValue.getText().toString()) < 5){mCONDURDurationValue.setText("5");}}catch(NumberFormatException nfe){mCONDURDurationValue.setText(String.valueOf(CONDUR_DEFAULT_DURATION_VALUE));}
        try{tofile += "<condurduration>" + mCONDURDurationValue.getText().toString() + "</condurduration>";}catch(NumberFormatException nfe){tofile += "<condurduration>" + CONDUR_DEFAULT_DURATION_VALUE + "</condurduration>";}
        // Choice fields are stored as English_ resource strings rather than displayed text, so a
        // trend saved in one UI language loads in another. A yes/no is stored as the English Yes
        // unless the display shows the localized No.
        String tofileExistingCONTOCOStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingCONTOCOStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))){tofileExistingCONTOCOStart = getResources().getString(R.string.English_YesNoArray_No);}
        tofile += "<existingcontocostart>" + tofileExistingCONTOCOStart + "</existingcontocostart>";
        String tofileExistingCONDURStart = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mExistingCONDURStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))){tofileExistingCONDURStart = getResources().getString(R.string.English_YesNoArray_No);}
        tofile += "<existingcondurstart>" + tofileExistingCONDURStart + "</existingcondurstart>";
        // These three menus hold plain numbers, so their displayed item text is stored as it is.
        tofile += "<contocobase>" + mCONTOCOBASESpinner.getSelectedItem().toString() + "</contocobase>";
        tofile += "<contocovar>" + mCONTOCOVARSpinner.getSelectedItem().toString() + "</contocovar>";
        tofile += "<contocopeakvar>" + mCONTOCOPEAKVARSpinner.getSelectedItem().toString() + "</contocopeakvar>";

        // Starts from the English 2.5-minute text, so that entry needs no line of its own. Display
        // text that matches nothing is also saved as 2.5 minutes.
        String tofileConInt = getResources().getString(R.string.English_ConIntArray_2_5m);
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_30s))){tofileConInt = getResources().getString(R.string.English_ConIntArray_30s);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_1m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_1m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_1_5m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_1_5m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_2m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_2m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_3m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_3m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_3_5m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_3_5m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_4m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_4m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_4_5m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_4_5m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_5m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_5m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_6m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_6m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_7m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_7m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_8m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_8m);}
        if (mCONINTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConIntArray_9m))){tofileConInt = getResources().getString(R.string.English_ConIntArray_9m);}
        tofile += "<conint>" + tofileConInt + "</conint>";

        // Normal is the starting value in the same way; only Strong, Weak and PushIntervals need a
        // match to replace it.
        String tofileConTOCOType = getResources().getString(R.string.English_ConMatEffortArray_Normal);
        if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Strong))){tofileConTOCOType = getResources().getString(R.string.English_ConMatEffortArray_Strong);}
        if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_Weak))){tofileConTOCOType = getResources().getString(R.string.English_ConMatEffortArray_Weak);}
        if (mCONTOCOTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.ConMatEffortArray_PushIntervals))){tofileConTOCOType = getResources().getString(R.string.English_ConMatEffortArray_PushIntervals);}
        tofile += "<contocotype>" + tofileConTOCOType + "</contocotype>";
        String tofileCONCOUPLETS = getResources().getString(R.string.English_YesNoArray_Yes);
        if (mCONCOUPLETSSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))){tofileCONCOUPLETS = getResources().getString(R.string.English_YesNoArray_No);}
        tofile += "<concouplets>" + tofileCONCOUPLETS + "</concouplets>";

        // The General label from the dialogs becomes the stored marker '-- General --'; any other
        // scenario name is stored as given.
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName = "-- General --";
        if (saveType.equals("Update"))
            {
            // Only live rows are updated, and the row is marked 'Y' again, which keeps it visible
            // to every list.
            dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='Con' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
            }
        else if (saveType.equals("Delete"))
            {
            // This update has no Changed filter, so it marks every row with this Type, scenario
            // and name, including ones already deleted.
            dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='Con' AND Scenario=? AND Name=?";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
            Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
            }
        else
            {
            // The insert writes Type 'Con' and Changed 'Y'. Duplicate names are prevented only by
            // the checks the dialogs run before calling here.
            dbQuery = "INSERT INTO Trends VALUES('Con',?,?,?,'Y');";
            db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
            Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
            }
        }

    /**
     * Reads the Tags of the first live matching row and applies each tag to its control. A missing
     * tag falls back to a default, and a value that matches no entry leaves that spinner as it
     * was. The labels are set first; the sliders are then moved to match, which also refreshes
     * their colours through onProgressChanged.
     */
    public void loadtrend(String scenarioName, String trendName)
        {
        String dbScenarioName = scenarioName;
        if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
            dbScenarioName = "-- General --";
        // If several live rows share this scenario and name, moveToFirst takes whichever row the
        // query returns first.
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? AND Name=?";
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbScenarioName, trendName});
        String trenddata;
        if (sqlCursor.moveToFirst())
            trenddata = sqlCursor.getString(0);
        else
            trenddata = null;
        sqlCursor.close();
        if (trenddata != null)
            {
            // Fallbacks when a tag is absent: CONTOCO start 0 and end 100, both durations 30,
            // CONDUR start 15 and end 120, both existing-start flags Yes, base 20, variation 3,
            // peak variation 12, interval 2.5 minutes, type Normal and couplets No.
            String tagdatafound = getXMLTagContents(trenddata,"<startcontoco>","</startcontoco>");if (tagdatafound == null){tagdatafound = "0";}mStartCONTOCOValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endcontoco>","</endcontoco>");if (tagdatafound == null){tagdatafound = "100";}mEndCONTOCOValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<contocoduration>","</contocoduration>");if (tagdatafound == null){tagdatafound = "30";}mCONTOCODurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingcontocostart>","</existingcontocostart>");if (tagdatafound == null){tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);}
            // The stored English Yes selects index 0 of the yes/no spinner; any other text selects
            // 1.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                mExistingCONTOCOStart.setSelection(0);
            else
                mExistingCONTOCOStart.setSelection(1);
            tagdatafound = getXMLTagContents(trenddata,"<startcondur>","</startcondur>");if (tagdatafound == null){tagdatafound = "15";}mStartCONDURValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<endcondur>","</endcondur>");if (tagdatafound == null){tagdatafound = "120";}mEndCONDURValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<condurduration>","</condurduration>");if (tagdatafound == null){tagdatafound = "30";}mCONDURDurationValue.setText(tagdatafound);
            tagdatafound = getXMLTagContents(trenddata,"<existingcondurstart>","</existingcondurstart>");if (tagdatafound == null){tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                mExistingCONDURStart.setSelection(0);
            else
                mExistingCONDURStart.setSelection(1);

            // Base text maps back to the spinner positions: "0" to index 0 up to "50" to index 10,
            // in steps of five.
            tagdatafound = getXMLTagContents(trenddata,"<contocobase>","</contocobase>");if (tagdatafound == null){tagdatafound = "20";}
            if (tagdatafound.equals("0")){mCONTOCOBASESpinner.setSelection(0);}
            if (tagdatafound.equals("5")){mCONTOCOBASESpinner.setSelection(1);}
            if (tagdatafound.equals("10")){mCONTOCOBASESpinner.setSelection(2);}
            if (tagdatafound.equals("15")){mCONTOCOBASESpinner.setSelection(3);}
            if (tagdatafound.equals("20")){mCONTOCOBASESpinner.setSelection(4);}
            if (tagdatafound.equals("25")){mCONTOCOBASESpinner.setSelection(5);}
            if (tagdatafound.equals("30"))mCONTOCOBASESpinner.setSelection(6);
            if (tagdatafound.equals("35"))mCONTOCOBASESpinner.setSelection(7);
            if (tagdatafound.equals("40"))mCONTOCOBASESpinner.setSelection(8);
            if (tagdatafound.equals("45"))mCONTOCOBASESpinner.setSelection(9);
            if (tagdatafound.equals("50"))mCONTOCOBASESpinner.setSelection(10);
            tagdatafound = getXMLTagContents(trenddata,"<contocovar>","</contocovar>");if (tagdatafound == null){tagdatafound = "3";}
            if (tagdatafound.equals("0"))
                mCONTOCOVARSpinner.setSelection(0);
            if (tagdatafound.equals("3"))
                mCONTOCOVARSpinner.setSelection(1);
            if (tagdatafound.equals("6"))
                mCONTOCOVARSpinner.setSelection(2);
            if (tagdatafound.equals("9"))
                mCONTOCOVARSpinner.setSelection(3);
            if (tagdatafound.equals("12"))
                mCONTOCOVARSpinner.setSelection(4);
            if (tagdatafound.equals("15"))
                mCONTOCOVARSpinner.setSelection(5);
            if (tagdatafound.equals("18"))
                mCONTOCOVARSpinner.setSelection(6);
            if (tagdatafound.equals("21"))
                mCONTOCOVARSpinner.setSelection(7);
            if (tagdatafound.equals("24"))
                mCONTOCOVARSpinner.setSelection(8);
            if (tagdatafound.equals("27"))
                mCONTOCOVARSpinner.setSelection(9);
            if (tagdatafound.equals("30"))
                mCONTOCOVARSpinner.setSelection(10);
            tagdatafound = getXMLTagContents(trenddata,"<contocopeakvar>","</contocopeakvar>");if (tagdatafound == null){tagdatafound = "12";}
            if (tagdatafound.equals("0"))mCONTOCOPEAKVARSpinner.setSelection(0);
            if (tagdatafound.equals("3"))mCONTOCOPEAKVARSpinner.setSelection(1);
            if (tagdatafound.equals("6"))mCONTOCOPEAKVARSpinner.setSelection(2);
            if (tagdatafound.equals("9"))mCONTOCOPEAKVARSpinner.setSelection(3);
            if (tagdatafound.equals("12"))mCONTOCOPEAKVARSpinner.setSelection(4);
            if (tagdatafound.equals("15"))mCONTOCOPEAKVARSpinner.setSelection(5);
            if (tagdatafound.equals("18"))mCONTOCOPEAKVARSpinner.setSelection(6);
            if (tagdatafound.equals("21"))mCONTOCOPEAKVARSpinner.setSelection(7);
            if (tagdatafound.equals("24"))mCONTOCOPEAKVARSpinner.setSelection(8);
            if (tagdatafound.equals("27"))mCONTOCOPEAKVARSpinner.setSelection(9);
            if (tagdatafound.equals("30"))mCONTOCOPEAKVARSpinner.setSelection(10);
            // Compared with the English_ strings written by savetrend. The index order must match
            // the spinner array and buildPacket's interval table.
            tagdatafound = getXMLTagContents(trenddata,"<conint>","</conint>");
            if (tagdatafound == null){tagdatafound = getResources().getString(R.string.English_ConIntArray_2_5m);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_30s))){mCONINTSpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_1m))){mCONINTSpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_1_5m))){mCONINTSpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_2m))){mCONINTSpinner.setSelection(3);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_2_5m))){mCONINTSpinner.setSelection(4);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_3m))){mCONINTSpinner.setSelection(5);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_3_5m))){mCONINTSpinner.setSelection(6);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_4m))){mCONINTSpinner.setSelection(7);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_4_5m))){mCONINTSpinner.setSelection(8);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_5m))){mCONINTSpinner.setSelection(9);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_6m))){mCONINTSpinner.setSelection(10);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_7m))){mCONINTSpinner.setSelection(11);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_8m))){mCONINTSpinner.setSelection(12);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConIntArray_9m))){mCONINTSpinner.setSelection(13);}
            tagdatafound = getXMLTagContents(trenddata,"<contocotype>","</contocotype>");if (tagdatafound == null){tagdatafound = getResources().getString(R.string.English_ConMatEffortArray_Normal);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_Normal))){mCONTOCOTYPESpinner.setSelection(0);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_Strong))){mCONTOCOTYPESpinner.setSelection(1);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_Weak))){mCONTOCOTYPESpinner.setSelection(2);}
            if (tagdatafound.equals(getResources().getString(R.string.English_ConMatEffortArray_PushIntervals))){mCONTOCOTYPESpinner.setSelection(3);}
            tagdatafound = getXMLTagContents(trenddata,"<concouplets>","</concouplets>");if (tagdatafound == null){tagdatafound = getResources().getString(R.string.English_YesNoArray_No);}
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes)))
                mCONCOUPLETSSpinner.setSelection(0);
            else
                mCONCOUPLETSSpinner.setSelection(1);
            // Stored text is put in the labels without clamping, so these parses throw
            // NumberFormatException on non-numeric text. setProgress holds values outside the
            // slider's range at its ends: a stored CONDUR start of 10 gives progress -5, which is
            // held at 0.
            mStartCONTOCOSlider.setProgress(Integer.parseInt(mStartCONTOCOValue.getText().toString()));
            mEndCONTOCOSlider.setProgress(Integer.parseInt(mEndCONTOCOValue.getText().toString()));
            mStartCONDURSlider.setProgress(Integer.parseInt(mStartCONDURValue.getText().toString())-MIN_CONDUR_SLIDER_VALUE);
            mEndCONDURSlider.setProgress(Integer.parseInt(mEndCONDURValue.getText().toString())-MIN_CONDUR_SLIDER_VALUE);
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
            }
        else
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }

    /**
     * Returns the text between the first start tag and the first end tag, or null if either is
     * missing. There is no nesting or escaping. If the first end tag comes before the first start
     * tag, substring throws.
     */
    public String getXMLTagContents(String data, String startTag, String endTag)
        {
        String tagContents = null;
        // For example, "<a>5</a>" with "<a>" and "</a>" gives a start of 0 + 3 = 3 and an end of
        // 4, so the result is "5".
        int taStart = data.indexOf(startTag); // <tag>contents</tag>
        int taEnd = data.indexOf(endTag);
        if (taStart >= 0 && taEnd >= 0)
            tagContents = data.substring(taStart+startTag.length(),taEnd);
        return tagContents;
        }

    /**
   * Callback to receive information about the advertisement process.
   */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback()
      {
      @Override
      public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
        Log.i(TAG, "LE Advertise Started.");
        }

      @Override
      public void onStartFailure(int errorCode)
        {
        // A failed start is only logged with the platform's error code. The user sees no message,
        // and the delayed stops posted by startAdvertising still run.
        Log.w(TAG, "LE Advertise Failed: "+errorCode);
        }
      };
    }
