/*
 * Robolectric tests of the Sync menu item against UploadServer listening at the app's base URL:
 * with a serial in Session the ride logs are posted and moved to the archive folder; offline, the
 * no_connection alert shows; without a serial nothing reaches the server and the log stays. The
 * p_end toast marks each sync as finished.
 */
package it.bravovik.go_e_onboard_computer.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import it.bravovik.go_e_onboard_computer.R;
import it.bravovik.go_e_onboard_computer.activity.ActivityMain;
import it.bravovik.go_e_onboard_computer.funzioniglobali.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;

import stubs.Host;
import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpPostTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File log = new File(Environment.getExternalStorageDirectory(), "go-e/go_e_dataset.csv");
    private UploadServer server;
    private ActivityMain activity;

    @Before
    public void startServerAndApp() throws Exception {
        // Bound to the host and port of base_url_json, so the app's uploads land in a fresh
        // temporary folder.
        server = new UploadServer(app.getString(R.string.base_url_json), Files.createTempDirectory("uploads").toFile());
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Appended after setup has already written the header, so the log holds the header plus
        // two rows.
        Files.write(log.toPath(), "1500.0,31.0;\n1510.0,32.0;\n".getBytes(), StandardOpenOption.APPEND);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private boolean synced() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_device_sync);
        return Host.runUntil(() -> app.getString(R.string.p_end).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void syncPostsTheLogAndArchivesIt() throws Exception {
        new Session(app).setId("4242");
        String sent = new String(Files.readAllBytes(log.toPath()));
        // A second log beside the main one; the archive check below expects both files to be moved
        // there.
        Files.write(new File(log.getParentFile(), "go_e_dataset_1.csv").toPath(), "1490.0,30.0;\n".getBytes());

        assertTrue(synced());
        // The server stores the upload under the serial's folder with the file's name, and its
        // content must equal the log as read before the sync.
        assertEquals(sent, new String(Files.readAllBytes(new File(server.folder, "4242/go_e_dataset.csv").toPath())));
        assertTrue(!log.exists());
        File[] archived = new File(log.getParentFile(), "archivied").listFiles();
        Calendar c = Calendar.getInstance();
        assertEquals("two files archived in one minute keep a name each", 2, archived.length);
        // The archived name carries month-day-year without zero padding, the month plus one
        // because Calendar.MONTH counts from 0.
        assertTrue(archived[0].getName(), archived[0].getName().startsWith("temp_go_e_dataset_"
                + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.YEAR) + "_"));
    }

    @Test
    public void syncSendsNothingOfflineOrWithoutSerial() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is what isOnline treats as offline; the alert's message must then
        // be no_connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.menu_device_sync);
        assertEquals(app.getString(R.string.no_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Online again, but this test stores no serial in Session: the sync still ends with p_end,
        // yet it posts nothing and keeps the log.
        assertTrue(synced());
        assertEquals(0, server.folder.list().length);
        assertTrue(log.exists());
    }
}
