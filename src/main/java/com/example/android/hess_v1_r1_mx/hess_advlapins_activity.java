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
 * The Activity hess_advlapins_activity allows operator to configure a LAPINS transmission packet, and broadcast it as an BLE advertisement
 */

public class hess_advlapins_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Log tag used by the advertise callback for its start and failure messages.
	 */
	private static final String TAG = "hess_advlapins_act";
	/**
	 * Service UUID added to each advertisement, next to the manufacturer data that carries the
	 * packet built by buildPacket.
	 */
	public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");

	private Toolbar toolbar;

	/**
	 * Volume group: both sliders run 0..999 in tenths, and onProgressChanged shows them as
	 * 0.0..99.9 with one decimal. The duration has a text view only, with no slider, and the
	 * spinner holds the yes/no flag that buildPacket packs into byte 18.
	 */
	private SeekBar mStartLAPINSVOLUMESlider;
	private TextView mStartLAPINSVOLUMEValue;
	private SeekBar mEndLAPINSVOLUMESlider;
	private TextView mEndLAPINSVOLUMEValue;
	private TextView mLAPINSVOLUMEDurationValue;
	private Spinner mExistingLAPINSVOLUMEStart;
	/**
	 * Initial progress and text for both volume sliders.
	 */
	private static final int LAPINSVOLUME_DEFAULT_VALUE = 0;
	/**
	 * Initial volume duration text, and the fallback whenever the duration text does not parse as
	 * an integer.
	 */
	private static final int LAPINSVOLUME_DEFAULT_DURATION_VALUE = 30;

	/**
	 * Flow group: both sliders run 0..250 in tenths (shown as 0.0..25.0), and each flow value is
	 * sent as a single byte.
	 */
	private SeekBar mStartLAPINSFLOWSlider;
	private TextView mStartLAPINSFLOWValue;
	private SeekBar mEndLAPINSFLOWSlider;
	private TextView mEndLAPINSFLOWValue;
	private TextView mLAPINSFLOWDurationValue;
	private Spinner mExistingLAPINSFLOWStart;
	/**
	 * Initial progress and text for both flow sliders.
	 */
	private static final int LAPINSFLOW_DEFAULT_VALUE = 0;
	private static final int LAPINSFLOW_DEFAULT_DURATION_VALUE = 30;

	/**
	 * Pressure group: both sliders run 0..99 in whole units, with no decimal formatting.
	 */
	private SeekBar mStartLAPINSPRESSURESlider;
	private TextView mStartLAPINSPRESSUREValue;
	private SeekBar mEndLAPINSPRESSURESlider;
	private TextView mEndLAPINSPRESSUREValue;
	private TextView mLAPINSPRESSUREDurationValue;
	private Spinner mExistingLAPINSPRESSUREStart;
	/**
	 * Initial pressure value; it is also the fallback when pressure text is not a number.
	 */
	private static final int LAPINSPRESSURE_DEFAULT_VALUE = 0;
	private static final int LAPINSPRESSURE_DEFAULT_DURATION_VALUE = 30;

	/**
	 * Tank group: both sliders run 0..6 in whole units. The start value shares byte 18 of the
	 * packet with the four existing-start flags.
	 */
	private SeekBar mStartLAPINSTANKSlider;
	private TextView mStartLAPINSTANKValue;
	private SeekBar mEndLAPINSTANKSlider;
	private TextView mEndLAPINSTANKValue;
	private TextView mLAPINSTANKDurationValue;
	private Spinner mExistingLAPINSTANKStart;
	/**
	 * The default equals the slider maximum, so both tank sliders start full. It is also the
	 * fallback when tank text is not a number.
	 */
	private static final int LAPINSTANK_DEFAULT_VALUE = 6;
	private static final int LAPINSTANK_DEFAULT_DURATION_VALUE = 30;

	/**
	 * Null on a device without Bluetooth; onResume then finishes the activity.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Stays null when the adapter is null or offers no LE advertiser, and startAdvertising and
	 * stopAdvertising check for that.
	 */
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
	/**
	 * Time of the most recent startAdvertising call. Each delayed stop task compares against it,
	 * so an older task does not cut short a newer broadcast.
	 */
	private long advertiseStarted = System.currentTimeMillis();
	/**
	 * Delay before a posted stop task runs, and also the age a broadcast must exceed before that
	 * task stops it.
	 */
	private static final int advertiseTimeout = 1500; //timeout value in milliseconds

	/**
	 * Recomputed from clickWait at the start of every transmit press, so its value between presses
	 * does not decide whether a press is accepted.
	 */
	boolean transmitClickable = true;
	/**
	 * Minimum gap in milliseconds between two accepted transmit presses.
	 */
	int transmitClickDelay = 1000;
	/**
	 * Time of the last accepted transmit press. It starts at construction time, so a press less
	 * than transmitClickDelay after the activity is created is ignored.
	 */
	long clickWait = System.currentTimeMillis();

	//packet data
	char deviceType = 0;
	/**
	 * Set to 2 in onCreate and written to packet byte 6.
	 */
	char transactionType = 0;
	/**
	 * MSB and LSB come from the first and last two hex digits of the lapinsaddr setting and fill
	 * packet bytes 4 and 5.
	 */
	char deviceAddressMSB = 0;
	char deviceAddressLSB = 0;

	//database
	private SQLiteDatabase db;
	/**
	 * SQL text shared by every method; each one overwrites it just before the query it runs.
	 */
	private String dbQuery;
	/**
	 * Private database file opened in onCreate and closed in onDestroy.
	 */
	private static final String DATABASE_NAME = "TrendsDB";
	/**
	 * Scenario and trend picked in the load dialogs; loadScenarioChosen is read later by the inner
	 * trend listener, after the outer listener returns.
	 */
	private String loadScenarioChosen = null;
	private String loadTrendChosen = null;
	/**
	 * Scenario and trend picked in the save dialogs. Nested listeners read them after the outer
	 * dialog has closed, which is why they are fields and not locals.
	 */
	private String changeScenarioChosen = null;
	private String changeTrendChosen = null;
	/**
	 * Scenario and trend picked in the rename dialogs; the rename handler reads the old trend name
	 * from here.
	 */
	private String renameScenarioChosen = null;
	private String renameTrendChosen = null;

	//hess_advlapins_activity main function 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the screen, sets every slider, text and spinner to its default, opens Bluetooth
		// and the database, and loads the unit address. Nothing is broadcast here; advertising
		// starts only from a transmit press.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hess_advlapins_page);

		///actionbar support
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Makes the toolbar the action bar with an up arrow.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		///initialization of sliders and respective values variables

		mStartLAPINSVOLUMEValue = (TextView) findViewById(R.id.LAPINSVOLUMEstart);
		mEndLAPINSVOLUMEValue = (TextView) findViewById(R.id.LAPINSVOLUMEend);
		mLAPINSVOLUMEDurationValue = (TextView) findViewById(R.id.LAPINSVOLUMEduration);

		mStartLAPINSFLOWValue = (TextView) findViewById(R.id.LAPINSFLOWstart);
		mEndLAPINSFLOWValue = (TextView) findViewById(R.id.LAPINSFLOWend);
		mLAPINSFLOWDurationValue = (TextView) findViewById(R.id.LAPINSFLOWduration);

		mStartLAPINSPRESSUREValue = (TextView) findViewById(R.id.LAPINSPRESSUREstart);
		mEndLAPINSPRESSUREValue = (TextView) findViewById(R.id.LAPINSPRESSUREend);
		mLAPINSPRESSUREDurationValue = (TextView) findViewById(R.id.LAPINSPRESSUREduration);

		mStartLAPINSTANKValue = (TextView) findViewById(R.id.LAPINSTANKstart);
		mEndLAPINSTANKValue = (TextView) findViewById(R.id.LAPINSTANKend);
		mLAPINSTANKDurationValue = (TextView) findViewById(R.id.LAPINSTANKduration);

		// Texts are set before the sliders are wired, so each one shows its default even when
		// setProgress below leaves the progress unchanged and fires no callback.
		mStartLAPINSVOLUMEValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_VALUE));
		mStartLAPINSFLOWValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_VALUE));
		mStartLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
		mStartLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));

		mEndLAPINSVOLUMEValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_VALUE));
		mEndLAPINSFLOWValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_VALUE));
		mEndLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
		mEndLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));

		mLAPINSVOLUMEDurationValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_DURATION_VALUE));
		mLAPINSFLOWDurationValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_DURATION_VALUE));
		mLAPINSPRESSUREDurationValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_DURATION_VALUE));
		mLAPINSTANKDurationValue.setText(String.valueOf(LAPINSTANK_DEFAULT_DURATION_VALUE));

		// Start and end sliders for the four groups; all eight share this activity as their change
		// listener.
		mStartLAPINSVOLUMESlider = (SeekBar) findViewById(R.id.LAPINSVOLUMEstartslider);
		mStartLAPINSFLOWSlider = (SeekBar) findViewById(R.id.LAPINSFLOWstartslider);
		mStartLAPINSPRESSURESlider = (SeekBar) findViewById(R.id.LAPINSPRESSUREstartslider);
		mStartLAPINSTANKSlider = (SeekBar) findViewById(R.id.LAPINSTANKstartslider);

		mEndLAPINSVOLUMESlider = (SeekBar) findViewById(R.id.LAPINSVOLUMEendslider);
		mEndLAPINSFLOWSlider = (SeekBar) findViewById(R.id.LAPINSFLOWendslider);
		mEndLAPINSPRESSURESlider = (SeekBar) findViewById(R.id.LAPINSPRESSUREendslider);
		mEndLAPINSTANKSlider = (SeekBar) findViewById(R.id.LAPINSTANKendslider);

		// Each slider gets its maximum before its listener and progress. A setProgress that
		// changes the value then reaches onProgressChanged, which recolours the bar and rewrites
		// the text.
		mStartLAPINSVOLUMESlider.setMax(999);
		mStartLAPINSVOLUMESlider.setOnSeekBarChangeListener(this);
		mStartLAPINSVOLUMESlider.setProgress(LAPINSVOLUME_DEFAULT_VALUE);

		mEndLAPINSVOLUMESlider.setMax(999);
		mEndLAPINSVOLUMESlider.setOnSeekBarChangeListener(this);
		mEndLAPINSVOLUMESlider.setProgress(LAPINSVOLUME_DEFAULT_VALUE);


		// A maximum of 250 tenths keeps the flow value within one unsigned packet byte.
		mStartLAPINSFLOWSlider.setMax(250);
		mStartLAPINSFLOWSlider.setOnSeekBarChangeListener(this);
		mStartLAPINSFLOWSlider.setProgress(LAPINSFLOW_DEFAULT_VALUE);

		mEndLAPINSFLOWSlider.setMax(250);
		mEndLAPINSFLOWSlider.setOnSeekBarChangeListener(this);
		mEndLAPINSFLOWSlider.setProgress(LAPINSFLOW_DEFAULT_VALUE);

		// Pressure values are whole numbers from 0 to 99.
		mStartLAPINSPRESSURESlider.setMax(99);
		mStartLAPINSPRESSURESlider.setOnSeekBarChangeListener(this);
		mStartLAPINSPRESSURESlider.setProgress(LAPINSPRESSURE_DEFAULT_VALUE);

		mEndLAPINSPRESSURESlider.setMax(99);
		mEndLAPINSPRESSURESlider.setOnSeekBarChangeListener(this);
		mEndLAPINSPRESSURESlider.setProgress(LAPINSPRESSURE_DEFAULT_VALUE);

		// The tank maximum of 6 fits in the three low bits of packet byte 18, leaving bits 3 to 6
		// for the existing-start flags.
		mStartLAPINSTANKSlider.setMax(6);
		mStartLAPINSTANKSlider.setOnSeekBarChangeListener(this);
		mStartLAPINSTANKSlider.setProgress(LAPINSTANK_DEFAULT_VALUE);

		mEndLAPINSTANKSlider.setMax(6);
		mEndLAPINSTANKSlider.setOnSeekBarChangeListener(this);
		mEndLAPINSTANKSlider.setProgress(LAPINSTANK_DEFAULT_VALUE);

		///yes no spinners
		ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
		// Specify the layout to use when the list of choices appears
		yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

		// One adapter serves all four spinners. Index 0 is taken as yes and index 1 as no by
		// loadtrend, and buildPacket and savetrend compare the selected text against the yes/no
		// strings.
		mExistingLAPINSVOLUMEStart = (Spinner) findViewById(R.id.LAPINSVOLUMEexistingstart);
		mExistingLAPINSVOLUMEStart.setAdapter(yesnoAdapter);
		mExistingLAPINSVOLUMEStart.setSelection(1); //default to no
		mExistingLAPINSFLOWStart = (Spinner) findViewById(R.id.LAPINSFLOWexistingstart);
		mExistingLAPINSFLOWStart.setAdapter(yesnoAdapter);
		mExistingLAPINSFLOWStart.setSelection(1); //default to no
		mExistingLAPINSPRESSUREStart = (Spinner) findViewById(R.id.LAPINSPRESSUREexistingstart);
		mExistingLAPINSPRESSUREStart.setAdapter(yesnoAdapter);
		mExistingLAPINSPRESSUREStart.setSelection(1); //default to no
		mExistingLAPINSTANKStart = (Spinner) findViewById(R.id.LAPINSTANKexistingstart);
		mExistingLAPINSTANKStart.setAdapter(yesnoAdapter);
		mExistingLAPINSTANKStart.setSelection(1); //default to no

		///initialize BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A device without Bluetooth yields a null adapter; the advertiser is then left null and
		// onResume closes the activity.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		//get BluetoothLeAdvertiser
		if (mBluetoothAdapter != null) mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

		///database
		db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		// Columns: Type ('LAPINS' for this screen), Scenario, Name, Tags (the tag string from
		// savetrend) and Changed ('Y' when written, 'D' when deleted). IF NOT EXISTS keeps earlier
		// rows across launches.
		dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
		db.execSQL(dbQuery);

		//load settings from file
		String filename = "hesssettings.txt";
		// settingsdata starts as a single space, so getXMLTagContents still gets a string when the
		// file is missing or unreadable and simply finds no tag.
		String settingsdata=" ", tagdatafound;
		DataInputStream dis;
		try {
			dis = new DataInputStream(openFileInput(filename));
			try {
				settingsdata = dis.readUTF();
			} finally {
				dis.close();
			}
		} catch (FileNotFoundException e) {
			Toast.makeText(this,getResources().getString(R.string.System_FileErr0001),Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this,getResources().getString(R.string.System_FileErr0002),Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		// The address tag must hold at least four hex digits: "1A2B" gives MSB 0x1A and LSB 0x2B.
		// A missing tag falls back to "0000", while shorter or non-hex content makes substring or
		// parseInt throw.
		tagdatafound = getXMLTagContents(settingsdata,"<lapinsaddr>","</lapinsaddr>");
		if (tagdatafound == null) tagdatafound = "0000";
		deviceAddressMSB = (char) Integer.parseInt(tagdatafound.substring(0,2),16);
		deviceAddressLSB = (char) Integer.parseInt(tagdatafound.substring(2,4),16);

		// Fixed device type for packet byte 3.
		deviceType = 0x1e;
		transactionType = 2;
		TextView displayLAPINSAddr = (TextView) findViewById(R.id.lapinsunitaddress);
		// Shows the address exactly as read, or "0000" when the tag is missing.
		displayLAPINSAddr.setText(getResources().getString(R.string.System_UnitAddressLAPINS)+tagdatafound);
	}

	/**
	 * Re-enables the transmit flag once the click delay has passed. If Bluetooth is off or absent,
	 * it asks the system to turn Bluetooth on and closes this screen. Without the LE feature it
	 * shows a toast and closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			transmitClickable = true;
		}
		//check and ensure bluetooth is enabled
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// The enable request is only started, not awaited. The activity finishes anyway, so
			// the user must come back after Bluetooth is on.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
			finish();
			// The return skips the LE check after finish has already been called.
			return;
		}
		//check and ensure Ble advertising is available for this device
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// The toast is shown before finish so the user sees why the screen closed.
			Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Stops any broadcast when the screen leaves the foreground, since the delayed stop tasks
	 * alone would let it run on until they fire.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopAdvertising();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database was opened in onCreate; null is checked in case creation ended before it
		// was opened.
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Starts BLE advertising.
	 */
	private void startAdvertising() {
		// Builds a fresh advertisement from the current screen values through buildPacket and
		// starts it, then posts a task that stops it after advertiseTimeout. Does nothing when no
		// LE advertiser exists.
		if (mBluetoothLeAdvertiser == null) {
			return;
		}

		// Timeout 0 sets no system limit, so the broadcast ends only through stopAdvertising, from
		// a posted task or onPause.
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setConnectable(false)
				.setTimeout(0)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
				.build();

		// Name and power level are left out to keep the payload small, since the service UUID and
		// the 23-byte manufacturer packet already fill most of a legacy advertisement.
		AdvertiseData data = new AdvertiseData.Builder()
				.setIncludeDeviceName(false)
				.setIncludeTxPowerLevel(false)
				.addServiceUuid(GENERICACCESS_SERVICE)
				.addManufacturerData(0xFFFF,buildPacket())
				.build();

		// Bluetooth state is read again here because it can be switched off while this screen is
		// open. When it is off only a toast is shown, but the timestamp and stop task below still
		// run.
		if (isBluetoothAvailable()) mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
		else Toast.makeText(this,getResources().getString(R.string.System_BTUnavailable),Toast.LENGTH_SHORT).show();

		// The stamp is taken after the start call. A later call moves it forward, so tasks posted
		// by earlier calls see too recent a start and leave the broadcast running.
		advertiseStarted = System.currentTimeMillis();

		// The Handler is created on the UI thread, so the stop task runs there too.
		Handler advertiseEnd = new Handler();
		advertiseEnd.postDelayed(new Runnable() {
			public void run() {
				// Strictly greater: if a second start came 1200 ms after the first, the first task
				// at about 1500 ms sees 1500 > 2700 as false and does nothing, and the second task
				// stops the broadcast at about 2700 ms.
				if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
					stopAdvertising();
				}
			}
		}, advertiseTimeout);
	}

	/**
	 * Stops BLE Advertising.
	 */
	private void stopAdvertising() {
		// Uses the same callback object that started the broadcast, because the advertiser matches
		// the broadcast to stop by that callback.
		if (mBluetoothLeAdvertiser != null) mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
	}

	/**
	 * Restarts BLE Advertising.
	 */
	private void restartAdvertising() {
		// Stopping first matters because starting again with a callback that is already
		// advertising fails with ADVERTISE_FAILED_ALREADY_STARTED.
		stopAdvertising();
		startAdvertising();
	}

	/**
	 * Returns true if Bluetooth is available.
	 */
	private boolean isBluetoothAvailable() {
		// Uses the default adapter rather than mBluetoothAdapter, and returns true only when the
		// adapter exists, reports enabled and is in STATE_ON.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
				bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Callback for BLE advertising results.
	 */
	private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
		// Only logs the result; a failed start shows nothing on screen, so the error code is
		// visible only in logcat.
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			Log.i(TAG, "LE Advertise Started.");
		}

		// errorCode is one of the AdvertiseCallback ADVERTISE_FAILED_* constants.
		@Override
		public void onStartFailure(int errorCode) {
			Log.w(TAG, "LE Advertise Failed: "+errorCode);
		}
	};

	//onClick function for button press
	public void onLAPINSClick(View v) {
		// The flag is cleared and then set only if more than transmitClickDelay ms have passed.
		// With clickWait at 10000, a press at 10800 is ignored (11000 < 10800 is false) and a
		// press at 11100 is accepted.
		transmitClickable = false;
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			transmitClickable = true;
		}
		// An accepted press restamps clickWait, so the next press must again wait the full delay.
		if (transmitClickable) {
			clickWait = System.currentTimeMillis();

			// The label turns red and goes back to black when the 2-second animation ends. The
			// animation changes no property and serves only as a timer for withEndAction.
			final Button transmitButton = (Button) findViewById(R.id.LAPINSButton);
			transmitButton.setTextColor(0xFFFF0000);
			transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
				public void run() {
					transmitButton.setTextColor(0xFF000000);
				}
			}).start();
			// Stop and start make the broadcast carry a freshly built packet from the current
			// screen values.
			restartAdvertising();
		}

		// Posted on every click, accepted or not, as a backstop. Five seconds later it stops
		// advertising, unless a later start is still within its advertiseTimeout.
		Handler forceAdvertiseEnd = new Handler();
		forceAdvertiseEnd.postDelayed(new Runnable() {
			public void run() {
				if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
					stopAdvertising();
				}
			}
		}, 5000);
	}

	//onClick function for save trend button press
	public void onSaveTrendClick(View v) {
		///create the scenario List, load from database
		List<String> scenarioItems = new ArrayList<String>();
		// The save list begins with a create-new entry and the general label, followed by
		// scenarios of any Type, since this query has no Type filter. Deleted rows and the '--
		// General --' sentinel are left out because the general label already stands for it.
		scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
		// moveToFirst on an empty result leaves the cursor after last, so the loop adds nothing.
		Cursor sqlCursor = db.rawQuery(dbQuery,null);
		sqlCursor.moveToFirst();
		while (!(sqlCursor.isAfterLast())) {
			scenarioItems.add(sqlCursor.getString(0));
			sqlCursor.moveToNext();
		}
		sqlCursor.close();
		// Copied into a final array so the click listener can map the chosen index back to a name.
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

		///show list to user for scenario selection, choose create new will open dialog for entering a new scenario name
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		// The picked name goes into changeScenarioChosen, which the nested trend and action
		// dialogs read later.
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemchosen) {
				changeScenarioChosen = scenarioNames[itemchosen].toString();
				// Create-new opens a dialog that asks for both a new scenario name and its first
				// trend name.
				if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {
					View scenarioEntryView = LayoutInflater.from(hess_advlapins_activity.this).inflate(R.layout.hess_new_scenario_dialog, null);
					final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
					final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);

					AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advlapins_activity.this);
					createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
					createScenario.setView(scenarioEntryView);
					createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String createScenarioName = scenarioName.getText().toString();
									String createTrendName = trendName.getText().toString();
									int okToCreate = 1; //1 is yes, 0 no
									String notOKReason = "";
									// Checks run in sequence and each failure overwrites the
									// reason, so the toast shows the last failing check. For
									// example, an empty scenario name that also fails no later
									// check gives the blank-name message.
									if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
										okToCreate = 0;
										notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
									}
									// Only a name that is exactly one space is rejected here;
									// longer runs of spaces pass.
									if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
										okToCreate = 0;
										notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
									}
									// Both the sentinel and the localised general label are
									// reserved, since savetrend maps the label to the sentinel.
									if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
										okToCreate = 0;
										notOKReason = getResources().getString(R.string.DialogScen_Exists);
									}
									// The existence check covers scenarios of every Type that have
									// at least one live row.
									dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
									Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{createScenarioName});
									if (sqlCursor.getCount() > 0) {
										okToCreate = 0;
										notOKReason = getResources().getString(R.string.DialogScen_Exists);
									}
									sqlCursor.close();
									// Insert writes a new row with the current screen values;
									// savetrend normalises the screen text first.
									if (okToCreate > 0) {
										savetrend(createScenarioName, createTrendName, "Insert");
									}
									else {
										Toast.makeText(hess_advlapins_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
									}
								}
							});
					createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Canceled.
								}
							});
					createScenario.show();
				} else {
					///create the List, load from database
					List<String> trendItems = new ArrayList<String>();
					// The trend list for an existing scenario starts with a create-new entry,
					// followed by the live LAPINS trends sorted by name.
					trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));
					// The general label is shown to the user, but rows store '-- General --', so
					// it is mapped before every query.
					String dbSelectScenarioChosen = changeScenarioChosen;
					if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbSelectScenarioChosen="-- General --";
					dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? ORDER BY Name";
					Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
					sqlCursor.moveToFirst();
					while (!(sqlCursor.isAfterLast())) {
						trendItems.add(sqlCursor.getString(0));
						sqlCursor.moveToNext();
					}
					sqlCursor.close();
					final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

					///show list to user for trend selection
					AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advlapins_activity.this);
					chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+changeScenarioChosen);
					chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int itemchosen) {
							// Any entry other than create-new is an existing trend and leads to
							// the update/delete dialog.
							changeTrendChosen = trendNames[itemchosen].toString();
							if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
								///dialog for inserting new trend name and insert into database
								View trendEntryView = LayoutInflater.from(hess_advlapins_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
								// The new-trend dialog asks only for a trend name; the scenario is
								// the one already chosen.
								final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);

								AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advlapins_activity.this);
								createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
								createTrend.setView(trendEntryView);
								createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Same blank-name rules as for a new scenario: an
												// empty name or a single space is rejected.
												String createTrendName = trendName.getText().toString();
												int okToCreate = 1; //1 is yes, 0 no
												String notOKReason = "";
												if (createTrendName.isEmpty()){
													okToCreate = 0;
													notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
												}
												if (createTrendName.equals(" ")){
													okToCreate = 0;
													notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
												}
												///check if trend name already exists
												String dbSelectScenarioChosen = changeScenarioChosen;
												// The duplicate check applies within the chosen
												// scenario only, so the same trend name may exist
												// under different scenarios.
												if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbSelectScenarioChosen="-- General --";
												dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? AND Name=?";
												Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbSelectScenarioChosen, createTrendName});
												if (sqlCursor.getCount() > 0) {
													okToCreate = 0;
													notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
												}
												sqlCursor.close();
												if (okToCreate > 0) {
													// The display name is passed on, and savetrend maps
													// the general label itself.
													savetrend(changeScenarioChosen,createTrendName,"Insert");
												}
												else {
													Toast.makeText(hess_advlapins_activity.this,notOKReason,Toast.LENGTH_SHORT).show();
												}
											}
										});
								createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Canceled.
											}
										});
								createTrend.show();
							} else {
								///update or delete trend from database
								AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advlapins_activity.this);
								// Update is the neutral button and Delete the positive one. Both
								// reuse savetrend, which reads the screen before choosing the
								// branch and so normalises the texts even on a delete.
								actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
								actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Update overwrites the Tags of the live row with
												// the current screen values.
												savetrend(changeScenarioChosen,changeTrendChosen,"Update");
											}
										});
								actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Delete only marks the row with Changed='D'; the
												// row stays in the table and every listing query
												// skips it.
												savetrend(changeScenarioChosen,changeTrendChosen,"Delete");
											}
										});
								actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Canceled.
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

	//onClick function for load trend button press, loads data from database trend to screen
	public void onLoadTrendClick(View v) {
		///create the scenario List, load from database
		List<String> scenarioItems = new ArrayList<String>();
		// Unlike the save list there is no create-new entry, and only scenarios with live LAPINS
		// rows are offered.
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery,null);
		sqlCursor.moveToFirst();
		while (!(sqlCursor.isAfterLast())) {
			scenarioItems.add(sqlCursor.getString(0));
			sqlCursor.moveToNext();
		}
		sqlCursor.close();
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

		///show list to user for scenario selection
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemchosen) {
				// Stored in loadScenarioChosen so the inner trend listener can still read it after
				// this outer listener returns.
				loadScenarioChosen = scenarioNames[itemchosen].toString();
				List<String> trendItems = new ArrayList<String>();
				String dbSelectScenarioChosen = loadScenarioChosen;
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbSelectScenarioChosen="-- General --";
				// The live LAPINS trends of the chosen scenario, sorted by name.
				dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? ORDER BY Name";
				Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbSelectScenarioChosen});
				sqlCursor.moveToFirst();
				while (!(sqlCursor.isAfterLast())) {
					trendItems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				}
				sqlCursor.close();
				final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

				AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advlapins_activity.this);
				chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+loadScenarioChosen);
				chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int itemchosen) {
						loadTrendChosen = trendNames[itemchosen].toString();
						// The display scenario name is passed; loadtrend maps the general label to
						// the sentinel.
						loadtrend(loadScenarioChosen,loadTrendChosen);
					}
				});
				// The row count decides between showing the trend dialog and a no-trends toast.
				if (sqlCursor.getCount() > 0) chooseTrend.show();
				else Toast.makeText(hess_advlapins_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
			}
		});
		chooseScenario.show();
	}

	//onClick function for rename trend button press
	public void onRenameTrendClick(View v) {
		///create the scenario List, load from database
		List<String> scenarioItems = new ArrayList<String>();
		// Same scenario list as the load button: the general label followed by scenarios with live
		// LAPINS rows.
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery,null);
		sqlCursor.moveToFirst();
		while (!(sqlCursor.isAfterLast())) {
			scenarioItems.add(sqlCursor.getString(0));
			sqlCursor.moveToNext();
		}
		sqlCursor.close();
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

		///show list to user for scenario selection
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemchosen) {
				// renameScenarioChosen is read later by the rename confirm handler, after this
				// listener has returned.
				renameScenarioChosen = scenarioNames[itemchosen].toString();

				///create the List, load from database
				List<String> trendItems = new ArrayList<String>();
				String dbSelectScenarioChosen = renameScenarioChosen;
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbSelectScenarioChosen="-- General --";
				dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? ORDER BY Name";
				Cursor sqlCursor = db.rawQuery(dbQuery, new String[]{dbSelectScenarioChosen});
				sqlCursor.moveToFirst();
				while (!(sqlCursor.isAfterLast())) {
					trendItems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				}
				sqlCursor.close();
				final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);

				///show list to user for trend selection
				AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advlapins_activity.this);
				chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList)+renameScenarioChosen);
				chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int itemchosen) {
						// The old name, kept so the confirm handler can copy its Tags and then
						// retire that row.
						renameTrendChosen = trendNames[itemchosen].toString();

						///dialog for entering the new trend name and renaming it in the database
						View trendEntryView = LayoutInflater.from(hess_advlapins_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
						final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
						// The field is prefilled with the old name; confirming without editing it
						// fails the duplicate check below.
						trendName.setText(renameTrendChosen);

						AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advlapins_activity.this);
						renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
						renameTrend.setView(trendEntryView);
						renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename),///dialog changes from create to rename
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Blank and single-space names are refused, like on
										// creation.
										String renameTrendName = trendName.getText().toString();
										int okToRename = 1; //1 is yes, 0 no
										String notOKReason = "";
										if (renameTrendName.isEmpty()){
											okToRename = 0;
											notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
										}
										if (renameTrendName.equals(" ")){
											okToRename = 0;
											notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
										}
										///check if trend name already exists
										String dbSelectScenarioChosen = renameScenarioChosen;
										if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbSelectScenarioChosen="-- General --";
										// If the new name already names a live trend in the same
										// scenario, the rename is refused, so two live rows never
										// end up with the same name.
										dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? AND Name=?";
										Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbSelectScenarioChosen, renameTrendName});
										if (sqlCursor.getCount() > 0) {
											okToRename = 0;
											notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
										}
										sqlCursor.close();
										// A rename is a copy followed by a soft delete: read the
										// old Tags, insert a row under the new name, then mark the
										// old name 'D'. The read must come first, because after
										// the update the old row no longer matches Changed <> 'D'.
										if (okToRename > 0) {
											// Stays null if no live old row is found, and that
											// null is then inserted as the new row's Tags.
											String trenddata = null;
											dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? AND Name=?";
											sqlCursor = db.rawQuery(dbQuery,new String[]{dbSelectScenarioChosen, renameTrendChosen});
											if (sqlCursor.moveToFirst()) {
												trenddata = sqlCursor.getString(0);
											}
											sqlCursor.close();
											dbQuery = "INSERT INTO Trends VALUES('LAPINS',?,?,?,'Y');";
											db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendName, trenddata});
											// Marks every LAPINS row with the old name in this
											// scenario, whether already deleted or not.
											dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='LAPINS' AND Scenario=? AND Name=?";
											db.execSQL(dbQuery, new Object[]{dbSelectScenarioChosen, renameTrendChosen});
											Toast.makeText(hess_advlapins_activity.this,getResources().getString(R.string.Trend_Renamed),Toast.LENGTH_SHORT).show();
										}
										else {
											Toast.makeText(hess_advlapins_activity.this,notOKReason,Toast.LENGTH_SHORT).show();
										}
									}
								});
						renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Canceled.
									}
								});
						renameTrend.show();
					}
				});
				if (sqlCursor.getCount() > 0) chooseTrend.show();
				else Toast.makeText(hess_advlapins_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
			}
		});
		chooseScenario.show();
	}

	/**
	 * Called for user drags and also for programmatic setProgress calls, because fromUser is never
	 * checked. This lets buildPacket and loadtrend reformat the texts by setting progress. The
	 * slider is matched by object identity.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Volume and flow progress is in tenths: 123 becomes 12.3, shown as "12.3".
		double doubleprogress;
		if (seekBar.equals(mStartLAPINSVOLUMESlider)) { 
			setLAPINSVOLUMESliderColor(progress,mStartLAPINSVOLUMESlider);
			doubleprogress = (progress/10d);
			// Locale.US forces '.' as the decimal mark; the parsers remove '.' before parseInt, so
			// a ',' from another locale would not parse.
			mStartLAPINSVOLUMEValue.setText(String.format(Locale.US,"%.1f",doubleprogress));
		} else if (seekBar.equals(mEndLAPINSVOLUMESlider)) {
			setLAPINSVOLUMESliderColor(progress,mEndLAPINSVOLUMESlider);
			doubleprogress = (progress/10d);
			mEndLAPINSVOLUMEValue.setText(String.format(Locale.US,"%.1f",doubleprogress));
		} else if (seekBar.equals(mStartLAPINSFLOWSlider)) {
			setLAPINSFLOWSliderColor(progress,mStartLAPINSFLOWSlider);
			doubleprogress = (progress/10d);
			mStartLAPINSFLOWValue.setText(String.format(Locale.US,"%.1f",doubleprogress));
		} else if (seekBar.equals(mEndLAPINSFLOWSlider)) {
			setLAPINSFLOWSliderColor(progress,mEndLAPINSFLOWSlider);
			doubleprogress = (progress/10d);
			mEndLAPINSFLOWValue.setText(String.format(Locale.US,"%.1f",doubleprogress));
		} else if (seekBar.equals(mStartLAPINSPRESSURESlider)) {
			// Pressure and tank values are whole numbers and are shown as the raw progress.
			setLAPINSPRESSURESliderColor(progress,mStartLAPINSPRESSURESlider);
			mStartLAPINSPRESSUREValue.setText(String.valueOf(progress));
		} else if (seekBar.equals(mEndLAPINSPRESSURESlider)) {
			setLAPINSPRESSURESliderColor(progress,mEndLAPINSPRESSURESlider);
			mEndLAPINSPRESSUREValue.setText(String.valueOf(progress));
		} else if (seekBar.equals(mStartLAPINSTANKSlider)) {
			setLAPINSTANKSliderColor(progress,mStartLAPINSTANKSlider);
			mStartLAPINSTANKValue.setText(String.valueOf(progress));
		} else if (seekBar.equals(mEndLAPINSTANKSlider)) {
			setLAPINSTANKSliderColor(progress,mEndLAPINSTANKSlider);
			mEndLAPINSTANKValue.setText(String.valueOf(progress));
		}
	}

	/**
	 * Touching any slider re-enables the transmit flag once the click delay has passed.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			transmitClickable = true;
		}
	}

	/**
	 * Required by SeekBar.OnSeekBarChangeListener; nothing happens when a drag ends.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Maps 0..999 onto four colour bands of 250 steps each: blue to cyan, cyan to green, green to
	 * yellow, and yellow to red. Within each band one channel moves linearly between about 55 and
	 * 255.
	 */
	public void setLAPINSVOLUMESliderColor(Integer progress, SeekBar seekbar) {
		int scaledProgress;
		if (progress <= 500) {
			// Integer division gives scaledProgress 0..100 for this half: progress 250 gives 50
			// and 500 gives 100.
			scaledProgress = progress/5;
			if (progress <= 250) {
				// Green rises from 55 at progress 0 (255 - 100*2) to 255 at progress 250
				// (scaledProgress 50).
				setProgressBarColor(seekbar, Color.rgb(0,255-(100-(scaledProgress*2))*2,255));
			} else {
				// Blue falls from 255 at scaledProgress 50 to 55 at 100, reaching pure green at
				// progress 500.
				setProgressBarColor(seekbar, Color.rgb(0,255,255-(((scaledProgress-50)*2)*2)));
			}
		} else {
			// Subtracting 100 rebases the upper half to 0..99: progress 600 gives 120 - 100 = 20.
			scaledProgress = (progress/5)-100;
			if (progress <= 750) {
				// Red rises: at progress 600, scaledProgress 20 gives 255 - (100-40)*2 = 135, so
				// the colour is rgb(135,255,0).
				setProgressBarColor(seekbar, Color.rgb(255-(100-(scaledProgress*2))*2,255,0));
			} else {
				// Green falls toward 255 - 49*4 = 59 at progress 999, so the top of the range is
				// nearly pure red.
				setProgressBarColor(seekbar, Color.rgb(255,255-(((scaledProgress-50)*2)*2),0));
			}
		}
	}

	/**
	 * Same four-band gradient as volume, fitted to 0..250. Integer division makes band edges fall
	 * between whole multiples of 5, which can push a channel just past 255, so Math.min caps those
	 * cases.
	 */
	public void setLAPINSFLOWSliderColor(Integer progress, SeekBar seekbar) {
		int scaledProgress;
		if (progress <= 125) {
			// (progress/5)*4 stretches 0..125 onto 0..100 in steps of 4: progress 100 gives 80.
			scaledProgress = (progress/5)*4;
			if (progress <= 62) {
				setProgressBarColor(seekbar, Color.rgb(0,255-(100-(scaledProgress*2))*2,255));
			} else {
				// At progress 63, scaledProgress is 48 and the formula gives 263; the cap keeps
				// blue at 255. At progress 100 blue is 255 - 30*4 = 135.
				setProgressBarColor(seekbar, Color.rgb(0,255,Math.min(255, 255-(((scaledProgress-50)*2)*2))));
			}
		} else {
			// The upper half is rebased the same way: progress 126 gives 0 and progress 250 gives
			// 100.
			scaledProgress = ((progress/5)-25)*4;
			if (progress <= 188) {
				setProgressBarColor(seekbar, Color.rgb(255-(100-(scaledProgress*2))*2,255,0));
			} else {
				// At progress 189, scaledProgress 48 again exceeds 255 without the cap. At 250
				// green falls to 55.
				setProgressBarColor(seekbar, Color.rgb(255,Math.min(255, 255-(((scaledProgress-50)*2)*2)),0));
			}
		}
	}    

	/**
	 * Two bands over 0..99 with green always 0: purple to magenta, then magenta to red.
	 */
	public void setLAPINSPRESSURESliderColor(Integer progress, SeekBar seekbar) {
		if (progress <= 50) {
			// Red rises from 55 at 0 to 255 at 50; progress 25 gives 255 - 50*2 = 155.
			setProgressBarColor(seekbar, Color.rgb(255-(100-(progress*2))*2,0,255));
		} else {
			// Blue falls from 255 toward 255 - 49*4 = 59 at 99.
			setProgressBarColor(seekbar, Color.rgb(255,0,255-(((progress-50)*2)*2)));
		}
	}    

	/**
	 * Same two-band purple-to-red scheme as pressure, stretched over the seven tank steps.
	 */
	public void setLAPINSTANKSliderColor(Integer progress, SeekBar seekbar) {
		// Steps of 16 map 0..6 onto 0..96: progress 3 gives 48 and progress 6 gives 96.
		int scaledProgress = progress*16;
		if (progress <= 3) {
			// Red goes 55, 119, 183, 247 for progress 0 to 3.
			setProgressBarColor(seekbar, Color.rgb(255-(100-(scaledProgress*2))*2,0,255));
		} else {
			// Blue goes 199, 135, 71 for progress 4 to 6.
			setProgressBarColor(seekbar, Color.rgb(255,0,255-(((scaledProgress-50)*2)*2)));
		}
	}    

	/**
	 * Needs a progress drawable that is a LayerDrawable with a ClipDrawable layer whose id is
	 * progressshape; any other drawable makes the casts or the filter call fail.
	 */
	public void setProgressBarColor (SeekBar seekbar, int newColor) {
		LayerDrawable layerdrawable = (LayerDrawable) seekbar.getProgressDrawable();
		ClipDrawable d1 = (ClipDrawable) layerdrawable.findDrawableByLayerId(R.id.progressshape);
		// SRC_IN replaces the layer's colour with newColor while keeping its shape and alpha.
		d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	}

	// build the lapins packet and return it as a byte array
	private byte[] buildPacket() {
		// Reads and normalises every on-screen value, writing the corrected text back, and packs
		// the result into 23 bytes: header 1,0,0, device type, address MSB/LSB, transaction type,
		// volume start/end as 16-bit tenths, duration bytes, single-byte flow, pressure and tank
		// values, tank start combined with the flags, a random byte and a checksum.
		int checksum = 0;
		byte[] thePacket = new byte[23];

		// Bytes 0 to 2 are the same fixed values in every packet.
		thePacket[0] = 1;
		thePacket[1] = 0;
		thePacket[2] = 0;
		thePacket[3] = (byte) deviceType; // device type
		thePacket[4] = (byte) deviceAddressMSB; // device address
		thePacket[5] = (byte) deviceAddressLSB; // device address
		thePacket[6] = (byte) transactionType; // transactionType set at 2 for lapins

		//check lapinsvolume values and update text display box
		try {
			// The first clamp removes '.' and reads the digits as tenths: "12.3" is 123. Above 999
			// becomes "99.9", below 1 becomes "0.0", and text that does not parse also becomes
			// "0.0".
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mStartLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			// The catch covers text such as an empty string or letters.
			mStartLAPINSVOLUMEValue.setText("0.0");
		}
		//check properly formatted lapinsvolume value
		String startLAPINSVOLUMEValue = mStartLAPINSVOLUMEValue.getText().toString();
		// The result of replace is not assigned, so this line leaves the string unchanged.
		startLAPINSVOLUMEValue.replace(" ","");
		// Text without a dot gets ".0". Because the first clamp read "150" as 150 tenths, it only
		// becomes 1500 here, and the nested check caps it to "99.9".
		if (startLAPINSVOLUMEValue.indexOf(".") < 0) { 
			startLAPINSVOLUMEValue = startLAPINSVOLUMEValue + ".0";
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}
		// A leading dot gets a leading zero: ".5" becomes "0.5".
		if (startLAPINSVOLUMEValue.indexOf(".") < 1) { 
			startLAPINSVOLUMEValue = "0" + startLAPINSVOLUMEValue;
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}
		// A trailing dot gets a zero: "7." becomes "7.0".
		if (startLAPINSVOLUMEValue.indexOf(".") == startLAPINSVOLUMEValue.length() - 1) { 
			startLAPINSVOLUMEValue = startLAPINSVOLUMEValue + "0";
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}
		// More than one decimal digit is cut to one: "1.23" passed the first clamp as 123 and
		// becomes "1.2".
		if (startLAPINSVOLUMEValue.indexOf(".") != startLAPINSVOLUMEValue.length() - 2) { 
			startLAPINSVOLUMEValue = startLAPINSVOLUMEValue.substring(0, startLAPINSVOLUMEValue.indexOf(".") + 2);
			startLAPINSVOLUMEValue.replace(" ","");
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}

		//insert lapinsvolume into packet
		try {
			// Clamped again because the formatting steps can change the value. After this block
			// the text is a one-decimal value from 0.0 to 99.9.
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mStartLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSVOLUMEValue.setText("0.0");
		}
		// Left at 0 if the text still fails to parse, so the packet then carries zero.
		int bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", ""));
		}
		catch (NumberFormatException e) {
		}
		// Big-endian, high byte first: 99.9 is 999 = 0x03E7, giving bytes 0x03 and 0xE7.
		thePacket[7] = (byte) ((bytevalue >> 8) & 0xff); 	//MSB
		thePacket[8] = (byte) (bytevalue & 0xff);			//LSB

		//check lapinsvolume values and update text display box
		try {
			// The end volume goes through the same clamp and formatting steps and lands in bytes 9
			// and 10.
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mEndLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSVOLUMEValue.setText("0.0");
		}
		//check properly formatted lapinsvolume value
		String endLAPINSVOLUMEValue = mEndLAPINSVOLUMEValue.getText().toString();
		endLAPINSVOLUMEValue.replace(" ","");
		if (endLAPINSVOLUMEValue.indexOf(".") < 0) { 
			endLAPINSVOLUMEValue = endLAPINSVOLUMEValue + ".0";
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}
		if (endLAPINSVOLUMEValue.indexOf(".") < 1) { 
			endLAPINSVOLUMEValue = "0" + endLAPINSVOLUMEValue;
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}
		if (endLAPINSVOLUMEValue.indexOf(".") == endLAPINSVOLUMEValue.length() - 1) { 
			endLAPINSVOLUMEValue = endLAPINSVOLUMEValue + "0";
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}
		if (endLAPINSVOLUMEValue.indexOf(".") != endLAPINSVOLUMEValue.length() - 2) { 
			endLAPINSVOLUMEValue = endLAPINSVOLUMEValue.substring(0, endLAPINSVOLUMEValue.indexOf(".") + 2);
			endLAPINSVOLUMEValue.replace(" ","");
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}

		//insert lapinsvolume into packet
		try {
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mEndLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSVOLUMEValue.setText("0.0");
		}
		bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", ""));
		}
		catch (NumberFormatException e) {
		}
		thePacket[9] = (byte) ((bytevalue >> 8) & 0xff); 	//MSB
		thePacket[10] = (byte) (bytevalue & 0xff);			//LSB

		//check lapinsvolumeduration values and update text display box
		try {
			// Durations are whole numbers clamped to 5..250; text that does not parse goes back to
			// 30.
			if (Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString()) > 250 ) mLAPINSVOLUMEDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString()) < 5 ) mLAPINSVOLUMEDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSVOLUMEDurationValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_DURATION_VALUE));
		}
		//insert lapinsvolumeduration into packet
		bytevalue = LAPINSVOLUME_DEFAULT_DURATION_VALUE;
		// bytevalue starts at the default duration, so a failed parse here still sends 30.
		try {
			bytevalue = Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		// One byte holds 5..250 without loss.
		thePacket[11] = (byte) (bytevalue & 0xff);

		//check lapinsflow values and update text display box
		try {
			// Flow uses the volume steps with limits of 250 tenths and "25.0"; "30" reads as 30
			// tenths at first and is capped to "25.0" once ".0" is added.
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mStartLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSFLOWValue.setText("0.0");
		}
		//check properly formatted lapinsflow value
		String startLAPINSFLOWValue = mStartLAPINSFLOWValue.getText().toString();
		startLAPINSFLOWValue.replace(" ","");
		if (startLAPINSFLOWValue.indexOf(".") < 0) { 
			startLAPINSFLOWValue = startLAPINSFLOWValue + ".0";
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}
		if (startLAPINSFLOWValue.indexOf(".") < 1) { 
			startLAPINSFLOWValue = "0" + startLAPINSFLOWValue;
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}
		if (startLAPINSFLOWValue.indexOf(".") == startLAPINSFLOWValue.length() - 1) { 
			startLAPINSFLOWValue = startLAPINSFLOWValue + "0";
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}
		if (startLAPINSFLOWValue.indexOf(".") != startLAPINSFLOWValue.length() - 2) { 
			startLAPINSFLOWValue = startLAPINSFLOWValue.substring(0, startLAPINSFLOWValue.indexOf(".") + 2);
			startLAPINSFLOWValue.replace(" ","");
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}

		//insert lapinsflow into packet
		try {
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mStartLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSFLOWValue.setText("0.0");
		}
		bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", ""));
		}
		catch (NumberFormatException e) {
		}
		// A single byte: 25.0 is 250 = 0xFA, and Java prints the cast byte as -6.
		thePacket[12] = (byte) (bytevalue & 0xff);

		//check lapinsflow values and update text display box
		try {
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mEndLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSFLOWValue.setText("0.0");
		}
		//check properly formatted lapinsflow value
		String endLAPINSFLOWValue = mEndLAPINSFLOWValue.getText().toString();
		endLAPINSFLOWValue.replace(" ","");
		if (endLAPINSFLOWValue.indexOf(".") < 0) { 
			endLAPINSFLOWValue = endLAPINSFLOWValue + ".0";
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}
		if (endLAPINSFLOWValue.indexOf(".") < 1) { 
			endLAPINSFLOWValue = "0" + endLAPINSFLOWValue;
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}
		if (endLAPINSFLOWValue.indexOf(".") == endLAPINSFLOWValue.length() - 1) { 
			endLAPINSFLOWValue = endLAPINSFLOWValue + "0";
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}
		if (endLAPINSFLOWValue.indexOf(".") != endLAPINSFLOWValue.length() - 2) { 
			endLAPINSFLOWValue = endLAPINSFLOWValue.substring(0, endLAPINSFLOWValue.indexOf(".") + 2);
			endLAPINSFLOWValue.replace(" ","");
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}

		//insert lapinsflow into packet
		try {
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mEndLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSFLOWValue.setText("0.0");
		}
		bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", ""));
		}
		catch (NumberFormatException e) {
		}
		// End flow in byte 13, start flow in byte 12.
		thePacket[13] = (byte) (bytevalue & 0xff);

		//check lapinsflowduration values and update text display box
		try {
			if (Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString()) > 250 ) mLAPINSFLOWDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString()) < 5 ) mLAPINSFLOWDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSFLOWDurationValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_DURATION_VALUE));
		}
		//insert lapinsflowduration into packet
		bytevalue = LAPINSFLOW_DEFAULT_DURATION_VALUE;
		try {
			bytevalue = Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		// Flow duration in byte 14.
		thePacket[14] = (byte) (bytevalue & 0xff);

		//check lapinspressure values and update text display box
		try {
			// Pressure is a whole number with no decimal formatting: above 99 becomes "99" and
			// below 1 becomes "0".
			if (Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()) > 99 ) mStartLAPINSPRESSUREValue.setText("99");
			// The second parse reads the text written by the first line, so a value of 150 is
			// first set to 99 and then checked again as 99.
			if (Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()) < 1 ) mStartLAPINSPRESSUREValue.setText("0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
		}
		bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		// Start pressure in byte 15, end pressure in byte 16, pressure duration in byte 17.
		thePacket[15] = (byte) (bytevalue & 0xff);

		//check lapinspressure values and update text display box
		try {
			if (Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()) > 99 ) mEndLAPINSPRESSUREValue.setText("99");
			if (Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()) < 1 ) mEndLAPINSPRESSUREValue.setText("0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
		}
		bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		thePacket[16] = (byte) (bytevalue & 0xff);

		//check lapinspressureduration values and update text display box
		try {
			if (Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString()) > 250 ) mLAPINSPRESSUREDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString()) < 5 ) mLAPINSPRESSUREDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSPRESSUREDurationValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_DURATION_VALUE));
		}
		//insert lapinspressureduration into packet
		bytevalue = LAPINSPRESSURE_DEFAULT_DURATION_VALUE;
		try {
			bytevalue = Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		thePacket[17] = (byte) (bytevalue & 0xff);

		//check lapinstank values and update text display box
		try {
			// Tank text is clamped to 0..6; text that does not parse falls back to the default of
			// 6 rather than 0.
			if (Integer.parseInt(mStartLAPINSTANKValue.getText().toString()) > 6 ) mStartLAPINSTANKValue.setText("6");
			if (Integer.parseInt(mStartLAPINSTANKValue.getText().toString()) < 1 ) mStartLAPINSTANKValue.setText("0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));
		}
		bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mStartLAPINSTANKValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		// Only the three low bits are used at this point, because the tank value is at most 6.
		thePacket[18] = (byte) (bytevalue & 0xff);

		//existing LAPINSVOLUMEStart, LAPINSFLOWStart, LAPINSPRESSUREStart and LAPINSTANKStart into packet
		bytevalue = 0;
		// Each spinner set to the localised yes adds its own bit: volume 1, flow 2, pressure 4,
		// tank 8.
		if (mExistingLAPINSVOLUMEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) bytevalue++;
		if (mExistingLAPINSFLOWStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) bytevalue+=2;
		if (mExistingLAPINSPRESSUREStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) bytevalue+=4;
		if (mExistingLAPINSTANKStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) bytevalue+=8;
		// The four flags move to bits 3 to 6 above the tank value. Tank 5 with volume and pressure
		// set to yes gives 5 + (5 << 3) = 45 = 0x2D.
		thePacket[18] += (byte) ((bytevalue << 3) & 0xff);

		//check lapinstank values and update text display box
		try {
			if (Integer.parseInt(mEndLAPINSTANKValue.getText().toString()) > 6 ) mEndLAPINSTANKValue.setText("6");
			if (Integer.parseInt(mEndLAPINSTANKValue.getText().toString()) < 1 ) mEndLAPINSTANKValue.setText("0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));
		}
		bytevalue = 0;
		try {
			bytevalue = Integer.parseInt(mEndLAPINSTANKValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		// End tank in byte 19, tank duration in byte 20.
		thePacket[19] = (byte) (bytevalue & 0xff);

		//check lapinstankduration values and update text display box
		try {
			if (Integer.parseInt(mLAPINSTANKDurationValue.getText().toString()) > 250 ) mLAPINSTANKDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSTANKDurationValue.getText().toString()) < 5 ) mLAPINSTANKDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSTANKDurationValue.setText(String.valueOf(LAPINSTANK_DEFAULT_DURATION_VALUE));
		}
		//insert lapinstankduration into packet
		bytevalue = LAPINSTANK_DEFAULT_DURATION_VALUE;
		try {
			bytevalue = Integer.parseInt(mLAPINSTANKDurationValue.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		thePacket[20] = (byte) (bytevalue & 0xff);

		/// update sliders to be consistent with values 
		mStartLAPINSVOLUMESlider.setProgress(Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")));
		mEndLAPINSVOLUMESlider.setProgress(Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")));
		mStartLAPINSFLOWSlider.setProgress(Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")));
		mEndLAPINSFLOWSlider.setProgress(Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")));
		mStartLAPINSPRESSURESlider.setProgress(Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()));
		mEndLAPINSPRESSURESlider.setProgress(Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()));
		mStartLAPINSTANKSlider.setProgress(Integer.parseInt(mStartLAPINSTANKValue.getText().toString()));
		mEndLAPINSTANKSlider.setProgress(Integer.parseInt(mEndLAPINSTANKValue.getText().toString()));

		/// compute checksum and insert checksum and random variable into packet
		thePacket[21] = (byte) (new Random().nextInt(255) & 0xff);
		// Bytes 0 to 21, the random byte included, are added as unsigned values.
		for (int i=0;i<22;i++) {
			int checksumByte = thePacket[i] & 0xff;
			checksum += checksumByte; //compute checksum so far
		}
		// Chosen so that all 23 bytes sum to 255 modulo 256: a sum of 0x1234 has low byte 52,
		// giving 203, and 52 + 203 = 255.
		thePacket[22] = (byte) (255-(checksum & 0xff)); // compute checksum

		return thePacket;
	}

	///database save or update trend
	public void savetrend(String scenarioName, String trendName, String saveType) {
		// Builds the tag string stored in Tags, normalising each field with the same clamps and
		// formatting as buildPacket and writing corrected text back to the screen. Then it runs an
		// Update, a Delete or an Insert depending on saveType.
		String tofile="";

		//check lapinsvolume values and update text display box
		try {
			// Same two-stage clamp and one-decimal formatting as in buildPacket, so stored volumes
			// are always one-decimal strings.
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mStartLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSVOLUMEValue.setText("0.0");
		}
		//check properly formatted lapinsvolume value
		String startLAPINSVOLUMEValue = mStartLAPINSVOLUMEValue.getText().toString();
		startLAPINSVOLUMEValue.replace(" ","");
		if (startLAPINSVOLUMEValue.indexOf(".") < 0) { 
			startLAPINSVOLUMEValue = startLAPINSVOLUMEValue + ".0";
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}
		if (startLAPINSVOLUMEValue.indexOf(".") < 1) { 
			startLAPINSVOLUMEValue = "0" + startLAPINSVOLUMEValue;
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}
		if (startLAPINSVOLUMEValue.indexOf(".") == startLAPINSVOLUMEValue.length() - 1) { 
			startLAPINSVOLUMEValue = startLAPINSVOLUMEValue + "0";
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}
		if (startLAPINSVOLUMEValue.indexOf(".") != startLAPINSVOLUMEValue.length() - 2) { 
			startLAPINSVOLUMEValue = startLAPINSVOLUMEValue.substring(0, startLAPINSVOLUMEValue.indexOf(".") + 2);
			startLAPINSVOLUMEValue.replace(" ","");
			if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
			mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
		}

		//insert startlapinsvolume into trend string
		try {
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mStartLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSVOLUMEValue.setText("0.0");
		}
		try {
			// The tag names written here are the ones loadtrend searches for; renaming one breaks
			// loading for trends already saved.
			tofile+="<startlapinsvolume>"+mStartLAPINSVOLUMEValue.getText().toString()+"</startlapinsvolume>";
		}
		catch (NumberFormatException e) {
			tofile+="<startlapinsvolume>0.0</startlapinsvolume>";
		}

		//check lapinsvolume values and update text display box
		try {
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mEndLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSVOLUMEValue.setText("0.0");
		}
		//check properly formatted lapinsvolume value
		String endLAPINSVOLUMEValue = mEndLAPINSVOLUMEValue.getText().toString();
		endLAPINSVOLUMEValue.replace(" ","");
		if (endLAPINSVOLUMEValue.indexOf(".") < 0) { 
			endLAPINSVOLUMEValue = endLAPINSVOLUMEValue + ".0";
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}
		if (endLAPINSVOLUMEValue.indexOf(".") < 1) { 
			endLAPINSVOLUMEValue = "0" + endLAPINSVOLUMEValue;
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}
		if (endLAPINSVOLUMEValue.indexOf(".") == endLAPINSVOLUMEValue.length() - 1) { 
			endLAPINSVOLUMEValue = endLAPINSVOLUMEValue + "0";
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}
		if (endLAPINSVOLUMEValue.indexOf(".") != endLAPINSVOLUMEValue.length() - 2) { 
			endLAPINSVOLUMEValue = endLAPINSVOLUMEValue.substring(0, endLAPINSVOLUMEValue.indexOf(".") + 2);
			endLAPINSVOLUMEValue.replace(" ","");
			if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
			mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
		}

		//insert endlapinsvolume into trend string
		try {
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) > 999 ) mEndLAPINSVOLUMEValue.setText("99.9");
			if (Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSVOLUMEValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSVOLUMEValue.setText("0.0");
		}
		try {
			// End volume is written after start volume; loadtrend finds tags by name, so their
			// order in the string does not matter.
			tofile+="<endlapinsvolume>"+mEndLAPINSVOLUMEValue.getText().toString()+"</endlapinsvolume>";
		}
		catch (NumberFormatException e) {
			tofile+="<endlapinsvolume>0.0</endlapinsvolume>";
		}

		//insert lapinsvolumeduration into trend string
		try {
			if (Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString()) > 250 ) mLAPINSVOLUMEDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSVOLUMEDurationValue.getText().toString()) < 5 ) mLAPINSVOLUMEDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSVOLUMEDurationValue.setText(String.valueOf(LAPINSVOLUME_DEFAULT_DURATION_VALUE));
		}
		try {
			// The duration is stored as the clamped text, 5..250.
			tofile+="<lapinsvolumeduration>"+mLAPINSVOLUMEDurationValue.getText().toString()+"</lapinsvolumeduration>";
		}
		catch (NumberFormatException e) {
			tofile+="<lapinsvolumeduration>30</lapinsvolumeduration>";
		}

		//yes/no values are stored as english values in the trend string
		String tofileExistingLAPINSVOLUMEStart=getResources().getString(R.string.English_YesNoArray_Yes);
		// Only the localised no counts as no; any other selection is stored as the English yes.
		// Storing English strings keeps loadtrend's comparison working after the device language
		// changes.
		if (mExistingLAPINSVOLUMEStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) tofileExistingLAPINSVOLUMEStart=getResources().getString(R.string.English_YesNoArray_No);
		tofile+="<existinglapinsvolumestart>"+tofileExistingLAPINSVOLUMEStart+"</existinglapinsvolumestart>";

		//check lapinsflow values and update text display box
		try {
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mStartLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSFLOWValue.setText("0.0");
		}
		//check properly formatted lapinsflow value
		String startLAPINSFLOWValue = mStartLAPINSFLOWValue.getText().toString();
		startLAPINSFLOWValue.replace(" ","");
		if (startLAPINSFLOWValue.indexOf(".") < 0) { 
			startLAPINSFLOWValue = startLAPINSFLOWValue + ".0";
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}
		if (startLAPINSFLOWValue.indexOf(".") < 1) { 
			startLAPINSFLOWValue = "0" + startLAPINSFLOWValue;
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}
		if (startLAPINSFLOWValue.indexOf(".") == startLAPINSFLOWValue.length() - 1) { 
			startLAPINSFLOWValue = startLAPINSFLOWValue + "0";
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}
		if (startLAPINSFLOWValue.indexOf(".") != startLAPINSFLOWValue.length() - 2) { 
			startLAPINSFLOWValue = startLAPINSFLOWValue.substring(0, startLAPINSFLOWValue.indexOf(".") + 2);
			startLAPINSFLOWValue.replace(" ","");
			if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
			mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
		}

		//insert startlapinsflow into trend string
		try {
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mStartLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mStartLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSFLOWValue.setText("0.0");
		}
		try {
			// Flow values are stored as one-decimal strings from 0.0 to 25.0.
			tofile+="<startlapinsflow>"+mStartLAPINSFLOWValue.getText().toString()+"</startlapinsflow>";
		}
		catch (NumberFormatException e) {
			tofile+="<startlapinsflow>0.0</startlapinsflow>";
		}

		//check lapinsflow values and update text display box
		try {
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mEndLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSFLOWValue.setText("0.0");
		}
		//check properly formatted lapinsflow value
		String endLAPINSFLOWValue = mEndLAPINSFLOWValue.getText().toString();
		endLAPINSFLOWValue.replace(" ","");
		if (endLAPINSFLOWValue.indexOf(".") < 0) { 
			endLAPINSFLOWValue = endLAPINSFLOWValue + ".0";
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}
		if (endLAPINSFLOWValue.indexOf(".") < 1) { 
			endLAPINSFLOWValue = "0" + endLAPINSFLOWValue;
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}
		if (endLAPINSFLOWValue.indexOf(".") == endLAPINSFLOWValue.length() - 1) { 
			endLAPINSFLOWValue = endLAPINSFLOWValue + "0";
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}
		if (endLAPINSFLOWValue.indexOf(".") != endLAPINSFLOWValue.length() - 2) { 
			endLAPINSFLOWValue = endLAPINSFLOWValue.substring(0, endLAPINSFLOWValue.indexOf(".") + 2);
			endLAPINSFLOWValue.replace(" ","");
			if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
			mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
		}

		//insert endlapinsflow into trend string
		try {
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) > 250 ) mEndLAPINSFLOWValue.setText("25.0");
			if (Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")) < 1 ) mEndLAPINSFLOWValue.setText("0.0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSFLOWValue.setText("0.0");
		}
		try {
			tofile+="<endlapinsflow>"+mEndLAPINSFLOWValue.getText().toString()+"</endlapinsflow>";
		}
		catch (NumberFormatException e) {
			tofile+="<endlapinsflow>0.0</endlapinsflow>";
		}

		//insert lapinsflowduration into trend string
		try {
			if (Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString()) > 250 ) mLAPINSFLOWDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSFLOWDurationValue.getText().toString()) < 5 ) mLAPINSFLOWDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSFLOWDurationValue.setText(String.valueOf(LAPINSFLOW_DEFAULT_DURATION_VALUE));
		}
		try {
			tofile+="<lapinsflowduration>"+mLAPINSFLOWDurationValue.getText().toString()+"</lapinsflowduration>";
		}
		catch (NumberFormatException e) {
			tofile+="<lapinsflowduration>30</lapinsflowduration>";
		}

		//yes/no values are stored as english values in the trend string
		String tofileExistingLAPINSFLOWStart=getResources().getString(R.string.English_YesNoArray_Yes);
		if (mExistingLAPINSFLOWStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) tofileExistingLAPINSFLOWStart=getResources().getString(R.string.English_YesNoArray_No);
		tofile+="<existinglapinsflowstart>"+tofileExistingLAPINSFLOWStart+"</existinglapinsflowstart>";

		//insert startlapinspressure into trend string
		try {
			if (Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()) > 99 ) mStartLAPINSPRESSUREValue.setText("99");
			if (Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()) < 1 ) mStartLAPINSPRESSUREValue.setText("0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
		}
		try {
			// Pressure and tank values are stored as whole-number strings.
			tofile+="<startlapinspressure>"+mStartLAPINSPRESSUREValue.getText().toString()+"</startlapinspressure>";
		}
		catch (NumberFormatException e) {
			tofile+="<startlapinspressure>0</startlapinspressure>";
		}

		//insert endlapinspressure into trend string
		try {
			if (Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()) > 99 ) mEndLAPINSPRESSUREValue.setText("99");
			if (Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()) < 1 ) mEndLAPINSPRESSUREValue.setText("0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSPRESSUREValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_VALUE));
		}
		try {
			tofile+="<endlapinspressure>"+mEndLAPINSPRESSUREValue.getText().toString()+"</endlapinspressure>";
		}
		catch (NumberFormatException e) {
			tofile+="<endlapinspressure>0</endlapinspressure>";
		}

		//insert lapinspressureduration into trend string
		try {
			if (Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString()) > 250 ) mLAPINSPRESSUREDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSPRESSUREDurationValue.getText().toString()) < 5 ) mLAPINSPRESSUREDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSPRESSUREDurationValue.setText(String.valueOf(LAPINSPRESSURE_DEFAULT_DURATION_VALUE));
		}
		try {
			tofile+="<lapinspressureduration>"+mLAPINSPRESSUREDurationValue.getText().toString()+"</lapinspressureduration>";
		}
		catch (NumberFormatException e) {
			tofile+="<lapinspressureduration>30</lapinspressureduration>";
		}

		//yes/no values are stored as english values in the trend string
		String tofileExistingLAPINSPRESSUREStart=getResources().getString(R.string.English_YesNoArray_Yes);
		if (mExistingLAPINSPRESSUREStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) tofileExistingLAPINSPRESSUREStart=getResources().getString(R.string.English_YesNoArray_No);
		tofile+="<existinglapinspressurestart>"+tofileExistingLAPINSPRESSUREStart+"</existinglapinspressurestart>";

		//insert startlapinstank into trend string
		try {
			if (Integer.parseInt(mStartLAPINSTANKValue.getText().toString()) > 6 ) mStartLAPINSTANKValue.setText("6");
			if (Integer.parseInt(mStartLAPINSTANKValue.getText().toString()) < 1 ) mStartLAPINSTANKValue.setText("0");
		}
		catch (NumberFormatException e) {
			mStartLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));
		}
		try {
			tofile+="<startlapinstank>"+mStartLAPINSTANKValue.getText().toString()+"</startlapinstank>";
		}
		catch (NumberFormatException e) {
			tofile+="<startlapinstank>0</startlapinstank>";
		}

		//insert endlapinstank into trend string
		try {
			if (Integer.parseInt(mEndLAPINSTANKValue.getText().toString()) > 6 ) mEndLAPINSTANKValue.setText("6");
			if (Integer.parseInt(mEndLAPINSTANKValue.getText().toString()) < 1 ) mEndLAPINSTANKValue.setText("0");
		}
		catch (NumberFormatException e) {
			mEndLAPINSTANKValue.setText(String.valueOf(LAPINSTANK_DEFAULT_VALUE));
		}
		try {
			tofile+="<endlapinstank>"+mEndLAPINSTANKValue.getText().toString()+"</endlapinstank>";
		}
		catch (NumberFormatException e) {
			tofile+="<endlapinstank>0</endlapinstank>";
		}

		//insert lapinstankduration into trend string
		try {
			if (Integer.parseInt(mLAPINSTANKDurationValue.getText().toString()) > 250 ) mLAPINSTANKDurationValue.setText("250");
			if (Integer.parseInt(mLAPINSTANKDurationValue.getText().toString()) < 5 ) mLAPINSTANKDurationValue.setText("5");
		}
		catch (NumberFormatException e) {
			mLAPINSTANKDurationValue.setText(String.valueOf(LAPINSTANK_DEFAULT_DURATION_VALUE));
		}
		try {
			tofile+="<lapinstankduration>"+mLAPINSTANKDurationValue.getText().toString()+"</lapinstankduration>";
		}
		catch (NumberFormatException e) {
			tofile+="<lapinstankduration>30</lapinstankduration>";
		}

		//yes/no values are stored as english values in the trend string
		String tofileExistingLAPINSTANKStart=getResources().getString(R.string.English_YesNoArray_Yes);
		if (mExistingLAPINSTANKStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) tofileExistingLAPINSTANKStart=getResources().getString(R.string.English_YesNoArray_No);
		// Tank's existing-start flag is the last tag in the string.
		tofile+="<existinglapinstankstart>"+tofileExistingLAPINSTANKStart+"</existinglapinstankstart>";

		String dbScenarioName = scenarioName;
		// The general label is stored as the '-- General --' sentinel so stored rows do not depend
		// on the display language.
		if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbScenarioName="-- General --";
		// Any saveType other than "Update" or "Delete" inserts. Insert does no duplicate check of
		// its own, so callers check first.
		if (saveType.equals("Update")) {
			// Update touches only live rows and marks them Changed='Y'.
			dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? AND Name=?";
			db.execSQL(dbQuery, new Object[]{tofile, dbScenarioName, trendName});
			Toast.makeText(this,getResources().getString(R.string.Trend_Updated),Toast.LENGTH_SHORT).show();
		} else if (saveType.equals("Delete")) {
			// Delete has no Changed filter, so it also re-marks rows that were already deleted.
			dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='LAPINS' AND Scenario=? AND Name=?";
			db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName});
			Toast.makeText(this,getResources().getString(R.string.Trend_Deleted),Toast.LENGTH_SHORT).show();
		} else {
			dbQuery = "INSERT INTO Trends VALUES('LAPINS',?,?,?,'Y');";
			db.execSQL(dbQuery, new Object[]{dbScenarioName, trendName, tofile});
			Toast.makeText(this,getResources().getString(R.string.Trend_Created),Toast.LENGTH_SHORT).show();
		}
	}

	///database read trend
	public void loadtrend(String scenarioName, String trendName) {
		// Fetches the Tags of the first live LAPINS row for the scenario and trend, fills every
		// text and spinner from it, and then moves the sliders to match. A missing row only shows
		// a not-loaded toast and leaves the screen unchanged.
		String trenddata = null;
		String tagdatafound;
		String dbScenarioName = scenarioName;
		if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) dbScenarioName="-- General --";
		dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? AND Name=?";
		Cursor sqlCursor = db.rawQuery(dbQuery,new String[]{dbScenarioName, trendName});
		// Only the first matching row is read, even if several live rows share the name.
		if (sqlCursor.moveToFirst()) {
			trenddata = sqlCursor.getString(0);
		}
		sqlCursor.close();
		// A null Tags value, as when rename copied from a missing row, counts as not found.
		if (trenddata != null) {
			//load for startlapinsvolume
			tagdatafound = getXMLTagContents(trenddata,"<startlapinsvolume>","</startlapinsvolume>");
			// Each missing tag gets a fallback: starts become zero, ends become the top of their
			// range (99.9, 25.0, 99, 6) and durations become 30.
			if (tagdatafound == null) tagdatafound = "0.0";
			mStartLAPINSVOLUMEValue.setText(tagdatafound);
			//check properly formatted lapinsvolume value
			String startLAPINSVOLUMEValue = mStartLAPINSVOLUMEValue.getText().toString();
			startLAPINSVOLUMEValue.replace(" ","");
			if (startLAPINSVOLUMEValue.indexOf(".") < 0) { 
				startLAPINSVOLUMEValue = startLAPINSVOLUMEValue + ".0";
				if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
				mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
			}
			if (startLAPINSVOLUMEValue.indexOf(".") < 1) { 
				startLAPINSVOLUMEValue = "0" + startLAPINSVOLUMEValue;
				if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
				mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
			}
			if (startLAPINSVOLUMEValue.indexOf(".") == startLAPINSVOLUMEValue.length() - 1) { 
				startLAPINSVOLUMEValue = startLAPINSVOLUMEValue + "0";
				if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
				mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
			}
			if (startLAPINSVOLUMEValue.indexOf(".") != startLAPINSVOLUMEValue.length() - 2) { 
				startLAPINSVOLUMEValue = startLAPINSVOLUMEValue.substring(0, startLAPINSVOLUMEValue.indexOf(".") + 2);
				startLAPINSVOLUMEValue.replace(" ","");
				if (Integer.parseInt(startLAPINSVOLUMEValue.replace(".", "")) > 999 ) startLAPINSVOLUMEValue = "99.9";
				mStartLAPINSVOLUMEValue.setText(startLAPINSVOLUMEValue);
			}

			//load for endlapinsvolume
			tagdatafound = getXMLTagContents(trenddata,"<endlapinsvolume>","</endlapinsvolume>");
			// The end volume falls back to the maximum of 99.9, not the creation default of 0.
			if (tagdatafound == null) tagdatafound = "99.9";
			mEndLAPINSVOLUMEValue.setText(tagdatafound);
			//check properly formatted lapinsvolume value
			String endLAPINSVOLUMEValue = mEndLAPINSVOLUMEValue.getText().toString();
			endLAPINSVOLUMEValue.replace(" ","");
			if (endLAPINSVOLUMEValue.indexOf(".") < 0) { 
				endLAPINSVOLUMEValue = endLAPINSVOLUMEValue + ".0";
				if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
				mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
			}
			if (endLAPINSVOLUMEValue.indexOf(".") < 1) { 
				endLAPINSVOLUMEValue = "0" + endLAPINSVOLUMEValue;
				if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
				mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
			}
			if (endLAPINSVOLUMEValue.indexOf(".") == endLAPINSVOLUMEValue.length() - 1) { 
				endLAPINSVOLUMEValue = endLAPINSVOLUMEValue + "0";
				if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
				mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
			}
			if (endLAPINSVOLUMEValue.indexOf(".") != endLAPINSVOLUMEValue.length() - 2) { 
				endLAPINSVOLUMEValue = endLAPINSVOLUMEValue.substring(0, endLAPINSVOLUMEValue.indexOf(".") + 2);
				endLAPINSVOLUMEValue.replace(" ","");
				if (Integer.parseInt(endLAPINSVOLUMEValue.replace(".", "")) > 999 ) endLAPINSVOLUMEValue = "99.9";
				mEndLAPINSVOLUMEValue.setText(endLAPINSVOLUMEValue);
			}

			//load for lapinsvolumeduration
			tagdatafound = getXMLTagContents(trenddata,"<lapinsvolumeduration>","</lapinsvolumeduration>");
			// Durations are put on screen as stored; they are clamped only when buildPacket or
			// savetrend runs next.
			if (tagdatafound == null) tagdatafound = "30";
			mLAPINSVOLUMEDurationValue.setText(tagdatafound);

			//load for existinglapinsvolumestart
			tagdatafound = getXMLTagContents(trenddata,"<existinglapinsvolumestart>","</existinglapinsvolumestart>");
			// A missing flag defaults to yes, unlike the screen default of no.
			if (tagdatafound == null) tagdatafound=getResources().getString(R.string.English_YesNoArray_Yes);
			// The stored English yes selects index 0; anything else selects index 1, which is no.
			if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) mExistingLAPINSVOLUMEStart.setSelection(0);
			else mExistingLAPINSVOLUMEStart.setSelection(1);

			//load for startlapinsflow
			tagdatafound = getXMLTagContents(trenddata,"<startlapinsflow>","</startlapinsflow>");
			if (tagdatafound == null) tagdatafound = "0.0";
			mStartLAPINSFLOWValue.setText(tagdatafound);
			//check properly formatted lapinsflow value
			String startLAPINSFLOWValue = mStartLAPINSFLOWValue.getText().toString();
			startLAPINSFLOWValue.replace(" ","");
			if (startLAPINSFLOWValue.indexOf(".") < 0) { 
				startLAPINSFLOWValue = startLAPINSFLOWValue + ".0";
				if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
				mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
			}
			if (startLAPINSFLOWValue.indexOf(".") < 1) { 
				startLAPINSFLOWValue = "0" + startLAPINSFLOWValue;
				if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
				mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
			}
			if (startLAPINSFLOWValue.indexOf(".") == startLAPINSFLOWValue.length() - 1) { 
				startLAPINSFLOWValue = startLAPINSFLOWValue + "0";
				if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
				mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
			}
			if (startLAPINSFLOWValue.indexOf(".") != startLAPINSFLOWValue.length() - 2) { 
				startLAPINSFLOWValue = startLAPINSFLOWValue.substring(0, startLAPINSFLOWValue.indexOf(".") + 2);
				startLAPINSFLOWValue.replace(" ","");
				if (Integer.parseInt(startLAPINSFLOWValue.replace(".", "")) > 250 ) startLAPINSFLOWValue = "25.0";
				mStartLAPINSFLOWValue.setText(startLAPINSFLOWValue);
			}

			//load for endlapinsflow
			tagdatafound = getXMLTagContents(trenddata,"<endlapinsflow>","</endlapinsflow>");
			// Flow text gets the same formatting as volume; as with volume, only the nested checks
			// cap it, at 25.0.
			if (tagdatafound == null) tagdatafound = "25.0";
			mEndLAPINSFLOWValue.setText(tagdatafound);
			//check properly formatted lapinsflow value
			String endLAPINSFLOWValue = mEndLAPINSFLOWValue.getText().toString();
			endLAPINSFLOWValue.replace(" ","");
			if (endLAPINSFLOWValue.indexOf(".") < 0) { 
				endLAPINSFLOWValue = endLAPINSFLOWValue + ".0";
				if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
				mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
			}
			if (endLAPINSFLOWValue.indexOf(".") < 1) { 
				endLAPINSFLOWValue = "0" + endLAPINSFLOWValue;
				if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
				mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
			}
			if (endLAPINSFLOWValue.indexOf(".") == endLAPINSFLOWValue.length() - 1) { 
				endLAPINSFLOWValue = endLAPINSFLOWValue + "0";
				if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
				mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
			}
			if (endLAPINSFLOWValue.indexOf(".") != endLAPINSFLOWValue.length() - 2) { 
				endLAPINSFLOWValue = endLAPINSFLOWValue.substring(0, endLAPINSFLOWValue.indexOf(".") + 2);
				endLAPINSFLOWValue.replace(" ","");
				if (Integer.parseInt(endLAPINSFLOWValue.replace(".", "")) > 250 ) endLAPINSFLOWValue = "25.0";
				mEndLAPINSFLOWValue.setText(endLAPINSFLOWValue);
			}

			//load for lapinsflowduration
			tagdatafound = getXMLTagContents(trenddata,"<lapinsflowduration>","</lapinsflowduration>");
			if (tagdatafound == null) tagdatafound = "30";
			mLAPINSFLOWDurationValue.setText(tagdatafound);

			//load for existinglapinsflowstart
			tagdatafound = getXMLTagContents(trenddata,"<existinglapinsflowstart>","</existinglapinsflowstart>");
			if (tagdatafound == null) tagdatafound=getResources().getString(R.string.English_YesNoArray_Yes);
			if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) mExistingLAPINSFLOWStart.setSelection(0);
			else mExistingLAPINSFLOWStart.setSelection(1);

			//load for startlapinspressure
			tagdatafound = getXMLTagContents(trenddata,"<startlapinspressure>","</startlapinspressure>");
			// Pressure and tank texts are set without formatting and must be whole numbers, or the
			// slider update below throws.
			if (tagdatafound == null) tagdatafound = "0";
			mStartLAPINSPRESSUREValue.setText(tagdatafound);

			//load for endlapinspressure
			tagdatafound = getXMLTagContents(trenddata,"<endlapinspressure>","</endlapinspressure>");
			// Missing end pressure falls back to 99, the top of its range.
			if (tagdatafound == null) tagdatafound = "99";
			mEndLAPINSPRESSUREValue.setText(tagdatafound);

			//load for lapinspressureduration
			tagdatafound = getXMLTagContents(trenddata,"<lapinspressureduration>","</lapinspressureduration>");
			if (tagdatafound == null) tagdatafound = "30";
			mLAPINSPRESSUREDurationValue.setText(tagdatafound);

			//load for existinglapinspressurestart
			tagdatafound = getXMLTagContents(trenddata,"<existinglapinspressurestart>","</existinglapinspressurestart>");
			if (tagdatafound == null) tagdatafound=getResources().getString(R.string.English_YesNoArray_Yes);
			if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) mExistingLAPINSPRESSUREStart.setSelection(0);
			else mExistingLAPINSPRESSUREStart.setSelection(1);

			//load for startlapinstank
			tagdatafound = getXMLTagContents(trenddata,"<startlapinstank>","</startlapinstank>");
			// A missing start tank falls back to 0, while buildPacket's fallback is 6.
			if (tagdatafound == null) tagdatafound = "0";
			mStartLAPINSTANKValue.setText(tagdatafound);

			//load for endlapinstank
			tagdatafound = getXMLTagContents(trenddata,"<endlapinstank>","</endlapinstank>");
			// A missing end tank falls back to 6, the slider maximum.
			if (tagdatafound == null) tagdatafound = "6";
			mEndLAPINSTANKValue.setText(tagdatafound);

			//load for lapinstankduration
			tagdatafound = getXMLTagContents(trenddata,"<lapinstankduration>","</lapinstankduration>");
			if (tagdatafound == null) tagdatafound = "30";
			mLAPINSTANKDurationValue.setText(tagdatafound);

			//load for existinglapinstankstart
			tagdatafound = getXMLTagContents(trenddata,"<existinglapinstankstart>","</existinglapinstankstart>");
			if (tagdatafound == null) tagdatafound=getResources().getString(R.string.English_YesNoArray_Yes);
			if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) mExistingLAPINSTANKStart.setSelection(0);
			else mExistingLAPINSTANKStart.setSelection(1);

			///update sliders to be consistent with values 
			mStartLAPINSVOLUMESlider.setProgress(Integer.parseInt(mStartLAPINSVOLUMEValue.getText().toString().replace(".", "")));
			// The sliders follow the loaded texts. Through onProgressChanged this also recolours
			// the bars and rewrites the texts in their usual display form.
			mEndLAPINSVOLUMESlider.setProgress(Integer.parseInt(mEndLAPINSVOLUMEValue.getText().toString().replace(".", "")));
			mStartLAPINSFLOWSlider.setProgress(Integer.parseInt(mStartLAPINSFLOWValue.getText().toString().replace(".", "")));
			mEndLAPINSFLOWSlider.setProgress(Integer.parseInt(mEndLAPINSFLOWValue.getText().toString().replace(".", "")));
			mStartLAPINSPRESSURESlider.setProgress(Integer.parseInt(mStartLAPINSPRESSUREValue.getText().toString()));
			mEndLAPINSPRESSURESlider.setProgress(Integer.parseInt(mEndLAPINSPRESSUREValue.getText().toString()));
			mStartLAPINSTANKSlider.setProgress(Integer.parseInt(mStartLAPINSTANKValue.getText().toString()));
			mEndLAPINSTANKSlider.setProgress(Integer.parseInt(mEndLAPINSTANKValue.getText().toString()));

			// The toast is shown only after every field and slider has been set.
			Toast.makeText(this,getResources().getString(R.string.Trend_Loaded),Toast.LENGTH_SHORT).show();

		} else {
			// Shown when no live row matched or its Tags were null.
			Toast.makeText(this,getResources().getString(R.string.Trend_NotLoaded),Toast.LENGTH_SHORT).show();
		}
	}

	//string function to get contents between start and end tags
	public String getXMLTagContents (String data, String startTag, String endTag) {
		// Plain substring search, not XML parsing, that returns the text between the first
		// startTag and the first endTag, or null when either is missing. For "<a>5</a>" with "<a>"
		// and "</a>" the result is "5".
		String tagContents = null;
		// Only the first occurrence of each tag is found; repeated tags are ignored.
		int taStart = data.indexOf(startTag);
		// endTag is searched from the start of the data, so an endTag that appears before startTag
		// makes substring throw.
		int taEnd = data.indexOf(endTag);
		// Start is moved past the whole startTag so the tag text is not part of the result.
		if (taStart >= 0 && taEnd >= 0) tagContents = data.substring(taStart+startTag.length(),taEnd);
		// Callers treat null as a missing tag and put their own default in its place.
		return (tagContents);
	}
}
