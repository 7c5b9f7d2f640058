// Stand-in for the old socket.io Java client API (io.socket.SocketIO), written from this app's calls; not the library's code.
package io.socket;

import org.json.JSONObject;

/** Connection and message callbacks of a {@link SocketIO}; called on the client's event thread. */
public interface IOCallback {

    void onDisconnect();

    void onConnect();

    /** A "message" event whose payload is text. */
    void onMessage(String data, IOAcknowledge ack);

    /** A "message" event whose payload is a JSON object. */
    void onMessage(JSONObject json, IOAcknowledge ack);

    /** Any other event emitted by the server; {@code ack} is null unless the server asked for one. */
    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
