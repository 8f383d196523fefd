/*
 * Stand-in for the Blue-Read modem, a Bluetooth device this project cannot have here. It runs on
 * Robolectric's Bluetooth shadows: pair() makes a bonded device whose name holds "Blue-Read";
 * once the app has connected its RFCOMM socket, the modem reads the frames the app writes,
 * checks their CRC and keeps their payloads (ACK frames apart), and send() writes its caller's
 * payloads back to the app in the frame layout the app reads. It answers nothing by itself.
 * A test that names OutOfRange among its shadows has a modem that is switched off.
 */
package bluereadstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlueReadModem {

    private static final byte[] ACK_PAYLOAD = {0x06};

    private final BluetoothDevice device;
    private final LinkedBlockingQueue<byte[]> receivedPayloads = new LinkedBlockingQueue<>();
    private OutputStream toApp;
    private Thread reader;

    private BlueReadModem(BluetoothDevice device) {
        this.device = device;
    }

    /** Turns the phone's Bluetooth on and bonds one Blue-Read device with the given name and MAC. */
    public static BlueReadModem pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return new BlueReadModem(device);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Takes over the far end of the socket the app connected, and starts reading what it writes.
     * Call it once the app has created its socket (after a tap on the device's row).
     */
    public void attach() {
        BluetoothSocket socket = BluetoothApplication.getInstance().getMyBluetoothSocket();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        reader = new Thread(() -> readFrames(fromApp), "Blue-Read stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    /** Frames the payload as the app reads it and writes it to the app. */
    public void send(byte[] payload) throws IOException {
        byte[] lengthAndPayload = new byte[payload.length + 1];
        lengthAndPayload[0] = (byte) (payload.length + 1);
        System.arraycopy(payload, 0, lengthAndPayload, 1, payload.length);
        int crc = crc16(lengthAndPayload);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{(byte) 0xFF, 0x01, (byte) (crc >> 8), (byte) crc, 0x00, 0x01});
        frame.write(lengthAndPayload);
        frame.write(0x04);
        toApp.write(frame.toByteArray());
        toApp.flush();
    }

    /** The next payload the app sent, ACKs left out, or null when none came within the timeout. */
    public byte[] nextPayload(long timeoutMillis) throws InterruptedException {
        return receivedPayloads.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void readFrames(InputStream fromApp) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (true) {
            int b;
            try {
                b = fromApp.read();
            } catch (IOException e) {
                // The pipe reports a broken end while the app's writing thread is gone: wait for more.
                if (!sleep()) return;
                continue;
            }
            if (b < 0) return;
            frame.write(b);
            byte[] bytes = frame.toByteArray();
            if (bytes.length > 6 && bytes.length == (bytes[6] & 0xFF) + 7) {
                frame.reset();
                byte[] lengthAndPayload = Arrays.copyOfRange(bytes, 6, bytes.length - 1);
                int crc = crc16(lengthAndPayload);
                boolean crcValid = (bytes[2] & 0xFF) == (crc >> 8) && (bytes[3] & 0xFF) == (crc & 0xFF);
                byte[] payload = Arrays.copyOfRange(lengthAndPayload, 1, lengthAndPayload.length);
                if (crcValid && !Arrays.equals(payload, ACK_PAYLOAD)) {
                    receivedPayloads.add(payload);
                }
            }
        }
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** CRC-16, polynomial 0x1021, initial value 0, most significant bit first. */
    static int crc16(byte[] bytes) {
        int crc = 0;
        for (byte value : bytes) {
            crc ^= (value & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Every RFCOMM socket to a device refuses to connect, as with a modem out of range. */
    @Implements(BluetoothDevice.class)
    public static class OutOfRange extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            socket.close();
            return socket;
        }
    }
}
