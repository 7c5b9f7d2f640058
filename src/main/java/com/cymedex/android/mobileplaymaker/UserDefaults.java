/*
 * Stores and reads strings, booleans and ints in one private SharedPreferences file shared across
 * the app. Every call reaches that file through the application's base context, so
 * MobilePlaymakerApp must be available before any use.
 */
package com.cymedex.android.mobileplaymaker;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
	//Singleton stuff
	private static final UserDefaults inst = new UserDefaults();
	private UserDefaults() { }
	public static UserDefaults getSharedUserDefaults() {
		return inst;
	}

	//Data Store
	private String DATA_STORE = "com.cymedex.android.mobileplaymaker.DATA_STORE";
	
	/**
	 * commit writes synchronously on the calling thread, so each setter blocks until the value is
	 * saved.
	 */
	public void setStringData(String key, String val) {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		SharedPreferences prefs = ctxt.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}
	
	public String getStringData(String key) {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		SharedPreferences prefs = ctxt.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE);
		// A missing key returns an empty string, so an absent key and a stored "" look the same.
		return prefs.getString(key, "");
	}
	
	public void setBool(String key, boolean val) {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		SharedPreferences prefs = ctxt.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(key, val);
	    editor.commit();
	}
	
	public boolean getBool(String key) {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		SharedPreferences prefs = ctxt.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE);
	    // Missing keys read as false; the overload below lets the caller choose the default.
	    return prefs.getBoolean(key, false);
	}
	
	public boolean getBool(String key, boolean defValue) {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		SharedPreferences prefs = ctxt.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}

	
	public void setInt(String key, int val) {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		SharedPreferences prefs = ctxt.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt(key, val);
	    editor.commit();
	}
	
	/**
	 * Missing keys read as 0. As with the other getters, a key stored under a different type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public int getInt(String key) {
		Context ctxt = MobilePlaymakerApp.getSharedApplication().getBaseContext();
		SharedPreferences prefs = ctxt.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE);
		return prefs.getInt(key, 0);
	}
}
