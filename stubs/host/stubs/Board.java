/*
 * Stand-in for the board's controller (a device), on the far end of Robolectric's Bluetooth
 * socket: bonded as OW_BT_<serial>, it answers each poll line "X?" with an "X=..." line taken,
 * in turn, from its readings ("X=..." lines, as in stubs/board-readings.txt).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Board {

    public static final String ADDRESS = "00:06:66:4A:B7:01";

    /** Robolectric's one Bluetooth socket: the app's end of the link. */
    public final BluetoothSocket socket;
    /** The lines the app has sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> readings = new HashMap<>();
    private final Map<String, Integer> taken = new HashMap<>();

    /** Switches the adapter on, bonds the board as OW_BT_serial and starts answering. */
    public Board(String serial, List<String> readingLines) throws IOException {
        for (String reading : readingLines) {
            int eq = reading.indexOf('=');
            if (eq > 0) readings.computeIfAbsent(reading.substring(0, eq), k -> new ArrayList<>()).add(reading.substring(eq + 1));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OW_BT_" + serial);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        Thread answering = new Thread(this::answer, "board");
        answering.setDaemon(true);
        answering.start();
    }

    private void answer() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                received.add(line);
                String key = line.replace("?", "");
                List<String> values = readings.get(key);
                if (!line.endsWith("?") || values == null) continue;
                int index = taken.merge(key, 1, Integer::sum) - 1;
                out.write((key + "=" + values.get(index % values.size()) + "\r\n").getBytes());
                out.flush();
            }
        } catch (IOException ex) {
            // the app's end of the link is gone
        }
    }
}
