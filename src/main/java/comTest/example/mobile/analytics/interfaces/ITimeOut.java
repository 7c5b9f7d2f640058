/*
 * Single callback run when a timeout fires; it carries no data.
 */
package comTest.example.mobile.analytics.interfaces;

public interface ITimeOut {
    void TimeOutOccurred();
}
