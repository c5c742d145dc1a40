/*
 * Stand-in for the storage server of the home box: the NAS that the native tunnel
 * (commonclient/RemoteNAS, here hosts/natives/ShadowRemoteNAS) leads to and that the app reaches at
 * http://127.0.0.1:<port> (RemoteNASController.getUrlOfDevice, RestClient, DLNA, UploadFileTask,
 * DownloadFileAsyncTask; notes/6-nas-media.md §1b). Started in-process by the tests and the
 * README's start command (AppTestBase) on the port of the system property aladdin.nas.port.
 * Plain JDK: com.sun.net.httpserver and javax.imageio.
 *
 * It works on a copy of the sample folder stubs/hosts/storage (folder overridable with
 * -Dstorage.data=DIR), made under target/storage-<port> at start and by reset(), so the shipped
 * files never change. Each top-level folder is a disk; disks.properties gives its label, its icon
 * and the folders the user may not change.
 *
 * Requests (GET unless said; paths percent-encoded, "to" values too):
 *   /                                     the disks: {hc:200, entries:[{n, l, icon, t:6}]}
 *   /<disk><path>                         a folder: {hc:200, entries:[{n, t:4|8, s, mt}]}; a file:
 *                                         its bytes, "Range: bytes=a-b" as 206 with Content-Range
 *   ...?action=mkdir                      {hc:200}, or {hc:409} when the name exists
 *   ...?action=unlink | rmdir[&recursive=1]
 *   ...?action=rename&to=<path on the same disk>&replace=0|1[&transport=stream]
 *   ...?action=move&to=/<disk><path>&replace=0|1            (also to the other disk)
 *   ...?action=thumbnail[&wmax=W&hmax=H]  an image scaled to fit, as JPEG
 *   ...?action=create                     an empty file (an upload's ".name")
 *   POST ...?action=write&offset=N        writes the body at N; replies cJSON_Print style
 *   ...?cancel=true                       stops caching a stream: {hc:200}
 *   /DLNA/0?service=rnas                  {entries:[{control}]}
 *   /DLNA/<id>?service=dlna[&offset=N][&sort=+dc:title|-dc:date]
 *       {entries, total_entries, systemUpdateId}; "0" holds the Video and the Music Library, a
 *       library its views (Files; Songs, Artists, Albums, Playlists), a view its folders and
 *       media files (Video Library: images and videos), PAGE entries a page when offset is given.
 *       Files carry id, parent_id, mime, orig (their path, fetched as above), thumb (images),
 *       artist and album (ID3 tags) and duration; playlists are the .m3u files.
 *   /DLNA/thumbnails/<disk><path>?service=dlna   the thumbnail of an image
 * Failures: {hc, errors:[{error:<errno>, description}]}: 2 no such file, 13 permission denied,
 * 20 not a folder, 21 a folder, 22 invalid, 39 folder not empty. A move with transport=stream
 * answers with a stream of objects: {status:"PENDING", progress:0} once the job is taken, then
 * {status:"SUCCESS", progress:100} or {status:"FAILED"} once it has ended. systemUpdateId grows
 * with every change.
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StorageServer {

    static final int PAGE = 5;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> MIME = Map.ofEntries(Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
            Map.entry("bmp", "image/bmp"), Map.entry("mp3", "audio/mpeg"), Map.entry("m4a", "audio/mp4"),
            Map.entry("wav", "audio/x-wav"), Map.entry("ogg", "audio/ogg"), Map.entry("mp4", "video/mp4"),
            Map.entry("m4v", "video/mp4"), Map.entry("mov", "video/quicktime"), Map.entry("mkv", "video/x-matroska"),
            Map.entry("avi", "video/x-msvideo"), Map.entry("txt", "text/plain"), Map.entry("m3u", "application/x-mpegurl"));
    private static final String[] VIEWS = {"Files", "Songs", "Artists", "Albums", "Playlists"};

    private final Path shipped;
    private final Path work;
    private final Properties disks = new Properties();
    private final AtomicInteger updateId = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;

    /** A failed request: its hc and errno. */
    private static final class Failure extends Exception {
        final int hc, errno;

        Failure(int hc, int errno, String description) {
            super(description);
            this.hc = hc;
            this.errno = errno;
        }
    }

    private StorageServer(Path shipped, Path work) {
        this.shipped = shipped.toAbsolutePath().normalize();
        this.work = work.toAbsolutePath().normalize();
    }

    public static StorageServer start(int port) {
        return start(port, Path.of(System.getProperty("storage.data", "stubs/hosts/storage")), Path.of("target", "storage-" + port));
    }

    public static StorageServer start(int port, Path sampleDir, Path workDir) {
        try {
            StorageServer s = new StorageServer(sampleDir, workDir);
            s.reset();
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "storage-server"); t.setDaemon(true); return t; });
            s.server.setExecutor(s.executor);
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Throws away the working copy and copies the sample folder again. */
    public synchronized void reset() throws IOException {
        deleteTree(work);
        try (Stream<Path> all = Files.walk(shipped)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path target = work.resolve(shipped.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        disks.clear();
        try (Reader r = Files.newBufferedReader(work.resolve("disks.properties"), UTF_8)) {
            disks.load(r);
        }
        updateId.incrementAndGet();
    }

    /** The working copy: one folder per disk. */
    public Path root() {
        return work;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("aladdin.nas.port", 8081);
        StorageServer s = start(port);
        System.out.println("StorageServer listening on http://127.0.0.1:" + s.port() + "/ over " + s.root());
        new CountDownLatch(1).await();
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = URLDecoder.decode(uri.getRawPath().replace("+", "%2B"), UTF_8);
            Map<String, String> q = new HashMap<>();
            for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
            Path file = path.equals("/") || path.startsWith("/DLNA/") ? null : resolve(path);
            if (file != null && q.get("action") == null && Files.isRegularFile(file) && q.get("cancel") == null) {
                download(ex, file);
            } else if (path.startsWith("/DLNA/thumbnails/") && "dlna".equals(q.get("service"))) {
                thumbnail(ex, resolve(path.substring("/DLNA/thumbnails".length())), q);
            } else {
                synchronized (this) {
                    if (path.equals("/")) {
                        reply(ex, obj("hc", 200, "entries", disks()));
                    } else if (file == null) {
                        dlna(ex, path.substring("/DLNA/".length()), q);
                    } else {
                        file(ex, file, q);
                    }
                }
            }
        } catch (Failure f) {
            reply(ex, obj("hc", f.hc, "errors", List.of(obj("error", f.errno, "description", f.getMessage()))));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException ignored) {
                // the reply had begun already
            }
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, Path p, Map<String, String> q) throws Exception {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "":
                if (q.get("cancel") != null) {
                    ok(ex);
                } else if (Files.isDirectory(p)) {
                    reply(ex, obj("hc", 200, "entries", listing(p)));
                } else {
                    throw notFound(p);
                }
                return;
            case "mkdir":
                writable(p);
                if (Files.exists(p)) {
                    reply(ex, obj("hc", 409, "error", "File exists"));
                    return;
                }
                folder(p.getParent());
                Files.createDirectory(p);
                break;
            case "unlink":
                writable(p);
                if (Files.isDirectory(p)) {
                    throw new Failure(400, 21, "Is a directory");
                }
                if (!Files.deleteIfExists(p)) {
                    throw notFound(p);
                }
                break;
            case "rmdir":
                writable(p);
                folder(p);
                if ("1".equals(q.get("recursive"))) {
                    deleteTree(p);
                } else {
                    try {
                        Files.delete(p);
                    } catch (DirectoryNotEmptyException e) {
                        throw new Failure(400, 39, "Directory not empty");
                    }
                }
                break;
            case "rename":
                move(ex, p, resolve("/" + work.relativize(p).getName(0) + "/" + required(q, "to")), q);
                return;
            case "move":
                move(ex, p, resolve(required(q, "to")), q);
                return;
            case "thumbnail":
                thumbnail(ex, p, q);
                return;
            case "create":
                writable(p);
                folder(p.getParent());
                Files.write(p, new byte[0]);
                break;
            case "write":
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new Failure(405, 22, "POST expected");
                }
                writable(p);
                if (!Files.isRegularFile(p)) {
                    throw notFound(p);
                }
                try (FileChannel ch = FileChannel.open(p, StandardOpenOption.WRITE); InputStream in = ex.getRequestBody()) {
                    ch.position(Long.parseLong(q.getOrDefault("offset", "0")));
                    ch.write(ByteBuffer.wrap(in.readAllBytes()));
                }
                // read by UploadFileTask line by line: "hc":<TAB>200 on a line of its own
                send(ex, 200, "application/json", "{\n\t\"hc\":\t200\n}".getBytes(UTF_8));
                return;
            default:
                throw new Failure(400, 22, "Unknown action " + action);
        }
        updateId.incrementAndGet();
        ok(ex);
    }

    private void move(HttpExchange ex, Path from, Path to, Map<String, String> q) throws Exception {
        writable(from);
        writable(to);
        if (!Files.exists(from)) {
            throw notFound(from);
        }
        if (to.startsWith(from)) {
            throw new Failure(400, 22, "Invalid argument: a folder cannot go into itself");
        }
        folder(to.getParent());
        boolean replace = "1".equals(q.get("replace"));
        if (Files.exists(to) && !replace) {
            reply(ex, obj("hc", 409, "error", "File exists"));
            return;
        }
        if (!"stream".equals(q.get("transport"))) {
            moveNow(from, to, replace);
            ok(ex);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write((json(obj("status", "PENDING", "progress", 0)) + "\n").getBytes(UTF_8));
        out.flush();
        Map<String, Object> end;
        try {
            moveNow(from, to, replace);
            end = obj("status", "SUCCESS", "progress", 100);
        } catch (IOException e) {
            end = obj("status", "FAILED", "progress", 0, "error", String.valueOf(e.getMessage()));
        }
        out.write((json(end) + "\n").getBytes(UTF_8));
    }

    private void moveNow(Path from, Path to, boolean replace) throws IOException {
        if (replace) {
            deleteTree(to);
        }
        Files.move(from, to);
        updateId.incrementAndGet();
    }

    private void download(HttpExchange ex, Path p) throws IOException {
        long size = Files.size(p), from = 0, to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m != null && m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", mime(p, "application/octet-stream"));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, length > 0 ? length : -1);
        try (InputStream in = Files.newInputStream(p); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[65536];
            for (long left = length; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private void thumbnail(HttpExchange ex, Path p, Map<String, String> q) throws Exception {
        BufferedImage image = Files.isRegularFile(p) ? ImageIO.read(p.toFile()) : null;
        if (image == null) {
            send(ex, Files.exists(p) ? 415 : 404, "text/plain", "no thumbnail".getBytes(UTF_8));
            return;
        }
        int wmax = Integer.parseInt(q.getOrDefault("wmax", "160")), hmax = Integer.parseInt(q.getOrDefault("hmax", "160"));
        double scale = Math.min(1, Math.min((double) wmax / image.getWidth(), (double) hmax / image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale)), h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", jpeg);
        send(ex, 200, "image/jpeg", jpeg.toByteArray());
    }

    // ---- DLNA views ----

    private void dlna(HttpExchange ex, String id, Map<String, String> q) throws Exception {
        String service = q.get("service");
        if ("rnas".equals(service) && id.equals("0")) {
            reply(ex, obj("entries", List.of(obj("control", "DLNA/0"))));
            return;
        }
        if (!"dlna".equals(service)) {
            throw new Failure(400, 22, "Unknown service " + service);
        }
        List<Map<String, Object>> all = new ArrayList<>(children(id));
        String sort = q.getOrDefault("sort", "");
        if (sort.equals("-dc:date")) {
            all.sort(Comparator.comparing(e -> -((Number) e.getOrDefault("mt", 0L)).longValue()));
        } else if (sort.equals("+dc:title")) {
            all.sort(Comparator.comparing(e -> e.get("n").toString().toLowerCase(Locale.ROOT)));
        }
        List<Map<String, Object>> page = all;
        if (q.containsKey("offset")) {
            int offset = Math.min(all.size(), Integer.parseInt(q.get("offset")));
            page = all.subList(offset, Math.min(all.size(), offset + PAGE));
        }
        reply(ex, obj("entries", page, "total_entries", all.size(), "systemUpdateId", updateId.get()));
    }

    private List<Map<String, Object>> children(String id) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        if (id.equals("0")) {
            list.add(container("Video Library", "video", id));
            list.add(container("Music Library", "music", id));
        } else if (id.equals("video") || id.equals("music")) {
            for (String view : id.equals("video") ? new String[] {"Files"} : VIEWS) {
                list.add(container(view, id + "/" + view.toLowerCase(Locale.ROOT), id));
            }
        } else if (id.startsWith("video/files") || id.startsWith("music/files")) {
            Predicate<Path> kind = id.startsWith("video") ? f -> isType(f, "image/") || isType(f, "video/") : f -> isType(f, "audio/");
            String rel = id.substring("video/files".length());
            Path dir = rel.isEmpty() ? work : resolve(rel);
            for (Path p : children(dir)) {
                if (Files.isDirectory(p) && !hidden(p) && !media(p, kind).isEmpty()) {
                    Map<String, Object> c = container(p.getFileName().toString(), id + "/" + p.getFileName(), id);
                    c.put("l", rel.isEmpty() ? disks.getProperty(p.getFileName() + ".label", p.getFileName().toString()) : c.get("n"));
                    list.add(c);
                } else if (Files.isRegularFile(p) && !hidden(p) && kind.test(p)) {
                    list.add(item(p, id + "/" + p.getFileName(), id));
                }
            }
        } else if (id.equals("music/songs") || id.startsWith("music/artists/") || id.startsWith("music/albums/")) {
            String tag = id.startsWith("music/artists/") ? "artist" : "album", value = id.substring(id.indexOf('/', 6) + 1);
            for (Path p : media(work, f -> isType(f, "audio/"))) {
                Map<String, Object> song = item(p, id + "/" + rel(p), id);
                if (id.equals("music/songs") || value.equals(song.get(tag))) {
                    list.add(song);
                }
            }
        } else if (id.equals("music/artists") || id.equals("music/albums")) {
            String tag = id.equals("music/artists") ? "artist" : "album";
            Map<String, Map<String, Object>> groups = new TreeMap<>();
            for (Path p : media(work, f -> isType(f, "audio/"))) {
                Map<String, Object> song = item(p, "", id);
                Map<String, Object> c = groups.computeIfAbsent(song.get(tag).toString(), n -> container(n, id + "/" + n, id));
                c.putIfAbsent("artist", song.get("artist"));
            }
            list.addAll(groups.values());
        } else if (id.equals("music/playlists")) {
            for (Path m3u : media(work, f -> f.toString().endsWith(".m3u"))) {
                String n = m3u.getFileName().toString();
                list.add(container(n.substring(0, n.length() - 4), id + "/" + rel(m3u), id));
            }
        } else if (id.startsWith("music/playlists/")) {
            Path m3u = resolve(id.substring("music/playlists".length()));
            if (!Files.isRegularFile(m3u)) {
                throw notFound(m3u);
            }
            for (String line : Files.readAllLines(m3u, UTF_8)) {
                Path p = m3u.resolveSibling(line.trim()).normalize();
                if (!line.isBlank() && !line.startsWith("#") && p.startsWith(work) && Files.isRegularFile(p) && isType(p, "audio/")) {
                    list.add(item(p, id + "/" + rel(p), id));
                }
            }
        } else {
            throw new Failure(404, 2, "No such object " + id);
        }
        return list;
    }

    private static Map<String, Object> container(String name, String id, String parentId) {
        return obj("n", name, "t", 4, "mime", "x-directory/normal", "id", id, "parent_id", parentId);
    }

    /** A media file as the DLNA views list it. */
    private Map<String, Object> item(Path f, String id, String parentId) throws IOException {
        String name = f.getFileName().toString();
        Map<String, Object> e = obj("n", name, "t", 8, "s", Files.size(f), "mt", Files.getLastModifiedTime(f).toMillis() / 1000,
                "mime", mime(f, "application/octet-stream"), "id", id, "parent_id", parentId, "orig", rel(f));
        byte[] head;
        try (InputStream in = Files.newInputStream(f)) {
            head = in.readNBytes(65536);
        }
        long ms = -1;
        if (isType(f, "image/")) {
            e.put("thumb", "DLNA/thumbnails/" + rel(f));
        } else if (isType(f, "audio/")) {
            Map<String, String> tags = id3(head);
            e.put("n", tags.getOrDefault("TIT2", name));
            e.put("artist", tags.getOrDefault("TPE1", "Unknown Artist"));
            e.put("album", tags.getOrDefault("TALB", "Unknown Album"));
            ms = mp3Millis(head, Files.size(f));
        } else if (isType(f, "video/")) {
            ms = mp4Millis(Files.readAllBytes(f));
        }
        if (ms >= 0) {
            e.put("duration", String.format(Locale.ROOT, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
        }
        return e;
    }

    /** The text frames of an ID3v2 tag (TIT2 title, TPE1 artist, TALB album...). */
    static Map<String, String> id3(byte[] b) {
        Map<String, String> tags = new HashMap<>();
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return tags;
        }
        int version = b[3], end = Math.min(b.length, 10 + syncsafe(b, 6));
        for (int pos = 10; pos + 10 <= end && b[pos] != 0; ) {
            String frame = new String(b, pos, 4, ISO_8859_1);
            int len = version >= 4 ? syncsafe(b, pos + 4) : int32(b, pos + 4);
            if (frame.startsWith("T") && len > 1 && pos + 10 + len <= end) {
                int enc = b[pos + 10];
                String text = new String(b, pos + 11, len - 1, enc == 1 ? java.nio.charset.StandardCharsets.UTF_16
                        : enc == 2 ? java.nio.charset.StandardCharsets.UTF_16BE : enc == 3 ? UTF_8 : ISO_8859_1);
                tags.put(frame, text.replace("\0", "").trim());
            }
            pos += 10 + len;
        }
        return tags;
    }

    /** Length of an MP3: frames of its Xing/Info header, else bytes over the first frame's bitrate; or -1. */
    static long mp3Millis(byte[] b, long size) {
        int pos = b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3' ? 10 + syncsafe(b, 6) : 0;
        for (; pos + 4 <= b.length; pos++) {
            if ((b[pos] & 0xff) == 0xff && (b[pos + 1] & 0xe6) == 0xe2) {
                int version = (b[pos + 1] >> 3) & 3, rateIndex = (b[pos + 2] >> 2) & 3, bitIndex = (b[pos + 2] & 0xf0) >> 4;
                if (version == 1 || rateIndex == 3 || bitIndex == 0 || bitIndex == 15) {
                    return -1;
                }
                int rate = new int[] {44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                String head = new String(b, pos + 4, Math.min(40, b.length - pos - 4), ISO_8859_1);
                int tag = pos + 4 + Math.max(head.indexOf("Xing"), head.indexOf("Info"));
                if (tag >= pos + 4 && tag + 12 <= b.length && (b[tag + 7] & 1) != 0) {
                    return (int32(b, tag + 8) & 0xffffffffL) * (version == 3 ? 1152 : 576) * 1000 / rate;
                }
                int kbps = version == 3 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}[bitIndex]
                        : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}[bitIndex];
                return (size - pos) * 8 / kbps;
            }
        }
        return -1;
    }

    /** Length of an MP4 from its movie header (mvhd), or -1. */
    static long mp4Millis(byte[] b) {
        for (int i = 0; i + 36 <= b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                boolean v1 = b[i + 4] == 1;
                long scale = int32(b, i + (v1 ? 24 : 16)) & 0xffffffffL;
                long duration = v1 ? ((long) int32(b, i + 28) << 32) | (int32(b, i + 32) & 0xffffffffL) : int32(b, i + 20) & 0xffffffffL;
                return scale > 0 ? duration * 1000 / scale : -1;
            }
        }
        return -1;
    }

    // ---- folders and files ----

    private List<Map<String, Object>> disks() throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Path d : children(work)) {
            String n = d.getFileName().toString();
            if (Files.isDirectory(d) && !hidden(d)) {
                list.add(obj("n", n, "l", disks.getProperty(n + ".label", n), "icon", disks.getProperty(n + ".icon", "GENERIC"), "t", 6));
            }
        }
        return list;
    }

    private static List<Map<String, Object>> listing(Path dir) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Path p : children(dir)) {
            long mt = Files.getLastModifiedTime(p).toMillis() / 1000;
            list.add(Files.isDirectory(p) ? obj("n", p.getFileName().toString(), "t", 4, "mt", mt)
                    : obj("n", p.getFileName().toString(), "t", 8, "s", Files.size(p), "mt", mt));
        }
        return list;
    }

    private static List<Path> children(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    /** The files below dir, outside hidden folders and not hidden, that are of the kind. */
    private List<Path> media(Path dir, Predicate<Path> kind) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> Files.isRegularFile(p) && kind.test(p) && !rel(p).matches("(.*/)?\\..*")).sorted().collect(Collectors.toList());
        }
    }

    private static boolean hidden(Path p) {
        return p.getFileName().toString().startsWith(".");
    }

    private static boolean isType(Path f, String prefix) {
        return mime(f, "").startsWith(prefix);
    }

    private static String mime(Path f, String otherwise) {
        String n = f.getFileName().toString();
        return MIME.getOrDefault(n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), otherwise);
    }

    private String rel(Path p) {
        return work.relativize(p).toString().replace(File.separatorChar, '/');
    }

    /** The file of a path /<disk>/<path>, which must stay inside that disk. */
    private Path resolve(String path) throws Failure {
        String[] parts = path.replaceAll("^/+", "").split("/", 2);
        Path disk = work.resolve(parts[0]).normalize();
        if (parts[0].isEmpty() || !work.equals(disk.getParent()) || hidden(disk) || !Files.isDirectory(disk)) {
            throw new Failure(404, 2, "No such disk " + parts[0]);
        }
        Path p = disk.resolve(parts.length > 1 ? parts[1].replaceAll("^/+", "") : "").normalize();
        if (!p.startsWith(disk)) {
            throw new Failure(400, 22, "Invalid path " + path);
        }
        return p;
    }

    /** Refuses changes inside the folders disks.properties gives as read-only. */
    private void writable(Path p) throws Failure {
        Path disk = work.resolve(work.relativize(p).getName(0));
        for (String folder : disks.getProperty(disk.getFileName() + ".readonly", "").split(",")) {
            if (!folder.isBlank() && p.startsWith(disk.resolve(folder.trim()))) {
                throw new Failure(403, 13, "Permission denied");
            }
        }
    }

    private static void folder(Path p) throws Failure {
        if (!Files.isDirectory(p)) {
            throw Files.exists(p) ? new Failure(400, 20, "Not a directory") : notFound(p);
        }
    }

    private static Failure notFound(Path p) {
        return new Failure(404, 2, "No such file or directory: " + p.getFileName());
    }

    private static String required(Map<String, String> q, String key) throws Failure {
        String value = q.get(key);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, 22, "Missing " + key);
        }
        return value;
    }

    private static void deleteTree(Path p) throws IOException {
        if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> s = Files.walk(p)) {
                for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(x);
                }
            }
        }
    }

    private static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    // ---- replies ----

    private static void ok(HttpExchange ex) throws IOException {
        reply(ex, obj("hc", 200));
    }

    private static void reply(HttpExchange ex, Map<String, Object> json) throws IOException {
        send(ex, 200, "application/json", json(json).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(json(k.toString()) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).stream().map(StorageServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
