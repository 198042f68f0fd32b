/*
 * Robolectric tests of ActivityMain with no board: setup builds a menu of three items, lays out
 * both pager pages and starts the ride log with only its header; the device dialog refuses an
 * empty serial, saves a typed one in Session and restarts the activity; the exit item finishes;
 * and Session keeps its values across instances until distruggo resets them.
 */
package it.bravovik.go_e_onboard_computer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;

import it.bravovik.go_e_onboard_computer.R;
import it.bravovik.go_e_onboard_computer.funzioniglobali.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * The application context, which Session reads, so Session objects built here see what the
     * activity saved.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void opensBothPagesAndStartsTheLog() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertNotNull(activity.getSupportActionBar());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        int[] pageViews = {R.id.current_time, R.id.speed, R.id.watt, R.id.temp, R.id.rpm, R.id.battery, R.id.throttle,
                R.id.seriale, R.id.max_speed, R.id.status, R.id.b_plus, R.id.b_minus, R.id.lat, R.id.lon, R.id.alt};
        // Views of both pages are found at once because ViewPager keeps the page next to the
        // current one attached.
        for (int id : pageViews) assertNotNull(activity.findViewById(id));
        File log = new File(Environment.getExternalStorageDirectory(), "go-e/go_e_dataset.csv");
        // Joining the lines with | makes any second line break the equality, so this checks that
        // the file holds the header alone.
        assertEquals("rpm,tmp,battery,speed,max_speed,serial,watt,status,button_plus,button_minus,throttle,date,altimetria,latitude,longitude;",
                String.join("|", Files.readAllLines(log.toPath())));
    }

    @Test
    public void deviceDialogStoresTheSerialAndRestarts() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_device_config);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // With the field still empty, the click leaves the dialog open and stores no serial.
        dialog.findViewById(R.id.btn_dialog).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("", new Session(app).getId());

        ((EditText) dialog.findViewById(R.id.editText)).setText("4242");
        dialog.findViewById(R.id.btn_dialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("4242", new Session(app).getId());
        assertTrue(activity.isFinishing());
        // The restart relaunches the very intent that started the activity.
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.menu_device_config);
        // The close button dismisses the dialog reopened from the menu.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitFinishes() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_device_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionKeepsItsValuesUntilDistruggo() {
        Session session = new Session(app);
        session.setId("4242");
        session.setBtAddress("00:06:66:4A:B7:01");
        session.setUserId(7);

        Session restarted = new Session(app);
        assertEquals("4242", restarted.getId());
        assertEquals("00:06:66:4A:B7:01", restarted.getBtAddress());
        assertEquals(7, restarted.getUserId());
        restarted.distruggo();
        assertEquals("", new Session(app).getId());
        assertEquals("", new Session(app).getBtAddress());
        // distruggo brings the strings back to empty and the user id back to -1.
        assertEquals(-1, new Session(app).getUserId());
    }
}
