// Stand-in for the DSLR camera on the Wi-Fi box (TCP 13787): a plain Nikon-like camera (vendor
// extension 10) speaking the box's framed camera protocol: camera info and state, device properties
// with enumerations that it keeps in memory, live view frames on a second connection, capture into
// its memory-card folder (a bulb item exposes for its time), storages, object handles, object info,
// thumbnails, objects, delete, focus commands and the stacking status. The JPEGs it serves are
// drawn here with javax.imageio.
package box;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public final class Camera {
    public static final int PORT = 13787;
    public static final int STORAGE_ID = 0x00010001;
    static final int OK = 0x2001, NOT_SUPPORTED = 0x2005, BAD_STORAGE = 0x2008, BAD_HANDLE = 0x2009,
            PROP_NOT_SUPPORTED = 0x200A, ACCESS_DENIED = 0x200F, NO_THUMB = 0x2010, PARTIAL = 0x2012,
            BAD_VALUE = 0x201C;
    static final int I8 = 1, U8 = 2, I16 = 3, U16 = 4, U32 = 6, STR = 0xFFFF;

    /** A device property: its PTP data type, form (0 none, 1 range, 2 enumeration), list and value. */
    static final class Prop {
        final int code, type, form;
        final boolean writable;
        final long[] values;
        final String[] texts;
        final long def;
        volatile long value;
        volatile String text;
        Prop link;

        Prop(int code, int type, int form, boolean writable, long cur, long[] values, String[] texts) {
            this.code = code;
            this.type = type;
            this.form = form;
            this.writable = writable;
            this.def = cur;
            this.value = cur;
            this.values = values;
            this.texts = texts;
            this.text = texts == null ? null : texts[0];
        }
    }

    private final Box box;
    /** The memory card: its files and folders are the camera's objects. */
    public final File card;
    private final Map<Integer, Prop> props = new LinkedHashMap<>();
    private volatile boolean liveView, recording, stacking, stacked;
    private volatile int controlMode = 1, stackType, stackTotal, stackShots, frames;
    private volatile int[] stackHandles = new int[0];
    private final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> operations = Collections.synchronizedList(new ArrayList<Integer>());
    private final Map<Integer, int[]> params = Collections.synchronizedMap(new HashMap<Integer, int[]>());
    private final Map<Integer, byte[]> payloads = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
    private final List<long[]> sets = Collections.synchronizedList(new ArrayList<long[]>());
    /** Property and operation codes this body lacks: left out of the camera info it gives next. */
    public final Set<Integer> withheld = Collections.synchronizedSet(new HashSet<Integer>());
    private final Map<String, Integer> handleOf = new HashMap<>();
    private final Map<Integer, File> fileOf = new HashMap<>();
    private int nextHandle = 1;
    private final Map<String, Media> media = new HashMap<>();

    Camera(Box box, File card) {
        this.box = box;
        this.card = card;
        new File(card, "DCIM/100D750").mkdirs();
        defineProperties();
    }

    // ---- what tests inspect and drive ---------------------------------------------------------

    /** 0x1 idle, |0x100 live view, |0x8 recording, |0x4000 stacking, |0x8000 stacked (never 0x2). */
    public int state() {
        return 1 | (liveView ? 0x100 : 0) | (recording ? 0x8 : 0) | (stacking ? 0x4000 : 0) | (stacked ? 0x8000 : 0);
    }

    public boolean liveView() {
        return liveView;
    }

    /** Live view frames streamed so far. */
    public int frames() {
        return frames;
    }

    /** Command bytes received, in order (unsigned, e.g. 0x10, 0xFE, 0x85). */
    public List<Integer> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Op codes of the GenericOperation (0x84) requests received, in order (e.g. 0x1009). */
    public List<Integer> operations() {
        synchronized (operations) {
            return new ArrayList<>(operations);
        }
    }

    /** p1..p4 of the last request with this command byte, or of the last 0x84 with this op code. */
    public int[] params(int commandOrOpCode) {
        return params.get(commandOrOpCode);
    }

    /** The payload of the last request with this command: the ShotInfo for 0x10, the value for 0x82. */
    public byte[] payload(int command) {
        return payloads.get(command);
    }

    /** The {code, value} of each property set by the app (0x82 accepted), in order. */
    public List<long[]> propertySets() {
        synchronized (sets) {
            return new ArrayList<>(sets);
        }
    }

    /** Starts a movie recording as if from the camera body (state 0x8 until 0x25 ends it). */
    public void startRecording() {
        recording = true;
    }

    /** Current value of a property (the PTP encoding: 0x5007 = f×100, 0xD100 = num<<16|den ...). */
    public long property(int code) {
        return props.get(code).value;
    }

    /** Current text of a string property (0x5003 image size). */
    public String propertyText(int code) {
        return props.get(code).text;
    }

    /** Sets a property as if changed on the camera body (no list check); a linked one follows. */
    public void setProperty(int code, long value) {
        Prop p = props.get(code);
        int i = indexOf(p, value);
        p.value = value;
        if (p.link != null && i >= 0) p.link.value = p.link.values[i];
    }

    /** Takes a photo into the card (DCIM/100D750/DSC_nnnn.JPG, distinct content each time); its handle. */
    public synchronized int capturePhoto() throws IOException {
        File dir = new File(card, "DCIM/100D750");
        dir.mkdirs();
        int n = 1;
        for (File f : list(dir)) {
            String s = f.getName().toUpperCase(Locale.ROOT);
            if (s.matches("DSC_\\d{4}\\.JPG")) n = Math.max(n, Integer.parseInt(s.substring(4, 8)) + 1);
        }
        File f = new File(dir, String.format(Locale.ROOT, "DSC_%04d.JPG", n));
        Files.write(f.toPath(), photo(n));
        return handle(f);
    }

    /** Puts the camera into the stacking state (0x4000): StackPhotoInfo actived, totalShots. */
    public void setStacking(int type, int totalShots) {
        stackType = type;
        stackTotal = totalShots;
        stackShots = 0;
        stackHandles = new int[0];
        stacked = false;
        stacking = true;
    }

    /** Ends stacking with these result handles (0x8000, stacked and finished) until 0xB9 fetched them. */
    public void setStacked(int... handles) {
        stackHandles = handles.clone();
        stackShots = Math.max(stackShots, handles.length);
        stacking = false;
        stacked = true;
    }

    /** The card file of an object handle, or null. */
    public synchronized File file(int handle) {
        File f = fileOf.get(handle);
        if (f == null || !f.exists()) {
            objects();
            f = fileOf.get(handle);
        }
        return f != null && f.exists() ? f : null;
    }

    /** The object handle of a card file (given on first sight, kept while the file exists). */
    public synchronized int handle(File f) {
        String key = f.getAbsolutePath();
        Integer h = handleOf.get(key);
        if (h == null) {
            h = nextHandle++;
            handleOf.put(key, h);
            fileOf.put(h, f.getAbsoluteFile());
        }
        return h;
    }

    /** "/<storageId>" → the card, "/<storageId>/<handle>" → that object's file. */
    File locate(String path) {
        String[] s = path.replaceAll("^/+", "").split("/");
        if (s.length == 0 || s[0].isEmpty() || (int) Long.parseLong(s[0]) != STORAGE_ID) return null;
        return s.length == 1 ? card : file((int) Long.parseLong(s[s.length - 1]));
    }

    // ---- properties -----------------------------------------------------------------------------

    private void add(int code, int type, int form, boolean writable, long cur, long... values) {
        props.put(code, new Prop(code, type, form, writable, cur, values, null));
    }

    private void defineProperties() {
        add(0x5001, U8, 1, false, 80, 0, 100, 1);                           // battery level
        props.put(0x5003, new Prop(0x5003, STR, 2, true, 0, null,
                new String[]{"6016x4016", "4512x3008", "3008x2008"}));        // image size
        add(0x5004, U8, 2, true, 2, 0, 1, 2, 4, 5, 6, 7);                    // quality
        add(0x5005, U16, 2, true, 2, 2, 4, 5, 6, 7, 0x8010, 0x8011, 0x8012, 0x8013); // white balance
        add(0x5007, U16, 2, true, 400, 180, 200, 220, 250, 280, 320, 350, 400, 450, 500, 560, 630, 710, 800,
                900, 1000, 1100, 1300, 1400, 1600, 1800, 2000, 2200);       // f-number ×100
        add(0x500A, U16, 2, false, 0x8010, 1, 0x8010, 0x8011, 0x8012);      // focus mode (lens switch)
        add(0x500B, U16, 2, true, 3, 2, 3, 4, 0x8010);                       // metering
        add(0x500C, U16, 2, true, 2, 2, 4, 0x8010, 0x8012);                  // flash mode
        add(0x500E, U16, 2, true, 1, 1, 2, 3, 4, 0x8010, 0x8011, 0x8012, 0x8013, 0x8014, 0x8016, 0x8017,
                0x8019);                                                      // exposure program
        add(0x500F, U16, 2, true, 100, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 1000, 1250, 1600,
                2000, 2500, 3200, 4000, 5000, 6400, 8000, 10000, 12800);     // ISO
        long[] ev = new long[31];
        for (int i = 0; i < ev.length; i++) ev[i] = (i - 15) * 1000 / 3;
        add(0x5010, I16, 2, true, 0, ev);                                     // exposure bias, 1/1000 EV
        add(0x5013, U16, 2, true, 1, 1, 2, 0x8010, 0x8011, 0x8012, 0x8016);  // drive mode
        add(0x5018, U16, 1, true, 1, 1, 100, 1);                             // burst number
        add(0xD016, U8, 2, true, 0, 0, 1, 2);                                // raw compression
        add(0xD01E, U16, 1, true, 20, 0, 30, 1);                             // colour temperature index
        add(0xD031, U8, 2, true, 1, 0, 1);                                   // JPEG compression policy
        add(0xD0A0, U8, 2, true, 6, 0, 1, 2, 3, 4, 5, 6, 7);                 // movie screen size
        add(0xD0A3, U8, 2, true, 0, 0, 1);                                   // movie file slot
        add(0xD0A7, U8, 2, true, 1, 0, 1);                                   // movie quality
        add(0xD0C0, U8, 2, true, 0, 0, 1);                                   // bracketing
        long[] fev = new long[13];
        for (int i = 0; i < fev.length; i++) fev[i] = -18 + 2 * i;
        add(0xD126, I8, 2, true, 0, fev);                                     // flash bias, 1/6 EV
        add(0xD148, U8, 2, true, 0, 0, 1, 2);                                // slot 2 usage
        add(0xD149, U8, 2, true, 1, 0, 1);                                   // raw bit depth
        add(0xD161, U8, 2, true, 0, 0, 1, 2, 4);                             // AF mode
        add(0xD1A2, U8, 0, false, 0);                                        // live view status
        add(0xD1A3, U8, 2, true, 0, 0, 1, 2, 3, 4, 5);                       // live view zoom
        add(0xD200, U8, 2, true, 1, 1, 2, 3, 4, 5, 6);                       // picture control
        // shutter: 0xD100 as (num<<16)|den seconds, 0x500D in 1/10000 s, bulb 0xFFFFFFFF in both
        int[][] t = {{1, 4000}, {1, 3200}, {1, 2500}, {1, 2000}, {1, 1600}, {1, 1250}, {1, 1000}, {1, 800},
                {1, 640}, {1, 500}, {1, 400}, {1, 320}, {1, 250}, {1, 200}, {1, 160}, {1, 125}, {1, 100}, {1, 80},
                {1, 60}, {1, 50}, {1, 40}, {1, 30}, {1, 25}, {1, 20}, {1, 15}, {1, 13}, {1, 10}, {1, 8}, {1, 6},
                {1, 5}, {1, 4}, {1, 3}, {10, 25}, {1, 2}, {10, 16}, {10, 13}, {1, 1}, {13, 10}, {16, 10}, {2, 1},
                {25, 10}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {8, 1}, {10, 1}, {13, 1}, {15, 1}, {20, 1}, {25, 1},
                {30, 1}};
        long[] nikon = new long[t.length + 1], ptp = new long[t.length + 1];
        for (int i = 0; i < t.length; i++) {
            nikon[i] = ((long) t[i][0] << 16) | t[i][1];
            ptp[i] = (long) t[i][0] * 10000 / t[i][1];
        }
        nikon[t.length] = ptp[t.length] = 0xFFFFFFFFL;
        add(0xD100, U32, 2, true, nikon[12], nikon);
        add(0x500D, U32, 2, true, ptp[12], ptp);
        props.get(0xD100).link = props.get(0x500D);
        props.get(0x500D).link = props.get(0xD100);
    }

    private boolean writable(Prop p) {
        return p.code == 0x500E ? controlMode != 0 : p.writable;
    }

    private static int indexOf(Prop p, long v) {
        if (p.form != 2 || p.values == null) return -1;
        for (int i = 0; i < p.values.length; i++) {
            if (p.values[i] == v) return i;
        }
        return -1;
    }

    private static void value(Le b, long v, String text) {
        b.i64(v);
        byte[] s = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        b.i32(s.length).bytes(s).i8(0);
    }

    private void describe(Le b, Prop p) {
        b.i16(p.code).i16(p.type).i8(writable(p) ? 1 : 0).i8(p.form);
        value(b, p.def, p.texts == null ? null : p.texts[0]);
        value(b, p.value, p.text);
        if (p.form == 2) {
            int n = p.texts != null ? p.texts.length : p.values.length;
            b.i16(n);
            for (int i = 0; i < n; i++) value(b, p.texts != null ? 0 : p.values[i], p.texts != null ? p.texts[i] : null);
        } else if (p.form == 1) {
            for (long v : p.values) value(b, v, null);
        }
    }

    private int set(Prop p, byte[] d) {
        if (p == null) return PROP_NOT_SUPPORTED;
        if (!writable(p)) return ACCESS_DENIED;
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        if (p.type == STR) {
            int n = 0;
            while (n < d.length && d[n] != 0) n++;
            String s = new String(d, 0, n, StandardCharsets.UTF_8);
            if (!Arrays.asList(p.texts).contains(s)) return BAD_VALUE;
            p.text = s;
            return OK;
        }
        long v = p.type == I8 ? b.get() : p.type == U8 ? b.get() & 0xFF : p.type == I16 ? b.getShort()
                : p.type == U16 ? b.getShort() & 0xFFFF : p.type == U32 ? b.getInt() & 0xFFFFFFFFL : b.getLong();
        int i = indexOf(p, v);
        if (p.form == 2 ? i < 0 : p.form == 1 && (v < p.values[0] || v > p.values[1] || (v - p.values[0]) % p.values[2] != 0)) {
            return BAD_VALUE;
        }
        p.value = v;
        if (p.link != null && i >= 0) p.link.value = p.link.values[i];
        sets.add(new long[]{p.code, v});
        return OK;
    }

    // ---- the connection ---------------------------------------------------------------------------

    void handle(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
        while (!box.isStopped()) {
            ByteBuffer h = ByteBuffer.wrap(Box.readFully(in, 27)).order(ByteOrder.LITTLE_ENDIAN);
            int cmd = h.get(1) & 0xFF;
            int[] p = {h.getInt(3), h.getInt(7), h.getInt(11), h.getInt(15)};
            byte[] data = Box.readFully(in, h.getLong(19));
            params.put(cmd, p);
            payloads.put(cmd, data);
            commands.add(cmd);
            if (cmd == 0x22) {
                liveStream(out);
                return;
            }
            command(cmd, p, data, out);
            out.flush();
        }
    }

    private static byte[] header(int cmd, int p1, int p2, long length) {
        return new Le().i8(cmd).i8(1).i32(1).i32(0).i32(p1).i32(p2).i32(0).i32(0).i64(length).get();
    }

    private static void status(OutputStream out, int rc) throws IOException {
        out.write(header(0xFF, rc, 0, 0));
    }

    private static void reply(OutputStream out, int cmd, int p1, byte[] data) throws IOException {
        out.write(header(cmd, p1, 0, data.length));
        out.write(data);
    }

    private void command(int cmd, int[] p, byte[] data, OutputStream out) throws IOException {
        switch (cmd) {
            case 0x01:
                reply(out, 0x01, state(), cameraInfo());
                break;
            case 0xFE:
                out.write(header(0xFE, state(), 0, 0));
                break;
            case 0x85: {
                Le b = new Le();
                int n = 0;
                ByteBuffer codes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                while (codes.remaining() >= 2) {
                    Prop pr = props.get(codes.getShort() & 0xFFFF);
                    if (pr != null) {
                        describe(b, pr);
                        n++;
                    }
                }
                if (n == 0) status(out, PROP_NOT_SUPPORTED);
                else reply(out, 0x85, n, b.get());
                break;
            }
            case 0x82:
                status(out, set(props.get(p[0] & 0xFFFF), data));
                break;
            case 0x20:
            case 0x21:
                liveView = cmd == 0x20;
                props.get(0xD1A2).value = liveView ? 1 : 0;
                status(out, OK);
                break;
            case 0x23:
                reply(out, 0x23, OK, frame(frames));
                break;
            case 0x25:
                recording = false;
                status(out, OK);
                break;
            case 0x28:
            case 0x30:
            case 0x31:
            case 0x32:
                status(out, OK);
                break;
            case 0x10:
                capture(p, data, out);
                break;
            case 0x70: {
                byte[] vol = "SD".getBytes(StandardCharsets.UTF_8);
                long free = card.getUsableSpace();
                reply(out, 0x70, 1, new Le().i32(STORAGE_ID).i16(4).i16(3).i16(0).i64(card.getTotalSpace()).i64(free)
                        .i64(free / (8 << 20)).i32(vol.length + 1).bytes(vol).i8(0).get());
                break;
            }
            case 0x71: {
                List<File> all = objects();
                out.write(header(0x71, all.size(), 0, 0));
                for (File f : all) out.write(objectInfo(f));
                out.write(new Le().i32(-1).get());
                break;
            }
            case 0x73: {
                File f = file(p[0]);
                if (f == null) out.write(header(0x73, BAD_HANDLE, 0, 0));
                else reply(out, 0x73, OK, objectInfo(f));
                break;
            }
            case 0x75: {
                ByteBuffer hs = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                int rc = OK;
                while (hs.remaining() >= 4) {
                    File f = file(hs.getInt());
                    if (f == null || !FileServer.delete(f)) rc = PARTIAL;
                }
                status(out, rc);
                break;
            }
            case 0x84:
                operation(data, out);
                break;
            case 0xB8:
            case 0xB9: {
                boolean done = stacked;
                if (stacking || stacked) reply(out, cmd, OK, stackInfo());
                else out.write(header(cmd, OK, 0, 0));
                if (cmd == 0xB9 && done) stacked = false;
                break;
            }
            default:
                status(out, NOT_SUPPORTED);
        }
    }

    private byte[] stackInfo() {
        int[] hs = stackHandles;
        Le b = new Le().i8(1).i8(stacked ? 1 : 0).i8(stacked ? 1 : 0).i32(stackType).i32(stacked ? 2 : 1).i32(0)
                .i32(stackTotal).i32(stackShots).i32(hs.length);
        for (int i = 0; i < 2048; i++) b.i32(i < hs.length ? hs[i] : 0);
        return b.get();
    }

    private static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A,
            0x100B, 0x100E, 0x1014, 0x1015, 0x1016, 0x101B, 0x90C0, 0x90C1, 0x90C2, 0x90C4, 0x90C7, 0x90C8,
            0x9201, 0x9202, 0x9203, 0x9204, 0x9205, 0x9207, 0x920A, 0x920B};

    private byte[] cameraInfo() {
        String[] str = {"Nikon Corporation", "D750", "3012345", "V1.10"};
        int[] events = {0x4002, 0x4006, 0x400D}, capture = {0x3801}, formats = {0x3000, 0x3001, 0x3801, 0x300D};
        List<Integer> ops = new ArrayList<>(), codes = new ArrayList<>(props.keySet());
        for (int c : OPERATIONS) ops.add(c);
        ops.removeAll(withheld);
        codes.removeAll(withheld);
        Le b = new Le().i16(0x04B0).i16(0x0428).i32(10).i32(ops.size()).i32(codes.size()).i32(events.length)
                .i32(capture.length).i32(formats.length).i32(0).i32(0).i32(0);
        for (String s : str) b.i32(s.getBytes(StandardCharsets.UTF_8).length + 1);
        for (int c : ops) b.i16(c);
        for (int c : codes) b.i16(c);
        for (int c : events) b.i16(c);
        for (int c : capture) b.i16(c);
        for (int c : formats) b.i16(c);
        for (String s : str) b.bytes(s.getBytes(StandardCharsets.UTF_8)).i8(0);
        return b.get();
    }

    private void capture(int[] p, byte[] shot, OutputStream out) throws IOException {
        int mode = shot.length > 0 ? shot[0] : 0;
        if (p[3] == 1) {                       // param0 "recording": movie recording starts
            recording = true;
            status(out, OK);
            return;
        }
        if (mode == 2) {                       // stacking (type = p3>>1): items[0].count shots in the background
            int count = shot.length >= 160 ? ByteBuffer.wrap(shot, 158, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF : 1;
            status(out, OK);
            stack(p[2] >> 1, Math.max(1, count));
            return;
        }
        if (mode != 0 && mode != 4) {
            status(out, OK);
            return;
        }
        int bulb = shot.length >= 166 ? ByteBuffer.wrap(shot, 162, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        if (bulb > 0 && !box.pause(bulb)) return;   // a bulb exposure lasts items[0].bulbInterval ms
        int h = capturePhoto();
        File f = file(h);
        byte[] info = objectInfo(f), thumb = media(f).thumb;
        boolean send = (p[1] & 4) != 0 || mode == 4;
        out.write(header(0x10, 1, 0, 0));
        out.write(new Le().i32(h).i32(info.length).bytes(info).i32(thumb.length).bytes(thumb)
                .i32(send ? (int) f.length() : 0).get());
        if (send) out.write(Files.readAllBytes(f.toPath()));
        out.write(new Le().i32(0).i16(OK).get());
    }

    private void stack(int type, int total) {
        setStacking(type, total);
        box.spawn("box-stack", () -> {
            int[] hs = new int[total];
            try {
                for (int i = 0; i < total; i++) {
                    hs[i] = capturePhoto();
                    stackShots = i + 1;
                    if (!box.pause(150)) return;
                }
            } catch (IOException e) {
                return;
            }
            setStacked(hs);
        });
    }

    private void operation(byte[] d, OutputStream out) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int op = b.getShort(0) & 0xFFFF;
        int[] p = {b.getInt(12), b.getInt(16), b.getInt(20), b.getInt(24)};
        params.put(op, p);
        operations.add(op);
        byte[] data = new byte[0];
        int rc = OK;
        File f = op == 0x1009 || op == 0x100A || op == 0x90C4 ? file(p[0]) : null;
        switch (op) {
            case 0x1007: {
                if (p[0] != STORAGE_ID && p[0] != -1) {
                    rc = BAD_STORAGE;
                    break;
                }
                List<Integer> hs = new ArrayList<>();
                for (File o : objects()) {
                    int fmt = format(o), parent = parent(o);
                    boolean ok = p[1] == -1 ? (fmt & 0xFF00) == 0x3800 : p[1] == 0 || p[1] == fmt;
                    if (ok && (p[2] == 0 || (p[2] == -1 ? parent == 0 : parent == p[2]))) hs.add(handle(o));
                }
                Le l = new Le().i32(hs.size());
                for (int h : hs) l.i32(h);
                data = l.get();
                break;
            }
            case 0x1009:
                if (f == null || !f.isFile()) {
                    rc = BAD_HANDLE;
                    break;
                }
                out.write(header(0x84, OK, (int) f.length(), f.length()));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                out.write(new Le().i16(OK).get());
                return;
            case 0x100A:
            case 0x90C4:
                if (f == null || !f.isFile()) rc = BAD_HANDLE;
                else if ((data = op == 0x100A ? media(f).thumb : preview(f)).length == 0) rc = NO_THUMB;
                break;
            case 0x90C2:
                controlMode = p[0];
                break;
            default:
                rc = NOT_SUPPORTED;
        }
        out.write(header(0x84, rc, data.length, data.length));
        out.write(data);
        out.write(new Le().i16(rc).get());
    }

    private void liveStream(OutputStream out) throws IOException {
        while (liveView && !box.isStopped()) {
            byte[] jpeg = frame(frames);
            out.write(new Le().i32(jpeg.length).i8(0).bytes(jpeg).get());
            out.flush();
            frames++;
            if (!box.pause(100)) return;
        }
    }

    // ---- objects on the card ------------------------------------------------------------------

    private static File[] list(File dir) {
        File[] l = dir.listFiles();
        if (l == null) return new File[0];
        Arrays.sort(l);
        return l;
    }

    private static void walk(File dir, List<File> all) {
        for (File f : list(dir)) {
            all.add(f);
            if (f.isDirectory()) walk(f, all);
        }
    }

    /** Every folder and file on the card, depth first; handles follow. */
    synchronized List<File> objects() {
        List<File> all = new ArrayList<>();
        walk(card, all);
        fileOf.values().removeIf(f -> !f.exists());
        handleOf.values().retainAll(fileOf.keySet());
        for (File f : all) handle(f);
        return all;
    }

    private int parent(File f) {
        File up = f.getAbsoluteFile().getParentFile();
        return up.equals(card.getAbsoluteFile()) ? 0 : handle(up);
    }

    private static int format(File f) {
        if (f.isDirectory()) return 0x3001;
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? 0x3801 : n.endsWith(".mov") ? 0x300D
                : n.endsWith(".avi") ? 0x300A : n.endsWith(".mp4") ? 0x300B : 0x3000;
    }

    /** 80-byte ObjectInfo (storageId first) followed by the name, no NUL. */
    private byte[] objectInfo(File f) {
        boolean dir = f.isDirectory();
        Media m = dir ? new Media() : media(f);
        byte[] name = f.getName().getBytes(StandardCharsets.UTF_8);
        long t = f.lastModified() / 1000;
        return new Le().i32(STORAGE_ID).i32(handle(f)).i32(parent(f)).i16(format(f)).i16(0).i64(dir ? 0 : f.length())
                .i16(m.thumb.length > 0 ? 0x3808 : 0).i32(m.thumb.length).i32(m.thumbW).i32(m.thumbH).i32(m.w).i32(m.h)
                .i32(m.w > 0 ? 24 : 0).i16(dir ? 1 : 0).i32(0).i32(0).i64(t).i64(t).i32(name.length).bytes(name).get();
    }

    /** Size and thumbnail of an image file (none for other files), cached while the file is unchanged. */
    private static final class Media {
        long length, modified;
        int w, h, thumbW, thumbH;
        byte[] thumb = new byte[0];
    }

    private synchronized Media media(File f) {
        String key = f.getAbsolutePath();
        Media m = media.get(key);
        if (m != null && m.length == f.length() && m.modified == f.lastModified()) return m;
        m = new Media();
        m.length = f.length();
        m.modified = f.lastModified();
        BufferedImage img = read(f);
        if (img != null) {
            m.w = img.getWidth();
            m.h = img.getHeight();
            BufferedImage th = scale(img, 160);
            m.thumbW = th.getWidth();
            m.thumbH = th.getHeight();
            m.thumb = jpeg(th);
        }
        media.put(key, m);
        return m;
    }

    private static byte[] preview(File f) {
        BufferedImage img = read(f);
        return img == null ? new byte[0] : jpeg(scale(img, 640));
    }

    private static BufferedImage read(File f) {
        try {
            return format(f) == 0x3801 ? ImageIO.read(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- pictures -------------------------------------------------------------------------------

    private static BufferedImage scale(BufferedImage src, int maxW) {
        int w = Math.min(maxW, src.getWidth()), h = Math.max(1, src.getHeight() * w / src.getWidth());
        BufferedImage d = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = d.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return d;
    }

    static byte[] jpeg(BufferedImage img) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /** A 160x120 live view frame: a bar that moves with the frame number; zoom widens it. */
    private byte[] frame(int n) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 40, 70));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(240, 200, 60));
        g.fillRect((n * 8) % 160, 0, 12 + 4 * (int) props.get(0xD1A3).value, 120);
        g.setColor(Color.WHITE);
        g.drawRect(60, 40, 40, 40);
        g.dispose();
        return jpeg(img);
    }

    /** A 640x480 photo; shot n gets its own colour and its number as a row of blocks. */
    private static byte[] photo(int n) {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n * 0.137f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.getHSBColor((n * 0.137f + 0.5f) % 1f, 0.8f, 0.5f));
        g.fillOval(80 + (n * 37) % 320, 60 + (n * 53) % 200, 200, 200);
        for (int bit = 0; bit < 16; bit++) {
            g.setColor((n >> bit & 1) != 0 ? Color.BLACK : Color.WHITE);
            g.fillRect(20 + bit * 37, 430, 30, 30);
        }
        g.dispose();
        return jpeg(img);
    }

    /** Little-endian writer. */
    static final class Le {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Le i8(int v) {
            b.write(v);
            return this;
        }

        Le i16(int v) {
            return i8(v).i8(v >> 8);
        }

        Le i32(int v) {
            return i16(v).i16(v >> 16);
        }

        Le i64(long v) {
            return i32((int) v).i32((int) (v >> 32));
        }

        Le bytes(byte[] x) {
            b.write(x, 0, x.length);
            return this;
        }

        byte[] get() {
            return b.toByteArray();
        }
    }
}
