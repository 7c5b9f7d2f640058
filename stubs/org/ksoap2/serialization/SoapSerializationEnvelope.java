// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a {@link SoapObject} body (each nested object and property in its own namespace, declared
 * as the default xmlns, without xsi:type attributes) and reads the reply body back into a SoapObject
 * tree.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Set by the app (always true); namespaces are always written as default xmlns declarations. */
    public boolean dotNet;
    /** Set by the app (always true); no xsi:type attributes are ever written. */
    public boolean implicitTypes;

    private final Map<Class<?>, MarshalDate> mappings = new LinkedHashMap<Class<?>, MarshalDate>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    void addMapping(Class<?> type, MarshalDate marshal) {
        mappings.put(type, marshal);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        writeElement(writer, body.getNamespace(), body.getName(), body, "");
    }

    private void writeElement(XmlSerializer writer, String namespace, String name, Object value,
            String defaultNamespace) throws IOException {
        String ns = namespace == null ? "" : namespace;
        if (!ns.equals(defaultNamespace)) {
            writer.setPrefix("", ns);
            defaultNamespace = ns;
        }
        writer.startTag(ns, name);
        if (value == null) {
            writer.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo p = object.getPropertyInfo(i);
                writeElement(writer, p.namespace, p.name, p.value, defaultNamespace);
            }
        } else {
            writer.text(textOf(value));
        }
        writer.endTag(ns, name);
    }

    private String textOf(Object value) {
        if (value instanceof Date) {
            for (Class<?> type : mappings.keySet()) {
                if (type.isInstance(value)) {
                    return MarshalDate.format((Date) value);
                }
            }
        }
        return String.valueOf(value);
    }

    /** Reads the first Body child into a SoapObject and stores it in bodyIn. */
    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = readElement(parser, true);
    }

    /**
     * Parser is on a START_TAG. Returns a SoapObject when the element has child elements (or
     * {@code asObject}), otherwise its text, or null for xsi:nil="true".
     */
    private static Object readElement(XmlPullParser parser, boolean asObject)
            throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject object = asObject ? new SoapObject(ns, name) : null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(ns, name);
                }
                PropertyInfo child = new PropertyInfo();
                child.namespace = parser.getNamespace();
                child.name = parser.getName();
                child.value = readElement(parser, false);
                object.addProperty(child);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in " + name);
            }
        }
        if (object != null) {
            return object;
        }
        return nil ? null : text.toString();
    }
}
