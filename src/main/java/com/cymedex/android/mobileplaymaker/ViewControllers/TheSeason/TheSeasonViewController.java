/*
 * Runs the keypad-and-LCD screen of a season game: the constructor inflates and scales the
 * background and keypad layouts, puts a PMBitmap where the LCD placeholder button was, wires up
 * the team list and keypad buttons, and creates a TheSeasonMessageDecoder that receives every game
 * message. The decoder calls the team-selection page handlers. While the list is still incomplete,
 * they page forward with N and stamp each entry with its page index into fullTeamList. Once the
 * list is complete, a tap picks a team: B steps back through the pages until the entry's page is
 * shown, and then its digit key is sent. Each key goes to a TheSeasonSimulator when one is set,
 * otherwise to the base class, and messages the decoder does not handle are drawn on the PMBitmap.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.PMBitmap;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.android.mobileplaymaker.ViewControllers.GameBaseViewController;
import com.cymedex.android.mobileplaymaker.ViewControllers.GameViewControllerDelegate;
import com.cymedex.android.mobileplaymaker.ViewControllers.KeyPressDelegate;
import com.cymedex.uilib.BTUILib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/**
 * Receives decoded messages as the decoder delegate and simulator output as the simulator
 * delegate, and drives the views from them.
 */
@SuppressLint("DefaultLocale")
public class TheSeasonViewController extends GameBaseViewController implements ITheSeasonMessageDecoderDelegate, ITheSeasonSimulatorDelegate {
	/**
	 * ViewFlipper moved forward with showNext when the team list completes and when a team is
	 * tapped; a flipper wraps to its first child after the last.
	 */
	private ViewFlipper mainPanel;
	/**
	 * Moved forward on a new-team prompt and back again by restoreDefaultKeyPanel when Y or N is
	 * released.
	 */
	private ViewFlipper keyPanel;
	private View statusPanel;
	private Button pmBackground;
	private PMBitmap pmBitMap;
	/**
	 * When non-null, each sendKey override routes its character here instead of to the base class.
	 */
	private TheSeasonSimulator simulator = null;

	private TextView selectTeamLabel;
	private ListView selectTeamTableView;
	/**
	 * Until the first (or only) page has been seen, intermediate and last pages are answered with
	 * B to step back toward it.
	 */
	private boolean receivedFirstPage;
	/**
	 * Once true, page handlers stop appending and instead look for the page that holds
	 * selectedEntry.
	 */
	private boolean haveFullTeamList;
	/**
	 * Set only when the tapped entry is not on the last page, so the handlers can send its key
	 * when its page comes around.
	 */
	private TheSeasonTeamEntry selectedEntry;
	/**
	 * Number of pages collected so far, which is also the page index given to the next batch
	 * appended.
	 */
	private int teamSelectionPageCount;
	private AnimationDrawable statusWheelAnim;
	private List<TheSeasonTeamEntry> fullTeamList = new ArrayList<TheSeasonTeamEntry>();
	/**
	 * Maps a page's list text (entries.toString()) to its page index, so a page seen again can be
	 * matched to the index it was stored under.
	 */
	private HashMap<String, Integer> teamSelectionPageDict = new HashMap<String, Integer>();
	private TheSeasonMessageDecoder decoder;
	private Handler handler = new Handler();

	public TheSeasonViewController(GameViewControllerDelegate gameDelegate, KeyPressDelegate keyPressDelegate) {
		super(gameDelegate, keyPressDelegate);

		// get the Game dictionary
		String selectedGameKey = MobilePlaymakerApp.getSharedApplication().getSelectedGameKey();
		HashMap<String, Object> selectedGameDict = (HashMap<String, Object>) MobilePlaymakerApp
				.getSharedApplication().getGameMap().get(selectedGameKey);
		// The game entry must exist, since its layout names are read just below.
		Assert.assertTrue("selectedGameDict is null", selectedGameDict != null);

		// load the background and foreground xibs
		String bgFile = Util
				.androidizeFilename((String) selectedGameDict.get("Background XIB"));
		String fgFile = Util
				.androidizeFilename((String) selectedGameDict.get("Keypad XIB"));

		forgroundView = delegate.getRootViewGroup(fgFile);
		backgroundView = delegate.getRootViewGroup(bgFile);

		// scale the layouts
		BTUILib.scaleLayout(gameDelegate.getParentActivity().getWindow(), (ViewGroup) backgroundView,
				MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		BTUILib.scaleLayout(gameDelegate.getParentActivity().getWindow(), (ViewGroup) forgroundView,
				MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
		
		fixInfoButtonTextColor();

		Log.v("MobilePlaymakerApp", "Loading XIBs for "
				+ selectedGameDict.get("Display Name") + ": " + bgFile + ", "
				+ fgFile);

		// Order matters: the view lookups must run first, because setupLCDView needs pmBackground
		// and setupTeamSelectionView needs selectTeamTableView.
		makeViewConnections();
		
		setupLCDView();	
		
		setupTeamSelectionView();
		
		// get all the buttons and use an anonymous OnTouchListener to handle
		// the input in order to capture button up and down events

		Button[] buttonList = {
				(Button) forgroundView
						.findViewById(R.id.KeypadTheSeason_Button1),
				(Button) forgroundView
						.findViewById(R.id.KeypadTheSeason_Button2),
				(Button) forgroundView
						.findViewById(R.id.KeypadTheSeason_Button3),
				(Button) forgroundView
						.findViewById(R.id.KeypadTheSeason_Button4),
				(Button) forgroundView
						.findViewById(R.id.KeypadTheSeason_Button5),
				(Button) forgroundView
						.findViewById(R.id.KeypadTheSeason_ButtonYes),
				(Button) forgroundView
						.findViewById(R.id.KeypadTheSeason_ButtonNo), };

		// hide all button text and assign each one the listener
		for (Button b : buttonList) {
			// The text is only hidden, not cleared; buttonListener still reads it to decide which
			// key to send.
			b.setTextColor(Color.TRANSPARENT);
		}
		setButtonListeners(buttonList);

		decoder = new TheSeasonMessageDecoder(this);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * The adapter reads fullTeamList directly, so rows appear as pages are appended.
	 */
	private void setupTeamSelectionView() {
		TheSeasonTeamEntryArrayAdapter adapter = new TheSeasonTeamEntryArrayAdapter(delegate.getParentActivity());
		selectTeamTableView.setAdapter(adapter);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long row) {
				// For example, with three pages collected (count 3), a tap on a page-2 entry with
				// keyIndex 4 sends '4' at once, while a tap on a page-0 entry stores it and sends
				// B.
				mainPanel.showNext();
				
				// if we are in the last table, send the keyIndex key
				// otherwise send a B to flip the table
				TheSeasonTeamEntry entry = fullTeamList.get(position);
				if (entry.pageIndex == teamSelectionPageCount - 1) {
					// '0' + keyIndex turns an index into its digit character, so 3 becomes '3'.
					sendKey((char) ('0' + entry.keyIndex));
				}
				else {
					selectedEntry = entry;
					sendKeyB();
				}
			}
		};
		selectTeamTableView.setOnItemClickListener(listener);
	}
	
	private void setButtonListeners(Button [] buttons) {
		for (Button b : buttons) {
			// Skips any button the keypad layout does not contain.
			if (b != null)
				b.setOnTouchListener(buttonListener);
		}
	}

	/**
	 * Detaches v when its parent is a ViewGroup and does nothing when it has no parent.
	 */
	void removeFromParent(View v) {
		ViewParent vp = v.getParent();
		if (vp != null && vp instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) vp;
			vg.removeView(v);
		}
	}
	
	/**
	 * Views are found by tag in the keypad layout, so a tag renamed in the layout leaves the
	 * matching field null.
	 */
	private void makeViewConnections() {
		mainPanel = (ViewFlipper) forgroundView
				.findViewWithTag("Main_Panel");
		mainPanel.setInAnimation(delegate.getParentActivity(), R.anim.fade_in);
		mainPanel
				.setOutAnimation(delegate.getParentActivity(), R.anim.fade_out);

		keyPanel = (ViewFlipper) forgroundView
				.findViewWithTag("Key_Panel");
		keyPanel.setInAnimation(delegate.getParentActivity(), R.anim.fade_in);
		keyPanel
				.setOutAnimation(delegate.getParentActivity(), R.anim.fade_out);

		statusPanel = forgroundView
				.findViewWithTag("Status_Panel");

		pmBackground = (Button) forgroundView
				.findViewWithTag("LCD_Placeholder_Button");

		selectTeamLabel = (TextView) forgroundView
				.findViewWithTag("Select_Team_Title_Label");
		selectTeamTableView = (ListView) forgroundView
				.findViewWithTag("Select_Team_Table");

		pmBackground = (Button) forgroundView
				.findViewWithTag("LCD_Placeholder_Button");

		ImageView activityIndicator = (ImageView) forgroundView
				.findViewWithTag("ActivityIndicatorImageView");
		// The indicator's background must be an AnimationDrawable or this cast throws.
		statusWheelAnim = (AnimationDrawable) activityIndicator.getBackground();

	}
	
	/**
	 * Swaps the placeholder button for a PMBitmap in the same slot, so the layout positions the
	 * LCD exactly where the button was.
	 */
	private void setupLCDView() {
		Assert.assertTrue("pmBackground is null", pmBackground != null);
		Assert.assertTrue("pmBackground is not an Button",
				pmBackground.getClass() == Button.class);

		pmBitMap = new PMBitmap(delegate.getParentActivity(), null);
		PaintDrawable pd = new PaintDrawable();
		// A fully transparent background lets the layout behind show through.
		pd.setAlpha(0);
		pmBitMap.setBackgroundDrawable(pd);
		// 320 by 160 dots on a dark grey background.
		pmBitMap.initWithSize(new Point(320, 160), Color.DKGRAY);

		// the foreground color is taken from the color of the text on the button
		int textColor = pmBackground.getCurrentTextColor();
		pmBitMap.setFgColor(textColor);

		ViewGroup parent = (ViewGroup) pmBackground.getParent();
		int index = parent.indexOfChild(pmBackground);
		parent.removeView(pmBackground);
		// The removed button keeps its layout params, so the bitmap takes the same index and size.
		parent.addView(pmBitMap, index, pmBackground.getLayoutParams());
		// A zero-duration animation with fill-after holds the bitmap at 0.7 alpha from then on.
		AlphaAnimation anim = new AlphaAnimation(1, .7f);
		anim.setDuration(0);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		pmBitMap.startAnimation(anim);
	}

	@Override
	public void processGameMessage(Object data) {
		// The decoder answers by calling one of the on... page or message handlers below.
		decoder.decodeMessage(data);
	}
	
	// this overrides send key so we can shortcut sending data to the simulator
	// if it is available
	@Override
	protected void sendKey(char ch) {
		if (simulator != null)
			simulator.sendKey(ch);
		else
			super.sendKey(ch);
	}

	/**
	 * Each fixed-key override follows the same rule: simulator if present, otherwise the base
	 * class's matching method.
	 */
	@Override
	protected void sendKey1() {
		if (simulator != null)
			simulator.sendKey('1');
		else
			super.sendKey1();
	}

	@Override
	protected void sendKey2() {
		if (simulator != null)
			simulator.sendKey('2');
		else
			super.sendKey2();
	}

	@Override
	protected void sendKey3() {
		if (simulator != null)
			simulator.sendKey('3');
		else
			super.sendKey3();
	}

	@Override
	protected void sendKey4() {
		if (simulator != null)
			simulator.sendKey('4');
		else
			super.sendKey4();
	}

	@Override
	protected void sendKey5() {
		if (simulator != null)
			simulator.sendKey('5');
		else
			super.sendKey5();
	}

	@Override
	protected void sendKeyY() {
		if (simulator != null)
			simulator.sendKey('Y');
		else
			super.sendKeyY();
	}

	@Override
	protected void sendKeyN() {
		if (simulator != null)
			simulator.sendKey('N');
		else
			super.sendKeyN();
	}

	@Override
	protected void sendKeyB() {
		if (simulator != null)
			simulator.sendKey('B');
		else
			super.sendKeyB();
	}
	
	/**
	 * Does not advance teamSelectionPageCount; every caller increments it afterwards, so the first
	 * page appended is index 0 and the count then becomes 1.
	 */
	void appendTeamEntries(List<TheSeasonTeamEntry> entries) {
		teamSelectionPageDict.put(entries.toString(), teamSelectionPageCount);
		for (TheSeasonTeamEntry entry : entries) {
			entry.pageIndex = teamSelectionPageCount;
			fullTeamList.add(entry);
		}
	}
	
	void restoreDefaultKeyPanel() {
		keyPanel.showPrevious();
	}
	
	/**
	 * Starts the wheel and fades the panel in over 250 ms; fadeOutStatusPanel or the last/single
	 * page handlers hide it again.
	 */
	void displayStatusPanel() {
		statusWheelAnim.start();
		statusPanel.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(250);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				handler.postDelayed(new Runnable() {
					public void run() {
					}
				}, 5000);
			}
		});
		statusPanel.startAnimation(anim);
	}
	
	/**
	 * Visibility and the wheel are changed only after the fade ends, so the panel is not removed
	 * while it is still fading.
	 */
	void fadeOutStatusPanel() {
		Animation anim = new AlphaAnimation(1, 0);
		anim.setDuration(250);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				handler.post(new Runnable() {
					public void run() {
						statusPanel.setVisibility(View.GONE);
						statusWheelAnim.stop();
					}
				});
			}
		});
		statusPanel.startAnimation(anim);
	}

	/**
	 * While collecting, the first page is stored and N requests the next one. Once the list is
	 * complete, this page is where a selection on page 0 is found and its digit sent.
	 */
	public void onFirstTeamSelectionPageTitled(String title, List<TheSeasonTeamEntry> teamList) {
		receivedFirstPage = true;
		selectTeamLabel.setText(title);
		if (!haveFullTeamList) {
			appendTeamEntries(teamList);
			teamSelectionPageCount++;
			sendKeyN();
		}
		else if (selectedEntry != null && selectedEntry.pageIndex == 0) {
			sendKey((char) ('0' + selectedEntry.keyIndex));
		}
	}

	/**
	 * Example with three pages and a selected entry on page 1: the tap sends B, the device shows
	 * page 1, pageId matches, and the entry's digit is sent; on page 2 it would send B again.
	 */
	public void onIntermediateTeamSelectionPageTeamList(List<TheSeasonTeamEntry> teamList) {
		if (!receivedFirstPage) {
			sendKeyB();
		}
		else if (!haveFullTeamList) {
			appendTeamEntries(teamList);
			teamSelectionPageCount++;
			sendKeyN();
		}
		else if (selectedEntry != null) {
			// The lookup uses the same toString key that appendTeamEntries stored.
			int pageId = teamSelectionPageDict.get(teamList.toString());
			if (selectedEntry.pageIndex == pageId) {
				sendKey((char) ('0' + selectedEntry.keyIndex));
			}
			else {
				sendKeyB();
			}
		}
	}

	/**
	 * A last page arriving before the first has been seen only steps back. Otherwise it ends
	 * collecting: the status panel goes away, the team list is shown, and later passes just mark
	 * the list complete.
	 */
	public void onLastTeamSelectionPageTeamList(List<TheSeasonTeamEntry> teamList) {
		if (!receivedFirstPage) {
			sendKeyB();
		}
		else {
			statusPanel.setVisibility(View.GONE);
			statusWheelAnim.stop();
			mainPanel.showNext();
			
			if (!haveFullTeamList) {
				appendTeamEntries(teamList);
				teamSelectionPageCount++;
			}

			haveFullTeamList = true;
			selectTeamTableView.invalidate();
		}
	}
	
	/**
	 * A single page is both the first and the last page, so it sets both flags and finishes
	 * collecting in one step.
	 */
	public void onSingleTeamSelectionPageTeamList(List<TheSeasonTeamEntry> teamList) {
		receivedFirstPage = true;
		statusPanel.setVisibility(View.GONE);
		statusWheelAnim.stop();
		mainPanel.showNext();

		if (!haveFullTeamList) {
			appendTeamEntries(teamList);
			teamSelectionPageCount++;
		}

		haveFullTeamList = true;
		selectTeamTableView.invalidate();
	}
	
	/**
	 * Switches to the prompt's key panel and still draws the message on the LCD; data must be a
	 * char[] or the cast throws.
	 */
	public void onSelectNewTeamPrompt(Object data, String currentTeam) {
		keyPanel.showNext();
		pmBitMap.processPacket((char[])data);
	}
	
	public void onUnhandledMsg(Object data) {
		pmBitMap.processPacket((char[])data);
	}
	
	// ///////////////////////////////////////////////////////////////////////
	// anonymous inner classes

	private View.OnTouchListener buttonListener = new View.OnTouchListener() {
		// Down events only report the press; the key is chosen and sent on release.
		public boolean onTouch(View v, MotionEvent event) {
			// when the button is released, send its key
			if (event.getAction() == MotionEvent.ACTION_UP) {
				delegate.onButtonUp(v);

				Button but = (Button) v;
				String buttonText = but.getText().toString().toLowerCase();
				// The first byte of the lowercased label picks the key: '1' to '5', 'n' or 'y'.
				// Any other label sends nothing, but onUserInputReceived is still called.
				switch (buttonText.getBytes()[0] & 0xFF) {
				case '1':
					sendKey1();
					break;

				case '2':
					sendKey2();
					break;

				case '3':
					sendKey3();
					break;

				case '4':
					sendKey4();
					break;

				case '5':
					sendKey5();
					break;

				case 'n':
					// The key panel goes back before N is sent, which answers the new-team prompt.
					restoreDefaultKeyPanel();
					sendKeyN();
					break;

				case 'y':
					// Y shows the status wheel while the new team list is fetched, then restores
					// the key panel and sends the key.
					displayStatusPanel();
					restoreDefaultKeyPanel();
					sendKeyY();
					break;
				}
				delegate.onUserInputReceived();
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				delegate.onButtonDown(v);
			}
			// the event is not consumed
			return false;
		}
	};

	/**
	 * Count and items come from fullTeamList, not from ArrayAdapter's own storage, so entries
	 * appended later are seen without being added to the adapter.
	 */
	private class TheSeasonTeamEntryArrayAdapter extends ArrayAdapter<TheSeasonTeamEntry> {

		/**
		 * Maps a team abbreviation to its city name for the row text; NYG and NYJ share one city,
		 * so only their logos tell them apart.
		 */
		private HashMap<String, String> teamNameDict = new HashMap<String, String>();
		private Activity context;

		public TheSeasonTeamEntryArrayAdapter(Activity context) {
			super(context, R.layout.theseason_tablerow);
			this.context = context;
			teamNameDict.put("ATL", "Atlanta");
			teamNameDict.put("AZ", "Arizona");
			teamNameDict.put("BAL", "Baltimore");
			teamNameDict.put("BUF", "Buffalo");
			teamNameDict.put("CAR", "Carolina");
			teamNameDict.put("CHI", "Chicago");
			teamNameDict.put("CIN", "Cincinnati");
			teamNameDict.put("CLE", "Cleveland");
			teamNameDict.put("DAL", "Dallas");
			teamNameDict.put("DEN", "Denver");
			teamNameDict.put("DET", "Detroit");
			teamNameDict.put("GB", "Green Bay");
			teamNameDict.put("HOU", "Houston");
			teamNameDict.put("IND", "Indianapolis");
			teamNameDict.put("JAC", "Jacksonville");
			teamNameDict.put("KC", "Kansas City");
			teamNameDict.put("MIA", "Miami");
			teamNameDict.put("MIN", "Minnesota");
			teamNameDict.put("NE", "New England");
			teamNameDict.put("NO", "New Orleans");
			teamNameDict.put("NYG", "New York");
			teamNameDict.put("NYJ", "New York");
			teamNameDict.put("OAK", "Oakland");
			teamNameDict.put("PHI", "Philadelphia");
			teamNameDict.put("PIT", "Pittsburgh");
			teamNameDict.put("SD", "San Diego");
			teamNameDict.put("SEA", "Seattle");
			teamNameDict.put("SF", "San Francisco");
			teamNameDict.put("STL", "St. Louis");
			teamNameDict.put("TB", "Tampa Bay");
			teamNameDict.put("TEN", "Tennessee");
			teamNameDict.put("WAS", "Washington");
		}

		@Override
		public int getCount() {
			return fullTeamList.size();
		}

		@Override
		public TheSeasonTeamEntry getItem(int position) {
			return fullTeamList.get(position);
		}

		@SuppressLint("DefaultLocale")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Inflates a new row only when no recycled view is passed in.
				v = context.getLayoutInflater().inflate(R.layout.theseason_tablerow, null);
			}

			final TheSeasonTeamEntry item = getItem(position);
			if (item != null) {
				if (v != null) {

					TextView tv = (TextView) v.findViewWithTag("TableRowTextView");
					ImageView iv = (ImageView) v.findViewWithTag("TableRowImageView");

					// The entry's name is used as the abbreviation; one missing from teamNameDict
					// gives the row null text.
					String teamAbbr = item.name;
					if (tv != null) {
						tv.setText(teamNameDict.get(teamAbbr));
					}
					if (iv != null) {
						// The logo drawable is looked up by the lowercased abbreviation, so "GB"
						// needs a drawable named gb.
						int id = context.getResources().getIdentifier(teamAbbr.toLowerCase(),
								"drawable", context.getPackageName());

						Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
						BitmapDrawable bmd = new BitmapDrawable(bm);
						iv.setImageDrawable(bmd);
					}
				}
			}
			return v;
		}
	}
}
