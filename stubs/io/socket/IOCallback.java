// Stand-in for the old socket.io Java client API (io.socket.SocketIO), written from this app's calls; not the library's code.
package io.socket;

import org.json.JSONObject;

/** Connection and message callbacks of a {@link SocketIO}; called on the client's event thread. */
public interface IOCallback {

    void onDisconnect();

    void onConnect();

    /** Not called: {@link SocketIO} passes "message" events to {@link #on} too. */
    void onMessage(String data, IOAcknowledge ack);

    /** Not called: {@link SocketIO} passes "message" events to {@link #on} too. */
    void onMessage(JSONObject json, IOAcknowledge ack);

    /** Any event emitted by the server; {@code ack} is always null. */
    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
