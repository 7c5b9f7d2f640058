/*
 * Reads the name attribute of the video element; the base constructor drives the parse and the
 * closing video tag stops it.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * 	Handles parsing of a Video message.
 * 
 */
public class ShortsContent_Video extends ShortsContent {

	/**
	 * Has no initializer, so the value set while the super constructor parses is kept; it stays
	 * null when the name attribute is absent.
	 */
	private String videoName; // Video name parsed from xml/video
	
	//*******************************************************************	
	
	public ShortsContent_Video(final String msg, AttributeList attributes) throws SAXException {
				
		super(msg, attributes);
	}
	
	public String videoName() {		
		return videoName;
	}
		
	@Override
	public void startElement(final String name, final AttributeList attributes) throws SAXException {
		
		super.startElement(name, attributes);
		
		if (name.equals("video")) {
			videoName = attributes.getValue("name");
		}
	}
	
	@Override
	public void endElement(final String name) throws SAXException {
		
		if (name.equals("video")) {
			throw new MessageStopException("stop");
		}

	}
	
	@Override
	public String toString() {
		return "Video:" + videoName;
	}
}
