/*
 * Robolectric test of QRCodeScanActivity with the camera feature switched on or off and
 * YuvImage.compressToJpeg replaced by ShadowNV21YuvImage, so preview frames can be turned into
 * pictures on the host. Start builds the activity and replays the surface callbacks by hand, and
 * Frame builds NV21 buffers with or without a QR code. Frames go in through the shadow camera's
 * preview callback. The tests then check whether the activity finished, what result it set and
 * whether the camera was released.
 */
package com.meldaria.apollocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNV21YuvImage.class)
public class QRCodeScanActivityTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** Starts the screen and creates its preview surface, as Android does once it is shown. */
    private static QRCodeScanActivity Start(boolean hasCamera) {
        // Set before the activity is built; with false, the last test expects no surface callbacks
        // and no camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, hasCamera);
        QRCodeScanActivity activity = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.imageCamPreview);
        // Robolectric creates no real surface, so each callback registered on the fake holder is
        // driven by hand; when none were registered the loop does nothing.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
            // Reports a 640x480 surface, the size the preview frames below are built for.
            callback.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, WIDTH, HEIGHT);
        }
        return activity;
    }

    /** An NV21 preview frame, white, with a black QR code of text in the middle when text is given. */
    private static byte[] Frame(String text) throws Exception {
        // NV21 is a full-resolution luma plane followed by interleaved chroma at a quarter of the
        // pixels: 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // Fills all bytes with 128, the neutral chroma value that the shadow subtracts, then sets
        // every luma byte to 255 so the picture is white with no colour.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // Only luma is set to black; the offsets centre the 300x300 code in the
                        // frame: (640 - 300) / 2 = 170 across and (480 - 300) / 2 = 90 down.
                        nv21[(y + 90) * WIDTH + x + 170] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void frameWithQRCodeFinishesWithItsText() throws Exception {
        QRCodeScanActivity activity = Start(true);
        // Reads the activity's private camera field, so that its shadow can be driven and checked.
        Camera camera = ReflectionHelpers.getField(activity, "_Camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // 640x480 turned upright: a 300dp wide preview is 400dp high.
        SurfaceView preview = activity.findViewById(R.id.imageCamPreview);
        assertEquals(preview.getLayoutParams().width * 4 / 3, preview.getLayoutParams().height);

        // A blank frame holds no code, so the activity stays open and keeps scanning.
        shadowOf(camera).invokePreviewCallback(Frame(null));
        assertFalse(activity.isFinishing());
        // The decoded text comes back as the "data" extra of an OK result.
        shadowOf(camera).invokePreviewCallback(Frame("apollocam://device/CAM-0001"));

        assertTrue(activity.isFinishing());
        ShadowActivity shadowActivity = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        assertEquals("apollocam://device/CAM-0001", shadowActivity.getResultIntent().getStringExtra("data"));
        // After a successful scan the camera has been released as well as the activity finishing.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void backReleasesTheCameraAndCloses() {
        QRCodeScanActivity activity = Start(true);
        Camera camera = ReflectionHelpers.getField(activity, "_Camera");
        // Back also releases the camera, not only closes the screen.
        activity.onBackPressed();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutCameraNothingIsOpened() {
        QRCodeScanActivity activity = Start(false);
        SurfaceView preview = activity.findViewById(R.id.imageCamPreview);
        // No callbacks on the holder means the activity never registered for the surface and left
        // the camera field null.
        assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().isEmpty());
        assertEquals(null, ReflectionHelpers.getField(activity, "_Camera"));
    }
}
