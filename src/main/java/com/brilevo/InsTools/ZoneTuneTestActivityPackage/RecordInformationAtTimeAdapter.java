/*
 * Renders one row per RecordInformationAtTime. Each row shows the sample's time value through
 * FrameManager.byteToInteger and its movement byte as hex. It also shows the signal strength and
 * MAC of the emitter currently selected in the hosting activity. The selected MAC is read on every
 * getView call, so redrawing the list after a new selection updates every row.
 */
package com.brilevo.InsTools.ZoneTuneTestActivityPackage;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import java.util.ArrayList;

public class RecordInformationAtTimeAdapter extends ArrayAdapter<RecordInformationAtTime> {
    private Context context;
    private ArrayList<RecordInformationAtTime> recordInformationAtTimeArrayList;

    public RecordInformationAtTimeAdapter(Context context_, ArrayList<RecordInformationAtTime> _recordInformationAtTimeArrayList) {
        super(context_, 0, _recordInformationAtTimeArrayList);
        context = context_;
        recordInformationAtTimeArrayList = _recordInformationAtTimeArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RecordInformationAtTime recordInformationAtTime = getItem(position);
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_record_information_at_time_layout, parent, false);

        TextView RTC = (TextView) convertView.findViewById(R.id.rtcTextView);
        byte rtc = recordInformationAtTime.getTimeSinceRegisterBegin();
        Integer integer = FrameManager.getInstance().byteToInteger(rtc);
        RTC.setText("" + integer);

        TextView motSat = (TextView) convertView.findViewById(R.id.motSatTextView);
        byte MotSat = recordInformationAtTime.getObjectMovment();
        String SMotSat = FrameManager.getInstance().byteToHexString(MotSat);
        motSat.setText(SMotSat);

        // The cast requires the adapter to be built with a ZoneTuneTestActivity as its context;
        // any other Context throws ClassCastException here.
        String selectedEmitter = ((ZoneTuneTestActivity) context).getSelectedEmitterMacAddress();
        Pair<Byte, String> value = recordInformationAtTime.getAZoneValueAndEmitter(selectedEmitter);

        TextView rssi1 = (TextView) convertView.findViewById(R.id.rssi1TextView);
        // A record with no pair for the selected emitter leaves both cells empty, so no text
        // survives from a recycled row.
        if (value != null && value.first != null) rssi1.setText(Byte.toString(value.first));
        else rssi1.setText("");

        TextView zone1 = (TextView) convertView.findViewById(R.id.zon1TextView);
        // The MAC cell is guarded by the strength check as well, so a pair with a null strength
        // shows nothing in either cell.
        if (value != null && value.first != null) zone1.setText(value.second.toUpperCase());
        else zone1.setText("");

        return convertView;
    }
}
