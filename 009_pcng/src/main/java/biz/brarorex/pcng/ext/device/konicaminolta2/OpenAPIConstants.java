/*
 * Numeric codes for the device OpenAPI: result codes, on/off flags, screen, control, event and
 * application types, limits and counter-ticket modes. Classes use them unqualified by implementing
 * the interface, as KMDeviceManagerImpl does, and each field is implicitly public, static and
 * final. As compile-time constants they are copied into the classes that use them, so changing a
 * value means recompiling those classes.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

public interface OpenAPIConstants {

	// Constants
	static final byte RESULT_OK = 1;
	/**
	 * Result codes are declared as byte, while every other code here is a short.
	 */
	static final byte RESULT_ERROR = 2;

	/**
	 * Most groups use 1 and 2 as a two-way choice, so one value means different things in
	 * different groups; ENABLED and LIMITATION_COLOR_MONO are both 2.
	 */
	static final short DISABLED = 1;
	static final short ENABLED = 2;

	static final short DOWNLOAD_DYNAMIC = 1;
	static final short DOWNLOAD_STATIC = 2;

	static final short LIMITATION_TOTAL = 1;
	static final short LIMITATION_COLOR_MONO = 2;
	
	static final short LIMITATION_MANAGE = 1;
	static final short LIMITATION_DONT_MANAGE = 2;

	static final short APP_NO_AUTOMATIC = 1;
	static final short APP_NO_OVERWRITE = 2;
	static final short APP_NO_MANUAL = 3;

	static final short PULL_AUTH_SILENT = 1;
	static final short PULL_AUTH_NONE = 2;
	static final short PULL_AUTH_CUSTOM = 3;

	static final short JOB_NOTIFY_ENABLED = 1;
	static final short JOB_NOTIFY_DISABLED = 2;

	static final short PRINT_SETTING_VALID = 1;
	static final short PRINT_SETTING_INVALID = 2;

	/**
	 * Screen type values are not consecutive, so they cannot be range-checked or iterated as one
	 * span.
	 */
	static final short SCREEN_TYPE_AUTH = 2;
	static final short SCREEN_TYPE_MESSAGE = 3;
	static final short SCREEN_TYPE_CUSTOM = 5;
	static final short SCREEN_TYPE_DIRECTORY = 7;
	static final short SCREEN_TYPE_FILE_LIST = 8;
	static final short SCREEN_TYPE_POLLING = 10;
	
	static final short BUTTON_HIDE = 1;
	static final short BUTTON_DISPLAY = 2;

	static final short DATA_TYPE_MESSAGE = 3;
	static final short DATA_TYPE_CONTROL = 4;
	static final short DATA_TYPE_BITMAP_MESSAGE = 5;
	static final short DATA_TYPE_DIRECTORY = 6;
	static final short DATA_TYPE_FILE = 7;

	static final short END_FLAG_LAST = 1;
	static final short END_FLAG_MORE = 2;

	static final short LOGIN_DEVICE_LOCK = 1;
	static final short LOGIN_NON_BLOCKING = 2;

	static final short NO_AUTHENTICATION = 1;
	static final short MID_AUTHENTICATION = 4;

	static final short ALLOW = 1;
	static final short PROHIBIT = 2;

	/**
	 * These are listed out of numeric order, and APP_TYPE_OTHER_A stands apart at 200.
	 */
	static final short APP_TYPE_SETUP = 6;
	static final short APP_TYPE_AUTH = 5;
	static final short APP_TYPE_PULL_PRINT = 3;
	static final short APP_TYPE_OTHER_A = 200;

	static final short CONTROL_EDIT_SHOW = 1;
	static final short CONTROL_EDIT_HIDE = 2;
	static final short CONTROL_EDIT_MANDATORY = 3;
	static final short CONTROL_EDIT_PROTECTED = 4;

	static final short CONTROL_MEANING_NORMAL = 1;
	static final short CONTROL_MEANING_PASSWORD = 3;

	static final short CONTROL_USAGE_ALL = 1;
	static final short CONTROL_USAGE_PANEL = 2;
	static final short CONTROL_USAGE_HOST = 3;

	static final short CONTROL_TYPE_STRING = 1;
	static final short CONTROL_TYPE_NUMERIC = 2;
	static final short CONTORL_TYPE_TOGGLE = 3;
	static final short CONTROL_TYPE_DATE_TIME = 4;
	static final short CONTROL_TYPE_TEXT = 5;
	static final short CONTROL_TYPE_SELECTION = 6;
	static final short CONTROL_TYPE_MULTIPLE_SELECTION = 7;
	static final short CONTROL_TYPE_STRING_SELECTION = 9;
	static final short CONTROL_TYPE_SEARCH_STRING = 10;

	static final short SCREEN_SETUP_AUTH = 2;
	static final short SCREEN_SETUP_PULL_PRINT_AUTH = 3;
	static final short SCREEN_SETUP_APP_REG = 4;
	static final short SCREEN_SETUP_CUSTOM_SETTING = 5;

	/**
	 * Event types start at 0, unlike most groups, which start at 1.
	 */
	static final short EVENT_TYPE_OTHER = 0;
	static final short EVENT_TYPE_INIT = 1;
	static final short EVENT_TYPE_AUTH = 2;

	static final short PRINT_OBJECT_ALL = 1;
	static final short PRINT_OBJECT_LIST = 2;

	static final short COUNTER_TICKET_ONEOFF = 1;
	static final short COUNTER_TICKET_REALTIME = 2;

	/**
	 * The ticketType parameters in KMServiceManager.UserSession are int, so these shorts widen
	 * without a cast; PRINT_LIMIT_COLOR_MONO is passed as 2.
	 */
	static final short PRINT_LIMIT_TOTAL = 1;
	static final short PRINT_LIMIT_COLOR_MONO = 2;

	static final short CONTROL_DISPLAY_NORMAL = 1;
	static final short CONTROL_DISPLAY_ASTERISKS = 2;

	static final short KEYBOARD_TYPE_ADAPTIVE = 1;
	static final short KEYBOARD_TYPE_ASCII = 2;
	static final short KEYBOARD_TYPE_ALPHANUM = 3;

	static final short ICON_TYPE_APPLOGO = 1;
	static final short ICON_TYPE_COMMON = 2;
}
