/*
 * Adapter that shows one row per ZoneInformation with its MAC address. Tapping the MAC sends a
 * frame through the communication thread and opens a dialog that lists the zone's location
 * entries. In the dialog, Cancel sends another frame and cancels, Setup opens
 * ZoneConfigurationActivity_ with the MAC as the "macAddress" extra, and the dismiss listener
 * sends a frame as well. The context must be a ZoningSetupActivity_, because the Setup button
 * casts it to start an activity for a result.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.ZoneConfigurationPackage.ZoneConfigurationActivity_;

import java.util.ArrayList;

public class ZoneAdapter extends ArrayAdapter<ZoneInformation> {
    private Context context;
    private ArrayList<ZoneInformation> zoneInformationArrayList;

    /**
     * Holds the last dialog built by any row. The Cancel listener closes whatever dialog this
     * field holds at the moment of the click.
     */
    AlertDialog dialog;

    public ZoneAdapter(Context ctx, ArrayList<ZoneInformation> _zoneInformationArrayList) {
        super(ctx, 0, _zoneInformationArrayList);
        context = ctx;
        zoneInformationArrayList = _zoneInformationArrayList;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ZoneInformation zoneInformation = getItem(position);

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_zone_layout, parent, false);
        }

        final TextView zoneMacAddressTextView = (TextView) convertView.findViewById(R.id.zoneMacAddressTextView);
        zoneMacAddressTextView.setText(zoneInformation.getMyMacAddress());



        // The listener is attached again on every getView call, so a recycled row opens the dialog
        // for the zone it currently shows.
        zoneMacAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Disable Filter.
                byte[] completedContent = FrameManager.getInstance().CompleteContent(new byte[]{});
                BluetoothApplication.getInstance().
                        getMyCommunicationThread().sendFrame(completedContent);
                Log.i("#### XYZ DEBUG ####", "DISABLE RX FRAME SENT IN ZONEADAPTERv1 - POPUP SHOW");


                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogBrilevoStyle);
                LayoutInflater myInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent because the dialog supplies the container through
                // setView.
                View alertSaveView = myInflater.inflate(R.layout.dialog_zone_information, null);

                //Selected Zone MAC Address
                TextView zonerMacAddressTextView = (TextView) alertSaveView.findViewById(R.id.zonerMacAddressTextView);
                zonerMacAddressTextView.setText(zoneInformation.myMacAddress);

                //Zone information list.
                ListView locationInformationListView = (ListView) alertSaveView.findViewById(R.id.locationInformationListView);
                // Entries appear newest first, because ZoneInformation inserts each one at index
                // 0.
                LocationInformationAdapter adapter = new LocationInformationAdapter(context, zoneInformation.getLocationInformation());
                locationInformationListView.setItemsCanFocus(true);
                locationInformationListView.setAdapter(adapter);

                //Cancel button.
                Button cancelButton = (Button) alertSaveView.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Enable Filter.
                        byte[] completedContent = FrameManager.getInstance().CompleteContent(new byte[]{});
                        BluetoothApplication.getInstance().
                                getMyCommunicationThread().sendFrame(completedContent);
                        Log.i("#### XYZ DEBUG ####", "ENABLE RX FRAME SENT IN ZONEADAPTERv1 - CANCEL BUTTON");

                        // cancel() also dismisses the dialog, so the dismiss listener sends its
                        // frame after this one.
                        dialog.cancel();
                    }
                });

                //Setup zone button.
                Button setupZoneButton = (Button) alertSaveView.findViewById(R.id.setupZoneButton);
                setupZoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        Bundle bundle = new Bundle();
                        bundle.putString("macAddress", zoneInformation.getMyMacAddress());
                        intent = new Intent(context, ZoneConfigurationActivity_.class);
                        intent.putExtras(bundle);
                        // Request code 1 is the value the activity's onActivityResult receives for
                        // this launch.
                        int successfulConnection = 1;
                        ((ZoningSetupActivity_) context).startActivityForResult(intent, successfulConnection);
                    }
                });

                builder.setView(alertSaveView);
                dialog = builder.create();
                // Runs however the dialog is closed, so every dialog that is shown ends by sending
                // this frame.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        //Enable Filter.
                        byte[] completedContent = FrameManager.getInstance().CompleteContent(new byte[]{});
                        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(completedContent);
                        Log.i("#### XYZ DEBUG ####", "ENABLE RX FRAME SENT IN ZONEADAPTERv1 - ON DISMISSED");
                    }
                });
                dialog.show();
            }
        });

        return convertView;
    }
}
