/*
 * Builds a list of scoreboard entries from a scoreboard message. The base constructor runs the
 * whole parse. startElement creates the list at the scoreboard tag and appends one entry for each
 * score tag. endElement checks the list at the closing scoreboard tag and then halts the parse.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Handles parsing of a scoreboard. A scoreboard starts with <scoreboard> and
 * consists of N ScoreboardEntry values.
 * 
 */
public class ShortsContent_Scoreboard extends ShortsContent {
	@SuppressWarnings("unused")
	private final int MIN_SCOREBOARD_COUNT = 0;
	private final int MAX_SCOREBOARD_COUNT = Integer.MAX_VALUE;

	/**
	 * Assigned during the parse inside the super constructor; it has no initializer, so that value
	 * is not reset once the constructor body runs.
	 */
	private List<ShortsContent_ScoreboardEntry> scoreboard; // Scoreboard list

	// *******************************************************************

	public ShortsContent_Scoreboard(final String msg, AttributeList attributes)
			throws SAXException {

		super(msg, attributes);
	}

	public final List<ShortsContent_ScoreboardEntry> scoreboard() {
		return scoreboard;
	}

	/**
	 * XML parser callback for start element.
	 */
	@Override
	public void startElement(final String name,
			final AttributeList attributes) throws SAXException {

		super.startElement(name, attributes);

		if (name.equals("scoreboard")) {
			scoreboard = new ArrayList<ShortsContent_ScoreboardEntry>();
		} else if (name.equals("score")) {

			// Each score element must come after the scoreboard start tag, since entries go into
			// the list made there. A missing or empty playerid, name or score attribute throws
			// SAXException before anything is added.
			String playerId = attributes.getValue("playerid");
			String pname = attributes.getValue("name");
			String score = attributes.getValue("score");

			testString("playerId", playerId);
			testString("name", pname);
			testString("score", score);

			scoreboard.add(new ShortsContent_ScoreboardEntry(playerId, pname,
					score));
		}
	}

	/**
	 * Test the list after a scoreboard parse is complete.
	 * 
	 * @throws SAXException
	 */
	private void testList() throws SAXException {
		if (scoreboard == null || scoreboard.size() < 0) {
			throw new SAXException("Required scoreboard list is null or empty: "
					);
		}

		if (scoreboard.size() > MAX_SCOREBOARD_COUNT) {
			throw new SAXException(
					"Required scoreboard list has too many elements: ");
		}
	}

	@Override
	public void endElement(final String name) throws SAXException {

		if (name.equals("scoreboard")) {
			testList();
			throw new MessageStopException("stop");
		}
	}

	@Override
	public String toString() {

		return "Scoreboard:" + scoreboard;
	}
}
