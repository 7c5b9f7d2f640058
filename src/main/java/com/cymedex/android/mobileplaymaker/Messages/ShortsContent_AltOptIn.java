package com.cymedex.android.mobileplaymaker.Messages;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * 	We encounter this content message when we receive a request from the server for information
 *	from the user.  
 */
public class ShortsContent_AltOptIn extends ShortsContent {
	
	private int minAge = -1;

	// Target questions for this object, i.e. call-out pairs, such as:
	//  <question1>If you own a Bone, will you lend me a dog?</question1>
	//	<question2>If you are a Clump of Dirt, can you deliver a message to your friend, Mr. Rock?</question2>
	
	private String question1;  
	/**
	 * Neither question field has an initializer. Both are set during parsing inside super(), and
	 * an initializer would reset them afterwards.
	 */
	private String question2;  

	//*******************************************************************
	
	public ShortsContent_AltOptIn(final String msg, AttributeList attributes) throws SAXException {
				
		super(msg, attributes);
			
		// Read from the caller's attributes after the body has parsed. A missing or non-numeric
		// value throws NumberFormatException rather than SAXException.
		minAge 	= Integer.parseInt(attributes.getValue("minage"));
		testInt("minage", minAge, 0, Integer.MAX_VALUE); 
		
	}
	
	public final String question1() {
		return question1;
	}
	
	public final String question2() {
		return question2;
	}
	
	public final int minAge() {
		return minAge;
	}
	
	@Override
	public void endElement(final String name) throws SAXException {
		
		super.endElement(name);			
			
		// Both questions are set by their own end tags, which must come before </altoptin>.
		if (name.equals("altoptin")) {			

			testString("question1", question1);	
			testString("question2", question2);	
			
			throw new MessageStopException("stop");
		}
		else if (name.equals("question1")) {
			question1 = elementString;				
		}
		else if (name.equals("question2")) {
			question2 = elementString;			
		}

	}
	
	@Override
	public String toString() {		
		return "OptIn: minAge:" + minAge
				 + "question1:" 	+ question1 
				 + " " 
				 + "question2:" 	+ question2; 
	}

}
