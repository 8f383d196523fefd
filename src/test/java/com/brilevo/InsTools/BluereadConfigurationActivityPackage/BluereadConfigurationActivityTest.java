/*
 * Tests the Blue-Read configuration screen against the connected modem. Opening sends a read
 * request, whose answer fills the labels and presets the write form. Write builds a frame from the
 * form, use-case buttons send fixed frames and some store a region in the UserInfo preferences,
 * and a long press stores the form as the custom use case. Each helper waits on the loading panel,
 * which stays visible from a request until the screen has handled the answer. A final test covers
 * opening with no Blue-Read connected.
 */
package com.brilevo.InsTools.BluereadConfigurationActivityPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluereadConfigurationActivityTest {

    /**
     * Sent on opening and again after each accepted write or use case.
     */
    static final String READ_REQUEST = "0104010C10020D0129012A010602140113011102170116011A012301";
    /** A read answer laid out as ModemConfiguration reads it: 12 parameters, rx parameters 18 D5 first. */
    static final String READ_ANSWER = "0105010C 1002 18D5 0D0118 29010A 2A0103 06020640 14019B 13010C"
            + " 11020028 170198 16010A 1A010A 230152";
    /**
     * The modem's answer to a write; the test only checks that it leads to a new read.
     */
    static final String WRITE_ANSWER = "0105020C110029002a000d0006001000130023001400160017001A00";
    static final String USE_CASE_ANSWER = "010502100d000b0029002a00060000002700280010001400130023001100160017001A00";

    static byte[] hex(String s) {
        // The constants group their entries with spaces, so they go through the app's own parser
        // rather than HexFormat.
        return FrameManager.getInstance().HexStr2byte(s);
    }

    /** Connects, opens the screen from Home's menu and answers its first read request. */
    static BluereadConfigurationActivity_ openAndRead(AppDriver app) throws Exception {
        shadowOf(app.home).clickMenuItem(R.id.action_modem_config);
        BluereadConfigurationActivity_ screen = AppDriver.start(app.home, BluereadConfigurationActivity_.class);
        // The request goes out as soon as the screen starts, before any user action.
        assertArrayEquals(hex(READ_REQUEST), app.nextSent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingPanel).getVisibility());
        answer(app, screen, READ_ANSWER);
        return screen;
    }

    /** The stand-in answers; the screen stops loading once it has handled the answer. */
    static void answer(AppDriver app, Activity screen, String payload) throws Exception {
        app.modem.send(hex(payload));
        // The answer reaches the screen through the link thread and then the main looper, so the
        // helper polls instead of idling once.
        AppDriver.waitUntil(() -> screen.findViewById(R.id.loadingPanel).getVisibility() == View.INVISIBLE);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void select(Activity screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        // Idling delivers the posted item-selected callback before the next click reads the form.
        AppDriver.idle();
    }

    static SharedPreferences userInfo() {
        // Mode 0 is MODE_PRIVATE; these are the preferences the use cases write to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
    }

    @Test
    public void readShowsTheDecodedConfigurationAndWriteSendsTheSelections() throws Exception {
        AppDriver app = new AppDriver().connect();
        BluereadConfigurationActivity_ screen = openAndRead(app);

        // Each label is decoded from READ_ANSWER; channels show the decimal value with its hex, as
        // in 24 (0x18).
        assertEquals("LoRa 868MHz", text(screen, R.id.txModeValue));
        assertEquals("24 (0x18)", text(screen, R.id.txChannelValue));
        assertEquals("1600 ms", text(screen, R.id.wupLengthValue));
        assertEquals("SF9", text(screen, R.id.txLoRaSFxValue));
        assertEquals("LoRa 915MHz", text(screen, R.id.rxScanMode1Value));
        assertEquals("27 (0x1B)", text(screen, R.id.rxScanChannel1Value));
        assertEquals("40 ms", text(screen, R.id.rxScanActivityPeriod1Value));
        assertEquals("LoRa 868MHz", text(screen, R.id.rxScanMode2Value));
        assertEquals("24 (0x18)", text(screen, R.id.rxScanChannel2Value));
        assertEquals("10", text(screen, R.id.rxScanPeriodDivider2Value));
        assertEquals("SF8", text(screen, R.id.rxScanLoraSf1));
        assertEquals("SF11", text(screen, R.id.rxScanLoraSf2));
        assertEquals("Disabled", text(screen, R.id.rx));
        // The write form takes over what was read.
        assertEquals(10, ((Spinner) screen.findViewById(R.id.modeSpinner)).getSelectedItemPosition());
        assertEquals(24, ((Spinner) screen.findViewById(R.id.channelSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) screen.findViewById(R.id.wupSpinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.loraSpinner)).getSelectedItemPosition());
        assertEquals(12, ((Spinner) screen.findViewById(R.id.RxmodeSpinner)).getSelectedItemPosition());
        assertEquals(27, ((Spinner) screen.findViewById(R.id.RxchannelSpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) screen.findViewById(R.id.disableRXCheckBox)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.SF7500kCheckBox)).isChecked());

        screen.findViewById(R.id.writeButton).performClick();
        // The write frame is not an echo of the read answer: its twelve entries come in another
        // order and several values differ.
        assertArrayEquals(hex("0104020C 11020028 29010A 2A0103 0D0118 06020640 100218D5 13010C 230131 14019B"
                + " 16010A 170118 1A0101"), app.nextSent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingPanel).getVisibility());

        // A confirmed write is read back.
        answer(app, screen, WRITE_ANSWER);
        // An accepted write triggers the same read request again.
        assertArrayEquals(hex(READ_REQUEST), app.nextSent());
    }

    @Test
    public void writeSetsTheFlagBitsFromModeAndCheckBoxes() throws Exception {
        AppDriver app = new AppDriver().connect();
        BluereadConfigurationActivity_ screen = openAndRead(app);

        // LoRa 915MHz carries bit 0x80 on the TX channel, as in the 915MHz-US use-case frames
        // (0D0198 ... 170198); RX enabled again and no 500 kHz beacon.
        select(screen, R.id.modeSpinner, 12);
        ((CheckBox) screen.findViewById(R.id.disableRXCheckBox)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.SF7500kCheckBox)).setChecked(false);
        // Worked through: channel 24 is 0x18, and 0x18 | 0x80 = 0x98 in both channel entries,
        // while 0x0C replaces 0x0A in the two entries that follow the mode.
        screen.findViewById(R.id.writeButton).performClick();
        // The two cleared boxes account for the other changes, in the entries beginning 10 and 14.
        assertArrayEquals(hex("0104020C 11020028 29010C 2A0103 0D0198 06020640 100218DD 13010C 230131 14011B"
                + " 16010C 170198 1A0101"), app.nextSent());

        // Another mode leaves the TX channel unflagged, channel 12 included.
        select(screen, R.id.modeSpinner, 1);
        select(screen, R.id.channelSpinner, 12);
        // With mode position 1, 0x01 fills the mode's two places and channel 12 goes out plain as
        // 0x0C.
        screen.findViewById(R.id.writeButton).performClick();
        assertArrayEquals(hex("0104020C 11020028 290101 2A0103 0D010C 06020640 100218DD 13010C 230131 14011B"
                + " 160101 17010C 1A0101"), app.nextSent());
    }

    @Test
    public void useCaseButtonsSendTheirFramesAndStoreTheRegion() throws Exception {
        AppDriver app = new AppDriver().connect();
        BluereadConfigurationActivity_ screen = openAndRead(app);

        screen.findViewById(R.id.ACSSwitchModeButton).performClick();
        // Each use-case frame has 16 entries, matching the 0x10 before them; write frames carry
        // 0x0C and 12 entries.
        assertArrayEquals(hex("010402 10 0D0105 0B03408029 29010A 2A0101 06020C1C 000100 270151 28010F 100218DD"
                + " 140105 13010A 230111 11020BB8 16010A 170105 1A0101"), app.nextSent());
        // This button stores no region, so the preference stays unset.
        assertNull(userInfo().getString("CustomUseCase", null));

        screen.findViewById(R.id.TRKTracerUSModeButton).performClick();
        assertArrayEquals(hex("010402 10 0D0198 0B03AAFF01 29010C 2A0103 06020C1C 000100 270151 28010F 100218DD"
                + " 14019B 13010C 230111 11020028 16010C 170198 1A0101"), app.nextSent());
        // Each of these buttons overwrites the stored region with its own.
        assertEquals("915MHz-US", userInfo().getString("CustomUseCase", null));

        screen.findViewById(R.id.TRKTracerModeButton).performClick();
        assertArrayEquals(hex("010402 10 0D0118 0B03AAFF01 290101 2A0101 06020640 000100 270151 28010F 100218DD"
                + " 14011B 130101 230111 11020028 160101 170118 1A0101"), app.nextSent());
        assertEquals("868MHz-EU", userInfo().getString("CustomUseCase", null));

        screen.findViewById(R.id.TRKZonUSModeButton).performClick();
        assertArrayEquals(hex("010402 10 0D0180 0B03AAFF01 29010C 2A0103 06020C1C 000100 270151 28010F 100218DD"
                + " 14019B 13010C 230131 11020028 16010C 170180 1A0101"), app.nextSent());
        assertEquals("915MHz-US", userInfo().getString("CustomUseCase", null));

        screen.findViewById(R.id.TRKZonModeButton).performClick();
        assertArrayEquals(hex("010402 10 0D0112 0B03AAFF01 29010A 2A0101 060213EC 000100 270151 28010F 100218DD"
                + " 14011B 130101 230111 11020028 16010A 170112 1A0101"), app.nextSent());
        assertEquals("868MHz-EU", userInfo().getString("CustomUseCase", null));
        // Five frames went out with no answer, so the screen is still loading.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingPanel).getVisibility());

        // The accepted use case is read back.
        answer(app, screen, USE_CASE_ANSWER);
        assertArrayEquals(hex(READ_REQUEST), app.nextSent());
    }

    @Test
    public void customUseCaseIsStoredByLongPressAndAppliedByPress() throws Exception {
        AppDriver app = new AppDriver().connect();
        BluereadConfigurationActivity_ screen = openAndRead(app);

        // Nothing stored yet: the built-in custom frame.
        screen.findViewById(R.id.CustomModeButton).performClick();
        // The built-in frame has 13 entries, matching the 0x0D before them.
        assertArrayEquals(hex("010402 0D 0D0100 0B03AAFF01 290101 2A0103 06020C1C 000100 270151 28010F 100218C5"
                + " 140115 130101 230111 11020028"), app.nextSent());

        // True means the long press was handled.
        assertTrue(screen.findViewById(R.id.CustomModeButton).performLongClick());
        // Stored values are the spinner texts of the form as filled from the read, not bare codes.
        assertEquals("0x0A LoRa 868MHz", userInfo().getString("CustomTxMode", null));
        assertEquals("24 (0x18)", userInfo().getString("CustomTxChannel", null));
        assertEquals("1,6 s (0x0640)", userInfo().getString("CustomTxWUP", null));
        assertEquals("SF9 (0x03)", userInfo().getString("CustomTxLoRaSF", null));
        assertEquals("0x0C LoRa 915MHz", userInfo().getString("CustomRxMode", null));
        assertEquals("27 (0x1B)", userInfo().getString("CustomRxChannel", null));
        // The 500 kHz box was checked by the read, so true is stored.
        assertTrue(userInfo().getBoolean("CustomBeacon500k", false));

        // The form changes; a press writes the stored use case, not the form.
        select(screen, R.id.channelSpinner, 3);
        select(screen, R.id.wupSpinner, 0);
        select(screen, R.id.loraSpinner, 0);
        select(screen, R.id.RxchannelSpinner, 5);
        ((CheckBox) screen.findViewById(R.id.SF7500kCheckBox)).setChecked(false);
        screen.findViewById(R.id.CustomModeButton).performClick();
        // The frame equals the first write after reading, so the stored values, not the altered
        // form, were used.
        assertArrayEquals(hex("0104020C 11020028 29010A 2A0103 0D0118 06020640 100218D5 13010C 230131 14019B"
                + " 16010A 170118 1A0101"), app.nextSent());
    }

    @Test
    public void withoutBlueReadADialogSendsTheUserBack() {
        // No connect(), so no Blue-Read device is known.
        AppDriver app = new AppDriver();
        shadowOf(app.home).clickMenuItem(R.id.action_modem_config);
        BluereadConfigurationActivity_ screen = AppDriver.start(app.home, BluereadConfigurationActivity_.class);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Connection to a Blueread", shadowOf(dialog).getTitle().toString());
        // Showing the dialog does not end the screen; the positive button then does.
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
