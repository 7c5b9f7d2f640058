/*
 * Receives game messages through processGameMessage.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason;

public interface ITheSeasonSimulatorDelegate {
	public void processGameMessage(Object msg);
}
