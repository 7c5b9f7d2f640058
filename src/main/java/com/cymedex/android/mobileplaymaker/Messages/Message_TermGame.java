package com.cymedex.android.mobileplaymaker.Messages;

import android.util.Log;

import com.cymedex.android.mobileplaymaker.BTLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * <termGame reason="3"/>
 * reasons for game termination
 * shutting down (0): server is shutting down
 * mgr func(1): game was terminated by a mgr function 
 * broadcastDirector(2): game was terminated by a broadcast director 
 * normal(3): normal game end 
 * abnormal(4): abnormal game end
 * on demand(5): terminate on demand message
 * any other value: unknown
 */

public class Message_TermGame extends HandlerBase {
	private static final String TAG = "Message_TermGame";
	
	/**
	 * getReason maps codes with an explicit switch, so reordering these constants does not change
	 * the wire mapping.
	 */
	public enum MessageTermGameReason{
		SHUTTING_DOWN, MANAGER_FUNCTION, NTN_BROADCAST_DIRECTOR, GAME_FINISHED, 
		ABNORMAL_END, ON_DEMAND, UNKNOWN;
		
		
		/**
		 * Codes 0 to 5 map in order; any other code gives UNKNOWN.
		 */
		static MessageTermGameReason getReason(int i){
			switch(i){
			case 0: return SHUTTING_DOWN;
			case 1: return MANAGER_FUNCTION;
			case 2: return NTN_BROADCAST_DIRECTOR;
			case 3: return GAME_FINISHED;
			case 4: return ABNORMAL_END;
			case 5: return ON_DEMAND;
			}
			return UNKNOWN;
		}
	};
	
	private MessageTermGameReason reason;
	
	/**
	 * reason stays null if no termGame element is found or parsing fails, and toString needs it
	 * set.
	 */
	public Message_TermGame(String msg){
		parseMsg(msg);
	}
	
	public Message_TermGame(MessageTermGameReason reason) {
		this.reason = reason;
	}
	
	private void parseMsg(String msgStr){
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
	
	// Never fetch external entities referenced by an incoming message.
	@Override
	public InputSource resolveEntity( String publicId, String systemId ) throws SAXException {
		return new InputSource(new StringReader(""));
	}
	
	public void startElement( String name, AttributeList attributes ) 
			throws SAXException {
				
		if ( name != null && name.equals( "termGame" )){
			// The reason attribute must be a present decimal integer. For example reason="3" gives
			// GAME_FINISHED and "7" gives UNKNOWN.
			reason = MessageTermGameReason.getReason(Integer.valueOf(attributes.getValue("reason")));
			
			// We got what we needed, throw exception to break out!
			throw new MyStopException( "stop" );
		}
	}
	
	@Override 
	public String toString() {
		// Requires reason to be non-null.
		return  String.format("Message_TermGame reason:%s", 
				reason.name() );
	}
	
	//---------------------------------------------------
	private class MyStopException extends SAXException {
		private static final long serialVersionUID = 1L;
		public MyStopException(String msg) {
			super(msg);
		}
	}
	//---------------------------------------------------
	public MessageTermGameReason getReason()	{ return reason; }

}
