/*
 * Packs a row and a column into one int key with value equality, so instances can serve as hash
 * map keys.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason;

public class TheSeasonHash {

	private int hash;

	//Packs row and column into a single key
	public TheSeasonHash(int row, int column) {
		// Row 2, column 5 gives 2 * 256 + 5 = 517. Keys stay distinct only while column is in
		// 0–255.
		hash = (row * 256 + column);
	}

	@Override
	public boolean equals(Object o) {
		// Equal when o is this instance, or another TheSeasonHash holding the same packed value.
		boolean result = true;

		if (this != o) {
			if (!(o instanceof TheSeasonHash)) {
				result = false;
			} else {
				TheSeasonHash otherHash = (TheSeasonHash) o;
				if (hash != otherHash.hash) {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return hash;
	}
	
}
