package com.example.android.hess_v1_r1_mx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity sends PACE adjustment adverts and saves and loads PACEADJ trends in the Trends
 * table. Rows with Changed = 'D' are left out of every query here, so they count as deleted.
 */
public class hess_advpaceadj_activity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener{
    private SQLiteDatabase db;          //App database
    private String dbQuery;
    /**
     * Recomputed on every click, so its stored value does not carry over between clicks.
     */
    boolean transmitClickable = true;
    int transmitClickDelay = 1000;
    /**
     * Time of the last counted click, in milliseconds.
     */
    long clickWait = System.currentTimeMillis();
	/**
	 * Choices are kept in fields because the nested dialog listeners read them after the method
	 * has returned. Load and save keep separate pairs, so one flow never overwrites the other's
	 * selection.
	 */
	private String loadScenarioChosen = null;
	private String loadTrendChosen = null;
    private String changeScenarioChosen = null;
    private String changeTrendChosen = null;


    /* If user clicks "PACE ADJ" button then send out a PACE adjustment */
    public void onPACEADJClick(View v) {
        //Prevent repeat clicks: this condition is executed if the clickable flag is set and the minimum delay has passed then do...
        transmitClickable = false;
        // A click counts only when more than 1000 ms have passed since the last counted click.
        // With a counted click at t=10000, clicks at 10800 and at exactly 11000 are ignored, and
        // 11001 counts. clickWait starts at construction time, so a click within the first second
        // of the activity is also ignored.
        if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
            transmitClickable = true;
        }

        if (transmitClickable)
        {
            //Reset click delay timer
            clickWait = System.currentTimeMillis();

            //Change color of button while advertising and then return original text color
            final Button transmitButton = (Button) findViewById(R.id.PACEADJButton);
            transmitButton.setTextColor(Color.RED);
            // The animation changes no property and serves only as a 2000 ms timer. The end action
            // then sets the text back to black, whatever colour it had before.
            transmitButton.animate().setDuration(2000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    transmitButton.setTextColor(Color.BLACK);
                }
            }).start();
            //Send advertisement message
            restartAdvertising();
        }

        //Set timer to stop any advertising messages that might be in process of being sent after some seconds
        Handler forceAdvertiseEnd = new Handler();
        // This runs on every click, counted or ignored, and each click gets its own handler. Stops
        // therefore pile up. With counted clicks at t=0 s and t=1.5 s, the stop from the first
        // fires at t=5 s, 3.5 s after the second restart.
        forceAdvertiseEnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAdvertising();
            }
        }, 5000);

    }

    public void onSaveTrendClick(View v) {
        //Create string list for pull downs
        List<String> scenarioItems = new ArrayList<String>();
        // The two fixed entries come first and the database scenarios follow. The handler spots
        // the special entries by comparing text with these resource strings. A stored scenario
        // whose name equals one of them would be handled as the special entry.
        scenarioItems.add(getResources().getString(R.string.DialogScen_CreateNewDBAdd));
        scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

        //Add list of scenarios from DB
        dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
        Cursor sqlCursor = db.rawQuery(dbQuery, null);

        //Add database items to string list
        sqlCursor.moveToFirst();
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds nothing and
        // only the fixed entries remain.
        while (!sqlCursor.isAfterLast()) {
            scenarioItems.add(sqlCursor.getString(0));
            sqlCursor.moveToNext();
        }
        //Close cursor
        sqlCursor.close();

        // The dialog reports the position of the tapped item. That position indexes this array, so
        // the order items were added is the menu order.
        final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);    //Set list as a charsequence array
        //Build scenario selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
        AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
        chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
        chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int itemchosen) {
                //Record the scenario chosen from pull down
                changeScenarioChosen = scenarioNames[itemchosen].toString();

                //If user selected "Create a New Scenario" item then trigger the pop up to enter a new scenario and trend
                if(changeScenarioChosen.equals(getResources().getString(R.string.DialogScen_CreateNewDBAdd)))
                {
                    //Use XML Inflater (putting it in a local variable means returning a view)
                    View scenarioEntryView = LayoutInflater.from(hess_advpaceadj_activity.this).inflate(R.layout.hess_new_scenario_dialog, null);
                    //Source new trend text entry into variable and presend user with text entry pop up
                    final EditText scenarioName = (EditText) scenarioEntryView.findViewById(R.id.scenarioName);
                    final EditText trendName = (EditText) scenarioEntryView.findViewById(R.id.trendName);
                    //Setup New Scenario Dialog
                    AlertDialog.Builder createScenario = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                    createScenario.setTitle(getResources().getString(R.string.DialogScenTren_BothNew));
                    //Make XML Inflater our view
                    createScenario.setView(scenarioEntryView);
                    //Create
                    createScenario.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Setup initial variables and conditions
                            String createScenarioName = scenarioName.getText().toString();
                            String createTrendName = trendName.getText().toString();
                            // Every check below runs even after one fails, and each failure
                            // overwrites notOKReason. The toast shows the reason from the last
                            // failing check: blank, then general, then already existing.
                            int okToCreate = 1;
                            String notOKReason = "";

                            //If scenario or trend name is empty then do not create
                            if (createScenarioName.isEmpty() || createTrendName.isEmpty()) {
                                // An empty scenario or trend name blocks creation.
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }
                            if (createScenarioName.equals(" ") || createTrendName.equals(" ")) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                            }

                            //Do not allow user to create a scenario named the same as the "general"
                            if (createScenarioName.equals("-- General --") || createScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                // Both the stored marker '-- General --' and the general entry's
                                // display text are refused. Either would collide with the general
                                // scenario once mapped.
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            //Do not allow user to update an existing scenario
                            //Read list of scenarios and trends from database
                            dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
                            // The existence check ignores Type. A scenario name used by a trend of
                            // any type blocks creation, not only PACEADJ ones.
                            Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {createScenarioName});
                            //If scenario name already exists then disable saving
                            if (sqlCursor.getCount() > 0) {
                                okToCreate = 0;
                                notOKReason = getResources().getString(R.string.DialogScen_Exists);
                            }

                            //If everything checks out then create the scenario.trend; if not then toast user with reason
                            if (okToCreate > 0) {
                                //Save Insert
                                savetrend(createScenarioName, createTrendName, "Insert");
                            }
                            else {
                                //Toast user
                                Toast.makeText(hess_advpaceadj_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    //Cancel
                    createScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    //Show dialog
                    createScenario.show();

                }
                else    //current scenario
                {
                    //Create string list for pull downs
                    List<String> trendItems = new ArrayList<String>();
                    trendItems.add(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd));

                    //Add list of trends from DB
                    //Change the scenario name if the user selected general
                    String dbSelectScenarioChosen = changeScenarioChosen;
                    // The general entry is shown with its display text but stored as '-- General
                    // --'. The name is mapped before any query.
                    if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                        dbSelectScenarioChosen = "-- General --";
                    }
                    // Only PACEADJ trends are offered, even though the scenario list above
                    // includes scenarios of every type.
                    dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? ORDER BY Name";
                    Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen});

                    //Add items to string list
                    sqlCursor.moveToFirst();
                    while (!sqlCursor.isAfterLast()) {
                        trendItems.add(sqlCursor.getString(0));
                        sqlCursor.moveToNext();
                    }
                    //Close cursor
                    sqlCursor.close();

                    final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);    //Set list as a charsequence array
                    //Build trend selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
                    AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                    chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + changeScenarioChosen);
                    chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int itemchosen) {
                            //Record the trend chosen from pull down
                            changeTrendChosen = trendNames[itemchosen].toString();

                            //If user selected "Create a New Trend" item then trigger the pop up to enter a new trend name
                            if (changeTrendChosen.equals(getResources().getString(R.string.DialogScenTren_CreateNewDBAdd))) {
                                //Use XML Inflater (putting it in a local variable means returning a view)
                                View trendEntryView = LayoutInflater.from(hess_advpaceadj_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
                                //Source new trend text entry into variable and presend user with text entry pop up
                                final EditText trendName = (EditText) trendEntryView.findViewById(R.id.trendName);
                                //Setup New Trend Dialog
                                AlertDialog.Builder createTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                                createTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendNew));
                                //Make XML Inflater our view
                                createTrend.setView(trendEntryView);
                                //Create
                                createTrend.setPositiveButton(getResources().getString(R.string.Dialog_Create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Setup initial variables and conditions
                                        String createTrendName = trendName.getText().toString();
                                        int okToCreate = 1;
                                        String notOKReason = "";

                                        //If trend name is blank
                                        if (createTrendName.isEmpty() || createTrendName.equals(" ")) {
                                            // An empty or single-space trend name blocks creation.
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
                                        }

                                        //Change the scenario name if the user selected general
                                        String dbSelectScenarioChosen = changeScenarioChosen;
                                        if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
                                            dbSelectScenarioChosen = "-- General --";
                                        }
                                        //Read list of scenarios and trends from database
                                        dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
                                        // The duplicate check is limited to PACEADJ trends in this
                                        // one scenario. The same trend name is allowed in other
                                        // scenarios.
                                        Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen, createTrendName});
                                        //If trend name already exists then disable saving
                                        if (sqlCursor.getCount() > 0) {
                                            okToCreate = 0;
                                            notOKReason = getResources().getString(R.string.DialogScenTren_Exists);
                                        }

                                        //If everything checks out then create the scenario.trend; if not then toast user with reason
                                        if (okToCreate > 0) {
                                            //Save Insert
                                            savetrend(changeScenarioChosen, createTrendName, "Insert");
                                        }
                                        else {
                                            //Toast user
                                            Toast.makeText(hess_advpaceadj_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                //Cancel
                                createTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                //Show dialog
                                createTrend.show();

                            } //if trend selected is existing trend
                            else {
                                //Show dialog
                                AlertDialog.Builder actionTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
                                actionTrend.setTitle(getResources().getString(R.string.DialogScenTren_DeleteTren));
                                //Update
                                actionTrend.setNeutralButton(getResources().getString(R.string.Dialog_Update), new DialogInterface.OnClickListener() {
                                    // Update and Delete read changeScenarioChosen and
                                    // changeTrendChosen when the button is pressed, not when the
                                    // dialog was built. The scenario passed is the display text,
                                    // so the general scenario arrives as its display string.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Save Update
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Update");
                                    }
                                });
                                //Delete
                                actionTrend.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Save Delete
                                        savetrend(changeScenarioChosen, changeTrendChosen, "Delete");
                                    }
                                });
                                //Cancel
                                actionTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                //Show dialog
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



	public void onLoadTrendClick(View v) {
		//Create string list for pull downs
		List<String> scenarioItems = new ArrayList<String>();
		scenarioItems.add(getResources().getString(R.string.DialogScen_GeneralDBAdd));

		//Add list of scenarios from DB
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario <> '-- General --' ORDER BY Scenario";
		// The load flow has no create entry, so every item after General is an existing scenario.
		Cursor sqlCursor = db.rawQuery(dbQuery, null);

		//Add database items to string list
		sqlCursor.moveToFirst();
		while (!sqlCursor.isAfterLast()) {
			scenarioItems.add(sqlCursor.getString(0));
			sqlCursor.moveToNext();
		}
		//Close cursor
		sqlCursor.close();

		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);    //Set list as a charsequence array
		//Build scenario selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int itemchosen) {
				//Record the scenario chosen from pull down
				loadScenarioChosen = scenarioNames[itemchosen].toString();

				//Create string list for pull downs
				List<String> trendItems = new ArrayList<String>();

				//Add list of trends from DB
				//Change the scenario name if the user selected general
				String dbSelectScenarioChosen = loadScenarioChosen;
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) {
					dbSelectScenarioChosen = "-- General --";
				}
				dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? ORDER BY Name";
				Cursor sqlCursor = db.rawQuery(dbQuery, new String[] {dbSelectScenarioChosen});

				//Add items to string list
				sqlCursor.moveToFirst();
				while (!sqlCursor.isAfterLast()) {
					trendItems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				}
				//Close cursor
				sqlCursor.close();

				final CharSequence[] trendNames = trendItems.toArray(new CharSequence[trendItems.size()]);    //Set list as a charsequence array
				//Build trend selection dialog (pull down) and set choice items to charsequence array (which includes items from DB we added) with button listener
				AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
				chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + loadScenarioChosen);
				chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {

					// loadScenarioChosen holds the display text, not the mapped '-- General --'
					// value, and that is what loadtrend receives.
					public void onClick(DialogInterface dialog, int itemchosen) {
						//Record the trend chosen from pull down
						loadTrendChosen = trendNames[itemchosen].toString();
						//Call load trend
						loadtrend(loadScenarioChosen, loadTrendChosen);
					}
				});
				//Make sure there are trends for user to choose!
				if (sqlCursor.getCount() > 0) {
					//Show dialog
					chooseTrend.show();
				}
				else {
					//Toast user
					Toast.makeText(hess_advpaceadj_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends), Toast.LENGTH_SHORT).show();
				}
			}
		});
		chooseScenario.show();
	}

}
