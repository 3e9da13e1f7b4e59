/*
 * Manages the trend scenarios kept in the local SQLite table Trends: the user picks a scenario,
 * sees its trends grouped by device type, and can open, rename, delete, export or import
 * scenarios. The Choose dialog sets scenarioChosen and fills the list, and the rename, delete and
 * export actions read that field, so they depend on a scenario having been chosen first; their
 * buttons stay hidden until a chosen scenario has trends. No row is deleted here: deleting and
 * renaming flag rows with Changed='D', and every query in this class filters those rows out.
 * Export and import go through the system document pickers and return in onActivityResult, where
 * request code 1 is export and 2 is import, and most outcomes end by restarting the activity to
 * reset its view.
 */
package com.example.android.hess_v1_r1_mx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class hess_scenarios_activity extends ActionBarActivity {
	
	/**
	 * Name of the app-private database opened in onCreate; the Trends table lives there.
	 */
	private static final String DATABASE_NAME = "TrendsDB";
	private static final String TAG = "hess_scenarios_act";
	
	/**
	 * Opened in onCreate and closed in onDestroy; every click handler and onActivityResult use it,
	 * so they assume the activity is between those two calls.
	 */
	private SQLiteDatabase db;
	/**
	 * Scratch holder for the SQL text of the statement about to run; each use overwrites it, so no
	 * value carries between methods.
	 */
	private String dbQuery;
	
	private Toolbar toolbar;
	
	/**
	 * Display name of the scenario picked in the Choose dialog, empty until then; rename, delete
	 * and export all act on this value, and their buttons only become visible after it is set.
	 */
	private String scenarioChosen = "";
	
	/**
	 * Whole text of the last file read for import, which getXMLTagContents then parses.
	 */
	private String importData = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hess_scenarios_page);	 
		
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Creates the database file on first run; CREATE TABLE IF NOT EXISTS makes this step
		// harmless on every later start. The column order declared here is what the positional
		// INSERT in the import path relies on.
		db = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
		dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
		db.execSQL(dbQuery);
		
		// The scenario action buttons start hidden, and onChooseScenarioClick shows them only once
		// a chosen scenario has at least one trend; each restart through finish plus
		// startActivity(getIntent()) comes back here and hides them again.
		findViewById(R.id.ScenarioButtonLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.DeleteScenarioButton).setVisibility(View.GONE);
		findViewById(R.id.RenameScenarioButton).setVisibility(View.GONE);
		findViewById(R.id.ExportScenarioButton).setVisibility(View.GONE);
		findViewById(R.id.ScenarioButtonLinearLayoutDivider).setVisibility(View.GONE);

	}
	
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes this activity and reports the event as handled.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate never reached openOrCreateDatabase.
        if (db != null) { db.close(); }
    }
    
    /**
     * Lists the scenarios that still have live rows, skipping '-- General --', and shows them in a
     * picker; DISTINCT collapses the many trend rows of one scenario into one entry. Picking an
     * entry loads that scenario's trends into the list view and wires each list item to the editor
     * activity for its type. An empty table gives an empty picker, and nothing changes until an
     * item is picked.
     */
    public void onChooseScenarioClick(View v) { 

		final List<String> scenarioItems = new ArrayList<String>();			
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery, null);
		// On an empty result moveToFirst leaves the cursor past the last row, so the loop body
		// never runs.
		for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
			scenarioItems.add(sqlCursor.getString(0));
		}
		sqlCursor.close();	
		
		// The dialog needs a CharSequence array; the callback indexes this same array with
		// itemchosen, so positions line up with the query's ORDER BY.
		final CharSequence[] scenarioNames = scenarioItems.toArray(new CharSequence[scenarioItems.size()]);		
		
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int itemchosen) {
    			
    			// Kept in the field so that later rename, delete and export clicks act on this
    			// scenario.
    			scenarioChosen = scenarioNames[itemchosen].toString();
    			
    			TextView trendHeader = (TextView) findViewById(R.id.trendheader);
    			trendHeader.setText(getResources().getString(R.string.DialogScenTren_TrendList) + scenarioChosen);
    			
    			String dbSelectScenarioChosen = scenarioChosen;
    			
    			// The display text for the general scenario is turned into the stored key '--
    			// General --' before querying; the item click, delete and export handlers repeat
    			// the same check.
    			if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
    			
    			// Each entry is a localized type prefix followed by the trend name. The item click
    			// handler recovers the type from that prefix, so each prefix string and its Type
    			// value must stay paired across the query blocks and the click branches.
    			final ArrayList<String> listOfTrends = new ArrayList<String>();	
    			
    			// One query per type, run in this fixed order, so the list is grouped by type in
    			// that order and sorted by name within each group. A new type needs both a query
    			// block here and a matching branch in the click handler below.
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PulseOx' AND Scenario=? ORDER BY Name";
    			Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_PulseOxName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();    			
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Therm' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_ThermName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='BPM' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_BPName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='GLUCO' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_GlucoName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();    			
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='DOPP' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_DoppName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Capno' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_CapnoName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();    			
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='EKG' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_EKGName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_PACEADJName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='Con' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_FMContName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();    			
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR1' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_FMFHR1Name) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();    			
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='FHR2' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_FMFHR2Name) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='QBL' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_QBLName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();    			
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='SOUNDS' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_SOUNDSName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='LAPINS' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_LAPINSName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();    			
    			
    			dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='GCM' AND Scenario=? ORDER BY Name";
    			sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
    			for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
    				listOfTrends.add(getResources().getString(R.string.Scen_GCMName) + sqlCursor.getString(0));
    			}
    			sqlCursor.close();

    			// Decides below whether the scenario action buttons are shown.
    			trendsFound = false;
    			if (listOfTrends.size() > 0) { trendsFound = true; }
    			
    			final ListView trendListView = (ListView)findViewById(R.id.trendlistview);
    			
    			// Each string goes into the trenditem view of the row layout; the click handler
    			// casts the clicked row to TextView, which holds only while that row layout's root
    			// is the TextView.
    			final ArrayAdapter<String> trendAdapter = new ArrayAdapter<String>(hess_scenarios_activity.this, R.layout.hess_scenarios_trend_listview, R.id.trenditem, listOfTrends);
    			trendListView.setAdapter(trendAdapter);

    			// A new listener replaces the previous one each time a scenario is picked, so
    			// clicks always work on the current scenario.
    			trendListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
    			  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

    				  // Reads the field at click time instead of the outer local, applying the
    				  // same general-name translation.
    				  String dbSelectScenarioChosen = scenarioChosen;
    				  
    				  if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }
    				  
    				  // The trend type is not kept with the list entry; it is recovered from the
    				  // text prefix.
    				  final String item = ((TextView)view).getText().toString();
    				  String trendName;
    				  
    				  // Each branch tests one type prefix and, on a match, strips it to get the
    				  // bare trend name, then opens that type's editor with SCENARIO_NAME and
    				  // TREND_NAME extras. The branches are separate ifs, not else-ifs, so two
    				  // would both fire only if one prefix began with another. replaceFirst takes
    				  // the prefix as a regular expression.
    				  if (item.startsWith(getResources().getString(R.string.Scen_PulseOxName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_PulseOxName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_pulseox_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_ThermName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_ThermName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_therm_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_BPName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_BPName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_bpm_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_GlucoName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_GlucoName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_gluco_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_DoppName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_DoppName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_dopp_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_CapnoName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_CapnoName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_capno_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_EKGName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_EKGName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_ekg_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_PACEADJName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_PACEADJName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_paceadj_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_FMContName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_FMContName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_con_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_FMFHR1Name))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_FMFHR1Name), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_fhr1_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_FMFHR2Name))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_FMFHR2Name), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_fhr2_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_QBLName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_QBLName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_qbl_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_SOUNDSName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_SOUNDSName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_sounds_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }

    				  if (item.startsWith(getResources().getString(R.string.Scen_LAPINSName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_LAPINSName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_lapins_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    				  if (item.startsWith(getResources().getString(R.string.Scen_GCMName))) {
    					  trendName = item.replaceFirst(getResources().getString(R.string.Scen_GCMName), "");
    					  Intent intent = new Intent(hess_scenarios_activity.this,hess_scenarios_gcm_activity.class);
    					  intent.putExtra("SCENARIO_NAME", dbSelectScenarioChosen);
    					  intent.putExtra("TREND_NAME", trendName);
    					  startActivity(intent);  					  
    				  }
    				  
    			  }
    			});		
    			
    			// With no trends the actions are hidden, which also hides them again after
    			// switching away from a scenario that had trends.
    			if (trendsFound) {	
        			findViewById(R.id.ScenarioButtonLinearLayout).setVisibility(View.VISIBLE);
        			findViewById(R.id.DeleteScenarioButton).setVisibility(View.VISIBLE);
        			findViewById(R.id.RenameScenarioButton).setVisibility(View.VISIBLE);
        			findViewById(R.id.ExportScenarioButton).setVisibility(View.VISIBLE);
        			findViewById(R.id.ScenarioButtonLinearLayoutDivider).setVisibility(View.VISIBLE);
    			}
    			else {
    				findViewById(R.id.ScenarioButtonLinearLayout).setVisibility(View.GONE);
    				findViewById(R.id.DeleteScenarioButton).setVisibility(View.GONE);
    				findViewById(R.id.RenameScenarioButton).setVisibility(View.GONE);
    				findViewById(R.id.ExportScenarioButton).setVisibility(View.GONE);
    				findViewById(R.id.ScenarioButtonLinearLayoutDivider).setVisibility(View.GONE);
    			}

    		}
		});
		chooseScenario.show();		
	}
	
	/**
	 * Set and read inside the choose callback; it is a field because the anonymous listener cannot
	 * assign an outer local variable.
	 */
	private boolean trendsFound = false;

	/**
	 * Renames by copying: after the checks pass, every live row of the old scenario is inserted
	 * again under the new name with Changed='Y', then all rows with the old name are flagged 'D'.
	 * The edit box starts filled with the current name.
	 */
	public void onRenameScenarioClick(View v) { 
		
		LayoutInflater factory = LayoutInflater.from(this);
        final View scenarioEntryView = factory.inflate(R.layout.hess_rename_scenario_dialog, null);
        final EditText scenarioName = (EditText)scenarioEntryView.findViewById(R.id.scenarioName);
		scenarioName.setText(scenarioChosen);
		
		AlertDialog.Builder renameScenario = new AlertDialog.Builder(this);
		renameScenario.setTitle(getResources().getString(R.string.DialogScen_RenameScen));
		renameScenario.setView(scenarioEntryView);
		renameScenario.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	
		    	// 1 means the rename may go ahead; each failed check sets it to 0 and records a
		    	// message, and a later failure overwrites an earlier message.
		    	int okToRename = 1;
		    	String notOKReason = "";
		    	
				String renameScenarioName = scenarioName.getText().toString();
				// Only an empty string or exactly one space counts as blank here.
				if (renameScenarioName.isEmpty() || renameScenarioName.equals(" ")) { okToRename = 0; notOKReason = getResources().getString(R.string.DialogScen_NamesBlank); }
				// Both the stored key and the display text of the general scenario are reserved
				// names.
				if (renameScenarioName.equals("-- General --") || renameScenarioName.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { okToRename = 0; notOKReason = getResources().getString(R.string.DialogScen_Exists); }
				
				// Any live row already carrying the new name means that scenario exists; this also
				// turns away a rename to the current name.
				dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
				Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { renameScenarioName });					
				int sqlCursorRows = sqlCursor.getCount();
				sqlCursor.close();
				if (sqlCursorRows > 0) { okToRename = 0; notOKReason = getResources().getString(R.string.DialogScen_Exists); }
				
				if (okToRename > 0) {
					// INSERT ... SELECT copies Type, Name and Tags of each live row, so the copy
					// has to run before the old rows are flagged; otherwise the Changed <> 'D'
					// filter would find nothing to copy.
					dbQuery = "INSERT INTO Trends(Type,Scenario,Name,Tags,Changed) SELECT Type,?,Name,Tags,'Y' FROM Trends WHERE Changed <> 'D' AND Scenario=?;";
					db.execSQL(dbQuery, new Object[] { renameScenarioName, scenarioChosen });
					
					// Flags every row with the old name, including rows already flagged; the
					// copies carry the new name and are left alone.
					dbQuery = "UPDATE Trends SET Changed='D' WHERE Scenario=?";
					db.execSQL(dbQuery, new Object[] { scenarioChosen });					
				
					Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_Renamed), Toast.LENGTH_SHORT).show();
					// Restarting clears the list and hides the action buttons, since
					// scenarioChosen would now name a flagged scenario.
					finish();
					startActivity(getIntent());	
				}
				else {
					Toast.makeText(hess_scenarios_activity.this, notOKReason, Toast.LENGTH_SHORT).show();
				}
		    }
		});
		renameScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // If cancel, do nothing
		    }
		});
		renameScenario.show();
	}
	
	/**
	 * Asks for confirmation, then flags every row of the chosen scenario with Changed='D' so all
	 * queries here stop seeing it.
	 */
	public void onDeleteScenarioClick(View v) { 

		AlertDialog.Builder actionScenario = new AlertDialog.Builder(this);
		actionScenario.setTitle(getResources().getString(R.string.DialogScen_DeleteScen));
		actionScenario.setPositiveButton(getResources().getString(R.string.Dialog_Delete), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // If user pressed delete scenario, mark that scenario's trends as deleted	
		    	
		    	String dbSelectScenarioChosen = scenarioChosen;
	  			if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { dbSelectScenarioChosen = "-- General --"; }		    	
		    	
				dbQuery = "UPDATE Trends SET Changed='D' WHERE Scenario=?";
				db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen });
				
				Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_Deleted), Toast.LENGTH_SHORT).show();
				// Restarts so the stale trend list and buttons are reset.
				finish();
				startActivity(getIntent());	
		    }
		});
		actionScenario.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // If cancel, do nothing
		    }
		});
		actionScenario.show();
	}
	
	/**
	 * Opens the system document picker for one plain text file; the result comes back in
	 * onActivityResult with request code 2.
	 */
	public void onImportScenarioClick(View v) { 
		
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// Extra read by the system picker to show its advanced storage locations.
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/plain");
		
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Asks the user for a directory rather than a file, because the export creates its own file
	 * inside it; the tree URI comes back in onActivityResult with request code 1.
	 */
	public void onExportScenarioClick(View v) { 

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		
		startActivityForResult(intent, 1);
	}

	/**
	 * Handles both picker results: request code 1 writes the chosen scenario to a new file in the
	 * picked directory, and 2 reads a picked file and inserts its scenario. Result codes other
	 * than OK and CANCELED are ignored, and an OK result without a data URI does nothing.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent fileuri) { 
		super.onActivityResult(requestCode, resultCode, fileuri); 
		
		if (requestCode == 1) {
			switch (resultCode) {
			    case Activity.RESULT_OK: 
			    	if (fileuri != null) { if (fileuri.getData() != null) {
				    	String dbSelectScenarioChosen = scenarioChosen;
				    	// The general scenario is refused for export; the user sees a message and
				    	// the screen restarts.
				    	if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd))) { 
							Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_ExportGeneral), Toast.LENGTH_SHORT).show();
							finish();
							startActivity(getIntent());			    		
				    	} else {
							// Set to 0 when the scenario has live rows, which is the value that
							// lets the export go on below; 1 means there is nothing to export.
							int okToExport = 1;
					    	
							dbQuery = "SELECT Type,Scenario,Name,Tags FROM Trends WHERE Changed <> 'D' AND Scenario=?";
							// Uses scenarioChosen as it is, without the general-name translation,
							// because the general case was already turned away above.
							Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { scenarioChosen });					
							int sqlCursorRows = sqlCursor.getCount();
							if (sqlCursorRows > 0) { okToExport = 0; }
							else { 
								Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotExported), Toast.LENGTH_SHORT).show();
								finish();
								startActivity(getIntent());			
							}
							
							// The cursor is closed here only on the empty path; on the export path
							// it stays open until the loop below has read every row.
							if (okToExport != 0) { sqlCursor.close(); }
							if (okToExport == 0) {
								// Builds the file as tag-delimited lines joined by CRLF. For a
								// scenario 'Ward A' with 2 trends the text starts with
								// <hessexportscenarioname>Ward A</hessexportscenarioname>, then
								// <hessexporttrendcount>2</hessexporttrendcount>, then name, type
								// and tags blocks numbered 0001 and 0002.
								String tofile = "";
								
								tofile = "<hessexportscenarioname>" + scenarioChosen + "</hessexportscenarioname>";
								tofile = tofile + "\r\n";
								tofile = tofile + "<hessexporttrendcount>" + Integer.toString(sqlCursorRows) + "</hessexporttrendcount>";

								int trendcounter = 1;
								for(sqlCursor.moveToFirst(); !sqlCursor.isAfterLast(); sqlCursor.moveToNext()) {
									// Four-digit zero-padded index, so trend 1 gives 0001 and
									// trend 12 gives 0012; the import builds the same tag names
									// and caps the count at 9999 to fit four digits.
									String trendNumber = String.format("%04d", trendcounter);
									
									tofile = tofile + "\r\n";
									tofile = tofile + "<hessexporttrend" + trendNumber + "name>" + sqlCursor.getString(2) + "</hessexporttrend" + trendNumber + "name>";
									
									tofile = tofile + "\r\n";
									tofile = tofile + "<hessexporttrend" + trendNumber + "type>" + sqlCursor.getString(0) + "</hessexporttrend" + trendNumber + "type>";
									
									tofile = tofile + "\r\n";
									// The tags text is written on its own lines between the
									// opening and closing tag, so it may span several lines.
									tofile = tofile + "<hessexporttrend" + trendNumber + "tags>";
									tofile = tofile + "\r\n";
									tofile = tofile + sqlCursor.getString(3);
									tofile = tofile + "\r\n";
									tofile = tofile + "</hessexporttrend" + trendNumber + "tags>";

									trendcounter = trendcounter + 1;
								}
								sqlCursor.close();
								
						        try {
						        	Uri treeUri = fileuri.getData();
						        	DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
						        	
						        	// Spaces are dropped from the file name, so 'Ward A' becomes
						        	// 'WardA'.
						        	String fileName = scenarioChosen.replace(" ","");
						        	DocumentFile documentFile = pickedDir.createFile("text/plain", fileName);
						        	
						        	OutputStream out = getContentResolver().openOutputStream(documentFile.getUri());
							        try {
							        // getBytes encodes with the platform default charset, and the
							        // import side decodes with the default charset as well.
							        out.write(tofile.getBytes());
							        out.flush();
							        } finally {
							        // The finally block closes the stream even if write or flush
							        // fails; the exception still reaches the catches below.
							        out.close();
							        }
						            
									Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_Exported), Toast.LENGTH_SHORT).show();
									finish();
									startActivity(getIntent());			
						            
						        } catch (FileNotFoundException e) {
									// Write failures only show a message; the activity is not
									// restarted, so the list stays as it was.
									Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotExported), Toast.LENGTH_SHORT).show();
						            e.printStackTrace();
						        } catch (IOException e) {
									Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotExported), Toast.LENGTH_SHORT).show();
						            e.printStackTrace();
						        }
							}
				    	}
			    } }
			    break;
			    
			    case Activity.RESULT_CANCELED: 
					// Cancelling the directory picker counts as a failed export and restarts the
					// screen.
					Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotExported), Toast.LENGTH_SHORT).show();
					finish();
					startActivity(getIntent());			
			    break;
			}			
		}
		
		if (requestCode == 2) {
			switch (resultCode) {
			    case Activity.RESULT_OK: 
			    	// Reads the whole picked file into importData, then checks the header before
			    	// touching the database.
			    	if (fileuri != null) { if (fileuri.getData() != null) {				
				        try {
				            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileuri.getData(), "r");
				            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
				 
				            StringBuffer fileContent = new StringBuffer("");
				 
				            // Reads in 1024-byte chunks, decoding each chunk with the default
				            // charset and appending it.
				            byte[] buffer = new byte[1024];
				 
				            int n;
				            try {
				            while ((n = fileInputStream.read(buffer)) != -1) {
				                fileContent.append(new String(buffer, 0, n));
				            }
				            
				            importData = new String(fileContent.toString());
				
				            } finally {
				            // Closes the stream and the descriptor even if reading fails.
				            fileInputStream.close();
				            pfd.close();
				            }
				            
				            // Here 0 means the header is valid, and any failed check sets it to 1.
				            int okToImport = 0;
				            // The scenario name must be present and, once trimmed, 1 to 30
				            // characters of letters, digits and whitespace; '-- General --' is
				            // turned away outright, and its dashes would also fail the pattern.
				            String importScenName = getXMLTagContents(importData,"<hessexportscenarioname>","</hessexportscenarioname>");
				            if (importScenName == null) { importScenName = ""; okToImport = 1; } else {
				            	importScenName = importScenName.trim(); 
				            	if (importScenName.equals("-- General --")) { okToImport = 1; }
				            	if (importScenName.isEmpty() || importScenName.equals(" ")) { okToImport = 1; }
				            	if (importScenName.length() > 30 || importScenName.length() < 1) { okToImport = 1; }
				            	if (importScenName.matches("[A-Za-z0-9\\s]*") == false) { okToImport = 1; }
				            }
				            
				            int trendCount = 0;
				            // The count must be all digits and between 1 and 9999. An empty tag,
				            // or a number too large for int, leaves trendCount at 0 through the
				            // caught exception and fails the range check; '12345' parses but is
				            // above 9999.
				            String importTrendCount = getXMLTagContents(importData,"<hessexporttrendcount>","</hessexporttrendcount>");
				            if (importTrendCount == null) { importTrendCount = ""; okToImport = 1; } else {
				            	if (importTrendCount.matches("[0-9]*")) { try { trendCount = Integer.valueOf(importTrendCount); } catch(NumberFormatException nfe) { } }
				            	if (trendCount < 1 || trendCount > 9999) { okToImport = 1; }
				            }				            
				            
				            if (okToImport == 0) {
				            	// An import never merges into an existing live scenario; a name
				            	// clash stops it with an enlarged, centered message.
				            	dbQuery = "SELECT Scenario FROM Trends WHERE Changed <> 'D' AND Scenario=?";
								Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { importScenName });		
								if (sqlCursor.getCount() > 0) {
									String toToast = importScenName + " already exists - Please Delete or Rename the existing scenario before importing";
									SpannableStringBuilder biggerText = new SpannableStringBuilder(toToast);
									// RelativeSizeSpan 1.55f scales the whole message to 155% of
									// the normal text size.
									biggerText.setSpan(new RelativeSizeSpan(1.55f), 0,toToast.length(), 0);
									Toast toast =  Toast.makeText(this, biggerText, Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
				            	} else {
				            		// Set when any trend is skipped; the loop goes on regardless,
				            		// so a file with some bad trends still imports the rest.
				            		boolean partialImport = false;
				            		// Walks trends 0001 up to the declared count; a missing
				            		// numbered block only skips that trend, and blocks beyond the
				            		// count are never read.
				            		for (int i = 0; i < trendCount; i++) {
				    				    String trendNumber = String.format("%04d", (i+1));
				    				    Boolean okToImportTrend = true;
				    				
						            	// Trend names follow the same rules as scenario names:
						            	// trimmed, 1 to 30 characters, letters, digits and
						            	// whitespace only.
						            	String importTrendName = getXMLTagContents(importData,"<hessexporttrend" + trendNumber + "name>","</hessexporttrend" + trendNumber + "name>");
						            	if (importTrendName == null) { okToImportTrend = false; partialImport = true; } else {
						            		importTrendName = importTrendName.trim(); 
						            		if (importTrendName.isEmpty() || importTrendName.equals(" ")) { okToImportTrend = false; partialImport = true; }
						            		if (importTrendName.length() > 30 || importTrendName.length() < 1) { okToImportTrend = false; partialImport = true; }
						            		if (importTrendName.matches("[A-Za-z0-9\\s]*") == false) { okToImportTrend = false; partialImport = true; }
						            	}
						            	
						            	String dbTrendType = "";
						            	String importTrendType = getXMLTagContents(importData,"<hessexporttrend" + trendNumber + "type>","</hessexporttrend" + trendNumber + "type>");
						            	if (importTrendType == null) { okToImportTrend = false; partialImport = true; } else { 
						            		importTrendType.trim(); 
						            		if (importTrendType.isEmpty() || importTrendType.equals(" ")) { okToImportTrend = false; partialImport = true; }
						            		if (okToImportTrend) {
							            		// Only the fifteen type codes that the choose list
							            		// queries are accepted, matched exactly and stored
							            		// as written; any other text skips the trend.
							            		switch (importTrendType) {
													case "PulseOx":
														dbTrendType = "PulseOx";
														break;
													case "Therm":
														dbTrendType = "Therm";
														break;
													case "BPM":
														dbTrendType = "BPM";
														break;
													case "GLUCO":
														dbTrendType = "GLUCO";
														break;
													case "DOPP":
														dbTrendType = "DOPP";
														break;
													case "Capno":
														dbTrendType = "Capno";
														break;
													case "EKG":
														dbTrendType = "EKG";
														break;
													case "PACEADJ":
														dbTrendType = "PACEADJ";
														break;
													case "Con":
														dbTrendType = "Con";
														break;
													case "FHR1":
														dbTrendType = "FHR1";
														break;
													case "FHR2":
														dbTrendType = "FHR2";
														break;
													case "QBL":
														dbTrendType = "QBL";
														break;
													case "SOUNDS":
														dbTrendType = "SOUNDS";
														break;
													case "LAPINS":
														dbTrendType = "LAPINS";
														break;
													case "GCM":
														dbTrendType = "GCM";
														break;
													default:
														dbTrendType = "";
														okToImportTrend = false;
														partialImport = true;
														break;
												}
						            		}
						            	}
						            	
						            	// Tags are kept untrimmed, so the line breaks the export
						            	// writes around them stay in the stored text; only an
						            	// empty or single-space value is refused.
						            	String importTrendTags = getXMLTagContents(importData,"<hessexporttrend" + trendNumber + "tags>","</hessexporttrend" + trendNumber + "tags>");
						            	if (importTrendTags == null) { okToImportTrend = false; partialImport = true; } else { 
						            		if (importTrendTags.isEmpty() || importTrendTags.equals(" ")) { okToImportTrend = false; partialImport = true; }
						            	}
						            	
				            			if (okToImportTrend) {
						            		// The positional VALUES list depends on the column
						            		// order Type, Scenario, Name, Tags, Changed from
						            		// onCreate; imported rows get Changed='N'.
						            		dbQuery = "INSERT INTO Trends VALUES(?,?,?,?,'N');";
						            		db.execSQL(dbQuery, new Object[] { dbTrendType, importScenName, importTrendName, importTrendTags });
						            		sqlCursor.close();
				            			}

				    				}
				            		
				            		// The success message quotes the header count, which then
				            		// equals the rows inserted because no trend was skipped.
				            		if (partialImport) {
				        	        	String toToast = "Errors Detected: " + importScenName + " not fully imported";
				            			SpannableStringBuilder biggerText = new SpannableStringBuilder(toToast);
				    					biggerText.setSpan(new RelativeSizeSpan(1.55f), 0,toToast.length(), 0);
				    					Toast toast =  Toast.makeText(this, biggerText, Toast.LENGTH_LONG);
				    					toast.setGravity(Gravity.CENTER, 0, 0);
				    					toast.show();
				            		} else {
				            			String toToast = "Imported " + importScenName + " with " + importTrendCount + " trends";
				            			SpannableStringBuilder biggerText = new SpannableStringBuilder(toToast);
				    					biggerText.setSpan(new RelativeSizeSpan(1.55f), 0,toToast.length(), 0);
				    					Toast toast =  Toast.makeText(this, biggerText, Toast.LENGTH_LONG);
				    					toast.setGravity(Gravity.CENTER, 0, 0);
				    					toast.show();
				            		}
				            	}
					
					    		sqlCursor.close();
					    		// Every path past the header check restarts the screen so the
					    		// picker reflects the new scenario.
					    		finish();
								startActivity(getIntent());	
				            } else {
								// A header failure shows the generic not-imported message and
								// restarts.
								Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotImported), Toast.LENGTH_SHORT).show();				            	
								finish();
								startActivity(getIntent());		
				            }

				        } catch (FileNotFoundException e) {
							// Open or read failures only show a message, without a restart.
							Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotImported), Toast.LENGTH_SHORT).show();				            	
				            e.printStackTrace();
				        } catch (IOException e) {
							Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotImported), Toast.LENGTH_SHORT).show();				            	
				            e.printStackTrace();
				        }
				        
			    } }
			    break;
			    
			    case Activity.RESULT_CANCELED: 
					// Cancelling the file picker counts as a failed import and restarts the
					// screen.
					Toast.makeText(hess_scenarios_activity.this, getResources().getString(R.string.Scenario_NotImported), Toast.LENGTH_SHORT).show();
					finish();
					startActivity(getIntent());			
			    break;
			}			
		}
		
	}
	
   /**
    * Returns the text between the first occurrence of startTag and the first occurrence of endTag,
    * or null if either is missing. For data '<a>x</a>' with tags '<a>' and '</a>' it returns 'x'.
    * Nesting and repeated tags are not handled, and if the first end tag comes before the end of
    * the first start tag, substring throws StringIndexOutOfBoundsException.
    */
   public String getXMLTagContents(String data, String startTag, String endTag) {
	    String tagContents = null;
	    final int taStart = data.indexOf(startTag);
	    final int taEnd = data.indexOf(endTag);
	    if (taStart >= 0 && taEnd >= 0) {
	      tagContents = data.substring(taStart + startTag.length(), taEnd);
	    }
	    return tagContents;
	}
				
}
