/*
 * Signs players in, registers new players and updates a player's birthdate by posting SOAP
 * envelopes to a player web service from background AsyncTasks. Each public call starts a task
 * whose doInBackground builds and posts the envelope, and whose onPostExecute parses the XML reply
 * on the UI thread, updates the manager's player fields and the shared user defaults, and posts a
 * NotificationCenter notification carrying a string map. Callers learn every outcome through those
 * notifications, not through return values. The tasks share the singleton's player fields, so the
 * birthdate update sends whatever player ID an earlier login or registration stored.
 */
package com.cymedex.android.mobileplaymaker;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cymedex.android.mobileplaymaker.Utils.DOMUtils;
import com.cymedex.android.mobileplaymaker.Utils.SoapUtils;
import com.cymedex.android.mobileplaymaker.Utils.StringUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CymedexLoginManager
{
	public static final String	TAG											= CymedexLoginManager.class.getSimpleName();
	/**
	 * Notification names posted by the tasks; each failure map carries "title" and "message" keys,
	 * and registration and birthdate errors from the server also carry "shortCode".
	 */
	public static String		LOGIN_FAILED								= "com.cymedex.android.mobileplaymaker.services.LOGIN_FAILED";
	public static String		LOGIN_SUCCEEDED								= "com.cymedex.android.mobileplaymaker.services.LOGIN_SUCCEEDED";
	public static String		REGISTRATION_FAILED							= "com.cymedex.android.mobileplaymaker.services.REGISTRATION_FAILED";
	public static String		REGISTRATION_SUCCEEDED						= "com.cymedex.android.mobileplaymaker.services.REGISTRATION_SUCCEEDED";
	/**
	 * The birthdate update ends in one of these three: the call or parse failed, the server
	 * returned no errors, or the server returned an error entry.
	 */
	public static String		UPDATE_BIRTHDATE_CALL_FAILED				= "com.cymedex.android.mobileplaymaker.services.UPDATE_BIRTHDATE_CALL_FAILED";
	public static String		UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_OLD_ENOUGH	= "com.cymedex.android.mobileplaymaker.services.UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_OLD_ENOUGH";
	public static String		UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_TOO_YOUNG_OR_TOO_OLD	= "com.cymedex.android.mobileplaymaker.services.UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_TOO_YOUNG_OR_TOO_OLD";
	/**
	 * Appended after the request values in getSecurity before hashing, so it is part of the signed
	 * string but never sent itself.
	 */
	private final static String	UpdatePlayerBirthdateSharedSecret			= "YOUR_SHARED_SECRET";
	/**
	 * Compared with the server's short code in registration and birthdate errors; on a match the
	 * server's message is replaced by the fixed text below.
	 */
	private static String		kBirthdateTooYoungShortCode					= "MINIMUM_BIRTHDATE";
	private static String		kBirthdateTooYoungMessage					= "Based on the info you provided, you are ineligible for a Cymedex PlayersPlus account.";

	/**
	 * Created eagerly when the class loads, so sharedInstance never returns null.
	 */
	private static CymedexLoginManager	inst	= new CymedexLoginManager();

	/**
	 * Current player, written only by a successful registration or login; birthdate is written
	 * only from a login reply.
	 */
	private String			username				= null;
	private String			password				= null;
	private String			displayName				= null;
	private String			playerID				= null;
	private String			playerPIN				= null;
	private String			avatarCRC				= null;
	private Date			birthdate				= null;

	/**
	 * Form values held until the registration reply arrives; a second registration started before
	 * the first finishes overwrites them.
	 */
	private String			registeringUsername		= null;
	private String			registeringPassword		= null;
	private String			registeringDisplayName	= null;
	private String			registeringBirthdate	= null;

	/**
	 * Credentials of the most recently started login, compared against new requests to drop
	 * duplicates.
	 */
	private String			loggingInUsername		= null;
	private String			loggingInPassword		= null;

	private String			key						= "YOUR_API_KEY";
	private String			platform				= "Android Mobile Playmaker";

	/**
	 * Newest login task still pending, or null; only that task clears it, in its onPostExecute.
	 */
	private AsyncTask<String, Void, String>	loginTask	= null;

	/**
	 * Private, so sharedInstance is the only way to reach the manager.
	 */
	private CymedexLoginManager() { }

	public static CymedexLoginManager sharedInstance()
	{
		return inst;
	}

	public void start() { }

	// explicit login through a dialog showing to user.  sends notifications
	// for the caller to update the ui
	public void loginWithUsername( String u, String p, boolean silent )
	{
		// Blank input posts LOGIN_FAILED even when silent is true, since the silent flag only
		// reaches the task.
		if( u == null || u.length() < 1 || p == null || p.length() < 1 )
		{
			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put( "title", "Authentication Failed." );
			errorMap.put( "message", "Username and password cannot be blank." );
			NotificationCenter.getDefaultCenter().postNotification( LOGIN_FAILED, errorMap );
		}
		else
		{
			// A request is ignored only while a task is pending and both values equal the ones
			// that task is logging in with. Otherwise a new task starts and loginTask refers to
			// the newest one.
			if( null != loginTask && u.equals( loggingInUsername ) && p.equals( loggingInPassword ) )
			{
				Log.w( TAG, "Attempted to login while another identical login is in process.  Ignoring..." );
			}
			else
			{
				loggingInUsername = u;
				loggingInPassword = p;
				// AsyncTask here takes only Strings, so the flag travels as "true" or "false" and
				// is compared back in doInBackground.
				loginTask = (new LoginUserTask()).execute( u, p, (silent ? "true" : "false") );
			}
		}
	}

	// explicit registration call which will use provided form data
	// sends notifications for the caller to update the ui
	@SuppressLint("SimpleDateFormat")
	public void registerWithUsername( String u, String dn, Date bd, String p, String e )
	{
		// Kept on the manager so the task's onPostExecute can read them after the request returns.
		registeringUsername = u;
		registeringPassword = p;
		registeringDisplayName = dn;
		// Formats in the device's default time zone, for example a Date on 3 March 1990 becomes
		// "1990-03-03", and the template appends T00:00:00. The task reads its arguments by
		// position as username, display name, birthdate, email, password, an order that differs
		// from this method's parameters.
		SimpleDateFormat dateFmt = new SimpleDateFormat( "yyyy-MM-dd" );
		registeringBirthdate = dateFmt.format( bd );
		(new RegUserTask()).execute( u, dn, registeringBirthdate, e, p );
	}

	// explicit call to update the birthdate associated with the player
	// sends notifications for the caller to update the ui
	public void updatePlayerBirthdate( Date bd )
	{
		(new UpdatePlayerBirthdateTask()).execute( bd );
	}

	// escapes user input for insertion into the SOAP XML
	private static String xmlEscape( String s )
	{
		// htmlEncode replaces characters such as <, >, & and quotes, so user text cannot close or
		// add XML elements; a null argument stays null and String.format then writes it as the
		// text "null".
		return s == null ? null : TextUtils.htmlEncode( s );
	}

	/**
	 * Concatenates the values in the given order with no separator, then the secret, and returns
	 * the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters. Swapping the arguments
	 * changes the digest. Either exception is logged and an empty string is returned.
	 */
	private String getSecurity( String sharedSecret, String... paramArray )
	{
		StringBuilder sb = new StringBuilder();

		for( int i = 0; i < paramArray.length; i++ )
			sb.append( paramArray[i] );

		sb.append( sharedSecret );
		try
		{
			byte[] bytes = sb.toString().getBytes( "UTF-8" );
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			byte[] thedigest = md.digest( bytes );
			return( ByteArrayToString( thedigest ) );
		}
		catch( NoSuchAlgorithmException e )
		{
			Log.e( TAG, "getSecurity MD5 failed", e );
		}
		catch( UnsupportedEncodingException e )
		{
			Log.e( TAG, "getSecurity encoding failed", e );
		}
		return "";
	}

	/**
	 * Each byte becomes exactly two lowercase hex digits, with negative bytes shown unsigned, for
	 * example 10 gives "0a" and -1 gives "ff".
	 */
	private String ByteArrayToString( byte[] ba )
	{
		StringBuilder hex = new StringBuilder();
		for( byte b : ba )
		{
			hex.append( String.format( "%02x", b ) );
		}
		return hex.toString();
	}

	/**
	 * Registers a new player and, on success, stores and announces the new player's details.
	 */
	private class RegUserTask extends AsyncTask<String, Void, String>
	{
		/**
		 * These names shadow the manager's fields, so the assignments to username, displayName and
		 * password in onPostExecute write these task fields, while playerID, playerPIN and
		 * avatarCRC write the manager's.
		 */
		private String	username, displayName, birthdate, password, email;

		@Override
		public String doInBackground( String... args )
		{
			try
			{
				username = args[0];
				displayName = args[1];
				birthdate = args[2];
				email = args[3];
				password = args[4];

				// Eight placeholders filled in order: service domain, locale, time zone,
				// birthdate, display name, email, password, username. The birthdate is not escaped
				// because it comes from SimpleDateFormat as digits and dashes.
				String tmplate = "<s:Envelope xmlns:a='http://www.w3.org/2005/08/addressing' xmlns:s='http://www.w3.org/2003/05/soap-envelope' xmlns:i18n='http://www.w3.org/2005/09/ws-i18n'><s:Header><a:To s:mustUnderstand='1'>%s/Operations/Constituent/Player/PlayerService/PlayerService.svc</a:To><a:Action s:mustUnderstand='1'>Cymedex.Operations.Constituent.Player/IPlayerService/AddTabletPlayer</a:Action><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo><i18n:international s:mustUnderstand='0' ><locale>%s</locale><tz>%s</tz></i18n:international></s:Header><s:Body><AddTabletPlayer xmlns='Cymedex.Operations.Constituent.Player'><playerRegistration xmlns:i='http://www.w3.org/2001/XMLSchema-instance'><ApiKey>YOUR_API_KEY</ApiKey><BirthDate>%sT00:00:00</BirthDate><DisplayName>%s</DisplayName><Email>%s</Email><HomeSiteId>0</HomeSiteId><Password>%s</Password><PostalCode></PostalCode><ReferrerCode></ReferrerCode><ReferrerId>0</ReferrerId><ReferrerType></ReferrerType><SourceHost></SourceHost><Username>%s</Username></playerRegistration></AddTabletPlayer></s:Body></s:Envelope>";

				String btServicesDomain = URLManager.getURL( "BTSecureServicesDomain" );
				String soapURL = String.format( "%s/Operations/Constituent/Player/PlayerService/PlayerService.svc",
						btServicesDomain );
				String soapEnvelope = String.format( tmplate,
						btServicesDomain,
						SoapUtils.getSoapLocale(),
						SoapUtils.getSoapGMTTimeZone(),
						birthdate, xmlEscape( displayName ), xmlEscape( email ), xmlEscape( password ), xmlEscape( username ) );
				// Any exception from building or posting lands in the catch below, and the null
				// result makes onPostExecute post the generic REGISTRATION_FAILED.
				String data = SoapUtils.makePostRequestToURL( soapURL, soapEnvelope );

				Log.d( TAG, data );
				return data;
			}
			catch( Exception e )
			{
				BTLog.e( false, TAG, (e != null ? e.getMessage() : "Exception == null") );
			}
			return null;
		}

		@Override
		public void onPostExecute( final String regXML )
		{
			if( regXML != null )
			{
				try
				{
					// The factory is not namespace-aware by default, so getElementsByTagName
					// matches tag names with their prefixes exactly as the reply writes them.
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream( new StringReader( regXML ) );
					Document doc = db.parse( is );
					Element docEle = doc.getDocumentElement();
					// Only the first AddTabletPlayerResult is read.
					NodeList key = docEle.getElementsByTagName( "AddTabletPlayerResult" );
					Element resultElement = (Element) key.item( 0 );
					String newPlayerID = DOMUtils.textForChildElementNamed( "b:PlayerId", resultElement );
					String newPlayerPIN = DOMUtils.textForChildElementNamed( "b:PIN", resultElement );
					// Registration counts as successful only when both the player ID and the PIN
					// are non-empty.
					if( StringUtils.notEmptyOrNull( newPlayerID ) &&
						StringUtils.notEmptyOrNull( newPlayerPIN ) )
					{
						displayName = registeringDisplayName;
						password = registeringPassword;
						username = registeringUsername;
						playerID = newPlayerID;
						playerPIN = newPlayerPIN;
						// A new player has no avatar yet, so an empty value is stored and sent.
						avatarCRC = "";

						UserDefaults userData = UserDefaults.getSharedUserDefaults();

						userData.setStringData( "CymedexUsername", username );
						userData.setStringData( "CymedexPassword", password );
						userData.setStringData( "CymedexPlayerId", playerID );
						userData.setStringData( "CymedexPlayerPIN", playerPIN );
						userData.setStringData( "CymedexDisplayName", displayName );
						userData.setStringData( "CymedexAvatarCRC", avatarCRC );

						HashMap<String, String> userMap = new HashMap<String, String>();
						userMap.put( "CymedexUsername", username );
						userMap.put( "CymedexPassword", password );
						userMap.put( "CymedexPlayerId", playerID );
						userMap.put( "CymedexPlayerPIN", playerPIN );
						userMap.put( "CymedexDisplayName", displayName );
						userMap.put( "CymedexAvatarCRC", avatarCRC );

						MobilePlaymakerApp.getSharedApplication().setLoggedIn( true );

						NotificationCenter.getDefaultCenter().postNotification( REGISTRATION_SUCCEEDED, userMap );
						return;
					}
					else
					{
						// Reads only the first error entry; its field name and message decide
						// whether a specific error is shown.
						NodeList errorKey = resultElement.getElementsByTagName( "b:AddPlayerError" );
						Element errorElement = (Element) errorKey.item( 0 );
						String errorField = DOMUtils.textForChildElementNamed( "b:FieldName", errorElement );
						String errorMessage = DOMUtils.textForChildElementNamed( "b:Message", errorElement );
						String errorShortCode = DOMUtils.textForChildElementNamed( "b:ShortCode", errorElement );
						
						// Special case where we want to override the message
						if( CymedexLoginManager.kBirthdateTooYoungShortCode.equals(errorShortCode) )
						{
							errorMessage = CymedexLoginManager.kBirthdateTooYoungMessage;
						}
						
						// If either value is empty, control falls out of the try to the generic
						// failure below.
						if( StringUtils.notEmptyOrNull( errorField ) &&
							StringUtils.notEmptyOrNull( errorMessage ) )
						{
							// For a field named "Username" the title becomes "Username Error!".
							String niceTitle = String.format( "%s Error!", errorField );
							HashMap<String, String> errMap = new HashMap<String, String>();
							errMap.put( "title", niceTitle );
							errMap.put( "message", errorMessage );
							errMap.put( "shortCode", errorShortCode );
							NotificationCenter.getDefaultCenter().postNotification( REGISTRATION_FAILED, errMap );
							return;
						}
					}
				}
				catch( Exception e )
				{
					// Do nothing and present unknown error below..
				}
			}
			// Reached when the request fails, parsing throws or the error lacks a field or message.
			HashMap<String, String> errMap = new HashMap<String, String>();
			errMap.put( "title", "Registration failed!" );
			errMap.put( "message", "An unknown error occurred when logging in.  Please try again." );
			NotificationCenter.getDefaultCenter().postNotification( REGISTRATION_FAILED, errMap );
		}
	}

	/**
	 * Shared by login tasks: doInBackground sets it when the request throws and a non-silent
	 * onPostExecute shows and resets it. A silent task leaves it set, so its text can appear in
	 * the next non-silent failure that has no reply.
	 */
	private String	errorMessage	= "";

	private class LoginUserTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Kept on the task because onPostExecute needs the credentials and flag that
		 * doInBackground received.
		 */
		private String	tryingUsername, tryingPassword;
		private boolean	silent;

		@Override
		public String doInBackground( String... args )
		{
			tryingUsername = args[0];
			tryingPassword = args[1];
			silent = args[2].equals( "true" );

			try
			{
				String btServicesDomain = URLManager.getURL( "BTSecureServicesDomain" );
				String soapURL = String.format( "%s/Operations/Constituent/Player/PlayerService/PlayerService.svc",
						btServicesDomain );
				// Only the body is built here; the username and password are escaped so they stay
				// element text.
				String soapBody = String.format( "<LoginPlayer xmlns=\"Cymedex.Operations.Constituent.Player\"><username>%s</username><password>%s</password></LoginPlayer>",
						xmlEscape( tryingUsername ), xmlEscape( tryingPassword ) );
				String soapAction = "Cymedex.Operations.Constituent.Player/IPlayerService/LoginPlayer";
				String soapEnvelope = SoapUtils.constructEnvelopWithURLString( soapURL, soapAction, soapBody, true );
				String loginXML = SoapUtils.makePostRequestToURL( soapURL, soapEnvelope );

				Log.v( TAG, "onPostExecute: " + loginXML );
				return loginXML;
			}
			catch( Exception e )
			{
				BTLog.e( false, "CymedexLoginService", e.getMessage() );
				// Stored for onPostExecute, which sees only the null result.
				errorMessage = "The Cymedex authentication service is not responding. Please validate that you are not in Airplane Mode, and then try again.";
			}
			return null;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void onPostExecute( final String loginXML )
		{
			if( loginXML != null )
			{
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream( new StringReader( loginXML ) );
					Document doc = db.parse( is );
					Element docEle = doc.getDocumentElement();
					// Only the first LoginPlayerResult element is read.
					NodeList key = docEle.getElementsByTagName( "LoginPlayerResult" );
					Element resultElement = (Element) key.item( 0 );
					// Read into locals; the fields take them only when the validity check below
					// passes, so a failed login keeps the current player.
					String newPlayerID = DOMUtils.textForChildElementNamed( "Id", resultElement );
					String newPlayerPIN = DOMUtils.textForChildElementNamed( "PIN", resultElement );
					String newDisplayName = DOMUtils.textForChildElementNamed( "DisplayName", resultElement );
					String newAvatarCRC = DOMUtils.textForChildElementNamed( "AvatarCrc", resultElement );
					// Cleared on every parsed reply, before and regardless of the success check
					// below.
					birthdate = null;
					String birthdateStr = DOMUtils.textForChildElementNamed("BirthDate", resultElement);
					if (birthdateStr != null && birthdateStr.length() > 0)
					{
						String formatStr = "yyyy-MM-dd";
						SimpleDateFormat dateFormat = new SimpleDateFormat(formatStr);
						
						try
						{
							// Keeps the first ten characters, so "1985-07-14T00:00:00" parses as
							// "1985-07-14"; a shorter string throws, is caught here and leaves
							// birthdate null.
							birthdate = dateFormat.parse(birthdateStr.substring(0, formatStr.length()));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// Success needs ID, PIN and display name; the avatar value may be empty or
					// null.
					if( StringUtils.notEmptyOrNull( newPlayerID ) &&
						StringUtils.notEmptyOrNull( newPlayerPIN ) &&
						StringUtils.notEmptyOrNull( newDisplayName ) )
					{
						username = tryingUsername;
						password = tryingPassword;
						playerID = newPlayerID;
						playerPIN = newPlayerPIN;
						displayName = newDisplayName;
						// Persisted under the same keys used in the map posted below.
						avatarCRC = newAvatarCRC;

						UserDefaults userData = UserDefaults.getSharedUserDefaults();

						userData.setStringData( "CymedexUsername", username );
						userData.setStringData( "CymedexPassword", password );
						userData.setStringData( "CymedexPlayerId", playerID );
						userData.setStringData( "CymedexPlayerPIN", playerPIN );
						userData.setStringData( "CymedexDisplayName", displayName );
						userData.setStringData( "CymedexAvatarCRC", avatarCRC );

						HashMap<String, String> userMap = new HashMap<String, String>();
						userMap.put( "CymedexUsername", username );
						userMap.put( "CymedexPassword", password );
						userMap.put( "CymedexPlayerId", playerID );
						userMap.put( "CymedexPlayerPIN", playerPIN );
						userMap.put( "CymedexDisplayName", displayName );
						userMap.put( "CymedexAvatarCRC", avatarCRC );
						userMap.put( "CymedexAvatarCRC", avatarCRC );
						// CymedexBirthdate is added only when the response has one, so receivers
						// must treat the key as optional.
						if (birthdateStr != null && birthdateStr.length() > 0)
						{
							userMap.put( "CymedexBirthdate", birthdateStr );
						}
						
						MobilePlaymakerApp.getSharedApplication().setLoggedIn( true );

						NotificationCenter.getDefaultCenter().postNotification( LOGIN_SUCCEEDED, userMap );
						// Cleared before returning so a later login with the same credentials is
						// not ignored; an older task leaves a newer pending one in place.
						if( loginTask == this )
							loginTask = null;
						return;
					}
					else
					{
						// A silent login stays quiet on a failed reply, so background sign-ins
						// raise no dialogs.
						if( !silent )
						{
							HashMap<String, String> errorMap = new HashMap<String, String>();
							errorMap.put( "title", "Authentication Failed." );
							errorMap.put( "message", "Authentication Failed.  Please try again." );
							NotificationCenter.getDefaultCenter().postNotification( LOGIN_FAILED, errorMap );
						}
					}
				}
				catch( Exception e )
				{
					if( !silent )
					{
						// This local shadows the shared errorMessage field, which is left
						// untouched on this path.
						String errorMessage = e == null ? "null message" : e.getMessage();
						if( errorMessage == null )
							errorMessage = "message(null)";
						BTLog.e( false, "MobilePlaymakerApp", errorMessage );

						HashMap<String, String> errorMap = new HashMap<String, String>();
						errorMap.put( "title", "Authentication Failed." );
						errorMap.put( "message", "An exception occurred:\n" + errorMessage + "\n\nPlease try again." );
						NotificationCenter.getDefaultCenter().postNotification( LOGIN_FAILED, errorMap );
					}
				}
			}
			else
			{
				if( !silent )
				{
					// Shows the text set by doInBackground when there is one, otherwise a generic
					// message.
					if( errorMessage.equals( "" ) )
					{
						errorMessage = "An unknown error occurred when logging in. Please try again.";
					}
					HashMap<String, String> errorMap = new HashMap<String, String>();
					errorMap.put( "title", "Authentication Failed." );
					errorMap.put( "message", errorMessage );
					NotificationCenter.getDefaultCenter().postNotification( LOGIN_FAILED, errorMap );
					// Reset so the next failure does not repeat this message.
					errorMessage = "";
				}
			}
			// Every non-success path reaches here, so loginTask never stays set after the newest
			// task finishes.
			if( loginTask == this )
				loginTask = null;
		}
	}

	/**
	 * Sends a signed birthdate change for the current player and reports one of three outcomes.
	 */
	private class UpdatePlayerBirthdateTask extends AsyncTask<Date, Void, String>
	{
		/**
		 * Set only when the request throws in doInBackground; onPostExecute posts it when there is
		 * no reply.
		 */
		private HashMap<String, String> errMap = null;
		/**
		 * A String that shadows the manager's Date birthdate; it holds the exact text both signed
		 * and sent.
		 */
		private String birthdate;

		@SuppressLint("SimpleDateFormat")
		@Override
		public String doInBackground( Date... args )
		{
			String birthdateXML = null;
			
			SimpleDateFormat dateFmt = new SimpleDateFormat( "yyyy-MM-dd" );
			// Uses the default time zone, as registration does.
			String dateStr = dateFmt.format( args[0] );

			// For 3 March 1990 this gives "1990-03-03T00:00:00".
			birthdate = dateStr + "T00:00:00";

			try
			{
				String envelopeFmt = "<s:Envelope xmlns:a='http://www.w3.org/2005/08/addressing' xmlns:s='http://www.w3.org/2003/05/soap-envelope' xmlns:i18n='http://www.w3.org/2005/09/ws-i18n'><s:Header><a:To s:mustUnderstand='1'>%s/Operations/Constituent/Player/PlayerService/PlayerService.svc</a:To><a:Action s:mustUnderstand='1'>Cymedex.Operations.Constituent.Player/IPlayerService/UpdatePlayerBirthDate</a:Action><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo></s:Header><s:Body><UpdatePlayerBirthDateRequest xmlns='http://services.cymedex.com/2013/04'><BirthDate xmlns='Cymedex.Operations.Constituent.Player'>%s</BirthDate><PlayerId xmlns='Cymedex.Operations.Constituent.Player'>%s</PlayerId><Security xmlns:i='http://www.w3.org/2001/XMLSchema-instance' xmlns='Cymedex.Operations.Constituent.Player'>%s</Security></UpdatePlayerBirthDateRequest></s:Body></s:Envelope>";
				String btServicesDomain = URLManager.getURL( "BTSecureServicesDomain" );
				String soapURL = String.format( "%s/Operations/Constituent/Player/PlayerService/PlayerService.svc", btServicesDomain );
				// Signs birthdate then player ID. playerID is the manager field, so before any
				// login or registration it is null and the text "null" is hashed and sent.
				String security = getSecurity( CymedexLoginManager.UpdatePlayerBirthdateSharedSecret, birthdate, playerID );
				// Placeholders in order: service domain, birthdate, player ID, signature.
				String envelope = String.format( envelopeFmt, btServicesDomain, birthdate, playerID, security );

				birthdateXML = SoapUtils.makePostRequestToURL( soapURL, envelope );
			}
			catch( Exception e )
			{
				Log.e( TAG, "SOAP call failed", e );
				errMap = new HashMap<String, String>();
				errMap.put( "title", "Update Birthdate failed!" );
				errMap.put( "message", "The app failed to connect with the server when updating your birthdate.  Please ensure you have a good connection and try again." );
			}
			return birthdateXML;
		}

		@Override
		public void onPostExecute( String birthdateXML )
		{
			if( birthdateXML != null )
			{
				String notification;
				HashMap<String, String> resultMap;
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream( new StringReader( birthdateXML ) );
					Document doc = db.parse( is );
					// Searched from the document root, so the response element can sit at any
					// depth inside the envelope.
					NodeList key = doc.getElementsByTagName( "UpdatePlayerBirthDateResponse" );
					Element resultElement = (Element) key.item( 0 );
					// The ErrorList element's shape picks the outcome below.
					NodeList errorKey = resultElement.getElementsByTagName( "ErrorList" );

					Element el = (Element) errorKey.item( 0 );
					// No ErrorList at all counts as a failed call; an ErrorList with children is a
					// rejected birthdate; an empty one is success.
					if( el == null )
					{
						resultMap = new HashMap<String, String>();
						resultMap.put( "title", "Update Birthdate failed!" );
						resultMap.put( "message", "Unknown error occurred updating birthdate." );
						notification = UPDATE_BIRTHDATE_CALL_FAILED;
					}
					else if( el.hasChildNodes() )
					{
						// Takes the first child node as the error; if it is a text node such as
						// whitespace, the cast throws and the catch posts
						// UPDATE_BIRTHDATE_CALL_FAILED.
						el = (Element) el.getChildNodes().item( 0 );
						String errorField = DOMUtils.textForChildElementNamed( "b:FieldName", el );
						String errorMessage = DOMUtils.textForChildElementNamed( "b:Message", el );
						String errorShortCode = DOMUtils.textForChildElementNamed( "b:ShortCode", el );

						// Special case where we want to override the message
						if( CymedexLoginManager.kBirthdateTooYoungShortCode.equals( errorShortCode ) )
						{
							errorMessage = CymedexLoginManager.kBirthdateTooYoungMessage;
						}

						resultMap = new HashMap<String, String>();
						// A field name "BirthDate" gives the title "BirthDate Error!".
						resultMap.put( "title", String.format( "%s Error!", errorField ) );
						resultMap.put( "message", errorMessage );
						resultMap.put( "shortCode", errorShortCode );
						notification = UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_TOO_YOUNG_OR_TOO_OLD;
					}
					else
					{
						resultMap = new HashMap<String, String>();
						resultMap.put( "title", "Update Birthdate Succeeded!" );
						resultMap.put( "message", "No Error.  Update Birthdate Succeeded!" );
						notification = UPDATE_BIRTHDATE_CALL_SUCCEEDED_BIRTHDAY_OLD_ENOUGH;
					}
				}
				catch( Exception e )
				{
					// Parse failures, including a missing response element, post the exception's
					// message as the failure text.
					Log.e( TAG, "SOAP call failed", e );
					HashMap<String, String> errMap = new HashMap<String, String>();
					errMap.put( "title", "Update Birthdate Error!" );
					errMap.put( "message", e.getLocalizedMessage() );
					NotificationCenter.getDefaultCenter().postNotification( UPDATE_BIRTHDATE_CALL_FAILED, errMap );
					return;
				}
				// failures while posting the result are ignored
				try
				{
					NotificationCenter.getDefaultCenter().postNotification( notification, resultMap );
				}
				catch( Exception e )
				{
				}
			}
			else
			{
				// The map from a failed request explains a connection problem; without it the
				// reply came back null with no exception.
				if( errMap == null )
				{
					errMap = new HashMap<String, String>();
					errMap.put( "title", "Update Birthdate failed!" );
					errMap.put( "message", "Empty response from server when updating birthdate." );
				}
				NotificationCenter.getDefaultCenter().postNotification( UPDATE_BIRTHDATE_CALL_FAILED, errMap );
			}
		}
	}
}
