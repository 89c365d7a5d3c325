/*
 * Drives the scan flow end to end under Robolectric. A launch with the scan action makes
 * MainActivity start ScanActivity for a result. The test reads the scanner's private camera by
 * reflection, fires the preview surface's callbacks by hand and feeds synthetic NV21 frames
 * through the shadow camera. A blank frame must leave the scanner open, and a Code 128 frame must
 * finish it with RESULT_OK, whose intent MainActivity then turns into the query text. Pausing the
 * scanner must release the camera.
 */
package com.obretor.expressquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** A camera preview frame (NV21) showing the text as a Code 128 barcode, or blank. */
    private static byte[] frame(Camera camera, String text) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane followed by a chroma plane half that size, so the
        // buffer is width*height*3/2 bytes; a 640x480 preview gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 makes every pixel white, and chroma 128 is the neutral value, so the blank
        // frame has no colour and nothing to decode.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        if (text != null) {
            // The code is as wide as the frame and half as tall, so it fits whatever preview size
            // the shadow camera reports.
            BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, size.width, size.height / 2);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Each row is shifted down by a quarter of the frame height, which centres
                        // the half-height code; a dark module at (x, y) sets luma 0 at (x, y +
                        // height/4).
                        frame[(y + size.height / 4) * size.width + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void aScannedBarcodeFillsTheQueryTab() throws Exception {
        Stand.serve(mFolder.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the launcher shortcut "Scan"
        Intent scanAction = new Intent(MainActivity.ACTION_SCAN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, scanAction).setup().get();
        // One idle of the main looper lets MainActivity act on the scan intent, so the request for
        // ScanActivity is recorded.
        Stand.waitFor(() -> true);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());

        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, request.intent).setup();
        ScanActivity scan = controller.get();
        // The camera field is private, so the test reads it by reflection to drive the shadow of
        // the very instance the scanner opened.
        Field cameraField = ScanActivity.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(scan);
        // the device makes the preview surface
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The fake holder does not create a surface on its own, so each registered callback is
        // told by hand; this is what starts the preview asserted next.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        // A frame with no barcode must decode to nothing and leave the scanner running.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertTrue(!scan.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "1234567890123"));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // Returns the scanner's result intent to MainActivity as the answer to its request, which
        // is what fills the query field.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("1234567890123", ((EditText) main.findViewById(R.id.editText)).getText().toString());
        // The pause step is where the scanner must give the camera back.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
