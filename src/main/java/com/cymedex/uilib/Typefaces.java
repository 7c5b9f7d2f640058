package com.cymedex.uilib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the app's assets, cached by asset name so each font is created once.
 */
public class Typefaces {
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	// the typeface for the asset path "name", or null if it cannot be loaded
	public static Typeface get(Context c, String name) {
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				try {
					Typeface t = Typeface.createFromAsset(c.getAssets(), name);
					cache.put(name, t);
				}
				catch (Exception e) {
					return null;
				}
			}
			return cache.get(name);
		}
	}
}
