/*
 * Runs the app for a set time against CameraDeviceStandIn, idling the main looper every 50 ms and
 * printing the status text each time it changes; at the end the activity is shut down and then the
 * device is closed.
 */
package com.garrotix.wifi.th.wififpv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import device.CameraDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command, not run by the tests: `mvn -q test -Dtest=RunApp [-Dseconds=N]`. Runs the app
 * against the device stand-in on loopback, printing the app's log and each change of the status.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured android.util.Log output, LogEx's included, to standard
        // output.
        ShadowLog.stream = System.out;
        // The run length in seconds comes from the seconds system property, 15 by default; the end
        // time is fixed before the device starts.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "15"));
        try (CameraDeviceStandIn device = new CameraDeviceStandIn(CameraDeviceStandIn.sampleFrames())) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("image_ip", "127.0.0.1").putString("cmd_ip", "127.0.0.1").commit();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Starts empty so the first status read, which is never empty, is always printed.
            String shown = "";
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                String status = MainActivityTest.status(controller.get());
                if (!status.equals(shown)) {
                    System.out.println("status: " + status);
                    shown = status;
                }
                Thread.sleep(50);
            }
            // Runs before try-with-resources closes the device, so the app stops while the device
            // still listens.
            controller.pause().stop().destroy();
        }
    }
}
