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
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Thermometer scenario page. The user sets start and end temperatures, a duration and whether to
 * start from the existing temperature. Each transmit broadcasts these as a short non-connectable
 * BLE advertisement.
 */
public class hess_scenarios_therm_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "hess_scen_therm_act";
	
	/**
	 * This is slider progress, not a temperature: 86 over the 900 minimum is 98.6 F. It becomes 40
	 * (37.0 C) in Celsius.
	 */
	private int TEMP_DEFAULT_VALUE = 86;
	private static final int TEMP_DEFAULT_DURATION_VALUE = 30;
	/**
	 * In tenths of a degree: 900 is 90.0 F, or 330 (33.0 C) in Celsius.
	 */
	private int MIN_TEMP_SLIDER_VALUE = 900;	//Fahrenheit
	/**
	 * 1 = Fahrenheit, 2 = Celsius; also sent as packet byte 11.
	 */
	private int TEMP_CELCIUS = 1;
	
	public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
	private static final int advertiseTimeout = 1500; // Advertising timeout in milliseconds.
	   
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
	private Spinner mExistingTempStart;
	private TextView mStartTempValue;
	private TextView mEndTempValue;
	private TextView mTempDurationValue;
	private SeekBar mStartTempSlider;
	private SeekBar mEndTempSlider;
	private Toolbar toolbar;
	
	private static final String DATABASE_NAME = "TrendsDB";
	private SQLiteDatabase db;
	private String dbQuery;
	
	private long advertiseStarted = System.currentTimeMillis(); 	// Checks for new transmissions before stopping advertising.
	
	boolean transmitClickable = true;		// True = Transmit button clickable.
	int transmitClickDelay = 1000;			// Minimum delay between transmit clicks in milliseconds.
	long clickWait = System.currentTimeMillis();
	
	char deviceType = 0;					// Device Type value for Therm page - 0x12.
	char transactionType = 0;				// Transaction Type value for Thermometer page - 0x02.
	char deviceAddressMSB = 0;				// Unit address of the Thermometer device - Varies.
	char deviceAddressLSB = 0;				// Unit address of the Thermometer device - Varies.
	
	/* Callback handles BTLE advertise success and failure events */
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
		 setContentView(R.layout.hess_scenarios_therm_page);
		 toolbar = (Toolbar) findViewById(R.id.toolbar);
		 setSupportActionBar(toolbar);
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		 mStartTempValue = (TextView) findViewById(R.id.tempstart);
		 mEndTempValue = (TextView) findViewById(R.id.tempend);
		 mTempDurationValue = (TextView) findViewById(R.id.tempduration);
		 mTempDurationValue.setText(String.valueOf(TEMP_DEFAULT_DURATION_VALUE)); //Duration default value.
		 mStartTempSlider = (SeekBar) findViewById(R.id.starttempslider);
		 mEndTempSlider = (SeekBar) findViewById(R.id.endtempslider);
	
		 //Set up the Start Temperature Slider below.
		 mStartTempSlider.setMax(200);
		 mStartTempSlider.setOnSeekBarChangeListener(this); 
		 mStartTempSlider.setProgress(TEMP_DEFAULT_VALUE);
			
		 //Set up the End Temperature Slider below.
		 mEndTempSlider.setMax(200);
		 mEndTempSlider.setOnSeekBarChangeListener(this);
		 mEndTempSlider.setProgress(TEMP_DEFAULT_VALUE);
		
		 //Find the YesNo resource and set the yesno_array to the Start Temperature spinner.
		 ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this, R.array.yesno_array, R.layout.hess_spinner_item);
		 yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);
		 mExistingTempStart = (Spinner) findViewById(R.id.tempexistingstart);
		 mExistingTempStart.setAdapter(yesnoAdapter);
		
	    // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
	    // BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	    mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
		
		//Open or create database.
		db = this.openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
		dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
		db.execSQL(dbQuery);
		
		String filename = "hesssettings.txt";
		String inputString = "\0";
		// If the settings file is missing or unreadable, this blank text makes every tag lookup
		// return null, so the "0000" address and Fahrenheit defaults apply.
		String settingsdata = " ";
							
		try {
			DataInputStream dis = new DataInputStream(this.openFileInput(filename));
			try {
				inputString = dis.readUTF();
			} finally {
				dis.close();
			}
			settingsdata = inputString;
		} catch (FileNotFoundException e) {
			Toast.makeText(this, this.getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, this.getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		String output, thermaddr, thermunit;
		output = getXMLTagContents(settingsdata, "<thermaddr>", "</thermaddr>");
		if (output != null) {
			thermaddr = output;
		} else {
			thermaddr = "0000";
		}		
		
		output = getXMLTagContents(settingsdata, "<thermcelcius>", "</thermcelcius>");
		if (output != null) {
			thermunit = output;
		} else {
			thermunit = this.getResources().getString(R.string.English_YesNoArray_No);
		}
		
		//Set the Therm device settings.
		String fourBytes = thermaddr.substring(0, 2); //Most significant byte
		deviceAddressMSB = (char)Integer.parseInt(fourBytes, 16);
		fourBytes = thermaddr.substring(2, 4);
		deviceAddressLSB = (char)Integer.parseInt(fourBytes, 16);
		deviceType = 0x12;
		transactionType = 0x02;
				
		//Display Unit Address.
		TextView displayThermAddr = (TextView) findViewById(R.id.thermunitaddress);
		displayThermAddr.setText((getResources().getString(R.string.System_UnitAddressTherm)) + thermaddr);
		
		//Set the temperature range value and display it on the application temperature label textview resource below.
		TextView cTempLabel = (TextView) findViewById(R.id.temprangelabel);
		//Convert to Celsius if this is set - default is No (Fahrenheit is default).
		if (thermunit.equals(this.getResources().getString(R.string.English_YesNoArray_Yes))) {
			TEMP_CELCIUS = 2;
			TEMP_DEFAULT_VALUE = 40;
			MIN_TEMP_SLIDER_VALUE = 330;
			mStartTempSlider.setMax(100);
			mStartTempSlider.setProgress(TEMP_DEFAULT_VALUE);
			mEndTempSlider.setMax(100);
			mEndTempSlider.setProgress(TEMP_DEFAULT_VALUE);
			cTempLabel.setText(this.getResources().getString(R.string.Therm_BodyTemp) + " (C):");
		} else {
			TEMP_CELCIUS = 1;
			TEMP_DEFAULT_VALUE = 86;
			MIN_TEMP_SLIDER_VALUE = 900;
			mStartTempSlider.setMax(200);
			mStartTempSlider.setProgress(TEMP_DEFAULT_VALUE);
			mEndTempSlider.setMax(200);
			mEndTempSlider.setProgress(TEMP_DEFAULT_VALUE);
			cTempLabel.setText(this.getResources().getString(R.string.Therm_BodyTemp) + " (F):");
		}
		
		//Load the trend data.
		Intent intent = this.getIntent();
		String scenarioname = intent.getStringExtra("SCENARIO_NAME");
		String trendname = intent.getStringExtra("TREND_NAME");
		// Called last so the unit, slider limits and offsets above are already in place.
		loadtrend(scenarioname, trendname);	
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    
    @Override  
    protected void onResume () {
       super.onResume();
       
       //Control rate of transmissions by checking for a one second delay.
       if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
          transmitClickable = true;
       }
       
       //Make sure we have BT and BTLE features available.
       if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
       	    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
 	      	startActivity(enableBtIntent);
 	      	finish();
       } else {
    	   if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    	      	Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
    	      	finish();
       		}
       }
    }
    
	@Override  
	protected void onPause() {
    	super.onPause();
    	// Stops any advertising when the page leaves the foreground; stops already posted to a
    	// Handler still run later.
    	stopAdvertising();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}
	
	private void startAdvertising() {
		
		//Nothing to do without an advertiser.
		if (mBluetoothLeAdvertiser == null) {
			return;
		}
				    
		//Advertise settings (mode, power consumption, connectivity, timeout < 180 sec.
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
			.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
			.setConnectable(false)
			.setTimeout(0)
	        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
			.build();
					
	     //Advertise Data settings - set packet up for Hess Scenarios
	     AdvertiseData data = new AdvertiseData.Builder()
	    	.setIncludeDeviceName(false)
	    	.setIncludeTxPowerLevel(false)
	    	.addServiceUuid(GENERICACCESS_SERVICE) 
	    	.addManufacturerData(0xFFFF, buildPacket())  
	    	.build();
	     
         //Only advertise when Bluetooth is switched on.
	     if (isBluetoothAvailable()) {
	    	 mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
	     } else {
	    	 Toast.makeText(this, getResources().getString(R.string.System_BTUnavailable), Toast.LENGTH_SHORT).show();
	     }
	     
		//Store the system time that advertising has been previously started.
	    advertiseStarted = System.currentTimeMillis();
		
		//Below will stop advertising after the advertiseTimeout time has elapsed.
		Handler advertiseEnd = new Handler();
		advertiseEnd.postDelayed(new Runnable() {
		  @Override
		  public void run() {
				
		  //Stop advertising only if no newer advertising was started within the timeout.
			
			if (System.currentTimeMillis() > (advertiseStarted + advertiseTimeout)) {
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
	    
	private void restartAdvertising() {
		// Stopping first lets the same callback be reused, since the advertiser rejects a start on
		// a callback that is already advertising. The new start carries a freshly built packet.
		stopAdvertising();
		startAdvertising();
	}
	
	private boolean isBluetoothAvailable() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Requires the default adapter to be both enabled and in STATE_ON, so an adapter still
		// turning on counts as unavailable.
		if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)){
		    return false;
		}
		return true;
	}
	
    /** Called when the transmit button is clicked for thermometer. */
    public void onThermometerClick(View v) {
    	
    	transmitClickable = false;

    	//Control rate of transmissions by checking for a one second delay.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
    		transmitClickable = true;
    	}
    	
        if (transmitClickable == true) {
    	  clickWait = System.currentTimeMillis();
    	  final Button transmitButton = (Button) findViewById(R.id.ThermometerButton);
    	  transmitButton.setTextColor(Color.RED);
    	  // The button text stays red for the 2-second animation, then turns black again.
    	  transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
    		    @Override
    		    public void run() {
    		        transmitButton.setTextColor(Color.BLACK);
    		    }
    		}).start();
    	  
    	  restartAdvertising();
        }
        
        //Make sure advertise end is called, even if user spams the transmit button by ending advertising after 5 seconds, i.e. delay will stack...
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
    
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar.equals(mStartTempSlider)) {
			setTempSliderColor(progress, mStartTempSlider);
			//Display the starttempslider progress value in the starttempvalue textview.
			mStartTempValue.setText(String.format(Locale.US, "%.1f", (Double)(((progress + MIN_TEMP_SLIDER_VALUE)/10.0))));
		} else if (seekBar.equals(mEndTempSlider)) {
			setTempSliderColor(progress, mEndTempSlider);
			//Display the endtempslider progress value in the endtempvalue textview.
			mEndTempValue.setText(String.format(Locale.US, "%.1f", (Double)(((progress + MIN_TEMP_SLIDER_VALUE)/10.0))));
		}	
	}
     
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    	//Check for control of rate of transmissions by checking for a one second delay.
    	if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
    		transmitClickable = true;
    	}
	}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    
    /**
     * Shades the slider from blue through magenta toward red as the value rises.
     */
    public void setTempSliderColor(Integer progress, SeekBar seekbar) {
    	
    	int scaledProgress;
    	
    	if (TEMP_CELCIUS == 1) {
	    	//Set seekbar progress color accordingly - Farenheit below.
    		scaledProgress = (progress + MIN_TEMP_SLIDER_VALUE - 900)/2; // Half of the offset from the slider minimum.

    		// 1000 tenths is 100.0 F, at progress 100. Below it red climbs from 55 to 255 with
    		// blue at 255; progress 86 gives red 255 - (100 - 86) x 2 = 227. Above it blue falls
    		// from 255 to 55.
    		if ((progress + MIN_TEMP_SLIDER_VALUE) <= 1000) {
    			setProgressBarColor(seekbar, Color.rgb(255-(100-(scaledProgress*2))*2,0,255));
    		} else {
    			setProgressBarColor(seekbar, Color.rgb(255,0,255-((scaledProgress-50)*2)*2));
    		}
    	} else {
    		//Set seekbar progress color accordingly - Celsius below.
    		scaledProgress = (progress + MIN_TEMP_SLIDER_VALUE - 330); // The full offset from the slider minimum.

    		if ((progress + MIN_TEMP_SLIDER_VALUE) <= 380) {
    			setProgressBarColor(seekbar, Color.rgb(255-(100-(scaledProgress*2))*2,0,255));
    		} else {
    			setProgressBarColor(seekbar, Color.rgb(255,0,255-((scaledProgress-50)*2)*2));
    		}
    	}
    }
    
    /**
     * The progress drawable must be a LayerDrawable whose progressshape layer is a ClipDrawable,
     * or the casts fail. SRC_IN keeps the shape and replaces its color.
     */
    public void setProgressBarColor(SeekBar seekbar, int newColor) { 
    	LayerDrawable progressDrawable = (LayerDrawable) seekbar.getProgressDrawable();
        ClipDrawable d1 = (ClipDrawable) progressDrawable.findDrawableByLayerId(R.id.progressshape);
        d1.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Builds the 23-byte manufacturer payload. Byte 0 is 0x01, 1-2 the command (zero), 3 the
     * device type, 4-5 the unit address and 6 the transaction type. Bytes 7-8 hold the start
     * temperature (whole part, tenths), 9-10 the end temperature, 11 the unit, 12 the duration and
     * 13 the existing-start flag. Bytes 14-20 are zero, 21 is random and 22 is the checksum. It
     * also normalizes and clamps the on-screen fields and moves the sliders to match, so it
     * changes the UI as a side effect.
     */
    private byte[] buildPacket() {
    	   	
        byte[] thePacket = new byte[23]; // Make the new data packet about the size of the spec - 23.
        int checksum = 0;
        int seekbartemp, wholeseekbarportion, decimalseekbarportion, byteTempStart, byteTempEnd;
        String startTemp;
        String tempWholePortion;
        String tempDecimalPortion;
        StringTokenizer starttokens;
        StringTokenizer endtokens;
        
        //Put 0x01 in byte array position zero.
        thePacket[0] = 0x01;
        
        //Put the protocol (command)
        thePacket[1] = 0;
        thePacket[2] = 0;
        
        //Put the device type.
        thePacket[3] = (byte) deviceType;

        //Put the device address data.
        thePacket[4] = (byte) deviceAddressMSB; //Unit address most significant byte
        thePacket[5] = (byte) deviceAddressLSB; //Unit address least significant byte
       
        //Put the transaction type.
        thePacket[6] = (byte) transactionType;
        
        //If text field is empty put in a default and continue - this prevents a crash on non numeric error below.
		if (mStartTempValue.getText().toString().equals("")) {
			mStartTempValue.setText("98.6");
			if (TEMP_CELCIUS == 2) {
				mStartTempValue.setText("37.0");
			}
		}
        
        //Convert start temp text field to packet data.
    	startTemp = mStartTempValue.getText().toString();
    	startTemp = startTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
    	mStartTempValue.setText(startTemp);
		// These steps force the text into digits, a point and exactly one digit. "98" becomes
		// "98.0", ".5" becomes "0.5", "98." becomes "98.0", and "98.65" is cut, not rounded, to
		// "98.6". The tokenizer below relies on a point with text on both sides.
		if (startTemp.indexOf(".") < 0) {
			startTemp = startTemp + ".0";
			mStartTempValue.setText(startTemp);
		}
		if (startTemp.indexOf(".") < 1) {
			startTemp = "0" + startTemp;
			mStartTempValue.setText(startTemp);
		}
		if (startTemp.indexOf(".") == (startTemp.length() - 1)) {
			startTemp = startTemp + "0";
			mStartTempValue.setText(startTemp);
		}
		if (startTemp.indexOf(".") != (startTemp.length() - 2)) {
			startTemp = startTemp.substring(0, (startTemp.indexOf(".") + 2));
    		startTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
			mStartTempValue.setText(startTemp);
		}
		//Make sure the value is in acceptable limits.
		if (Double.parseDouble(startTemp) > 110.0) {
			mStartTempValue.setText("110.0");
			startTemp = mStartTempValue.getText().toString();
		}
		if (Double.parseDouble(startTemp) < 0.1) {
			mStartTempValue.setText("0.0");
			startTemp = mStartTempValue.getText().toString();
		}
		starttokens = new StringTokenizer(mStartTempValue.getText().toString(), ".");
		tempWholePortion = starttokens.nextToken();
		tempDecimalPortion = starttokens.nextToken();
		try
        {
            wholeseekbarportion = Integer.parseInt(tempWholePortion);
        }
        catch(NumberFormatException nfe)
        {
        	wholeseekbarportion = 90;
        }
		try
        {
            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
        }
        catch(NumberFormatException nfe)
        {
        	decimalseekbarportion = 0;
        }
		// The value is in tenths of a degree: "98.6" gives 986, and 986 minus
		// MIN_TEMP_SLIDER_VALUE 900 puts the slider at 86.
		seekbartemp = (wholeseekbarportion*10) + decimalseekbarportion;
		mStartTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
		// setProgress fires onProgressChanged, which rewrites the label from the slider position.
		// The slider clamps to 0..max, so for "0.0" the label would show 90.0. Setting the text
		// again restores the normalized value that was sent.
		mStartTempValue.setText(startTemp);
		//Check for conversion errors from text fields.
		try
        {
            byteTempStart = Integer.parseInt(tempWholePortion);
           
        }
        catch(NumberFormatException nfe)
        {
        	byteTempStart = 0;
        }
        
		//Chops off higher order bits!    
		thePacket[7] = (byte) (byteTempStart & 0xFF);
		
        //Chops off higher order bits!    
		try
        {
            byteTempStart = Integer.parseInt(tempDecimalPortion);
           
        }
        catch(NumberFormatException nfe)
        {
        	byteTempStart = 0;
        }
		thePacket[8] = (byte) (byteTempStart & 0xFF);
		
		//If text field is empty put in a default and continue - this prevents a crash on non numeric error below.
		if (mEndTempValue.getText().toString().equals("")) {
			mEndTempValue.setText("98.6");
			if (TEMP_CELCIUS == 2) {
				mEndTempValue.setText("37.0");
			}
		}
		
		//Convert end temp text field to packet data.
    	startTemp = mEndTempValue.getText().toString();
    	startTemp = startTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
    	mEndTempValue.setText(startTemp);
		if (startTemp.indexOf(".") < 0) {
			startTemp = startTemp + ".0";
			mEndTempValue.setText(startTemp);
		}
		if (startTemp.indexOf(".") < 1) {
			startTemp = "0" + startTemp;
			mEndTempValue.setText(startTemp);
		}
		if (startTemp.indexOf(".") == (startTemp.length() - 1)) {
			startTemp = startTemp + "0";
			mEndTempValue.setText(startTemp);
		}
		if (startTemp.indexOf(".") != (startTemp.length() - 2)) {
			startTemp = startTemp.substring(0, (startTemp.indexOf(".") + 2));
    		startTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
			mEndTempValue.setText(startTemp);
		}
		//Make sure the value is in acceptable limits.
		if (Double.parseDouble(startTemp) > 110.0) {
			mEndTempValue.setText("110.0");
			startTemp = mEndTempValue.getText().toString();
		}
		if (Double.parseDouble(startTemp) < 0.1) {
			mEndTempValue.setText("0.0");
			startTemp = mEndTempValue.getText().toString();
		}
		endtokens = new StringTokenizer(mEndTempValue.getText().toString(), ".");
		tempWholePortion = endtokens.nextToken();
		tempDecimalPortion = endtokens.nextToken();
		try
        {
            wholeseekbarportion = Integer.parseInt(tempWholePortion);
        }
        catch(NumberFormatException nfe)
        {
        	wholeseekbarportion = MIN_TEMP_SLIDER_VALUE/10;
        }
		try
        {
            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
        }
        catch(NumberFormatException nfe)
        {
        	decimalseekbarportion = 0;
        }
		seekbartemp = (wholeseekbarportion*10) + decimalseekbarportion;
		mEndTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
		mEndTempValue.setText(startTemp);
		//Check for conversion errors from text fields.
		try
        {
            byteTempEnd = Integer.parseInt(tempWholePortion);
           
        }
        catch(NumberFormatException nfe)
        {
        	byteTempEnd = 0;
        }
		
        //Chops off higher order bits!    
		thePacket[9] = (byte) (byteTempEnd & 0xFF);
		
        //Chops off higher order bits!    
		try
        {
            byteTempEnd = Integer.parseInt(tempDecimalPortion);
           
        }
        catch(NumberFormatException nfe)
        {
        	byteTempEnd = 0;
        }
		thePacket[10] = (byte) (byteTempEnd & 0xFF);
		
        thePacket[11] = (byte) TEMP_CELCIUS;	//Temperature unit: 1 = Fahrenheit, 2 = Celsius.
        
		//Convert the scenario duration value.
		//Make sure textfield entry is within acceptable limits of value.
    	try {
	        // Clamps the field to 5..250; a non-numeric entry is replaced by the default 30.
	        if(Integer.parseInt(mTempDurationValue.getText().toString()) > 250){
	        	mTempDurationValue.setText("250");
	        }
	        if(Integer.parseInt(mTempDurationValue.getText().toString()) < 5){
	        	mTempDurationValue.setText("5");
	        }
    	} catch(NumberFormatException nfe) {
	    	mTempDurationValue.setText(String.valueOf(TEMP_DEFAULT_DURATION_VALUE));
    	}
		
		//Update duration packet setting.
		int startdelay = TEMP_DEFAULT_DURATION_VALUE;
		try {
			startdelay = Integer.parseInt(mTempDurationValue.getText().toString());
        } catch(NumberFormatException nfe) {
        	startdelay = TEMP_DEFAULT_DURATION_VALUE;
        }
        // The duration was clamped to 5..250 above, so it fits one unsigned byte. 250 is sent as
        // 0xFA.
        thePacket[12] = (byte) (startdelay & 0xFF);
        		
		//Convert the existing start temperature spinner information to yes = 1 or no = 0.
      	int existingtempstart = 1;
      	if (mExistingTempStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
      		existingtempstart = 1;
        } else {
        	existingtempstart = 0;
        }
      	// 1 when the spinner shows Yes, otherwise 0.
      	thePacket[13] = (byte) (existingtempstart & 0xFF);
		
		//Initialize the remaining space in the byte array as zero.
		thePacket[14] = 0;
		thePacket[15] = 0;
		thePacket[16] = 0;
		thePacket[17] = 0;
		thePacket[18] = 0;
		thePacket[19] = 0;
		thePacket[20] = 0;
		
		//Add a random number in byte position 21.
		Random r = new Random();
		// nextInt(0xFF) yields 0 to 254, so this byte is never 0xFF. It makes each restart's
		// packet differ even when the settings are unchanged.
		thePacket[21] = (byte) ((r.nextInt(0xFF) & 0xFF));
		
		//Checksum is calculated below - positions 0 - 21.
		for (int i = 0; i < 22; i++) {
			checksum = checksum + (0xFF & thePacket[i]);
		}
						
		//Checksum byte is 0xFF minus the low byte of the sum.
		thePacket[22] = (byte) (0xFF - (checksum & 0xFF));
		
        return thePacket; 
	}
    
    /**
     * Fills the fields from the first Trends row of type Therm with the given scenario and name,
     * skipping rows whose Changed is 'D'. It must run after the unit is chosen in onCreate, since
     * the conversion and the slider offset depend on TEMP_CELCIUS and MIN_TEMP_SLIDER_VALUE.
     * scenarioName must not be null; a null trendName is looked up as the text "null".
     */
    public void loadtrend(String scenarioName, String trendName) {
    	
		String startTemp;
		  		
		//If Scenario name is the localized general name, use "-- General --" for the database lookup.
		String dbScenarioName = scenarioName;
		if (dbScenarioName.equals(this.getResources().getString(R.string.DialogScen_GeneralDBAdd)))
		{
			// Rows for the general scenario are stored under this fixed text, whatever the
			// localized label.
			dbScenarioName = "-- General --";
		}
		
		dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='Therm' AND Scenario=? AND Name=?";
		Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbScenarioName, String.valueOf(trendName) });
		  		
		String trenddata = null;
		if (sqlCursor.moveToFirst()) {
    	   trenddata = sqlCursor.getString(0);
		}
		sqlCursor.close();
	
		if (trenddata == null)
		{
			Toast.makeText(this, this.getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
		} else {
						
			String tagdatafound, endTemp;
			int wholeseekbarportion, decimalseekbarportion;
			Double celciusStartTempConversion, celciusEndTempConversion;
			int seekbartemp;
			String tempWholePortion;
			String tempDecimalPortion;
	        StringTokenizer starttokens;
	        StringTokenizer endtokens;
			
			tagdatafound = getXMLTagContents(trenddata, "<starttemp>", "</starttemp>");     
			if (tagdatafound != null) {
				startTemp = tagdatafound;
			} else {
				startTemp = "98.6";
			}
			
			//If text field is empty put in a default and continue - this prevents a crash on non numeric error below.
			mStartTempValue.setText(startTemp);
			if (mStartTempValue.getText().toString().equals("")) {
				mStartTempValue.setText("98.6");
			}
			
	    	startTemp = mStartTempValue.getText().toString();
	    	startTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
			if (startTemp.indexOf(".") < 0) {
				startTemp = startTemp + ".0";
				mStartTempValue.setText(startTemp);
			}
			if (startTemp.indexOf(".") < 1) {
				startTemp = "0" + startTemp;
				mStartTempValue.setText(startTemp);
			}
			if (startTemp.indexOf(".") == (startTemp.length() - 1)) {
				startTemp = startTemp + "0";
				mStartTempValue.setText(startTemp);
			}
			if (startTemp.indexOf(".") != (startTemp.length() - 2)) {
				startTemp = startTemp.substring(0, (startTemp.indexOf(".") + 2));
	    		startTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
				mStartTempValue.setText(startTemp);
			}
			//Make sure the value is in acceptable limits.
			if (Double.parseDouble(startTemp) > 110.0) {
				mStartTempValue.setText("110.0");
				startTemp = mStartTempValue.getText().toString();
			}
			if (Double.parseDouble(startTemp) < 0.1) {
				mStartTempValue.setText("0.0");
				startTemp = mStartTempValue.getText().toString();
			}
			
			//If Celsius set, change starttemp tag value to Celsius here.
			if (TEMP_CELCIUS == 2) {
				if (Double.parseDouble(startTemp) <= 32.0) {
					mStartTempValue.setText("0.0");
					startTemp = mStartTempValue.getText().toString();
				} else {
					//Fahrenheit to Celsius conversion - (mytemp - 32)x5/9 = celcius
				    celciusStartTempConversion = ((Double.valueOf(Double.parseDouble(startTemp)) - 32)* (0.5555555555555556));
					mStartTempValue.setText(String.format(Locale.US, "%.1f", celciusStartTempConversion));
					startTemp = mStartTempValue.getText().toString();
				}
			}
			
			//Split the value at the decimal point to set the slider position.
			starttokens = new StringTokenizer(mStartTempValue.getText().toString(), ".");
				
			tempWholePortion = starttokens.nextToken();
			tempDecimalPortion = starttokens.nextToken();
			
			try
            {
	            wholeseekbarportion = Integer.parseInt(tempWholePortion);
            }
            catch(NumberFormatException nfe)
            {
	        	wholeseekbarportion = MIN_TEMP_SLIDER_VALUE/10;
            }
			try
            {
	            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
            }
            catch(NumberFormatException nfe)
            {
	        	decimalseekbarportion = 0;
            }
			
			seekbartemp = (wholeseekbarportion*10) + decimalseekbarportion;
			mStartTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
			// Restores the loaded text, which the setProgress callback may have replaced with the
			// clamped slider value.
			mStartTempValue.setText(startTemp);
			
			tagdatafound = getXMLTagContents(trenddata, "<endtemp>", "</endtemp>");     
			if (tagdatafound != null) {
				endTemp = tagdatafound;
			} else {
				endTemp = "98.6";
			}
			
			//If text field is empty put in a default and continue - this prevents a crash on non numeric error below.
			mEndTempValue.setText(endTemp);
			if (mEndTempValue.getText().toString().equals("")) {
				mEndTempValue.setText("98.6");
			}
				
	    	endTemp = mEndTempValue.getText().toString();
	    	endTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
			if (endTemp.indexOf(".") < 0) {
				endTemp = endTemp + ".0";
				mEndTempValue.setText(endTemp);
			}
			if (endTemp.indexOf(".") < 1) {
				endTemp = "0" + endTemp;
				mEndTempValue.setText(endTemp);
			}
			if (endTemp.indexOf(".") == (endTemp.length() - 1)) {
				endTemp = endTemp + "0";
				mEndTempValue.setText(endTemp);
			}
			if (endTemp.indexOf(".") != (endTemp.length() - 2)) {
				endTemp = endTemp.substring(0, (endTemp.indexOf(".") + 2));
	    		endTemp.replace(" ", ""); // Get rid of any spaces in case they have been inadvertently typed in on text field.
				mEndTempValue.setText(endTemp);
			}
			//Make sure the value is in acceptable limits.
			if (Double.parseDouble(endTemp) > 110.0) {
				mEndTempValue.setText("110.0");
				endTemp = mEndTempValue.getText().toString();
			}
			if (Double.parseDouble(endTemp) < 0.1) {
				mEndTempValue.setText("0.0");
				endTemp = mEndTempValue.getText().toString();
			}
			
			//If Celsius set, change endtemp tag value to Celsius here.
			if (TEMP_CELCIUS == 2) {
				if (Double.parseDouble(endTemp) <= 32.0) {
					mEndTempValue.setText("0.0");
					endTemp = mEndTempValue.getText().toString();
				} else {
					//Fahrenheit to Celsius conversion - (mytemp - 32)x5/9 = celcius
				    celciusEndTempConversion = ((Double.valueOf(Double.parseDouble(endTemp)) - 32)* (0.5555555555555556));
					mEndTempValue.setText(String.format(Locale.US, "%.1f", celciusEndTempConversion));
					endTemp = mEndTempValue.getText().toString();
				}
			}
			
			//Split the value at the decimal point to set the slider position.
			endtokens = new StringTokenizer(mEndTempValue.getText().toString(), ".");
				
			tempWholePortion = endtokens.nextToken();
			tempDecimalPortion = endtokens.nextToken();
			
			try
            {
	            wholeseekbarportion = Integer.parseInt(tempWholePortion);
            }
            catch(NumberFormatException nfe)
            {
	        	wholeseekbarportion = MIN_TEMP_SLIDER_VALUE/10;
            }
			try
            {
	            decimalseekbarportion = Integer.parseInt(tempDecimalPortion);
            }
            catch(NumberFormatException nfe)
            {
	        	decimalseekbarportion = 0;
            }
		
			seekbartemp = (wholeseekbarportion*10) + decimalseekbarportion;
			mEndTempSlider.setProgress(seekbartemp - MIN_TEMP_SLIDER_VALUE);
			// Restores the loaded text, which the setProgress callback may have replaced with the
			// clamped slider value.
			mEndTempValue.setText(endTemp);
		
			tagdatafound = getXMLTagContents(trenddata, "<tempduration>", "</tempduration>");     
			if (tagdatafound != null) {
				// Not clamped here; buildPacket clamps the duration to 5..250 before sending.
				mTempDurationValue.setText(tagdatafound);
			} else {
				tagdatafound = "30"; 
				mTempDurationValue.setText(tagdatafound); 
			}
			
			tagdatafound = getXMLTagContents(trenddata, "<existingtempstart>", "</existingtempstart>");
			if (tagdatafound != null) {
				// Index 0 is taken as Yes and 1 as No in the spinner array. Any text other than
				// the Yes string selects No.
				if (tagdatafound.equals(this.getResources().getString(R.string.English_YesNoArray_Yes))) {
					mExistingTempStart.setSelection(0);
				} else {
					mExistingTempStart.setSelection(1);
				}
			} else {
				//Default to Yes when the tag is missing.
				mExistingTempStart.setSelection(0);
			}
		
			//Show the scenario and trend names.
			TextView displayScenName = (TextView) findViewById(R.id.ScenarioName);
			displayScenName.setText("Scenario: " + scenarioName);
			TextView displayTrendName = (TextView) findViewById(R.id.TrendName);
			displayTrendName.setText("Trend: " + trendName);
			
			Toast.makeText(this, this.getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
		}
	}

    //Receives header tags used in an XML document and returns the data associated with those tags.
    public String getXMLTagContents(String data, String startTag, String endTag)
    {
    	// Returns the text between the first startTag and the first endTag, untrimmed, or null if
    	// either is missing. An endTag found before the end of startTag makes substring throw.
    	// Repeated tags are not handled: only the first of each is used.
    	String tagContents = null;
    	int taStart, taEnd;
    	
		taStart = data.indexOf(startTag);
		taEnd = data.indexOf(endTag);
		 
		if (taStart >= 0 && taEnd >= 0)
		{
			tagContents = data.substring(taStart+startTag.length(), taEnd);
		}
		
    	return tagContents;
    }
}
