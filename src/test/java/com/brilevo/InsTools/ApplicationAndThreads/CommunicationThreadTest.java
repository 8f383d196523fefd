/*
 * Exercises CommunicationThread over Robolectric's shadow Bluetooth socket. Through the full app,
 * it checks which incoming frames reach the screen in front. On a bare link, it checks the bytes
 * sendFrame writes, which frames get an ACK, that a split frame is put back together, and that a
 * failing input stream ends the thread.
 */
package com.brilevo.InsTools.ApplicationAndThreads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.ExpertModePackage.ExpertModeActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HexFormat;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CommunicationThreadTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /**
     * Written raw into the socket rather than through the modem; it differs in a single byte from
     * the frame accepted in the second test.
     */
    private static final byte[] BAD_CRC = hex("FF015A03000103010304");

    @Test
    public void badAndControlFramesAreDroppedAndGoodOnesReachTheScreenInFront() throws Exception {
        AppDriver app = new AppDriver().connect();
        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);
        // Bytes written here are what the app reads from its socket.
        OutputStream toApp = shadowOf(BluetoothApplication.getInstance().getMyBluetoothSocket()).getInputStreamFeeder();

        toApp.write(BAD_CRC);
        // Four payloads with first bytes 0x06 to 0x09, sent after the bad frame and before the
        // good one.
        for (int code = 0x06; code <= 0x09; code++) app.modem.send(new byte[]{(byte) code, 0x02});
        app.modem.send(hex("010355"));

        TextView console = expert.findViewById(R.id.consoleText);
        // Everything meant to be dropped was sent before the good frame, so once its line shows,
        // the exact text below proves the rest never reached the console.
        AppDriver.waitUntil(() -> console.getText().toString().contains("Rx:"));
        assertEquals("Ready !\nRx: 010355\n", console.getText().toString());
    }

    /** Reads what the app wrote to its socket, failing instead of blocking when it does not come. */
    private static byte[] readWire(InputStream wire, int count) throws Exception {
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            // Polls available() up to 300 times at 10 ms, about three seconds per byte, so a
            // missing byte fails the test instead of blocking in read().
            for (int wait = 0; wire.available() == 0; wait++) {
                assertTrue("only " + i + " bytes written", wait < 300);
                Thread.sleep(10);
            }
            out[i] = (byte) wire.read();
        }
        return out;
    }

    @Test
    public void framesGoOutWithHeaderCrcSessionAndEotAndOnlyAcceptedFramesAreAcked() throws Exception {
        // Only resets the application singleton; the link below is built by hand, without the
        // app's own connection.
        new AppDriver();
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        InputStream wire = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        CommunicationThread link = new CommunicationThread();
        // The streams must be set before sendFrame, which writes to them; the read loop is not
        // running yet, so the wire holds only this frame.
        link.setMyStreams(socket);

        assertTrue(link.sendFrame(FrameManager.getInstance().CompleteContent(hex("0103"))));
        assertArrayEquals(hex("FF015A02000103010304"), readWire(wire, 10));

        link.start();
        toApp.write(BAD_CRC);
        toApp.write(hex("FF01D0E6000103070104")); // code 07, valid CRC
        toApp.write(hex("FF015A02000103010304"));
        // The first bytes back are the ACK of the good frame: the two before it got none.
        assertArrayEquals(hex("FF0106A40001020604"), readWire(wire, 9));
        // A frame that comes in two chunks, with a pause between them, is read whole.
        toApp.write(hex("FF015A020001"));
        // Gives the read loop time to see the partial frame before the rest arrives.
        Thread.sleep(100);
        toApp.write(hex("03010304"));
        assertArrayEquals(hex("FF0106A40001020604"), readWire(wire, 9));
        link.closing();
    }

    @Test
    public void aFailingInputStreamEndsTheThread() throws Exception {
        CommunicationThread link = new CommunicationThread();
        // Replaces the private input stream so that both read() and available() throw, whichever
        // the loop calls first.
        Field input = CommunicationThread.class.getDeclaredField("myInputStream");
        input.setAccessible(true);
        input.set(link, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("socket closed");
            }

            @Override
            public int available() throws IOException {
                throw new IOException("socket closed");
            }
        });
        link.start();
        try {
            link.join(2000);
            // Still alive after two seconds means the loop caught the IOException and kept
            // polling.
            assertFalse("still looping on the failed stream", link.isAlive());
        } finally {
            // In finally so the link is closed even when the assertion fails.
            link.closing();
        }
    }
}
