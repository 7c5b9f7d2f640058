/*
 * Represents a team-entry prompt that pairs a message and a status for the team name with a
 * message and a status for the player count. The string constructor runs a SAX parse over the
 * message and reads every field from the attributes of the first form element, then ends the parse
 * through a private exception. The four-argument constructor and the spoofMsg factories set the
 * fields directly, cover every Needed/Error/Good pairing and leave formName null. Getters return
 * the fields as stored, and toString formats them for logging.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import android.util.Log;

import com.cymedex.android.mobileplaymaker.BTLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Message_LiveTeamPrompt extends Message_Ingame {
	private static String TAG = "Message_MessageBox";

	/**
	 * Statuses arrive as integers, and the enum order is not the wire order: Unknown comes first
	 * here, but wire value 0 means Needed.
	 */
	public enum MessageLiveTeamPromptElementStatus {
		Unknown,
		Needed,
		Error,
		Good;

		/**
		 * Maps 0 to Needed, 1 to Error and 2 to Good; any other integer, such as 3 or -1, gives
		 * Unknown instead of failing.
		 */
		static MessageLiveTeamPromptElementStatus getStatus(int i) {
			switch (i)
			{
			case 0:
				return Needed;
			case 1:
				return Error;
			case 2:
				return Good;
			}

			return Unknown;
		}	

	};

	private String formName;
	private String nameMessage;
	private MessageLiveTeamPromptElementStatus nameStatus;
	private String countMessage;
	private MessageLiveTeamPromptElementStatus countStatus;

	/**
	 * Parsing runs at once; if the XML has no form element or fails to parse, the fields stay null
	 * and the failure is only logged.
	 */
	public Message_LiveTeamPrompt(String msg) {
		parseMsg(msg);
	}

	public Message_LiveTeamPrompt(String nameMessage, MessageLiveTeamPromptElementStatus nameStatus, 
			String countMessage, MessageLiveTeamPromptElementStatus countStatus) {
		this.nameMessage = nameMessage;
		this.nameStatus = nameStatus;
		this.countMessage = countMessage;
		this.countStatus = countStatus;
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_NeedName_NeedCount() {
		return new Message_LiveTeamPrompt(
				"Team name 4 - 20 characters",
				MessageLiveTeamPromptElementStatus.Needed,
				"And how many players are on your team?",
				MessageLiveTeamPromptElementStatus.Needed);
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_NeedName_ErrorCount() {
		return new Message_LiveTeamPrompt(
				"Team name 4 - 20 characters",
				MessageLiveTeamPromptElementStatus.Needed,
				"Invalid number of players",
				MessageLiveTeamPromptElementStatus.Error);
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_NeedName_GoodCount() {
		return new Message_LiveTeamPrompt(
				"Team name 4 - 20 characters",
				MessageLiveTeamPromptElementStatus.Needed,
				"All good",
				MessageLiveTeamPromptElementStatus.Good);
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_ErrorName_NeedCount() {
		return new Message_LiveTeamPrompt(
				"Dirty word in name",
				MessageLiveTeamPromptElementStatus.Error,
				"And how many players are on your team?",
				MessageLiveTeamPromptElementStatus.Needed);
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_ErrorName_ErrorCount() {
		return new Message_LiveTeamPrompt(
				"Dirty word in name",
				MessageLiveTeamPromptElementStatus.Error,
				"Invalid count",
				MessageLiveTeamPromptElementStatus.Error);
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_ErrorName_GoodCount() {
		return new Message_LiveTeamPrompt(
				"Dirty word in name",
				MessageLiveTeamPromptElementStatus.Error,
				"All good",
				MessageLiveTeamPromptElementStatus.Good);
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_GoodName_NeedCount() {
		return new Message_LiveTeamPrompt(
				"All good",
				MessageLiveTeamPromptElementStatus.Good,
				"And how many players are on your team?",
				MessageLiveTeamPromptElementStatus.Needed);
	}


	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_GoodName_ErrorCount() {
		return new Message_LiveTeamPrompt(
				"All good",
				MessageLiveTeamPromptElementStatus.Good,
				"Invalid count",
				MessageLiveTeamPromptElementStatus.Error);
	}

	//---------------------------------------------------------------------------------------------
	public static Message_LiveTeamPrompt spoofMsg_GoodName_GoodCount() {
		return new Message_LiveTeamPrompt(
				"All good",
				MessageLiveTeamPromptElementStatus.Good,
				"All good",
				MessageLiveTeamPromptElementStatus.Good);
	}

	//---------------------------------------------------------------------------------------------
	private void parseMsg( String msgStr ) {
		// A new factory and parser are made for each message, and this object is the handler, so
		// parsing writes straight into its fields.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource();
			input.setCharacterStream(new StringReader( msgStr ));

			sp.parse(input, this);
		} catch (MyStopException e) { 
			Log.i(TAG,e.getMessage());			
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
		// Returning null would let the parser open the systemId itself; an empty source makes each
		// external entity expand to nothing.
		return new InputSource(new StringReader(""));
	}

	//---------------------------------------------------------------------------------------------
	public void startElement( String name, AttributeList attributes ) 
			throws SAXException {

		// Only the first form element is read; enclosing elements are passed over, and the stop
		// exception below ends the parse before any later element is seen.
		if ( name != null && name.equals( "form" ) ) {
			formName = attributes.getValue( "formname" );
			
			nameMessage = attributes.getValue( "nmsg" );
			String nstat = attributes.getValue( "nstat" );
			// nstat must be a decimal integer string; for example, nstat='1' gives Error through
			// getStatus.
			nameStatus = MessageLiveTeamPromptElementStatus.getStatus(Integer.valueOf(nstat));
			
			countMessage = attributes.getValue( "cmsg" );
			String cstat = attributes.getValue( "cstat" );
			countStatus = MessageLiveTeamPromptElementStatus.getStatus(Integer.valueOf(cstat));
			
			// We got what we needed, throw exception to break out!
			throw new MyStopException( "stop" );			
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override 
	public String toString() {
		// Both statuses must be set, by a parsed form or by the four-argument constructor, because
		// name() is called on them directly.
		return  String.format("Message_LiveTeamPrompt formName:%s nameMessage:%s nameStatus:%s countMessage:%s countStatus:%s",
				formName,
				nameMessage,
				nameStatus.name(),
				countMessage,
				countStatus.name() );
	}

	//---------------------------------------------------
	private class MyStopException extends SAXException {
		private static final long serialVersionUID = 1L;
		public MyStopException(String msg) {
			super(msg);
		}
	}
	//---------------------------------------------------
	public String getFormName()                 { return formName; }
	public String getNameMessage() 				{ return nameMessage; }
	public MessageLiveTeamPromptElementStatus getNameStatus() 	{ return nameStatus; }
	public String getCountMessage() 			{ return countMessage; }
	/**
	 * Returns the player-count status.
	 */
	public MessageLiveTeamPromptElementStatus getCounttatus() 	{ return countStatus; }

}
