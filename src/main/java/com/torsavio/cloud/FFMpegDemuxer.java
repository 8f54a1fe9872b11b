/*
 * Feeds raw stream bytes into a native FFMpeg instance, probes its video and audio streams, and
 * splits the result into packets for callbacks and decoded frames for a borrowed buffer.
 * PushRawData hands each chunk to FFMpeg, probes stream info for that kind until a probe succeeds,
 * records the caller's timestamp and reads one packet. The first successful probe also starts a
 * DemuxThread that calls ReadFrame about every millisecond. ReadFrame sends each packet to the
 * matching callback and, while a decode buffer is set, decodes video packets into it, updating the
 * size and success flag FFMpegDecoder reads. Packet reads and raw-data pushes lock on the FFMpeg
 * instance.
 */
package com.torsavio.cloud;

import org.json.JSONObject;

public class FFMpegDemuxer extends AbstractObject.IDemuxer {
    /**
     * Background reader; Reset creates it, but it is only started by the first successful stream
     * probe.
     */
    private DemuxThread _DemuxThread = null;
    private AVCodec.FFMpeg _FFMpeg = null;

    private AbstractObject.IVideoDataCallback _VideoCallback = null;
    private AbstractObject.IAudioDataCallback _AudioCallback = null;

    private int         _Channel = -1;
    private String      _FileName = "";

    //Video Stream
    private JSONObject  _VideoInfo = null;
    private int         _VideoStreamIndex = -1;
    /**
     * Passed to AVCodec.CreateFFMpeg; the constructors give -1 unless a value is supplied, and the
     * no-argument Reset gives 0.
     */
    private int         _MinKeepSize = 0;       //Default 0
    /**
     * Written by the video probe and again by every successful decode; FFMpegDecoder reads these
     * to size its bitmap.
     */
    public int          _VideoWidth = 0;
    public int          _VideoHeight = 0;
    public int          _VideoCodecID = 0;
    public int          _VideoDuration = 0;

    //Audio Stream
    private JSONObject  _AudioInfo = null;
    private int         _AudioStreamIndex = -1;
    private int         _AudioSampleRate = 0;
    private int         _AudioChannels = 0;
    private int         _AudioBits = 0;
    private int         _AudioCodecID = 0;

    /**
     * Last non-negative timestamp pushed for each stream kind; packets carry it only when it is
     * positive, otherwise 0.
     */
    private long        _ForceVideoPTS = 0;
    private long        _ForceAudioPTS = 0;
    /**
     * One payload buffer shared by both streams; each successful probe may grow it but never
     * shrinks it.
     */
    private byte[]      _PktBuffer = null;
    /**
     * Lent by FFMpegDecoder through SetDecodeBuffer; while it is null, ReadFrame skips decoding.
     */
    private byte[]      _DecodedBuffer = null;
    /**
     * Result of the latest video decode; audio packets leave it unchanged.
     */
    private boolean     _IsDecodeSuccess = false;
    private long        _PrevReadFrameTime = 0;

    /**
     * Live source: empty file name and keep size -1.
     */
    public FFMpegDemuxer(int channel) {
        try {
            _Channel = channel;
            Reset("", -1);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Live source with a caller-chosen keep size.
     */
    public FFMpegDemuxer(int channel, int minKeepSize) {
        try {
            _Channel = channel;
            Reset("", minKeepSize);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * File source with keep size -1.
     */
    public FFMpegDemuxer(int channel, String fileName) {
        try {
            _Channel = channel;
            Reset(fileName, -1);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public void Release() {
        try {
            if (null != _DemuxThread) {
                // Clearing _Demuxer ends the thread's loop at its next check; join waits at most
                // 100 ms, and Release continues whether or not the thread has ended.
                _DemuxThread._Demuxer = null;
                _DemuxThread.join(100);
            }
            if (null != _FFMpeg) {
                _FFMpeg.Release();
            }
            _DemuxThread = null;
            _FFMpeg = null;
        }
        catch (Exception ex) {
            try {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
            catch (Exception ex1) {
                Tools.ExceptionMsgPrintOut(ex1, new Object() {}.getClass());
            }
        }
    }

    @Override
    public void Reset() {
        try {
            // Reuses the stored file name but passes 0 as the keep size rather than the stored
            // one.
            Reset(_FileName, 0);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public void Reset(String filename, int minKeepSize) {
        try {
            // An empty name is logged as a live source.
            Tools.Log.Print(2, "FFMpegDemuxer Reset : " + (filename.length() > 0 ? filename : "Live"));
            Release();
            _FileName = filename;
            _MinKeepSize = minKeepSize;
            _FFMpeg = AVCodec.CreateFFMpeg(_FileName, _MinKeepSize);
            // If CreateFFMpeg returned null, entering this block throws and the outer catch logs
            // it, leaving the stream fields from before the reset.
            synchronized (_FFMpeg) {
                try {
                    _VideoStreamIndex = -1;
                    _VideoWidth = 0;
                    _VideoHeight = 0;
                    _VideoCodecID = 0;

                    _AudioStreamIndex = -1;
                    _AudioSampleRate = 0;
                    _AudioChannels = 0;
                    _AudioBits = 0;
                    _AudioCodecID = 0;

                    _VideoInfo = null;
                    _AudioInfo = null;
                    // _PktBuffer, _VideoDuration and the forced timestamps are not cleared here
                    // and carry into the new session.
                    _IsDecodeSuccess = false;
                    if (null != _DemuxThread) {
                        _DemuxThread._Demuxer = null;
                    }
                    // The new thread is not started here; a successful probe starts it.
                    _DemuxThread = new DemuxThread();
                    _DemuxThread._Demuxer = this;
                    Tools.Log.Print(2, "Reset FFMpegDemuxer Success");
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    public void ForceVideoFormat(String fmt, int w, int h) {
        // Does nothing until Reset has created an FFMpeg instance.
        if (null == _FFMpeg) {
            return;
        }
        try {
            _FFMpeg.ForceDecoder(fmt, w, h);
            Tools.Log.Print(2, "Force video Format : " + fmt + " -> " + w + "x" + h);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public void SetVideoParserEnable(boolean enable) {
        if (null == _FFMpeg) {
            return;
        }
        try {
            _FFMpeg.SetVideoParserEnable(enable);
            Tools.Log.Print(2, "SetVideoParserEnable : " + enable);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public AVCodec.FFMpeg GetFFMpeg() {
        try {
            return _FFMpeg;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    private JSONObject TryToGetVideoStreamInfo() {
        try {
            if (null == _FFMpeg) return null;
            Tools.Log.Print(2, "TryToGetVideoStreamInfo Start");
            // The probe succeeds only when FFMpeg reports a positive width and height; otherwise
            // it returns null, which PushRawData stores, so probing repeats on the next video
            // chunk, though the width and height fields are still overwritten.
            JSONObject videoInfo = _FFMpeg.GetVideoStreamInfo();
            if (null != videoInfo) {
                _VideoWidth = videoInfo.optInt("width", 0);
                _VideoHeight = videoInfo.optInt("height", 0);
                if (_VideoWidth > 0 && _VideoHeight > 0) {
                    // Sized for one RGBA frame, e.g. 1920×1080 gives 8,294,400 bytes.
                    int len = _VideoWidth * _VideoHeight * 4; //RGBA
                    String codec = videoInfo.optString("codec", "");
                    int idx = videoInfo.optInt("index", -1);
                    int frameCount = videoInfo.optInt("frame_count", -1);
                    int timeNum = videoInfo.optInt("base_num", -1);
                    int timeDen = videoInfo.optInt("base_den", -1);
                    if (null == _PktBuffer || _PktBuffer.length < len) {
                        _PktBuffer = new byte[len];
                    }
                    if (null != _VideoCallback) {
                        _VideoCallback.OnProbeVideo(_Channel, codec, _VideoWidth, _VideoHeight);
                    }
                    // Only the first successful probe starts the thread; later probes find it
                    // alive.
                    if (!_DemuxThread.isAlive()) {
                        _DemuxThread.start();
                    }

                    _VideoStreamIndex = idx;
                    _VideoCodecID = AVCodec.GetCodecID(codec);
                    // Integer arithmetic frame_count × base_den ÷ base_num, e.g. 300 frames with
                    // base 1/30 gives 9000; 0 when base_num is missing or not positive.
                    _VideoDuration = (timeNum > 0 ? ((frameCount * timeDen) / timeNum) : 0);
                    _VideoInfo = videoInfo;

                    Tools.Log.Print(2, "Codec : " + _VideoInfo.toString());
                    Tools.Log.Print(2, "Codec : " + codec + " / " + _VideoStreamIndex + " -> " + _VideoWidth + "x" + _VideoHeight);

                    return _VideoInfo;
                }
            }
            Tools.Log.Print(2, "TryToGetVideoStreamInfo Fail");
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    private JSONObject TryToGetAudioStreamInfo() {
        if (null == _FFMpeg) return null;
        try {
            JSONObject audioInfo = _FFMpeg.GetAudioStreamInfo();
            if (null != audioInfo) {
                _AudioSampleRate = audioInfo.optInt("samplerate", 0);
                _AudioChannels = audioInfo.optInt("channels", 0);
                _AudioBits = audioInfo.optInt("bits", 0);
                if (_AudioSampleRate > 0 && _AudioChannels > 0 && _AudioBits > 0) {
                    // One second of PCM bytes, e.g. 48000 Hz × 2 channels × 16 bits ÷ 8 = 192,000.
                    int len = _AudioSampleRate * _AudioChannels * _AudioBits / 8;
                    String codec = audioInfo.optString("codec", "");
                    // The index defaults to 0 here, unlike the -1 default of the video probe.
                    int idx = audioInfo.optInt("index", 0);
                    _AudioStreamIndex = idx;
                    _AudioCodecID = AVCodec.GetCodecID(codec);
                    _AudioInfo = audioInfo;
                    if (null == _PktBuffer || _PktBuffer.length < len) {
                        _PktBuffer = new byte[len];
                    }

                    Tools.Log.Print(2, "Codec : " + codec + " -> " + _AudioSampleRate + "/" + _AudioChannels + "/" + _AudioBits);

                    // A quarter of the one-second size, e.g. 48,000 bytes for the same format.
                    int maxSize = _AudioSampleRate * _AudioChannels * _AudioBits / 8 / 4; // 250ms
                    if (null != _AudioCallback) {
                        _AudioCallback.OnProbeAudio(_Channel, codec, _AudioSampleRate, _AudioChannels, _AudioBits, maxSize);
                    }

                    if (!_DemuxThread.isAlive()) {
                        _DemuxThread.start();
                    }

                    return _AudioInfo;
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    private class DemuxThread extends Thread {
        private FFMpegDemuxer _Demuxer = null;
        @Override
        public void run() {
            try {
                // Loops until Release or Reset clears _Demuxer; the 1 ms sleep paces polling, and
                // exceptions inside one iteration are dropped so reading continues.
                while (null != _Demuxer) {
                    try {
                        sleep(1);
                        if (null != _Demuxer) {
                            _Demuxer.ReadFrame();
                        }
                    }
                    catch (Exception ex) {
                        //Ignore and keep reading
                    }
                }
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    }

    private boolean ReadFrame() {
        try {
            // Reads in normal, not read-only, mode.
            return ReadFrame(false);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    private boolean ReadFrame(boolean isReadOnly) {
        try {
            // Nothing is read until a video stream has been probed, so audio packets are not
            // delivered before that.
            if (null != _FFMpeg && null != _VideoInfo) {
                synchronized (_FFMpeg) {
                    // A positive handle means a packet is ready; its payload goes into _PktBuffer,
                    // with pktInfo[0] holding its stream index and pktInfo[4] its key-frame flag.
                    long pkt = _FFMpeg.ReadPacket(0, false, isReadOnly);
                    if (pkt > 0 && null != _PktBuffer) {
                        long[] pktInfo = new long[16];
                        int len = _FFMpeg.ReadPacketPayload(pkt, pktInfo, _PktBuffer);
                        if (pktInfo[4] > 0)
                        {
                            Tools.Log.Print(0, "Key frame : " + len);
                        }
                        //Video packet callback
                        if (len > 0 && pktInfo[0] == _VideoStreamIndex && null != _VideoCallback) {
                            // The timestamp is the last one pushed for video, or 0 when none
                            // positive has been pushed.
                            _VideoCallback.OnDemuxData(_Channel, _VideoCodecID, _PktBuffer, len, (_ForceVideoPTS > 0 ? _ForceVideoPTS : 0), pktInfo[4] > 0);
                        }
                        //Audio packet callback
                        if (len > 0 && pktInfo[0] == _AudioStreamIndex && null != _AudioCallback) {
                            _AudioCallback.OnDemuxData(_Channel, _AudioCodecID, _PktBuffer, len, (_ForceAudioPTS > 0 ? _ForceAudioPTS : 0), false);
                        }

                        //Decode video packet into the decode buffer
                        if (len > 0 && pktInfo[0] == _VideoStreamIndex && null != _DecodedBuffer) {
                            int[] yuvInfo = new int[16];
                            try {
                                if (null != _FFMpeg) {
                                    _IsDecodeSuccess = (_FFMpeg.DecodePacket(pkt, yuvInfo, _DecodedBuffer) > 0);
                                }
                                if (_IsDecodeSuccess) {
                                    if (yuvInfo[0] > 0) {
                                        _VideoWidth = yuvInfo[0];
                                    }
                                    if (yuvInfo[1] > 0) {
                                        _VideoHeight = yuvInfo[1];
                                    }
                                }
                                Tools.Log.Print(0, "IsDecodeSuccess : " + _IsDecodeSuccess);
                            }
                            catch (Exception ex) {
                                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                            }
                        }
                        // True for any packet read, whichever stream it belongs to.
                        return true;
                    }
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    public boolean SetDecodeBuffer(byte[] buffer) {
        try {
            // FFMpegDecoder passes its output buffer here, or null to detach it.
            _DecodedBuffer = buffer;
            return true;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    public boolean IsDecodeSuccess() {
        return _IsDecodeSuccess;
    }

    @Override
    public boolean PushRawData(int fmt, byte[] dat, int len, long pts) {
        try {
            if (null == _FFMpeg) return false;
            synchronized (_FFMpeg) {
                if (_FFMpeg.PutStreamRawData(dat, len) > 0) {
                    //Check if is video stream packet
                    if ((fmt & 0x80) == 0 && null == _VideoInfo) {
                        //Ready to extract video information
                        _VideoInfo = TryToGetVideoStreamInfo();
                    }

                    //Check if is audio stream packet
                    if ((fmt & 0x80) == 0x80 && null == _AudioInfo) {
                        //Ready to extract audio information
                        _AudioInfo = TryToGetAudioStreamInfo();
                    }
                    // A negative pts keeps the previously forced timestamp.
                    if ((fmt & 0x80) == 0 && pts >= 0) {
                        _ForceVideoPTS = pts;
                    }
                    if ((fmt & 0x80) == 0x80 && pts >= 0) {
                        _ForceAudioPTS = pts;
                    }
                    //Read packet
                    ReadFrame();
                    return true;
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        try {
            _VideoCallback = callback;
            return true;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        try {
            _AudioCallback = callback;
            return true;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }
}
