/*
 * Parses a message box from XML into a title, a body text and a list of buttons, each a
 * Message_MessageBoxButtonSpec with a label and a key code. The constructor runs a SAX parse with
 * this object as handler. startElement clears the text buffer and opens a button or the list,
 * characters fills the buffer, and endElement stores the buffered text in the field its closing
 * tag names. The closing messagebox tag ends parsing through a private exception; parse errors are
 * logged and leave unset fields null.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import com.cymedex.android.mobileplaymaker.BTLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Message_MessageBox extends Message_Ingame {
	private static String TAG = "Message_MessageBox";

	private String title;
	private String message;
	private List<Message_MessageBoxButtonSpec> buttons;	
	private Message_MessageBoxButtonSpec currentButton;
	/**
	 * Holds the text gathered since the most recent start tag; every start tag clears it, so it
	 * holds an element's own text only for leaf elements.
	 */
	private String elementChars;

	public Message_MessageBox(String msg) {
		parseMsg(msg);
	}

	//---------------------------------------------------------------------------------------------
	private void parseMsg( String msgStr ) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource();
			input.setCharacterStream(new StringReader( msgStr ));

			// The early stop thrown at the closing messagebox tag is caught silently, ahead of the
			// general SAXException branch.
			sp.parse(input, this);
		} catch (MyStopException e) { 	
		} catch (SAXException ex) {
			BTLog.e(false,TAG, ex.getMessage());

		} catch (ParserConfigurationException ex) {
			BTLog.e(false,TAG, ex.getMessage());
		} catch (IOException ex) {
			BTLog.e(false,TAG, ex.getMessage());                        
		}	
	}

	//---------------------------------------------------------------------------------------------
	// Never fetch external entities referenced by an incoming message.
	@Override
	public InputSource resolveEntity( String publicId, String systemId ) throws SAXException {
		return new InputSource(new StringReader(""));
	}

	//---------------------------------------------------------------------------------------------
	public void startElement( String name, AttributeList attributes ) 
			throws SAXException {

		elementChars = "";
		if (name.equals("button")) {
			currentButton = new Message_MessageBoxButtonSpec();
		} else if (name.equals("buttons")) {
			// The list exists only once a buttons element starts, so button elements must sit
			// inside it; without a buttons element, getButtonList returns null.
			buttons = new ArrayList<Message_MessageBoxButtonSpec>();
		}
	}

	//---------------------------------------------------------------------------------------------
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may deliver one text node in several chunks, so chunks are appended rather
		// than assigned.
		elementChars += new String(ch,start,length);
	}

	//---------------------------------------------------------------------------------------------
	public void endElement( String name	) 
			throws SAXException {
		if (name.equals("messagebox")) {
			// We are done...
			throw new MyStopException( "stop" );
		} else if (name.equals("title")) {
			title = elementChars;
		} else if (name.equals("text")) {
			// A text element inside an open button labels that button; outside a button it becomes
			// the box's message.
			if (currentButton != null) {
				currentButton.setText(elementChars);
			} else {
				message = elementChars;
			}
		} else if (name.equals("button")) {
			buttons.add(currentButton);
			currentButton = null;
		} else if (name.equals("title")) {
			title = elementChars;
		} else if (name.equals("keycode") && (currentButton != null)) {
			// A keycode outside a button is ignored; inside one its text must parse as an int, so
			// '66' sets 66.
			currentButton.setKeyCode(Integer.parseInt(elementChars));
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override 
	public String toString() {
		return  String.format("Message_MessageBox title:%s message:%s buttons:%s",
				title,
				message,
				buttons );
	}

	//---------------------------------------------------
	private class MyStopException extends SAXException {
		private static final long serialVersionUID = 1L;
		public MyStopException(String msg) {
			super(msg);
		}
	}
	//---------------------------------------------------
	public String getTitle() 						{ return title; }
	public String getMessage() 						{ return message; }
	public final List<Message_MessageBoxButtonSpec> getButtonList() { return buttons; }
}
