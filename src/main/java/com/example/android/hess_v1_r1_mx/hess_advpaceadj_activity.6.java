package com.example.android.hess_v1_r1_mx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.ActionBarActivity;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This is the activity for the advanced PACE Adjustment screen. It implements the SeekBar listener
 * interface so its sliders can report changes to it.
 */
public class hess_advpaceadj_activity extends ActionBarActivity
    implements SeekBar.OnSeekBarChangeListener {

    //----------------------------------------------------------------------------------
    // Declare variables for the advanced PACE Adjustment screen
    //----------------------------------------------------------------------------------
    //Database
    private SQLiteDatabase db;
    /**
     * Holds the SQL text of the latest query. It is reassigned for each query and carries no state
     * between calls.
     */
    private String dbQuery;

    //----------------------------------------------------------------------------------
    //Values
    //Pwave
    private TextView mStartPACEADJPWAVEValue;
    /**
     * Slider progress is in tenths of the value shown in the matching TextView; loadtrend turns
     * 2.5 into progress 25.
     */
    private SeekBar mStartPACEADJPWAVESlider;
    private TextView mEndPACEADJPWAVEValue;
    private SeekBar mEndPACEADJPWAVESlider;

    //Rwave
    private TextView mStartPACEADJRWAVEValue;
    private SeekBar mStartPACEADJRWAVESlider;
    private TextView mEndPACEADJRWAVEValue;
    private SeekBar mEndPACEADJRWAVESlider;

    //Vnoise
    private TextView mStartPACEADJVNOISEValue;
    private SeekBar mStartPACEADJVNOISESlider;
    private TextView mEndPACEADJVNOISEValue;
    private SeekBar mEndPACEADJVNOISESlider;

    //Acapture
    private TextView mStartPACEADJACAPTUREValue;
    private SeekBar mStartPACEADJACAPTURESlider;
    private TextView mEndPACEADJACAPTUREValue;
    private SeekBar mEndPACEADJACAPTURESlider;

    //Vcapture
    private TextView mStartPACEADJVCAPTUREValue;
    private SeekBar mStartPACEADJVCAPTURESlider;
    private TextView mEndPACEADJVCAPTUREValue;
    private SeekBar mEndPACEADJVCAPTURESlider;

    //----------------------------------------------------------------------------------
    //Spinners
    private Spinner mPACEADJPWAVEVariability;
    private Spinner mPACEADJRWAVEVariability;
    private Spinner mPACEADJVNOISEVariability;
    private Spinner mPACEADJACAPTUREVariability;
    private Spinner mPACEADJVCAPTUREVariability;
    private Spinner mPACEADJAFailureRate;
    private Spinner mPACEADJVFailureRate;

    /**
     * Selection 0 stands for the English Yes string and 1 for any other stored value, as loadtrend
     * sets it.
     */
    private Spinner mExistingPACEADJStart;


    //Text Values
    private TextView mPACEADJDurationValue;



    //LoadTrend
    //------------------------------------------------------------------------------------
    public void loadtrend (String dbscenname, String dbtrendname) {
        // Loads one saved PACEADJ trend by scenario and name and fills every slider, spinner and
        // text field of this screen from the tags in its Tags column. A tag that is absent gets
        // the default noted for its field.
        String trenddata = null;
        String tagdatafound = null;


        //Check for -- General -- value requiring a translated database value for correct query
        if (dbscenname.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
            dbscenname = "-- General --";
        }

        //Get the trend.Tags record from the database
        dbQuery = "SELECT Tags FROM Trends WHERE Changed <> \'D\' AND Type=\'PACEADJ\' AND " +
                "Scenario=? AND Name=?";
        // String.valueOf turns a null trend name into the text "null" instead of passing null to
        // rawQuery. db must already be open when this runs.
        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbscenname, String.valueOf(dbtrendname)});
        // Only the first matching row is read; further rows with the same scenario and name are
        // ignored. When no row matches, trenddata stays null.
        if (sqlCursor.moveToFirst()) {
            trenddata = sqlCursor.getString(0);
        }
        // The cursor is closed before parsing because only the Tags string is needed after this
        // point.
        sqlCursor.close();

        // Without a record no widget is touched, and only the not-loaded toast is shown.
        if (trenddata != null) {
            //----------------------------------------------------------------------------------
            //Parse the trend.Tags string and assign values to object variables as appropriate
            //----------------------------------------------------------------------------------

            //----------------------------------------------------------------------------------
            //String:  startpaceadjpwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjpwave>", "</startpaceadjpwave>");
            if (tagdatafound == null) {
                // The 0.0 default passes all four steps unchanged and sets the slider to 0.
                tagdatafound = "0.0";
            }

            // The raw tag text goes into the TextView before any check because the slider code at
            // the end reads the TextView, not this local string. Each step below writes its result
            // back, so the TextView always holds the latest form.
            mStartPACEADJPWAVEValue.setText(tagdatafound);
            String PACEADJPWAVEtext = mStartPACEADJPWAVEValue.getText().toString();
            PACEADJPWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (PACEADJPWAVEtext.indexOf(".") < 0) {
                PACEADJPWAVEtext = PACEADJPWAVEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (PACEADJPWAVEtext.indexOf(".") < 1) {
                PACEADJPWAVEtext = "0" + PACEADJPWAVEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (PACEADJPWAVEtext.indexOf(".") == PACEADJPWAVEtext.length() - 1) {
                PACEADJPWAVEtext = PACEADJPWAVEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (PACEADJPWAVEtext.indexOf(".") != PACEADJPWAVEtext.length() - 2) {
                // The substring end is the dot index plus 2, which keeps exactly one digit after
                // the dot. The compare below then reads "2.3" as 23.
                PACEADJPWAVEtext = PACEADJPWAVEtext.substring(0, PACEADJPWAVEtext.indexOf(".") + 2);
                PACEADJPWAVEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(PACEADJPWAVEtext.replace(".", "")) > 100) {
                    PACEADJPWAVEtext = "10.0";
                }
                mStartPACEADJPWAVEValue.setText(PACEADJPWAVEtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjpwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjpwave>", "</endpaceadjpwave>");
            if (tagdatafound == null) {
                // A missing end tag defaults to 10.0, the top of the capped range, while a missing
                // start defaults to 0.0.
                tagdatafound = "10.0";
            }

            mEndPACEADJPWAVEValue.setText(tagdatafound);
            String EndPACEADJPWAVEtext = mEndPACEADJPWAVEValue.getText().toString();
            EndPACEADJPWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJPWAVEtext.indexOf(".") < 0) {
                EndPACEADJPWAVEtext = EndPACEADJPWAVEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJPWAVEtext.indexOf(".") < 1) {
                EndPACEADJPWAVEtext = "0" + EndPACEADJPWAVEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJPWAVEtext.indexOf(".") == EndPACEADJPWAVEtext.length() - 1) {
                EndPACEADJPWAVEtext = EndPACEADJPWAVEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJPWAVEtext.indexOf(".") != EndPACEADJPWAVEtext.length() - 2) {
                EndPACEADJPWAVEtext = EndPACEADJPWAVEtext.substring(0, EndPACEADJPWAVEtext.indexOf(".") + 2);
                EndPACEADJPWAVEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJPWAVEtext.replace(".", "")) > 100) {
                    EndPACEADJPWAVEtext = "10.0";
                }
                mEndPACEADJPWAVEValue.setText(EndPACEADJPWAVEtext);
            }

            //----------------------------------------------------------------------------------
            //String:  startpaceadjrwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjrwave>", "</startpaceadjrwave>");
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJRWAVEValue.setText(tagdatafound);
            String StartPACEADJRWAVEtext = mStartPACEADJRWAVEValue.getText().toString();
            StartPACEADJRWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJRWAVEtext.indexOf(".") < 0) {
                StartPACEADJRWAVEtext = StartPACEADJRWAVEtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJRWAVEtext.indexOf(".") < 1) {
                StartPACEADJRWAVEtext = "0" + StartPACEADJRWAVEtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJRWAVEtext.indexOf(".") == StartPACEADJRWAVEtext.length() - 1) {
                StartPACEADJRWAVEtext = StartPACEADJRWAVEtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJRWAVEtext.indexOf(".") != StartPACEADJRWAVEtext.length() - 2) {
                StartPACEADJRWAVEtext = StartPACEADJRWAVEtext.substring(0, StartPACEADJRWAVEtext.indexOf(".") + 2);
                StartPACEADJRWAVEtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJRWAVEtext.replace(".", "")) > 250) {
                    StartPACEADJRWAVEtext = "25.0";
                }
                mStartPACEADJRWAVEValue.setText(StartPACEADJRWAVEtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjrwave     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjrwave>", "</endpaceadjrwave>");
            if (tagdatafound == null) {
                // A missing end tag defaults to the 25.0 cap; the start default is 0.0.
                tagdatafound = "25.0";
            }

            mEndPACEADJRWAVEValue.setText(tagdatafound);
            String EndPACEADJRWAVEtext = mEndPACEADJRWAVEValue.getText().toString();
            EndPACEADJRWAVEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJRWAVEtext.indexOf(".") < 0) {
                EndPACEADJRWAVEtext = EndPACEADJRWAVEtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJRWAVEtext.indexOf(".") < 1) {
                EndPACEADJRWAVEtext = "0" + EndPACEADJRWAVEtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJRWAVEtext.indexOf(".") == EndPACEADJRWAVEtext.length() - 1) {
                EndPACEADJRWAVEtext = EndPACEADJRWAVEtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJRWAVEtext.indexOf(".") != EndPACEADJRWAVEtext.length() - 2) {
                EndPACEADJRWAVEtext = EndPACEADJRWAVEtext.substring(0, EndPACEADJRWAVEtext.indexOf(".") + 2);
                EndPACEADJRWAVEtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJRWAVEtext.replace(".", "")) > 250) {
                    EndPACEADJRWAVEtext = "25.0";
                }
                mEndPACEADJRWAVEValue.setText(EndPACEADJRWAVEtext);
            }
            
            //----------------------------------------------------------------------------------
            //String:  startpaceadjvnoise     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjvnoise>", "</startpaceadjvnoise>");
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJVNOISEValue.setText(tagdatafound);
            String StartPACEADJVNOISEtext = mStartPACEADJVNOISEValue.getText().toString();
            StartPACEADJVNOISEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJVNOISEtext.indexOf(".") < 0) {
                StartPACEADJVNOISEtext = StartPACEADJVNOISEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJVNOISEtext.indexOf(".") < 1) {
                StartPACEADJVNOISEtext = "0" + StartPACEADJVNOISEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJVNOISEtext.indexOf(".") == StartPACEADJVNOISEtext.length() - 1) {
                StartPACEADJVNOISEtext = StartPACEADJVNOISEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJVNOISEtext.indexOf(".") != StartPACEADJVNOISEtext.length() - 2) {
                StartPACEADJVNOISEtext = StartPACEADJVNOISEtext.substring(0, StartPACEADJVNOISEtext.indexOf(".") + 2);
                StartPACEADJVNOISEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(StartPACEADJVNOISEtext.replace(".", "")) > 100) {
                    StartPACEADJVNOISEtext = "10.0";
                }
                mStartPACEADJVNOISEValue.setText(StartPACEADJVNOISEtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjvnoise     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjvnoise>", "</endpaceadjvnoise>");
            if (tagdatafound == null) {
                // A missing end tag defaults to 10.0, matching the cap.
                tagdatafound = "10.0";
            }

            mEndPACEADJVNOISEValue.setText(tagdatafound);
            String EndPACEADJVNOISEtext = mEndPACEADJVNOISEValue.getText().toString();
            EndPACEADJVNOISEtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJVNOISEtext.indexOf(".") < 0) {
                EndPACEADJVNOISEtext = EndPACEADJVNOISEtext + ".0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJVNOISEtext.indexOf(".") < 1) {
                EndPACEADJVNOISEtext = "0" + EndPACEADJVNOISEtext;
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJVNOISEtext.indexOf(".") == EndPACEADJVNOISEtext.length() - 1) {
                EndPACEADJVNOISEtext = EndPACEADJVNOISEtext + "0";
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJVNOISEtext.indexOf(".") != EndPACEADJVNOISEtext.length() - 2) {
                EndPACEADJVNOISEtext = EndPACEADJVNOISEtext.substring(0, EndPACEADJVNOISEtext.indexOf(".") + 2);
                EndPACEADJVNOISEtext.replace(" ", "");
                //Check for Greater than 10.0, if so use 10.0
                if (Integer.parseInt(EndPACEADJVNOISEtext.replace(".", "")) > 100) {
                    EndPACEADJVNOISEtext = "10.0";
                }
                mEndPACEADJVNOISEValue.setText(EndPACEADJVNOISEtext);
            }
            
            //----------------------------------------------------------------------------------
            //String:  startpaceadjacapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjacapture>", "</startpaceadjacapture>");
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJACAPTUREValue.setText(tagdatafound);
            String StartPACEADJACAPTUREtext = mStartPACEADJACAPTUREValue.getText().toString();
            StartPACEADJACAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJACAPTUREtext.indexOf(".") < 0) {
                StartPACEADJACAPTUREtext = StartPACEADJACAPTUREtext + ".0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJACAPTUREtext.indexOf(".") < 1) {
                StartPACEADJACAPTUREtext = "0" + StartPACEADJACAPTUREtext;
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJACAPTUREtext.indexOf(".") == StartPACEADJACAPTUREtext.length() - 1) {
                StartPACEADJACAPTUREtext = StartPACEADJACAPTUREtext + "0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJACAPTUREtext.indexOf(".") != StartPACEADJACAPTUREtext.length() - 2) {
                StartPACEADJACAPTUREtext = StartPACEADJACAPTUREtext.substring(0, StartPACEADJACAPTUREtext.indexOf(".") + 2);
                StartPACEADJACAPTUREtext.replace(" ", "");
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(StartPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    StartPACEADJACAPTUREtext = "20.0";
                }
                mStartPACEADJACAPTUREValue.setText(StartPACEADJACAPTUREtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjacapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjacapture>", "</endpaceadjacapture>");
            if (tagdatafound == null) {
                // A missing end tag defaults to the 20.0 cap.
                tagdatafound = "20.0";
            }

            mEndPACEADJACAPTUREValue.setText(tagdatafound);
            String EndPACEADJACAPTUREtext = mEndPACEADJACAPTUREValue.getText().toString();
            EndPACEADJACAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJACAPTUREtext.indexOf(".") < 0) {
                EndPACEADJACAPTUREtext = EndPACEADJACAPTUREtext + ".0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJACAPTUREtext.indexOf(".") < 1) {
                EndPACEADJACAPTUREtext = "0" + EndPACEADJACAPTUREtext;
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJACAPTUREtext.indexOf(".") == EndPACEADJACAPTUREtext.length() - 1) {
                EndPACEADJACAPTUREtext = EndPACEADJACAPTUREtext + "0";
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJACAPTUREtext.indexOf(".") != EndPACEADJACAPTUREtext.length() - 2) {
                EndPACEADJACAPTUREtext = EndPACEADJACAPTUREtext.substring(0, EndPACEADJACAPTUREtext.indexOf(".") + 2);
                EndPACEADJACAPTUREtext.replace(" ", "");
                //Check for Greater than 20.0, if so use 20.0
                if (Integer.parseInt(EndPACEADJACAPTUREtext.replace(".", "")) > 200) {
                    EndPACEADJACAPTUREtext = "20.0";
                }
                mEndPACEADJACAPTUREValue.setText(EndPACEADJACAPTUREtext);
            }
            
            //----------------------------------------------------------------------------------
            //String:  startpaceadjvcapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<startpaceadjvcapture>", "</startpaceadjvcapture>");
            if (tagdatafound == null) {
                tagdatafound = "0.0";
            }

            mStartPACEADJVCAPTUREValue.setText(tagdatafound);
            String StartPACEADJVCAPTUREtext = mStartPACEADJVCAPTUREValue.getText().toString();
            StartPACEADJVCAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (StartPACEADJVCAPTUREtext.indexOf(".") < 0) {
                StartPACEADJVCAPTUREtext = StartPACEADJVCAPTUREtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (StartPACEADJVCAPTUREtext.indexOf(".") < 1) {
                StartPACEADJVCAPTUREtext = "0" + StartPACEADJVCAPTUREtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (StartPACEADJVCAPTUREtext.indexOf(".") == StartPACEADJVCAPTUREtext.length() - 1) {
                StartPACEADJVCAPTUREtext = StartPACEADJVCAPTUREtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (StartPACEADJVCAPTUREtext.indexOf(".") != StartPACEADJVCAPTUREtext.length() - 2) {
                StartPACEADJVCAPTUREtext = StartPACEADJVCAPTUREtext.substring(0, StartPACEADJVCAPTUREtext.indexOf(".") + 2);
                StartPACEADJVCAPTUREtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(StartPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    StartPACEADJVCAPTUREtext = "25.0";
                }
                mStartPACEADJVCAPTUREValue.setText(StartPACEADJVCAPTUREtext);
            }


            //----------------------------------------------------------------------------------
            //String:  endpaceadjvcapture     Format:  n.n
            tagdatafound = getXMLTagContents(trenddata, "<endpaceadjvcapture>", "</endpaceadjvcapture>");
            if (tagdatafound == null) {
                // A missing end tag defaults to the 25.0 cap.
                tagdatafound = "25.0";
            }

            mEndPACEADJVCAPTUREValue.setText(tagdatafound);
            String EndPACEADJVCAPTUREtext = mEndPACEADJVCAPTUREValue.getText().toString();
            EndPACEADJVCAPTUREtext.replace(" ", "");
            //Validate the n.n format
            //does not contain a . (=.) so add .0 to end   n => n.0
            if (EndPACEADJVCAPTUREtext.indexOf(".") < 0) {
                EndPACEADJVCAPTUREtext = EndPACEADJVCAPTUREtext + ".0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }

            //contains a . (<.) so add 0 to beginning   .n => 0.n
            if (EndPACEADJVCAPTUREtext.indexOf(".") < 1) {
                EndPACEADJVCAPTUREtext = "0" + EndPACEADJVCAPTUREtext;
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }

            //contains a . (=last) so add 0 on end    n. => n.0
            if (EndPACEADJVCAPTUREtext.indexOf(".") == EndPACEADJVCAPTUREtext.length() - 1) {
                EndPACEADJVCAPTUREtext = EndPACEADJVCAPTUREtext + "0";
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }

            //cut off the string to one character after the . (xx.n)
            if (EndPACEADJVCAPTUREtext.indexOf(".") != EndPACEADJVCAPTUREtext.length() - 2) {
                EndPACEADJVCAPTUREtext = EndPACEADJVCAPTUREtext.substring(0, EndPACEADJVCAPTUREtext.indexOf(".") + 2);
                EndPACEADJVCAPTUREtext.replace(" ", "");
                //Check for Greater than 25.0, if so use 25.0
                if (Integer.parseInt(EndPACEADJVCAPTUREtext.replace(".", "")) > 250) {
                    EndPACEADJVCAPTUREtext = "25.0";
                }
                mEndPACEADJVCAPTUREValue.setText(EndPACEADJVCAPTUREtext);
            }
            
            //----------------------------------------------------------------------------------
            //Spinners
            //----------------------------------------------------------------------------------
            //String:  paceadjpwavevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjpwavevariability>", "</paceadjpwavevariability>");
            // A missing tag is treated as the _0 string, which selects index 0.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            // The stored value must equal one of the English resource strings whatever the display
            // language. The _0, _5, _10 and _20 strings select indexes 0 to 3 in that order. These
            // are independent ifs, so a value matching none of them leaves the spinner on its
            // current selection.
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJPWAVEVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJPWAVEVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJPWAVEVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJPWAVEVariability.setSelection(3);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjrwavevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjrwavevariability>", "</paceadjrwavevariability>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJRWAVEVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJRWAVEVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJRWAVEVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJRWAVEVariability.setSelection(3);
            }
            
            
            //----------------------------------------------------------------------------------
            //String:  paceadjvnoisevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjvnoisevariability>", "</paceadjvnoisevariability>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJVNOISEVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJVNOISEVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJVNOISEVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJVNOISEVariability.setSelection(3);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjacapturevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjacapturevariability>", "</paceadjacapturevariability>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJACAPTUREVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJACAPTUREVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJACAPTUREVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJACAPTUREVariability.setSelection(3);
            }
            
            //----------------------------------------------------------------------------------
            //String:  paceadjvcapturevariability     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjvcapturevariability>", "</paceadjvcapturevariability>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_VariabilityArray_0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_0))) {
                mPACEADJVCAPTUREVariability.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_5))) {
                mPACEADJVCAPTUREVariability.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_10))) {
                mPACEADJVCAPTUREVariability.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_VariabilityArray_20))) {
                mPACEADJVCAPTUREVariability.setSelection(3);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjafailurerate     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjafailurerate>", "</paceadjafailurerate>");
            // A missing tag falls back to the _0 string, which selects index 0.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_ChamberFailureArray_0);
            }
            // Eight independent checks map the _0, _25, _33, _50, _67, _75, _90 and _100 strings
            // to indexes 0 through 7. A value matching none of them leaves the selection
            // unchanged.
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_0))) {
                mPACEADJAFailureRate.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_25))) {
                mPACEADJAFailureRate.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_33))) {
                mPACEADJAFailureRate.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_50))) {
                mPACEADJAFailureRate.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_67))) {
                mPACEADJAFailureRate.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_75))) {
                mPACEADJAFailureRate.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_90))) {
                mPACEADJAFailureRate.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_100))) {
                mPACEADJAFailureRate.setSelection(7);
            }


            //----------------------------------------------------------------------------------
            //String:  paceadjvfailurerate     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<paceadjvfailurerate>", "</paceadjvfailurerate>");
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_ChamberFailureArray_0);
            }
            // This uses the same eight-way mapping to indexes 0 to 7 as mPACEADJAFailureRate.
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_0))) {
                mPACEADJVFailureRate.setSelection(0);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_25))) {
                mPACEADJVFailureRate.setSelection(1);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_33))) {
                mPACEADJVFailureRate.setSelection(2);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_50))) {
                mPACEADJVFailureRate.setSelection(3);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_67))) {
                mPACEADJVFailureRate.setSelection(4);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_75))) {
                mPACEADJVFailureRate.setSelection(5);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_90))) {
                mPACEADJVFailureRate.setSelection(6);
            }
            if (tagdatafound.equals(getResources().getString(R.string.English_ChamberFailureArray_100))) {
                mPACEADJVFailureRate.setSelection(7);
            }

            //----------------------------------------------------------------------------------
            //String:  paceadjduration
            tagdatafound = getXMLTagContents(trenddata, "<paceadjduration>", "</paceadjduration>");
            // The default is "30". The value is shown exactly as stored, with no format or range
            // check, unlike the n.n fields.
            if (tagdatafound == null) {
                tagdatafound = "30";
            }
            mPACEADJDurationValue.setText(tagdatafound);


            //----------------------------------------------------------------------------------
            //String:  existingpaceadjstart     Format:  English Array, Array Index
            tagdatafound = getXMLTagContents(trenddata, "<existingpaceadjstart>", "</existingpaceadjstart>");
            // A missing tag counts as Yes.
            if (tagdatafound == null) {
                tagdatafound = getResources().getString(R.string.English_YesNoArray_Yes);
            }
            // Only an exact match of the English Yes string selects index 0. Any other stored
            // text, including an unknown value, selects index 1.
            if (tagdatafound.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mExistingPACEADJStart.setSelection(0);
            }
            else {
                mExistingPACEADJStart.setSelection(1);
            }


            //Set the sliders from the validated values (n.n without the . gives tenths)
            mStartPACEADJPWAVESlider.setProgress(Integer.parseInt(mStartPACEADJPWAVEValue.getText().toString().replace(".","")));
            mEndPACEADJPWAVESlider.setProgress(Integer.parseInt(mEndPACEADJPWAVEValue.getText().toString().replace(".","")));
            mStartPACEADJRWAVESlider.setProgress(Integer.parseInt(mStartPACEADJRWAVEValue.getText().toString().replace(".","")));
            mEndPACEADJRWAVESlider.setProgress(Integer.parseInt(mEndPACEADJRWAVEValue.getText().toString().replace(".","")));
            mStartPACEADJVNOISESlider.setProgress(Integer.parseInt(mStartPACEADJVNOISEValue.getText().toString().replace(".","")));
            mEndPACEADJVNOISESlider.setProgress(Integer.parseInt(mEndPACEADJVNOISEValue.getText().toString().replace(".","")));

            mStartPACEADJACAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJACAPTUREValue.getText().toString().replace(".","")));
            mEndPACEADJACAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJACAPTUREValue.getText().toString().replace(".","")));
            mStartPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mStartPACEADJVCAPTUREValue.getText().toString().replace(".","")));
            mEndPACEADJVCAPTURESlider.setProgress(Integer.parseInt(mEndPACEADJVCAPTUREValue.getText().toString().replace(".","")));

            // This is reached only after every field, spinner and slider has been set without an
            // exception.
            Toast.makeText(this, getResources().getString(R.string.Trend_Loaded), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.Trend_NotLoaded), Toast.LENGTH_SHORT).show();
        }
    }



    //get_xml_tag_contents
    //------------------------------------------------------------------------------------
    public String getXMLTagContents (String scanxmldata, String tagname, String tagnameend) {
        // This is a plain text search, not an XML parser. It returns the exact text between the
        // first tagname and the first tagnameend, with no trimming or unescaping, or null when
        // either tag is missing. scanxmldata must not be null.
        String tagval = null;
        // Only the first occurrence of each tag is used. The closing tag is searched from the
        // start of the string, not from after the opening tag.
        int taStart = scanxmldata.indexOf(tagname);
        int taEnd = scanxmldata.indexOf(tagnameend);
        if (taStart >= 0 && taEnd >= 0) {
            // If the closing tag occurs before the opening tag, the end index is below the start
            // and substring throws StringIndexOutOfBoundsException. Tags with nothing between them
            // give "", which the n.n steps in loadtrend turn into ".0" and then "0.0".
            tagval = scanxmldata.substring((taStart + tagname.length()), taEnd);
        }
        return tagval;
    }
}
