/*
 * Callbacks for a UDP test run: each TestResult, integer status codes, errors, and completion of
 * all testing.
 */
package comTest.example.mobile.analytics.interfaces;

import comTest.example.mobile.analytics.models.TestResult;

public interface IUDPTesterListener {
    void onUDPTestCompleted(TestResult test);
    void onUDPStatusUpdate(int statusCode);
    void onUDPError(String message);
    void onTestingComplete();
}
