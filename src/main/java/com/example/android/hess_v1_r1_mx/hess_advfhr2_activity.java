/*
 * Builds a fetal heart rate pattern from sliders, text fields and spinners, and broadcasts it to a
 * fetal unit as a non-connectable Bluetooth LE advertisement. It also keeps named copies of those
 * settings, grouped by scenario, in a local SQLite table. A transmit tap passes a one-second
 * debounce, then restartAdvertising stops any running broadcast and startAdvertising packs the
 * current widget state into a 23-byte packet with buildPacket. Handler callbacks, and onPause,
 * stop the broadcast once about 1.5 seconds have passed since the latest start. The save, load and
 * rename buttons each open a chain of dialogs that ends in savetrend, loadtrend or direct SQL.
 * Those all share the db handle and the dbQuery field, and they treat rows with Changed='D' as
 * deleted.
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
 * The activity is registered as the change listener of all four sliders, so the SeekBar callbacks
 * below have to work out which slider fired by comparing it against each slider field in turn.
 */
public class hess_advfhr2_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener{
	private static final String TAG = "hess_advfhr2_act";
	
	/**
	 * Start and end FHR value given to the 0–300 sliders at startup; buildPacket and savetrend
	 * also put it back into a field whose text cannot be parsed as a number.
	 */
	private static final int FHR2_DEFAULT_VALUE = 140;
	/**
	 * Initial text of the FHR duration field, and the value restored when that field cannot be
	 * parsed; buildPacket and savetrend clamp the field to 5–250.
	 */
	private static final int FHR2_DEFAULT_DURATION_VALUE = 30;
	/**
	 * Start and end variability value given to the 0–50 sliders at startup, and the value written
	 * back when a variability field holds unparseable text.
	 */
	private static final int FHR2VAR_DEFAULT_VALUE = 15;
	/**
	 * Initial and fallback text for the variability duration field, clamped to 5–250 in the same
	 * way as the FHR duration.
	 */
	private static final int FHR2VAR_DEFAULT_DURATION_VALUE = 30;
	
	
	
	// Defines Bluetooth parameters used
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Stays null when the device has no adapter or no LE advertiser, and every advertising method
	 * checks for null before using it.
	 */
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
	/**
	 * Time of the most recent startAdvertising call. Each delayed stop callback compares the clock
	 * against this field when it runs, not against its own post time. A restart therefore pushes
	 * back every stop that is already pending: with a start at 0 ms and a restart at 1000 ms, the
	 * first callback fires at 1500 ms, finds 1500 is not past 1000 + 1500, and leaves the newer
	 * broadcast running.
	 */
	private long advertiseStarted = System.currentTimeMillis();
	/**
	 * Used both as the postDelayed delay for the stop callback and as the minimum age the latest
	 * start must reach before a callback may stop advertising.
	 */
	private static final int advertiseTimeout = 1500; // In Milliseconds
	
	
	
	// This defines the GENERICACCESS portion of the HESS Broadcast UUID
	public static final ParcelUuid  GENERICACCESS_SERVICE =
			ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb"); // Generic Access Service
	
	// Used to discard extra touch events
	boolean transmitClickable = true;
	/**
	 * Minimum gap in milliseconds between two accepted transmit taps; onFHR2Click, onResume and
	 * onStartTrackingTouch all test clickWait + transmitClickDelay against the current time.
	 */
	int transmitClickDelay = 1000;
	/**
	 * Time of the last accepted transmit tap, starting at activity creation, so a tap within the
	 * first second after the activity is created is also ignored.
	 */
	long clickWait = System.currentTimeMillis();
	
	
	// Defines the contents of the HESS Broadcast packet
	char deviceType = 0;
	/**
	 * Written into packet byte 6; buildPacket fills the pattern fields 7–21 only when this is 2,
	 * and onCreate sets it to 2.
	 */
	char transactionType = 0;
	/**
	 * Packet bytes 4 and 5; onCreate fills both from the four hex digits of the fetal unit address
	 * in the settings file.
	 */
	char deviceAddressMSB = 0;
	char deviceAddressLSB = 0;
	
	// These are used to load, save and update the trends database
	private String dbQuery;
	/**
	 * Opened in onCreate and closed in onDestroy; every dialog callback and savetrend/loadtrend
	 * query through this single handle.
	 */
	private SQLiteDatabase db;
	private static final String DATABASE_NAME = "TrendsDB";
	/**
	 * The six chosen-name fields carry a selection from an outer dialog listener to the nested
	 * listeners that run later, after the outer callback has already returned. Load, save and
	 * rename each have their own pair, so one flow does not overwrite another's choice.
	 */
	private String loadScenarioChosen = null;
	private String loadTrendChosen = null;
	private String changeScenarioChosen = null;
	private String changeTrendChosen = null;
	private String renameScenarioChosen = null;
	private String renameTrendChosen = null;
	
	// These declare the various visual widgets of the Layout
	private TextView mStartFHR2Value;
	private TextView mEndFHR2Value;
	private TextView mStartFHR2VARValue;
	private TextView mEndFHR2VARValue;
	private TextView mFHR2DurationValue;
	private TextView mFHR2VARDurationValue;
	private SeekBar mStartFHR2Slider;
	private SeekBar mStartFHR2VARSlider;
	private SeekBar mEndFHR2Slider;
	private SeekBar mEndFHR2VARSlider;
	private Spinner mACCELWIDTHSpinner;
	private Spinner mVARDECELWIDTHSpinner;
	private Spinner mACCELFREQSpinner;
	private Spinner mVARDECELFREQSpinner;
	private Spinner mACCELMAGSpinner;
	private Spinner mVARDECELMAGSpinner;
	private Spinner mCONDECELMAGSpinner;
	private Spinner mCONDECELRSHIFTSpinner;
	private Spinner mCONDECELPROLONGSpinner;
	private Spinner mExistingFHR2Start;
	private Spinner mExistingFHR2VARStart;
	private Spinner mSINUSOIDALSpinner;
	private Spinner mACCELTYPESpinner;
	private Spinner mVARDECELTYPESpinner;
	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold every view id looked up below, including a Toolbar, which becomes
		// the action bar with an Up arrow.
		setContentView(R.layout.hess_advfhr2_page);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Prepare visual elements
		mStartFHR2Value = (TextView) findViewById(R.id.fhr2start);
		mEndFHR2Value = (TextView) findViewById(R.id.fhr2end);
		mFHR2DurationValue = (TextView) findViewById(R.id.fhr2duration);
		mStartFHR2VARValue = (TextView) findViewById(R.id.fhr2varstart);
		mEndFHR2VARValue = (TextView) findViewById(R.id.fhr2varend);
		mFHR2VARDurationValue = (TextView) findViewById(R.id.fhr2varduration);
		// The two duration fields have no slider, so their starting text is set directly from the
		// defaults.
		mFHR2DurationValue.setText(String.valueOf(FHR2_DEFAULT_DURATION_VALUE));
		mFHR2VARDurationValue.setText(String.valueOf(FHR2VAR_DEFAULT_DURATION_VALUE));
		
		// Prepare slider bars
		mStartFHR2Slider = (SeekBar) findViewById(R.id.fhr2startslider);
		mStartFHR2VARSlider = (SeekBar) findViewById(R.id.fhr2varstartslider);
		mEndFHR2Slider = (SeekBar) findViewById(R.id.fhr2endslider);
		mEndFHR2VARSlider = (SeekBar) findViewById(R.id.fhr2varendslider);
		// FHR sliders span 0–300 and the progress value is shown as-is, so progress 140 displays
		// "140" and also starts in the cyan-to-green band of setFHR2SliderColor.
		mStartFHR2Slider.setMax(300);
		mStartFHR2Slider.setOnSeekBarChangeListener(this);
		mStartFHR2Slider.setProgress(FHR2_DEFAULT_VALUE);
		mEndFHR2Slider.setMax(300);
		mEndFHR2Slider.setOnSeekBarChangeListener(this);
		mEndFHR2Slider.setProgress(FHR2_DEFAULT_VALUE);
		// Variability sliders span 0–50, matching the clamp that buildPacket applies to their text
		// fields and the 0–50 range that setFHR2VARSliderColor shades.
		mStartFHR2VARSlider.setMax(50);
		mStartFHR2VARSlider.setOnSeekBarChangeListener(this);
		mStartFHR2VARSlider.setProgress(FHR2VAR_DEFAULT_VALUE);
		mEndFHR2VARSlider.setMax(50);
		mEndFHR2VARSlider.setOnSeekBarChangeListener(this);
		mEndFHR2VARSlider.setProgress(FHR2VAR_DEFAULT_VALUE);

		// Prepare spinner bars
		ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,
				R.array.yesno_array, R.layout.hess_spinner_item);
		// One yes/no adapter serves three spinners. loadtrend treats index 0 as Yes and index 1 as
		// No, and buildPacket and savetrend compare the selected text against the localized Yes/No
		// strings.
		yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mExistingFHR2Start = (Spinner) findViewById(R.id.fhr2existingstart);
		mExistingFHR2Start.setAdapter(yesnoAdapter);
		mExistingFHR2Start.setSelection(1); // default to No
		mExistingFHR2VARStart = (Spinner) findViewById(R.id.fhr2varexistingstart);
		mExistingFHR2VARStart.setAdapter(yesnoAdapter);
		mExistingFHR2VARStart.setSelection(1); // default to No
		mSINUSOIDALSpinner = (Spinner) findViewById(R.id.fhr2sinusoidal);
		mSINUSOIDALSpinner.setAdapter(yesnoAdapter);
        mSINUSOIDALSpinner.setSelection(1); // default to No
		
		// Shared by the three magnitude spinners. loadtrend pairs index n with the text 5×n ("0"
		// at 0 through "50" at 10), so selections 3, 4 and 8 correspond there to 15, 20 and 40.
		ArrayAdapter<CharSequence> fiftybyfivesAdapter = ArrayAdapter.createFromResource(this,
				R.array.fiftybyfives_array, R.layout.hess_spinner_item);
		fiftybyfivesAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mCONDECELMAGSpinner = (Spinner) findViewById(R.id.fhr2condecelmag);
		mCONDECELMAGSpinner.setAdapter(fiftybyfivesAdapter);
		mCONDECELMAGSpinner.setSelection(3);
		mACCELMAGSpinner = (Spinner) findViewById(R.id.fhr2accelmag);
		mACCELMAGSpinner.setAdapter(fiftybyfivesAdapter);
		mACCELMAGSpinner.setSelection(4);
		mVARDECELMAGSpinner = (Spinner) findViewById(R.id.fhr2vardecelmag);
		mVARDECELMAGSpinner.setAdapter(fiftybyfivesAdapter);
		mVARDECELMAGSpinner.setSelection(8);
		
		// Both width spinners share this adapter; buildPacket turns the selected label into a
		// 3-bit code 0–7 and savetrend writes its English equivalent.
		ArrayAdapter<CharSequence> acceldecelwidthAdapter = ArrayAdapter.createFromResource(this,
				R.array.acceldecelwidth_array, R.layout.hess_spinner_item);
		acceldecelwidthAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mACCELWIDTHSpinner = (Spinner) findViewById(R.id.fhr2accelwidth);
		mACCELWIDTHSpinner.setAdapter(acceldecelwidthAdapter);
		mACCELWIDTHSpinner.setSelection(0); // default to 15
		mVARDECELWIDTHSpinner = (Spinner) findViewById(R.id.fhr2vardecelwidth);
		mVARDECELWIDTHSpinner.setAdapter(acceldecelwidthAdapter);
		mVARDECELWIDTHSpinner.setSelection(0); // default to 15
		
		// Frequency spinners share this adapter; buildPacket maps the six labels None, 100, 35,
		// 20, 15 and 10 to codes 0 through 5, in that order.
		ArrayAdapter<CharSequence> acceldecelfrequencyAdapter = ArrayAdapter.createFromResource(this,
				R.array.acceldecelfrequency_array, R.layout.hess_spinner_item);
		acceldecelfrequencyAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mACCELFREQSpinner = (Spinner) findViewById(R.id.fhr2accelfreq);
		mACCELFREQSpinner.setAdapter(acceldecelfrequencyAdapter);
		mACCELFREQSpinner.setSelection(0); // default to None
		mVARDECELFREQSpinner = (Spinner) findViewById(R.id.fhr2vardecelfreq);
		mVARDECELFREQSpinner.setAdapter(acceldecelfrequencyAdapter);
		mVARDECELFREQSpinner.setSelection(0); // default to None
		
		// Type spinners for accelerations and variable decelerations; buildPacket encodes None,
		// Periodic and Episodic as 0, 1 and 2 in the low two bits of bytes 14 and 16.
		ArrayAdapter<CharSequence> acceldeceltypeAdapter = ArrayAdapter.createFromResource(this,
				R.array.acceldeceltype_array, R.layout.hess_spinner_item);
		acceldeceltypeAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mACCELTYPESpinner = (Spinner) findViewById(R.id.fhr2acceltype);
		mACCELTYPESpinner.setAdapter(acceldeceltypeAdapter);
		mACCELTYPESpinner.setSelection(0); // default to None
		mVARDECELTYPESpinner = (Spinner) findViewById(R.id.fhr2vardeceltype);
		mVARDECELTYPESpinner.setAdapter(acceldeceltypeAdapter);
		mVARDECELTYPESpinner.setSelection(0); // default to None
		
		// Right-shift choices None, 25, 50, 75 and 100 become codes 0–4 in bits 4–6 of packet byte
		// 13.
		ArrayAdapter<CharSequence> decelrightshiftAdapter = ArrayAdapter.createFromResource(this,
				R.array.decelrightshift_array, R.layout.hess_spinner_item);
		decelrightshiftAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mCONDECELRSHIFTSpinner = (Spinner) findViewById(R.id.fhr2condecelrshift);
		mCONDECELRSHIFTSpinner.setAdapter(decelrightshiftAdapter);
		mCONDECELRSHIFTSpinner.setSelection(0); // default to None
		
		// Prolonged-decel choices None through 125 become codes 0–5 in bits 5–7 of packet byte 14.
		ArrayAdapter<CharSequence> prolongeddecelAdapter = ArrayAdapter.createFromResource(this,
				R.array.prolongeddecel_array, R.layout.hess_spinner_item);
		prolongeddecelAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		mCONDECELPROLONGSpinner = (Spinner) findViewById(R.id.fhr2condecelprolong);
		mCONDECELPROLONGSpinner.setAdapter(prolongeddecelAdapter);
		mCONDECELPROLONGSpinner.setSelection(0); // default to None
	
		// Initialize Bluetooth
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// With no adapter the advertiser is left null; onResume then also sees the null adapter
		// and closes the activity.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
		
		// The table has no key or unique constraint; duplicate names are prevented only by the
		// SELECT checks in the dialog code. Changed is written as 'Y' on insert or update and as
		// 'D' for a soft delete.
		db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		dbQuery="CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
		db.execSQL(dbQuery);

		// Read the fetal unit address from the settings file
		String filename = "hesssettings.txt";
        // A single space rather than an empty string, so when the file is missing or unreadable
        // the tag lookup below finds nothing and returns null.
        String settingsdata = " ";
        try {
            // The file is read with readUTF, so it must hold one string in the modified-UTF-8
            // length-prefixed form that DataOutputStream.writeUTF produces.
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
        // The address must be at least four hex digits; with no tag the code falls back to "0000",
        // which gives zero for both address bytes.
        String fetaladdr = getXMLTagContents(settingsdata,"<fetaladdr>","</fetaladdr>");
        if ( fetaladdr == null ) { fetaladdr = "0000"; }
        // The first two hex digits become the MSB and the next two the LSB; for example "1A2B"
        // gives 0x1A (26) and 0x2B (43), which buildPacket places in bytes 4 and 5.
        String output = fetaladdr.substring(0,2);
        deviceAddressMSB = (char)Integer.parseInt(output, 16);
		output = fetaladdr.substring(2,4);
        deviceAddressLSB = (char)Integer.parseInt(output, 16);
		deviceType = (char)25; // Device type 0x19
		transactionType = 2; // FHR Pattern, parameters follow
		TextView displayFHR2Addr = (TextView) findViewById(R.id.fetalfhr2unitaddress);
		// The label shows the raw address text from the file, or "0000" when none was found.
		displayFHR2Addr.setText(getResources().getString(R.string.System_UnitAddressFM) + fetaladdr);
	}
	
	// -------------------------------------------------------------------------
	 	
	@Override
	protected void onResume()
	{
		// Coming back to the activity re-arms the transmit button once the one-second debounce
		// window has passed.
		super.onResume();
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			transmitClickable = true;
		}
		
		// Ensure Bluetooth is enabled on the device
		// If Bluetooth is not currently enabled, ask user to enable it
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled()))
		{
			// Requests that Bluetooth be enabled and then finishes this activity without waiting
			// for the answer, so the user has to reopen the screen after enabling it.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
			finish();
		}
		else
		{
			// If the device does not support BLE, close the activity
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
				// On a device that has Bluetooth but no LE feature, the activity shows a notice
				// and closes, since advertising is the only way it transmits.
				Toast.makeText(this, getResources().getString(R.string.System_NoLESupport),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	protected void onPause()
	{
		// Advertising is stopped when the activity leaves the foreground, so a broadcast still
		// inside its 1.5-second window ends at once.
		super.onPause();
		stopAdvertising();
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the database opened in onCreate; the dialogs do not outlive the activity, so no
		// later query should use the handle.
		if (db != null) { db.close(); }
	}
	
	// -------------------------------------------------------------------------
	// Transmits the HESS packet generated by the buildPacket method using
	// Bluetooth Low Energy Advertisement
	
	private void startAdvertising()
	{
		// Without an LE advertiser the method does nothing, and no stop callback is scheduled
		// either.
		if (mBluetoothLeAdvertiser != null)
		{
			// Timeout 0 disables the platform's own time limit, so the broadcast ends only through
			// stopAdvertising, from the Handler callbacks below or from onPause.
			AdvertiseSettings settings = new AdvertiseSettings.Builder()
					.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
					.setConnectable(false)
					.setTimeout(0)
					.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
					.build();
			// The payload carries the Generic Access service UUID and the 23 bytes from
			// buildPacket as manufacturer data under ID 0xFFFF. buildPacket runs here, so each
			// start reads the widgets afresh and draws a new random byte.
			AdvertiseData data = new AdvertiseData.Builder()
					.setIncludeDeviceName(false)
					.setIncludeTxPowerLevel(false)
					.addServiceUuid(GENERICACCESS_SERVICE)
					.addManufacturerData(0xFFFF,buildPacket())
					.build();
			// A second check of the adapter through the default adapter; when Bluetooth is off or
			// not fully on, only a toast appears and no broadcast starts.
			if (isBluetoothAvailable() == true)
			{
				mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable),
						Toast.LENGTH_SHORT).show();
			}
			// Set timestamp for 1.5 second stop
			advertiseStarted = System.currentTimeMillis();
			// The timestamp is refreshed and the stop is scheduled even when the start was skipped
			// above; the Handler is bound to the calling thread's Looper, which for a button click
			// is the main thread.
			Handler advertiseEnd = new Handler();
			advertiseEnd.postDelayed(new Runnable() { 
				public void run() { 
					// Stops only if no newer start has happened within the last advertiseTimeout;
					// otherwise the newer start's own callback handles the stop.
					if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout)
					{
						stopAdvertising();
					}
				} 
			}, advertiseTimeout);
		}
	}
	
	// -------------------------------------------------------------------------
	
	private void stopAdvertising()
	{
		if (mBluetoothLeAdvertiser != null)
		{
			// The same callback instance given to startAdvertising identifies which advertisement
			// to stop, so mAdvertiseCallback must stay a single field value.
			mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
		}
	}
	
	// -------------------------------------------------------------------------
	
	private void restartAdvertising() {
		// Stopping first lets the new advertisement, with its freshly built packet, replace the
		// old one instead of running alongside it on the same callback.
		stopAdvertising();
		startAdvertising();
	}
	
	// -------------------------------------------------------------------------
	
	private boolean isBluetoothAvailable(){
        // Looks up the default adapter on each call; this local name hides the field of the same
        // name.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null){
            return false;
        }
        // Both conditions must hold: isEnabled() and a state of exactly STATE_ON. An adapter that
        // is still turning on or off fails this check.
        return mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }
	
	// -------------------------------------------------------------------------
	
	public void onFHR2Click(View v)
	{
		// Typical touch event debounce
		transmitClickable = false;
		// A tap counts only when more than transmitClickDelay has passed since the last accepted
		// tap. With an accepted tap at 0 ms, a tap at 800 ms is ignored and one at 1200 ms is
		// accepted, which resets clickWait to 1200.
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			transmitClickable = true;
		}
		
		if (transmitClickable) {
			// The window is measured from accepted taps only, so a burst of ignored taps does not
			// keep pushing the next allowed time forward.
			clickWait = System.currentTimeMillis();
			
			// The button text turns red at once; the end action of a 2000 ms view animation sets
			// it back to black.
			final Button transmitButton = (Button) findViewById(R.id.FHR2Button);
			transmitButton.setTextColor(Color.RED);
			transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
				public void run() {
					transmitButton.setTextColor(Color.BLACK);
				}
			}).start();
			
			// restartAdvertising builds a new packet from the current fields, which also clamps
			// and rewrites any out-of-range text in the fields on screen.
			restartAdvertising();
		}
		
		
		// Posted on every click, accepted or not, as a backstop. Five seconds later it stops
		// advertising, unless a later start is still within its advertiseTimeout.
		Handler forceAdvertiseEnd = new Handler();
		// postDelayed on a Handler created here, on the click's thread; the five-second delay is
		// separate from advertiseTimeout.
		forceAdvertiseEnd.postDelayed(new Runnable() { 
			public void run() { 
				if (System.currentTimeMillis() > advertiseStarted + advertiseTimeout) {
					stopAdvertising();
				}
			} 
		}, 5000);
	}
	
	// -------------------------------------------------------------------------
	
	public void onSaveTrendClick(View v) {
		// The list begins with two fixed entries, "create new scenario" and the General scenario,
		// followed by stored scenario names.
		List<String> scenarioItems = new ArrayList<String>();
		scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
		
		// Lists scenarios of every trend type, not only FHR2, so a new FHR2 trend can go into a
		// scenario that other screens created. The literal '-- General --' is left out because the
		// fixed General entry above already stands for it.
		dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery,null);
		sqlCursor.moveToFirst();
		while (sqlCursor.isAfterLast() == false) {
		    scenarioItems.add(sqlCursor.getString(0));
		    sqlCursor.moveToNext();
		} 		
		sqlCursor.close();
		// The array is final so the click listener can turn the chosen index back into its text.
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        // setItems closes the list as soon as an item is tapped and passes that item's index as
        // itemchosen.
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
            	// Kept in a field because the nested create, update and delete listeners read it
            	// after this callback has returned.
            	changeScenarioChosen = scenarioNames[itemchosen].toString();
            	
            	// If selected 'Create a new scenario' then allow for entry of new scenario name AND new trend name
				if (changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd))) {
				 	// Chosen "create a new scenario": one dialog asks for both the scenario name
				 	// and the first trend name, since an empty scenario cannot be stored.
				 	LayoutInflater userInput = LayoutInflater.from(hess_advfhr2_activity.this);
			    	View scenarioEntryView = userInput.inflate(R.layout.hess_new_scenario_dialog, null);
			    	final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
			    	final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);
				
		    		AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advfhr2_activity.this);
		    		createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
		    		createScenario.setView(scenarioEntryView);
		    		createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create),new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	String createScenarioName = scenarioName.getText().toString();
		                	String createTrendName = trendName.getText().toString();
		                	
		                	// Several checks prior to attempting creation
		                	int okToCreate = 1;
		                	String notOKReason = "";
		                	// Each check that fails overwrites notOKReason, so when several fail
		                	// the toast shows the last one. Only an empty name or a name of
		                	// exactly one space counts as blank.
		                	if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
		                		okToCreate = 0;
		                		notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
		                	}
		                	if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
		                		okToCreate = 0;
		                		notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
		                	}
		                	// Blocks the stored General literal and its display label, so the
		                	// General scenario cannot be created a second time under either
		                	// spelling.
		                	if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
		                		okToCreate = 0;
		                		notOKReason = getResources().getString(R.string.DialogScen_Exists);
		                	}
		                	// Tests for the name among live rows of any type, matching the list
		                	// above; if any non-deleted row already uses this scenario name, it
		                	// counts as existing.
		                	dbQuery="SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
			            	Cursor sqlCursor = db.rawQuery(dbQuery,new String[] { createScenarioName });
			            	if (sqlCursor.getCount() > 0) { okToCreate = 0; notOKReason = getResources().getString(R.string.DialogScen_Exists);}
			            	sqlCursor.close();
		                	
		                	// Insert is chosen only after every check passed; savetrend's insert
		                	// path does not check for duplicates itself.
		                	if (okToCreate > 0) {
		                		savetrend(createScenarioName,createTrendName,"Insert"); 
			        		}
			        		else {
			        			Toast.makeText(hess_advfhr2_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
			        		}
		                }
		    		});
		    		// Cancel just closes the dialog; nothing is written.
		    		createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		        		}
		    		});
		    		
			        createScenario.show();
				}
				else {
					// This executes if we selected an existing or new "-- General --" scenario
					List<String> trendItems = new ArrayList<String>();
					trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));

					// The General display label maps to the stored literal '-- General --'; every
					// flow does this before querying.
					String dbSelectScenarioChosen = changeScenarioChosen;
					if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
					// Only FHR2 trends of the chosen scenario are listed, after a fixed "create
					// new trend" entry, so a newly created scenario shows just that entry.
					dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? ORDER BY Name";
					Cursor sqlCursor = db.rawQuery(dbQuery,new String[] { dbSelectScenarioChosen });
					sqlCursor.moveToFirst();
					while (sqlCursor.isAfterLast() == false) {
						trendItems.add(sqlCursor.getString(0));
						sqlCursor.moveToNext();
					}
					sqlCursor.close();
					
					// A trend stored under the same text as the "create new trend" label would be
					// treated as that entry, because the match below compares text rather than
					// position.
					final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
			        AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advfhr2_activity.this);
			        // The title uses the display name, so the General scenario appears under its
			        // localized label rather than the stored literal.
			        chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
			        chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int itemchosen) {
			            	changeTrendChosen = trendNames[itemchosen].toString();
			            	// If selected 'Create a new trend' then allow for entry of new trend name
							if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
							 	// Chosen "create new trend": asks only for a trend name inside the
							 	// scenario already selected.
							 	LayoutInflater userInput = LayoutInflater.from(hess_advfhr2_activity.this);
						    	View trendEntryView = userInput.inflate(R.layout.hess_new_trend_dialog, null);
						    	final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
									 
					    		AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advfhr2_activity.this);
					    		createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
					    		createTrend.setView(trendEntryView);
					    		createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create),new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) {
						                String createTrendName = trendName.getText().toString();
			                			int okToCreate = 1;
			                			String notOKReason = "";
					                	// The same blank rule as for new scenarios: an empty name
					                	// or a single space is refused.
					                	if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
					                		okToCreate = 0;
					                		notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
					                	}
					                	String dbSelectScenarioChosen = changeScenarioChosen;
					                	if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
					                	// A duplicate is a live FHR2 row with the same scenario
					                	// and name; rows marked 'D' do not block reuse of a name.
					                	dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? AND Name=?";
						            	Cursor sqlCursor = db.rawQuery(dbQuery,new String[] { dbSelectScenarioChosen, createTrendName });
						            	if (sqlCursor.getCount() > 0) { okToCreate = 0; notOKReason = getResources().getString(R.string.DialogScenTren_Exists);}
						            	sqlCursor.close();
					                	if (okToCreate > 0) {
						                    // Passes the display name; savetrend maps the General
						                    // label to the stored literal itself.
						                    savetrend(changeScenarioChosen,createTrendName,"Insert");
						        		}
						        		else {
						        			Toast.makeText(hess_advfhr2_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
						        		}
				                    }
					    		});
					    		createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
			                		}
					    		});
							        	
				    	        createTrend.show();
							}
							else {
								// An existing trend was picked: Update, Delete and Cancel are
								// offered on the dialog's neutral, positive and negative buttons.
								AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advfhr2_activity.this);
					            actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));	 
					            actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update),new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                	// Overwrites the stored tags with the values now on
					                	// screen, clamped the same way buildPacket clamps them.
					                	savetrend(changeScenarioChosen,changeTrendChosen,"Update");
					        		}
					            });
					            actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete),new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                	// A soft delete: the row stays in the table with
					                	// Changed='D', and every list and lookup query filters it
					                	// out.
					                	savetrend(changeScenarioChosen,changeTrendChosen,"Delete");						                	
					        		}
					            });
					            actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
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
	
	// -------------------------------------------------------------------------
	
	public void onLoadTrendClick(View v) {
		// Loading offers only the General entry and scenarios that hold at least one live FHR2
		// trend; there is no create entry here.
		List<String> scenarioItems = new ArrayList<String>();
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
		
		// Differs from the save list by the Type='FHR2' filter, so scenarios holding only other
		// trend types do not appear.
		dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery,null);
		sqlCursor.moveToFirst();
		while (sqlCursor.isAfterLast() == false) {
		    scenarioItems.add(sqlCursor.getString(0));
		    sqlCursor.moveToNext();
		} 		
		sqlCursor.close();
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
            	// Stored in a field for the inner trend listener, which passes it to loadtrend
            	// after this callback has finished.
            	loadScenarioChosen = scenarioNames[itemchosen].toString();

				List<String> trendItems = new ArrayList<String>();
				
				
				// The General label maps to the stored literal so that the query matches rows
				// saved through the General entry.
				String dbSelectScenarioChosen = loadScenarioChosen;
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
		
			  	// Trends are listed by name in ascending order, and only live FHR2 rows are
			  	// included.
			  	dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? ORDER BY Name";
				Cursor sqlCursor = db.rawQuery(dbQuery,new String[] { dbSelectScenarioChosen });
				sqlCursor.moveToFirst();
				while (sqlCursor.isAfterLast() == false) {
					trendItems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				}
				sqlCursor.close();
				final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
		        AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advfhr2_activity.this);
		        chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
		        chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int itemchosen) {
		            	// The index maps straight into trendNames, as this list has no fixed
		            	// entries in front.
		            	loadTrendChosen = trendNames[itemchosen].toString();

		            	// Load Trend
						loadtrend(loadScenarioChosen,loadTrendChosen);
		            }
		        });
		        
		        // Only show the Trend chooser if there are actually trends to show
		        if (sqlCursor.getCount() > 0) {
		        	// With no trends in the scenario a toast appears instead of an empty list.
		        	chooseTrend.show();
		        }
		        else {
		        	Toast.makeText(hess_advfhr2_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
		        }
            }
        });
        chooseScenario.show();
	}
	
	// -------------------------------------------------------------------------
	
	public void onRenameTrendClick(View v) {
		// Renaming offers the same scenario list as loading: General plus scenarios that hold live
		// FHR2 trends.
		List<String> scenarioItems = new ArrayList<String>();
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));
		
		// Only scenarios with at least one live FHR2 row are listed here, the same as in the load
		// flow.
		dbQuery="SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery,null);
		sqlCursor.moveToFirst();
		while (sqlCursor.isAfterLast() == false) {
		    scenarioItems.add(sqlCursor.getString(0));
		    sqlCursor.moveToNext();
		} 		
		sqlCursor.close();
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);

        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemchosen) {
            	// Stored in a field because the rename button's listener runs later and rebuilds
            	// the stored scenario name from it.
            	renameScenarioChosen = scenarioNames[itemchosen].toString();

				List<String> trendItems = new ArrayList<String>();
				
				
				String dbSelectScenarioChosen = renameScenarioChosen;
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
		
			  	dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? ORDER BY Name";
				Cursor sqlCursor = db.rawQuery(dbQuery,new String[] { dbSelectScenarioChosen });
				sqlCursor.moveToFirst();
				while (sqlCursor.isAfterLast() == false) {
					trendItems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				}
				sqlCursor.close();
				final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);
		        AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advfhr2_activity.this);
		        chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);
		        chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, int itemchosen) {
		            	// The old name is kept in a field; the rename listener uses it to copy the
		            	// tags and to mark the old row deleted.
		            	renameTrendChosen = trendNames[itemchosen].toString();
		            	
		            	LayoutInflater userInput = LayoutInflater.from(hess_advfhr2_activity.this);
				    	View trendEntryView = userInput.inflate(R.layout.hess_new_trend_dialog, null);
				    	final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
				    	// The edit box starts with the current name, so the user edits it rather
				    	// than typing it from scratch.
				    	trendName.setText(renameTrendChosen);
						 
			    		AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advfhr2_activity.this);
			    		renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
			    		renameTrend.setView(trendEntryView);
			    		// Rename dialog's positive button; its listener validates the new name and
			    		// performs the copy and soft delete.
			    		renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename),new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
				                String renameTrendName = trendName.getText().toString();
				                String trenddata = null;
			                	int okToRename = 1;
			                	String notOKReason = "";
			                	// Blank rule as elsewhere: empty or exactly one space is refused.
			                	if (renameTrendName.isEmpty() || renameTrendName.equals(" ")) {
			                		okToRename = 0;
			                		notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
			                	}
			                	// The General label is mapped here as well, since the SQL below
			                	// uses the stored scenario text directly.
			                	String dbSelectScenarioChosen = renameScenarioChosen;
			                	if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
			                	// Checks the new name against live FHR2 rows in the same scenario.
			                	// Keeping the name unchanged finds the trend itself, so renaming
			                	// "A" to "A" is refused as already existing.
			                	dbQuery="SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? AND Name=?";
				            	Cursor sqlCursor = db.rawQuery(dbQuery,new String[] { dbSelectScenarioChosen, renameTrendName });
				            	// A match on the new name blocks the rename and sets the "exists"
				            	// message shown in the toast.
				            	if (sqlCursor.getCount() > 0) { okToRename = 0; notOKReason = getResources().getString(R.string.DialogScenTren_Exists);}
				            	sqlCursor.close();
				            	// The rename is a copy followed by a soft delete, not an UPDATE of
				            	// the name column. The new row receives the old row's tags and
				            	// Changed 'Y', and the old row gets Changed='D'.
				            	if (okToRename > 0) {
				                	// Reads the tags of the old name's live row; if no row is
				                	// found, trenddata stays null and the new row is inserted with
				                	// null Tags.
				                	dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? AND Name=?";
				            		sqlCursor = db.rawQuery(dbQuery,new String[] { dbSelectScenarioChosen, renameTrendChosen });
				            		if(sqlCursor.moveToFirst()) { trenddata = sqlCursor.getString(0); }
				            		sqlCursor.close();
				    	            
				                	// The new row's type column is always 'FHR2', so a renamed
				                	// trend stays visible only on this screen.
				                	dbQuery="INSERT INTO Trends VALUES('FHR2',?,?,?,'Y');";
				                	db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendName, trenddata });
				                	// This UPDATE has no Changed filter, so it marks every FHR2
				                	// row with the old name in this scenario, including any that
				                	// were already deleted.
				                	dbQuery="UPDATE Trends SET Changed='D' WHERE Type='FHR2' AND Scenario=? AND Name=?";
				                	db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendChosen });
				                	Toast.makeText(hess_advfhr2_activity.this, getResources().getString(R.string.Trend_Renamed), Toast.LENGTH_SHORT).show();
				                }
				                else {
				                	Toast.makeText(hess_advfhr2_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
				                }
		                    }
			    		});
			    		renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel),new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			        		}
			    		});
				        	
			        	renameTrend.show();
		            }
		        });
		        
		        // Only show the Trend chooser if there are actually trends to show
		        if (sqlCursor.getCount() > 0) {
		        	chooseTrend.show();
		        }
		        else {
		        	Toast.makeText(hess_advfhr2_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
		        }
            }
        });
        chooseScenario.show();
	}

	// -------------------------------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and for every setProgress call in onCreate, buildPacket and
		// loadtrend, so each text field always echoes its slider's value, with its bar tinted to
		// match.
		if (seekBar.equals(mStartFHR2Slider)) {
			setFHR2SliderColor(progress,mStartFHR2Slider);
			mStartFHR2Value.setText(String.valueOf(progress));
		}
		else if (seekBar.equals(mEndFHR2Slider)) { 
			setFHR2SliderColor(progress,mEndFHR2Slider);
			mEndFHR2Value.setText(String.valueOf(progress));
		}
		else if (seekBar.equals(mStartFHR2VARSlider)) { 
			setFHR2VARSliderColor(progress,mStartFHR2VARSlider);
			mStartFHR2VARValue.setText(String.valueOf(progress));
		}
		else if (seekBar.equals(mEndFHR2VARSlider)) { 
			setFHR2VARSliderColor(progress,mEndFHR2VARSlider);
			mEndFHR2VARValue.setText(String.valueOf(progress));
		}
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Ignore touch events up to 1 second after transmitting
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			// Dragging a slider can re-arm the transmit button once the one-second window has
			// passed; onFHR2Click repeats the same test on its own.
			transmitClickable = true;
		}
	}
	
	// -------------------------------------------------------------------------
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// This does nothing
	}
	
	// -------------------------------------------------------------------------

	public void setFHR2SliderColor(Integer progress, SeekBar seekbar) {
		// Maps 0–300 onto a blue, cyan, green, yellow, red ramp in four 75-unit bands. Because
		// progress/3 is integer division, the shade changes only every three units of progress.
		if (progress <= 150) {
			// For progress 0–150, scaledProgress runs 0–100. Example: progress 30 gives (10)*2 =
			// 20, so green = 255 - (100 - 40)*2 = 135 and the colour is (0,135,255).
			int scaledProgress = (progress/3) * 2;
			// Progress 0 to 75: blue to cyan
			if (progress <= 75) {
				// At progress 0 green is 255 - 200 = 55, and it rises to 255 at progress 75, which
				// is cyan.
				setProgressBarColor(seekbar,Color.rgb(0,255-((100-(scaledProgress * 2))*2),255));
			}
			// Progress 75 to 150: cyan to green
			else {
				// Example: progress 120 gives scaled 80, so blue = 255 - ((80 - 50)*2)*2 = 135,
				// i.e. (0,255,135); at progress 150 blue reaches 55.
				setProgressBarColor(seekbar,Color.rgb(0,255,255-((scaledProgress - 50) * 2) * 2));
			}
		}
		else {
			// Above 150 the scale restarts: progress 180 gives ((60) - 50)*2 = 20, and progress
			// 300 gives (100 - 50)*2 = 100.
			int scaledProgress = (((progress/3) - 50) * 2);
			// Progress 150 to 225: green to yellow
			if (progress <= 225) {
				// Example: progress 180 gives red = 255 - (100 - 40)*2 = 135, i.e. (135,255,0);
				// progress 225 gives scaled 50 and red 255, which is yellow.
				setProgressBarColor(seekbar,Color.rgb(255-((100-scaledProgress * 2)*2),255,0));
			}
			// Progress 225 to 300: yellow to red
			else {
				// Example: progress 300 gives green = 255 - ((100 - 50)*2)*2 = 55, i.e.
				// (255,55,0); progress 226 is still close to yellow at (255,251,0).
				setProgressBarColor(seekbar,Color.rgb(255,255-((scaledProgress - 50) * 2) * 2,0));
			}
		}
	}
	
	// -------------------------------------------------------------------------
	
	public void setFHR2VARSliderColor(Integer progress, SeekBar seekbar) {
		// Maps 0–50 from blue to magenta to red in two bands. Progress 0 gives red = 255 - 50*5 =
		// 5, i.e. (5,0,255); progress 10 gives red 105; progress 25 gives (255,0,255); progress 50
		// gives blue = 255 - (25*5)*2 = 5, i.e. (255,0,5).
		if (progress <= 25) {
			// Progress 0 to 25: blue to magenta
			setProgressBarColor(seekbar,Color.rgb(255-((50-(progress * 2))*5),0,255));
		}
		else {
			// Progress 25 to 50: magenta to red
			setProgressBarColor(seekbar,Color.rgb(255,0,255-((progress-25) * 5) * 2));
		}
	}
	
	// -------------------------------------------------------------------------

	public void setProgressBarColor(SeekBar seekbar, int newColor) {
	    // The slider's progress drawable must be a LayerDrawable holding a ClipDrawable layer with
	    // id progressshape; the casts fail for any other drawable structure.
	    ClipDrawable d1 = (ClipDrawable) ((LayerDrawable) seekbar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
		// SRC_IN keeps the layer's shape and alpha and replaces its colour with newColor, so only
		// the filled part of the bar changes colour.
		d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	}
	
	// -------------------------------------------------------------------------

	private byte[] buildPacket() {
		// Packs the current screen settings into 23 bytes. Before reading each numeric text field,
		// the code clamps or resets it on screen, so what is sent matches what is then displayed.
		byte[] thePacket = new byte[23];
    	// 0-1: Controller Address (always 0x01 0x00)
		thePacket[0] = 0x01;
		// Bytes 0–6 are always written; bytes 7–21 are filled only for transaction type 2 and
		// otherwise stay zero.
		thePacket[1] = 0x00;
    	// 2: Message Version (Don't Care)
		thePacket[2] = 0x00;
    	// 3: Device Type
		thePacket[3] = (byte)deviceType;
    	// 4: Device Address MSB
		thePacket[4] = (byte)deviceAddressMSB;
    	// 5: Device Address LSB
		thePacket[5] = (byte)deviceAddressLSB;
    	// 6: Transaction Type
		thePacket[6] = (byte)transactionType;
		// Along this path, text fields that are out of range or unparseable are corrected on
		// screen as a side effect of building the packet.
		if (transactionType == 2) {
        	// 7-10: Starting FHR (7-8) and Ending FHR (9-10)
			try {
	        	// Values above 300 become "300", values below 1 become "0", and text that is not
	        	// an integer (including an empty field) becomes the default 140.
	        	if (Integer.parseInt(mStartFHR2Value.getText().toString()) > 300)
	        	{
					mStartFHR2Value.setText("300");
	        	}
	        	if (Integer.parseInt(mStartFHR2Value.getText().toString()) < 1)
	        	{
					mStartFHR2Value.setText("0");
	        	}
			}
			catch (NumberFormatException e) {
				// Reached when the text does not parse; parseInt also fails on numbers too large
				// for an int, so such input falls back to 140 as well.
				mStartFHR2Value.setText(String.valueOf(FHR2_DEFAULT_VALUE));
			}
			
	        // The value is re-read after clamping; the fallback of 0 here applies only if the text
	        // still does not parse.
	        int bytevalue = 0;
            try { bytevalue = Integer.parseInt(mStartFHR2Value.getText().toString()); }
            catch (NumberFormatException e) { bytevalue = 0; }
            // Start FHR as a big-endian 16-bit value: 140 gives 0x00 0x8C and 300 gives 0x01 0x2C.
            // Because the maximum is 300, the high byte is only ever 0 or 1, which leaves bits 1–7
            // of byte 7 free for the fields added below.
            thePacket[7] = (byte)((bytevalue >> 8)&0xFF);  // Begin FHR pattern (high-byte)
			thePacket[8] = (byte)(bytevalue & 0xFF);  // Begin FHR pattern(low-byte)
			
			try {
	        	if (Integer.parseInt(mEndFHR2Value.getText().toString()) > 300)
	        	{
					mEndFHR2Value.setText("300");
	        	}
	        	if (Integer.parseInt(mEndFHR2Value.getText().toString()) < 1)
	        	{
					mEndFHR2Value.setText("0");
	        	}
			}
			catch (NumberFormatException e) {
				mEndFHR2Value.setText(String.valueOf(FHR2_DEFAULT_VALUE));
			}
			
			// End FHR uses the same clamp and split as the start value, into bytes 9 and 10; its
			// parse fallback is 300.
			bytevalue = 300;
            try { bytevalue = Integer.parseInt(mEndFHR2Value.getText().toString()); }
            catch (NumberFormatException e) { bytevalue = 300; }
            thePacket[9] = (byte)((bytevalue >> 8)&0xFF);  // End FHR pattern (high-byte)
			thePacket[10] = (byte)(bytevalue & 0xFF);  // End FHR pattern (low-byte)
			
        	// 11: FHR Duration
			try {
	        	// Duration is held to 5–250 so that it fits in the single unsigned byte 11.
	        	if (Integer.parseInt(mFHR2DurationValue.getText().toString()) > 250)
	        	{
	        		mFHR2DurationValue.setText("250");
	        	}
	        	if (Integer.parseInt(mFHR2DurationValue.getText().toString()) < 5)
	        	{
	        		mFHR2DurationValue.setText("5");
	        	}
			}
			catch (NumberFormatException e) {
				mFHR2DurationValue.setText(String.valueOf(FHR2_DEFAULT_DURATION_VALUE));
			}
			
			bytevalue = 30;
            try { bytevalue = Integer.parseInt(mFHR2DurationValue.getText().toString()); }
            catch (NumberFormatException e) { bytevalue = 30; }
			// Byte 11 is duration & 0xFF; a value such as 250 becomes 0xFA, which Java stores as
			// the signed byte -6.
			thePacket[11] = (byte)(bytevalue & 0xFF);  // FHR duration
			
        	// FHRVAR Begin (added into 7), End (added into 9), Duration (12)
			try { 
				// Variability values are clamped to 0–50 before being shifted into bits 1–6 of
				// byte 7, where 50 << 1 = 100 still fits below bit 7.
				if (Integer.parseInt(mStartFHR2VARValue.getText().toString()) > 50)
	        	{
					mStartFHR2VARValue.setText("50");
	        	}
	        	if (Integer.parseInt(mStartFHR2VARValue.getText().toString()) < 1)
	        	{
					mStartFHR2VARValue.setText("0");
	        	}
			}
			catch (NumberFormatException e) {
				mStartFHR2VARValue.setText(String.valueOf(FHR2VAR_DEFAULT_VALUE));
			}
			// The variability value is read back after clamping; 0 is used only if the text still
			// fails to parse.
			bytevalue = 0;
            try { bytevalue = Integer.parseInt(mStartFHR2VARValue.getText().toString()); }
            catch (NumberFormatException e) { bytevalue = 0; }
			// Adds the start variability in bits 1–6 of byte 7, next to the FHR high bit in bit 0.
			// Example: FHR 140 (high byte 0) with variability 15 gives 15 << 1 = 30, so byte 7
			// becomes 0x1E.
			thePacket[7] += (byte)((bytevalue<<1)&0xFF);
			
			try {
	        	if (Integer.parseInt(mEndFHR2VARValue.getText().toString()) > 50)
	        	{
					mEndFHR2VARValue.setText("50");
	        	}
	        	if (Integer.parseInt(mEndFHR2VARValue.getText().toString()) < 1)
	        	{
					mEndFHR2VARValue.setText("0");
	        	}
			}
			catch (NumberFormatException e) {
				mEndFHR2VARValue.setText(String.valueOf(FHR2VAR_DEFAULT_VALUE));
			}
			// End variability is read after the clamp above; if the text still does not parse, 50
			// is used.
			bytevalue = 50;
            try { bytevalue = Integer.parseInt(mEndFHR2VARValue.getText().toString()); }
            catch (NumberFormatException e) { bytevalue = 50; }
			// End variability goes into bits 1–6 of byte 9, on top of the end FHR's high bit in
			// bit 0.
			thePacket[9] += (byte)((bytevalue<<1)&0xFF);
			
			// The variability duration follows the same 5–250 clamp as the FHR duration so that it
			// fits in byte 12.
			try {
	        	if (Integer.parseInt(mFHR2VARDurationValue.getText().toString()) > 250)
	        	{
	        		mFHR2VARDurationValue.setText("250");
	        	}
	        	if (Integer.parseInt(mFHR2VARDurationValue.getText().toString()) < 5)
	        	{
	        		mFHR2VARDurationValue.setText("5");
	        	}
			}
			catch (NumberFormatException e) {
				mFHR2VARDurationValue.setText(String.valueOf(FHR2VAR_DEFAULT_DURATION_VALUE));
			}
			bytevalue = 30;
            try { bytevalue = Integer.parseInt(mFHR2VARDurationValue.getText().toString()); }
            catch (NumberFormatException e) { bytevalue = 30; }
			// Byte 12 holds the variability duration; the fallback is 30 if the field still does
			// not parse.
			thePacket[12] = (byte)(bytevalue & 0xFF);  // FHRVAR duration
			
			// "Existing start" flags go into bit 7 of bytes 7 and 9
			bytevalue = 1;
			// Only the localized Yes sets the bit; any other selection leaves it 0.
			if (mExistingFHR2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)) == false)
			{  bytevalue = 0;  }
			// Bit 7 of byte 7. Example: FHR 140, variability 15 and existing start Yes give 0 + 30
			// + 128 = 158, stored as 0x9E.
			thePacket[7] += (byte)((bytevalue<<7)&0xFF);
			
			// The same Yes test for the variability flag, which lands in bit 7 of byte 9.
			bytevalue = 1;
			if (mExistingFHR2VARStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes)) == false)
			{  bytevalue = 0;  }
			// Bit 7 of byte 9 is the last field added to that byte, after the end FHR high bit and
			// the end variability bits 1–6.
			thePacket[9] += (byte)((bytevalue<<7)&0xFF);
						
			/* -- PACKET LAYOUT ------------------------------------------------
			   | Byte | Bits                                                  |
			   |   13 | 0-3 CONDECEL Mag, 4-6 CONDECEL Right Shift            |
			   |   14 | 0-1 ACCEL Type, 2-4 ACCEL Width, 5-7 CONDECEL Prolong |
			   |   15 | 0-3 ACCEL Frequency, 4-7 ACCEL Mag                    |
			   |   16 | 0-1 VARDECEL Type, 2-4 VARDECEL Width, 5 Sinusoidal   |
			   |   17 | 0-3 VARDECEL Frequency, 4-7 VARDECEL Mag              |
			   ---------------------------------------------------------------*/
			bytevalue = 3;
			// Magnitude text "0" to "50" maps to text ÷ 5, giving 0–10, in the low nibble of byte
			// 13. Text that matches none of these leaves the starting value 3, as for "15".
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("0")) { bytevalue = 0; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("5")) { bytevalue = 1; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("10")) { bytevalue = 2; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("15")) { bytevalue = 3; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("20")) { bytevalue = 4; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("25")) { bytevalue = 5; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("30")) { bytevalue = 6; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("35")) { bytevalue = 7; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("40")) { bytevalue = 8; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("45")) { bytevalue = 9; }
			if (mCONDECELMAGSpinner.getSelectedItem().toString().equals("50")) { bytevalue = 10; }
			// The magnitude code is written first with =, which also clears any earlier content of
			// byte 13 before the right-shift bits are added.
			thePacket[13] = (byte)(bytevalue&0xFF);
			
			// Localized labels are compared, so the packet code follows the label shown on screen,
			// not the spinner position.
			bytevalue = 0;
	        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_None))) { bytevalue = 0; }
	        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_25))) { bytevalue = 1; }
	        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_50))) { bytevalue = 2; }
	        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_75))) { bytevalue = 3; }
	        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_100))) { bytevalue = 4; }
			// The right-shift code 0–4 goes into bits 4–6 of byte 13; for example, magnitude 20
			// (code 4) with shift 50 (code 2) gives 4 + 32 = 36.
			thePacket[13] += (byte)((bytevalue<<4)&0xFF);
			
			// The type code 0–2 starts byte 14 in bits 0–1; a label that matches none of the three
			// gives 0.
			bytevalue = 0;
	        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_None))) 	{	bytevalue = 0; }
	        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) { bytevalue = 1; }
	        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) { bytevalue = 2; }
			// Byte 14 is set with = here, so the width and prolong codes added below start from a
			// clean byte.
			thePacket[14] = (byte)(bytevalue&0xFF);
			
			// The width labels 15 through 50 become codes 0–7; a width label that matches nothing
			// encodes as 0, the same as 15.
			bytevalue = 0;
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_15))) { bytevalue = 0; }
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) { bytevalue = 1; }
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) { bytevalue = 2; }
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) { bytevalue = 3; }
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) { bytevalue = 4; }
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) { bytevalue = 5; }
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) { bytevalue = 6; }
	        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) { bytevalue = 7; }
			// Bits 2–4 of byte 14; for example, Periodic (1) with width 25 (code 2) gives 1 + 8 =
			// 9.
			thePacket[14] += (byte)((bytevalue<<2)&0xFF);
			
			// The prolong labels None through 125 become codes 0–5 in bits 5–7.
			bytevalue = 0;
	        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_None))) { bytevalue = 0; }
			if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_25))) { bytevalue = 1; }
			if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_50))) { bytevalue = 2; }
			if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_75))) { bytevalue = 3; }
			if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_100))) { bytevalue = 4; }
			if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_125))) { bytevalue = 5; }
			// Continuing the example with prolong 50 (code 2): 9 + 64 gives byte 14 = 73, i.e.
			// 0x49.
			thePacket[14] += (byte)((bytevalue<<5)&0xFF);
			
			// The frequency code 0–5 fills the low nibble of byte 15; unmatched labels give 0, the
			// same as None.
			bytevalue = 0;
			if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_None))) { bytevalue = 0; }
			if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) { bytevalue = 1; }
			if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) { bytevalue = 2; }
			if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) { bytevalue = 3; }
			if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) { bytevalue = 4; }
			if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) { bytevalue = 5; }
			// Byte 15 is started with =, clearing it before the acceleration magnitude nibble is
			// added.
			thePacket[15] = (byte)(bytevalue & 0xFF);
			
			// Here the fallback for unmatched text is 4 rather than 3; the other mappings match
			// the decel magnitude above.
			bytevalue = 4;
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("0")) { bytevalue = 0; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("5")) { bytevalue = 1; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("10")) { bytevalue = 2; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("15")) { bytevalue = 3; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("20")) { bytevalue = 4; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("25")) { bytevalue = 5; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("30")) { bytevalue = 6; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("35")) { bytevalue = 7; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("40")) { bytevalue = 8; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("45")) { bytevalue = 9; }
			if (mACCELMAGSpinner.getSelectedItem().toString().equals("50")) { bytevalue = 10; }
			// The magnitude code 0–10 goes into the high nibble; the maximum, 10 << 4 = 160, fits
			// in the byte.
			thePacket[15] += (byte) ((bytevalue<<4)&0xFF);
						
        	// 16-17: Variable decel type, width, sinusoidal, frequency and magnitude
			
			// VARTYPE
			bytevalue = 0;
	        // The variable-decel type uses the same label set and codes as the acceleration type,
	        // in bits 0–1 of byte 16.
	        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_None))) 	{	bytevalue = 0; }
	        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) { bytevalue = 1; }
	        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) { bytevalue = 2; }
			// Byte 16 is reset with = before the width and sinusoidal bits are added.
			thePacket[16] = (byte) (bytevalue&0xFF);
			
			// Width codes 0–7 for the variable decel, taken from the same label set as the
			// acceleration width.
			bytevalue = 0;
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_15))) { bytevalue = 0; }
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) { bytevalue = 1; }
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) { bytevalue = 2; }
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) { bytevalue = 3; }
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) { bytevalue = 4; }
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) { bytevalue = 5; }
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) { bytevalue = 6; }
	        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) { bytevalue = 7; }
			// Bits 2–4 of byte 16 hold the variable-decel width code.
			thePacket[16] += (byte) ((bytevalue<<2)&0xFF);
			
			// Sinusoidal defaults to 0 and is set only when the selection differs from No.
			bytevalue = 0;
			// Tests for "not No" rather than "Yes", so any selection other than the localized No
			// sets the bit.
			if (mSINUSOIDALSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No) ) == false) { bytevalue = 1; }
			// The sinusoidal flag is bit 5 of byte 16, directly above the 3-bit width field.
			thePacket[16] += (byte) ((bytevalue<<5)&0xFF);
			
			// Variable-decel frequency codes 0–5, in the same label order as the acceleration
			// frequency.
			bytevalue = 0;
			if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString( R.string.FHRADFreqArray_None) )) { bytevalue = 0; }
			if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) { bytevalue = 1; }
			if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) { bytevalue = 2; }
			if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) { bytevalue = 3; }
			if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) { bytevalue = 4; }
			if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) { bytevalue = 5; }
			// Byte 17 begins with the frequency code in its low nibble.
			thePacket[17] = (byte)(bytevalue&0xFF);
							
			// Unmatched magnitude text again falls back to 4, as for the acceleration magnitude.
			bytevalue = 4;
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("0")) { bytevalue = 0; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("5")) { bytevalue = 1; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("10")) { bytevalue = 2; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("15")) { bytevalue = 3; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("20")) { bytevalue = 4; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("25")) { bytevalue = 5; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("30")) { bytevalue = 6; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("35")) { bytevalue = 7; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("40")) { bytevalue = 8; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("45")) { bytevalue = 9; }
			if (mVARDECELMAGSpinner.getSelectedItem().toString().equals("50")) { bytevalue = 10; }
			// The magnitude code goes into the high nibble of byte 17, completing bytes 13–17 as
			// laid out in the table above.
			thePacket[17] += (byte) ((bytevalue<<4)&0xFF);
			
        	// The sliders are reset from the clamped text, so they match what was sent, and each
        	// setProgress triggers onProgressChanged to rewrite the text and recolour the bar.
        	// Every field holds an integer by now, so these parses succeed.
        	mStartFHR2Slider.setProgress(Integer.parseInt(mStartFHR2Value.getText().toString()));
	    	mEndFHR2Slider.setProgress(Integer.parseInt(mEndFHR2Value.getText().toString()));
	    	mStartFHR2VARSlider.setProgress(Integer.parseInt(mStartFHR2VARValue.getText().toString()));
	    	mEndFHR2VARSlider.setProgress(Integer.parseInt(mEndFHR2VARValue.getText().toString()));
	    	
			// 18-20: Unused
	    	thePacket[18] = 0x00;
			// Bytes 18–20 are written as zero explicitly.
			thePacket[19] = 0x00;
	    	thePacket[20] = 0x00;
	    	// 21: Random byte so that consecutive packets differ
	    	thePacket[21] = (byte)(new Random().nextInt(0xFF)&0xFF);
		}
    	// 22: Message Checksum 
		// 0xFF minus the low byte of the sum of bytes 0-21
    	int checksum = 0;
    	// The checksum covers bytes 0–21 even when bytes 7–21 were left zero by a different
    	// transaction type.
    	for (int i = 0; i < 22; i++)
		{
			// & 0xFF treats each signed Java byte as unsigned, so 0x9E adds 158 rather than -98.
			checksum += (int)(thePacket[i]&0xFF);
		}
        // With a sum whose low byte is 0x3A, byte 22 becomes 0xFF - 0x3A = 0xC5, so the low byte
        // of the sum of all 23 bytes is always 0xFF.
        thePacket[22] = (byte)(0xFF - (checksum & 0xFF));
                    	
		// A new array is built on every call; startAdvertising hands it straight to the advertise
		// data builder.
		return thePacket;
	}
	
    // -------------------------------------------------------------------------

    public void savetrend(String scenarioName, String trendName, String saveType) {
        // Saves the same state that buildPacket sends, as a string of start and end tags. Numbers
        // are stored as the clamped text; choice labels are converted to English resource strings
        // so that loadtrend can read them under any UI language. Magnitudes are stored as their
        // raw "0"–"50" text.
        String trenddata = "";
        
        // Save trend data to tags
        try {
        	// The same clamps as buildPacket: 0–300 for FHR, 0–50 for variability, 5–250 for
        	// durations, and the defaults for text that does not parse. The fields on screen are
        	// corrected, not only the stored copy.
        	if (Integer.parseInt(mStartFHR2Value.getText().toString()) > 300)
        	{
				mStartFHR2Value.setText("300");
        	}
        	if (Integer.parseInt(mStartFHR2Value.getText().toString()) < 1)
        	{
				mStartFHR2Value.setText("0");
        	}
		}
		catch (NumberFormatException e) {
			mStartFHR2Value.setText(String.valueOf(FHR2_DEFAULT_VALUE));
		}
	    
    	// The stored text is whatever the field shows after clamping, e.g.
    	// <startfhr2>140</startfhr2>.
    	try { trenddata += "<startfhr2>" + mStartFHR2Value.getText().toString() + "</startfhr2>"; }
	    catch (NumberFormatException e) { trenddata += "<startfhr2>0</startfhr2>"; }
    	
    	try {
        	if (Integer.parseInt(mEndFHR2Value.getText().toString()) > 300)
        	{
				mEndFHR2Value.setText("300");
        	}
        	if (Integer.parseInt(mEndFHR2Value.getText().toString()) < 1)
        	{
				mEndFHR2Value.setText("0");
        	}
		}
		catch (NumberFormatException e) {
			mEndFHR2Value.setText(String.valueOf(FHR2_DEFAULT_VALUE));
		}
	    
	    try { trenddata += "<endfhr2>" + mEndFHR2Value.getText().toString() + "</endfhr2>"; } 
		catch (NumberFormatException e) { trenddata += "<endfhr2>300</endfhr2>"; }

	    try {
        	if (Integer.parseInt(mFHR2DurationValue.getText().toString()) > 250)
        	{
        		mFHR2DurationValue.setText("250");
        	}
        	if (Integer.parseInt(mFHR2DurationValue.getText().toString()) < 5)
        	{
        		mFHR2DurationValue.setText("5");
        	}
		}
		catch (NumberFormatException e) {
			mFHR2DurationValue.setText(String.valueOf(FHR2_DEFAULT_DURATION_VALUE));
		}
    	try { trenddata += "<fhr2duration>" + mFHR2DurationValue.getText().toString() + "</fhr2duration>"; } 
    	catch (NumberFormatException e) { trenddata += "<fhr2duration>30</fhr2duration>"; }
    	
	    try {
        	if (Integer.parseInt(mStartFHR2VARValue.getText().toString()) > 50)
        	{
				mStartFHR2VARValue.setText("50");
        	}
        	if (Integer.parseInt(mStartFHR2VARValue.getText().toString()) < 1)
        	{
				mStartFHR2VARValue.setText("0");
        	}
		}
		catch (NumberFormatException e) {
			mStartFHR2VARValue.setText(String.valueOf(FHR2VAR_DEFAULT_VALUE));
		}
    	try { trenddata += "<startfhr2var>" + mStartFHR2VARValue.getText().toString() + "</startfhr2var>"; }
    	catch (NumberFormatException e) { trenddata += "<startfhr2var>0</startfhr2var>"; }
    	
	    try {
        	if (Integer.parseInt(mEndFHR2VARValue.getText().toString()) > 50)
        	{
				mEndFHR2VARValue.setText("50");
        	}
        	if (Integer.parseInt(mEndFHR2VARValue.getText().toString()) < 1)
        	{
				mEndFHR2VARValue.setText("0");
        	}
		}
		catch (NumberFormatException e) {
			mEndFHR2VARValue.setText(String.valueOf(FHR2VAR_DEFAULT_VALUE));
		}
    	try { trenddata += "<endfhr2var>" + mEndFHR2VARValue.getText().toString() + "</endfhr2var>"; } 
    	catch (NumberFormatException e) { trenddata += "<endfhr2var>50</endfhr2var>"; }
    	
	    try {
        	if (Integer.parseInt(mFHR2VARDurationValue.getText().toString()) > 250)
        	{
        		mFHR2VARDurationValue.setText("250");
        	}
        	if (Integer.parseInt(mFHR2VARDurationValue.getText().toString()) < 5)
        	{
        		mFHR2VARDurationValue.setText("5");
        	}
		}
		catch (NumberFormatException e) {
			mFHR2VARDurationValue.setText(String.valueOf(FHR2VAR_DEFAULT_DURATION_VALUE));
		}
    	try { trenddata += "<fhr2varduration>" + mFHR2VARDurationValue.getText().toString() + "</fhr2varduration>"; } 
    	catch (NumberFormatException e) { trenddata += "<fhr2varduration>30</fhr2varduration>"; }
    	
    	// existing fhr2 start? (ALWAYSSAVED AS English for Translatability)
    	String tofileExistingFHR2Start = getResources().getString(R.string.English_YesNoArray_Yes);
        // Written as English No only when the localized No is selected; every other selection is
        // stored as English Yes.
        if (mExistingFHR2Start.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
        	tofileExistingFHR2Start = getResources().getString( R.string.English_YesNoArray_No);
        }
        // The tag names here must match the ones loadtrend asks getXMLTagContents for, or that
        // value falls back to its default on load.
        trenddata += "<existingfhr2start>" + tofileExistingFHR2Start + "</existingfhr2start>";

     // existing fhr2varstart (ALWAYSSAVED AS English for Translatability)
    	String tofileExistingFHR2VarStart = getResources().getString(R.string.English_YesNoArray_Yes);
        // The variability flag follows the same rule: localized No becomes English No, and
        // anything else becomes English Yes.
        if (mExistingFHR2VARStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
        	tofileExistingFHR2VarStart = getResources().getString( R.string.English_YesNoArray_No);
        }
        trenddata += "<existingfhr2varstart>" + tofileExistingFHR2VarStart + "</existingfhr2varstart>";
        
    	// fhr2condecelmag
        
        trenddata += "<fhr2condecelmag>" + mCONDECELMAGSpinner.getSelectedItem().toString() + "</fhr2condecelmag>";

        // fhr2condecelrshift
        String tofileDecelRShift = getResources().getString(R.string.English_FHRDecelRightArray_None);
        // Each localized label is translated to its English form; a label that matches none of
        // them is stored as English None.
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_25))) {	tofileDecelRShift = getResources().getString(R.string.English_FHRDecelRightArray_25);	}
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_50))) {	tofileDecelRShift = getResources().getString(R.string.English_FHRDecelRightArray_50);	}
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_75))) {	tofileDecelRShift = getResources().getString(R.string.English_FHRDecelRightArray_75);	}
        if (mCONDECELRSHIFTSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelRightArray_100))) {	tofileDecelRShift = getResources().getString(R.string.English_FHRDecelRightArray_100);	}
        // The English form is stored so that loadtrend can compare it against the English resource
        // strings under any UI language.
        trenddata += "<fhr2condecelrshift>" + tofileDecelRShift + "</fhr2condecelrshift>";

        // fhr2condecelprolong
        String tofileDecelProlong = getResources().getString(R.string.English_FHRDecelProlongedArray_None);
        // Prolong labels map one-to-one to their English strings; the default for an unmatched
        // label is English None.
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_25))) {	tofileDecelProlong = getResources().getString(R.string.English_FHRDecelProlongedArray_25);	}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_50))) {	tofileDecelProlong = getResources().getString(R.string.English_FHRDecelProlongedArray_50);	}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_75))) {	tofileDecelProlong = getResources().getString(R.string.English_FHRDecelProlongedArray_75);	}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_100))) {	tofileDecelProlong = getResources().getString(R.string.English_FHRDecelProlongedArray_100);	}
        if (mCONDECELPROLONGSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRDecelProlongedArray_125))) {	tofileDecelProlong = getResources().getString(R.string.English_FHRDecelProlongedArray_125);	}
        trenddata += "<fhr2condecelprolong>" + tofileDecelProlong + "</fhr2condecelprolong>";

        
        // fhr2acceltype
        String tofileAccelType = getResources().getString(R.string.English_FHRADTypeArray_None);
        // Only Periodic and Episodic are tested; every other label is stored as English None.
        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) {	tofileAccelType = getResources().getString(R.string.English_FHRADTypeArray_Periodic);	}
        if (mACCELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) {	tofileAccelType = getResources().getString(R.string.English_FHRADTypeArray_Episodic);	}
        trenddata += "<fhr2acceltype>" + tofileAccelType + "</fhr2acceltype>";

        // fhr2accelwidth
        String tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_15);
        // A width that matches none of 20–50 is stored as English 15, the first label.
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) {	tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_20);	}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) {	tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_25);	}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) {	tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_30);	}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) {	tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_35);	}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) {	tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_40);	}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) {	tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_45);	}
        if (mACCELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) {	tofileAccelWidth = getResources().getString(R.string.English_FHRADWidthArray_50);	}
        trenddata += "<fhr2accelwidth>" + tofileAccelWidth + "</fhr2accelwidth>";

        // fhr2accelfreq
        String tofileAccelFreq = getResources().getString(R.string.English_FHRADFreqArray_None);
        // A frequency label that matches none of the five values is stored as English None.
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) {	tofileAccelFreq = getResources().getString(R.string.English_FHRADFreqArray_100);	}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) {	tofileAccelFreq = getResources().getString(R.string.English_FHRADFreqArray_35);	}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) {	tofileAccelFreq = getResources().getString(R.string.English_FHRADFreqArray_20);	}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) {	tofileAccelFreq = getResources().getString(R.string.English_FHRADFreqArray_15);	}
        if (mACCELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) {	tofileAccelFreq = getResources().getString(R.string.English_FHRADFreqArray_10);	}
        trenddata += "<fhr2accelfreq>" + tofileAccelFreq + "</fhr2accelfreq>";

        // fhr2accelmag
        trenddata += "<fhr2accelmag>" + mACCELMAGSpinner.getSelectedItem().toString() + "</fhr2accelmag>";

     // fhr2vardeceltype
        String tofileVarDecelType = getResources().getString(R.string.English_FHRADTypeArray_None);
        // The variable-decel type follows the same rule as the acceleration type.
        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Periodic))) {	tofileVarDecelType = getResources().getString(R.string.English_FHRADTypeArray_Periodic);	}
        if (mVARDECELTYPESpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADTypeArray_Episodic))) {	tofileVarDecelType = getResources().getString(R.string.English_FHRADTypeArray_Episodic);	}
        trenddata += "<fhr2vardeceltype>" + tofileVarDecelType + "</fhr2vardeceltype>";

        // fhr2vardecelwidth
        String tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_15);
        // The variable-decel width follows the same mapping, with English 15 as the default.
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_20))) {	tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_20);	}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_25))) {	tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_25);	}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_30))) {	tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_30);	}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_35))) {	tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_35);	}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_40))) {	tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_40);	}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_45))) {	tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_45);	}
        if (mVARDECELWIDTHSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADWidthArray_50))) {	tofileVarDecelWidth = getResources().getString(R.string.English_FHRADWidthArray_50);	}
        trenddata += "<fhr2vardecelwidth>" + tofileVarDecelWidth + "</fhr2vardecelwidth>";

        // fhr2vardecelfreq
        String tofileVarDecelFreq = getResources().getString(R.string.English_FHRADFreqArray_None);
        // The variable-decel frequency uses the same mapping, with English None as the default.
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_100))) {	tofileVarDecelFreq = getResources().getString(R.string.English_FHRADFreqArray_100);	}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_35))) {	tofileVarDecelFreq = getResources().getString(R.string.English_FHRADFreqArray_35);	}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_20))) {	tofileVarDecelFreq = getResources().getString(R.string.English_FHRADFreqArray_20);	}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_15))) {	tofileVarDecelFreq = getResources().getString(R.string.English_FHRADFreqArray_15);	}
        if (mVARDECELFREQSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.FHRADFreqArray_10))) {	tofileVarDecelFreq = getResources().getString(R.string.English_FHRADFreqArray_10);	}
        trenddata += "<fhr2vardecelfreq>" + tofileVarDecelFreq + "</fhr2vardecelfreq>";

        // fhr2vardecelmag
        trenddata += "<fhr2vardecelmag>" + mVARDECELMAGSpinner.getSelectedItem().toString() + "</fhr2vardecelmag>";

    	// fhr2sinusoidal (ALWAYSSAVED AS English for Translatability)
    	String tofileFHR2Sinusoidal= getResources().getString(R.string.English_YesNoArray_Yes);
        // The sinusoidal choice is stored as English No only when the localized No is selected,
        // matching the existing-start flags.
        if (mSINUSOIDALSpinner.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {
        	tofileFHR2Sinusoidal= getResources().getString(R.string.English_YesNoArray_No);
        }
        trenddata += "<fhr2sinusoidal>" + tofileFHR2Sinusoidal+ "</fhr2sinusoidal>";

        // Save trend data to the database
		String dbScenarioName = scenarioName;
    	// Callers may pass the General display label; it is stored under the literal '-- General
    	// --' that the list queries exclude and map back.
    	if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbScenarioName = "-- General --"; }
        // saveType selects the statement: "Update" and "Delete" are handled explicitly, and any
        // other value, including "Insert", adds a new row.
        if (saveType.equals("Update")) {
        	// Updates only the live row, refreshing its tags and marking it changed.
        	dbQuery="UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? AND Name=?";
        	db.execSQL(dbQuery, new Object[] { trenddata, dbScenarioName, trendName });
	        Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
        }
        else if (saveType.equals("Delete")) {
        	// The delete sets Changed='D' on every FHR2 row with this scenario and name, and
        	// leaves the rows in the table.
        	dbQuery="UPDATE Trends SET Changed='D' WHERE Type='FHR2' AND Scenario=? AND Name=?";
        	db.execSQL(dbQuery, new Object[] { dbScenarioName, trendName });
	        Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
        }
        else {
        	// The insert performs no duplicate check; the dialog code checks for an existing live
        	// row with the same name before calling with "Insert".
        	dbQuery="INSERT INTO Trends VALUES('FHR2',?,?,?,'Y');";
        	db.execSQL(dbQuery, new Object[] { dbScenarioName, trendName, trenddata });
	        Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Restores the widgets from a saved row, in the reverse of savetrend's encoding; a tag that is
     * missing gets a per-field default instead of stopping the load.
     */
    public void loadtrend(String scenarioName, String trendName) {    	
		// Stays null when no live row matches, which sends control to the "not loaded" toast at
		// the end.
		String trenddata = null;
		String dbScenarioName = scenarioName;
    	if (dbScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbScenarioName = "-- General --"; }
    	dbQuery="SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? AND Name=?";
		Cursor sqlCursor = db.rawQuery(dbQuery,new String[] { dbScenarioName, trendName });
		// Only the first matching row is read, and only non-deleted FHR2 rows are considered.
		if(sqlCursor.moveToFirst()) { trenddata = sqlCursor.getString(0); }
		sqlCursor.close();
		
		// All field updates happen only after a row was found; otherwise no widget is changed.
		if (trenddata != null) {
	        // Retrieve trend data from tags
			String tagdatafound = getXMLTagContents(trenddata,"<startfhr2>","</startfhr2>");
			// Text views receive the stored text directly, with no clamping here; the next
			// buildPacket or savetrend call clamps it.
			if (tagdatafound == null) { tagdatafound = "0"; }
			mStartFHR2Value.setText(tagdatafound);
			
			tagdatafound = getXMLTagContents(trenddata,"<endfhr2>","</endfhr2>");
			if (tagdatafound == null) { tagdatafound = "300"; }
			mEndFHR2Value.setText(tagdatafound);
			
			tagdatafound = getXMLTagContents(trenddata,"<fhr2duration>","</fhr2duration>");
			if (tagdatafound == null) { tagdatafound = "30"; }
			mFHR2DurationValue.setText(tagdatafound);
			
			// existing fhr2 start (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<existingfhr2start>","</existingfhr2start>");
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
			// English Yes selects index 0; any other stored value, English No included, selects
			// index 1.
			if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingFHR2Start.setSelection(0); }
			else { mExistingFHR2Start.setSelection(1); }
			
			tagdatafound = getXMLTagContents(trenddata,"<startfhr2var>","</startfhr2var>");
			if (tagdatafound == null) { tagdatafound = "0"; }
			mStartFHR2VARValue.setText(tagdatafound);
			
			tagdatafound = getXMLTagContents(trenddata,"<endfhr2var>","</endfhr2var>");
			if (tagdatafound == null) { tagdatafound = "100"; }
			mEndFHR2VARValue.setText(tagdatafound);
			
			tagdatafound = getXMLTagContents(trenddata,"<fhr2varduration>","</fhr2varduration>");
			if (tagdatafound == null) { tagdatafound = "30"; }
			mFHR2VARDurationValue.setText(tagdatafound);
			
			//Existing fhr2varstart (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<existingfhr2varstart>","</existingfhr2varstart>");
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes); }
			if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) { mExistingFHR2VARStart.setSelection(0); }
			else { mExistingFHR2VARStart.setSelection(1); }
			
			// fhr2condecelmag (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<fhr2condecelmag>","</fhr2condecelmag>");
			// A missing tag counts as "15", i.e. index 3; stored text matching none of the eleven
			// values leaves the spinner where it was.
			if (tagdatafound == null) { tagdatafound = "15"; }
			if (tagdatafound.equals("0")) { mCONDECELMAGSpinner.setSelection(0); }
			if (tagdatafound.equals("5")) { mCONDECELMAGSpinner.setSelection(1); }
			if (tagdatafound.equals("10")) { mCONDECELMAGSpinner.setSelection(2); }
			if (tagdatafound.equals("15")) { mCONDECELMAGSpinner.setSelection(3); }
			if (tagdatafound.equals("20")) { mCONDECELMAGSpinner.setSelection(4); }
			if (tagdatafound.equals("25")) { mCONDECELMAGSpinner.setSelection(5); }
			if (tagdatafound.equals("30")) { mCONDECELMAGSpinner.setSelection(6); }
			if (tagdatafound.equals("35")) { mCONDECELMAGSpinner.setSelection(7); }
			if (tagdatafound.equals("40")) { mCONDECELMAGSpinner.setSelection(8); }
			if (tagdatafound.equals("45")) { mCONDECELMAGSpinner.setSelection(9); }
			if (tagdatafound.equals("50")) { mCONDECELMAGSpinner.setSelection(10); }
			
			// fhr2condecelrshift (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<fhr2condecelrshift>","</fhr2condecelrshift>");
			// Each English label maps back to its spinner index; an unknown stored label leaves
			// the current selection unchanged.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRDecelRightArray_None); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelRightArray_None))) { mCONDECELRSHIFTSpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelRightArray_25))) { mCONDECELRSHIFTSpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelRightArray_50))) { mCONDECELRSHIFTSpinner.setSelection(2); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelRightArray_75))) { mCONDECELRSHIFTSpinner.setSelection(3); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelRightArray_100))) { mCONDECELRSHIFTSpinner.setSelection(4); }
			
			// fhr2condecelprolong (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<fhr2condecelprolong>","</fhr2condecelprolong>");
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRDecelProlongedArray_None); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelProlongedArray_None))) { mCONDECELPROLONGSpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelProlongedArray_25))) { mCONDECELPROLONGSpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelProlongedArray_50))) { mCONDECELPROLONGSpinner.setSelection(2); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelProlongedArray_75))) { mCONDECELPROLONGSpinner.setSelection(3); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelProlongedArray_100))) { mCONDECELPROLONGSpinner.setSelection(4); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRDecelProlongedArray_125))) { mCONDECELPROLONGSpinner.setSelection(5); }
			
			// fhr2acceltype
			tagdatafound = getXMLTagContents(trenddata,"<fhr2acceltype>","</fhr2acceltype>");
			// A missing type tag counts as English None and selects index 0.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRADTypeArray_None); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADTypeArray_None))) { mACCELTYPESpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADTypeArray_Periodic))) { mACCELTYPESpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADTypeArray_Episodic))) { mACCELTYPESpinner.setSelection(2); }
			
			// fhr2accelwidth
			tagdatafound = getXMLTagContents(trenddata,"<fhr2accelwidth>","</fhr2accelwidth>");
			// A missing width tag counts as English 15 and selects index 0.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRADWidthArray_15); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_15))) { mACCELWIDTHSpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_20))) { mACCELWIDTHSpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_25))) { mACCELWIDTHSpinner.setSelection(2); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_30))) { mACCELWIDTHSpinner.setSelection(3); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_35))) { mACCELWIDTHSpinner.setSelection(4); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_40))) { mACCELWIDTHSpinner.setSelection(5); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_45))) { mACCELWIDTHSpinner.setSelection(6); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_50))) { mACCELWIDTHSpinner.setSelection(7); }
			
			// fhr2accelfreq
			tagdatafound = getXMLTagContents(trenddata,"<fhr2accelfreq>","</fhr2accelfreq>");
			// A missing frequency tag counts as English None and selects index 0.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRADFreqArray_None); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_None))) { mACCELFREQSpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_100))) { mACCELFREQSpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_35))) { mACCELFREQSpinner.setSelection(2); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_20))) { mACCELFREQSpinner.setSelection(3); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_15))) { mACCELFREQSpinner.setSelection(4); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_10))) { mACCELFREQSpinner.setSelection(5); }
			
			// fhr2accelmag (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<fhr2accelmag>","</fhr2accelmag>");
			// The acceleration magnitude defaults to "15" (index 3) when its tag is absent.
			if (tagdatafound == null) { tagdatafound = "15"; }
			if (tagdatafound.equals("0")) { mACCELMAGSpinner.setSelection(0); }
			if (tagdatafound.equals("5")) { mACCELMAGSpinner.setSelection(1); }
			if (tagdatafound.equals("10")) { mACCELMAGSpinner.setSelection(2); }
			if (tagdatafound.equals("15")) { mACCELMAGSpinner.setSelection(3); }
			if (tagdatafound.equals("20")) { mACCELMAGSpinner.setSelection(4); }
			if (tagdatafound.equals("25")) { mACCELMAGSpinner.setSelection(5); }
			if (tagdatafound.equals("30")) { mACCELMAGSpinner.setSelection(6); }
			if (tagdatafound.equals("35")) { mACCELMAGSpinner.setSelection(7); }
			if (tagdatafound.equals("40")) { mACCELMAGSpinner.setSelection(8); }
			if (tagdatafound.equals("45")) { mACCELMAGSpinner.setSelection(9); }
			if (tagdatafound.equals("50")) { mACCELMAGSpinner.setSelection(10); }
			
			// fhr2vardeceltype
			tagdatafound = getXMLTagContents(trenddata,"<fhr2vardeceltype>","</fhr2vardeceltype>");
			// The variable-decel type is restored with the same mapping as the acceleration type.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRADTypeArray_None); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADTypeArray_None))) { mVARDECELTYPESpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADTypeArray_Periodic))) { mVARDECELTYPESpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADTypeArray_Episodic))) { mVARDECELTYPESpinner.setSelection(2); }
			
			// fhr2vardecelwidth
			tagdatafound = getXMLTagContents(trenddata,"<fhr2vardecelwidth>","</fhr2vardecelwidth>");
			// The variable-decel width defaults to English 15 when its tag is absent.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRADWidthArray_15); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_15))) { mVARDECELWIDTHSpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_20))) { mVARDECELWIDTHSpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_25))) { mVARDECELWIDTHSpinner.setSelection(2); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_30))) { mVARDECELWIDTHSpinner.setSelection(3); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_35))) { mVARDECELWIDTHSpinner.setSelection(4); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_40))) { mVARDECELWIDTHSpinner.setSelection(5); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_45))) { mVARDECELWIDTHSpinner.setSelection(6); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADWidthArray_50))) { mVARDECELWIDTHSpinner.setSelection(7); }
			
			// fhr2vardecelfreq
			tagdatafound = getXMLTagContents(trenddata,"<fhr2vardecelfreq>","</fhr2vardecelfreq>");
			// The variable-decel frequency defaults to English None when its tag is absent.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_FHRADFreqArray_None); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_None))) { mVARDECELFREQSpinner.setSelection(0); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_100))) { mVARDECELFREQSpinner.setSelection(1); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_35))) { mVARDECELFREQSpinner.setSelection(2); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_20))) { mVARDECELFREQSpinner.setSelection(3); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_15))) { mVARDECELFREQSpinner.setSelection(4); }
			if (tagdatafound.equals(getResources().getString( R.string.English_FHRADFreqArray_10))) { mVARDECELFREQSpinner.setSelection(5); }
			
			// fhr2vardecelmag (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<fhr2vardecelmag>","</fhr2vardecelmag>");
			// The variable-decel magnitude defaults to "15" when its tag is absent.
			if (tagdatafound == null) { tagdatafound = "15"; }
			if (tagdatafound.equals("0")) { mVARDECELMAGSpinner.setSelection(0); }
			if (tagdatafound.equals("5")) { mVARDECELMAGSpinner.setSelection(1); }
			if (tagdatafound.equals("10")) { mVARDECELMAGSpinner.setSelection(2); }
			if (tagdatafound.equals("15")) { mVARDECELMAGSpinner.setSelection(3); }
			if (tagdatafound.equals("20")) { mVARDECELMAGSpinner.setSelection(4); }
			if (tagdatafound.equals("25")) { mVARDECELMAGSpinner.setSelection(5); }
			if (tagdatafound.equals("30")) { mVARDECELMAGSpinner.setSelection(6); }
			if (tagdatafound.equals("35")) { mVARDECELMAGSpinner.setSelection(7); }
			if (tagdatafound.equals("40")) { mVARDECELMAGSpinner.setSelection(8); }
			if (tagdatafound.equals("45")) { mVARDECELMAGSpinner.setSelection(9); }
			if (tagdatafound.equals("50")) { mVARDECELMAGSpinner.setSelection(10); }
			
			// fhr2sinusoidal  (UNTRANSLATED in file for compatibility)
			tagdatafound = getXMLTagContents(trenddata,"<fhr2sinusoidal>","</fhr2sinusoidal>");
			// Sinusoidal is the only yes/no value whose missing tag means No; English Yes selects
			// index 0 and anything else index 1.
			if (tagdatafound == null) { tagdatafound = getResources().getString(R.string.English_YesNoArray_No); }
			if (tagdatafound.equals(getResources().getString( R.string.English_YesNoArray_Yes))) { mSINUSOIDALSpinner.setSelection(0); }
			else { mSINUSOIDALSpinner.setSelection(1); }
			
			// The sliders follow the loaded text, which also recolours them through
			// onProgressChanged; the parses assume the stored numbers are plain integers, as
			// savetrend writes them.
			mStartFHR2Slider.setProgress(Integer.parseInt(mStartFHR2Value.getText().toString()));
	    	mEndFHR2Slider.setProgress(Integer.parseInt(mEndFHR2Value.getText().toString()));
	    	mStartFHR2VARSlider.setProgress(Integer.parseInt(mStartFHR2VARValue.getText().toString()));
	    	mEndFHR2VARSlider.setProgress(Integer.parseInt(mEndFHR2VARValue.getText().toString()));
			
	        // The toast confirms only that the row was found and applied; values that matched no
	        // option were simply skipped.
	        Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
		}
		else { Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show(); }

    }
    
    /**
     * Used both for the settings file and for trend tags. It finds the first occurrence of each
     * tag on its own, so the end tag has to come after the start tag. No tag name used here
     * appears inside another one (for example, "<startfhr2>" does not occur within
     * "<startfhr2var>"), so each lookup finds its own field.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
    	// This returns all data between the startTag and endTag, or null
    	String tagContents = null;
       	// indexOf returns -1 when the tag is absent, and the check below then yields null.
       	int taStart = data.indexOf(startTag);
       	int taEnd = data.indexOf(endTag);
    	// Both tags must be present; if either one is missing, the method returns null and the
    	// caller applies its default.
    	if ((taStart >= 0) && (taEnd >= 0)) {
    		// Example: data "<a>12</a>" with tags "<a>" and "</a>" gives start 0 and end 5, so
    		// substring(3,5) returns "12".
    		tagContents = data.substring(taStart + startTag.length(),taEnd);
    	}
    	return tagContents;
    }
    
    // -----------------------------------------------------------------------
	  
   	private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback()
   	{
   		// The platform calls this when the advertisement actually starts; only a log line is
   		// written.
   		@Override
   		public void onStartSuccess(AdvertiseSettings settingsInEffect)
   		{
   			// The result of a start is logged only; the Toast in startAdvertising covers the
   			// Bluetooth-off case.
   			Log.i(TAG, "LE Advertise Started.");
   		}

   		// A failed start is logged with the platform's error code and is not retried; the next
   		// transmit tap tries again.
   		@Override
   		public void onStartFailure(int errorCode)
   		{	Log.w(TAG, "LE Advertise Failed: " + errorCode);	}
   	};
}
