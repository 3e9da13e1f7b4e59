/*
 * Edits one stored EKG trend and broadcasts it as a Bluetooth LE advertisement. onCreate builds
 * the sliders and spinners, reads a unit address from the settings file and fills the controls
 * from the Trends table through loadtrend. A click on the send button calls restartAdvertising,
 * whose startAdvertising asks buildPacket to clamp the fields, turn the selections into codes and
 * pack them with the address into a checksummed 23-byte payload. Each advertisement is ended by a
 * delayed handler task, measured against advertiseStarted, or by onPause, and clickWait limits
 * sends to one per transmitClickDelay.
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
 * Acts as its own SeekBar listener, so both pulse sliders share onProgressChanged, which tells
 * them apart by reference.
 */
public class hess_scenarios_ekg_activity extends ActionBarActivity implements
											SeekBar.OnSeekBarChangeListener {
	/**
	 * Slider progress runs from 0 to 299 (see setMax in onCreate), and this offset turns it into a
	 * pulse of 1 to 300 in both directions of conversion.
	 */
	private static final int MIN_EKGPULSE_SLIDER_VALUE = 1;	
	/**
	 * Initial slider progress; with the offset of 1, both pulse fields start at 60.
	 */
	private static final int EKGPULSE_DEFAULT_VALUE = 59;
	/**
	 * Initial text of the pulse duration field, and its fallback in buildPacket when the text is
	 * not a number.
	 */
	private static final int EKGPULSE_DEFAULT_DURATION_VALUE = 30;
	/**
	 * Initial and fallback value for both wave duration fields.
	 */
	private static final int WAVE_DEFAULT_DURATION_VALUE = 3;

	private Toolbar toolbar;
	
	private static final String TAG = "hess_scen_ekg_act";
		
	/**
	 * These text fields hold the values that are actually sent; buildPacket reads and clamps them,
	 * and the sliders are kept in step with the two pulse fields.
	 */
	private TextView mStartEKGPulseValue;
	private TextView mEndEKGPulseValue;
	private TextView mEKGPulseDurationValue;
	private TextView mPrimaryWaveDurationValue;
	private TextView mAlternateWaveDurationValue;
	private SeekBar mStartEKGPulseSlider;
	private SeekBar mEndEKGPulseSlider;
	private Spinner mExistingEKGPulseStart;
	private Spinner mPrimaryEKGType;
	private Spinner mPrimaryEKGIrregular;
	private Spinner mAlternateEKGType;
	private Spinner mAlternateEKGIrregular;

	/**
	 * Null when the device has no Bluetooth adapter or no LE advertiser; startAdvertising and
	 * stopAdvertising return early in that case.
	 */
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
	private BluetoothAdapter mBluetoothAdapter;

	public static final ParcelUuid GENERICACCESS_SERVICE
			= ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
	/**
	 * Time of the latest advertising start; the delayed stop tasks compare against it so that an
	 * older task does not cut a newer advertisement short.
	 */
	private long advertiseStarted = System.currentTimeMillis();

	/**
	 * Opened in onCreate, closed in onDestroy and queried by loadtrend.
	 */
	private SQLiteDatabase db;

	private static final String DATABASE_NAME = "TrendsDB";
	/**
	 * Reused for both the table creation statement and the trend query.
	 */
	private String dbQuery;
	
	// Max 1 send per [transmitclickdelay]ms
	boolean transmitClickable = true;
	/**
	 * Minimum gap in milliseconds between accepted sends, measured from clickWait.
	 */
	int transmitClickDelay = 1000;
	/**
	 * Time of the last accepted send; because it starts at construction time, a click within the
	 * first second after the screen is built is ignored.
	 */
	long clickWait = System.currentTimeMillis();
	
	// Advertise time (ms)
	private static final int advertiseTimeout = 1500;
	
	// Packet header fields
	char deviceType = 0x00;
	char transactionType = 0x00;
	/**
	 * Both address bytes are parsed from the four hex digits of the ekgaddr setting in onCreate
	 * and copied to packet bytes 4 and 5.
	 */
	char deviceAddressMSB = 0x00;
	char deviceAddressLSB = 0x00;
	
	/**
	 * Only logs the outcome of each start request, with errorCode being the advertiser's failure
	 * constant.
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
	 * Builds the screen in a fixed order: views, sliders, spinners, Bluetooth, database, unit
	 * address, then the trend. This order matters because loadtrend needs all the controls and the
	 * open database.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hess_scenarios_ekg_page);

		// Setup toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Shows the Up arrow, which onSupportNavigateUp turns into a Back press.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set up value fields
		mStartEKGPulseValue = (TextView) findViewById(R.id.ekgpulsestart);
		mEndEKGPulseValue = (TextView) findViewById(R.id.ekgpulseend);
		mEKGPulseDurationValue = (TextView) findViewById(R.id.ekgpulseduration);
		mPrimaryWaveDurationValue = (TextView) findViewById(R.id.primarywaveduration);
		mAlternateWaveDurationValue = (TextView) findViewById(R.id.alternatewaveduration);
		// These duration fields have no slider, so their starting text is set directly here.
		mEKGPulseDurationValue.setText(String.valueOf(EKGPULSE_DEFAULT_DURATION_VALUE));
		mPrimaryWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
		mAlternateWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));

		// Setup Start and End EKG Sliders
		mStartEKGPulseSlider = (SeekBar) findViewById(R.id.ekgpulsestartslider);
		mEndEKGPulseSlider = (SeekBar) findViewById(R.id.ekgpulseendslider);
		// A max of 299 plus the offset of 1 gives pulses from 1 to 300, matching the range
		// buildPacket clamps to.
		mStartEKGPulseSlider.setMax(299);
		// The listener is attached before setProgress, so the resulting onProgressChanged call
		// fills mStartEKGPulseValue and colors the bar; progress 59 shows as 60.
		mStartEKGPulseSlider.setOnSeekBarChangeListener(this);
		mStartEKGPulseSlider.setProgress(EKGPULSE_DEFAULT_VALUE);
		mEndEKGPulseSlider.setMax(299);
		mEndEKGPulseSlider.setOnSeekBarChangeListener(this);
		mEndEKGPulseSlider.setProgress(EKGPULSE_DEFAULT_VALUE);


		// Existing EKG Pulse Start spinner
		ArrayAdapter<CharSequence> yesnoAdapter =
				ArrayAdapter.createFromResource(this,
						R.array.yesno_array, R.layout.hess_spinner_item);
		yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		// The item order of every spinner comes from its array resource; loadtrend selects items
		// by position, so that order must match the index counting there.
		mExistingEKGPulseStart = (Spinner) findViewById(R.id.ekgpulseexistingstart);
		mExistingEKGPulseStart.setAdapter(yesnoAdapter);

		// Primary EKG Irregular
		ArrayAdapter<CharSequence> primaryEKGIrregularAdapter =
				ArrayAdapter.createFromResource(this,
						R.array.ekgirregular_array, R.layout.hess_spinner_item);
		primaryEKGIrregularAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mPrimaryEKGIrregular = (Spinner) findViewById(R.id.primaryirregular);
		mPrimaryEKGIrregular.setAdapter(primaryEKGIrregularAdapter);

		// Alternate EKG Irregular
		ArrayAdapter<CharSequence> alternateEKGIrregularAdapter =
				ArrayAdapter.createFromResource(this,
						R.array.ekgirregular_array, R.layout.hess_spinner_item);
		alternateEKGIrregularAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mAlternateEKGIrregular = (Spinner) findViewById(R.id.alternateirregular);
		mAlternateEKGIrregular.setAdapter(alternateEKGIrregularAdapter);

		// Primary EKG Type
		ArrayAdapter<CharSequence> primaryEKGTypeAdapter =
				ArrayAdapter.createFromResource(this,
						R.array.primaryekgtype_array, R.layout.hess_spinner_item);
		primaryEKGTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mPrimaryEKGType = (Spinner) findViewById(R.id.primaryekgtype);
		mPrimaryEKGType.setAdapter(primaryEKGTypeAdapter);

		// Alternate EKG Type
		ArrayAdapter<CharSequence> alternateEKGTypeAdapter =
				ArrayAdapter.createFromResource(this,
						R.array.alternateekgtype_array, R.layout.hess_spinner_item);
		alternateEKGTypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mAlternateEKGType = (Spinner) findViewById(R.id.alternateekgtype);
		mAlternateEKGType.setAdapter(alternateEKGTypeAdapter);

		BluetoothManager mBluetoothManager = (BluetoothManager)
				getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// Leaves the advertiser null when the adapter is missing; onResume then closes the screen.
		mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

		// Open/Create DB
		db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
		dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,"
				+ "Name VARCHAR,Tags TEXT,Changed VARCHAR);";
		db.execSQL(dbQuery);

		String filename = "hesssettings.txt";
		// Stays a single space when the file is missing or unreadable, so the address lookup below
		// finds no tag and falls back to 0000.
		String settingsdata = " ";
		try {
			DataInputStream dis = new DataInputStream(openFileInput(filename));
			try {
				// readUTF expects the settings as one length-prefixed modified UTF-8 string, in
				// the form DataOutputStream.writeUTF writes.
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
		// Get unit address for trends
		String ekgaddr = getXMLTagContents(settingsdata, "<ekgaddr>", "</ekgaddr>");
		// The address is four hex digits: for 1A2B the MSB is 0x1A and the LSB is 0x2B. A value
		// shorter than four characters makes substring throw, and non-hex digits make parseInt
		// throw NumberFormatException.
		if (ekgaddr == null) ekgaddr = "0000";
		String output = ekgaddr.substring(0,2);
		deviceAddressMSB = (char)Integer.parseInt(output, 16);
		output = ekgaddr.substring(2,4);
		deviceAddressLSB = (char)Integer.parseInt(output,16);
		// Fixed header values for packet bytes 3 and 6.
		deviceType = 0x15;
		transactionType = 0x02;

		TextView displayEKGAddr = (TextView) findViewById(R.id.ekgunitaddress);
		displayEKGAddr.setText(getResources().getString(R.string.System_UnitAddressEKG) + ekgaddr);

		// Load the trend
		Intent intent = getIntent();
		String scenarioname = intent.getStringExtra("SCENARIO_NAME");
		String trendname = intent.getStringExtra("TREND_NAME");
		// Both names come from the launching intent; a missing SCENARIO_NAME makes the equals call
		// at the start of loadtrend throw.
		loadtrend(scenarioname, trendname);
	}

	@Override
	public boolean onSupportNavigateUp(){
		onBackPressed();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-enables sending once more than transmitClickDelay has passed since the last accepted
		// click.
		if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
			transmitClickable = true;
		}
		// Without an enabled adapter, the screen asks the system to enable Bluetooth and closes
		// itself, so it must be opened again after Bluetooth is on.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
			finish();
		} else {
			// Devices without LE support close the screen, since advertising is its only way to
			// send.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any running advertisement so the broadcast does not outlive the visible screen.
		stopAdvertising();
	}

	@Override
	protected void onDestroy() {
		// Releases the database opened in onCreate.
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}

	/**
	 * Builds a fresh payload from the current control values on each call, so edits made since the
	 * last send are picked up.
	 */
	private void startAdvertising() {
		if (mBluetoothLeAdvertiser == null) return;

		// Low latency, high power, non-connectable advertising with no system timeout; the stop
		// comes from the delayed task below or from onPause.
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

		// Checks the default adapter again at send time, since Bluetooth may have been turned off
		// after onResume.
		if (isBluetoothAvailable()) {
			mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
		} else {
			Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
		}
		// Recorded even when no advertisement was started, so the delayed stop tasks still measure
		// from this attempt.
		advertiseStarted = System.currentTimeMillis();
		Handler advertiseEnd = new Handler();
		// Example: a start at t=0 posts this check for t=1500, and another start at t=1000 moves
		// advertiseStarted to 1000. At t=1500 the test 1500 > 2500 fails, so the first task leaves
		// advertising running and the decision falls to the task posted at t=1000.
		advertiseEnd.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (System.currentTimeMillis() > advertiseStarted+advertiseTimeout) {
					stopAdvertising();
				}
				}
				}, advertiseTimeout);
		}
		
	/**
	 * Called from onPause, the delayed tasks and restartAdvertising, whether or not an
	 * advertisement is running; the callback object identifies which advertisement to end.
	 */
	private void stopAdvertising() {
		if (mBluetoothLeAdvertiser == null) return;
		mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
	}
	
	/**
	 * Stopping first ends any advertisement still running from an earlier click, since starting
	 * again with a callback still in use is reported as a failure rather than replacing the
	 * payload.
	 */
	private void restartAdvertising() {
		stopAdvertising();
		startAdvertising();
	}

	/**
	 * Reads the default adapter rather than the stored mBluetoothAdapter, and requires both
	 * isEnabled and STATE_ON.
	 */
	private boolean isBluetoothAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return (adapter != null) && adapter.isEnabled() && (adapter.getState() == BluetoothAdapter.STATE_ON);
	}

	/**
	 * Button handler bound from the layout. A click counts only when more than transmitClickDelay
	 * ms have passed since the last accepted one: with clickWait at t=5000, a click at t=5800 is
	 * dropped and one at t=6001 sends.
	 */
	public void onEKGClick(View v) {

		// Cleared first, so the flag reflects only this click's timing, whatever onResume or
		// onStartTrackingTouch set earlier.
		transmitClickable = false;
		if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
			transmitClickable = true;
		}

		if (transmitClickable) {
			// Updated before sending, so the throttle window starts at the accepted click.
			clickWait = System.currentTimeMillis();
			final Button transmitButton = (Button) findViewById(R.id.EKGButton);

			transmitButton.setTextColor(Color.RED);
			// The animation changes no property; it only times the 2000 ms before the end action
			// restores black text.
			transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
				@Override
				public void run() {
					transmitButton.setTextColor(Color.BLACK);
				}
			}).start();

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
	 * Runs for user drags and for the setProgress calls in onCreate, buildPacket and loadtrend, so
	 * the field text and bar color follow every progress change. Progress i shows as i+1, so 0
	 * gives 1 and 299 gives 300.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

		if (seekBar.equals(mStartEKGPulseSlider)) {
			setEKGPulseSliderColor(i,mStartEKGPulseSlider);
			mStartEKGPulseValue.setText(String.valueOf(i+MIN_EKGPULSE_SLIDER_VALUE));
		} else if (seekBar.equals(mEndEKGPulseSlider)) {
			setEKGPulseSliderColor(i,mEndEKGPulseSlider);
			mEndEKGPulseValue.setText(String.valueOf(i+MIN_EKGPULSE_SLIDER_VALUE));
		}

	}

	/**
	 * Touching a slider also refreshes the send throttle flag, although onEKGClick recomputes it
	 * on each click anyway.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if ((clickWait + transmitClickDelay) < System.currentTimeMillis()) {
			transmitClickable = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {


	}

	/**
	 * Maps a pulse v = i+1 onto a color sweep in four bands of 75 using integer division. Up to
	 * 75, green rises over blue; from 76 to 150, blue falls under green; from 151 to 225, red
	 * rises with green; above 225, green falls under red. Example: progress 59 gives v=60 and
	 * s=(60/3)*2=40, so green is 255-(100-80)*2=215 and the color is rgb(0,215,255).
	 */
	public void setEKGPulseSliderColor(Integer i, SeekBar seekbar) {

		if ((i+MIN_EKGPULSE_SLIDER_VALUE) <= 150) {
			int s = ((i+MIN_EKGPULSE_SLIDER_VALUE)/3)*2;
			if ((i+MIN_EKGPULSE_SLIDER_VALUE) <= 75) {
				setProgressBarColor(seekbar,Color.rgb(0,255-((100-(s*2))*2),255));

			} else {
				setProgressBarColor(seekbar,Color.rgb(0,255,255-(((s-50)*2)*2)));

			}
		} else {
			// At v=151, s=(50-50)*2=0 and red is 55; at v=300, s=(100-50)*2=100 and green drops to
			// 255-200=55, the reddest value reached.
			int s = (((i+MIN_EKGPULSE_SLIDER_VALUE)/3)-50)*2;
			if ((i+MIN_EKGPULSE_SLIDER_VALUE) <= 225) {
				setProgressBarColor(seekbar,Color.rgb(255-((100-(s*2))*2),255,0));

			} else {
				setProgressBarColor(seekbar,Color.rgb(255,255-(((s-50)*2)*2),0));

			}

		}
	}

	/**
	 * Tints only the layer with id progressshape, so the seek bar's progress drawable must be a
	 * LayerDrawable holding a ClipDrawable with that id, or the casts fail.
	 */
	public void setProgressBarColor(SeekBar seekbar, int newColor) {

		LayerDrawable layer = (LayerDrawable)seekbar.getProgressDrawable();

		ClipDrawable d1 = (ClipDrawable)layer.findDrawableByLayerId(R.id.progressshape);
		d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);

	}

	/**
	 * Builds the 23-byte manufacturer payload: bytes 0 to 2 are fixed, 3 to 6 hold the header, 7
	 * to 18 the trend values, 19 and 20 are zero, 21 is random and 22 is the checksum. Each text
	 * field is first clamped in place, so the screen shows the value that was actually sent.
	 */
	private byte[] buildPacket(){
		int checksum = 0;
		byte thePacket[] = new byte[23];

		thePacket[0] = 0x01;		// ManufacturerID
		thePacket[1] = 0x00;		// ManufacturerCode - 0x0000 - 0xFFFF
		thePacket[2] = 0x00;
		
		thePacket[3] = (byte) deviceType;
		thePacket[4] = (byte) deviceAddressMSB;
		thePacket[5] = (byte) deviceAddressLSB;
		thePacket[6] = (byte) transactionType;
		
		int bytevalue;
		
		try {
			// Clamps the field text to 1..300 and replaces non-numeric text with 60. The value is
			// parsed again afterwards because the clamp rewrites the text.
			if (Integer.parseInt(mStartEKGPulseValue.getText().toString()) > 300) {
				mStartEKGPulseValue.setText("300");
			}
			if (Integer.parseInt(mStartEKGPulseValue.getText().toString()) < 1) {
				mStartEKGPulseValue.setText("1");
			}
			
		} catch (NumberFormatException n) {
			mStartEKGPulseValue.setText(String.valueOf(60));
		}	

		bytevalue = 1;
		try {
			bytevalue = Integer.parseInt(mStartEKGPulseValue.getText().toString());
		} catch (NumberFormatException n) {	}
		// Big-endian split: 300 becomes 0x01 then 0x2C, and 60 becomes 0x00 then 0x3C.
		thePacket[7] = (byte)((bytevalue >> 8) & 0xff); 	//  Starting EKG Pulse (MSB)
		thePacket[8] = (byte)(bytevalue & 0xff); 			// (LSB) 1-300

		try {
			if (Integer.parseInt(mEndEKGPulseValue.getText().toString()) > 300) {
				mEndEKGPulseValue.setText("300");
			}
			if (Integer.parseInt(mEndEKGPulseValue.getText().toString()) < 1) {
				mEndEKGPulseValue.setText("1");
			}

		} catch (NumberFormatException n) {
			mEndEKGPulseValue.setText(String.valueOf(60));
		}

		bytevalue = 300;
		try {
			bytevalue = Integer.parseInt(mEndEKGPulseValue.getText().toString());
		} catch (NumberFormatException n) {	}
		thePacket[9] = (byte)((bytevalue >> 8) & 0xff); 	//  Final EKG Pulse (MSB)
		thePacket[10] = (byte)(bytevalue & 0xff); 			// (LSB) 1-300
		try {
			// The duration is clamped to 5..250 so it fits in the single byte below.
			if (Integer.parseInt(mEKGPulseDurationValue.getText().toString()) > 250) {
				mEKGPulseDurationValue.setText("250");
			}
			if (Integer.parseInt(mEKGPulseDurationValue.getText().toString()) < 5) {
				mEKGPulseDurationValue.setText("5");
			}
		} catch (NumberFormatException n) {
			// Non-numeric text is reset to the default of 30 rather than rejected.
			mEKGPulseDurationValue.setText(String.valueOf(EKGPULSE_DEFAULT_DURATION_VALUE));
		}

		bytevalue = EKGPULSE_DEFAULT_DURATION_VALUE;
		try {
			bytevalue = Integer.parseInt(mEKGPulseDurationValue.getText().toString());
		} catch (NumberFormatException n) {	}
		thePacket[11] = (byte)(bytevalue & 0xff); 			// 5-250

		bytevalue = 0;
		// Selections are compared by their displayed text, so these resource strings must equal
		// the spinner array entries exactly.
		if (mExistingEKGPulseStart.getSelectedItem().toString()
				.equals(getResources().getString(R.string.YesNoArray_Yes))) {
			bytevalue = 1;
		}
		thePacket[12] = (byte)(bytevalue & 0xff); 			// Existing EKG Pulse Start

		// The if statements are not exclusive: the last matching string sets the code, and a
		// selection matching none of them keeps 0.
		bytevalue = 0; // normal sinus
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_AFib))) {
				bytevalue = 0x01;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_VFib))) {
				bytevalue = 0x04;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_VTach))) {
				bytevalue = 0x05;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_SVT))) {
				bytevalue = 0x06;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_AFlutter))) {
				bytevalue = 0x07;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_MI))) {
				bytevalue = 0x08;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_Asystole))) {
				bytevalue = 0x09;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_JunctRhythm))) {
				bytevalue = 0x0A;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_1stDegAV))) {
				bytevalue = 0x0B;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_DelayedQRS))) {
				bytevalue = 0x0C;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_DroppedQRS))) {
				bytevalue = 0x0D;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_PVC))) {
				bytevalue = 0x0E;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_Torsades))) {
				bytevalue = 0x0F;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_None))) {
				bytevalue = 0x11;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_2ndDegAV1))) {
				bytevalue = 0x12;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_2ndDegAV2))) {
				bytevalue = 0x16;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_3rdDegAV))) {
				bytevalue = 0x1A;
		}
		if (mPrimaryEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.PrimEKGTypeArray_WideQRS))) {
				bytevalue = 0x1D;
		}

		thePacket[13] = (byte)(bytevalue & 0xff); 	// Primary EKG Type: default 00h (normal sinus)

		try {
			if (Integer.parseInt(mPrimaryWaveDurationValue.getText().toString()) > 250) {
				mPrimaryWaveDurationValue.setText("250");
			}
			if (Integer.parseInt(mPrimaryWaveDurationValue.getText().toString()) < 1) {
				mPrimaryWaveDurationValue.setText("1");
			}
		} catch (NumberFormatException n) {
			mPrimaryWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
		}

		// Wave durations are clamped to 1..250 to fit one byte; unlike the pulse duration, the
		// lower limit here is 1.
		bytevalue = WAVE_DEFAULT_DURATION_VALUE;
		try {
			bytevalue = Integer.parseInt(mPrimaryWaveDurationValue.getText().toString());
		} catch (NumberFormatException n) {	}
		thePacket[14] = (byte)(bytevalue & 0xff); 	// Primary Wave Duration: default 03h (3 beats)

		// Each irregularity choice maps to a one-byte code; no match leaves 0x00, and the NoBeat
		// choice gives 0xFF.
		bytevalue = 0x00;
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_3))) {
			bytevalue = 0x21;
		}
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_5))) {
			bytevalue = 0x14;
		}
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_7))) {
			bytevalue = 0x0E;
		}
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_10))) {
			bytevalue = 0x0A;
		}
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_25))) {
			bytevalue = 0x04;
		}
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_50))) {
			bytevalue = 0x02;
		}
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_100))) {
			bytevalue = 0x01;
		}
		if (mPrimaryEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_NoBeat))) {
			bytevalue = 0xFF;
		}
		thePacket[15] = (byte)(bytevalue & 0xff); 	// Irregular Pattern: default 00h

		// Unlike the primary type, this one starts at 0xFF, so a selection matching none of the
		// strings below sends 0xFF, while Normal sends 0x00.
		bytevalue = 0xFF;
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_Normal))) {
			bytevalue = 0x00;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_AFib))) {
			bytevalue = 0x01;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_VFib))) {
			bytevalue = 0x04;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_VTach))) {
			bytevalue = 0x05;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_SVT))) {
			bytevalue = 0x06;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_AFlutter))) {
			bytevalue = 0x07;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_MI))) {
			bytevalue = 0x08;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_Asystole))) {
			bytevalue = 0x09;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_JunctRhythm))) {
			bytevalue = 0x0A;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_1stDegAV))) {
			bytevalue = 0x0B;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_DelayedQRS))) {
			bytevalue = 0x0C;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_DroppedQRS))) {
			bytevalue = 0x0D;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_PVC))) {
			bytevalue = 0x0E;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_Torsades))) {
			bytevalue = 0x0F;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_2ndDegAV1))) {
			bytevalue = 0x12;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_2ndDegAV2))) {
			bytevalue = 0x16;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_3rdDegAV))) {
			bytevalue = 0x1A;
		}
		if (mAlternateEKGType.getSelectedItem().toString()
				.equals(getResources().getString(R.string.AltEKGTypeArray_WideQRS))) {
			bytevalue = 0x1D;
		}
		thePacket[16] = (byte)(bytevalue & 0xff); 	// Alternate EKG Type: default FFh (no alternate)

		try {
			if (Integer.parseInt(mAlternateWaveDurationValue.getText().toString()) > 250) {
				mAlternateWaveDurationValue.setText("250");
			}
			if (Integer.parseInt(mAlternateWaveDurationValue.getText().toString()) < 1) {
				mAlternateWaveDurationValue.setText("1");
			}
		} catch (NumberFormatException n) {
			mAlternateWaveDurationValue.setText(String.valueOf(WAVE_DEFAULT_DURATION_VALUE));
		}

		bytevalue = WAVE_DEFAULT_DURATION_VALUE;
		try {
			bytevalue = Integer.parseInt(mAlternateWaveDurationValue.getText().toString());
		} catch (NumberFormatException n) {	}
		thePacket[17] = (byte)(bytevalue & 0xff); 	// Alternate Wave Duration: default 03h (3 beats)

		bytevalue = 0;
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_3))) {
			bytevalue = 0x21;
		}
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_5))) {
			bytevalue = 0x14;
		}
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_7))) {
			bytevalue = 0x0E;
		}
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_10))) {
			bytevalue = 0x0A;
		}
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_25))) {
			bytevalue = 0x04;
		}
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_50))) {
			bytevalue = 0x02;
		}
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_100))) {
			bytevalue = 0x01;
		}
		if (mAlternateEKGIrregular.getSelectedItem().toString()
				.equals(getResources().getString(R.string.EKGIrregularArray_NoBeat))) {
			bytevalue = 0xFF;
		}
		thePacket[18] = (byte)(bytevalue & 0xff); 	// Alternate Irregular Pattern: default 00h

	// Update the display
		mStartEKGPulseSlider.setProgress(
				Integer.parseInt(mStartEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);
		// Both sliders follow the clamped text: a field value of 300 sets progress 299, which
		// triggers onProgressChanged and recolors the bar.
		mEndEKGPulseSlider.setProgress(
				Integer.parseInt(mEndEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);

		thePacket[19] = 0x00; 		// Reserved
		thePacket[20] = 0x00;

		// nextInt(255) returns 0 to 254, so this byte varies between otherwise identical sends.
		thePacket[21] = (byte)(new Random().nextInt(255) & 0xff);	// random
		// Calculate checksum, sum of all preceding bytes
		for (int i=0;i<22;i++) {
			// Each byte is masked to 0..255 before summing, since Java bytes are signed and 0xFF
			// would otherwise add -1.
			int checksumByte = thePacket[i] & 0xff;
			checksum+= checksumByte;
		}

		// Chosen so that all 23 bytes sum to 0xFF modulo 256. If bytes 0 to 21 sum to 0x234, the
		// low byte 0x34 gives a checksum of 0xCB, and 0x34 + 0xCB = 0xFF.
		thePacket[22] = (byte) (0xFF - (checksum & 0xFF));
		return thePacket;
	}


	/**
	 * Fetches the Tags text of the first EKG trend row that matches the scenario and name and is
	 * not marked with Changed 'D', then parses tags out of it into the controls. Missing tags get
	 * defaults; when no row matches, the controls keep the values set in onCreate and a not-loaded
	 * toast is shown.
	 */
	public void loadtrend(String scenarioName, String trendName) {
		// Load Trend
		String dbScenarioName = scenarioName;
		// The general scenario arrives as a resource string but is stored under the literal below,
		// so it is translated before the query.
		if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
			dbScenarioName = "-- General --";
		}
		dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=?"
				+ " AND Name=?";
		// Bound parameters keep quotes in scenario or trend names from breaking the query.
		Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbScenarioName, String.valueOf(trendName)});
		String trenddata = null;
		String tagdatafound = null;
		// If several rows match, only the first one read is used.
		if (sqlCursor.moveToFirst()) {
			trenddata = sqlCursor.getString(0);
		}
		sqlCursor.close();

		if (trenddata != null) {
			// Start EKG Pulse (1-300)
			tagdatafound = getXMLTagContents(trenddata, "<startekgpulse>","</startekgpulse>");
			// Absent tags fall back to fixed defaults, while present values are copied as they
			// are; out-of-range numbers are corrected only when buildPacket clamps them or the
			// slider update below rewrites them.
			if (tagdatafound == null) tagdatafound = "1";
			mStartEKGPulseValue.setText(tagdatafound);
			// End EKG Pulse (1-300)
			tagdatafound = getXMLTagContents(trenddata, "<endekgpulse>","</endekgpulse>");
			if (tagdatafound == null) tagdatafound = "300";
			mEndEKGPulseValue.setText(tagdatafound);
			// EKG Pulse Duration (5-250)
			tagdatafound = getXMLTagContents(trenddata, "<ekgpulseduration>","</ekgpulseduration>");
			if (tagdatafound == null) tagdatafound = "30";
			mEKGPulseDurationValue.setText(tagdatafound);
			// Existing EKG Pulse Start (Yes/No)
			tagdatafound = getXMLTagContents(trenddata,"<existingekgpulsestart>","</existingekgpulsestart>");
			// Stored values are compared with the English_ resource strings rather than the
			// displayed ones, then mapped to positions: Yes is position 0 and anything else is
			// position 1.
			if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
			if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
				mExistingEKGPulseStart.setSelection(0);
			} else {
				mExistingEKGPulseStart.setSelection(1);
			}
			// ---Primary EKG Type
			// Normal Sinus
			tagdatafound = getXMLTagContents(trenddata,"<primaryekgtype>","</primaryekgtype>");
			if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_PrimEKGTypeArray_Normal);
			// spinnerindex counts positions in the primary type array, so the order of these
			// blocks must follow that array's order; a stored value matching none of them leaves
			// the spinner where it was.
			int spinnerindex = 0;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_Normal))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// None
			spinnerindex += 1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_None))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Atrial Fibrillation
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_AFib))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Atrial Flutter
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_AFlutter))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Ventricular Fibrillation
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_VFib))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Ventricular Tachycardia
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_VTach))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Myocardial Infarction
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_MI))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Junctional Rhythm
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_JunctRhythm))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Supraventricular Tachycardia
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_SVT))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Polymorphic Ventricular Tachycardia (Torsades de pointes)
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_Torsades))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// First-Degree AV Block
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_1stDegAV))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Second-Degree AV Block, Type1 (Mobitz Type I ( Wenckebach ))
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_2ndDegAV1))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Second-Degree AV Block, Type2
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_2ndDegAV2))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Third-Degree AV Block
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_3rdDegAV))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Asystole
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_Asystole))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Wide QRS
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_WideQRS))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Delayed QRS
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_DelayedQRS))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Dropped QRS
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_DroppedQRS))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Premature Ventricular Complex
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_PrimEKGTypeArray_PVC))) {
				mPrimaryEKGType.setSelection(spinnerindex);
			}
			// Primary Wave Duration (1-250)
			tagdatafound = getXMLTagContents(trenddata, "<primaryekgwaveduration>","</primaryekgwaveduration>");
			// Missing duration tags load as 1, while a fresh screen shows 3 from
			// WAVE_DEFAULT_DURATION_VALUE.
			if (tagdatafound == null) tagdatafound = "1";
			mPrimaryWaveDurationValue.setText(tagdatafound);

			tagdatafound = getXMLTagContents(trenddata,"<primaryekgirregular>","</primaryekgirregular>");
			if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_EKGIrregularArray_None);
			// Irregularity values map to fixed positions 0 to 8, which must match
			// ekgirregular_array, the array shared by both irregularity spinners.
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
			tagdatafound = getXMLTagContents(trenddata,"<alternateekgtype>","</alternateekgtype>");
			if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_AltEKGTypeArray_None);

			// Here position 0 is None and Normal is 1, the reverse of the first two entries in the
			// primary list.
			spinnerindex = 0;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_None))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Normal Sinus
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_Normal))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Atrial Fibrillation
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_AFib))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Atrial Flutter
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_AFlutter))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Ventricular Fibrillation
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_VFib))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Ventricular Tachycardia
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_VTach))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Myocardial Infarction
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_MI))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Junctional Rhythm
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_JunctRhythm))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Supraventricular Tachycardia
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_SVT))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Polymorphic Ventricular Tachycardia (Torsades de pointes)
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_Torsades))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// First-Degree AV Block
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_1stDegAV))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Second-Degree AV Block, Type1 (Mobitz Type I ( Wenckebach ))
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_2ndDegAV1))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Second-Degree AV Block, Type2
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_2ndDegAV2))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Third-Degree AV Block
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_3rdDegAV))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Asystole
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_Asystole))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Wide QRS
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_WideQRS))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Delayed QRS
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_DelayedQRS))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Dropped QRS
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_DroppedQRS))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Premature Ventricular Complex
			spinnerindex+=1;
			if (tagdatafound.equals(getResources().getString(R.string.English_AltEKGTypeArray_PVC))) {
				mAlternateEKGType.setSelection(spinnerindex);
			}
			// Alternate Wave Duration (1-250)
			tagdatafound = getXMLTagContents(trenddata, "<alternateekgwaveduration>",
					"</alternateekgwaveduration>");
			if (tagdatafound == null) tagdatafound = "1";
			mAlternateWaveDurationValue.setText(tagdatafound);

			tagdatafound = getXMLTagContents(trenddata,"<alternateekgirregular>","</alternateekgirregular>");
			if (tagdatafound == null) tagdatafound = getResources().getString(R.string.English_EKGIrregularArray_None);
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
			// Setting the sliders also refreshes text and color through onProgressChanged. A
			// stored 500 becomes progress 499, which the seek bar limits to its max of 299, so the
			// field is rewritten to 300. A stored value that is not an integer makes parseInt
			// throw here.
			mStartEKGPulseSlider.setProgress(
					Integer.parseInt(mStartEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);
			mEndEKGPulseSlider.setProgress(
					Integer.parseInt(mEndEKGPulseValue.getText().toString())-MIN_EKGPULSE_SLIDER_VALUE);

			TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
			// Shows the name as passed in, not the translated dbScenarioName.
			displayScenName.setText("Scenario: " + scenarioName);
			TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
			displayTrendName.setText("Trend: " + trendName);
			// Let user know the trend was loaded
			Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
		} else {
			// Trend not loaded
			Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
		} // End load trend

	}

	/**
	 * Returns the text between the first occurrence of startTag and the first occurrence of
	 * endTag, or null if either is absent; no XML parsing or unescaping is done. Example: with a
	 * three-character start tag at index 0 and the end tag at index 4, substring(3, 4) returns the
	 * one character between them. If the end tag occurs before the start tag, substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getXMLTagContents(String data, String startTag, String endTag) {
		String tagContents = null;
		int taStart = data.indexOf(startTag);
		int taEnd = data.indexOf(endTag);
		if ((taStart >= 0) && (taEnd >=0)) {
			tagContents = data.substring(
					taStart + startTag.length(), taEnd);
		}

		return tagContents;
	}

}
