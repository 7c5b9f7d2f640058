// Stand-in for the SmartFox 1.x Java client library, written from this app's calls; not the vendor's code.
package it.gotoandplay.smartfoxclient;

import it.gotoandplay.smartfoxclient.data.Room;
import it.gotoandplay.smartfoxclient.data.SFSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TCP client of the game server stand-in (standin.gameserver.GameServer).
 *
 * Wire format: one JSON object per line (UTF-8, ends with '\n'); its field "t" names the kind.
 * Client to server:
 *   {"t":"login","zone":Z,"name":N,"pwd":P}          {"t":"logout"}
 *   {"t":"join","room":NAME,"pwd":P,"spectator":B,"dontLeave":B,"oldRoom":ID}   {"t":"leave","room":ID}
 *   {"t":"pub","msg":TEXT,"room":ID}                  {"t":"prv","msg":TEXT,"to":USERID,"room":ID}
 *   {"t":"xt","ext":E,"cmd":C,"params":[..] or {..},"room":ID}
 * Server to client, and the event each one fires:
 *   {"t":"login","success":B,"id":USERID,"name":N}          onLogin {success}
 *   {"t":"logout"}                                            onLogout
 *   {"t":"rooms","rooms":[{"id":ID,"name":NAME},..]}         onRoomListUpdate (room table replaced first)
 *   {"t":"join","room":{"id":ID,"name":NAME}}                 onJoinRoom {room} (activeRoomId set first)
 *   {"t":"joinError","error":E}                               onJoinRoomError {error}
 *   {"t":"left","room":ID}                                    (no event; clears activeRoomId/activeRoom if ID)
 *   {"t":"pub" or "prv","msg":TEXT,"from":USERID,"room":ID}   onPublicMessage / onPrivateMessage
 *                                                             {message (String), userId (Integer)}
 *   {"t":"xt","data":{..}}                                    onExtensionResponse {dataObj (SFSObject)}
 * Connection events: onConnection {success}, onConnectionLost when the socket closes.
 * Events are dispatched on the reader thread; only onConnection for a failed connect (or for
 * connect() while already connected) comes on the caller's thread. A successful login also sets
 * myUserId/myUserName; logout and a lost socket set myUserId and activeRoomId back to -1.
 */
public class SmartFoxClient {
    public int myUserId = -1;
    public String myUserName;
    public int activeRoomId = -1;

    private final boolean debug;
    private final Map<String, List<ISFSEventListener>> listeners = new ConcurrentHashMap<String, List<ISFSEventListener>>();
    private volatile Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private volatile Room activeRoom;

    private final Object connectLock = new Object();
    private final Object writeLock = new Object();
    private volatile Socket socket;
    private volatile Writer out;
    private volatile boolean connected;

    public SmartFoxClient(boolean debug) {
        this.debug = debug;
    }

    // ---------------------------------------------------------------- connection

    /** Connects (blocking, 10 s timeout). The result is reported only through "onConnection". */
    public void connect(String host, int port) {
        synchronized (connectLock) {
            if (connected) {
                dispatch("onConnection", new SFSObject().put("success", true));
                return;
            }
            final Socket s = new Socket();
            final BufferedReader in;
            try {
                s.connect(new InetSocketAddress(host, port), 10000);
                s.setTcpNoDelay(true);
                in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                closeQuietly(s);
                dispatch("onConnection", new SFSObject().put("success", false));
                return;
            }
            socket = s;
            connected = true;
            Thread reader = new Thread(new Runnable() {
                public void run() { readLoop(s, in); }
            }, "SmartFoxClient-reader");
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** Never blocks. */
    public boolean isConnected() {
        return connected;
    }

    /** Closes the socket; the reader then reports onConnectionLost. */
    public void disconnect() {
        Socket s = socket;
        if (s != null) closeQuietly(s);
    }

    // ---------------------------------------------------------------- requests

    public void login(String zone, String name, String pwd) {
        send(msg("login").with("zone", zone).with("name", name).with("pwd", pwd));
    }

    public void logout() {
        send(msg("logout"));
    }

    public void joinRoom(String name, String pwd, boolean isSpectator, boolean dontLeave, int oldRoomId) {
        send(msg("join").with("room", name).with("pwd", pwd).with("spectator", isSpectator)
                .with("dontLeave", dontLeave).with("oldRoom", oldRoomId));
    }

    public void leaveRoom(int roomId) {
        send(msg("leave").with("room", roomId));
    }

    public void sendPublicMessage(String message, int roomId) {
        send(msg("pub").with("msg", message).with("room", roomId));
    }

    public void sendPrivateMessage(String message, int recipientUserId, int roomId) {
        send(msg("prv").with("msg", message).with("to", recipientUserId).with("room", roomId));
    }

    public void sendXtMessage(String extName, String cmd, String[] params) {
        JSONArray a = new JSONArray();
        if (params != null) for (String p : params) a.put(p);
        send(msg("xt").with("ext", extName).with("cmd", cmd).with("params", a).with("room", activeRoomId));
    }

    public void sendXtMessage(String extName, String cmd, JSONObject params, int roomId) {
        send(msg("xt").with("ext", extName).with("cmd", cmd)
                .with("params", params != null ? params : new JSONObject()).with("room", roomId));
    }

    // ---------------------------------------------------------------- room table

    public Map<Integer, Room> getAllRooms() {
        return Collections.unmodifiableMap(rooms);
    }

    /** From the local room table; null if unknown. */
    public Room getRoomByName(String name) {
        if (name == null) return null;
        for (Room r : rooms.values()) {
            if (name.equals(r.getName())) return r;
        }
        return null;
    }

    /** Null before a join. */
    public Room getActiveRoom() {
        return activeRoom;
    }

    // ---------------------------------------------------------------- listeners

    public void addEventListener(String event, ISFSEventListener listener) {
        List<ISFSEventListener> list = listeners.get(event);
        if (list == null) {
            synchronized (listeners) {
                list = listeners.get(event);
                if (list == null) {
                    list = new CopyOnWriteArrayList<ISFSEventListener>();
                    listeners.put(event, list);
                }
            }
        }
        list.add(listener);
    }

    public void removeEventListener(String event, ISFSEventListener listener) {
        List<ISFSEventListener> list = listeners.get(event);
        if (list == null) return;
        for (ISFSEventListener l : list) {
            if (l == listener) {
                list.remove(l);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- internals

    private void readLoop(Socket s, BufferedReader in) {
        dispatch("onConnection", new SFSObject().put("success", true));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (debug) System.out.println("[SmartFoxClient] <- " + line);
                if (line.trim().isEmpty()) continue;
                try {
                    handle(new JSONObject(line));
                } catch (JSONException e) {
                    System.out.println("[SmartFoxClient] bad line from server: " + line);
                }
            }
        } catch (IOException e) {
            if (debug) System.out.println("[SmartFoxClient] read ended: " + e);
        }
        closeQuietly(s);
        if (socket == s) { // not for a socket that a later connect() replaced
            connected = false;
            resetSession();
            dispatch("onConnectionLost", new SFSObject());
        }
    }

    private void handle(JSONObject m) throws JSONException {
        String t = m.optString("t");
        if (t.equals("login")) {
            boolean ok = m.optBoolean("success");
            if (ok) {
                myUserId = m.optInt("id", -1);
                myUserName = m.optString("name");
                activeRoomId = -1;
                activeRoom = null;
            }
            dispatch("onLogin", new SFSObject().put("success", ok));
        } else if (t.equals("logout")) {
            resetSession();
            dispatch("onLogout", new SFSObject());
        } else if (t.equals("rooms")) {
            Map<Integer, Room> table = new LinkedHashMap<Integer, Room>();
            JSONArray a = m.optJSONArray("rooms");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject r = a.getJSONObject(i);
                table.put(r.getInt("id"), new Room(r.getInt("id"), r.getString("name")));
            }
            rooms = table;
            dispatch("onRoomListUpdate", new SFSObject());
        } else if (t.equals("join")) {
            JSONObject r = m.getJSONObject("room");
            Room room = rooms.get(r.getInt("id"));
            if (room == null) room = new Room(r.getInt("id"), r.getString("name"));
            activeRoom = room;
            activeRoomId = room.getId();
            dispatch("onJoinRoom", new SFSObject().put("room", room));
        } else if (t.equals("joinError")) {
            dispatch("onJoinRoomError", new SFSObject().put("error", m.optString("error")));
        } else if (t.equals("left")) {
            int id = m.optInt("room", -1);
            if (id == activeRoomId) {
                activeRoomId = -1;
                activeRoom = null;
            }
        } else if (t.equals("pub") || t.equals("prv")) {
            SFSObject p = new SFSObject().put("message", m.optString("msg"))
                    .put("userId", Integer.valueOf(m.optInt("from", -1)));
            dispatch(t.equals("pub") ? "onPublicMessage" : "onPrivateMessage", p);
        } else if (t.equals("xt")) {
            JSONObject data = m.optJSONObject("data");
            dispatch("onExtensionResponse", new SFSObject()
                    .put("dataObj", SFSObject.fromJson(data != null ? data : new JSONObject())));
        } else if (debug) {
            System.out.println("[SmartFoxClient] unknown message kind: " + t);
        }
    }

    private void resetSession() {
        myUserId = -1;
        activeRoomId = -1;
        activeRoom = null;
    }

    private void dispatch(String event, SFSObject params) {
        List<ISFSEventListener> list = listeners.get(event);
        if (list == null) return;
        SFSEvent evt = new SFSEvent(event, params);
        for (ISFSEventListener l : list) {
            try {
                l.handleEvent(evt);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes one line; a failed write closes the socket (the reader then reports the loss). */
    private void send(Msg m) {
        // Each request goes out as one JSON object and a '\n' in UTF-8, so this stub can only talk
        // to the line-based test game server. The SmartFox 1.x client instead sends the server's
        // XML messages, each ended by a zero byte.
        String line = m.toString();
        synchronized (writeLock) {
            Writer w = out;
            if (!connected || w == null) {
                if (debug) System.out.println("[SmartFoxClient] not connected, dropped: " + line);
                return;
            }
            if (debug) System.out.println("[SmartFoxClient] -> " + line);
            try {
                w.write(line);
                w.write('\n');
                w.flush();
            } catch (IOException e) {
                Socket s = socket;
                if (s != null) closeQuietly(s);
            }
        }
    }

    private static Msg msg(String kind) {
        return new Msg().with("t", kind);
    }

    /** A JSONObject whose put does not throw checked exceptions. */
    private static class Msg extends JSONObject {
        Msg with(String key, Object value) {
            try {
                put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
