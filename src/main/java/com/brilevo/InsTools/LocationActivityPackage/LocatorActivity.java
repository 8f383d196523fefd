/*
 * Shows a screen where the user types or scans an 8-digit hexadecimal device identifier, sends a
 * locator start frame over the shared Bluetooth communication thread, and then plots the signal
 * strength reported for that identifier. A loading panel locks both locator buttons from the
 * moment a frame is sent until handelingMessage receives the matching reply, an error-type frame,
 * or some other non-RF frame. The field buttonPushed records which reply is awaited.
 * positiveFrames supplies the expected bytes, which assemblePositiveAnswers fills in when the
 * start button is pressed. While buttonPushed is "none", every RF frame carrying the chosen
 * identifier adds a smoothed RSSI value to the rssi list, which drives both the scrolling line
 * graph and the single colored bar.
 */
package com.brilevo.InsTools.LocationActivityPackage;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.ErrorManager;
import com.brilevo.InsTools.Tools.FrameManager;
import com.brilevo.InsTools.Tools.QRCodeScanActivity;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Map;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class LocatorActivity extends AppCompatActivity {

    @ViewById
    GraphView rssiGraphView;
    @ViewById
    GraphView handmadeProgressbarGraphView;
    @ViewById
    EditText macAddressLocatorEditText;
    @ViewById
    Button startLocatorButton;
    @ViewById
    Button scanButton;
    @ViewById
    Button stopLocationButton;
    @ViewById
    CoordinatorLayout myCoordinatorLayout;
    @ViewById
    TextView informationTextView;
    /**
     * History of smoothed RSSI values, oldest first, capped at 121 entries by
     * selfScrollingLineGraph; the list index becomes the x coordinate of each graph point.
     */
    ArrayList<Integer> rssi = new ArrayList<>();
    BroadcastReceiver broadcastReceiver;

    String emitterMacAddress;
    /**
     * Awaited reply state: "start" or "stop" while waiting for a confirmation, "none" while RSSI
     * frames are being plotted.
     */
    String buttonPushed = "none";

    int backgroundColor;

    /**
     * The map below holds these exact array objects, so assemblePositiveAnswers must fill them in
     * place; assigning new arrays to these fields would leave the map comparing against the old
     * contents.
     */
    byte[] stopPositiveAnswer = new byte[21];
    byte[] startPositiveAnswer = new byte[24];

    /**
     * Request code shared by the scanner launch here and onActivityResult, which checks for the
     * literal 1.
     */
    int successfulConnection = 1;

    private int LOCKED_SCREEN_LENGTH;
    /**
     * Created with the activity on the main thread, so runnables posted by startTimer run on the
     * UI thread.
     */
    Handler handler = new Handler();

    private Map<String, byte[]> positiveFrames = ImmutableMap.<String, byte[]>builder().
            put("stop", stopPositiveAnswer).
            put("start", startPositiveAnswer).build();

    /**
     * Opens the QR scanner; a result with code 1 comes back through onActivityResult and fills the
     * address field.
     */
    @Click(R.id.scanButton)
    void onScanButtonClick() {
        Intent bluetoothIntent = new Intent(LocatorActivity.this, QRCodeScanActivity.class);
        startActivityForResult(bluetoothIntent, successfulConnection);

    }

    @Click(R.id.startLocatorButton)
    void onStartLocatorButtonClick() {

        // MAC address:
        String typedMacAddress = macAddressLocatorEditText.getText().toString();

        // Both checks are needed: the length alone would accept non-hex text, and the regex alone
        // would accept any length, including a short one; an empty field fails the length test.
        if (macAddressLocatorEditText.getText().toString().length() == 8 && macAddressLocatorEditText.getText().toString().matches("^[0-9a-fA-F]+$")
            ) {

            // Set before sending so that the reply handled in handelingMessage is compared with
            // the start answer.
            buttonPushed = "start";

            // MAC address setting:
            emitterMacAddress = typedMacAddress.toLowerCase();

            // Deactivating screen rotation; an earlier session's unlock timer no longer applies
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            handler.removeCallbacksAndMessages(null);

            // Must run before the frame is sent, because the reply is checked against the arrays
            // it fills and needs emitterMacAddress, which was set just above.
            assemblePositiveAnswers();

            // Flushing RSSI ArrayList:
            rssi.clear();

            // Cleanning graph
            rssiGraphView.removeAllSeries();

            // generate Locator start frame
            byte[] beforeMacAddress = FrameManager.getInstance().HexStr2byte("01040207 1E0101 100218CD 11020014 130101 14011A 070207D0 010D00");
            // The typed identifier sits between the fixed prefix and suffix; the three arraycopy
            // calls concatenate them at offsets 0, prefix length, and prefix plus identifier
            // length.
            byte[] macAdress = FrameManager.getInstance().hex_to_byte_ws_2(typedMacAddress);
            byte[] afterMacAddress = FrameManager.getInstance().HexStr2byte("00000000000000000102020A000A000500000258081A ");

            byte[] incompleteContent = new byte[beforeMacAddress.length + macAdress.length + afterMacAddress.length];
            System.arraycopy(beforeMacAddress, 0, incompleteContent, 0, beforeMacAddress.length);
            System.arraycopy(macAdress, 0, incompleteContent, beforeMacAddress.length,macAdress.length);
            System.arraycopy(afterMacAddress, 0, incompleteContent, macAdress.length + beforeMacAddress.length, afterMacAddress.length);

            // The assembled bytes are passed through FrameManager.CompleteContent before sending.
            byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

            // Sending start frame:
            if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(  content  )) startLoading("Starting locating " + typedMacAddress.toUpperCase() + " device");


        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Pressing Ok only sets the result; the activity stays open so the address can
                    // be corrected.
                    setResultToValue(RESULT_CANCELED);
                }
            };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LocatorActivity.this, R.style.AlertDialogBrilevoStyle);
            dialogBuilder.setTitle("Device MAC address format is not correct");
            dialogBuilder.setMessage("You must enter a valid hexadecimal MAC address");
            dialogBuilder.setPositiveButton("Ok", listener);
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }

    @Click(R.id.stopLocationButton)
    void onStopLocatorButtonClick() {

        // With "stop" set, the next expected reply is stopPositiveAnswer, and startTimer does
        // nothing once that reply arrives.
        buttonPushed = "stop";

        // generate settings frame:
        byte[] incompleteContent0 = FrameManager.getInstance().HexStr2byte("010402 01 100218C5");
        byte[] content0 = FrameManager.getInstance().CompleteContent(incompleteContent0);

        // Sending settings frame:
        if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(content0)) startLoading("Changing INS-Blueread settings");

        // Pauses the calling thread for 200 ms between the settings frame and the stop frame;
        // since this runs from a click it blocks the UI for that time.
        try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }

        // Activating screen rotation:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // generate Locator stop frame:
        byte[] incompleteContent = FrameManager.getInstance().HexStr2byte("010402 01 1E0101 0102020B");
        byte[] content = FrameManager.getInstance().CompleteContent(incompleteContent);

        // Sending stop frame:
        if (BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(  content  )) startLoading("Stopping locating device");

    }

    /**
     * Turns the rssi list into graph points with x equal to the list index and y equal to the
     * stored value. For example, [-80, -77] becomes (0,-80),(1,-77).
     */
    private DataPoint[] generateData() {
        int count = rssi.size();
        DataPoint[] values = new DataPoint[count];
        for (int i=0; i<count; i++) {
            Integer value = rssi.get(i);
            DataPoint v = new DataPoint(i, value);
            values[i] = v;
        }
        return values;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locator);

        // Using Tool Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Locator");
        setSupportActionBar(toolbar);

        // Registers the disconnection receiver that onDestroy later unregisters.
        HandleDisconnection();

        // The application-level object is told which screen and context are current, and onResume
        // repeats this on every return to the foreground.
        BluetoothApplication.getInstance().setCurrentUIContext(LocatorActivity.this);
        BluetoothApplication.getInstance().setCurrentActivityName("LocatorActivity_");

        // Cursor at end of macAddressLocatorEditText
        macAddressLocatorEditText.setSelection(macAddressLocatorEditText.getText().length());

        // RSSI graphview settings
        rssiGraphView.getGridLabelRenderer().setNumHorizontalLabels(4);
        // An x range of 0 to 120 fits the 121 points that selfScrollingLineGraph keeps; the y
        // range of -120 to -20 matches the span that the bar graph maps onto 0 to 100.
        rssiGraphView.getViewport().setXAxisBoundsManual(true);
        rssiGraphView.getViewport().setMinX(0);
        rssiGraphView.getViewport().setMaxX(120);
        rssiGraphView.getViewport().setYAxisBoundsManual(true);
        rssiGraphView.getViewport().setMinY(-120);
        rssiGraphView.getViewport().setMaxY(-20);

        // Progressbar graphview settings
        handmadeProgressbarGraphView.getGridLabelRenderer().setNumHorizontalLabels(1);
        handmadeProgressbarGraphView.getViewport().setXAxisBoundsManual(true);
        // Min and max x are both 0, so the single bar at x = 0 fills the view; a transparent grid
        // and zero-size text leave only the bar visible.
        handmadeProgressbarGraphView.getViewport().setMaxX(0);
        handmadeProgressbarGraphView.getViewport().setMinX(0);
        handmadeProgressbarGraphView.getViewport().setYAxisBoundsManual(true);
        handmadeProgressbarGraphView.getViewport().setMinY(0);
        handmadeProgressbarGraphView.getViewport().setMaxY(100);
        handmadeProgressbarGraphView.getGridLabelRenderer().setGridColor(Color.TRANSPARENT);
        handmadeProgressbarGraphView.getGridLabelRenderer().setTextSize(0);

        // Saving color:
        backgroundColor = myCoordinatorLayout.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) myCoordinatorLayout.getBackground()).getColor() : Color.TRANSPARENT;

        // Removing loading panel
        stopLoading();
    }

    /**
     * Builds the two expected replies: 12 zero bytes, the identifier bytes, then a 5-byte tail
     * that differs only in its fourth byte. With a 4-byte identifier, as handelingMessage reads at
     * offsets 12 to 15, each reply fills offsets 0 to 20, and bytes 21 to 23 of the 24-byte start
     * array stay at their zero initial values.
     */
    private void assemblePositiveAnswers(){

        // generating MAC address as byte array
        byte[] macAddress = FrameManager.getInstance().hex_to_byte_ws_2(emitterMacAddress);

        // Filling header and footer:
        byte[] startBeforeMacAddress = {0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00};
        byte[] startAfterMacAddress = {0x00, 0x00, 0x00, (byte)0x8A, 0x00};
        byte[] stopBeforeMacAddress = {0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00};
        byte[] stopAfterMacAddress = {0x00, 0x00, 0x00, (byte)0x8B, 0x00};

        // CopyFrame as content.
        System.arraycopy(startBeforeMacAddress, 0, startPositiveAnswer, 0, startBeforeMacAddress.length);
        System.arraycopy(macAddress, 0, startPositiveAnswer, startBeforeMacAddress.length, macAddress.length);
        System.arraycopy(startAfterMacAddress, 0, startPositiveAnswer, startBeforeMacAddress.length+macAddress.length,
                startAfterMacAddress.length);

        // CopyFrame as content.
        System.arraycopy(stopBeforeMacAddress, 0, stopPositiveAnswer, 0, stopBeforeMacAddress.length);
        System.arraycopy(macAddress, 0, stopPositiveAnswer, stopBeforeMacAddress.length, macAddress.length);
        System.arraycopy(stopAfterMacAddress, 0, stopPositiveAnswer, stopBeforeMacAddress.length+macAddress.length,
                stopAfterMacAddress.length);
    }

    /**
     * Builds one receiver for both ACL actions and registers it with the activity's context.
     */
    private void HandleDisconnection() {

        // Broadcast receiver settings:
        // This broadcast receiver will be used to check if the device disconnection was requested or not. If it
        // was not, we will inform the user with an alert dialog.
        final BluetoothDevice myBluetoothDevice = BluetoothApplication.getInstance().getMyBluetoothDevice();
        // Both actions go to one receiver, but only ACTION_ACL_DISCONNECTED of this device shows
        // the dialog; another device's (a headset) is ignored.
        IntentFilter aclDisconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On Ok, the client thread is closed if one exists, the result is
                        // cancelled, and the screen finishes.
                        if (BluetoothApplication.getInstance().getMyClientTread()!=null) BluetoothApplication.getInstance().getMyClientTread().closing();
                        setResultToValue(RESULT_CANCELED);
                        LocatorActivity.this.finish();
                    }
                };
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(myBluetoothDevice)) {
                    // Clearing the stored device matters because onBackPressed checks it for null
                    // to decide between finishing with RESULT_OK and default back handling.
                    BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LocatorActivity.this, R.style.AlertDialogBrilevoStyle);
                    dialogBuilder.setTitle("Bluetooth disconnection");
                    dialogBuilder.setMessage("You have been disconnected from the other device. We will redirect you to the menu.");
                    dialogBuilder.setPositiveButton("Ok", listener);
                    AlertDialog alert = dialogBuilder.create();
                    alert.show();
                }
            }
        };

        // Registering broadcast receivers:
        this.registerReceiver(broadcastReceiver, aclDisconnectRequestedFilter);
        this.registerReceiver(broadcastReceiver, aclDisconnectedFilter);
    }

    /**
     * Tapping anywhere outside the focused text field clears its focus and hides the keyboard. The
     * event is always passed to super afterwards, so the tap still reaches the view under the
     * finger.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    try {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }catch(NullPointerException e){
                        ErrorManager.getInstance().DisplayError(e);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Only a confirmed start reply schedules the unlock. postDelayed counts milliseconds, so
     * 303000 restores free rotation about 303 seconds after the confirmation unless a new start or
     * onDestroy removes it first.
     */
    public void startTimer(){

        if(buttonPushed.equals("start")){
            LOCKED_SCREEN_LENGTH = 303000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run(){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            },  LOCKED_SCREEN_LENGTH);
        }
    }

    /**
     * Entry point for received frames. While a confirmation is awaited, only the matching reply is
     * acted on and other RF frames are dropped unplotted; once the state is "none", RF frames of
     * the two reply lengths are filtered by identifier and plotted.
     */
    public void handelingMessage(byte[] message) {

        // First thing to do : removing spaces in message
        byte[] cleanMessage = FrameManager.getInstance().cleanFrame(message);
        if (ErrorManager.getInstance().isFrameRFFrame(cleanMessage,LocatorActivity.this)) { // Just in case there is a message from another application or an error in the device
            if (buttonPushed.equals("stop") || buttonPushed.equals("start")) {
                if (ErrorManager.getInstance().isFrameExpectedFrame(cleanMessage, positiveFrames.get(buttonPushed), buttonPushed)) {
                    // On a matching reply, the panel is hidden, the rotation timer is started (for
                    // start only), and the state is reset so later frames are plotted.
                    stopLoading();
                    startTimer();
                    buttonPushed = "none";
                }
            } else {
                try {
                    // Accepts only the 24- and 21-byte lengths, the same sizes as the two
                    // expected-answer arrays; other RF frames are ignored.
                    if (cleanMessage.length != 24 && cleanMessage.length != 21) return;
                    byte[] macAddress = new byte[]{cleanMessage[12], cleanMessage[13], cleanMessage[14], cleanMessage[15]};
                    String sMacAddress = FrameManager.getInstance().byteArrayToHexString(macAddress);
                    // Lowercasing matches emitterMacAddress, which was lowercased at start, so the
                    // comparison ignores letter case.
                    sMacAddress = sMacAddress.toLowerCase();
                    if (emitterMacAddress != null && emitterMacAddress.equals(sMacAddress)) {
                        // Byte 5 is taken as the signed RSSI value, so for example 0xB5 becomes
                        // -75 once widened in smoothingRSSI.
                        updateGraphs(cleanMessage[5]);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    return;
                }
            }
        }else if(message.length == 16 || message.length == 14 ){
            if(message[10] == (byte) 0xFF || message[10] == (byte) 0xFE){
                stopLoading();
            }
        }else {
            // Any other non-RF frame ends the loading state, so the buttons become usable again
            // even without the expected reply.
            stopLoading();
        }
    }

    /**
     * Both graphs are rebuilt from scratch on each value: the line from the whole rssi history and
     * the bar from the newest value shifted up by 120. For example, -75 gives a bar height of 45,
     * which picks the second color.
     */
    private void updateGraphs(byte bRSSIValue){

        // Flushing rssiGraphView
        rssiGraphView.removeAllSeries();

        // Flushing progressbar
        handmadeProgressbarGraphView.removeAllSeries();

        // Smoothing rssi measure: if the difference between the two measures is more than 3
        // then we ensure that it will stay in the appropriate boundaries. :)
        Integer rssiValue = smoothingRSSI(bRSSIValue);

        // Function allowing the graph to display only a certain
        // amount of element at a certain time:
        selfScrollingLineGraph(rssiValue);

        // Updating rssiGraphView
        LineGraphSeries<DataPoint> series = new LineGraphSeries<>(generateData());
        series.setColor(Color.argb(255,90,173,162));
        series.setDrawBackground(true);
        series.setBackgroundColor(0xFF99DCD5);
        rssiGraphView.addSeries(series);

        // Updating handmadeProgressbarGraphView
        BarGraphSeries<DataPoint> oneRSSI = new BarGraphSeries<>(new DataPoint[]{new DataPoint(0, rssiValue+120)}); // Adding 120 to make the display easier

        // Color logic for the progressbar displaying the RSSI value
        setBarGraphColor(oneRSSI,rssiValue+120);
        handmadeProgressbarGraphView.addSeries(oneRSSI);
    }

    // Function allowing only 121 measures to be displayed on the rssi graph. If there are 121 measures,
    // the next measure will delete the oldest one. Etc...
    public void selfScrollingLineGraph(int rssiValue){

        // When full, dropping the first entry shifts every index down by one, so the line moves
        // left by one x step per new value.
        if(rssi.size()<121){
            rssi.add(rssiValue);
        }else{
            rssi.remove(0);
            rssi.add(rssiValue);
        }
    }

    // Needed to smooth the RSSI value, because the change is way too fast sometimes and thus, some peaks
    // were displayed on the graph. If the difference between the last point and a new one is more than 3,
    // then the rssi value will only be 3 more (or less) than the last one. :)
    public Integer smoothingRSSI(byte bRSSI){

        Integer trueRSSIValue, lastRSSI;
        // The byte cast keeps its sign, giving -128 to 127.
        trueRSSIValue = (int) bRSSI;

        // If rssi is not empty, then we take its last value to compare to
        if(rssi.size()>0){
            // Compares with the last stored value, which has itself been smoothed, so a real jump
            // spreads over several updates: from -80, a reading of -60 is stored as -77, and
            // reaching -60 takes seven updates.
            lastRSSI = rssi.get(rssi.size()-1);
        }else{
            // With an empty history the raw value passes through unchanged.
            lastRSSI = trueRSSIValue;
        }

        // The actual smoothing part
        if(trueRSSIValue > (lastRSSI + 3)){
            trueRSSIValue = lastRSSI + 3;
        }else if(trueRSSIValue < (lastRSSI - 3)){
            trueRSSIValue = lastRSSI - 3;
        }
        return trueRSSIValue;
    }

    // Function allowing the bar graph view to adapt its color depending on the percentage displayed by it
    public void setBarGraphColor(BarGraphSeries<DataPoint> oneRSSI, Integer positiveRSSI){

        // In index order the colors are red, orange-red, green and yellow-green, so weak signals
        // show red and strong ones green.
        final int[] possibleColors = new int[]{
                Color.rgb(255, 0, 0),
                Color.rgb(255, 69, 0),
                Color.rgb(0, 128, 0),
                Color.rgb(127,255,0)};

        // Color selection:
        final int selectedIndex;
        // Bands are 25 wide. For example, -100 dBm gives 20, which picks index 0, as does -120 dBm
        // or weaker. Values above 75 use index 3.
        if (positiveRSSI <= 25) {
            selectedIndex = 0;
        } else if (positiveRSSI > 25 && positiveRSSI <= 50) {
            selectedIndex = 1;
        } else if (positiveRSSI > 50 && positiveRSSI <= 75) {
            selectedIndex = 2;
        } else {
            selectedIndex = 3;
        }

        // The callback ignores the data point and returns the color chosen at call time, which is
        // enough since the series holds one bar.
        oneRSSI.setValueDependentColor(new ValueDependentColor<DataPoint>() {
            @Override
            public int get(DataPoint data) {
                return possibleColors[selectedIndex];
            }
        });
    }

    // Checks if the string containing the text inside macAddressLocatorEditText is Hexa code
    public boolean isTextStillHexa(String toCheck){
        // An empty string counts as hexadecimal and no length is required, so a partly typed or
        // cleared field passes, unlike the start button's check.
        if(toCheck.isEmpty()){
            return true;
        }
        return toCheck.matches("^[0-9a-fA-F]+$");
    }

    // Loading panel:
    public void startLoading(String message){

        // informationTextView
        informationTextView.setText(message);

        // loadingPanel:
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        // Background color:
        myCoordinatorLayout.setBackgroundColor(Color.LTGRAY);

        // Clicking settings:
        stopLocationButton.setClickable(false);
        // Only the two locator buttons are disabled; the scan button stays clickable while
        // loading.
        startLocatorButton.setClickable(false);
    }

    /**
     * Called from onCreate and from handelingMessage; it restores the color saved in onCreate and
     * re-enables both locator buttons.
     */
    public void stopLoading(){

        // loadingPanel:
        findViewById(R.id.loadingPanel).setVisibility(View.INVISIBLE);

        // Background color:
        myCoordinatorLayout.setBackgroundColor(backgroundColor);

        // Clicking settings:
        stopLocationButton.setClickable(true);
        startLocatorButton.setClickable(true);
    }


    @Override
    public void onBackPressed() {

        // When a device is still connected, rotation is unlocked and the result is set to
        // RESULT_OK before finishing.
        if (BluetoothApplication.getInstance().getMyBluetoothDevice()!=null) {

            // Activating screen rotation if the pressed the return button while screen is locked:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Rotation is unlocked because a pending startTimer unlock may not have run yet.
            // super.onBackPressed still runs after finish in both branches; without a device,
            // whatever result was set earlier, such as RESULT_CANCELED from a dialog, is kept.
            setResultToValue(RESULT_OK);
            finish();

        }
        super.onBackPressed();
    }

    // Inflating menu:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        int sucessfulConnection = 1;

        if (id == R.id.action_modem_config) {
            Intent bluereadconfigIntent = new Intent(LocatorActivity.this, BluereadConfigurationActivity_.class);
            // Uses the same request code 1 as the scanner; onActivityResult treats any request-1
            // result with result code 1 as a scan and reads its MACAddress extra.
            startActivityForResult(bluereadconfigIntent, sucessfulConnection);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        BluetoothApplication.getInstance().setCurrentUIContext(LocatorActivity.this);
        BluetoothApplication.getInstance().setCurrentActivityName("LocatorActivity_");
        super.onResume();
    }
    /**
     * Called from the dialog listeners and onBackPressed.
     */
    public void setResultToValue(int value) {
        super.setResult(value);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending rotation-unlock runnable so it cannot run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // A single unregister removes this receiver for both filters it was registered with.
        if (broadcastReceiver != null) this.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 1) {
                String QRCodeMACAddress = data.getStringExtra("MACAddress");
                // Only fills the field; the user must still press start, which applies the
                // length-8 hexadecimal check to the scanned text.
                macAddressLocatorEditText.setText(QRCodeMACAddress);

            }
        }
    }



}
