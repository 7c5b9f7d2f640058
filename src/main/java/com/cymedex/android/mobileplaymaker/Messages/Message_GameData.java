package com.cymedex.android.mobileplaymaker.Messages;

import com.cymedex.android.mobileplaymaker.BTLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Message_GameData extends Message_Ingame
{
	private static String TAG = "Message_GameData";
	public	String		xmlString;
	public	char[]		data;
	private StringBuffer	accumulator;
	
	public Message_GameData(String msg)
	{
		super();
		data = null;
		accumulator = new StringBuffer();
		xmlString = msg;
		accumulator.setLength(0);
		parseMsg(msg);
	}
	
	private void parseMsg(String msgIn)
	{
		// Generate an "xml" version of the string received 
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try
		{
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource();
			input.setCharacterStream(new StringReader(msgIn));
			sp.parse(input, this);
		}
		catch (MyStopException e)
		{

		}
		catch (SAXException ex)
		{
			BTLog.e(false, TAG, ex.getMessage());
		}
		catch (ParserConfigurationException ex)
		{
			BTLog.e(false, TAG, ex.getMessage());
		}
		catch (IOException ex)
		{
			BTLog.e(false, TAG, ex.getMessage());
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException
	{
		if (length == 0)	return;
	
		// Stop processing to speed things up...
		try {
			// Convert the string hex values into byte values in a char array.
			data = convertHexStringToBytes(String.copyValueOf(ch, start, length).toCharArray(), length);
			// Place the text into the accumulator buffer.
			accumulator.append(ch, start, length);
		    throw new MyStopException("stop");
		}
		catch (MyStopException ex)
		{
		    throw ex;
		}
	}
	  
    /*
     * helper function to takes a text string in the form of either of "0123456789ABCDEF",
     * or "0123456789abcdef", and turns it into a byte array. 
     */
	char[] convertHexStringToBytes(char[] src, int len) throws MyStopException
	{
		int count = Math.min(len, src.length);
		char[] dst = new char[count/2];
		int numBytes = 0;

		for (int i = 0; i + 1 < count; i += 2)
		{
			String tempHex = String.copyValueOf(src, i, 2);
			int tempInt;
			
			try 
			{
				tempInt = Integer.parseInt(tempHex, 16);
			}
			catch(NumberFormatException ex)
			{
				BTLog.e(false, TAG, ex.getMessage() + " -- Bad XML: " + xmlString);
				data = null;
		        throw new MyStopException("stop");
			}

			dst[numBytes] = (char)tempInt;
			numBytes++;
		}
		return dst;
	}
	  
   private class MyStopException extends SAXException
	{
		private static final long serialVersionUID = 1L;
		public MyStopException(String string)
		{
			super(string);
		}
	}
   
}
