/*
 * Adapter that shows each String[] entry as a row with a MAC address and three RSSI values, tied
 * to a ZoningStepFragment. When a row's upper-cased MAC equals the fragment's chosenMacAddress,
 * the row is highlighted and the MAC is written into the fragment's emitterTextView. Tapping any
 * row stores its MAC in chosenMacAddressFilter and resets the fragment's valueStep2TextView.
 * setZoningStepFragment must be called before rows are drawn or tapped.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevo.InsTools.R;

import java.util.ArrayList;

public class ValuesAdapter extends ArrayAdapter<String[]> {
    private Context context;
    private ArrayList<String[]> valuesArrayLists;

    private ZoningStepFragment zoningStepFragment;

    /**
     * MAC picked by tapping a row. Null means none is chosen, and clearChosenMacAddressFilter sets
     * it back to null.
     */
    String chosenMacAddressFilter = null;

    public ValuesAdapter(Context ctx, ArrayList<String[]> _valuesArrayLists) {
        super(ctx, 0, _valuesArrayLists);
        context = ctx;
        valuesArrayLists = _valuesArrayLists;
    }

    public void updateList(ArrayList<String[]> _newValuesArraylist) {
        // The copy is taken before clear(), so the items to add survive even if the incoming list
        // is the one clear() empties.
        valuesArrayLists = new ArrayList<String[]>(_newValuesArraylist);
        clear();
        addAll(valuesArrayLists);
    }

    public void clearChosenMacAddressFilter() { chosenMacAddressFilter = null; }

    public void setZoningStepFragment(ZoningStepFragment zoningStepFragment_) {
        zoningStepFragment = zoningStepFragment_;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String[] values = getItem(position);
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_value_layout, parent, false);
        }

        final TextView macAddress = (TextView) convertView.findViewById(R.id.macAddressTextView);
        // Each entry needs at least four strings: the MAC at index 0, then the minimum, maximum
        // and average RSSI.
        macAddress.setText(values[0].toUpperCase());

        final TextView minRSSI = (TextView) convertView.findViewById(R.id.minRSSITextView);
        minRSSI.setText(values[1]);

        final TextView maxRSSI = (TextView) convertView.findViewById(R.id.maxRSSITextView);
        maxRSSI.setText(values[2]);

        final TextView averageRSSI = (TextView) convertView.findViewById(R.id.averageRSSITextView);
        averageRSSI.setText(values[3]);

        final LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.valueLinearLayout);

        // The listener is attached again on every call, so a recycled row reports the MAC it
        // currently shows.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Choose the mac address filter.
                chosenMacAddressFilter = macAddress.getText().toString();
                zoningStepFragment.valueStep2TextView.setText("---");
            }
        });

        int darkGreenBrileVo = Color.rgb(90, 173, 162);
        // The check compares the displayed, upper-cased MAC, so chosenMacAddress matches only when
        // it is stored in upper case.
        if(macAddress.getText().toString().equals(zoningStepFragment.chosenMacAddress)) {
            //Put the emitter MAC ADdress in the correct emitterTextView.
            zoningStepFragment.emitterTextView.setText(macAddress.getText().toString().toUpperCase());
            //Highlight the emitter MAC Address.
            macAddress.setTextColor(darkGreenBrileVo);
            minRSSI.setTextColor(darkGreenBrileVo);
            maxRSSI.setTextColor(darkGreenBrileVo);
            averageRSSI.setTextColor(darkGreenBrileVo);
        } else {
            // Both branches set the colors, so a recycled view never keeps the highlight of a
            // previous row.
            macAddress.setTextColor(Color.GRAY);
            minRSSI.setTextColor(Color.GRAY);
            maxRSSI.setTextColor(Color.GRAY);
            averageRSSI.setTextColor(Color.GRAY);
        }

        return convertView;
    }
}
