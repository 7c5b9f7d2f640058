package com.cymedex.android.mobileplaymaker.Messages;

/**
 * ShortsContent_ScoreboardEntry is used by the ShortsContent_Scoreboard object. This
 * class conveys the individual values in the scoreboard. In other words, a
 * ShortsContent_Scoreboard message 'contains' N ShortsContent_ScoreboardEntry messages.
 * These must be retrieved individually by calling methods of this object.
 * 
 */
public class ShortsContent_ScoreboardEntry {

	/**
	 * Values are fixed at construction; there are no setters.
	 */
	private String playerId; // playerId String parsed from xml/score
	private String name; // name String parsed from xml/score
	private String score; // score String parsed from xml/score

	// *******************************************************************

	public ShortsContent_ScoreboardEntry(final String playerId,
			final String name, final String score) {

		// Substitute "(null)" for missing values so downstream code always
		// gets a usable string.

		this.playerId = playerId == null ? "(null)" : playerId;
		// Only null is replaced; an empty string is kept as given. ShortsContent_Scoreboard
		// validates values before constructing, so its entries never take the "(null)" path.
		this.name = name == null ? "(null)" : name;
		this.score = score == null ? "(null)" : score;
	}

	public final String playerId() {
		return playerId;
	}

	public final String name() {
		return name;
	}

	public final String score() {
		return score;
	}

	@Override
	public String toString() {

		return "{ id:" + playerId + " name:" + name + " score:" + score + "}";
	}
}
