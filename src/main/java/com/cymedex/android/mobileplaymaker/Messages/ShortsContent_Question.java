package com.cymedex.android.mobileplaymaker.Messages;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * ShortsContent_Question is for parsing incoming questions. This is the primary
 * object for requesting/answering questions in a Shorts game.
 * 
 */
public class ShortsContent_Question extends ShortsContent {
	/**
	 * With a minimum of 2, a question with a single answer is rejected.
	 */
	private final int MIN_ANSWER_COUNT = 2;
	private final int MAX_ANSWER_COUNT = Integer.MAX_VALUE;

	// Target question message.
	// <question number="4" style="multiplechoice">
	// <text>Which city is home to the Fort Peck Dam?</text>
	// <answers>
	// <answer>Grand Forks, ND</answer>
	// <answer>Little Rock, AK</answer>
	// <answer>Helena, TX</answer>
	// <answer>Butte-Silver Bow, MT</answer>
	// </answers>
	// <hint>This one's a "Big Sky" kind of place - "Big Sky" is a clue</hint>
	// <fact>Fort Peck is a small town located near the dam on the Missouri
	// River in Montana.</fact>
	// </question>
	private String number; 	// Question number, parsed from xml/question
	/**
	 * These fields take no initializer because they are filled during super(), before this class's
	 * initializers would run.
	 */
	private String style; 	// Question style parsed from xml/question
	private String text; 	// Question text parsed from xml/question/text
	private String fact; 	// Question string parsed from xml/question/fact
	private List<String> answers; // Question answers parsed from xml/question/answers/answer's

	// *******************************************************************

	public ShortsContent_Question(final String msg, AttributeList attributes)
			throws SAXException {

		super(msg, attributes);

		// number, style.

		number = attributes.getValue("number");
		// number and style come from the caller's attributes, not from the parsed text. They are
		// checked only after the body has been parsed.
		style = attributes.getValue("style");

		testString("number", number);
		testString("style", style);
	}

	public final String number() {
		return number;
	}

	public final String style() {
		return style;
	}

	public final String text() {
		return text;
	}

	public final String fact() {
		return fact;
	}

	public final List<String> answers() {
		return answers;
	}

	@Override
	public void startElement(final String name,
			final AttributeList attributes) throws SAXException {

		super.startElement(name, attributes);

		if (name.equals("answers")) {
			// A fresh list is made at each <answers>, so a second <answers> block discards the
			// answers gathered before it.
			answers = new ArrayList<String>();
		}
	}

	@Override
	public void endElement(final String name) throws SAXException {

		// Validation runs before the stop exception, so a failure reaches the constructor as
		// SAXException. <hint> has no branch, so its text is discarded.
		if (name.equals("question")) {

			testString("text", text);
			testString("fact", fact);
			testStringList("answers", answers, MIN_ANSWER_COUNT,
					MAX_ANSWER_COUNT);

			throw new MessageStopException("stop");
		} else if (name.equals("text")) {
			text = elementString;
		} else if (name.equals("answer")) {
			answers.add(elementString);
		} else if (name.equals("fact")) {
			fact = elementString;
		}
	}

	@Override
	public String toString() {

		return "Question number:" + number + " style:" + style + " text:"
				+ text + " fact:" + fact + " answers:" + answers;
	}
}
