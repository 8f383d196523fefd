/*
 * Lists nearby BLE advertisers live, with a count of advertisements and the shortest gap seen
 * between them for each device address. onCreate wires the start, stop and clear buttons and
 * fetches the Bluetooth adapter. startScanning launches an unfiltered low-latency scan on a
 * background thread, and its callback, leScanCallback, updates four collections keyed by address.
 * After every result the callback builds a new BLEDeviceAdapter over those collections and sets it
 * on the list view. clearScanning swaps in empty collections, and leaving the screen stops the
 * scan using the same callback object that started it.
 */
package com.brilevo.InsTools.BLEScanActivityPackage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevo.InsTools.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class BLELocatorActivity extends AppCompatActivity {

    /**
     * Request code sent with the enable-Bluetooth prompt in BTInit.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    TextView peripheralTextView;

    Button startScanningButton;
    Button stopScanningButton;
    Button clearScanningButton;

    @ViewById
    ListView BLEdevicesListView;

    /**
     * Latest ScanResult per address; its timestamp is the baseline for measuring the next
     * interval, so it must be read before being replaced.
     */
    private Map<String, ScanResult> Map_BLEdevices = new HashMap<>();
    /**
     * Receives a result only the first time an address is seen, so it has one row per device in
     * discovery order and keeps that first ScanResult while the map moves on.
     */
    private ArrayList<ScanResult> ArrayList_BLEdevices = new ArrayList<>();
    /**
     * Smallest interval in milliseconds between consecutive advertisements per address; it stays 0
     * until a second advertisement arrives.
     */
    private Map<String, Integer> all_BLEPeriods = new HashMap<>();
    /**
     * The number of advertisements received per address.
     */
    private Map<String, Integer> all_BLECounts = new HashMap<>();

    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    /**
     * Stays null when there is no adapter or Bluetooth is off, which is why both scan calls check
     * it.
     */
    BluetoothLeScanner btScanner;

    /**
     * Replaced by a new instance on every scan result and on clear.
     */
    BLEDeviceAdapter BLEdeviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blelocator);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("BLE Sniffing");
        setSupportActionBar(toolbar);

        peripheralTextView = findViewById(R.id.peripheralTextView);
        peripheralTextView.setMovementMethod(new ScrollingMovementMethod());

        startScanningButton = findViewById(R.id.startScanningButton);
        startScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanning();
            }
        });

        stopScanningButton = findViewById(R.id.stopScanningButton);
        stopScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScanning();
            }
        });
        // Hidden at start because no scan is running yet; startScanning and stopScanning toggle it
        // against the start button.
        stopScanningButton.setVisibility(View.INVISIBLE);

        clearScanningButton = findViewById(R.id.clearScanningButton);
        clearScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScanning();
            }
        });
        stopScanningButton.setVisibility(View.INVISIBLE);

        // Runs after the buttons exist; BTInit may call finish() before the user can press any of
        // them.
        BTInit();
    }

    /* |-----------| Interface Bluetooth |-----------| */

    private void BTInit() {
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // The adapter is null on hardware without Bluetooth, so the scanner is left null instead
        // of dereferencing it.
        btScanner = btAdapter != null ? btAdapter.getBluetoothLeScanner() : null;

        // The enable prompt returns at once and its result isn't awaited, so btScanner fetched
        // above may still be null; startScanning fetches it again.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // Ends the activity when the BLE feature is absent; the toast is still shown after
        // finish().
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE not supported on this device", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void startLoading(String text) {
    }

    public void stopLoading() {
    }

    @Override
    public void onBackPressed() {
        // Stops the scan before leaving so the callback no longer updates this activity's views.
        stopScanning();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        stopScanning();
        super.onDestroy();
    }

    /* |-----------| Scanning by Interfaces Callbacks |-----------| */

    // Define Device BLE scan Callback
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Concatenation prints "null" for a device without a name rather than failing.
            Log.i("#### XYZ DEBUG ####", "BLE - Name:" + result.getDevice().getName()
                    + " | RSSI:" + result.getRssi()
                    + " | MAC:" + result.getDevice().getAddress()
                    + " | PrimaryPHY:" + result.getPrimaryPhy()
                    + " | DataStatus:" + result.getDataStatus()
                    + " | AdvPeriodicInterval:" + result.getPeriodicAdvertisingInterval()
                    + " | AdvSID:" + result.getAdvertisingSid()
                    + " | TSNanos:" + result.getTimestampNanos()
                    + " | TxPower:" + result.getTxPower()
                    + " | Connectable:" + result.isConnectable()
            );

            String BLEemitterString = result.getDevice().getAddress();
            if (Map_BLEdevices.containsKey(BLEemitterString)) {

                // Gap in milliseconds from the stored previous result: timestamps of 1,250,000,000
                // ns and 1,000,000,000 ns give 250 ms. Reading it before the put below is what
                // makes this the gap between consecutive advertisements.
                long period = (result.getTimestampNanos() - Map_BLEdevices.get(result.getDevice().getAddress()).getTimestampNanos()) / 1000000;

                // Keeps the smallest interval, treating 0 as unset. With 300 stored, a new 250
                // replaces it but 400 does not. A measured 0 ms is not stored, since 0 means unset.
                if ((int) period > 0 && ((int) period < all_BLEPeriods.get(result.getDevice().getAddress())
                        || all_BLEPeriods.get(result.getDevice().getAddress()) == 0)) {
                    all_BLEPeriods.put(BLEemitterString, (int) period);
                }
                Map_BLEdevices.put(BLEemitterString, result);
                // Relies on the count having been seeded to 1 in the first-sighting branch; an
                // address is never in the map without a count.
                all_BLECounts.put(BLEemitterString, all_BLECounts.get(BLEemitterString) + 1);
            } else {
                // The only place the list grows, so repeated advertisements update values without
                // adding rows.
                ArrayList_BLEdevices.add(result);
                Map_BLEdevices.put(BLEemitterString, result);
                all_BLEPeriods.put(BLEemitterString, 0);
                all_BLECounts.put(BLEemitterString, 1);
            }
            // Rebuilds the whole list on each advertisement so that the rows show the latest
            // counts and periods.
            getBLEDevices();
        }
    };

    /* |-----------| BLE Scanner interface |-----------| */

    public void startScanning() {
        System.out.println("start scanning");
        peripheralTextView.setText("");
        Log.i("#### XYZ DEBUG ####", "BLE - START SCANNING()");
        startScanningButton.setVisibility(View.INVISIBLE);
        stopScanningButton.setVisibility(View.VISIBLE);
        // Taken now: the adapter has no scanner while Bluetooth is off.
        btScanner = btAdapter.getBluetoothLeScanner();

        // Low latency and reportDelay 0 deliver every matching advertisement at once rather than
        // in batches, which keeps the measured gaps close to the real advertising interval.
        final ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setReportDelay(0)
                .build();

        String[] peripheralAddresses = {"80:1F:12:B8:D8:61", "80:1F:12:BB:5A:E3"};

        // The address filters are built, but the scan itself runs unfiltered
        List<ScanFilter> filters = null;
        if (peripheralAddresses != null) {
            filters = new ArrayList<>();
            for (String address : peripheralAddresses) {
                ScanFilter peripheralFilter = new ScanFilter.Builder()
                        .setDeviceAddress(address)
                        .build();
                filters.add(peripheralFilter);
            }
        }
        // Starting happens off the UI thread; the same leScanCallback instance must be passed to
        // stopScan, because that object identifies which scan to stop.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) btScanner.startScan(null, scanSettings, leScanCallback);
            }
        });
    }

    public void stopScanning() {
        System.out.println("stopping scanning");
        // Appends instead of replacing, so the text view keeps a running log until the next start
        // clears it.
        peripheralTextView.append("Stopped Scanning");
        Log.i("#### XYZ DEBUG ####", "BLE - STOP SCANNING()");
        startScanningButton.setVisibility(View.VISIBLE);
        stopScanningButton.setVisibility(View.INVISIBLE);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the stop call when no scanner was obtained, for example when a scan was
                // never started.
                if (btScanner != null) btScanner.stopScan(leScanCallback);
            }
        });
    }

    public void getBLEDevices(){
        // The adapter holds the collection references current at this moment; after clearScanning
        // swaps in new objects, this must run again for the list to follow them.
        BLEdeviceAdapter = new BLEDeviceAdapter(this, ArrayList_BLEdevices, all_BLEPeriods, Map_BLEdevices, all_BLECounts);
        BLEdevicesListView.setItemsCanFocus(true);
        BLEdevicesListView.setAdapter(BLEdeviceAdapter);
    }

    public void clearScanning() {
        System.out.println("clearing scanning");
        peripheralTextView.append("clearing Scanning");
        Log.i("#### XYZ DEBUG ####", "BLE - CLEAR SCANNING()");

        // New objects are created instead of calling clear(), so the old adapter keeps the
        // previous data until getBLEDevices below installs an adapter over the empty ones.
        Map_BLEdevices = new HashMap<>();
        ArrayList_BLEdevices = new ArrayList<>();
        all_BLEPeriods = new HashMap<>();
        all_BLECounts = new HashMap<>();

        getBLEDevices();
    }
}
