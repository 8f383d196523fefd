package com.brilevo.InsTools.ApplicationAndThreads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.brilevo.InsTools.BluetoothActivityPackage.BluetoothActivity_;
import com.brilevo.InsTools.Tools.ErrorManager;

import java.io.IOException;

/**
 * To connect to a Server we need to create a Thread who will run in background and this thread is the ClientTread.
 */
public class ClientTread extends Thread {

    /**
     * This must be a BluetoothActivity_ and must be set before start(), because run() casts it on
     * both success and failure.
     */
    private Context context;
    @Override
    public void run()
    {
        // connect() blocks until the link is up or fails, so this cannot run on the UI thread. The
        // streams come from the connected socket, so setMyStreams() must come after connect().
        try {
            // Connect
            BluetoothApplication.getInstance().getMyBluetoothSocket().connect();
            //Update streams and start communication
            BluetoothApplication.getInstance().getMyCommunicationThread().setMyStreams(BluetoothApplication.getInstance().getMyBluetoothSocket());
            BluetoothApplication.getInstance().getMyCommunicationThread().start();
             // end connection loading in view
            ((BluetoothActivity_)context).setResultToOk(Activity.RESULT_OK);
            ((BluetoothActivity_)context).finish();

            Log.i("test", "connection successful");

        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
            ErrorManager.getInstance().DisplayError(connectException);

            //UI- not on UI thread anymore remove spinner and display error and reset to the old thread
            ((BluetoothActivity_)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BluetoothActivity_)context).stopLoading();
                    Toast.makeText(context, "Connection failed", Toast.LENGTH_LONG).show();
                    // With the device cleared, updateClientThread() cannot reuse it until a new
                    // one is set.
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                    BluetoothApplication.getInstance().getMyClientTread().interrupt();
                }
            });

            try {
                // This runs on this thread and may run before the posted UI work.
                BluetoothApplication.getInstance().getMyBluetoothSocket().close();
            } catch (IOException closeException) {
                ErrorManager.getInstance().DisplayErrorAndQuit(closeException);
            }
        }
    }

    public void setContext(Context ctx){this.context = ctx;}

    public void closing(){
        try {
            // The reader's streams are closed before the socket. Nothing happens if no socket was
            // ever created.
            if(BluetoothApplication.getInstance().getMyBluetoothSocket() != null) {
                BluetoothApplication.getInstance().getMyCommunicationThread().closing();
                BluetoothApplication.getInstance().getMyBluetoothSocket().close();
            }
        }
        catch (IOException ioException){
            ErrorManager.getInstance().DisplayErrorAndQuit(ioException);
        }
    }
}
