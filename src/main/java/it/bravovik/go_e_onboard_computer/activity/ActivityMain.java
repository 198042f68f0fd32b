/*
 * Runs the onboard display. On each resume it builds the Bluetooth link, the GPS helper, a
 * broadcast intent and a CSV log, then auto-connects to a device named from the saved session id.
 * Once the service reports connected, a timer sends a batch of query commands every three seconds,
 * and each received message goes to setValue. setValue parses one key=value reading into static
 * fields and rebroadcasts it to the pager fragments. Before parsing, addCSVDataset appends a row
 * to go-e/go_e_dataset.csv if every field has been filled since the last row. The options menu
 * edits the device id, starts AsyncHttpPostTask, or exits.
 */
package it.bravovik.go_e_onboard_computer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import it.bravovik.go_e_onboard_computer.R;
import it.bravovik.go_e_onboard_computer.connection.AsyncHttpPostTask;
import it.bravovik.go_e_onboard_computer.funzioniglobali.FunzioniGlob;
import it.bravovik.go_e_onboard_computer.funzioniglobali.GPSTraker;
import it.bravovik.go_e_onboard_computer.funzioniglobali.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMain extends AppCompatActivity {

    private static final String TAG = "ActivityMain";


    /**
     * Counts state-2 callbacks across connection attempts and goes back to zero after five or on a
     * connected state; being static, it outlives a recreated activity within the same process.
     */
    private static int test_connection = 0;     // cuntatore di quanti test sono reistrati
    /**
     * Latest value of each reading, kept as text; null means not received since the last CSV row,
     * and addCSVDataset writes only once all of them are non-null.
     */
    private static String current_time = null;
    private static String lat = null;
    private static String lon = null;
    private static String alt = null;
    private static String seriale = null;
    private static String max_speed = null;
    private static String status = null;
    private static String speed = null;
    private static String watt = null;
    private static String tmp = null;
    private static String rpm = null;
    private static String battery = null;
    private static String b_plus = null;
    private static String b_minus = null;
    private static String throttle = null;


    /**
     * One Intent is reused for every broadcast, so extras accumulate and each send carries every
     * key put so far, not only the new one.
     */
    private Intent broadcastIntent;
    private GPSTraker gps;
    private Session sessione;
    private BluetoothSPP bt;


    private OutputStreamWriter myOutWriter;
    private File myFile, externalStorageDir;
    private FileOutputStream fOut;
    /**
     * Fixed name, so every session appends to the same file instead of starting a new one.
     */
    private String current_csv_file_name = "go_e_dataset.csv";


    private FunzioniGlob fg;
    /**
     * The adapter that provides the fragments for each of the sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;


    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Polling timer created in setup, replaced on each connect and cancelled in onPause.
     */
    private Timer mTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


    }


    /**
     * Called from onPostResume, so every resume rebuilds these helpers and the pager adapter
     * rather than once in onCreate.
     */
    private void inizialize() {
        sessione = new Session(this);
        bt = new BluetoothSPP(this);
        gps = new GPSTraker(ActivityMain.this);
        fg = new FunzioniGlob(ActivityMain.this);
        gps.updateGPSCoordinates();

        // Action and package must match what PlaceholderFragment registers for; setPackage limits
        // delivery to this app's package.
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.truiton.broadcast.string");
        broadcastIntent.setPackage(getPackageName());

        // Create the adapter that will return a fragment for each section
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // IO failures here are only logged, so the activity still runs without a prepared log
        // file.
        try {
            inizializeWritingExternalStorage();
        } catch (IOException ex) {
            Log.i(TAG, ex.getMessage());
        }
    }

    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Each id is checked on its own and every path still falls through to the superclass call.
        if (id == R.id.menu_device_config) {
            showDialog();
        }

        if (id == R.id.menu_device_exit) {
            finish();
        }

        if (id == R.id.menu_device_sync) {

            // Sync starts only when online; otherwise an error alert is shown instead.
            if (fg.isOnline(false)) {

                AsyncHttpPostTask ahpt = new AsyncHttpPostTask(this);
                ahpt.execute();

            } else {
                fg.alertError(getString(R.string.no_connection), "Allert", false);
            }


        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Dialog for entering the device id; setCancelable(false) means it closes only through its two
     * buttons.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(ActivityMain.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);


        final EditText email = dialog.findViewById(R.id.editText);


        Button dialogButton = dialog.findViewById(R.id.btn_dialog);
        Button dialogClose = dialog.findViewById(R.id.btn_dialog_close);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored and the dialog stays open; on save the id is stored and
                // the activity restarts itself, so the next onPostResume auto-connects using the
                // new id.
                if (email.getText().length() > 0) {
                    sessione.setId(email.getText().toString());
                    dialog.dismiss();
                    startActivity(getIntent());
                    finish();
                }
            }
        });
        dialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                dialog.dismiss();


            }
        });
        // Copies the dialog window's current attributes and overrides only the size, full width
        // and content height, applied once the dialog is showing.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }


    /**
     * Polling starts only when Bluetooth is both available and enabled. Any earlier timer is
     * cancelled first so two timers never send at once. The first batch goes out after one second,
     * then every three seconds. setValue expects each received message to hold one key=value
     * reply.
     */
    public void setup() {
        if (bt.isBluetoothEnabled() && bt.isBluetoothAvailable()) {

            if (mTimer != null) mTimer.cancel();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    bt.send("rpm?\ntmp?\nmas?\nser?\ncus?\ncuw?\nad4?\nvol?\n", true);
                }
            }, 1000, 3000);
        }
    }

    /**
     * Registers the library callbacks on bt, so it must run after inizialize has created it.
     */
    private void connecting() {
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                Log.i("ActivityMain", "onDeviceConnected");
            }

            public void onDeviceDisconnected() {
                Log.i("ActivityMain", "onDeviceDisconnected");
            }

            public void onDeviceConnectionFailed() {
                Log.i("ActivityMain", "onDeviceConnectionFailed");
            }
        });

        bt.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            public void onServiceStateChanged(int state) {
                Log.i("ActivityMain", "onServiceStateChanged " + state);
                // Each state-2 callback counts one try, and on the fifth a failure toast appears
                // and counting restarts; for example, five state-2 callbacks without a 3 give
                // exactly one toast.
                if (state == 2) {
                    test_connection++;
                }

                if (test_connection == 5) {
                    Toast.makeText(ActivityMain.this, getString(R.string.device_connecting_faill), Toast.LENGTH_LONG).show();
                    test_connection = 0;
                }


                // State 3 is treated as connected: the counter resets and polling begins, and an
                // exception from setup is swallowed, leaving the link up without polling.
                if (state == 3) {
                    Toast.makeText(ActivityMain.this, "connected", Toast.LENGTH_SHORT).show();


                    test_connection = 0;
                    try {
                        setup();
                    } catch (Exception e) {
                    }
                }

            }
        });

        bt.setAutoConnectionListener(new BluetoothSPP.AutoConnectionListener() {
            public void onNewConnection(String name, String address) {
                Log.i("Check", "New Connection - " + name + " - " + address);
            }

            public void onAutoConnectionStarted() {
                Log.i("Check", "Auto connection started");
            }
        });

        // Only the text form of the received data is used; the byte array is ignored.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {

                setValue(message);


            }
        });
    }


    /**
     * Creates go-e under the external storage root and the CSV file if either is missing, then
     * writes the header when the file is new.
     */
    private void inizializeWritingExternalStorage() throws IOException {
        externalStorageDir = new File(Environment.getExternalStorageDirectory() + "/go-e");
        externalStorageDir.setReadable(true, false);
        externalStorageDir.setExecutable(true, false);
        externalStorageDir.setWritable(true, false);


        if (!externalStorageDir.exists()) {
            externalStorageDir.mkdir();
        }

        myFile = new File(externalStorageDir, current_csv_file_name);
        myFile.setReadable(true, false);
        myFile.setExecutable(true, false);
        myFile.setWritable(true, false);
        if (!myFile.exists()) {
            myFile.createNewFile();
        }

        generateCSVFile();
    }


    /**
     * Parses one reply. Messages containing liv= are dropped. Each key is found with contains()
     * and its value is taken by stripping the key= prefix, so a message must hold a single reply
     * or the leftover text fails to parse and is logged.
     */
    private void setValue(String message) {

        String[] parts = null;
        int acceleratore = 0;
        String new_param;
        String data;
        double longitude, latitude, altimetria;
        float proportion;
        longitude = 0.0;
        latitude = 0.0;
        altimetria = 0.0;

        // Refreshes the position before it is read below.
        if (gps != null) {
            gps.updateGPSCoordinates();
        }
        Calendar c = Calendar.getInstance();

        if (!message.contains("liv=")) {

            try {

                // Runs before this message's value is stored, so the row written holds values
                // gathered from earlier messages and this reply starts the next row.
                addCSVDataset();


                // Calendar.MONTH is zero-based, hence the +1; no part is zero-padded, unlike the
                // clock extra sent later.
                data = (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);

                // Without a location the coordinates stay 0.0, which still counts as filled for
                // the CSV row.
                if (gps.canGetLocation()) {
                    longitude = gps.getLongitude();
                    latitude = gps.getLatitude();
                    altimetria = gps.getAltitude();
                }


                if (message.contains("vol")) {
                    new_param = message.replace("vol=", "");
                    // Parsing checks that the value is numeric. The stored text is the float form,
                    // so vol=4120 stores 4120.0, while the broadcast keeps the raw 4120.
                    battery = "" + Float.parseFloat(new_param);
                    broadcastIntent.putExtra("battery", new_param + "");
                    sendBroadcast(broadcastIntent);
                }

                if (message.contains("rpm")) {
                    new_param = message.replace("rpm=", "");
                    rpm = "" + Float.parseFloat(new_param);
                    broadcastIntent.putExtra("rpm", new_param + "");
                    sendBroadcast(broadcastIntent);
                }
                if (message.contains("cus")) {
                    new_param = message.replace("cus=", "");
                    speed = "" + Float.parseFloat(new_param);
                    broadcastIntent.putExtra("speed", new_param + "");
                    sendBroadcast(broadcastIntent);
                }

                if (message.contains("mas")) {
                    new_param = message.replace("mas=", "");
                    max_speed = "" + Float.parseFloat(new_param);
                    broadcastIntent.putExtra("max_speed", new_param + "");
                    sendBroadcast(broadcastIntent);
                }
                if (message.contains("ser")) {
                    new_param = message.replace("ser=", "");
                    // The serial is parsed as an integer, so a non-integer value throws and skips
                    // the rest of this message.
                    seriale = "" + Integer.parseInt(new_param);
                    broadcastIntent.putExtra("seriale", new_param + "");
                    sendBroadcast(broadcastIntent);
                }
                if (message.contains("cuw")) {
                    new_param = message.replace("cuw=", "");
                    watt = "" + Float.parseFloat(new_param);
                    broadcastIntent.putExtra("watt", new_param + "");
                    sendBroadcast(broadcastIntent);
                }
                if (message.contains("tmp")) {
                    new_param = message.replace("tmp=", "");
                    tmp = "" + Float.parseFloat(new_param);
                    broadcastIntent.putExtra("tmp", new_param + "");
                    sendBroadcast(broadcastIntent);
                }
                if (message.contains("ad4")) {
                    new_param = message.replace("ad4=", "");
                    // ad4 carries four space-separated integers: status, b_plus, b_minus and a raw
                    // value used for the throttle.
                    parts = new_param.split(" ");


                    // The raw value becomes a percentage of 701 and is then shifted down by 25.
                    // Example: ad4=1 0 0 351 gives 351/701≈0.5007, acceleratore 50, throttle 25.
                    // Fewer than four parts throws, and the exception is caught below.
                    proportion = Integer.parseInt(parts[3]) / 701f;
                    acceleratore = (int) (proportion * 100);


                    status = "" + Integer.parseInt(parts[0]);
                    b_plus = "" + Integer.parseInt(parts[1]);
                    b_minus = "" + Integer.parseInt(parts[2]);
                    throttle = "" + (acceleratore - 25);

                    broadcastIntent.putExtra("status", parts[0] + "");
                    sendBroadcast(broadcastIntent);
                    broadcastIntent.putExtra("b_plus", parts[1] + "");
                    sendBroadcast(broadcastIntent);
                    broadcastIntent.putExtra("b_minus", parts[2] + "");
                    sendBroadcast(broadcastIntent);
                    broadcastIntent.putExtra("throttle", (acceleratore - 25) + "");
                    sendBroadcast(broadcastIntent);
                }

                // Time and position are stored on every accepted reply, so they are set whenever
                // the other readings complete a row.
                current_time = data + "";
                lat = latitude + "";
                lon = longitude + "";
                alt = altimetria + "";

                Log.i(TAG, data + "");
                Log.i(TAG, latitude + "");
                Log.i(TAG, longitude + "");
                Log.i(TAG, altimetria + "");


                // The clock is sent as HH:MM built by correzioneOra; for example, hour 9 and
                // minute 5 become 09:05.
                broadcastIntent.putExtra("clock", correzioneOra(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) + "");
                sendBroadcast(broadcastIntent);

                broadcastIntent.putExtra("alt", altimetria + "");
                sendBroadcast(broadcastIntent);

                broadcastIntent.putExtra("lat", latitude + "");
                sendBroadcast(broadcastIntent);

                broadcastIntent.putExtra("lon", longitude + "");
                sendBroadcast(broadcastIntent);
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
            }

        }
    }

    /**
     * Writes one row only when all fifteen values are present, in the same column order as the
     * header. The file is opened in append mode and closed on each call. Afterwards the listed
     * readings are cleared, so the next row waits for fresh replies.
     */
    private void addCSVDataset() throws IOException {

        if (current_time != null && seriale != null && max_speed != null && status != null && speed != null && watt != null && tmp != null && rpm != null && battery != null && b_plus != null && b_minus != null && throttle != null && alt != null && lat != null && lon != null) {

            Log.i(TAG, "------------------------------------- ok -------------------------------------");

            fOut = new FileOutputStream(myFile, true);
            myOutWriter = new OutputStreamWriter(fOut);

            myOutWriter.append(rpm + ",");
            myOutWriter.append(tmp + ",");
            myOutWriter.append(battery + ",");
            myOutWriter.append(speed + ",");
            myOutWriter.append(max_speed + ",");
            myOutWriter.append(seriale + ",");
            myOutWriter.append(watt + ",");
            myOutWriter.append(status + ",");
            myOutWriter.append(b_plus + ",");
            myOutWriter.append(b_minus + ",");
            myOutWriter.append(throttle + ",");
            myOutWriter.append(current_time + ",");
            myOutWriter.append(alt + ",");
            myOutWriter.append(lat + ",");
            // The row ends with a semicolon before the newline, matching the header line.
            myOutWriter.append(lon + ";");


            myOutWriter.append("\n");
            myOutWriter.flush();
            myOutWriter.close();
            fOut.flush();
            fOut.close();

            current_time = null;
            seriale = null;
            max_speed = null;
            status = null;
            speed = null;
            watt = null;
            battery = null;
            b_plus = null;
            b_minus = null;
            throttle = null;
            lat = null;
            lon = null;
            tmp = null;
            rpm = null;
        }
    }

    private void generateCSVFile() throws IOException {

        // A file under 10 bytes is treated as empty, so the header is written once and not again
        // on later starts.
        if (myFile.length() < 10) {

            fOut = new FileOutputStream(myFile, true);
            myOutWriter = new OutputStreamWriter(fOut);

            myOutWriter.append("rpm" + ",");
            myOutWriter.append("tmp" + ",");
            myOutWriter.append("battery" + ",");
            myOutWriter.append("speed" + ",");
            myOutWriter.append("max_speed" + ",");
            myOutWriter.append("serial" + ",");
            myOutWriter.append("watt" + ",");
            myOutWriter.append("status" + ",");
            myOutWriter.append("button_plus" + ",");
            myOutWriter.append("button_minus" + ",");
            myOutWriter.append("throttle" + ",");
            myOutWriter.append("date" + ",");
            myOutWriter.append("altimetria" + ",");
            myOutWriter.append("latitude" + ",");
            myOutWriter.append("longitude" + ";");

            myOutWriter.append("\n");
            myOutWriter.flush();
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        }
    }


    /**
     * Pads hour and minute to two digits each and joins them with a colon.
     */
    private String correzioneOra(int ora, int minuti) {
        String s_orario, s_minuti;
        if (ora < 10) {
            s_orario = "0" + ora;
        } else {
            s_orario = "" + ora;
        }

        if (minuti < 10) {
            s_minuti = "0" + minuti;
        } else {
            s_minuti = "" + minuti;
        }

        return s_orario + ":" + s_minuti;
    }


    /**
     * Closes the link on destroy as well as in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bt.disconnect();
        bt.stopService();
    }

    /**
     * Back does nothing here, so the menu's exit item is the way out.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Runs on every resume. It rebuilds the helpers and registers callbacks, then either asks to
     * enable Bluetooth or sets up and starts the service and auto-connects to OW_BT_ plus the
     * saved id. If the service is already available, nothing further happens.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        inizialize();
        connecting();
        if (!bt.isBluetoothEnabled()) {
            bt.enable();
        } else {
            if (!bt.isServiceAvailable()) {
                bt.setupService();
                bt.startService(false);
                // With an empty id there is no device name to look for, so only the no_serial
                // message is shown.
                if (sessione.getId().length() > 0) {
                    try {
                        bt.autoConnect("OW_BT_" + sessione.getId());
                    } catch (Exception ex) {
                        Toast.makeText(ActivityMain.this, getString(R.string.no_device), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ActivityMain.this, getString(R.string.no_serial), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Link and service stop on every pause and onPostResume starts them again; mTimer is null if
     * polling never began, which the empty catch absorbs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        bt.disconnect();
        bt.stopService();
        try {
            mTimer.cancel();
        } catch (Exception ex) {
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 384: device picked for connection, 385: Bluetooth enable request
        if (requestCode == 384) {
            if (resultCode == Activity.RESULT_OK)
                bt.connect(data);
        } else if (requestCode == 385) {
            // After Bluetooth is enabled only the service is set up; starting it and
            // auto-connecting happen in onPostResume.
            if (resultCode == Activity.RESULT_OK) {
                bt.setupService();
            }
        }
    }


}
