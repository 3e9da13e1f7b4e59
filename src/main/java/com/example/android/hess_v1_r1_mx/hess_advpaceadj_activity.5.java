package com.example.android.hess_v1_r1_mx;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.ActionBarActivity;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This is the activity for a PACEADJ trend's settings: start and end values for five quantities,
 * variability and failure-rate choices, a duration and an existing-start flag. savetrend clamps
 * the text in each view and writes it back, so saving also changes what the user sees.
 */
public class hess_advpaceadj_activity extends ActionBarActivity implements
        SeekBar.OnSeekBarChangeListener {

	/**
	 * The start and end views hold text with one decimal. savetrend rewrites them in place before
	 * building the record.
	 */
	private TextView mStartPACEADJPWAVEValue;
	private TextView mEndPACEADJPWAVEValue;
	private TextView mStartPACEADJRWAVEValue;
	private TextView mEndPACEADJRWAVEValue;
	private TextView mStartPACEADJVNOISEValue;
	private TextView mEndPACEADJVNOISEValue;
	private TextView mStartPACEADJACAPTUREValue;
	private TextView mEndPACEADJACAPTUREValue;
	private TextView mStartPACEADJVCAPTUREValue;
	private TextView mEndPACEADJVCAPTUREValue;
	private TextView mPACEADJDurationValue;
	/**
	 * Spinner selections are compared by their displayed text. Each spinner must have a selected
	 * item when saving, since getSelectedItem is dereferenced without a check.
	 */
	private Spinner mPACEADJPWAVEVariability;
	private Spinner mPACEADJRWAVEVariability;
	private Spinner mPACEADJVNOISEVariability;
	private Spinner mPACEADJACAPTUREVariability;
	private Spinner mPACEADJVCAPTUREVariability;
	private Spinner mPACEADJAFailureRate;
	private Spinner mPACEADJVFailureRate;
	private Spinner mExistingPACEADJStart;
	
	/**
	 * This must be open before savetrend runs. Every save path writes through it.
	 */
	private SQLiteDatabase db;
	/**
	 * This holds the last statement built by savetrend and is overwritten on every save.
	 */
	private String dbQuery;
	
	/**
	 * Validates the pace adjustment values and writes them out as a tagged trend record
	 * (update, delete or insert depending on the save type).
	 */
	public void savetrend(String scenarioName, String trendName, String saveType) {
	    // The record is a plain concatenation of tags in a fixed order, with no root element and
	    // no separator. Each field's tag is appended exactly once.
	    String tofile = "";
	    
	    try {
	      // Values are compared as tenths: the text is parsed with its dot removed, so "7.5" reads
	      // as 75 and the limit 100 stands for 10.0. Text that does not parse, such as an empty
	      // field or letters, becomes "0.0". This leaves the field in a form that the unguarded
	      // parseInt calls in the steps below can read.
	      if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")) > 100) {
	    	  mStartPACEADJPWAVEValue.setText("10.0");
	      }       
	      // This runs after the upper clamp, so it sees either the original text or "10.0".
	      // Dot-free values below 1, including negatives and "0.0" itself, are written as "0.0".
	      if(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")) < 1) {
	    	  mStartPACEADJPWAVEValue.setText("0.0");
	      }
	    } catch (NumberFormatException nfe) {
	      mStartPACEADJPWAVEValue.setText("0.0");
	    }
	    
	    //Value checks on the fields
	    String pwavein;
	    // The text is read after the clamp above, so with its dots removed it parses as an int.
	    pwavein = mStartPACEADJPWAVEValue.getText().toString();
	    pwavein.replace(" ", "");
	    //add a "." to the end of the string if there isn't one in the seekbar value
	    if(pwavein.indexOf(".") < 0) { 
	      pwavein = pwavein + ".0";
	      if(Integer.parseInt(pwavein.replace(".","")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // A leading dot gets a zero in front, so ".5" becomes "0.5".
	    if(pwavein.indexOf(".") < 1) { 
	      pwavein = "0" + pwavein;
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // A trailing dot gets a zero after it, so "7." becomes "7.0".
	    if(pwavein.indexOf(".") == pwavein.length()-1) { 
	      pwavein = pwavein + "0";
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // A value with more than one decimal is cut, not rounded, so "7.25" becomes "7.2" and
	    // "9.99" becomes "9.9". Every step re-checks the cap because each one changes the digit
	    // count.
	    if(pwavein.indexOf(".") != pwavein.length()-2) { 
	      pwavein = pwavein.substring(0, pwavein.indexOf(".")+2);
	      pwavein.replace(" ", "");
	      if(Integer.parseInt(pwavein.replace(".", "")) > 100) { pwavein = "10.0"; }
	      mStartPACEADJPWAVEValue.setText(pwavein);
	    }
	    // The range check runs again on the normalised text, since the steps above can turn a
	    // value that passed the first check into one that exceeds the cap, as in the "12" example.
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
	      // Only the field's current text is written, so the record carries the clamped,
	      // normalised value that is also on screen.
	      tofile = tofile + "<startpaceadjpwave>" + mStartPACEADJPWAVEValue.getText().toString() + "</startpaceadjpwave>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<startpaceadjpwave>0.0</startpaceadjpwave>";
	    }
	    
	    try {
	      // These are the same checks as the start PWAVE field, with the same cap of 100 tenths
	      // ("10.0").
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
	      // RWAVE fields cap at 250 tenths, written as "25.0". The other steps match the PWAVE
	      // fields.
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
	      // VNOISE fields share the PWAVE cap of 100 tenths ("10.0").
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
	      // ACAPTURE fields cap at 200 tenths ("20.0").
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
	      // VCAPTURE fields cap at 250 tenths ("25.0").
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
	    // Each check compares against a localised resource, so the spinner entries must come from
	    // these same strings. If an entry's text differs, the field falls back to the default.
	    if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_5))) {pwavevin = getResources().getString(R.string.English_VariabilityArray_5);}
	    if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_10))) {pwavevin = getResources().getString(R.string.English_VariabilityArray_10);}
	    if (mPACEADJPWAVEVariability.getSelectedItem().toString().equals(getResources().getString(R.string.VariabilityArray_20))) {pwavevin = getResources().getString(R.string.English_VariabilityArray_20);}
	    tofile = tofile + "<paceadjpwavevariability>" + pwavevin + "</paceadjpwavevariability>";
	    
	    //Pace Adjust Rwave Variability
	    String rwavevin = getResources().getString(R.string.English_VariabilityArray_0);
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
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_25))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_25);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_33))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_33);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_50))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_50);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_67))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_67);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_75))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_75);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_90))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_90);}
	    if (mPACEADJVFailureRate.getSelectedItem().toString().equals(getResources().getString(R.string.ChamberFailureArray_100))) {vratein = getResources().getString(R.string.English_ChamberFailureArray_100);}
	    tofile = tofile + "<paceadjvfailurerate>" + vratein + "</paceadjvfailurerate>";
	    
	    //Pace Adjust Duration
	    try {
	      // Duration is a whole number with no dot handling. It is clamped to 5..250, and text
	      // that does not parse becomes 30. That includes a decimal such as "7.5" and an empty
	      // field.
	      if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) > 250) {
	    	  mPACEADJDurationValue.setText("250");
	      }       
	      // This runs after the upper clamp, so "250" passes it unchanged.
	      if(Integer.parseInt(mPACEADJDurationValue.getText().toString()) < 5) {
	    	  mPACEADJDurationValue.setText("5");
	      }
	    } catch (NumberFormatException nfe) {
	      mPACEADJDurationValue.setText(String.valueOf(30));
	    }
	    
	    try {
	      tofile = tofile + "<paceadjduration>" + mPACEADJDurationValue.getText().toString() + "</paceadjduration>";
	    } catch (NumberFormatException nfe) {
	      tofile = tofile + "<paceadjduration>30</paceadjduration>";
	    }
	    
	    //Existing Pace Adjust Start
	    String startin = getResources().getString(R.string.English_YesNoArray_Yes);
	    if (mExistingPACEADJStart.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_No))) {startin = getResources().getString(R.string.English_YesNoArray_No);}
	    tofile = tofile + "<existingpaceadjstart>" + startin + "</existingpaceadjstart>";
	   
	    // The localised label for the general scenario is stored as the fixed "-- General --".
	    // This way the same rows match whatever language the trend was saved in.
	    if(scenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))){ scenarioName = "-- General --"; }
	    
	    // Update, delete or insert the trend depending on the save type
	    if(saveType.equals("Update")) {
	      // Rows already marked 'D' are skipped, so an update does not bring a deleted trend back.
	      // Every matched row gets Changed='Y'. execSQL returns no row count, so the toast shows
	      // even when no row matched.
	      dbQuery = "UPDATE Trends SET Tags=?,Changed='Y' WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
	      db.execSQL(dbQuery, new Object[] {tofile, scenarioName, trendName});
	      Toast.makeText(this, getResources().getString(R.string.Trend_Updated), Toast.LENGTH_SHORT).show();
	    } else if(saveType.equals("Delete")) {
	      // Deleting only marks the row: it stays in Trends with Changed='D'. This matches every
	      // row for the scenario and name, including rows already marked.
	      dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='PACEADJ' AND Scenario=? AND Name=?";
	      db.execSQL(dbQuery, new Object[] {scenarioName, trendName});
	      Toast.makeText(this, getResources().getString(R.string.Trend_Deleted), Toast.LENGTH_SHORT).show();
	    } else {
	      // Values go in by column position: 'PACEADJ', scenarioName, trendName, tofile, then 'Y'.
	      // The Tags and Changed columns that the updates above use must sit fourth and fifth in
	      // Trends. Reordering these arguments or the table's columns puts values in the wrong
	      // columns.
	      dbQuery = "INSERT INTO Trends VALUES('PACEADJ',?,?,?,'Y');";
	      db.execSQL(dbQuery, new Object[] {scenarioName, trendName, tofile});
	      Toast.makeText(this, getResources().getString(R.string.Trend_Created), Toast.LENGTH_SHORT).show();
	    }
		
	}
	
}
