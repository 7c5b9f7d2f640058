// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP 1.2 Fault reply; its message is "Code/Value: Reason/Text". HttpTransportSE.call stores it
 * in bodyIn and throws it; being an IOException, EventServiceClient turns it into an error Response.
 */
public class SoapFault extends IOException {

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
    }

    /** Parser is on the Fault start tag; reads up to its end tag. */
    static SoapFault read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String reason = null;
        String parent = null;
        String current = null;
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
                parent = current;
                current = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
                current = null;
            } else if (event == XmlPullParser.TEXT && current != null) {
                String text = parser.getText().trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (code == null && "Value".equals(current) && "Code".equals(parent)) {
                    code = text;
                } else if (reason == null && "Text".equals(current) && "Reason".equals(parent)) {
                    reason = text;
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in Fault");
            }
        }
        return new SoapFault(code, reason);
    }
}
