// Stand-in for the home music server the app remote-controls, written for this project (the real one
// can't be had here). On 127.0.0.1 only: Bayeux/CometD long-polling at /cometd (CometD 2.4 server on
// Jetty 7: /slim/request, /slim/subscribe, /slim/unsubscribe), artwork and song files over HTTP, UDP
// discovery on 3483. The library is scanned from the MP3 files in stubs/server/music (or
// -Dserver.music=<dir>); two simulated players keep real state. With a user and password, /cometd and
// the files ask for HTTP basic auth. In-process: MusicServer.start(port, user, password) ... stop();
// on its own: java server.MusicServer [port [user password]] (port 0 = any free port). Each request
// it receives is printed as one line (and kept in seen).
package server;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.*;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MusicServer {
    public static final String NAME = "Music Stand-in";
    public static final String HOST = "127.0.0.1";
    /** 16x16 grey PNG for icons and covers without a picture. */
    private static final byte[] PLACEHOLDER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAAAA1BMVEWKioqH2blzAAAADUlEQVQY02NgGAXIAAABEAAB7JfjegAAAABJRU5ErkJggg==");

    public final int port;
    public final String uuid = UUID.nameUUIDFromBytes(NAME.getBytes(StandardCharsets.UTF_8)).toString();
    public final Library library;
    /** The players connected to this server; one that goes to another server leaves the list. */
    public final List<Player> players = new java.util.concurrent.CopyOnWriteArrayList<>(Arrays.asList(
            new Player("02:00:00:00:00:01", "Living Room", "squeezebox3"),
            new Player("02:00:00:00:00:02", "Kitchen", "receiver")));
    /** Every request line printed so far. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /** Milliseconds each request waits before it is answered, as on a stalled server (0: at once). */
    public volatile long stall;

    private final Server jetty;
    private final BayeuxServer bayeux;
    private final LocalSession local;
    private final Commands commands;
    private final List<Sub> subs = new ArrayList<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "music-server-ticker");
        t.setDaemon(true);
        return t;
    });
    private DatagramSocket udp;
    /** Bumped on every change; a repeated subscription is answered again only after a change. */
    private long version;

    /** One /slim/subscribe: its reply channel, kind (path segment 3), player and command. */
    private static final class Sub {
        ServerSession session;
        String channel, kind;
        Player player;
        Object[] cmd;
        long version = -1;
    }

    /** Starts on the given port (0 = any free port); user null = no authentication. */
    public static MusicServer start(int port, String user, String password) throws Exception {
        return new MusicServer(port, user, password);
    }

    public String url() {
        return "http://" + HOST + ":" + port;
    }

    public synchronized Player player(String id) {
        for (Player p : players) if (p.id.equalsIgnoreCase(id)) return p;
        return null;
    }

    private MusicServer(int port, String user, String password) throws Exception {
        library = new Library(new File(System.getProperty("server.music", "stubs/server/music")));
        commands = new Commands(this);
        jetty = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost(HOST);
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder cometd = new ServletHolder(new CometdServlet());
        // Messages go to the app on its long poll only, in the order they were sent: on a publish's
        // reply too, two replies could be read in either order.
        cometd.setInitParameter("metaConnectDeliverOnly", "true");
        cometd.setInitOrder(1);
        context.addServlet(cometd, "/cometd/*");
        context.addServlet(new ServletHolder(new FileServlet()), "/");
        if (user != null) context.addFilter(new FilterHolder(new BasicAuth(user, password)), "/*", 1);
        jetty.setHandler(context);
        jetty.start();
        this.port = connector.getLocalPort();
        bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        local = bayeux.newLocalSession("music");
        local.handshake();
        for (String ch : new String[]{"/slim/request", "/slim/subscribe", "/slim/unsubscribe"}) {
            bayeux.createIfAbsent(ch);
            bayeux.getChannel(ch).addListener((ServerChannel.MessageListener) (from, channel, message) -> {
                onSlim(from, channel.getId(), message);
                return true;
            });
        }
        bayeux.addExtension(new BayeuxServer.Extension() { // the app takes its clientId from the /meta/connect reply
            public boolean sendMeta(ServerSession to, ServerMessage.Mutable message) {
                if (to != null && "/meta/connect".equals(message.getChannel())) message.setClientId(to.getId());
                return true;
            }
            public boolean rcv(ServerSession from, ServerMessage.Mutable message) { return true; }
            public boolean rcvMeta(ServerSession from, ServerMessage.Mutable message) { return true; }
            public boolean send(ServerSession from, ServerSession to, ServerMessage.Mutable message) { return true; }
        });
        bayeux.addListener(new BayeuxServer.SessionListener() {
            public void sessionAdded(ServerSession session) {
                if (!session.isLocalSession()) log("handshake " + session.getId());
            }
            public void sessionRemoved(ServerSession session, boolean timedout) {
                synchronized (MusicServer.this) {
                    subs.removeIf(s -> s.session == session);
                }
            }
        });
        ticker.scheduleAtFixedRate(this::tick, 500, 500, TimeUnit.MILLISECONDS);
        startDiscovery();
        log("started " + url() + " (" + library.tracks.size() + " songs)");
    }

    public void stop() {
        ticker.shutdownNow();
        if (udp != null) udp.close();
        try {
            jetty.stop();
        } catch (Exception e) {
            log("stop: " + e);
        }
    }

    void log(String line) {
        seen.add(line);
        System.out.println("[music server] " + line);
    }

    // ---- Bayeux ----

    private void onSlim(ServerSession from, String channel, ServerMessage message) {
        Map<String, Object> data = message.getDataAsMap();
        if (data == null) return;
        if (channel.equals("/slim/unsubscribe")) {
            String what = String.valueOf(data.get("unsubscribe"));
            log("unsubscribe " + what);
            synchronized (this) {
                subs.removeIf(s -> s.session == from && s.channel.endsWith(what));
            }
            return;
        }
        Object[] request = (Object[]) data.get("request");
        String response = (String) data.get("response");
        if (request == null || response == null) return;
        String target = String.valueOf(request[0]);
        Object[] cmd = (Object[]) request[1];
        StringBuilder line = new StringBuilder(channel.substring(6)).append(" [").append(target).append("]");
        for (Object o : cmd) line.append(' ').append(o instanceof Object[] ? Arrays.deepToString((Object[]) o) : o);
        log(line.toString());
        if (stall > 0 && channel.equals("/slim/request")) {
            try {
                Thread.sleep(stall);
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (this) {
            if (channel.equals("/slim/request")) {
                deliver(from, response, run(player(target), cmd));
                return;
            }
            String[] path = response.split("/");
            Sub sub = null;
            for (Sub s : subs) if (s.session == from && s.channel.equals(response)) sub = s;
            boolean event = !(path[3].equals("serverstatus") || path[3].endsWith("playerstatus"));
            if (sub != null && Arrays.deepEquals(sub.cmd, cmd) && (event || sub.version == version)) return;
            if (sub == null) subs.add(sub = new Sub());
            sub.session = from;
            sub.channel = response;
            sub.kind = path[3];
            sub.cmd = cmd;
            Player p = player(target);
            sub.player = p != null ? p : player(path[path.length - 1]);
            switch (sub.kind) {
                case "menustatus": send(sub, new Object[]{"menustatus", new Object[0], "add", target}); break;
                case "displaystatus": send(sub, new HashMap<>()); break;
                case "favorites": send(sub, Collections.singletonMap("favorites", "changed")); break;
                default: send(sub, run(sub.player, cmd));
            }
        }
    }

    private Object run(Player p, Object[] cmd) {
        try {
            return commands.run(p, cmd);
        } catch (RuntimeException e) {
            log("error in " + Arrays.deepToString(cmd) + ": " + e);
            return new HashMap<>();
        }
    }

    private void deliver(ServerSession to, String channel, Object data) {
        to.deliver(local.getServerSession(), channel, data, null);
    }

    private void send(Sub s, Object data) {
        s.version = version;
        deliver(s.session, s.channel, data);
    }

    /** State changed: player p's status subscriptions (and the server status if asked) get it. */
    synchronized void changed(Player p, boolean server) {
        version++;
        for (Sub s : subs) {
            if (s.kind.endsWith("playerstatus") && s.player == p || server && s.kind.equals("serverstatus"))
                send(s, run(s.player, s.cmd));
        }
    }

    synchronized void menuChanged(Player p, List<?> items) {
        for (Sub s : subs)
            if (s.kind.equals("menustatus") && s.player == p) send(s, new Object[]{"menustatus", items, "add", p.id});
    }

    /** A brief message on player p's display (displaystatus subscribe:showbriefly). */
    synchronized void show(Player p, String line1, String line2) {
        Map<?, ?> msg = Commands.map("type", "showbriefly", "display", Commands.map("text", new String[]{line1, line2},
                "duration", 1500, "type", "text", "style", "", "play-mode", p.mode, "is-remote", 0));
        for (Sub s : subs) if (s.kind.equals("displaystatus") && s.player == p) send(s, msg);
    }

    synchronized void favoritesChanged() {
        version++;
        for (Sub s : subs) if (s.kind.equals("favorites")) send(s, Collections.singletonMap("favorites", "changed"));
    }

    /** Player p goes to another server: after this request is answered, it leaves this one. */
    void leave(Player p) {
        ticker.execute(() -> {
            synchronized (this) {
                players.remove(p);
                changed(p, true);
            }
        });
    }

    private synchronized void tick() {
        for (Player p : players) {
            Library.Track before = p.current();
            boolean power = p.power;
            if (p.tick()) {
                changed(p, power != p.power);
                if (power != p.power) menuChanged(p, commands.playerItems(p));
                if (p.current() != before || "stop".equals(p.mode))
                    show(p, "play".equals(p.mode) ? "Now Playing" : "Stopped", p.current() == null ? "" : p.current().title);
            }
        }
    }

    /** Runs a command as another controller of this server would send it: a change made on the server. */
    public synchronized Object command(String playerId, Object... cmd) {
        log("other controller [" + playerId + "] " + Arrays.deepToString(cmd));
        return run(player(playerId), cmd);
    }

    // ---- HTTP files and authentication ----

    private static final Pattern MUSIC = Pattern.compile("/music/(\\d+)/(download|cover[^/]*\\.jpg)");

    private final class FileServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
            String path = req.getRequestURI();
            MusicServer.this.log("GET " + path); // not the servlet's own log
            Matcher m = MUSIC.matcher(path);
            Library.Track t = m.matches() ? library.track(Integer.parseInt(m.group(1))) : null;
            // Any request path ending in .png, .jpg or .gif gets the same grey placeholder picture
            // unless it names a song cover with artwork, where the real server serves the picture
            // that was asked for.
            byte[] body = path.matches(".*\\.(png|jpg|gif)") ? PLACEHOLDER : null, art = t == null ? null : library.art(t);
            String type = "image/png";
            if (t != null && m.group(2).equals("download")) {
                body = Files.readAllBytes(t.file.toPath());
                type = "audio/mpeg";
            } else if (art != null) {
                body = art;
                type = "image/jpeg";
            }
            if (body == null) {
                resp.sendError(404);
                return;
            }
            resp.setContentType(type);
            resp.setContentLength(body.length);
            resp.getOutputStream().write(body);
        }
    }

    private static final class BasicAuth implements Filter {
        private final String expected;

        BasicAuth(String user, String password) {
            expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws java.io.IOException, ServletException {
            String auth = ((HttpServletRequest) req).getHeader("Authorization");
            if (auth != null && auth.trim().equals(expected)) {
                chain.doFilter(req, resp);
                return;
            }
            // the request is read to its end, so the answer comes on an open connection
            byte[] rest = new byte[4096];
            while (req.getInputStream().read(rest) >= 0) { }
            ((HttpServletResponse) resp).setHeader("WWW-Authenticate", "Basic realm=\"" + NAME + "\"");
            ((HttpServletResponse) resp).sendError(401);
        }

        public void init(FilterConfig config) { }
        public void destroy() { }
    }

    // ---- UDP discovery ----

    /** Answers any datagram on 127.0.0.1:3483 with 'E' and NAME/IPAD/JSON/UUID entries. */
    private void startDiscovery() {
        try {
            udp = new DatagramSocket(new InetSocketAddress(HOST, 3483));
        } catch (Exception e) {
            log("no discovery on udp 3483: " + e);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('E');
        for (String[] e : new String[][]{{"NAME", NAME}, {"IPAD", HOST}, {"JSON", String.valueOf(port)}, {"UUID", uuid}}) {
            byte[] v = e[1].getBytes(StandardCharsets.UTF_8);
            out.write(e[0].getBytes(StandardCharsets.US_ASCII), 0, 4);
            out.write(v.length);
            out.write(v, 0, v.length);
        }
        byte[] reply = out.toByteArray();
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    udp.receive(in);
                    log("discovery from " + in.getSocketAddress());
                    // Every datagram, whatever it holds, gets the same reply with all four
                    // entries, where the real server answers only discovery requests and only with
                    // the entries they ask for.
                    udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                } catch (Exception e) {
                    if (!udp.isClosed()) log("discovery: " + e);
                }
            }
        }, "music-server-discovery");
        t.setDaemon(true);
        t.start();
    }

    /** Player p is unplugged (or plugged in again): it leaves (or rejoins) the server's player list. */
    public synchronized void setConnected(Player p, boolean connected) {
        p.connected = connected;
        changed(p, true);
    }

    public static void main(String[] args) throws Exception {
        MusicServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000,
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        s.jetty.join();
    }
}
