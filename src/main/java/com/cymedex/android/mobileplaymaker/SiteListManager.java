/*
 * Turns each incoming location, real or spoofed, into a background SOAP request for nearby sites
 * and reports the result through NotificationCenter. start registers a location listener and
 * replays the last known fix. Every location then reaches onNewLocation, which launches a
 * SiteSelectTask. The task parses the reply off the main thread into a parameter map and a
 * SiteInfo list. Back on the main thread it stores GPS lockout distances and the location on the
 * app, keeps the list in siteList, and posts either the list or an error map.
 */
package com.cymedex.android.mobileplaymaker;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.cymedex.android.mobileplaymaker.Utils.DOMUtils;
import com.cymedex.android.mobileplaymaker.Utils.SoapUtils;
import com.cymedex.android.mobileplaymaker.Utils.StringUtils;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Retrieves the list of nearby sites for the current (or spoofed) location from the site service
 * and posts notifications when retrieval starts, completes or fails.
 */
public class SiteListManager {
	
	private static final String TAG = "SiteListService";
	/**
	 * Used twice: as the count sent in the request and as the minimum list size onPostExecute
	 * accepts. With 5, a reply holding 4 sites is reported as incomplete. It is not final, so
	 * changing it shifts both uses.
	 */
	public static int NUM_SITES_TO_RETREIVE = 5;

	//Singleton methods
	private static SiteListManager inst = new SiteListManager();
	public static SiteListManager sharedManager() {
		return inst;
	}
	
	/**
	 * Null until the first reply with enough sites arrives. A later failed or short reply leaves
	 * the previous list in place.
	 */
	private List<SiteInfo> siteList = null;
	public List<SiteInfo> getSiteList() {
		return siteList;
	}
	
	/**
	 * Copies site ids in list order. It iterates siteList directly, so it expects a list to have
	 * been received.
	 */
	public List<String> getSiteIdList() {
		List<String> siteIds = new ArrayList<String>();
		for (SiteInfo info : siteList) {
			siteIds.add(info.getSiteId());
		}
		return siteIds;
	}
	
	private double latitude = 0.0;
	private double longitude = 0.0;
	private double spoofLat;
	private double spoofLong;
	private boolean shouldSpoofLocation = false;
	
	private WeakReference<Activity> activity;
	/**
	 * Refers only to the most recently started task, which is the one stop() can cancel.
	 */
	private AsyncTask<Double, Void, HashMap<String, Object>> siteSelectTask;
	
	private SiteListManager() { }
	
	/**
	 * While spoofing, the incoming Location is ignored and the spoof pair is requested. Otherwise
	 * a null Location reuses the stored pair. After a fix at 40.1, -75.2, stopSpoofingLoc requests
	 * 40.1, -75.2 again; with no fix yet, it requests 0.0, 0.0.
	 */
	private NotificationCenter.NotificationListener onNewLocationListener = new NotificationCenter.NotificationListener() {
		@Override
		public void onNotification(Object obj) {
			Location loc = (Location)obj;
			if (shouldSpoofLocation) {
				onNewLocation(spoofLat, spoofLong);
			}
			else {
				if (loc != null) {
					latitude = loc.getLatitude();
					longitude = loc.getLongitude();
				}
				onNewLocation(latitude, longitude);
			}
		}
	};
	
	/**
	 * Registers for location updates first, then replays the last known best location, so a list
	 * is requested without waiting for the next update. With no known location, nothing is
	 * requested until one arrives.
	 */
	public void start(Activity parentActivity) {		
		activity = new WeakReference<Activity>(parentActivity);
		NotificationCenter.getDefaultCenter().addObserver(onNewLocationListener, "LocationService_UpdateLocation");
		Location loc = CymedexLocationManager.sharedManager().getLastKnownBestLocation();
		if (loc != null) {
			onNewLocationListener.onNotification(loc);
		}
	}
	
	/**
	 * Stores the spoof pair and immediately requests a list for it by sending a null Location
	 * through the listener.
	 */
	public void startSpoofingLoc(double spoofLat, double spoofLong) {
		shouldSpoofLocation = true;
		this.spoofLat = spoofLat;
		this.spoofLong = spoofLong;
		onNewLocationListener.onNotification(null);
	}
	
	public void stopSpoofingLoc() {
		shouldSpoofLocation = false;
		onNewLocationListener.onNotification(null);
	}
	
	/**
	 * Only a task in RUNNING state is cancelled. Cancelling it still runs onCancelled, so
	 * observers receive an error notification with an empty map.
	 */
	public void stop() {
		NotificationCenter.getDefaultCenter().removeObserver(onNewLocationListener);
		if (siteSelectTask != null && siteSelectTask.getStatus() == AsyncTask.Status.RUNNING) {
			siteSelectTask.cancel(true);
			siteSelectTask = null;
		}
	}
	
	/**
	 * Each call starts a new task without cancelling earlier ones, so several requests can be in
	 * flight. AsyncTask.execute has to be called from the main thread.
	 */
	public void onNewLocation(double latitude, double longitude) {
		siteSelectTask = (new SiteSelectTask()).execute(latitude, longitude);
	}
	
	private class SiteSelectTask extends AsyncTask<Double, Void, HashMap<String, Object>> {

		private Double latitude;
		private Double longitude;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NotificationCenter.getDefaultCenter().postNotification("SiteListService_StartedRetrievingList", null);
		}

		@Override
		public HashMap<String, Object> doInBackground(Double... params) {
			HashMap<String, Object> ret = null;
			latitude = params[0];
			longitude = params[1];
			
			try {
				String soapEnvelopeFmt = "<s:Envelope xmlns:a='http://www.w3.org/2005/08/addressing' xmlns:s='http://www.w3.org/2003/05/soap-envelope'><s:Header><a:To s:mustUnderstand='1'>https://services.quizhall.example/Operations/Constituent/Site/SiteService/SiteService.svc</a:To><a:Action s:mustUnderstand='1'>http://services.quizhall.example/2011/01/ISiteService/GetSiteList</a:Action><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header><s:Body><GetSiteList xmlns='http://services.quizhall.example/2011/01'><latitude>%s</latitude><longitude>%s</longitude><startIndex>1</startIndex><count>%d</count></GetSiteList></s:Body></s:Envelope>";
				String btServicesDomain = URLManager.getURL("BTSecureServicesDomain");
				String soapURL = String.format("%s/Operations/Constituent/Site/SiteService/SiteService.svc", btServicesDomain);
				// Double.toString fills the first two placeholders and the count fills the third,
				// for example 40.5, -74.25 and 5.
				String soapEnvelope = String.format(soapEnvelopeFmt, latitude.toString(), longitude.toString(), NUM_SITES_TO_RETREIVE);
				String soapResponseXML = SoapUtils.makePostRequestToURL(soapURL, soapEnvelope);
				
				Log.v(TAG, "onPostExecute, soapResponseXML: " + soapResponseXML);
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
				// Refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (ParserConfigurationException e) {
					dbf.setExpandEntityReferences(false);
				}
				DocumentBuilder db = dbf.newDocumentBuilder();  
				InputSource is = new InputSource();  
				is.setCharacterStream(new StringReader(soapResponseXML));
				
				Document dom = db.parse(is);  
				Element docEle = dom.getDocumentElement();
				// Both parsers search the whole response tree by tag name, so the envelope
				// wrappers around the body do not affect what they find.
				HashMap<String, String> paramsMap = getParameterMapFromDomElement(docEle);
				List<SiteInfo> list = getSiteListFromDomElement(docEle);
				
				ret = new HashMap<String, Object>();
				ret.put("params", paramsMap);
				ret.put("siteList", list);
			}
			catch (Exception e) {
				Log.e(TAG, "Exception occurred parsing site list:\n" + e.getLocalizedMessage());
				// Any failure in the request or parsing returns null and cancels the task.
				// AsyncTask then calls onCancelled instead of onPostExecute, and the error path
				// runs.
				cancel(true);
			}

			return ret;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			HashMap<String, String> errorMap = new HashMap<String, String>();
			NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
		}

		@Override
		public void onPostExecute(HashMap<String, Object> result) {
			if (result != null) {
				HashMap<String, String> params = (HashMap<String, String>) result.get("params");
				List<SiteInfo> list = (List<SiteInfo>) result.get("siteList");
				
				MobilePlaymakerApp app = MobilePlaymakerApp.getSharedApplication();
				app.setCurLocation(longitude, latitude);
				try {
					// A missing params map, a missing key or an unparsable value all throw here,
					// and the distance falls back to 0.5; the site distance below does the same.
					app.setGPSLockoutGameDist(Double.parseDouble(params.get("iphone.param.gpsLockoutGameDist")));
				}
				catch (Exception e) {
					app.setGPSLockoutGameDist(0.5);
				}
				
				try {
					app.setGPSLockoutSiteDist(Double.parseDouble(params.get("iphone.param.gpsLockoutSiteDist")));
				}
				catch (Exception e) {
					app.setGPSLockoutSiteDist(0.5);
				}
					
				// A null list means the reply had no SiteList element or one of its entries failed
				// to parse. Fewer than NUM_SITES_TO_RETREIVE entries, say 3 of 5, is reported as
				// incomplete, and siteList keeps its old value.
				if (list != null) {
					if (list.size() >= NUM_SITES_TO_RETREIVE) {
						siteList = list;
						BTLog.i(true, TAG, "Received siteList:"+siteList.toString());
						NotificationCenter.getDefaultCenter().postNotification("SiteListService_ReceivedList", siteList);
					}
					else {
						HashMap<String, String> errorMap = new HashMap<String, String>();
						errorMap.put("title", "Site List Error!");
						errorMap.put("message", "The Quizhall site location service returned and incomplete site list.");
						NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
					}
				}
				else {
					HashMap<String, String> errorMap = new HashMap<String, String>();
					errorMap.put("title", "Site List Error!");
					errorMap.put("message", "The Quizhall site location service failed to return a site list.");
					NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
				}
			}
		}
	}
	
	/**
	 * Collects key/value pairs from the first MobilePlaymakerParams element found anywhere below
	 * docEle, and returns null when there is none. A later pair with the same key replaces an
	 * earlier one.
	 */
	private HashMap<String, String> getParameterMapFromDomElement(Element docEle) {
		HashMap<String, String> dict = new HashMap<String, String>();
		Element paramsElement = null;
		
		// The factory is not namespace-aware, so tags match by their literal qualified name,
		// prefix included.
		NodeList nl = docEle.getElementsByTagName("MobilePlaymakerParams");
		paramsElement = (Element)nl.item(0);

		if (paramsElement == null) {
			dict = null;
		}
		else {
			NodeList children = paramsElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node parameterNode = children.item(i);

				// The name check skips whitespace text nodes, whose names are #text, and
				// guarantees the Element cast holds. Pairs with an empty key or value are dropped
				// below.
				if (parameterNode.getNodeName().equals("b:KeyValueOfstringstring")) {
					String key = DOMUtils.textForChildElementNamed("b:Key", (Element)parameterNode);
					String value = DOMUtils.textForChildElementNamed("b:Value", (Element)parameterNode);

					if (StringUtils.notEmptyOrNull(key) && StringUtils.notEmptyOrNull(value)) {
						dict.put(key, value);
					}
				}
			}
		}
		
		return dict;
	}
	
	/**
	 * Builds one SiteInfo per SiteGeoCode child of the first SiteList element. A missing SiteList
	 * gives null, and an exception from any entry discards the whole list and also gives null.
	 */
	List<SiteInfo> getSiteListFromDomElement(Element docEle) {
		List<SiteInfo> list = new ArrayList<SiteInfo>();
		Element siteListElement = null;
		
		NodeList nl = docEle.getElementsByTagName("SiteList");
		siteListElement = (Element)nl.item(0);

		if (siteListElement == null) {
			list = null;
		}
		else {
			try {
				NodeList children = siteListElement.getChildNodes();

				for (int i = 0; i < children.getLength(); i++) {
					Node siteInfoNode = children.item(i);
					
					if (siteInfoNode.getNodeName().equals("SiteGeoCode")) {
						String chain = DOMUtils.textForChildElementNamed("Chain", (Element)siteInfoNode);
						
						String phone = DOMUtils.textForChildElementNamed("Phone", (Element)siteInfoNode);

						// These locals shadow the manager's latitude and longitude fields. Text
						// that Float.parseFloat cannot read throws and ends the loop.
						float distance = Float.parseFloat(DOMUtils.textForChildElementNamed("Distance", 
								(Element)siteInfoNode));

						float latitude = Float.parseFloat(DOMUtils.textForChildElementNamed("Latitude", 
								(Element)siteInfoNode));

						float longitude = Float.parseFloat(DOMUtils.textForChildElementNamed("Longitude", 
								(Element)siteInfoNode));

						Element locationElement = DOMUtils.elementAtPath("Location", (Element)siteInfoNode);

						String siteId = DOMUtils.textForChildElementNamed("b:Id", locationElement);
						String siteName = DOMUtils.textForChildElementNamed("b:Name", locationElement);

						String addr1 = DOMUtils.textForElementAtPath("b:Address/c:StreetAddress1", locationElement);

						String city = DOMUtils.textForElementAtPath("b:Address/c:City/c:Name", locationElement);

						String state = DOMUtils.textForElementAtPath("b:Address/c:State/c:Name", locationElement);

						String zipCode = DOMUtils.textForElementAtPath("b:Address/c:ZipCode/c:ZipCodeValue", locationElement);


						SiteInfo info = new SiteInfo(siteName, siteId, chain, phone, addr1, city, state, zipCode, distance, latitude, longitude);
						list.add(info);
					}
				}
			}
			catch (Exception ex) {
				Log.e(TAG, String.format("Exception: %s", ex != null ? ex.getMessage() : "null message"));
				list = null;
			}
		}
		
		return list;
	}
}
