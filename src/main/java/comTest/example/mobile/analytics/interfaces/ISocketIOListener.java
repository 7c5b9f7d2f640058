/*
 * Callback contract for a socket connection: incoming SocketMessage events, error text, and
 * connect and disconnect notices.
 */
package comTest.example.mobile.analytics.interfaces;

import comTest.example.mobile.analytics.models.SocketMessage;

public interface ISocketIOListener {
    void onSocketIOMessageReceived(SocketMessage packet);
    void onErrorOccurred(String message);
    void onConnected();
    void onDisconnected();
}
