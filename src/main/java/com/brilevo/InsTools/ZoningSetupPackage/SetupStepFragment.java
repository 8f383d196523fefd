/*
 * Fragment for the first zoning setup step. It wires four buttons and two spinners, sends frames
 * to the connected device through the application's communication thread, and checks each answer
 * against the frame expected for the last button pressed. When a device is present, onCreateView
 * sends a first request. Its answer is handled while buttonPushed is still "None", and it fills
 * rxParam and the RX status text. The Write button packs the selected mode, the channel and
 * rxParam into one frame. buttonPushed is the shared state: each click sets it before sending, and
 * handleMessage reads it to pick the expected frame, then sets it to "Ignore" after a match.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;
import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;

import java.util.Map;

import org.androidannotations.annotations.EFragment;

@EFragment
public class SetupStepFragment extends Fragment {
    String buttonPushed = "None"; //Ignore to ignore all frames.
    Button storageStep1Button, opeStep1Button, testStep1Button, writeStep1Button;
    Spinner modeSpinner, channelSpinner;
    String selectedMode, selectedChannel;
    TextView rxValueTextView;
    /**
     * RX configuration bytes. handleNoneAnswer overwrites them, and the Write button sends them in
     * swapped order.
     */
    byte[] rxParam = {(byte) 0xDD, 0x18};

    /** Frames that will be used to check positive response. **/
    byte[] onCreateFramePositiveAnswer = {0x01, 0x05, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * These arrays must be declared above positiveFrames. Field initializers run in order, and
     * ImmutableMap rejects null values, so a later declaration would make building the map fail.
     */
    byte[] storageStep1PositiveAnswer = {};
    byte[] writeStep1PositiveAnswer = {};
    byte[] ignoreStep1PositiveAnswer = {};

    //Association Frame - Button that pushed / Frame that we are waiting.
    private Map<String, byte[]> positiveFrames= ImmutableMap.<String, byte[]>builder()
            .put("None", onCreateFramePositiveAnswer)
            .put("Storage", storageStep1PositiveAnswer)
            .put("", storageStep1PositiveAnswer)
            .put("Test", storageStep1PositiveAnswer)
            .put("Write", writeStep1PositiveAnswer)
            .put("Ignore", ignoreStep1PositiveAnswer)
            .build();

    /** Functions that will configurate the different buttons. **/
    public void initStorageStep1Button() {
        //Button that will send frame for leaving the tag in storage mode.
        storageStep1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before sending, so an answer that arrives after this send is matched against
                // the Storage entry.
                buttonPushed = "Storage";
                // CompleteContent turns the payload into a full frame, and the boolean from
                // sendFrame decides whether any feedback is shown.
                byte[] completedContent = FrameManager.getInstance().CompleteContent(new byte[]{});
                boolean isStorageFrameGiven = BluetoothApplication.getInstance().
                        getMyCommunicationThread().sendFrame(completedContent);

                // On a failed send nothing is shown, but buttonPushed keeps its new value.
                if(isStorageFrameGiven) {
                    Toast.makeText(getActivity(), "Storage frame was successfully given.", Toast.LENGTH_SHORT).show();
                    ((ZoningSetupActivity) getActivity()).startLoading("Waiting for " + buttonPushed + " answer ");
                }
            }
        });
    }

    public void initOPEStep1Button() {
        //Button that will send the Ope frame.
        opeStep1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty string is the key that positiveFrames holds for this button.
                buttonPushed = "";
                byte[] completedContent = FrameManager.getInstance().CompleteContent(new byte[]{});
                boolean isOpeFrameGiven = BluetoothApplication.getInstance().
                        getMyCommunicationThread().sendFrame(completedContent);

                if(isOpeFrameGiven) {
                    Toast.makeText(getActivity(), "Ope frame was successfully given.", Toast.LENGTH_SHORT).show();
                    ((ZoningSetupActivity) getActivity()).startLoading("Waiting for " + buttonPushed + " answer ");
                }
            }
        });
    }

    public void initTestStep1Button() {
        //Button that will send the Test frame.
        testStep1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before sending, so handleMessage checks the answer against the Test entry.
                buttonPushed = "Test";
                byte[] completedContent = FrameManager.getInstance().CompleteContent(new byte[]{});
                boolean isOpeFrameGiven = BluetoothApplication.getInstance().
                        getMyCommunicationThread().sendFrame(completedContent);

                if(isOpeFrameGiven) {
                    Toast.makeText(getActivity(), "Ope frame was successfully given.", Toast.LENGTH_SHORT).show();
                    ((ZoningSetupActivity) getActivity()).startLoading("Waiting for " + buttonPushed + " answer ");
                }
            }
        });
    }

    public void initWriteStep1Button() {
        //Button that will send the selected mode, channel and RX parameters.
        writeStep1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonPushed = "Write";
                // Both cuts overwrite the selected strings, so a second Write without a new
                // selection reuses the trimmed values. Two-character strings pass through
                // unchanged.
                cutExcessFromMode();
                cutExcessFromChannel();

                // ORing sets bit 0x08 only; for example 0x10 becomes 0x18, and a byte that already
                // has the bit stays the same.
                if((rxParam[0] & 0x08) == 0) {//If the RX filter is disabled, it have to be enabled in the frame.
                    rxParam[0] = (byte) (rxParam[0] | 0x08);
                }

                // Because modeFrameBegin is empty, the mode bytes start the payload at offset 0.
                byte[] modeFrameBegin = {};
                byte[] modeMiddle = FrameManager.getInstance().hex_to_byte_ws_2(selectedMode);

                byte[] channelFrameBegin = {0x14, 0x01};
                byte[] channelMiddle = FrameManager.getInstance().hex_to_byte_ws_2(selectedChannel);

                byte[] rxFrameBegin = {0x10, 0x02};
                // Written as rxParam[1] and then rxParam[0], the reverse of index order. This
                // matches handleNoneAnswer, which reads rxParam[1] from byte 6 and rxParam[0] from
                // byte 7.
                byte[] rxFrameMiddle = {rxParam[1], rxParam[0]};

                // If each hex conversion yields one byte, the payload is 0+1+2+1+2+2 = 8 bytes
                // long.
                byte[] incompleteContent = new byte[modeFrameBegin.length + modeMiddle.length +
                        channelFrameBegin.length + channelMiddle.length + rxFrameBegin.length + rxFrameMiddle.length];

                // Each copy starts where the earlier pieces end, so every offset is the running
                // sum of the lengths before it.
                System.arraycopy(modeFrameBegin, 0, incompleteContent, 0, modeFrameBegin.length);
                System.arraycopy(modeMiddle, 0, incompleteContent, modeFrameBegin.length, modeMiddle.length);
                System.arraycopy(channelFrameBegin, 0, incompleteContent, modeFrameBegin.length + modeMiddle.length, channelFrameBegin.length);
                System.arraycopy(channelMiddle, 0, incompleteContent, modeFrameBegin.length + modeMiddle.length + channelFrameBegin.length, channelMiddle.length);
                System.arraycopy(rxFrameBegin, 0, incompleteContent, modeFrameBegin.length + modeMiddle.length + channelFrameBegin.length + channelMiddle.length, rxFrameBegin.length);
                System.arraycopy(rxFrameMiddle, 0, incompleteContent, modeFrameBegin.length + modeMiddle.length + channelFrameBegin.length + channelMiddle.length + rxFrameBegin.length, rxFrameMiddle.length);

                byte[] completedContent = FrameManager.getInstance().CompleteContent(incompleteContent);
                boolean isWriteFrameGiven = BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(completedContent);
                if(isWriteFrameGiven) {
                    Toast.makeText(getActivity(), "Write frame was successfully given.", Toast.LENGTH_SHORT).show();
                    ((ZoningSetupActivity) getActivity()).startLoading("Waiting for " + buttonPushed + " answer ");
                }
            }
        });
    }

    /** Function that will cut the excess string in the modeListenStringArray to be able to send it. **/
    private void cutExcessFromMode() {
        // Keeps the characters at indices 2 and 3; for example "ab12cd" gives "12".
        if (selectedMode.length() > 2) {
            selectedMode = selectedMode.substring(2, 4);
        }
    }

    /** Function that will cut the excess string in the channelStringArray to be able to send it. **/
    private void cutExcessFromChannel() {
        if (selectedChannel.length() > 2) {
            // Keeps the two characters just before the last one; for example "ch(0B)", of length
            // 6, gives substring(3, 5) = "0B".
            selectedChannel = selectedChannel.substring(selectedChannel.length() - 3, selectedChannel.length() - 1);
        }
    }

    /** Declaration of the two dropdowns. **/
    private void initSpinner(final Spinner spinner, int r_array) {
        // Fills the spinner from the given string-array resource, using the platform's stock
        // spinner layouts.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), r_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // One listener type serves both spinners and tells them apart by identity, so
                // modeSpinner and channelSpinner must be assigned before selections arrive. These
                // are the only places that set selectedMode and selectedChannel, which the Write
                // handler reads.
                if(spinner == modeSpinner ) {
                    selectedMode = parent.getItemAtPosition(position).toString();
                } else if(spinner == channelSpinner) {
                    selectedChannel = parent.getItemAtPosition(position).toString();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.zoning_setup_step1, container, false);

        rxValueTextView = (TextView) rootView.findViewById(R.id.rxValueTextView);

        storageStep1Button = (Button) rootView.findViewById(R.id.storageStep1Button);
        // Each init method attaches a listener to its button field, so the field must be found
        // first.
        initStorageStep1Button();

        opeStep1Button = (Button) rootView.findViewById(R.id.opeStep1Button);
        initOPEStep1Button();

        testStep1Button = (Button) rootView.findViewById(R.id.testStep1Button);
        initTestStep1Button();

        writeStep1Button = (Button) rootView.findViewById(R.id.writeStep1Button);
        initWriteStep1Button();

        modeSpinner = (Spinner) rootView.findViewById(R.id.modeSpinner);
        initSpinner(modeSpinner, R.array.modeListenStringArray);

        channelSpinner = (Spinner) rootView.findViewById(R.id.channelSpinner);
        initSpinner(channelSpinner, R.array.channelStringArray);


        //Ask the device for its current RX configuration.
        if(BluetoothApplication.getInstance().getMyBluetoothDevice() != null) {
            // Sent only when a device is present. Its answer is handled under the initial "None"
            // key and fills rxParam.
            byte[] completedContent = FrameManager.getInstance().CompleteContent(new byte[]{});
            BluetoothApplication.getInstance().
                    getMyCommunicationThread().sendFrame(completedContent);
        }

        return rootView;
    }

    /* Handles a received frame as the answer to the last pushed button. */
    public void handleMessage(byte[] cleanMessage) {
        // A frame is acted on only if ErrorManager accepts it as a configuration frame and as the
        // frame expected for buttonPushed. Any other frame leaves all state unchanged.
        if (ErrorManager.getInstance().isFrameConfigFrame(cleanMessage, getContext())) {
            if(ErrorManager.getInstance().isFrameExpectedFrame(cleanMessage, positiveFrames.get(buttonPushed), buttonPushed)) {
                // The "None" answer carries the RX settings; any other match only shows a success
                // toast.
                if (buttonPushed.equals("None"))
                    handleNoneAnswer(cleanMessage);
                else
                    Toast.makeText(getContext(), buttonPushed + " successfull", Toast.LENGTH_SHORT).show();

                // After one match, later frames are compared with the Ignore entry until a button
                // is pressed again.
                buttonPushed = "Ignore";
            }
        }
    }

    /* Reads the RX parameters from the answer to the initial frame and shows their state. */
    public void handleNoneAnswer(byte[] cleanMessage) {
        // The message must be at least 8 bytes long, since byte 7 goes to rxParam[0] and byte 6 to
        // rxParam[1].
        rxParam[0] = cleanMessage[7];
        rxParam[1] = cleanMessage[6];

        // Bit 0x08 of rxParam[0] decides the text; for example 0x18 & 0x08 = 8, which is shown as
        // enabled.
        if((rxParam[0] & 0x08) == 8) {
            rxValueTextView.setText("enabled");
        } else {
            rxValueTextView.setText("disabled");
        }
    }

    /**
     * Applies the same flag to all four buttons and both spinners, so onCreateView must already
     * have found these views.
     */
    public void clickableButtons(boolean decision) {
        storageStep1Button.setClickable(decision);
        opeStep1Button.setClickable(decision);
        testStep1Button.setClickable(decision);
        modeSpinner.setClickable(decision);
        channelSpinner.setClickable(decision);
        writeStep1Button.setClickable(decision);
    }
}
