// Stand-in for the old socket.io Java client API (io.socket.SocketIO), written from this app's calls; not the library's code.
package io.socket;

/** Lets a receiver answer an event that asked for an acknowledgement; {@link SocketIO} never passes one. */
public interface IOAcknowledge {

    void ack(Object... args);
}
