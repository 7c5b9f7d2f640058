// Stand-in for the old socket.io Java client API (io.socket.SocketIO), written from this app's calls; not the library's code.
package io.socket;

/** A connection or protocol error reported through {@link IOCallback#onError}. */
public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
