package com.cymedex.android.mobileplaymaker.Messages;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Handles parsing of a reveal message, which carries the correct answer and
 * the player's points and score.
 */
public class ShortsContent_Reveal extends ShortsContent {
	private final int MIN_QUESTION_ID = 0;
	/**
	 * The correct attribute must be between 0 and 4 inclusive.
	 */
	private final int MAX_QUESTION_ID = 4;

	// Target reveal message.
	// <reveal correct="1" answer="...">
	// <player points="70" score="212"/>
	//	</reveal>
	private int correctId;		// Correct answer id, parsed from xml/reveal
	private String answer;		// Correct answer text, parsed from xml/reveal
	/**
	 * points and score take no initializer, so the values set from <player> during super()
	 * survive.
	 */
	private String points;		// Correct answer points, parsed from xml/reveal/player
	private String score;		// Correct score, parsed from xml/reveal/player

	// *******************************************************************

	public ShortsContent_Reveal(final String msg, AttributeList attributes)
			throws SAXException {

		super(msg, attributes);

		correctId = -1;
		// A missing or non-numeric correct attribute throws NumberFormatException, not
		// SAXException.
		correctId = Integer.parseInt(attributes.getValue("correct"));
		answer = attributes.getValue("answer");

		testInt("correctId", correctId, MIN_QUESTION_ID, MAX_QUESTION_ID);
		testString("answer", answer);
	}

	public final int correctId() {
		return correctId;
	}

	public final String answer() {
		return answer;
	}

	public final String points() {
		return points;
	}

	public final String score() {
		return score;
	}

	@Override
	public void startElement(final String name,
			final AttributeList attributes) throws SAXException {

		super.startElement(name, attributes);

		if (name.equals("player")) {
			// Taken from the attributes of <player>; if several appear, the last one wins. If none
			// appears, both stay null and the check at </reveal> throws.
			points = attributes.getValue("points");
			score = attributes.getValue("score");
		}
	}

	@Override
	public void endElement(final String name) throws SAXException {

		super.endElement(name);

		if (name.equals("reveal")) {
			testString("points", points);
			testString("score", score);
			throw new MessageStopException("stop");
		}
	}

	@Override
	public String toString() {

		return "Reveal: correctId:" + correctId + " answer:" + answer
				+ " points:" + points + " score:" + score;
	}

}
