/*
 * Runs a test screen that drives a device over the app's shared Bluetooth link by building command
 * frames from hexadecimal addresses typed into two fields and showing the answers. Each button
 * handler splices fixed byte prefixes and suffixes around the parsed address, passes the result
 * through FrameManager.CompleteContent, and sends it on the shared communication thread. When the
 * send succeeds, a loading panel stays up until handelingMessage receives a frame and dispatches
 * it on the byte at index 19 to the launch, get-result or identify handler. A get-result answer is
 * loaded into recordManager and shown either as a per-record list for one selected emitter or as a
 * summary list of average, minimum and maximum RSSI per emitter, with isAverageChosen and
 * selectedEmitterMacAddress tracking which view is current. onCreate may also send a stored
 * use-case configuration frame, and a receiver reacts to the link's ACL disconnection by offering
 * a way back.
 */
package com.brilevo.InsTools.ZoneTuneTestActivityPackage;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.Tools.QRCodeScanActivity;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * ZoneTune activity.
 **/

@EActivity
public class ZoneTuneTestActivity extends AppCompatActivity {

    /**
     * Switches to the per-record list for the selected emitter; onCreate makes it unclickable, and
     * displayArrayFromMacAddress re-enables it when it switches to a new emitter.
     */
    @ViewById
    ImageButton displayArrayImageButton;
    /**
     * Switches to the summary list with one row per emitter; it follows the same clickability rule
     * as displayArrayImageButton.
     */
    @ViewById
    ImageButton displayGraphicImageButton;

    /**
     * The next four headings label the per-record list columns; showArrayLegend shows and hides
     * them together.
     */
    @ViewById
    TextView rtcTextView;
    @ViewById
    TextView rssiTextView;
    @ViewById
    TextView motSatTextView;
    @ViewById
    TextView zonTextView;
    /**
     * Set to "No beacon" when a result holds no emitter, and cleared when at least one is found.
     */
    @ViewById
    TextView emptyTextView;
    /**
     * Holds the text that startLoading shows with the loading panel.
     */
    @ViewById
    TextView informationTextView;

    /**
     * The next four headings label the summary list; showAverageLegend shows and hides them
     * together.
     */
    @ViewById
    TextView zoneLegendTextView;
    @ViewById
    TextView averageRSSILegendTextView;
    @ViewById
    TextView minRSSILegendTextView;
    @ViewById
    TextView maxRSSILegendTextView;

    /**
     * Eight-digit hex address used by launch and by a blink aimed at one device; onActivityResult
     * fills it from a QR scan.
     */
    @ViewById
    EditText macAdressEditText;
    /**
     * Address for a broadcast blink; if it is empty or exactly "FFFFFFFF", identify uses
     * macAdressEditText instead.
     */
    @ViewById
    EditText macAdressEditText2;
    @ViewById
    Button launchButton;
    @ViewById
    Button getResultButton;
    @ViewById
    Button scanButton;
    @ViewById
    Button identifyButton;
    @ViewById
    Button listButton;
    /**
     * Opens the emitter selection popup; it is enabled only after a get-result answer that yields
     * at least one emitter.
     */
    @ViewById
    FloatingActionButton macAddressFloatingActionButton;

    @ViewById
    CoordinatorLayout myCoordinatorLayout;

    /**
     * Per-record list for the selected emitter, fed by RecordInformationAtTimeAdapter.
     */
    @ViewById
    ListView recordInformationAtTimeListView;
    /**
     * Summary list fed from all_zone_general_information.
     */
    @ViewById
    ListView zoneGeneralInformationListView;
    /**
     * Read from the coordinator layout in onCreate.
     */
    int backgroundColor;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Holds the parsed get-result data; every display method reads it, and it is refilled in place
     * rather than replaced.
     */
    private final RecordManager recordManager = new RecordManager();
    /**
     * Emitter addresses in the form RecordManager returns them; the graphic click replaces the
     * list, while the popup only appends missing entries.
     */
    private ArrayList<String> all_mac_addresses = new ArrayList<String>();
    /**
     * Each row has four strings: address, average, minimum and maximum RSSI, in the column order
     * of the summary headings.
     */
    private ArrayList<String[]> all_zone_general_information = new ArrayList<String[]>();

    /**
     * Current emitter; it changes only through setSelectedEmitterMacAddress.
     */
    private String selectedEmitterMacAddress;

    /**
     * False while the per-record list mode is active and true while the summary mode is active;
     * the two image-button handlers flip it so the legends are swapped only on an actual mode
     * change.
     */
    private boolean isAverageChosen = false;

    /**
     * Request code for the QR scanner; onActivityResult expects this value, 1.
     */
    int successfulConnection = 1;

    // DETECT QRCODE CLICK \\
    @Click(R.id.scanButton)
    void onScanButtonClick() {
        // The scanned address comes back through onActivityResult with request code 1.
        Intent bluetoothIntent = new Intent(this, QRCodeScanActivity.class);
        startActivityForResult(bluetoothIntent, successfulConnection);
    }

    @Click(R.id.displayArrayImageButton)
    void onDisplayArrayImageButtonClick() {
        // Restores the per-record headings only when leaving summary mode; repeated clicks in
        // array mode skip this.
        if (isAverageChosen == true) {
            showArrayLegend(View.VISIBLE);
            isAverageChosen = false;
        }
        // Reloads the selected emitter's records whether or not the mode changed, so the list
        // reflects the latest stored result.
        displayArrayFromMacAddress(selectedEmitterMacAddress);
    }

    @Click(R.id.displayGraphicImageButton)
    void onDisplayGraphicImageButtonClick() {
        // Entering summary mode hides the per-record list and its headings once; later clicks in
        // summary mode only recompute the rows.
        if (isAverageChosen == false) {
            recordInformationAtTimeListView.setVisibility(View.GONE);
            showArrayLegend(View.GONE);
            isAverageChosen = true;
        }

        // Takes a fresh address list from recordManager, dropping any entries the popup appended
        // earlier.
        all_mac_addresses = recordManager.getEmittersMacAdresses();
        if (all_mac_addresses != null && all_mac_addresses.size() != 0) {
            // Clearing the message before rebuilding means a previous "No beacon" does not stay
            // next to new rows.
            emptyTextView.setText("");
            /** clear all_zone_general_information and fill it again **/
            all_zone_general_information.clear();
            showAverageLegend(View.VISIBLE);
            // For every emitter the RecordManager state is reset and reloaded in the flagged
            // order: empty RSSI list, cleared records, records for this address, RSSI for this
            // address, then the statistics are read.
            for (String macAddress : all_mac_addresses) { // for all Macaddress
                /** IMPORTANT clearRecordInformationForMacAddress + setRecordInformationForMacAddress **/
                recordManager.setAllRSSIForMacAddress(new ArrayList<Byte>());
                recordManager.clearRecordInformationForMacAddress();
                recordManager.setRecordInformationForMacAddress(macAddress);
                recordManager.setAllRSSIForMacAddress(macAddress);
                // String.valueOf on a null Integer yields the text "null", so a missing average
                // would show up as that word in the row.
                Integer average = recordManager.getAverageOfAllRSSIForMacAddress();
                Pair<Integer, Integer> minAndMax = recordManager.getMinAndMaxOfAllRSSIForMacAddress();

                // Row layout must match ZoneGeneralInformationAdapter's column order; for example,
                // address "0A1B2C3D", average -70, min -85 and max -60 gives {"0A1B2C3D", "-70",
                // "-85", "-60"}.
                String[] zoneGeneralInformation = {macAddress, String.valueOf(average), String.valueOf(minAndMax.first), String.valueOf(minAndMax.second)};
                all_zone_general_information.add(zoneGeneralInformation);
            }
            // Rows are built for all emitters first, then shown through the current selection.
            displayGraphicFromMacAddress(selectedEmitterMacAddress);
        } else
            emptyTextView.setText("No beacon");
    }

    /**
     * With exactly one emitter the popup is skipped because there is nothing to choose; with none
     * it would show only the inflated menu items.
     */
    @Click(R.id.macAddressFloatingActionButton)
    void onMacAddressFloatingActionButtonClick() {
        // Create Drop DOWN for selecting the mac addresses \\
        if (recordManager.getEmittersMacAdresses().size() == 1)
            return;
        // The popup is anchored to the floating button so it opens next to it.
        PopupMenu myPopupMenu = new PopupMenu(this, macAddressFloatingActionButton);
        int itemIndex = 0;
        for (String macAddress : recordManager.getEmittersMacAdresses()) {
            // Each item's id and order equal its index, so items keep the order of
            // getEmittersMacAdresses; titles are upper-cased for display.
            myPopupMenu.getMenu().add(Menu.NONE, itemIndex, itemIndex, macAddress.toUpperCase());
            // Appends any emitter not yet listed; the match is case-sensitive, so "0a1b2c3d" and
            // "0A1B2C3D" count as different.
            if (!isMacAddressInAllMacAddresses(macAddress))
                all_mac_addresses.add(macAddress);
            EmitterMacAdressAdapter adapter = new EmitterMacAdressAdapter(this, all_mac_addresses);
            itemIndex++;
        }
        // Items from menu_mac_addresses are added to the same menu after the address items.
        myPopupMenu.getMenuInflater().inflate(R.menu.menu_mac_addresses, myPopupMenu.getMenu());
        myPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The upper-cased title is what gets passed on, so the selection holds the
                // upper-case form of the address.
                displayArrayFromMacAddress(item.getTitle().toString());
                // Returning false leaves the event unconsumed, and the popup dismisses itself
                // after the click either way.
                return false;
            }
        });
        myPopupMenu.show();
    }

    /**
     * Applies one visibility value to all four per-record headings.
     */
    private void showArrayLegend(int visibility){
        rtcTextView.setVisibility(visibility);
        rssiTextView.setVisibility(visibility);
        motSatTextView.setVisibility(visibility);
        zonTextView.setVisibility(visibility);
    }

    /**
     * Applies one visibility value to all four summary headings.
     */
    private void showAverageLegend(int visibility){
        zoneLegendTextView.setVisibility(visibility);
        averageRSSILegendTextView.setVisibility(visibility);
        minRSSILegendTextView.setVisibility(visibility);
        maxRSSILegendTextView.setVisibility(visibility);
    }


    /**
     * Switches to per-record mode for one address, hiding the summary list and headings before
     * showing the record list.
     */
    private void displayArrayFromMacAddress(String macAddress) {
        zoneGeneralInformationListView.setVisibility(View.GONE);
        showAverageLegend(View.GONE);
        recordInformationAtTimeListView.setVisibility(View.VISIBLE);
        // Compares String references, not contents; on a new reference the address becomes the
        // selection and both image buttons become clickable.
        if (macAddress != selectedEmitterMacAddress) {
            setSelectedEmitterMacAddress(macAddress);
            recordManager.clearRecordInformationForMacAddress();
            recordManager.setRecordInformationForMacAddress(macAddress);
            displayArrayImageButton.setClickable(true);
            displayGraphicImageButton.setClickable(true);
        } else {
            // Even for the same address, the records are cleared and reloaded so a newer result
            // replaces the old list.
            recordManager.clearRecordInformationForMacAddress();
            recordManager.setRecordInformationForMacAddress(macAddress);
        }
        showArrayLegend(View.VISIBLE);
        // Builds a new adapter on every call from the records just loaded into recordManager.
        RecordInformationAtTimeAdapter adapter = new RecordInformationAtTimeAdapter(this, recordManager.getRecordInformationForMacAddress());
        recordInformationAtTimeListView.setItemsCanFocus(true);
        recordInformationAtTimeListView.setAdapter(adapter);
    }

    /**
     * Switches to summary mode, hiding per-record views, then shows the rows that
     * onDisplayGraphicImageButtonClick has already built.
     */
    private void displayGraphicFromMacAddress(String macAddress) {
        showArrayLegend(View.GONE);
        recordInformationAtTimeListView.setVisibility(View.GONE);
        // Uses the same reference comparison as displayArrayFromMacAddress to decide whether to
        // update the selection and enable the image buttons.
        if (macAddress != selectedEmitterMacAddress) {
            setSelectedEmitterMacAddress(macAddress);
            recordManager.setRecordInformationForMacAddress(getTitle().toString());
            displayArrayImageButton.setClickable(true);
            displayGraphicImageButton.setClickable(true);
        }
        zoneGeneralInformationListView.setVisibility(View.VISIBLE);
        // The adapter reads all_zone_general_information, so the caller must fill it before this
        // runs.
        ZoneGeneralInformationAdapter adapter = new ZoneGeneralInformationAdapter(this, all_zone_general_information);
        zoneGeneralInformationListView.setItemsCanFocus(true);
        zoneGeneralInformationListView.setAdapter(adapter);
    }

    /**
     * Sends a launch frame only if the field holds exactly eight hex digits: "0a1B2c3D" passes,
     * while "0A1B2C3" (seven) or "0A1B2C3G" fails and shows the format dialog.
     */
    @Click(R.id.launchButton)
    void onLaunchButtonClick() {

        // Regular expression to test the hex MAC addresses
        if (macAdressEditText.getText().toString().length() == 8 && macAdressEditText.getText().toString().matches("^[0-9a-fA-F]+$")) { // good Hex format
            // The per-record list and headings are hidden for as long as the command is pending.
            Log.i("#### KHN DEBUG ####", "LISTSTEPFRAGMENT GOOD HEX FORMAT");
            recordInformationAtTimeListView.setVisibility(View.GONE);
            showArrayLegend(View.GONE);

            // Parsing MAC ADDRESS //
            byte[] macAdress = FrameManager.getInstance().hex_to_byte_ws_2(macAdressEditText.getText().toString()); // HEX MAC ADDRESS
            // The fixed prefix and suffix around the address are copied byte for byte; their
            // contents are not checked here.
            byte[] beforeMacAdress = FrameManager.getInstance().HexStr2byte("01 04 02 01 01 0D 00");
            byte[] afterMacAdress = FrameManager.getInstance().HexStr2byte(
                    "00 00 00 00 00 00 00 00 01 02 02 20 FF 01 FF FF FF FF FF");

            // Layout is prefix, then address, then suffix, with the buffer sized to their total
            // length.
            byte[] incompleteContent = new byte[beforeMacAdress.length + macAdress.length + afterMacAdress.length];
            System.arraycopy(beforeMacAdress, 0, incompleteContent, 0, beforeMacAdress.length);
            System.arraycopy(macAdress, 0, incompleteContent, beforeMacAdress.length, macAdress.length);
            // The suffix starts right after the prefix plus address, which is the sum of their
            // lengths.
            System.arraycopy(afterMacAdress, 0, incompleteContent, macAdress.length + beforeMacAdress.length, afterMacAdress.length);
            // CompleteContent turns the spliced bytes into the frame that gets sent; the loading
            // panel appears only if sendFrame reports success, echoing the address in hex.
            byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

            // Send Frame Gatt Launch
            if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
                startLoading("Waiting for TRK-Tracer\n" + FrameManager.getInstance().byteArrayToHexString(macAdress) + " answer");
        } else {
            Log.i("#### KHN DEBUG ####", "WRONG HEX FORMAT");
            // Dismissing the dialog only sets RESULT_CANCELED; the activity stays open so the user
            // can correct the field.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResultToValue(RESULT_CANCELED);
                }
            };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
            // set title
            dialogBuilder.setTitle("Device MAC address format is not correct");
            // set dialog message
            dialogBuilder
                    .setMessage("You must enter a valid hexadecimal MAC address")
                    .setPositiveButton("Ok", listener);
            // create alert dialog
            AlertDialog alertDialog = dialogBuilder.create();
            // show it
            alertDialog.show();
        }
    }

    /**
     * Requests the stored result and hides the per-record list while the answer is pending; the
     * answer arrives in handleGetResultAnswer.
     */
    @Click(R.id.getResultButton)
    void onGetResultButtonClick() {
        recordInformationAtTimeListView.setVisibility(View.GONE);
        showArrayLegend(View.GONE);

        // This frame has no address part, so it is the same on every click.
        byte[] incompleteContent = new byte[]{0x01, 0x02, 0x02, 0x21, (byte) 0xFF};
        byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

        // Send Frame Gatt GetResult
        if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
            startLoading("Waiting for TRK-Tracer answer");
    }

    // ############ Customized identify - Broadcast Blink ############ \\
    @Click(R.id.identifyButton)
    void onidentifyButtonClick() {
        // The exact, case-sensitive test for "FFFFFFFF" and empty selects the device-addressed
        // branch; "ffffffff" is not equal to it and goes through the broadcast path.
        if (!(macAdressEditText2.getText().toString().equals("FFFFFFFF")) && !(macAdressEditText2.getText().toString().equals(""))) {
            // Regular expression to test the hex MAC addresses
            if (macAdressEditText2.getText().toString().length() == 8 && macAdressEditText2.getText().toString().matches("^[0-9a-fA-F]+$")) { // good Hex format
                // The broadcast frame is this prefix followed directly by the address, with no
                // suffix.
                byte[] beforeMacAdress = FrameManager.getInstance().HexStr2byte("01 04 02 01 03 01 02 01 02 01 15 FF 02 02 05 05");

                // Parsing MAC ADDRESS //
                byte[] macAdress = FrameManager.getInstance().hex_to_byte_ws_2(macAdressEditText2.getText().toString()); // HEX MAC ADDRESS

                // The buffer is sized to the prefix plus the address only.
                byte[] incompleteContent = new byte[beforeMacAdress.length + macAdress.length];
                System.arraycopy(beforeMacAdress, 0, incompleteContent, 0, beforeMacAdress.length);
                System.arraycopy(macAdress, 0, incompleteContent, beforeMacAdress.length, macAdress.length);
                byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

                // Send Broadcast Blink frame
                if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content))
                    startLoading("Sending Broadcast\nBlink command");
            } else { // Else if DIDN'T MATCH
                // if format doesn't match the mask, then show a message (an AlertBox)
                Log.i("#### KHN DEBUG ####", "WRONG HEX FORMAT for macAdressEditText2");
                // Same cancel-only dialog as the launch format error.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResultToValue(RESULT_CANCELED);
                    }
                };
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
                // set title
                dialogBuilder.setTitle("Device MAC address format is not correct");
                // set dialog message
                dialogBuilder
                        .setMessage("You must enter a valid hexadecimal MAC address")
                        .setPositiveButton("OK", listener);
                // create alert dialog
                AlertDialog alertDialog = dialogBuilder.create();
                // show it
                alertDialog.show();
            } // End of if DIDN'T MATCH

        } else { // ELSE Blink command addressed to the device

            // Regular expression to test the hex MAC addresses
            if (macAdressEditText.getText().toString().length() == 8 && macAdressEditText.getText().toString().matches("^[0-9a-fA-F]+$")) { // good Hex format

                // The device-addressed blink hides the per-record view like launch does.
                recordInformationAtTimeListView.setVisibility(View.GONE);
                showArrayLegend(View.GONE);

                // Parsing MAC ADDRESS //
                byte[] macAdress = FrameManager.getInstance().hex_to_byte_ws_2(macAdressEditText.getText().toString()); // HEX MAC ADDRESS
                // Uses the same prefix as launch; only the suffix after the address differs.
                byte[] beforeMacAdress = FrameManager.getInstance().HexStr2byte("01 04 02 01 01 0D 00");
                byte[] afterMacAdress = FrameManager.getInstance().HexStr2byte(
                        "00 00 00 00 00 00 00 00 01 02 02 15 FF 02 02 05 05");

                byte[] incompleteContent = new byte[beforeMacAdress.length + macAdress.length + afterMacAdress.length];
                System.arraycopy(beforeMacAdress, 0, incompleteContent, 0, beforeMacAdress.length);
                System.arraycopy(macAdress, 0, incompleteContent, beforeMacAdress.length, macAdress.length);
                System.arraycopy(afterMacAdress, 0, incompleteContent, macAdress.length + beforeMacAdress.length, afterMacAdress.length);
                // On a successful send a toast confirms it and the loading panel waits for the
                // answer.
                byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

                // Send Frame Gatt Blink
                if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
                    // On averti l'utilisateur que la commande Blink a bien été envoyé //
                    Toast.makeText(this, "Blink command was successfully sent", Toast.LENGTH_SHORT).show();
                    // On ouvre l'internet loading dialog //
                    startLoading("Waiting for Blink answer");
                }
            } else {
                // if format doesn't match the mask, then show a message (an AlertBox)
                Log.i("#### KHN DEBUG ####", "ZoneTuneTestActivity - WRONG HEX FORMAT for macAdressEditText");
                // Same cancel-only dialog, shown when the main address field fails validation.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResultToValue(RESULT_CANCELED);
                    }
                };
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
                // set title
                dialogBuilder.setTitle("Device MAC address format is not correct");
                // set dialog message
                dialogBuilder
                        .setMessage("You must enter a valid hexadecimal MAC address")
                        .setPositiveButton("OK", listener);
                // create alert dialog
                AlertDialog alertDialog = dialogBuilder.create();
                // show it
                alertDialog.show();
            } // End of SEND BLINK

        }
    }

    /**
     * onCreate function where all UI interface are loaded and initialized
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is used for screen orientation save //
        super.onCreate(savedInstanceState);

        // The @ViewById fields are bound by the AndroidAnnotations-generated subclass once the
        // content view is set, so the views are used only after this call.
        setContentView(R.layout.activity_zone_tune_test);

        // The toolbar is looked up directly because it is not an injected field.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Zone Tune Test");
        setSupportActionBar(toolbar);

        // The disconnection receiver is registered before any frame is sent here.
        HandleDisconnection();

        // Captured once at startup from the coordinator layout.
        backgroundColor = myCoordinatorLayout.getDrawingCacheBackgroundColor();

        // Starts with both lists' headings and the summary list hidden, and the selection buttons
        // disabled, until a result has been loaded.
        showArrayLegend(View.GONE);
        showAverageLegend(View.GONE);
        zoneGeneralInformationListView.setVisibility(View.GONE);
        macAddressFloatingActionButton.setClickable(false);
        displayArrayImageButton.setClickable(false);
        displayGraphicImageButton.setClickable(false);

        // Set the pointer for handling messages

        BluetoothApplication.getInstance().setCurrentUIContext(this);
        // Set the currentActivityName to know which activity is using Bluetooth
        BluetoothApplication.getInstance().setCurrentActivityName("ZoneTuneTestActivity_");

        // Puts the cursor after any existing text in the address field.
        macAdressEditText.setSelection(macAdressEditText.getText().length());

        // ################## INITIALIZATION FOR ZONETUNE USECASE ################## \\
        /**GET USECASE**/
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // ZONETUNE
        if (!(settings.getString("CustomUseCase", "").toString().equals(""))) {
            // Placeholder buffer that is replaced when the stored use case is one of the two known
            // names.
            byte[] incompleteContent = new byte[1];
            // The use case stored under "CustomUseCase" in the "UserInfo" preferences picks which
            // fixed configuration frame is sent.
            if (settings.getString("CustomUseCase", "").toString().equals("868MHz-EU")) {
                // 868MHz
                incompleteContent = FrameManager.getInstance().HexStr2byte("010402 0D 0D0118 0B03AAFF01 290101 2A0101 06020640 000100 270151 28010F 100218C5 14011B 130101 230111 11020028");

                Toast.makeText(this, "868MHz-EU Zoning usecase applied", Toast.LENGTH_SHORT).show();
            }
            else if (settings.getString("CustomUseCase", "").toString().equals("915MHz-US")) {
                // 915MHz
                incompleteContent = FrameManager.getInstance().HexStr2byte("010402 0D 0D0198 0B03AAFF01 29010C 2A0103 06020C1C 000100 270151 28010F 100218C5 14019B 13010C 230111 11020014");

                Toast.makeText(this, "915MHz-US Zoning usecase applied", Toast.LENGTH_SHORT).show();
            }
            // The chosen configuration bytes go through CompleteContent like every other command.
            byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);
            // Send Frame
            if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content)) {
                startLoading("Waiting for INS-Blueread answer");
            } ;
            // Pauses the calling thread for 200 ms after the send; an interruption is ignored.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        // Runs whether or not a frame was sent, so the loading panel is hidden when onCreate
        // returns.
        stopLoading();

    }

    // ---------------------------------------------------------------------------------------------------

    // This snippet hides the virtual keyboard on touch outside

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch-down outside the focused EditText's on-screen bounds, focus is cleared and
        // the soft keyboard hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are compared because getGlobalVisibleRect gives screen-level
                // bounds.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent( event );
    }

    // ---------------------------------------------------------------------------------------------------

    private void HandleDisconnection() {
        // Listen for ACL asked disconnection and make sure to close communication thread when disconnected
        final BluetoothDevice myDevice = BluetoothApplication.getInstance().getMyBluetoothDevice();
        // Both filters share one receiver, registered once per filter below.
        IntentFilter aclDisconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // The same receiver serves both filters. Only ACL_DISCONNECTED of the stored device is
        // acted on; a disconnect request, or another device's disconnection, is ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                // Closes the client thread if one exists, marks the result as cancelled and
                // finishes, returning to the previous screen.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (BluetoothApplication.getInstance().getMyClientTread() != null)
                            BluetoothApplication.getInstance().getMyClientTread().closing();
                        setResultToValue(RESULT_CANCELED);
                        finish();
                    }
                };
                // myDevice is captured when the receiver is created, so only the device connected
                // at that time is matched.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(myDevice)) {
                    // Send a notification popup to explain the situation //
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ZoneTuneTestActivity.this, R.style.AlertDialogBrilevoStyle);
                    // set title
                    dialogBuilder.setTitle("Bluetooth disconnection");
                    // set dialog message
                    dialogBuilder
                            .setMessage("You have been disconnected from the other device. We will redirect you to the menu.")
                            .setPositiveButton("Ok", listener);
                    // create alert dialog
                    AlertDialog alertDialog = dialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
            }
        };

        // One receiver is registered for each filter; onDestroy removes both registrations with a
        // single unregister call.
        registerReceiver(broadcastReceiver, aclDisconnectRequestedFilter);
        registerReceiver(broadcastReceiver, aclDisconnectedFilter);
    }
    // ---------------------------------------------------------------------------------------------------

    // ################## Method called to handle incoming Frame ################## \\

    public void handelingMessage(byte[] message) {

        // Handles every incoming frame: cleanFrame runs first, and all byte offsets below refer to
        // the cleaned array.
        byte[] cleanMessage = FrameManager.getInstance().cleanFrame(message);

        // Only frames that ErrorManager accepts are dispatched; this activity is passed along as
        // context.
        if (ErrorManager.getInstance().isFrameRFFrame(cleanMessage, this)) {
            try {
                // The command byte at index 19 selects the handler: 0x60 for launch, 0x61 for get
                // result, 0x55 for identify; any other value is dropped.
                if ((cleanMessage[19]) == (byte) 0x60) //RF Launch answer if
                    handleLaunchAnswer(cleanMessage);
                else if ((cleanMessage[19]) == (byte) 0x61) // RF GetResult answer
                    handleGetResultAnswer(cleanMessage);
                else if ((cleanMessage[19]) == (byte) 0x55) // RF Identify answer
                    handleIdentifyAnswer(cleanMessage);
            } catch (ArrayIndexOutOfBoundsException e) {
                // A frame too short for any offset read here, or in the handlers, ends up in this
                // catch: the panel is hidden and nothing else happens.
                Log.i("#### KHN DEBUG ####", "ArrayIndexOutOfBoundsException in handelingMessage()");
                stopLoading();
                return;
            }
        }
        // Hides the loading panel after every handled or ignored frame.
        stopLoading();
    }


    // ---------------------------------------------------------------------------------------------------

    protected void handleLaunchAnswer(byte[] message) {
        // Status byte 21: 0x00 means success and 0xFF failure. The (byte) cast is needed because
        // Java bytes are signed, so 0xFF stored in a byte reads as -1 and never equals the int
        // 255.
        if (message[21] == 0x00)
            Toast.makeText(this, "Launch succeed", Toast.LENGTH_SHORT).show();
        else if (message[21] == (byte) 0xFF)
            Toast.makeText(this, "Launch failed", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "Launch unknown", Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------------------------------------------

    protected void handleGetResultAnswer(byte[] message) {
        // Here the status byte at index 20 has 0xFF meaning success and 0x00 failure.
        if (message[20] == (byte) 0xFF) {
            Toast.makeText(this, "Get Result succeed", Toast.LENGTH_SHORT).show();
            // CUT GATT DYNAMIC HEADER \\
            byte[] withoutDynamicHeader = FrameManager.getInstance().cutDynamicHeader(message);
            // Record and emitter lists are reset to empty before being refilled, so a previous
            // result is replaced rather than merged.
            recordManager.setGlobalRecordInformation(new ArrayList<RecordInformationAtTime>());
            recordManager.setGlobalRecordInformation(withoutDynamicHeader);
            recordManager.setEmittersMacAdresses(new ArrayList<String>());
            // Emitter addresses are derived from the records just stored, so this must follow
            // setGlobalRecordInformation.
            recordManager.initEmittersMacAdresses();
            // A null first address means the result holds no emitter.
            String firstMacAddress = recordManager.getFirstEmitterMacAddress();
            if (firstMacAddress == null)
                emptyTextView.setText("No beacon");
            else {
                emptyTextView.setText("");
                recordManager.clearRecordInformationForMacAddress();
                recordManager.setRecordInformationForMacAddress(firstMacAddress);
                // if there is at least one beacon in the array, make the MAC address selection button clickable //
                macAddressFloatingActionButton.setClickable(true);
                // Shows the first emitter right away and makes it the selection, which enables the
                // image buttons.
                displayArrayFromMacAddress(firstMacAddress);
            }
        } else if (message[20] == 0x00) {
            Toast.makeText(this, "Get Result failed", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this, "Get result unknown", Toast.LENGTH_SHORT).show();

    }

    // ---------------------------------------------------------------------------------------------------

    protected void handleIdentifyAnswer(byte[] message) {
        // Byte 28 holds the number of zones; zero gives a fixed dialog with no addresses.
        if (message[28] == (byte) 0x00) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
            // set title
            dialogBuilder.setTitle("Identification");
            // set dialog message
            dialogBuilder
                    .setMessage("The device sees 0 zone")
                    .setPositiveButton("OK", listener);
            // create alert dialog
            AlertDialog alertDialog = dialogBuilder.create();
            // show it
            alertDialog.show();

        } else if (message[28] != (byte) 0x00){
            // The listed addresses are collected into one string, each on its own line.
            String macAddresses = "";
            byte[] macArray = new byte[4];

            // Address i is four bytes starting at 29 + 4i: i = 0 copies bytes 29 to 32 and i = 1
            // copies 33 to 36. macArray is overwritten on each pass.
            for (int i = 0; i < message[28] ; ++i){
                // On construit le mac address de l'equipement //
                System.arraycopy(message, (32 + (4 * i) - 3), macArray, 0, 4);
                // Converted to upper-case hex before being appended.
                String macAddress = FrameManager.getInstance().byteArrayToHexString(macArray).toUpperCase();
                macAddresses = macAddresses + "\n" + macAddress;
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
            // set title
            dialogBuilder.setTitle("Identification");
            // set dialog message
            dialogBuilder
                    .setMessage("Number of zones = " + message[28] + macAddresses)
                    .setPositiveButton("OK", listener);
            // create alert dialog
            AlertDialog alertDialog = dialogBuilder.create();
            // show it
            alertDialog.show();
        }
    }
    // ---------------------------------------------------------------------------------------------------

    public boolean isMacAddressInAllMacAddresses (String wanted){
        // Linear scan using case-sensitive String.equals.
        for (String s : all_mac_addresses) {
            if (s.equals(wanted))
                return true;
        }
        return false;
    }

    /**
     * Single write point for the selection, used by both display methods.
     */
    public void setSelectedEmitterMacAddress(String value) {
        selectedEmitterMacAddress = value;
    }

    public String getSelectedEmitterMacAddress() {
        return selectedEmitterMacAddress;
    }

    // ---------------------------------------------------------------------------------------------------

    public void startLoading (String message){
        // Sets the message before showing the panel so that the panel never shows stale text.
        informationTextView.setText(message);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    public void stopLoading (){
        // INVISIBLE hides the panel but keeps its layout space, unlike GONE.
        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);
    }

    // ---------------------------------------------------------------------------------------------------

    /**
     * Listener for the physical back button
     */
    @Override
    public void onBackPressed() {
        // test if the activity is closed to go back to the right one //
        // if it's closing after success it will be -1, if it's closing after a failed, it will be canceled //
        if (BluetoothApplication.getInstance().getMyBluetoothDevice() != null) {
            // While a device is still stored, leaving sets RESULT_OK; after a disconnection the
            // device is null and no result is set here.
            setResultToValue(RESULT_OK);
            finish();
        }
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------------------------------------

    /**
     * Init the menu view
     *
     * @param menu = menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // ---------------------------------------------------------------------------------------------------

    /**
     * Check the ID of the item pressed
     *
     * @param item = menu item
     * @return true if the item was handled here, otherwise the result of the superclass
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_modem_config is handled here; every other item goes to the superclass.
        int id = item.getItemId();
        // Same request code, 1, as the QR scan, so onActivityResult tells the two apart only by
        // the result code.
        int sucessfulConnection = 1;

        if (id == R.id.action_modem_config) {
            // Start the bluereadconfig activity
            Intent bluereadconfigIntent = new Intent(ZoneTuneTestActivity.this, BluereadConfigurationActivity_.class);
            startActivityForResult(bluereadconfigIntent, sucessfulConnection);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------------

    /**
     * After launching a child activity resume the parent activity.
     * Set the currentActivityName to know which activity is using Bluetooth.
     */
    @Override
    protected void onResume() {
        // Set the pointer for handling messages
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        // Set the currentActivityName to know which activity is using Bluetooth
        BluetoothApplication.getInstance().setCurrentActivityName("ZoneTuneTestActivity_");
        // The context and activity name are set again on each resume, before the superclass call.
        super.onResume();
    }

    // ---------------------------------------------------------------------------------------------------

    /**
     * Set the result
     *
     * @param resultCode = callback result
     */
    public void setResultToValue(int resultCode) {
        // Only sets the result code; callers that need to leave call finish themselves.
        super.setResult(resultCode);
    }

    // ---------------------------------------------------------------------------------------------------

    /**
     * Destroy the current activity and unregister the disconnection receiver
     */
    @Override
    protected void onDestroy() {
        // The null check covers the case where HandleDisconnection never assigned a receiver.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------------

    /**
     * Listener for the activity returned
     * Latest Child Activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with result code 1 is taken as a successful scan, and the "MACAddress"
        // extra is copied into the main address field.
        if (requestCode == 1 && resultCode == 1) {
            // This case ONLY HAPPEN IF SCANNING QR CODE WORK
            String QRCodeMACAddress = data.getStringExtra("MACAddress");
            macAdressEditText.setText(QRCodeMACAddress);
        }
    }


}
