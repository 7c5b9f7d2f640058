// Stand-in for the old socket.io Java client API (io.socket.SocketIO), written from this app's calls; not the library's code.
package io.socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The old callback-style client API, handed on to io.socket:socket.io-client 2.x (socket.io
 * protocol v4/v5, as spoken by a socket.io 3.x/4.x server). Reconnection is off: a failed connect
 * or a connection error is reported once through {@link IOCallback#onError}. Every server-sent event,
 * "message" included, goes to {@link IOCallback#on} with no acknowledgement.
 */
public class SocketIO {

    private final String url;
    private Socket socket;

    public SocketIO(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("null url");
        }
        new URL(url);
        this.url = url;
    }

    /** Opens the connection; callbacks arrive on the client library's event thread. */
    public void connect(final IOCallback callback) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            callback.onError(new SocketIOException("bad url: " + url, e));
            return;
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object cause = args.length > 0 ? args[0] : null;
                String message = cause instanceof Throwable ? ((Throwable) cause).getMessage() : String.valueOf(cause);
                callback.onError(new SocketIOException("connect error: " + message,
                        cause instanceof Throwable ? (Throwable) cause : null));
            }
        });
        // Server-sent events: args[0] is the event name, then its arguments.
        socket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.on(String.valueOf(args[0]), null, Arrays.copyOfRange(args, 1, args.length));
            }
        });
        socket.connect();
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    /** Sends event {@code event} with {@code args} (Strings, numbers, JSONObject/JSONArray). */
    public void emit(String event, Object... args) {
        if (socket == null) {
            throw new IllegalStateException("emit before connect");
        }
        socket.emit(event, args);
    }
}
