package com.example.android.hess_v1_r1_mx;
import android.support.v7.app.ActionBarActivity;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Random;

public class hess_advpaceadj_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener  {

	private SeekBar mStartPACEADJPWAVESlider;
	private TextView mStartPACEADJPWAVEValue;

	private SeekBar mStartPACEADJRWAVESlider;
	private TextView mStartPACEADJRWAVEValue;
	
	private SeekBar mStartPACEADJVNOISESlider;
	private TextView mStartPACEADJVNOISEValue;

	private SeekBar mStartPACEADJACAPTURESlider;
	private TextView mStartPACEADJACAPTUREValue;
	
	private SeekBar mStartPACEADJVCAPTURESlider;
	private TextView mStartPACEADJVCAPTUREValue;
	
	private SeekBar mEndPACEADJPWAVESlider;
	private TextView mEndPACEADJPWAVEValue;
	
	private SeekBar mEndPACEADJRWAVESlider;
	private TextView mEndPACEADJRWAVEValue;

	private SeekBar mEndPACEADJVNOISESlider;
	private TextView mEndPACEADJVNOISEValue;

	private SeekBar mEndPACEADJACAPTURESlider;
	private TextView mEndPACEADJACAPTUREValue;

	private SeekBar mEndPACEADJVCAPTURESlider;
	private TextView mEndPACEADJVCAPTUREValue;

	private Spinner mPACEADJAFailureRate;
	private Spinner mPACEADJVFailureRate;
	private TextView mPACEADJDurationValue;
	
	private Spinner mPACEADJACAPTUREVariability;
	private Spinner mPACEADJVCAPTUREVariability;
	private Spinner mPACEADJPWAVEVariability;
	private Spinner mPACEADJRWAVEVariability;
	private Spinner mPACEADJVNOISEVariability;
	private Spinner mExistingPACEADJStart;
	
    /**
     * These header values are chars, and the (byte) cast keeps only their low 8 bits. All four
     * stay 0 unless they are set elsewhere.
     */
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;

	/**
	 * Reads every slider text and spinner and packs them into a 23-byte packet. Each text field is
	 * rewritten into a one-decimal form and clamped as it goes, and every slider is then reset
	 * from that text, so calling this changes the screen as well as returning bytes. The maxima
	 * rwavemax, pwavemax, acapturemax, vcapturemax and vnoisemax are in tenths: pwavemax 100 is
	 * the text "10.0", and rwavemax 250 is "25.0". The reset strings used below must stay equal to
	 * max/10.
	 */
	private byte[] buildPacket() {
    	//If the slider ranges change, change these values!!!!
    	int rwavemax = 250;
    	int pwavemax = 100;
    	int acapturemax = 200;
    	int vcapturemax = 250;
    	int vnoisemax = 100;
    	
    	int bytevalue = 0;
    	int checksum = 0;

		// Layout: bytes 0-6 are the header, bytes 7-19 the settings, byte 20 is zero, byte 21 is
		// random, and byte 22 is the checksum.
		byte[] thePacket = new byte[23];
    	// Bytes 0-2 are fixed at 1, 0, 0. They are followed by the device type, the two address
    	// bytes and the transaction type.
    	thePacket[0] = (byte)1;
    	thePacket[1] = (byte)0;
    	thePacket[2] = (byte)0;
    	thePacket[3] = (byte)deviceType;
    	thePacket[4] = (byte)deviceAddressMSB;
    	thePacket[5] = (byte)deviceAddressLSB;
    	thePacket[6] = (byte)transactionType;

    	//Start P Wave
    	try {
    		// The dot is removed before parsing, so "7.5" is read as 75 tenths. Empty or
    		// non-numeric text throws NumberFormatException and is reset to "0.0". So is anything
    		// under 1.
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

    	// Normalize the text to exactly one digit after the dot. Every rewrite clamps again,
    	// because adding ".0" multiplies the value read by ten. "50" passes the first check as 50,
    	// but "50.0" reads as 500 and is reset to "10.0".
    	String tmpString2 = mStartPACEADJPWAVEValue.getText().toString();
    	tmpString2.replace(" ", "");
    	
    	if(tmpString2.indexOf(".") < 0) {
    		tmpString2 = tmpString2 + ".0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}

    	// A dot in first place gets a leading zero: ".5" becomes "0.5". The step before has
    	// already added a dot, so this only fires for a leading dot.
    	if(tmpString2.indexOf(".") < 1) {
    		tmpString2 = "0" + tmpString2;
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}
    	
    	// A trailing dot gets a zero: "5." becomes "5.0".
    	if(tmpString2.indexOf(".") == tmpString2.length() - 1) {
    		tmpString2 = tmpString2 + "0";
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}

    	// More than one decimal is cut off, not rounded: "0.25" becomes "0.2", which is read as 2.
    	if(tmpString2.indexOf(".") != tmpString2.length() - 2) {
    		tmpString2 = tmpString2.substring(0, tmpString2.indexOf(".") + 2);
    		tmpString2.replace(" ", "");
    		if(Integer.parseInt(tmpString2.replace(".", "")) > pwavemax) {
    			tmpString2 = "10.0";
    		}
    		mStartPACEADJPWAVEValue.setText(tmpString2);
    	}
    	// The second clamp leaves text that always parses, so the parse below and the slider
    	// resync at the end do not fail. Anything below 0.1 becomes "0.0".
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
    	// If parsing still fails, the field is sent as 0.
    	bytevalue = 0;
    	try {
    		bytevalue = Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", ""));
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	// The start P value is at most 100, so it fits in bits 0-6. That leaves bit 7 free for the
    	// low bit of the end value, so the += below works like a bitwise OR.
    	thePacket[7] = (byte)(bytevalue & 0xFF);

    	//End P-Wave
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
    	// The end value is at most 100, so the shifted part is at most 50 and fits in bits 0-5.
    	// Bits 6-7 are left for the variability. Example: end 75 = 0b1001011 puts 1 in bit 7 of
    	// byte 7, and 75>>1 = 37 goes into byte 8.
    	thePacket[8] = (byte)((bytevalue >> 1) & 0xFF);
    	
    	bytevalue = 0;
            	
		// The code matches variability by the item's text against string resources, not by
		// position. Each match overwrites the last. A selection matching none of them is sent as
		// 0, so changing the spinner entries or these strings changes what is sent.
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
    		// R wave values run to 250 tenths, reset string "25.0". Start and end each take a
    		// whole byte, with no shared bits.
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
    	// Values up to 250 fit in one unsigned byte. Java shows bytes above 127 as negative, but
    	// the 8 bits are kept.
    	thePacket[9] = (byte)(bytevalue & 0xFF);

    	//End R Wave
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
    	thePacket[10] = (byte)(bytevalue & 0xFF);
    	
    	//Start v noise
    	try {
    		// V noise uses the same split as P wave. The start goes in byte 11 bits 0-6, the end's
    		// low bit in byte 11 bit 7, and the rest of the end in byte 12 bits 0-5.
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
    	// The start noise is at most 100, so bit 7 stays clear for the end value's low bit.
    	thePacket[11] = (byte)(bytevalue & 0xFF);

    	//End v noise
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
    	// An end noise of at most 100 shifts down to at most 50, leaving bits 6-7 of byte 12 for
    	// the noise variability.
    	thePacket[12] = (byte)((bytevalue >> 1) & 0xFF);

    	//V-Noise: now the 2 bits for the variability
    	bytevalue = 0;
    	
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
    		// A capture values run to 200 tenths, reset string "20.0". Start goes in byte 13 and
    		// end in byte 14.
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
    	thePacket[13] = (byte)(bytevalue & 0xFF);

    	//End a cap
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
    	thePacket[14] = (byte)(bytevalue & 0xFF);
    	
    	//Start v capture
    	try {
    		// V capture values run to 250 tenths, reset string "25.0". Start goes in byte 15 and
    		// end in byte 16.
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
    	thePacket[15] = (byte)(bytevalue & 0xFF);

    	//End v capture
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
    	thePacket[16] = (byte)(bytevalue & 0xFF);
    	
    	// Build the 2 3-bit ChamberFailure Variables
        bytevalue = 0;
		// Each failure-rate choice maps to a code from 0 to 7, which needs three bits. The A rate
		// goes in bits 0-2 of byte 17. Unmatched text is sent as 0.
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
    	// Byte 17 is built in three parts: the A failure rate in bits 0-2, the V failure rate in
    	// bits 3-5, and the R wave variability in bits 6-7. The fields do not overlap, so each +=
    	// acts as an OR.
    	thePacket[17] = (byte)(bytevalue & 0xFF);		
        
        bytevalue = 0;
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
		
		// The R wave variability takes bits 6-7 of byte 17. Example: V rate 2 and variability 3
		// give 2<<3 = 16 and 3<<6 = 192.
		thePacket[17] += (byte)((bytevalue << 6) & 0xFF);
    	
    	// set the minimum to the value of 5 instead of zero
    	
    	try {
    		// Duration is a whole number, parsed without removing a dot. Text like "12.5" throws
    		// and becomes "30". The range 5 to 250 fits in one byte.
    		if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) > 250) {
    			mPACEADJDurationValue.setText("250");
    		}
    		if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) < 5) {
    			mPACEADJDurationValue.setText("5");
    		}
    	} 
    	catch (NumberFormatException nfe)  
    	{
    		mPACEADJDurationValue.setText(String.valueOf(30));
    	} 
    	// The value 30 only stays if the text still does not parse. The clamp above has normally
    	// left a valid number.
    	bytevalue = 30;
    	try {
    		bytevalue = Integer.parseInt(mPACEADJDurationValue.getText().toString());
       } 
    	catch (NumberFormatException nfe)  
       {
       }
    	thePacket[18] = (byte)(bytevalue & 0xFF);
    	// Now do the A Capture 

    	bytevalue = 0;
		// Byte 19 holds the A capture variability in bits 0-1, the V capture variability in bits
		// 2-3, and the existing-start flag in bit 4.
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
		thePacket[19] = (byte)(bytevalue & 0xFF);
	   
    	// Now do the V Capture 

    	bytevalue = 0;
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
		thePacket[19] += (byte)(bytevalue & 0xFF);
	    
		
		// Only the "Yes" text sets the flag. Any other selection sends 0 in bit 4.
		bytevalue = 0;
		if (mExistingPACEADJStart.getSelectedItem().toString().
				   equals(this.getResources().getString(R.string.YesNoArray_Yes)))
		        {
			bytevalue = 1;
		        }
		// shift the start value to bit 4
		bytevalue = (bytevalue << 4);
		thePacket[19] += (byte)(bytevalue & 0xFF);
    	
    	// turn the values back into ints for the sliders to process...
		mStartPACEADJPWAVESlider.setProgress(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".", "")));
		// These parses succeed because each text was left in a clamped, one-decimal form. Progress
		// is in tenths, so each slider's maximum has to match the constant for its field.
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
    	// nextInt(255) gives 0 to 254, never 255. Because of this byte, packets built from the
    	// same settings differ from one another. It must be written before the checksum loop so
    	// that it is included in the sum.
    	thePacket[21] = (byte)(r.nextInt(255) & 0xFF);
    	
    	// The sum covers bytes 0 to 21 as unsigned values. The largest total is 22*255 = 5610, so
    	// the int cannot overflow.
    	for(int i = 0; i < 22;i++) {
    		int checksumByte = thePacket[i]&(0xFF);
    		checksum += checksumByte;
    	}
    	// This makes the low byte of the sum of all 23 bytes equal 0xFF. Example: bytes 0-21
    	// summing to 0x1234 give low byte 0x34, and byte 22 = 0xCB, since 0x34 + 0xCB = 0xFF.
    	thePacket[22] = (byte) (0xFF - (checksum  & 0xFF));
		return thePacket;

	}


}
