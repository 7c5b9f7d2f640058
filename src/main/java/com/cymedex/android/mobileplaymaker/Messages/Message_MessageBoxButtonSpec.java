/*
 * Holds one message-box button's label and key code, filled in by Message_MessageBox during
 * parsing.
 */
package com.cymedex.android.mobileplaymaker.Messages;

public class Message_MessageBoxButtonSpec {
	private String text;
	/**
	 * Stays -1 when no keycode element sets it.
	 */
	private int keyCode = -1;

	//////////////////////////////////////	
	public void setText( String chars ) {
		text = chars;
	}

	//////////////////////////////////////	
	public String getText( ) {
		return text;
	}

	//////////////////////////////////////	
	public void setKeyCode( int code ) {
		keyCode = code;
	}

	//////////////////////////////////////	
	public int getKeyCode( ) {
		return keyCode;
	}


	//---------------------------------------------------------------------------------------------
	@Override 
	public String toString() {
		return  String.format("text:%s keyCode:%d",
				text, keyCode );
	}
}
