/*
 * Hosts a three-page tabbed zoning setup screen tied to the Bluetooth device stored in
 * BluetoothApplication. onCreate builds the pager, registers for ACL disconnection broadcasts and
 * records this activity as the application's current UI context. handelingMessage takes raw
 * frames, cleans them and passes them to the zoning page only while that page is showing, using
 * the step fields that the pager adapter fills in. Pressing back sends a fixed command frame and
 * reports RESULT_OK while a device is still stored. A lost connection shows a dialog that closes
 * the client thread and reports RESULT_CANCELED through onActivityResult.
 */
package com.brilevo.InsTools.ZoningSetupPackage;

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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluereadConfigurationActivityPackage.BluereadConfigurationActivity_;
import com.brilevo.InsTools.R;
import com.brilevo.InsTools.Tools.FrameManager;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ZoningSetupActivity extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    BroadcastReceiver broadcastReceiver;
    /**
     * Page indicator kept by setCurrent_fragment: 1 = zoning page (position 0), 2 = save page
     * (position 1), 3 = list page (position 2). It starts at 1 and keeps its last value when no
     * page passes the visibility check.
     */
    int current_fragment = 1;
    /**
     * Created with the activity, so there is one instance per activity and it does not depend on
     * which page fragments exist; getZoneInformationManager hands it out.
     */
    ZoneInformationManager zoneInformationManager = new ZoneInformationManager();
    @ViewById
    CoordinatorLayout main_content;
    int backgroundColor;
    /**
     * The step fields stay null until SectionsPagerAdapter.getItem builds the page at that
     * position; code reading them checks for null first.
     */
    ZoningStepFragment step2;
    ListStepFragment step4;
    SaveStepFragment step3;
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById
    TextView informationTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In the generated subclass, the @ViewById fields (toolbar, main_content,
        // informationTextView) are bound once setContentView has run, so they must not be used
        // before this call.
        setContentView(R.layout.activity_zoning_setup);

        HandleDisconnection();

        toolbar.setTitle("TRK-Zon setup");
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Keep the tabs and the ViewPager in sync.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        backgroundColor = main_content.getDrawingCacheBackgroundColor();


        // The activity name matches the generated subclass that is actually started.
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("ZoningSetupActivity_");
        stopLoading();
    }

    private void HandleDisconnection() {
        //If bluetooth get disconnected we want to handle it
        BluetoothDevice myBlutoothDevice = BluetoothApplication.getInstance().getMyBluetoothDevice();
        IntentFilter disconnectRequested = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter disconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only a completed disconnection clears the stored device. A disconnect request
                // just shows the dialog. Another device's broadcasts are ignored.
                if (intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(myBlutoothDevice)) {
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                        BluetoothApplication.getInstance().setMyBluetoothDevice(null);
                    showDisconnectionMessage();
                }
            }
        };

        // One receiver is registered under two filters; a single unregisterReceiver in onDestroy
        // removes both registrations.
        this.registerReceiver(broadcastReceiver, disconnectRequested);
        this.registerReceiver(broadcastReceiver, disconnected);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int sucessfulConnection = 1;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_modem_config:
                Intent bluereadconfigIntent = new Intent(this, BluereadConfigurationActivity_.class);
                // Request code 1 is also the code that showDisconnectionMessage passes to
                // onActivityResult, so results from both paths look the same.
                startActivityForResult(bluereadconfigIntent, sucessfulConnection);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void handelingMessage(byte[] message) {
        // The frame is cleaned before the page check, and stopLoading runs whether or not a page
        // consumed the message.
        message = FrameManager.getInstance().cleanFrame(message);
        setCurrent_fragment();
        if (step2 != null) {
            // Only the zoning page receives messages: with step2 created and the zoning page
            // visible, current_fragment is 1 and the cleaned frame goes to handleRSSIAnswers; on
            // the save or list page it is dropped.
            if (current_fragment == 1) {
                step2.handleRSSIAnswers(message);
            }
        }

        stopLoading();
    }

    public void setCurrent_fragment() {

        // A page counts as current only if it is resumed and its user-visible hint is set, because
        // the pager keeps neighbouring pages resumed. The checks run in order, so when more than
        // one passes, the earliest wins.
        if (step2 != null && step2.isResumed() && step2.getUserVisibleHint()) {
            current_fragment = 1;
        } else if (step3 != null && step3.isResumed() && step3.getUserVisibleHint()) {
            current_fragment = 2;

        } else if (step4 != null && step4.isResumed() && step4.getUserVisibleHint()) {
            current_fragment = 3;
        }
    }

    public void setResultToValue(int value) {
        super.setResult(value);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment returnedFragment = null;
            // Each call creates a new fragment and overwrites the matching step field. A position
            // outside 0 to 2 returns null; getCount keeps the pager within that range.
            switch (position) {
                case 0:
                    step2 = new ZoningStepFragment();
                    returnedFragment = step2;
                    break;
                case 1:
                    step3 = new SaveStepFragment();
                    returnedFragment = step3;
                    break;
                case 2:
                    step4 = new ListStepFragment();
                    returnedFragment = step4;
                    break;

            }
            return returnedFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public ZoneInformationManager getZoneInformationManager() {
        return zoneInformationManager;
    }

    public void startLoading(String message) {
    }

    public void stopLoading() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only the initial touch is checked. If a text field has focus and the touch lands outside
        // its on-screen rectangle, the field loses focus and the keyboard is hidden. Raw
        // coordinates are used because getGlobalVisibleRect is in screen space. The event is
        // always passed on afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {


        byte[] command = new byte[]{0x01, 0x04, 0x02, 0x01, 0x10, 0x02, 0x18, (byte) 0xD5};

        // FrameManager completes the fixed bytes into a full frame before the communication thread
        // sends it. This happens on every back press, whether or not a device is stored.
        command = FrameManager.getInstance().CompleteContent(command);
        BluetoothApplication.getInstance().getMyCommunicationThread().sendFrame(command);
        Log.i("#### DEV DEBUG ####", "DISABLE RX FRAME SENT");

        // With no stored device, no result is set here and super.onBackPressed closes the screen
        // with the default result.
        if (BluetoothApplication.getInstance().getMyBluetoothDevice() != null) {
            // RESULT_OK is only reported while a device is still stored in the application.
            setResultToValue(RESULT_OK);
            finish();
        }
        super.onBackPressed();


    }

    @Override
    protected void onResume() {
        // Set again on each resume so that, when this screen comes back to the foreground, the
        // application's current context and activity name point to it.
        BluetoothApplication.getInstance().setCurrentUIContext(this);
        BluetoothApplication.getInstance().setCurrentActivityName("ZoningSetupActivity_");
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before HandleDisconnection has assigned the
        // receiver.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Called from the receiver on both a disconnect request and a completed disconnection, so the
     * dialog can appear more than once for one loss of connection.
     */
    public void showDisconnectionMessage() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The client thread is closed only if the application still holds one, so pressing
                // OK with no thread does nothing beyond reporting the result.
                if (BluetoothApplication.getInstance().getMyClientTread() != null) {
                    BluetoothApplication.getInstance().getMyClientTread().closing();
                }
                // The result is delivered directly with request code 1, the same code used for the
                // modem configuration screen, and RESULT_CANCELED.
                onActivityResult(1, RESULT_CANCELED, null);
            }
        };
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogBrilevoStyle);
        dialogBuilder.setTitle("Connection attempt failed");
        dialogBuilder.setMessage("Device connection was lost");

        dialogBuilder.setPositiveButton("OK", dialogClickListener);

        dialogBuilder.create().show();
    }
}
