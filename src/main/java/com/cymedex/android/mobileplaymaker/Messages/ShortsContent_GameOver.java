/*
 * Parses a game-over message, which carries no data. The base constructor runs the whole parse,
 * and the closing gameover tag ends it.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * 	
 * 	A game over message from the server. This is pretty much trivial.
 * 
 */
public class ShortsContent_GameOver extends ShortsContent  {

	//*******************************************************************	
	
	public ShortsContent_GameOver(final String msg, AttributeList attributes) throws SAXException {
				
		super(msg, attributes);

	}
	
	@Override
	public void endElement(final String name) throws SAXException {
		
		super.endElement(name);			
			
		if (name.equals("gameover")) {			
			// The base parse catches this stop, so the constructor returns normally.
			throw new MessageStopException("stop");
		}

	}

	@Override
	public String toString() {		
		return "GameOver";
	}

}
