// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends a SOAP 1.2 envelope by HTTP POST (HttpURLConnection) and parses the reply into
 * envelope.bodyIn. A Fault reply is stored in bodyIn and thrown as {@link SoapFault}; an HTTP error
 * status without a SOAP envelope throws IOException; a reply that is not XML throws
 * XmlPullParserException.
 */
public class HttpTransportSE {

    public final String url;
    /** Set by the app; nothing is kept of the exchange. */
    public boolean debug;
    /** Connect and read timeout in milliseconds. */
    public int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        KXmlSerializer writer = new KXmlSerializer();
        writer.setOutput(request, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] requestBytes = request.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        byte[] responseBytes;
        int status;
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            String contentType = "application/soap+xml;charset=utf-8";
            if (soapAction != null) {
                contentType += ";action=\"" + soapAction + "\"";
            }
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(requestBytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(requestBytes);
            out.close();

            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBytes = in == null ? new byte[0] : readAll(in);
        } finally {
            connection.disconnect();
        }

        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(responseBytes), null);
        try {
            envelope.parse(parser);
        } catch (XmlPullParserException e) {
            if (status >= 400) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            throw e;
        }
        if (envelope.bodyIn instanceof SoapFault) {
            throw (SoapFault) envelope.bodyIn;
        }
        if (status >= 400) {
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
