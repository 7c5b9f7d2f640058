/*
 * Wraps a raw message string; a null input is replaced with fixed text, so message() never returns
 * null.
 */
package com.cymedex.android.mobileplaymaker.Messages;

public class Message_Unknown {
	private String msg;
	//---------------------------------------------------------------------------------------------
	public Message_Unknown(String msg) {
		this.msg = (msg == null) ?  "Null Message!" : msg;
	}
	public String message() { return msg; }
}
