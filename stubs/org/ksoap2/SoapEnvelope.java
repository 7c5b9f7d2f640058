// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.2 envelope: writes Envelope/Header/Body around {@link #headerOut} and {@link #bodyOut}
 * and reads the reply's first Body element (the reply has no Header) into {@link #bodyIn} (a
 * {@link SoapFault} for a Fault). Subclasses write and read the body.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.2, the only version this app uses. */
    public static final int VER12 = 120;

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final String env = ENV2003;

    /** Header elements, each written with Element.write; null entries are skipped. */
    public Element[] headerOut;
    /** The request body element. */
    public Object bodyOut;
    /** The parsed reply body: set by {@link #parse}. */
    public Object bodyIn;

    /** {@code version} is always {@link #VER12}; it is not kept. */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Writes the whole envelope. */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        if (headerOut != null) {
            writer.startTag(env, "Header");
            for (Element e : headerOut) {
                if (e != null) {
                    e.write(writer);
                }
            }
            writer.endTag(env, "Header");
        }
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /** Writes bodyOut. */
    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /** Reads a reply envelope (the parser must be namespace-aware). */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Body");
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Fault".equals(parser.getName())) {
                bodyIn = SoapFault.read(parser);
            } else {
                parseBody(parser);
            }
        }
    }

    /** Parser is on the first Body child's start tag; reads it into bodyIn. */
    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
