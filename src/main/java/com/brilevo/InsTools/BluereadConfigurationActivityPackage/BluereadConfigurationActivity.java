/*
 * Reads and writes a Blue-Read device's modem configuration over the app's Bluetooth communication
 * thread. Each button builds a byte frame, either a fixed hex preset or one assembled from the
 * spinner selections, passes it through FrameManager.CompleteContent and sendFrame, and records in
 * pushedButton which answer to expect. handelingMessage, given a received frame, checks it against
 * the expected answer for pushedButton. After a Write or preset answer it sends a Read request,
 * and the Read answer fills the labels and resets the spinners and checkboxes. A custom preset is
 * saved to and restored from the "UserInfo" shared preferences, and a broadcast receiver closes
 * the screen when the connected device disconnects.
 */
package com.brilevo.InsTools.BluereadConfigurationActivityPackage;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;
import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;

import java.util.Map;

import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;

@EActivity
public class BluereadConfigurationActivity extends AppCompatActivity {

    /**
     * Display-only labels filled by handleReadAnswer from the device's Read answer; rx shows the
     * Enabled/Disabled state of bit 0x08 of rxParam[0].
     */
    @ViewById
    TextView txModeValue,
            txChannelValue,
            wupLengthValue,
            txLoRaSFxValue,
            rxScanMode1Value,
            rxScanChannel1Value,
            rxScanActivityPeriod1Value,
            rxScanMode2Value,
            rxScanPeriodDivider2Value,
            rxScanLoraSf1,
            rxScanLoraSf2,
            rxScanChannel2Value,
            rx;

    /**
     * The listener added in initSpinner copies each spinner's item text into its selected string.
     * The RX spinners reuse the TX mode and channel arrays.
     */
    @ViewById
    Spinner modeSpinner,
            channelSpinner,
            wupSpinner,
            loraSpinner,
            RxmodeSpinner,
            RxchannelSpinner;

    @ViewById
    Button readButton,
            writeButton,
            ACSSwitchModeButton,
            TRKTracerUSModeButton,
            TRKZonUSModeButton,
            TRKTracerModeButton,
            TRKZonModeButton,
            CustomModeButton;

    @ViewById
    CoordinatorLayout myCoordinatorLayout;

    @ViewById
    TextView modeWriteTextView,informationTextView;

    @ViewById
    CheckBox disableRXCheckBox,SF7500kCheckBox;

    BroadcastReceiver broadcastReceiver;
    /**
     * Rebuilt from each Read answer; its RX parameter replaces rxParam.
     */
    ModemConfiguration modemConfiguration;

    /**
     * The plain strings hold raw spinner item text, either from the spinner listener or restored
     * from preferences. The Hex strings hold the digits cut out of them by the cutExcessFrom
     * methods, so they are only current during a write.
     */
    String selectedMode, selectedChannel, selectedWup, selectedLora;
    String selectedModeHex, selectedChannelHex, selectedWupHex, selectedLoraHex;
    String RxselectedMode,RxselectedChannel;
    String RxselectedModeHex, RxselectedChannelHex;
    /**
     * Decides bit 0x80 of the RX channel byte in cutExcessFromRxChannel; set by its checkbox or
     * restored with a custom preset.
     */
    boolean Beacon500k;
    /**
     * Each request sets isFirstFrame to false. The two EU presets set their pressed flag only when
     * the send succeeds, and a successful write clears isTRKTracerUCButtonPressed.
     */
    public boolean isTRKTracerUCButtonPressed= false,isTRKZonUCButtonPressed=false,isFirstFrame=true,isDisableRXCheckBoxChecked=false;

    /**
     * Captured in onCreate before the first startLoading so that stopLoading can undo the light
     * grey; TRANSPARENT when the background is not a plain colour.
     */
    int backgroundColor;
    /**
     * Region of the last EU or US preset, written to preferences under "CustomUseCase"; the ACS
     * preset leaves it unchanged.
     */
    String choosenUseCase="868MHz-EU";

    /**
     * Two bytes copied into the write frame after 0x10 0x02. They are replaced by every Read
     * answer, and onWriteButtonClick sets or clears bit 0x08 of the first byte before use.
     */
    byte[]  rxParam= new byte[]{ (byte) 0xDD, 0x18 };


    @CheckedChange(R.id.SF7500kCheckBox)
    void onSF7500kCheckBoxCheckedChange(){
        // Only the flag changes here; the channel byte is rebuilt from it at the next write.
        Beacon500k = SF7500kCheckBox.isChecked();
    }


    @Click(R.id.TRKTracerModeButton)
    void onTRKTracerUCButtonClick(){
        // pushedButton "UseCaseMode" makes handelingMessage check the answer against
        // UseCaseModePositiveAnswer and then send a Read.
        isFirstFrame=false;
        pushedButton = "UseCaseMode";
        // Fixed preset frame; only CompleteContent is applied before it is sent.
        byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("010402 10 0D0118 0B03AAFF01 290101 2A0101 06020640 000100 270151 28010F 100218DD 14011B 130101 230111 11020028 160101 170118 1A0101");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        // The pressed flag and the loading panel depend on sendFrame reporting success. The region
        // below is stored and announced even when sending fails.
        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
            isTRKTracerUCButtonPressed = true;
            startLoading("Waiting for INS-Blueread answer");
        }
        choosenUseCase="868MHz-EU";
        // commit writes synchronously, so the stored region is on disk before the toast appears.
        SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CustomUseCase",choosenUseCase);
        editor.commit();
        Toast.makeText(this,"868MHz-EU usecase stored in memory",Toast.LENGTH_SHORT).show();

    }
    @Click(R.id.TRKZonModeButton)
    void onTRKZonUCButtonClick(){
        isFirstFrame=false;
        pushedButton = "UseCaseMode";
        // Same flow as the EU tracer preset with its own fixed frame; only isTRKZonUCButtonPressed
        // is set on success.
        byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("010402 10 0D0112 0B03AAFF01 29010A 2A0101 060213EC 000100 270151 28010F 100218DD 14011B 130101 230111 11020028 16010A 170112 1A0101");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
            isTRKZonUCButtonPressed = true;
            startLoading("Waiting for INS-Blueread answer");
        }
        choosenUseCase="868MHz-EU";
        SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CustomUseCase",choosenUseCase);
        editor.commit();
        Toast.makeText(this,"868MHz-EU usecase stored in memory",Toast.LENGTH_SHORT).show();
    }
    @Click(R.id.TRKTracerUSModeButton)
    void onTRKTracerUSModeButtonClick(){
        isFirstFrame=false;
        pushedButton = "UseCaseMode";
        // US presets send their own fixed frame and set neither pressed flag, then store
        // "915MHz-US".
        byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("010402 10 0D0198 0B03AAFF01 29010C 2A0103 06020C1C 000100 270151 28010F 100218DD 14019B 13010C 230111 11020028 16010C 170198 1A0101");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
            startLoading("Waiting for INS-Blueread answer");
        }
        choosenUseCase="915MHz-US";
        SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CustomUseCase",choosenUseCase);
        editor.commit();
        Toast.makeText(this,"915MHz-US usecase stored in memory",Toast.LENGTH_SHORT).show();
    }
    @Click(R.id.TRKZonUSModeButton)
    void onTRKZonUSModeButtonClick(){
        isFirstFrame=false;
        pushedButton = "UseCaseMode";
        // Differs from the US tracer preset only in its fixed frame.
        byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("010402 10 0D0180 0B03AAFF01 29010C 2A0103 06020C1C 000100 270151 28010F 100218DD 14019B 13010C 230131 11020028 16010C 170180 1A0101");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
            startLoading("Waiting for INS-Blueread answer");
        }
        choosenUseCase="915MHz-US";
        SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CustomUseCase",choosenUseCase);
        editor.commit();
        Toast.makeText(this,"915MHz-US usecase stored in memory",Toast.LENGTH_SHORT).show();
    }
    @Click(R.id.ACSSwitchModeButton)
    void onACSSwitchModeButtonClick(){
        isFirstFrame=false;
        pushedButton = "UseCaseMode";
        // Expects the same use-case answer as the other presets but stores no region and shows no
        // toast.
        byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("010402 10 0D0105 0B03408029 29010A 2A0101 06020C1C 000100 270151 28010F 100218DD 140105 13010A 230111 11020BB8 16010A 170105 1A0101");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
            startLoading("Waiting for INS-Blueread answer");
        }
    }


    @Click(R.id.writeButton)
    void onWriteButtonClick(){
        // All six selected strings must be non-null here, either from the spinner listeners or
        // restored by onStorageModeButtonClick; otherwise the substring calls below throw a
        // NullPointerException.
        isFirstFrame=false;
        // Makes the answer check use writePositiveAnswer.
        pushedButton = "Write";
        isDisableRXCheckBoxChecked=disableRXCheckBox.isChecked();
        // Bit 0x08 of rxParam[0] follows the disable box before rxParam is copied into the frame.
        updateRxParameter(isDisableRXCheckBoxChecked);
        // Every Hex field must be cut before the frame parts below read it; cutExcessFromRxChannel
        // also applies Beacon500k to the RX channel.
        cutExcessFromMode();
        cutExcessFromChannel();
        cutExcessFromWup();
        cutExcessFromLora();
        cutExcessFromRxMode();
        cutExcessFromRxChannel();
        // The last two bytes, 0x29 0x01, sit directly before the mode byte, just as 0x2A 0x01
        // precedes the LoRa byte and 0x0D 0x01 the TX channel byte.
        byte[] beforeMode ={0x01, 0x04, 0x02, 0x0C, 0x11, 0x02,0x00,0x28,0x29,0x01};
        byte[] mode = FrameManager.getInstance().hex_to_byte_ws_2(selectedModeHex);
        byte[] beforeLora ={0x2A, 0x01};
        byte[] lora = FrameManager.getInstance().hex_to_byte_ws_2(selectedLoraHex);
        byte[] beforeChannel={0x0D, 0x01};

        // Only mode list position 12 (LoRa 915MHz) sets bit 0x80 on the TX channel byte, as in the
        // 915MHz-US use-case frames; any other position clears it. This runs before channel and
        // AddtionalParam[5] read selectedChannelHex, so both carry the same flag state. The spinner
        // position decides, even when the selection strings were restored from preferences.
        if(modeSpinner.getSelectedItemPosition()==12){
            selectedChannelHex= FrameManager.getInstance().byteToHexString((byte)(FrameManager.getInstance().hexToByte(selectedChannelHex)|0x80));

        }else{
            selectedChannelHex= FrameManager.getInstance().byteToHexString((byte)(FrameManager.getInstance().hexToByte(selectedChannelHex)&0x7F));

        }
        // Decoded after the 0x80 adjustment above, so the frame and AddtionalParam[5] get the same
        // flagged byte.
        byte[] channel = FrameManager.getInstance().hex_to_byte_ws_2(selectedChannelHex);
        byte[] beforeWup ={0x06, 0x02};
        // Always two bytes: up to two hex digits go into the low byte with a zero high byte, e.g.
        // "14" gives {0x00, 0x14}. Longer text is decoded whole and must also yield two bytes for
        // the fixed swap indices below to hold.
        byte[] wup = {0x00,0x00};

        if(selectedWupHex.length()>2){
            wup = FrameManager.getInstance().hex_to_byte_ws_2(selectedWupHex);
        }else {
            wup[1] = FrameManager.getInstance().hexToByte(selectedWupHex);
        }
        byte[] beforeRX ={0x10, 0x02};
        byte[] beforeRxMode ={0x13,0x01};
        byte[] Rxmode = FrameManager.getInstance().hex_to_byte_ws_2(RxselectedModeHex);
        // Only the low nibble of the first LoRa byte survives the shift and mask, then 1 is added.
        // For example, 0x07 gives 0x70 + 1 = 0x71 and 0x0C gives 0xC1. The +1 cannot carry because
        // the low nibble is zero after the shift.
        byte RxSFMode = (byte)(((FrameManager.getInstance().hex_to_byte_ws_2(selectedLoraHex)[0]<<4)&0xFF)+1);
        // The derived byte follows 0x23 0x01, and 0x14 0x01 then precedes the RX channel byte.
        byte [] RxbeforeChannel= {0x23,0x01,RxSFMode,0x14,0x01};
        byte[] Rxchannel = FrameManager.getInstance().hex_to_byte_ws_2(RxselectedChannelHex);
        // Repeats the TX mode byte and the flagged TX channel byte under headers 0x16 and 0x17,
        // ending with the fixed 0x1A 0x01 0x01.
        byte[] AddtionalParam = new byte[9];
        AddtionalParam[0] = 0x16;
        AddtionalParam[1] = 0x01;
        AddtionalParam[2] = (FrameManager.getInstance().hex_to_byte_ws_2(selectedModeHex))[0];
        AddtionalParam[3] = 0x17;
        AddtionalParam[4] = 0x01;
        AddtionalParam[5] = (FrameManager.getInstance().hex_to_byte_ws_2(selectedChannelHex))[0];
        AddtionalParam[6] = 0x1A;
        AddtionalParam[7] = 0x01;
        AddtionalParam[8] = 0x01;



        // With one-byte mode, LoRa, TX channel, RX mode and RX channel parts the sum is
        // 10+1+2+1+2+1+2+2+2+2+2+1+5+1+9 = 43 bytes.
        int basicLenght=beforeMode.length+mode.length+beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length+beforeRX.length+rxParam.length+beforeRxMode.length+Rxmode.length+RxbeforeChannel.length+Rxchannel.length
                +AddtionalParam.length;
        byte[] incompleteContent =new byte[basicLenght];

        // Each offset is the running sum of the lengths of all earlier parts, so adding or
        // reordering a part means updating every later offset and basicLenght.
        System.arraycopy(beforeMode,0,incompleteContent,0,beforeMode.length);
        System.arraycopy(mode,0,incompleteContent,beforeMode.length,mode.length);
        System.arraycopy(beforeLora,0,incompleteContent,beforeMode.length+mode.length,beforeLora.length);
        System.arraycopy(lora,0,incompleteContent,beforeMode.length+mode.length+beforeLora.length,lora.length);
        System.arraycopy(beforeChannel,0,incompleteContent,beforeMode.length+mode.length+beforeLora.length+
                lora.length,beforeChannel.length);
        System.arraycopy(channel,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length,channel.length);
        System.arraycopy(beforeWup,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length,beforeWup.length);
        System.arraycopy(wup,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+beforeWup.length,wup.length);
        System.arraycopy(beforeRX,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length,beforeRX.length);
        System.arraycopy(rxParam,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length+beforeRX.length,rxParam.length);
        System.arraycopy(beforeRxMode,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length+beforeRX.length+rxParam.length,beforeRxMode.length);
        System.arraycopy(Rxmode,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length+beforeRX.length+rxParam.length+beforeRxMode.length,Rxmode.length);
        System.arraycopy(RxbeforeChannel,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length+beforeRX.length+rxParam.length+beforeRxMode.length+Rxmode.length,RxbeforeChannel.length);
        System.arraycopy(Rxchannel,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length+beforeRX.length+rxParam.length+beforeRxMode.length+Rxmode.length+RxbeforeChannel.length,Rxchannel.length);
        System.arraycopy(AddtionalParam,0,incompleteContent,beforeMode.length+mode.length
                +beforeLora.length+lora.length+beforeChannel.length+channel.length+
                beforeWup.length+wup.length+beforeRX.length+rxParam.length+beforeRxMode.length+
                Rxmode.length+RxbeforeChannel.length+Rxchannel.length,AddtionalParam.length);
        // the two rxParam bytes are sent in swapped order
        byte test=incompleteContent[24];
        // Indices 23 and 24 are where rxParam lands when mode, LoRa and TX channel are one byte
        // each and wup is two: 10+1+2+1+2+1+2+2+2 = 23.
        incompleteContent[24]=incompleteContent[23];
        incompleteContent[23]=test;
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);

        // Only a successful send clears the tracer flag and shows the loading panel.
        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
            isTRKTracerUCButtonPressed = false;
            startLoading("Waiting for INS-Blueread answer");
        }

    }

    /**
     * Key into positiveFrames and selector for the dispatch in handelingMessage. Each request sets
     * it before sending, and the follow-up Read sets it to "Read".
     */
    String pushedButton;

    /**
     * Expected answers used by ErrorManager.isFrameExpectedFrame; the use-case and storage answers
     * have identical content.
     */
    byte[] UseCaseModePositiveAnswer = FrameManager.getInstance().hex_to_byte_ws_2("010502100d000b0029002a00060000002700280010001400130023001100160017001A00");
    byte[] StorageModePositiveAnswer = FrameManager.getInstance().hex_to_byte_ws_2("010502100d000b0029002a00060000002700280010001400130023001100160017001A00");
    byte[] writePositiveAnswer = FrameManager.getInstance().hex_to_byte_ws_2("0105020C110029002a000d0006001000130023001400160017001A00");

    /**
     * A 43-byte array left at its default zero values; how it is compared lives in ErrorManager.
     */
    byte[] readPositiveAnswer =new byte[43];


    /**
     * Instance initializers run in textual order, so the answer arrays above already exist here.
     * ImmutableMap's builder rejects null values and duplicate keys, so moving this field above
     * them would throw during construction.
     */
    private Map<String, byte[]> positiveFrames = ImmutableMap.<String, byte[]>builder()
            .put("UseCaseMode", UseCaseModePositiveAnswer)
            .put("StorageMode", StorageModePositiveAnswer)
            .put("Write", writePositiveAnswer)
            .put("Read", readPositiveAnswer)
            .put("ACSSwitchMode", readPositiveAnswer)
            .build();


    @Click(R.id.readButton)
    void onReadButtonClick(){
        isFirstFrame=false;
        pushedButton = "Read";
        // Same query bytes that onCreate sends in spaced form and that the follow-up Read after a
        // write or preset sends.
        byte[] incompleteContent = FrameManager.getInstance().hex_to_byte_ws_2("0104010C10020D0129012A010602140113011102170116011A012301");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        // The loading panel appears only if the frame was handed off successfully.
        if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
            startLoading("Waiting for INS-Blueread answer");
    }

    @Click(R.id.CustomModeButton)
    void onStorageModeButtonClick(){
        isFirstFrame=false;
        pushedButton = "StorageMode";
        SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
        // An empty value means no custom preset was saved by a long click, so the fixed default
        // frame below is sent instead.
        String saveMode = settings.getString("CustomTxMode","").toString();
        if(saveMode==""){
            byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("010402 0D 0D0100 0B03AAFF01 290101 2A0103 06020C1C 000100 270151 28010F 100218C5 140115 130101 230111 11020028");
            byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
            if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
                startLoading("Waiting for INS-Blueread answer");
            }
        }else{
            // Restoring these strings does not move the spinners. The write still reads
            // modeSpinner's position for the 0x80 channel flag and takes the RX disable state from
            // the checkbox, not from preferences.
            selectedMode = settings.getString("CustomTxMode","").toString();
            selectedChannel = settings.getString("CustomTxChannel","").toString();
            selectedWup = settings.getString("CustomTxWUP","").toString();
            selectedLora = settings.getString("CustomTxLoRaSF","").toString();
            RxselectedMode=settings.getString("CustomRxMode","").toString();
            RxselectedChannel=settings.getString("CustomRxChannel","").toString();
            Beacon500k=settings.getBoolean("CustomBeacon500k",false);
            // The write path resets pushedButton to "Write", so the answer is checked as a write
            // answer rather than a storage answer.
            onWriteButtonClick();
        }

    }

    @LongClick(R.id.CustomModeButton)
    void onStorageModeButtonLongClick(){
        SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saves the current raw selection strings together with the beacon flag;
        // onStorageModeButtonClick reads them back under the same keys.
        editor.putString("CustomTxMode",selectedMode);
        editor.putString("CustomTxChannel",selectedChannel);
        editor.putString("CustomTxWUP",selectedWup);
        editor.putString("CustomTxLoRaSF",selectedLora);
        editor.putString("CustomRxMode",RxselectedMode);
        editor.putString("CustomRxChannel",RxselectedChannel);
        editor.putBoolean("CustomBeacon500k",Beacon500k);
        editor.commit();
        Toast.makeText(this,"New custom Usecase stored in memory",Toast.LENGTH_SHORT).show();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come first, because the injected views, the toolbar and myCoordinatorLayout are
        // used below.
        setContentView(R.layout.activity_blueread_configuration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Blue-Read management");
        setSupportActionBar(toolbar);

        // Registers the disconnect receiver, and shows the not-connected dialog when no device is
        // stored.
        HandleDisconnection();
        // Read before startLoading further down turns the background light grey, so the original
        // colour is kept.
        backgroundColor=myCoordinatorLayout.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) myCoordinatorLayout.getBackground()).getColor() : Color.TRANSPARENT;

        // Adapters must be set before any Read answer arrives, because handleReadAnswer selects
        // items by position.
        initSpinner(modeSpinner, R.array.modeStringArray);
        initSpinner(channelSpinner, R.array.channelStringArray);
        initSpinner(wupSpinner, R.array.wupStringArray);
        initSpinner(loraSpinner, R.array.loraStringArray);
        initSpinner(RxmodeSpinner, R.array.modeStringArray);
        initSpinner(RxchannelSpinner, R.array.channelStringArray);


        // Makes BluetoothApplication point at this activity under the generated subclass name.
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("BluereadConfigurationActivity_");

        // With a device present, a Read is sent at once so the labels show the device's current
        // values; the send result is ignored here.
        if(BluetoothApplication.getInstance().getMyBluetoothDevice()!=null)
        {
            startLoading("Waiting for Blue-Read answer");
            pushedButton = "Read";
            byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("01 04 01 0C 10 02 0D 01 29 01 2A 01 06 02 14 01 13 01 11 02 17 01 16 01 1A 01 23 01");
            byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
            BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);
        }
    }

    /**
     * Adapter built from a string-array resource. The listener tells spinners apart by reference,
     * and any spinner not matched falls into the last branch and overwrites selectedWup, so a
     * newly added spinner needs its own branch.
     */
    private void initSpinner(final Spinner spinner, int r_array)
    {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, r_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (spinner == modeSpinner) {
                    selectedMode = adapterView.getItemAtPosition(i).toString();
                } else  if(spinner == channelSpinner){
                    selectedChannel = adapterView.getItemAtPosition(i).toString();
                } else  if(spinner==loraSpinner){
                    selectedLora = adapterView.getItemAtPosition(i).toString();
                }else if(spinner == RxmodeSpinner){
                    RxselectedMode =adapterView.getItemAtPosition(i).toString();
                }else if (spinner==RxchannelSpinner){
                    RxselectedChannel= adapterView.getItemAtPosition(i).toString();
                } else{
                    selectedWup = adapterView.getItemAtPosition(i).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    private void cutExcessFromRxMode() {
        // Takes the characters at positions 2 and 3 of the item text, so the text needs at least
        // four characters.
        RxselectedModeHex =RxselectedMode.substring(2, 4);
    }
    private void cutExcessFromRxChannel() {
        // Takes the two characters before the last one, e.g. "10 (0A)" gives "0A". Bit 0x80 is
        // then set or cleared from Beacon500k, e.g. 0x0A becomes 0x8A when the flag is on.
        RxselectedChannelHex = RxselectedChannel.substring(RxselectedChannel.length()-3,RxselectedChannel.length()-1);
        if(Beacon500k)
            RxselectedChannelHex = FrameManager.getInstance().byteToHexString((byte)(FrameManager.getInstance().hexToByte(RxselectedChannelHex)|0x80));
        else
            RxselectedChannelHex = FrameManager.getInstance().byteToHexString((byte)(FrameManager.getInstance().hexToByte(RxselectedChannelHex)&0x7F));

    }
    private void cutExcessFromMode() {
        // Same cut as the RX mode: characters 2 and 3.
        selectedModeHex = selectedMode.substring(2, 4);
    }
    private void cutExcessFromChannel() {
        // Same two-before-last cut as the RX channel, without the beacon flag; onWriteButtonClick
        // applies the 0x80 rule afterwards.
        selectedChannelHex = selectedChannel.substring(selectedChannel.length()-3,selectedChannel.length()-1);
    }

    private void cutExcessFromWup() {
        // Takes everything after the first 'x' up to, but not including, the last character, e.g.
        // "(0x0C1C)" gives "0C1C", which is four digits and so is decoded whole. Without an 'x',
        // indexOf returns -1 and the cut starts at 0.
        selectedWupHex = selectedWup.substring(selectedWup.indexOf('x')+1,selectedWup.length()-1);
    }

    private void cutExcessFromLora() {
        // Same 'x'-to-last-character cut as the wup value.
        selectedLoraHex = selectedLora.substring(selectedLora.indexOf('x')+1, selectedLora.length()-1);
    }

    /**
     * Leaves bit 0x08 of rxParam[0] set when RX is enabled and clears it when RX is disabled, e.g.
     * 0x18 becomes 0x10 when disabled. The two guarded branches only touch the bit when it
     * differs.
     */
    private void updateRxParameter(boolean disableRx) {

        if (((rxParam[0] & 0x08)==0x08)&&disableRx){
            rxParam[0] &= 0xF7;
        }

        if (((rxParam[0] & 0x08)==0x00)&&!disableRx){
            rxParam[0] |= 0x08;
        }
    }
    private String showRxParameter() {

        // Only bit 0x08 is considered; the other bits do not affect the label.
        if (((rxParam[0] & 0x08)==0x08)){
            return "Enabled";
        }
        return "Disabled";
    }

    /**
     * One receiver is registered for both filters but acts only on ACL_DISCONNECTED of the device
     * stored when the screen opened; disconnect requests and other devices' disconnections arrive
     * and change nothing. The single unregister in onDestroy removes both
     * registrations.
     */
    private void HandleDisconnection() {
        // Captured once. If no device is connected now, equals(null) never matches, so the
        // receiver never acts.
        final BluetoothDevice myDevice = BluetoothApplication.getInstance().getMyBluetoothDevice();
        IntentFilter aclDisconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Closes the client thread when one exists, reports RESULT_CANCELED and finishes.
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(BluetoothApplication.getInstance().getMyClientTread()!=null)
                    BluetoothApplication.getInstance().getMyClientTread().closing();
                setResultToValue(RESULT_CANCELED);
                finish();
            }
        };

        // The receiver is still registered after this dialog so that the unregister call in
        // onDestroy always has a matching registration.
        if(BluetoothApplication.getInstance().getMyBluetoothDevice() == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
            dialogBuilder.setTitle("Connection to a Blueread");
            dialogBuilder.setMessage("You are not connected to any Blueread. Please connect to a blueread.");
            dialogBuilder.setPositiveButton("Ok", listener1);
            dialogBuilder.create().show();
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(BluetoothApplication.getInstance().getMyClientTread()!=null)
                            BluetoothApplication.getInstance().getMyClientTread().closing();
                        setResultToValue(RESULT_CANCELED);
                        finish();
                    }
                };
                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(myDevice)) {
                    // Clearing the stored device makes onBackPressed and the next onCreate take
                    // their no-device branches.
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BluereadConfigurationActivity.this);
                    dialogBuilder.setTitle("Bluetooth disconnection");
                    dialogBuilder.setMessage("You have been disconnected from the other device. We will redirect you to the menu.");
                    dialogBuilder.setPositiveButton("Ok", listener);
                    dialogBuilder.create().show();
                }
            }
        };
        registerReceiver(broadcastReceiver, aclDisconnectRequestedFilter);
        registerReceiver(broadcastReceiver, aclDisconnectedFilter);
    }


    public void handelingMessage(byte[] message){
        // Every frame, whatever the outcome of the checks, ends with stopLoading.
        byte[] cleanMessage = FrameManager.getInstance().cleanFrame(message);

        if(ErrorManager.getInstance().isFrameConfigFrame(cleanMessage,this))
        {
            // The expected frame is looked up by the last request type, so only an answer matching
            // that request is dispatched.
            if(ErrorManager.getInstance().isFrameExpectedFrame(cleanMessage,positiveFrames.get(pushedButton), pushedButton))
            {
                // A Read answer updates the screen; use-case, storage and write answers trigger a
                // follow-up Read, which is sent without showing the loading panel again.
                if(pushedButton.equals("UseCaseMode"))
                    handleStorageAnswer(cleanMessage);
                else if(pushedButton.equals("StorageMode"))
                    handleStorageAnswer(cleanMessage);
                else if(pushedButton.equals("Write"))
                    handleWriteAnswer(cleanMessage);
                else if(pushedButton.equals("Read"))
                    handleReadAnswer(cleanMessage);
            }

        }
        stopLoading();
    }


    protected void handleReadAnswer(byte[] message) {

        // The message is indexed directly at positions 10, 23 and 33, so a Read answer needs at
        // least 34 bytes.
        modemConfiguration = new ModemConfiguration();
        modemConfiguration.setArrayValues(message);
        String[] arrayValues = modemConfiguration.getArrayValues();
        rxParam=modemConfiguration.getRxParam();
        txModeValue.setText(arrayValues[1]);
        // Masking with 0x7F hides the 0x80 flag, e.g. 0x8A is shown as "10 (0x0A)".
        txChannelValue.setText((message[10] & 0x7F) + " (0x" + FrameManager.getInstance().byteToHexString((byte)(message[10] & 0x7F)).toUpperCase() + ")");
        wupLengthValue.setText(arrayValues[3]);
        txLoRaSFxValue.setText(arrayValues[2]);
        rxScanMode1Value.setText(arrayValues[5]);
        rxScanChannel1Value.setText((message[23] & 0x7F) + " (0x" + FrameManager.getInstance().byteToHexString((byte)(message[23] & 0x7F)).toUpperCase() + ")");
        rxScanActivityPeriod1Value.setText(arrayValues[6]);
        rxScanChannel2Value.setText((message[33] & 0x7F) + " (0x" + FrameManager.getInstance().byteToHexString((byte)(message[33] & 0x7F)).toUpperCase() + ")");
        rxScanMode2Value.setText(arrayValues[8]);
        // Keeps only the first two characters, so the value must be at least two characters long.
        arrayValues[9]=arrayValues[9].substring(0,2);
        rxScanPeriodDivider2Value.setText(arrayValues[9]);
        rxScanLoraSf1.setText(arrayValues[10]);
        rxScanLoraSf2.setText(arrayValues[11]);
        rx.setText(showRxParameter());


        // Uses the channel number as the spinner position, so the channel array's positions must
        // match the channel numbers.
        channelSpinner.setSelection(message[10]&0x7F);
        modeSpinner.setSelection(getIndex(modeSpinner,arrayValues[1]));
        loraSpinner.setSelection(getIndex(loraSpinner,arrayValues[2]));
        wupSpinner.setSelection(getIndex(wupSpinner,arrayValues[3]));
        // The index is looked up in modeSpinner, which shares its string array with RxmodeSpinner.
        RxmodeSpinner.setSelection(getIndex(modeSpinner,arrayValues[5]));
        RxchannelSpinner.setSelection(message[23]&0x7F);
        // The checkbox means "RX disabled", so it is the inverse of bit 0x08; SF7500kCheckBox
        // follows bit 0x80 of the RX channel byte.
        disableRXCheckBox.setChecked(!((rxParam[0] & 0x08)==0x08));
        SF7500kCheckBox.setChecked((message[23]&0x80)==0x80);
        stopLoading();
    }
    protected void handleWriteAnswer(byte[] message) {
        isFirstFrame=false;
        // The next answer is then checked and handled as a Read, which refreshes the screen with
        // what the device stored.
        pushedButton = "Read";
        byte[] incompleteContent = FrameManager.getInstance().hex_to_byte_ws_2("0104010C10020D0129012A010602140113011102170116011A012301");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);
    }

    protected void handleStorageAnswer(byte[] message) {
        isFirstFrame=false;
        // Same follow-up Read as after a write, used for both preset and custom-storage answers.
        pushedButton = "Read";
        byte[] incompleteContent = FrameManager.getInstance().hex_to_byte_ws_2("0104010C10020D0129012A010602140113011102170116011A012301");
        byte[] content= FrameManager.getInstance().CompleteContent(incompleteContent);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);
    }


    public void setResultToValue(int value){super.setResult(value);}

    /**
     * Values containing a comma are returned unchanged. Otherwise the integer before the first
     * space is parsed, and anything above 1000 is turned into seconds with a decimal comma, e.g.
     * "1500 ms" gives "1,5 s" and "2000 ms" gives "2,0 s". "1000 ms" stays as it is. Text with no
     * space throws StringIndexOutOfBoundsException, and a non-numeric prefix throws
     * NumberFormatException.
     */
    public String convertMStoS(String msvalue) {
        if(msvalue.contains(","))
        {return msvalue;}
        else {
            String toConvert = msvalue.substring(0, msvalue.indexOf(' '));
            int test = Integer.parseInt(toConvert);
            if (test > 1000) {
                float result = test / 1000.0f;
                toConvert = Float.toString(result);
                int pos = toConvert.indexOf('.');
                toConvert = toConvert.substring(0, pos) + ',' + toConvert.substring(pos + 1);
                toConvert = toConvert + ' ' + 's';
                return toConvert;
            }
            return msvalue;
        }
    }

    /**
     * Strips each spinner's decoration before a case-insensitive comparison: the first five
     * characters for modes, the text from the space before '(' for channels and wup, and the text
     * from the first space for LoRa. Other spinners compare the whole item. When nothing matches
     * it returns 0, so an unknown value selects the first item.
     */
    private int getIndex(Spinner spinner, String myString){
        for (int i= 0; i<spinner.getCount();i++){
            String toTest=spinner.getItemAtPosition(i).toString();
            if (spinner==modeSpinner){
                toTest=toTest.substring(5,toTest.length());
            }else if (spinner==channelSpinner){
                toTest=toTest.substring(0,toTest.indexOf('(')-1 );
            }else if (spinner==wupSpinner){
                toTest=toTest.substring(0,toTest.indexOf('(')-1 );
                // Repeated on every pass, but a converted value contains a comma and so comes back
                // unchanged.
                myString=convertMStoS(myString);
            }else if (spinner==loraSpinner){
                toTest=toTest.substring(0,toTest.indexOf(' '));
            }

            if(toTest.equalsIgnoreCase(myString)){
                return i;}
        }

        return 0;
    }


    public void startLoading(String message) {
        informationTextView.setText(message);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        // The light grey background marks a pending request; stopLoading restores the colour saved
        // in onCreate.
        myCoordinatorLayout.setBackgroundColor(Color.LTGRAY);
    }

    public void stopLoading() {
        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
        myCoordinatorLayout.setBackgroundColor(backgroundColor);
    }

    @Override
    public void onBackPressed() {
        // With a device still connected the result is RESULT_OK; otherwise the default result
        // stays in place.
        if(BluetoothApplication.getInstance().getMyBluetoothDevice()!=null)
        {
            setResultToValue(RESULT_OK);
             finish();
        }
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        // Points BluetoothApplication at this activity again once it returns to the foreground.
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("BluereadConfigurationActivity_");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A single unregister removes the receiver from both filters it was registered with in
        // HandleDisconnection.
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
