/*
 * Holds no state; it has only a public no-argument constructor.
 */
package com.cymedex.android.mobileplaymaker.Messages;

public class Message_Ping {
	public Message_Ping() {
	}
}
