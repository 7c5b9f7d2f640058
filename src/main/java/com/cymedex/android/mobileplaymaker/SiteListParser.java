/*
 * Parses site-list XML into a fixed-size GameSite array and two lockout distances. SAX callbacks
 * fill them. startElement and characters gather element text, and endElement dispatches on it. A
 * key element picks the field through listIdx, and the next real, integer or string element
 * supplies its value. A caller constructs the parser with the expected site count, calls parse,
 * then reads the lockout getters. Parse failures post kSiteListService_Error and still return
 * whatever was filled.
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
 * Parses the client site file on site list service success
 * 
 */
public class SiteListParser  extends HandlerBase {

	private static final String TAG = "SiteListParser";

	/**
	 * Both distances stay 0.0 unless their keys appear.
	 */
	private double lockoutSiteDist = 0.0;
	private double lockoutGameDist = 0.0;
	
	private int numSites = 0;
	/**
	 * Starts at -1 so the first new record lands at index 0.
	 */
	private int siteIdx = -1; 
	/**
	 * Keeps the last recognised key until another recognised key replaces it.
	 */
	private SiteListEnum listIdx;
	
	StringBuffer accumulator = new StringBuffer();
	
	/**
	 * Slots never reached stay null; the length is fixed by the constructor.
	 */
	GameSite[] sites;

	/**
	 * Constructor for SiteListParser
	 * @param numGameSites	number of sites to allocate
	 */
	public SiteListParser(int numGameSites)
	{
		numSites = numGameSites;
		// A negative count throws NegativeArraySizeException here.
		sites = new GameSite[numSites];
	}

	/**
	 * Accessor for lockout site distance
	 * 
	 * @return	distance
	 */
	public double getlockoutSiteDist() 
	{
		return lockoutSiteDist;
	}
	
	/**
	 * Accessor for lockout game distance
	 * 
	 * @return	distance
	 */
	public double getlockoutGameDist()
	{
		return lockoutGameDist;
	}
	
	/**
	 * Parses the site list XML and returns the sites found in it.
	 * 
	 * @param stream	site list XML
	 * @return	parsed sites
	 */
	public GameSite[] parse(String stream) 
	{
		/* Dictionary of bad error messages */
		HashMap<String, String> errorMap = new HashMap<String, String>();
		errorMap.put("error", "The site list returned from the Cymedex server is corrupted.  The application will continue to try to get a valid list.");
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// Turns off external entity resolution; a parser that rejects these features throws,
			// and parsing goes on without them.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ex) {
			// feature not supported by this parser
		}
		try {
			SAXParser sp = spf.newSAXParser();
			InputSource input = new InputSource();
			input.setCharacterStream(new java.io.StringReader(stream)); // reading in from a string	 
			// siteIdx and listIdx are never reset, so a second parse on this instance continues
			// after the first one's records.
			sp.parse(input, this);
		} catch (SAXException ex) {
			BTLog.e(false, TAG, ex.getMessage());
			NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
		} catch (ParserConfigurationException ex) {
			BTLog.e(false, TAG, ex.getMessage());
			NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
		} catch (IOException ex) {
			BTLog.e(false, TAG, ex.getMessage());
			NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
		}
			
		if (Globs.ENVIRONMENT == 1) {
		} // end if
		
		return sites;
	}

    public void startElement(String name,AttributeList atts)throws SAXException{
		// Clears the text at each start tag, so endElement sees only the text since the most
		// recent opening tag.
		accumulator.setLength(0);
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException{
		accumulator.append(ch, start, length);
	}

	public void endElement(String name) throws SAXException{
		
		String value = accumulator.toString().trim();

		if(name.equalsIgnoreCase("key")){
			
			// The lockout keys match by substring and are case-sensitive; every other key needs a
			// case-insensitive exact match.
			if (value.contains("LockoutSiteDist")) {
				listIdx = SiteListEnum.LOCKOUT_SITE;
			} else if (value.contains("LockoutGameDist")) {
				listIdx = SiteListEnum.LOCKOUT_GAME;
			} else if (value.equalsIgnoreCase("Site List")) {
				// A "Site List" key starts a new site record. Past numSites the index still advances,
				// but no site is created.
				++siteIdx;
				if (siteIdx < numSites) {
					sites[siteIdx] = new GameSite();
				}
			} else if (value.equalsIgnoreCase("SiteID")) {
				listIdx = SiteListEnum.SITE_ID;
			} else if (value.equalsIgnoreCase("OrgName")) {
				listIdx = SiteListEnum.ORG_NAME;
			} else if (value.equalsIgnoreCase("Address")) {
				listIdx = SiteListEnum.ADDRESS;
			} else if (value.equalsIgnoreCase("City")) {
				listIdx = SiteListEnum.CITY;
			} else if (value.equalsIgnoreCase("State")) {
				listIdx = SiteListEnum.STATE;
			} else if (value.equalsIgnoreCase("Zip")) {
				listIdx = SiteListEnum.ZIP;
			} else if (value.equalsIgnoreCase("Phone")) {
				listIdx = SiteListEnum.PHONE;
			} else if (value.equalsIgnoreCase("Chain")) {
				listIdx = SiteListEnum.CHAIN;
			} else if (value.equalsIgnoreCase("Lat")) {
				listIdx = SiteListEnum.LAT;
			} else if (value.equalsIgnoreCase("Long")) {
				listIdx = SiteListEnum.LONG;
			} else if (value.equalsIgnoreCase("Distance")) {
				listIdx = SiteListEnum.DISTANCE;
			} else if (value.equalsIgnoreCase("Index")) {
				listIdx = SiteListEnum.INDEX;
			}
			
		} else if (listIdx == null || (siteIdx >= numSites && listIdx != SiteListEnum.LOCKOUT_SITE
				&& listIdx != SiteListEnum.LOCKOUT_GAME && listIdx != SiteListEnum.INDEX)) {
			// No recognised key yet, or a field of a site past numSites: the value is skipped.
		} else if(name.equalsIgnoreCase("real")){

			switch (listIdx) {
				case LOCKOUT_SITE:
					// For example, <key>LockoutSiteDist</key><real>2.5</real> sets lockoutSiteDist
					// to 2.5.
					lockoutSiteDist = Double.parseDouble(value);
					break;
				case LOCKOUT_GAME:
					lockoutGameDist = Double.parseDouble(value);
					break;
				case LAT:
					// A site field that comes before any record has started leaves siteIdx at -1
					// and indexes outside the array.
					sites[siteIdx].setString(GameSite.LATITUDE, value);
					break;
				case LONG:
					sites[siteIdx].setString(GameSite.LONGITUDE, value);
					break;
				case DISTANCE:
					sites[siteIdx].setString(GameSite.DISTANCE, value);
					break;
				default:
					break;
			}
			
		} else if(name.equalsIgnoreCase("integer")){

			switch (listIdx) {
				case SITE_ID:
					sites[siteIdx].setString(GameSite.SITE_ID, value);
					break;
				case INDEX:
					// An Index value also starts a record. With numSites 2 and three Index
					// entries, siteIdx goes 0, 1, 2, and the third record's fields are skipped.
					++siteIdx;
					if (siteIdx < numSites) {
						sites[siteIdx] = new GameSite();
					}
					break;
				default:
					break;
			}
			
		} else if(name.equalsIgnoreCase("string")) {
			
			switch (listIdx) {
				case ORG_NAME:
					sites[siteIdx].setString(GameSite.NAME, value);
					break;
				case ADDRESS:
					sites[siteIdx].setString(GameSite.ADDRESS, value);
					break;
				case CITY:
					sites[siteIdx].setString(GameSite.CITY, value);
					break;
				case STATE:
					sites[siteIdx].setString(GameSite.STATE, value);
					break;
				case ZIP:
					sites[siteIdx].setString(GameSite.ZIP_CODE, value);
					break;
				case PHONE:
					sites[siteIdx].setString(GameSite.PHONE, value);
					break;
				case CHAIN:
					sites[siteIdx].setString(GameSite.CHAIN, value);
					break;
				default:
					break;
			}
		}	
	}
	
	/**
	 * One constant per recognised key. LOCKOUT_SITE, LOCKOUT_GAME and INDEX are global, so their
	 * values are still handled once siteIdx passes numSites.
	 */
	enum SiteListEnum {
		LOCKOUT_SITE, LOCKOUT_GAME,
		SITE_ID, ORG_NAME, ADDRESS, CITY, STATE, ZIP, PHONE, CHAIN,
		LAT, LONG, DISTANCE, INDEX;
	} 

}
