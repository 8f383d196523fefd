package com.brilevo.InsTools.MainActivityPackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BLEScanActivityPackage.BLELocatorActivity_;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.BluetoothActivityPackage.BluetoothActivity_;
import com.brilevo.InsTools.ExpertModePackage.ExpertModeActivity_;
import com.brilevo.InsTools.LoRaWANPackage.LoRaWANActivity_;
import com.brilevo.InsTools.LocationActivityPackage.LocatorActivity_;
import com.brilevo.InsTools.LogExportPackage.LogExportActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.ZoneTuneTestActivityPackage.ZoneTuneTestActivity_;
import com.brilevo.InsTools.ZoningSetupPackage.ZoningSetupActivity_;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class MainActivity extends AppCompatActivity {

    @ViewById
    TextView versionTextView;

    @ViewById
    Button zoneTuneTestButton;

    @ViewById
    Button zoningSetupButton;

    @ViewById
    Button locatorButton;

    @ViewById
    Button blelocatorButton;

    @ViewById
    Button LogEventButton;

    @ViewById
    Button blueReadManagementButton;

    @ViewById
    Button LoRaWANButton;

    @ViewById
    Button expertModeButton;

    BroadcastReceiver broadcastReceiver;

    IntentFilter aclDisconnectRequestedFilter;
    IntentFilter aclDisconnectedFilter;

    // Integer to check if connection was successful
    int successfulConnection;

    public MainActivity(){

        // Initialise the intent filter
        aclDisconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        successfulConnection = 1;
    }

    @Click(R.id.blueReadManagementButton)
    void onBlueReadManagementButtonClick(){

        Intent bluetoothIntent = new Intent(MainActivity.this, BluetoothActivity_.class);
        startActivityForResult(bluetoothIntent, successfulConnection);
    }

    @Click(R.id.zoneTuneTestButton)
    void onZoneTuneTestButtonClick(){

        // Go to zone tune test activity
        Intent zoneTuneTestIntent = new Intent(MainActivity.this, ZoneTuneTestActivity_.class);
        startActivityForResult(zoneTuneTestIntent, successfulConnection);

        // Disable ACK feature
        byte[] emptyPayload = new byte[0];
        byte[] dataToSend = FrameManager.getInstance().CompleteContent(emptyPayload);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(dataToSend);

        // Show in log cat console
        Log.i("#### KHN DEBUG ####", "DISABLE RX FRAME SENT");
    }

    @Click(R.id.zoningSetupButton)
    void onZoningSetupButtonClick(){

        // Go to zoning setup activity
        Intent zoningSetupIntent = new Intent(MainActivity.this, ZoningSetupActivity_.class);
        startActivityForResult(zoningSetupIntent, successfulConnection);
    }

    @Click(R.id.locatorButton)
    void onLocatorButtonClick(){
        // Disable ACK feature
        byte[] emptyPayload = new byte[0];
        byte[] dataToSend = FrameManager.getInstance().CompleteContent(emptyPayload);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(dataToSend);

        // Show in log cat console
        Log.i("#### KHN DEBUG ####", "DISABLE RX FRAME SENT");

        // Go to locator activity
        Intent locatorIntent = new Intent(MainActivity.this, LocatorActivity_.class);

        // Start activity
        startActivityForResult(locatorIntent, successfulConnection);
    }

    @Click(R.id.blelocatorButton)
    void onBLELocatorButtonClick(){

        // Go to BLE locator activity
        Intent locatorIntent = new Intent(MainActivity.this, BLELocatorActivity_.class);

        // Start activity
        startActivityForResult(locatorIntent, successfulConnection);
    }


    @Click(R.id.LogEventButton)

    void onLogEventButtonClick(){
        // Disable ACK feature
        byte[] emptyPayload = new byte[0];
        byte[] dataToSend = FrameManager.getInstance().CompleteContent(emptyPayload);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(dataToSend);

        // Show in log cat console
        Log.i("#### KHN DEBUG ####", "DISABLE RX FRAME SENT");

        // Go to log export activity
        Intent LogEventIntent = new Intent(MainActivity.this, LogExportActivity_.class);

        // Start activity
        startActivityForResult(LogEventIntent, successfulConnection);
    }

    @Click(R.id.LoRaWANButton)

    void onLoRaWANButtonClick(){
        // Disable ACK feature
        byte[] emptyPayload = new byte[0];
        byte[] dataToSend = FrameManager.getInstance().CompleteContent(emptyPayload);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(dataToSend);

        // Show in log cat console
        Log.i("#### KHN DEBUG ####", "DISABLE RX FRAME SENT");

        // Go to LoRaWAN activity
        Intent LoRaWANIntent = new Intent(MainActivity.this, LoRaWANActivity_.class);

        // Start activity
        startActivityForResult(LoRaWANIntent, successfulConnection);
    }

    @Click(R.id.expertModeButton)

    void onExpertModeButtonClick(){
        // Disable ACK feature
        byte[] emptyPayload = new byte[0];
        byte[] dataToSend = FrameManager.getInstance().CompleteContent(emptyPayload);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(dataToSend);

        // Show in log cat console
        Log.i("#### KHN DEBUG ####", "DISABLE RX FRAME SENT");

        // Go to expert mode activity
        Intent ExpertModeIntent = new Intent(MainActivity.this, ExpertModeActivity_.class);

        // Start activity
        startActivityForResult(ExpertModeIntent, successfulConnection);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Home");
        setSupportActionBar(toolbar);

        // Set current app version on version TextView
        try {

            // Get current app version name
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // Set text info
            versionTextView.setText("@Ineo-Sense v" + version);

        }
        catch (PackageManager.NameNotFoundException n){

            // Report the missing package info
            ErrorManager.getInstance().DisplayError(n.toString());
        }

        // Set current context of BluetoothApplication (used to display some information from services londed on bacground threads)
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("MainActivity_");

        zoneTuneTestButton.setClickable(false);
        zoningSetupButton.setClickable(false);
        locatorButton.setClickable(false);
        LogEventButton.setClickable(false);
        LoRaWANButton.setClickable(false);
        expertModeButton.setClickable(false);

    }

    // Handling disconnection
    public void HandleDisconnection(){


        // register Broadcastreceiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                BluetoothDevice blueDev = BluetoothApplication.getInstance().getMyBluetoothDevice();

                // Only the stored device's disconnection counts; another device's (a headset) does not.
                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && BluetoothApplication.getInstance().numberOfDisconnection == 0
                        && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(blueDev)){
                    // Remove the instance of Bluetooth device to celar the application
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                    showDisconnectionMessage();
                }else if(BluetoothApplication.getInstance().numberOfDisconnection > 0){
                    BluetoothApplication.getInstance().numberOfDisconnection--;
                }

            }
        };

        registerReceiver(broadcastReceiver, aclDisconnectRequestedFilter);
        registerReceiver(broadcastReceiver, aclDisconnectedFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int successfulConnection = 1;

        switch (item.getItemId()){

            case R.id.action_modem_config:
                // Intent forwarder
                Intent bluereadconfigIntent = new Intent(MainActivity.this, BluereadConfigurationActivity_.class);
                startActivityForResult(bluereadconfigIntent, successfulConnection);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 1 && resultCode == Activity.RESULT_OK){

            // Set current app context of BluetoothApplication (used to display some information from services londed on bacground threads)
            BluetoothApplication.getInstance().setCurrentUIContext(this);
            BluetoothApplication.getInstance().setCurrentActivityName("MainActivity_");

            // change Zone Tune Test button visibility status
            Drawable green_zone_icon = getDrawable(R.drawable.ic_action_radio_green);
            zoneTuneTestButton.setClickable(true);
            zoneTuneTestButton.setCompoundDrawablesWithIntrinsicBounds(null, green_zone_icon, null, null);

            // change Zoning Setup button visibility status
            Drawable green_zoning_icon = getDrawable(R.drawable.ic_action_steps_green);
            zoningSetupButton.setClickable(true);
            zoningSetupButton.setCompoundDrawablesWithIntrinsicBounds(null, green_zoning_icon, null, null);

            // change Locator button visibility status
            Drawable green_locator_icon = getDrawable(R.drawable.ic_action_location_search_green);
            locatorButton.setClickable(true);
            locatorButton.setCompoundDrawablesWithIntrinsicBounds(null, green_locator_icon, null, null);

            // change BLE Locator button visibility status
            Drawable gray_locator_icon = getDrawable(R.drawable.ic_action_location_search_grey);
            blelocatorButton.setClickable(false);
            blelocatorButton.setCompoundDrawablesWithIntrinsicBounds(null, gray_locator_icon, null, null);

            // change button visibility status
            Drawable green_logexport_icon = getDrawable(R.drawable.ic_log_event_export);
            LogEventButton.setClickable(true);
            LogEventButton.setCompoundDrawablesWithIntrinsicBounds(null, green_logexport_icon, null, null);

            // change button visibility status
            Drawable green_LoRaWAN_icon = getDrawable(R.drawable.ic_action_lora_one_green);
            LoRaWANButton.setClickable(true);
            LoRaWANButton.setCompoundDrawablesWithIntrinsicBounds(null, green_LoRaWAN_icon, null, null);

            // change button visibility status
            Drawable green_ExpertMode_icon = getDrawable(R.drawable.ic_expert_mode);
            expertModeButton.setClickable(true);
            expertModeButton.setCompoundDrawablesWithIntrinsicBounds(null, green_ExpertMode_icon, null, null);

            if(BluetoothApplication.getInstance().getMyBluetoothDevice() != null) {
                // Enable ACK feature
                byte[] emptyPayload = new byte[0];
                byte[] firstFrame = FrameManager.getInstance().CompleteContent(emptyPayload);
                byte[] secondFrame = FrameManager.getInstance().CompleteContent(emptyPayload);
                byte[] dataToSend;


                dataToSend = secondFrame;

                BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(dataToSend);

                // Show in log cat console
                Log.i("#### KHN DEBUG ####", "ENABLING ACK - onActivityResult()");

            }

        }else if(requestCode == 1 && resultCode == Activity.RESULT_CANCELED){

            // change Zone Tune Test button visibility status
            zoneTuneTestButton.setClickable(false);
            Drawable grey_zone_icon = getDrawable(R.drawable.ic_action_radio_grey);
            zoneTuneTestButton.setCompoundDrawablesWithIntrinsicBounds(null, grey_zone_icon, null, null);

            // change Zoning Setup button visibility status
            zoningSetupButton.setClickable(false);
            Drawable grey_zoning_icon = getDrawable(R.drawable.ic_action_steps_grey);
            zoningSetupButton.setCompoundDrawablesWithIntrinsicBounds(null, grey_zoning_icon, null, null);

            // change Locator button visibility status
            locatorButton.setClickable(false);
            Drawable grey_locator_icon = getDrawable(R.drawable.ic_action_location_search_grey);
            locatorButton.setCompoundDrawablesWithIntrinsicBounds(null, grey_locator_icon, null, null);

            // change BLE Locator button visibility status
            blelocatorButton.setClickable(true);
            Drawable green_locator_icon = getDrawable(R.drawable.ic_action_location_search_green);
            blelocatorButton.setCompoundDrawablesWithIntrinsicBounds(null, green_locator_icon, null, null);

            // change button visibility status
            LogEventButton.setClickable(false);
            Drawable grey_logexport_icon = getDrawable(R.drawable.ic_log_event_export_off);
            LogEventButton.setCompoundDrawablesWithIntrinsicBounds(null, grey_logexport_icon, null, null);

            // change button visibility status
            LoRaWANButton.setClickable(false);
            Drawable grey_LoRaWAN_icon = getDrawable(R.drawable.ic_action_lora_one_grey);
            LoRaWANButton.setCompoundDrawablesWithIntrinsicBounds(null, grey_LoRaWAN_icon, null, null);

            // change button visibility status
            expertModeButton.setClickable(false);
            Drawable grey_ExpertMode_icon = getDrawable(R.drawable.ic_expert_mode_off);
            expertModeButton.setCompoundDrawablesWithIntrinsicBounds(null, grey_ExpertMode_icon, null, null);

        }

    }

    public void handelingMessage(byte[] data){

    }

    @Override
    public void onBackPressed() {

        if (BluetoothApplication.getInstance().getMyBluetoothDevice() != null) {

            BluetoothApplication.getInstance().getMyCommunicationThread().closing();
            BluetoothApplication.getInstance().getMyClientTread().closing();
            BluetoothApplication.getInstance().setMyBluetoothDevice(null);
        }

        super.onBackPressed();
        finishAndRemoveTask();
        System.exit(0);

    }

    @Override
    public void onPause() {

        // Try to unregister the broadcast receriver
        try {

            unregisterReceiver(broadcastReceiver);

        }catch (IllegalArgumentException e){

            // Report a receiver that was not registered
            ErrorManager.getInstance().DisplayError(e);
        }

        super.onPause();

    }

    public void showDisconnectionMessage(){


        // Set dialog box
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Close the client thread
                if(BluetoothApplication.getInstance().getMyClientTread() != null){

                    BluetoothApplication.getInstance().getMyClientTread().closing();
                }

                // Hide used services
                MainActivity.this.onActivityResult(1, Activity.RESULT_CANCELED, null);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
        builder.setTitle("Connection attempt failed");
        builder.setMessage("Device connection was lost");
        builder.setPositiveButton("", dialogClickListener);
        // The button has a blank label and is not shown, so leaving the dialog does what it would.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });

        // Create dialog
        AlertDialog dialog = builder.create();

        dialog.show(); // show the dialog

    }

    @Override
    protected void onResume() {

        // Wait for 400 ms
        try {
            Thread.sleep(400);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Disable ACK feature
        byte[] emptyPayload = new byte[0];
        byte[] dataToSend = FrameManager.getInstance().CompleteContent(emptyPayload);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(dataToSend);

        // Show in Log console
        Log.i("#### KHN DEBUG ####", "DISABLE RX FRAME SENT - onResume() after 500ms");

        // Set current app context of BluetoothApplication (used to display some information from services londed on bacground threads)
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("MainActivity_");

        // onPause unregisters the receiver, so each resume registers it again.
        HandleDisconnection();

        super.onResume();
    }
}
