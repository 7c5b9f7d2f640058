/*
 * Holds a game's descriptive attributes in a string map, filled either from parsed XML attributes
 * through initWithDictionary or by one of three static factories with fixed values. gameKey joins
 * type, subtype and deriv with hyphens into a lookup string, and gameName reads the name entry.
 * Both only read the map, so an instance made by the public constructor stays empty until
 * initWithDictionary runs.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import java.util.HashMap;

import org.xml.sax.AttributeList;

public class Message_GameSelected {
	private HashMap<String,String> gameAttrDict = new HashMap<String,String>();

	public Message_GameSelected() {}
	/**
	 * Used only by the static factories, whose freshly built map replaces the empty default.
	 */
	private Message_GameSelected ( HashMap<String,String>  gameAttrDict) {
		this.gameAttrDict = gameAttrDict;
	}
	
	//---------------------------------------------------------------------------------------------
	public void initWithDictionary(AttributeList attributes) {	
		// AttributeList.getValue returns null for a missing attribute, so an absent one is stored
		// as a null entry.
		gameAttrDict.put("name", attributes.getValue("name"));
		gameAttrDict.put("type", attributes.getValue("type"));
		gameAttrDict.put("subtype", attributes.getValue("subtype"));
		gameAttrDict.put("deriv", attributes.getValue("deriv"));
	}

	//---------------------------------------------------------------------------------------------
	public static Message_GameSelected getSupportedTriviaGame() {
		HashMap<String,String> game0Map = new HashMap<String,String>();
		game0Map.put("name","Countdown");
		game0Map.put("type","1");
		game0Map.put("subtype","4");
		game0Map.put("deriv","63");

		return new Message_GameSelected( game0Map );
	}

	//---------------------------------------------------------------------------------------------
	public static Message_GameSelected getSupportedHoldemGame() {
		HashMap<String,String> game0Map = new HashMap<String,String>();
		game0Map.put("name","Texas Holdem");
		game0Map.put("type","9");	
		game0Map.put("subtype", "4");
		game0Map.put("deriv","0");
		
		return new Message_GameSelected( game0Map );
	}

	//---------------------------------------------------------------------------------------------
	public static Message_GameSelected getUnsupportedGame() {
		HashMap<String,String> game0Map = new HashMap<String,String>();
		game0Map.put("name","Unsupported");
		game0Map.put("type","1");
		game0Map.put("subtype", "4");
		game0Map.put("deriv","99999");
		
		return new Message_GameSelected( game0Map );
	}
	
	//---------------------------------------------------------------------------------------------
	public String gameKey() {
		String key = "";

		String typeStr = gameAttrDict.get("type");
		String subTypeStr = gameAttrDict.get("subtype");
		String derivStr = gameAttrDict.get("deriv");
		// All three parts must be non-null or the key is empty; for example getSupportedHoldemGame
		// yields 9-4-0 and getSupportedTriviaGame yields 1-4-63.
		if ( typeStr != null && 
				subTypeStr != null && 
				derivStr != null ) {
			key = typeStr + "-" + subTypeStr + "-" + derivStr;
		}
		return key;
	}
	public String gameName() {
		return gameAttrDict.get("name");
	}
}
