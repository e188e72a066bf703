/*
 * Fixed strings sent to the device: application and registration names, a node-name prefix, and
 * the IDs of panel controls and screens. Each field is implicitly public, static and final.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

public interface CustomizationConstants {

	// On-device applications names
	public static final String APP_NAME_PREFIX = "PaperCut";
	/**
	 * Joined from the prefix at compile time, giving "PaperCut Authentication", so changing
	 * APP_NAME_PREFIX changes this name too.
	 */
	public static final String APP_NAME_AUTH = APP_NAME_PREFIX + " Authentication";

	public static final String REGISTATION_ID = "PAPERCUT";
	public static final String NODE_NAME_PREFIX = "PPCT";
	public static final String PERSONAL_ACCOUNT_CODE = "0";
	public static final String USERNAME_CONTROL_ID = "Username";
	public static final String PASSWORD_CONTROL_ID = "Password";
	public static final String ID_NUMBER_CONTROL_ID = "ID";
	public static final String PIN_CONTROL_ID = "PIN";
	public static final String USER_LIST_CONTROL_ID = "UserList";
	public static final String ACCOUNT_CONTROL_ID = "Account";
	public static final String ACCOUNT_LIST_CONTROL_ID = "AccountList";
	
	//Screen IDs
	public static final String AUTH_SCREEN_ID = "AuthScreen";
	
	public static final String JOB_LIST_SCREEN_ID = "JobListScreen";
	public static final String JOB_DETAILS_PREFIX = "JobDetail";

}
