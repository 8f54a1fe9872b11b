package com.torsavio.cloud;

import android.app.Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Client tunnel that reads a TCP byte stream, cuts it into frames at 00 00 00 01 start codes and
 * hands each frame to the bound video callback.
 */
public class StreamZeroBufClientTunnel extends AbstractObject.ITunnel {
    private Activity _Parent = null;
    private Socket _Client = null;
    private int _TimeOut = 30000;//30 secs
    private String _ServerName = "www.video-service.example";
    private int _ServerPort = 31002;


    private AbstractObject.IVideoDataCallback _VideoCallback = null;

    /**
     * Only stores the target; no connection is made until Start.
     */
    public StreamZeroBufClientTunnel(Activity parent, String remote_ip, int remote_port) {
        try {
            _Parent = parent;
            _ServerName = remote_ip;
            _ServerPort = remote_port;
            Tools.Log.Print(2, "Set Server TCP Host : " + _ServerName + " / " + _ServerPort);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }


    @Override
    public boolean IsAlive() {
        try {
            // Before Start, and after Stop or a lost connection, _Client is null; the exception is
            // caught and false is returned.
            return _Client.isConnected();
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
        Tools.Log.Print(2, "BindVideoCallback Success");
        return true;
    }

    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback audio_cb) {
        return true;
    }

    @Override
    public boolean SendCommand(int ch_idx, String data) {
        try {
            // The text is sent as its UTF-8 bytes; a null string is caught and gives false.
            return SendCommand(ch_idx, data.getBytes("UTF-8"));
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    @Override
    public boolean SendCommand(int ch_idx, byte[] _cmd) {
        try {
            if (_Client != null && _Client.isConnected()) {
                // Each command is written on its own thread, so true means only that the write was
                // scheduled, and two commands sent back to back may reach the socket in either
                // order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OutputStream output = _Client.getOutputStream();
                            output.write(_cmd);
                            output.flush();
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                }).start();
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    @Override
    public boolean Stop() {
        try {
            if (_Client != null)
                _Client.close();
            _Client = null;
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    @Override
    public boolean Start() {
        try {
            if (_Client == null) {
                // The socket is created here, so a second Start or an early Stop finds it, but it
                // is connected inside the thread, so Start returns true before any connection
                // exists, and a connect failure shows only in the log.
                final Socket client = _Client = new Socket();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            client.connect(new InetSocketAddress(_ServerName, _ServerPort));
                            client.setReceiveBufferSize(32 * 1024);
                            client.setTcpNoDelay(true);
                            client.setPerformancePreferences(1000, 15, 1024 * 512);
                            client.setTrafficClass(0x10);

                            final int BUF_SIZE = 32 * 1024;
                            int real_read = 0;
                            int buf_index = -1;
                            byte[] buf_read = new byte[BUF_SIZE];
                            // One frame is collected in bb, up to 512 KB; a longer frame makes put
                            // throw BufferOverflowException, which ends this thread.
                            byte[] buf_payload = new byte[1024 * 512];//512K
                            ByteBuffer bb = ByteBuffer.allocate(buf_payload.length);

                            InputStream input = client.getInputStream();
                            Tools.Log.Print(2, "Local TCP Host : " + Tools.GetLocalIPv4Address() + " / " + client.getPort());
                            while (true) {
                                // A failed read, as after Stop, and end of stream (-1) are treated
                                // alike: the loop ends and the socket is closed below.
                                real_read = -1;
                                try {
                                    real_read = input.read(buf_read);
                                } catch (Exception e) {
                                    // treated as end of stream
                                }
                                if (real_read > 0) {
                                    // each 00 00 00 01 start code begins a new frame; buf_index is
                                    // where the bytes not yet in bb start
                                    buf_index = 0;
                                    // The scan runs over indexes 0 to real_read-4, so a marker is
                                    // found only when all four bytes lie in this read; the bytes
                                    // after the last marker are appended to the frame in bb.
                                    for (int i = 0; i <= real_read - 4; i++) {
                                        if (buf_read[i] == 0x0 && buf_read[i + 1] == 0x0 && buf_read[i + 2] == 0x0 && buf_read[i + 3] == 0x1) {
                                            // Bytes before the marker finish the frame already
                                            // held in bb.
                                            bb.put(buf_read, buf_index, i - buf_index);
                                            buf_index = i;
                                            // The marker closes the frame in bb. Example: bb holds
                                            // 9000 bytes and the marker is at 200; 200 bytes are
                                            // appended and a 9200 byte frame is delivered.
                                            if (bb.position() > 0) {
                                                int frame_len = bb.position();
                                                bb.flip();
                                                bb.get(buf_payload, 0, frame_len);
                                                // Data collected before the first marker after
                                                // connecting does not begin with a start code and
                                                // is dropped here.
                                                if (buf_payload[0] == 0 && buf_payload[1] == 0 && buf_payload[2] == 0 && buf_payload[3] == 1) {
                                                    // buf_payload is reused for every frame and is
                                                    // longer than the frame, so the callback must
                                                    // use only frame_len bytes and copy them before
                                                    // returning.
                                                    dataReceived(0, buf_payload, frame_len);
                                                }
                                                bb.clear();
                                            }
                                        }
                                    }

                                    if (buf_index < real_read) {
                                        bb.put(buf_read, buf_index, real_read - buf_index);
                                    }
                                } else if (real_read == 0) {
                                    Thread.sleep(1);
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        } finally {
                            // However the thread ends, its socket is closed and the field cleared,
                            // so IsAlive turns false and a later Start connects again.
                            try {
                                client.close();
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                            if (_Client == client) {
                                _Client = null;
                            }
                        }
                    }
                }).start();
            }
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Delivers one frame as channel iCamChannel, type 0, timestamp 0.
     */
    public void dataReceived(int iCamChannel, byte[] arrBuf, int iLen) {
        try {
            OnData(iCamChannel, 0, arrBuf, iLen, 0L);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * The field is read once into a local, so a concurrent rebind cannot null it between the test
     * and the call.
     */
    public void statusChanged(int err) {
        AbstractObject.IVideoDataCallback video_cb = _VideoCallback;
        if (video_cb != null) {
            video_cb.OnError(0, err, "");
        }
    }

    private void OnData(int ch, int type, Object arrBuf, int iLen, long ts) {
        try {
            // Frames are dropped while no callback is bound, or when the length is zero.
            if (_VideoCallback != null && iLen > 0) {
                _VideoCallback.OnRawData(ch, type, arrBuf, iLen, ts);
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
