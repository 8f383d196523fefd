/*
 * Decodes QR codes from camera preview frames with ZXing until one frame succeeds, then returns
 * its text and closes. The camera is held only between onResume and onPause, and the surface only
 * between surfaceCreated and surfaceDestroyed. Whichever of onResume or surfaceCreated finds the
 * other's state already there calls startPreview. Each preview frame reaches onPreviewFrame, which
 * either finishes the activity or resets the reader for the next frame.
 */
package com.brilevo.InsTools.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brilevo.InsTools.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera and answers result code 1 with the decoded text in the
 * "MACAddress" extra, as the screens that start it expect. Back without a code answers
 * RESULT_CANCELED.
 */
public class QRCodeScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null whenever no camera is held; startPreview is only called once it is set.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private final QRCodeReader qrCodeReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
        // Set before any frame arrives, so every exit before a successful decode carries this
        // code; onPreviewFrame overwrites it.
        setResult(RESULT_CANCELED);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            // No camera, or the permission is not granted yet: onResume runs again after the answer.
            ErrorManager.getInstance().DisplayError(e);
            return;
        }
        // The callback is registered before the preview starts, so the first frame already goes to
        // onPreviewFrame.
        camera.setPreviewCallback(this);
        // On a first resume the surface may not exist yet; surfaceCreated then starts the preview
        // instead.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        // The whole frame is taken as-is, unmirrored. The source reads the first width×height
        // bytes as luminance, which is the Y plane of the default NV21 preview format.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent answer = new Intent();
            answer.putExtra("MACAddress", result.getText());
            setResult(1, answer);
            // Released before finish so no further frame is decoded; onPause then finds camera
            // null and skips the release.
            releaseCamera();
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next one.
            qrCodeReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later onResume does not start a preview on a destroyed surface.
        surfaceHolder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            ErrorManager.getInstance().DisplayError(e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
