/*
 * Adapter that shows one row per ZoneInformation with its MAC address. Tapping the MAC starts
 * ZoneConfigurationActivity_ directly, with that MAC as the "macAddress" extra and request code 1,
 * without opening a dialog or sending any frame. The context must be a ZoningSetupActivity_,
 * because the click handler casts it to start the activity for a result.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilevo.InsTools.R;
import com.brilevo.InsTools.ZoneConfigurationPackage.ZoneConfigurationActivity_;

import java.util.ArrayList;

public class ZoneAdapter2 extends ArrayAdapter<ZoneInformation> {
    private Context context;
    private ArrayList<ZoneInformation> zoneInformationArrayList;

    AlertDialog dialog;

    public ZoneAdapter2(Context ctx, ArrayList<ZoneInformation> _zoneInformationArrayList) {
        super(ctx, 0, _zoneInformationArrayList);
        context = ctx;
        zoneInformationArrayList = _zoneInformationArrayList;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ZoneInformation zoneInformation = getItem(position);

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.a_zone_layout, parent, false);
        }

        final TextView zoneMacAddressTextView = (TextView) convertView.findViewById(R.id.zoneMacAddressTextView);
        zoneMacAddressTextView.setText(zoneInformation.getMyMacAddress());

        // Attached again on every getView call, so a recycled row launches the zone it currently
        // shows.
        zoneMacAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                Bundle bundle = new Bundle();
                bundle.putString("macAddress", zoneInformation.getMyMacAddress());
                intent = new Intent(context, ZoneConfigurationActivity_.class);
                intent.putExtras(bundle);
                // Request code 1 identifies this launch in the activity's onActivityResult.
                int successfulConnection = 1;
                ((ZoningSetupActivity_)context).startActivityForResult(intent, successfulConnection);
            }
        });

        return convertView;
    }
}
