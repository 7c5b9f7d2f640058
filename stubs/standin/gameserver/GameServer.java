// Stand-in for the game server the app connects to (SmartFox 1.x with a scripted "site PC" in each
// room), written from this app's calls for local runs and tests; not the vendor's server.
package standin.gameserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game server stand-in. Speaks the line protocol documented in
 * it.gotoandplay.smartfoxclient.SmartFoxClient (one JSON object per line). Needs org.json on the
 * class path (the Robolectric android-all jar has it).
 *
 * In process: GameServer.start(port, sitesFile, scriptFile), siteLog(), awaitSiteLog(fragment, ms),
 * clearSiteLog(), push(room, payload), stop().
 *
 * Server: any login name in any zone succeeds (onLogin, then the extension response
 * {cmd:"logOK", userId:"<id>", userName}); a second login on the same socket is accepted. One room
 * per line of the sites file, named with the six-digit site id (123 → 000123), password
 * "buzzr00m". Extension MobileHelperExtension/getCustomRoomList [name] answers with that room, or
 * with all rooms when it does not exist. cymedex/pubMsg (stayAlive) is ignored. Public messages go
 * only to the room's site PC, private ones only to a site PC (one app user per room: no relay
 * between users).
 *
 * Site PC: a user in each room. Every message the app sends it (public in its room, or private to
 * its user id) is logged (siteLog(): "000123 pub <logon .../>", the payload inside <body>) and
 * answered privately, in order, per connection, each payload wrapped in
 * <msg t='player'><body action='playmaker'>PAYLOAD</body></msg>:
 *   <logon .../>        → <welcome/> (always, not scripted)
 *   <gamelist/>         → answer "games"; ignored while in a game (see <play>)
 *   <play channel='N'/> → answer "play N". Once it has sent something other than
 *                         <gamefull/> the connection is "in a game": further <play> and <gamelist/>
 *                         are ignored until the next <logon .../> or <logoff/>
 *   <key code='C' .../> → answer "key C" (else "key *")
 *   <message><formresponse .../></message> → answer "form"
 *   <ping data='N'/>    → <ping data='N' time='hh:mm:ss'/> (always, not scripted)
 *   <logoff/> and anything else → nothing
 *
 * Script file (UTF-8 text, one rule per line; blank lines and lines starting with # are skipped):
 *   TRIGGER: XML        starts a new answer for TRIGGER whose first message is XML (the payload,
 *                       without msg/body; write it compact, on one line).
 *                       TRIGGER is one of: games | play N | key C | key * | form
 *                       (N = channel, C = decimal key code as the app sends it, e.g. 49 for '1').
 *   then: XML           adds one more message to the answer started above.
 *   delay MS            adds a pause of MS milliseconds to the answer started above.
 *   room NAME silent    that room's site PC answers nothing (no welcome: the app times out).
 *   room NAME absent    that room is left out of the server (the app shows "Join Failure!").
 * A trigger written several times has several answers: the k-th input of that kind on a
 * connection gets the k-th answer, and the last answer repeats once all are used. Example:
 *   games: <games><game name='X' channel='1' gameid='87' starttime='' endtime='' type='1' subtype='4' deriv='87'/></games>
 *   play 1: <game name='X' type='1' subtype='4' deriv='87'/>
 *   then: <text>F2C7080B3131486F6C6C6FF4</text>
 *   key 49: <text>F2C7...F4</text>
 *   delay 500
 *   then: <termGame reason='0'/>
 */
public class GameServer {
    public static final String ROOM_PASSWORD = "buzzr00m";

    private Thread acceptThread;

    private final ServerSocket serverSocket;
    private final SiteScript script;
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private final Set<Conn> conns = Collections.synchronizedSet(new LinkedHashSet<Conn>());
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final List<String> siteLog = new ArrayList<String>();
    private volatile boolean stopped;

    private static final class Room {
        final int id;
        final String name;
        final int sitePcId;
        final boolean silent;
        final Set<Conn> users = new LinkedHashSet<Conn>();

        Room(int id, String name, int sitePcId, boolean silent) {
            this.id = id;
            this.name = name;
            this.sitePcId = sitePcId;
            this.silent = silent;
        }
    }

    // ---------------------------------------------------------------- API

    /** Starts listening at once. script may be null. */
    public static GameServer start(int port, File sites, File script) throws IOException {
        GameServer s = new GameServer(port, sites, SiteScript.load(script));
        Thread t = new Thread(new Runnable() {
            public void run() { s.acceptLoop(); }
        }, "GameServer-accept");
        t.setDaemon(true);
        s.acceptThread = t;
        t.start();
        return s;
    }

    /** Everything the app sent a site PC, oldest first: "ROOM pub|prv PAYLOAD". */
    public List<String> siteLog() {
        synchronized (siteLog) {
            return new ArrayList<String>(siteLog);
        }
    }

    public void clearSiteLog() {
        synchronized (siteLog) {
            siteLog.clear();
        }
    }

    /** Waits until a siteLog() entry contains fragment; false after timeoutMs. */
    public boolean awaitSiteLog(String fragment, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (siteLog) {
            while (true) {
                for (String e : siteLog) if (e.contains(fragment)) return true;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                siteLog.wait(left);
            }
        }
    }

    /** Sends PAYLOAD (wrapped) from a room's site PC, privately, to every user in that room. */
    public void push(String roomName, String payload) {
        Room r = roomByName(roomName);
        if (r == null) throw new IllegalArgumentException("no room " + roomName);
        for (Conn c : usersOf(r)) c.sendFromSitePc(r, payload);
    }

    public void stop() {
        stopped = true;
        int port = serverSocket.getLocalPort();
        try {
            serverSocket.close();
            // the port is let go only when the accept call returns: wake it, and wait for it
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            acceptThread.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
        for (Conn c : new ArrayList<Conn>(conns)) c.close();
    }

    // ---------------------------------------------------------------- server

    private GameServer(int port, File sites, SiteScript script) throws IOException {
        this.script = script;
        int roomId = 1;
        for (String line : Files.readAllLines(sites.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String name = String.format("%06d", Integer.parseInt(line.split(",")[0].trim()));
            if (script.absentRooms.contains(name)) continue;
            rooms.put(roomId, new Room(roomId, name, nextUserId.getAndIncrement(), script.silentRooms.contains(name)));
            roomId++;
        }
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(port));
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = serverSocket.accept();
                Conn c = new Conn(s, nextUserId.getAndIncrement());
                conns.add(c);
                Thread t = new Thread(c, "GameServer-conn-" + c.userId);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) System.out.println("[GameServer] accept failed: " + e);
            }
        }
    }

    private synchronized Room roomByName(String name) {
        for (Room r : rooms.values()) if (r.name.equals(name)) return r;
        return null;
    }

    private synchronized Room roomBySitePc(int userId) {
        for (Room r : rooms.values()) if (r.sitePcId == userId) return r;
        return null;
    }

    private synchronized List<Conn> usersOf(Room r) {
        return new ArrayList<Conn>(r.users);
    }

    private static JSONObject roomJson(Room r) throws JSONException {
        return new JSONObject().put("id", r.id).put("name", r.name);
    }

    private void logSite(Room r, String kind, String payload) {
        String entry = r.name + " " + kind + " " + payload;
        synchronized (siteLog) {
            siteLog.add(entry);
            siteLog.notifyAll();
        }
    }

    // ---------------------------------------------------------------- one client connection

    private final class Conn implements Runnable {
        final Socket socket;
        final int userId;
        final Writer out;
        final ExecutorService sitePc = Executors.newSingleThreadExecutor();
        final Map<String, Integer> turns = new HashMap<String, Integer>(); // site PC thread only
        volatile boolean inGame;                                         // site PC thread only
        String name = "";
        Room room;                                                       // guarded by GameServer.this

        Conn(Socket socket, int userId) throws IOException {
            this.socket = socket;
            this.userId = userId;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) continue;
                    try {
                        handle(new JSONObject(line));
                    } catch (JSONException e) {
                        System.out.println("[GameServer] bad line from " + userId + ": " + line + " (" + e + ")");
                    }
                }
            } catch (IOException e) {
                // connection closed
            }
            close();
        }

        void close() {
            conns.remove(this);
            sitePc.shutdownNow();
            synchronized (GameServer.this) {
                if (room != null) room.users.remove(this);
                room = null;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void send(JSONObject m) {
            String line = m.toString();
            synchronized (out) {
                try {
                    out.write(line);
                    out.write('\n');
                    out.flush();
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        void sendFromSitePc(Room r, String payload) {
            try {
                send(new JSONObject().put("t", "prv").put("from", r.sitePcId).put("room", r.id)
                        .put("msg", "<msg t='player'><body action='playmaker'>" + payload + "</body></msg>"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void handle(JSONObject m) throws JSONException {
            String t = m.optString("t");
            if (t.equals("login")) {
                leaveRoom();
                name = m.optString("name");
                send(new JSONObject().put("t", "login").put("success", true).put("id", userId)
                        .put("name", name));
                send(new JSONObject().put("t", "xt").put("data", new JSONObject().put("cmd", "logOK")
                        .put("userId", String.valueOf(userId)).put("userName", name)));
            } else if (t.equals("logout")) {
                leaveRoom();
                send(new JSONObject().put("t", "logout"));
            } else if (t.equals("xt")) {
                String ext = m.optString("ext"), cmd = m.optString("cmd");
                if (ext.equals("MobileHelperExtension") && cmd.equals("getCustomRoomList")) {
                    JSONArray a = m.optJSONArray("params");
                    JSONObject o = m.optJSONObject("params");
                    sendRooms(a != null ? a.optString(0, null) : o != null ? o.optString("0", null) : null);
                }
            } else if (t.equals("join")) {
                join(m.optString("room"), m.optString("pwd"));
            } else if (t.equals("leave")) {
                boolean left;
                synchronized (GameServer.this) {
                    left = room != null && room.id == m.optInt("room");
                }
                if (left) {
                    leaveRoom();
                    send(new JSONObject().put("t", "left").put("room", m.optInt("room")));
                }
            } else if (t.equals("pub")) {
                Room r;
                synchronized (GameServer.this) {
                    r = rooms.get(m.optInt("room"));
                    if (r == null || room != r) return; // only into the room one is in
                }
                toSitePc(r, "pub", m.optString("msg"));
            } else if (t.equals("prv")) {
                Room r = roomBySitePc(m.optInt("to"));
                if (r != null) toSitePc(r, "prv", m.optString("msg"));
            }
        }

        /** The named room when it exists, otherwise all rooms. */
        private void sendRooms(String only) throws JSONException {
            JSONArray list = new JSONArray();
            synchronized (GameServer.this) {
                for (Room r : rooms.values()) if (r.name.equals(only)) list.put(roomJson(r));
                if (list.length() == 0) for (Room r : rooms.values()) list.put(roomJson(r));
            }
            send(new JSONObject().put("t", "rooms").put("rooms", list));
        }

        private void join(String roomName, String pwd) throws JSONException {
            String error = null;
            Room r;
            synchronized (GameServer.this) {
                r = roomByName(roomName);
                if (r == null) error = "Room does not exist!";
                else if (!ROOM_PASSWORD.equals(pwd)) error = "Wrong password!";
                else if (room == r) error = "User is already in this room!";
                else {
                    if (room != null) room.users.remove(this);
                    room = r;
                    r.users.add(this);
                }
            }
            if (error != null) send(new JSONObject().put("t", "joinError").put("error", error));
            else send(new JSONObject().put("t", "join").put("room", roomJson(r)));
        }

        private void leaveRoom() {
            synchronized (GameServer.this) {
                if (room != null) room.users.remove(this);
                room = null;
            }
        }

        // ------------------------------------------------------------ site PC

        private void toSitePc(final Room r, String kind, String msg) {
            final String payload = payloadOf(msg);
            logSite(r, kind, payload);
            if (r.silent) return;
            try {
                sitePc.execute(new Runnable() {
                    public void run() { answer(r, payload); }
                });
            } catch (RuntimeException e) {
                // connection already closed
            }
        }

        /** Runs on this connection's site PC thread, so answers keep the order of the requests. */
        private void answer(Room r, String payload) {
            String element = firstElement(payload);
            if (element.equals("logon")) {
                inGame = false;
                sendFromSitePc(r, "<welcome/>");
            } else if (element.equals("logoff")) {
                inGame = false;
            } else if (element.equals("gamelist")) {
                if (!inGame) play(r, "games", null); // a late <games> would end the game at once
            } else if (element.equals("play")) {
                if (inGame) return;
                List<SiteScript.Step> steps = next("play " + attr(payload, "channel"), null);
                boolean sends = false, full = false;
                for (SiteScript.Step s : steps) {
                    if (s.xml != null) sends = true;
                    if (s.xml != null && s.xml.contains("<gamefull")) full = true;
                }
                inGame = sends && !full;
                run(r, steps);
            } else if (element.equals("key")) {
                play(r, "key " + attr(payload, "code"), "key *");
            } else if (element.equals("message") && payload.contains("<formresponse")) {
                play(r, "form", null);
            } else if (element.equals("ping")) {
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
                sendFromSitePc(r, "<ping data='" + attr(payload, "data") + "' time='" + time + "'/>");
            }
        }

        /** Plays the next answer for trigger (or for fallback); false when the script has none. */
        private boolean play(Room r, String trigger, String fallback) {
            if (script.answersFor(trigger).isEmpty() && (fallback == null || script.answersFor(fallback).isEmpty())) return false;
            run(r, next(trigger, fallback));
            return true;
        }

        private List<SiteScript.Step> next(String trigger, String fallback) {
            List<List<SiteScript.Step>> list = script.answersFor(trigger);
            if (list.isEmpty() && fallback != null) {
                trigger = fallback;
                list = script.answersFor(fallback);
            }
            if (list.isEmpty()) return Collections.emptyList();
            int k = turns.containsKey(trigger) ? turns.get(trigger) : 0;
            turns.put(trigger, k + 1);
            return list.get(Math.min(k, list.size() - 1));
        }

        private void run(Room r, List<SiteScript.Step> steps) {
            for (SiteScript.Step s : steps) {
                if (s.xml != null) {
                    sendFromSitePc(r, s.xml);
                } else {
                    try {
                        Thread.sleep(s.delayMs);
                    } catch (InterruptedException e) {
                        return; // connection closed
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- XML bits

    private static final Pattern FIRST_ELEMENT = Pattern.compile("<\\s*([A-Za-z_][\\w.-]*)");

    /** The text inside <body ...>...</body>, trimmed; the whole message when there is no body. */
    static String payloadOf(String msg) {
        int b = msg.indexOf("<body");
        int start = b >= 0 ? msg.indexOf('>', b) + 1 : 0;
        int end = msg.lastIndexOf("</body>");
        if (start <= 0 || end < start) return msg.trim();
        return msg.substring(start, end).trim();
    }

    static String firstElement(String xml) {
        Matcher m = FIRST_ELEMENT.matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** An attribute's value (first occurrence, quoted with ' or "), or "". */
    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(['\"])(.*?)\\1").matcher(xml);
        return m.find() ? m.group(2) : "";
    }
}
