/*
 * Callbacks for a UDP receiver: each received Message, or an error description.
 */
package comTest.example.mobile.analytics.interfaces;

import comTest.example.mobile.analytics.models.Message;

public interface IUDPListener {
    void onUDPMessageReceived(Message packet);
    void onErrorOccurred(String message);
}
