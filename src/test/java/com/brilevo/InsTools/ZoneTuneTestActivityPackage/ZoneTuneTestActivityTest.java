/*
 * Drives the zone tune test screen end to end through app.modem. Each button click must put one
 * expected frame on the link; then a scripted answer is sent, and the test waits for the loading
 * panel to hide before it checks toasts, dialogs and list rows. Helpers build answers with the
 * fixed prefix the screen reads, read a list row's texts through its adapter, and open the screen
 * with a stored use case. The three tests cover launch and result decoding, the identify blink
 * with bad and good MACs, and how later results replace or leave the shown data.
 */
package com.brilevo.InsTools.ZoneTuneTestActivityPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZoneTuneTestActivityTest {

    /**
     * Converts with the app's own FrameManager, so expected frames are built the same way the app
     * builds them; the tests write spaces inside the strings for readability.
     */
    private static byte[] hex(String s) {
        return FrameManager.getInstance().HexStr2byte(s);
    }

    /** An RF answer as the screen reads it: "01 03 02", padding up to the code at index 19, then the rest. */
    private static byte[] answer(String fromIndex19) {
        // The 3-byte prefix plus 16 zero bytes puts the first byte of fromIndex19 at index 19,
        // e.g. answer("60 00 00") places 0x60 there.
        return hex("010302" + "00".repeat(16) + fromIndex19);
    }

    private static String[] row(ListView list, int position, int... ids) {
        // Builds a fresh row view from the adapter instead of reading on-screen children, so rows
        // can be read even when the ListView has not been laid out; each id must name a TextView
        // in that row.
        View row = list.getAdapter().getView(position, null, list);
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = ((TextView) row.findViewById(ids[i])).getText().toString();
        return texts;
    }

    private static ZoneTuneTestActivity_ openZoneTuneTest(AppDriver app) throws Exception {
        // The use case is stored under UserInfo before the screen opens, so the screen finds it
        // when it starts.
        app.home.getSharedPreferences("UserInfo", 0).edit().putString("CustomUseCase", "868MHz-EU").commit();
        return app.open(app.home, R.id.zoneTuneTestButton, ZoneTuneTestActivity_.class);
    }

    private static void answerAndWait(AppDriver app, ZoneTuneTestActivity_ screen, byte[] payload) throws Exception {
        View loading = screen.findViewById(R.id.loadingPanel);
        // The panel must already be visible, which shows a request is pending; once it turns
        // INVISIBLE the answer has been handled, so the checks after this call see its result.
        assertEquals(View.VISIBLE, loading.getVisibility());
        app.modem.send(payload);
        AppDriver.waitUntil(() -> loading.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void launchAndGetResultShowRecordsPerEmitterAndTheirAverages() throws Exception {
        AppDriver app = new AppDriver().connect();
        ZoneTuneTestActivity_ screen = openZoneTuneTest(app);
        // Opening the screen sends a frame at once; taking it here keeps every later nextSent call
        // paired with a button click.
        assertArrayEquals(hex("010402 0D 0D0118 0B03AAFF01 290101 2A0101 06020640 000100 270151 28010F 100218C5 14011B 130101 230111 11020028"),
                app.nextSent());

        ((EditText) screen.findViewById(R.id.macAdressEditText)).setText("0a0B0c0D");
        screen.findViewById(R.id.launchButton).performClick();
        // The typed 0a0B0c0D goes out as 0A0B0C0D, so letter case in the field does not matter.
        assertArrayEquals(hex("01040201010D00 0A0B0C0D 0000000000000000 010202 20FF01FFFFFFFFFF"), app.nextSent());
        // The code at index 19 followed by 00 00 reads as success; the last test's 60 00 FF gives
        // Launch failed.
        answerAndWait(app, screen, answer("60 00 00"));
        assertEquals("Launch succeed", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.getResultButton).performClick();
        assertArrayEquals(hex("010202 21FF"), app.nextSent());
        // Start time, then samples: header (zone count in the top 2 bits, time below), movement,
        // and per zone its RSSI and MAC. Time 3 has no zone.
        answerAndWait(app, screen, answer("61 FF 00 00000100"
                + "81 05 BA AABBCCDD B0 11223344" + "42 00 C4 AABBCCDD" + "03 01" + "44 02 B6 AABBCCDD"));
        // Traced with the header rule above: 81 is one zone at time 1, 42 one zone at time 2, 03
        // no zone at time 3, 44 one zone at time 4.
        assertEquals("Get Result succeed", ShadowToast.getTextOfLatestToast());
        // An empty emptyTextView and a clickable MAC button show that emitters were found; an
        // answer with no samples sets No beacon instead.
        assertEquals("", ((TextView) screen.findViewById(R.id.emptyTextView)).getText().toString());
        assertTrue(screen.findViewById(R.id.macAddressFloatingActionButton).isClickable());

        ListView records = screen.findViewById(R.id.recordInformationAtTimeListView);
        int[] recordIds = {R.id.rtcTextView, R.id.motSatTextView, R.id.rssi1TextView, R.id.zon1TextView};
        // The zone-less sample at time 3 is not listed, so four samples give three rows and the
        // time-4 sample is row 2.
        assertEquals(3, records.getAdapter().getCount());
        // The first-zone columns show the time, the movement as two hex digits, the RSSI as a
        // signed byte (BA is -70) and the MAC.
        assertArrayEquals(new String[]{"1", "05", "-70", "AABBCCDD"}, row(records, 0, recordIds));
        assertArrayEquals(new String[]{"4", "02", "-74", "AABBCCDD"}, row(records, 2, recordIds));

        screen.findViewById(R.id.displayGraphicImageButton).performClick();
        ListView averages = screen.findViewById(R.id.zoneGeneralInformationListView);
        assertEquals(View.VISIBLE, averages.getVisibility());
        // The graph button swaps the sample list for the per-emitter list and hides the former
        // with GONE.
        assertEquals(View.GONE, records.getVisibility());
        int[] averageIds = {R.id.zonMacAddressTextView, R.id.averageTextView, R.id.minTextView, R.id.maxTextView};
        assertEquals(2, averages.getAdapter().getCount());
        // AABBCCDD is heard at -70, -60 and -74, so its average is -204 / 3 = -68, min -74 and max
        // -60; 11223344 is heard once, at -80 (B0).
        assertArrayEquals(new String[]{"AABBCCDD", "-68", "-74", "-60"}, row(averages, 0, averageIds));
        assertArrayEquals(new String[]{"11223344", "-80", "-80", "-80"}, row(averages, 1, averageIds));

        screen.findViewById(R.id.macAddressFloatingActionButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, menu.getMenu().size());
        MenuItem second = menu.getMenu().getItem(1);
        assertEquals("11223344", second.getTitle().toString());
        // Picking an emitter switches back to the sample list, narrowed to the samples that
        // include it; only the time-1 sample has 11223344, and its first-zone columns now show
        // that emitter.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(second);
        assertEquals(View.VISIBLE, records.getVisibility());
        assertEquals(View.GONE, averages.getVisibility());
        assertEquals(1, records.getAdapter().getCount());
        assertArrayEquals(new String[]{"1", "05", "-80", "11223344"}, row(records, 0, recordIds));
    }

    @Test
    public void identifyBlinksTheDeviceOrTheZoneAndListsTheZonesSeen() throws Exception {
        AppDriver app = new AppDriver().connect();
        ZoneTuneTestActivity_ screen = openZoneTuneTest(app);
        // Drops the frame sent on opening, so the next nextSent is the one a click produces.
        app.nextSent();
        EditText device = screen.findViewById(R.id.macAdressEditText);
        EditText zone = screen.findViewById(R.id.macAdressEditText2);

        // Bad MACs: the format dialog, and nothing goes out (the next frame sent is the good one).
        device.setText("0A0B0C");
        screen.findViewById(R.id.launchButton).performClick();
        assertFormatDialog();
        screen.findViewById(R.id.identifyButton).performClick();
        assertFormatDialog();
        // The zone value now holds a non-hex G, and identify is refused again.
        zone.setText("0A0B0C0G");
        screen.findViewById(R.id.identifyButton).performClick();
        assertFormatDialog();

        // No zone given: blink addressed to the device.
        zone.setText("");
        device.setText("0A0B0C0D");
        screen.findViewById(R.id.identifyButton).performClick();
        // With an empty zone the blink is addressed to the device, with the same addressed prefix
        // as the launch frame and a different command tail.
        assertArrayEquals(hex("01040201010D00 0A0B0C0D 0000000000000000 010202 15FF02020505"), app.nextSent());
        // After eight bytes the answer holds a count and that many 4-byte MACs; the dialog prints
        // the count, then each MAC on its own line.
        answerAndWait(app, screen, answer("55 0000000000000000 02 AABBCCDD 11223344"));
        AlertDialog zones = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Number of zones = 2\nAABBCCDD\n11223344", shadowOf(zones).getMessage().toString());

        // A zone given: broadcast blink to it.
        zone.setText("1a2b3c4d");
        screen.findViewById(R.id.identifyButton).performClick();
        // With a zone given, no device MAC is sent, and the zone MAC, upper-cased, ends the frame.
        assertArrayEquals(hex("0104020103010201020115FF02020505 1A2B3C4D"), app.nextSent());
        // A count of zero gives its own sentence instead of an empty list.
        answerAndWait(app, screen, answer("55 0000000000000000 00"));
        assertEquals("The device sees 0 zone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewResultReplacesTheEmittersAndFailedOrShortAnswersChangeNothing() throws Exception {
        AppDriver app = new AppDriver().connect();
        ZoneTuneTestActivity_ screen = openZoneTuneTest(app);
        app.nextSent();
        ListView records = screen.findViewById(R.id.recordInformationAtTimeListView);
        TextView empty = screen.findViewById(R.id.emptyTextView);
        getResult(app, screen, "61 FF 00 00000100 81 05 BA AABBCCDD B0 11223344");
        // The second result names only 11223344, and both lists then hold just it, so a new result
        // replaces the emitters instead of adding to them.
        getResult(app, screen, "61 FF 00 00000100 41 00 C4 11223344");
        assertArrayEquals(new String[]{"1", "-60", "11223344"}, row(records, 0, R.id.rtcTextView, R.id.rssi1TextView, R.id.zon1TextView));
        screen.findViewById(R.id.displayGraphicImageButton).performClick();
        ListView averages = screen.findViewById(R.id.zoneGeneralInformationListView);
        assertEquals(1, averages.getAdapter().getCount());
        assertEquals("11223344", row(averages, 0, R.id.zonMacAddressTextView)[0]);

        // The same answer with 00 instead of FF as its second byte is reported as failed.
        getResult(app, screen, "61 00");
        assertEquals("Get Result failed", ShadowToast.getTextOfLatestToast());
        // A one-byte answer changes nothing: the empty text stays as the earlier success left it.
        getResult(app, screen, "61");
        assertEquals("", empty.getText().toString());
        // A well-formed start time with no samples after it gives No beacon.
        getResult(app, screen, "61 FF 00 00000100");
        assertEquals("No beacon", empty.getText().toString());

        ((EditText) screen.findViewById(R.id.macAdressEditText)).setText("0A0B0C0D");
        screen.findViewById(R.id.launchButton).performClick();
        app.nextSent();
        // 00 FF after the launch code, instead of 00 00, gives a failure.
        answerAndWait(app, screen, answer("60 00 FF"));
        assertEquals("Launch failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the request frame without checking it, since these tests look only at how answers are
     * shown.
     */
    private static void getResult(AppDriver app, ZoneTuneTestActivity_ screen, String answer) throws Exception {
        screen.findViewById(R.id.getResultButton).performClick();
        app.nextSent();
        answerAndWait(app, screen, answer(answer));
    }

    private static void assertFormatDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Device MAC address format is not correct", shadowOf(dialog).getTitle().toString());
        // The dialog is closed with its positive button, and AppDriver.idle() runs before
        // isShowing is checked, so the dismissal has taken effect and the next check sees a fresh
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(dialog.isShowing());
    }
}
