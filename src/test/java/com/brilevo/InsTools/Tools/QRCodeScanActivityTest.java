/*
 * Tests of the QR scanner as Expert mode and Locator open it. Before each test a camera is
 * registered and the camera permission is granted. openScanner clicks the caller's scan button and
 * builds the scanner from the intent the caller started, storing that intent in request; giveBack
 * later delivers the scanner's result against the same request, so the two must be called in
 * pairs. previewFrame draws a ZXing QR code into a synthetic luminance buffer, which is pushed
 * through the camera shadow's preview callback as if it came from the camera.
 */
package com.brilevo.InsTools.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.brilevo.InsTools.AppDriver;
import com.brilevo.InsTools.ExpertModePackage.ExpertModeActivity_;
import com.brilevo.InsTools.LocationActivityPackage.LocatorActivity_;
import com.brilevo.InsTools.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {

    /**
     * Written by openScanner and read by giveBack, because receiveResult matches a result to the
     * intent that requested it.
     */
    private Intent request;

    @Before
    public void phoneWithCamera() {
        // Registers camera 0 with default info and grants CAMERA, so the scanner can open a camera
        // without a permission prompt.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void qrCodeInPreviewFillsExpertModeMacField() throws Exception {
        AppDriver app = new AppDriver().connect();
        ExpertModeActivity_ expert = app.open(app.home, R.id.expertModeButton, ExpertModeActivity_.class);
        ActivityController<QRCodeScanActivity> scan = openScanner(expert);
        // The camera is read from the scanner's private field "camera", so these tests depend on
        // that field name.
        Camera camera = ReflectionHelpers.getField(scan.get(), "camera");

        // A blank white frame holds no code, so the scanner must stay open.
        shadowOf(camera).invokePreviewCallback(previewFrame(camera, null));
        assertFalse(scan.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(previewFrame(camera, "0A1B2C3D"));
        assertTrue(scan.get().isFinishing());
        // Result code 1 is Activity.RESULT_FIRST_USER; the scanned text comes back in the
        // "MACAddress" extra, and the camera is released on success.
        assertEquals(1, shadowOf(scan.get()).getResultCode());
        assertEquals("0A1B2C3D", shadowOf(scan.get()).getResultIntent().getStringExtra("MACAddress"));
        assertTrue(shadowOf(camera).isReleased());
        giveBack(expert, scan);
        assertEquals("0A1B2C3D", ((TextView) expert.findViewById(R.id.macAdressEditText)).getText().toString());
    }

    @Test
    public void backWithoutCodeCancelsAndReleasesCameraThenScanFillsLocator() throws Exception {
        AppDriver app = new AppDriver().connect();
        LocatorActivity_ locator = app.open(app.home, R.id.locatorButton, LocatorActivity_.class);
        TextView mac = locator.findViewById(R.id.macAddressLocatorEditText);
        ActivityController<QRCodeScanActivity> scan = openScanner(locator);
        Camera camera = ReflectionHelpers.getField(scan.get(), "camera");

        // Back, then the rest of the lifecycle: the scanner must cancel and release the camera,
        // and the Locator's field stays empty.
        scan.get().onBackPressed();
        scan.pause().stop().destroy();
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.get()).getResultCode());
        assertTrue(shadowOf(camera).isReleased());
        giveBack(locator, scan);
        assertEquals("", mac.getText().toString());

        // A second scan from the same screen overwrites request, so giveBack below answers the new
        // request.
        scan = openScanner(locator);
        camera = ReflectionHelpers.getField(scan.get(), "camera");
        shadowOf(camera).invokePreviewCallback(previewFrame(camera, "0A1B2C3D"));
        giveBack(locator, scan);
        assertEquals("0A1B2C3D", mac.getText().toString());
    }

    private ActivityController<QRCodeScanActivity> openScanner(Activity from) {
        // Robolectric only records the started intent, so the scanner is built from it by hand.
        from.findViewById(R.id.scanButton).performClick();
        request = shadowOf(from).getNextStartedActivity();
        assertEquals(QRCodeScanActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(QRCodeScanActivity.class, request).setup();
    }

    private void giveBack(Activity caller, ActivityController<QRCodeScanActivity> scan) {
        // Hands the caller the scanner's result code and intent as a returning activity would;
        // idling runs the UI work the caller posts in response.
        shadowOf(caller).receiveResult(request, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        AppDriver.idle();
    }

    /** A grey-scale (Y plane) preview frame of the camera's preview size, white, with the QR code of text in the middle. */
    private static byte[] previewFrame(Camera camera, String text) throws Exception {
        // Only the luminance plane is built, one byte per pixel, width × height bytes, all white
        // to start.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] y = new byte[size.width * size.height];
        Arrays.fill(y, (byte) 0xFF);
        if (text != null) {
            // The code fills three quarters of the shorter side and is centred; for a 640×480
            // preview that is a side of 360 at left 140, top 60.
            int side = Math.min(size.width, size.height) * 3 / 4;
            int left = (size.width - side) / 2, top = (size.height - side) / 2;
            // BitMatrix.get takes (x, y), hence col before row; each set module is written as a
            // black (0) pixel.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int row = 0; row < side; row++)
                for (int col = 0; col < side; col++)
                    if (code.get(col, row)) y[(top + row) * size.width + left + col] = 0;
        }
        return y;
    }
}
