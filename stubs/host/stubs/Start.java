/*
 * The start: Robolectric hosts ActivityMain as Android would, with the Bluetooth adapter on, the
 * board stand-in bonded and the upload-server replacement listening where the app's setting points.
 * It types the serial (-Dserial) into the app's device dialog, follows the app's restart, lets it
 * poll the board (readings from -Dreadings), prints both pages and the ride log, taps Sync and prints
 * what the server stored and what go-e/ holds. Not a test: the README's start command runs it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.bravovik.go_e_onboard_computer.R;
import it.bravovik.go_e_onboard_computer.activity.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String serial = System.getProperty("serial");
        Board board = new Board(serial, Files.readAllLines(Paths.get(System.getProperty("readings"))));
        File stored = Files.createTempDirectory("upload-server").toFile();

        ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
        UploadServer server = new UploadServer(first.get().getString(R.string.base_url_json), stored);
        Host.runUntil(() -> false, 200);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        shadowOf(first.get()).clickMenuItem(R.id.menu_device_config);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(serial);
        dialog.findViewById(R.id.btn_dialog).performClick();
        first.pause().stop().destroy();

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, shadowOf(first.get()).getNextStartedActivity()).setup().get();
        File log = new File(Environment.getExternalStorageDirectory(), "go-e/go_e_dataset.csv");
        Host.runUntil(() -> read(log.toPath()).split("\n").length > 3, 20000);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\nboard received: " + board.received);
        print(activity.findViewById(R.id.container), "");
        System.out.println("== " + log + "\n" + read(log.toPath()));

        shadowOf(activity).clickMenuItem(R.id.menu_device_sync);
        Host.runUntil(() -> activity.getString(R.string.p_end).equals(ShadowToast.getTextOfLatestToast()), 20000);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (File folder : new File[] {stored, log.getParentFile()}) {
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("== " + file + "\n" + read(file)));
            }
        }
        server.stop();
    }

    private static void print(View view, String page) {
        if (view instanceof TextView) {
            System.out.println(page + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), view.getId() == R.id.container ? "page " + i + " " : page);
        }
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file));
        } catch (IOException ex) {
            return ex.toString();
        }
    }
}
