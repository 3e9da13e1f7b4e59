/*
 * Serves as the launch screen, and it requires an enabled Bluetooth adapter; otherwise it asks the
 * system to turn Bluetooth on and closes itself. When Bluetooth is on, onCreate shows a disclaimer
 * dialog, opens the private TrendsDB database with its Trends table, and reads the private
 * settings file, creating it with default tags if it is missing. Both onCreate and onResume pull
 * the buildchangehidden tag from that file with getXMLTagContents to show or hide the
 * build-scenarios button. Menu items and buttons start the about, settings, scenarios and main
 * activities, and onDestroy closes the database that onCreate opened.
 */
package com.example.android.hess_v1_r1_mx;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class hess_start_activity extends ActionBarActivity {
    private final static String TAG = "hess_start_activity";

    public static final ParcelUuid GENERICACCESS_SERVICE = ParcelUuid.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final String DATABASE_NAME = "TrendsDB";

    /**
     * Opened in onCreate only on the Bluetooth-enabled path, so it can still be null when
     * onDestroy runs.
     */
    private SQLiteDatabase db;
    private String dbQuery;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hess_start_page);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The advertiser is fetched only when an adapter exists; a device without Bluetooth leaves
        // both fields null, and the checks below treat that like disabled Bluetooth.
        mBluetoothLeAdvertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;

        // Without an enabled adapter the else branch asks the user to turn Bluetooth on and
        // finishes this activity, so nothing below, including the database, is set up.
        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
            AlertDialog.Builder actionAgree = new AlertDialog.Builder(this);
            String dialogTitle = "Disclaimer";
            String dialogMessage = "PLEASE READ AND AGREE";
            // The property gives the platform line separator, which breaks the message into
            // paragraphs.
            dialogMessage = dialogMessage + System.getProperty("line.separator");
            dialogMessage = dialogMessage + "This version of the HESS is Freeware and is available for use without charge. " +
                    "Modifying, copying, making derivative works from, reverse engineering or selling the HESS Freeware is prohibited.";
            dialogMessage = dialogMessage + System.getProperty("line.separator");
            dialogMessage = dialogMessage + System.getProperty("line.separator");
            dialogMessage = dialogMessage + System.getProperty("line.separator");
            dialogMessage = dialogMessage + "DISCLAIMER";
            dialogMessage = dialogMessage + System.getProperty("line.separator");
            dialogMessage = dialogMessage + "The information in the HESS is not intended or implied to be a substitute for " +
                    "professional medical expertise, advice, diagnosis or treatment. There is no representation and no " +
                    "responsibility for the accuracy of information contained within the HESS. The HESS is only intended to be used as " +
                    "an instructional aide by qualified medical educational professionals.";
            actionAgree.setTitle(dialogTitle);
            actionAgree.setMessage(dialogMessage);
            // The agree handler is empty: pressing it only dismisses the dialog and leaves the
            // activity running.
            actionAgree.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            // Cancel closes this activity, declining the disclaimer.
            actionAgree.setNegativeButton(getResources().getString(R.string.Dialog_Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    hess_start_activity.this.finish();
                }
            });
            // show() does not block, so the database and settings work below runs before the user
            // answers the dialog.
            actionAgree.show();
            db = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            // Create the database table if it does not already exist.
            dbQuery = "CREATE TABLE IF NOT EXISTS Trends(Type VARCHAR,Scenario VARCHAR,Name VARCHAR,Tags TEXT,Changed VARCHAR);";
            // IF NOT EXISTS keeps the statement harmless on every launch after the first.
            db.execSQL(dbQuery);
            String filename = "hesssettings.txt";
            // A single space contains no tags, so if reading fails the tag lookup below returns
            // null and the default applies.
            String settingsdata = " ";
            try {
                DataInputStream dis = new DataInputStream(openFileInput(filename));
                try {
                    // readUTF expects the two-byte length prefix that writeUTF adds in
                    // createnewsettingsfile, so the file must be written that way.
                    settingsdata = dis.readUTF();
                } finally {
                    dis.close();
                }
            } catch (FileNotFoundException fdex) {
                try {
                    createnewsettingsfile();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            } catch (IOException iex) {
                Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                iex.printStackTrace();
            }
            String buildchangehidden = getXMLTagContents(settingsdata, "<buildchangehidden>", "</buildchangehidden>");
            if (buildchangehidden == null) {
                buildchangehidden = getResources().getString(R.string.English_YesNoArray_No);
            }
            // The button stays visible when the tag content equals the No string resource, which
            // includes the just-defaulted case of a missing file or tag; any other value hides it.
            if (buildchangehidden.equals(getResources().getString(R.string.English_YesNoArray_No))) {
                findViewById(R.id.BuildScenariosButton).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.BuildScenariosButton).setVisibility(View.GONE);
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hess_start_toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Defaults to true so the three handled items report the click as consumed; every other
        // item is passed to the superclass.
        boolean result = true;

        if (id == R.id.action_about) {
            hessaboutpage();
        } else if (id == R.id.action_scenarios) {
            hessscenariospage();
        } else if (id == R.id.action_settings) {
            hesssettingspage();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void hessaboutpage() {
        Intent intent = new Intent(this, hess_about_activity.class);
        startActivity(intent);
    }

    public void hesssettingspage() {
        Intent intent = new Intent(this, hess_settings_activity.class);
        startActivity(intent);
    }

    public void hessscenariospage() {
        Intent intent = new Intent(this, hess_scenarios_activity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // onResume also runs right after onCreate and whenever the user comes back from another
        // screen, so Bluetooth state and the settings file are checked again here and changes made
        // elsewhere take effect.
        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
            // A device that lacks Bluetooth LE support is told so and the activity closes.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.System_NoLESupport), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                String filename = "hesssettings.txt";
                String settingsdata = " ";
                try {
                    DataInputStream dis = new DataInputStream(openFileInput(filename));
                    try {
                        settingsdata = dis.readUTF();
                    } finally {
                        dis.close();
                    }
                } catch (FileNotFoundException fdex) {
                    // Unlike onCreate, a missing file here only shows an error message and does
                    // not create the file.
                    Toast.makeText(this, getResources().getString(R.string.System_FileErr0001), Toast.LENGTH_SHORT).show();
                } catch (IOException iex) {
                    Toast.makeText(this, getResources().getString(R.string.System_FileErr0002), Toast.LENGTH_SHORT).show();
                    iex.printStackTrace();
                }
                String buildchangehidden = getXMLTagContents(settingsdata, "<buildchangehidden>", "</buildchangehidden>");
                if (buildchangehidden == null) {
                    buildchangehidden = getResources().getString(R.string.English_YesNoArray_No);
                }
                if (buildchangehidden.equals(getResources().getString(R.string.English_YesNoArray_No))) {
                    findViewById(R.id.BuildScenariosButton).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.BuildScenariosButton).setVisibility(View.GONE);
                }
            }
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // db is null when onCreate took the Bluetooth-disabled path.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }


    /**
     * Opens the same scenarios activity as the scenarios menu item.
     */
    public void onRunScenariosClick(View view) {
        Intent intent = new Intent(this, hess_scenarios_activity.class);
        startActivity(intent);
    }

    /**
     * Opens the main activity; this handler belongs to the button whose visibility onCreate and
     * onResume control.
     */
    public void onBuildScenariosClick(View view) {
        Intent intent = new Intent(this, hess_main_activity.class);
        startActivity(intent);
    }

    /**
     * Writes the default settings as one string of tag pairs, with every address 0000 and every
     * hidden flag No, so buildchangehidden starts as No and the build button is shown.
     * MODE_PRIVATE replaces any existing file. writeUTF adds a two-byte length prefix and throws
     * UTFDataFormatException if the encoded text exceeds 65535 bytes. IOException goes to the
     * caller, which in onCreate only prints it.
     */
    public void createnewsettingsfile() throws IOException {
        String filenameerror = "hesssettings.txt";
        String tofile = "<pulseoxaddr>0000</pulseoxaddr>";
        tofile = tofile + "<pulseoxhidden>No</pulseoxhidden>";
        tofile = tofile + "<thermaddr>0000</thermaddr>";
        tofile = tofile + "<thermhidden>No</thermhidden>";
        tofile = tofile + "<thermcelcius>No</thermcelcius>";
        tofile = tofile + "<capnoaddr>0000</capnoaddr>";
        tofile = tofile + "<capnohidden>No</capnohidden>";
        tofile = tofile + "<bpmaddr>0000</bpmaddr>";
        tofile = tofile + "<bpmhidden>No</bpmhidden>";
        tofile = tofile + "<ekgaddr>0000</ekgaddr>";
        tofile = tofile + "<ekghidden>No</ekghidden>";
        tofile = tofile + "<gcmaddr>0000</gcmaddr>";
        tofile = tofile + "<gcmhidden>No</gcmhidden>";
        tofile = tofile + "<fetaladdr>0000</fetaladdr>";
        tofile = tofile + "<fetalhidden>No</fetalhidden>";
        tofile = tofile + "<glucoaddr>0000</glucoaddr>";
        tofile = tofile + "<glucohidden>No</glucohidden>";
        tofile = tofile + "<doppaddr>0000</doppaddr>";
        tofile = tofile + "<dopphidden>No</dopphidden>";
        tofile = tofile + "<soundsaddr>0000</soundsaddr>";
        tofile = tofile + "<soundshidden>No</soundshidden>";
        tofile = tofile + "<qbladdr>0000</qbladdr>";
        tofile = tofile + "<qblhidden>No</qblhidden>";
        tofile = tofile + "<lapinsaddr>0000</lapinsaddr>";
        tofile = tofile + "<lapinshidden>No</lapinshidden>";
        tofile = tofile + "<paceadjaddr>0000</paceadjaddr>";
        tofile = tofile + "<paceadjhidden>No</paceadjhidden>";
        tofile = tofile + "<buildchangehidden>No</buildchangehidden>";
        DataOutputStream dos = new DataOutputStream(openFileOutput(filenameerror, Context.MODE_PRIVATE));
        try {
            dos.writeUTF(tofile);
        } finally {
            dos.close();
        }
    }

    /**
     * Returns the text between the first startTag and the first endTag, or null if either is
     * absent; there is no nesting or escaping, and the end tag must follow the start tag. For
     * example, with data <buildchangehidden>No</buildchangehidden>, taStart is 0, the start tag is
     * 19 characters long and taEnd is 21, so substring(19, 21) gives No.
     */
    public String getXMLTagContents(String data, String startTag, String endTag) {
        String tagContents = null;
        int taStart = data.indexOf(startTag);
        int taEnd = data.indexOf(endTag);
        if ((taStart >= 0) && (taEnd >= 0)) {
            tagContents = data.substring(taStart + startTag.length(), taEnd);
        }
        return tagContents;
    }


    /**
     * Reads the whole stream line by line with the platform default charset and joins the lines
     * with no separator, so a two-line input of a and b returns ab. The stream is left open for
     * the caller to close.
     */
    public String readIt(InputStream inputStream) throws IOException,
            UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = r.readLine()) != null)
            sb.append(line);

        return sb.toString();

    }


}
