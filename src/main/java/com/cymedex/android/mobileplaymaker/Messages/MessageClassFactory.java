/*
 * Turns one received XML message string into a typed message object by SAX-parsing it with itself
 * as the handler. getObjFromMsg stores the raw string; startElement then checks each opening tag
 * until it recognizes one, creates the matching message object and throws MyStopException to end
 * parsing early. getObjectFromMsg catches that stop, maps other failures to Message_Unknown, and
 * returns Message_Unknown with the raw text when no tag matched. The shared instance also keeps
 * ping send and receive times keyed by ping number.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import android.util.Log;
import android.util.SparseArray;

import com.cymedex.android.mobileplaymaker.BTLog;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MessageClassFactory extends HandlerBase
{
	/**
	 * Single shared instance created when the class loads; every call to getObjFromMsg shares its
	 * messageObj and message fields.
	 */
	private static MessageClassFactory inst = new MessageClassFactory();
	private static String TAG = "MessageClassFactory";
	private Object messageObj = null;
	private String message = null;
	/**
	 * Ping number to time in milliseconds, filled by setPingSent; a repeated index overwrites the
	 * earlier time.
	 */
	private SparseArray<Long> pingSent = new SparseArray<Long>();
	/**
	 * Ping number to receive time in milliseconds since local midnight, filled by startElement for
	 * ping elements that carry a time attribute.
	 */
	private SparseArray<Long> pingReceived = new SparseArray<Long>();
	
	public static MessageClassFactory GetSharedInstance()
	{
		return inst;
	}
	
	private MessageClassFactory()
	{
		inst = this;
	}
	
	/**
	 * Returns 0 for a ping number with no recorded time.
	 */
	public long getPingReceived(int index)
	{
		Long l = pingReceived.get(index);
		return (l != null) ? l : 0;
	}
	
	public int getPingReceivedSize()
	{
		return pingReceived.size();
	}
	
	public void setPingSent(int index, long value)
	{
		pingSent.put(index, value);
	}
	
	public long getPingSent(int index)
	{
		Long l = pingSent.get(index);
		return (l != null) ? l : 0;
	}
	
	public int getPingSentSize()
	{
		return pingSent.size();
	}
	
	public Object getObjFromMsg(String str)
	{
		// Kept in a field so startElement can pass the raw text to the message constructors.
		message = str;
		return getObjectFromMsg(str);
	}
	
	private Object getObjectFromMsg(String message)
	{
		// Reset so a result from an earlier call is never returned for this one.
		messageObj = null;
		
		// Only logs; parsing is the same either way.
		if (message.contains("formname"))
		{
			Log.v(TAG, "Found formname");
		}

		// Generate an "xml" version of the string received 
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try 
		{
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource();
			input.setCharacterStream(new StringReader(message));
			sp.parse(input, this);
		}
		catch (MyStopException ex)
		{
			// A stop means the type was found and messageObj already holds the result, so only the
			// stop text is logged.
			BTLog.i(false, TAG, ex.getMessage());
		}
		catch (NullPointerException e)
		{
			BTLog.e(false, TAG, "Null Pointer Exception");
			// A NullPointerException during parsing replaces any result with Message_Unknown
			// carrying the raw message.
			messageObj = new Message_Unknown("Null Pointer Exception with msg:\n" + message);
		}
		catch (MessageStopException ex)
		{
			// Treated like MyStopException: whatever messageObj holds is kept.
			BTLog.i(false, TAG, ex.getMessage());
		}
		catch (Exception ex)
		{
			BTLog.e(false, TAG, ex.getMessage());
			// Any other failure, such as malformed XML, yields Message_Unknown with the raw text.
			messageObj = new Message_Unknown("Exception with msg:\n" + message);
		}
		
		// If the document ended without a recognized tag, the raw text comes back as
		// Message_Unknown.
		return (messageObj != null) ? messageObj : new Message_Unknown(message);
	}
	// ------------------------------------------------------
	
	// Stops the parser as soon as the message type is recognized.
	  @Override
	  public void startElement(String name, AttributeList attributes) throws SAXException
	  {
		  
			// The first recognized element in the document decides the type; unrecognized elements
			// let parsing go on to the next element.
			if (name.equals("text")) // it's text
			{
				messageObj = new Message_GameData(message);
				BTLog.i(true, TAG, "Received: Message_GameData");
				throw new MyStopException("stop");
			}
			else if (name.equals("messagebox"))	// it's an activity message
			{
				messageObj = new Message_MessageBox(message);
				BTLog.i(true, TAG, "Received: Message_MessageBox");
				throw new MyStopException("stop");
			}
			else if (name.equals("games")) // it's a game list
			{
				messageObj = new Message_GameList(message);
				BTLog.i(true, TAG, "Received: Message_GameList");
				throw new MyStopException("stop");
			}
			else if (name.equals("game")) // it's a game selected
			{
				// Built from the element's attributes rather than from the raw string.
				messageObj = new Message_GameSelected();
				((Message_GameSelected)messageObj).initWithDictionary(attributes);
				BTLog.i(true, TAG, "Received: Message_GameSelected");
				throw new MyStopException("stop");
			}
			else if (name.equals("welcome")) // it's a welcome message
			{
				messageObj = new Message_Welcome();
				BTLog.i(true, TAG, "Received: Message_Welcome");
				throw new MyStopException("stop");
			}
			else if (name.equals("gamefull")) // it's a game full
			{
				messageObj = new Message_GameFull();
				BTLog.i(true, TAG, "Received: Message_GameFull");
				throw new MyStopException("stop");
			}
			else if (name.equals("goodbye")) // it's a goodbye message
			{
				messageObj = new Message_Goodbye();
				BTLog.i(true, TAG, "Received: Message_Goodbye");
				throw new MyStopException("stop");
			}
			else if (name.equals("ping")) // it's a ping message
			{
				messageObj = new Message_Ping();
				// The receive time is stored only when a time attribute is present; the data
				// attribute gives the ping number and must parse as an integer.
				String timeReceived = attributes.getValue("time");
				if (timeReceived != null)
				{
					Calendar c = Calendar.getInstance();
					// Milliseconds since local midnight; for example 01:02:03.004 gives 3600000 +
					// 120000 + 3000 + 4 = 3723004.
					long timet = c.get(Calendar.HOUR_OF_DAY)*1000*60*60 + c.get(Calendar.MINUTE)*1000*60 + c.get(Calendar.SECOND)*1000 + c.get(Calendar.MILLISECOND);
					pingReceived.put(Integer.parseInt(attributes.getValue("data")), timet);
					Log.i(TAG, "Received: Message_Ping: ping #" + attributes.getValue("data") + " - Time: " + timeReceived);
				}
				// A ping always stops parsing, whether or not a time was stored.
				throw new MyStopException("stop");
			}
			else if (name.equals("shorts")) // it's a shorts sync message
			{
				messageObj = new Message_Shorts(message, attributes);
				BTLog.i(true, TAG, "Received: Message_Shorts");
				throw new MyStopException("stop");
			}
			else if (name.equals("form")) // it's a form
			{
				// Only a form named createteam is recognized; other forms do not stop parsing, so
				// later elements are still examined.
				String formname = attributes.getValue("formname");
				if (formname != null)
				{
					if (formname.equals("createteam"))
					{
						messageObj = new Message_LiveTeamPrompt(message);
						BTLog.i(true, TAG, "Received: Message_LiveTeamPrompt");
						throw new MyStopException("stop");
					}
				}
			}
	      else if (name.equals("termGame"))
	      {
	    	  messageObj = new Message_TermGame(message);
	    	  BTLog.i(true, TAG, "Received: Message_TermGame");
	    	  throw new MyStopException("stop");
	      }
	  }

	  
	/**
	 * Stop signal thrown by startElement; as a SAXException it leaves the parser and is caught in
	 * getObjectFromMsg.
	 */
	private class MyStopException extends SAXException
	{
		private static final long serialVersionUID = 1L;
		public MyStopException(String string)
		{
			super(string);
		}
	}
	
}
