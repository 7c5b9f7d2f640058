package com.cymedex.android.mobileplaymaker;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Plist implements ContentHandler {

	private static final String TAG = "Plist";
    private Object rootObject = null;

    protected Plist() { }

    protected Object getRootObject() {
        return rootObject;
    }

    static public Object readPlist(InputStream is) {
        Plist p = new Plist();
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // Feature not supported by this parser.
            }
            xr.setContentHandler(p);
            xr.parse(new InputSource(is));
        } catch (Exception e) {
        	Log.e(TAG, "XML parse error", e);
        }
        return p.getRootObject();
    }
    
    // Implements ContentHandler
    private Stack<Entry> pendingObjectStack = new Stack<Entry>();
    
    public void characters(char[] ch, int start, int length) throws SAXException {
		if (!pendingObjectStack.isEmpty()) {
			Entry topElement = pendingObjectStack.peek();
			String s = new String(ch, start, length);
			topElement.appendString(s);
		}

	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Elements that startElement did not push (unknown ones, such as the plist wrapper) pop nothing.
		if (!pendingObjectStack.isEmpty() && getNodeType(qName) != eNodeType.kUnknown) {
			Entry top = pendingObjectStack.peek();
			eNodeType topType = top.getType();
			if (topType != eNodeType.kKey) {
				// Pop the value object
				Entry valEntry = pendingObjectStack.pop();
				// See if there's a key on top of the stack (array elements have none).
				Entry keyEntry = (pendingObjectStack.isEmpty() || pendingObjectStack.peek().getType() != eNodeType.kKey) ? null : pendingObjectStack.pop();
				// See if there is a parent object before the key.
				Entry parentEntry = pendingObjectStack.isEmpty() ? null : pendingObjectStack.peek();
				// If the parent is not a dictionary, skip any further processing.
				if (parentEntry == null || parentEntry.getType() == eNodeType.kDictionary) {
					// Get the dictionary, if any
					HashMap<String, Object> parentDict = null;
					if (parentEntry != null) {
						parentDict = (HashMap<String, Object>)parentEntry.getObject();
					}
					switch (valEntry.getType()) {
						case kDictionary:
							// If this dictionary was the root object, ...
							if (pendingObjectStack.isEmpty()) {
								rootObject = valEntry.getObject();
							// Else, ...
							} else {
								// See if this dictionary was NOT an array element ...
								Entry arrayEntry = pendingObjectStack.peek();
								if (arrayEntry.getType() == eNodeType.kDictionary) {
									parentDict = (HashMap<String, Object>)arrayEntry.getObject();
									parentDict.put(keyEntry.getString().trim(), valEntry.getObject());
								}
							}
							break;
						case kInt:
							parentDict.put(keyEntry.getString().trim(), Integer.parseInt(valEntry.getString()));
							break;
						case kFloat:
							parentDict.put(keyEntry.getString().trim(), Float.parseFloat(valEntry.getString()));
							break;
						case kString:
							parentDict.put(keyEntry.getString().trim(), valEntry.getString().trim());
							break;
						case kTrue:
							parentDict.put(keyEntry.getString().trim(), true);
							break;
						case kFalse:
							parentDict.put(keyEntry.getString().trim(), false);
							break;
					}
				}
			}
		}
	}

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

	}

	public void processingInstruction(String target, String data) throws SAXException {

	}

	public void setDocumentLocator(Locator locator) {
		BTLog.i(true, TAG, "setDocumentLocator");
	}

	public void skippedEntity(String name) throws SAXException {

	}

	public void startDocument() throws SAXException {

	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		Object obj = null;
		// The factory is not namespace-aware, so parsers leave localName empty; the element name is in qName.
		eNodeType type = getNodeType(qName);
		switch (type) {
			// For composite objects (dictionaries and arrays), add them to the stack.
			case kDictionary:
				obj = new HashMap<String, Object>();
				//fall through
			case kArray:
				break;

			// Simple data types (integer, float, string, boolean) and keys are pushed
			// without an object; their text is collected and handled in endElement().
			case kInt:
			case kFloat:
			case kString:
			case kTrue:
			case kFalse:
			case kKey:
				obj = null;
				break;
			
			default:
				return;
		}
		pendingObjectStack.push(new Entry(type, obj));
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	}
	
	private eNodeType getNodeType(String name) {
		return name.equals("key") ? eNodeType.kKey :
			name.equals("string") ? eNodeType.kString :
			name.equals("dict") ? eNodeType.kDictionary :
			name.equals("array") ? eNodeType.kArray :
			name.equals("true") ? eNodeType.kTrue :
			name.equals("false") ? eNodeType.kFalse :
			name.equals("float") ? eNodeType.kFloat :
			name.equals("integer") ? eNodeType.kInt :
			eNodeType.kUnknown;
	}
	
	private enum eNodeType {
		kDictionary,
		kArray,
		kKey,
		kInt,
		kFloat,
		kString,
		kTrue,
		kFalse,
		kUnknown,
		kUnset
	}
	
	private class Entry {
		private Object obj;
		private eNodeType type;
		private String str;
		
		public Entry(eNodeType type, Object obj) {
			this.type = type;
			this.obj = obj;
			str = "";
		}
		
		public void appendString(String str) {
			this.str += str;
		}

		public eNodeType getType() {
			return type;
		}

		public String getString() {
			return str;
		}

		public Object getObject() {
			return obj;
		}
		
		public String toString() {
			return "{ type: " + type + 
			", " +
			"str: " + str;
		}
		
	}
	
}
