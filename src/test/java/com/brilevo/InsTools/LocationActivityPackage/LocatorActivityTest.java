/*
 * Tests the locator screen against the modem helper. Start sends a fixed request and waits for the
 * emitter's confirming answer. Each later reading from that emitter adds a smoothed RSSI point to
 * a line graph and sets a coloured level bar. Stop sends two requests and waits for its own
 * answer. answer builds notifications, reading sends one and waits for the redraw, and history and
 * assertBar read the plotted values back from the GraphView series.
 */
package com.brilevo.InsTools.LocationActivityPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocatorActivityTest {

    private static final String MAC = "0A1B2C3D";
    /**
     * The whole start request is compared byte for byte; the only part that depends on the typed
     * address is the MAC inside it.
     */
    private static final byte[] START_FRAME = hex("010402071E0101100218CD1102001413010114011A070207D0010D00" + MAC
            + "00000000000000000102020A000A000500000258081A");

    @Test
    public void startPlotsTheEmitterRssiAndStopEndsLocating() throws Exception {
        AppDriver app = new AppDriver().connect();
        LocatorActivity_ locator = app.open(app.home, R.id.locatorButton, LocatorActivity_.class);
        View loading = locator.findViewById(R.id.loadingPanel);

        type(locator, MAC);
        locator.findViewById(R.id.startLocatorButton).performClick();
        assertArrayEquals(START_FRAME, app.nextSent());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Starting locating 0A1B2C3D device", ((TextView) locator.findViewById(R.id.informationTextView)).getText().toString());
        // Orientation is locked while locating and set back to unspecified by stop.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, locator.getRequestedOrientation());
        // A notification from the emitter with code 0x8A at byte 19 confirms the start and hides
        // the loading panel.
        app.modem.send(answer(24, MAC, 0x8A, 0));
        AppDriver.waitUntil(() -> loading.getVisibility() == View.INVISIBLE);

        reading(app, locator, -60);
        app.modem.send(answer(24, "11223344", 0, -30)); // another emitter: not plotted
        reading(app, locator, -50);                     // smoothed to 3 dB above the last point
        assertEquals(List.of(-60.0, -57.0), history(locator));
        // In every case here the bar level is the smoothed value plus 120: -57 gives 63, -100
        // gives 20 and -20 gives 100, and 63 falls in the green band.
        assertBar(locator, 63, Color.rgb(0, 128, 0));

        locator.findViewById(R.id.stopLocationButton).performClick();
        // Stop writes these two frames in this order before any answer arrives, and its
        // confirmation carries code 0x8B.
        assertArrayEquals(hex("01040201100218C5"), app.nextSent());
        assertArrayEquals(hex("010402011E01010102020B"), app.nextSent());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, locator.getRequestedOrientation());
        app.modem.send(answer(21, MAC, 0x8B, 0));
        AppDriver.waitUntil(() -> loading.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void badAddressesAreRefusedAndOnlyTheEmitterAnswerConfirmsStart() throws Exception {
        AppDriver app = new AppDriver().connect();
        LocatorActivity_ locator = app.open(app.home, R.id.locatorButton, LocatorActivity_.class);
        View loading = locator.findViewById(R.id.loadingPanel);
        // A six-digit address and one with non-hex characters each raise the MAC format dialog.
        for (String bad : new String[]{"0A1B2C", "0A1B2CXY"}) {
            type(locator, bad);
            locator.findViewById(R.id.startLocatorButton).performClick();
            assertEquals("Device MAC address format is not correct", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }

        // The first frame sent is the start of the valid address: the refused ones sent nothing.
        type(locator, MAC);
        locator.findViewById(R.id.startLocatorButton).performClick();
        assertArrayEquals(START_FRAME, app.nextSent());
        // This eight-byte frame from the emitter produces the No response dialog, and the screen
        // becomes startable again.
        app.modem.send(hex("010303FE" + MAC));
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No response".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertTrue(locator.findViewById(R.id.startLocatorButton).isClickable());

        // An answer from another emitter leaves the start pending, so the emitter's own answer
        // (RSSI byte 0) confirms it and is not drawn as a reading.
        locator.findViewById(R.id.startLocatorButton).performClick();
        assertArrayEquals(START_FRAME, app.nextSent());
        app.modem.send(answer(24, "11223344", 0x8A, 0));
        app.modem.send(answer(24, MAC, 0x8A, 0));
        reading(app, locator, -70);
        assertEquals(List.of(-70.0), history(locator));
    }

    @Test
    public void historyKeeps121SmoothedPointsAndTheBarColourFollowsTheLevel() throws Exception {
        AppDriver app = new AppDriver().connect();
        LocatorActivity_ locator = app.open(app.home, R.id.locatorButton, LocatorActivity_.class);
        type(locator, MAC);
        locator.findViewById(R.id.startLocatorButton).performClick();
        app.modem.send(answer(24, MAC, 0x8A, 0));
        AppDriver.waitUntil(() -> locator.findViewById(R.id.loadingPanel).getVisibility() == View.INVISIBLE);

        // Each pair is a bar level and its expected colour. Neighbouring entries straddle the
        // colour bounds, which lie between 23 and 26, 50 and 53, and 74 and 77.
        int[][] bands = {{20, Color.rgb(255, 0, 0)}, {23, Color.rgb(255, 0, 0)}, {26, Color.rgb(255, 69, 0)},
                {50, Color.rgb(255, 69, 0)}, {53, Color.rgb(0, 128, 0)}, {74, Color.rgb(0, 128, 0)},
                {77, Color.rgb(127, 255, 0)}, {100, Color.rgb(127, 255, 0)}};
        int band = 0;
        // After the first reading of -100, each -20 reading lifts the plot by only 3 dB, so
        // reading i plots -100 + 3i at level 20 + 3i until both cap at -20 and 100 at i = 27. The
        // level meets each listed value once and in order, and the band bound stops the later 100s
        // from indexing past the table.
        for (int i = 0; i < 125; i++) {
            reading(app, locator, i == 0 ? -100 : -20); // rises 3 dB per reading from -100 to -20
            int level = Math.min(20 + 3 * i, 100);
            if (band < bands.length && level == bands[band][0]) assertBar(locator, level, bands[band++][1]);
        }
        // All eight bands must have been checked.
        assertEquals(bands.length, band);
        List<Double> history = history(locator);
        // 125 readings against a cap of 121 points leaves reading 4 as the oldest kept, at -100 +
        // 12 = -88.
        assertEquals(121, history.size());
        assertEquals(-88.0, history.get(0), 0);  // the four oldest readings were dropped
        assertEquals(-20.0, history.get(120), 0);
    }

    private static void type(LocatorActivity_ locator, String text) {
        ((EditText) locator.findViewById(R.id.macAddressLocatorEditText)).setText(text);
    }

    /** Sends a reading of the emitter and waits until the graph was redrawn. */
    private static void reading(AppDriver app, LocatorActivity_ locator, int rssi) throws Exception {
        GraphView graph = locator.findViewById(R.id.rssiGraphView);
        // The series is compared by identity, so the wait relies on each redraw installing a new
        // series object. Every reading is sent with code 0.
        Object before = graph.getSeries().isEmpty() ? null : graph.getSeries().get(0);
        app.modem.send(answer(24, MAC, 0, rssi));
        AppDriver.waitUntil(() -> !graph.getSeries().isEmpty() && graph.getSeries().get(0) != before);
    }

    /** An INS notification of the given length: RSSI at 5, emitter MAC at 12..15, code at 19. */
    private static byte[] answer(int length, String mac, int code, int rssi) {
        // Bytes that are not set stay zero, and length must be at least 20 to hold the code at 19.
        // rssi is cast to a signed byte, so -60 is stored as 0xC4.
        byte[] frame = new byte[length];
        System.arraycopy(hex("010382"), 0, frame, 0, 3);
        frame[5] = (byte) rssi;
        System.arraycopy(hex(mac), 0, frame, 12, 4);
        frame[19] = (byte) code;
        return frame;
    }

    private static List<Double> history(LocatorActivity_ locator) {
        GraphView graph = locator.findViewById(R.id.rssiGraphView);
        assertEquals(1, graph.getSeries().size());
        List<Double> values = new ArrayList<>();
        Iterator<? extends DataPointInterface> points = ((BaseSeries<?>) graph.getSeries().get(0))
                .getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        // The graph must hold a single series whose points sit at x = 0, 1, 2 in order, so after
        // old points are dropped the rest are numbered again from 0.
        for (int x = 0; points.hasNext(); x++) {
            DataPointInterface point = points.next();
            assertEquals(x, point.getX(), 0);
            values.add(point.getY());
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void assertBar(LocatorActivity_ locator, int level, int colour) {
        GraphView bar = locator.findViewById(R.id.handmadeProgressbarGraphView);
        assertEquals(1, bar.getSeries().size());
        BarGraphSeries<DataPoint> series = (BarGraphSeries<DataPoint>) bar.getSeries().get(0);
        // The level is read as the bar's highest y, and the colour comes from calling the series'
        // value-dependent colour callback on a point at that level.
        assertEquals(level, series.getHighestValueY(), 0);
        assertEquals("bar colour at " + level, colour, series.getValueDependentColor().get(new DataPoint(0, level)));
    }

    private static byte[] hex(String s) {
        return FrameManager.getInstance().HexStr2byte(s);
    }
}
