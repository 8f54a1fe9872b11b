/*
 * Stand-in for the camera vendor's DVR reader library, which no registry serves: a small working
 * replacement that reads the camera's stream over TCP at url:port, hands each block it reads to
 * dataReceived and its connection state changes to statusChanged.
 */
package tw.com.marssemi.dvr;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class DVRVideoReader {
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_CLOSED = 0;
    public static final int STATUS_FAILED = -1;

    private static final int BLOCK_SIZE = 32 * 1024;
    private static final int CONNECT_TIMEOUT = 10000;

    private final String url;
    private final int port;
    private final Socket socket = new Socket();
    private volatile boolean stopped = false;
    private DVRVideoListener listener = null;

    public DVRVideoReader(String url, int port) {
        this.url = url;
        this.port = port;
    }

    public void setDVRVideoListener(DVRVideoListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(this::read, "DVRVideoReader").start();
    }

    public void stop() {
        stopped = true;
        try {
            socket.close();
        } catch (Exception e) {
            // already closed
        }
    }

    private void read() {
        int status = STATUS_CLOSED;
        try {
            socket.connect(new InetSocketAddress(url, port), CONNECT_TIMEOUT);
            report(STATUS_CONNECTED);
            InputStream input = socket.getInputStream();
            byte[] block = new byte[BLOCK_SIZE];
            int len;
            while (!stopped && (len = input.read(block)) > 0) {
                if (listener != null) {
                    listener.dataReceived(Arrays.copyOf(block, len));
                }
            }
        } catch (Exception e) {
            if (!stopped) {
                status = STATUS_FAILED;
            }
        } finally {
            stop();
        }
        report(status);
    }

    private void report(int status) {
        if (listener != null) {
            listener.statusChanged(status);
        }
    }
}
