/*
 * Lists Blue-Read devices and lets the user scan for more. On creation it adds the already paired
 * devices whose name contains "Blue-Read", then registers a receiver so that a scan started from
 * the floating button adds newly found matching devices to the same list. That list is shared by
 * the bonded pass and the receiver, and each update wraps it in a fresh DeviceAdapter for the
 * ListView. A loading panel with a message shows while discovery runs and hides when the
 * discovery-finished broadcast arrives. The receiver is registered in onCreate and onResume and
 * unregistered in onPause, and the BluetoothApplication singleton is told on create and resume
 * that this activity is the current UI.
 */
package com.brilevo.InsTools.BluetoothActivityPackage;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class BluetoothActivity extends AppCompatActivity {

    //------------------------------------------------
    //-------------- DECLARING XML ELEMENTS ----------
    //------------------------------------------------

    @ViewById
    TextView informationTextView;
    @ViewById
    ListView devicesListView;
    @ViewById
    CoordinatorLayout myCoordinatorLayout;
    @ViewById
    FloatingActionButton bluetoothFloatingActionButton;

    int defaultBackgroundColor;

    //------------------------------------------------
    //-------------- DECLARING VARIABLES ----------
    //------------------------------------------------


    IntentFilter filter = new IntentFilter();
    public BroadcastReceiver broadcastReceiver;
    /**
     * Replaced by a new instance each time the list changes, rather than being notified of
     * changes.
     */
    DeviceAdapter deviceAdapter;
    /**
     * Set true after each registerReceiver call and cleared again in onPause.
     */
    private boolean broadcastIsRegistered = false;
    /**
     * Backing list for every DeviceAdapter built here, holding bonded and scanned devices whose
     * name contains Blue-Read; isDeviceInArray keeps scanned duplicates out by MAC address.
     */
    private ArrayList<BluetoothDevice> all_devices = new ArrayList<BluetoothDevice>();
    /**
     * Consulted by isDeviceInArray as a second source of known addresses.
     */
    private ArrayList<BluetoothDevice> all_scanned_devices = new ArrayList<BluetoothDevice>();

    //------------------------------------------------
    //--------------  SET UP XML  --------------------
    //------------------------------------------------

    @Click(R.id.bluetoothFloatingActionButton)
    void onBluetoothFloatingActionButtonClick() {
        // Shows the spinner before the scan begins; it is hidden again on
        // ACTION_DISCOVERY_FINISHED, or at once when discovery cannot start.
        startLoading("Scanning to find devices ...");
        getScannedDevices();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Blue-Read Management");
        setSupportActionBar(toolbar);

        ///-------------------------INITIALIZATION---------------------------------------------------------------

        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        defaultBackgroundColor = myCoordinatorLayout.getDrawingCacheBackgroundColor();
        // Makes this activity the UI context for the application's Bluetooth code; onResume
        // repeats this so it is current again after coming back from another screen.
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("BluetoothActivity_");

        // The three actions match the branches of the receiver built in setBroadcastReceiver, and
        // the filter must be filled before that receiver is registered.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // Bonded devices are listed before the receiver is registered, so paired Blue-Reads show
        // even if no scan is ever run.
        Bluetooth();
        setBroadcastReceiver();
    }


    //------------------------------------------------
    //--------------  BLUETOOTH HANDELING -----------
    //------------------------------------------------

    public void Bluetooth() {
        // Runs before getBondedDevices, which reads the adapter through the same singleton.
        BluetoothApplication.getInstance().setPhone();
        getBondedDevices();
    }

    //-----------------------------------------
    //------- GET BONDED DEVICES --------------
    //-----------------------------------------

    public void getBondedDevices(){
        ArrayList<BluetoothDevice> all_bonded_devices = new ArrayList<BluetoothDevice>();
        {
            // The adapter returns its bonded devices as a set, which is copied into a list here
            // before it is filtered.
            all_bonded_devices.addAll(BluetoothApplication.getInstance().getMyBluetoothAdapter().getBondedDevices());
        }
        for (BluetoothDevice bd : all_bonded_devices) {
            // A bonded device may have no name available; it is not a Blue-Read then.
            if (bd.getName() != null && bd.getName().contains("Blue-Read")){
            // Appends to all_devices, the same list the receiver later extends with scanned
            // devices.
            all_devices.add(bd);
            }
        }
        // The new adapter wraps all_devices itself, so devices added to that list later show once
        // an adapter is set again.
        deviceAdapter = new DeviceAdapter(this, all_devices);
        devicesListView.setItemsCanFocus(true);
        devicesListView.setAdapter(deviceAdapter);
    }

    //------------------------------------------------
    //--------------  ASKING PERMISSIONS ------------
    //------------------------------------------------

    public void checkLocationPermission()
    {
        int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION=1;

        // The request is asynchronous, so getScannedDevices goes on to start discovery without
        // waiting for the user's answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
    }

    //--------------------------------
    //------- BROADCAST RECEIVER -----
    //--------------------------------

    public void setBroadcastReceiver(){
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) { //here we get names and adress from the scanned devices
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        // Skips devices already known by MAC address and devices without the
                        // Blue-Read name; a device with a null name throws NullPointerException
                        // here, and the catch below leaves that broadcast without effect.
                        if (!isDeviceInArray(device) && device.getName().contains("Blue-Read")){

                            all_devices.add(device);
                        }
                        // Rebuilt on every ACTION_FOUND whose check completes, even when the
                        // device was rejected.
                        deviceAdapter = new DeviceAdapter(BluetoothActivity.this, all_devices);
                        devicesListView.setItemsCanFocus(true);
                        devicesListView.setAdapter(deviceAdapter);
                    }
                    catch (NullPointerException ex){}
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    //here we stop the loading image
                    stopLoading();
                    bluetoothFloatingActionButton.setClickable(true);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                    // Replaces the message set by the button click once the system reports that
                    // the scan has begun.
                    startLoading("Starting discovery");

                }
            }
        };
        registerReceiver(broadcastReceiver, filter);

        broadcastIsRegistered = true;

    }

    //------------------------------------------------
    //--------------  SCANNING THE DEVICES ----------
    //------------------------------------------------

    public void getScannedDevices() { // look for discovered devices
        // Cancels any discovery already running so that startDiscovery begins a new scan.
        if(BluetoothApplication.getInstance().getMyBluetoothAdapter().isDiscovering()) {  // Determine if Bluetooth device discovery is in progress;
            BluetoothApplication.getInstance().getMyBluetoothAdapter().cancelDiscovery(); // Cancel the current device discovery process.
        }
        checkLocationPermission();
        if (!BluetoothApplication.getInstance().getMyBluetoothAdapter().startDiscovery()){ //this function return true or false. Start the Bluetooth device discovery process which is an asynchronous operation
            ErrorManager.getInstance().DisplayError("Start discovery failed");
            // No discovery-finished broadcast will come to hide the spinner.
            stopLoading();
        }
    }

    //------------------------------------------------
    //--------------  HANDLING LOADING   -------------
    //------------------------------------------------

    public void startLoading(String message){
        // Sets the message and shows the shared loadingPanel; DeviceAdapter uses the same panel
        // while it connects.
        informationTextView.setText(message);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    public void stopLoading(){
        // Hides the panel with INVISIBLE, which keeps its layout space, whereas onCreate uses
        // GONE.
        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
    }

    //------------------------------------------------
    //--------------  UTILITY METHODS ----------------
    //------------------------------------------------

    public boolean isDeviceInArray(BluetoothDevice bluetoothDevice){
        // Compares MAC addresses, so a device reported again during a scan as a different
        // BluetoothDevice object still counts as present.
        for (BluetoothDevice bd : all_devices) {
            if (bd.getAddress().equals(bluetoothDevice.getAddress())) return true;
        }
        for (BluetoothDevice bd : all_scanned_devices) {
            if (bd.getAddress().equals(bluetoothDevice.getAddress())) return true;
        }
        return false;
    }

    public void handelingMessage(byte[] message) {
    }
    //------------------------------------------------
    //--------------  MANAGE ON CREATE MENU ----------
    //------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //------------------------------------------------
    //--------------  HANDLING ITEM SELECTED ---------
    //------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handeling item selection here from res/menu/menu_main.xml

        int id = item.getItemId();

        // Used only as the request code for startActivityForResult.
        int sucessfulConnection = 1;

        if (id == R.id.action_modem_config) { //here we switch to the next intent which is the Blue-Read configuration activity
            Intent bluereadconfigIntent = new Intent(BluetoothActivity.this,BluereadConfigurationActivity_.class);
            startActivityForResult(bluereadconfigIntent, sucessfulConnection);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //------------------------------------------------
    //--------------  HANDLING BACK PRESSED   --------
    //------------------------------------------------

    @Override
    public void onBackPressed() {
        // A device selected in the application counts as success, so RESULT_OK is set before
        // finishing.
        if(BluetoothApplication.getInstance().getMyBluetoothDevice() != null) {
            setResultToOk(Activity.RESULT_OK);
            this.finish();
        }
        super.onBackPressed();
    }

    //------------------------------------------------
    //--------------  HANDLING STATE CHANGE   --------
    //------------------------------------------------

    @Override
    protected void onResume() {
        //if the discovery is off then stop the loading
        if (!BluetoothApplication.getInstance().getMyBluetoothAdapter().isDiscovering()){stopLoading();}

        // Registers the receiver again after onPause removed it, and makes this activity the
        // current UI context again.
        registerReceiver(broadcastReceiver, filter );
        broadcastIsRegistered = true;
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("BluetoothActivity_");

        super.onResume();
    }

    /**
     * Wrapper around setResult, used by onBackPressed.
     */
    public void setResultToOk(int resultCode) {
        super.setResult(resultCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan still running once the screen is destroyed.
        BluetoothApplication.getInstance().getMyBluetoothAdapter().cancelDiscovery();
    }

    @Override
    protected void onPause(){
        try{
            // An IllegalArgumentException from unregistering a receiver that is not registered is
            // caught and shown instead of crashing the app.
            if (broadcastReceiver != null || broadcastIsRegistered) {
                unregisterReceiver(broadcastReceiver);
                broadcastIsRegistered = false;
            }
        }
        catch (IllegalArgumentException e){
            ErrorManager.getInstance().DisplayError(e);
        }
        super.onPause();
    }
}
