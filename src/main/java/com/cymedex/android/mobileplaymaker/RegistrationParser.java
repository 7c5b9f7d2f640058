/*
 * Turns a registration response XML string into a map of field names to text values. parse runs a
 * SAX parser with this object as the legacy HandlerBase callback. startElement clears the shared
 * accumulator, characters appends text to it, and endElement trims it and stores it under the key
 * for any known element name. A second error element ends the parse early through a private
 * exception. A malformed document fills the map with fixed error entries; other failures are only
 * logged, and the map is returned as built so far.
 */
package com.cymedex.android.mobileplaymaker;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A registration parser for cymedex registration.
 */
public class RegistrationParser extends HandlerBase
{
    private static final String TAG = "RegistrationParser"; //$NON-NLS-1$
    
    /**
     * An instance field that nothing clears, so calling parse twice on the same object adds the
     * second result to the first; gotError also carries over.
     */
    private HashMap<String, String> userInfo = new HashMap<String, String>();
    /**
     * Cleared at every start tag, so at an end tag it holds only the text read since the latest
     * start tag of any element.
     */
    private StringBuffer accumulator = new StringBuffer();
    private boolean gotError = false;
    
    public RegistrationParser()  {
    }
    
    public HashMap<String, String> parse(String reg) {

        SAXParserFactory factory = SAXParserFactory.newInstance();
        
        try {
            SAXParser parser = factory.newSAXParser();
            try {
                // Turns off external entity resolution; if the parser rejects the first feature,
                // the SAXException skips the second one too and parsing goes on.
                parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // Feature not supported by this parser.
            }
            
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(reg));
            // MyStopException is a SAXException, so its catch must stay ahead of the SAXException
            // catch, or a second error element would trigger the fixed invalid-username entries.
            parser.parse(is, this);
            
        } catch (MyStopException ee) {
            
        } catch (SAXException e) {
            BTLog.e(false, TAG, e.getMessage());
            // Any malformed input, not only a bad user name, yields these four entries, with error
            // as an empty marker value.
            userInfo.put("error", "");  //$NON-NLS-1$ //$NON-NLS-2$
            userInfo.put("code", "INVALID_INPUT");  //$NON-NLS-1$ //$NON-NLS-2$
            userInfo.put("field", "username");  //$NON-NLS-1$ //$NON-NLS-2$
            userInfo.put("message", "The user name may have letters, numbers, and underscores (no spaces).");  //$NON-NLS-1$ //$NON-NLS-2$
        } catch (ParserConfigurationException e) {
            BTLog.e(false, TAG, e.getMessage());
        } catch (IOException e) {
            BTLog.e(false, TAG, e.getMessage());
        }
        return userInfo;
    }
    
    @Override
    public void startElement(String name, AttributeList attributes) throws SAXException
    {
        // Empty string buffer used to collect characters between tags.
        accumulator.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Collect characters between tags.
        accumulator.append(ch, start, length);
    }

    @Override
    public void endElement(String name) throws SAXException
    {
        String s = accumulator.toString().trim();
        
        if (name.equalsIgnoreCase("player_id"))
            userInfo.put("player_id", s); //$NON-NLS-1$
        
        else if (name.equalsIgnoreCase("pin"))
            userInfo.put("pin", s); //$NON-NLS-1$
        
        else if (name.equalsIgnoreCase("avatar_crc"))
            userInfo.put("avatar_crc", s); //$NON-NLS-1$
        
        else if (name.equalsIgnoreCase("forum_user_id"))
            userInfo.put("forum_user_id", s); //$NON-NLS-1$
                    
        else if (name.equalsIgnoreCase("error")) {
            // The first error element only records an empty "error" entry as a flag; its own code,
            // field and message children are stored by their own branches.
            if (gotError)
            {
                // A second error element: stop the parse, the first one is already recorded.
                throw new MyStopException("Stop!");  //$NON-NLS-1$
            } else {
                gotError = true;
                userInfo.put("error", "");  //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else if (name.equalsIgnoreCase("code"))
            userInfo.put("code", s);  //$NON-NLS-1$
        
        else if (name.equalsIgnoreCase("field"))
            userInfo.put("field", s);  //$NON-NLS-1$

        else if (name.equalsIgnoreCase("message"))
            userInfo.put("message", s);  //$NON-NLS-1$
    }

    private class MyStopException extends SAXException
    {
        private static final long serialVersionUID = 1L;

        public MyStopException(String msg) {
            super(msg);
        }
    }
}
