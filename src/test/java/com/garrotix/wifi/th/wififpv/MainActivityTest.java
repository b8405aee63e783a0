/*
 * Runs MainActivity under Robolectric against CameraDeviceStandIn on its fixed loopback ports and
 * checks the app only from outside: the status text, drawn-frame counts, saved files and the
 * requests the device recorded. Each test starts a new device with its own frames, stores loopback
 * addresses in preferences and sets the activity up; tearDown shuts both down so the next test can
 * bind the same ports. Frames are counted through ShadowDrawnSurface, and waitFor idles the main
 * looper while polling so main-thread work such as the status broadcasts runs.
 */
package com.garrotix.wifi.th.wififpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrotix.wifi.th.wififpv.dev.SurfaceViews;

import device.CameraDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The app as it starts, against the device stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowDrawnSurface.class)
public class MainActivityTest {

    /** A surface whose holder hands out a canvas and counts the frames posted to it. */
    @Implements(SurfaceView.class)
    public static class ShadowDrawnSurface extends ShadowSurfaceView {
        /**
         * One counter per surface, as Robolectric attaches one shadow to each view; atomic so the
         * test thread sees posts made on any thread.
         */
        final AtomicInteger posted = new AtomicInteger();
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Never null, so SetBitmap always gets to unlockCanvasAndPost and each frame given
                // to a surface is counted.
                return new Canvas();
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted.incrementAndGet();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private CameraDeviceStandIn device;
    private ActivityController<MainActivity> controller;

    /** Starts the stand-in with the frames, points the app at it and starts the app. */
    private MainActivity start(List<byte[]> frames) throws IOException {
        // The device goes first so its ports are listening when onResume starts the sockets.
        device = new CameraDeviceStandIn(frames);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("image_ip", "127.0.0.1").putString("cmd_ip", "127.0.0.1").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Skips the lifecycle for a test that already destroyed the activity itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (device != null) {
            // Frees ports 8080 and 30863, which the next test's device binds again.
            device.close();
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Main-looper work, such as delivering the status broadcasts, runs only when the test
            // idles the looper; sleeping alone would leave it queued.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Tests also pass a condition that is always false, to wait a fixed time while the
            // looper keeps running.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Depth first with each parent before its children, so views come in layout order:
     * surfaces(...).get(0) is the surface always shown, get(1) the one VR shows.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Button button(MainActivity activity, String text) {
        for (Button button : views(activity.getWindow().getDecorView(), Button.class)) {
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static String status(MainActivity activity) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            // Button extends TextView, so buttons are skipped and the first other TextView in tree
            // order is taken as the status.
            if (!(view instanceof Button)) {
                return view.getText().toString();
            }
        }
        throw new AssertionError("no status");
    }

    private static List<SurfaceViews> surfaces(MainActivity activity) {
        return views(activity.getWindow().getDecorView(), SurfaceViews.class);
    }

    private static AtomicInteger drawn(SurfaceViews surface) {
        return ((ShadowDrawnSurface) Shadow.extract(surface)).posted;
    }

    private boolean connected(MainActivity activity) throws InterruptedException {
        return waitFor(() -> "connected".equals(status(activity)), 5000);
    }

    @Test
    public void liveViewSendsTheStartRequestAndShowsFrames() throws Exception {
        MainActivity activity = start(CameraDeviceStandIn.sampleFrames());
        assertTrue(connected(activity));
        assertTrue(device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.START) >= 1);
        assertTrue(drawn(surfaces(activity).get(0)).get() > 0);
    }

    @Test
    public void vrDrawsEachFrameOnBothSurfacesAndBack() throws Exception {
        MainActivity activity = start(CameraDeviceStandIn.sampleFrames());
        List<SurfaceViews> surfaces = surfaces(activity);
        AtomicInteger first = drawn(surfaces.get(0));
        AtomicInteger second = drawn(surfaces.get(1));
        assertTrue(connected(activity));
        // Before VR the second surface is hidden and has drawn nothing.
        assertEquals(0, second.get());
        assertEquals(View.GONE, surfaces.get(1).getVisibility());

        button(activity, "VR").performClick();
        assertTrue(waitFor(() -> second.get() >= 3, 3000));
        assertEquals(View.VISIBLE, surfaces.get(1).getVisibility());

        button(activity, "VR").performClick();
        int firstAfter = first.get();
        // Two more frames on the first surface pass before the second's count is read, so a frame
        // already under way at the click cannot fail the check below.
        assertTrue(waitFor(() -> first.get() >= firstAfter + 2, 3000));
        int secondAfter = second.get();
        int firstLater = first.get();
        assertTrue(waitFor(() -> first.get() >= firstLater + 3, 3000));
        assertEquals(secondAfter, second.get());
        assertEquals(View.GONE, surfaces.get(1).getVisibility());
    }

    @Test
    public void photoSavesTheNextFrameAsAJpeg() throws Exception {
        MainActivity activity = start(CameraDeviceStandIn.sampleFrames());
        assertTrue(connected(activity));
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        button(activity, "Photo").performClick();
        assertTrue(waitFor(() -> {
            File[] files = pictures.listFiles((dir, name) -> name.endsWith(".jpg"));
            if (files == null || files.length != 1) {
                return false;
            }
            // The file may still be being written, so a read error or a null image only means poll
            // again.
            try {
                BufferedImage image = ImageIO.read(files[0]);
                return image != null && image.getWidth() == 160 && image.getHeight() == 120;
            } catch (IOException e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void theStreamGoesOnWhenThePhotoFileCannotBeCreated() throws Exception {
        MainActivity activity = start(CameraDeviceStandIn.sampleFrames());
        assertTrue(connected(activity));
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The delete succeeds only on an empty folder; a plain file under its name then leaves no
        // folder to create the photo in.
        assertTrue(pictures.delete() && pictures.createNewFile());
        button(activity, "Photo").performClick();
        AtomicInteger first = drawn(surfaces(activity).get(0));
        waitFor(() -> false, 300);
        int drawnBefore = first.get();
        assertTrue(waitFor(() -> first.get() > drawnBefore + 3, 3000));
    }

    @Test
    public void silenceShowsDisconnectedAndTheRequestIsSentAgain() throws Exception {
        MainActivity activity = start(CameraDeviceStandIn.sampleFrames());
        assertTrue(connected(activity));
        // Counted before the silence, so the check below needs a new start request, not the first
        // one.
        int requests = device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.START);
        device.setSilent(true);
        assertTrue(waitFor(() -> "disconnected".equals(status(activity))
                && device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.START) > requests, 10000));
    }

    @Test
    public void shortGapsInTheStreamNeitherDisconnectNorResend() throws Exception {
        MainActivity activity = start(CameraDeviceStandIn.sampleFrames());
        assertTrue(connected(activity));
        // Seven gaps of 1150 ms, each followed by 300 ms of frames, about 10.2 s in all: 1150 ms
        // of silence must not count as a lost link, while the test above expects lasting silence
        // to show within 10 s.
        for (int gap = 0; gap < 7; gap++) {
            device.setSilent(true);
            waitFor(() -> false, 1150);
            device.setSilent(false);
            waitFor(() -> false, 300);
        }
        // Exactly one start request over the whole run, so no gap led to a resend.
        assertEquals(1, device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.START));
        assertEquals("connected", status(activity));
    }

    @Test
    public void pauseSendsTheEndRequestResumeRestartsAndDestroyFreesThePorts() throws Exception {
        MainActivity activity = start(CameraDeviceStandIn.sampleFrames());
        assertTrue(connected(activity));
        controller.pause();
        assertTrue(waitFor(() -> device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.END) == 1, 3000));

        AtomicInteger first = drawn(surfaces(activity).get(0));
        int drawnBefore = first.get();
        controller.resume();
        assertTrue(waitFor(() -> first.get() > drawnBefore + 2, 5000));

        controller.pause().stop().destroy();
        // Each bind throws if its port is still held after destroy, so opening and closing them at
        // once is the check.
        new DatagramSocket(13398).close();
        new DatagramSocket(13399).close();
    }

    @Test
    public void commandChannelSendsTheStartRequestFiveTimes() throws Exception {
        start(CameraDeviceStandIn.sampleFrames());
        assertTrue(waitFor(() -> device.countRequests(CameraDeviceStandIn.COMMAND_PORT, CameraDeviceStandIn.START) >= 5, 3000));
        // The extra 300 ms gives a sixth request time to arrive, so a count of exactly five means
        // the sending stopped.
        Thread.sleep(300);
        assertEquals(5, device.countRequests(CameraDeviceStandIn.COMMAND_PORT, CameraDeviceStandIn.START));
    }

    @Test
    public void aFrameWhoseTrailerLengthIsFarOffIsNotShown() throws Exception {
        byte[] jpeg = CameraDeviceStandIn.sampleFrames().get(0);
        // The six added bytes follow the device's trailer layout, length in bytes 1 and 2, low
        // byte first, but with a length 2049 above the JPEG's: for a 5000-byte JPEG it is 7049,
        // stored as 137 and 27 (27 × 256 + 137 = 7049). The device still appends its own trailer
        // after these bytes.
        int wrongLength = jpeg.length + 2049;
        byte[] frame = Arrays.copyOf(jpeg, jpeg.length + 6);
        frame[jpeg.length + 1] = (byte) wrongLength;
        frame[jpeg.length + 2] = (byte) (wrongLength >> 8);
        MainActivity activity = start(Collections.singletonList(frame));
        assertTrue(waitFor(() -> device.countRequests(CameraDeviceStandIn.IMAGE_PORT, CameraDeviceStandIn.START) >= 1, 3000));
        // After 1.5 s of streaming this frame the status is still the initial disconnected and
        // nothing has been drawn.
        waitFor(() -> false, 1500);
        assertEquals("disconnected", status(activity));
        assertEquals(0, drawn(surfaces(activity).get(0)).get());
    }

    @Test
    public void aFrameOf32KbOrMoreIsShown() throws Exception {
        BufferedImage noise = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same image, and so the same JPEG size, on every run; random
        // pixels compress poorly, which keeps the file large.
        Random random = new Random(1);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(noise, "jpg", jpeg);
        // Checks the premise: the frame exceeds 32768 bytes, more than 32 of the device's
        // 1024-byte datagrams.
        assertTrue(jpeg.size() > 32768);
        MainActivity activity = start(Collections.singletonList(jpeg.toByteArray()));
        assertTrue(connected(activity));
    }
}
