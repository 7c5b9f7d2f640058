/*
 * Holds no state; its only member is a public no-argument constructor.
 */
package com.cymedex.android.mobileplaymaker.Messages;

public class Message_Welcome {
	public Message_Welcome() {}
}
