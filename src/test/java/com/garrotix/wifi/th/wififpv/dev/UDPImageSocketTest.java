/*
 * Drives UDPImageSocket directly, without an activity, with only the image address set to
 * loopback; each test gets a new device and socket, and tearDown releases the socket before
 * closing the device.
 */
package com.garrotix.wifi.th.wififpv.dev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garrotix.wifi.th.wififpv.MainActivityTest;

import device.CameraDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image socket on its own, against the stand-in's image port. */
@RunWith(RobolectricTestRunner.class)
public class UDPImageSocketTest {

    private CameraDeviceStandIn device;
    private UDPImageSocket socket;

    @Before
    public void setUp() throws Exception {
        device = new CameraDeviceStandIn(CameraDeviceStandIn.sampleFrames());
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("image_ip", "127.0.0.1").commit();
        socket = new UDPImageSocket(context);
    }

    @After
    public void tearDown() {
        socket.release();
        device.close();
    }

    @Test
    public void stopRightAfterStartReturns() throws Exception {
        // Ten start and stop pairs run on their own thread, so a hang shows up as a thread still
        // alive after 5 s instead of a stuck test run.
        Thread caller = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                socket.start();
                socket.stop();
            }
        });
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void pauseSendSendsTheEndRequestWhileTheStreamRuns() throws Exception {
        socket.start();
        // Waiting for the start request first means pauseSend is called while the stream is
        // already running.
        assertTrue(MainActivityTest.waitFor(() -> device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.START) > 0, 2000));
        socket.pauseSend();
        assertTrue(MainActivityTest.waitFor(() -> device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.END) > 0, 2000));
    }
}
