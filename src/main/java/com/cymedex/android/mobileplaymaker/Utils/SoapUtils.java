package com.cymedex.android.mobileplaymaker.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for the SOAP 1.2 (WS-Addressing) services.
 */
public class SoapUtils
{
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 30000;

	// the device locale for the i18n header, e.g. "en-US"
	public static String getSoapLocale()
	{
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if (country == null || country.length() == 0)
		{
			return language;
		}
		return language + "-" + country;
	}

	// the device's current offset from GMT for the i18n header, e.g. "GMT-05:00"
	public static String getSoapGMTTimeZone()
	{
		int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		char sign = offsetMinutes < 0 ? '-' : '+';
		offsetMinutes = Math.abs(offsetMinutes);
		return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
	}

	// wrap a body in a SOAP 1.2 envelope with WS-Addressing headers; addInternational adds the
	// i18n header with the device locale and time zone
	public static String constructEnvelopWithURLString(String url, String action, String body, boolean addInternational)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<s:Envelope xmlns:a='http://www.w3.org/2005/08/addressing' xmlns:s='http://www.w3.org/2003/05/soap-envelope' xmlns:i18n='http://www.w3.org/2005/09/ws-i18n'>");
		sb.append("<s:Header>");
		sb.append("<a:To s:mustUnderstand='1'>").append(url).append("</a:To>");
		sb.append("<a:Action s:mustUnderstand='1'>").append(action).append("</a:Action>");
		sb.append("<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>");
		if (addInternational)
		{
			sb.append("<i18n:international s:mustUnderstand='0' >");
			sb.append("<locale>").append(getSoapLocale()).append("</locale>");
			sb.append("<tz>").append(getSoapGMTTimeZone()).append("</tz>");
			sb.append("</i18n:international>");
		}
		sb.append("</s:Header>");
		sb.append("<s:Body>").append(body).append("</s:Body>");
		sb.append("</s:Envelope>");
		return sb.toString();
	}

	// POST a SOAP envelope and return the response body (also for an HTTP error such as a
	// SOAP fault); throws on connection or I/O failure
	public static String makePostRequestToURL(String url, String envelope) throws IOException
	{
		byte[] payload = envelope.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			conn.setFixedLengthStreamingMode(payload.length);

			OutputStream out = conn.getOutputStream();
			try
			{
				out.write(payload);
				out.flush();
			}
			finally
			{
				out.close();
			}

			int status = conn.getResponseCode();
			InputStream in = (status >= HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getErrorStream() : conn.getInputStream();
			if (in == null)
			{
				throw new IOException("HTTP " + status + " with no response body from " + url);
			}
			try
			{
				// read it ourselves rather than with Util.streamToString: that decodes with the
				// platform charset and hides read errors
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n = in.read(chunk); n != -1; n = in.read(chunk))
				{
					buf.write(chunk, 0, n);
				}
				return new String(buf.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			conn.disconnect();
		}
	}
}
