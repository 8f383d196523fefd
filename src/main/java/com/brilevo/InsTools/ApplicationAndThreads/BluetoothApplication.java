/*
 * Holds the app's Bluetooth state in one shared instance reached through getInstance(). That state
 * is the default adapter, the chosen device and its RFCOMM socket, the client and communication
 * thread objects, and the current screen's context and name. A device must be set before
 * updateClientThread() builds the socket from it. ClientTread then connects that socket and hands
 * it to CommunicationThread, which reads the stored context and activity name to decide which
 * screen gets each received frame.
 */
package com.brilevo.InsTools.ApplicationAndThreads;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.brilevo.InsTools.Tools.ErrorManager;

import java.io.IOException;
import java.util.UUID;

public class BluetoothApplication extends Application {

    public int numberOfDisconnection = 0;
    public boolean ACKActivation = false;

    //region Fields
    private BluetoothAdapter myBluetoothAdapter;
    private ClientTread myClientTread;
    private CommunicationThread myCommunicationThread;
    private BluetoothDevice myBluetoothDevice;
    private BluetoothSocket myBluetoothSocket;
    private static BluetoothApplication INSTANCE = new BluetoothApplication();
    private Context currentUIContext;
    private String currentActivityName;
    //endregion

    //region SetterAndGetter
    public static BluetoothApplication getInstance() {
        return INSTANCE;
    }

    /**
     * With no adapter the error is shown and the app quits; if the adapter exists but is off,
     * enable() is asked to turn it on, and an adapter that is already on is left as it is.
     */
    public void setPhone (){
            if(myBluetoothAdapter == null)
                ErrorManager.getInstance().DisplayErrorAndQuit("Device dosen't support Bluetooth");
            else if (myBluetoothAdapter.isEnabled() == false)
                myBluetoothAdapter.enable();
    }

    public BluetoothAdapter getMyBluetoothAdapter() {
        return myBluetoothAdapter;
    }

    public ClientTread getMyClientTread() {
        return this.myClientTread;
    }

    public void setMyClientTread(ClientTread value) {
        this.myClientTread = value;
    }

    public CommunicationThread getMyCommunicationThread() {
        return this.myCommunicationThread;
    }

    public void setMyCommunicationThread(CommunicationThread value) {
        this.myCommunicationThread = value;
    }

    public BluetoothDevice getMyBluetoothDevice() {
        return this.myBluetoothDevice;
    }

    public void setMyBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.myBluetoothDevice = bluetoothDevice;
    }

    public Context getCurrentUIContext() {
        return this.currentUIContext;
    }

    public void setCurrentUIContext(Context ctx) {this.currentUIContext = ctx;}

    public String getCurrentActivityName() {
        return this.currentActivityName;
    }

    public void setCurrentActivityName(String activityName) {this.currentActivityName = activityName;}
    //endregion

    public BluetoothApplication(){
        // getDefaultAdapter() returns null on hardware without Bluetooth, which is the case
        // setPhone() checks for.
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        myClientTread = new ClientTread();
        myCommunicationThread = new CommunicationThread();
    }

    public void updateClientThread()
    {
        BluetoothSocket bluetoothSocketTmp = null;
        try {
            // The socket is only created here, not connected; ClientTread.run() connects it later.
            // With no device set, this line throws NullPointerException.
            bluetoothSocketTmp = myBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException e) {
            ErrorManager.getInstance().DisplayErrorAndQuit(e);
            Log.i("#### DEV DEBUG ####", "IOException : " + e.toString());
        }
        // After an IOException the temporary is still null, so the stored socket is cleared rather
        // than left pointing at an older one.
        this.myBluetoothSocket = bluetoothSocketTmp;
    }

    public BluetoothSocket getMyBluetoothSocket() {
        return myBluetoothSocket;
    }
}
