/*
 * Empty marker object MessageClassFactory returns for a gamefull element.
 */
package com.cymedex.android.mobileplaymaker.Messages;

public class Message_GameFull
{
	public Message_GameFull()
	{
		super();
	}

}
