/*
 * Renders per-emitter summary rows, where each item is a String array read as MAC address,
 * average, minimum and maximum at indexes 0 to 3. The MAC is upper-cased, and the other three
 * values are shown as given.
 */
package com.brilevo.InsTools.ZoneTuneTestActivityPackage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevo.InsTools.R;

import java.util.ArrayList;

public class ZoneGeneralInformationAdapter extends ArrayAdapter<String[]> {
    private Context context;
    private ArrayList<String[]> zoneGeneralInformationArrayLists;

    public ZoneGeneralInformationAdapter(Context ctx, ArrayList<String[]> _zoneGeneralInformationArrayLists) {
        super(ctx, 0, _zoneGeneralInformationArrayLists);
        context = ctx;
        zoneGeneralInformationArrayLists = _zoneGeneralInformationArrayLists;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String[] values = getItem(position);
        // A recycled row keeps its views, and every cell is overwritten below, so no stale text
        // remains.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_zone_general_information_layout, parent, false);


        TextView zonMacAddressTextView = (TextView) convertView.findViewById(R.id.zonMacAddressTextView);
        // Each array needs at least four entries; a shorter one throws
        // ArrayIndexOutOfBoundsException, and a null MAC at index 0 throws NullPointerException.
        zonMacAddressTextView.setText(values[0].toUpperCase());

        TextView averageTextView = (TextView) convertView.findViewById(R.id.averageTextView);
        averageTextView.setText(values[1]);

        TextView minTextView = (TextView) convertView.findViewById(R.id.minTextView);
        minTextView.setText(values[2]);

        TextView maxTextView = (TextView) convertView.findViewById(R.id.maxTextView);
        maxTextView.setText(values[3]);

        return convertView;
    }
}
