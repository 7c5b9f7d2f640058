/*
 * Resolves named service endpoints to URLs for one deployment environment. The single instance is
 * built when the class loads; it reads Globs.ENVIRONMENT once to pick one of four fill methods.
 * Each fill method replaces urlMap with a fresh map of the same 13 keys. getURL is the only public
 * access and looks a name up in that map.
 */
package com.cymedex.android.mobileplaymaker;

import java.util.HashMap;

public class URLManager {
	
	private HashMap<String, String> urlMap;
	/**
	 * 2 selects setProductionURLs, 1 selects setStagingURLs and 4 selects setIntURLs. Any other
	 * value, including 0 or 3, falls through to setDevURLs. Changing Globs.ENVIRONMENT after class
	 * loading has no effect.
	 */
	private URLManager() {
		if (Globs.ENVIRONMENT == 2) {
			setProductionURLs();
		}
		else if (Globs.ENVIRONMENT == 1) {
			setStagingURLs();
		}
		else if (Globs.ENVIRONMENT == 4) {
			setIntURLs();
		}
		else {
			setDevURLs();
		}
	}
	
	//Singleton methods
	private static URLManager inst = new URLManager();
	private static URLManager getSharedInstance() {
		return inst;
	}
	
	/**
	 * Returns null for a name that is not among the 13 keys. Lookups are case-sensitive, so
	 * "authenticationurl" also gives null.
	 */
	public static String getURL(String name) {
		return getSharedInstance().urlMap.get(name);
	}
	
	/**
	 * Staging map. Only the two ad entries are identical in every environment; the rest change the
	 * host.
	 */
	private void setStagingURLs() {
		
		urlMap = new HashMap<String, String>();
		urlMap.put("AuthenticationURL", "http://stage.quizhall.example/api/authenticate");
		urlMap.put("RegistrationURL", "http://stage.quizhall.example/api/register");
		urlMap.put("SmartFoxURL", "smartfox1.stage.quizhall.example");
		urlMap.put("SiteServicesURL", "http://jboss1.stage.quizhall.example/siteservices-web/SiteServices");
		urlMap.put("AdSiteServicesURL", "http://203.0.113.116/siteservices-web/adservices/getsiteadsurl");
		urlMap.put("AdContentURL", "http://ne.edgecastcdn.net/0007AC/site/localads/"); 
		urlMap.put("AvatarURL", "http://stage.quizhall.example/images/avatardrop/");
		// The only entry with placeholders: three %s, to be filled in order by String.format.
		urlMap.put("PlayerProfileURL", "http://stage.quizhall.example/m?pid=%s&ts=%s&ph=%s");
		urlMap.put("MobileHomeURL", "http://stage.quizhall.example/m");
		urlMap.put("ForgotPasswordURL", "http://stage.quizhall.example/m#/m-forgot-password");
		urlMap.put("BTServicesDomain", "http://services.stage.quizhall.example");
		// SiteListManager appends the service path to this value, so it must stay without a
		// trailing slash. AvatarURL and AdContentURL, by contrast, end in one.
		urlMap.put("BTSecureServicesDomain", "https://services.stage.quizhall.example");
		urlMap.put("BTGameScheduleURL", "http://stage.quizhall.example/m/schedule-mobile.php");
	}
	
	/**
	 * Production map. Authentication and registration use https here but http in the other three
	 * maps, while SiteServicesURL stays http in all four.
	 */
	private void setProductionURLs() {
		urlMap = new HashMap<String, String>();
		urlMap.put("AuthenticationURL", "https://www.quizhall.example/api/authenticate");
		urlMap.put("RegistrationURL", "https://www.quizhall.example/api/register");
		urlMap.put("SmartFoxURL", "smartfox1.quizhall.example");
		urlMap.put("SiteServicesURL", "http://jboss1.quizhall.example/siteservices-web/SiteServices");
		urlMap.put("AdSiteServicesURL", "http://203.0.113.116/siteservices-web/adservices/getsiteadsurl");
		urlMap.put("AdContentURL", "http://ne.edgecastcdn.net/0007AC/site/localads/"); 
		urlMap.put("AvatarURL", "http://www.quizhall.example/images/avatardrop/");
		urlMap.put("PlayerProfileURL", "http://www.quizhall.example/m?pid=%s&ts=%s&ph=%s");
		urlMap.put("MobileHomeURL", "http://www.quizhall.example/m");
		urlMap.put("ForgotPasswordURL", "http://www.quizhall.example/m#/m-forgot-password");
		urlMap.put("BTServicesDomain", "http://services.quizhall.example");
		urlMap.put("BTSecureServicesDomain", "https://services.quizhall.example");
		urlMap.put("BTGameScheduleURL", "http://www.quizhall.example/m/schedule-mobile.php");
	}
	
	/**
	 * Dev map, also used as the fallback for any unrecognised environment value.
	 */
	private void setDevURLs() {
		urlMap = new HashMap<String, String>();
		urlMap.put("AuthenticationURL", "http://dev.quizhall.example/api/authenticate");
		urlMap.put("RegistrationURL", "http://dev.quizhall.example/api/register");
		urlMap.put("SmartFoxURL", "smartfox1.dev.quizhall.example");
		urlMap.put("SiteServicesURL", "http://jboss1.dev.quizhall.example/siteservices-web/SiteServices");
		urlMap.put("AdSiteServicesURL", "http://203.0.113.116/siteservices-web/adservices/getsiteadsurl");
		urlMap.put("AdContentURL", "http://ne.edgecastcdn.net/0007AC/site/localads/"); 
		urlMap.put("AvatarURL", "http://dev.quizhall.example/images/avatardrop/");
		urlMap.put("PlayerProfileURL", "http://dev.quizhall.example/m?pid=%s&ts=%s&ph=%s");
		urlMap.put("MobileHomeURL", "http://dev.quizhall.example/m");
		urlMap.put("ForgotPasswordURL", "http://dev.quizhall.example/m#/m-forgot-password");
		urlMap.put("BTServicesDomain", "http://services.dev.quizhall.example");
		urlMap.put("BTSecureServicesDomain", "https://services.dev.quizhall.example");
		urlMap.put("BTGameScheduleURL", "http://dev.quizhall.example/m/schedule-mobile.php");
	}
	
	/**
	 * Chosen by value 4. It has the same keys and paths as the other maps, differing only in host.
	 */
	private void setIntURLs() {
		urlMap = new HashMap<String, String>();
		urlMap.put("AuthenticationURL", "http://int.quizhall.example/api/authenticate");
		urlMap.put("RegistrationURL", "http://int.quizhall.example/api/register");
		urlMap.put("SmartFoxURL", "smartfox1.int.quizhall.example");
		urlMap.put("SiteServicesURL", "http://jboss1.int.quizhall.example/siteservices-web/SiteServices");
		urlMap.put("AdSiteServicesURL", "http://203.0.113.116/siteservices-web/adservices/getsiteadsurl");
		urlMap.put("AdContentURL", "http://ne.edgecastcdn.net/0007AC/site/localads/"); 
		urlMap.put("AvatarURL", "http://int.quizhall.example/images/avatardrop/");
		urlMap.put("PlayerProfileURL", "http://int.quizhall.example/m?pid=%s&ts=%s&ph=%s");
		urlMap.put("MobileHomeURL", "http://int.quizhall.example/m");
		urlMap.put("ForgotPasswordURL", "http://int.quizhall.example/m#/m-forgot-password");
		urlMap.put("BTServicesDomain", "http://services.int.quizhall.example");
		urlMap.put("BTSecureServicesDomain", "https://services.int.quizhall.example");
		urlMap.put("BTGameScheduleURL", "http://int.quizhall.example/m/schedule-mobile.php");
	}
}
