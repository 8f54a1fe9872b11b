package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * clip.h264: 160x120, 30 frames, key frames at 0, 10 and 20, the left half red and the right half
 * blue; cut as the tunnel cuts it, a key frame comes in two pieces (SPS, then PPS and IDR), so
 * frame 10 is pieces 11 and 12. rec.mp4: 1 s of green 160x120 H.264 at 10 fps and 8 kHz mono AAC.
 */
@RunWith(RobolectricTestRunner.class)
public class FFMpegTest {
    private static void Push(FFMpegDemuxer demuxer, List<byte[]> frames) {
        for (byte[] frame : frames) {
            demuxer.PushRawData(0, frame, frame.length, 0);
        }
    }

    @Test
    public void liveStreamIsProbedThenDemuxedWithKeyFramesUntilRelease() throws Exception {
        List<byte[]> frames = Recorder.Frames(Recorder.Resource("clip.h264"));
        FFMpegDemuxer demuxer = new FFMpegDemuxer(0);
        Recorder recorder = new Recorder();
        demuxer.BindVideoCallback(recorder);
        Push(demuxer, frames);
        // The parser gives a frame out when the next one begins, so the last one stays.
        Recorder.Await(() -> recorder.videoKeyFrames.size() >= 29);

        assertEquals(Arrays.asList("h264 160x120"), recorder.probes);
        assertEquals(29, recorder.videoKeyFrames.size());
        for (int i = 0; i < 29; i++) {
            assertEquals("packet " + i, i % 10 == 0, recorder.videoKeyFrames.get(i));
        }

        demuxer.Release();
        Push(demuxer, frames);
        Thread.sleep(100);
        assertEquals(29, recorder.videoKeyFrames.size());
    }

    @Test
    public void resetProbesAgainFromScratch() throws Exception {
        List<byte[]> frames = Recorder.Frames(Recorder.Resource("clip.h264"));
        FFMpegDemuxer demuxer = new FFMpegDemuxer(0);
        Recorder recorder = new Recorder();
        demuxer.BindVideoCallback(recorder);
        Push(demuxer, frames.subList(0, 5));
        demuxer.Reset();
        // P frames alone don't probe; the stream is found again at the next key frame.
        Push(demuxer, frames.subList(5, 12));
        assertEquals(1, recorder.probes.size());
        Push(demuxer, frames.subList(12, 13));
        assertEquals(2, recorder.probes.size());
        demuxer.Release();
    }

    @Test
    public void recordedFileGivesVideoAndAudio() throws Exception {
        String path = new File(FFMpegTest.class.getResource("/rec.mp4").toURI()).getPath();
        FFMpegDemuxer demuxer = new FFMpegDemuxer(0, path);
        Recorder recorder = new Recorder();
        demuxer.BindVideoCallback(recorder);
        demuxer.BindAudioCallback(recorder);
        // Reading begins at the video probe, so audio is probed first.
        demuxer.PushRawData(0x80, new byte[1], 1, 0);
        demuxer.PushRawData(0, new byte[1], 1, 0);
        Recorder.Await(() -> recorder.videoKeyFrames.size() >= 10 && recorder.audio.size() >= 8);

        assertEquals(Arrays.asList("aac 8000/1/32 8000", "h264 160x120"), recorder.probes);
        assertEquals(10, recorder.videoKeyFrames.size());
        assertTrue(recorder.audio.size() >= 8);
        demuxer.Release();
    }

    @Test
    public void decoderGivesBitmapsOfTheClip() throws Exception {
        FFMpegDemuxer demuxer = new FFMpegDemuxer(0);
        Recorder recorder = new Recorder().Decoding(demuxer, 0, 0);
        Push(demuxer, Recorder.Frames(Recorder.Resource("clip.h264")));
        Recorder.Await(() -> recorder.videoKeyFrames.size() >= 29);
        demuxer.Release();

        // A packet shows the frame decoded before it: the demuxer decodes after the callback.
        assertEquals(28, recorder.decodedPts.size());
        Bitmap snapshot = recorder.decoder.GetSnapshot();
        assertNotSame(recorder.lastDecoded, snapshot);
        assertFalse(recorder.snapshotWhileDelivering);
        Recorder.AssertClipColours(snapshot);
    }

    @Test
    public void waitForKeyFrameDropsFramesUntilTheNextKeyFrame() throws Exception {
        FFMpegDemuxer demuxer = new FFMpegDemuxer(0);
        Recorder recorder = new Recorder().Decoding(demuxer, 160, 120);
        recorder.waitForKeyFrameAt = 3;
        Push(demuxer, Recorder.Frames(Recorder.Resource("clip.h264")).subList(0, 17));
        Recorder.Await(() -> recorder.videoKeyFrames.size() >= 14);
        demuxer.Release();

        assertEquals(14, recorder.videoKeyFrames.size());
        assertEquals(Arrays.asList(1L, 2L, 10L, 11L, 12L, 13L), recorder.decodedPts);
    }

    @Test
    public void withoutTheParserPacketsAreThePiecesReadAndAForcedDecoderDecodesThem() throws Exception {
        FFMpegDemuxer demuxer = new FFMpegDemuxer(0);
        Recorder recorder = new Recorder().Decoding(demuxer, 0, 0);
        demuxer.SetVideoParserEnable(false);
        demuxer.ForceVideoFormat("h264", 160, 120);
        Push(demuxer, Recorder.Frames(Recorder.Resource("clip.h264")));
        Recorder.Await(() -> recorder.videoKeyFrames.size() >= 32);
        demuxer.Release();

        // Only the parser tells key frames.
        assertFalse(recorder.videoKeyFrames.contains(true));
        Recorder.AssertClipColours(recorder.decoder.GetSnapshot());
    }
}
