package com.brilevo.InsTools.BLEScanActivityPackage;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevo.InsTools.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter for scan results. The list item only supplies the MAC address; every field a row shows
 * is read from devicesMap, devicesPeriod and devicesCount under that address.
 */
public class BLEDeviceAdapter extends ArrayAdapter<ScanResult> {

    private Context context;
    private ArrayList<ScanResult> devicesArrayLists;
    private Map<String, Integer> devicesPeriod;
    private Map<String, ScanResult> devicesMap;
    private Map<String, Integer> devicesCount;
    private boolean isGrey = false;

    /**
     * Resource id 0 is passed because getView inflates its own layouts. The maps are held by
     * reference, so a row shows their current contents each time it is drawn.
     */
    BLEDeviceAdapter(Context ctx, ArrayList<ScanResult> all_BLEdevices, Map<String, Integer> all_BLEPeriod,
                            Map<String, ScanResult> Map_BLEdevices, Map<String, Integer> all_BLECounts) {
        super(ctx, 0, all_BLEdevices);
        context = ctx;
        devicesArrayLists = all_BLEdevices;
        devicesPeriod = all_BLEPeriod;
        devicesMap = Map_BLEdevices;
        devicesCount = all_BLECounts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final ScanResult scanResult = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The layout is chosen only when a new row is inflated; a reused convertView keeps
            // whichever layout it was created with.
            if(!isGrey) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_bledevice_layout, parent, false);
            }
            else
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_bledevice_layout_grey, parent, false);
            }
        }
        // Lookup view for data population
        final ScanResult deviceResult = devicesMap.get(scanResult.getDevice().getAddress());
        TextView names = (TextView) convertView.findViewById(R.id.nameTextView);
        names.setText(deviceResult.getDevice().getName());
        // Populate the data into the template view using the data object
        TextView macAdress = (TextView) convertView.findViewById(R.id.macTextView);
        macAdress.setText("Mac: " + deviceResult.getDevice().getAddress());
        // Populate the data into the template view using the data object
        TextView RSSI = (TextView) convertView.findViewById(R.id.rssiTextView);
        RSSI.setText(deviceResult.getRssi() + " dBm");
        // Populate the data into the template view using the data object
        TextView Period = (TextView) convertView.findViewById(R.id.timeTextView);
        // If devicesPeriod has no entry for the address, String.valueOf gives "null ms".
        Period.setText(String.valueOf(devicesPeriod.get(deviceResult.getDevice().getAddress())) + " ms");
        //Number seen
        TextView progressTextView = (TextView) convertView.findViewById(R.id.progressTextView);
        // The number of advertisements received from this address, counted by the activity.
        progressTextView.setText(String.valueOf(devicesCount.get(deviceResult.getDevice().getAddress())));
        //Add click listener to name
        names.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 comes back to the hosting activity's onActivityResult. The cast
                // below requires the adapter's context to be a BLELocatorActivity_.
                int successfulConnection = 1;
                Bundle bundle = new Bundle();
                bundle.putString("macAddress", deviceResult.getDevice().getAddress());
                Intent BLEGraphLocatorIntent = new Intent(context, BLEGraphLocatorActivity_.class);
                BLEGraphLocatorIntent.putExtras(bundle);
                ((BLELocatorActivity_) context).startActivityForResult(BLEGraphLocatorIntent, successfulConnection);
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }
}
