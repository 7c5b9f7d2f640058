/*
 * Defines string constants for game state names and for event names from the connection, login,
 * bitmap, location and site-list services. The value of each constant, not its identifier, is what
 * any string comparison on it sees.
 */
package com.cymedex.android.mobileplaymaker;

public class Services {

    /**
     * Game state names; each value is the constant's suffix after StateXxx, for example
     * kGameStateManager_StateIntro is "Intro".
     */
    public static final String kGameStateManager_StateInitialWarning = "InitialWarning";
    public static final String kGameStateManager_StateIntro = "Intro";
    public static final String kGameStateManager_StateLogin = "Login";
    public static final String kGameStateManager_StatePlayGame = "PlayGame";
    public static final String kGameStateManager_StateMainMenu = "MainMenu";
    public static final String kGameStateManager_StateSelectGame = "SelectGame";
    public static final String kGameStateManager_StateSelectSite = "SelectSite";
    public static final String kGameStateManager_StateRegister = "Register";
    public static final String kGameStateManager_StateSiteInfo = "SiteInfo";
    public static final String kGameStateManager_StateSettings = "Settings";
    /**
     * Shares the kGameState prefix with the state names, but its value has the form of an action
     * name rather than a state.
     */
    public static final String kGameState_SetStatusText = "SetStatusText";
    
    /**
     * Each value is the constant name without its leading k, for example
     * "SmartfoxConnection_OnLogin".
     */
    public static final String kSmartfoxConnection_OnAdminMessage = "SmartfoxConnection_OnAdminMessage";
    public static final String kSmartfoxConnection_OnConnection = "SmartfoxConnection_OnConnection";
    public static final String kSmartfoxConnection_OnConnectionLost = "SmartfoxConnection_OnConnectionLost";
    public static final String kSmartfoxConnection_OnCreateRoomError = "SmartfoxConnection_OnCreateRoomError";
    public static final String kSmartfoxConnection_OnDebugMessage = "SmartfoxConnection_OnDebugMessage";
    public static final String kSmartfoxConnection_OnExtensionResponse = "SmartfoxConnection_OnExtensionResponse";
    public static final String kSmartfoxConnection_OnJoinRoom = "SmartfoxConnection_OnJoinRoom";
    public static final String kSmartfoxConnection_OnJoinRoomError = "SmartfoxConnection_OnJoinRoomError";
    public static final String kSmartfoxConnection_OnLogin = "SmartfoxConnection_OnLogin";
    public static final String kSmartfoxConnection_OnLogout = "SmartfoxConnection_OnLogout";
    public static final String kSmartfoxConnection_OnPing = "SmartfoxConnection_OnPing";
    public static final String kSmartfoxConnection_OnPingTimedOut = "SmartfoxConnection_OnPingTimedOut";
    public static final String kSmartfoxConnection_OnPrivateMessage = "SmartfoxConnection_OnPrivateMessage";
    public static final String kSmartfoxConnection_OnPublicMessage = "SmartfoxConnection_OnPublicMessage";
    public static final String kSmartfoxConnection_OnRoomListUpdate = "SmartfoxConnection_OnRoomListUpdate";
    public static final String kSmartfoxConnection_OnRoomNotAvailableError = "SmartfoxConnection_OnRoomNotAvailableError";
    
    public static final String kSmartfoxLogin_OnSuccess = "SmartfoxLogin_OnSuccess";
    public static final String kSmartfoxLogin_OnFailure = "SmartfoxLogin_OnFailure";
    
    /**
     * This value, "beepAlert", does not follow the constant name's pattern, so it has to be
     * matched by its literal text.
     */
    public static final String kPMBitmap_LongBeep = "beepAlert";
	
	public static final String kLocationService_UpdateLocation = "LocationService_UpdateLocation";
	public static final String kLocationService_ErrorUserDeniedAccess = "LocationService_ErrorUserDeniedAccess";
	
    public static final String kSiteListService_ReceivedList = "SiteListService_ReceivedList";
    /**
     * Unlike its siblings, this value keeps the leading k, so matching it by literal text needs
     * "kSiteListService_Error".
     */
    public static final String kSiteListService_Error = "kSiteListService_Error";
    public static final String kSiteListService_StartedRetrievingList = "SiteListService_StartedRetrievingList";
    
    
}
