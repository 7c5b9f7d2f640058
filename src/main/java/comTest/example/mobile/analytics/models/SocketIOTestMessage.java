/*
 * Serializable test payload whose string fields Gson maps to and from the JSON keys content, id
 * and ts.
 */
package comTest.example.mobile.analytics.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SocketIOTestMessage implements Serializable {
    @SerializedName("content")
    public String MessageContent;
    @SerializedName("id")
    public String MessageId;
    @SerializedName("ts")
    public String TimeStamp;
}
