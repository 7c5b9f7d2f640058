/*
 * Runs the account-registration screen and turns the form's fields into one call to
 * CymedexLoginManager.registerWithUsername. loadViews() must run before begin(), because begin()
 * finds each field by tag inside forgroundView, attaches one shared text watcher and subscribes
 * two listeners to the registration notifications. Releasing the create button checks the
 * birthdate, posts a status text, arms a 30-second timeout and sends the request. Failure cancels
 * the timeout and shows a dialog. Success hands the stored credentials to BTSiteConnectionManager
 * and switches to SelectSite. end() undoes the subscriptions, the timeout and the status text,
 * then drops the view references.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.CymedexLoginManager;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.android.mobileplaymaker.Utils.BirthdateInputManager;
import com.cymedex.android.mobileplaymaker.Utils.InputFilters;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.uilib.BTUILib;
import com.flurry.android.FlurryAgent;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class GameState_Register extends GameState {
    protected static final String TAG = "GameState_Register";
    /**
     * These tag strings must match the tags in the register_new layout, because every widget here
     * is found with findViewWithTag rather than by id.
     */
    private static final String kTag_CreateAccount = "Register";
    private static final String kTag_Username = "username";
    private static final String kTag_Password = "password";
    private static final String kTag_Email = "email";
    private static final String kTag_DisplayName = "display_name";
    private static final String kTag_BirthdateMonth = "month";
    private static final String kTag_BirthdateDay = "day";
    private static final String kTag_BirthdateYear = "year";

    private EditText username;
    private EditText password;
    private EditText email;
    private EditText displayName;
    private EditText birthdateMonthEditText;
    private EditText birthdateDayEditText;
    private EditText birthdateYearEditText;

    private BirthdateInputManager birthdateInputManager;

    private Button CreateAccountBtn;
    /**
     * Filled only when the create button is released, as copies of the field text at the moment of
     * sending.
     */
    private String usernameStr = null;
    private String passwordStr = null;
    private String emailStr = null;
    private String displayNameStr = null;
    /**
     * Schedules and cancels regUpdateTimeTask; the same Handler must be used for both posting and
     * removing for the cancel to match.
     */
    private Handler regHandler = new Handler();
    
    /**
     * 30000 ms, so the no-response dialog appears 30 seconds after a request if neither
     * registration notification has cancelled it.
     */
    protected static final long kRegistrationTimeoutMS = 30000;
    
    /**
     * Kept as fields so the same instances passed to addObserver in begin() can be passed to
     * removeObserver in end().
     */
    private RegistrationFailedListener registrationFailedListener = new RegistrationFailedListener();
    private RegistrationSucceededListener registrationSucceededListener = new RegistrationSucceededListener();

    GameState_Register(MobilePlaymaker activity) {
        super(activity);
    }

    @Override
	public void loadViews() {
        backgroundView = getRootViewGroup(R.layout.backgroundpm_android);
        forgroundView = getRootViewGroup(R.layout.register_new);
        // The background is stretched with FIT_XY to fill the window, while the foreground form
        // uses ASPECT_FIT so its proportions are kept.
        BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup)backgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
        BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup)forgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
        // Assigned before the call to super.loadViews(), which runs last.
        backgroundAlpha = 0.5f;
        super.loadViews();
	}

    @Override
    public void begin() {
        CymedexLocationManager.sharedManager().start();
        CymedexLocationManager.sharedManager().requestSingleUpdate();

        setupGenericButtons(View.VISIBLE, View.VISIBLE);
        // A single watcher serves all seven fields, so any edit in any field reruns
        // buttonEnabled().
        caTextWatcher textWatch = new caTextWatcher();


        username = (EditText) forgroundView.findViewWithTag(kTag_Username);
        username.addTextChangedListener(textWatch);
        // Username, password and display name get the alphanumeric filter; email is given none, so
        // characters such as @ and . can still be typed there.
        username.setFilters(new InputFilter[] { InputFilters.ALPHA_NUMERIC_FILTER  });
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                );

        password = (EditText) forgroundView.findViewWithTag(kTag_Password);
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setFilters(new InputFilter[] { InputFilters.ALPHA_NUMERIC_FILTER  });
        password.addTextChangedListener(textWatch);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                );

        email = (EditText) forgroundView.findViewWithTag(kTag_Email);
        email.addTextChangedListener(textWatch);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                );
        
        displayName = (EditText) forgroundView.findViewWithTag(kTag_DisplayName);
        displayName.setFilters(new InputFilter[] { InputFilters.ALPHA_NUMERIC_FILTER  });
        displayName.addTextChangedListener(textWatch);
        displayName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                );

        birthdateMonthEditText = (EditText) forgroundView.findViewWithTag(kTag_BirthdateMonth);
        birthdateMonthEditText.addTextChangedListener(textWatch);

        birthdateDayEditText = (EditText) forgroundView.findViewWithTag(kTag_BirthdateDay);
        birthdateDayEditText.addTextChangedListener(textWatch);

        birthdateYearEditText = (EditText) forgroundView.findViewWithTag(kTag_BirthdateYear);
        birthdateYearEditText.addTextChangedListener(textWatch);

        // The three birthdate fields are also handed to this manager, whose isBirthdateValid()
        // gates submission in buttonListener.
        birthdateInputManager = new BirthdateInputManager(getParentActivity(), birthdateMonthEditText, birthdateDayEditText, birthdateYearEditText);

        /* close the soft keyboard */
        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(username.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(displayName.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(birthdateMonthEditText.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(birthdateDayEditText.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(birthdateYearEditText.getApplicationWindowToken(), 0);

        // Assign event listeners to buttons
        setButtonListenersTo(buttonListener);

        // Each addObserver here is paired with a removeObserver in end(); without that pairing, a
        // later notification would reach a screen that has ended.
        NotificationCenter.getDefaultCenter().addObserver(this.registrationFailedListener, CymedexLoginManager.REGISTRATION_FAILED);
        NotificationCenter.getDefaultCenter().addObserver(this.registrationSucceededListener, CymedexLoginManager.REGISTRATION_SUCCEEDED);
    }

    @Override
    public void end() {
    	/* Remove event listeners */
    	setButtonListenersTo(null);

        NotificationCenter.getDefaultCenter().removeObserver(this.registrationFailedListener);
        NotificationCenter.getDefaultCenter().removeObserver(this.registrationSucceededListener);

        // Posting null clears the "Registering..." text that a pending request may have left.
        NotificationCenter.getDefaultCenter().postNotification("SetStatusText", null);
        // Cancels a pending timeout, so the no-response dialog cannot appear after this state has
        // ended.
        regHandler.removeCallbacks(regUpdateTimeTask);
        
        /* close the soft keyboard */
        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(username.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(displayName.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(birthdateMonthEditText.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(birthdateDayEditText.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(birthdateYearEditText.getApplicationWindowToken(), 0);

        /* Clear references */
        backgroundView = null;
        forgroundView = null;
        username = null;
        password = null;
        email = null;
        displayName = null;

        CreateAccountBtn = null;

        // Called last, after this class has detached its own listeners and references.
        super.end();
    }

    /**
     * Submission happens on ACTION_UP. Returning false leaves the event unconsumed, so the view's
     * own touch handling still runs.
     */
    View.OnTouchListener buttonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performStandardButtonUpAction(v);
                // An invalid birthdate only shows the manager's alert. No status text, timeout or
                // request is started in that case.
                if (!birthdateInputManager.isBirthdateValid()) {
                    birthdateInputManager.showBirthdateErrorAlert(getParentActivity());
                } else {

                    /* close the soft keyboard */
                    InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(username.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(displayName.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(birthdateMonthEditText.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(birthdateDayEditText.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(birthdateYearEditText.getApplicationWindowToken(), 0);

                    usernameStr = username.getText().toString();
                    passwordStr = password.getText().toString();
                    emailStr = email.getText().toString();
                    displayNameStr = displayName.getText().toString();
                    // getInstance() starts from the current moment, and set(y, m, d) changes only
                    // the date, so the time of day stays the current one.
                    GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
                    // Calendar months are zero-based. Year "1990", month "7" and day "4" become
                    // set(1990, 6, 4), which is July 4, 1990.
                    cal.set(Integer.parseInt(birthdateYearEditText.getText().toString()),
                            Integer.parseInt(birthdateMonthEditText.getText().toString())-1,
                            Integer.parseInt(birthdateDayEditText.getText().toString()));
                    NotificationCenter.getDefaultCenter().postNotification("SetStatusText", "Registering...");
                    // The timeout is armed before the request is sent, so it covers the whole wait
                    // for either notification.
                    regHandler.postDelayed(regUpdateTimeTask, kRegistrationTimeoutMS);
                    // The outcome is handled by RegistrationFailedListener or
                    // RegistrationSucceededListener, which were subscribed in begin().
                    CymedexLoginManager.sharedInstance().registerWithUsername(usernameStr, displayNameStr, cal.getTime(), passwordStr, emailStr);
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On touch down, only the standard pressed-button action runs.
                performStandardButtonDownAction(v);
            }
            return false;
        }
    };

    /**
     * Fires when no registration notification arrives within kRegistrationTimeoutMS.
     */
    private Runnable regUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Submitting twice posts this same runnable twice. The first run removes the other
            // pending copy, so only one dialog appears.
            regHandler.removeCallbacks(regUpdateTimeTask);
            NotificationCenter.getDefaultCenter().postNotification("SetStatusText", null);
            new AlertDialog.Builder(parentActivity)
                    .setTitle("Registration Error").setMessage(R.string.login_failed_no_response)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        // The empty handler leaves the neutral button to simply dismiss the
                        // dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();

        }
    };

    /**
     * The button is looked up again on every call, because begin() and end() both use this. In
     * end() a null listener detaches the touch handling.
     */
    private void setButtonListenersTo(View.OnTouchListener listener) {
        CreateAccountBtn = (Button) forgroundView.findViewWithTag(kTag_CreateAccount);
        buttonEnabled();    	
        // Assign event listener
        CreateAccountBtn.setOnTouchListener(listener);    	
    }
    
    @Override
    public void genericInfoButtonUp() {
    	// The info button opens an external browser instead of switching to another state.
    	MobilePlaymakerApp.getSharedApplication().launchExternalBrowserMobileHome();
    }

    @Override
    public void genericBackButtonUp() {
        uiClick();
        // Returns to the Login state, sliding in from the left, before the base class handles the
        // back action.
        GameStateManager.sharedManager().switchToState("Login", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
        super.genericBackButtonUp();
    }

    /**
     * Enabled only when six fields are non-empty and the year has exactly four characters. A year
     * of "199" keeps the button disabled; "1990" enables it once the other fields are filled.
     */
    private boolean buttonEnabled() {
        boolean enabled = false;
        if (!username.getText().toString().equals("")
                && !password.getText().toString().equals("")
                && !email.getText().toString().equals("")
                && !displayName.getText().toString().equals("")
                && !birthdateMonthEditText.getText().toString().equals("")
                && !birthdateDayEditText.getText().toString().equals("")
                && birthdateYearEditText.getText().length() == 4) {
            // the year must have exactly four characters
            enabled = true;
        }
        // The result is applied to the button here as well as returned; the callers shown ignore
        // the return value.
        CreateAccountBtn.setEnabled(enabled);
        return enabled;
    }
    
    private class caTextWatcher implements TextWatcher{

        public caTextWatcher(){}

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * This is the only callback that acts. Because it fires on every edit, the button's state
         * always follows the current text.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            buttonEnabled();
        }

    }

    /**
     * Handles CymedexLoginManager.REGISTRATION_FAILED.
     */
    public class RegistrationFailedListener implements NotificationCenter.NotificationListener {
        @SuppressWarnings("unchecked")
		@Override
        public void onNotification (Object object) {
            // The timeout is cancelled first, so a failure reply does not also produce the
            // no-response dialog.
            regHandler.removeCallbacks(regUpdateTimeTask);
            NotificationCenter.getDefaultCenter().postNotification("SetStatusText", null);
            // With a null payload, the timeout is cancelled and the status text is cleared, but no
            // dialog is shown.
            if (object != null) {
                // The payload is expected to be a String-to-String HashMap with "title" and
                // "message" keys. A payload of another type would make this cast throw
                // ClassCastException.
                HashMap<String, String> errorDict = (HashMap<String, String>) object;
                new AlertDialog.Builder(parentActivity)
                .setTitle(errorDict.get("title"))
                .setMessage(errorDict.get("message"))
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
            }

        }
    }

    /**
     * Handles CymedexLoginManager.REGISTRATION_SUCCEEDED.
     */
    public class RegistrationSucceededListener implements NotificationCenter.NotificationListener {
		@Override
        public void onNotification (Object object) {
            NotificationCenter.getDefaultCenter().postNotification("SetStatusText", null);
            // Four values are read from UserDefaults and passed on as display name, player id, PIN
            // and avatar, in that order.
            UserDefaults userDefaults = UserDefaults.getSharedUserDefaults();
            String displayName = userDefaults.getStringData("CymedexDisplayName");
            String playerId = userDefaults.getStringData("CymedexPlayerId");
            String playerPin = userDefaults.getStringData("CymedexPlayerPIN");
            String avatar = userDefaults.getStringData("CymedexAvatarCRC");

            BTSiteConnectionManager.sharedManager().setUserCredentials(displayName, playerId, playerPin, avatar);
            // Moves on to site selection, sliding in from the right.
            GameStateManager.sharedManager().switchToState("SelectSite", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromRight, false);
            // The Flurry event is logged only after the state switch has been requested.
            FlurryAgent.onEvent("Created Account");
        }
    }

}
