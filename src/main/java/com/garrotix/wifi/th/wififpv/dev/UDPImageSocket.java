/*
 * Receives a JPEG video stream over UDP and displays it. start() queues a two-byte start request
 * and launches run() on its own thread. run() sends the request to the image address on port 8080,
 * then receives datagrams of up to 1024 bytes. Each datagram goes through parseAFrame into
 * addPicData, which writes it into the ring buffer picData and looks for FF D8 and FF D9 markers.
 * A frame whose trailer length agrees is copied out by saveAFrame and decoded by drawBitmap.
 * Connection changes are broadcast as intents, and a takePhoto() request is served on the receive
 * thread from the next decoded frame.
 */
package com.garrotix.wifi.th.wififpv.dev;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrotix.wifi.th.wififpv.jutils.ComUtils;
import com.garrotix.wifi.th.wififpv.jutils.LogEx;
import com.garrotix.wifi.th.wififpv.jutils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Package : com.garrotix.wifi.th.wififpv.dev
 *
 * @Description: UDP 的客户端
 */

public class UDPImageSocket implements Runnable {

    public static final int ERRCODE_CONFIG_FAIL = 0;
    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_TIMEOUT = 16;
    public static final int ERRCODE_SEND_AUDIO_OK = 7;
    public static final int ERRCODE_TYPE_7300 = 10;
    public static final int ERRCODE_TYPE_7312 = 12;
    public static final int ERRCODE_SOCKET_FAIL     = 15;
    /**
     * Local port bound by initSocket; the device's datagrams are expected to arrive here.
     */
    public int SOURCE_UDP_PORT = 13398;
    public final int TARGET_UDP_PORT = 8080;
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
     * Volatile because setSending sets it on the caller's thread and sendRequest clears it on the
     * receive thread; true means sendbuffer has not yet gone out.
     */
    volatile boolean mbSending = false;
    private boolean isSocketInit = false;

    private Thread mReciveThread = null;
    /**
     * Written by start, stop and release and read by the loop in run, so a stop takes effect once
     * the current receive returns or times out after 500 ms.
     */
    private volatile boolean isRunning = false;

    private byte[] sendbuffer = null;
    boolean start_end = false;
    boolean connect_ok = false;
    private Handler mHandler = null;
    DatagramPacket packet;
    int i = 0;

    /**
     * startbuffer is sent when the stream starts and resent after 6 s of silence; endbuffer is
     * queued by pauseSend and always sent by stopRequest when the loop ends.
     */
    byte[] startbuffer = {0x42, 0x76};
    byte[] endbuffer = {0x42, 0x77};
    LogEx logEx = LogEx.setLogger(UDPImageSocket.class);

    /**
     * Frame search state, all indexes into picData: headFFByteIndex is the last 0xFF written,
     * curFrameStart is the FF of the latest FF D8, curFrameEnd is the D9 of the latest FF D9, and
     * curPosIndex is where the next datagram starts.
     */
    private int headFFByteIndex = 0;
    private int curPosIndex = 0;
    private boolean hasHeadRec = false;
    private int curFrameStart = 0;
    private int curFrameEnd = 0;
    /**
     * picData is a ring buffer of this size. curPic holds one frame copied out of it from index 0,
     * so a frame is at most PIC_LENGTH bytes.
     */
    private static int PIC_LENGTH = 716800;
    private byte[] picData = new byte[PIC_LENGTH];
    private int picLen = 0;
    private byte[] curPic = new byte[PIC_LENGTH];
    private SurfaceViews surfaceViews = null;
    private SurfaceViews surfaceViews2 = null;
    private boolean isSplite = false;
    /**
     * Largest difference in bytes allowed between the marker-measured length and the trailer
     * length for a frame to be kept.
     */
    private static int offsetLen = 2048;
    private boolean isWifiCon = false;
    private PathUtils mPathUtils = null;
    public UDPImageSocket(Context context) {
        this.context = context;
        mPathUtils = new PathUtils(context);
        initSocket();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setSurface(SurfaceViews surfaceView) {
        this.surfaceViews = surfaceView;
    }

    public void initSocket() {
        try {

            // The address is read from shared preferences. A bad name throws UnknownHostException
            // and leaves isSocketInit false, so run() returns at once.
            mReceiverAddress = InetAddress.getByName(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("image_ip", "192.168.4.151"));
            mReciveSocket = new DatagramSocket(SOURCE_UDP_PORT);
            mReciveSocket.setReceiveBufferSize(1024 * 1024);
            // The 500 ms timeout lets run() check isRunning and count silence; 12 timeouts in a
            // row give its 6 s threshold.
            mReciveSocket.setSoTimeout(500);
            isSocketInit = true;
        } catch (SocketException e) {
            e.printStackTrace();
            logEx.e("initSocket error");
            isSocketInit = false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            logEx.e("ERRCODE_SEND_FAIL");
            isSocketInit = false;
        }
    }

    /**
     * Copies sendData so the caller's array can change afterwards without changing what is sent;
     * mbSending then makes run() send it on its next pass.
     */
    public void setSending(boolean sending, boolean start, byte[] sendData) {
        mbSending = sending;
        start_end = start;
        sendbuffer = new byte[sendData.length];

        for (i = 0; i < sendbuffer.length; i++) {
            sendbuffer[i] = sendData[i];
        }
    }

    public void startRec() {

    }

    public void stopRec() {

    }

    /**
     * Only one receive thread runs at a time; a call while it is alive only logs.
     */
    public void start() {
        if (mReciveThread == null || !mReciveThread.isAlive()) {
            //1、如果子进程未启动
            setSending(true, true, startbuffer);
            isWifiCon = false;
            // Set before the thread starts, so a stop() right after start() is not overwritten.
            isRunning = true;
            mReciveThread = new Thread(this);
            mReciveThread.start();
        }
        logEx.e("start");

    }

    /**
     * Replaces the queued request with endbuffer. The running loop sends it before its next
     * receive and keeps receiving afterwards.
     */
    public void pauseSend() {
        setSending(true, start_end, endbuffer);
        logEx.e("pauseSend");
    }

    /**
     * Blocks the caller until run() has left its loop and sent the end packet. The socket stays
     * bound, so start() may be called again.
     */
    public void stop() {
        isRunning = false;
        isWifiCon = false;
        if (mReciveThread != null) {
            //子进程已经启动
            try {
                mReciveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mReciveThread = null;
        }
    }

    /**
     * After this the socket is closed and isSocketInit is false, so a later start() makes a thread
     * whose run() returns at once.
     */
    public void release() {
        isRunning = false;
        isSocketInit = false;
        if (mReciveThread != null) {
            try {
                mReciveThread.join();
                mReciveThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mReciveSocket != null) {
            mReciveSocket.close();
        }
        mReciveSocket = null;
    }

    /**
     * Posts to the handler given to setHandler, with the code under "ErrorCode"; with no handler
     * set, the code is dropped.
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

        // Without a bound socket the thread ends at once and sends nothing.
        if (!isSocketInit) return;

        byte[] recbuffer = new byte[1024];
        isWifiCon = false;

        // The request goes out before the first receive so the device has something to answer.
        sendRequest();
        while (isRunning) {
            // A request queued while the thread runs, such as pauseSend()'s, is sent at once.
            if (mbSending) {
                sendRequest();
            }
            packet = new DatagramPacket(recbuffer, recbuffer.length);
            if (packet != null) {
                try {
                    mReciveSocket.receive(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Receive timeouts arrive here as IOExceptions every 500 ms. At the 12th in a
                    // row, a disconnect is broadcast if a frame had been shown, and the current
                    // sendbuffer is resent to restart the stream.
                    timeout++;
                    if (timeout >= 12) {//6s
                        if (isWifiCon) {//断开连接
                            sendMessage(ComUtils.MSG_WIFI_DISCONNECT);
                            isWifiCon = false;
                            timeout =0;
                        }
                        sendRequest();
                        timeout =0;
                    }
                    continue;
                }
                // Any received datagram ends the run of timeouts.
                timeout = 0;
                // Only the received bytes are passed on, copied, because recbuffer is reused by
                // the next receive.
                parseAFrame(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                        packet.getOffset() + packet.getLength()));
            } else {
                timeout++;
                if (timeout >= 12) {
                    if (isWifiCon) {
                        sendMessage(ComUtils.MSG_WIFI_DISCONNECT);
                        sendRequest();
                        isWifiCon = false;
                    }
                    timeout =0;
                }
            }

        }
        // Sent after the loop whatever sendbuffer holds, so the device is told the stream ended.
        stopRequest();
    }


    /**
     * Sends whatever sendbuffer holds. mbSending is cleared only on success, so a failed send is
     * tried again on the next pass of run().
     */
    private void sendRequest() {
        packet = new DatagramPacket(sendbuffer, sendbuffer.length, mReceiverAddress, TARGET_UDP_PORT);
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

    private void stopRequest() {

        packet = new DatagramPacket(endbuffer, endbuffer.length, mReceiverAddress, TARGET_UDP_PORT);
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

    /**
     * Appends a datagram to the ring and tracks markers byte by byte. For example, FF at 100 and
     * D8 at 101 set curFrameStart to 100. Then FF D9 at 5099 and 5100 give curFrameEnd 5100 and
     * picLen 5001. The check runs when index 5106 is written.
     */
    private void addPicData(byte[] data) {
        int index = 0;
        for (int i = 0; i < data.length; i++) {
            // Positions wrap: with curPosIndex 716000, a 1024-byte datagram fills 716000 to 716799
            // and then 0 to 223.
            index = getCurIndex(curPosIndex + i);
            picData[index] = data[i];
            if (data[i] == (byte) 0xFF) {
                headFFByteIndex = index;
            } else if (data[i] == (byte) 0xD8 && index == getCurIndex(headFFByteIndex + 1)) {
                curFrameStart = headFFByteIndex;
                hasHeadRec = true;
            } else if (data[i] == (byte) 0xD9 && index == getCurIndex(headFFByteIndex + 1)) {
                // An end marker with no start since the last end is ignored, and picLen keeps its
                // previous value.
                if (hasHeadRec) {
                    curFrameEnd = index;
                    int len = curFrameEnd - curFrameStart + 1;
                    // Wrapped frame: start 716700, end 99 gives 99 + 716800 - 716700 + 1 = 200.
                    if (curFrameEnd < curFrameStart) {
                        len = curFrameEnd + PIC_LENGTH - curFrameStart + 1;
                    }
                    picLen = len;
                    hasHeadRec = false;
                }
            }
            // Six bytes past the D9, the two trailer bytes at end+2 and end+3 have arrived. Before
            // any end marker curFrameEnd is 0, so the check also runs when index 6 is written.
            if (index == getCurIndex(curFrameEnd + 6)) {
                int checkPicLen = checkPicLen();
                if (Math.abs(picLen - checkPicLen) <= offsetLen) {//当长度小于一定数值时，做保存
                    // saveAFrame sets curPosIndex to 0 inside this loop. The rest of this datagram
                    // is then written from index i, and the next datagram starts at data.length.
                    saveAFrame();
                    drawBitmap();
                }
            }
        }
        curPosIndex = getCurIndex(curPosIndex + data.length);
    }

    /**
     * Copies the frame out of the ring in up to two pieces. For example, start 716700 and length
     * 200 copy 100 bytes from 716700, then 100 from index 0.
     */
    private void saveAFrame() {
        int len = Math.max(0, Math.min(picLen, PIC_LENGTH));
        int start = getCurIndex(curFrameStart);
        int firstLen = Math.min(len, PIC_LENGTH - start);
        System.arraycopy(picData, start, curPic, 0, firstLen);
        if (len > firstLen) {
            System.arraycopy(picData, 0, curPic, firstLen, len - firstLen);
        }
        picLen = len;
        curFrameStart = 0;
        curFrameEnd = 0;
        curPosIndex = 0;
    }

    private void drawBitmap() {
        // Gives null for bytes that are not a decodable image, and then nothing is drawn or
        // broadcast.
        Bitmap bitmap = BitmapFactory.decodeByteArray(curPic, 0, picLen);
        if (bitmap != null) {
            // Drawing needs both surfaces, set by the two-argument setSurface; in split mode the
            // same bitmap goes to both.
            if (surfaceViews != null && surfaceViews2 != null) {
                if (this.isSplite) {
                    surfaceViews.SetBitmap(bitmap);
                    surfaceViews2.SetBitmap(bitmap);
                } else {
                    surfaceViews.SetBitmap(bitmap);
                }
            }
            // The first frame decoded after start() or after 6 s of silence broadcasts the connect
            // action.
            if (!isWifiCon) {
                isWifiCon = true;
                sendMessage(ComUtils.MSG_WIFI_CONNECT);
            }
            // A photo request is served by the next frame that decodes, then cleared. If no file
            // can be created, no photo is saved.
            if (isTakePhoto) {
                isTakePhoto = false;
                createPhotoFile();
                if (photoFile != null)
                    CreateJPEG(photoFile, bitmap);
            }
        }
    }

    /**
     * The trailer length is read as low byte + high byte * 256, both unsigned. Example: 0x10 and
     * 0x02 give 16 + 512 = 528.
     */
    private int checkPicLen() {
        return (picData[getCurIndex(curFrameEnd + 2)] & 0xff) + (picData[getCurIndex(curFrameEnd + 3)] & 0xff) * 256;
    }

    /**
     * Maps a running position into picData; for example, 716805 gives 5.
     */
    public int getCurIndex(long index) {
        return (int) (index % (PIC_LENGTH));
    }

    private void parseAFrame(byte[] data) {
        addPicData(data);

    }

    public void setSpliteScreen(boolean isSpliteScreen) {
        this.isSplite = isSpliteScreen;
    }

    public void setSurface(SurfaceViews surfaceView, SurfaceViews surfaceView2) {
        this.surfaceViews = surfaceView;
        this.surfaceViews2 = surfaceView2;
    }

    private boolean isTakePhoto = false;

    public void takePhoto() {
        this.isTakePhoto = true;
    }

    private File photoFile = null;

    /**
     * photoFile is left null on failure, so drawBitmap skips saving.
     */
    public void createPhotoFile() {
        try {
            photoFile = mPathUtils.createPhotoFile();
        } catch (IOException e) {
            e.printStackTrace();
            photoFile = null;
            logEx.e("photoFile is null");
        }
    }

    /**
     * 发送通知
     */
    private void sendMessage(String action){
        // The intent carries only the action, one of the ComUtils connect or disconnect values.
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * Writes the bitmap as JPEG at quality 100. The stream is closed by try-with-resources, and
     * write errors are only printed.
     */
    public void CreateJPEG(File file, Bitmap bt) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bt.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the first decoded frame until 6 s of silence, start() or stop().
     */
    public boolean getWifiState() {
        return this.isWifiCon;
    }
}
