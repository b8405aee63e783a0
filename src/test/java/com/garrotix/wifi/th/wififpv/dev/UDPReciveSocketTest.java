/*
 * Sends single commands through UDPReciveSocket to a device that echoes every datagram, and reads
 * what the socket reports to a Handler on its own HandlerThread. Each message is copied into a
 * queue, and reply() takes the next one with a timeout and checks its what. One socket serves a
 * whole test: send() creates it on first use and releases it before queuing each later command.
 * tearDown stops and releases it, ends the thread and closes the device.
 */
package com.garrotix.wifi.th.wififpv.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

import com.garrotix.wifi.th.wififpv.MainActivityTest;

import device.CameraDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The command channel against the stand-in's echoing command port: each reply is the command sent. */
@RunWith(RobolectricTestRunner.class)
public class UDPReciveSocketTest {

    private CameraDeviceStandIn device;
    private HandlerThread handlerThread;
    private Handler handler;
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private Context context;
    private UDPReciveSocket socket;

    @Before
    public void setUp() throws Exception {
        // No frames: these tests use only the command port.
        device = new CameraDeviceStandIn(Collections.emptyList());
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cmd_ip", "127.0.0.1").commit();
        handlerThread = new HandlerThread("replies");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        socket.stop();
        socket.release();
        handlerThread.quit();
        device.close();
    }

    /** Queues the command on the one socket and starts it, once its last thread has ended. */
    private void send(byte[] command) {
        if (socket != null) {
            socket.release();
        } else {
            socket = new UDPReciveSocket(context);
            socket.setHandler(handler);
        }
        socket.setSending(true, false, command);
        socket.start();
    }

    private Message reply(int what, int seconds) throws InterruptedException {
        Message message = messages.poll(seconds, TimeUnit.SECONDS);
        // A null from poll means no message came in time.
        assertNotNull(message);
        assertEquals(what, message.what);
        return message;
    }

    @Test
    public void eachReplyKindReachesTheHandler() throws Exception {
        // The echo of each command is what the socket parses, so the command bytes pick the reply
        // kind and value the handler gets.
        send(new byte[]{0x43, 0x10});
        assertEquals(1, reply(4, 2).getData().getInt("ErrorCode"));
        send(new byte[]{0x43, 0x11});
        // The default of -1 makes the check fail when ErrorCode is absent, where getInt without a
        // default would give 0.
        assertEquals(0, reply(4, 2).getData().getInt("ErrorCode", -1));
        send(new byte[]{0x43, (byte) 0xc8});
        assertEquals(7, reply(5, 2).getData().getInt("Status"));
        send(new byte[]{0x43, (byte) 0xc9});
        assertEquals(12, reply(5, 2).getData().getInt("Status"));
        send(new byte[]{0x20, 0x05, 0x06});
        byte[] data = reply(7, 2).getData().getByteArray("DeviceData");
        // The test expects DeviceData as 64 bytes that begin with the command echoed back.
        assertEquals(64, data.length);
        assertArrayEquals(new byte[]{0x20, 0x05, 0x06}, Arrays.copyOf(data, 3));
        // With a command queued, no start request goes to the command port.
        assertEquals(0, device.countRequests(CameraDeviceStandIn.COMMAND_PORT, CameraDeviceStandIn.START));
    }

    @Test
    public void anUnrecognisedReplyIsIgnoredAndEachWaitEndsInErrorCode16() throws Exception {
        send(new byte[]{0x43, 0x01});
        assertEquals(16, reply(4, 6).getData().getInt("ErrorCode"));
        send(new byte[]{0x43, 0x01});
        // Nothing within 2 s, then ErrorCode 16 within 4 s more, puts the end of the wait between
        // 2 and 6 s after sending.
        assertNull(messages.poll(2, TimeUnit.SECONDS));
        assertEquals(16, reply(4, 4).getData().getInt("ErrorCode"));
        // Two requests for two sends: the command is not resent during a wait.
        assertEquals(2, device.countRequests(CameraDeviceStandIn.COMMAND_PORT, new byte[]{0x43, 0x01}));
    }

    /** Its echo would be a DeviceData reply, had the socket waited for one. */
    @Test
    public void aCommandWhoseSecondByteIs64IsSentOnceWithoutWaiting() throws Exception {
        byte[] command = {0x20, 0x64};
        send(command);
        assertTrue(MainActivityTest.waitFor(() -> device.countRequests(CameraDeviceStandIn.COMMAND_PORT, command) > 0, 2000));
        assertNull(messages.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(1, device.countRequests(CameraDeviceStandIn.COMMAND_PORT, command));
    }

    @Test
    public void pauseSendThenStartSendsTheEndRequest() throws Exception {
        // pauseSend before start, with no handler set: the socket must send the end request once
        // and no start request.
        socket = new UDPReciveSocket(context);
        socket.pauseSend();
        socket.start();
        assertTrue(MainActivityTest.waitFor(() -> device.countRequests(CameraDeviceStandIn.COMMAND_PORT, CameraDeviceStandIn.END) > 0, 2000));
        assertEquals(1, device.countRequests(CameraDeviceStandIn.COMMAND_PORT, CameraDeviceStandIn.END));
        assertEquals(0, device.countRequests(CameraDeviceStandIn.COMMAND_PORT, CameraDeviceStandIn.START));
    }
}
