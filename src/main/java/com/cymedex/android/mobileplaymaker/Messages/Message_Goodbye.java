/*
 * Holds no state; its only member is a public no-argument constructor.
 */
package com.cymedex.android.mobileplaymaker.Messages;

public class Message_Goodbye {
	public Message_Goodbye() {}
}
