/*
 * Drives the app end to end against the BlueReadModem helper under Robolectric. One test connects,
 * then checks that expert mode writes a typed frame to the modem and prints a frame that comes
 * back. The other pairs a modem under the OutOfRange shadow and tries to connect from the
 * management list. It checks that the failed attempt leaves that screen open with no device
 * recorded.
 */
package com.brilevo.InsTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluetoothActivityPackage.BluetoothActivity_;
import com.brilevo.InsTools.ExpertModePackage.ExpertModeActivity_;
import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import bluereadstub.BlueReadModem;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void connectingToADiscoveredBlueReadOpensServicesAndCarriesFramesBothWays() throws Exception {
        AppDriver app = new AppDriver().connect(true);
        Button zoneTuneTest = app.home.findViewById(R.id.zoneTuneTestButton);
        // Once connected, the zone tune test button is enabled and its top compound drawable
        // (index 1 in left, top, right, bottom order) is the green radio icon.
        assertTrue(zoneTuneTest.isClickable());
        assertEquals(R.drawable.ic_action_radio_green, shadowOf(zoneTuneTest.getCompoundDrawables()[1]).getCreatedFromResId());

        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);
        ((EditText) expert.findViewById(R.id.macAdressEditText2)).setText("0A0B0C");
        expert.findViewById(R.id.sendButton).performClick();
        // With the MAC field left empty the frame field goes out unchanged, so the bytes written
        // equal the typed hex with no header added.
        assertArrayEquals(FrameManager.getInstance().HexStr2byte("0A0B0C"), app.nextSent());

        app.modem.send(new byte[]{0x01, 0x03, 0x02, 0x55});
        TextView console = expert.findViewById(R.id.consoleText);
        // The received frame reaches the console only some time after send returns, so the test
        // polls for its hex dump instead of asserting at once.
        AppDriver.waitUntil(() -> console.getText().toString().contains("Rx: 01030255"));
    }

    @Test
    @Config(shadows = BlueReadModem.OutOfRange.class)
    public void connectionToASilentBlueReadFailsAndStaysOnManagement() throws Exception {
        AppDriver app = new AppDriver();
        // Under the OutOfRange shadow this paired modem is listed, but the test expects the
        // connection to it to fail.
        BlueReadModem modem = BlueReadModem.pair("Blue-Read 0042", "00:11:22:33:44:55");
        // A bonded device whose name is not available is left out of the list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(modem.getDevice(),
                ShadowBluetoothDevice.newInstance("66:55:44:33:22:11")));
        BluetoothActivity_ management = app.open(app.home, R.id.blueReadManagementButton, BluetoothActivity_.class);
        ListView devices = management.findViewById(R.id.devicesListView);
        // populateItems makes the ListView build its rows so getChildAt can reach the first one.
        shadowOf(devices).populateItems();
        assertEquals(1, devices.getCount());
        devices.getChildAt(0).findViewById(R.id.isConnectedImageButton).performClick();
        // The connect button starts a client thread; joining it for up to five seconds and then
        // idling the main looper lets the failure toast appear before the checks.
        BluetoothApplication.getInstance().getMyClientTread().join(5000);
        AppDriver.idle();

        // The failure must show a toast, keep the management activity open and leave no device
        // stored in the application.
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        assertFalse(management.isFinishing());
        assertNull(BluetoothApplication.getInstance().getMyBluetoothDevice());
    }
}
