/*
 * Robolectric tests of StreamZeroBufClientTunnel and WifiAPTunnel against a loopback ServerSocket
 * owned by the test, with a Recorder bound as the video callback to collect raw frames and error
 * codes. Connect starts the stream tunnel and accepts its connection, and Send paces writes so
 * that each read holds at most one start code. stop runs after every test, so each test must set
 * both tunnel and server. In the pipeline test the recorder also forwards frames to a demuxer and
 * decoder.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * JUnit makes a new instance per test, so every test starts with an empty recorder.
     */
    private final Recorder recorder = new Recorder();
    private ServerSocket server;
    private AbstractObject.ITunnel tunnel;

    @After
    public void stop() throws Exception {
        // Stops the client before closing the server; both fields must have been set by the test.
        tunnel.Stop();
        server.close();
    }

    /** Starts a StreamZeroBufClientTunnel to a server of the test's and returns the server's end. */
    private Socket Connect() throws Exception {
        // Port 0 takes any free port, the backlog is 1, and the server listens on loopback alone.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The tunnel takes an Activity, so a started Robolectric one is passed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tunnel = new StreamZeroBufClientTunnel(activity, "127.0.0.1", server.getLocalPort());
        tunnel.BindVideoCallback(recorder);
        // A command sent before Start must be refused.
        assertFalse(tunnel.SendCommand(0, "too early"));
        assertTrue(tunnel.Start());
        Socket peer = server.accept();
        peer.setTcpNoDelay(true);
        // Await polls every 10 ms for up to about 5 s and does not fail by itself; the assertions
        // after it do.
        Recorder.Await(tunnel::IsAlive);
        return peer;
    }

    private static byte[] Frame(int type, int length) {
        byte[] frame = new byte[length];
        Arrays.fill(frame, (byte) 0x55);
        // A start code 00 00 00 01 followed by the type byte; the rest is 0x55, so no further
        // start code appears inside the frame.
        frame[3] = 1;
        frame[4] = (byte) type;
        frame[0] = frame[1] = frame[2] = 0;
        return frame;
    }

    /**
     * Sends each frame once the one two before it has arrived, which shows that the tunnel has
     * read the one before, so no read holds two start codes. Nothing shows the first frame read:
     * the tunnel is given a moment for it.
     */
    private void Send(Socket peer, byte[]... frames) throws Exception {
        OutputStream output = peer.getOutputStream();
        for (int i = 0; i < frames.length; i++) {
            // Before frame i is written, i - 1 frames must have been handed on. For i = 2 that
            // means one frame, which shows that the tunnel has read frame 1's start code.
            final int delivered = i - 1;
            Recorder.Await(() -> recorder.raw.size() >= delivered);
            output.write(frames[i]);
            if (i == 0) {
                // Nothing is handed on until a second start code arrives, so nothing can confirm
                // that the first frame was read; a fixed pause stands in.
                Thread.sleep(200);
            }
        }
        // Waits for every frame but the last, which stays buffered until another start code comes.
        Recorder.Await(() -> recorder.raw.size() >= frames.length - 1);
    }

    @Test
    public void streamTunnelDeliversFramesInOrderAndSendsCommands() throws Exception {
        Socket peer = Connect();
        List<byte[]> frames = Recorder.Frames(Recorder.Resource("clip.h264"));
        Send(peer, frames.toArray(new byte[0][]));

        // Each frame is handed on when the next start code arrives, so the last one stays.
        assertEquals(frames.size() - 1, recorder.raw.size());
        for (int i = 0; i < recorder.raw.size(); i++) {
            assertArrayEquals("frame " + i, frames.get(i), recorder.raw.get(i));
        }
        // The peer receives the command as the plain 8 UTF-8 bytes of its text.
        assertTrue(tunnel.SendCommand(0, "PTZ LEFT"));
        byte[] command = new byte[8];
        assertEquals(8, peer.getInputStream().readNBytes(command, 0, 8));
        assertEquals("PTZ LEFT", new String(command, "UTF-8"));

        assertTrue(tunnel.Stop());
        assertFalse(tunnel.IsAlive());
        // After Stop the tunnel has closed its socket, so the peer reads end of stream.
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void bytesBeforeTheFirstStartCodeAreDroppedAndLongFramesArriveWhole() throws Exception {
        Socket peer = Connect();
        byte[] first = Frame(0x67, 20);
        // A 40 KiB frame, which must reach the callback as one piece however the socket splits it.
        byte[] big = Frame(0x41, 40 * 1024);
        // Six bytes of 7 come before the first start code; the test expects them to be dropped.
        byte[] junkThenFirst = new byte[6 + first.length];
        Arrays.fill(junkThenFirst, 0, 6, (byte) 7);
        System.arraycopy(first, 0, junkThenFirst, 6, first.length);
        Send(peer, junkThenFirst, big, Frame(0x41, 20));

        // The third frame stays buffered, so only two are handed on.
        assertEquals(2, recorder.raw.size());
        assertArrayEquals(first, recorder.raw.get(0));
        assertArrayEquals(big, recorder.raw.get(1));
    }

    @Test
    public void everyStartCodeInOneReadEndsAFrameAndALostConnectionEndsTheTunnel() throws Exception {
        Socket peer = Connect();
        // The trailing bare start code ends the third frame, so all three real frames can be
        // handed on.
        byte[][] frames = {Frame(0x67, 20), Frame(0x68, 30), Frame(0x41, 40), {0, 0, 0, 1}};
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            read.write(frame);
        }
        // All frames go out in a single write, so one read may hold several start codes, and each
        // must still end its own frame.
        peer.getOutputStream().write(read.toByteArray());
        Recorder.Await(() -> recorder.raw.size() >= 3);
        assertEquals(3, recorder.raw.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(frames[i], recorder.raw.get(i));
        }

        // Closing the peer must end the tunnel by itself; Start afterwards connects again to the
        // same server.
        peer.close();
        Recorder.Await(() -> !tunnel.IsAlive());
        assertFalse(tunnel.IsAlive());
        assertTrue(tunnel.Start());
        // Makes a failed reconnect fail within 5 s instead of blocking the test.
        server.setSoTimeout(5000);
        server.accept();
        Recorder.Await(tunnel::IsAlive);
        assertTrue(tunnel.Stop());
        // After Stop the receive thread must actually exit, not only report that it is not alive.
        Recorder.Await(() -> !Receiving());
        assertFalse(Receiving());
    }

    /** Whether a receive thread of a StreamZeroBufClientTunnel is still running. */
    private static boolean Receiving() {
        // Looks through the stack of every live thread for a frame whose class name starts with
        // the tunnel's class name, which also covers its nested and anonymous classes.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(StreamZeroBufClientTunnel.class.getName()));
    }

    @Test
    public void tunnelIntoDemuxerIntoDecoderGivesPictures() throws Exception {
        Socket peer = Connect();
        // With demuxer set, the recorder forwards every raw frame to it, and Decoding binds the
        // decoder, so data flows socket, tunnel, demuxer, decoder, then back to the recorder.
        recorder.demuxer = new FFMpegDemuxer(0);
        recorder.Decoding(recorder.demuxer, 0, 0);
        Send(peer, Recorder.Frames(Recorder.Resource("clip.h264")).toArray(new byte[0][]));
        Recorder.Await(() -> recorder.decodedPts.size() >= 27);
        recorder.demuxer.Release();

        assertEquals(27, recorder.decodedPts.size());
        Recorder.AssertClipColours(recorder.decoder.GetSnapshot());
    }

    @Test
    public void wifiTunnelDeliversBlocksAndStatus() throws Exception {
        // WifiAPTunnel is given only a host, so the server listens on the fixed port 8088 that the
        // test expects it to dial.
        server = new ServerSocket(8088, 1, InetAddress.getLoopbackAddress());
        tunnel = new WifiAPTunnel("127.0.0.1");
        tunnel.BindVideoCallback(recorder);
        assertTrue(tunnel.Start());
        Socket peer = server.accept();
        // After connecting, the tunnel reports code 1 through OnError.
        Recorder.Await(() -> recorder.errors.size() >= 1);
        assertEquals(Arrays.asList(1), recorder.errors);

        // This tunnel hands on each received block as it is, with no start-code splitting; waiting
        // between writes keeps the two blocks apart.
        peer.getOutputStream().write("first".getBytes());
        Recorder.Await(() -> recorder.raw.size() >= 1);
        peer.getOutputStream().write("second".getBytes());
        Recorder.Await(() -> recorder.raw.size() >= 2);
        assertEquals("first", new String(recorder.raw.get(0)));
        assertEquals("second", new String(recorder.raw.get(1)));

        assertTrue(tunnel.Stop());
        assertFalse(tunnel.IsAlive());
        InputStream input = peer.getInputStream();
        assertEquals(-1, input.read());
        Recorder.Await(() -> recorder.errors.size() >= 2);
        // Stopping adds code 0 after the earlier 1.
        assertEquals(Arrays.asList(1, 0), recorder.errors);
    }
}
