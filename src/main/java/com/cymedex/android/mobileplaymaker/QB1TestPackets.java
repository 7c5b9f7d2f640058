/*
 * Holds a static two-dimensional char array, list, initialized with no rows.
 */
package com.cymedex.android.mobileplaymaker;

public class QB1TestPackets {

	public static char[][] list = new char[][] {
	                 };
}
