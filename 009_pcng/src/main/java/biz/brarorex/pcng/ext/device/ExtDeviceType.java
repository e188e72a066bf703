/*
 * Describes one kind of external device in final fields: its supported and experimental functions,
 * its authentication modes and defaults, its pricing, network port, card reader and inactivity
 * settings, the license extra it needs, and how its handler class is found. The constructor
 * validates the license extra key and copies both auth-mode sets into unmodifiable sets, but
 * stores the function sets as passed. getExtDeviceClass resolves the handler from a Class object
 * or a class name. getConfigNamespace derives a configuration prefix from the type code when none
 * was given.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public final class ExtDeviceType {

	private final String _type;
	private final String _displayName;
	private final boolean _representsPrinterOrMFP;
	/**
	 * The handler may be given directly or by name; the direct Class wins in getExtDeviceClass,
	 * and either one makes hasHandler true.
	 */
	private final Class<? extends ExtDevice> _extDeviceClass;
	private final String _extDeviceClassName;
	private final int _defaultNetworkPort;
	private final Set<ExtDeviceFunction> _supportedFunctions;
	private final Set<ExtDeviceFunction> _experimentalFunctions;
	private final Set<AuthMode> _supportedAuthModes;
	private final boolean _supportsMaskIdNumber;
	private final boolean _hideAuthOptionsIfOnlyOne;
	private final boolean _supportsCardPIN;
	private final boolean _supportsIDPIN;
	private final boolean _allowSelfRegistrationWithCard;
	private final boolean _allowSelfAssociationWithCard;
	private final Set<AuthMode> _defaultAuthModes;
	private final boolean _defaultAuthRequirePIN;
	/**
	 * Holds either a value from LicenseManager.License.ALLOWED_EXTRAS or "fake"; the constructor
	 * rejects anything else.
	 */
	private final String _licenseExtraKey;
	private final boolean _allowUserCreation;
	private final String _customCreationMessageKey;
	private final boolean _displayOnCreateScreen;
	private final boolean _needsAdminLogin;

	private final boolean _usesPriceLine;
	private final int _defaultPriceLines;
	private final boolean _autoReleaseOnly;
	private final boolean _limitColorCopies;
	private final boolean _accountConfirmation;
	/**
	 * May be blank, in which case getConfigNamespace derives a namespace from _type.
	 */
	private final String _configNamespace;
	private final CustomField _customField;

	private final boolean _supportsNetworkCardReader;
	private final boolean _requiresNetworkCardReader;
	private final boolean _serverManagedNetworkCardReader;
	private final boolean _prohibitUsernameWithID;

	private final int _defaultInactivityTimeoutSecs;

	private final int _fullNameLengthLimit;
	private final boolean _supportsInactivityTimeout;

	private final boolean _clearLoginOnTxnCompletion;

	/**
	 * What method is used to authenticate.
	 * 
	 */
	public enum AuthMode {
		/** Username and password */
		UsernameAndPassword,
		/** Identity no and PIN */
		IdentityNoAndPIN,
		/**
		 * AutoLogin may appear among the supported modes, but the constructor removes it from the
		 * default modes.
		 */
		CardNoAndPIN, AutoLogin
	}

	/**
	 * Stores every argument in a final field. The only validation is the license extra key, and an
	 * unknown key throws IllegalArgumentException before the object exists. Both auth-mode sets
	 * must be non-null because they are copied with the HashSet constructor.
	 */
	public ExtDeviceType(String type, String displayName,
			boolean representsPrinterOrMFP, int defaultNetworkPort,
			Set<ExtDeviceFunction> supportedFunctions,
			Set<ExtDeviceFunction> experimentalFunctions,
			Set<AuthMode> supportedAuthModes, boolean supportsMaskIdNumber,
			boolean hideAuthOptionsIfOnlyOne, boolean supportsCardPIN,
			boolean supportsIDPIN, boolean allowSelfRegistrationWithCard,
			boolean allowSelfAssociationWithCard,
			Set<AuthMode> defaultAuthModes, boolean defaultAuthRequirePIN,
			String licenseExtraKey, boolean allowUserCreation,
			String customCreationMessageKey, boolean displayOnCreateScreen,
			boolean needsAdminLogin, boolean usesPriceLines,
			int defaultPriceLines, boolean autoReleaseOnly,
			boolean limitColorCopies, boolean accountConfirmation,
			Class<? extends ExtDevice> extDeviceClass,
			String extDeviceClassName, String configNameSpace,
			CustomField customField, boolean supportsNetworkCardReader,
			boolean requiresNetworkCardReader,
			boolean serverManagedNetworkCardReader,
			boolean prohibitUsernameWithID, int defaultInactivityTimeoutSecs,
			boolean clearLoginOnTxnCompletion, int fullNameLengthLimit,
			boolean supportsInactivityTimeout) {
		_type = type;
		_displayName = displayName;
		_representsPrinterOrMFP = representsPrinterOrMFP;
		_defaultNetworkPort = defaultNetworkPort;
		_extDeviceClass = extDeviceClass;
		_extDeviceClassName = extDeviceClassName;
		_supportedFunctions = supportedFunctions;
		_hideAuthOptionsIfOnlyOne = hideAuthOptionsIfOnlyOne;
		_experimentalFunctions = experimentalFunctions;
		_allowSelfRegistrationWithCard = allowSelfRegistrationWithCard;
		_allowSelfAssociationWithCard = allowSelfAssociationWithCard;
		if (LicenseManager.License.ALLOWED_EXTRAS.contains(licenseExtraKey)
				|| "fake".equals(licenseExtraKey)) { // "fake" is also accepted;
												// real values are defined
												// in LicenseManager.License
			_licenseExtraKey = licenseExtraKey;
		} else {
			throw new IllegalArgumentException("Invalid license extra key: "
					+ licenseExtraKey);
		}
		_allowUserCreation = allowUserCreation;
		_customCreationMessageKey = customCreationMessageKey;
		_displayOnCreateScreen = displayOnCreateScreen;
		_needsAdminLogin = needsAdminLogin;
		_limitColorCopies = limitColorCopies;
		_accountConfirmation = accountConfirmation;
		_usesPriceLine = usesPriceLines;
		_defaultPriceLines = defaultPriceLines;
		_autoReleaseOnly = autoReleaseOnly;
		_configNamespace = configNameSpace;

		// Copying keeps the AutoLogin removal below from touching the caller's set, and keeps
		// later caller changes out of this type; the function sets get no copy and stay shared
		// with the caller.
		supportedAuthModes = new HashSet<AuthMode>(supportedAuthModes);
		defaultAuthModes = new HashSet<AuthMode>(defaultAuthModes);

		// AutoLogin is never a configurable default auth mode.
		defaultAuthModes.remove(AuthMode.AutoLogin);

		_supportedAuthModes = Collections.unmodifiableSet(supportedAuthModes);
		_supportsMaskIdNumber = supportsMaskIdNumber;
		_defaultAuthModes = Collections.unmodifiableSet(defaultAuthModes);
		_defaultAuthRequirePIN = defaultAuthRequirePIN;
		_supportsCardPIN = supportsCardPIN;
		_supportsIDPIN = supportsIDPIN;
		_customField = customField;
		_supportsNetworkCardReader = supportsNetworkCardReader;
		_requiresNetworkCardReader = requiresNetworkCardReader;
		_serverManagedNetworkCardReader = serverManagedNetworkCardReader;
		_prohibitUsernameWithID = prohibitUsernameWithID;
		_defaultInactivityTimeoutSecs = defaultInactivityTimeoutSecs;
		_clearLoginOnTxnCompletion = clearLoginOnTxnCompletion;
		_fullNameLengthLimit = fullNameLengthLimit;
		_supportsInactivityTimeout = supportsInactivityTimeout;
	}

	/**
	 * A linear scan using == rather than contains, so a match needs the very same instance; a null
	 * argument returns false without scanning.
	 */
	public boolean isSupportedFunction(ExtDeviceFunction function) {
		if (function == null) {
			return false;
		}
		for (ExtDeviceFunction f : _supportedFunctions) {
			if (f == function) {
				return true;
			}
		}

		return false;
	}

	public String getDisplayName() {
		return _displayName;
	}

	/**
	 * Prefers the Class given at construction, otherwise loads the class by name through
	 * Class.forName on each call, and returns null when neither is set. Any loading failure is
	 * rethrown as ApplicationException carrying the name and the cause's message. The cast is
	 * unchecked, so the type of the loaded class is not verified here.
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends ExtDevice> getExtDeviceClass() {
		if (_extDeviceClass != null) {
			return _extDeviceClass;
		} else if (_extDeviceClassName != null) {
			try {
				Class<? extends ExtDevice> edc = (Class<? extends ExtDevice>) Class
						.forName(_extDeviceClassName);
				return edc;
			} catch (Exception e) {
				throw new ApplicationException("Unable to create class: "
						+ _extDeviceClassName + ". " + e.getMessage());
			}
		} else {
			return null;
		}
	}

	public String getType() {
		return _type;
	}

	public Set<ExtDeviceFunction> getSupportedFunctions() {
		return _supportedFunctions;
	}

	public Set<ExtDeviceFunction> getExperimentalFunctions() {
		return _experimentalFunctions;
	}

	public String getLicenseExtraKey() {
		return _licenseExtraKey;
	}

	public boolean isAllowUserCreation() {
		return _allowUserCreation;
	}

	public String getCustomCreationMessageKey() {
		return _customCreationMessageKey;
	}

	public boolean isNeedsAdminLogin() {
		return _needsAdminLogin;
	}

	/**
	 * Both the internal and external variants derive from the allowUserCreation flag, so exactly
	 * one of them is true for any type.
	 */
	public boolean isManagedInternally() {
		return _allowUserCreation;
	}

	public boolean isManagedExternally() {
		return !_allowUserCreation;
	}

	/** Is a device handler class configured for this device type? */
	public boolean hasHandler() {
		// A blank class name counts as no handler here.
		return _extDeviceClass != null
				|| StringUtils.isNotBlank(_extDeviceClassName);
	}

	public boolean isUsesPriceLine() {
		return _usesPriceLine;
	}

	public int getDefaultPriceLines() {
		return _defaultPriceLines;
	}

	public boolean isAutoReleaseOnly() {
		return _autoReleaseOnly;
	}

	public boolean isLimitColorCopies() {
		return _limitColorCopies;
	}

	public boolean isAccountConfirmation() {
		return _accountConfirmation;
	}

	public Set<AuthMode> getSupportedAuthModes() {
		return _supportedAuthModes;
	}

	public boolean isHideAuthOptionsIfOnlyOne() {
		return _hideAuthOptionsIfOnlyOne;
	}

	public Set<AuthMode> getDefaultAuthModes() {
		return _defaultAuthModes;
	}

	public boolean isSupportsMaskIdNumber() {
		return _supportsMaskIdNumber;
	}

	public boolean isSupportsCardPIN() {
		return _supportsCardPIN;
	}

	public boolean isSupportsIDPIN() {
		return _supportsIDPIN;
	}

	public boolean isDefaultAuthRequirePIN() {
		return _defaultAuthRequirePIN;
	}

	public boolean isDisplayOnCreateScreen() {
		return _displayOnCreateScreen;
	}

	public boolean isRepresentsPrinterOrMFP() {
		return _representsPrinterOrMFP;
	}

	public int getDefaultNetworkPort() {
		return _defaultNetworkPort;
	}

	/**
	 * A port of zero or below counts as no network port.
	 */
	public boolean hasNetworkPort() {
		return _defaultNetworkPort > 0;
	}

	/**
	 * Without a configured namespace, the type code is used: a leading EXT_ prefix is removed and
	 * the rest is lowercased with the root locale, so EXT_FOO_BAR gives foo_bar. The root locale
	 * keeps the result independent of the default locale's case rules. A null type with no
	 * namespace throws NullPointerException at startsWith.
	 */
	public String getConfigNamespace() {
		if (StringUtils.isBlank(_configNamespace)) {
			String s = _type;
			if (s.startsWith("EXT_")) {
				s = s.substring("EXT_".length());
			}
			return s.toLowerCase(Locale.ROOT);
		} else {
			return _configNamespace;
		}
	}

	@Override
	public String toString() {
		// The reflection-based builder prints all instance fields, including the handler class and
		// the nested custom field.
		return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE)
				.toString();
	}

	public boolean isAllowSelfRegistrationWithCard() {
		return _allowSelfRegistrationWithCard;
	}

	public boolean isAllowSelfAssociationWithCard() {
		return _allowSelfAssociationWithCard;
	}

	/**
	 * One extra configuration input a device type may ask for: the key it is stored under, a
	 * translation key for its label, and whether it is entered as a password.
	 */
	public static class CustomField {

		private final String _configName;
		private final String _labelTranslationKey;
		private final boolean _passwordField;

		public CustomField(String configName, String labelTranslationKey,
				boolean passwordField) {
			_configName = configName;
			_labelTranslationKey = labelTranslationKey;
			_passwordField = passwordField;
		}

		public String getConfigName() {
			return _configName;
		}

		/**
		 * Looks the label key up through Messages.getString on each call, passing this nested
		 * class, the requested locale and no arguments.
		 */
		public String getLabel(Locale l) {
			return Messages.getString(getClass(), l, _labelTranslationKey,
					new String[] {});
		}

		public boolean isPasswordField() {
			return _passwordField;
		}

		@Override
		public String toString() {
			return new ReflectionToStringBuilder(this,
					ObjectUtils.TO_STRING_STYLE).toString();
		}

	}

	public CustomField getCustomField() {
		return _customField;
	}

	public boolean isSupportsNetworkCardReader() {
		return _supportsNetworkCardReader;
	}

	public boolean isRequiresNetworkCardReader() {
		return _requiresNetworkCardReader;
	}

	public boolean isServerManagedNetworkCardReader() {
		return _serverManagedNetworkCardReader;
	}

	public boolean isProhibitUsernameWithID() {
		return _prohibitUsernameWithID;
	}

	public int getDefaultInactivityTimeoutSecs() {
		return _defaultInactivityTimeoutSecs;
	}

	public boolean isClearLoginOnTxnCompletion() {
		return _clearLoginOnTxnCompletion;
	}

	public int getFullNameLengthLimit() {
		return _fullNameLengthLimit;
	}

	public boolean isSupportsInactivityTimeout() {
		return _supportsInactivityTimeout;
	}
}
