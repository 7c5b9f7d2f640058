/*
 * Treats a game key as supported only when the shared app's game map holds a non-null value for
 * it.
 */
package com.cymedex.android.mobileplaymaker;

public final class UnsupportedGameFilter {
	
	public static final boolean isSupportedKey(String gameKey) {
		MobilePlaymakerApp app = MobilePlaymakerApp.getSharedApplication();
		Object info = app.getGameMap().get(gameKey);
		if (info != null) {
			return true;
		}
		return false;
	}

}
