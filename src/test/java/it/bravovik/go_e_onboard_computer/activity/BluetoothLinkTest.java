/*
 * Robolectric tests of ActivityMain's Bluetooth path against Board: each test gets a fixed GPS
 * fix, every activity started is torn down afterwards, and Host.runUntil idles the main looper so
 * that posted link callbacks and toasts run while the test waits. They cover polling, the
 * no-serial and unknown-serial branches, failed connects, the values shown on both pages and the
 * appended CSV row.
 */
package it.bravovik.go_e_onboard_computer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.TextView;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import it.bravovik.go_e_onboard_computer.R;
import it.bravovik.go_e_onboard_computer.funzioniglobali.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Board;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    /**
     * One line per polled key; Board cycles through a key's values, so every poll of a key gets
     * the same answer.
     */
    private static final List<String> READINGS = Arrays.asList(
            "rpm=1500", "tmp=31", "mas=250", "ser=4242", "cus=215", "cuw=3500", "ad4=1 0 1 560", "vol=3980");

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<ActivityMain>> started = new ArrayList<>();

    @Before
    public void setPosition() {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(45.07);
        position.setLongitude(7.68);
        position.setAltitude(239);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
    }

    @After
    public void stopActivities() {
        // Every controller from start() is paused, stopped and destroyed, including the several
        // that linkBranches starts.
        for (ActivityController<ActivityMain> controller : started) controller.pause().stop().destroy();
    }

    private ActivityMain start() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        started.add(controller);
        return controller.get();
    }

    private static boolean toasted(String text) throws InterruptedException {
        return Host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void connectsToTheBondedBoardAndPolls() throws Exception {
        Board board = new Board("4242", READINGS);
        new Session(app).setId("4242");
        start();

        assertTrue(toasted("connected"));
        // board.received is filled on Board's own thread, hence the wait; its first eight lines
        // must be these poll requests in this order.
        assertTrue(Host.runUntil(() -> board.received.size() >= 8, 5000));
        assertEquals(Arrays.asList("rpm?", "tmp?", "mas?", "ser?", "cus?", "cuw?", "ad4?", "vol?"), board.received.subList(0, 8));
    }

    @Test
    public void linkBranches() throws Exception {
        start();
        assertTrue("Bluetooth off is switched on", BluetoothAdapter.getDefaultAdapter().isEnabled());

        new Board("4242", READINGS);
        ActivityMain activity = start();
        // A bonded board but no serial in Session gives the no_serial toast; the device picker's
        // answer is then fed to onActivityResult with Board's address.
        assertTrue(toasted(app.getString(R.string.no_serial)));
        activity.onActivityResult(384, Activity.RESULT_OK, new Intent().putExtra(BluetoothSPP.EXTRA_DEVICE_ADDRESS, Board.ADDRESS));
        assertTrue("the device picked is connected", toasted("connected"));

        new Session(app).setId("9999");
        start();
        // Serial 9999 names no bonded device, since Board bonds OW_BT_4242, so the no_device toast
        // is expected.
        assertTrue(toasted(app.getString(R.string.no_device)));
    }

    @Test
    public void toastsAfterFiveFailedConnections() throws Exception {
        Board board = new Board("4242", READINGS);
        // Closing the socket beforehand makes every connect attempt fail, so the activity keeps
        // retrying until it toasts device_connecting_faill.
        board.socket.close();
        new Session(app).setId("4242");
        start();

        assertTrue(toasted(app.getString(R.string.device_connecting_faill)));
    }

    @Test
    public void boardValuesShowOnTheirPages() throws Exception {
        new Board("4242", READINGS);
        new Session(app).setId("4242");
        ActivityMain activity = start();

        assertTrue(Host.runUntil(() -> text(activity, R.id.battery).length() > 0, 8000));
        int[] views = {R.id.speed, R.id.watt, R.id.temp, R.id.rpm, R.id.battery, R.id.throttle,
                R.id.seriale, R.id.max_speed, R.id.status, R.id.b_plus, R.id.b_minus, R.id.lat, R.id.lon, R.id.alt};
        // Paired index by index with views: cus 215 shows as speed 21.5, cuw 3500 as watt 350.0,
        // vol 3980 as battery 39.8, and ad4's first three fields 1, 0, 1 as active, not pres. and
        // pres.; lat, lon and alt come from setPosition.
        String[] shown = {"21.5", "350.0", "31", "1500", "39.8", "54%",
                "4242", "250", "active", "not pres.", "pres.", "45.07", "7.68", "239.0"};
        for (int i = 0; i < views.length; i++) assertEquals(shown[i], text(activity, views[i]));
        assertTrue(text(activity, R.id.current_time).matches("\\d\\d:\\d\\d"));
        // Every broadcast the activity sent must be limited to the app's own package.
        for (Intent sent : shadowOf(activity).getBroadcastIntents()) assertEquals(app.getPackageName(), sent.getPackage());
    }

    @Test
    public void fullRoundAppendsARow() throws Exception {
        new Board("4242", READINGS);
        new Session(app).setId("4242");
        start();
        File log = new File(Environment.getExternalStorageDirectory(), "go-e/go_e_dataset.csv");
        // The size of the header alone, so any growth means a data row was appended.
        long header = log.length();

        assertTrue(Host.runUntil(() -> log.length() > header, 10000));
        String row = Files.readAllLines(log.toPath()).get(1);
        // Fields follow the header's order and hold raw readings, unlike the screen: rpm 1500.0,
        // tmp 31.0, battery 3980.0, speed 215.0, max_speed 250.0, serial 4242, watt 3500.0, then
        // ad4's 1,0,1 and throttle 54, date, altitude, latitude and longitude.
        assertTrue(row, row.matches("1500.0,31.0,3980.0,215.0,250.0,4242,3500.0,1,0,1,54,"
                + "\\d+/\\d+/\\d{4} \\d+:\\d+:\\d+,239.0,45.07,7.68;"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
