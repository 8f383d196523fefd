/*
 * Renders a list of emitter MAC address strings, one row per entry, by inflating a row layout and
 * showing each address upper-cased. ArrayAdapter holds the backing list and hands each item to
 * getView through getItem. The resource id 0 given to super is never used, because getView
 * inflates its own layout.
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

public class EmitterMacAdressAdapter extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> emitterMacAddressesArrayList;

    public EmitterMacAdressAdapter(Context context_, ArrayList<String> _emitterMacAddressesArraylist) {
        super(context_, 0, _emitterMacAddressesArraylist);
        context = context_;
        emitterMacAddressesArrayList = _emitterMacAddressesArraylist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String macAddress = getItem(position);
        // A recycled row is reused as it is; only its text is rewritten below.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_mac_address_layout, parent, false);

        TextView macAddressTextView = (TextView) convertView.findViewById(R.id.macAddressTextView);
        macAddressTextView.setText(macAddress.toUpperCase());

        return convertView;
    }
}
