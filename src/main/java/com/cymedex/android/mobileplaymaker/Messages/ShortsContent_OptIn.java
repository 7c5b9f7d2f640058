package com.cymedex.android.mobileplaymaker.Messages;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * 	We encounter this content message when we receive a request from the server for 
 * 	information from the user.  
 */
public class ShortsContent_OptIn extends ShortsContent {
	
	private int minAge = -1;

	// Target question message.
	// ie. <question>Is this a bool level question?</question>
	//
	private String question; 

	//*******************************************************************
	
	public ShortsContent_OptIn(final String msg, AttributeList attributes) throws SAXException {
				
		super(msg, attributes);
			
		// Any negative value fails. A missing or non-numeric attribute throws
		// NumberFormatException instead.
		minAge = Integer.parseInt(attributes.getValue("minage"));
		testInt("minage", minAge, 0, Integer.MAX_VALUE); 

	}
	
	public final String question() {
		return question;
	}
	
	public final int minAge() {
		return minAge;
	}
	
	@Override
	public void endElement(final String name) throws SAXException {
		
		super.endElement(name);			
			
		// The question must be non-empty by now. Without a <question> element it is still null,
		// and the check throws.
		if (name.equals("optin")) {			

			testString("question", question);			
			throw new MessageStopException("stop");
		}
		else if (name.equals("question")) {
			question = elementString;				
		}

	}
	
	@Override
	public String toString() {		
		return "OptIn: minAge:" + minAge
				 + "question:" + question; 
	}

}
