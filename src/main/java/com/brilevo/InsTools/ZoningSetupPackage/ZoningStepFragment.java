/*
 * Shows live measurements arriving as Bluetooth frames during a zoning setup step, and keeps
 * per-emitter RSSI statistics that the user can save under a location name. handleRSSIAnswers
 * branches on frame length. 26-byte frames update the min, max and average kept in zonesArray and
 * zonesRSSI for up to limit emitters and refresh the header. 28, 32 and 34-byte frames show a
 * distance or raw values instead. updateDisplayList copies the maps into forlist for the list
 * adapter and reads back the adapter's chosen emitter, which decides which emitter drives the
 * header. onCreateView must run before frames are handled, because it binds the views, the adapter
 * and the ZoneInformationManager of the host activity; onStart and onStop each send a frame over
 * the communication thread.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.EFragment;

@EFragment

public class ZoningStepFragment extends Fragment {

    /**
     * Added to the raw RSSI byte at frame[5] before it is recorded or displayed.
     */
    final byte BlueReadOffset = 10;

    TextView valueStep2TextView;
    TextView emitterTextView;
    TextView emitterTextView2;
    TextView thresholdTextView;
    TextView ZICTextView;
    TextView FilterTextView;
    ListView valuesListView;
    TextView rssiStep2TextView;
    TextView dBmStep2TextView;
    TextView value2Step2TextView;
    TextView value3Step2TextView;
    TextView value4Step2TextView;

    LinearLayout linearLayout6;
    LinearLayout linearLayout7;
    Button saveStep2Button;
    Button clearStep2Button;

    AlertDialog dialog;
    /**
     * Keyed by the upper-case hex emitter string; each value is {min, max, average} and starts as
     * {0, -121, 0}.
     */
    private Map<String, int[]> zonesArray;
    /**
     * Every RSSI reading received per emitter, kept so setAverageRSSI can recompute the mean over
     * all of them.
     */
    private Map<String, ArrayList<Integer>> zonesRSSI;
    ZoneInformationManager zoneInformationManager;


    /**
     * Rows of {emitter, min, max, average} backing valuesAdapter; updateArraylist refills this
     * same instance in place so the adapter keeps working on it.
     */
    private ArrayList<String[]> forlist;
    ValuesAdapter valuesAdapter;
    /**
     * Maximum number of distinct emitters tracked; frames from further new emitters are ignored,
     * while known ones keep updating.
     */
    int limit;
    /**
     * Null means no emitter is selected, so every tracked emitter may write to the header;
     * otherwise only frames from this hex string do.
     */
    String chosenMacAddress;

    public void initSaveStep2Button() {

        // The dialog is built on each click, and the dialog field is assigned before show(), so
        // the Cancel and Done listeners can close the dialog that was just created.
        saveStep2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        R.style.AlertDialogBrilevoStyle);
                View alertSaveView = getLayoutInflater().inflate(R.layout.dialog_save_rssi, null);
                // The timestamp is appended to the location label and stored with every saved row,
                // e.g. "05/03/2021 14:07:09".
                String today = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());

                TextView view1 = (TextView) alertSaveView.findViewById(R.id.valueTextView);
                TextView locationTextView = (TextView) alertSaveView.findViewById(R.id.locationTextView);
                locationTextView.setText(locationTextView.getText() + " " + today);
                final EditText emplacementStep2EditText = (EditText) alertSaveView.findViewById(R.id.emplacementEditText);

                Button cancelButton = (Button) alertSaveView.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                Button doneButton = (Button) alertSaveView.findViewById(R.id.doneButton);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An empty location name closes the dialog without saving anything.
                        if (emplacementStep2EditText.getText().toString().isEmpty()) {
                            dialog.dismiss();
                            return;
                        }

                        // Create a ZoneInformation object if needed and add the location information to it
                        for (Map.Entry<String, int[]> oneEntry : zonesArray.entrySet()) {
                            // Each tracked emitter gets a ZoneInformation the first time it is
                            // saved; later saves reuse it and append another row.
                            if (!zoneInformationManager.isZoneInformationInList(oneEntry.getKey())) {
                                ZoneInformation newZone = new ZoneInformation(oneEntry.getKey());
                                zoneInformationManager.addAZoneInformationInList(newZone);
                            }


                            int[] theRSSI = oneEntry.getValue();
                            // Row layout is {name, timestamp, min, max, average}, taken from the
                            // emitter's {min, max, average} array at the moment Done is pressed.
                            String[] locationInformation = {emplacementStep2EditText.getText().toString(), today, String.valueOf(theRSSI[0]), String.valueOf(theRSSI[1]), String.valueOf(theRSSI[2])};

                            ZoneInformation zoneInformation = zoneInformationManager.getAZoneInformation(oneEntry.getKey());
                            zoneInformation.addALocationInformation(locationInformation);
                        }

                        dialog.dismiss();
                    }
                });

                builder.setView(alertSaveView);
                dialog = builder.create();
                dialog.show();
            }
        });

    }

    public void initClearStep2Button() {
        clearStep2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets all statistics so the next 26-byte frames start tracking from scratch, up
                // to limit emitters again.
                zonesArray.clear();
                zonesRSSI.clear();
                chosenMacAddress = null;
                // The adapter filter must be cleared before updateDisplayList, because that method
                // copies the adapter's filter back into chosenMacAddress and would otherwise
                // restore the old selection.
                valuesAdapter.clearChosenMacAddressFilter();
                updateArraylist();
                updateDisplayList();
                valuesAdapter.notifyDataSetChanged();
                valueStep2TextView.setText("---");
            }
        });
    }

    public ZoningStepFragment() {

        // The collections exist before onCreateView, so the adapter can be created over forlist
        // and the maps are never null when frames arrive.
        this.zonesArray = new HashMap<String, int[]>();
        this.zonesRSSI = new HashMap<String, ArrayList<Integer>>();
        this.forlist = new ArrayList<String[]>();
        this.limit = 10;
        this.chosenMacAddress = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.zoning_setup_step2, container, false);

        valueStep2TextView = (TextView) view.findViewById(R.id.valueStep2TextView);
        emitterTextView = (TextView) view.findViewById(R.id.emitterTextView);
        emitterTextView2 = (TextView) view.findViewById(R.id.emitterTextView2);
        thresholdTextView = (TextView) view.findViewById(R.id.thresholdTextView);
        valuesListView = (ListView) view.findViewById(R.id.valuesListView);
        rssiStep2TextView = (TextView) view.findViewById(R.id.rssiStep2TextView);
        dBmStep2TextView = (TextView) view.findViewById(R.id.dBmStep2TextView);
        value2Step2TextView = (TextView) view.findViewById(R.id.value2Step2TextView);
        value3Step2TextView = (TextView) view.findViewById(R.id.value3Step2TextView);
        value4Step2TextView = (TextView) view.findViewById(R.id.value4Step2TextView);
        ZICTextView = (TextView) view.findViewById(R.id.ZICTextView);
        FilterTextView = (TextView) view.findViewById(R.id.FilterTextView);

        linearLayout6 = (LinearLayout) view.findViewById(R.id.linearLayout6);
        linearLayout7 = (LinearLayout) view.findViewById(R.id.linearLayout7);


        saveStep2Button = (Button) view.findViewById(R.id.saveStep2Button);
        initSaveStep2Button();

        clearStep2Button = (Button) view.findViewById(R.id.clearStep2Button);
        initClearStep2Button();

        // Assumes the host activity is a ZoningSetupActivity; the manager it returns receives the
        // saved locations.
        zoneInformationManager = ((ZoningSetupActivity) getActivity()).getZoneInformationManager();

        valuesAdapter = new ValuesAdapter(getContext(), forlist);
        valuesListView.setAdapter(valuesAdapter);

        // A width of 0 with weight 0 collapses a child of a LinearLayout. These four columns stay
        // hidden until a frame chooses which ones to show.
        rssiStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        dBmStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        value2Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        value3Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));

        return view;
    }

    public boolean isEmitterChosenMacAddress(byte[] emitterMacAddress) {
        // Compares the hex string as returned by the converter with chosenMacAddress, so the
        // result is false while no emitter is chosen.
        String emitter = FrameManager.getInstance().byteArrayToHexString(emitterMacAddress);
        boolean isEquals = emitter.equals(chosenMacAddress);
        return isEquals;
    }

    public void isRSSInewMinRSSI(byte currentRSSI, String emmiter) {
        Integer currentRSSIValue = (int) currentRSSI;
        int[] minMaxAvg = zonesArray.get(emmiter);

        // A stored 0 is treated as "no minimum yet", so the first reading always replaces it. For
        // example, readings -60 then -70 leave a minimum of -70.
        if (minMaxAvg[0] == 0 || minMaxAvg[0] > currentRSSIValue) {
            minMaxAvg[0] = currentRSSIValue;
            zonesArray.put(emmiter, minMaxAvg);
            updateDisplayList();
        }
    }

    public void isRSSInewMaxRSSI(byte currentRSSI, String emmiter) {
        Integer currentRSSIValue = (int) currentRSSI;

        int[] minMaxAvg = zonesArray.get(emmiter);
        // -121 is the starting maximum, so the first reading always replaces it. For example,
        // readings -60 then -70 leave a maximum of -60.
        if (minMaxAvg[1] == -121 || minMaxAvg[1] < currentRSSIValue) {
            minMaxAvg[1] = currentRSSIValue;
            zonesArray.put(emmiter, minMaxAvg);
            updateDisplayList();
        }
    }

    public void setAverageRSSI(Integer currentRSSI, String emmiter) {
        // The emitter must already be registered in zonesRSSI, which handleRSSIAnswers does before
        // calling this.
        zonesRSSI.get(emmiter).add(currentRSSI);
        int[] minMaxAvg = zonesArray.get(emmiter);
        Integer sum = 0;
        for (Integer value : zonesRSSI.get(emmiter)) {
            sum += value;
        }

        // Integer division truncates toward zero. For example, readings -60 and -61 sum to -121,
        // and -121 / 2 stores -60. The list is never empty here because the reading was just
        // added.
        minMaxAvg[2] = (sum / zonesRSSI.get(emmiter).size());
        updateDisplayList();
    }

    public void handleRSSIAnswers(byte[] frame) {

        try {
            // A 19-byte frame passes this check but fails on frame[19]. The catch below turns that
            // into an early return.
            if (frame == null || frame.length < 19) {
                return;
            }
            if (frame[19] != 47) {
                // Not 0x2f in the work mode byte anymore: stop the display
                return;
            }
        } catch (ArrayIndexOutOfBoundsException exAIOOBE) {
            return;
        }


        try {
            // Frame length selects the display mode: 26 for RSSI, 28 for distance, 32 and 34 for
            // three or four raw values. Any other length only passes the work-mode check and
            // changes nothing.
            if (frame.length == 26) {

                // RSSI Mode
                byte[] emitter = {frame[12],
                        frame[13],
                        frame[14],
                        frame[15]};

                // Bytes 12 to 15 identify the emitter; upper-casing keeps the map keys consistent
                // with the header text.
                String emitterString = FrameManager.getInstance().byteArrayToHexString(emitter).toUpperCase();

                emitterTextView2.setText("");
                // In RSSI mode the three extra value columns are collapsed, and the RSSI label and
                // unit columns share the space with weight 1.
                value2Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                value3Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                value4Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                rssiStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                dBmStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));


                linearLayout6.setVisibility(View.VISIBLE);
                linearLayout7.setVisibility(View.VISIBLE);


                // Known emitters are always updated; a new emitter is admitted only while fewer
                // than limit (10) are tracked.
                if (zonesArray.size() < limit || zonesArray.containsKey(emitterString)) {

                    // We discover a new zone
                    if (!zonesArray.containsKey(emitterString)) {
                        zonesRSSI.put(emitterString, new ArrayList<Integer>());
                        // Registers both maps together so the min, max and average helpers below
                        // find entries for this emitter.
                        zonesArray.put(emitterString, new int[]{0, -121, 0});
                    }

                    // Example: frame[5] = -70 gives -70 + 10 = -60, masked to 196, which casts
                    // back to -60. A sum above 127 wraps, e.g. 120 + 10 = 130 becomes -126.
                    byte RSSILevel = ((byte) ((frame[5] + BlueReadOffset) & (0xFF)));

                    isRSSInewMinRSSI(RSSILevel, emitterString);

                    isRSSInewMaxRSSI(RSSILevel, emitterString);

                    Integer value = (int)RSSILevel;
                    setAverageRSSI(value, emitterString);

                    // The header follows the chosen emitter only, or every frame while none is
                    // chosen; statistics above were updated either way.
                    if (chosenMacAddress == null || chosenMacAddress.equals(emitterString)) {

                        // The low six bits give a threshold from 0 down to -126 in steps of 2. For
                        // example, frame[21] = 0x23 (35) gives -70.
                        int RSSIthreshold = 2 * -(frame[21] & 0x3F);
                        int ZICValue = frame[20] & 0xFF;
                        int enterFilter = frame[25] & 0x0F;
                        // frame[25] holds two nibbles. For example, 0x53 gives Enter=3 and Exit=5.
                        int exitFilter = ((frame[25] & 0xF0) >> 4) & 0xFF;

                        thresholdTextView.setText(String.valueOf("Threshold = " + RSSIthreshold + ""));
                        ZICTextView.setText(String.valueOf("" + ZICValue));
                        FilterTextView.setText(String.valueOf("Filter : Enter=" + enterFilter + " / Exit=" + exitFilter));

                        rssiStep2TextView.setText(String.valueOf("RSSI"));
                        dBmStep2TextView.setText(String.valueOf(""));

                        emitterTextView.setText(emitterString.toUpperCase());
                        valueStep2TextView.setText(String.valueOf(value));

                        // The reading is drawn in the first ARGB colour when it is above the
                        // threshold, and in the second colour when it is equal to or below it. For
                        // example, -60 against -70 uses the first colour.
                        if (RSSIthreshold < value) {
                            valueStep2TextView.setTextColor(0xFF5AADA2);
                        } else {
                            valueStep2TextView.setTextColor(0xFFBC5C5C);
                        }
                    }
                }
            }

            // Continuous "distance" mode
            if (frame.length == 28) {

                byte[] emitter = {frame[12],
                        frame[13],
                        frame[14],
                        frame[15]};

                String emitterString = FrameManager.getInstance().byteArrayToHexString(emitter).toUpperCase();
                emitterTextView2.setText("Device : ");
                emitterTextView.setText(emitterString);

                // The last two bytes carry the distance, converted by
                // FrameManager.bytesToInteger2.
                int Distance = FrameManager.getInstance().bytesToInteger2
                        (new byte[]{frame[26],
                                frame[27]});

                thresholdTextView.setText(String.valueOf("Distance mode"));
                rssiStep2TextView.setText(String.valueOf("Distance"));
                dBmStep2TextView.setText(String.valueOf(""));

                emitterTextView.setText("None");
                valueStep2TextView.setText(String.valueOf(Distance));
                valueStep2TextView.setTextColor(0xFF5AADA2);

                // The value column takes weight 2 while the three extra value columns collapse.
                // Layouts 6 and 7 are hidden because the RSSI statistics do not apply in this
                // mode.
                valueStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                value2Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                value3Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                value4Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                rssiStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                dBmStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                linearLayout6.setVisibility(View.GONE);
                linearLayout7.setVisibility(View.GONE);

            }


            //---------------------------------------------------------
            // Continuous RAW measurements.
            // We have RAW1, RAW2 and RAW3
            if (frame.length == 32) {

                // GET THE EMITTER MAC ADDRESS
                byte[] emitter = {frame[12],
                        frame[13],
                        frame[14],
                        frame[15]};

                String emitterString = FrameManager.getInstance().byteArrayToHexString(emitter).toUpperCase();

                emitterTextView2.setText("Device : ");
                emitterTextView.setText(emitterString);


                // Each raw value is a byte pair converted by bytesToShort: bytes 26-27, 28-29 and
                // 30-31.
                int rawValue1 = FrameManager.getInstance().bytesToShort(new byte[]{frame[26], frame[27]});
                int rawValue2 = FrameManager.getInstance().bytesToShort(new byte[]{frame[28], frame[29]});
                int rawValue3 = FrameManager.getInstance().bytesToShort(new byte[]{frame[30], frame[31]});

                thresholdTextView.setText(String.valueOf("Raw mode"));

                valueStep2TextView.setTextColor(0xFF5AADA2);
                valueStep2TextView.setText(String.valueOf(rawValue1));
                value2Step2TextView.setText(String.valueOf(rawValue2));
                value3Step2TextView.setText(String.valueOf(rawValue3));

                // Three value columns are shown at weight 2; the fourth and the RSSI label and
                // unit columns collapse.
                valueStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                value2Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                value3Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                value4Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                rssiStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                dBmStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));

                linearLayout6.setVisibility(View.GONE);
                linearLayout7.setVisibility(View.GONE);
            }


            //---------------------------------------------------------
            // Continuous RAW measurements.
            // We have RAW1, RAW2, RAW3 and RAW4
            if (frame.length == 34) {

                // GET THE EMITTER MAC ADDRESS
                byte[] emitter = {frame[12],
                        frame[13],
                        frame[14],
                        frame[15]};

                String emitterString = FrameManager.getInstance().byteArrayToHexString(emitter).toUpperCase();

                emitterTextView2.setText("Device : ");
                emitterTextView.setText(emitterString);


                // As in the 32-byte case, plus a fourth pair at bytes 32-33.
                int rawValue1 = FrameManager.getInstance().bytesToShort(new byte[]{frame[26], frame[27]});
                int rawValue2 = FrameManager.getInstance().bytesToShort(new byte[]{frame[28], frame[29]});
                int rawValue3 = FrameManager.getInstance().bytesToShort(new byte[]{frame[30], frame[31]});
                int rawValue4 = FrameManager.getInstance().bytesToShort(new byte[]{frame[32], frame[33]});

                thresholdTextView.setText(String.valueOf("Raw mode"));

                valueStep2TextView.setTextColor(0xFF5AADA2);
                valueStep2TextView.setText(String.valueOf(rawValue1));
                value2Step2TextView.setText(String.valueOf(rawValue2));
                value3Step2TextView.setText(String.valueOf(rawValue3));
                value4Step2TextView.setText(String.valueOf(rawValue4));

                // All four value columns are shown at weight 2; the RSSI label and unit columns
                // collapse.
                valueStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                value2Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                value3Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                value4Step2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f));
                rssiStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                dBmStep2TextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));

                linearLayout6.setVisibility(View.GONE);
                linearLayout7.setVisibility(View.GONE);
            }
            //---------------------------------------------------------
        }
        catch (Exception ex) {
            // Any failure inside the mode handling, including views still null before
            // onCreateView, is logged and the frame is dropped.
            Log.i("#### KHN DEBUG ####", "EXCEPTION IN handleRSSIAnswers() " + ex.toString());
        }
    }

    public void updateArraylist() {
        //Erase the former objects
        forlist.clear();

        // HashMap iteration order is unspecified, so rows may appear in any order. The adapter is
        // notified after each row is added.
        for (Map.Entry<String, int[]> oneEntry : zonesArray.entrySet()) {

            int[] minMaxAvg = oneEntry.getValue();
            String[] toAdd = {oneEntry.getKey(), String.valueOf(minMaxAvg[0]), String.valueOf(minMaxAvg[1]), String.valueOf(minMaxAvg[2])};
            forlist.add(toAdd);
            valuesAdapter.notifyDataSetChanged();
        }
    }

    public void updateDisplayList() {
        updateArraylist();
        // Re-registers the fragment with the adapter on every refresh, then adopts the adapter's
        // current emitter selection as the header filter.
        valuesAdapter.setZoningStepFragment(this);
        this.chosenMacAddress = valuesAdapter.chosenMacAddressFilter;
        valuesListView.setItemsCanFocus(false);
    }

    @Override
    public void onStart() {
        valuesAdapter.setZoningStepFragment(this);
        Log.i("#### KHN DEBUG ####", "ONSTART OVERRIDE FOR ZONINGSTEPFRAGMENT");
        // The activity name is compared with != as a reference, so the frame is skipped only when
        // getCurrentActivityName returns that same String object.
        if (BluetoothApplication.getInstance().getCurrentActivityName() != "ZoneConfigurationActivity_") {
            try {
                // Builds the frame with CompleteContent from an empty payload and sends it on the
                // application's communication thread; failures are only logged.
                byte[] content = FrameManager.getInstance().CompleteContent(new byte[]{});
                BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);
                Log.i("#### KHN DEBUG ####", "ENABLE RX FRAME SENT - onStart() in ZoningStepFragment");
            } catch (Exception ex) {
                Log.i("#### KHN DEBUG ####", "Exception : " + ex.getMessage());
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (BluetoothApplication.getInstance().getCurrentActivityName() != "ZoneConfigurationActivity_") {
            try {
                // Sends the same frame built from an empty payload as onStart, under the same
                // activity-name check, before the superclass stops the fragment.
                byte[] content = FrameManager.getInstance().CompleteContent(new byte[]{});
                BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);
                Log.i("#### KHN DEBUG ####", "DISABLE RX FRAME SENT - onStop() in ZoningStepFragment");
            } catch (Exception e) {
                Log.i("#### KHN DEBUG ####", "Exception : " + e.getMessage());
            }
        }
        super.onStop();
    }

}
