/*
 * Replacement for the Bluetooth SPP library that ActivityMain imports, which no registry reachable
 * here serves. Written from ActivityMain's calls, with only the members it uses: a Serial Port
 * Profile link over android.bluetooth (an RFCOMM socket with the SPP UUID and a thread that reads
 * lines), its listeners called on the main thread.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSPP {

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /** The extra of connect(Intent) that holds the device's address. */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private static final String TAG = "BluetoothSPP";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long RETRY_MILLIS = 500;

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface AutoConnectionListener {
        void onAutoConnectionStarted();

        void onNewConnection(String name, String address);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothStateListener stateListener;
    private BluetoothConnectionListener connectionListener;
    private AutoConnectionListener autoConnectionListener;
    private OnDataReceivedListener dataListener;
    private boolean serviceAvailable;
    private volatile boolean running;
    private volatile int state = STATE_NONE;
    private volatile Thread link;
    private volatile BluetoothSocket socket;

    public BluetoothSPP(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    public void enable() {
        adapter.enable();
    }

    public void setupService() {
        // Only a flag is set here, whereas the library creates its Bluetooth service object at
        // this call.
        serviceAvailable = true;
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    /** The other end is always reached with the SPP UUID, whether it is an Android device or not. */
    public void startService(boolean otherIsAndroid) {
        // Unlike the library, whose startService starts a thread that accepts incoming RFCOMM
        // connections, this stub opens no server socket and only sets the state to LISTEN.
        running = true;
        setState(STATE_LISTEN);
    }

    public void stopService() {
        running = false;
        serviceAvailable = false;
        disconnect();
        setState(STATE_NONE);
    }

    /** Connects to the bonded device of that name, again after each failure while the service runs. */
    public void autoConnect(String name) {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (name.equals(device.getName())) {
                mainHandler.post(() -> autoConnectionListener.onAutoConnectionStarted());
                start(device, true);
                return;
            }
        }
        throw new IllegalArgumentException("no bonded device named " + name);
    }

    public void connect(Intent data) {
        start(adapter.getRemoteDevice(data.getStringExtra(EXTRA_DEVICE_ADDRESS)), false);
    }

    public void disconnect() {
        Thread old = link;
        link = null;
        if (old != null) old.interrupt();
        closeSocket();
    }

    public void send(String data, boolean crLf) {
        BluetoothSocket linked = socket;
        if (linked == null || state != STATE_CONNECTED) return;
        try {
            OutputStream out = linked.getOutputStream();
            out.write((crLf ? data + "\r\n" : data).getBytes());
            out.flush();
        } catch (IOException ex) {
            Log.i(TAG, "send: " + ex.getMessage());
        }
    }

    private void start(BluetoothDevice device, boolean retry) {
        disconnect();
        link = new Thread(() -> run(device, retry), "spp-link");
        link.start();
    }

    private void run(BluetoothDevice device, boolean retry) {
        Thread self = Thread.currentThread();
        do {
            setState(STATE_CONNECTING);
            if (retry) mainHandler.post(() -> autoConnectionListener.onNewConnection(device.getName(), device.getAddress()));
            boolean connected = false;
            try {
                BluetoothSocket attempt = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket = attempt;
                attempt.connect();
                connected = true;
                setState(STATE_CONNECTED);
                mainHandler.post(() -> connectionListener.onDeviceConnected(device.getName(), device.getAddress()));
                readLines(attempt.getInputStream(), self);
            } catch (IOException ex) {
                Log.i(TAG, "link: " + ex.getMessage());
            }
            if (link != self) return;
            closeSocket();
            mainHandler.post(connected ? connectionListener::onDeviceDisconnected : connectionListener::onDeviceConnectionFailed);
            setState(running ? STATE_LISTEN : STATE_NONE);
        } while (retry && running && pause() && link == self);
    }

    /** Hands on each line received, without its CR LF. */
    private void readLines(InputStream in, Thread self) throws IOException {
        InputStream buffered = new BufferedInputStream(in);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while (link == self && (b = buffered.read()) != -1) {
            if (b == '\n') {
                byte[] data = line.toByteArray();
                line.reset();
                mainHandler.post(() -> dataListener.onDataReceived(data, new String(data)));
            } else if (b != '\r') {
                line.write(b);
            }
        }
    }

    private static boolean pause() {
        try {
            Thread.sleep(RETRY_MILLIS);
            return true;
        } catch (InterruptedException ex) {
            return false;
        }
    }

    private void closeSocket() {
        BluetoothSocket old = socket;
        socket = null;
        if (old == null) return;
        try {
            old.close();
        } catch (IOException ex) {
            Log.i(TAG, "close: " + ex.getMessage());
        }
    }

    private void setState(int newState) {
        state = newState;
        mainHandler.post(() -> stateListener.onServiceStateChanged(newState));
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setAutoConnectionListener(AutoConnectionListener listener) {
        autoConnectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }
}
