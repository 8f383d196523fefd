package com.brilevo.InsTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevo.InsTools.ExpertModePackage.ExpertModeActivity_;
import com.brilevo.InsTools.Tools.FrameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void connectingToBlueReadOpensServicesAndCarriesFramesBothWays() throws Exception {
        AppDriver app = new AppDriver().connect();
        Button zoneTuneTest = app.home.findViewById(R.id.zoneTuneTestButton);
        assertTrue(zoneTuneTest.isClickable());

        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);
        ((EditText) expert.findViewById(R.id.macAdressEditText2)).setText("0A0B0C");
        expert.findViewById(R.id.sendButton).performClick();
        assertArrayEquals(FrameManager.getInstance().HexStr2byte("0A0B0C"), app.nextSent());

        app.modem.send(new byte[]{0x01, 0x03, 0x02, 0x55});
        TextView console = expert.findViewById(R.id.consoleText);
        AppDriver.waitUntil(() -> console.getText().toString().contains("Rx: 01030255"));
    }
}
