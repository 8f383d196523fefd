/*
 * Builds raw frames from hexadecimal text fields, sends them over the application's Bluetooth
 * communication thread, and shows sent and received frames in a read-only console.
 * onsendButtonClick checks the two fields, adds a fixed prefix and a zero block around the address
 * when one is given, and passes the bytes through FrameManager.CompleteContent before sendFrame.
 * Received frames come in through handelingMessage, which cleans and prints them. A broadcast
 * receiver registered in onCreate watches for the stored device's disconnection and closes the
 * screen. The scan and configuration screens are both started with the same request code, and a
 * returned MACAddress extra fills the address field.
 */
package com.brilevo.InsTools.ExpertModePackage;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.Tools.QRCodeScanActivity;
import com.brilevo.InsTools.ZoneTuneTestActivityPackage.RecordManager;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ExpertModeActivity extends AppCompatActivity {

    private final RecordManager recordManager;

    private ArrayList<String> all_mac_addresses;
    private ArrayList<String[]> all_zone_general_information;
    private boolean isAverageChosen;

    private String selectedEmitterMacAddress;

    /**
     * Kept in a field so that onDestroy can unregister the same instance that HandleDisconnection
     * registered.
     */
    private BroadcastReceiver broadcastReceiver;

    public ExpertModeActivity(){
        recordManager=new RecordManager();

        all_mac_addresses=new ArrayList<String>();
        all_zone_general_information=new ArrayList<String[]>();

        isAverageChosen=false;


    }

    int backgroundColor;

    @ViewById
    EditText macAdressEditText;
    @ViewById
    EditText macAdressEditText2;

    @ViewById
    Button scanButton;
    /**
     * Opens the QR scanner with request code successfulConnection; the scanned address comes back
     * through onActivityResult.
     */
    @Click(R.id.scanButton)
    void onScanButtonClick(){

        Intent bluetoothIntent=new Intent(this, QRCodeScanActivity.class);
        startActivityForResult(bluetoothIntent, successfulConnection);
    }

    @ViewById
    TextView consoleText;

    @ViewById
    Button clearButton;
    @Click(R.id.clearButton)
    void onclearButtonClick(){
        consoleText.setText("");
        // With no key listener the console takes no typed input, so only the Tx and Rx lines
        // appended by code appear in it.
        consoleText.setKeyListener(null);
    }

    @ViewById
    Button sendButton;
    /**
     * Validates both fields before anything is sent; an invalid field opens a dialog and sends
     * nothing.
     */
    @Click(R.id.sendButton)
    void onsendButtonClick(){
        // A filled address field gives an addressed frame; an empty one sends the second field on
        // its own as a raw frame.
        if(macAdressEditText.getText().toString().length()!=0) {
            // The address must be exactly 8 hex digits: "0123ABCD" passes, while "0123ABC" or
            // "0123ABCG" opens the address dialog.
            if (macAdressEditText.getText().toString().matches("^[0-9a-fA-F]+$") && macAdressEditText.length()==8) {
                // The frame text needs at least one hex digit (the regex uses +) and an even
                // count: "A1B2" passes, while "A1B" or an empty field opens the frame dialog.
                if (macAdressEditText2.getText().toString().matches("^[0-9a-fA-F]+$") && macAdressEditText2.length()%2==0) {
                    byte[] macAdress = FrameManager.getInstance().hex_to_byte_ws_2(macAdressEditText.getText().toString());
                    byte[] beforeMacAdress = FrameManager.getInstance().HexStr2byte("01 04 02 01 01 0D 00");
                    byte[] afterMacAdress = FrameManager.getInstance().HexStr2byte("00 00 00 00 00 00 00 00 ");
                    byte[] message = FrameManager.getInstance().HexStr2byte(macAdressEditText2.getText().toString());
                    // Sized to the sum of the four parts, so the copies below fill it exactly with
                    // no gap.
                    byte[] incompleteContent= new byte[beforeMacAdress.length+macAdress.length+afterMacAdress.length+message.length];

                    // Offsets add up: prefix at 0, address right after the prefix, zeros after
                    // both, message last. With a 7-byte prefix and a 4-byte address, the zero
                    // block would start at index 11.
                    System.arraycopy(beforeMacAdress,0,incompleteContent,0, beforeMacAdress.length);
                    System.arraycopy(macAdress, 0, incompleteContent,beforeMacAdress.length, macAdress.length);
                    System.arraycopy(afterMacAdress,0,incompleteContent,macAdress.length+beforeMacAdress.length, afterMacAdress.length);
                    System.arraycopy(message,0,incompleteContent,macAdress.length+beforeMacAdress.length+afterMacAdress.length, message.length);

                    // Only the completed content is handed to the communication thread; sendFrame
                    // reports by its boolean whether the frame went out.
                    byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);
                    boolean result = BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);
                    if (result == true) {
                        // The console shows the bytes before CompleteContent, not the completed
                        // frame, and shows nothing when sendFrame returns false.
                        consoleText.append("Tx: " + FrameManager.getInstance().byteArrayToHexString(incompleteContent).toUpperCase()+"\n");
                    }
                }
                else {

                    Log.i("#### KHN DEBUG ####", "ExpertModeActivity - WRONG HEX FORMAT for macAdressEditText2");
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog does not close the activity, so the user can correct the
                            // field and send again.
                            setResultToValue(RESULT_CANCELED);
                        }
                    };
                    // Pressing OK only sets RESULT_CANCELED, and the typed text stays in place.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
                    dialogBuilder.setTitle("Frame format is not correct");
                    dialogBuilder.setMessage("You must enter a valid hexadecimal frame");
                    dialogBuilder.setPositiveButton("OK", listener);

                    dialogBuilder.create().show();
                }
            }
            else {
                Log.i("#### KHN DEBUG ####", "ExpertModeActivity - WRONG HEX FORMAT for macAdressEditText");
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResultToValue(RESULT_CANCELED);
                    }
                };
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
                dialogBuilder.setTitle("Device MAC address format is not correct");
                dialogBuilder.setMessage("You must enter a valid hexadecimal MAC address");
                dialogBuilder.setPositiveButton("OK", listener);

                dialogBuilder.create().show();
            }
        }
        else {
            // Example: with the address field empty and "0A0B" in the frame field, the two parsed
            // bytes go straight to CompleteContent, with no prefix or zero block.
            if (macAdressEditText2.getText().toString().matches("^[0-9a-fA-F]+$") && macAdressEditText2.length()%2==0) {
                byte[] message = FrameManager.getInstance().HexStr2byte(macAdressEditText2.getText().toString());

                byte[] content = FrameManager.getInstance().CompleteContent(message);
                boolean result = BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content);


                if (result == true) {
                    // Logs the message bytes as typed (upper case), again only after a send that
                    // succeeded.
                    consoleText.append("Tx: " + FrameManager.getInstance().byteArrayToHexString(message).toUpperCase()+"\n");
                }
            } else {
                Log.i("#### KHN DEBUG ####", "ExpertModeActivity - WRONG HEX FORMAT for macAdressEditText2");
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResultToValue(RESULT_CANCELED);
                    }
                };
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
                dialogBuilder.setTitle("Frame format is not correct");
                dialogBuilder.setMessage("You must enter a valid hexadecimal frame");
                dialogBuilder.setPositiveButton("OK", listener);

                dialogBuilder.create().show();
            }
        }
    }

    @ViewById
    Button listButton;

    @ViewById
    CoordinatorLayout myCoordinatorLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expertmode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Expert Mode");
        setSupportActionBar(toolbar);
        HandleDisconnection();

        backgroundColor= myCoordinatorLayout.getDrawingCacheBackgroundColor();


        // Registers this screen with the application under the generated subclass name
        // "ExpertModeActivity_", not under this class's own name.
        BluetoothApplication.getInstance().setCurrentUIContext(ExpertModeActivity.this);
        BluetoothApplication.getInstance().setCurrentActivityName("ExpertModeActivity_");

        // Puts the cursor after any text already in the address field.
        macAdressEditText.setSelection(macAdressEditText.getText().length());
        stopLoading();

        consoleText.append("Ready !\n");

        consoleText.setKeyListener(null);

    }

    /**
     * Hides the soft keyboard when the user taps outside the focused text field.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Both the visible rectangle and the raw coordinates are in screen terms, so a tap
                // inside the field keeps focus and the keyboard.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // Always passed on, so the tap still reaches the view under the finger after the keyboard
        // is hidden.
        return super.dispatchTouchEvent( ev );
    }


    /**
     * Takes the device stored in the application at this point; later disconnections are compared
     * against this reference.
     */
    private void HandleDisconnection(){
        // In case of a device disconnection from this application
        final BluetoothDevice myDevice=BluetoothApplication.getInstance().getMyBluetoothDevice();

        IntentFilter AclDisconnectRequestedIntentFilter=new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

        IntentFilter AclDisconnectedIntentFilter=new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);


        broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closes the client thread if one exists, then sets RESULT_CANCELED and
                        // finishes, which returns the user to the previous screen.
                        if(BluetoothApplication.getInstance().getMyClientTread()!=null)
                            BluetoothApplication.getInstance().getMyClientTread().closing();
                        setResultToValue(RESULT_CANCELED);
                        ExpertModeActivity.this.finish();
                    }
                };
                // Both filters deliver to this receiver, but only a completed disconnection of the
                // device stored when the screen opened opens the dialog. A disconnect request, or
                // another device's (a headset) disconnection, is received and ignored.
                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(myDevice)) {
                    // Clearing the stored device also stops onBackPressed from reporting RESULT_OK
                    // afterwards.
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);

                    final AlertDialog.Builder acl_disconnected_builder = new AlertDialog.Builder(ExpertModeActivity.this,  R.style.AlertDialogBrilevoStyle);
                    acl_disconnected_builder.setTitle("Bluetooth disconnection");
                    acl_disconnected_builder.setMessage("You have been disconnected from the other device. We will redirect you to the menu.");
                    acl_disconnected_builder.setPositiveButton("Ok", listener);
                    AlertDialog alert = acl_disconnected_builder.create();
                    alert.show();
                }

            }
        };


        // One receiver instance with two registrations; the single unregisterReceiver call in
        // onDestroy removes both.
        registerReceiver(broadcastReceiver, AclDisconnectRequestedIntentFilter);
        registerReceiver(broadcastReceiver, AclDisconnectedIntentFilter);
    }

    /**
     * Entry point for incoming bytes: FrameManager.cleanFrame processes them first, then they are
     * printed in upper-case hex and the loading panel is hidden.
     */
    public void handelingMessage(byte[] messageByte){

        byte[] cleanedMessageByte=FrameManager.getInstance().cleanFrame(messageByte);

        consoleText.append("Rx: " + FrameManager.getInstance().byteArrayToHexString(cleanedMessageByte).toUpperCase()+"\n");
        stopLoading();
    }

    // For the loading
    @ViewById
    TextView informationTextView;
    @ViewById
    TextView emptyTextView;

    /**
     * Shows the loading panel with the given text; stopLoading hides it again.
     */
    public void startLoading(String content){
        informationTextView.setText(content);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    public void stopLoading(){
        // INVISIBLE hides the panel but keeps its space in the layout; onCreate calls this so the
        // panel starts hidden.
        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
    }

    /**
     * With a stored device the result is RESULT_OK. Otherwise the result keeps any earlier value,
     * such as RESULT_CANCELED from a dialog. super.onBackPressed runs in both cases.
     */
    public void onBackPressed(){
        if(BluetoothApplication.getInstance().getMyBluetoothDevice()!=null){
            // RESULT_OK is set only while a device is still stored.
            setResultToValue(RESULT_OK);
            this.finish();
        }
        super.onBackPressed();

    }

    @ViewById
    TextView zonTextView;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_modem_config) {

            // Uses the same request code as the QR scan, so this screen's result goes through the
            // same check in onActivityResult.
            Intent bluereadconfigIntent=new Intent(this, BluereadConfigurationActivity_.class);
            startActivityForResult(bluereadconfigIntent,successfulConnection);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // Sets this screen as the application's current context and name again each time it comes
        // back to the front, for example after the scan or configuration screen closes.
        BluetoothApplication.getInstance().setCurrentUIContext(ExpertModeActivity.this);
        BluetoothApplication.getInstance().setCurrentActivityName("ExpertModeActivity_");

        super.onResume();
    }

    /**
     * Gives the anonymous dialog listeners one named method for setting the activity result.
     */
    public void setResultToValue(int i){
        super.setResult(i);
    }

    @Override
    protected void onDestroy() {
        // Guards against a receiver that was never created.
        if(broadcastReceiver!=null)
            unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Request code for both launched screens; onActivityResult also compares the returned result
     * code with this value.
     */
    int successfulConnection = 1;

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == successfulConnection){
            // The result code must equal 1 (Activity.RESULT_FIRST_USER), not RESULT_OK (-1), for
            // the MACAddress extra to be read into the address field.
            if(resultCode == successfulConnection){
                String QRCodeMACAddress = data.getStringExtra("MACAddress");
                macAdressEditText.setText(QRCodeMACAddress);
            }

        }
    }

}
