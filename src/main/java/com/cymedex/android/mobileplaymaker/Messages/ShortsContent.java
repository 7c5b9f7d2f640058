package com.cymedex.android.mobileplaymaker.Messages;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ShortsContent is the base class for a SAX parser for the content we receive
 * from the server during Shorts games. Methods of this class serve as callbacks
 * when the parser encounters tokens in the streaming XML input that indicate
 * information we need for the game. We have a hierarchy of help subclasses that
 * do the actual work.
 * 
 */
public class ShortsContent extends HandlerBase {
	/**
	 * Text gathered since the most recent start tag. It is null when that element had no character
	 * data, so an empty element such as <text/> reads as null.
	 */
	protected String elementString = null;

	/**
	 * Parsing runs inside this constructor, before any subclass field initializers execute. A
	 * subclass field filled by a callback must therefore have no initializer, or it would
	 * overwrite the parsed value. The attributes argument is not used here.
	 */
	public ShortsContent(final String msg, AttributeList attributes)
			throws SAXException {

		parseMsg(msg);
	}

	/**
	 * MessageStopException ends parsing at the target closing tag, so input after it is never
	 * read. If the input ends without that tag, parse returns normally and the checks tied to that
	 * tag never run.
	 */
	private void parseMsg(final String msg) throws SAXException {

		try {

			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Features must be set before newSAXParser, because they apply only to parsers the
			// factory creates afterwards.
			disableExternalEntities(spf);
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource();
			input.setCharacterStream(new StringReader(msg));
			sp.parse(input, this); // Parse the input and call the SAX parser's
									// callback functions when tokens are
									// encountered.

		} catch (IOException e) {
			throw new SAXException("IOException occurred: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new SAXException("ParserConfigurationException occurred: "
					+ e.getMessage());
		} catch (MessageStopException e) {
			// We expect this exception to be thrown when we finish parsing
			// the end element of the object we are looking for, such as
			// </question>, or </reveal> in the outermost object. Note
			// that other exceptions are certainly possible, such as the
			// SAXException caught above.
		}
	}

	/**
	 * Turns off resolution of external entities where the parser supports it.
	 */
	private static void disableExternalEntities(final SAXParserFactory spf) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities" };
		// Each feature is tried on its own, so an unsupported one does not stop the other from
		// being set.
		for (String feature : features) {
			try {
				spf.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser; keep going.
			} catch (SAXException e) {
				// Feature not recognized by this parser; keep going.
			}
		}
	}

	@Override
	public void startElement(final String name,
			final AttributeList attributes) throws SAXException {

		elementString = null; // Set this whenever a new tag begins
	}

	@Override
	public void endElement(final String name) throws SAXException {
	}

	@Override
	public void characters(final char[] ch, final int start, final int length)
			throws SAXException {

		String s = new String(ch, start, length);

		// SAX may split one text run across several calls, so the chunks are appended rather than
		// replaced.
		if (elementString == null) {
			elementString = s;
		} else {
			elementString = elementString + s;
		}
	}

	/**
	 * Both bounds are inclusive. With min 0 and max 4, the values 0 through 4 pass.
	 */
	protected void testInt(final String name, int value, int min, int max)
			throws SAXException {
		if (value < min || value > max) {
			throw new SAXException("Required int field invalid: " + name);
		}
	}

	protected void testString(final String name, final String value)
			throws SAXException {

		// Only null and the empty string fail; whitespace-only text passes.
		if (value == null || value.equals("")) {
			throw new SAXException("Required field missing: " + name);
		}
	}

	protected void testStringList(final String name,
			final List<String> strings, final int min, final int max)
			throws SAXException {

		// The size must lie between min and max inclusive. Each element must then be non-empty,
		// and the error names its zero-based index, e.g. "List(answers) element 2".
		if (strings == null || strings.size() < min) {
			throw new SAXException(
					"Required list is null or empty: " + name);
		}

		if (strings.size() > max) {
			throw new SAXException(
					"Required list has too many elements: " + name);
		}

		int i = 0;
		for (String s : strings) {
			testString("List(" + name + ") element " + i, s);
			++i;
		}
	}
}
