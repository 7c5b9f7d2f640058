/*
 * Builds a list of supported games from a game-list XML message, storing each game as a map of
 * eight string attributes. The public constructor SAX-parses the message with itself as handler.
 * startElement keeps each game element whose type-subtype-deriv key UnsupportedGameFilter accepts,
 * and endElement stops parsing at the closing games tag. The static sample builders make fixed
 * two-entry lists through a private constructor instead of parsing. Callers then read a channel or
 * a game key by list index.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.UnsupportedGameFilter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.Assert;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Message_GameList extends HandlerBase
{
	private static String TAG = "Message_GameList";
	/**
	 * Accepted games in document order; each map holds name, channel, gameid, starttime, endtime,
	 * type, subtype and deriv, and a value is null when the element lacked that attribute.
	 */
	public ArrayList<HashMap<String,String>> gameList;

	public Message_GameList(String msg)
	{
		super();
		gameList = new ArrayList<HashMap<String,String>>(2);
		parseMsg(msg);
	}
	
	/**
	 * Used by the sample builders: the given list is stored as is, with no parsing.
	 */
	private Message_GameList(ArrayList<HashMap<String,String>> gameList)
	{
		super();
		this.gameList = gameList;
	}
	
	/**
	 * Fixed sample entry whose game key is 1-4-87.
	 */
	private static HashMap<String, String> getSupportedTriviaMap()
	{
		HashMap<String, String> game0Map = new HashMap<String,String>();
		game0Map.put("name", "Countdown");
		game0Map.put("channel", "1");
		game0Map.put("gameid", "87");
		game0Map.put("starttime", "");
		game0Map.put("endtime", "");
		game0Map.put("type", "1");
		game0Map.put("subtype", "4");
		game0Map.put("deriv", "87");
		return game0Map;
	}
	
	/**
	 * Fixed sample entry whose game key is 9-4-0.
	 */
	private static HashMap<String, String> getSupportedHoldemMap()
	{
		HashMap<String, String> game0Map = new HashMap<String,String>();
		game0Map.put("name", "Texas Holdem");
		game0Map.put("channel", "1");
		game0Map.put("gameid", "0");
		game0Map.put("starttime", "");
		game0Map.put("endtime", "");
		game0Map.put("type", "9");
		game0Map.put("subtype", "4");
		game0Map.put("deriv", "0");
		return game0Map;
	}
	
	/**
	 * Fixed sample entry named Unsupported whose game key is 1-4-99999.
	 */
	private static HashMap<String, String> getUnsupportedMap()
	{
		HashMap<String, String> game0Map = new HashMap<String,String>();
		game0Map.put("name", "Unsupported");
		game0Map.put("channel", "1");
		game0Map.put("gameid", "87");
		game0Map.put("starttime", "");
		game0Map.put("endtime", "");
		game0Map.put("type", "1");
		game0Map.put("subtype", "4");
		game0Map.put("deriv", "99999");
		return game0Map;
	}
	
	/**
	 * The four sample builders differ only in which fixed maps fill the two positions their names
	 * call Ch1 and Ch2.
	 */
	public static Message_GameList getSampleGameList_Ch1Supported_Ch2Supported()
	{
		ArrayList<HashMap<String,String>> gameList = new ArrayList<HashMap<String,String>>(2);
		gameList.add(getSupportedTriviaMap());
		gameList.add(getSupportedHoldemMap());
		return new Message_GameList(gameList);
	}

	public static Message_GameList getSampleGameList_Ch1Supported_Ch2NotSupported()
	{
		ArrayList<HashMap<String,String>> gameList = new ArrayList<HashMap<String,String>>(2);
		gameList.add(getSupportedTriviaMap());
		gameList.add(getUnsupportedMap());
		return new Message_GameList(gameList);
	}
	
	public static Message_GameList getSampleGameList_Ch1NotSupported_Ch2Supported()
	{
		ArrayList<HashMap<String,String>> gameList = new ArrayList<HashMap<String,String>>(2);
		gameList.add(getUnsupportedMap());
		gameList.add(getSupportedHoldemMap());
		return new Message_GameList(gameList);
	}
	
	public static Message_GameList getSampleGameList_Ch1NotSupported_Ch2NotSupported()
	{
		ArrayList<HashMap<String,String>> gameList = new ArrayList<HashMap<String,String>>(2);
		gameList.add(getUnsupportedMap());
		gameList.add(getUnsupportedMap());
		return new Message_GameList(gameList);
	}
	
	/**
	 * A parse error leaves gameList holding the games added before the error.
	 */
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
			// The stop from endElement is caught above as a normal end; other SAX errors are only
			// logged here.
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
	
	  /**
	   * Runs for every element, not only game elements; the type attribute is checked first and
	   * counts as 1 when absent.
	   */
	  @Override
	  public void startElement(String name, AttributeList attributes) throws SAXException
	  {
		  String typeStr = attributes.getValue("type");
		  if (typeStr == null)
			  typeStr = "1";
		  
		  Integer type = Integer.parseInt(typeStr);
		  
		  // Elements with type 0 are skipped whatever their name.
		  if (type == 0)
			  return;
		  
		  if (name.equals("game"))
		  {
			  // An element missing type, subtype or deriv produces the empty key, which is then
			  // passed to the filter as is.
			  if(UnsupportedGameFilter.isSupportedKey(gameKeyForAttrDict(attributes)))
			  {
				  // Copies the eight attributes into a fresh map for each accepted game.
				  HashMap<String, String> attrDict = new HashMap<String,String>();
				  attrDict.put("name", attributes.getValue("name"));
				  attrDict.put("channel", attributes.getValue("channel"));
				  attrDict.put("gameid", attributes.getValue("gameid"));
				  attrDict.put("starttime", attributes.getValue("starttime"));
				  attrDict.put("endtime", attributes.getValue("endtime"));
				  attrDict.put("type", attributes.getValue("type"));
				  attrDict.put("subtype", attributes.getValue("subtype"));
				  attrDict.put("deriv", attributes.getValue("deriv"));
				  gameList.add(attrDict);
			  }
		  }
	  }

	  /**
	   * Closing the games element ends parsing through MyStopException, so nothing after it is
	   * read.
	   */
	  @Override
	  public void endElement(String name) throws SAXException
	  {
		  if (name.equals("games"))
		  {
			  throw new MyStopException("stop");
		  }
	  }
	  
	/**
	 * Parses each value as an integer before joining, so "04" becomes 4; for example type 9,
	 * subtype 4, deriv 0 give "9-4-0".
	 */
	private String gameKeyForAttrDict(final AttributeList attrDict)
	{
		Integer type = (attrDict.getValue("type") != null) ? Integer.parseInt(attrDict.getValue("type")) : null;
		Integer subtype = (attrDict.getValue("subtype") != null) ? Integer.parseInt(attrDict.getValue("subtype")) : null;
		Integer deriv = (attrDict.getValue("deriv") != null) ? Integer.parseInt(attrDict.getValue("deriv")) : null;
		
		if (type != null && subtype != null && deriv != null)
			return String.format("%d-%d-%d", type, subtype, deriv);
		
		// Missing any of the three attributes gives the empty key.
		return "";
	}
	  
	/**
	 * Expects an index below the list size and a channel that parses as an integer; each Assert
	 * throws when its condition is false.
	 */
	public int getChannelForIndex(int i)
	{
		Assert.assertTrue("index out of range", i<gameList.size());
		HashMap<String,String> attrDict = gameList.get(i);
		Assert.assertTrue("attrDict is nil", attrDict!=null);
		String channel = attrDict.get("channel");
		Assert.assertTrue("channel is nil", channel!=null);
		return Integer.parseInt(channel);
	}
	
	/**
	 * Unlike getChannelForIndex, an index at or past the end or a null entry gives the empty key
	 * instead of failing.
	 */
	public String getGameKeyForIndex(int i)
	{
		if (i >= gameList.size())
			return "";
		
		HashMap<String,String> attrDict = gameList.get(i);
		if (attrDict == null)
			return "";
		
		return getGameKeyForAttrDict(attrDict);
	}
	  
	 /**
	  * Joins the stored strings unchanged; the Holdem sample map, for example, gives "9-4-0".
	  */
	 private String getGameKeyForAttrDict(final HashMap<String,String> attrDict)
	 {
		 String type = attrDict.get("type");
		 String subtype = attrDict.get("subtype");
		 String deriv = attrDict.get("deriv");
		 
		 if (type != null && subtype != null && deriv != null)
			 return type + "-" + subtype + "-"+ deriv;
		 else
			 return "";
	 }
	 
	 /**
	  * Stop signal thrown by endElement and caught without logging in parseMsg.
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
