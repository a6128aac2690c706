// Stand-in for the Wi-Fi box (the device the app drives over Wi-Fi) for the start and the tests:
// its discovery reply (UDP 32465) and its one-line text control channel (TCP 32465) are here; its
// file server on 8080 is FileServer and the camera on it (TCP 13787) is Camera. Plain Java, state in
// memory, every thread a daemon, stop() closes every socket.
package box;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Box {
    public static final int CONTROL_PORT = 32465;

    /** One access point the box sees; bridged = it is the box's current wan_ssid. */
    public static final class AccessPoint {
        public final String ssid, bssid;
        public final boolean secured;
        public final int signal;
        public volatile boolean stored;

        public AccessPoint(String ssid, String bssid, boolean secured, int signal, boolean stored) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.secured = secured;
            this.signal = signal;
            this.stored = stored;
        }
    }

    public final String address;
    /** Its subfolders (names not starting with '.') are the storage roots; a name starting "SD" is an SD card. */
    public final File folder;
    public final FileServer files;
    public final Camera camera;

    /** What the discovery reply and "get ap_info" report; settable (e.g. kernel = "4.4.14.10000"). */
    public volatile String id = "dslrbox01", model = "mobiledslr-l1", kernel = "4.4.14.10200", version = "1.0.2";
    /** The box's own access point (ssid is also the discovery title) and its wan bridge. */
    public volatile String ssid, password, wanSsid, wanBssid, wanPassword;
    public final List<AccessPoint> accessPoints = Collections.synchronizedList(new ArrayList<AccessPoint>());

    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    /** folder's subfolders are the storage roots; the camera card is folder/.camera (made if missing). */
    public static Box start(File folder, String address) throws IOException {
        return start(folder, new File(folder, ".camera"), address);
    }

    /** folder's subfolders are the storage roots; card is the camera's memory card (made if missing). */
    public static Box start(File folder, File card, String address) throws IOException {
        Box box = new Box(folder, card, address);
        try {
            box.listen();
        } catch (IOException e) {
            box.stop();
            throw e;
        }
        return box;
    }

    private Box(File folder, File card, String address) throws IOException {
        this.address = address;
        this.folder = folder;
        folder.mkdirs();
        resetFactory();
        files = new FileServer(this);
        camera = new Camera(this, card);
    }

    private void listen() throws IOException {
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        track(udp);
        udp.bind(new InetSocketAddress(InetAddress.getByName(address), CONTROL_PORT));
        spawn("box-discovery", () -> discovery(udp));
        serve(CONTROL_PORT, this::control);
        serve(FileServer.PORT, files::handle);
        serve(Camera.PORT, camera::handle);
    }

    /** Closes every socket of the box and stops its threads. */
    public void stop() {
        stopped = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        for (Thread t : threads) {
            t.interrupt();
        }
        for (Thread t : threads) {
            try {
                t.join(200);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Every control line received on TCP 32465, in order (without the newline). */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public String lastCommand() {
        synchronized (commands) {
            return commands.isEmpty() ? null : commands.get(commands.size() - 1);
        }
    }

    /** What "reset_factory" restores: the box's own AP and one stored, bridged wan. */
    public synchronized void resetFactory() {
        ssid = "DSLRBox-01";
        password = "12345678";
        wanSsid = "HomeNet";
        wanBssid = "02:1a:11:f0:00:01";
        wanPassword = "homepass1";
        accessPoints.clear();
        accessPoints.add(new AccessPoint("HomeNet", "02:1a:11:f0:00:01", true, 72, true));
        accessPoints.add(new AccessPoint("CafeFree", "02:1a:11:f0:00:02", false, 55, false));
        accessPoints.add(new AccessPoint("Office-5G", "02:1a:11:f0:00:03", true, 30, false));
    }

    // ---- discovery and control -------------------------------------------------------------

    private String discoveryReply() {
        return "mds=\"" + ssid + "\" id=\"" + id + "\" model=\"" + model + "\" kernel=\"" + kernel
                + "\" version=\"" + version + "\"";
    }

    private void discovery(DatagramSocket udp) {
        byte[] buf = new byte[2048];
        while (!stopped) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] reply = discoveryReply().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }

    private void control(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            line.write(c);
        }
        String cmd = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
        commands.add(cmd);
        OutputStream out = s.getOutputStream();
        out.write((answer(cmd) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static final Pattern PAIR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private synchronized String answer(String cmd) {
        if (cmd.equals("get ap_info")) {
            return "ssid=\"" + ssid + "\" password=\"" + password + "\" wan_ssid=\"" + wanSsid
                    + "\" wan_bssid=\"" + wanBssid + "\" wan_password=\"" + wanPassword + "\" version=\""
                    + version + "\" ap_bridged=\"" + (wanSsid.isEmpty() ? 0 : 1) + "\" eth_bridged=\"0\" id=\""
                    + id + "\" model=\"" + model + "\" kernel=\"" + kernel + "\"";
        }
        if (cmd.equals("get wlan_ap_list")) {
            StringBuilder sb = new StringBuilder();
            synchronized (accessPoints) {
                for (AccessPoint ap : accessPoints) {
                    sb.append(sb.length() > 0 ? " " : "").append("ssid=\"").append(ap.ssid)
                            .append("\" bssid=\"").append(ap.bssid).append("\" secured=\"").append(ap.secured ? 1 : 0)
                            .append("\" signal=\"").append(ap.signal).append("\" bridged=\"")
                            .append(ap.ssid.equals(wanSsid) ? 1 : 0).append("\" stored=\"").append(ap.stored ? 1 : 0)
                            .append("\"");
                }
            }
            return sb.toString();
        }
        if (cmd.startsWith("set ")) {
            Matcher m = PAIR.matcher(cmd);
            boolean any = false;
            while (m.find()) {
                String k = m.group(1), v = m.group(2);
                any = true;
                if (k.equals("ssid")) ssid = v;
                else if (k.equals("password")) password = v;
                else if (k.equals("wan_ssid")) wanSsid = v;
                else if (k.equals("wan_bssid")) wanBssid = v;
                else if (k.equals("wan_password")) wanPassword = v;
                else return "0";
            }
            AccessPoint ap = accessPoint(wanSsid);
            if (ap != null) {
                ap.stored = true;
            }
            return any ? "1" : "0";
        }
        if (cmd.startsWith("remove_ap ")) {
            String name = cmd.substring("remove_ap ".length());
            AccessPoint ap = accessPoint(name);
            boolean known = name.equals(wanSsid) || (ap != null && ap.stored);
            if (name.equals(wanSsid)) {
                wanSsid = "";
                wanBssid = "";
                wanPassword = "";
            }
            if (ap != null) {
                ap.stored = false;
            }
            return known ? "1" : "0";
        }
        if (cmd.equals("reset_factory")) {
            resetFactory();
            return "1";
        }
        if (cmd.equals("reboot")) {
            return "1";
        }
        return "0";
    }

    private AccessPoint accessPoint(String name) {
        synchronized (accessPoints) {
            for (AccessPoint ap : accessPoints) {
                if (ap.ssid.equals(name)) return ap;
            }
        }
        return null;
    }

    // ---- plumbing shared by the three servers -------------------------------------------------

    interface Handler {
        void handle(Socket s) throws IOException;
    }

    private void serve(int port, Handler handler) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        track(ss);
        ss.bind(new InetSocketAddress(InetAddress.getByName(address), port), 50);
        spawn("box-accept-" + port, () -> {
            while (!stopped) {
                Socket s;
                try {
                    s = ss.accept();
                } catch (IOException e) {
                    return;
                }
                track(s);
                spawn("box-conn-" + port, () -> {
                    try {
                        s.setTcpNoDelay(true);
                        handler.handle(s);
                    } catch (IOException ignored) {
                        // the peer went away
                    } finally {
                        close(s);
                    }
                });
            }
        });
    }

    void spawn(String name, Runnable r) {
        Thread t = new Thread(() -> {
            try {
                r.run();
            } finally {
                threads.remove(Thread.currentThread());
            }
        }, name);
        t.setDaemon(true);
        if (stopped) {
            return;
        }
        threads.add(t);
        t.start();
    }

    void track(Closeable c) {
        open.add(c);
        if (stopped) {
            close(c);
        }
    }

    void close(Closeable c) {
        open.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Sleeps; false when the box stopped or the thread was interrupted. */
    boolean pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            return false;
        }
        return !stopped;
    }

    static byte[] readFully(InputStream in, long n) throws IOException {
        byte[] b = new byte[(int) n];
        int off = 0;
        while (off < b.length) {
            int r = in.read(b, off, b.length - off);
            if (r < 0) throw new IOException("end of stream");
            off += r;
        }
        return b;
    }
}
