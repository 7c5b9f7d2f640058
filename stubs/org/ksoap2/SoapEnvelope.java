// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.2 envelope: writes Envelope/Header/Body around {@link #headerOut} and {@link #bodyOut}
 * and reads the reply's first Body element into {@link #bodyIn} (a {@link SoapFault} for a Fault).
 */
public class SoapEnvelope {

    /** SOAP 1.2, the only version this app uses. */
    public static final int VER12 = 120;

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    private final String env = ENV2003;

    /** Header elements, each written with Element.write; null entries are skipped. */
    public Element[] headerOut;
    /** The request body element. */
    public Object bodyOut;
    /** The parsed reply body: set by {@link #parse}. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Writes the whole envelope. */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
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

    /** Writes bodyOut when it is a kdom Element; subclasses handle other body types. */
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof Element) {
            ((Element) bodyOut).write(writer);
        }
    }

    /** Reads a reply envelope (the parser must be namespace-aware). */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            skipElement(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, null, "Body");
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Fault".equals(parser.getName())) {
                bodyIn = SoapFault.read(parser);
            } else {
                parseBody(parser);
            }
        }
    }

    /** Parser is on the first Body child's start tag; reads it as a kdom Element. */
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        Element body = new Element();
        body.parse(parser);
        bodyIn = body;
    }

    /** Skips from a START_TAG to its matching END_TAG. */
    protected static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG: depth++; break;
                case XmlPullParser.END_TAG: depth--; break;
                case XmlPullParser.END_DOCUMENT: throw new XmlPullParserException("unexpected end of document");
                default: break;
            }
        }
    }
}
