/*
 * Sends a Retrieve Log request to a device whose 8-hex-digit MAC is typed or scanned, rebuilds the
 * log records from its single-frame or multiframe answers, and exports them as a shared CSV file.
 * The launch button builds the request frame and passes it to the shared Bluetooth communication
 * thread. Each answer frame goes to handelingMessage, which fills the shared header fields
 * (MACAddress, productType, STATUS, REC_SIZE, TOTAL_REC_READ) and the CompleteLog buffer;
 * handleRetrieveLogAnswer then shows a summary. The export button turns those same fields into CSV
 * rows, so it is only meaningful after an answer has arrived. The checkbox handlers set Mode,
 * Separator and numberOfLogs, which are read when the next frame is sent or the next file is
 * written.
 */
package com.brilevo.InsTools.LogExportPackage;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.Tools.QRCodeScanActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

    @EActivity
    public class LogExportActivity extends AppCompatActivity {
         @ViewById Button ExportButton;

         @ViewById LinearLayout ResultLayout;
         @ViewById TextView RecordTypeText;
         @ViewById TextView RecordSizeText;
         @ViewById TextView NumberRecordsText;

         @ViewById CheckBox checkBoxComma;
         @ViewById CheckBox checkBoxSemicolon;
         @ViewById CheckBox checkBoxTab;
        @ViewById
        CheckBox checkBoxFast;

         @ViewById CheckBox checkBoxMostRecent;
         @ViewById CheckBox checkBoxUnread;

         @ViewById
        EditText macAdressEditText2;
         @ViewById CheckBox checkBoxALL;
         @ViewById CheckBox checkBoxText;

         @ViewById EditText macAdressEditText;
         @ViewById Button scanButton;
         @ViewById Button launchButton;

         @ViewById TextView informationTextView;


         /**
          * Request code used for both the QR scan and the configuration screen; onActivityResult
          * compares against the literal 1, which equals this value.
          */
         int successfulConnection = 1;
         /**
          * Mode byte placed in the request; its default of 2 is the value the "unread" checkbox
          * sets, and the "most recent" checkbox sets 0.
          */
         byte Mode=2;
         /**
          * Four zero bytes sent as the start number field of every request; nothing in this class
          * changes them.
          */
         byte[] Start_NB = {0,0,0,0};
         /**
          * Requested number of logs, written big-endian into the last two bytes of the request;
          * the "ALL" checkbox sets it to 0.
          */
         short numberOfLogs= 0;

         String MACAddress="";
         String productType="";
         /**
          * Header values taken from the answer's first frame; createCSVFromZoneArrayList reads
          * them, so they must come from the same answer as CompleteLog.
          */
         int FIRST_REC_NB=0;
         int STATUS=0;
         int REC_SIZE=0;
         int TOTAL_REC_READ=0;
         int multiframe_nbr=0;
         /**
          * Concatenated record bytes; each multiframe allocates a larger array and copies the
          * previous content, keeping CompleteLogTemp as the old array during the copy.
          */
         byte[] CompleteLog;
         byte[] CompleteLogTemp;
         /**
          * True while the next 0x86 frame with 0x88 at index 21 is to be treated as the start of a
          * multiframe answer; set false after that frame and back to true when an answer ends or
          * fails.
          */
         boolean first_multiframe=true;
         int indice;
         PrintWriter printWriter;
         StringBuilder stringBuilder;
         File csvFile;
         /**
          * Field separator for the CSV; the three separator checkboxes set ",", ";" or a tab.
          */
         String Separator = ",";


        /**
         * The scan activity's answer comes back in onActivityResult, which copies the "MACAddress"
         * extra into the MAC field.
         */
        @Click(R.id.scanButton)
        void onScanButtonClick() {
            Intent bluetoothIntent = new Intent(this, QRCodeScanActivity.class);
            startActivityForResult(bluetoothIntent, successfulConnection);
        }


         @Click(R.id.launchButton)
         void onLaunchButtonClick() {
            // Only exactly eight hex digits, upper or lower case, pass; "0a1B2c3D" passes, while
            // seven digits or a "G" opens the format dialog below.
            if (macAdressEditText.getText().toString().length()==8 && macAdressEditText.getText().toString().matches("^[0-9a-fA-F]+$")){

                ResultLayout.setVisibility(View.INVISIBLE);
                byte[] beforeMacAdress;
                // The fast and normal prefixes differ in length (16 and 10 bytes), so every
                // following offset is computed from beforeMacAdress.length instead of being fixed.
                if(checkBoxFast.isChecked()){
                    beforeMacAdress = new byte[]{0x01, 0x04, 0x02, 0x04, 0x27, 0x01, 0x10, 0x00, 0x01, 0x01, 0x1E, 0x01, 0x03, 0x01, 0x0D, 0x00};
                }else{
                    beforeMacAdress = new byte[]{0x01, 0x04, 0x02, 0x02, 0x1E, 0x01, 0x03, 0x01, 0x0D, 0x00};
                }
                // The MAC text is converted to bytes and inserted right after the prefix.
                byte[] macAdress = FrameManager.getInstance().hex_to_byte_ws_2(macAdressEditText.getText().toString());
                byte[] afterMacAdress = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                        0x01, 0x02,0x02, 0x08,0x00};
                // Mode is wrapped in a one-byte array so it can be copied with System.arraycopy
                // like the other parts.
                byte[] ModeArray = new byte[]{Mode};

                try{
                    // With "ALL" checked numberOfLogs keeps its current value, which the ALL
                    // checkbox handler sets to 0; otherwise new Short accepts only -32768 to
                    // 32767, and any other or non-numeric text throws and shows the dialog without
                    // sending.
                    if(!checkBoxALL.isChecked())
                    numberOfLogs = new Short(macAdressEditText2.getText().toString());
                } catch (Exception e){
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResultToValue(RESULT_CANCELED);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                    builder.setTitle("Number format is not correct");
                    builder.setMessage("You must enter a valid number (< 65535)");
                    builder.setPositiveButton("OK", dialogClickListener);
                    builder.create().show();

                    return;
                }

                // ByteBuffer writes big-endian by default, so 300 becomes the bytes 0x01, 0x2C.
                byte[] numberData = ByteBuffer.allocate(2).putShort(numberOfLogs).array();
                // The request is the concatenation, in this order, of prefix, MAC, the fixed
                // 13-byte block, Mode, Start_NB and the two count bytes; each arraycopy below
                // starts where the previous parts end.
                byte[] incompleteContent = new byte[beforeMacAdress.length + macAdress.length +afterMacAdress.length+ModeArray.length+Start_NB.length + numberData.length];

                System.arraycopy(beforeMacAdress, 0, incompleteContent, 0, beforeMacAdress.length);
                System.arraycopy(macAdress, 0, incompleteContent, beforeMacAdress.length, macAdress.length);
                System.arraycopy(afterMacAdress,0,incompleteContent, (beforeMacAdress.length+macAdress.length),afterMacAdress.length);
                System.arraycopy(ModeArray,0,incompleteContent, (beforeMacAdress.length+macAdress.length+afterMacAdress.length),ModeArray.length);
                System.arraycopy(Start_NB,0,incompleteContent, (beforeMacAdress.length+macAdress.length+afterMacAdress.length+ModeArray.length),Start_NB.length);
                System.arraycopy(numberData,0,incompleteContent, (beforeMacAdress.length+macAdress.length+afterMacAdress.length+ModeArray.length+Start_NB.length),numberData.length);
                // FrameManager completes the raw content into the frame that is actually sent.
                byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

                // The toast and loading panel appear only when sendFrame reports success; on
                // failure nothing is shown here.
                if(BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
                    Toast.makeText(LogExportActivity.this, "Sending Retrieve Log frame...", Toast.LENGTH_SHORT).show();
                    // The loading panel stays visible until handelingMessage calls stopLoading on
                    // the last frame, on an error, or on a non-RF frame.
                    startLoading("Waiting for device "+FrameManager.getInstance().byteArrayToHexString(macAdress).toUpperCase()+" answer");
                }

            }
            else {
                // Reached when the MAC text is not exactly eight hex characters; no frame is sent.
                Log.i("#### APP DEBUG ####", "WRONG HEX FORMAT");
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultToValue(RESULT_CANCELED);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                builder.setTitle("Device MAC address format is not correct");
                builder.setMessage("You must enter a valid hexadecimal MAC address");
                builder.setPositiveButton("Ok", dialogClickListener);
                builder.create().show();
            }
        }

         @Click(R.id.ExportButton)
         void onExportButtonClick() {
             // requestPermissions returns at once: without the grant, the export runs again from
             // the user's answer in onRequestPermissionsResult.
             if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                 checkWriteExternalStoragePermission();
                 return;
             }
            // Rebuilds the file on every click from the current fields and Separator, so a new
            // timestamped file is created each time.
            createCSVFromZoneArrayList();

            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TOP is set on the share intent
            // itself, before the chooser wraps it.
            intentShareFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // createCSVFromZoneArrayList can fail before the file exists; in that case its own
            // dialog has already been shown and nothing is shared.
            if(csvFile.exists()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkURI = FileProvider.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", csvFile);
                    intentShareFile.setDataAndType(apkURI, "text/csv");
                    intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, apkURI);
                } else {
                    // Below Android N the plain file Uri is passed directly.
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile));
                    intentShareFile.setDataAndType(Uri.fromFile(csvFile),"text/csv");
                }

                try {
                    startActivity(Intent.createChooser(intentShareFile, "Share your results"));
                } catch (Exception exp) {
                    Log.i("#### APP DEBUG ####", "EXPORT BUTTON PUSHED - EXCEPTION : " + exp.toString());
                    Toast.makeText(this, "The logs could not be shared", Toast.LENGTH_SHORT).show();
                }
            }
         }

        /**
         * Together with oncheckBoxTextClick this works like a radio pair: clicking either one
         * always leaves it checked and the other unchecked.
         */
        @Click(R.id.checkBoxALL)
        void oncheckBoxALLClick() {
            checkBoxALL.setChecked(true);
            checkBoxText.setChecked(false);
            macAdressEditText2.setEnabled(false);
            numberOfLogs=0;
        }

        /**
         * Selecting a typed count enables the number field and tries to read it at once; an empty
         * or invalid field leaves numberOfLogs unchanged, and onLaunchButtonClick reads the field
         * again anyway.
         */
        @Click(R.id.checkBoxText)
        void oncheckBoxTextClick() {
            checkBoxALL.setChecked(false);
            checkBoxText.setChecked(true);
            macAdressEditText2.setEnabled(true);
            try{
            numberOfLogs = new Short(macAdressEditText2.getText().toString());
            } catch (Exception e){

            }
        }

        /**
         * The three separator checkboxes form a radio group; the one clicked stays checked even
         * when it was already checked.
         */
        @Click(R.id.checkBoxComma)
        void oncheckBoxCommaClick() {
            checkBoxComma.setChecked(true);
            checkBoxSemicolon.setChecked(false);
            checkBoxTab.setChecked(false);
            Separator=",";
        }

        @Click(R.id.checkBoxSemicolon)
        void oncheckBoxSemicolonClick() {
            checkBoxComma.setChecked(false);
            checkBoxSemicolon.setChecked(true);
            checkBoxTab.setChecked(false);
            Separator=";";
        }

        @Click(R.id.checkBoxTab)
        void oncheckBoxTabClick() {
            checkBoxComma.setChecked(false);
            checkBoxSemicolon.setChecked(false);
            checkBoxTab.setChecked(true);
            Separator="\t";
        }


        /**
         * Mode is read only when the next request is built, so changing it has no effect on an
         * answer already being received.
         */
        @Click(R.id.checkBoxMostRecent)
        void oncheckBoxMostRecentClick() {
            checkBoxMostRecent.setChecked(true);
            checkBoxUnread.setChecked(false);
            Mode=0;
        }

        @Click(R.id.checkBoxUnread)
        void oncheckBoxUnreadClick() {
            checkBoxMostRecent.setChecked(false);
            checkBoxUnread.setChecked(true);
            Mode=2;
        }








        // ####################################
        // ==== USEFUL ACTIVITY FUNCTIONS ===
        // ####################################
        @Override
        public boolean dispatchTouchEvent (MotionEvent ev) {
            // Only a touch starting outside the focused EditText's on-screen rectangle clears
            // focus and hides the soft keyboard; touches inside it are left alone.
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);

                    // getRawX and getRawY are screen coordinates, matching the global rectangle
                    // from getGlobalVisibleRect.
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            // The event is always passed on, so the touched view still gets its click.
            return super.dispatchTouchEvent(ev);
        }

        // ##############
        // ## MENUS ###
        /// ############
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {

                // The configuration screen is started with the same request code as the QR scan;
                // its result only fills the MAC field if it returns result code 1 with a
                // "MACAddress" extra.
                case R.id.action_modem_config:
                    Intent bluereadconfigIntent = new Intent(this, BluereadConfigurationActivity_.class);
                    startActivityForResult(bluereadconfigIntent, successfulConnection);
                    return true;
                default:
                    return super.onOptionsItemSelected(menuItem);
            }
        }

        // #######################################
        // ==== ACTIVITY EVENTS / BROADCASTS ===
        // #######################################
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Initialization Function
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_log_export);


            // Managing toolbar
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // The title is set after the first setSupportActionBar call and the toolbar is
            // attached again, so the action bar takes up the new title.
            setSupportActionBar(toolbar);
            toolbar.setTitle("Log Export");
            setSupportActionBar(toolbar);

            // Registers the disconnection receiver for the device connected at this moment;
            // onDestroy unregisters it.
            HandleDisconnection();

            // Registers this activity as the current UI context; onResume does the same again
            // after returning from another screen.
            BluetoothApplication.getInstance().setCurrentUIContext(this);
            BluetoothApplication.getInstance().setCurrentActivityName("LogExportActivity_");

            // Hides the loading panel, which stays hidden until a request is sent.
            stopLoading();
        }



        @Override
        public void onBackPressed() {
            // With a connected device the result is set to RESULT_OK and the activity finishes;
            // super.onBackPressed still runs in both cases.
            if (BluetoothApplication.getInstance().getMyBluetoothDevice() != null) {
                setResultToValue(RESULT_OK);
                finish();
            }
            super.onBackPressed();
        }

        /**
         * One receiver registered with two filters; a single unregisterReceiver call removes it
         * for both.
         */
        private BroadcastReceiver broadcastReceiver;

        @Override
        protected void onDestroy() {
            // The null check covers an onDestroy reached before HandleDisconnection assigned the
            // receiver.
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }
            super.onDestroy();
        }


        /**
         * Public wrapper so the dialog listeners and anonymous classes can set the activity
         * result.
         */
        public void setResultToValue(int result) {
            super.setResult(result);
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent Data) {
            // Fills the MAC address field from a QR code scan result
            super.onActivityResult(requestCode, resultCode, Data);
            // 1 is the successfulConnection request code; the result code must also be 1 for the
            // scanned MAC to be used.
            if ((requestCode == 1) && (resultCode == 1)) {
                // Get QR DATA
                String QRCodeMACAddress = Data.getStringExtra("MACAddress");
                macAdressEditText.setText(QRCodeMACAddress);

            }
        }


        @Override
        protected void onResume() {
            // Always sets UI Context and Activity Name
            BluetoothApplication.getInstance().setCurrentUIContext(this);
            BluetoothApplication.getInstance().setCurrentActivityName("LogExportActivity_");
            super.onResume();
        }

        // #######################
        // ==== LOADING FILTER ===
        // #######################

        public void startLoading(String infoText) {
            // The loading panel is looked up by id each time rather than held in a field.
            informationTextView.setText(infoText);
            findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        }


        public void stopLoading(){
            findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
        }


        // ############################
        //    ===== BLUETOOTH FILTER ===
        // ############################

        // -- BroadcastReceiver---
        private void HandleDisconnection() {
            // The device is captured once, when the receiver is built in onCreate; a device
            // connected later is not compared against.
            final BluetoothDevice currentDevice = BluetoothApplication.getInstance().getMyBluetoothDevice();
            // Both disconnection actions are registered, but only ACTION_ACL_DISCONNECTED opens
            // the dialog; a disconnect request alone does nothing here.
            final IntentFilter ACL_Disconnect_req_filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            final IntentFilter ACL_Disconnect_filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // We use the same receiver for both Deconnections operations
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ### Use action to differentiate your broadcast receivers ####
                    String action = intent.getAction();

                    // Closes the client thread if there is one, then ends this activity with
                    // RESULT_CANCELED.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (BluetoothApplication.getInstance().getMyClientTread() != null) {
                                BluetoothApplication.getInstance().getMyClientTread().closing();
                            }
                            setResultToValue(RESULT_CANCELED);
                            finish();
                        }
                    };

                    // When disconnection occurs sets the result of the current activity and finishes the activity
                    // (the current device's only; another device's, such as a headset's, is ignored)
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(currentDevice)) {
                        // The shared device is cleared before the dialog appears, so onBackPressed
                        // no longer sees a connected device.
                        BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(LogExportActivity.this,R.style.AlertDialogBrilevoStyle);
                        builder.setTitle("Bluetooth disconnection");
                        builder.setMessage("You have been disconnected from the other device. We will redirect you to the menu.");
                        builder.setPositiveButton("Ok", dialogClickListener);
                        builder.create().show();
                    }
                }
            };


            // Registers for both events
            registerReceiver(broadcastReceiver, ACL_Disconnect_req_filter);
            // The second registration adds the other filter to the same receiver object.
            registerReceiver(broadcastReceiver, ACL_Disconnect_filter);
        }

        public void handelingMessage(byte[] arrivingMessage) {
            // Assembles the log records from single and multiframe Retrieve Log answers
            byte[] cleanMessage = FrameManager.getInstance().cleanFrame(arrivingMessage);

            // Frames that ErrorManager does not accept as RF frames go to the last branch, which
            // resets the multiframe state and hides the loading panel.
            if(ErrorManager.getInstance().isFrameRFFrame(cleanMessage, this)) {
                try {
                    // The conditions use & rather than &&, so every index named is read; a frame
                    // too short for any of them throws ArrayIndexOutOfBoundsException, which the
                    // catch below turns into a dialog.
                    if (((cleanMessage[0] == 0x01) & (cleanMessage[1] == 0x03) & (cleanMessage[2] == 0x07))) {
                        // A frame starting 0x01 0x03 0x07 announces a multiframe answer; byte 3 is
                        // read unsigned, so 0xC8 gives 200.
                        multiframe_nbr = cleanMessage[3] & 0xFF;
                        informationTextView.setText("Received " + multiframe_nbr + " answers" + "\n" + "Waiting for multiframes...");
                    }
                    // ## SINGLEFRAME ANSWER OR ERROR ###########################################
                    else if (((cleanMessage[2] == (byte) 0x82) & (cleanMessage[19] == (byte) 0x88))) {
                       // A single-frame answer with 0xFF at index 20 means the device returned no
                       // logs or rejected the request; the header fields and CompleteLog are not
                       // changed.
                       if(cleanMessage[20] == (byte)0xff) {
                           /// ### ERROR CASE : NO LOG TO SEND / ERROR WHEN RECEIVING REQUESTER ### ///
                           DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                        setResultToValue(RESULT_CANCELED);
                               }
                          };
                           AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                           builder.setTitle("No logs or ERROR");
                           builder.setMessage("No logs returned or an error occured in request frame");
                           builder.setPositiveButton("OK", dialogClickListener);
                           builder.create().show();
                           stopLoading();
                           // Reset so the next 0x86 frame with its marker starts a new multiframe
                           // answer.
                           first_multiframe=true;
                       }
                       else {
                           // The header layout is MAC at 12 to 15, product type at 17 and 18, the
                           // 0x88 marker at 19, first record number at 20 to 23, STATUS at 24,
                           // REC_SIZE at 25 and total records at 26 to 29.
                           productType = "0x" + FrameManager.getInstance().byteToHexString(cleanMessage[17]) + FrameManager.getInstance().byteToHexString(cleanMessage[18]);
                           byte[] MACAddressTemp = new byte[4];
                           System.arraycopy(cleanMessage, 12, MACAddressTemp, 0, 4);
                           MACAddress = FrameManager.getInstance().byteArrayToHexString(MACAddressTemp).toUpperCase();
                           byte[] temp_FIRST_REC_NB = new byte[4];
                           System.arraycopy(cleanMessage,20, temp_FIRST_REC_NB,0,4);
                           FIRST_REC_NB = FrameManager.getInstance().bytesToInteger2(temp_FIRST_REC_NB);
                           STATUS = cleanMessage[24] &0xFF;
                           REC_SIZE = cleanMessage[25] & 0xFF;
                           byte[] temp_TOTAL_REC_READ = new byte[4];
                           System.arraycopy(cleanMessage,26, temp_TOTAL_REC_READ,0,4);
                           TOTAL_REC_READ = FrameManager.getInstance().bytesToInteger2(temp_TOTAL_REC_READ);
                           // The product is computed as a long so a large TOTAL_REC_READ times
                           // REC_SIZE cannot overflow an int.
                           long declaredLogSize = (long) TOTAL_REC_READ * REC_SIZE;
                           // Bytes after the 30-byte header; a frame shorter than 30 gives 0
                           // instead of a negative length.
                           int payloadLength = Math.max(0, cleanMessage.length - 30);
                           // The buffer takes the smaller of the declared size and the bytes
                           // present. With 3 records of 8 bytes, 24 are declared; a 50-byte frame
                           // has only 20 payload bytes, so 20 are kept.
                           CompleteLog = new byte[(int) Math.max(0L, Math.min(declaredLogSize, (long) payloadLength))];

                           // Records start at 19+1+4+1+1+4 = 30; the copy fills the buffer sized
                           // above.
                           System.arraycopy(cleanMessage, 30, CompleteLog , 0 , CompleteLog.length);
                           // The argument passed here is not read; the summary comes from the
                           // fields set above.
                           handleRetrieveLogAnswer(CompleteLog);
                           stopLoading();
                           first_multiframe=true;
                       }
                    }
                    // ## LAST MULTIFRAME ###########################################
                    else if (cleanMessage[2] == (byte) 0x82) {
                        // CONCATENATE PAYLOADS
                    informationTextView.setText("Receiving payload " + multiframe_nbr+" / " + multiframe_nbr);
                        // A 0x82 frame without the 0x88 marker at 19 is the final frame;
                        // everything from index 19 on is payload and is appended to the buffer
                        // started by the first multiframe.
                        CompleteLogTemp = CompleteLog;
                        // A 40-byte final frame adds 40 - 19 = 21 bytes to the existing buffer.
                        CompleteLog = new byte[CompleteLog.length + cleanMessage.length-19];
                        System.arraycopy(CompleteLogTemp,0, CompleteLog, 0, CompleteLogTemp.length);
                        System.arraycopy(cleanMessage, 19, CompleteLog , CompleteLogTemp.length ,cleanMessage.length-19);
                        Log.i("#### APP DEBUG ####", "LAST MULTIFRAME");

                        // Only the summary is shown here; the CSV is built later, on the export
                        // button, from this buffer.
                        handleRetrieveLogAnswer(CompleteLog);

                        stopLoading();
                        // Ready for the next answer to begin with its own first multiframe.
                        first_multiframe=true;
                    }

                    // ## FIRST MULTIFRAME ANSWER ###########################################
                     else if (((cleanMessage[2] == (byte) 0x86) & (cleanMessage[21] == (byte) 0x88) & (first_multiframe))) {
                        // In a first multiframe the header is shifted by two bytes from the
                        // single-frame layout: marker at 21, first record number at 22 to 25,
                        // STATUS at 26, REC_SIZE at 27 and total records at 28 to 31.
                        byte[] MACAddressTemp = new byte[4];
                        System.arraycopy(cleanMessage, 12, MACAddressTemp, 0, 4);
                        MACAddress = FrameManager.getInstance().byteArrayToHexString(MACAddressTemp);
                        productType = "0x" + FrameManager.getInstance().byteToHexString(cleanMessage[17]) + FrameManager.getInstance().byteToHexString(cleanMessage[18]);
                        byte[] temp_FIRST_REC_NB = new byte[4];
                        // The first multiframe replaces CompleteLog, discarding any earlier
                        // answer's records.
                        System.arraycopy(cleanMessage,22,temp_FIRST_REC_NB,0,4);
                        FIRST_REC_NB = FrameManager.getInstance().bytesToInteger2(temp_FIRST_REC_NB);
                        STATUS = cleanMessage[26] &0xFF;
                        REC_SIZE = cleanMessage[27] & 0xFF;
                        byte[] temp_TOTAL_REC_READ = new byte[4];
                        System.arraycopy(cleanMessage,28, temp_TOTAL_REC_READ,0,4);
                        TOTAL_REC_READ = FrameManager.getInstance().bytesToInteger2(temp_TOTAL_REC_READ);

                    // 19 + 2 + 1 + 4 + 1 + 1 + 4 = 32 header bytes, matching the copy offset
                    // below; a 100-byte frame gives 68 record bytes.
                    CompleteLog = new byte[cleanMessage.length-19-2-1-4-1-1-4];

                        // A frame shorter than 32 bytes makes the length negative, and the
                        // NegativeArraySizeException on the line above is not caught by this
                        // method.
                        System.arraycopy(cleanMessage, 32 , CompleteLog , 0 , cleanMessage.length -19-2-1-4-1-1-4);
                        Log.i("#### APP DEBUG ####","FIRST MULTIFRAME WITH REC_SIZE = " + REC_SIZE + " / TOTAL_REC_READ = " + TOTAL_REC_READ);
                        // Further 0x86 frames, even ones with 0x88 at 21, now go to the
                        // middle-frame branch.
                        first_multiframe=false;
                    }
                    // ## MULTIFRAME ANSWER ###########################################
                    else if (cleanMessage[2] == (byte) 0x86) {
                        // Byte 19 is this frame's index and byte 20 the frame count, both read
                        // unsigned for the progress text.
                        multiframe_nbr = cleanMessage[20] & 0xff;
                        informationTextView.setText("Receiving payload " + (cleanMessage[19] & 0xff) + " / " + multiframe_nbr );
                        CompleteLogTemp = CompleteLog;
                        // Middle frames carry 21 header bytes, so a 60-byte frame appends 60 - 21
                        // = 39 bytes.
                        CompleteLog = new byte[CompleteLog.length + cleanMessage.length-19-2];
                        System.arraycopy(CompleteLogTemp,0, CompleteLog, 0, CompleteLogTemp.length);
                        System.arraycopy(cleanMessage, 21, CompleteLog , CompleteLogTemp.length ,cleanMessage.length-19-2);
                        Log.i("#### APP DEBUG ####", "MULTIFRAME BUT NOT THE FIRST");
                    }
                } catch(ArrayIndexOutOfBoundsException exp){
                        // Any short or malformed frame lands here; the partly built buffer is left
                        // as it is, and the flag reset lets the next first multiframe start over.
                        Log.i("#### APP DEBUG ####",exp.toString());
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResultToValue(RESULT_CANCELED);
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                            builder.setTitle("Something went wrong during Log Export");
                            builder.setMessage("Please retry or contact ACME-DEVICES support with the following information ;\n"+exp.toString());
                            builder.setPositiveButton("OK", dialogClickListener);
                            builder.create().show();
                            stopLoading();
                            first_multiframe=true;
            } catch(OutOfMemoryError exp){
                    // Growing CompleteLog one frame at a time copies the whole buffer each time,
                    // so a very large answer can run out of memory; the user is asked to request
                    // fewer logs.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResultToValue(RESULT_CANCELED);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                    builder.setTitle("Out of memory");
                    builder.setMessage("Please reduce number of logs to retrieve");
                    builder.setPositiveButton("OK", dialogClickListener);
                    builder.create().show();
                    stopLoading();
                }
                } else { // Not an RF frame
                    // Any frame not recognised as RF ends the wait and resets the multiframe
                    // state.
                    stopLoading();
                    first_multiframe=true;
                    Log.i("#### APP DEBUG ####", "ELSE IN LOGEXPORTACTIVITY HANDELING MESSAGE");


                }
             }

        /**
         * STATUS bit 1 (value 2) is checked before bit 0, so STATUS 3 is reported as AutoTS; these
         * labels come only from the fields set by handelingMessage.
         */
        protected void handleRetrieveLogAnswer(byte[] arrivingMessage) {
            // Shows the type, size and number of the retrieved records
            ResultLayout.setVisibility(View.VISIBLE);

            if((STATUS & 2)==2){
                RecordTypeText.setText("Type of records = AutoTS");
            }
            else if ((STATUS & 1)==1){
                RecordTypeText.setText("Type of records = Periodic");
            }
            else {
                RecordTypeText.setText("Type of records = Other");
            }
            // REC_SIZE includes the 4-byte timestamp, which createCSVFromZoneArrayList splits off
            // each record.
            RecordSizeText.setText("Record size = " + REC_SIZE + " (RTC incl.)");
            NumberRecordsText.setText("Number of records = " + TOTAL_REC_READ);

        }


        public String getCSVFileName(){

            String csvFileName;



                // The name starts with "/" because it is joined directly to the external storage
                // path; an empty MACAddress, before any answer, gives "/export-_".
                csvFileName = "/export-" + MACAddress + "_";



            // The pattern puts colons in the time part, which becomes part of the file name; the
            // default locale is used.
            String date = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(Calendar.getInstance().getTime());
            csvFileName+=date;

            return(csvFileName + ".csv");

        }

        public void createCSVFromZoneArrayList(){
                try{
                    // Each call creates a new file named after the current second, so two exports
                    // within the same second reuse the same name.
                    csvFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+getCSVFileName());
                    csvFile.setReadable(true);
                    csvFile.setWritable(true);
                    // PrintWriter creates or truncates the file; a path that cannot be opened
                    // throws FileNotFoundException, handled by the first catch.
                    printWriter = new PrintWriter(csvFile);
                    stringBuilder = new StringBuilder();

                    stringBuilder.append("Product Type");
                    stringBuilder.append(Separator);
                    stringBuilder.append("Device Address");
                    stringBuilder.append(Separator);
                    stringBuilder.append("TimeStamp (Hex format)");
                    stringBuilder.append(Separator);
                    stringBuilder.append("TimeStamp (Readable format)");
                    stringBuilder.append(Separator);
                    stringBuilder.append("Log");

                    stringBuilder.append("\n");

                // Only AutoTS answers produce data rows; for any other STATUS the file contains
                // the header line alone.
                if((STATUS & 2)==2){ // AutoTS records: 4-byte timestamp followed by the record

                            // indice is a field, not a local, so after the loop or an exception it
                            // holds the index of the last record reached.
                            for(indice=0; indice<TOTAL_REC_READ ; indice++){
                                byte[] TimeStampTemp = new byte[4];
                                // A REC_SIZE below 4 makes this length negative; the
                                // NegativeArraySizeException goes to the generic catch and no rows
                                // are written.
                                byte[] RecordTemp = new byte[(REC_SIZE-4)];

                                // Record n starts at n * REC_SIZE. With REC_SIZE 12, record 2 has
                                // its timestamp at 24 to 27 and its data at 28 to 35.
                                System.arraycopy(CompleteLog, (indice*REC_SIZE) , TimeStampTemp, 0, 4);
                                System.arraycopy(CompleteLog, (indice*REC_SIZE)+4 , RecordTemp, 0, REC_SIZE-4);

                                stringBuilder.append(productType);
                                stringBuilder.append(Separator);
                                stringBuilder.append(MACAddress);
                                stringBuilder.append(Separator);
                                stringBuilder.append(FrameManager.getInstance().byteArrayToHexString(TimeStampTemp).toUpperCase());
                                stringBuilder.append(Separator);
                                stringBuilder.append(FrameManager.getInstance().InSDateToString(TimeStampTemp));
                                stringBuilder.append(Separator);
                                stringBuilder.append(FrameManager.getInstance().byteArrayToHexString(RecordTemp).toUpperCase());
                                stringBuilder.append("\n");
                            }
                }
                else{

                }

                // The whole CSV is built in memory and written in one call.
                printWriter.write(stringBuilder.toString());
                printWriter.close();
                // Read and write permission bits are cleared once the file is closed.
                csvFile.setWritable(false);
                csvFile.setReadable(false);

                }catch (FileNotFoundException e){
                    // The file could not be opened, so nothing is written and the export button
                    // shares nothing.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResultToValue(RESULT_CANCELED);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                    builder.setTitle("Something went wrong with Phone storage");
                    builder.setMessage("Please Retry or call ACME-DEVICES Support");
                    builder.setPositiveButton("OK", dialogClickListener);
                    builder.create().show();
                }catch (ArrayIndexOutOfBoundsException ExpAIOB){
                    // When CompleteLog holds fewer than TOTAL_REC_READ * REC_SIZE bytes, for
                    // example after the single-frame buffer was clamped, the rows built before the
                    // failing record are still written, so the file is truncated but usable.
                    printWriter.write(stringBuilder.toString());
                    printWriter.close();
                    csvFile.setWritable(false);
                    csvFile.setReadable(false);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResultToValue(RESULT_CANCELED);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                    builder.setTitle("Something went wrong when retrieving logs");
                    builder.setMessage("Log table has been truncated.");
                    builder.setPositiveButton("OK", dialogClickListener);
                    builder.create().show();

                }
                catch (Exception exp){
                    // Covers other failures such as a null CompleteLog before any answer;
                    // printWriter may still be left over from an earlier export, and the partial
                    // text is not written.
                    if(printWriter != null) printWriter.close();
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResultToValue(RESULT_CANCELED);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogBrilevoStyle);
                    builder.setTitle("Something went wrong with device answer frame");
                    builder.setMessage("Please Retrieve log again"+"\n\n"+exp.toString());
                    builder.setPositiveButton("OK", dialogClickListener);
                    builder.create().show();
                }
        }

        public void checkWriteExternalStoragePermission()
        {
            // The request code is not checked in onRequestPermissionsResult, which accepts any
            // answer.
            int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only a granted first result restarts the export; a refusal leaves the activity
            // unchanged, and the next click asks again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onExportButtonClick();
        }

    }
