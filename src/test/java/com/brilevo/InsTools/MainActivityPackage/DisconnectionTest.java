/*
 * Robolectric tests of how the app reacts when its Bluetooth link drops. Each test drives the app
 * through AppDriver, which connects a simulated modem and opens screens, then sends ACL
 * disconnection broadcasts for a chosen device and finds the resulting dialog by its exact title.
 * After the dialog is pressed or cancelled, assertServicesGrey checks both Home's buttons and the
 * device and socket held by the BluetoothApplication singleton. The last test installs a throwing
 * security manager for the duration of one Back press so that the exit it triggers can be observed
 * without ending the JVM.
 */
package com.brilevo.InsTools.MainActivityPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.ApplicationAndThreads.BluetoothApplication;
import com.brilevo.InsTools.ApplicationAndThreads.CommunicationThread;
import com.brilevo.InsTools.ExpertModePackage.ExpertModeActivity_;
import com.brilevo.InsTools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class DisconnectionTest {

    /**
     * Home buttons that must all become unclickable once the link is lost; blelocatorButton is
     * checked separately because it stays usable.
     */
    private static final int[] SERVICES = {R.id.zoneTuneTestButton, R.id.zoningSetupButton, R.id.locatorButton,
            R.id.LogEventButton, R.id.LoRaWANButton, R.id.expertModeButton};

    /**
     * Sending through the application reaches every receiver registered with it, whichever screen
     * is in front; idling afterwards runs the receivers and any dialogs they post before the
     * caller looks for them.
     */
    private static void broadcast(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppDriver.idle();
    }

    /** The showing dialog with this title, or null. */
    private static AlertDialog shown(String title) {
        // getShownDialogs also keeps dialogs that were shown earlier and then dismissed, so
        // isShowing filters those out; the title must match exactly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Drops the link and finds the dialog with this title (Robolectric keeps Home's receivers under other screens). */
    private static AlertDialog linkLost(String title) {
        // The device passed is the one the application currently holds, so the app treats the
        // event as the loss of its own link.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothApplication.getInstance().getMyBluetoothDevice());
        AlertDialog dialog = shown(title);
        if (dialog == null) throw new AssertionError("no dialog " + title);
        return dialog;
    }

    /**
     * Besides the buttons, this requires that the application has dropped its device reference and
     * that its socket reports not connected.
     */
    private static void assertServicesGrey(AppDriver app) {
        for (int id : SERVICES) assertFalse(app.home.findViewById(id).isClickable());
        assertTrue(app.home.findViewById(R.id.blelocatorButton).isClickable());
        assertNull(BluetoothApplication.getInstance().getMyBluetoothDevice());
        assertFalse(BluetoothApplication.getInstance().getMyBluetoothSocket().isConnected());
    }

    @Test
    public void lostLinkOnHomeShowsTheDialogAndGreysTheServices() throws Exception {
        AppDriver app = new AppDriver().connect();
        // The dialog's button has a blank label in the code; its listener is what the test presses.
        linkLost("Connection attempt failed").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the button's listener finish before the state is checked.
        AppDriver.idle();
        assertServicesGrey(app);
    }

    @Test
    public void homeBackFromAnotherScreenHearsARequestedDisconnectionAndLeavingItsDialogGreysTheServices() throws Exception {
        Instrumentation screens = ShadowInstrumentation.getInstrumentation();
        AppDriver app = new AppDriver();
        // Pausing Home around connect makes the link come up while Home is not resumed.
        screens.callActivityOnPause(app.home);
        app.connect();
        screens.callActivityOnResume(app.home);
        // Left for a screen that gives no result, then back.
        screens.callActivityOnPause(app.home);
        screens.callActivityOnResume(app.home);
        // Only the request is sent here; linkLost then sends the actual disconnection, and the
        // dialog has to be showing after both events.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, app.modem.getDevice());
        // The dialog's only button has a blank label and is hidden: the user leaves it with Back.
        linkLost("Connection attempt failed").cancel();
        AppDriver.idle();
        assertServicesGrey(app);
    }

    @Test
    public void anotherDeviceDisconnectingLeavesTheServiceScreenAndTheLinkAlone() throws Exception {
        AppDriver app = new AppDriver().connect();
        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);
        // A device with a different address disconnects: no dialog of either title may appear,
        // Expert mode keeps running and the application keeps the modem as its device.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, ShadowBluetoothDevice.newInstance("66:55:44:33:22:11"));
        assertNull(shown("Bluetooth disconnection"));
        assertNull(shown("Connection attempt failed"));
        assertFalse(expert.isFinishing());
        assertEquals(app.modem.getDevice(), BluetoothApplication.getInstance().getMyBluetoothDevice());
    }

    @Test
    public void lostLinkOnAServiceScreenGoesBackToHomeWithTheServicesGrey() throws Exception {
        AppDriver app = new AppDriver().connect();
        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);
        linkLost("Bluetooth disconnection").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(expert.isFinishing());
        // A service screen that loses the link ends with RESULT_CANCELED; Home's buttons are
        // checked only after control returns to Home with that result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(expert).getResultCode());
        AppDriver.returnTo(app.home, expert);
        assertServicesGrey(app);
    }

    @Test
    @SuppressWarnings("removal")
    public void backOnHomeClosesTheLinkAndExits() throws Exception {
        AppDriver app = new AppDriver().connect();
        CommunicationThread link = BluetoothApplication.getInstance().getMyCommunicationThread();
        // System.exit would end the test JVM: while Back is pressed, it throws instead (Java 17 allows this).
        SecurityManager previous = System.getSecurityManager();
        // Every other permission check passes, so the test can still restore the previous manager;
        // only an exit throws, carrying its status in the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The message "exit 0" shows that Back on Home asks the runtime to exit with status 0.
            assertEquals("exit 0", assertThrows(SecurityException.class, app.home::onBackPressed).getMessage());
        } finally {
            // Restoring in finally puts the previous manager back even when the assertion fails,
            // so later tests are unaffected.
            System.setSecurityManager(previous);
        }
        assertTrue(app.home.isFinishing());
        assertNull(BluetoothApplication.getInstance().getMyBluetoothDevice());
        assertFalse(BluetoothApplication.getInstance().getMyBluetoothSocket().isConnected());
        // sendFrame returns false once the link's output stream is closed.
        assertFalse("output stream open", link.sendFrame(new byte[]{0x01}));
        // Feeding bytes to the socket's input side throws IOException after the input stream has
        // been closed.
        assertThrows("input stream open", IOException.class, () -> shadowOf(BluetoothApplication.getInstance()
                .getMyBluetoothSocket()).getInputStreamFeeder().write(0x01));
        // isAlive is private, so it is read by reflection; false means the communication thread
        // was told to stop its loop.
        Field running = CommunicationThread.class.getDeclaredField("isAlive");
        running.setAccessible(true);
        assertFalse("link thread not told to stop", running.getBoolean(link));
    }
}
