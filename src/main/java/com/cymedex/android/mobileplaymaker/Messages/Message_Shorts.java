/*
 * Parses a shorts message into three header ids and one ShortsContent object, chosen by the first
 * recognised content element. The caller passes the full message text plus the attributes of the
 * shorts element it has already seen. The constructor copies adid, skinid and subtypeid from those
 * attributes, then parses the whole text again with this object as SAX handler. startElement
 * builds the matching ShortsContent subclass from the full text and that element's attributes,
 * then stops the parse; endElement rejects a shorts element that closes with no content. The
 * static example methods return sample instances of each content kind, built through
 * MessageClassFactory.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import java.io.IOException;
import java.io.StringReader;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class to support all interactive messages sent in a Playmaker Shorts message.  This class can be used to parse a
 * valid XML message and populate various ShortsContent subclasses depending on the sub-node of <shorts> parsed within
 * the message.
 */
public class Message_Shorts extends HandlerBase {

	/**
	 * Keeps the full original text; each ShortsContent receives it together with its own element's
	 * attributes.
	 */
	private String message = null;
	private String adId = null;
	private String skinId = null;
	private String subtypeId = null;
	private ShortsContent shortsContent = null;

	//----------------------------------------------------------------------------
	public Message_Shorts( String msg, AttributeList attributes) throws SAXException {
		// This method just uses the attributes from <shorts...>
		this.message = msg;
		this.adId = attributes.getValue("adid");
		this.skinId = attributes.getValue("skinid");
		this.subtypeId = attributes.getValue("subtypeid");

		// All three ids are required; a missing one throws an unchecked RuntimeException before
		// any parsing is done.
		if (this.adId == null || this.skinId == null || this.subtypeId == null) {
			throw new RuntimeException("Shorts message doen't contain required attributes!");
		}

		// The stop exception thrown once content is found is the normal end of parsing, so it is
		// swallowed here; any other SAXException, including a wrapped IOException, propagates out
		// of the constructor.
		try {
			parseMsg( msg );
		} catch (MessageStopException ignore) {}
	}

	public static Message_Shorts exampleMessageVideoIntro() {
		// Delegates to the shared factory and casts the result, so a ClassCastException follows if
		// the factory returns another message type for this XML.
		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><video name='intro'/></shorts></body></msg>");
	}

	public static Message_Shorts exampleMessageVideoOutro() {
		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><video name='outro'/></shorts></body></msg>");
	}

	public static Message_Shorts exampleMessageQuestion() {
		String msg = "<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><question number='1' style='countdown'><text>What film won Best Picture in 1939?</text><answers><answer>Wizard of Oz</answer><answer>Snow White</answer>";
		// nextInt(4) yields 0 to 3, and the cases fall through: 3 appends three answers, 2 appends
		// two, 1 appends one and 0 appends none, so the question has 2 to 5 answers.
		int nAdditionalAnswers = new Random().nextInt(4);
		switch (nAdditionalAnswers) {
		case 3:
			msg += "<answer>Gone with the Wind</answer>"; 
		case 2:
			msg += "<answer>Cabin Boy</answer>"; 
		case 1:
			msg += "<answer>Pee Wee's Big Adventure</answer>";
			break;
		default:
			break;
		}
		msg += "</answers><fact>1939 was known as a golden year for movies.</fact></question></shorts></body></msg>";

		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg(msg);
	}

	public static Message_Shorts exampleMessageReveal() {
		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><reveal  correct='3' answer='Gone with the Wind'><player points='1000' score='1859'/></reveal></shorts></body></msg>");
	}

	public static Message_Shorts exampleMessageScoreboard() {
		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><scoreboard><score rank='1' playerid='29191' name='Moe' score='2834'/><score rank='2' playerid='1209901' name='Larry' score='1398'/><score rank='3' playerid='0' name='Shemp' score='42'/><score rank='3' playerid='8982' name='Curly' score='42'/></scoreboard></shorts></body></msg>");
	}

	public static Message_Shorts exampleMessageOptIn() {
		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><optin minage='21'><question>Would you like to receive a free beer?</question></optin></shorts></body></msg>");
	}

	public static Message_Shorts exampleMessageAltOptIn() {
		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><altoptin minage='21'><question1>Did you own an iPhone?</question1><question2>Which iPhone model do you own?</question2></altoptin></shorts></body></msg>");
	}

	public static Message_Shorts exampleMessageGameOver() {
		return (Message_Shorts)MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'><shorts adid='54321' skinid='123' subtypeid='1'><gameover/></shorts></body></msg>");
	}

	public static Message_Shorts exampleMessageRandom() {
		Random r = new Random();
		Message_Shorts shorts;
		// nextInt(8) yields 0 to 7, and 0 lands in default, so each of the eight examples, game
		// over included, has a one-in-eight chance.
		switch (r.nextInt(8)) {
		case 1: shorts = exampleMessageVideoIntro(); break;
		case 2: shorts = exampleMessageReveal(); break;
		case 3: shorts = exampleMessageQuestion(); break;
		case 4: shorts = exampleMessageOptIn(); break;
		case 5: shorts = exampleMessageAltOptIn(); break;
		case 6: shorts = exampleMessageScoreboard(); break;
		case 7: shorts = exampleMessageVideoOutro(); break;
		default: shorts = exampleMessageGameOver(); break;
		}
		return shorts;
	}

	//-----------------------------------------------------------------------
	public final String adId() {
		return this.adId;
	}

	//-----------------------------------------------------------------------
	public final String skinId() {
		return this.skinId;
	}

	//-----------------------------------------------------------------------
	public final String subtypeId() {
		return this.subtypeId;
	}

	//-----------------------------------------------------------------------
	public final ShortsContent shortsContent() {
		return this.shortsContent;	
	}

	//-----------------------------------------------------------------------
	// Handle the actual parse process for the shorts sub-node.
	private void parseMsg( String msg ) throws SAXException { 

		try {
			// IOException and ParserConfigurationException are rewrapped as SAXException so that
			// callers face one checked exception type; a SAXException thrown during parse passes
			// through unchanged.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource();
			input.setCharacterStream(new StringReader( msg ));

			sp.parse( input, this );
		} catch (IOException ex) {
			throw new SAXException("IOException occurred: " + ex.getMessage());
		} catch (ParserConfigurationException ex) {
			throw new SAXException("ParserConfigurationException occurred: " + ex.getMessage());
		}
	} 

	//-------------------------------------------------------------------------
	// Never fetch external entities referenced by an incoming message.
	@Override
	public InputSource resolveEntity( String publicId, String systemId ) throws SAXException {
		// An empty source instead of null keeps the parser from resolving the systemId itself.
		return new InputSource(new StringReader(""));
	}

	//-------------------------------------------------------------------------
	@Override
	public void startElement( String name, AttributeList attributes ) throws SAXException {
		// Wrapper elements such as msg, body and shorts match no branch, so parsing continues past
		// them until a content element starts.
		if (name.equals("video")) {
			shortsContent = new ShortsContent_Video(message,attributes);
		} else if (name.equals("question") ) {
			shortsContent = new ShortsContent_Question(message,attributes);
		} else if (name.equals("reveal") ) {
			shortsContent = new ShortsContent_Reveal(message,attributes);
		} else if (name.equals("scoreboard") ) {
			shortsContent = new ShortsContent_Scoreboard(message,attributes);
		} else if (name.equals("optin")) {
			shortsContent = new ShortsContent_OptIn(message,attributes);
		} else if (name.equals("altoptin")) {
			shortsContent = new ShortsContent_AltOptIn(message,attributes);
		} else if (name.equals("gameover")) {
			shortsContent = new ShortsContent_GameOver(message,attributes);
		}

		// Parsing stops as soon as content exists, so only the first content element is used and
		// later siblings are never reached.
		if (shortsContent != null) {
			throw new MessageStopException( "stop" );
		}
	}	

	//-----------------------------------------------------------------------------
	@Override
	public void endElement( String name ) throws SAXException {
		// An empty shorts element, such as a self-closed shorts tag with no child, fails here with
		// a SAXException that carries the whole message text.
		if (name.equals("shorts")) {
			if (shortsContent != null) {
				throw new MessageStopException( "stop" );
			} else {
				throw new SAXException("No or invalid shorts content found in message: " + message);
			}
		}
	}
	
}
