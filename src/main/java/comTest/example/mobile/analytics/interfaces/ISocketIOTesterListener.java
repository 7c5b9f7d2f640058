/*
 * Callbacks reporting a socket test run: the finished TestResult, integer status updates, error
 * text and connection changes.
 */
package comTest.example.mobile.analytics.interfaces;

import comTest.example.mobile.analytics.models.TestResult;

public interface ISocketIOTesterListener {
    void onSocketIOTestCompleted(TestResult test);
    void onSocketIOStatusUpdate(int statusCode);
    void onSocketIOError(String message);
    void onSocketIOConnected();
    void onSocketIODisconnected();
}
