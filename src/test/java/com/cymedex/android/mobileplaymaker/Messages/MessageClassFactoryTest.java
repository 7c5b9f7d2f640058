/*
 * Wraps each site payload in the player message envelope, passes it through the shared
 * MessageClassFactory, and checks the Message_* object that comes back. The tests cover four
 * things: how a message type is picked, how bad attribute values fall back to Message_Unknown, how
 * hex text becomes game data, and which games the game list keeps.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The site's messages as BTSiteConnectionManager hands them to MessageClassFactory.
@RunWith(RobolectricTestRunner.class)
public class MessageClassFactoryTest
{
	private static Object parse(String payload)
	{
		// Every test goes through this one envelope, so only the body contents differ from case to
		// case.
		return MessageClassFactory.GetSharedInstance().getObjFromMsg("<msg t='player'><body action='playmaker'>" + payload + "</body></msg>");
	}

	@Test
	public void eachMessageTypeIsClassifiedByItsFirstKnownElement()
	{
		assertTrue(parse("<text>F2C708F4</text>") instanceof Message_GameData);
		assertTrue(parse("<messagebox><title>T</title><text>Hi</text></messagebox>") instanceof Message_MessageBox);
		assertTrue(parse("<games><game name='Countdown' channel='1' gameid='87' starttime='' endtime='' type='1' subtype='4' deriv='87'/></games>") instanceof Message_GameList);
		assertTrue(parse("<game name='Countdown' type='1' subtype='4' deriv='87'/>") instanceof Message_GameSelected);
		assertTrue(parse("<welcome/>") instanceof Message_Welcome);
		assertTrue(parse("<gamefull/>") instanceof Message_GameFull);
		assertTrue(parse("<goodbye/>") instanceof Message_Goodbye);
		assertTrue(parse("<ping data='3' time='12:00:00'/>") instanceof Message_Ping);
		assertTrue(parse("<form formname='createteam' nmsg='Name' nstat='0' cmsg='Count' cstat='2'/>") instanceof Message_LiveTeamPrompt);
		assertTrue(parse("<termGame reason='3'/>") instanceof Message_TermGame);
		// the first element that names a type decides, whatever follows
		assertTrue(parse("<welcome/><gamefull/>") instanceof Message_Welcome);
		// An element the factory does not know is passed over, and the known element nested inside
		// it still decides the type.
		assertTrue(parse("<unknown><gamefull/></unknown>") instanceof Message_GameFull);
		assertTrue(parse("<something/>") instanceof Message_Unknown);
		// A form counts as a team prompt only when its formname is createteam.
		assertTrue(parse("<form formname='other'/>") instanceof Message_Unknown);
	}

	@Test
	public void badAttributesGiveUnknown()
	{
		// One bad attribute, here a non-numeric subtype, turns the whole message into
		// Message_Unknown rather than just dropping that game.
		assertTrue(parse("<games><game name='X' channel='1' type='1' subtype='four' deriv='87'/></games>") instanceof Message_Unknown);
		assertTrue(parse("<form formname='createteam' nmsg='Name' nstat='x' cmsg='Count' cstat='2'/>") instanceof Message_Unknown);
		assertTrue(parse("<ping data='abc' time='12:00:00'/>") instanceof Message_Unknown);
	}

	@Test
	public void textHexBecomesGameDataBytes()
	{
		Message_GameData upper = (Message_GameData) parse("<text>F2C70B3131486920F4</text>");
		// Each pair of hex digits becomes one char, so 31 gives '1', 48 gives 'H' and 20 gives a
		// space.
		assertArrayEquals(new char[] {0xF2, 0xC7, 0x0B, '1', '1', 'H', 'i', ' ', 0xF4}, upper.data);
		// Lower-case hex digits decode the same way as upper-case ones.
		Message_GameData lower = (Message_GameData) parse("<text>f2c708f4</text>");
		assertArrayEquals(new char[] {0xF2, 0xC7, 0x08, 0xF4}, lower.data);
		// Digits that are not hex still give a Message_GameData, but its data is null.
		assertNull(((Message_GameData) parse("<text>F2ZZF4</text>")).data);
	}

	@Test
	public void gameListKeepsOnlySupportedGamesAndSkipsTypeZeroAndIncompleteOnes()
	{
		Message_GameList list = (Message_GameList) parse("<games>"
				+ "<game name='Countdown' channel='2' gameid='87' starttime='' endtime='' type='1' subtype='4' deriv='87'/>"
				+ "<game name='Closed' channel='3' gameid='1' starttime='' endtime='' type='0' subtype='4' deriv='87'/>"
				+ "<game name='Unknown' channel='4' gameid='1' starttime='' endtime='' type='1' subtype='4' deriv='99999'/>"
				+ "<game name='NoSubtype' channel='5' gameid='1' starttime='' endtime='' type='1' deriv='87'/>"
				+ "</games>");
		// Only the first of the four games is kept: the others have type 0, the unsupported deriv
		// 99999, or no subtype.
		assertEquals(1, list.gameList.size());
		assertEquals(2, list.getChannelForIndex(0));
		// The game key joins type, subtype and deriv with dashes, so 1, 4 and 87 give "1-4-87".
		assertEquals("1-4-87", list.getGameKeyForIndex(0));
	}
}
