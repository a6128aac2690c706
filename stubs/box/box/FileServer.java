// Stand-in for the Wi-Fi box's file server on port 8080: the HTTP verbs LS (and LS with Get-Info),
// MKDIR, DELETE, MOVE, GET with Range, the raw "OPEN" stream protocol with its 9-byte READ, WRITE,
// SEEK and FLUSH commands, the box-side copy/move jobs (TRANSFER, TASKS) and the firmware upload
// (UPGRADE), over a folder whose subfolders are the storage roots.
package box;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class FileServer {
    public static final int PORT = 8080;
    static final int RECORD = 4100;
    private static final long FILETIME_EPOCH = 116444736000000000L;

    /** One box-side copy/move job, as TASKS reports it (state 0 Idle, 1 Start, 2 Error, 4 Done). */
    public static final class Job {
        public final int side, mid, type, action;
        public final String src, dst;
        public volatile int state, fileNum, transFileNum;
        public volatile long totalSize, transferredSize, startTime, endTime;
        public volatile String curPath = "";

        Job(int side, int mid, int type, int action, String src, String dst) {
            this.side = side;
            this.mid = mid;
            this.type = type;
            this.action = action;
            this.src = src;
            this.dst = dst;
        }
    }

    private final Box box;
    private final List<List<Job>> jobs = Arrays.asList(new ArrayList<Job>(), new ArrayList<Job>());
    private final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<>();
    /** Milliseconds the job worker sleeps after each 64 KiB it copies (lets a test watch a job run). */
    public volatile int transferChunkDelayMs;
    /** Milliseconds the box waits before it answers an LS (a slow box). */
    public volatile int listDelayMs;
    /** The last firmware that UPGRADE brought. */
    public volatile String upgradeName;
    public volatile byte[] upgradeData;

    FileServer(Box box) {
        this.box = box;
        box.spawn("box-jobs", this::work);
    }

    /** The jobs of one side (0 box jobs, 1 camera-side jobs), oldest first. */
    public List<Job> jobs(int side) {
        synchronized (jobs) {
            return new ArrayList<>(jobs.get(side));
        }
    }

    void handle(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        String head = readHead(in);
        if (head == null) return;
        String[] lines = head.split("\r\n");
        int sp = lines[0].indexOf(' ');
        String verb = sp < 0 ? lines[0] : lines[0].substring(0, sp);
        String path = sp < 0 ? "/" : lines[0].substring(sp + 1);
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
        }
        if (verb.equals("OPEN")) {
            stream(resolve(path), "2".equals(headers.get("option")), in, out);
            return;
        }
        if (path.endsWith(" HTTP/1.1") || path.endsWith(" HTTP/1.0")) path = path.substring(0, path.length() - 9);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        String len = headers.get("content-length");
        byte[] body = Box.readFully(in, len == null ? 0 : Long.parseLong(len));
        File f = resolve(path);
        switch (verb) {
            case "LS":
                box.pause(listDelayMs);
                ls(f, isRoot(path), "true".equalsIgnoreCase(headers.get("get-info")), out);
                break;
            case "MKDIR":
                reply(out, f.exists() ? 409 : f.mkdir() ? 200 : 409, null);
                break;
            case "DELETE":
                reply(out, !f.exists() ? 404 : delete(f) ? 200 : 500, null);
                break;
            case "MOVE":
                move(f, headers.get("destination"), out);
                break;
            case "GET":
                get(f, headers.get("range"), out);
                break;
            case "TRANSFER":
                transfer(side(path), body);
                reply(out, 200, null);
                break;
            case "TASKS":
                reply(out, 200, tasks(side(path)));
                break;
            case "UPGRADE":
                upgradeName = f.getName();
                upgradeData = body;
                reply(out, 200, null);
                break;
            default:
                reply(out, 405, null);
        }
    }

    // ---- paths and records -------------------------------------------------------------------

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, state = 0;
        while (state < 4 && (c = in.read()) >= 0) {
            b.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : c == '\r' ? 1 : 0;
        }
        if (state < 4) return null;
        String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.substring(0, s.length() - 4);
    }

    /** Percent-decodes (UTF-8) without touching '+'. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int cp = s.codePointAt(i);
                byte[] u = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isRoot(String path) {
        return decode(path).replace("/", "").isEmpty();
    }

    /** The file under the box folder that an encoded request path names ("//USB/a%20b" → USB/a b). */
    File resolve(String encodedPath) {
        File f = box.folder;
        for (String seg : decode(encodedPath).split("/")) {
            if (!seg.isEmpty() && !seg.equals(".")) f = new File(f, seg);
        }
        return f;
    }

    private static int side(String path) {
        return decode(path).replace("/", "").equals("1") ? 1 : 0;
    }

    private static long filetime(long unixMs) {
        return unixMs * 10000 + FILETIME_EPOCH;
    }

    private static void record(ByteArrayOutputStream out, int attr, long c, long w, long a, long size, String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(38 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(attr).putLong(c).putLong(w).putLong(a).putLong(size).putShort((short) n.length).put(n);
        out.write(b.array(), 0, b.capacity());
    }

    private static void record(ByteArrayOutputStream out, File f, String name) throws IOException {
        BasicFileAttributes at = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        record(out, f.isDirectory() ? 0x41ED : 0x81A4, filetime(at.creationTime().toMillis()),
                filetime(at.lastModifiedTime().toMillis()), filetime(at.lastAccessTime().toMillis()),
                f.isDirectory() ? 0 : f.length(), name);
    }

    private static File[] children(File dir) {
        File[] list = dir.listFiles();
        if (list == null) return new File[0];
        Arrays.sort(list);
        return list;
    }

    // ---- HTTP verbs ----------------------------------------------------------------------------

    private void ls(File f, boolean root, boolean getInfo, OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!f.exists()) {
            reply(out, 404, body.toByteArray());
            return;
        }
        if (getInfo) {
            record(body, f, root ? "" : f.getName());
        } else if (root) {
            for (File r : children(f)) {
                if (r.isDirectory() && !r.getName().startsWith(".")) {
                    boolean sd = r.getName().toUpperCase(Locale.ROOT).startsWith("SD");
                    record(body, -1, r.getUsableSpace(), sd ? 1 : 0, 0, r.getTotalSpace(), r.getName());
                }
            }
        } else if (f.isDirectory()) {
            for (File c : children(f)) record(body, c, c.getName());
        } else {
            record(body, f, f.getName());
        }
        reply(out, 200, body.toByteArray());
    }

    private void move(File src, String destination, OutputStream out) throws IOException {
        if (!src.exists()) {
            reply(out, 404, null);
            return;
        }
        File dst = destination == null ? null : resolve(destination);
        if (dst == null || dst.exists()) {
            reply(out, 409, null);
            return;
        }
        try {
            Files.move(src.toPath(), dst.toPath());
            reply(out, 200, null);
        } catch (IOException e) {
            reply(out, 409, null);
        }
    }

    private void get(File f, String range, OutputStream out) throws IOException {
        if (!f.isFile()) {
            reply(out, 404, null);
            return;
        }
        long size = f.length(), from = 0, to = size - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] r = range.substring(6).split(",")[0].trim().split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, size - Long.parseLong(r[1]));
            } else {
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from >= size || from > to) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
        }
        StringBuilder h = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        h.append("Content-Type: ").append(contentType(f.getName())).append("\r\nAccept-Ranges: bytes\r\nContent-Length: ")
                .append(to - from + 1).append("\r\n");
        if (partial) h.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(size).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            byte[] buf = new byte[65536];
            long left = to - from + 1;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
        out.flush();
    }

    private static final String[][] TYPES = {
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"},
            {"aac", "audio/aac"}, {"wav", "audio/wav"}, {"flac", "audio/flac"}, {"ogg", "audio/ogg"},
            {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mov", "video/quicktime"}, {"3gp", "video/3gpp"},
            {"mkv", "video/x-matroska"}, {"avi", "video/x-msvideo"}, {"webm", "video/webm"},
            {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"html", "text/html"}};

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] t : TYPES) {
            if (t[0].equals(ext)) return t[1];
        }
        return "application/octet-stream";
    }

    private static void reply(OutputStream out, int code, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : code == 405 ? "Method Not Allowed"
                : code == 409 ? "Conflict" : "Internal Server Error";
        int n = body == null ? 0 : body.length;
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + n
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (n > 0) out.write(body);
        out.flush();
    }

    static boolean delete(File f) {
        if (f.isDirectory()) {
            for (File c : children(f)) delete(c);
        }
        return f.delete();
    }

    // ---- OPEN stream protocol -----------------------------------------------------------------

    private void stream(File f, boolean write, InputStream in, OutputStream out) throws IOException {
        if (!write && !f.isFile()) return;
        try (RandomAccessFile raf = new RandomAccessFile(f, write ? "rw" : "r")) {
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            record(info, f, "");
            out.write(info.toByteArray());
            out.flush();
            byte[] buf = new byte[65536];
            while (true) {
                int op = in.read();
                if (op < 0) return;
                long v = ByteBuffer.wrap(Box.readFully(in, 8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
                switch (op) {
                    case 0xA0: {
                        long n = Math.max(0, Math.min(v, raf.length() - raf.getFilePointer()));
                        out.write(le8(n));
                        while (n > 0) {
                            int r = raf.read(buf, 0, (int) Math.min(buf.length, n));
                            out.write(buf, 0, r);
                            n -= r;
                        }
                        out.flush();
                        break;
                    }
                    case 0xB0:
                        while (v > 0) {
                            int r = in.read(buf, 0, (int) Math.min(buf.length, v));
                            if (r < 0) return;
                            raf.write(buf, 0, r);
                            v -= r;
                        }
                        break;
                    case 0xC0:
                        raf.seek(v);
                        out.write(le8(raf.getFilePointer()));
                        out.flush();
                        break;
                    case 0xD0:
                        raf.getFD().sync();
                        out.write(le8(raf.length()));
                        out.flush();
                        break;
                    default:
                        return;
                }
            }
        }
    }

    private static byte[] le8(long v) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array();
    }

    // ---- TRANSFER / TASKS jobs ----------------------------------------------------------------

    private static String cstring(byte[] b, int off, int max) {
        int n = 0;
        while (n < max && b[off + n] != 0) n++;
        return new String(b, off, n, StandardCharsets.UTF_8);
    }

    private void transfer(int side, byte[] body) {
        for (int off = 0; off + RECORD <= body.length; off += RECORD) {
            Job j;
            synchronized (jobs) {
                List<Job> list = jobs.get(side);
                j = new Job(side, list.size() + 1, body[off + 5], body[off + 6], cstring(body, off + 48, 1894),
                        cstring(body, off + 1942, 1894));
                list.add(j);
            }
            queue.add(j);
        }
    }

    private byte[] tasks(int side) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Job j : jobs(side)) {
            ByteBuffer b = ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(j.mid).put((byte) j.state).put((byte) j.type).put((byte) j.action).put((byte) 0);
            b.putInt(j.fileNum).putInt(j.transFileNum).putLong(j.totalSize).putLong(j.transferredSize)
                    .putLong(j.startTime).putLong(j.endTime);
            b.put(fixed(j.src, 1894)).put(fixed(j.dst, 1894)).put(fixed(j.curPath, 256));
            out.write(b.array(), 0, RECORD);
        }
        return out.toByteArray();
    }

    private static byte[] fixed(String s, int size) {
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(u.length < size ? u : Arrays.copyOf(u, size - 1), size);
    }

    /** The box file (or camera card file) that an hfs:// or ptp:// URI string names; null if none. */
    File locate(String uri) {
        int s = uri.indexOf("://");
        if (s < 0) return null;
        String scheme = uri.substring(0, s), rest = uri.substring(s + 3);
        int p = rest.indexOf('/');
        String path = p < 0 ? "/" : rest.substring(p);
        if (scheme.equals("hfs")) return resolve(path);
        if (scheme.equals("ptp")) return box.camera.locate(decode(path));
        return null;
    }

    private void work() {
        while (!box.isStopped()) {
            Job j;
            try {
                j = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            j.state = 1;
            j.startTime = System.currentTimeMillis();
            try {
                File src = locate(j.src), dst = locate(j.dst);
                if (src == null || dst == null || !src.exists() || !dst.isDirectory()) throw new IOException("no such item");
                count(j, src);
                copy(j, src, new File(dst, src.getName()));
                if (j.action == 2 && !delete(src)) throw new IOException("source not removed");
                j.state = 4;
            } catch (IOException | RuntimeException e) {
                j.state = 2;
            }
            j.endTime = System.currentTimeMillis();
        }
    }

    private static void count(Job j, File f) {
        if (f.isDirectory()) {
            for (File c : children(f)) count(j, c);
        } else {
            j.fileNum++;
            j.totalSize += f.length();
        }
    }

    private void copy(Job j, File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("cannot make " + dst);
            for (File c : children(src)) copy(j, c, new File(dst, c.getName()));
            return;
        }
        j.curPath = src.getName();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                j.transferredSize += n;
                if (transferChunkDelayMs > 0 && !box.pause(transferChunkDelayMs)) throw new IOException("stopped");
            }
        }
        j.transFileNum++;
    }
}
