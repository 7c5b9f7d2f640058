/*
 * Wraps a received byte buffer with a separately given length and a creation time.
 */
package comTest.example.mobile.analytics.models;

import java.util.Date;

public class Message {
    public byte[] Message;
    public long Timestamp;
    public int Length;

    public Message(byte[] byteArray, int length){
        Message = byteArray;
        // Milliseconds since the epoch, read from the system clock during construction.
        Timestamp = new Date().getTime();
        Length = length;
    }
}
