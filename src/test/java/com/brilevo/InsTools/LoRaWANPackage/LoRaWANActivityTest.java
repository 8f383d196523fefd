/*
 * Checks that the LoRaWAN screen prints frames received from the modem, and that leaving it with
 * back returns OK to the home screen with its buttons left as a connected session has them.
 */
package com.brilevo.InsTools.LoRaWANPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoRaWANActivityTest {

    @Test
    public void payloadFromBlueReadShowsAndBackKeepsServicesOpen() throws Exception {
        AppDriver app = new AppDriver().connect();
        LoRaWANActivity_ lora = app.open(app.home, R.id.LoRaWANButton, LoRaWANActivity_.class);

        app.modem.send(new byte[]{0x01, 0x03, (byte) 0x86, 0x2A, (byte) 0xFF});
        TextView console = lora.findViewById(R.id.consoleText);
        // The received bytes appear as one upper case hex dump after Rx; the test polls because
        // they show up only after send returns.
        AppDriver.waitUntil(() -> console.getText().toString().contains("Rx: 0103862AFF"));

        lora.onBackPressed();
        assertTrue(lora.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lora).getResultCode());
        // After the result is delivered home, the LoRaWAN and zone tune buttons stay enabled while
        // the BLE locator button stays disabled.
        AppDriver.returnTo(app.home, lora);
        assertTrue(app.home.findViewById(R.id.LoRaWANButton).isClickable());
        assertTrue(app.home.findViewById(R.id.zoneTuneTestButton).isClickable());
        assertFalse(app.home.findViewById(R.id.blelocatorButton).isClickable());
    }
}
