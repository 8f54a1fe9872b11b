/*
 * Turns frames that an FFMpegDemuxer has already decoded into an Android Bitmap and hands that
 * bitmap to a video callback. The constructor lends the demuxer a fixed 1920×1080×4 byte output
 * buffer. The demuxer's ReadFrame decodes video packets into that buffer and raises its
 * decode-success flag. Each PutFrameData call then checks that flag, follows any resolution change
 * the demuxer reports, copies the buffer into a reused ARGB_8888 bitmap and fires OnDecodedData.
 * The frame bytes passed to PutFrameData are only checked for presence, since the pixels come from
 * the shared buffer, which also serves as the lock between filling and snapshotting.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class FFMpegDecoder extends AbstractObject.IVideoDecoder {
    private AbstractObject.IVideoDataCallback _VideoCallBack = null;
    private FFMpegDemuxer   _FFMpegDemuxer = null;
    private Bitmap          _OutputImage = null;
    /**
     * Capacity for one 1920×1080 frame at 4 bytes per pixel (8,294,400 bytes); the demuxer writes
     * decoded frames here, GetBitmap reads them back, and PutFrameData and GetSnapshot both lock
     * on this array.
     */
    private byte[]          _OutputBuffer = new byte[1920 * 1080 * 4];
    private int             _Channel = -1;
    private int             _Width = 0;
    private int             _Height = 0;
    private int             _PrevFrameSize = 0;
    private long            _PrevFramePTS = 0;
    private long            _PrevUpdateFrameTime = System.currentTimeMillis();
    /**
     * When true, PutFrameData drops frames until one flagged as a key frame arrives.
     */
    private boolean         _WaitForKeyFrame = false;

    public FFMpegDecoder(int channel, FFMpegDemuxer ffmpeg, int w, int h) {
        try {
            // Hardware acceleration is reported as off; w and h are only the starting size,
            // replaced once the demuxer reports a different resolution.
            _IsSupportHWAcc = false;
            _Channel = channel;
            Reset(ffmpeg, w, h);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Detaches any previous demuxer first so it stops writing into the shared buffer, then lends
     * the buffer to the new one; returns false, leaving the decoder unbound, when ffmpeg is null
     * or a step throws.
     */
    private boolean Reset(FFMpegDemuxer ffmpeg, int w, int h) {
        try {
            Stop();
            _FFMpegDemuxer = ffmpeg;
            _Width = w;
            _Height = h;
            if (null != _FFMpegDemuxer) {
                _FFMpegDemuxer.SetDecodeBuffer(_OutputBuffer);
                Tools.Log.Print(2, "Reset decoder OK");
                return true;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        Tools.Log.Print(4, "Reset decoder FAIL");
        return false;
    }

    @Override
    public void Stop() {
        try {
            if (null != _FFMpegDemuxer) {
                // With a null decode buffer the demuxer skips its decode step, so the buffer stops
                // changing after Stop.
                _FFMpegDemuxer.SetDecodeBuffer(null);
                _FFMpegDemuxer = null;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public void Close() {
        try {
            Stop();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public boolean BindCallback(AbstractObject.IVideoDataCallback callback) {
        try {
            _VideoCallBack = callback;
            return true;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean SetRender(Object render) {
        // No render target is accepted; frames leave this decoder only through the bound callback.
        return false;
    }

    public boolean WaitForKeyFrame(boolean flag) {
        try {
            // Takes effect on the next PutFrameData call, which then drops non-key frames.
            _WaitForKeyFrame = flag;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean PutFrameData(int fmt, byte[] dat, int len, long pts, boolean keyframe) {
        try {
            //Check buffer length
            if (_Channel >= 0 && null != _FFMpegDemuxer && null != dat && len > 0) {
                _PrevFrameSize = len;
                _PrevFramePTS = pts;

                //Wait for key-frame
                if (_WaitForKeyFrame && !keyframe) return false;
                // Only a frame that passes this check ends the wait.
                _WaitForKeyFrame = false;

                //Get decoded and lock
                if (null != _OutputBuffer) {
                    // Serializes PutFrameData calls that share this demuxer.
                    synchronized (_FFMpegDemuxer) {
                        try {
                            // Check if decoded data is ready
                            if (_FFMpegDemuxer.IsDecodeSuccess()) {
                                //Save to Bitmap
                                synchronized (_OutputBuffer) {
                                    try {
                                        if (null != _VideoCallBack) {
                                            // Follows the size the demuxer last decoded, e.g.
                                            // 1280×720 after 1920×1080, so GetBitmap allocates a
                                            // bitmap of the new size.
                                            if (_FFMpegDemuxer._VideoWidth != _Width || _FFMpegDemuxer._VideoHeight != _Height) {
                                                _Width = _FFMpegDemuxer._VideoWidth;
                                                _Height = _FFMpegDemuxer._VideoHeight;
                                                Tools.Log.Print(3, "Resolution changing : " + _Width + "x" + _Height);
                                            }
                                            //BITMAP
                                            _OutputImage = GetBitmap(_OutputBuffer, _Width, _Height, _OutputImage);
                                            if (null != _OutputImage) {
                                                _VideoCallBack.OnDecodedData(_Channel, 0x71, _OutputImage, 0, pts);
                                            }
                                        }
                                    }
                                    catch (Exception ex) {
                                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                    }
                }
            }
            return true;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    /**
     * Reuses buf when its size matches and otherwise allocates a new ARGB_8888 bitmap, then copies
     * rowBytes × height bytes from the start of src, e.g. 3,686,400 bytes for 1280×720 at 5120 row
     * bytes. A zero width or height, or a frame larger than src, throws inside the try; the
     * exception is logged and buf is returned as it stands, possibly null or unfilled.
     */
    public Bitmap GetBitmap(byte[] src, int w, int h, Bitmap buf) {
        try {
            if (null != src && src.length > 0) {
                //Check if Bitmap buffer needs to resize
                if (null == buf || buf.getWidth() != w || buf.getHeight() != h) {
                    buf = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                //Convert to Bitmap
                buf.copyPixelsFromBuffer(ByteBuffer.wrap(src, 0, buf.getRowBytes() * buf.getHeight()));
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return buf;
    }

    @Override
    public Bitmap GetSnapshot() {
        try {
            if (null != _OutputImage) {
                // Returns a mutable copy so callers never hold the bitmap overwritten by the next
                // frame; null before the first frame. PutFrameData fills the bitmap under the
                // same lock.
                synchronized (_OutputBuffer) {
                    return _OutputImage.copy(_OutputImage.getConfig(), true);
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }
}
