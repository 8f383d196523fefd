/*
 * Tests of the ErrorManager singleton's frame checks, using byte arrays decoded from hex and a
 * bare Activity as the context for toasts and dialogs. They cover which frames count as
 * configuration or RF answers, which error frames raise which toast or dialog text, and how
 * matching against an expected frame treats zero bytes.
 */
package com.brilevo.InsTools.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class ErrorManagerTest {

    private final ErrorManager errors = ErrorManager.getInstance();
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * Activity.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    private static byte[] hex(String s) {
        // HexFormat.parseHex throws on an odd number of digits or on any non-hex character.
        return HexFormat.of().parseHex(s);
    }

    private static String dialogMessage() {
        // Throws NullPointerException if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void configFramesLeaveOutNotificationsAndReportErrors() {
        // A full answer counts as a config frame, while null, a single byte, and third bytes 81 or
        // 82 are rejected; the null toast check below shows that none of these rejections raised a
        // toast.
        assertTrue(errors.isFrameConfigFrame(hex("01030211"), screen));
        assertFalse(errors.isFrameConfigFrame(null, screen));
        assertFalse(errors.isFrameConfigFrame(hex("01"), screen));
        assertFalse(errors.isFrameConfigFrame(hex("010381"), screen));
        assertFalse(errors.isFrameConfigFrame(hex("010382"), screen));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Second byte FF and a frame starting 07 08 are rejected with different toasts, so the
        // error text depends on the frame's content.
        assertFalse(errors.isFrameConfigFrame(hex("01FF02"), screen));
        assertEquals("Blueread did not understand your frame", ShadowToast.getTextOfLatestToast());
        assertFalse(errors.isFrameConfigFrame(hex("070800"), screen));
        assertEquals("Bluread is busy", ShadowToast.getTextOfLatestToast());

        // Two bytes pass the basic check: nothing is read past them.
        assertTrue(errors.isFrameConfigFrame(hex("0103"), screen));
        assertTrue(errors.isFrameConfigFrame(hex("01FF"), screen));
        assertFalse(errors.isFrameRFFrame(hex("0103"), screen));
        assertFalse(errors.isFrameRFFrame(hex("01FF"), screen));
    }

    @Test
    public void rfFramesAreNotificationsOrConfigAnswersAndErrorsAreShown() {
        // After 01 03, each of these five third bytes is accepted as an RF frame.
        for (String kind : new String[]{"82", "81", "86", "07", "02"}) {
            assertTrue(errors.isFrameRFFrame(hex("0103" + kind), screen));
        }
        // A second byte of 04 fails, and a third byte of 05 fails without raising an alert.
        assertFalse(errors.isFrameRFFrame(hex("010482"), screen));
        assertFalse(errors.isFrameRFFrame(hex("01030500"), screen));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A third byte of 03 is refused and shows a dialog rather than a toast.
        assertFalse(errors.isFrameRFFrame(hex("010303FE0A0B0C0D"), screen));
        assertEquals("The selected device does not respond", dialogMessage());

        // The 23-byte frame has 04 as its third byte; the toast names the device from bytes 3 to 6
        // in lower-case hex.
        assertTrue(errors.isRFFrameBasicError(hex("010304000A0B0C0D" + "00".repeat(11) + "4A11FFFF"), screen));
        assertEquals("Device : 0a0b0c0d error during writing parameters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expectedFrameIsAWildcardPatternWhenMostlyZerosAndExactOtherwise() {
        // Three of the pattern's five bytes are zero, so those positions accept any value while
        // bytes 0 and 4 must match; a frame one byte shorter fails.
        byte[] pattern = hex("0100000005");
        assertTrue(errors.isFrameExpectedFrame(hex("017A7B7C05"), pattern, "Read"));
        assertFalse(errors.isFrameExpectedFrame(hex("017A7B7C06"), pattern, "Read"));
        assertFalse(errors.isFrameExpectedFrame(hex("017A7B7C"), pattern, "Read"));

        // Only one of these four bytes is zero, so matching is exact: 03 against the 00 at index 2
        // fails.
        byte[] exact = hex("01020004");
        assertTrue(errors.isFrameExpectedFrame(hex("01020004"), exact, "Write"));
        assertFalse(errors.isFrameExpectedFrame(hex("01020304"), exact, "Write"));
    }
}
