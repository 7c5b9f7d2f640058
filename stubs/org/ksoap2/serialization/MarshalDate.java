// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2.serialization;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Writes java.util.Date values as xsd:dateTime in UTC, e.g. 2014-01-31T12:00:00.000Z. */
public class MarshalDate {

    public MarshalDate() {
    }

    /** After this, Date property values in the envelope are written in ISO-8601 form. */
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(Date.class, this);
    }

    public static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }
}
