/*
 * Drives the BLE sniffer list and its per-device RSSI graph through Robolectric's shadow LE
 * scanner. Scans are found through the scanner's active-scan list, and advertisements are injected
 * straight into the callback each scan registered, so the number of active scans shows which
 * screens are scanning. Rows are checked as their five text views joined with "|", and the graph
 * as the y-values of its first series. The tests also cover a missing LE feature, Bluetooth
 * switched off, and screens destroyed without Back.
 */
package com.brilevo.InsTools.BLEScanActivityPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLELocatorActivityTest {

    /**
     * Two advertiser addresses; the list shows them in the order they were first heard.
     */
    private static final String A = "C0:FF:EE:00:00:0A", B = "C0:FF:EE:00:00:0B";

    @Test
    public void sniffingListsAdvertisersAndANameOpensItsRssiGraph() throws Exception {
        AppDriver app = new AppDriver();
        phoneWithBle(true, true);
        BLELocatorActivity_ sniffer = app.open(app.home, R.id.blelocatorButton, BLELocatorActivity_.class);
        ScanCallback scan = startScan(sniffer);

        // Times are in milliseconds. A is heard at 1000, 1300, 1550 and 1950, gaps of 300, 250 and
        // 400, so its row shows the latest RSSI of -57, the smallest gap of 250 ms and a count of
        // 4. B, heard once, shows 0 ms and 1.
        advertise(scan, A, "Beacon A", -60, 1000);
        advertise(scan, B, "Beacon B", -80, 1100);
        advertise(scan, A, "Beacon A", -58, 1300);
        advertise(scan, A, "Beacon A", -55, 1550);
        advertise(scan, A, "Beacon A", -57, 1950); // 400 ms: the shortest period stays 250 ms
        // assertRows asks the list to rebuild its rows on each pass.
        for (int redraw = 0; redraw < 2; redraw++) { // the count is per advertisement, not per drawing
            assertRows(sniffer, "Beacon A|Mac: " + A + "|-57 dBm|250 ms|4", "Beacon B|Mac: " + B + "|-80 dBm|0 ms|1");
        }

        ListView list = sniffer.findViewById(R.id.BLEdevicesListView);
        // Tapping a name asks for the graph screen; AppDriver.start builds it from that intent.
        list.getChildAt(0).findViewById(R.id.nameTextView).performClick();
        BLEGraphLocatorActivity_ graph = AppDriver.start(sniffer, BLEGraphLocatorActivity_.class);
        ShadowBluetoothLeScanner scanner = shadowOf(sniffer.btScanner);
        // Two active scans: the graph adds its own while the list's keeps running.
        AppDriver.waitUntil(() -> scanner.getActiveScans().size() == 2);
        ShadowBluetoothLeScanner.ScanParams graphScan = scanner.getActiveScans().get(1);
        // The graph's scan is filtered to the tapped device's address.
        assertEquals(A, graphScan.scanFilters().get(0).getDeviceAddress());
        // The first report goes into the history unchanged.
        advertise(graphScan.scanCallback(), A, "Beacon A", -100, 2000);
        advertise(graphScan.scanCallback(), A, "Beacon A", -90, 2100); // smoothed to 3 dB above
        assertEquals(List.of(-100.0, -97.0), history(graph));
        BarGraphSeries<?> bar = (BarGraphSeries<?>) ((GraphView) graph.findViewById(R.id.handmadeProgressbarGraphView)).getSeries().get(0);
        // The bar's height for the latest smoothed reading is 23, and its colour at that height is
        // pure red.
        assertEquals(23, bar.getHighestValueY(), 0);
        assertEquals(Color.rgb(255, 0, 0), ((BarGraphSeries<DataPoint>) bar).getValueDependentColor().get(new DataPoint(0, 23)));

        // Back ends only the graph's scan; the list's stays active.
        graph.onBackPressed();
        AppDriver.waitUntil(() -> scanner.getActiveScans().size() == 1);
        assertTrue(graph.isFinishing());

        // Stop swaps the buttons back and ends the remaining scan.
        sniffer.findViewById(R.id.stopScanningButton).performClick();
        assertTrue(((TextView) sniffer.findViewById(R.id.peripheralTextView)).getText().toString().contains("Stopped Scanning"));
        assertEquals(View.VISIBLE, sniffer.findViewById(R.id.startScanningButton).getVisibility());
        assertEquals(View.INVISIBLE, sniffer.findViewById(R.id.stopScanningButton).getVisibility());
        AppDriver.waitUntil(() -> scanner.getActiveScans().isEmpty());
        // Clear after stopping leaves the adapter empty.
        sniffer.findViewById(R.id.clearScanningButton).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void clearDuringScanStartsOverAndMissingBleOrBluetoothIsReported() throws Exception {
        AppDriver app = new AppDriver();
        phoneWithBle(true, true);
        BLELocatorActivity_ sniffer = app.open(app.home, R.id.blelocatorButton, BLELocatorActivity_.class);
        ScanCallback scan = startScan(sniffer);
        advertise(scan, A, "Beacon A", -60, 1000);
        advertise(scan, A, "Beacon A", -61, 1200);
        // Clear is offered while scanning.
        assertEquals(View.VISIBLE, sniffer.findViewById(R.id.clearScanningButton).getVisibility());
        sniffer.findViewById(R.id.clearScanningButton).performClick();
        advertise(scan, B, "Beacon B", -70, 1300);
        // After the clear, A comes back as a new entry behind B, so order, period and count all
        // restart from the cleared list.
        advertise(scan, A, "Beacon A", -62, 1500); // first report after the clear: no period yet
        assertRows(sniffer, "Beacon B|Mac: " + B + "|-70 dBm|0 ms|1", "Beacon A|Mac: " + A + "|-62 dBm|0 ms|1");

        // The graph screen registers for frames under its own name, for which the link has no handler.
        ((ListView) sniffer.findViewById(R.id.BLEdevicesListView)).getChildAt(0).findViewById(R.id.nameTextView).performClick();
        AppDriver.start(sniffer, BLEGraphLocatorActivity_.class);
        // The generated subclass name is what gets registered.
        assertEquals("BLEGraphLocatorActivity_", BluetoothApplication.getInstance().getCurrentActivityName());

        // Without the LE feature the screen shows a toast and finishes at once.
        phoneWithBle(false, true);
        BLELocatorActivity_ noBle = app.open(app.home, R.id.blelocatorButton, BLELocatorActivity_.class);
        assertEquals("BLE not supported on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(noBle.isFinishing());

        // With the feature present but the adapter off, the screen asks the system to enable
        // Bluetooth.
        phoneWithBle(true, false);
        BLELocatorActivity_ off = app.open(app.home, R.id.blelocatorButton, BLELocatorActivity_.class);
        Intent ask = shadowOf(off).getNextStartedActivity();
        assertNotNull(ask);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
    }

    @Test
    public void scansStartOnceBluetoothIsOnAndEndWithTheirScreen() throws Exception {
        AppDriver app = new AppDriver();
        phoneWithBle(true, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // no scanner while off
        app.home.findViewById(R.id.blelocatorButton).performClick();
        // The controller is kept so the lifecycle can be driven to destroy later.
        ActivityController<BLELocatorActivity_> sniffer = Robolectric.buildActivity(BLELocatorActivity_.class,
                shadowOf(app.home).getNextStartedActivity()).setup();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(sniffer.get()).getNextStartedActivity().getAction());
        // The scanner did not exist when the screen was created, so pressing Start must fetch it
        // now.
        phoneWithBle(true, true); // the user switches Bluetooth on, then presses Start
        advertise(startScan(sniffer.get()), A, "Beacon A", -60, 1000);
        ShadowBluetoothLeScanner scanner = shadowOf(sniffer.get().btScanner);
        assertRows(sniffer.get(), "Beacon A|Mac: " + A + "|-60 dBm|0 ms|1");

        // The graph opens while Bluetooth is off again: it asks for it and scans once it is on.
        phoneWithBle(true, false);
        ((ListView) sniffer.get().findViewById(R.id.BLEdevicesListView)).getChildAt(0).findViewById(R.id.nameTextView).performClick();
        ActivityController<BLEGraphLocatorActivity_> graph = Robolectric.buildActivity(BLEGraphLocatorActivity_.class,
                shadowOf(sniffer.get()).getNextStartedActivity()).setup();
        Intent ask = shadowOf(graph.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        phoneWithBle(true, true);
        // Delivering RESULT_OK for the enable request is what lets the graph start its scan.
        shadowOf(graph.get()).receiveResult(ask, Activity.RESULT_OK, null);
        AppDriver.waitUntil(() -> scanner.getActiveScans().size() == 2);
        assertEquals(A, scanner.getActiveScans().get(1).scanFilters().get(0).getDeviceAddress());

        // Screens closed without Back (rotation, finish) end their scans.
        graph.pause().stop().destroy();
        AppDriver.waitUntil(() -> scanner.getActiveScans().size() == 1);
        sniffer.pause().stop().destroy();
        AppDriver.waitUntil(() -> scanner.getActiveScans().isEmpty());
    }

    private static void phoneWithBle(boolean ble, boolean on) {
        // Both the LE feature flag and the adapter state persist for the rest of the test, across
        // screens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private static ScanCallback startScan(BLELocatorActivity_ sniffer) throws InterruptedException {
        // Start hides itself and shows Stop; the helper waits for exactly one active scan and
        // returns its callback.
        sniffer.findViewById(R.id.startScanningButton).performClick();
        assertEquals(View.INVISIBLE, sniffer.findViewById(R.id.startScanningButton).getVisibility());
        assertEquals(View.VISIBLE, sniffer.findViewById(R.id.stopScanningButton).getVisibility());
        ShadowBluetoothLeScanner scanner = shadowOf(sniffer.btScanner);
        AppDriver.waitUntil(() -> scanner.getActiveScans().size() == 1);
        return scanner.getActiveScans().get(0).scanCallback();
    }

    /** One advertisement heard at the given time, delivered as the scanner does. */
    private static void advertise(ScanCallback scan, String mac, String name, int rssi, long millis) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // ScanResult takes nanoseconds, so 1300 ms becomes 1_300_000_000. The scan record is null
        // and the name is set on the device instead.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, millis * 1_000_000));
    }

    private static void assertRows(BLELocatorActivity_ sniffer, String... rows) {
        ListView list = sniffer.findViewById(R.id.BLEdevicesListView);
        // Robolectric lays out no rows until populateItems is called.
        shadowOf(list).populateItems();
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            String shown = "";
            // Fixed order: name, address, RSSI, period, count.
            for (int id : new int[]{R.id.nameTextView, R.id.macTextView, R.id.rssiTextView, R.id.timeTextView, R.id.progressTextView}) {
                shown += (shown.isEmpty() ? "" : "|") + ((TextView) row.findViewById(id)).getText();
            }
            assertEquals(rows[i], shown);
        }
    }

    private static List<Double> history(BLEGraphLocatorActivity_ graph) {
        GraphView view = graph.findViewById(R.id.rssiGraphView);
        List<Double> values = new ArrayList<>();
        // An unbounded x range returns every stored point.
        Iterator<? extends DataPointInterface> points = ((BaseSeries<?>) view.getSeries().get(0))
                .getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        while (points.hasNext()) values.add(points.next().getY());
        return values;
    }
}
