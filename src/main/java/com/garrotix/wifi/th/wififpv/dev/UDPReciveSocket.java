/*
 * Sends short commands to the device's command address on port 30863 and waits for one reply, each
 * exchange on a new thread and a new socket. The caller queues bytes with setSending, then start()
 * binds the socket if needed and runs run(). run() sends the queued bytes; start and end packets
 * are repeated and end the run, while other commands wait for a 64-byte reply it recognises.
 * Replies go to the handler from setHandler as status, error-code or data messages. run() closes
 * the socket on every exit, so each start() binds a fresh one.
 */
package com.garrotix.wifi.th.wififpv.dev;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrotix.wifi.th.wififpv.jutils.LogEx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Package : com.garrotix.wifi.th.wififpv.dev
 *
 * @Description: UDP 的客户端
 */

public class UDPReciveSocket implements Runnable {

    public static final int ERRCODE_CONFIG_FAIL = 0;
    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_TIMEOUT = 16;
    public static final int ERRCODE_SEND_AUDIO_OK = 7;
    public static final int ERRCODE_TYPE_7300 = 10;
    public static final int ERRCODE_TYPE_7312 = 12;
    public static final int ERRCODE_SOCKET_FAIL = 15;
    /**
     * Local port bound by initSocket; the device's replies arrive here.
     */
    public int SOURCE_UDP_PORT = 13399;
    public final int TARGET_UDP_PORT = 30863;
    public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;
    public final int UDP_MODE_RESPONE = 0x42;

    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    public final int MSG_TYPE_GET_DEVICEIP = 6;
    public final int MSG_TYPE_DEVICE_SET = 7;

    public final int ERRCODE_OK = 0;
    public final int ERRCODE_CONNECT_FAIL = 1;
    public final int ERRCODE_SEND_FAIL = 2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;

    public boolean bRunning = false;
    private Context context = null;
    DatagramSocket mReciveSocket = null;
    InetAddress mReceiverAddress = null;
    int timeout = 0;
    byte[] mSendbuffer = new byte[17];
    int mSendLen = 17;
    int mErrorCode = 0;                                                       //接收线程返回错误
    int mSendErrorCode = 0;
    /**
     * Volatile because setSending sets it on the caller's thread and run() clears it after a
     * successful send.
     */
    volatile boolean mbSending = false;
    private boolean isSocketInit = false;

    private Thread mReciveThread = null;
    private volatile boolean isRunning = false;

    private byte[] sendbuffer = null;
    boolean start_end = false;
    boolean connect_ok = false;
    private Handler mHandler = null;
    DatagramPacket packet;
    int i = 0;

    byte[] startbuffer = {0x42, 0x76};
    byte[] endbuffer = {0x42, 0x77};
    LogEx logEx = LogEx.setLogger(UDPReciveSocket.class);

    /**
     * No socket is bound here; start() binds it through initSocket.
     */
    public UDPReciveSocket(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * A bind failure is posted as ERRCODE_SOCKET_FAIL only if setHandler was called first. An
     * unknown host also leaves isSocketInit false, but posts nothing.
     */
    private void initSocket() {
        try {

            mReceiverAddress = InetAddress.getByName(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("cmd_ip", "192.168.123.1"));
            mReciveSocket = new DatagramSocket(SOURCE_UDP_PORT);
            mReciveSocket.setSoTimeout(500);
            isSocketInit = true;
            logEx.e("UDPReciveSocket init");
        } catch (SocketException e) {
            e.printStackTrace();
            isSocketInit = false;
            PostErrorMessage(ERRCODE_SOCKET_FAIL);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * start_end chooses the mode of run(): true repeats the send and ends the run, while false
     * sends once and then waits for a reply.
     */
    public void setSending(boolean sending, boolean start, byte[] sendData) {
        mbSending = sending;
        start_end = start;
        sendbuffer = new byte[sendData.length];

        for (i = 0; i < sendbuffer.length; i++) {
            sendbuffer[i] = sendData[i];
        }
    }

    /**
     * startbuffer is queued only when no send is pending, so calling setSending before start()
     * makes the run send that command instead.
     */
    public void start() {
        if (mReciveThread == null || !mReciveThread.isAlive()) {
            //1、如果子进程未启动
            if (!isSocketInit) {
                initSocket();
                if (!mbSending) {
                    setSending(true, true, startbuffer);
                }
            }
            // Set before the thread starts, so a stop() or release() right after is not
            // overwritten. Without a bound socket, isRunning stays false and the loop is skipped.
            isRunning = isSocketInit;
            mReciveThread = new Thread(this);
            mReciveThread.start();
        }
        logEx.e("start");

    }

    /**
     * Queues endbuffer in the current start_end mode; a running receive loop sends it on its next
     * pass.
     */
    public void pauseSend() {
        setSending(true, start_end, endbuffer);
        logEx.e("pauseSend");
    }

    /**
     * Does not wait or close the socket. run() closes it when the loop ends after the current
     * receive returns, and a start() before then does nothing while the old thread is alive.
     */
    public void stop() {
        isRunning = false;
        isSocketInit = false;
    }

    /**
     * Waits for run() to finish; run() itself closes the socket.
     */
    public void release() {
        isRunning = false;
        if (mReciveThread != null) {
            //子进程已经启动
            try {
                mReciveThread.join();
                mReciveThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted with the code under "ErrorCode"; dropped when no handler is set.
     */
    public void PostErrorMessage(int errorCode) {
        if (mHandler == null)
            return;
        Message m = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
        Bundle b = new Bundle();
        b.putInt("ErrorCode", errorCode);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    public void PostDataMessage(byte[] data) {
        if (mHandler == null)
            return;
        Message m = mHandler.obtainMessage(MSG_TYPE_DEVICE_SET);
        Bundle b = new Bundle();
        b.putByteArray("DeviceData", data);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    public void PostStatusMessage(int status) {
        if (mHandler == null)
            return;
        Message m = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
        Bundle b = new Bundle();
        b.putInt("Status", status);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    @Override
    public void run() {

        // Each run counts its own timeouts.
        timeout = 0;
        // A reply longer than 64 bytes is cut to 64 by the receive.
        byte[] recbuffer = new byte[64];
        while (isRunning) {
            if (mbSending) {
                packet = new DatagramPacket(sendbuffer, sendbuffer.length, mReceiverAddress, TARGET_UDP_PORT);
                // Start and end packets go out five times, 50 ms apart, and the run then ends
                // without waiting for a reply.
                if (start_end) {
                    for (int i = 0; i < 5; i++) {
                        if (packet != null) {
                            try {
                                mReciveSocket.send(packet);
                                mbSending = false;
                                logEx.e("send packet  start_end");
                            } catch (IOException e) {
                                e.printStackTrace();
                                mErrorCode = ERRCODE_SEND_FAIL;
                                logEx.e("ERRCODE_SEND_FAIL");
                            }
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                } else {
                    if (packet != null) {
                        try {
                            mReciveSocket.send(packet);
                            mbSending = false;
                            logEx.e("send packet  end");
                        } catch (IOException e) {
                            e.printStackTrace();
                            mErrorCode = ERRCODE_SEND_FAIL;
                            logEx.e("ERRCODE_SEND_FAIL");
                        }
                        // A command whose second byte is 0x64 ends the run after one send, with no
                        // reply awaited.
                        if ((sendbuffer[1] & 0xff) == 0x64) {
                            break;
                        }
                    }
                }
            } else {
                packet = new DatagramPacket(recbuffer, recbuffer.length);
                if (packet != null) {
                    try {
                        mReciveSocket.receive(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                        timeout++;
                        // Seven timeouts in a row, about 3.5 s, post ERRCODE_CONFIG_TIMEOUT and
                        // end the run.
                        if (timeout > 6) {
                            PostErrorMessage(ERRCODE_CONFIG_TIMEOUT);
                            logEx.e("ERRCODE_CONFIG_TIMEOUT");
                            break;
                        }
                        continue;
                    }
                    timeout = 0;
                    // getData returns the whole 64-byte buffer, not trimmed to the reply's length;
                    // only the first two bytes choose the case.
                    byte[] recData = packet.getData();
                    if (((recData[0] & 0xff) == 0x43) && ((recData[1] & 0xff) == 0xc8)) {
                        PostStatusMessage(ERRCODE_SEND_AUDIO_OK);
                        logEx.e("ERRCODE_SEND_AUDIO_OK");
                    } else if (((recData[0] & 0xff) == 0x43) && ((recData[1] & 0xff) == 0xc9)) {
                        PostStatusMessage(ERRCODE_TYPE_7312);
                        logEx.e("ERRCODE_TYPE_7312");
                    } else if ((recData[0] & 0xff) == 0x20) {
                        // The whole 64-byte buffer is posted, including bytes past the reply's
                        // length.
                        PostDataMessage(recData);
                        logEx.e("rec packet  0x20 ");
                    } else if (((recData[0] & 0xff) == 0x43) && ((recData[1] & 0xff) == 0x10)) {
                        connect_ok = true;
                        PostErrorMessage(ERRCODE_CONFIG_OK);
                        logEx.e("ERRCODE_CONFIG_OK");
                    } else if (((recData[0] & 0xff) == 0x43) && ((recData[1] & 0xff) == 0x11)) {
                        connect_ok = false;
                        PostErrorMessage(ERRCODE_CONFIG_FAIL);
                        logEx.e("ERRCODE_CONFIG_FAIL");
                    } else {
                        // Unknown replies keep the loop receiving; they have already reset the
                        // timeout count.
                        continue;
                    }
                    // a recognised reply ends the receive loop
                    break;
                }

            }

        }
        // The socket is closed on every exit, and isSocketInit cleared, so the next start() binds
        // a new one.
        if (mReciveSocket != null)
            mReciveSocket.close();
        // Cleared even after a failed bind, so the next start() tries initSocket again.
        isSocketInit = false;
    }

}
