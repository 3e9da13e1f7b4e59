/*
 * Main vitals screen that checks Bluetooth, prepares a local SQLite trends table, and shows or
 * hides one group of views per monitored device according to a settings file. onCreate opens the
 * database, deletes rows flagged for deletion and reads device address tags, while onResume
 * rereads the same file every time the screen returns and applies the hidden flags to the layout.
 * Both lifecycle methods pull values out of the file text with getXMLTagContents, a plain
 * substring search on start and end tags. Per-device click handlers open separate
 * advanced-settings screens, and onDestroy closes the database opened in onCreate.
 */
package com.example.android.hess_v1_r1_mx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class hess_main_activity extends ActionBarActivity {

    /**
     * Logging tag built from the class name at runtime, so it follows the class if it is renamed.
     */
    private final static String TAG = hess_main_activity.class.getSimpleName();

    /**
     * The 16-bit Generic Access service UUID, 0x1800, expanded onto the standard Bluetooth base
     * UUID; it is public so other classes can reference it.
     */
    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final int advertiseTimeout = 1500;

    private Toolbar toolbar;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Initialised when the activity object is constructed, not when advertising starts.
     */
    private long advertiseStarted = System.currentTimeMillis();
    /**
     * Gate for transmit clicks; onResume sets it back to true only after transmitClickDelay
     * milliseconds have passed since clickWait.
     */
    boolean transmitClickable = true;
    /**
     * Delay in milliseconds, compared against the gap between clickWait and the current time in
     * onResume.
     */
    int transmitClickDelay = 1000;
    /**
     * Reference time for the click delay; it starts at construction time, so the first resume
     * within a second of creation leaves transmitClickable at its initial true.
     */
    long clickWait = System.currentTimeMillis();
    char deviceType = 0;
    char transactionType = 0;
    char deviceAddressMSB = 0;
    char deviceAddressLSB = 0;
    /**
     * Opened in onCreate only when Bluetooth is on, so it stays null on the path that finishes
     * early; onDestroy depends on that null check.
     */
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "TrendsDB";
    /**
     * Reused buffer for each SQL statement, so it holds only the last statement run.
     */
    private String dbQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView and findViewById, as the Activity contract requires
        // super.onCreate first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_main_vitals);
        // The toolbar has to come from the inflated layout before it can be installed as the
        // support action bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter may be null on hardware without Bluetooth, which is why the next lines test
        // it before any use.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The advertiser is looked up only when an adapter exists, otherwise the field is set to
        // null instead of calling through a null reference.
        mBluetoothLeAdvertiser = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
        // A missing adapter and a disabled adapter take the same path: ask the system to enable
        // Bluetooth and close this screen, so no database or settings work happens.
        if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()){
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivity(enableBtIntent);
            // finish does not return from onCreate; the else branch is what keeps the rest of the
            // setup from running.
            this.finish();
        }
        else {
            //init trends database
            db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            //create trends table
            dbQuery = "CREATE TABLE IF NOT EXISTS Trends(" +
                    "Type VARCHAR," +
                    "Scenario VARCHAR," +
                    "Name VARCHAR," +
                    "Tags TEXT," +
                    "Changed VARCHAR);";
            // CREATE TABLE IF NOT EXISTS makes this safe on every launch; it has to run before the
            // DELETE below, which would fail on a fresh install with no table.
            db.execSQL(dbQuery);
            //remove trends marked for deletion
            dbQuery = "DELETE FROM Trends WHERE Changed='D';";
            // Rows whose Changed column is 'D' are purged on each creation of this screen, so
            // deletion is deferred until the next start rather than done when the row is flagged.
            db.execSQL(dbQuery);

            // Starts as a single space rather than null so that getXMLTagContents can always call
            // indexOf; if the file cannot be read, every tag lookup then simply returns null.
            String data = " ";
            String filename = "hesssettings.txt";
            try{
                // openFileInput reads from this app's private files directory; readUTF expects the
                // two-byte length prefix followed by modified UTF-8 that DataOutputStream.writeUTF
                // produces.
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                try {
                    // readUTF reads one string only, so all settings must be stored in that single
                    // string.
                    data = dis.readUTF();
                } finally {
                    // The inner finally closes the stream even when readUTF throws, and the
                    // exception still reaches the outer catch blocks.
                    dis.close();
                }
            } catch(FileNotFoundException e) {
                // A missing file is reported with a short toast and startup continues with the
                // default text, so a first run without settings still reaches the layout.
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
            } catch(IOException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // this block handles every other read error, such as a truncated or wrongly
                // encoded file.
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

    //read device address strings from settings
    String pulseoxfetaladdr = getXMLTagContents(data, "<pulseoxaddr>", "</pulseoxaddr>");
    // Each lookup yields null when its start or end tag is absent, including whenever the file was
    // not read and data is still the single space.
    String thermfetaladdr = getXMLTagContents(data, "<thermaddr>", "</thermaddr>");
    String capnofetaladdr = getXMLTagContents(data, "<capnoaddr>", "</capnoaddr>");
    String bpmfetaladdr = getXMLTagContents(data, "<bpmaddr>", "</bpmaddr>");
    String ekgfetaladdr = getXMLTagContents(data, "<ekgaddr>", "</ekgaddr>");
    String gcmfetaladdr = getXMLTagContents(data, "<gcmaddr>", "</gcmaddr>");
    String confetaladdr = getXMLTagContents(data, "<fetaladdr>", "</fetaladdr>");
    String glucofetaladdr = getXMLTagContents(data, "<glucoaddr>", "</glucoaddr>");
    String dopplerfetaladdr = getXMLTagContents(data, "<doppaddr>", "</doppaddr>");
    String soundsfetaladdr = getXMLTagContents(data, "<soundsaddr>", "</soundsaddr>");
    String qblfetaladdr = getXMLTagContents(data, "<qbladdr>", "</qbladdr>");
    String lapinsfetaladdr = getXMLTagContents(data, "<lapinsaddr>", "</lapinsaddr>");
    String paceadjfetaladdr = getXMLTagContents(data, "<paceadjaddr>", "</paceadjaddr>");

        }


    }

    @Override
    protected void onResume() {
        // The click-delay check runs on every resume, before the Bluetooth checks, so it applies
        // even when the screen is about to close.
        super.onResume();
        //re-enable transmit clicks once the delay timer has expired
        if(clickWait+transmitClickDelay<System.currentTimeMillis()) {
            // Example: with clickWait at 5000 and now at 6200, 5000 + 1000 = 6000 is below 6200,
            // so clicks are re-enabled; at exactly 6000 the strict comparison leaves the flag
            // unchanged.
            transmitClickable=true;
        }

        // Bluetooth is checked again here because the user can turn it off while another screen is
        // in front; the screen closes instead of drawing the layout.
        if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()){
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivity(enableBtIntent);
            this.finish();
        }
        else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
            // Ending here also skips the settings read, so the layout keeps whatever visibility it
            // had.
            finish();
        }

        else{
            // The settings file is read again on every resume, not cached from onCreate, so the
            // layout always reflects the file's current contents when the screen comes back.
            String data = " ";
            String filename = "hesssettings.txt";
            try{
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                try {
                    data = dis.readUTF();
                } finally {
                    dis.close();
                }
            } catch(FileNotFoundException e) {
                // As in onCreate, a failed read leaves data as a single space, so every hidden
                // flag below falls back to No and every device group is shown.
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
            } catch(IOException e) {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            //read device address strings and visibility settings
            String pulseoxfetaladdr = getXMLTagContents(data, "<pulseoxaddr>", "</pulseoxaddr>");
            // Each hidden flag defaults to the No resource string when its tag is missing, which
            // keeps the equals calls below from running on null.
            String pulseoxhidden = getXMLTagContents(data, "<pulseoxhidden>", "</pulseoxhidden>");
            if(pulseoxhidden==null){
                // The default is the same resource string that the visibility checks compare
                // against, so a missing tag always means the group is visible.
                pulseoxhidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String thermfetaladdr = getXMLTagContents(data, "<thermaddr>", "</thermaddr>");
            String thermhidden = getXMLTagContents(data, "<thermhidden>", "</thermhidden>");
            if(thermhidden==null){
                thermhidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            // Read with the same No default as the hidden flags, although the layout code in this
            // method does not branch on it.
            String thermcelcius = getXMLTagContents(data, "<thermcelcius>", "</thermcelcius>");
            if(thermcelcius==null){
                thermcelcius = getResources().getString(R.string.English_YesNoArray_No);
            }
            String capnofetaladdr = getXMLTagContents(data, "<capnoaddr>", "</capnoaddr>");
            String capnohidden = getXMLTagContents(data, "<capnohidden>", "</capnohidden>");
            if(capnohidden==null){
                capnohidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String bpmfetaladdr = getXMLTagContents(data, "<bpmaddr>", "</bpmaddr>");
            String bpmhidden = getXMLTagContents(data, "<bpmhidden>", "</bpmhidden>");
            if(bpmhidden==null){
                bpmhidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String ekgfetaladdr = getXMLTagContents(data, "<ekgaddr>", "</ekgaddr>");
            String ekghidden = getXMLTagContents(data, "<ekghidden>", "</ekghidden>");
            if(ekghidden==null){
                ekghidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String gcmfetaladdr = getXMLTagContents(data, "<gcmaddr>", "</gcmaddr>");
            String gcmhidden = getXMLTagContents(data, "<gcmhidden>", "</gcmhidden>");
            if(gcmhidden==null){
                gcmhidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            // The fetalhidden flag controls three groups at once further down: the con group and
            // both FHR groups.
            String confetaladdr = getXMLTagContents(data, "<fetaladdr>", "</fetaladdr>");
            String fetalhidden = getXMLTagContents(data, "<fetalhidden>", "</fetalhidden>");
            if(fetalhidden==null){
                fetalhidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String glucofetaladdr = getXMLTagContents(data, "<glucoaddr>", "</glucoaddr>");
            String glucohidden = getXMLTagContents(data, "<glucohidden>", "</glucohidden>");
            if(glucohidden==null){
                glucohidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String dopplerfetaladdr = getXMLTagContents(data, "<doppaddr>", "</doppaddr>");
            String dopphidden = getXMLTagContents(data, "<dopphidden>", "</dopphidden>");
            if(dopphidden==null){
                dopphidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String soundsfetaladdr = getXMLTagContents(data, "<soundsaddr>", "</soundsaddr>");
            String soundshidden = getXMLTagContents(data, "<soundshidden>", "</soundshidden>");
            if(soundshidden==null){
                soundshidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String qblfetaladdr = getXMLTagContents(data, "<qbladdr>", "</qbladdr>");
            String qblhidden = getXMLTagContents(data, "<qblhidden>", "</qblhidden>");
            if(qblhidden==null){
                qblhidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String lapinsfetaladdr = getXMLTagContents(data, "<lapinsaddr>", "</lapinsaddr>");
            String lapinshidden = getXMLTagContents(data, "<lapinshidden>", "</lapinshidden>");
            if(lapinshidden==null){
                lapinshidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            String paceadjfetaladdr = getXMLTagContents(data, "<paceadjaddr>", "</paceadjaddr>");
            String paceadjhidden = getXMLTagContents(data, "<paceadjhidden>", "</paceadjhidden>");
            if(paceadjhidden==null){
                paceadjhidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            // Defaulted like the others so it is never null, though no view below changes with it.
            String buildchangehidden = getXMLTagContents(data, "<buildchangehidden>", "</buildchangehidden>");
            if(buildchangehidden==null){
                buildchangehidden=getResources().getString(R.string.English_YesNoArray_No);
            }

            //set visibility parameters based on settings
            if(pulseoxhidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.pulseoxlabel).setVisibility(View.VISIBLE);
                findViewById(R.id.pulseoxlinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedPulseOxButton).setVisibility(View.VISIBLE);
                findViewById(R.id.pulseoxdivider).setVisibility(View.VISIBLE);
            }
            else{
                // GONE rather than INVISIBLE, so hidden groups free their space and the remaining
                // ones close up.
                findViewById(R.id.pulseoxlabel).setVisibility(View.GONE);
                findViewById(R.id.pulseoxlinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedPulseOxButton).setVisibility(View.GONE);
                findViewById(R.id.pulseoxdivider).setVisibility(View.GONE);
            }
            // Each device repeats the same four-view pattern of label, linear layout, advanced
            // button and divider; a new device needs its own flag lookup above and its own block
            // here.
            if(thermhidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.thermlabel).setVisibility(View.VISIBLE);
                findViewById(R.id.thermlinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedThermometerButton).setVisibility(View.VISIBLE);
                findViewById(R.id.thermdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.thermlabel).setVisibility(View.GONE);
                findViewById(R.id.thermlinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedThermometerButton).setVisibility(View.GONE);
                findViewById(R.id.thermdivider).setVisibility(View.GONE);
            }
            if(capnohidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.capnolabel).setVisibility(View.VISIBLE);
                findViewById(R.id.capnolinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedCapnoButton).setVisibility(View.VISIBLE);
                findViewById(R.id.capnodivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.capnolabel).setVisibility(View.GONE);
                findViewById(R.id.capnolinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedCapnoButton).setVisibility(View.GONE);
                findViewById(R.id.capnodivider).setVisibility(View.GONE);
            }
            if(bpmhidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.bplabel).setVisibility(View.VISIBLE);
                findViewById(R.id.bplinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedBPMButton).setVisibility(View.VISIBLE);
                findViewById(R.id.bpdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.bplabel).setVisibility(View.GONE);
                findViewById(R.id.bplinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedBPMButton).setVisibility(View.GONE);
                findViewById(R.id.bpdivider).setVisibility(View.GONE);
            }
            if(ekghidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.ekglabel).setVisibility(View.VISIBLE);
                findViewById(R.id.ekglinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedEKGButton).setVisibility(View.VISIBLE);
                findViewById(R.id.ekgdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.ekglabel).setVisibility(View.GONE);
                findViewById(R.id.ekglinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedEKGButton).setVisibility(View.GONE);
                findViewById(R.id.ekgdivider).setVisibility(View.GONE);
            }
            if(gcmhidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.gcmlabel).setVisibility(View.VISIBLE);
                findViewById(R.id.gcmlinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedGCMButton).setVisibility(View.VISIBLE);
                findViewById(R.id.gcmdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.gcmlabel).setVisibility(View.GONE);
                findViewById(R.id.gcmlinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedGCMButton).setVisibility(View.GONE);
                findViewById(R.id.gcmdivider).setVisibility(View.GONE);
            }
            // One flag drives twelve views: the con group and both fetal heart-rate groups are
            // shown or hidden together.
            if(fetalhidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.conlabel).setVisibility(View.VISIBLE);
                findViewById(R.id.conlinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedConButton).setVisibility(View.VISIBLE);
                findViewById(R.id.condivider).setVisibility(View.VISIBLE);
                findViewById(R.id.fhr1label).setVisibility(View.VISIBLE);
                findViewById(R.id.fhr1linearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedFHR1Button).setVisibility(View.VISIBLE);
                findViewById(R.id.fhr1divider).setVisibility(View.VISIBLE);
                findViewById(R.id.fhr2label).setVisibility(View.VISIBLE);
                findViewById(R.id.fhr2linearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedFHR2Button).setVisibility(View.VISIBLE);
                findViewById(R.id.fhr2divider).setVisibility(View.VISIBLE);
            }
            else{
                // Hiding mirrors the showing branch view for view, so no member of the three
                // groups is left visible when the flag is set.
                findViewById(R.id.conlabel).setVisibility(View.GONE);
                findViewById(R.id.conlinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedConButton).setVisibility(View.GONE);
                findViewById(R.id.condivider).setVisibility(View.GONE);
                findViewById(R.id.fhr1label).setVisibility(View.GONE);
                findViewById(R.id.fhr1linearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedFHR1Button).setVisibility(View.GONE);
                findViewById(R.id.fhr1divider).setVisibility(View.GONE);
                findViewById(R.id.fhr2label).setVisibility(View.GONE);
                findViewById(R.id.fhr2linearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedFHR2Button).setVisibility(View.GONE);
                findViewById(R.id.fhr2divider).setVisibility(View.GONE);
            }
            if(glucohidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.glucolabel).setVisibility(View.VISIBLE);
                findViewById(R.id.glucolinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedGLUCOButton).setVisibility(View.VISIBLE);
                findViewById(R.id.glucodivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.glucolabel).setVisibility(View.GONE);
                findViewById(R.id.glucolinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedGLUCOButton).setVisibility(View.GONE);
                findViewById(R.id.glucodivider).setVisibility(View.GONE);
            }
            if(dopphidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.dopplabel).setVisibility(View.VISIBLE);
                findViewById(R.id.dopplinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedDOPPButton).setVisibility(View.VISIBLE);
                findViewById(R.id.doppdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.dopplabel).setVisibility(View.GONE);
                findViewById(R.id.dopplinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedDOPPButton).setVisibility(View.GONE);
                findViewById(R.id.doppdivider).setVisibility(View.GONE);
            }
            if(soundshidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.soundslabel).setVisibility(View.VISIBLE);
                findViewById(R.id.soundslinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedSOUNDSButton).setVisibility(View.VISIBLE);
                findViewById(R.id.soundsdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.soundslabel).setVisibility(View.GONE);
                findViewById(R.id.soundslinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedSOUNDSButton).setVisibility(View.GONE);
                findViewById(R.id.soundsdivider).setVisibility(View.GONE);
            }
            if(qblhidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.qbllabel).setVisibility(View.VISIBLE);
                findViewById(R.id.qbllinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedQBLButton).setVisibility(View.VISIBLE);
                findViewById(R.id.qbldivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.qbllabel).setVisibility(View.GONE);
                findViewById(R.id.qbllinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedQBLButton).setVisibility(View.GONE);
                findViewById(R.id.qbldivider).setVisibility(View.GONE);
            }
            // Both branches set every view explicitly, because the views keep their last state
            // across resumes and a group hidden earlier must be shown again when its flag changes
            // back.
            if(lapinshidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.lapinslabel).setVisibility(View.VISIBLE);
                findViewById(R.id.lapinslinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedLAPINSButton).setVisibility(View.VISIBLE);
                findViewById(R.id.lapinsdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.lapinslabel).setVisibility(View.GONE);
                findViewById(R.id.lapinslinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedLAPINSButton).setVisibility(View.GONE);
                findViewById(R.id.lapinsdivider).setVisibility(View.GONE);
            }
            if(paceadjhidden.equals(getResources().getString(R.string.English_YesNoArray_No))){
                findViewById(R.id.paceadjlabel).setVisibility(View.VISIBLE);
                findViewById(R.id.paceadjlinearlayout).setVisibility(View.VISIBLE);
                findViewById(R.id.AdvancedPACEADJButton).setVisibility(View.VISIBLE);
                findViewById(R.id.paceadjdivider).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.paceadjlabel).setVisibility(View.GONE);
                findViewById(R.id.paceadjlinearlayout).setVisibility(View.GONE);
                findViewById(R.id.AdvancedPACEADJButton).setVisibility(View.GONE);
                findViewById(R.id.paceadjdivider).setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onPause() {
        // Does nothing beyond the base class; no state is saved here, since onResume rebuilds the
        // layout from the settings file each time.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // db is null when onCreate took the Bluetooth-off branch, so the check prevents a call on
        // a database that was never opened.
        if (db != null) {
            db.close();
        }
    }

    //opens the advanced settings for pulseox
    public void onAdvancedPulseOxClick(View v){
        // The new screen is started without finishing this one, so pressing Back returns here and
        // onResume rereads the settings and reapplies visibility.
        Intent intent = new Intent(this, hess_advpulseox_activity.class);
        startActivity(intent);
    }

    public void onAdvancedThermometerClick(View v){
        Intent intent = new Intent(this, hess_advtherm_activity.class);
        startActivity(intent);
    }

    public void onAdvancedCapnoClick(View v){
        Intent intent = new Intent(this, hess_advcapno_activity.class);
        startActivity(intent);
    }

    public void onAdvancedBPMClick(View v){
        Intent intent = new Intent(this, hess_advbpm_activity.class);
        startActivity(intent);
    }

    public void onAdvancedEKGClick(View v){
        Intent intent = new Intent(this, hess_advekg_activity.class);
        startActivity(intent);
    }

    public void onAdvancedGCMClick(View v){
        Intent intent = new Intent(this, hess_advgcm_activity.class);
        startActivity(intent);
    }

    /**
     * Opens the con screen; the two FHR handlers below open their own screens even though all
     * three share one visibility flag.
     */
    public void onAdvancedCONClick(View v){
        Intent intent = new Intent(this, hess_advcon_activity.class);
        startActivity(intent);
    }

    //opens the advanced settings for fhr1
    public void onAdvancedFHR1Click(View v){
        // Like every handler here, it ignores the clicked view and only picks the target screen by
        // class.
        Intent intent = new Intent(this, hess_advfhr1_activity.class);
        startActivity(intent);
    }

    public void onAdvancedFHR2Click(View v){
        Intent intent = new Intent(this, hess_advfhr2_activity.class);
        startActivity(intent);
    }

    public void onAdvancedGLUCOClick(View v){
        Intent intent = new Intent(this, hess_advgluco_activity.class);
        startActivity(intent);
    }

    public void onAdvancedDOPPClick(View v){
        Intent intent = new Intent(this, hess_advdopp_activity.class);
        startActivity(intent);
    }

    public void onAdvancedSOUNDSClick(View v){
        Intent intent = new Intent(this, hess_advsounds_activity.class);
        startActivity(intent);
    }

    public void onAdvancedQBLClick(View v){
        Intent intent = new Intent(this, hess_advqbl_activity.class);
        startActivity(intent);
    }

    public void onAdvancedLAPINSClick(View v){
        Intent intent = new Intent(this, hess_advlapins_activity.class);
        startActivity(intent);
    }

    public void onAdvancedPACEADJClick(View v){
        // Same pattern as the other handlers: one explicit intent per device button, with no
        // extras passed.
        Intent intent = new Intent(this, hess_advpaceadj_activity.class);
        startActivity(intent);
    }


    //returns the contents of an xml tag
    public String getXMLTagContents(String data, String startTag, String endTag){
        //null if either tag is not found
        String tagContents = null;
        // Finds only the first occurrence of each tag, so a repeated tag returns the text after
        // the first start tag up to the first end tag.
        int taStart = data.indexOf(startTag);
        // The end tag is searched from the start of the text, not from after the start tag, so the
        // first end tag must lie at or after the end of the first start tag for substring to
        // accept the range.
        int taEnd = data.indexOf(endTag);
        // Both tags must be present; if either indexOf returns -1 the result stays null, which
        // callers use as "setting absent".
        if(taStart >= 0 && taEnd >= 0) {
            // Example: for data "<thermaddr>AB</thermaddr>", taStart is 0, the start tag is 11
            // characters long and taEnd is 13, so substring(11, 13) returns "AB"; an empty element
            // returns an empty string, not null.
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }
        // Returned text is not unescaped or trimmed, so spaces or entities inside the tag are kept
        // exactly as stored.
        return tagContents;
    }


}
