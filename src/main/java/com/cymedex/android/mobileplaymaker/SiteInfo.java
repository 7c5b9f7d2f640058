/*
 * Holds one site's name, chain, phone, address, distance and coordinates. All fields are set once
 * in the constructor and are then read through getters only. The site id is stored as a six-digit
 * zero-padded string.
 */
package com.cymedex.android.mobileplaymaker;

import com.cymedex.android.mobileplaymaker.Utils.StringUtils;

/**
 * Represents an immutable container of data about a single site.
 */
public class SiteInfo {
	
	private String name;
	private String chain;
	private String phone;
	private String street;
	private String city;
	private String state;
	private String zip;
	private float distance = 0;
	private float latitude = 0;
	private float longitude = 0;
	private String siteId;
	
	public SiteInfo(String name, String siteId, String chain, String phone,
			String street, String city, String state, String zip,
			float distance, float latitude, float longitude) {
		
		// The fields are assigned in order inside one try block, so an exception leaves every
		// later field at its default, either null or 0.
		try {
			this.name = StringUtils.emptyIfNull(name);
			this.chain = StringUtils.emptyIfNull(chain);
			this.phone = StringUtils.emptyIfNull(phone);
			this.street = StringUtils.emptyIfNull(street);
			this.city = StringUtils.emptyIfNull(city);
			this.state = StringUtils.emptyIfNull(state);
			this.zip = StringUtils.emptyIfNull(zip);
			this.distance = distance;
			this.latitude = latitude;
			this.longitude = longitude;
			// A null id becomes "000000"; otherwise it is parsed and padded, "42" becoming
			// "000042" and "-42" becoming "-00042". A non-numeric id throws NumberFormatException,
			// which is caught and leaves siteId null.
			this.siteId = ((siteId == null) ? "000000" : String.format("%06d", Integer.parseInt(siteId)));
		} catch (Exception ex) {
			
			
		}
	}

	public String getName() {
		return name;
	}

	public String getSiteId() {
		return siteId;
	}
	
	public String getChain() {
		return chain;
	}

	public String getPhone() {
		return phone;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public float getDistance() {
		return distance;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
	
	@Override
	public String toString()
	{
		// For example, "Main(000042)"; if siteId stayed null, the text is "Main(null)".
		return name + "(" + getSiteId() + ")";
	}
}
