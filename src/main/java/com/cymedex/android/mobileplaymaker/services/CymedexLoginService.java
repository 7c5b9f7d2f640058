package com.cymedex.android.mobileplaymaker.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.URLManager;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.android.mobileplaymaker.VersionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//service to handle transaction with the login endpoint on behalf of the application

public class CymedexLoginService extends Service
{
	// notification names - broadcast THIS when/if login and authentication is successful
	public static String LOGIN_SUCCEEDED = "com.cymedex.android.mobileplaymaker.services.LOGIN_SUCCEEDED";
	// broadcast THIS if the login and authentication was unsuccesful, with a message set
	public static String LOGIN_FAILED = "com.cymedex.android.mobileplaymaker.services.LOGIN_FAILED";
	private String username = null;
	private String password = null;
	private String displayName = null;
	private String playerID = null;
	private String playerPIN = null;
	private String avatarCRC = null;
	private String key = "YOUR_API_KEY";
	private String platform = "Android Mobile Playmaker";
	private String version = VersionManager.sharedManager().version();
	private String build = VersionManager.sharedManager().build();
	private String errorMessage = "";	// if there's any kind of service error - not a login failure - we'll send
										// this kind of error - no network connection, etc
	private AsyncTask<String, Void, String> loginTask;
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// get our username and password from the intent passed to us
		// from the application, or just retrieve from saved defaults
		
		// in case we want to use this to login in the future to a different account,
		// check if a new username/password has been passed to us!
		
		if (intent != null && intent.hasExtra("CymedexUsername") == true)
		{
			// new credentials passed to us
			this.username = intent.getStringExtra("CymedexUsername");
			this.password = intent.getStringExtra("CymedexPassword");
		}
		else
		{
			// pull from user defaults
			UserDefaults userData = UserDefaults.getSharedUserDefaults();
			this.username = userData.getStringData("CymedexUsername");
			this.password = userData.getStringData("CymedexPassword");
		}
		
		// first check if we've got things we can practically use
		if (username != null && password != null && !username.equals("") && !password.equals(""))
		{
			// ok, let's attempt to login the user with this information
			loginTask = new LoginUserTask().execute(username, password);
		}
		else
		{
			// post a failed notification - no networking activity even necessary
			errorMessage = this.getString(R.string.login_failed_no_username);
			HashMap<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("message", errorMessage);
			NotificationCenter.getDefaultCenter().postNotification(LOGIN_FAILED, userInfo);
			errorMessage = "";
		}
		
		super.onStart(intent, startId);
	}
	@Override
	public void onDestroy()
	{
		if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			loginTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	// pull together the data to hit the login endpoint
	private class LoginUserTask extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String ... creds)
		{
			// creds are: [0] username, [1] password
			String username = creds[0];
			String password = creds[1];
			
	        // post the credentials to the authentication endpoint
	        try
	        {
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httpPost = new HttpPost(URLManager.getURL("AuthenticationURL"));
		        
		        // build the form parameters
		        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>(6);
		        
		        postParam.add(new BasicNameValuePair("key", key));
		        postParam.add(new BasicNameValuePair("username", username));
		        postParam.add(new BasicNameValuePair("password", password));
		        postParam.add(new BasicNameValuePair("platform", platform));
		        postParam.add(new BasicNameValuePair("version", version));
		        postParam.add(new BasicNameValuePair("build", build));

				httpPost.setEntity(new UrlEncodedFormEntity(postParam, HTTP.UTF_8));
				
				HttpResponse response = httpclient.execute(httpPost);
		        
				// get the response
				HttpEntity entity = response.getEntity();
				
		        InputStream instream = entity.getContent();
				
		        
		        // dump this and put into a string for parsing
		        return Util.streamToString(instream);
	        }
	        catch (IOException ex)
	        {
	        	BTLog.e(false, "CymedexLoginService", ex.getMessage());
		        errorMessage = CymedexLoginService.this.getString(R.string.login_failed_no_response);
		        
	        }
	        return null;
		}
        
		protected void onPostExecute(String loginXML)
		{
			if (loginXML != null)
			{
			    // if the login succeeded, pull out the key components to save in 
			    // user defaults and notify the app
				try
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
				    is.setCharacterStream(new StringReader(loginXML));
				    
				    Document doc = db.parse(is); 
				    Element docEle = doc.getDocumentElement();
				    
				    if (docEle != null)
				    {
				    	// check if we've got a player node in this XML
				    	NodeList nl = docEle.getElementsByTagName("player_id");
				    	if (nl.item(0) == null)
				    	{
				    		// no player node, must have been a failed login
			    	    	// pull out these elements
			    	    	String code = "";
			    	    	String field = "";
			    	    	String message = "";
			    	    	NodeList childNodes;
			    	    	// get the error node
			    	    	nl = docEle.getElementsByTagName("error");
			    	    	Element errorEle = (Element) nl.item(0);
			    	    	Element codeEle;
			    	    	Element fieldEle;
			    	    	Element messageEle;
			    	    	
			    	    	// pull out the code
			    	    	childNodes = errorEle.getElementsByTagName("code");
				    	    codeEle = (Element) childNodes.item(0);		
				    	    if (codeEle != null)
				    	    {
				    	    	Node textNode = codeEle.getFirstChild(); 
				    	    	if (textNode != null)
				    	    	{
				    	    		code = textNode.getNodeValue();
				    	    	}
				    	    }
				    	    // and field
				    	    childNodes = errorEle.getElementsByTagName("field");
				    	    fieldEle = (Element) childNodes.item(0);		
				    	    if (fieldEle != null)
				    	    {
				    	    	Node textNode = fieldEle.getFirstChild(); 
				    	    	if (textNode != null)
				    	    	{
				    	    		field = textNode.getNodeValue();
				    	    	}
				    	    }
				    	    // and message
				    	    childNodes = errorEle.getElementsByTagName("message");
				    	    messageEle = (Element) childNodes.item(0);		
				    	    if (messageEle != null)
				    	    {
				    	    	Node textNode = messageEle.getFirstChild(); 
				    	    	if (textNode != null)
				    	    	{
				    	    		message = textNode.getNodeValue();
				    	    	}
				    	    }
				    	    
			    			HashMap<String, String> userData = new HashMap<String, String>();
		    	    		userData.put("code", code);		    				    	    		
		    	    		userData.put("field", field);
		    	    		userData.put("message", message);
		    	    		NotificationCenter.getDefaultCenter().postNotification(LOGIN_FAILED, userData);
				    	}
				    	else
				    	{
				    		// player node, must have been a successful login
				    		Node textNode = ((Element) nl.item(0)).getFirstChild(); 
				    		if (textNode == null)
				    		{
				    			playerID = "";
				    		}
				    		else
				    		{
				    			playerID = textNode.getNodeValue();
				    		}
				    		// get the PIN
				    		nl = docEle.getElementsByTagName("pin");
				    		textNode = ((Element) nl.item(0)).getFirstChild(); 
				    		if (textNode == null)
				    		{
				    			playerPIN = "";
				    		}
				    		else
				    		{
				    			playerPIN = textNode.getNodeValue();
				    		}
				    		// get the display name
				    		nl = docEle.getElementsByTagName("display_name");
				    		textNode = ((Element) nl.item(0)).getFirstChild(); 
				    		if (textNode == null)
				    		{
				    			displayName = "";
				    		}
				    		else
				    		{
				    			displayName = textNode.getNodeValue();
				    		}
				    		// get the avatar crc
				    		nl = docEle.getElementsByTagName("avatar_crc");
				    		textNode = ((Element) nl.item(0)).getFirstChild(); 
				    		if (textNode == null)
				    		{
				    			avatarCRC = "";
				    		}
				    		else
				    		{
				    			avatarCRC = textNode.getNodeValue();
				    		}
				    		// now do the updating
							UserDefaults userData = UserDefaults.getSharedUserDefaults();
							// store the username/password combination used here
				    		userData.setStringData("CymedexUsername", username);
				    		userData.setStringData("CymedexPassword", password);
				    		// store the player details
				    		userData.setStringData("CymedexPlayerId", playerID);
				    		userData.setStringData("CymedexPlayerPIN", playerPIN);
				    		userData.setStringData("CymedexDisplayName", displayName);
				    		userData.setStringData("CymedexAvatarCRC", avatarCRC);
							
							// and notify so anything that needs this is now also stocked with player details
				    		HashMap<String, String> userInfo = new HashMap<String, String>();
				    		userInfo.put("CymedexUsername", username);
				    		userInfo.put("CymedexPassword", password);
				    		userInfo.put("CymedexPlayerId", playerID);
				    		userInfo.put("CymedexPlayerPIN", playerPIN);
				    		userInfo.put("CymedexDisplayName", displayName);
				    		userInfo.put("CymedexAvatarCRC", avatarCRC);
			    			
				    		// mark the user as logged in
				    		MobilePlaymakerApp.getSharedApplication().setLoggedIn(true);
				    		
				    		NotificationCenter.getDefaultCenter().postNotification(LOGIN_SUCCEEDED, userInfo);
				    	}		    		
				    }
				}
				catch (MalformedURLException e)
				{
					BTLog.e(false, "MobilePlaymakerApp", e.getMessage());
				}
				catch (IOException e)
				{
					BTLog.e(false, "MobilePlaymakerApp", e.getMessage());
				}
				catch (ParserConfigurationException e)
				{
					BTLog.e(false, "MobilePlaymakerApp", e.getMessage());
				}
				catch (SAXException e)
				{
					BTLog.e(false, "MobilePlaymakerApp", e.getMessage());
					HashMap<String, String> userInfo = new HashMap<String, String>();
					userInfo.put("message", CymedexLoginService.this.getString(R.string.login_failed_unknown));
					NotificationCenter.getDefaultCenter().postNotification(LOGIN_FAILED, userInfo);
				}
			}
			else
			{
				// let the app know we've had a problem
				// the error message will be set if we had a problem connecting to the server
				// but we'll fill it if it's empty
				if (errorMessage.equals(""))
				{
					errorMessage = CymedexLoginService.this.getString(R.string.login_failed_unknown);
				}		
				HashMap<String, String> userInfo = new HashMap<String, String>();
				userInfo.put("message", errorMessage);
				NotificationCenter.getDefaultCenter().postNotification(LOGIN_FAILED, userInfo);
				
				// reset the value so we can reuse this service in the future
				errorMessage = "";
			}
		}		
	}

}
