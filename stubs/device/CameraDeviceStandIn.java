/*
 * Stand-in for the WiFi camera device, for the tests and the start command. It is not the device:
 * it serves on loopback only what the app's two sockets use.
 * Image port 8080: "42 76" streams the given JPEG frames to the sender in a loop, each followed
 * by a 6-byte trailer whose bytes 1 and 2 hold the frame's length, low byte first, in datagrams
 * of at most 1024 bytes; "42 77" stops the stream.
 * Command port 30863: every datagram goes back to its sender unchanged.
 * Every request received is kept.
 */
package device;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraDeviceStandIn implements Closeable {
    public static final int IMAGE_PORT = 8080;
    public static final int COMMAND_PORT = 30863;
    public static final byte[] START = {0x42, 0x76};
    public static final byte[] END = {0x42, 0x77};

    private final List<byte[]> frames;
    private final DatagramSocket imageSocket;
    private final DatagramSocket commandSocket;
    private final List<byte[]> imageRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> commandRequests = Collections.synchronizedList(new ArrayList<>());
    private volatile SocketAddress viewer = null;
    private volatile boolean silent = false;
    private volatile boolean open = true;

    public CameraDeviceStandIn(List<byte[]> frames) throws IOException {
        this.frames = frames;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        imageSocket = new DatagramSocket(new InetSocketAddress(loopback, IMAGE_PORT));
        commandSocket = new DatagramSocket(new InetSocketAddress(loopback, COMMAND_PORT));
        startThread(this::serveImageRequests);
        startThread(this::stream);
        startThread(this::echoCommands);
    }

    /** The two sample frames in stubs/device. */
    public static List<byte[]> sampleFrames() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (String name : new String[]{"frame1.jpg", "frame2.jpg"}) {
            frames.add(Files.readAllBytes(Paths.get("stubs", "device", name)));
        }
        return frames;
    }

    /** A silent device sends nothing, but still takes requests. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** How many times the request came in on the port. */
    public int countRequests(int port, byte[] request) {
        List<byte[]> requests = port == IMAGE_PORT ? imageRequests : commandRequests;
        synchronized (requests) {
            return (int) requests.stream().filter(r -> Arrays.equals(r, request)).count();
        }
    }

    @Override
    public void close() {
        open = false;
        imageSocket.close();
        commandSocket.close();
    }

    private void startThread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveImageRequests() {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        while (receive(imageSocket, packet)) {
            byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
            imageRequests.add(request);
            if (Arrays.equals(request, START)) {
                viewer = packet.getSocketAddress();
            } else if (Arrays.equals(request, END)) {
                viewer = null;
            }
        }
    }

    private void echoCommands() {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        while (receive(commandSocket, packet)) {
            commandRequests.add(Arrays.copyOf(packet.getData(), packet.getLength()));
            try {
                commandSocket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                if (!open) return;
            }
        }
    }

    private boolean receive(DatagramSocket socket, DatagramPacket packet) {
        while (open) {
            try {
                packet.setLength(1024);
                socket.receive(packet);
                return true;
            } catch (IOException e) {
                // closed, or a stray error: the loop ends only when the stand-in is closed
            }
        }
        return false;
    }

    private void stream() {
        int next = 0;
        while (open) {
            SocketAddress to = viewer;
            if (to != null && !silent) {
                byte[] frame = frames.get(next++ % frames.size());
                byte[] data = Arrays.copyOf(frame, frame.length + 6);
                data[frame.length + 1] = (byte) frame.length;
                data[frame.length + 2] = (byte) (frame.length >> 8);
                for (int i = 0; i < data.length; i += 1024) {
                    int len = Math.min(1024, data.length - i);
                    try {
                        imageSocket.send(new DatagramPacket(data, i, len, to));
                    } catch (IOException e) {
                        if (!open) return;
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
