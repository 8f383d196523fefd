/*
 * Lists the zones held by the host activity's ZoneInformationManager and takes an eight-digit
 * hexadecimal device MAC address, typed or read from a QR code, before it launches zone
 * configuration for that address. onCreateView must run first: it fills the view fields, the
 * manager and the context, and it attaches the button listeners, which read those fields only when
 * clicked. The QR scan result comes back to this fragment's onActivityResult and fills the address
 * field. The configuration launch goes through the host activity, so that activity receives its
 * result.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.QRCodeScanActivity;
import com.brilevo.InsTools.ZoneConfigurationPackage.ZoneConfigurationActivity_;

import org.androidannotations.annotations.EFragment;

@EFragment
public class ListStepFragment extends Fragment {
    Button clearStep4Button;
    Button setupButton;
    EditText macAdressEditText3;
    Button scanButton;
    ListView zoneListView;
    /**
     * Obtained from the host activity in onCreateView, not created here.
     */
    ZoneInformationManager zoneInformationManager;
    /**
     * Request code 1 for the QR scan; onActivityResult compares against the literal 1, so the two
     * values must stay equal.
     */
    int successfulConnection = 1;
    Context context;

    public void initscanButton()
    {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanIntent = new Intent(getContext(), QRCodeScanActivity.class);
                startActivityForResult(scanIntent, successfulConnection);
            }
        });
    }

    public void initClearButton()
    {
        clearStep4Button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // The manager's list is emptied first, then a new adapter over it replaces the old
                // one, so the list view redraws with no rows.
                zoneInformationManager.clearZoneInformationList();
                ZoneAdapter2 zoneArrayAdapter = new ZoneAdapter2(getContext(),zoneInformationManager.getZoneArrayList());
                zoneListView.setItemsCanFocus(true);
                zoneListView.setAdapter(zoneArrayAdapter);
            }
        });

    }

    public void initsetupButton()
    {
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts exactly eight hex digits in either case: "0A1b2C3d" passes, "0A1B2C3"
                // fails on length and "0A1B2C3G" fails the pattern.
                if(macAdressEditText3.getText().toString().length() == 8 && macAdressEditText3.getText().toString().matches("^[0-9a-fA-F]+$"))
                {
                    Log.i("#### KHN DEBUG ####", "LISTSTEPFRAGMENT GOOD HEX FORMAT");
                    int successfulConnection = 1;

                    Bundle b = new Bundle();
                    // The address is passed as typed, letter case unchanged, under the key
                    // "macAddress".
                    b.putString("macAddress",macAdressEditText3.getText().toString());
                    // The launch goes through the host activity cast to ZoningSetupActivity_, so
                    // the configuration result reaches that activity and not this fragment's
                    // onActivityResult.
                    Intent intent = new Intent(context, ZoneConfigurationActivity_.class);
                    intent.putExtras(b);

                    ((ZoningSetupActivity_)context).startActivityForResult(intent,successfulConnection);
                    return;
                }
                else
                {
                    Log.i("#### KHN DEBUG ####", "WRONG HEX FORMAT" );

                        // The listener does nothing, so the Ok button only closes the dialog.
                        DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogBrilevoStyle);
                        builder.setTitle("Device MAC address format is not correct");
                        builder.setMessage("You must enter a valid hexadecimal MAC address" );
                        builder.setPositiveButton("Ok", OnClickListener);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                }

            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.zoning_setup_step4, container, false);
        zoneInformationManager = ((ZoningSetupActivity) getActivity()).getZoneInformationManager();
        clearStep4Button = (Button)view.findViewById(R.id.cancelButton);
        initClearButton();

        setupButton = (Button)view.findViewById(R.id.setupButton);
        initsetupButton();

        scanButton = (Button)view.findViewById(R.id.scanButton);
        initscanButton();

        macAdressEditText3 = (EditText)view.findViewById(R.id.macAdressEditText3);

        zoneListView = (ListView) view.findViewById(R.id.zoneListView);

        ZoneAdapter2 zoneArrayAdapter = new ZoneAdapter2(getContext(),zoneInformationManager.getZoneArrayList());
        zoneListView.setItemsCanFocus(true);
        zoneListView.setAdapter(zoneArrayAdapter);



        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        // A resultCode of 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so the address
        // is taken only when the scanner returns that custom code.
        if(requestCode == 1 && resultCode == 1)
        {
            String QRCodeMACAddress = data.getStringExtra("MACAddress");
            macAdressEditText3.setText(QRCodeMACAddress);
        }
    }

}
