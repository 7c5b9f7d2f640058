/*
 * Holds one game site as string fields in a map, keyed by the public constants; SiteListParser
 * fills it.
 */
package com.cymedex.android.mobileplaymaker;

import java.util.HashMap;

public class GameSite  {

	public static final String SITE_ID = "SiteID";
	public static final String NAME = "OrgName";
	public static final String ADDRESS = "Address";
	public static final String CITY = "City";
	public static final String STATE = "State";
	public static final String ZIP_CODE = "Zip";
	public static final String PHONE = "Phone";
	public static final String CHAIN = "Chain";
	public static final String LATITUDE = "Lat";
	public static final String LONGITUDE = "Long";
	public static final String DISTANCE = "Distance";
	
	/**
	 * Every field, numeric ones such as latitude included, is held as the unparsed text.
	 */
	private HashMap<String, String> site = new HashMap<String, String>();
	
	public String getString(String key) 
	{
		String rv = null;
		// An absent key gives null; setString on an existing key overwrites its value.
		if (site.containsKey(key)) {
			rv = site.get(key);
		}
		
		return rv;
	}
	
	public void setString(String key, String value) 
	{
		site.put(key, value);
	}
	
}
