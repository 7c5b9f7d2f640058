/*
 * Exposes one shared static table of char arrays.
 */
package com.cymedex.android.mobileplaymaker;

public class HoldemTestPackets {

	/**
	 * Starts with zero rows, and because it is non-final any class may reassign it.
	 */
	public static char[][] list = new char[][] {
};

}
