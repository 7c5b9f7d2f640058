/*
 * Holds a team's name and key index, plus a page index that stays zero unless set.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason;

class TheSeasonTeamEntry
{
	/**
	 * The constructor leaves this at zero, so callers must assign it themselves.
	 */
	public int		pageIndex	= 0;
	public String	name;
	public int		keyIndex;
	
	public TheSeasonTeamEntry(String nameIn, int keyIndexIn)
	{
		name     = nameIn;
		keyIndex = keyIndexIn;
	}
	
	@Override
	public String toString()
	{
		return String.format("name:%s pageIndex:%d keyIndex:%d", name, pageIndex, keyIndex);
	}
}
