package com.example.android.hess_v1_r1_mx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen for the PACEADJ trend values, with a start and an end slider for each of five settings,
 * and a dialog chain that renames a saved PACEADJ trend.
 */
public class hess_advpaceadj_activity extends ActionBarActivity implements
SeekBar.OnSeekBarChangeListener {
		
	private String dbQuery;
	private SQLiteDatabase db;
	private String renameScenarioChosen = null;
	private String renameTrendChosen = null;
	private TextView mStartPACEADJPWAVEValue, mEndPACEADJPWAVEValue, mStartPACEADJRWAVEValue, mEndPACEADJRWAVEValue, mStartPACEADJVNOISEValue, mEndPACEADJVNOISEValue, mStartPACEADJACAPTUREValue, mEndPACEADJACAPTUREValue, mStartPACEADJVCAPTUREValue, mEndPACEADJVCAPTUREValue;
	private SeekBar mStartPACEADJPWAVESlider, mEndPACEADJPWAVESlider, mStartPACEADJRWAVESlider, mEndPACEADJRWAVESlider, mStartPACEADJVNOISESlider, mEndPACEADJVNOISESlider, mStartPACEADJACAPTURESlider, mEndPACEADJACAPTURESlider, mStartPACEADJVCAPTURESlider, mEndPACEADJVCAPTURESlider;
	/**
	 * Delay in milliseconds that must pass after clickWait before transmitClickable is set back to
	 * true.
	 */
	int transmitClickDelay = 1000;
	boolean transmitClickable = true;
	long clickWait = System.currentTimeMillis();

	public void onRenameTrendClick (View view) {
		final List<String> scentitems = new ArrayList<String>();
		// Position 0 is always the general entry; the query below leaves out the '-- General --'
		// rows so that scenario is not listed twice.
		scentitems.add (getResources().getString(R.string.DialogScen_GeneralDBAdd));
		// Rows whose Changed is 'D' count as deleted, so every query here filters them out.
		dbQuery = "SELECT DISTINCT Scenario FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario <> '-- General --' ORDER BY Scenario";
		Cursor sqlCursor = db.rawQuery(dbQuery, null);
		sqlCursor.moveToFirst();

		while (!sqlCursor.isAfterLast()) { 
			scentitems.add(sqlCursor.getString(0));
			sqlCursor.moveToNext();
		};

		sqlCursor.close();

		final CharSequence[] scenarioNames = scentitems.toArray(new CharSequence[scentitems.size()]);

		// Choose a scenario to display its trends
		AlertDialog.Builder chooseScenario = new AlertDialog.Builder(this);
		chooseScenario.setTitle(getResources().getString(R.string.DialogScen_Choose));
		
		chooseScenario.setItems(scenarioNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int itemchosen) {
				// Kept in a field so the nested dialog listeners below can read the chosen
				// scenario.
				renameScenarioChosen = scenarioNames[itemchosen].toString();
				final List<String> trenditems = new ArrayList<String>();

				String dbSelectScenarioChosen = renameScenarioChosen;
				// The general entry is shown by its resource label but stored as '-- General --',
				// so the label is mapped back before querying.
				if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
				{
					dbSelectScenarioChosen = "-- General --";
				};
				
				dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? ORDER BY Name";
				Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen });
				sqlCursor.moveToFirst();

				while (!sqlCursor.isAfterLast()) { 
					trenditems.add(sqlCursor.getString(0));
					sqlCursor.moveToNext();
				};

				sqlCursor.close();

				final CharSequence[] trendNames = trenditems.toArray(new CharSequence[trenditems.size()]);

				// Choose a trend to rename
				AlertDialog.Builder chooseTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
				chooseTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendList) + renameScenarioChosen);

				chooseTrend.setItems(trendNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int itemchosen) {
						renameTrendChosen = trendNames[itemchosen].toString();

						// Custom layout with a name field, prefilled with the current trend name
						View layout = LayoutInflater.from(hess_advpaceadj_activity.this).inflate(R.layout.hess_new_trend_dialog, null);
						// Final so the positive-button listener can read the edited name.
						final EditText trendName = (EditText)layout.findViewById(R.id.trendName);
						trendName.setText(renameTrendChosen);

						// Ask the user for a trend name to rename
						AlertDialog.Builder renameTrend = new AlertDialog.Builder(hess_advpaceadj_activity.this);
						renameTrend.setTitle(getResources().getString(R.string.DialogScenTren_TrendRename));
						renameTrend.setView(layout);

						renameTrend.setPositiveButton(getResources().getString(R.string.Dialog_Rename), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String renameTrendName = trendName.getText().toString();

								// Checking names
								int okToRename = 1;
								String notOKReason = "";

								// Checking for blank names
								if ((renameTrendName.isEmpty()) || (renameTrendName.equals(" ")))
								{
									okToRename = 0;
									notOKReason = getResources().getString(R.string.DialogScen_NamesBlank);
								}

								// Same label-to-stored-value mapping as in the scenario dialog;
								// without it the duplicate check and the update would match no
								// rows for the general scenario.
								String dbSelectScenarioChosen = renameScenarioChosen;
								if (dbSelectScenarioChosen.equals(getResources().getString(R.string.DialogScen_GeneralDBAdd)))
								{
									dbSelectScenarioChosen = "-- General --";
								};

								// Checking for existing trend name for that scenario
								dbQuery = "SELECT Name FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
								Cursor sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen, renameTrendName });

								if (sqlCursor.getCount() > 0)
								{
									okToRename = 0;
									notOKReason =  getResources().getString(R.string.DialogScenTren_Exists);
								}

								// A rename is done as insert-then-soft-delete: the old row's Tags
								// are copied into a new row under the new name, then the old row
								// is marked 'D'.
								if (okToRename > 0)
								{
									String trenddata = null;
									dbQuery = "SELECT Tags FROM Trends WHERE Changed <> 'D' AND Type='PACEADJ' AND Scenario=? AND Name=?";
									sqlCursor = db.rawQuery(dbQuery, new String[] { dbSelectScenarioChosen, renameTrendChosen });
									if (sqlCursor.moveToFirst())
									{
										trenddata = sqlCursor.getString(0);
									};

									sqlCursor.close();

									// Positional insert; the column order is Type, Scenario, Name,
									// Tags, Changed.
									dbQuery = "INSERT INTO Trends VALUES('PACEADJ',?,?,?,'Y');";
									db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendName, String.valueOf(trenddata) });
									// Run after the insert and matched on the old name, so the new
									// row, which has a different name, keeps Changed='Y'.
									dbQuery = "UPDATE Trends SET Changed='D' WHERE Type='PACEADJ' AND Scenario=? AND Name=?";
									db.execSQL(dbQuery, new Object[] { dbSelectScenarioChosen, renameTrendChosen });
									Toast.makeText(hess_advpaceadj_activity.this, getResources().getString(R.string.Trend_Renamed),Toast.LENGTH_SHORT).show();
								}
								else

								{
									Toast.makeText(hess_advpaceadj_activity.this, notOKReason,Toast.LENGTH_SHORT).show();
								}
							}
						});

						renameTrend.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

						renameTrend.show();
					}
				});

				// Only show the trend list if the scenario has trends
				if (sqlCursor.getCount() > 0) {
					chooseTrend.show();
				}
				else
				{
					Toast.makeText(hess_advpaceadj_activity.this, getResources().getString(R.string.DialogScenTren_NoTrends),Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		chooseScenario.show();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// SeekBar does not override equals, so this compares identity and routes each callback to
		// the matching slider's label.
		if (seekBar.equals(mStartPACEADJPWAVESlider)){
			setPACEADJPWAVESliderColor(Integer.valueOf(progress), mStartPACEADJPWAVESlider);
			// The label shows one decimal of progress/10, e.g. 37 gives "3.7"; Locale.US keeps the
			// decimal point a dot whatever the device locale is.
			double usefulPWAVEProgress = progress/10.0;
			mStartPACEADJPWAVEValue.setText(String.format(Locale.US, "%.1f", usefulPWAVEProgress));
		} else if (seekBar.equals(mEndPACEADJPWAVESlider)){
			setPACEADJPWAVESliderColor(Integer.valueOf(progress), mEndPACEADJPWAVESlider);
			double usefulENDPWAVEProgress = progress/10.0;
			mEndPACEADJPWAVEValue.setText(String.format(Locale.US, "%.1f", usefulENDPWAVEProgress));
		} else if (seekBar.equals(mStartPACEADJRWAVESlider)){
			setPACEADJRWAVESliderColor(Integer.valueOf(progress), mStartPACEADJRWAVESlider);
			double usefulRWAVEProgress = progress/10.0;
			mStartPACEADJRWAVEValue.setText(String.format(Locale.US, "%.1f", usefulRWAVEProgress));
		} else if (seekBar.equals(mEndPACEADJRWAVESlider)){
			setPACEADJRWAVESliderColor(Integer.valueOf(progress), mEndPACEADJRWAVESlider);
			double usefulRENDWAVEProgress = progress/10.0;
			mEndPACEADJRWAVEValue.setText(String.format(Locale.US, "%.1f", usefulRENDWAVEProgress));
		} else if (seekBar.equals(mStartPACEADJVNOISESlider)){
			setPACEADJVNOISESliderColor(Integer.valueOf(progress), mStartPACEADJVNOISESlider);
			double usefulSTARTVNOISEProgress = progress/10.0;
			mStartPACEADJVNOISEValue.setText(String.format(Locale.US, "%.1f", usefulSTARTVNOISEProgress));
		} else if (seekBar.equals(mEndPACEADJVNOISESlider)){
			setPACEADJVNOISESliderColor(Integer.valueOf(progress), mEndPACEADJVNOISESlider);
			double usefulENDVNOISEProgress = progress/10.0;
			mEndPACEADJVNOISEValue.setText(String.format(Locale.US, "%.1f", usefulENDVNOISEProgress));
		} else if (seekBar.equals(mStartPACEADJACAPTURESlider)){
			setPACEADJACAPTURESliderColor(Integer.valueOf(progress), mStartPACEADJACAPTURESlider);
			double usefulSTARTACAPTUREProgress = progress/10.0;
			mStartPACEADJACAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulSTARTACAPTUREProgress));
		} else if (seekBar.equals(mEndPACEADJACAPTURESlider)){
			setPACEADJACAPTURESliderColor(Integer.valueOf(progress), mEndPACEADJACAPTURESlider);
			double usefulENDACAPTUREProgress = progress/10.0;
			mEndPACEADJACAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulENDACAPTUREProgress));
		} else if (seekBar.equals(mStartPACEADJVCAPTURESlider)){
			setPACEADJVCAPTURESliderColor(Integer.valueOf(progress), mStartPACEADJVCAPTURESlider);
			double usefulSTARTVCAPTUREProgress = progress/10.0;
			mStartPACEADJVCAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulSTARTVCAPTUREProgress));
		} else if (seekBar.equals(mEndPACEADJVCAPTURESlider)){
			setPACEADJVCAPTURESliderColor(Integer.valueOf(progress), mEndPACEADJVCAPTURESlider);
			double usefulENDVCAPTUREProgress = progress/10.0;
			mEndPACEADJVCAPTUREValue.setText(String.format(Locale.US, "%.1f", usefulENDVCAPTUREProgress));
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Re-enables transmitClickable only once more than transmitClickDelay ms have passed since
		// clickWait.
		if (clickWait + transmitClickDelay < System.currentTimeMillis()) {
			transmitClickable = true;
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Blue-to-green tint over 0..100. Progress 0 gives rgb(0,55,255), 50 gives rgb(0,255,255) and
	 * 100 gives rgb(0,255,55).
	 */
	public void setPACEADJPWAVESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 50){
			setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*progress))*2), 255));
		}
		else{
			setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((progress-50)*2)*2)));
		}
	}
	
	public void setPACEADJRWAVESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 100){
			// Integer division makes steps of 4. For example, 62 gives 48 and 65 gives 52, so the
			// 62 cutoff sits near scaled 50.
			int scaledProgress = (progress / 5) *  4;
			if (progress <= 62){
				setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*scaledProgress))*2), 255));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((scaledProgress-50)*2)*2)));
			}
		}
		else{
			// The upper band maps 125..250 onto 0..100 and tints green to yellow to red. For
			// example, 188 gives 48, which is rgb(247,255,0), and 250 gives 100, which is
			// rgb(255,55,0).
			int scaledProgress = ((progress / 5) - 25) *  4;
			if (progress <= 188){
				setProgressBarColor(seekbar, Color.rgb(255-((100-(2*scaledProgress))*2), 255, 0));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(255, 255 - (((scaledProgress-50)*2)*2), 0));
			}
		}
	}
	
	public void setPACEADJVNOISESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 50){
			setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*progress))*2), 255));
		}
		else{
			setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((progress-50)*2)*2)));
		}
	}
	
	public void setPACEADJACAPTURESliderColor (Integer progress, SeekBar seekbar){
		// 0..100 uses the blue-to-green tint unscaled. 101..200 is shifted down by 100 for the
		// green-to-red tint, so 150 gives rgb(255,255,0).
		if (progress <= 100){
			int scaledProgress = progress;
			if (progress <= 50){
				setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*scaledProgress))*2), 255));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((scaledProgress-50)*2)*2)));
			}
		}
		else{
			int scaledProgress = progress - 100;
			if (progress <= 150){
				setProgressBarColor(seekbar, Color.rgb(255-((100-(2*scaledProgress))*2), 255, 0));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(255, 255 - (((scaledProgress-50)*2)*2), 0));
			}
		}
	}
	
	public void setPACEADJVCAPTURESliderColor (Integer progress, SeekBar seekbar){
		if (progress <= 100){
			int scaledProgress = (progress / 5) *  4;
			if (progress <= 62){
				setProgressBarColor(seekbar, Color.rgb(0, 255-((100-(2*scaledProgress))*2), 255));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(0, 255, 255 - (((scaledProgress-50)*2)*2)));
			}
		}
		else{
			int scaledProgress = ((progress / 5) - 25) *  4;
			if (progress <= 188){
				setProgressBarColor(seekbar, Color.rgb(255-((100-(2*scaledProgress))*2), 255, 0));
			}
			else{
				setProgressBarColor(seekbar, Color.rgb(255, 255 - (((scaledProgress-50)*2)*2), 0));
			}
		}
	}
	
	/**
	 * The slider's progress drawable must be a LayerDrawable whose R.id.progressshape layer is a
	 * ClipDrawable; otherwise the casts throw. SRC_IN replaces the colour but keeps the shape's
	 * alpha, so only the filled part is tinted.
	 */
	public void setProgressBarColor(SeekBar seekbar, int newColor){
		Drawable draw = seekbar.getProgressDrawable();
		LayerDrawable progressLayer = (LayerDrawable) draw;
		Drawable d1 = progressLayer.findDrawableByLayerId(R.id.progressshape);
		((ClipDrawable) d1).setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
	}
}
