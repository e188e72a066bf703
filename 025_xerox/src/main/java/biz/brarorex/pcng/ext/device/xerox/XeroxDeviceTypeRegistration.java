/*
 * Registers four Xerox external device types with the ExtDeviceTypeRegistry once Spring has built
 * this bean and injected the registry. The static lists decide which configuration options each
 * type offers. init() builds each type with ExtDeviceTypeBuilder and hands it to the registry
 * together with its list. The two EIP 1.5 types start from one shared template builder, each
 * cloning it before adding its own settings. The MFD variant receives the common options plus the
 * scan extras, while the print-only variant receives only the common ones.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2MultiFunctionExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2SingleFunctionExtDevice;

import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.papercut.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.papercut.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Marked as a Spring component so the container creates it, supplies the registry through the
 * constructor and then runs init().
 */
@Component
public class XeroxDeviceTypeRegistration {

	private static final Logger LOGGER = LoggerFactory.getLogger(XeroxDeviceTypeRegistration.class);

	/**
	 * Type identifiers passed to setType for the three Secure Access types; the JBA type passes
	 * its identifier as an inline literal instead.
	 */
	public static final String EXT_DEVICE_TYPE_XEROX_CONV_AUTH = "EXT_XEROX_CAA";
	public static final String EXT_DEVICE_TYPE_XEROX_EIP2_MFD = "EXT_XEROX_EIP2";
	public static final String EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY = "EXT_XEROX_EIP2_PO";

	/**
	 * Passed to setDisplayName, one for each of the four types registered in init(): JBA, EIP 1.0,
	 * EIP 1.5 MFD and EIP 1.5 print only.
	 */
	public static final String XEROX_JBA_DISPLAY_NAME = "Xerox (Network accounting / JBA)";
	public static final String XEROX_CONV_AUTH_DISPLAY_NAME = "Xerox (Secure Access EIP 1.0+)";
	public static final String XEROX_EIP2_MFD_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+)";
	public static final String XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+) Print Only";


    /**
     * Options for the JBA type registered first in init(): three common options and three Xerox
     * ones, including AUTH_MODE, which no other list here contains.
     */
    static final List<ExtDeviceConfigOption> XEROX_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(
    		CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
    		CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
    		CommonConfigOption.SWIPE_TO_LOGOUT,
    		XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS,
    		XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
    		XeroxConfigOption.AUTH_MODE
    ));

    /**
     * Options for the EIP 1.0 type, grouped by the comments inside. Unlike the EIP 1.5 lists, it
     * has no SNMP v3 auth username or password, no UI or account-selection options, and no scan
     * timeouts.
     */
    static final List<ExtDeviceConfigOption> XEROX_CONV_AUTH_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(

    	// Common
    	CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
    	CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
    	CommonConfigOption.SWIPE_TO_LOGOUT,
    	CommonConfigOption.LOCALE_OVERRIDE,
    	XeroxConfigOption.CARD_MAGSTRIPE_TRACK_NO,
    	XeroxConfigOption.JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS,
    	XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS,
    	CommonConfigOption.LOGIN_INSTRUCTION,

    	// Xerox JBA/Network Accounting devices
    	XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
    	XeroxConfigOption.SEND_USERS_EMAIL_ADDRESS_TO_DEVICE,  
    	
    	// Xerox EIP 1.0+ devices
    	XeroxConfigOption.ENABLE_SECURE_ACCESS,
    	XeroxConfigOption.SNMP_RETRIES,
    	XeroxConfigOption.SNMP_TIMEOUT_MILLIS,
    	XeroxConfigOption.SNMP_V3_PRIVACY_PASSWORD,
    	XeroxConfigOption.USE_JOB_OWNER,
    	XeroxConfigOption.FAX_TO_EMAIL_USER_OVERRIDE,
    	XeroxConfigOption.ALWAYS_USE_IP_ADDRESS_FOR_SECURE_ACCESS,
    	XeroxConfigOption.ENABLE_SECURE_ACCESS,
    	XeroxConfigOption.TRACK_SCAN_TO_IFAX_AS_FAX_JOBS,
    	XeroxConfigOption.TRACK_USB_PRINT_JOBS,
    	XeroxConfigOption.ENABLE_USB_PRINT
    	
    ));	

    /**
     * Options shared by both EIP 1.5 types. The print-only type is registered with exactly this
     * list, and the MFD list is built from it, so an option added here appears on both types.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_COMMON_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(

    	// Common	
    	CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
    	CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
    	CommonConfigOption.RELEASE_SHOW_COST,
    	CommonConfigOption.SWIPE_TO_LOGOUT,
    	CommonConfigOption.LOCALE_OVERRIDE,
    	CommonConfigOption.GUEST_ACCESS_LABEL,
    	CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
    	XeroxConfigOption.CARD_MAGSTRIPE_TRACK_NO,
    	XeroxConfigOption.JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS,
    	XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS,
    	CommonConfigOption.LOGIN_INSTRUCTION,
    	XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
    	XeroxConfigOption.SEND_USERS_EMAIL_ADDRESS_TO_DEVICE,  
    	XeroxConfigOption.USE_JOB_OWNER,
    	XeroxConfigOption.FAX_TO_EMAIL_USER_OVERRIDE,
    	XeroxConfigOption.ENABLE_SECURE_ACCESS,
    	XeroxConfigOption.TRACK_USB_PRINT_JOBS,  
    	XeroxConfigOption.ENABLE_USB_PRINT,
    	XeroxConfigOption.SNMP_RETRIES,
    	XeroxConfigOption.SNMP_TIMEOUT_MILLIS,
    	XeroxConfigOption.SNMP_V3_PRIVACY_PASSWORD,
    	XeroxConfigOption.SNMP_V3_AUTH_USERNAME,
    	XeroxConfigOption.SNMP_V3_AUTH_PASSWORD,
    	XeroxConfigOption.CONFIGURE_PREAUTH_AND_PROMPTS,
    	XeroxConfigOption.INITIAL_ACCOUNT_TAB,
        XeroxConfigOption.SUPPORT_SWITCH_MODE,
    	XeroxConfigOption.REQUIRE_ACCOUNT_SELECTION,
    	XeroxConfigOption.SELECT_ACCOUNT_ON_LOGIN,
    	XeroxConfigOption.REGISTER_PAPERCUT_AS_DEFAULT_APP,
    	XeroxConfigOption.SHOW_RELEASE_ON_LOGIN,
    	XeroxConfigOption.SET_COMMUNITY_NAME,
    	XeroxConfigOption.ENABLE_PREAUTH,
    	XeroxConfigOption.SELECT_ACCOUNT,
    	XeroxConfigOption.HOME_APP_LABEL,
    	XeroxConfigOption.RELEASE_APP_LABEL,
    	XeroxConfigOption.SHARED_ACCOUNT_TRUNCATE_LENGTH,
    	XeroxConfigOption.USE_OLD_UI_CONFIG_API,
    	XeroxConfigOption.ACCOUNT_CACHE_TIMEOUT_MINS,
    	XeroxConfigOption.SUPPORTS_UI_REGISTRATION,
    	XeroxConfigOption.ALWAYS_USE_IP_ADDRESS_FOR_SECURE_ACCESS,
    	XeroxConfigOption.USE_SSL_FOR_APPS,
    	CommonConfigOption.WELCOME_TEXT,
    	XeroxConfigOption.LOCK_DEVICE,
    	XeroxConfigOption.FORCE_WIDGET_KEYBOARD,
    	CommonConfigOption.HEADER_COLOR,
    	CommonConfigOption.HEADER_TEXTCOLOR,
    	CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
    	XeroxConfigOption.DMP_CHARGE_ACCOUNT_BY_START_TIME,
    	XeroxConfigOption.ID_NUMBER_PAD,
    	XeroxConfigOption.PIN_NUMBER_PAD,
    	XeroxConfigOption.USE_SESSION_API

    ));
    
    /**
     * Scan and fax tracking options that only the MFD variant offers. They reach the registry only
     * through XEROX_EIP2_MFD_ALL_OPTIONS and are never given to the print-only type.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(
    		XeroxConfigOption.TRACK_SCAN_TO_IFAX_AS_FAX_JOBS, 
    		CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
    		CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
    		XeroxConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
    		XeroxConfigOption.INTEGRATED_SCAN_JOB_COMPRESSION,
    		XeroxConfigOption.GET_SCAN_IMAGE_TIMEOUT_SECS,
        XeroxConfigOption.FAKE_SCAN_CAPABILITY
    ));
    
    /**
     * Joins the common list followed by the MFD-only list, keeping that order. Static fields
     * initialise in the order they are written, so both source lists must stay declared above this
     * one; otherwise their streams would be taken from null and class loading would fail.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ALL_OPTIONS = Collections.unmodifiableList(
    		Stream.concat(
    				XEROX_EIP2_COMMON_CONFIG_OPTIONS.stream(), XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS.stream()
    			).collect(Collectors.toList())
    );

	
    
    /**
     * Set once by the constructor and used only by init() to add the device types.
     */
    private final ExtDeviceTypeRegistry registry;

    /**
     * Spring injects the registry here, before init() can run, so the field is never null when
     * registration happens.
     */
    @Autowired
    public XeroxDeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }
    

    @PostConstruct
    public void init() {

        // Provide dynamic registration of device types
        LOGGER.info("Adding Xerox device types dynamically");        
        
        // Xerox
        ExtDeviceType xeroxDevType = new ExtDeviceTypeBuilder()
                .setType("EXT_XEROX")
                .setDisplayName(XEROX_JBA_DISPLAY_NAME)
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID)
                .addSupportsAutoLogin()
                .setNetworkCardReaderOptions(true, true, true)
                .setSupportsCardPIN(false) 
                .setLicenseExtraKey("ext-devices-xerox")
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setExtDeviceClass(XeroxExtDevice.class)
                .setSupportsInactivityTimeout(true)
                .setSupportsStaging(true)
                .create(); 
        // Registers the JBA type. It sets no config namespace, uses the generic XeroxExtDevice
        // class, and is the only type here with the username-and-ID auth modes and card PIN
        // support turned off.
        registry.addExtDeviceType(xeroxDevType, XEROX_CONFIG_OPTIONS);

        
        // Xerox Secure Access (EIP 1.0)
        ExtDeviceType xeroxConvAuthDevType = new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_XEROX_CONV_AUTH)
                .setDisplayName(XEROX_CONV_AUTH_DISPLAY_NAME)
                .setConfigNameSpace("xerox")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportsAutoLogin()
                .setAllowSelfAssociationWithCard(true)
                .setSupportsMaskIdNumber(true)
                .setSupportsCardPINExemptGroups(true)
                .setSupportsIdPINExemptGroups(true)
                .setNetworkCardReaderOptions(true, false, true)
                .setNeedsAdminLogin(true)
                .setCustomField(new ExtDeviceType.CustomField("ext-device.xerox.snmp-v3-privacy-password",
                		"ExtDeviceType.custom-field-xerox-privacy-password", true, false))
                .setAccountConfirmation(true)
                .setLicenseExtraKey("ext-devices-xerox")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setExtDeviceClass(XeroxConvAuthExtDevice.class)
                .setRequiresSNMPSupport(false)
                .create(); 
        // Registers the EIP 1.0 type, built from scratch rather than from the template. It adds a
        // custom field for the SNMP v3 privacy password, uses the default creation options and
        // does not require SNMP support.
        registry.addExtDeviceType(xeroxConvAuthDevType, XEROX_CONV_AUTH_CONFIG_OPTIONS);

        
        // Xerox Secure Access (EIP 1.5)
        ExtDeviceTypeBuilder xeroxEip2TemplateBuilder = new ExtDeviceTypeBuilder()
                .setConfigNameSpace("xerox") 
                .setRepresentsPrinterOrMFP(true)
                .addSupportsAutoLogin() 
                .setAllowSelfAssociationWithCard(true)
                .setSupportsMaskIdNumber(true)
                .setSupportsCardPINExemptGroups(true)
                .setSupportsIdPINExemptGroups(true)
                .setNetworkCardReaderOptions(true, false, true)
                .setNeedsAdminLogin(true)
                .setAccountConfirmation(true)
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setAllowOnReleaseErrorSupport(true)
                .setRequiresSNMPSupport(true)
                .setSupportsInactivityTimeout(true)
                .setGuestAccessAndUserAuthMix(true);
        
        
        // MFD Variant
        ExtDeviceType xeroxEip2DevType = xeroxEip2TemplateBuilder.clone()
                .setType(EXT_DEVICE_TYPE_XEROX_EIP2_MFD)
                .setDisplayName(XEROX_EIP2_MFD_DISPLAY_NAME)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setLimitColorCopies(true)
                .setLicenseExtraKey("ext-devices-xerox")
                .setExtDeviceClass(XeroxEip2MultiFunctionExtDevice.class)                
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)		
                .setSupportsStaging(true)
                .create();
        // Registers the MFD variant. Because it was started from a clone of the template rather
        // than the template itself, its scanner, fax, colour-copy limit and advanced fax settings
        // go onto the copy, and the template is left for the print-only clone below. Its option
        // list holds the common options plus the MFD-only ones.
        registry.addExtDeviceType(xeroxEip2DevType, XEROX_EIP2_MFD_ALL_OPTIONS);

        
        // Print Only Variant
        ExtDeviceType xeroxEip2SfpType = xeroxEip2TemplateBuilder.clone()
                .setType(EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY)
                .setDisplayName(XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME)
                .setLicenseExtraKey("ext-devices-xerox-prn")
                .setExtDeviceClass(XeroxEip2SingleFunctionExtDevice.class)
                .setIntegratedScanningSupport(false)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
                .setSupportedFunctions(ExtDeviceTypeBuilder.COPY_AND_RELEASE_FUNCS)
                .setSupportsStaging(true)
                .create();
        // Registers the print-only variant. It replaces the template's functions with
        // COPY_AND_RELEASE_FUNCS, turns off integrated scanning, sets NO_FAX, uses its own license
        // key and device class, and is given only the common option list.
        registry.addExtDeviceType(xeroxEip2SfpType, XEROX_EIP2_COMMON_CONFIG_OPTIONS);
        
    }
}
