/*
 * Edits a settings string kept in the app-private file hesssettings.txt. onCreate reads it once,
 * pulls each value out with getXMLTagContents, and fills thirteen address fields and fifteen
 * yes/no spinners. hesssettingsupdate reads the widgets back, normalises them and rewrites the
 * whole file. The file holds one string written by DataOutputStream.writeUTF: a run of
 * tag-delimited values with no root element, so the load and save sides must keep the same tags
 * and encoding. Apart from the widgets, the only state the two share is cloudconnectlimit, which
 * is loaded, never shown and written back as it was. onSettingsUpdateClick triggers the save,
 * while onSupportNavigateUp closes the screen without calling it.
 */
package com.example.android.hess_v1_r1_mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class hess_settings_activity extends ActionBarActivity {

    /**
     * Support toolbar that onCreate installs as the action bar so the up arrow can be shown.
     */
    private Toolbar toolbar;
	/**
	 * Every spinner below is given the one yes/no adapter built in onCreate. On load, position 0
	 * stands for the yes state. On save, the selected item's text is compared with YesNoArray_Yes.
	 * The two agree only if item 0 of yesno_array has that text. mThermCelcius takes the same
	 * yes/no choice although it is not a hide flag.
	 */
	private Spinner mPulseOxHidden;
    private Spinner mThermHidden;
    private Spinner mThermCelcius;
    private Spinner mCapnoHidden;
    private Spinner mBPMHidden;
    private Spinner mEKGHidden;
    private Spinner mGCMHidden;
    private Spinner mFETALHidden;
    private Spinner mGLUCOHidden;
    private Spinner mDOPPHidden;
    private Spinner mSOUNDSHidden;
    private Spinner mQBLHidden;
    private Spinner mLAPINSHidden;
    private Spinner mPACEADJHidden;
    private Spinner mBuildChangeHidden;
	
	/**
	 * Loaded from the cloudconnectlimit tag and written back by hesssettingsupdate, so a save from
	 * this screen keeps it. It falls back to 5 when the tag is absent, and stays 5 when the file
	 * cannot be read. It is kept as a string and never parsed as a number here.
	 */
	String cloudconnectlimit = "5";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
						
		// hesssettingsupdate uses the same literal name. openFileInput and openFileOutput resolve
		// it in the app's private files directory, so the two must stay identical or loads and
		// saves would use different files.
		String filename = "hesssettings.txt";
		
		// Must run before any findViewById call below, since those look up views in this layout.
		setContentView(R.layout.hess_settings_page);		

		//set up a toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar); 
		// setSupportActionBar has to come first so that getSupportActionBar returns this toolbar's
		// bar. onSupportNavigateUp handles the up arrow enabled on it.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// One adapter instance serves all fifteen spinners, since none of them changes its items.
		ArrayAdapter<CharSequence> yesnoAdapter = ArrayAdapter.createFromResource(this,R.array.yesno_array, R.layout.hess_spinner_item);
        yesnoAdapter.setDropDownViewResource(R.layout.hess_spinner_dropdown_item);

		// Spinners are bound before the file is read because the setSelection calls inside the try
		// block use them. If reading fails, they keep the adapter's first item selected.
		mPulseOxHidden = (Spinner) findViewById(R.id.pulseoxhidden);
		mPulseOxHidden.setAdapter(yesnoAdapter);

        mThermHidden = (Spinner) findViewById(R.id.thermhidden);
        mThermHidden.setAdapter(yesnoAdapter);

        mThermCelcius = (Spinner) findViewById(R.id.thermcelcius);
        mThermCelcius.setAdapter(yesnoAdapter);

        mCapnoHidden = (Spinner) findViewById(R.id.capnohidden);
        mCapnoHidden.setAdapter(yesnoAdapter);

        mBPMHidden = (Spinner) findViewById(R.id.bpmhidden);
        mBPMHidden.setAdapter(yesnoAdapter);

        mEKGHidden = (Spinner) findViewById(R.id.ekghidden);
        mEKGHidden.setAdapter(yesnoAdapter);

        mGCMHidden = (Spinner) findViewById(R.id.gcmhidden);
        mGCMHidden.setAdapter(yesnoAdapter);

        mFETALHidden = (Spinner) findViewById(R.id.fetalhidden);
        mFETALHidden.setAdapter(yesnoAdapter);

        mGLUCOHidden = (Spinner) findViewById(R.id.glucohidden);
        mGLUCOHidden.setAdapter(yesnoAdapter);

        mDOPPHidden = (Spinner) findViewById(R.id.dopphidden);
        mDOPPHidden.setAdapter(yesnoAdapter);

        mSOUNDSHidden = (Spinner) findViewById(R.id.soundshidden);
        mSOUNDSHidden.setAdapter(yesnoAdapter);

        mQBLHidden = (Spinner) findViewById(R.id.qblhidden);
        mQBLHidden.setAdapter(yesnoAdapter);

        mLAPINSHidden = (Spinner) findViewById(R.id.lapinshidden);
        mLAPINSHidden.setAdapter(yesnoAdapter);

        mPACEADJHidden = (Spinner) findViewById(R.id.paceadjhidden);
        mPACEADJHidden.setAdapter(yesnoAdapter);

        mBuildChangeHidden = (Spinner) findViewById(R.id.buildchangehidden);
        mBuildChangeHidden.setAdapter(yesnoAdapter);

        // Reading, parsing and filling widgets all sit in one try block. If the file is missing or
        // unreadable, no field is filled at all and the layout's own values remain, not the 0000
        // and No defaults below.
        try {
			DataInputStream dis = new DataInputStream(openFileInput(filename));
			String settingsdata;
			try {
				// readUTF expects the two-byte length prefix that writeUTF puts first. An empty
				// file, or one shorter than its prefix claims, ends in EOFException, which falls
				// to the IOException branch. The finally closes the stream before any parsing,
				// whether the read succeeded or not.
				settingsdata = dis.readUTF();
			} finally {
				dis.close();
			}
			// Each lookup returns null when its start or end tag is absent, and the paired null
			// check then supplies a default. An empty tag pair yields an empty string, not null,
			// so no default replaces it.
			cloudconnectlimit = getXMLTagContents(settingsdata, "<cloudconnectlimit>", "</cloudconnectlimit>");
			if (cloudconnectlimit == null) { cloudconnectlimit = "5"; }
			String pulseoxaddr = getXMLTagContents(settingsdata, "<pulseoxaddr>", "</pulseoxaddr>");
			// Addresses default to 0000, the same placeholder hesssettingsupdate writes for any
			// entry that is not exactly four characters.
			if (pulseoxaddr == null) { pulseoxaddr = "0000"; }
			String pulseoxhidden = getXMLTagContents(settingsdata, "<pulseoxhidden>", "</pulseoxhidden>");
			// Flags default to the English_YesNoArray_No text, the same token hesssettingsupdate
			// writes for a no choice, so a missing tag loads as the no position.
			if (pulseoxhidden == null) { pulseoxhidden = getResources().getString(R.string.English_YesNoArray_No); }
            String thermaddr = getXMLTagContents(settingsdata, "<thermaddr>", "</thermaddr>");
            if (thermaddr == null) { thermaddr = "0000"; }
            String thermhidden = getXMLTagContents(settingsdata, "<thermhidden>", "</thermhidden>");
            if (thermhidden == null) { thermhidden = getResources().getString(R.string.English_YesNoArray_No); }
            String thermcelcius = getXMLTagContents(settingsdata, "<thermcelcius>", "</thermcelcius>");
            if (thermcelcius == null) { thermcelcius = getResources().getString(R.string.English_YesNoArray_No); }
            String capnoaddr = getXMLTagContents(settingsdata, "<capnoaddr>", "</capnoaddr>");
            if (capnoaddr == null) { capnoaddr = "0000"; }
            String capnohidden = getXMLTagContents(settingsdata, "<capnohidden>", "</capnohidden>");
            if (capnohidden == null) { capnohidden = getResources().getString(R.string.English_YesNoArray_No); }
            String bpmaddr = getXMLTagContents(settingsdata, "<bpmaddr>", "</bpmaddr>");
            if (bpmaddr == null) { bpmaddr = "0000"; }
            String bpmhidden = getXMLTagContents(settingsdata, "<bpmhidden>", "</bpmhidden>");
            if (bpmhidden == null) { bpmhidden = getResources().getString(R.string.English_YesNoArray_No); }
            String ekgaddr = getXMLTagContents(settingsdata, "<ekgaddr>", "</ekgaddr>");
            if (ekgaddr == null) { ekgaddr = "0000"; }
            String ekghidden = getXMLTagContents(settingsdata, "<ekghidden>", "</ekghidden>");
            if (ekghidden == null) { ekghidden = getResources().getString(R.string.English_YesNoArray_No); }
            String gcmaddr = getXMLTagContents(settingsdata, "<gcmaddr>", "</gcmaddr>");
            if (gcmaddr == null) { gcmaddr = "0000"; }
            String gcmhidden = getXMLTagContents(settingsdata, "<gcmhidden>", "</gcmhidden>");
            if (gcmhidden == null) { gcmhidden = getResources().getString(R.string.English_YesNoArray_No); }
            String fetaladdr = getXMLTagContents(settingsdata, "<fetaladdr>", "</fetaladdr>");
            if (fetaladdr == null) { fetaladdr = "0000"; }
            String fetalhidden = getXMLTagContents(settingsdata, "<fetalhidden>", "</fetalhidden>");
            if (fetalhidden == null) { fetalhidden = getResources().getString(R.string.English_YesNoArray_No); }
            String glucoaddr = getXMLTagContents(settingsdata, "<glucoaddr>", "</glucoaddr>");
            if (glucoaddr == null) { glucoaddr = "0000"; }
            String glucohidden = getXMLTagContents(settingsdata, "<glucohidden>", "</glucohidden>");
            if (glucohidden == null) { glucohidden = getResources().getString(R.string.English_YesNoArray_No); }
            String doppaddr = getXMLTagContents(settingsdata, "<doppaddr>", "</doppaddr>");
            if (doppaddr == null) { doppaddr = "0000"; }
            String dopphidden = getXMLTagContents(settingsdata, "<dopphidden>", "</dopphidden>");
            if (dopphidden == null) { dopphidden = getResources().getString(R.string.English_YesNoArray_No); }
            String soundsaddr = getXMLTagContents(settingsdata, "<soundsaddr>", "</soundsaddr>");
            if (soundsaddr == null) { soundsaddr = "0000"; }
            String soundshidden = getXMLTagContents(settingsdata, "<soundshidden>", "</soundshidden>");
            if (soundshidden == null) { soundshidden = getResources().getString(R.string.English_YesNoArray_No); }
            String qbladdr = getXMLTagContents(settingsdata, "<qbladdr>", "</qbladdr>");
            if (qbladdr == null) { qbladdr = "0000"; }
            String qblhidden = getXMLTagContents(settingsdata, "<qblhidden>", "</qblhidden>");
            if (qblhidden == null) { qblhidden = getResources().getString(R.string.English_YesNoArray_No); }
            String lapinsaddr = getXMLTagContents(settingsdata, "<lapinsaddr>", "</lapinsaddr>");
            if (lapinsaddr == null) { lapinsaddr = "0000"; }
            String lapinshidden = getXMLTagContents(settingsdata, "<lapinshidden>", "</lapinshidden>");
            if (lapinshidden == null) { lapinshidden = getResources().getString(R.string.English_YesNoArray_No); }
            String paceadjaddr = getXMLTagContents(settingsdata, "<paceadjaddr>", "</paceadjaddr>");
            if (paceadjaddr == null) { paceadjaddr = "0000"; }
            String paceadjhidden = getXMLTagContents(settingsdata, "<paceadjhidden>", "</paceadjhidden>");
            if (paceadjhidden == null) { paceadjhidden = getResources().getString(R.string.English_YesNoArray_No); }

            // This flag and thermcelcius are the only values with no matching address field.
            String buildchangehidden = getXMLTagContents(settingsdata, "<buildchangehidden>", "</buildchangehidden>");
            if (buildchangehidden == null) { buildchangehidden = getResources().getString(R.string.English_YesNoArray_No); }

            // Stored addresses go into the fields as read, with no length check; the
            // four-character rule is applied only on save.
            EditText editPulseOxAddr = (EditText) findViewById(R.id.pulseoxaddr);
			editPulseOxAddr.setText(pulseoxaddr);
			// Only an exact, case-sensitive match with the English_YesNoArray_Yes text selects
			// position 0. Anything else, including the No default or a value that differs only in
			// letter case, selects position 1.
			if (pulseoxhidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
				mPulseOxHidden.setSelection(0);
			} else {
				mPulseOxHidden.setSelection(1);
			}
            EditText editThermAddr = (EditText) findViewById(R.id.thermaddr);
            editThermAddr.setText(thermaddr);
            if (thermhidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mThermHidden.setSelection(0);
            } else {
                mThermHidden.setSelection(1);
            }
            // Same mapping as the hide flags: an exact English_YesNoArray_Yes match selects
            // position 0, everything else position 1.
            if (thermcelcius.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mThermCelcius.setSelection(0);
            } else {
                mThermCelcius.setSelection(1);
            }
            EditText editCapnoAddr = (EditText) findViewById(R.id.capnoaddr);
            editCapnoAddr.setText(capnoaddr);
            if (capnohidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mCapnoHidden.setSelection(0);
            } else {
                mCapnoHidden.setSelection(1);
            }
            EditText editBPMAddr = (EditText) findViewById(R.id.bpmaddr);
            editBPMAddr.setText(bpmaddr);
            if (bpmhidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mBPMHidden.setSelection(0);
            } else {
                mBPMHidden.setSelection(1);
            }
            EditText editEKGAddr = (EditText) findViewById(R.id.ekgaddr);
            editEKGAddr.setText(ekgaddr);
            if (ekghidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mEKGHidden.setSelection(0);
            } else {
                mEKGHidden.setSelection(1);
            }
            EditText editGCMAddr = (EditText) findViewById(R.id.gcmaddr);
            editGCMAddr.setText(gcmaddr);
            if (gcmhidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mGCMHidden.setSelection(0);
            } else {
                mGCMHidden.setSelection(1);
            }
            EditText editFETALAddr = (EditText) findViewById(R.id.fetaladdr);
            editFETALAddr.setText(fetaladdr);
            if (fetalhidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mFETALHidden.setSelection(0);
            } else {
                mFETALHidden.setSelection(1);
            }
            EditText editGLUCOAddr = (EditText) findViewById(R.id.glucoaddr);
            editGLUCOAddr.setText(glucoaddr);
            if (glucohidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mGLUCOHidden.setSelection(0);
            } else {
                mGLUCOHidden.setSelection(1);
            }
            EditText editDOPPAddr = (EditText) findViewById(R.id.doppaddr);
            editDOPPAddr.setText(doppaddr);
            if (dopphidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mDOPPHidden.setSelection(0);
            } else {
                mDOPPHidden.setSelection(1);
            }
            EditText editSOUNDSAddr = (EditText) findViewById(R.id.soundsaddr);
            editSOUNDSAddr.setText(soundsaddr);
            if (soundshidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mSOUNDSHidden.setSelection(0);
            } else {
                mSOUNDSHidden.setSelection(1);
            }
            EditText editQBLAddr = (EditText) findViewById(R.id.qbladdr);
            editQBLAddr.setText(qbladdr);
            if (qblhidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mQBLHidden.setSelection(0);
            } else {
                mQBLHidden.setSelection(1);
            }
            EditText editLAPINSAddr = (EditText) findViewById(R.id.lapinsaddr);
            editLAPINSAddr.setText(lapinsaddr);
            if (lapinshidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mLAPINSHidden.setSelection(0);
            } else {
                mLAPINSHidden.setSelection(1);
            }
            EditText editPACEADJAddr = (EditText) findViewById(R.id.paceadjaddr);
            editPACEADJAddr.setText(paceadjaddr);
            if (paceadjhidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mPACEADJHidden.setSelection(0);
            } else {
                mPACEADJHidden.setSelection(1);
            }
            if (buildchangehidden.equals(getResources().getString(R.string.English_YesNoArray_Yes))) {
                mBuildChangeHidden.setSelection(0);
            } else {
                mBuildChangeHidden.setSelection(1);
            }
        } catch (FileNotFoundException e) {
			// Missing file: only a toast is shown. cloudconnectlimit keeps its initial 5 and the
			// widgets keep their layout values, so a later save writes those values as a new file.
			Toast.makeText(this,getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();		
		} catch (IOException e) {
			// Any other read failure lands here and also prints a stack trace to standard error.
			// This includes EOFException from an empty or truncated file and
			// UTFDataFormatException from badly encoded bytes.
			Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	@Override
		public boolean onSupportNavigateUp() {
			finish();
			return true;
		}
	
	
	/**
	 * Rebuilds the entire settings string from the current widgets and overwrites the file with
	 * it. It replaces any address that is not four characters with 0000 and shows the corrected
	 * values back in the fields. It then maps each spinner to an English yes or no token and
	 * concatenates every tag in a fixed order. Both checked exceptions from the write are caught
	 * and reported inside, so no IOException leaves the method despite its throws clause.
	 */
	public void hesssettingsupdate () throws IOException {
		String tofile;
		String updatedPulseOxAddr;
        String updatedPulseOxHidden;
        String updatedThermAddr;
        String updatedThermHidden;
        String updatedThermCelcius;
        String updatedCapnoAddr;
        String updatedCapnoHidden;
        String updatedBPMAddr;
        String updatedBPMHidden;
        String updatedEKGAddr;
        String updatedEKGHidden;
        String updatedGCMAddr;
        String updatedGCMHidden;
        String updatedFETALAddr;
        String updatedFETALHidden;
        String updatedGLUCOAddr;
        String updatedGLUCOHidden;
        String updatedDOPPAddr;
        String updatedDOPPHidden;
        String updatedSOUNDSAddr;
        String updatedSOUNDSHidden;
        String updatedQBLAddr;
        String updatedQBLHidden;
        String updatedLAPINSAddr;
        String updatedLAPINSHidden;
        String updatedPACEADJAddr;
        String updatedPACEADJHidden;
        String updatedBuildChangeHidden;
        String filename;
		
		
		// Looked up again rather than kept as fields. The content view set in onCreate is
		// unchanged, so these are the same views onCreate filled.
		EditText editPulseOxAddr = (EditText) findViewById(R.id.pulseoxaddr);
        EditText editThermAddr = (EditText) findViewById(R.id.thermaddr);
        EditText editCapnoAddr = (EditText) findViewById(R.id.capnoaddr);
        EditText editBPMAddr = (EditText) findViewById(R.id.bpmaddr);
        EditText editEKGAddr = (EditText) findViewById(R.id.ekgaddr);
        EditText editGCMAddr = (EditText) findViewById(R.id.gcmaddr);
        EditText editFETALAddr = (EditText) findViewById(R.id.fetaladdr);
        EditText editGLUCOAddr = (EditText) findViewById(R.id.glucoaddr);
        EditText editDOPPAddr = (EditText) findViewById(R.id.doppaddr);
        EditText editSOUNDSAddr = (EditText) findViewById(R.id.soundsaddr);
        EditText editQBLAddr = (EditText) findViewById(R.id.qbladdr);
        EditText editLAPINSAddr = (EditText) findViewById(R.id.lapinsaddr);
        EditText editPACEADJAddr = (EditText) findViewById(R.id.paceadjaddr);


        updatedPulseOxAddr = editPulseOxAddr.getText().toString();
		updatedThermAddr = editThermAddr.getText().toString();
        updatedCapnoAddr = editCapnoAddr.getText().toString();
        updatedBPMAddr = editBPMAddr.getText().toString();
        updatedEKGAddr = editEKGAddr.getText().toString();
        updatedGCMAddr = editGCMAddr.getText().toString();
        updatedFETALAddr = editFETALAddr.getText().toString();
        updatedGLUCOAddr = editGLUCOAddr.getText().toString();
        updatedDOPPAddr = editDOPPAddr.getText().toString();
        updatedSOUNDSAddr = editSOUNDSAddr.getText().toString();
        updatedQBLAddr = editQBLAddr.getText().toString();
        updatedLAPINSAddr = editLAPINSAddr.getText().toString();
        updatedPACEADJAddr = editPACEADJAddr.getText().toString();


        // Only the length is checked, not the characters. For example, ABCD or 12 3 pass
        // unchanged, while 123, 12345 and an empty field all become 0000.
        if (updatedPulseOxAddr.length() != 4){
			updatedPulseOxAddr = "0000";
		}
        if (updatedThermAddr.length() != 4){
			updatedThermAddr = "0000";
		}
        if (updatedCapnoAddr.length() != 4){
			updatedCapnoAddr = "0000";
		}
        if (updatedBPMAddr.length() != 4){
			updatedBPMAddr = "0000";
		}
        if (updatedEKGAddr.length() != 4){
			updatedEKGAddr = "0000";
		}
        if (updatedGCMAddr.length() != 4){
			updatedGCMAddr = "0000";
		}
        if (updatedFETALAddr.length() != 4){
			updatedFETALAddr = "0000";
		}
        if (updatedGLUCOAddr.length() != 4){
			updatedGLUCOAddr = "0000";
		}
        if (updatedDOPPAddr.length() != 4){
			updatedDOPPAddr = "0000";
		}
        if (updatedSOUNDSAddr.length() != 4){
			updatedSOUNDSAddr = "0000";
		}
        if (updatedQBLAddr.length() != 4){
			updatedQBLAddr = "0000";
		}
        if (updatedLAPINSAddr.length() != 4){
			updatedLAPINSAddr = "0000";
		}
        if (updatedPACEADJAddr.length() != 4){
			updatedPACEADJAddr = "0000";
		}

        // Writing the normalised values back makes each field show what is actually saved, so a
        // rejected entry visibly turns into 0000.
        editPulseOxAddr.setText(String.valueOf(updatedPulseOxAddr));
        editThermAddr.setText(String.valueOf(updatedThermAddr));
        editCapnoAddr.setText(String.valueOf(updatedCapnoAddr));
        editBPMAddr.setText(String.valueOf(updatedBPMAddr));
        editEKGAddr.setText(String.valueOf(updatedEKGAddr));
        editGCMAddr.setText(String.valueOf(updatedGCMAddr));
        editFETALAddr.setText(String.valueOf(updatedFETALAddr));
        editGLUCOAddr.setText(String.valueOf(updatedGLUCOAddr));
        editDOPPAddr.setText(String.valueOf(updatedDOPPAddr));
        editSOUNDSAddr.setText(String.valueOf(updatedSOUNDSAddr));
        editQBLAddr.setText(String.valueOf(updatedQBLAddr));
        editLAPINSAddr.setText(String.valueOf(updatedLAPINSAddr));
        editPACEADJAddr.setText(String.valueOf(updatedPACEADJAddr));

        // Each flag starts as the English no token and becomes the English yes token only when the
        // spinner's selected text equals YesNoArray_Yes. The test uses the YesNoArray_Yes
        // resource, but the stored value is one of the English_ resources. The file therefore
        // always holds one of the two English_ strings, which is what onCreate compares against.
        updatedPulseOxHidden = getResources().getString(R.string.English_YesNoArray_No);
		if (mPulseOxHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
			updatedPulseOxHidden = getResources().getString(R.string.English_YesNoArray_Yes);
		} 
        updatedThermHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mThermHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedThermHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedThermCelcius = getResources().getString(R.string.English_YesNoArray_No);
        if (mThermCelcius.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedThermCelcius = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedCapnoHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mCapnoHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedCapnoHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedBPMHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mBPMHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedBPMHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedEKGHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mEKGHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedEKGHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedGCMHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mGCMHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedGCMHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedFETALHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mFETALHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedFETALHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedGLUCOHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mGLUCOHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedGLUCOHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedDOPPHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mDOPPHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedDOPPHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedSOUNDSHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mSOUNDSHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedSOUNDSHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedQBLHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mQBLHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedQBLHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedLAPINSHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mLAPINSHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedLAPINSHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
        updatedPACEADJHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mPACEADJHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedPACEADJHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }


        // Same mapping as the flags above, for the one flag without an address.
        updatedBuildChangeHidden = getResources().getString(R.string.English_YesNoArray_No);
        if (mBuildChangeHidden.getSelectedItem().toString().equals(getResources().getString(R.string.YesNoArray_Yes))) {
            updatedBuildChangeHidden = getResources().getString(R.string.English_YesNoArray_Yes);
        }
		
				 
		// Must match the name read in onCreate.
		filename = "hesssettings.txt";

		// deviceallowed is always written as Yes, and onCreate does not read it back. Tag order in
		// this string does not matter to loading, because getXMLTagContents searches the whole
		// string for each tag. Values go in without escaping, so they must not contain any of
		// these tag texts for the next load to split them as intended.
		tofile = "<deviceallowed>Yes</deviceallowed>";
		// Copies the value loaded in onCreate, so it survives every save from this screen.
		tofile = tofile + "<cloudconnectlimit>" + cloudconnectlimit + "</cloudconnectlimit>";
		tofile = tofile + "<pulseoxaddr>" + updatedPulseOxAddr + "</pulseoxaddr>";
		tofile = tofile + "<pulseoxhidden>" + updatedPulseOxHidden + "</pulseoxhidden>";
        tofile = tofile + "<thermaddr>" + updatedThermAddr + "</thermaddr>";
        tofile = tofile + "<thermhidden>" + updatedThermHidden + "</thermhidden>";
        tofile = tofile + "<thermcelcius>" + updatedThermCelcius + "</thermcelcius>";
        tofile = tofile + "<capnoaddr>" + updatedCapnoAddr + "</capnoaddr>";
        tofile = tofile + "<capnohidden>" + updatedCapnoHidden + "</capnohidden>";
        tofile = tofile + "<bpmaddr>" + updatedBPMAddr + "</bpmaddr>";
        tofile = tofile + "<bpmhidden>" + updatedBPMHidden + "</bpmhidden>";
        tofile = tofile + "<ekgaddr>" + updatedEKGAddr + "</ekgaddr>";
        tofile = tofile + "<ekghidden>" + updatedEKGHidden + "</ekghidden>";
        tofile = tofile + "<gcmaddr>" + updatedGCMAddr + "</gcmaddr>";
        tofile = tofile + "<gcmhidden>" + updatedGCMHidden + "</gcmhidden>";
        tofile = tofile + "<fetaladdr>" + updatedFETALAddr + "</fetaladdr>";
        tofile = tofile + "<fetalhidden>" + updatedFETALHidden + "</fetalhidden>";
        tofile = tofile + "<glucoaddr>" + updatedGLUCOAddr + "</glucoaddr>";
        tofile = tofile + "<glucohidden>" + updatedGLUCOHidden + "</glucohidden>";
        tofile = tofile + "<doppaddr>" + updatedDOPPAddr + "</doppaddr>";
        tofile = tofile + "<dopphidden>" + updatedDOPPHidden + "</dopphidden>";
        tofile = tofile + "<soundsaddr>" + updatedSOUNDSAddr + "</soundsaddr>";
        tofile = tofile + "<soundshidden>" + updatedSOUNDSHidden + "</soundshidden>";
        tofile = tofile + "<qbladdr>" + updatedQBLAddr + "</qbladdr>";
        tofile = tofile + "<qblhidden>" + updatedQBLHidden + "</qblhidden>";
        tofile = tofile + "<lapinsaddr>" + updatedLAPINSAddr + "</lapinsaddr>";
        tofile = tofile + "<lapinshidden>" + updatedLAPINSHidden + "</lapinshidden>";
        tofile = tofile + "<paceadjaddr>" + updatedPACEADJAddr + "</paceadjaddr>";
        tofile = tofile + "<paceadjhidden>" + updatedPACEADJHidden + "</paceadjhidden>";

        tofile = tofile + "<buildchangehidden>" + updatedBuildChangeHidden + "</buildchangehidden>";

        try {
			// MODE_PRIVATE replaces any existing content rather than appending, so the string
			// built above becomes the whole file. The single writeUTF here matches the single
			// readUTF in onCreate.
			DataOutputStream dos = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));	
			try {
				// writeUTF stores a two-byte length and then the modified UTF-8 bytes. If the
				// encoded text exceeds 65535 bytes, it throws UTFDataFormatException, which is
				// caught below as an IOException. The finally closes the stream whether or not the
				// write succeeded.
				dos.writeUTF(tofile);
			} finally {
				dos.close();
			}
			// Shown only after close returns, so an exception from closing reaches the error
			// toasts below instead.
			Toast.makeText(this, getResources().getString(R.string.System_SettingsUpdated), Toast.LENGTH_SHORT).show();		
		} catch (FileNotFoundException e) {
			// openFileOutput throws this when the file cannot be opened or created; nothing is
			// written then.
			Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();		
		} catch (IOException e) {
			Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	} 
	
	
  	/**
  	 * Has the public void method shape with one View parameter that Android requires for a handler
  	 * named in a layout's onClick attribute; the view argument is unused. The try is needed only
  	 * because hesssettingsupdate declares IOException, which it already catches itself.
  	 */
  	public void onSettingsUpdateClick(View v) {
		try {
			hesssettingsupdate();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the text between the first occurrence of startTag and the first occurrence of
	 * endTag, or null if either tag is absent. For data <a>12</a><b>7</b> with tags <a> and </a>,
	 * taStart is 0 and taEnd is 5, so substring(0 + 3, 5) gives 12. The angle brackets are part of
	 * the search text, so a tag cannot be found inside a longer tag name. data must not be null.
	 */
	public String getXMLTagContents(String data,String startTag,String endTag) {
		int taStart;
		int taEnd;
		String tagContents = null;
		taStart = data.indexOf(startTag);
		taEnd = data.indexOf(endTag);
		// Both searches must succeed. If endTag occurs before the end of startTag, substring
		// throws StringIndexOutOfBoundsException instead of returning null.
		if ((taStart >= 0) && (taEnd >= 0)) {
			tagContents = data.substring(taStart+startTag.length(),taEnd);
		}
		return tagContents;	
	}
}
