package com.brilevo.InsTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.BluetoothActivityPackage.BluetoothActivity_;
import com.brilevo.InsTools.MainActivityPackage.MainActivity_;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import bluereadstub.BlueReadModem;

/** Drives the app from Home as a user would, with the Blue-Read stand-in on the other end. */
public class AppDriver {

    public final MainActivity_ home;
    public BlueReadModem modem;

    public AppDriver() {
        resetApplication();
        home = Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    /**
     * The application object is a static singleton: each test starts from a new one. FileProvider
     * keeps its roots for the process, while Robolectric gives each test a new storage folder.
     */
    private static void resetApplication() {
        try {
            Field instance = BluetoothApplication.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, new BluetoothApplication());
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pairs the stand-in, connects to it from Blue-Read management and returns to Home. */
    public AppDriver connect() throws Exception {
        return connect(false);
    }

    /** As connect(); when discovered, the stand-in is not bonded and a scan reports it instead. */
    public AppDriver connect(boolean discovered) throws Exception {
        modem = BlueReadModem.pair("Blue-Read 0042", "00:11:22:33:44:55");
        if (discovered) shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        BluetoothActivity_ management = open(home, R.id.blueReadManagementButton, BluetoothActivity_.class);
        if (discovered) {
            management.findViewById(R.id.bluetoothFloatingActionButton).performClick();
            management.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, modem.getDevice()));
            idle();
        }
        ListView devices = management.findViewById(R.id.devicesListView);
        shadowOf(devices).populateItems();
        devices.getChildAt(0).findViewById(R.id.isConnectedImageButton).performClick();
        BluetoothApplication.getInstance().getMyClientTread().join(5000);
        idle();
        modem.attach();
        assertTrue(management.isFinishing());
        returnTo(home, management);
        return this;
    }

    /** Clicks the view and starts the activity that the click asked for. */
    public <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        return start(from, screen);
    }

    /** Starts the activity that the given one asked for last. */
    public static <T extends Activity> T start(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        lastIntent = intent;
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent lastIntent;

    /** Hands the finished screen's result back to the one that started it, as Android does. */
    public static void returnTo(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(lastIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Payloads the app sent since the last call, empty ones (ACK switches) left out. */
    public byte[] nextSent() throws InterruptedException {
        byte[] payload;
        do {
            payload = modem.nextPayload(3000);
        } while (payload != null && payload.length == 0);
        return payload;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for frames the link thread hands over. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
