/*
 * Reports the app's version name and version code from the package manager, formatted together as
 * "name - code".
 */
package com.cymedex.android.mobileplaymaker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionManager {


	private static final String TAG = "VersionManager";

	private static final VersionManager inst = new VersionManager();

	private VersionManager() {}

	public static VersionManager sharedManager() {
		return inst;
	}
	
	/**
	 * Looks up this app's own package on every call. A NameNotFoundException is logged and turned
	 * into null, which callers map to placeholder text.
	 */
	private PackageInfo getPackageInfo() {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		PackageManager pm = ctxt.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			BTLog.e(true, TAG, "Exception occurred: "+e.getLocalizedMessage());
			packageInfo = null;
		}
		
		return packageInfo;
	}
	
	public String version() {
		String result = "";
		PackageInfo pi = getPackageInfo();
		if (pi == null) {
			result = "vError";
		}
		else {
			result = pi.versionName;
		}
		return result;
	}
	
	public String build() {
		String result = "";
		PackageInfo pi = getPackageInfo();
		if (pi == null) {
			result = "error";
		}
		else {
			// versionCode is an int, rendered here in decimal.
			result = Integer.valueOf(pi.versionCode).toString();
		}
		return result;
	}
	
	/**
	 * On lookup failure this yields "vError - error".
	 */
	public String formattedVersionAndBuild() {
		return version() + " - " + build();
	}
}
