/*
 * Pairs a socket event name with an untyped payload and the epoch-millisecond time the object was
 * built.
 */
package comTest.example.mobile.analytics.models;

import java.util.Date;

public class SocketMessage {
    public String EventId;
    public long Timestamp;
    public Object ObjArray;

    public SocketMessage(String eventId, Object msg) {
        Timestamp = new Date().getTime();
        EventId = eventId;
        ObjArray = msg;
    }
}
