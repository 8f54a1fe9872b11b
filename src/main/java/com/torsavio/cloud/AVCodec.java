package com.torsavio.cloud;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import android.graphics.Bitmap;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecDescriptor;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FFmpeg behind the demuxer: FFMpeg demuxes a file, or a live stream pushed in piece by piece,
 * and decodes its video into Bitmap pixels.
 */
public class AVCodec {
    private static final int IO_BUFFER_SIZE = 4096;
    private static int _BitmapPixelFormat = AV_PIX_FMT_NONE;
    private static final Map<Long, FFMpeg.StreamReader> _Readers = new ConcurrentHashMap<>();
    /**
     * JavaCPP has ten native slots for each callback type, so one callback serves every stream,
     * and it must stay referenced while any context may call it.
     */
    private static final ReadCallback _ReadCallback = new ReadCallback();

    /**
     * An empty fileName makes an instance for live data pushed with PutStreamRawData. Returns null
     * when the file can't be opened.
     */
    public static FFMpeg CreateFFMpeg(String fileName, int minKeepSize) {
        try {
            FFMpeg ffmpeg = new FFMpeg(fileName, minKeepSize);
            if (fileName.length() == 0 || null != ffmpeg._Input) {
                return ffmpeg;
            }
            Tools.Log.Print(4, "CreateFFMpeg fail : " + fileName);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    /**
     * FFmpeg's id of a codec name such as "h264", or 0 (AV_CODEC_ID_NONE) for an unknown name.
     */
    public static int GetCodecID(String codec) {
        AVCodecDescriptor descriptor = avcodec_descriptor_get_by_name(codec);
        return (null != descriptor ? descriptor.id() : AV_CODEC_ID_NONE);
    }

    /**
     * The byte order in which Bitmap.copyPixelsFromBuffer takes ARGB_8888 pixels on this host:
     * RGBA on Android devices.
     */
    private static synchronized int BitmapPixelFormat() {
        if (AV_PIX_FMT_NONE == _BitmapPixelFormat) {
            _BitmapPixelFormat = AV_PIX_FMT_RGBA;
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            int[] formats = {AV_PIX_FMT_RGBA, AV_PIX_FMT_BGRA, AV_PIX_FMT_ARGB, AV_PIX_FMT_ABGR};
            byte[][] pixels = {{0x20, 0x40, 0x60, -1}, {0x60, 0x40, 0x20, -1}, {-1, 0x20, 0x40, 0x60}, {-1, 0x60, 0x40, 0x20}};
            for (int i = 0; i < formats.length; i++) {
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels[i]));
                if (bitmap.getPixel(0, 0) == 0xFF204060) {
                    _BitmapPixelFormat = formats[i];
                    break;
                }
            }
        }
        return _BitmapPixelFormat;
    }

    /**
     * FFmpeg's read callback over pushed bytes. An exception must not leave call().
     */
    private static class ReadCallback extends Read_packet_Pointer_BytePointer_int {
        @Override
        public int call(Pointer opaque, BytePointer buf, int size) {
            try {
                return _Readers.get(opaque.address()).Read(buf, size);
            }
            catch (Throwable ex) {
                return AVERROR_EOF;
            }
        }
    }

    public static class FFMpeg {
        private final String _FileName;
        private final int _MinKeepSize;

        //Live data: every byte pushed, kept from offset 0 until a probe succeeds
        private byte[] _Data = new byte[64 * 1024];
        private int _DataSize = 0;
        private StreamReader _Reader = null;

        private AVFormatContext _Input = null;
        private AVCodecParameters _VideoParameters = null;
        private JSONObject _VideoInfo = null;
        private JSONObject _AudioInfo = null;
        private int _ParserFlags = 0;

        private AVPacket _Packet = av_packet_alloc();
        private boolean _IsPacketPeeked = false;

        private AVCodecContext _Decoder = null;
        private AVFrame _Frame = null;
        private SwsContext _Scaler = null;
        private BytePointer _Pixels = null;
        private String _ForceCodec = null;
        private int _ForceWidth = 0;
        private int _ForceHeight = 0;

        private FFMpeg(String fileName, int minKeepSize) {
            _FileName = fileName;
            _MinKeepSize = minKeepSize;
            if (_FileName.length() > 0) {
                AVFormatContext input = avformat_alloc_context();
                if (avformat_open_input(input, _FileName, null, null) >= 0) {
                    _Input = input;
                    if (avformat_find_stream_info(_Input, (PointerPointer) null) >= 0) {
                        ReadStreamInfo(_Input);
                    }
                }
            }
        }

        /**
         * Queues live data; a file is its own source, so there a push only asks for its streams.
         * Returns the number of bytes taken.
         */
        public synchronized int PutStreamRawData(byte[] dat, int len) {
            if (null == _Packet || null == dat || len <= 0) {
                return 0;
            }
            if (_FileName.length() == 0) {
                // Once reading has begun, the bytes already handed to FFmpeg are dropped.
                if (null != _Reader && _Reader._Position > 0) {
                    System.arraycopy(_Data, _Reader._Position, _Data, 0, _DataSize - _Reader._Position);
                    _DataSize -= _Reader._Position;
                    _Reader._Position = 0;
                }
                if (_DataSize + len > _Data.length) {
                    byte[] data = new byte[Math.max(_Data.length * 2, _DataSize + len)];
                    System.arraycopy(_Data, 0, data, 0, _DataSize);
                    _Data = data;
                }
                System.arraycopy(dat, 0, _Data, _DataSize, len);
                _DataSize += len;
            }
            return len;
        }

        /**
         * {width, height, codec, index, frame_count, base_num, base_den} of the video stream, or
         * null while live data holds none yet.
         */
        public synchronized JSONObject GetVideoStreamInfo() {
            Probe();
            return _VideoInfo;
        }

        /**
         * {samplerate, channels, bits, codec, index} of the audio stream, or null.
         */
        public synchronized JSONObject GetAudioStreamInfo() {
            Probe();
            return _AudioInfo;
        }

        /**
         * Reads the next packet and returns its handle, or 0 when no whole packet is there yet.
         * Live data is read from what was pushed and a read past its end returns 0 at once, so no
         * call waits, whatever timeoutMs and isBlocking ask: the caller holds the lock that a push
         * needs. With isReadOnly the packet is only looked at: the next call returns it again.
         */
        public synchronized long ReadPacket(int timeoutMs, boolean isBlocking, boolean isReadOnly) {
            try {
                if (null == _Input || null == _Packet) {
                    return 0;
                }
                if (_IsPacketPeeked) {
                    _IsPacketPeeked = isReadOnly;
                    return _Packet.address();
                }
                if (null != _Reader) {
                    // Live data waits until more than minKeepSize bytes are queued.
                    if (_MinKeepSize > 0 && _DataSize - _Reader._Position <= _MinKeepSize) {
                        return 0;
                    }
                    // A read that found the queue empty leaves these set, and FFmpeg would not
                    // read again.
                    _Input.pb().eof_reached(0).error(0);
                }
                av_packet_unref(_Packet);
                if (av_read_frame(_Input, _Packet) >= 0) {
                    _IsPacketPeeked = isReadOnly;
                    return _Packet.address();
                }
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
            return 0;
        }

        /**
         * Copies the packet's payload into buf and returns its length; info[0] is its stream index
         * and info[4] is 1 for a key frame.
         */
        public synchronized int ReadPacketPayload(long pkt, long[] info, byte[] buf) {
            if (null == _Packet || pkt != _Packet.address()) {
                return -1;
            }
            int len = Math.min(_Packet.size(), buf.length);
            _Packet.data().get(buf, 0, len);
            info[0] = _Packet.stream_index();
            info[4] = ((_Packet.flags() & AV_PKT_FLAG_KEY) != 0 ? 1 : 0);
            return len;
        }

        /**
         * Decodes a video packet into rgba as ARGB_8888 Bitmap pixels; yuvInfo[0] and [1] get the
         * frame's width and height. Returns the pixel bytes written, 0 when the decoder gave no
         * frame and negative on an error.
         */
        public synchronized int DecodePacket(long pkt, int[] yuvInfo, byte[] rgba) {
            try {
                if (null == _Packet || pkt != _Packet.address() || (null == _Decoder && !OpenDecoder())) {
                    return -1;
                }
                int ret = avcodec_send_packet(_Decoder, _Packet);
                if (ret < 0 && ret != AVERROR_EAGAIN()) {
                    return ret;
                }
                if (avcodec_receive_frame(_Decoder, _Frame) < 0) {
                    return 0;
                }
                int w = _Frame.width();
                int h = _Frame.height();
                int len = w * h * 4;
                if (len > rgba.length) {
                    return -1;
                }
                _Scaler = sws_getCachedContext(_Scaler, w, h, _Frame.format(), w, h, BitmapPixelFormat(), SWS_BILINEAR,
                        null, null, (DoublePointer) null);
                if (null == _Pixels || _Pixels.capacity() < len) {
                    _Pixels = new BytePointer(len);
                }
                sws_scale(_Scaler, _Frame.data(), _Frame.linesize(), 0, h,
                        new PointerPointer<>(_Pixels, null, null, null), new IntPointer(w * 4, 0, 0, 0));
                _Pixels.get(rgba, 0, len);
                yuvInfo[0] = w;
                yuvInfo[1] = h;
                return len;
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
            return -1;
        }

        /**
         * Decodes video with the decoder named fmt at w x h instead of what the stream tells.
         */
        public synchronized void ForceDecoder(String fmt, int w, int h) {
            _ForceCodec = fmt;
            _ForceWidth = w;
            _ForceHeight = h;
            CloseDecoder();
        }

        /**
         * Without the parser, live packets are the pieces read, not whole frames. Takes effect
         * for data not yet read: call it before the stream is probed.
         */
        public synchronized void SetVideoParserEnable(boolean enable) {
            _ParserFlags = (enable ? 0 : AVFormatContext.AVFMT_FLAG_NOPARSE | AVFormatContext.AVFMT_FLAG_NOFILLIN);
            if (null != _Input) {
                _Input.flags((_Input.flags() & ~(AVFormatContext.AVFMT_FLAG_NOPARSE | AVFormatContext.AVFMT_FLAG_NOFILLIN)) | _ParserFlags);
            }
        }

        public synchronized void Release() {
            CloseDecoder();
            if (null != _Packet) {
                av_packet_free(_Packet);
                _Packet = null;
            }
            if (null != _VideoParameters) {
                avcodec_parameters_free(_VideoParameters);
                _VideoParameters = null;
            }
            if (null != _Input) {
                CloseInput(_Input);
                _Input = null;
            }
            _Reader = null;
            _Data = new byte[0];
            _DataSize = 0;
        }

        /**
         * For live data: tries all bytes pushed so far, from the first, on a fresh context; once
         * a stream is found, a new context reads them for packets.
         */
        private void Probe() {
            if (null != _Input || null == _Packet) {
                return;
            }
            AVFormatContext probe = OpenInput(new StreamReader(AVERROR_EOF), null);
            if (null != probe) {
                // find_stream_info returns 0 even when it found nothing, so the figures decide.
                if (avformat_find_stream_info(probe, (PointerPointer) null) >= 0 && ReadStreamInfo(probe)) {
                    StreamReader reader = new StreamReader(AVERROR_EAGAIN());
                    _Input = OpenInput(reader, probe.iformat());
                    if (null != _Input) {
                        _Reader = reader;
                        Tools.Log.Print(2, "Live stream probed : " + probe.iformat().name().getString());
                    }
                    else {
                        _VideoInfo = null;
                        _AudioInfo = null;
                    }
                }
                CloseInput(probe);
            }
        }

        private AVFormatContext OpenInput(StreamReader reader, AVInputFormat format) {
            AVFormatContext input = avformat_alloc_context();
            AVIOContext io = avio_alloc_context(new BytePointer(av_malloc(IO_BUFFER_SIZE)), IO_BUFFER_SIZE, 0, reader._Key,
                    _ReadCallback, null, null);
            input.pb(io);
            input.flags(input.flags() | AVFormatContext.AVFMT_FLAG_CUSTOM_IO | _ParserFlags);
            if (avformat_open_input(input, (String) null, format, null) < 0) {
                // A failed open frees the context but not its custom I/O.
                FreeIO(io);
                return null;
            }
            return input;
        }

        private void CloseInput(AVFormatContext input) {
            AVIOContext io = ((input.flags() & AVFormatContext.AVFMT_FLAG_CUSTOM_IO) != 0 ? input.pb() : null);
            avformat_close_input(input);
            if (null != io) {
                FreeIO(io);
            }
        }

        private void FreeIO(AVIOContext io) {
            _Readers.remove(io.opaque().address());
            av_free(io.buffer());
            avio_context_free(io);
        }

        /**
         * Fills the stream figures from input's best video and audio streams; false while it has
         * neither with its size or sample rate known.
         */
        private boolean ReadStreamInfo(AVFormatContext input) {
            try {
                int video = av_find_best_stream(input, AVMEDIA_TYPE_VIDEO, -1, -1, (PointerPointer) null, 0);
                if (video >= 0 && input.streams(video).codecpar().width() > 0) {
                    AVStream stream = input.streams(video);
                    AVCodecParameters par = stream.codecpar();
                    if (null == _VideoParameters) {
                        _VideoParameters = avcodec_parameters_alloc();
                    }
                    avcodec_parameters_copy(_VideoParameters, par);
                    _VideoInfo = new JSONObject()
                            .put("width", par.width())
                            .put("height", par.height())
                            .put("codec", avcodec_get_name(par.codec_id()).getString())
                            .put("index", video)
                            .put("frame_count", stream.nb_frames())
                            .put("base_num", stream.time_base().num())
                            .put("base_den", stream.time_base().den());
                }
                int audio = av_find_best_stream(input, AVMEDIA_TYPE_AUDIO, -1, -1, (PointerPointer) null, 0);
                if (audio >= 0 && input.streams(audio).codecpar().sample_rate() > 0) {
                    AVCodecParameters par = input.streams(audio).codecpar();
                    int bits = par.bits_per_raw_sample();
                    _AudioInfo = new JSONObject()
                            .put("samplerate", par.sample_rate())
                            .put("channels", par.ch_layout().nb_channels())
                            .put("bits", (bits > 0 ? bits : av_get_bytes_per_sample(par.format()) * 8))
                            .put("codec", avcodec_get_name(par.codec_id()).getString())
                            .put("index", audio);
                }
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
            return (null != _VideoInfo || null != _AudioInfo);
        }

        private boolean OpenDecoder() {
            if (null == _VideoParameters && null == _ForceCodec) {
                return false;
            }
            org.bytedeco.ffmpeg.avcodec.AVCodec codec = (null != _ForceCodec ? avcodec_find_decoder_by_name(_ForceCodec)
                    : avcodec_find_decoder(_VideoParameters.codec_id()));
            if (null == codec) {
                return false;
            }
            _Decoder = avcodec_alloc_context3(codec);
            if (null != _ForceCodec) {
                _Decoder.width(_ForceWidth).height(_ForceHeight);
            }
            else {
                avcodec_parameters_to_context(_Decoder, _VideoParameters);
            }
            // Without these the decoder holds frames back instead of giving one per packet.
            _Decoder.flags(_Decoder.flags() | AV_CODEC_FLAG_LOW_DELAY).thread_count(1);
            if (avcodec_open2(_Decoder, codec, (PointerPointer) null) < 0) {
                CloseDecoder();
                return false;
            }
            _Frame = av_frame_alloc();
            return true;
        }

        private void CloseDecoder() {
            if (null != _Decoder) {
                avcodec_free_context(_Decoder);
                _Decoder = null;
            }
            if (null != _Frame) {
                av_frame_free(_Frame);
                _Frame = null;
            }
            if (null != _Scaler) {
                sws_freeContext(_Scaler);
                _Scaler = null;
            }
        }

        /**
         * A read position in the pushed bytes, for one context; it is found by the opaque
         * pointer that FFmpeg hands the read callback.
         */
        private class StreamReader {
            private final BytePointer _Key = new BytePointer(1);
            private final int _AtEnd;
            private int _Position = 0;

            /**
             * atEnd is returned when every byte was read: EOF while probing, EAGAIN while reading,
             * since more may come. Never 0, on which FFmpeg reads again at once.
             */
            StreamReader(int atEnd) {
                _AtEnd = atEnd;
                _Readers.put(_Key.address(), this);
            }

            int Read(BytePointer buf, int size) {
                int len = Math.min(size, _DataSize - _Position);
                if (len <= 0) {
                    return _AtEnd;
                }
                buf.position(0).put(_Data, _Position, len);
                _Position += len;
                return len;
            }
        }
    }
}
