/*
 * Tests log export. Launch validates the address and count, sends a log request and waits for
 * answers. The answers are assembled into records whose type, size and count are shown. Export
 * asks for storage permission, writes a CSV and starts a share of it through a FileProvider. The
 * helpers build answers with fixed header fields, wait for the result panel, and carry an export
 * through the permission grant to the shared file's content.
 */
package com.brilevo.InsTools.LogExportPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LogExportActivityTest {

    private static final String MAC = "0A1B2C3D";
    /**
     * This part is shared by every log request after the option groups, so each test spells out
     * only what its options change.
     */
    private static final String REQUEST_TAIL = MAC + "0000000000000000" + "0102020800";

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** Answer: 01 03 kind, device address at 12..15, product type at 17..18, then the rest from 19. */
    private static byte[] answer(String kind, String rest) {
        // Nine zero bytes fill 3 to 11, the MAC fills 12 to 15 and byte 16 is zero, which puts
        // product type 0x1234 at 17 to 18; that is the 0x1234 printed in each CSV row.
        return hex("0103" + kind + "00".repeat(9) + MAC + "00" + "1234" + rest);
    }

    private static String text(LogExportActivity_ log, int id) {
        return ((TextView) log.findViewById(id)).getText().toString();
    }

    private static void click(LogExportActivity_ log, int... ids) {
        for (int id : ids) log.findViewById(id).performClick();
    }

    private static void assertResult(LogExportActivity_ log, String type, int size, int count) throws Exception {
        // Waiting on the result layout lets all answers be assembled before the texts are read.
        AppDriver.waitUntil(() -> log.findViewById(R.id.ResultLayout).getVisibility() == View.VISIBLE);
        assertEquals("Type of records = " + type, text(log, R.id.RecordTypeText));
        assertEquals("Record size = " + size + " (RTC incl.)", text(log, R.id.RecordSizeText));
        assertEquals("Number of records = " + count, text(log, R.id.NumberRecordsText));
        assertEquals(View.INVISIBLE, log.findViewById(R.id.loadingPanel).getVisibility());
    }

    /**
     * The launch request is left unread, so callers take it with nextSent before they look at any
     * later frame.
     */
    private static LogExportActivity_ openAndLaunch(AppDriver app) {
        LogExportActivity_ log = app.open(app.home, R.id.LogEventButton, LogExportActivity_.class);
        ((EditText) log.findViewById(R.id.macAdressEditText)).setText(MAC);
        click(log, R.id.launchButton);
        return log;
    }

    @Test
    public void multiFrameLogIsAssembledShownAndSharedAsCsv() throws Exception {
        AppDriver app = new AppDriver().connect();
        LogExportActivity_ log = openAndLaunch(app);
        // The plain launch ends with 02, four zero bytes and a zero count; compare the request
        // built in requestOptionsAndBadInputs.
        assertArrayEquals(hex("01040202" + "1E0103" + "010D00" + REQUEST_TAIL + "02" + "00000000" + "0000"), app.nextSent());
        assertEquals(View.VISIBLE, log.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals("Waiting for device 0A1B2C3D answer", text(log, R.id.informationTextView));

        // Three AutoTS records of 8 bytes (4-byte time stamp, 4 bytes of data) over three frames.
        app.modem.send(hex("01030703"));
        // Records straddle frames. This frame holds record one and the first three bytes of the
        // second time stamp, 000151. Byte 80 opens the next frame and completes it, and that
        // frame's trailing 00000E is completed by the 10 that opens the third.
        app.modem.send(answer("86", "0103" + "88" + "00000005" + "02" + "08" + "00000003"
                + "00000000" + "11121314" + "000151"));
        app.modem.send(answer("86", "0203" + "80" + "21222324" + "00000E"));
        app.modem.send(answer("82", "10" + "31323334"));
        assertResult(log, "AutoTS", 8, 3);
        assertEquals("Receiving payload 3 / 3", text(log, R.id.informationTextView));

        click(log, R.id.checkBoxSemicolon);
        // Time stamps count seconds from 2010-01-01 UTC: 0x15180 is 86400 s, one day, and 0xE10 is
        // 3600 s, one hour. The address prints lower case while the hex time stamp keeps upper
        // case.
        assertEquals("Product Type;Device Address;TimeStamp (Hex format);TimeStamp (Readable format);Log\n"
                + "0x1234;0a1b2c3d;00000000;2010-01-01 00:00:00;11121314\n"
                + "0x1234;0a1b2c3d;00015180;2010-01-02 00:00:00;21222324\n"
                + "0x1234;0a1b2c3d;00000E10;2010-01-01 01:00:00;31323334\n", export(log));
    }

    /** Clicks Export, grants the storage it asks for, checks the share intent it starts, and reads the file it shares. */
    private static String export(LogExportActivity_ log) throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // The readable time column is formatted in the default zone while the export runs, so UTC
        // is set around it to make the expected text hold on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            click(log, R.id.ExportButton);
            // Export first starts a permission request; the grant is delivered by calling the
            // callback directly with the request code the activity used.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(log).getNextStartedActivity().getAction());
            ShadowActivity.PermissionsRequest asked = shadowOf(log).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            log.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            TimeZone.setDefault(saved);
        }
        // The next started intent carries the actual share intent in EXTRA_INTENT.
        Intent share = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.brilevo.InsTools.provider", uri.getAuthority());
        // The file is looked up in external storage by the URI's last segment.
        File csv = new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment());
        // The app marks the file unreadable, which Android's shared storage ignores but the host does not.
        csv.setReadable(true);
        byte[] content = Files.readAllBytes(csv.toPath());
        // The FileProvider query must report the same file name and byte size as the file on disk.
        try (Cursor shared = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(csv.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(content.length, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        return new String(content, "UTF-8");
    }

    @Test
    public void singleFrameAnswerAndErrorAnswer() throws Exception {
        AppDriver app = new AppDriver().connect();
        LogExportActivity_ log = openAndLaunch(app);
        // Discards the launch request, which this test does not check.
        app.nextSent();

        // Two periodic records of 6 bytes in one frame, two bytes past them: only AutoTS logs get CSV rows.
        app.modem.send(answer("82", "88" + "00000001" + "01" + "06" + "00000002" + "000000011111" + "000000022222" + "AAAA"));
        assertResult(log, "Periodic", 6, 2);
        click(log, R.id.checkBoxTab);
        // With the tab separator only the header row comes out, since no AutoTS records were
        // received.
        assertEquals("Product Type\tDevice Address\tTimeStamp (Hex format)\tTimeStamp (Readable format)\tLog\n", export(log));

        click(log, R.id.launchButton);
        app.nextSent();
        // An answer with FF after 88 in place of record data ends the wait with an error dialog
        // and hides the loading panel.
        app.modem.send(answer("82", "88" + "FF"));
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No logs or ERROR", dialogTitle());
        assertEquals(View.INVISIBLE, log.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void requestOptionsAndBadInputs() throws Exception {
        AppDriver app = new AppDriver().connect();
        LogExportActivity_ log = app.open(app.home, R.id.LogEventButton, LogExportActivity_.class);
        EditText mac = log.findViewById(R.id.macAdressEditText);
        EditText count = log.findViewById(R.id.macAdressEditText2);

        mac.setText("0A1B2C");
        click(log, R.id.launchButton);
        assertEquals("Device MAC address format is not correct", dialogTitle());
        mac.setText(MAC);
        click(log, R.id.checkBoxText);
        // With the count option checked, 40000 is refused while the 300 used below is accepted.
        count.setText("40000");
        click(log, R.id.launchButton);
        assertEquals("Number format is not correct", dialogTitle());
        // Both refused launches sent nothing.
        assertNull(app.nextSent());

        count.setText("300");
        click(log, R.id.checkBoxMostRecent, R.id.checkBoxFast, R.id.launchButton);
        // With the two options set, two groups come ahead of the common part and the fourth byte
        // rises from 02 to 04. The byte before the four zero bytes turns from 02 to 00, and the
        // count 300 ends the request as 012C.
        assertArrayEquals(hex("01040204" + "270110" + "000101" + "1E0103" + "010D00" + REQUEST_TAIL
                + "00" + "00000000" + "012C"), app.nextSent());
    }

    private static String dialogTitle() {
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        // Resetting keeps a later call from returning this dialog again.
        ShadowAlertDialog.reset();
        return title;
    }
}
