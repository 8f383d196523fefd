/*
 * Checks expert mode's send path: a typed MAC and frame are validated, wrapped into a request,
 * written to the modem and echoed on the console. Bad input raises a titled dialog and nothing is
 * sent. The send helper fills both fields and clicks send, and assertDialog closes each dialog so
 * the next check sees a fresh one.
 */
package com.brilevo.InsTools.ExpertModePackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpertModeActivityTest {

    private static void send(ExpertModeActivity_ expert, String mac, String frame) {
        ((EditText) expert.findViewById(R.id.macAdressEditText)).setText(mac);
        ((EditText) expert.findViewById(R.id.macAdressEditText2)).setText(frame);
        expert.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void frameWrappedWithDeviceMacIsSentAndShownThenCleared() throws Exception {
        AppDriver app = new AppDriver().connect();
        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);
        TextView console = expert.findViewById(R.id.consoleText);

        send(expert, "0a1B2c3D", "A0B1");
        // The mixed case MAC comes back upper case inside the wrapped frame: a fixed header, the
        // four MAC bytes, eight zero bytes, then the frame as typed.
        String wrapped = "0104020101" + "0D00" + "0A1B2C3D" + "0000000000000000" + "A0B1";
        assertArrayEquals(FrameManager.getInstance().HexStr2byte(wrapped), app.nextSent());
        // The console keeps its initial Ready ! line and adds the hex of each sent frame after Tx.
        assertEquals("Ready !\nTx: " + wrapped + "\n", console.getText().toString());

        expert.findViewById(R.id.clearButton).performClick();
        assertEquals("", console.getText().toString());
    }

    @Test
    public void badMacOrFrameShowsADialogAndSendsNothing() throws Exception {
        AppDriver app = new AppDriver().connect();
        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);

        // A MAC of three bytes is refused, and a frame with an odd count of hex digits is refused
        // both with a MAC and with an empty MAC field.
        send(expert, "0A1B2C", "A0B1");
        assertDialog("Device MAC address format is not correct");
        send(expert, "0A1B2C3D", "A0B");
        assertDialog("Frame format is not correct");
        send(expert, "", "A0B");
        assertDialog("Frame format is not correct");

        // None of the three attempts reached the modem or the console.
        assertNull(app.nextSent());
        assertEquals("Ready !\n", ((TextView) expert.findViewById(R.id.consoleText)).getText().toString());
        assertFalse(expert.isFinishing());
    }

    private static void assertDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(dialog.isShowing());
        // Resetting clears the shadow's record of this dialog, so a later check cannot pass on
        // this title when no new dialog has opened.
        ShadowAlertDialog.reset();
    }
}
