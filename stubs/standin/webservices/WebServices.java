// A plain stand-in for the PlayerService, SiteService and EventService web services, for runs and
// tests on this machine; not the real service. Its answers are written from the app's parsers
// (CymedexLoginManager, SiteListManager, EventServiceClient).
//
// Its certificate (stubs/data, password changeit; the SAN lists every name in stubs/data/hosts, so a
// name added there needs both files made again) was made with:
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate -1d -validity 7300
//     -dname "CN=Stand-in web services, O=Local stand-in"
//     -ext "SAN=dns:localhost,dns:smartfox1.dev.quizhall.example,dns:services.dev.quizhall.example,dns:services.dev.gamehost.example,dns:nextgen.stage.gamehost.example,ip:127.0.0.1"
//     -storetype PKCS12 -keystore stubs/data/standin-keystore.p12 -storepass changeit
//   keytool -exportcert -rfc -alias standin -keystore stubs/data/standin-keystore.p12 -storepass changeit
//     | keytool -importcert -noprompt -alias standin -storetype PKCS12 -keystore stubs/data/truststore.p12 -storepass changeit
package standin.webservices;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * One https server (loopback, port 443) for all the host names in stubs/data/hosts. Every request
 * is a SOAP 1.2 POST; the first element of s:Body picks the answer, whatever the path and host.
 * Answers are compact XML, Content-Type application/soap+xml; charset=utf-8, HTTP 200, or HTTP 500
 * with an s:Fault for an unknown or unreadable request.
 *
 * In process (the tests and the launcher start it): WebServices.start(port, playersFile, sitesFile),
 * stop(), events(), clearEvents(), player(username), setSiteListError(boolean).
 *
 * PlayerService (players in memory, seeded from the players file; user names match ignoring case):
 *   LoginPlayer            right password → LoginPlayerResult{Id, PIN, DisplayName, AvatarCrc=0,
 *                          BirthDate yyyy-MM-ddT00:00:00 only when the player has one}; unknown user
 *                          or wrong password → an empty LoginPlayerResult i:nil="true" (the app's
 *                          "Authentication Failed." alert).
 *   AddTabletPlayer        adds the player (next id, random 4-digit PIN) → AddTabletPlayerResult
 *                          {b:PIN, b:PlayerId}; or AddTabletPlayerResult{b:AddPlayerError{b:FieldName,
 *                          b:Message, b:ShortCode}}: Username REQUIRED / DUPLICATE_USERNAME, Password
 *                          or DisplayName REQUIRED, or a BirthDate error as below.
 *   UpdatePlayerBirthDate  (body UpdatePlayerBirthDateRequest{BirthDate, PlayerId, Security}) stores the
 *                          date → UpdatePlayerBirthDateResponse{ErrorList/} (empty = success); or
 *                          ErrorList{b:PlayerError{b:FieldName, b:Message, b:ShortCode}}: PlayerId
 *                          INVALID_PLAYER, Security INVALID_SECURITY (not md5hex(BirthDate + PlayerId +
 *                          "YOUR_SHARED_SECRET")), or a BirthDate error.
 *   BirthDate errors       INVALID_BIRTHDATE (not yyyy-MM-dd...), MINIMUM_BIRTHDATE (younger than
 *                          MIN_AGE_YEARS), MAXIMUM_BIRTHDATE (born more than MAX_AGE_YEARS ago).
 * SiteService GetSiteList: the sites of the sites file nearest to latitude/longitude, from startIndex
 *   (1-based) on, count of them (the app asks for 5), Distance in miles →
 *   GetSiteListResult{MobilePlaymakerParams{b:KeyValueOfstringstring{b:Key, b:Value}}, SiteList{
 *   SiteGeoCode{Chain, Distance, Latitude, Location{b:Address{c:City{c:Name}, c:State{c:Name},
 *   c:StreetAddress1, c:ZipCode{c:ZipCodeValue}}, b:Id, b:Name}, Longitude, Phone}}}.
 *   setSiteListError(true) makes it answer an s:Fault (HTTP 500) instead: the app then posts
 *   "kSiteListService_Error" {title "Site List Error!", message "...failed to return a site list."}.
 * EventService PostEvents (body PostEventsRequest): records each PostEventsRequest.Event as a map
 *   Name, Source, Time, then its Data NameValuePairs (Name → Value, null for i:nil) → empty
 *   PostEventsResponse.
 */
public class WebServices
{
	public static final int MIN_AGE_YEARS = 18;
	public static final int MAX_AGE_YEARS = 100;
	public static final String SHARED_SECRET = "YOUR_SHARED_SECRET";
	public static final double GPS_LOCKOUT_DIST = 0.5;
	public static final File DEFAULT_KEYSTORE = new File("stubs/data/standin-keystore.p12");
	public static final String CONTENT_TYPE = "application/soap+xml; charset=utf-8";

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String PLAYER_NS = "Cymedex.Operations.Constituent.Player";
	private static final String PLAYER_DATA_NS = "http://schemas.datacontract.org/2004/07/Cymedex.Operations.Constituent.Player";

	private final HttpsServer server;
	private final ExecutorService executor;
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();	// by lower-case user name
	private final List<String[]> sites = new ArrayList<String[]>();
	private final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
	private final Random random = new Random();
	private volatile boolean siteListError;

	private static class Player
	{
		String username, password, playerId, pin, displayName, birthdate;
	}

	public static WebServices start(int port, File players, File sites) throws Exception
	{
		return new WebServices(port, players, sites);
	}

	private WebServices(int port, File playersFile, File sitesFile) throws Exception
	{
		for (String[] f : readCsv(playersFile, 6)) {
			Player p = new Player();
			p.username = f[0]; p.password = f[1]; p.playerId = f[2]; p.pin = f[3];
			p.displayName = f[4]; p.birthdate = f[5];
			players.put(p.username.toLowerCase(Locale.ROOT), p);
		}
		sites.addAll(readCsv(sitesFile, 10));

		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DEFAULT_KEYSTORE)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "WebServices");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	/** The events PostEvents has recorded so far, oldest first. */
	public List<Map<String, String>> events()
	{
		synchronized (events) {
			return new ArrayList<Map<String, String>>(events);
		}
	}

	public void clearEvents()
	{
		synchronized (events) {
			events.clear();
		}
	}

	/** A copy of a player's fields (keys as in the players file header), or null. */
	public synchronized Map<String, String> player(String username)
	{
		Player p = username == null ? null : players.get(username.toLowerCase(Locale.ROOT));
		if (p == null) return null;
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("username", p.username); m.put("password", p.password); m.put("playerId", p.playerId);
		m.put("pin", p.pin); m.put("displayName", p.displayName); m.put("birthdate", p.birthdate);
		return m;
	}

	/** While true, GetSiteList answers with an s:Fault. */
	public void setSiteListError(boolean error)
	{
		siteListError = error;
	}

	// ---- HTTP

	private void handle(HttpExchange ex)
	{
		try {
			String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply;
			try {
				reply = answer(request);
			}
			catch (Exception e) {
				reply = fault("Receiver", String.valueOf(e));
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
			ex.sendResponseHeaders(reply.contains("<s:Fault>") ? 500 : 200, out.length);
			ex.getResponseBody().write(out);
		}
		catch (Exception e) {
		}
		finally {
			ex.close();
		}
	}

	private String answer(String request) throws Exception
	{
		Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(request))).getDocumentElement();
		Element body = child(envelope, "Body");
		Element op = body == null ? null : firstElement(body);
		String name = op == null ? "" : localName(op);
		switch (name) {
			case "LoginPlayer": return login(op);
			case "AddTabletPlayer": return addPlayer(op);
			case "UpdatePlayerBirthDateRequest": return updateBirthDate(op);
			case "GetSiteList": return siteList(op);
			case "PostEventsRequest": return postEvents(op);
			default: return fault("Sender", "Unknown operation '" + name + "'");
		}
	}

	// ---- PlayerService

	private synchronized String login(Element op)
	{
		Player p = find(text(op, "username"));
		String result;
		if (p == null || !p.password.equals(text(op, "password"))) {
			result = "<LoginPlayerResult i:nil=\"true\" xmlns:i=\"" + XSI + "\"/>";
		}
		else {
			result = "<LoginPlayerResult><Id>" + esc(p.playerId) + "</Id><PIN>" + esc(p.pin) + "</PIN><DisplayName>" + esc(p.displayName)
					+ "</DisplayName><AvatarCrc>0</AvatarCrc>"
					+ (p.birthdate.isEmpty() ? "" : "<BirthDate>" + esc(p.birthdate) + "T00:00:00</BirthDate>")
					+ "</LoginPlayerResult>";
		}
		return envelope("<LoginPlayerResponse xmlns=\"" + PLAYER_NS + "\">" + result + "</LoginPlayerResponse>");
	}

	private synchronized String addPlayer(Element op)
	{
		Element reg = child(op, "playerRegistration");
		if (reg == null) return fault("Sender", "AddTabletPlayer without playerRegistration");
		String username = text(reg, "Username"), password = text(reg, "Password"), displayName = text(reg, "DisplayName");
		String birthDate = text(reg, "BirthDate");
		String error;
		if (blank(username)) error = error("Username", "A user name is required.", "REQUIRED");
		else if (find(username) != null) error = error("Username", "The user name " + username + " is already taken.", "DUPLICATE_USERNAME");
		else if (blank(password)) error = error("Password", "A password is required.", "REQUIRED");
		else if (blank(displayName)) error = error("DisplayName", "A display name is required.", "REQUIRED");
		else error = birthDateError(birthDate);

		String result;
		if (error != null) {
			result = "<b:AddPlayerError>" + error + "</b:AddPlayerError>";
		}
		else {
			Player p = new Player();
			int id = 1000;
			for (Player q : players.values())
				id = Math.max(id, parseInt(q.playerId, 0));
			p.username = username; p.password = password; p.displayName = displayName;
			p.playerId = String.valueOf(id + 1);
			p.pin = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
			p.birthdate = birthDate.substring(0, 10);
			players.put(username.toLowerCase(Locale.ROOT), p);
			result = "<b:PIN>" + p.pin + "</b:PIN><b:PlayerId>" + p.playerId + "</b:PlayerId>";
		}
		return envelope("<AddTabletPlayerResponse xmlns=\"" + PLAYER_NS + "\"><AddTabletPlayerResult xmlns:b=\"" + PLAYER_DATA_NS + "\">"
				+ result + "</AddTabletPlayerResult></AddTabletPlayerResponse>");
	}

	private synchronized String updateBirthDate(Element op) throws Exception
	{
		String birthDate = text(op, "BirthDate"), playerId = text(op, "PlayerId");
		Player p = null;
		for (Player q : players.values())
			if (q.playerId.equals(playerId)) p = q;
		String error;
		if (p == null) error = error("PlayerId", "Unknown player.", "INVALID_PLAYER");
		else if (!md5hex(birthDate + playerId + SHARED_SECRET).equalsIgnoreCase(String.valueOf(text(op, "Security"))))
			error = error("Security", "The request could not be verified.", "INVALID_SECURITY");
		else error = birthDateError(birthDate);
		if (error == null) p.birthdate = birthDate.substring(0, 10);
		return envelope("<UpdatePlayerBirthDateResponse xmlns=\"http://services.cymedex.com/2013/04\" xmlns:b=\"" + PLAYER_DATA_NS + "\">"
				+ (error == null ? "<ErrorList/>" : "<ErrorList><b:PlayerError>" + error + "</b:PlayerError></ErrorList>")
				+ "</UpdatePlayerBirthDateResponse>");
	}

	/** The error fields for a bad birthdate (yyyy-MM-dd, optionally followed by a time), or null. */
	private static String birthDateError(String text)
	{
		LocalDate date;
		try {
			date = LocalDate.parse(text.substring(0, 10));
		}
		catch (Exception e) {
			return error("BirthDate", "The birthdate is not a valid date.", "INVALID_BIRTHDATE");
		}
		LocalDate today = LocalDate.now();
		if (date.isAfter(today.minusYears(MIN_AGE_YEARS)))
			return error("BirthDate", "You must be at least " + MIN_AGE_YEARS + " years old.", "MINIMUM_BIRTHDATE");
		if (date.isBefore(today.minusYears(MAX_AGE_YEARS)))
			return error("BirthDate", "The birthdate is more than " + MAX_AGE_YEARS + " years ago.", "MAXIMUM_BIRTHDATE");
		return null;
	}

	private static String error(String field, String message, String shortCode)
	{
		return "<b:FieldName>" + esc(field) + "</b:FieldName><b:Message>" + esc(message) + "</b:Message><b:ShortCode>" + esc(shortCode) + "</b:ShortCode>";
	}

	private Player find(String username)
	{
		return username == null ? null : players.get(username.toLowerCase(Locale.ROOT));
	}

	// ---- SiteService

	private String siteList(Element op)
	{
		if (siteListError) return fault("Receiver", "The site list is not available.");
		final double lat = Double.parseDouble(text(op, "latitude")), lon = Double.parseDouble(text(op, "longitude"));
		int start = Math.max(1, parseInt(text(op, "startIndex"), 1)), count = parseInt(text(op, "count"), 5);
		List<String[]> nearest = new ArrayList<String[]>(sites);
		nearest.sort((a, b) -> Double.compare(miles(lat, lon, a), miles(lat, lon, b)));
		nearest = nearest.subList(Math.min(start - 1, nearest.size()), Math.min(start - 1 + Math.max(count, 0), nearest.size()));

		StringBuilder sb = new StringBuilder();
		sb.append("<GetSiteListResponse xmlns=\"http://services.quizhall.example/2011/01\"><GetSiteListResult>");
		sb.append("<MobilePlaymakerParams xmlns:b=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
		for (String key : new String[] { "iphone.param.gpsLockoutGameDist", "iphone.param.gpsLockoutSiteDist" })
			sb.append("<b:KeyValueOfstringstring><b:Key>").append(key).append("</b:Key><b:Value>").append(GPS_LOCKOUT_DIST)
				.append("</b:Value></b:KeyValueOfstringstring>");
		sb.append("</MobilePlaymakerParams><SiteList>");
		// columns: siteId,name,chain,phone,street,city,state,zip,latitude,longitude
		for (String[] s : nearest) {
			sb.append("<SiteGeoCode><Chain>").append(esc(s[2])).append("</Chain>")
				.append("<Distance>").append(String.format(Locale.ROOT, "%.3f", miles(lat, lon, s))).append("</Distance>")
				.append("<Latitude>").append(esc(s[8])).append("</Latitude>")
				.append("<Location xmlns:b=\"http://schemas.datacontract.org/2004/07/Cymedex.Operations.Constituent.Site\">")
				.append("<b:Address xmlns:c=\"http://schemas.datacontract.org/2004/07/Cymedex.Operations.Constituent.Address\">")
				.append("<c:City><c:Name>").append(esc(s[5])).append("</c:Name></c:City>")
				.append("<c:State><c:Name>").append(esc(s[6])).append("</c:Name></c:State>")
				.append("<c:StreetAddress1>").append(esc(s[4])).append("</c:StreetAddress1>")
				.append("<c:ZipCode><c:ZipCodeValue>").append(esc(s[7])).append("</c:ZipCodeValue></c:ZipCode>")
				.append("</b:Address><b:Id>").append(esc(s[0])).append("</b:Id><b:Name>").append(esc(s[1])).append("</b:Name></Location>")
				.append("<Longitude>").append(esc(s[9])).append("</Longitude>")
				.append("<Phone>").append(esc(s[3])).append("</Phone></SiteGeoCode>");
		}
		sb.append("</SiteList></GetSiteListResult></GetSiteListResponse>");
		return envelope(sb.toString());
	}

	/** Great-circle distance in miles (meters × 0.000621371192237334, as the app's Util.metersToMiles). */
	private static double miles(double lat, double lon, String[] site)
	{
		double lat2 = Double.parseDouble(site[8]), lon2 = Double.parseDouble(site[9]);
		double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double meters = 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
		return meters * 0.000621371192237334;
	}

	// ---- EventService

	private String postEvents(Element op)
	{
		NodeList all = op.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element ev = (Element) all.item(i);
			if (!localName(ev).equals("PostEventsRequest.Event")) continue;
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("Name", text(ev, "Name"));
			m.put("Source", text(ev, "Source"));
			m.put("Time", text(ev, "Time"));
			Element data = child(ev, "Data");
			for (Node n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && localName(n).equals("NameValuePair"))
					m.put(text((Element) n, "Name"), text((Element) n, "Value"));
			synchronized (events) {
				events.add(Collections.unmodifiableMap(m));
			}
		}
		return envelope("<PostEventsResponse xmlns=\"http://services.analytics.example/2012/08\"/>");
	}

	// ---- XML

	private static String envelope(String body)
	{
		return "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/** A SOAP 1.2 fault; code is Sender or Receiver. */
	private static String fault(String code, String reason)
	{
		return envelope("<s:Fault><s:Code><s:Value>s:" + code + "</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
				+ esc(reason) + "</s:Text></s:Reason></s:Fault>");
	}

	/** The name without its prefix: requests are read without namespaces. */
	private static String localName(Node n)
	{
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static Element firstElement(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	private static Element child(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName(n).equals(localName)) return (Element) n;
		return null;
	}

	/** The text of a direct child, or null when it is missing or i:nil="true". */
	private static String text(Element parent, String localName)
	{
		Element e = child(parent, localName);
		if (e == null) return null;
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			if (localName(attrs.item(i)).equals("nil") && "true".equals(attrs.item(i).getNodeValue())) return null;
		return e.getTextContent();
	}

	private static String esc(String s)
	{
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static boolean blank(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	private static int parseInt(String s, int otherwise)
	{
		try {
			return Integer.parseInt(s.trim());
		}
		catch (Exception e) {
			return otherwise;
		}
	}

	private static String md5hex(String s) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** The lines of a CSV file without blank and # lines, split on commas (no quoting), padded to columns. */
	private static List<String[]> readCsv(File file, int columns) throws Exception
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			String[] parts = line.split(",", -1);
			String[] f = Arrays.copyOf(parts, Math.max(columns, parts.length));
			for (int i = 0; i < f.length; i++)
				f[i] = f[i] == null ? "" : f[i].trim();
			rows.add(f);
		}
		return rows;
	}
}
