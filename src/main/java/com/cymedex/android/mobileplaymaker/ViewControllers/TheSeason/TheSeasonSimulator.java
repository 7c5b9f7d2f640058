package com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason;

import android.os.Handler;
import android.util.Log;

public class TheSeasonSimulator 
{

	private static final String	TAG	= "TheSeasonSimulator";
	private ITheSeasonSimulatorDelegate delegate;
	private eStates						state						= eStates.kNotStarted;
	private int								currentTeamSelectionPage	= 0;
	private Handler						handler						= new Handler();

	enum eStates
	{
		kNotStarted, kChangeTeamPrompt, kSelectingTeam, kNormalPlay,
	}

	private static final int					kTeamPacketLatency				= 1000;
	static final String[]				kInitialPackets					= { "<msg t='player'><body action='playmaker'><text>F2C7CCF4</text></body></msg>",
			"<msg t='player'><body action='playmaker'><text>F2C7080938F4</text></body></msg>",
			"<msg t='player'><body action='playmaker'><text>0B38380359206f72204E02</text></body></msg>",			
			"<msg t='player'><body action='playmaker'><gameevent gameid='891'><messagebox><buttons><button><text>OK</text></button></buttons><text>Your team has been eliminated. Please choose a bandwagon team.</text><title>Team Eliminated</title></messagebox></gameevent></body></msg>"};
	
	//this is single page
	static final String[]			kSinglePageTeamSelectPackets		= { "<msg t='player'><body action='playmaker'><text>F2C7093309340935093609370938F4</text></body></msg> ",
			"<msg t='player'><body action='playmaker'><text>F2C70B3232506C65617365206A6F696E2061207465616D3AF4</text></body></msg> ",
			"<msg t='player'><body action='playmaker'><text>F2C70B3434312E2041544C202020322E204B43F4</text></body></msg> ",
			"<msg t='player'><body action='playmaker'><text>F2C70B3534332E20504954202020342E205346F4</text></body></msg> ",
			"<msg t='player'><body action='playmaker'><text>F2C70B3646F4</text></body></msg> ",
			"<msg t='player'><body action='playmaker'><text>F2C70B3746F4</text></body></msg> ",
			"<msg t='player'><body action='playmaker'><text>F2C70B3831202020202020202020202020202020202020202020F4</text></body></msg> "};


	private static final char[][][]	kTeamSelectPages	= {
															//page 1 
															{
																{ '\u00f2', '\u00c7', '\t', '3', '\t', '4', '\t', '5', '\t', '6', '\t', '7', '\t', '8', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '2', '2', 'P', 'l', 'e', 'a', 's', 'e', ' ', 'j', 'o', 'i', 'n', ' ', 'a', ' ', 't', 'e', 'a', 'm', ':', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '4', '4', '1', '.', ' ', 'A', 'T', 'L', ' ', ' ', ' ', '2', '.', ' ', 'A', 'Z', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '5', '4', '3', '.', ' ', 'B', 'A', 'L', ' ', ' ', ' ', '4', '.', ' ', 'B', 'U', 'F', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '6', '4', '5', '.', ' ', 'C', 'A', 'R', ' ', ' ', ' ', '6', '.', ' ', 'C', 'H', 'I', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '7', '4', '7', '.', ' ', 'C', 'I', 'N', ' ', ' ', ' ', '8', '.', ' ', 'C', 'L', 'E', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '8', '@', 'N', '=', 'n', 'e', 'x', 't', '\u00f4' } },
															//page 2
															{
																{ '\u00f2', '\u00c7', '\t', '3', '\t', '4', '\t', '5', '\t', '6', '\t', '7', '\t', '8', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '2', '2', 'P', 'l', 'e', 'a', 's', 'e', ' ', 'j', 'o', 'i', 'n', ' ', 'a', ' ', 't', 'e', 'a', 'm', ':', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '4', '4', '1', '.', ' ', 'D', 'A', 'L', ' ', ' ', ' ', '2', '.', ' ', 'D', 'E', 'N', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '5', '4', '3', '.', ' ', 'D', 'E', 'T', ' ', ' ', ' ', '4', '.', ' ', 'G', 'B', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '6', '4', '5', '.', ' ', 'H', 'O', 'U', ' ', ' ', ' ', '6', '.', ' ', 'I', 'N', 'D', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '7', '4', '7', '.', ' ', 'J', 'A', 'C', ' ', ' ', ' ', '8', '.', ' ', 'K', 'C', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '8', '1', 'B', '=', 'b', 'a', 'c', 'k', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 'N', '=', 'n', 'e', 'x', 't', '\u00f4' } },
															//page 3
															{
																{ '\u00f2', '\u00c7', '\t', '3', '\t', '4', '\t', '5', '\t', '6', '\t', '7', '\t', '8', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '2', '2', 'P', 'l', 'e', 'a', 's', 'e', ' ', 'j', 'o', 'i', 'n', ' ', 'a', ' ', 't', 'e', 'a', 'm', ':', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '4', '4', '1', '.', ' ', 'M', 'I', 'A', ' ', ' ', ' ', '2', '.', ' ', 'M', 'I', 'N', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '5', '4', '3', '.', ' ', 'N', 'E', ' ', ' ', ' ', ' ', '4', '.', ' ', 'N', 'O', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '6', '4', '5', '.', ' ', 'N', 'Y', 'G', ' ', ' ', ' ', '6', '.', ' ', 'N', 'Y', 'J', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '7', '4', '7', '.', ' ', 'O', 'A', 'K', ' ', ' ', ' ', '8', '.', ' ', 'P', 'H', 'I', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '8', '1', 'B', '=', 'b', 'a', 'c', 'k', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 'N', '=', 'n', 'e', 'x', 't', '\u00f4' } },
															//page 4
															{
																{ '\u00f2', '\u00c7', '\t', '3', '\t', '4', '\t', '5', '\t', '6', '\t', '7', '\t', '8', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '2', '2', 'P', 'l', 'e', 'a', 's', 'e', ' ', 'j', 'o', 'i', 'n', ' ', 'a', ' ', 't', 'e', 'a', 'm', ':', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '4', '4', '1', '.', ' ', 'P', 'I', 'T', ' ', ' ', ' ', '2', '.', ' ', 'S', 'D', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '5', '4', '3', '.', ' ', 'S', 'E', 'A', ' ', ' ', ' ', '4', '.', ' ', 'S', 'F', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '6', '4', '5', '.', ' ', 'S', 'T', 'L', ' ', ' ', ' ', '6', '.', ' ', 'T', 'B', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '7', '4', '7', '.', ' ', 'T', 'E', 'N', ' ', ' ', ' ', '8', '.', ' ', 'W', 'A', 'S', '\u00f4' },
																{ '\u00f2', '\u00c7', '\u000b', '8', '1', 'B', '=', 'b', 'a', 'c', 'k', '\u00f4' } }					};

	private static final char[][]	kTeamConfirmation	= {
															//1
															{ '\u00f2', '\u00c7', '\t', '2', '\t', '3', '\t', '4', '\t', '5', '\t', '6', '\t', '7', '\t', '8', '\u00f4' },
															//2
															{ '\u00f2', '\u00c7', '\u000b', '2', '8', 'N', 'Y', 'G', ' ', '0', '-', '0', '\u00f4' },
															//3
															{ '\u00f2', '\u00c7', '\u000b', '4', '1', 'T', 'h', 'i', 's', ' ', 'W', 'e', 'e', 'k', 's', ' ', 'O', 'p', 'p', 'o', 'n', 'e', 'n', 't', ':', '\u00f4' },
															//4
															{ '\u00f2', '\u00c7', '\u000b', '5', '8', 'A', 'Z', ' ', '0', '-', '0', '\u00f4' } };
	private static final char[][]	kHailMarry			= {
															//1
															{ '\u00f2', '\u00c7', '\t', '2', '\t', '3', '\t', '4', '\t', '5', '\t', '6', '\t', '7', '\t', '8', '\u00f4' },
															//2
															{ '\u00f2', '\u00c7', '\u000b', '4', '4', 'I', 't', ' ', 'A', 'l', 'l', ' ', 'C', 'o', 'm', 'e', 's', ' ', 'D', 'o', 'w', 'n', '\u00f4' },
															//3
															{ '\u00f2', '\u00c7', '\u000b', '5', '8', 'T', 'o', ' ', 'T', 'h', 'i', 's', '!', '\u00f4' } };

	TheSeasonSimulator(ITheSeasonSimulatorDelegate aDelegate)
	{
		delegate = aDelegate;
		handler.postDelayed(new Runnable() { public void run() { sendInitialPackets(); } }, kTeamPacketLatency / 4);
	}

	void sendPackets(final char[][] packets)
	{
		for (char[] packet : packets)
		{
			delegate.processGameMessage(packet);
		}
	}

	void sendXMLPackets(final String[] packets)
	{
		throw new RuntimeException("The season simulator needs to be updated to work with BTSiteConnectionManager!!!");
	}

	void sendInitialPackets()
	{
		state = eStates.kChangeTeamPrompt;
		sendXMLPackets(kInitialPackets);
		sendXMLPackets(kSinglePageTeamSelectPackets);
	}

	void sendNormalPlayPackets()
	{
		state = eStates.kNormalPlay;
		sendPackets(kHailMarry);
	}

	void sendTeamSelectionPackets()
	{
		state = eStates.kSelectingTeam;
		sendPackets(kTeamSelectPages[currentTeamSelectionPage]);
	}

	void sendKey(char key)
	{
		switch (state)
		{
			case kChangeTeamPrompt:
				switch (key)
				{
					case 'y':
					case 'Y':
						handler.postDelayed(new Runnable() { public void run() { sendTeamSelectionPackets(); } }, kTeamPacketLatency);
						break;
					default:
						handler.postDelayed(new Runnable() { public void run() { sendNormalPlayPackets(); } }, kTeamPacketLatency);
						break;
				}
				break;
			case kNormalPlay:
				sendNormalPlayPackets();
				break;
			case kSelectingTeam:
				switch (key)
				{
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
						Log.v(TAG, String.format("You selected page %d, team %d", currentTeamSelectionPage, key - 0x30));
						sendNormalPlayPackets();
						break;
					case 'n':
					case 'N':
						if (currentTeamSelectionPage < kTeamSelectPages.length - 1)
						{
							++currentTeamSelectionPage;
							handler.postDelayed(new Runnable() { public void run() { sendTeamSelectionPackets(); } }, kTeamPacketLatency);
						}
						break;
					case 'b':
					case 'B':
						if (currentTeamSelectionPage > 0)
						{
							--currentTeamSelectionPage;
							handler.postDelayed(new Runnable() { public void run() { sendTeamSelectionPackets(); } }, kTeamPacketLatency);
						}
						break;
				}

				break;
		}
	}
}
