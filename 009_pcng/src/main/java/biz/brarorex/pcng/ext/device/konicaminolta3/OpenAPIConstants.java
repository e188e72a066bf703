package biz.brarorex.pcng.ext.device.konicaminolta3;

/**
 * Wire values for the device OpenAPI. The numbers are protocol codes, not ordinals, so they must
 * match the device exactly. Several groups skip values: screen types have no 0x04, 0x06 or 0x09,
 * and application types are listed out of order. Interface fields are implicitly public static
 * final compile-time constants, which the compiler copies into every class that uses them, so a
 * changed value takes effect only after those classes are recompiled.
 */
public interface OpenAPIConstants {
	// Value for resultDetail elements in Response object
	static final byte RESULT_OK = (byte)0x01;
	static final byte RESULT_ERROR = (byte)0x02;
	
	// Value for registrationStatus element in pullPrintRegister response object
	static final short DISABLED = (short)0x01;
	static final short ENABLED = (short)0x02;
	
	// Value for downloadType element in ApplicationFileInfo object
	static final short DOWNLOAD_DYNAMIC = (short)0x01;
	static final short DOWNLOAD_STATIC = (short)0x02;
	
	// Value for elements in servicePrintLimitationGetResponse:
	// functionPrintLimited, limitationType
	// Values for elements in servicePrintLimitationSetRequest:
	// functionPrintLimited, limitationType & ServicePrintLimitation object
	static final short LIMITATION_TOTAL = (short)0x01;
	static final short LIMITATION_COLOR_MONO = (short)0x02;
	
	// Value for elements in servicePrintLimitationGetResponse & TypeLimitation:
	// LimitationManage
	// Values for elements in servicePrintLimitationSetRequest &
	// ServicePrintLimitation object: LimitationManage
	static final short LIMITATION_MANAGE = (short)0x01;
	static final short LIMITATION_DONT_MANAGE = (short)0x02;
	
	// Value for elements in serviceGetOtherApplicationConfigurationResponse:
	// otherApplicationConfiguration & TypeOtherApplicationConfiguration object
	// Value for element in serviceSetOtherApplicationConfigurationRequest:
	// otherApplicationConfiguration
	static final short APP_NO_AUTOMATIC = (short)0x01;
	static final short APP_NO_OVERWRITE = (short)0x02;
	static final short APP_NO_MANUAL = (short)0x03;
	
	// Value for element in
	// serviceSetPullPrintAuthenticationConfigurationRequest:
	// pullPrintAuthenticationType
	static final short PULL_AUTH_SILENT = (short)0x01;
	static final short PULL_AUTH_NONE = (short)0x02;
	static final short PULL_AUTH_CUSTOM = (short)0x03;
	
	// Value for element in
	// serviceSetPullPrintJobNotificationConfigurationRequest:
	// pullPrintJobNotification
	// Value for check element in
	// serviceGetPullPrintJobNotificationConfigurationResponse
	static final short JOB_NOTIFY_ENABLED = (short)0x01;
	static final short JOB_NOTIFY_DISABLED = (short)0x02;
	
	// Value for existence element in
	// serviceCheckPullPrintSettingValidityResponse
	// Value for pullPrintSettingCondition element in
	// PullPrintSettingValidity object
	static final short PRINT_SETTING_VALID = (short)0x01;
	static final short PRINT_SETTING_INVALID = (short)0x02;
	
	// Value for element in ScreenParts object:
	// ScreenType
	static final short SCREEN_TYPE_AUTH = (short)0x02;
	static final short SCREEN_TYPE_MESSAGE = (short)0x03;
	static final short SCREEN_TYPE_CUSTOM = (short)0x05;
	static final short SCREEN_TYPE_DIRECTORY = (short)0x07;
	static final short SCREEN_TYPE_FILE_LIST = (short)0x08;
	static final short SCREEN_TYPE_POLLING = (short)0x0A;
	
	// Value for element in ScreenParts object:
	// cancelButton
	static final short BUTTON_HIDE = (short)0x01;
	static final short BUTTON_DISPLAY = (short)0x02;
	
	// Value for data element in ServiceGetApplicationInfomationXYZResponse
	// Value for dataType element in ServiceSetApplicationInfomationXYZRequest
	static final short DATA_TYPE_MESSAGE = (short)0x03;
	static final short DATA_TYPE_CONTROL = (short)0x04;
	static final short DATA_TYPE_BITMAP_MESSAGE = (short)0x05;
	static final short DATA_TYPE_DIRECTORY = (short)0x06;
	static final short DATA_TYPE_FILE = (short)0x07;
	
	// Value for endFlag element in each of
	// serviceGetApplicationInformationXYZResponse
	static final short END_FLAG_LAST = (short)0x01;
	static final short END_FLAG_MORE = (short)0x02;
	
	// Value for loginType element in Login object
	static final short LOGIN_DEVICE_LOCK = (short)0x01;
	static final short LOGIN_NON_BLOCKING = (short)0x02;
	
	// Value for elements in serviceGetAuthenticationTypeResponse
	// Values for elements in serviceSetAuthenticationTypeRequest
	// Returned as deviceAuthentication element in Login object
	static final short NO_AUTHENTICATION = (short)0x01;
	static final short MID_AUTHENTICATION = (short)0x04;
	
	// Values for elements in
	// serviceAllowTrackingJobTypeRequest &
	// TrackingPolicy object
	static final short ALLOW = (short)0x01;
	static final short PROHIBIT = (short)0x02;
	
	// Value for application element in
	// serviceAuthenticate
	static final short APP_TYPE_SETUP = (short)0x06;
	/**
	 * 0xC8 is 200, which fits in a short without sign change.
	 */
	static final short APP_TYPE_AUTH = (short)0x05;
	static final short APP_TYPE_PULL_PRINT = (short)0x03;
	static final short APP_TYPE_OTHER_A = (short)0xC8;
	
	// Value for editType element in CmTypeControl object
	static final short CONTROL_EDIT_SHOW = (short)0x01;
	static final short CONTROL_EDIT_HIDE = (short)0x02;
	static final short CONTROL_EDIT_MANDATORY = (short)0x03;
	static final short CONTROL_EDIT_PROTECTED = (short)0x04;
	
	// Value for meaningType element in CmTypeControl object
	static final short CONTROL_MEANING_NORMAL = (short)0x01;
	static final short CONTROL_MEANING_PASSWORD = (short)0x03;
	
	// Value for usageType element in CmTypeControl object
	static final short CONTROL_USAGE_ALL = (short)0x01;
	static final short CONTROL_USAGE_PANEL = (short)0x02;
	static final short CONTROL_USAGE_HOST = (short)0x03;
	
	// Value for type element in CmTypeControl object
	static final short CONTROL_TYPE_STRING = (short)0x01;
	static final short CONTROL_TYPE_NUMERIC = (short)0x02;
	/**
	 * The constant is referenced under this exact name.
	 */
	static final short CONTORL_TYPE_TOGGLE = (short)0x03;
	static final short CONTROL_TYPE_DATE_TIME = (short)0x04;
	static final short CONTROL_TYPE_TEXT = (short)0x05;
	static final short CONTROL_TYPE_SELECTION = (short)0x06;
	static final short CONTROL_TYPE_MULTIPLE_SELECTION = (short)0x07;
	static final short CONTROL_TYPE_STRING_SELECTION = (short)0x09;
	static final short CONTROL_TYPE_SEARCH_STRING = (short)0x0A;
	
	// Keys for screenID object
	static final short SCREEN_SETUP_AUTH = (short)0x02;
	static final short SCREEN_SETUP_PULL_PRINT_AUTH = (short)0x03;
	static final short SCREEN_SETUP_APP_REG = (short)0x04;
	static final short SCREEN_SETUP_CUSTOM_SETTING = (short)0x05;
	
	// Value for event element in ServiceEventRequest object
	static final short EVENT_TYPE_OTHER = (short)0x00;
	static final short EVENT_TYPE_INIT = (short)0x01;
	static final short EVENT_TYPE_AUTH = (short)0x02;
	
	// Value for element in spi.ViewPrintCriteria object
	static final short PRINT_OBJECT_ALL = (short)0x01;
	static final short PRINT_OBJECT_LIST = (short)0x02;
	
	// Value for element in spi.SetPrintTicket object
	static final short COUNTER_TICKET_ONEOFF = (short)0x01;
	static final short COUNTER_TICKET_REALTIME = (short)0x02;
	
	// Values for element in spi.GetPrintLimitResponse object
	static final short PRINT_LIMIT_TOTAL = (short)0x01;
	static final short PRINT_LIMIT_COLOR_MONO = (short)0x02;
	
	// Value for element in spi.ViewPrintCriteria & ViewPrintJobResponse objects
	static final short CONTROL_DISPLAY_NORMAL = (short)0x01;
	static final short CONTROL_DISPLAY_ASTERISKS = (short)0x02;
	
	// Value for element in spi.GetAPIPresetSettingsResponse object
	static final short KEYBOARD_TYPE_ADAPTIVE = (short)0x01;
	static final short KEYBOARD_TYPE_ASCII = (short)0x02;
	static final short KEYBOARD_TYPE_ALPHANUM = (short)0x03;
	
	// Value for element in spi.GetPrintConfigurationResponse object
	static final short ICON_TYPE_APPLOGO = (short)0x01;
	static final short ICON_TYPE_COMMON = (short)0x02;
	
	// Value for element in spi.GetPrintConfigurationResponse object
	static final short UNIT_INCHES = (short)0x01;
	static final short UNIT_MM = (short)0x02;
	
	// For element in utf.AcquisitionJobDeleteSetting object
	static final short JOB_DELETE_RESUME = (short)0x01;
	static final short JOB_DELETE_DESTRUCT = (short)0x02;
	static final short JOB_DELETE_TIMEOUT = (short)0x03;
	
	// Value for element in utf.AcquisitionNotifyUserInfo object
	static final short NOTIFY_USER_LOGOUT = (short)0x01;
	static final short NOTIFY_EACH_JOB = (short)0x02;
	
	// Value for element in utf.AcquisitionObtainCharge object
	static final short DISPLAY_BALANCE_RENTAL = (short)0x01;
	static final short DISPLAY_BALANCE_REMAIN = (short)0x02;

	// Value for element in utf.AcquisitionOCRSenderAcquisitionSetting
	// object
	static final short FAX_NOTIFY_DEFAULT = (short)0x01;
	static final short FAX_NOTIFY_RESERVED = (short)0x02;

	// Value for element in AccountSettingApplicationLimit object
	static final short LIMIT_TYPE_COUNTER = (short)0x01;
	static final short LIMIT_TYPE_CREDIT = (short)0x02;

	// Value for device element in utf.AccountSettingUserInfo object
	static final short SCAN_ACCOUNT_PER_SESSION = (short)0x01;
	static final short SCAN_ACCOUNT_PER_ADDRESS = (short)0x02;
	
}
