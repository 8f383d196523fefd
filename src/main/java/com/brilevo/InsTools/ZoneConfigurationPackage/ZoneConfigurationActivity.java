/*
 * Reads and writes the zone settings of a remote Bluetooth device, identified by the address
 * passed in the starting intent. Each button handler builds a frame from the device address and
 * the current control values, wraps it with FrameManager.CompleteContent and sends it through the
 * application's communication thread, showing the loading panel when the send succeeds. Answers go
 * to handelingMessage, which stops the loading panel and, for a matching read answer, decodes
 * fixed byte offsets back into the controls. pushedButton must be set before each send, because it
 * selects the expected answer in positiveFrames. A write also needs param_FN_EN, which only a read
 * answer provides.
 */
package com.brilevo.InsTools.ZoneConfigurationPackage;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.common.collect.ImmutableMap;
import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;

import java.util.Map;

import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ZoneConfigurationActivity extends AppCompatActivity
{
    /*
     * Setting buttons
     */

    @ViewById
    TextView     informationTextView;

    @ViewById
    Button       writeButton;
    @ViewById
    Button       readButton;
    @ViewById
    Button       identifyButton;

    @ViewById
    CoordinatorLayout myCoordinatorLayout;
    /**
     * The four power toggles act as one single-choice group. Each toggle's textOff holds the
     * integer that becomes EPLvalue when the toggle is checked.
     */
    @ViewById
    ToggleButton firstDBmToggleButton, secondDBmToggleButton, thirdDBmToggleButton, fourthDBmToggleButton;
    /**
     * Each minus/plus pair steps one of the four value text views through evolveNumber, each with
     * its own bounds and step.
     */
    @ViewById
    Button       minusEnterButton     ,minusExitButton     ,minusThresholdButton     ,minusExitOffsetButton,
            plusEnterButton      ,plusExitButton      ,plusThresholdButton      ,plusExitOffsetButton;
    /**
     * These text views hold the displayed value. After every change the matching Integer field is
     * re-parsed from the text, so text and field stay equal.
     */
    @ViewById
    TextView     enterValueTextView   ,exitValueTextView   ,thresholdValueTextView   ,exitOffsetValueTextView;
    /**
     * Ranges kept by the handlers: enterValue and exitValue 1 to 15, thresholdValue -126 to 0 in
     * steps of 2, and exitOffsetValue -15 to 0 in steps of 5. A read answer can put 0 into enter
     * or exit.
     */
    Integer      EPLvalue, enterValue, exitValue, thresholdValue, exitOffsetValue;
    @ViewById
    Spinner      ZICSpinner;
    @ViewById
    RadioButton  dirNTButton, omniNTButton;
    boolean      ntDirectional = false;
    @ViewById
    ToggleButton firstNTToggleButton, secondNTToggleButton, thirdNTToggleButton;
    /**
     * Attenuation chosen with the NT toggles. composeAntennaControl encodes only -30 and -15; any
     * other value leaves the attenuation bits clear.
     */
    Integer      normalTransmissionValue;

    @ViewById
    RadioButton  dirBTButton, omniBTButton;
    boolean      btDirectional = false;
    @ViewById
    ToggleButton firstBTToggleButton, secondBTToggleButton, thirdBTToggleButton;
    /**
     * Same as normalTransmissionValue, for the BT toggles and the beacon bits 0x10 and 0x20.
     */
    Integer      beaconTransmissionValue;

    @ViewById
    EditText macAddressEditText2;
    @ViewById
    Switch   beaconSwitch;

    /**
     * Taken from the intent extra "macAddress", converted by hex_to_byte_ws_2, and placed at the
     * start of every read and write payload.
     */
    String myMacAddress;
    int backgroundColor;
    /**
     * Key into positiveFrames ("Write", "Read" or "Blink"). It stays null until the first command
     * is sent.
     */
    String pushedButton;
    BroadcastReceiver broadcastReceiver;
    /**
     * Reference answers that ErrorManager.isFrameExpectedFrame compares an incoming frame against,
     * one per command.
     */
    byte[] writePositiveAnswer = {},
            readPositiveAnswer = {},
            identifyPositiveAnswer = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x55,(byte)0xFF,0x00};
    /**
     * Its keys must match the pushedButton strings exactly, or the lookup in handelingMessage
     * returns null.
     */
    private Map<String,byte[]> positiveFrames = ImmutableMap.<String, byte[]>builder()
            .put("Write",writePositiveAnswer)
            .put("Read",readPositiveAnswer)
            .put("Blink",identifyPositiveAnswer)
            .build();

    /**
     * Two bytes copied from offsets 48 and 49 of a read answer; null until a read answer arrives.
     * onWriteButtonClick edits bit 0 of the second byte in place, so the beacon bit last written
     * stays here.
     */
    byte[] param_FN_EN;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Keeps the soft keyboard hidden when the screen opens, even though the layout contains
        // the MAC address EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_configuration);

        // If the starting intent carries no extras, getExtras returns null and this line throws.
        myMacAddress = getIntent().getExtras().getString("macAddress");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(""+myMacAddress);
        setSupportActionBar(toolbar);

        // selectedZIC is set only by the listener that initSpinner attaches here.
        initSpinner(ZICSpinner, R.array.ZICStringArray);
        // Registers the disconnection receiver; onDestroy unregisters it.
        HandleDisconnection();

        // The same two calls repeat in onResume, so this activity is registered again after
        // another screen returns.
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("ZoneConfigurationActivity_");

        // Starting values come from the first toggle of each group and from the layout text. Each
        // must be an integer string, or Integer.valueOf throws NumberFormatException.
        EPLvalue        = Integer.valueOf(firstDBmToggleButton.getTextOff().toString());
        normalTransmissionValue = Integer.valueOf(firstNTToggleButton.getTextOff().toString());
        beaconTransmissionValue = Integer.valueOf(firstBTToggleButton.getTextOff().toString());
        enterValue      = Integer.valueOf(enterValueTextView.getText().toString());
        exitValue       = Integer.valueOf(exitValueTextView.getText().toString());
        thresholdValue  = Integer.valueOf(thresholdValueTextView.getText().toString());
        exitOffsetValue = Integer.valueOf(exitOffsetValueTextView.getText().toString());

        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        // This branch starts a read at once, so the controls fill from the device's answer when it
        // arrives.
        if (settings.getString("CustomUseCase", "") .toString().equals(""))
        {
            onReadButtonClick();

            backgroundColor = myCoordinatorLayout.getDrawingCacheBackgroundColor();

        }

        else if(settings.getString("CustomUseCase", "") .toString().equals(""))
        {
            // Set before sending so the answer is checked as a read answer and decoded by
            // handleReadAnswer.
            pushedButton = "Read";

            byte[] beforeMacAddress, macAddress, afterMacAddress;

            beforeMacAddress = FrameManager.getInstance().HexStr2byte("");
            macAddress       = FrameManager.getInstance().hex_to_byte_ws_2(myMacAddress);
            afterMacAddress  = new byte[]{};

            // Each copy lands at the sum of the lengths before it. For example, with a 3-byte
            // prefix and a 4-byte address, the address fills offsets 3 to 6 and the suffix starts
            // at 7.
            byte[] incompleteContent= new byte[beforeMacAddress.length + macAddress.length + afterMacAddress.length];

            System.arraycopy(beforeMacAddress, 0, incompleteContent, 0, beforeMacAddress.length);
            System.arraycopy(macAddress, 0, incompleteContent, beforeMacAddress.length, macAddress.length);
            System.arraycopy(afterMacAddress, 0, incompleteContent, beforeMacAddress.length + macAddress.length, afterMacAddress.length);

            byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

            Toast.makeText(this, "868MHz-EU Zoning usecase applied", Toast.LENGTH_SHORT).show();

            // The loading panel appears only when sendFrame reports success; otherwise the screen
            // shows no waiting state.
            if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
                startLoading(""+myMacAddress+" answer");
        }

        else if(settings.getString("CustomUseCase", "") .toString().equals(""))
        {
            // Same build as the previous branch, except that the suffix bytes also come from
            // HexStr2byte.
            pushedButton = "Read";

            byte[] beforeMacAddress, macAddress, afterMacAddress;

            beforeMacAddress = FrameManager.getInstance().HexStr2byte("");
            macAddress       = FrameManager.getInstance().hex_to_byte_ws_2(myMacAddress);
            afterMacAddress  = FrameManager.getInstance().HexStr2byte("");

            byte[] incompleteContent= new byte[beforeMacAddress.length + macAddress.length + afterMacAddress.length];

            System.arraycopy(beforeMacAddress, 0, incompleteContent, 0, beforeMacAddress.length);
            System.arraycopy(macAddress, 0, incompleteContent, beforeMacAddress.length, macAddress.length);
            System.arraycopy(afterMacAddress, 0, incompleteContent, beforeMacAddress.length + macAddress.length, afterMacAddress.length);

            byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

            Toast.makeText(this, "915MHz-US Zoning usecase applied", Toast.LENGTH_SHORT).show();

            if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
                startLoading(""+myMacAddress+" answer");
        }
    }

    /*
     * Registers a receiver that handles the bluetooth disconnection
     */
    private void HandleDisconnection()
    {
        IntentFilter aclDisconnectRequestedFilter,aclDisconnectedFilter;
        // Captured once at registration; the receiver compares each disconnected device against
        // this reference.
        final BluetoothDevice myDevice = BluetoothApplication.getInstance().getMyBluetoothDevice();

        aclDisconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

        aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Receives both registered actions, but only ACTION_ACL_DISCONNECTED for the stored device
        // acts. A disconnect request alone changes nothing.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // On confirmation, closes the client thread when one exists, reports
                // RESULT_CANCELED to the caller and leaves the screen.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(BluetoothApplication.getInstance().getMyClientTread() != null) {
                            BluetoothApplication.getInstance().getMyClientTread().closing();
                        }

                        setResultToValue(RESULT_CANCELED);
                        finish();
                    }
                };

                // Only the stored device's disconnection counts; another device's (a headset) does not.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(myDevice))
                {
                    // Clearing the stored device makes onBackPressed skip its RESULT_OK path
                    // afterwards.
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ZoneConfigurationActivity.this, R.style.AlertDialogBrilevoStyle);
                    dialogBuilder.setTitle("Bluetooth disconnection");
                    dialogBuilder.setMessage("You have been disconnected from the other device.We will redirect you to the menu.");
                    dialogBuilder.setPositiveButton("", listener);
                    dialogBuilder.create().show();

                }
            }
        };

        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        registerReceiver(broadcastReceiver, aclDisconnectRequestedFilter);
        registerReceiver(broadcastReceiver, aclDisconnectedFilter);
    }

    @Click(R.id.writeButton)
    void onWriteButtonClick()
    {
        // The beacon address is written only when the text has 8 characters, which
        // hex_to_byte_ws_2 turns into the 4 bytes indexed below. Any other input goes to the error
        // dialog instead.
        if( macAddressEditText2.getText().toString().length() == 8 &&
                macAddressEditText2.getText().toString().matches("") )
        {
            Log.i("#### DEV DEBUG ####","GOOD HEX FORMAT");

            pushedButton = "Write";

            // Unboxes the power value chosen by the DBm toggles; it is cast to one byte below, so
            // only its low 8 bits are sent.
            int epl                  = EPLvalue;

            // Must run before ZIC is built. It trims the full spinner text to the two characters
            // before its last one, e.g. "ABC (2A)" becomes "2A".
            cutExcessFromZIC();

            byte[] beforeMacAddress, macAddress, afterMacAddress;
            // Each parameter block is laid out as an identifying first byte, a second byte equal
            // to the number of value bytes (1, 2 or 4), then the value.
            byte[] EPL, IEC, AntennaControl, ZDS, BeaconMACAddress, FN_EN, ZIC;

            beforeMacAddress = new byte[]{};
            macAddress       = FrameManager.getInstance().hex_to_byte_ws_2(myMacAddress);
            afterMacAddress  = new byte[]{};
            EPL              = new byte[] {0x2E,0x01,(byte) epl};
            IEC              = new byte[]{};
            ZDS              = new byte[] {0x30,0x01,this.composeZDSbyte()};
            AntennaControl   = new byte[] {0x33,0x01,this.composeAntennaControl()};

            // Indexes 0 to 3 below rely on the 8-character check above yielding exactly 4 bytes.
            byte[] BeaconMACAddressToInsert = FrameManager.getInstance().hex_to_byte_ws_2 (macAddressEditText2.getText().toString());
            BeaconMACAddress = new byte[] {0x31,0x04,BeaconMACAddressToInsert[0],BeaconMACAddressToInsert[1],BeaconMACAddressToInsert[2],BeaconMACAddressToInsert[3]};

            // Uses the first byte of the trimmed two-character code, e.g. "2A" gives 0x2A.
            ZIC              = new byte[] {0x2D,0x01,FrameManager.getInstance().hex_to_byte_ws_2(selectedZIC)[0]};

            // The function bits the write keeps come from a read answer: without one, nothing is written.
            if(param_FN_EN == null)
            {
                Toast.makeText(this, "Read the device before writing", Toast.LENGTH_SHORT).show();
                return;
            }

            // Clears bit 0 and sets it again only when the beacon switch is on, keeping every
            // other bit from the read answer. For example, 0x83 becomes 0x82 with the switch off
            // and 0x83 with it on.
            param_FN_EN[1] = (byte) ( param_FN_EN[1] &  0xFE );

            if(beaconSwitch.isChecked())
                param_FN_EN[1] = (byte) ( param_FN_EN[1] |  0x01 );

            FN_EN            = new byte[] {0x1D,0x02,param_FN_EN[0],param_FN_EN[1]};

            // Every arraycopy offset below is the sum of the block lengths before it, so the order
            // of the copies fixes the frame layout. With a 4-byte device address and the empty
            // prefix, suffix and IEC blocks: EPL at 4, ZDS at 7, AntennaControl at 10, beacon
            // address at 13, ZIC at 19, FN_EN at 22, for 26 bytes in total.
            byte[] incompleteContent= new byte[beforeMacAddress.length + macAddress.length + afterMacAddress.length +
                    EPL.length + IEC.length
                    + ZDS.length + AntennaControl.length + BeaconMACAddress.length + ZIC.length + FN_EN.length];

            System.arraycopy(beforeMacAddress, 0, incompleteContent, 0, beforeMacAddress.length);

            System.arraycopy(macAddress, 0, incompleteContent, beforeMacAddress.length, macAddress.length);

            System.arraycopy(afterMacAddress, 0, incompleteContent, beforeMacAddress.length + macAddress.length, afterMacAddress.length);
            System.arraycopy(EPL,             0, incompleteContent, beforeMacAddress.length + macAddress.length + afterMacAddress.length, EPL.length);
            System.arraycopy(IEC,             0, incompleteContent, beforeMacAddress.length + macAddress.length + afterMacAddress.length + EPL.length, IEC.length);
            System.arraycopy(ZDS,             0, incompleteContent, beforeMacAddress.length + macAddress.length + afterMacAddress.length + EPL.length + IEC.length, ZDS.length);
            System.arraycopy(AntennaControl,  0, incompleteContent, beforeMacAddress.length + macAddress.length + afterMacAddress.length + EPL.length + IEC.length + ZDS.length, AntennaControl.length);
            System.arraycopy(BeaconMACAddress,0, incompleteContent, beforeMacAddress.length + macAddress.length + afterMacAddress.length + EPL.length + IEC.length + ZDS.length + AntennaControl.length, BeaconMACAddress.length);
            System.arraycopy(ZIC,             0, incompleteContent, beforeMacAddress.length + macAddress.length + afterMacAddress.length + EPL.length + IEC.length + ZDS.length + AntennaControl.length + BeaconMACAddress.length, ZIC.length);
            System.arraycopy(FN_EN,           0, incompleteContent, beforeMacAddress.length + macAddress.length + afterMacAddress.length + EPL.length + IEC.length + ZDS.length + AntennaControl.length + BeaconMACAddress.length + ZIC.length, FN_EN.length);

            byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);
            // The toast and loading panel appear only after a successful send. handelingMessage
            // hides the panel when an RF answer arrives.
            if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
            {
                Toast.makeText(this, "Write frame was successfully given.", Toast.LENGTH_SHORT).show();
                startLoading("Waiting for "+pushedButton+" answer");
            }
        }
        else
        {
            Log.i("#### DEV DEBUG ####","WRONG HEX FORMAT");

            // Only sets RESULT_CANCELED; the activity stays open so the address can be corrected.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setResultToValue(RESULT_CANCELED);
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
            dialogBuilder.setTitle("Device MAC address format is not correct");
            dialogBuilder.setMessage("You must enter a valid hexadecimal MAC address");
            dialogBuilder.setPositiveButton("", listener);
            dialogBuilder.create().show();
        }
    }

    @Click(R.id.readButton)
    void onReadButtonClick()
    {
        // Set first so the answer is matched as a read and decoded by handleReadAnswer, which also
        // provides the param_FN_EN bytes that a write needs.
        pushedButton = "Read";

        byte[] beforeMacAddress, macAddress, afterMacAddress;

        // Prefix and suffix are empty here, so the payload is just the device address.
        beforeMacAddress = new byte[]{};
        macAddress       = FrameManager.getInstance().hex_to_byte_ws_2(myMacAddress);
        afterMacAddress  = new byte[]{};

        byte[] incompleteContent= new byte[beforeMacAddress.length + macAddress.length + afterMacAddress.length];

        System.arraycopy(beforeMacAddress, 0, incompleteContent, 0, beforeMacAddress.length);
        System.arraycopy(macAddress, 0, incompleteContent, beforeMacAddress.length, macAddress.length);
        System.arraycopy(afterMacAddress, 0, incompleteContent, beforeMacAddress.length + macAddress.length, afterMacAddress.length);

        byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
            startLoading(""+myMacAddress+" answer");
    }
    @Click(R.id.identifyButton)
    void onidentifyButtonClick()
    {
        // The answer is compared with identifyPositiveAnswer; nothing is decoded from it.
        pushedButton = "Blink";

        // Sends only what CompleteContent builds around an empty payload; no device address is
        // added.
        byte[] content = FrameManager.getInstance().CompleteContent(new byte[]{});

        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
        {
            Toast.makeText(this, "Blink command was successfully sent", Toast.LENGTH_SHORT).show();
            startLoading("Waiting for "+pushedButton+" answer");
        }
    }

    /**
     * Checks the bound before stepping and changes the text by at most one step per call. For
     * example, the exit offset at -5 with max 0 and step 5 becomes 0, and a further plus does
     * nothing because 0 < 0 is false. The text must parse as an integer.
     */
    public void evolveNumber(boolean toIncrement,TextView number,int minOrMax,int step)
    {
        Integer inumber = Integer.valueOf(number.getText().toString());

        if(toIncrement && inumber < minOrMax)
            number.setText(String.valueOf(inumber + step));

        else if(!toIncrement && inumber > minOrMax)
            number.setText(String.valueOf(inumber - step));
    }

    /**
     * Unchecking the other three toggles fires their own listeners with checked false, which turns
     * them gray. Tapping the checked toggle unchecks it, leaving none selected while EPLvalue
     * keeps its last value. displayEPL's setChecked(true) also runs this handler.
     */
    @CheckedChange(R.id.firstDBmToggleButton)
    void checkedChangeOnFirstDBmToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            secondDBmToggleButton.setChecked(false);
            thirdDBmToggleButton.setChecked(false);
            fourthDBmToggleButton.setChecked(false);

            EPLvalue = Integer.parseInt(firstDBmToggleButton.getTextOff().toString());

            firstDBmToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            firstDBmToggleButton.setTextColor(Color.GRAY);
    }
    @CheckedChange(R.id.secondDBmToggleButton)
    void checkedChangeOnSecondDBmToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            firstDBmToggleButton.setChecked(false);
            thirdDBmToggleButton.setChecked(false);
            fourthDBmToggleButton.setChecked(false);

            EPLvalue = Integer.parseInt(secondDBmToggleButton.getTextOff().toString());

            secondDBmToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            secondDBmToggleButton.setTextColor(Color.GRAY);
    }
    @CheckedChange(R.id.thirdDBmToggleButton)
    void checkedChangeOnThirdDBmToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            firstDBmToggleButton.setChecked(false);
            secondDBmToggleButton.setChecked(false);
            fourthDBmToggleButton.setChecked(false);

            EPLvalue = Integer.parseInt(thirdDBmToggleButton.getTextOff().toString());

            thirdDBmToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            thirdDBmToggleButton.setTextColor(Color.GRAY);
    }
    @CheckedChange(R.id.fourthDBmToggleButton)
    void checkedChangeOnFourthDBmToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            firstDBmToggleButton.setChecked(false);
            secondDBmToggleButton.setChecked(false);
            thirdDBmToggleButton.setChecked(false);

            EPLvalue = Integer.parseInt(fourthDBmToggleButton.getTextOff().toString());

            fourthDBmToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            fourthDBmToggleButton.setTextColor(Color.GRAY);
    }

    /**
     * Packs exitValue into the high nibble and enterValue into the low one, e.g. exit 3 and enter
     * 5 give 0x35. Values within 1 to 15 fit without carrying into the other nibble.
     */
    public byte composeIECbyte()
    {
        return (byte) ((exitValue << 4) + enterValue);
    }

    @Click(R.id.minusEnterButton)
    void onMinusEnterButtonClick()
    {
        // Lower bound 1, step 1; the field is re-read from the text afterwards.
        evolveNumber(false,enterValueTextView,1,1);
        enterValue = Integer.valueOf(enterValueTextView.getText().toString());
    }
    @Click(R.id.plusEnterButton)
    void onPlusEnterButtonClick()
    {
        // Upper bound 15, so the value fits the 4-bit nibble of composeIECbyte.
        evolveNumber(true,enterValueTextView,15,1);
        enterValue = Integer.valueOf(enterValueTextView.getText().toString());
    }

    @Click(R.id.minusExitButton)
    void onMinusExitButtonClick()
    {
        evolveNumber(false,exitValueTextView,1,1);
        exitValue = Integer.valueOf(exitValueTextView.getText().toString());
    }
    @Click(R.id.plusExitButton)
    void onPlusExitButtonClick()
    {
        evolveNumber(true,exitValueTextView,15,1);
        exitValue = Integer.valueOf(exitValueTextView.getText().toString());
    }

    @Click(R.id.minusThresholdButton)
    void onMinusThresholdButtonClick()
    {
        // Lower bound -126: halved by composeZDSbyte this gives 63, the largest 6-bit value.
        evolveNumber(false,thresholdValueTextView,-126,2);
        thresholdValue = Integer.valueOf(thresholdValueTextView.getText().toString());
    }
    @Click(R.id.plusThresholdButton)
    void onPlusThresholdButtonClick()
    {
        evolveNumber(true,thresholdValueTextView,0,2);
        thresholdValue = Integer.valueOf(thresholdValueTextView.getText().toString());
    }

    @Click(R.id.minusExitOffsetButton)
    void onMinusExitOffsetButtonClick()
    {
        // Bounds -15 to 0 in steps of 5 give the 4 values that fit the 2-bit field of
        // composeZDSbyte.
        evolveNumber(false,exitOffsetValueTextView,-15,5);
        exitOffsetValue = Integer.valueOf(exitOffsetValueTextView.getText().toString());
    }
    @Click(R.id.plusExitOffsetButton)
    void onPlusExitOffsetButtonClick()
    {
        evolveNumber(true,exitOffsetValueTextView,0,5);
        exitOffsetValue = Integer.valueOf(exitOffsetValueTextView.getText().toString());
    }

    /**
     * Same exclusive-group pattern as the DBm toggles, over three NT toggles.
     */
    @CheckedChange(R.id.firstNTToggleButton)
    void checkedChangeOnFirstNTToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            secondNTToggleButton.setChecked(false);
            thirdNTToggleButton.setChecked(false);

            normalTransmissionValue = Integer.parseInt(firstNTToggleButton.getTextOff().toString());
            firstNTToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            firstNTToggleButton.setTextColor(Color.GRAY);
    }
    @CheckedChange(R.id.secondNTToggleButton)
    void checkedChangeOnSecondNTToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            firstNTToggleButton.setChecked(false);
            thirdNTToggleButton.setChecked(false);

            normalTransmissionValue = Integer.parseInt(secondNTToggleButton.getTextOff().toString());
            secondNTToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            secondNTToggleButton.setTextColor(Color.GRAY);
    }
    @CheckedChange(R.id.thirdNTToggleButton)
    void checkedChangeOnThirdNTToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            firstNTToggleButton.setChecked(false);
            secondNTToggleButton.setChecked(false);

            normalTransmissionValue = Integer.parseInt(thirdNTToggleButton.getTextOff().toString());
            thirdNTToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            thirdNTToggleButton.setTextColor(Color.GRAY);
    }

    @CheckedChange(R.id.omniNTButton)
    void checkedChangeOnNormalTransmissionOmniRadioButton(CompoundButton button, boolean checked)
    {
        // composeAntennaControl reads dirNTButton directly, not this field.
        ntDirectional = checked;
    }
    @CheckedChange(R.id.dirNTButton)
    void checkedChangeOnNormalTransmissionDirRadioButton(CompoundButton button, boolean checked)
    {
        ntDirectional = checked;
    }

    @CheckedChange(R.id.omniBTButton)
    void checkedChangeOnBeaconTransmissionOmniRadioButton(CompoundButton button, boolean checked)
    {
        btDirectional = checked;
    }
    @CheckedChange(R.id.dirBTButton)
    void checkedChangeOnBeaconTransmissionDirRadioButton(CompoundButton button, boolean checked)
    {
        btDirectional = checked;
    }

    /**
     * Same exclusive-group pattern, over the three BT toggles.
     */
    @CheckedChange(R.id.firstBTToggleButton)
    void checkedChangeOnFirstBTToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            secondBTToggleButton.setChecked(false);
            thirdBTToggleButton.setChecked(false);

            beaconTransmissionValue = Integer.parseInt(firstBTToggleButton.getTextOff().toString());

            firstBTToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            firstBTToggleButton.setTextColor(Color.GRAY);
    }
    @CheckedChange(R.id.secondBTToggleButton)
    void checkedChangeOnSecondBTToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            firstBTToggleButton.setChecked(false);
            thirdBTToggleButton.setChecked(false);

            beaconTransmissionValue = Integer.parseInt(secondBTToggleButton.getTextOff().toString());

            secondBTToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            secondBTToggleButton.setTextColor(Color.GRAY);
    }
    @CheckedChange(R.id.thirdBTToggleButton)
    void checkedChangeOnThirdBTToogleButton(CompoundButton button, boolean checked)
    {
        if(checked)
        {
            firstBTToggleButton.setChecked(false);
            secondBTToggleButton.setChecked(false);

            beaconTransmissionValue = Integer.parseInt(thirdBTToggleButton.getTextOff().toString());

            thirdBTToggleButton.setTextColor(Color.rgb(90, 173, 162));
        }
        else
            thirdBTToggleButton.setTextColor(Color.GRAY);
    }

    /**
     * Bit layout: 0x04 for a checked dirNTButton, 0x40 for dirBTButton, 0x01 and 0x02 for NT
     * attenuation, 0x10 and 0x20 for BT attenuation. For example, directional NT at -15 with omni
     * BT at -30 gives 0x04 + 0x01 + 0x30 = 0x35.
     */
    public byte composeAntennaControl()
    {
        byte result=0x00;

        if( dirNTButton.isChecked() )
            result += 0x04;

        if( dirBTButton.isChecked() )
            result += 0x40;

        // Unboxing in the switch throws if the Integer is null; onCreate sets it before any write.
        switch(normalTransmissionValue)
        {
            case -30:  result += 0x01 + 0x02;
                break;
            case -15:  result += 0x01;
                break;
        }

        switch(beaconTransmissionValue)
        {
            case -30:  result += 0x10 + 0x20;
                break;
            case -15:  result += 0x10;
                break;
        }

        return result;

    }

    /**
     * Stores |threshold / 2| in bits 0 to 5 and |exitOffset / 5| in bits 6 and 7. For example, -40
     * and -10 give 0x14 + (2 << 6) = 0x94. displayZDS reverses this.
     */
    public byte composeZDSbyte()
    {
        byte bthresholdValue  = (byte) Math.abs( thresholdValue  / 2 );
        byte bexitOffsetValue = (byte) ( Math.abs( exitOffsetValue / 5 ) << 6 );

        return (byte) (bthresholdValue + bexitOffsetValue);
    }

    //OTHER TOOLS FUNCTION
    public void handelingMessage(byte[] m)
    {
        // Runs only for frames ErrorManager accepts as RF frames. Any such frame stops the loading
        // panel, even one that does not match the expected answer.
        byte[] message = FrameManager.getInstance().cleanFrame(m);

        if(ErrorManager.getInstance().isFrameRFFrame(message,this))
        {
            // Only a matching answer to a read is decoded. Matching write and blink answers need
            // no further handling here.
            if(ErrorManager.getInstance().isFrameExpectedFrame(message, positiveFrames.get(pushedButton),pushedButton))
            {
                if (pushedButton.equals("Read"))
                    handleReadAnswer(message);
            }
            stopLoading();
        }
    }

    public void handleReadAnswer(byte[] message)
    {
        byte[] BeaconMACAddress = new byte[4];

        // Offsets are fixed: single-byte values sit 3 apart (24, 30, 33, 36) and the 4-byte
        // address at 39 to 42, as in the identifier-length-value blocks built for writes. The
        // message must hold at least 50 bytes.
        displayEPL(message[24]);
        displayIEC(message[30]);

        displayZDS(message[33]);
        displayAntennaControl(message[36]);

        //do the beacon mac address
        System.arraycopy(message,39,BeaconMACAddress,0,4);
        displayBeaconMACAddress(BeaconMACAddress);

        displayZIC(message[45]);

        // Must come before displayBeaconState, which reads param_FN_EN[1] (the same byte as
        // message[49]) rather than its argument.
        param_FN_EN = new byte[2];
        System.arraycopy(message,48,param_FN_EN,0,2);

        displayBeaconState(message[49]);
    }

    public void displayEPL(byte epl)
    {
        // Only 0x0E, 0x0A, 0x05 and 0x00 select a toggle; any other byte leaves the current
        // selection and EPLvalue unchanged. setChecked(true) fires the toggle's listener, which
        // unchecks the others.
        switch(epl)
        {
            case 0x0E : EPLvalue= Integer.valueOf(firstDBmToggleButton.getTextOff().toString());
                firstDBmToggleButton.setChecked(true);
                break;
            case 0x0A : EPLvalue= Integer.valueOf(secondDBmToggleButton.getTextOff().toString());
                secondDBmToggleButton.setChecked(true);
                break;
            case 0x05 : EPLvalue= Integer.valueOf(thirdDBmToggleButton.getTextOff().toString());
                thirdDBmToggleButton.setChecked(true);
                break;
            case 0x00 : EPLvalue= Integer.valueOf(fourthDBmToggleButton.getTextOff().toString());
                fourthDBmToggleButton.setChecked(true);
                break;
        }
    }

    public void displayIEC(byte iec)
    {
        // Reverses composeIECbyte: 0x35 gives enter 5 and exit 3.
        byte enter = (byte) ((iec & 0x0F));
        byte exit  = (byte) ((iec & 0xF0) >> 4 & 0x0F);

        enterValueTextView.setText(String.valueOf(enter));
        enterValue = Integer.valueOf(enterValueTextView.getText().toString());

        exitValueTextView.setText(String.valueOf(exit));
        exitValue = Integer.valueOf(exitValueTextView.getText().toString());
    }

    public void displayZDS(byte zds)
    {
        // Reverses composeZDSbyte: 0x94 gives a threshold of 0x14 * -2 = -40 and an exit offset of
        // 2 * -5 = -10. The masks keep the result correct when the byte is negative.
        byte threshold  = (byte) (((zds & 0x3F)       ) *-2);
        byte exitOffset = (byte) (((zds & 0xC0) >> 6 & 0x0F)*-5);

        thresholdValueTextView.setText(String.valueOf(threshold));
        thresholdValue = Integer.valueOf(thresholdValueTextView.getText().toString());

        exitOffsetValueTextView.setText(String.valueOf(exitOffset));
        exitOffsetValue = Integer.valueOf(exitOffsetValueTextView.getText().toString());
    }

    public void displayAntennaControl(byte antennaControl)
    {
        boolean ntAttenuator1,ntAttenuator2,ntOmni,btAttenuator1,btAttenuator2,btOmni;

        ntAttenuator1 = ((antennaControl & 0x01) == 0x01);
        ntAttenuator2 = ((antennaControl & 0x02) == 0x02);
        ntOmni        = ((antennaControl & 0x04) == 0x04);
        btAttenuator1 = ((antennaControl & 0x10) == 0x10);
        btAttenuator2 = ((antennaControl & 0x20) == 0x20);
        btOmni        = ((antennaControl & 0x40) == 0x40);

        // A set 0x04 bit checks dirNTButton, matching how composeAntennaControl writes it.
        omniNTButton.setChecked(!ntOmni);
        dirNTButton.setChecked(ntOmni);

        omniBTButton.setChecked(!btOmni);
        dirBTButton.setChecked(btOmni);

        // Neither bit set means 0, either bit alone means -15, and both mean -30. For 0x35 the NT
        // part gives -15 and the BT part gives -30, so the composeAntennaControl example reads
        // back unchanged.
        if ( !ntAttenuator1 && !ntAttenuator2)
        {
            firstNTToggleButton.setChecked(true);
            normalTransmissionValue = 0;
        }
        else if ( (!ntAttenuator1 && ntAttenuator2) || (ntAttenuator1 && !ntAttenuator2))
        {
            secondNTToggleButton.setChecked(true);
            normalTransmissionValue = -15;
        }
        else if ( ntAttenuator1 && ntAttenuator2)
        {
            thirdNTToggleButton.setChecked(true);
            normalTransmissionValue = -30;
        }

        if ( !btAttenuator1 && !btAttenuator2)
        {
            firstBTToggleButton.setChecked(true);
            beaconTransmissionValue = 0;
        }
        else if ( (!btAttenuator1 && btAttenuator2) || (btAttenuator1 && !btAttenuator2))
        {
            secondBTToggleButton.setChecked(true);
            beaconTransmissionValue = -15;
        }
        else if ( btAttenuator1 && btAttenuator2)
        {
            thirdBTToggleButton.setChecked(true);
            beaconTransmissionValue = -30;
        }
    }

    public void displayBeaconMACAddress(byte[] BeaconMACAddress)
    {
        macAddressEditText2.setText(FrameManager.getInstance().byteArrayToHexString(BeaconMACAddress).toUpperCase());
    }

    public void displayZIC(byte zic)
    {
        // Uses the unsigned byte as a decimal string, e.g. 0x2A gives "42", which getIndex looks
        // up. An unmatched value selects the first item.
        ZICSpinner.setSelection(getIndex(ZICSpinner, (zic & 0xFF)+""));
    }

    public void displayBeaconState(byte beacon)
    {
        // Bit 0 of the second FN_EN byte is the bit that onWriteButtonClick sets from this switch.
        beaconSwitch.setChecked((param_FN_EN[1] & (0x01) ) == 0x01);
    }

    /*
     * Tools function to call answer
     */

    public void startLoading(String message)
    {
        // Shows the panel together with the given message; stopLoading, called from
        // handelingMessage, hides it again.
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        informationTextView.setText(message);
    }
    public void stopLoading()
    {
        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
    }

    /*
     * OPTION MENU TOOL BAR
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        int sucessfulConnection = 1;

        if (id == R.id.action_modem_config)
        {
            // Opens the generated BluereadConfigurationActivity_ with request code 1.
            Intent bluereadconfigIntent = new Intent(this, BluereadConfigurationActivity_.class);
            startActivityForResult(bluereadconfigIntent,sucessfulConnection);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Sends this frame before leaving, whether or not the device is still connected.
        byte[] content = FrameManager.getInstance().CompleteContent(new byte[]{});
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);
        Log.i("#### DEV DEBUG ####","DISABLE RX FRAME SENT");

        // The disconnection receiver clears the stored device, so after a disconnection this
        // RESULT_OK path is skipped.
        if(BluetoothApplication.getInstance().getMyBluetoothDevice() != null)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setResultToValue(RESULT_OK);
            finish();
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        // Registers this activity again as the current UI context, for example after returning
        // from the modem configuration screen.
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("ZoneConfigurationActivity_");
        super.onResume();
    }

    public void setResultToValue(int value)
    {
        super.setResult(value);
    }

    @Override
    protected void onDestroy()
    {
        // The null check covers an onCreate that failed before HandleDisconnection ran.
        if(broadcastReceiver != null)
            this.unregisterReceiver(broadcastReceiver);
        super.onDestroy();

    }

    // Spinner stuff
    private void initSpinner(final Spinner spinner, int r_array)
    {
        // Fills the spinner from the given string array. The listener keeps selectedZIC equal to
        // the full text of the selected item until cutExcessFromZIC trims it.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,r_array,android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {

                if(spinner == ZICSpinner)
                    selectedZIC = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

    }

    /**
     * Linear search returning the first match, compared without regard to case, or 0 when nothing
     * matches.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        for (int i=0;i<spinner.getCount();i++)
        {
            String toTest = spinner.getItemAtPosition(i).toString();

            if (spinner == ZICSpinner)
                toTest = toTest.substring(0, toTest.indexOf('(') - 1);

            if (toTest.equalsIgnoreCase(myString))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Holds the full spinner item text, or its two-character code after cutExcessFromZIC has
     * trimmed it.
     */
    String selectedZIC;

    private void cutExcessFromZIC()
    {
        // Trims only while selectedZIC still equals the full item text, so a second write without
        // a new selection does not cut the already trimmed code.
        if(selectedZIC.equals(ZICSpinner.getSelectedItem().toString()))
            selectedZIC = selectedZIC.substring( selectedZIC.length()-3,selectedZIC.length()-1);
    }
}
