/*
 * Reads barcodes from the camera preview. It needs both the CAMERA permission and a live preview
 * surface, and they can arrive in either order. onResume or the permission result opens the
 * camera, and surfaceCreated supplies the holder. startPreview runs only once both are present, so
 * whichever arrives last starts the preview. Each frame goes to a single shared ZXing reader until
 * one decodes. onPause clears the frame callback, stops the preview and releases the camera, so
 * the next onResume can open it again.
 */
package com.obretor.expressquery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Reads a barcode from the camera preview. It returns RESULT_OK with the text in the "ScanResult"
 * extra, which QueryFragment reads for request code 1; back leaves with RESULT_CANCELED.
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * One reader serves every frame, and the finally block in onPreviewFrame resets it after each
     * attempt, whether or not a code was found.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request code is not checked in onRequestPermissionsResult, so any value would
            // reach the same handler.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array (for example, when the request was cancelled) counts as a
        // denial, and the activity finishes with no result set.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is null if it was never opened (permission missing) or was already released,
        // so a second pause does nothing.
        if (mCamera != null) {
            // The callback is cleared first so no further frame reaches onPreviewFrame, whose
            // getParameters call needs an open camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulling the field lets openCamera open a fresh camera on the next resume.
            mCamera = null;
        }
    }

    private void openCamera() {
        // Both onResume and the permission result can call this method, and the guard keeps the
        // camera from being opened twice.
        if (mCamera == null) {
            mCamera = Camera.open();
            mCamera.setPreviewCallback(this);
            startPreview();
        }
    }

    private void startPreview() {
        // If the surface is not ready yet, surfaceCreated calls this method again later. If the
        // camera is not open yet, openCamera does.
        if (mCamera != null && mSurfaceHolder != null) {
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this the camera keeps its old display, and no preview restarts until a new surface
        // is created.
        mSurfaceHolder = null;
    }

    /**
     * Each preview frame is NV21, whose first width * height bytes are the luminance plane.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read for each frame. For a 640 by 480 preview, the first 307200
        // bytes of data are the luminance read below.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop covers the whole frame (left 0, top 0, full width and height), and the image is
        // not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("ScanResult", result.getText());
            setResult(RESULT_OK, intent);
            // finish leads to onPause, which releases the camera. RESULT_OK is set only on a
            // successful decode.
            finish();
        } catch (ReaderException e) {
            // no barcode in this frame: wait for the next one
        } finally {
            mReader.reset();
        }
    }
}
