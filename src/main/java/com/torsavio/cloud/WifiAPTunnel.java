/*
 * Feeds video from a DVRVideoReader into the bound video callback. Start builds a reader for the
 * stored URL on port 8088 and registers this object as its listener. The reader then calls
 * dataReceived, whose bytes go on whole as raw data on channel 0, and statusChanged, whose value
 * goes on as an error code. Stop stops the reader and clears the field, and that field is all
 * IsAlive looks at.
 */
package com.torsavio.cloud;

import tw.com.marssemi.dvr.DVRVideoListener;
import tw.com.marssemi.dvr.DVRVideoReader;

public class WifiAPTunnel extends AbstractObject.ITunnel implements DVRVideoListener {
    private String _URL = "";
    private DVRVideoReader _Reader = null;

    private AbstractObject.IVideoDataCallback _VideoCallback = null;

    public WifiAPTunnel(String url) {
        _URL = url;
        Init();
    }

    private void Init() {
    }

    @Override
    public boolean IsAlive() {
        try {
            // This only reports that Start has set a reader and Stop has not cleared it. It says
            // nothing about whether data is arriving.
            return (_Reader != null);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    @Override
    public Object GetBindingObject() {
        return null;
    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback video_cb) {
        _VideoCallback = video_cb;
        return true;
    }

    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback audio_cb) {
        return true;
    }

    @Override
    public boolean Start() {
        try {
            // The port is fixed at 8088; only the host comes from the constructor.
            _Reader = new DVRVideoReader(_URL, 8088);
            // The listener is registered before start is called, so callbacks from the reader can
            // reach this object from the first one.
            _Reader.setDVRVideoListener(this);
            _Reader.start();
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            Tools.Log.Print(4, "WifiAPTunnel Start fail ~");
        }
        return false;
    }

    @Override
    public boolean Stop() {
        try {
            if (_Reader != null)
                _Reader.stop();
            _Reader = null;
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    @Override
    public void dataReceived(byte[] data) {
        try {
            // The first argument is the data type, 0; the channel is always 0. A null array throws
            // here and is logged. An empty array is dropped by OnData because its length is 0.
            OnData(0, data, data.length, 0L);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public void statusChanged(int iStatus) {
        // The field is read once into a local, so a BindVideoCallback(null) between the check and
        // the call cannot cause a null dereference. The status is passed as the error code with an
        // empty message.
        AbstractObject.IVideoDataCallback video_cb = _VideoCallback;
        if (video_cb != null) {
            video_cb.OnError(0, iStatus, "");
        }
    }

    private void OnData(int type, Object arrBuf, int iLen, long ts) {
        try {
            if (_VideoCallback != null && iLen > 0) {
                _VideoCallback.OnRawData(0, type, arrBuf, iLen, ts);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    private void OnError(int ch, String msg) {
        try {
            if (_VideoCallback != null) {
                _VideoCallback.OnError(0, ch, msg);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
}
