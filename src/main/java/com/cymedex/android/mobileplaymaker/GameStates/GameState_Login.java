/*
 * Drives the sign-in screen: loadViews inflates and scales the layouts, begin fills and filters
 * the username and password fields, wires the buttons and subscribes five notification listeners,
 * and end undoes each of those steps. A sign-in tap hands the field text to CymedexLoginManager
 * and waits for a LOGIN_FAILED or LOGIN_SUCCEEDED notification. On success with no birthdate in
 * the payload, a modal prompt collects one, sends it to the login manager and arms a 20-second
 * timeout. The birthdate result listeners cancel that timeout and then either move on to
 * SelectSite or show an error. birthdatePromptDialog, birthdateErrorAlertDialog and the timeout
 * handler are shared across these callbacks.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker.eStateTransition;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.CymedexLoginManager;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.NotificationCenter.NotificationListener;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.URLManager;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.android.mobileplaymaker.Utils.AppRestart;
import com.cymedex.android.mobileplaymaker.Utils.BirthdateInputManager;
import com.cymedex.android.mobileplaymaker.Utils.InputFilters;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.uilib.BTUILib;

import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The birthdate prompt, the error alert and the timeout Runnable are kept in fields so that end()
 * can tear them down even when the state is left partway through the birthdate flow.
 */
public class GameState_Login extends GameState {

	/**
	 * Tags are matched with findViewWithTag against the login_new layout. They must equal the tags
	 * set on that layout's views, or the lookups return null and the later calls on the looked-up
	 * views throw NullPointerException.
	 */
	private static final String kTag_UsernameTextField 			= "20";
	private static final String kTag_PasswordTextField 			= "21";
	private static final String kTag_SignInButton 				= "30";
	private static final String kTag_CreateAccount 				= "40";
	private static final String kTag_ForgotPassword 			= "50";
	private static final String kTag_SettingsButton = "90";
	/**
	 * Cached in begin() and used by the too-young/too-old listener to clear the fields; the other
	 * methods look the fields up again by tag.
	 */
	private EditText usernameET;
	private EditText passwordET;
	private Button settingsButton;
	private static final String kTag_ViewProfileLinkButton		= "70";
	private static final String kTag_ViewProfileButton			= "71";
	private static final String kTag_SplashView = "80";
	/**
	 * Created in the constructor with the no-argument Handler, so it is bound to the constructing
	 * thread's Looper and the timeout Runnable runs on that thread. Reusing one instance lets
	 * removeCallbacks cancel whatever was posted.
	 */
	private Handler birthdatePromptTimeoutHandler;
	/**
	 * Non-null only while a birthdate prompt exists. While an update is pending it is hidden
	 * rather than dismissed, so the timeout and failure paths can show it again.
	 */
	private Dialog birthdatePromptDialog;
	private AlertDialog birthdateErrorAlertDialog;
	
	/**
	 * The listener objects are held in fields so that the same instances passed to addObserver in
	 * begin() can later be passed to removeObserver in end().
	 */
	private LoginFailListener loginFailListener = new LoginFailListener();
	private LoginSuccessListener loginSuccessListener = new LoginSuccessListener();
	
	GameState_Login(MobilePlaymaker activity) {
		super(activity);
		birthdatePromptTimeoutHandler = new Handler();
	}

	public void loadViews(){

		backgroundView = getRootViewGroup(R.layout.backgroundpm_android);
		forgroundView = getRootViewGroup(R.layout.login_new);
		
		// Both layouts are scaled against the same reference size. The background is stretched to
		// fill the window (FIT_XY), while the foreground keeps its aspect ratio (ASPECT_FIT).
		BTUILib.scaleLayout(parentActivity.getWindow(),
				(ViewGroup)backgroundView,
				MobilePlaymaker.REFERENCE_WIDTH,
				MobilePlaymaker.REFERENCE_HEIGHT,
				BTUILib.ScaleType.FIT_XY);
		BTUILib.scaleLayout(parentActivity.getWindow(),
				(ViewGroup)forgroundView,
				MobilePlaymaker.REFERENCE_WIDTH,
				MobilePlaymaker.REFERENCE_HEIGHT,
				BTUILib.ScaleType.ASPECT_FIT);
		
		// Found here in the foreground layout, but moved beside the generic back button later, in
		// setupSettingsButton().
		settingsButton = (Button)forgroundView.findViewWithTag(kTag_SettingsButton);

		// Assigned before super.loadViews() so that call runs with the value already in place.
		backgroundAlpha = 1.0f;
		super.loadViews();
	}
	
	public void begin() {
			
		// hit the GPS
		CymedexLocationManager.sharedManager().start();
		// Starts location updates and asks for a single immediate fix each time the login screen
		// begins.
		CymedexLocationManager.sharedManager().requestSingleUpdate();
		
		// set up the back button
		setupGenericButtons(View.INVISIBLE, View.VISIBLE);
		
		// hide the MP logo which is really the splash screen
		{
			ImageView splashView = (ImageView)forgroundView.findViewWithTag(kTag_SplashView);
			// The splash image is treated as optional in the layout, so it gets a null check; the
			// edit-text lookups below have none.
			if(splashView != null)
			{
				splashView.setVisibility(View.INVISIBLE);
			}
		}

		// set the edit text fields
		{
			usernameET = (EditText)forgroundView.findViewWithTag(kTag_UsernameTextField);
			// setFilters replaces the whole filter array, including any filters declared in the
			// layout, so each field keeps only ALPHA_NUMERIC_FILTER.
			usernameET.setFilters(new InputFilter[]  { InputFilters.ALPHA_NUMERIC_FILTER });	// auto enforce alpha numberic
			passwordET = (EditText)forgroundView.findViewWithTag(kTag_PasswordTextField);
			passwordET.setFilters(new InputFilter[]  { InputFilters.ALPHA_NUMERIC_FILTER });	// auto enforce alpha numberic

			
			// if the user has already logged in, autofill the username
			UserDefaults userDefaults = UserDefaults.getSharedUserDefaults();

			
			// The result is compared with equals without a null check, so a missing key must come
			// back as a non-null value. A saved username also restores the saved password.
			String username = userDefaults.getStringData("CymedexUsername");
			if(!username.equals("")) {
				usernameET.setText(username);
				passwordET.setText(userDefaults.getStringData("CymedexPassword"));
			}
			
			// disable suggestions on the username field
			usernameET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			// hide the keyboard if it was showing
			InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(usernameET.getApplicationWindowToken(),0);
			imm.hideSoftInputFromWindow(passwordET.getApplicationWindowToken(),0);
			
			// watch editFields so button can be active only when there is something in each field
			caTextWatcher textWatch = new caTextWatcher();		
			// One watcher serves both fields, so an edit in either one re-runs buttonEnabled(). It
			// is added after the autofill above, so that setText does not trigger it; the explicit
			// buttonEnabled() call below covers the autofilled state.
			usernameET.addTextChangedListener(textWatch); 
			passwordET.addTextChangedListener(textWatch);
		}
		
		// Repositions the settings button beside the back button before the touch listeners are
		// attached below.
		setupSettingsButton();
		
		// listen to login buttons
		setButtonListenersTo(buttonListener);
		
		// set the button state
		buttonEnabled();
		
	
		// capture notifications
		NotificationCenter.getDefaultCenter().addObserver(loginFailListener, CymedexLoginManager.LOGIN_FAILED);
		// Each subscription here is removed in end() using the same listener object. Adding one
		// here without removing it there would leave this state receiving notifications after it
		// has left the screen.
		NotificationCenter.getDefaultCenter().addObserver(loginSuccessListener, CymedexLoginManager.LOGIN_SUCCEEDED);
		NotificationCenter.getDefaultCenter().addObserver(updateBirthdateCallFailedListener, CymedexLoginManager.UPDATE_BIRTHDATE_CALL_FAILED);
		NotificationCenter.getDefaultCenter().addObserver(updateBirthdateCallSucceededOldEnoughListener, CymedexLoginManager.UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_OLD_ENOUGH);
		NotificationCenter.getDefaultCenter().addObserver(updateBirthdateCallSucceededTooYoungOrTooOldListener, CymedexLoginManager.UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_TOO_YOUNG_OR_TOO_OLD); 
	}

	/**
	 * Tears down in roughly the reverse order of begin(). The pending timeout is cancelled first,
	 * so it cannot show the prompt or an error alert after the state has ended.
	 */
	public void end() {
		
		// stop a pending birthdate timeout
		birthdatePromptTimeoutHandler.removeCallbacks(updateBirthdateTimedOutRunnable);
		
		// dismiss any open birthdate dialogs
		if(birthdatePromptDialog != null) {
			// Both dialogs are dismissed and nulled, so a later begin() does not find stale
			// references.
			birthdatePromptDialog.dismiss();
			birthdatePromptDialog = null;
		}
		if(birthdateErrorAlertDialog != null)
		{
			birthdateErrorAlertDialog.dismiss();
			birthdateErrorAlertDialog = null;
		}
		
		// stop capturing notifications
		NotificationCenter.getDefaultCenter().removeObserver(loginFailListener);
		NotificationCenter.getDefaultCenter().removeObserver(loginSuccessListener);
		NotificationCenter.getDefaultCenter().removeObserver(updateBirthdateCallFailedListener);
		NotificationCenter.getDefaultCenter().removeObserver(updateBirthdateCallSucceededOldEnoughListener);
		NotificationCenter.getDefaultCenter().removeObserver(updateBirthdateCallSucceededTooYoungOrTooOldListener);
		
		// close keyboard
		EditText usernameET = (EditText)forgroundView.findViewWithTag(kTag_UsernameTextField);
		EditText passwordET = (EditText)forgroundView.findViewWithTag(kTag_PasswordTextField);

		// The keyboard hiding and the listener detaching both depend on forgroundView, so they
		// must run before the view references are cleared below.
		InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameET.getApplicationWindowToken(),0);
		imm.hideSoftInputFromWindow(passwordET.getApplicationWindowToken(),0);
		
		// stop listening for events
		setButtonListenersTo(null);
		

		// settingsButton was moved out of the foreground and into the back button's parent, so
		// clearing forgroundView does not take it off screen. It has to be removed from that
		// parent explicitly.
		backgroundView = null;
		forgroundView = null;
		Util.removeViewFromParent(settingsButton);
		
		super.end();
	}
	
	
	/**
	 * Moves settingsButton out of the foreground layout and into the back button holder's parent,
	 * directly after the holder, aligned with its y position. Nothing happens when that parent is
	 * not a ViewGroup.
	 */
	private void setupSettingsButton() {
		
		// add in the view
		ViewParent backButtonParent = genericBackButtonParent.getParent();
		if (backButtonParent instanceof ViewGroup) {
			// this must be done before settingsButton.getLayoutParams() is called
			Util.removeViewFromParent(settingsButton);
			
			
			// Both casts assume the views sit in AbsoluteLayouts; any other kind of layout params
			// throws ClassCastException.
			AbsoluteLayout.LayoutParams backButtonLayoutParams = (AbsoluteLayout.LayoutParams)genericBackButtonParent.getLayoutParams();
			AbsoluteLayout.LayoutParams settingsButtonLayoutParams = (AbsoluteLayout.LayoutParams)settingsButton.getLayoutParams();
			// the width of the view is set by the background bitmap
			int w = settingsButtonLayoutParams.width;
			int h = settingsButtonLayoutParams.height;
			settingsButtonLayoutParams.x = settingsButtonLayoutParams.x;
			settingsButtonLayoutParams.y = backButtonLayoutParams.y;
			settingsButtonLayoutParams.width = w;
			// Only y and height change. x and width keep their layout values, y is copied from the
			// back button holder, and height is set to 50.
			settingsButtonLayoutParams.height = 50;
				
			settingsButton.setLayoutParams(settingsButtonLayoutParams);
			Drawable bg = settingsButton.getBackground();
			// The original background is reused as the top compound drawable, bounded by the width
			// and height read before the change (w-1 by h-1). The background itself becomes a
			// clear drawable.
			bg.setBounds(0, 0, w-1, h-1);
			settingsButton.setCompoundDrawables(null, bg, null, null);
			settingsButton.setBackgroundDrawable(parentActivity.getResources().getDrawable(R.drawable.clearbackground));


			ViewGroup vg = (ViewGroup)backButtonParent;
			int childIndex = vg.indexOfChild(genericBackButtonParent);
			// indexOfChild returns -1 when the holder is not a child of this group. In that case
			// the settings button, already removed from its old parent, stays detached.
			if (childIndex >= 0) {
				vg.addView(settingsButton, childIndex+1);
			}
		}
	}	

	/**
	 * Attaches the shared touch listener to every login-screen button, or detaches it when given
	 * null. The settings button gets its own listener but follows the null, so end() detaches it
	 * too.
	 */
	private void setButtonListenersTo(View.OnTouchListener listener) {
		Button loginButton = (Button)forgroundView.findViewWithTag(kTag_SignInButton);
		loginButton.setOnTouchListener(listener);
		// must set textColor to transparent so it doesn't hide
		// background image when disabled
		loginButton.setTextColor(Color.TRANSPARENT);
	
		Button forgotPasswordButton = (Button)forgroundView.findViewWithTag(kTag_ForgotPassword);
		forgotPasswordButton.setOnTouchListener(listener);
		
		Button createAccountButton = (Button)forgroundView.findViewWithTag(kTag_CreateAccount);
		createAccountButton.setOnTouchListener(listener);
			
		Button viewProfileLinkButton = (Button)forgroundView.findViewWithTag(kTag_ViewProfileLinkButton);
		viewProfileLinkButton.setOnTouchListener(listener);
		Button viewProfileButton = (Button)forgroundView.findViewWithTag(kTag_ViewProfileButton);
		viewProfileButton.setOnTouchListener(listener);
		
		settingsButton.setOnTouchListener(listener == null ? null : settingsButtonListener);
	}	
	

	
	/**
	 * Handles the generic info button the same way as the view-profile buttons: it opens the
	 * mobile home page in the external browser.
	 */
	public void genericInfoButtonUp() {
		// MP send browser to the site for more info
		MobilePlaymakerApp.getSharedApplication().launchExternalBrowserMobileHome();	
	}

	
	
	///////////////////////////////////////////////////////////////////////////////
	// Start BirthDate use
	///////////////////////////////////////////////////////////////////////////////

	View.OnTouchListener settingsButtonListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only on ACTION_UP and returns false, so the touch is not consumed and the
			// button's own touch handling still runs.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (v.getTag().equals(kTag_SettingsButton)) {
					GameStateManager.sharedManager().switchToState("Settings", eStateTransition.kStateTransitionSlideInFromRight, false);
				}
			}
			return false;
		}
	};

	
	View.OnTouchListener buttonListener = new View.OnTouchListener() {
	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_UP runs the shared standard up action and then dispatches on the view's tag;
			// ACTION_DOWN only runs the standard down action.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				performStandardButtonUpAction(v);
				
				EditText usernameET = (EditText)forgroundView.findViewWithTag(kTag_UsernameTextField);
				EditText passwordET = (EditText)forgroundView.findViewWithTag(kTag_PasswordTextField);
				
				// A disabled view does not pass touches to its OnTouchListener, so this branch
				// runs only once buttonEnabled() has found text in both fields.
				if ( v.getTag().equals(kTag_SignInButton))
				{
					InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(usernameET.getApplicationWindowToken(),0);
					imm.hideSoftInputFromWindow(passwordET.getApplicationWindowToken(),0);
					// DEBUG
					Util.dumpViewHierarchy(parentActivity.findViewById(android.R.id.content), "");
					
					// The result arrives asynchronously as a LOGIN_FAILED or LOGIN_SUCCEEDED
					// notification. Both of those listeners clear the status text set on the next
					// line.
					CymedexLoginManager.sharedInstance().loginWithUsername(usernameET.getText().toString(), passwordET.getText().toString(), false);
					NotificationCenter.getDefaultCenter().postNotification("SetStatusText", "Logging in...");
				}
				else if ( v.getTag().equals(kTag_ForgotPassword))
				{
					// Marks the app as about to pause before handing the forgot-password URL to an
					// external viewer activity.
					MobilePlaymakerApp.getSharedApplication().setShouldPause(true);
					Uri uri = Uri.parse( URLManager.getURL("ForgotPasswordURL"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
					parentActivity.startActivity(intent); 
				}
				else if ( v.getTag().equals(kTag_CreateAccount))
				{
					GameStateManager.sharedManager().switchToState("Register", eStateTransition.kStateTransitionSlideInFromRight,false);
				}
				else if ( v.getTag().equals(kTag_SettingsButton))
				{
					GameStateManager.sharedManager().switchToState("Settings", eStateTransition.kStateTransitionSlideInFromRight, false);
				}
				else if ( v.getTag().equals(kTag_ViewProfileLinkButton) || v.getTag().equals(kTag_ViewProfileButton) )
				{
					// Both view-profile tags lead to the same external page.
					MobilePlaymakerApp.getSharedApplication().launchExternalBrowserMobileHome();
				}
				
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				performStandardButtonDownAction(v);
			}
			return false;
		}	
	};
	
	// re-evaluates the login button state whenever a field changes
	private class caTextWatcher implements TextWatcher{
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every edit, including the setText("") calls in the too-young/too-old
			// listener, so clearing the fields there disables the sign-in button again.
			buttonEnabled();
		}
	}
	
	// makes sure there is something in the edit text field
	private boolean editTextNotNullAndContainsText(EditText et){
		// Returns false for a null view, null text or an empty string. Whitespace-only text is not
		// equal to "", so it counts as content.
		boolean showButton = false;	
		
		if ( et != null ){
			
			Editable e = et.getText();
			if ( e != null ){
				String s = e.toString();
				
				if ( s != null ){
					if ( !s.equals("") ){
						showButton = true;
					}			
				}
			}

		}
		
		return showButton;
	}

	// makes sure there is something in each of the forms 
	// fields, if so it will return true
	private boolean buttonEnabled ( ) {
		// Looks the fields up by tag instead of using the cached fields. Once end() has cleared
		// forgroundView, it changes nothing and returns false. Example: username "abc" with an
		// empty password gives false, so the sign-in button is disabled.
		boolean showButton = false;	
		
		if ( forgroundView != null ){
			EditText usernameET = (EditText)forgroundView.findViewWithTag(kTag_UsernameTextField);
			EditText passwordET = (EditText)forgroundView.findViewWithTag(kTag_PasswordTextField);
		
			if ( editTextNotNullAndContainsText(usernameET) && editTextNotNullAndContainsText(passwordET) )
				showButton = true;
		
			Button loginButton = (Button)forgroundView.findViewWithTag(kTag_SignInButton);

			if ( loginButton != null )
				loginButton.setEnabled(showButton);
			
		}
		return showButton;
	}
	
	private void showBirthdateError(Object notificationObject)
	{
		// Only one error alert is kept at a time: an existing one is dismissed before the new one
		// replaces it in the field.
		if(birthdateErrorAlertDialog != null)
		{
			birthdateErrorAlertDialog.dismiss();
			birthdateErrorAlertDialog = null;
		}
		
		// The notification object must be a HashMap, or this cast throws ClassCastException. A
		// missing or empty "message" entry falls back to the generic text below.
		HashMap<String, String> errMap = (HashMap<String, String>)notificationObject;
		
		/////////////////////////////////////////////////////////////
		// Create dialog and filter layout
		/////////////////////////////////////////////////////////////
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParentActivity()); 
		builder.setTitle("Birthdate Error");
		
		String msg = "";
		msg = errMap.get("message");
		if(msg == null || msg.length() == 0) msg = "Unknown error occurred updating birthdate.";
		builder.setMessage(msg);
		
		// set up button
		builder.setCancelable(true);
		// A null click listener means that tapping OK just closes the alert.
		builder.setNeutralButton ("OK", null);
		
		/////////////////////////////////////////////////////////////
		// Create and show dialog
		/////////////////////////////////////////////////////////////
		birthdateErrorAlertDialog = builder.show();
	}

	public class LoginFailListener implements NotificationListener {
		public void onNotification(Object object) {
			// The status text is cleared whatever the payload is. An alert only appears when the
			// payload is a HashMap, and it shows that map's "title" and "message" entries.
			NotificationCenter.getDefaultCenter().postNotification("SetStatusText", null);
			
			if(object instanceof HashMap)
			{
				HashMap<String, String> errorDict = (HashMap<String, String>) object;

				try
				{
					
					new AlertDialog.Builder(parentActivity)
					.setTitle(errorDict.get("title"))
					.setMessage(errorDict.get("message"))
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						// Left empty because the neutral button only needs to close the dialog.
						public void onClick(DialogInterface dialog, int whichButton) {
												
			            }
					}).show();
				}
				catch (WindowManager.BadTokenException e) {
					// BadTokenException is thrown when the activity's window can no longer host a
					// dialog; it is only logged here.
					e.printStackTrace();
				}
				catch(Throwable t)
				{
					// Any other failure while building or showing the alert triggers a hard
					// restart of the application.
					AppRestart.hardRestart(MobilePlaymakerApp.getSharedApplication());
				}
				
			}
		}
	}
	
	public class LoginSuccessListener implements NotificationListener {
		
		private final String TAG = GameState_Login.LoginSuccessListener.class.getSimpleName();
		
		public void onNotification(Object object) {
			// Login results that arrive while this state is not in focus are ignored, so they
			// neither open the prompt nor switch states from here.
			if(isInFocus()) {
				NotificationCenter.getDefaultCenter().postNotification("SetStatusText", null);
				
				UserDefaults userDefaults = UserDefaults.getSharedUserDefaults();
				
				String displayName = userDefaults.getStringData("CymedexDisplayName");
				String playerID = userDefaults.getStringData("CymedexPlayerId");
				String playerPIN = userDefaults.getStringData("CymedexPlayerPIN");
				String avatarCRC = userDefaults.getStringData("CymedexAvatarCRC");
				HashMap<String,String> userMap = (HashMap<String,String>) object;
				
				String birthdateStr = userMap.get("CymedexBirthdate");

				// The site connection credentials are read from UserDefaults, but the birthdate is
				// read from the notification's map under "CymedexBirthdate".
				BTSiteConnectionManager.sharedManager().setUserCredentials(displayName, playerID, playerPIN, avatarCRC);
				
				Log.v(TAG, "birthdateStr from login: " + birthdateStr);
				
				// Any earlier prompt is dismissed first, so a repeated success notification does
				// not stack dialogs.
				if(birthdatePromptDialog != null)
				{
					birthdatePromptDialog.dismiss();
					birthdatePromptDialog = null;
				}
				
				// A null or empty birthdate opens the prompt. Any other value clears the status
				// text and switches straight to SelectSite.
				if(birthdateStr == null || birthdateStr.length() < 1) {
					birthdatePromptDialog = new Dialog(getParentActivity(), R.style.ThemeDialogCustom);
					birthdatePromptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					birthdatePromptDialog.getWindow().setBackgroundDrawable(null);
					birthdatePromptDialog.setContentView(R.layout.birthdate_prompt);
					// The prompt is not cancelable, so the back key cannot skip the birthdate
					// step.
					birthdatePromptDialog.setCancelable(false);
					
					final EditText monthET = (EditText)birthdatePromptDialog.findViewById(R.id.DOB_Prompt_month);
					final EditText dayET = (EditText)birthdatePromptDialog.findViewById(R.id.DOB_Prompt_day);
					final EditText yearET = (EditText)birthdatePromptDialog.findViewById(R.id.DOB_Prompt_year);
					
					final Button submitBt = (Button)birthdatePromptDialog.findViewById(R.id.DOB_Prompt_Register);
					
					// BirthdateInputManager judges the three fields: whether all of them have data
					// and whether they form a valid birthdate.
					final BirthdateInputManager birthdateInputMgr = new BirthdateInputManager(getParentActivity(), monthET, dayET, yearET);
					
					TextWatcher dobTextWatcher = new TextWatcher()
					{
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
						public void afterTextChanged(Editable s)
						{
							// Submit is enabled only while all three fields have data; each edit
							// to any of them re-checks this.
							submitBt.setEnabled(birthdateInputMgr.allFieldsHaveData());
						}
					};

					monthET.addTextChangedListener(dobTextWatcher);
					dayET.addTextChangedListener(dobTextWatcher);
					yearET.addTextChangedListener(dobTextWatcher);
					// Starts disabled because the watchers only run on later edits.
					submitBt.setEnabled(false);
					
					class DOBbuttonListener implements android.view.View.OnClickListener
					{
						public void onClick(View v)
						{
							if(!birthdateInputMgr.isBirthdateValid())
							{
								birthdateInputMgr.showBirthdateErrorAlert(getParentActivity());
							}
							else
							{
								// Reached only after isBirthdateValid() has accepted the three
								// fields.
								int monthInt = Integer.parseInt(monthET.getText().toString());
								int dayInt = Integer.parseInt(dayET.getText().toString());
								int yearInt = Integer.parseInt(yearET.getText().toString());
	
								// GregorianCalendar months are zero-based, so month text "12"
								// becomes index 11, which is December.
								GregorianCalendar cal = new GregorianCalendar(yearInt, monthInt - 1, dayInt);
	
								Log.v(TAG, "Setting birthdate to :" + cal.getTime());
								CymedexLoginManager.sharedInstance().updatePlayerBirthdate(cal.getTime());
								setStatusText("Updating birthdate...");
								// hide() keeps the dialog and its entered values, so the timeout
								// and failure paths can show() it again. The 20000 ms delay posted
								// next gives the update 20 seconds before the timeout Runnable
								// reports a failure.
								birthdatePromptDialog.hide();
								
								// start the timeout
								birthdatePromptTimeoutHandler.postDelayed(updateBirthdateTimedOutRunnable, 20000L);
							}
						}
					}
					
					submitBt.setOnClickListener(new DOBbuttonListener());
					
					birthdatePromptDialog.show();

					// keep the keyboard visible for the birthdate fields
					birthdatePromptDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				} else {
					setStatusText(null);
					GameStateManager.sharedManager().switchToState("SelectSite", eStateTransition.kStateTransitionSlideInFromRight,false);
				}
			}
		}
	}

//end birthdate use

	
	private Runnable updateBirthdateTimedOutRunnable = new Runnable() {
		// Runs 20 seconds after a submit, unless a birthdate result listener or end() cancels it
		// first. It re-shows the hidden prompt and reports the timeout through showBirthdateError
		// with a map built locally.
		public void run() {
			setStatusText(null);
			HashMap<String, String> errMap = new HashMap<String, String>();
			errMap.put("message", "The request to update your birthdate timed out.  Please try again.");
			if(birthdatePromptDialog != null) birthdatePromptDialog.show();
			showBirthdateError(errMap);
		}
	};
	
	private NotificationListener updateBirthdateCallSucceededOldEnoughListener = new NotificationListener() {
		public void onNotification(Object object) {
			// Cancels the pending timeout first, so it cannot re-show the prompt after the switch
			// to SelectSite.
			birthdatePromptTimeoutHandler.removeCallbacks(updateBirthdateTimedOutRunnable);	
			setStatusText(null);
			GameStateManager.sharedManager().switchToState("SelectSite", eStateTransition.kStateTransitionSlideInFromRight,false);
		}
	};
	
	private NotificationListener updateBirthdateCallSucceededTooYoungOrTooOldListener = new NotificationListener() {
		public void onNotification(Object object) {
			
			// The payload's "shortCode" decides the outcome. Any code other than MAXIMUM_BIRTHDATE
			// clears the fields and the saved credentials and closes the prompt; MAXIMUM_BIRTHDATE
			// re-shows the prompt. Both paths then show the payload's message.
			HashMap<String,String> inMap = (HashMap<String,String>)object;
			String shortCode = inMap.get("shortCode");
			
			birthdatePromptTimeoutHandler.removeCallbacks(updateBirthdateTimedOutRunnable);
			if(!shortCode.equals("MAXIMUM_BIRTHDATE"))
			{
				usernameET.setText("");
				passwordET.setText("");
				
				UserDefaults userDefaults = UserDefaults.getSharedUserDefaults();	
				// With the saved username cleared, the next begin() autofills neither field.
				userDefaults.setStringData("CymedexUsername", "");
				userDefaults.setStringData("CymedexPassword", "");

				usernameET.requestFocus();
				birthdatePromptDialog.dismiss();
			}
			else if(birthdatePromptDialog != null)
			{
				birthdatePromptDialog.show();
			}
			
			setStatusText(null);
			showBirthdateError(object);
		}
	};
	
	private NotificationListener updateBirthdateCallFailedListener = new NotificationListener() {	
		public void onNotification(Object object) {
			// Recovers the same way as the timeout: cancel it, clear the status text, re-show the
			// prompt and show the error from the payload.
			birthdatePromptTimeoutHandler.removeCallbacks(updateBirthdateTimedOutRunnable);
			setStatusText(null);
			if(birthdatePromptDialog != null) birthdatePromptDialog.show();
			showBirthdateError(object);
		}
	};

}
