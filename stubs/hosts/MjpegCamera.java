/*
 * Stand-in for a newly found IP camera's preview (the "preview_url" of a newdevice entry, read by
 * NewDeviceForm through view/MJPEGInputStream): an HTTP MJPEG stream, i.e. a
 * multipart/x-mixed-replace body whose parts are the JPEG files of stubs/hosts/camera/ (folder
 * overridable with -Dcamera.data=DIR), sent in turn at about ten frames a second until the client
 * goes away. Plain JDK: com.sun.net.httpserver on 127.0.0.1, any path.
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public final class MjpegCamera {

    private static final String BOUNDARY = "frame";

    private final List<byte[]> frames = new ArrayList<>();
    private final AtomicInteger viewers = new AtomicInteger();
    private final AtomicInteger framesSent = new AtomicInteger();
    private HttpServer server;

    public static MjpegCamera start(int port) {
        return start(port, Path.of(System.getProperty("camera.data", "stubs/hosts/camera")));
    }

    public static MjpegCamera start(int port, Path frameDir) {
        MjpegCamera camera = new MjpegCamera();
        try (var files = Files.list(frameDir)) {
            for (Path p : files.filter(p -> p.toString().endsWith(".jpg")).sorted().toList()) {
                camera.frames.add(Files.readAllBytes(p));
            }
            camera.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("camera stand-in: " + e.getMessage(), e);
        }
        camera.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mjpeg-camera");
            t.setDaemon(true);
            return t;
        }));
        camera.server.createContext("/", camera::stream);
        camera.server.start();
        return camera;
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        viewers.incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % frames.size()) {
                byte[] jpeg = frames.get(i);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(ISO_8859_1));
                out.flush();
                framesSent.incrementAndGet();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer closed the stream
        } finally {
            viewers.decrementAndGet();
            exchange.close();
        }
    }

    /** The port it serves on (start(0) takes a free one). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Streams open now. */
    public int viewers() {
        return viewers.get();
    }

    /** Frames written so far, over all streams. */
    public int framesSent() {
        return framesSent.get();
    }

    public void stop() {
        server.stop(0);
    }
}
