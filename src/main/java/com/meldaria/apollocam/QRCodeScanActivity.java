/*
 * Scans QR and other barcodes from the live camera preview and returns the first decoded text to
 * the caller. surfaceCreated opens and configures the camera and sizes the preview views.
 * surfaceChanged attaches the surface, installs a per-frame callback and starts the preview.
 * surfaceDestroyed releases the camera. Each frame goes through DetectQRCode. The first hit calls
 * FinishWithResult, which puts the text under the "data" extra and closes the activity. Almost
 * every exception is caught and ignored, so failures leave the screen idle rather than crashing.
 */
package com.meldaria.apollocam;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class QRCodeScanActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private SurfaceView _previewBackground = null;
    private SurfaceView _cameraPreview = null;

    private SurfaceHolder _previewSurfaceHolder = null;
    private TextView _QRCodeResult = null;
    private Camera _Camera = null;
    private boolean _IsCameraPreview = false;
    private boolean _IsProcessing = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.qrcode_scan);

            // Without a camera the surface callback is never registered, so no camera is opened
            // and the screen stays idle.
            if(getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            {
                // only go on if there is a camera
                getWindow().setFormat(PixelFormat.UNKNOWN);

                _QRCodeResult = findViewById(R.id.txtQRCodeResult);
                _QRCodeResult.setVisibility(View.INVISIBLE);

                _previewBackground = findViewById(R.id.previewBackground);
                _cameraPreview = findViewById(R.id.imageCamPreview);

                _previewSurfaceHolder = _cameraPreview.getHolder();
                _previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                _previewSurfaceHolder.addCallback(this);
            }
        }
        catch(Exception ex)
        {
        }
    }
    private void FinishWithResult()
    {
        try
        {
            synchronized (this)
            {
                Bundle conData = new Bundle(); //using bundle to save the finished state
                conData.putString("data", _QRCodeResult.getText().toString()); // save current result
                Intent intent = new Intent(); // return results to other activity
                intent.putExtras(conData); // save result content
                setResult(RESULT_OK, intent); // read successfully
                surfaceDestroyed(_previewSurfaceHolder);
                finish();
            }
        }
        catch(Exception ex)
        {
        }

    }

    public String DetectQRCode(byte[] data, Camera camera)
    {
        try
        {
            String strQRCode = null;
            if (data != null && _IsCameraPreview == true && _Camera != null)
            {
                // no QRCode without preview
                Camera.Parameters parameters = _Camera.getParameters();
                int imageFormat = parameters.getPreviewFormat();
                int imgWidth = parameters.getPreviewSize().width;
                int imgHeight = parameters.getPreviewSize().height;
                ByteArrayOutputStream baout = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, imgWidth, imgHeight);

                // YuvImage accepts only NV21 and YUY2, so a preview in another format throws here
                // and the frame yields null.
                YuvImage yuvimage = new YuvImage(data, imageFormat, imgWidth, imgHeight, null);
                // compress to Jpeg and readable for BitmapFactory
                yuvimage.compressToJpeg(rect, 50, baout);
                Bitmap bmp = BitmapFactory.decodeByteArray(baout.toByteArray(), 0, baout.size());
                if (bmp != null)
                {
                    // processing only when we have a bitmap
                    int[] intArray = new int[imgWidth * imgHeight];
                    bmp.getPixels(intArray, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
                    RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), intArray);
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    Result result;
                    MultiFormatReader multiReader = new MultiFormatReader();
                    result = multiReader.decode(bitmap);
                    if (result != null)
                    {
                        // QR Code found
                        _QRCodeResult.setText(result.getText()); // QRCode content assign to QRCodeResult TextView variable
                        _QRCodeResult.setVisibility(View.VISIBLE);
                        strQRCode = result.getText();
                    }
                }
            }
            return strQRCode;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        try
        {
            if (_Camera == null) //if surface is changing while camera is not really there
                return;

            if (_IsCameraPreview)
            {
                _Camera.stopPreview();
                _IsCameraPreview = false;
            }

            _Camera.setPreviewDisplay(holder); // provide display (surface) to camera
            // Rotates only the on-screen preview; the frame bytes passed to the callback keep the
            // camera's native orientation.
            _Camera.setDisplayOrientation(90);

            _Camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera)
                {
                    // data = the real data
                    // camera = the camera object
                    if (_IsProcessing == false) // false if decoder and cropping processes are not working now
                    {
                        // The flag is cleared only on a miss. After a hit it stays true, so no
                        // later frame can trigger FinishWithResult again.
                        _IsProcessing = true; // means the decoder is still trying to find the QRCode
                        if(DetectQRCode(data, camera) != null)
                        {
                            // if QRCode found
                            FinishWithResult(); // finish this activity with result
                        }
                        else
                        {
                            _IsProcessing = false;
                        }
                    }
                }
            });

            // start preview
            if (_Camera != null)
            {
                _Camera.startPreview();
                _IsCameraPreview = true;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
    {
        try
        {
            Camera.Size result = null;

            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

            result = supportedPreviewSizes.get(0);
            int minDiff = Integer.MAX_VALUE;
            int requiredArea = width * height;

            for (Camera.Size size : supportedPreviewSizes)
            {
                int diff = Math.abs(size.width * size.height - requiredArea);

                if (diff < minDiff)
                {
                    result = size;
                    minDiff = diff;
                }
            }

            return result;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // open the camera once the surface is created
            _Camera = Camera.open();
            Camera.Parameters parameters = _Camera.getParameters();
            Camera.Size size = getBestPreviewSize(800, 600, parameters); // the resolution of previewing the current video size

            // Zooms to half the maximum, for example 15 of 30, and leaves zoom alone when the
            // maximum is 2 or less.
            if(parameters.getMaxZoom()>2){
                parameters.setZoom(parameters.getMaxZoom()/2);
            }

            parameters.setPreviewSize(size.width, size.height);
            // setParameters rejects a mode or rate that the camera lacks, so each is asked for only
            // where it is listed.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
            if (frameRates != null && frameRates.contains(8)) {
                parameters.setPreviewFrameRate(8);
            }
            _Camera.setParameters(parameters);

            ViewGroup.LayoutParams layoutParams = _cameraPreview.getLayoutParams();
            // The preview is shown rotated 90 degrees, so its height follows the preview width. A
            // 600-wide view with an 800x600 preview gets 600*800/600 = 800. The multiplication
            // happens before the integer division.
            layoutParams.height = layoutParams.width * size.width / size.height;
            _cameraPreview.setLayoutParams(layoutParams);

            // background frame is the preview size plus a border
            ViewGroup.LayoutParams backgroundParams = _previewBackground.getLayoutParams();
            // The background ends 8 pixels larger than the preview in each dimension.
            backgroundParams.width = layoutParams.width + 8;
            backgroundParams.height = layoutParams.height + 8;
            _previewBackground.setLayoutParams(backgroundParams);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        try
        {
            if (_Camera != null)
            {
                // The callback is cleared before stopping and releasing so no frame reaches a
                // released camera. Nulling _Camera makes repeated calls, from FinishWithResult and
                // then the real surface teardown, do nothing.
                _Camera.setPreviewCallback(null);
                _Camera.stopPreview();
                _Camera.release();
                _Camera = null;
                _IsCameraPreview = false;
            }
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        // Finishes without setResult, so the caller receives the default cancelled result.
        surfaceDestroyed(_previewSurfaceHolder);
        finish();
    }
}
