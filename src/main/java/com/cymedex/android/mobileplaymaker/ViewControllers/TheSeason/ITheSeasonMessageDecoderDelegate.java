/*
 * Callbacks a decoder makes as it sorts messages: unhandled ones, a new-team prompt, and the
 * first, intermediate, last or single page of a paged team list.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason;

import java.util.List;

public interface 		ITheSeasonMessageDecoderDelegate {
	
	void onUnhandledMsg(Object msg);
	void onSelectNewTeamPrompt(Object msg, String header);
	void onSingleTeamSelectionPageTeamList(List<TheSeasonTeamEntry> teamList);
	void onFirstTeamSelectionPageTitled(String title, List<TheSeasonTeamEntry> teamList);
	void onIntermediateTeamSelectionPageTeamList(List<TheSeasonTeamEntry> teamList);
	void onLastTeamSelectionPageTeamList(List<TheSeasonTeamEntry> teamList);
	
}
