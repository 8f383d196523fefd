/*
 * Drives the zoning setup screen with hand-built live answers. The answer helper fills a frame
 * with a raw RSSI, an emitter MAC, ZIC, threshold and filter bytes and optional values, then sends
 * it through app.modem; rssi waits until step 2 shows the expected value for that emitter. Saved
 * locations then feed the step 3 and step 4 pages, which are reached through the TabLayout and
 * read from the screen's step fields. The tests cover the live values and per-emitter min/avg/max,
 * the CSV export once storage is granted, and each way that zone configuration is opened with a
 * MAC.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.Tools.QRCodeScanActivity;
import com.brilevo.InsTools.ZoneConfigurationPackage.ZoneConfigurationActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ZoningSetupActivityTest {

    /**
     * Set by open(), which every test calls first, so each test gets its own connection and
     * screen.
     */
    private AppDriver app;
    private ZoningSetupActivity_ screen;

    private void open() throws Exception {
        app = new AppDriver().connect();
        screen = app.open(app.home, R.id.zoningSetupButton, ZoningSetupActivity_.class);
        AppDriver.idle();
    }

    /** A live answer of the given length (26 RSSI, 28 distance, 32 raw): raw RSSI at 5, emitter at 12, mode 0x2F at 19, ZIC, threshold, filter, values from 26. */
    private void answer(int length, String mac, int rssi, String values) throws Exception {
        // Bytes left unset stay 0. Values start at 26, so a 26-byte answer carries none, and
        // values longer than length - 26 make arraycopy throw.
        byte[] f = new byte[length];
        f[0] = 0x01; f[1] = 0x03; f[2] = (byte) 0x82; f[5] = (byte) rssi;
        System.arraycopy(FrameManager.getInstance().HexStr2byte(mac), 0, f, 12, 4);
        f[19] = 0x2F; f[20] = 0x05; f[21] = 0x23; f[25] = 0x21;
        byte[] v = FrameManager.getInstance().HexStr2byte(values);
        System.arraycopy(v, 0, f, 26, v.length);
        app.modem.send(f);
    }

    private void rssi(String mac, int rssi, String shownValue) throws Exception {
        // Waiting for both the value and the emitter label means a display left from an earlier
        // answer with the same value cannot pass for this one.
        answer(26, mac, rssi, "");
        AppDriver.waitUntil(() -> text(screen.step2, R.id.valueStep2TextView).equals(shownValue)
                && text(screen.step2, R.id.emitterTextView).equals(mac));
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row the list shows for the given zone, laid out as the user sees it. */
    private static View row(ListView list, int macId, String mac) {
        // Idling first lets the list lay out its latest data; only laid-out children are searched,
        // and a missing MAC fails the test with that MAC named.
        AppDriver.idle();
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), macId).equals(mac)) return list.getChildAt(i);
        throw new AssertionError(mac + " not listed");
    }

    private static String minAvgMax(View row) {
        // Joins min, average and max with spaces so one assertion covers all three, e.g. -80 -70
        // -60.
        return text(row, R.id.minRSSITextView) + " " + text(row, R.id.averageRSSITextView) + " " + text(row, R.id.maxRSSITextView);
    }

    private Fragment tab(int position) {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(position).select();
        AppDriver.idle();
        // Position 1 returns step3, and any other position returns step4, so tests pass only 1 or
        // 2.
        return position == 1 ? screen.step3 : screen.step4;
    }

    private void saveLocation(String location) {
        // Save opens a dialog for the location name; after Done it must close, even for an empty
        // name.
        screen.step2.getView().findViewById(R.id.saveStep2Button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emplacementEditText)).setText(location);
        dialog.findViewById(R.id.doneButton).performClick();
        AppDriver.idle();
        assertFalse(dialog.isShowing());
    }

    private Intent nextStarted(Class<?> screenClass) {
        // getNextStartedActivity returns null when nothing was started, so the class check would
        // then fail on a null intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void liveAnswersShowRssiWithMinAvgMaxPerEmitterThenDistanceAndRawValues() throws Exception {
        open();
        // RSSI shown = raw + 10; threshold = -2 * (0x23 & 0x3F); filter 0x21.
        rssi("AABBCCDD", -81, "-71");
        rssi("11223344", -50, "-40");
        rssi("AABBCCDD", -70, "-60");
        rssi("AABBCCDD", -90, "-80");
        // 0x23 & 0x3F is 35, and -2 * 35 gives the -70 shown.
        assertEquals("Threshold = -70", text(screen.step2, R.id.thresholdTextView));
        assertEquals("5", text(screen.step2, R.id.ZICTextView));
        assertEquals("Filter : Enter=1 / Exit=2", text(screen.step2, R.id.FilterTextView));
        TextView value = screen.step2.getView().findViewById(R.id.valueStep2TextView);
        // The colour here differs from the one checked after an emitter row is tapped below.
        assertEquals(0xFFBC5C5C, value.getCurrentTextColor());
        ListView values = screen.step2.getView().findViewById(R.id.valuesListView);
        // AABBCCDD was shown at -71, -60 and -80: min -80, max -60, and an average of -211 / 3 =
        // -70.33, cut to -70.
        assertEquals("-80 -70 -60", minAvgMax(row(values, R.id.macAddressTextView, "AABBCCDD")));
        assertEquals("-40 -40 -40", minAvgMax(row(values, R.id.macAddressTextView, "11223344")));

        // A tap on an emitter's row keeps the live value to that emitter; the others still count.
        row(values, R.id.macAddressTextView, "11223344").performClick();
        // The tap clears the live value to --- until the chosen emitter is heard.
        assertEquals("---", value.getText().toString());
        // This -95 for AABBCCDD (-85 shown) is not displayed while 11223344 is chosen, but it is
        // still counted.
        answer(26, "AABBCCDD", -95, "");
        rssi("11223344", -40, "-30");
        assertEquals(0xFF5AADA2, value.getCurrentTextColor());
        // With -85 added, the average is (-71 - 60 - 80 - 85) / 4 = -74, and the min drops to -85.
        assertEquals("-85 -74 -60", minAvgMax(row(values, R.id.macAddressTextView, "AABBCCDD")));

        // A 28-byte answer carries one 2-byte value: 012C is 300, shown as it is, and the
        // threshold line switches to Distance mode.
        answer(28, "AABBCCDD", 0, "012C");
        AppDriver.waitUntil(() -> text(screen.step2, R.id.valueStep2TextView).equals("300"));
        assertEquals("Distance mode", text(screen.step2, R.id.thresholdTextView));
        assertEquals(View.GONE, screen.step2.getView().findViewById(R.id.linearLayout6).getVisibility());

        // A 32-byte answer carries three signed 16-bit values: 0064 is 100, FF38 is -200 and 0001
        // is 1.
        answer(32, "11223344", 0, "0064 FF38 0001");
        AppDriver.waitUntil(() -> text(screen.step2, R.id.thresholdTextView).equals("Raw mode"));
        assertEquals("100 -200 1", text(screen.step2, R.id.valueStep2TextView) + " "
                + text(screen.step2, R.id.value2Step2TextView) + " " + text(screen.step2, R.id.value3Step2TextView));
        assertEquals("11223344", text(screen.step2, R.id.emitterTextView));

        // After four raw values, an RSSI answer leaves no fourth value beside the RSSI.
        answer(34, "11223344", 0, "0064 FF38 0001 FF00");
        // FF00 read as a signed 16-bit value is -256.
        AppDriver.waitUntil(() -> text(screen.step2, R.id.value4Step2TextView).equals("-256"));
        rssi("11223344", -50, "-40");
        TextView value4 = screen.step2.getView().findViewById(R.id.value4Step2TextView);
        AppDriver.idle();
        // Width is read after idling so layout has run; zero width means the fourth field takes no
        // space beside the RSSI.
        assertEquals(0, value4.getWidth());

        screen.step2.getView().findViewById(R.id.clearStep2Button).performClick();
        // Clear empties the per-emitter list and resets the live value to ---.
        assertEquals(0, values.getAdapter().getCount());
        assertEquals("---", value.getText().toString());

        // A new list handed to the adapter is the one it shows.
        screen.step2.valuesAdapter.updateList(new ArrayList<>(Collections.singletonList(new String[]{"01020304", "-50", "-40", "-45"})));
        // Entries are ordered MAC, min, max, average: -50, -40, -45 are shown as -50 -45 -40.
        assertEquals("-50 -45 -40", minAvgMax(row(values, R.id.macAddressTextView, "01020304")));
    }

    @Test
    public void savedLocationsAreListedPerZoneAndExportedAsCsvToShare() throws Exception {
        open();
        rssi("AABBCCDD", -81, "-71");
        rssi("AABBCCDD", -70, "-60");
        rssi("11223344", -50, "-40");
        // Kitchen is saved for both emitters seen so far; the empty-name save after it adds no
        // location, as the counts below show.
        saveLocation("Kitchen");
        saveLocation("");

        Fragment save = tab(1);
        ListView zones = save.getView().findViewById(R.id.zoneListView);
        assertEquals(2, zones.getAdapter().getCount());
        row(zones, R.id.zoneMacAddressTextView, "AABBCCDD").findViewById(R.id.zoneMacAddressTextView).performClick();
        AlertDialog zone = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AABBCCDD", ((TextView) zone.findViewById(R.id.zonerMacAddressTextView)).getText().toString());
        ListView locations = zone.findViewById(R.id.locationInformationListView);
        assertEquals(1, locations.getAdapter().getCount());
        View location = row(locations, R.id.locationTextView, "Kitchen");
        // From -71 and -60, the average -131 / 2 = -65.5 is shown as -65.
        assertEquals("-71 -65 -60", minAvgMax(location));
        // The date is taken from the row so the CSV lines can be matched without computing the
        // time.
        String date = text(location, R.id.dateAndHourTextView);
        zone.findViewById(R.id.setupZoneButton).performClick();
        // Setup in the zone dialog opens zone configuration with the zone's MAC as the macAddress
        // extra.
        assertEquals("AABBCCDD", nextStarted(ZoneConfigurationActivity_.class).getStringExtra("macAddress"));
        zone.dismiss();

        // The first save asks for storage and writes and shares once it is granted.
        save.getView().findViewById(R.id.saveStep3Button).performClick();
        // Until storage is granted, the only activity started is the system permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant is handed to the callback directly, and the export then runs and starts a
        // share chooser.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.brilevo.InsTools.provider", stream.getAuthority());
        // The export is found by its export- prefix and .csv suffix; exactly one must exist, and
        // it must be the file shared.
        File[] written = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("export-") && name.endsWith(".csv"));
        assertEquals(1, written.length);
        assertEquals(written[0].getName(), stream.getLastPathSegment());
        written[0].setReadable(true);
        String csv = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("Zon MAC address,Location,Date and Time,Min RSSI,Average RSSI,Max RSSI\n"));
        assertTrue(csv, csv.contains("AABBCCDD,Kitchen," + date + ",-71,-65,-60\n"));
        assertTrue(csv, csv.contains("11223344,Kitchen," + date + ",-40,-40,-40\n"));
        // The header plus one line per emitter gives three lines, so the empty-name save wrote
        // nothing.
        assertEquals(3, csv.split("\n").length);
    }

    @Test
    public void aListedZoneOrATypedOrScannedMacOpensZoneConfiguration() throws Exception {
        open();
        rssi("AABBCCDD", -81, "-71");
        saveLocation("Hall");

        // Position 2 makes tab() return step4, the page with the typed and scanned MAC.
        Fragment list = tab(2);
        ListView zones = list.getView().findViewById(R.id.zoneListView);
        row(zones, R.id.zoneMacAddressTextView, "AABBCCDD").findViewById(R.id.zoneMacAddressTextView).performClick();
        assertEquals("AABBCCDD", nextStarted(ZoneConfigurationActivity_.class).getStringExtra("macAddress"));

        EditText mac = list.getView().findViewById(R.id.macAdressEditText3);
        View setup = list.getView().findViewById(R.id.setupButton);
        // Seven hex digits fail the format check, and no activity is started.
        mac.setText("0A0B0C0");
        setup.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device MAC address format is not correct", shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        mac.setText("0a0B0c0D");
        setup.performClick();
        // A valid MAC is passed on as typed, with no change of case.
        assertEquals("0a0B0c0D", nextStarted(ZoneConfigurationActivity_.class).getStringExtra("macAddress"));

        list.getView().findViewById(R.id.scanButton).performClick();
        Intent scan = nextStarted(QRCodeScanActivity.class);
        // The scan result is delivered directly with request code 1; its MACAddress extra fills
        // the field, and setup then uses it.
        shadowOf(screen).receiveResult(scan, 1, new Intent().putExtra("MACAddress", "1A2B3C4D"));
        assertEquals("1A2B3C4D", mac.getText().toString());
        setup.performClick();
        assertEquals("1A2B3C4D", nextStarted(ZoneConfigurationActivity_.class).getStringExtra("macAddress"));
    }
}
