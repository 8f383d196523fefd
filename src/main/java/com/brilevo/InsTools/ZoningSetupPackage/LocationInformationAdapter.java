/*
 * Renders each String[] of a location list into an a_location_information_layout row and reuses a
 * recycled row view when the list offers one. Each array is read by position: 0 location, 1 date
 * and hour, 2 minimum RSSI, 3 maximum RSSI and 4 average RSSI, so every array needs at least five
 * entries.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevo.InsTools.R;

import java.util.ArrayList;

public class LocationInformationAdapter extends ArrayAdapter<String[]> {
    private Context context;
    private ArrayList<String[]> locationInformationArrayLists;

    public LocationInformationAdapter(Context _context, ArrayList<String[]> _locationInformationArrayLists){
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // base class's.
        super(_context, 0, _locationInformationArrayLists);
        context = _context;
        locationInformationArrayLists = _locationInformationArrayLists;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        String[] locationInformation = getItem(position);
        if(convertView == null) {
            // A row is inflated only when no recycled view is given; in both cases every text
            // field is overwritten below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_location_information_layout, parent, false);
        }

        TextView locationTextView = (TextView) convertView.findViewById(R.id.locationTextView);
        locationTextView.setText(locationInformation[0]);

        TextView dateAndHourTextView = (TextView) convertView.findViewById(R.id.dateAndHourTextView);
        dateAndHourTextView.setText(locationInformation[1]);

        TextView minRSSITextView = (TextView) convertView.findViewById(R.id.minRSSITextView);
        minRSSITextView.setText(locationInformation[2]);

        TextView maxRSSITextView = (TextView) convertView.findViewById(R.id.maxRSSITextView);
        maxRSSITextView.setText(locationInformation[3]);

        TextView averageRSSITextView = (TextView) convertView.findViewById(R.id.averageRSSITextView);
        averageRSSITextView.setText(locationInformation[4]);

        return convertView;
    }


}
