/*
 * Tests of the zone configuration screen against the simulated modem from AppDriver. Opening the
 * screen sends a read request naming the device, and the modem's answer hides the loading panel;
 * identify sends a blink command and waits for its answer. Other tests check that writing refuses
 * a malformed beacon MAC, that the steppers stay within their bounds and toggle rows behave
 * exclusively, and how these widget values pack into the IEC, ZDS, emission power and antenna
 * control values. The last test feeds a read answer and checks that the compose methods rebuild
 * the same bytes.
 */
package com.brilevo.InsTools.ZoneConfigurationPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.ZoningSetupPackage.ZoningSetupActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZoneConfigurationActivityTest {

    /**
     * Passed as the "macAddress" extra; it becomes the toolbar title and appears inside the read
     * request.
     */
    private static final String MAC = "0A0B0C0D";

    /** The screen as the zone list tab opens it, without the detour through Zoning setup. */
    private static ZoneConfigurationActivity_ open() {
        // setup runs onCreate, which sends the read request immediately, so each test connects the
        // modem before calling this.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneConfigurationActivity_.class);
        intent.putExtra("macAddress", MAC);
        return Robolectric.buildActivity(ZoneConfigurationActivity_.class, intent).setup().get();
    }

    /**
     * Naive substring search over the payload; a null payload never matches.
     */
    private static boolean contains(byte[] payload, byte[] part) {
        for (int i = 0; payload != null && i + part.length <= payload.length; i++) {
            boolean same = true;
            for (int j = 0; j < part.length && same; j++) same = payload[i + j] == part[j];
            if (same) return true;
        }
        return false;
    }

    private static void click(ZoneConfigurationActivity_ screen, int id, int times) {
        for (int i = 0; i < times; i++) screen.findViewById(id).performClick();
    }

    private static String text(ZoneConfigurationActivity_ screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void zoneListOpensTheScreenWhichReadsTheDeviceAndIdentifiesIt() throws Exception {
        AppDriver app = new AppDriver().connect();
        ZoningSetupActivity_ zoning = app.open(app.home, R.id.zoningSetupButton, ZoningSetupActivity_.class);
        ((ViewPager) zoning.findViewById(R.id.container)).setCurrentItem(2);
        AppDriver.idle();
        ((EditText) zoning.findViewById(R.id.macAdressEditText3)).setText(MAC);
        zoning.findViewById(R.id.setupButton).performClick();
        // Builds the activity that Zoning setup asked to start, since Robolectric does not launch
        // it.
        ZoneConfigurationActivity_ screen = AppDriver.start(zoning, ZoneConfigurationActivity_.class);

        assertEquals(MAC, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // The read request names the device (the rest of the request is not in this build).
        assertTrue(contains(app.nextSent(), FrameManager.getInstance().HexStr2byte(MAC)));
        View loading = screen.findViewById(R.id.loadingPanel);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(MAC + " answer", text(screen, R.id.informationTextView));
        // The answer is 01 03 02 followed by the MAC bytes; waitUntil is needed because frames
        // arrive on the link thread, not at once.
        app.modem.send(FrameManager.getInstance().HexStr2byte("010302" + MAC));
        AppDriver.waitUntil(() -> loading.getVisibility() == View.INVISIBLE);

        screen.findViewById(R.id.identifyButton).performClick();
        assertNotNull(app.modem.nextPayload(3000));
        assertEquals("Blink command was successfully sent", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Waiting for Blink answer", text(screen, R.id.informationTextView));
        // 22 bytes: 01 03 02 at the start, 55 FF at bytes 19 and 20, and zeros everywhere else.
        byte[] blinkAnswer = new byte[22];
        System.arraycopy(new byte[]{0x01, 0x03, 0x02}, 0, blinkAnswer, 0, 3);
        blinkAnswer[19] = 0x55;
        blinkAnswer[20] = (byte) 0xFF;
        app.modem.send(blinkAnswer);
        AppDriver.waitUntil(() -> loading.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void writeRefusesABeaconMacThatIsNotEightHexDigits() throws Exception {
        AppDriver app = new AppDriver().connect();
        ZoneConfigurationActivity_ screen = open();
        assertNotNull(app.nextSent());

        ((EditText) screen.findViewById(R.id.macAddressEditText2)).setText("0A0B0C");
        screen.findViewById(R.id.writeButton).performClick();
        assertEquals("Device MAC address format is not correct",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A null result means nothing reached the modem within 500 ms.
        assertNull(app.modem.nextPayload(500));
    }

    @Test
    public void steppersStayWithinTheirBoundsAndFeedTheFilterBytes() throws Exception {
        new AppDriver().connect();
        ZoneConfigurationActivity_ screen = open();

        // Enter stops at 1 and exit at 15; the IEC byte is exit in the high nibble and enter in
        // the low one: 15<<4 | 1 = 0xF1.
        click(screen, R.id.minusEnterButton, 5);
        assertEquals("1", text(screen, R.id.enterValueTextView));
        click(screen, R.id.plusExitButton, 20);
        assertEquals("15", text(screen, R.id.exitValueTextView));
        assertEquals((byte) 0xF1, screen.composeIECbyte());

        // Threshold stops at -126 and exit offset at -15; the ZDS byte puts offset/-5 in the top
        // two bits and threshold/-2 in the low six: 3<<6 | 63 = 0xFF.
        click(screen, R.id.minusThresholdButton, 30);
        assertEquals("-126", text(screen, R.id.thresholdValueTextView));
        click(screen, R.id.minusExitOffsetButton, 5);
        assertEquals("-15", text(screen, R.id.exitOffsetValueTextView));
        assertEquals((byte) 0xFF, screen.composeZDSbyte());

        // Threshold stops at 0 and exit offset moves in steps of 5 to -5, so ZDS is 1<<6 | 0 =
        // 0x40.
        click(screen, R.id.plusThresholdButton, 100);
        assertEquals("0", text(screen, R.id.thresholdValueTextView));
        click(screen, R.id.plusExitOffsetButton, 2);
        assertEquals("-5", text(screen, R.id.exitOffsetValueTextView));
        assertEquals((byte) 0x40, screen.composeZDSbyte());
    }

    @Test
    public void togglesAreExclusivePerRowAndFeedPowerAndAntennaControl() throws Exception {
        new AppDriver().connect();
        ZoneConfigurationActivity_ screen = open();
        ToggleButton firstDBm = screen.findViewById(R.id.firstDBmToggleButton);
        ToggleButton fourthDBm = screen.findViewById(R.id.fourthDBmToggleButton);
        ToggleButton secondNT = screen.findViewById(R.id.secondNTToggleButton);

        // EPLvalue starts at 14, matching the first dBm toggle, which the fourth toggle then
        // unchecks.
        assertEquals(Integer.valueOf(14), screen.EPLvalue);
        // Untouched and unread, the transmission toggles ask for no attenuation.
        assertEquals((byte) 0x00, screen.composeAntennaControl());
        fourthDBm.performClick();
        assertFalse(firstDBm.isChecked());
        assertEquals(Integer.valueOf(0), screen.EPLvalue);

        secondNT.performClick();
        screen.findViewById(R.id.thirdNTToggleButton).performClick();
        assertFalse(secondNT.isChecked());
        screen.findViewById(R.id.secondBTToggleButton).performClick();
        // Omni everywhere: attenuation bits only (NT -30 dB = 0x03, BT -15 dB = 0x10).
        assertEquals((byte) 0x13, screen.composeAntennaControl());
        // Choosing directional adds 0x04 for NT and 0x40 for BT: 0x13 | 0x44 = 0x57.
        screen.findViewById(R.id.dirNTButton).performClick();
        screen.findViewById(R.id.dirBTButton).performClick();
        assertEquals((byte) 0x57, screen.composeAntennaControl());
    }

    @Test
    public void aReadAnswerFillsTheScreenSoThatWriteSendsTheSameBytesBack() throws Exception {
        new AppDriver().connect();
        ZoneConfigurationActivity_ screen = open();
        // Every byte not set here stays zero; the values at these offsets are the ones the compose
        // methods must rebuild below.
        byte[] answer = new byte[50];
        answer[24] = 0x0A;                // emission power 10 dBm
        answer[30] = 0x52;                // exit 5, enter 2
        answer[33] = (byte) 0x94;         // exit offset -10, threshold -40
        answer[36] = 0x75;                // both directional, NT -15 dB, BT -30 dB
        System.arraycopy(new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, 0, answer, 39, 4);
        answer[45] = (byte) 0x80;         // zone identification code 128
        answer[49] = 0x01;                // beacon on
        screen.handleReadAnswer(answer);
        AppDriver.idle();

        assertTrue(((ToggleButton) screen.findViewById(R.id.secondDBmToggleButton)).isChecked());
        assertFalse(((ToggleButton) screen.findViewById(R.id.firstDBmToggleButton)).isChecked());
        assertEquals("2", text(screen, R.id.enterValueTextView));
        assertEquals("5", text(screen, R.id.exitValueTextView));
        assertEquals("-40", text(screen, R.id.thresholdValueTextView));
        assertEquals("-10", text(screen, R.id.exitOffsetValueTextView));
        assertTrue(((RadioButton) screen.findViewById(R.id.dirNTButton)).isChecked());
        assertTrue(((ToggleButton) screen.findViewById(R.id.secondNTToggleButton)).isChecked());
        assertTrue(((ToggleButton) screen.findViewById(R.id.thirdBTToggleButton)).isChecked());
        assertEquals("DEADBEEF", text(screen, R.id.macAddressEditText2));
        // The spinner position equals the identification code, so code 128 selects position 128.
        assertEquals(128, ((Spinner) screen.findViewById(R.id.ZICSpinner)).getSelectedItemPosition());
        assertTrue(((Switch) screen.findViewById(R.id.beaconSwitch)).isChecked());

        // Power 10 maps to the second dBm toggle. The composed IEC, ZDS and antenna control values
        // equal answer bytes 30, 33 and 36; for example ZDS is 2<<6 | 20 = 0x94, from offset -10
        // and threshold -40.
        assertEquals(Integer.valueOf(10), screen.EPLvalue);
        assertEquals((byte) 0x52, screen.composeIECbyte());
        assertEquals((byte) 0x94, screen.composeZDSbyte());
        assertEquals((byte) 0x75, screen.composeAntennaControl());
    }
}
