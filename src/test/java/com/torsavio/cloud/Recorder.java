package com.torsavio.cloud;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The caller's side of the SDK in tests: records what reaches each callback, and passes raw data
 * on to the demuxer and demuxed video on to the decoder when they are set, numbering the packets
 * as their pts.
 */
class Recorder implements AbstractObject.IVideoDataCallback, AbstractObject.IAudioDataCallback {
    final List<String> probes = new CopyOnWriteArrayList<>();
    final List<byte[]> raw = new CopyOnWriteArrayList<>();
    final List<Integer> errors = new CopyOnWriteArrayList<>();
    final List<Boolean> videoKeyFrames = new CopyOnWriteArrayList<>();
    final List<byte[]> audio = new CopyOnWriteArrayList<>();
    final List<Long> decodedPts = new CopyOnWriteArrayList<>();
    volatile Bitmap lastDecoded;
    /** Whether a snapshot could be taken while the first picture was being handed on. */
    volatile Boolean snapshotWhileDelivering;
    FFMpegDemuxer demuxer;
    FFMpegDecoder decoder;
    int waitForKeyFrameAt = -1;

    /** Binds a new decoder to demuxer, and both to this recorder. */
    Recorder Decoding(FFMpegDemuxer demuxer, int w, int h) {
        decoder = new FFMpegDecoder(0, demuxer, w, h);
        decoder.BindCallback(this);
        demuxer.BindVideoCallback(this);
        return this;
    }

    public void OnRawData(int ch, int type, Object buf, int len, long ts) {
        raw.add(Arrays.copyOf((byte[]) buf, len));
        if (demuxer != null) {
            demuxer.PushRawData(0, (byte[]) buf, len, ts);
        }
    }

    public void OnError(int ch, int code, String msg) {
        errors.add(code);
    }

    public void OnProbeVideo(int ch, String codec, int width, int height) {
        probes.add(codec + " " + width + "x" + height);
    }

    public void OnProbeAudio(int ch, String codec, int sampleRate, int channels, int bits, int maxSize) {
        probes.add(codec + " " + sampleRate + "/" + channels + "/" + bits + " " + maxSize);
    }

    public void OnDemuxData(int ch, int codecID, byte[] dat, int len, long pts, boolean keyframe) {
        if (codecID == AVCodec.GetCodecID("aac")) {
            audio.add(Arrays.copyOf(dat, len));
            return;
        }
        int ordinal = videoKeyFrames.size();
        videoKeyFrames.add(keyframe);
        if (decoder != null) {
            if (ordinal == waitForKeyFrameAt) {
                decoder.WaitForKeyFrame(true);
            }
            decoder.PutFrameData(0, dat, len, ordinal, keyframe);
        }
    }

    public void OnDecodedData(int ch, int fmt, Bitmap bmp, int len, long pts) {
        decodedPts.add(pts);
        lastDecoded = bmp;
        if (snapshotWhileDelivering == null) {
            // A snapshot asked for on another thread while this picture is handed on.
            Thread other = new Thread(decoder::GetSnapshot);
            other.start();
            try {
                other.join(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            snapshotWhileDelivering = !other.isAlive();
        }
    }

    static byte[] Resource(String name) throws Exception {
        try (InputStream input = Recorder.class.getResourceAsStream("/" + name)) {
            return input.readAllBytes();
        }
    }

    /** The clip cut at each 00 00 00 01, as StreamZeroBufClientTunnel cuts a stream. */
    static List<byte[]> Frames(byte[] stream) {
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        for (int i = 1; i + 4 <= stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 1) {
                frames.add(Arrays.copyOfRange(stream, start, i));
                start = i;
            }
        }
        frames.add(Arrays.copyOfRange(stream, start, stream.length));
        return frames;
    }

    /** The clip's picture: the left half red, the right half blue. */
    static void AssertClipColours(Bitmap bitmap) {
        org.junit.Assert.assertEquals(160, bitmap.getWidth());
        org.junit.Assert.assertEquals(120, bitmap.getHeight());
        int[][] expected = {{20, 60, 0xFF0000}, {140, 60, 0x0000FF}};
        for (int[] point : expected) {
            int actual = bitmap.getPixel(point[0], point[1]);
            for (int shift = 0; shift < 24; shift += 8) {
                org.junit.Assert.assertEquals(Integer.toHexString(actual), (point[2] >> shift) & 0xFF, (actual >> shift) & 0xFF, 24);
            }
        }
    }

    static void Await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
