/*
 * Robolectric shadow of YuvImage, loaded by tests that list it in @Config shadows; @RealObject
 * gives it the wrapped image's NV21 bytes and size. compressToJpeg converts each pixel of the
 * requested rectangle from luma and shared chroma to RGB, with Clamp keeping each channel within 0
 * to 255, and then encodes the result.
 */
package com.meldaria.apollocam;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Host stand-in for the device's YuvImage.compressToJpeg, which does nothing under Robolectric:
 * converts the NV21 frame to RGB and writes it as JPEG with javax.imageio.
 */
@Implements(YuvImage.class)
public class ShadowNV21YuvImage {
    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws Exception {
        byte[] yuv = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int row = y + rectangle.top;
                int column = x + rectangle.left;
                int luma = yuv[row * width + column] & 0xFF;
                // The chroma plane starts after width * height luma bytes, and each V,U pair
                // covers two rows and two columns. Example for row 3, column 5 of a 640x480 frame:
                // 307200 + 1 * 640 + 2 * 2 = 307844.
                int chroma = width * realYuvImage.getHeight() + (row / 2) * width + (column / 2) * 2;
                // NV21 stores V before U in each pair, and 128 is subtracted to centre both on
                // zero.
                int v = (yuv[chroma] & 0xFF) - 128;
                int u = (yuv[chroma + 1] & 0xFF) - 128;
                // The BT.601 YUV to RGB formula, packed as 0xRRGGBB; luma 255 with neutral chroma
                // gives white, 0xFFFFFF.
                image.setRGB(x, y, Clamp(luma + 1.402 * v) << 16 | Clamp(luma - 0.344 * u - 0.714 * v) << 8
                        | Clamp(luma + 1.772 * u));
            }
        }
        return ImageIO.write(image, "jpg", stream);
    }

    private static int Clamp(double value) {
        // Limits the value to 0 to 255 and truncates any fraction.
        return (int) Math.max(0, Math.min(255, value));
    }
}
