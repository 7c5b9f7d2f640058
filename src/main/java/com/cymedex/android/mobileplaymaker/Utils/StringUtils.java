/*
 * Null-tolerant string helpers: one tests for a non-empty value, one maps null to "".
 */
package com.cymedex.android.mobileplaymaker.Utils;

public class StringUtils {
	public static boolean notEmptyOrNull(String testString) {
		return (testString != null && testString.length() > 0);
	}
	public static String emptyIfNull(String testString) {
		return testString == null ? "" : testString;
	}
}
