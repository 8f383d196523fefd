/*
 * Shows each frame the link hands to this screen as an uppercase hex line in the console, after
 * FrameManager cleans it. Both onCreate and onResume register this activity, under the name of its
 * AndroidAnnotations-generated subclass, with BluetoothApplication, so that frames follow the
 * screen in front.
 */
package com.brilevo.InsTools.LoRaWANPackage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class LoRaWANActivity extends AppCompatActivity {

    /**
     * Bound by the generated LoRaWANActivity_ once the content is set, so it is still null before
     * setContentView.
     */
    @ViewById
    TextView consoleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lorawan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("LoRaWAN");
        setSupportActionBar(toolbar);

        BluetoothApplication.getInstance().setCurrentUIContext(LoRaWANActivity.this);
        BluetoothApplication.getInstance().setCurrentActivityName("LoRaWANActivity_");
    }

    /**
     * Called on the UI thread by CommunicationThread with each frame that reaches this screen.
     */
    public void handelingMessage(byte[] messageByte){
        byte[] cleanedMessageByte = FrameManager.getInstance().cleanFrame(messageByte);
        consoleText.append("Rx: " + FrameManager.getInstance().byteArrayToHexString(cleanedMessageByte).toUpperCase() + "\n");
    }

    @Override
    protected void onResume() {
        // Registers again because a screen opened from here replaces the registration while it is
        // in front.
        BluetoothApplication.getInstance().setCurrentUIContext(LoRaWANActivity.this);
        BluetoothApplication.getInstance().setCurrentActivityName("LoRaWANActivity_");
        super.onResume();
    }

    public void onBackPressed(){
        // Without a device no result is set here, so Home gets whatever result the activity
        // already had.
        if(BluetoothApplication.getInstance().getMyBluetoothDevice() != null){
            // Home keeps its services open.
            setResult(RESULT_OK);
            this.finish();
        }
        super.onBackPressed();
    }
}
