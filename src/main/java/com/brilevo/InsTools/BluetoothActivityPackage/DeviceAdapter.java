/*
 * Draws each Blue-Read device as a row with its name, MAC address and a connection button, and
 * drives connecting and disconnecting through the BluetoothApplication singleton. The row icon
 * shows connected when the device's address matches the application's current device. A click on
 * the button can close the current client and communication threads and clear the device. It can
 * also do that and then connect to the clicked device, or connect straight away when no device is
 * set. Each path installs fresh ClientTread and CommunicationThread objects, and the context must
 * be a BluetoothActivity because connecting shows its loading panel.
 */
package com.brilevo.InsTools.BluetoothActivityPackage;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.ApplicationAndThreads.ClientTread;
import com.brilevo.InsTools.ApplicationAndThreads.CommunicationThread;
import com.brilevo.InsTools.R;

import java.util.ArrayList;

public class DeviceAdapter  extends ArrayAdapter<BluetoothDevice> {

    /**
     * Cast to BluetoothActivity on click to show the loading panel, so this adapter must be built
     * with that activity.
     */
    private Context context;
    /**
     * The same list object that the activity fills, which is also the adapter's backing data.
     */
    private ArrayList<BluetoothDevice> devicesArrayLists;
    /**
     * Chooses the grey row layout, but only for newly inflated rows, since recycled views keep the
     * layout they were built with.
     */
    private boolean isGrey = false; //TODO remove this variable

    DeviceAdapter(Context ctx, ArrayList<BluetoothDevice> _devicesArrayLists) {
        // Passes resource id 0 because getView inflates its own layouts instead of using
        // ArrayAdapter's default text view.
        super(ctx, 0, _devicesArrayLists);
        context = ctx;
        devicesArrayLists=_devicesArrayLists;
    }

    public void setIsGrey(boolean decision) {
        this.isGrey = decision;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BluetoothDevice bluetoothDevice =  getItem(position);

        // Recycled rows are reused as they are, so their name, address, icon and click listener
        // are all set again below.
        if (convertView==null){
            if(!isGrey) {convertView= LayoutInflater.from(getContext()).inflate(R.layout.a_device_layout,parent,false);
            } else convertView= LayoutInflater.from(getContext()).inflate(R.layout.a_device_layout_grey,parent,false);
        }

        TextView names = (TextView) convertView.findViewById(R.id.nameTextView);
        names.setText(bluetoothDevice.getName());
        TextView macAdress = (TextView) convertView.findViewById(R.id.macTextView);
        macAdress.setText("@ : " + bluetoothDevice.getAddress());
        final ImageButton isConnectedImageButton = (ImageButton) convertView.findViewById(R.id.isConnectedImageButton);

        // Compares by address rather than by object, because the stored device and the listed one
        // may be different BluetoothDevice instances.
        if (BluetoothApplication.getInstance().getMyBluetoothDevice() != null && bluetoothDevice.getAddress().equals(BluetoothApplication.getInstance().getMyBluetoothDevice().getAddress())) {
            isConnectedImageButton.setImageResource(R.drawable.ic_action_bluetooth_connected_black);
        } else isConnectedImageButton.setImageResource(R.drawable.ic_action_bluetooth_not_connected_red);
        isConnectedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { //TODO can be null
                // Reads the connection state again at click time, since it can change after the
                // row was drawn.
                if (BluetoothApplication.getInstance().getMyBluetoothDevice() != null && bluetoothDevice.getAddress().equals(BluetoothApplication.getInstance().getMyBluetoothDevice().getAddress())) {
                    Log.i("#### DEV DEBUG ####", "ALREADY CONNECTED - CLICK ON SAME CONNECTED DEVICE");
                    //already connected on this device, so disconnecting
                    BluetoothApplication.getInstance().getMyCommunicationThread().closing();
                    // Both threads are closed and then replaced with fresh unstarted ones, so a
                    // later connect can start them; clearing the device marks the app as not
                    // connected.
                    BluetoothApplication.getInstance().getMyClientTread().closing();
                    isConnectedImageButton.setImageResource(R.drawable.ic_action_bluetooth_not_connected_red);

                    //reset the variables
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                    BluetoothApplication.getInstance().setMyClientTread(new ClientTread());
                    BluetoothApplication.getInstance().setMyCommunicationThread(new CommunicationThread());

                } else if (BluetoothApplication.getInstance().getMyBluetoothDevice() != null &&!bluetoothDevice.getAddress().equals(BluetoothApplication.getInstance().getMyBluetoothDevice().getAddress())) { //already connected on another device, so disconnect and connect on this device

                    Log.i("#### DEV DEBUG ####", "ALREADY CONNECTED - CLICK ON NEW DEVICE");

                    //already connected on another device
                    //Close previous threads
                    BluetoothApplication.getInstance().numberOfDisconnection = 2;
                    BluetoothApplication.getInstance().getMyCommunicationThread().closing();
                    BluetoothApplication.getInstance().getMyClientTread().closing();
                    // Cleared before the new device is set, as in the disconnect branch.
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                    BluetoothApplication.getInstance().setMyClientTread(new ClientTread());
                    BluetoothApplication.getInstance().setMyCommunicationThread(new CommunicationThread());
                    ((BluetoothActivity) context).startLoading("Connecting\n" + (bluetoothDevice.getName()) + "...");
                    //update myBluetooth attributes
                    BluetoothApplication.getInstance().setMyBluetoothDevice(bluetoothDevice);
                    // The device and context are set before updateClientThread and start, so the
                    // client thread is updated for the clicked device before it runs.
                    BluetoothApplication.getInstance().getMyClientTread().setContext(context);
                    BluetoothApplication.getInstance().updateClientThread();
                    BluetoothApplication.getInstance().getMyClientTread().start();

                } else if (BluetoothApplication.getInstance().getMyBluetoothDevice() == null) {

                    Log.i("#### DEV DEBUG ####", "NOT CONNECTED - CLICK ON NEW DEVICE");

                    //Creating new threads

                    BluetoothApplication.getInstance().setMyClientTread(new ClientTread());
                    // No threads are closed on this path, because no device is set.
                    BluetoothApplication.getInstance().setMyCommunicationThread(new CommunicationThread());
                    ((BluetoothActivity) context).startLoading("Connecting\n" + (bluetoothDevice.getName()) + "...");
                    //update myBluetooth attributes
                    BluetoothApplication.getInstance().setMyBluetoothDevice(bluetoothDevice);
                    BluetoothApplication.getInstance().getMyClientTread().setContext(context);
                    BluetoothApplication.getInstance().updateClientThread();
                    BluetoothApplication.getInstance().getMyClientTread().start();
                } else {System.out.print("????");}

            }

        });
        return convertView;
    }
}
