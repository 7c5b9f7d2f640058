/*
 * Checked SAX exception that getObjectFromMsg treats as a normal early stop, not a failure.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import org.xml.sax.SAXException;

public class MessageStopException extends SAXException
{
	private static final long serialVersionUID = 1L;
	
	public MessageStopException(String string)
	{
		super(string);
	}
}
