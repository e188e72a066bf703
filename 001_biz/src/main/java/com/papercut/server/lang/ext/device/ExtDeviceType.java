package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import com.github.zafarkhaja.semver.Version;
import com.papercut.server.lang.ext.device.deploy.DeviceCreationOptions;
import com.papercut.server.lang.service.ConfigManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * The description of an external device type: its key, display name, handler class, supported functions and
 * authentication modes, licence key and feature flags. Built with {@link ExtDeviceTypeBuilder}.
 */
public final class ExtDeviceType {

    /**
     * How far a device type supports scan to fax.
     */
    public enum FaxSupport {
        NO_FAX,
        BASIC_FAX,
        ADVANCED_FAX
    }

    /**
     * A configurable extra field shown when a device of the type is created or edited: a config name, a translation
     * key for its label, whether its value is a password and whether it may be left empty.
     */
    public static class CustomField {

        private final String _configName;
        private final String _labelTranslationKey;
        private final boolean _passwordField;
        private final boolean _optional;

        public CustomField(String configName, String labelTranslationKey, boolean passwordField, boolean optional) {
            _configName = configName;
            _labelTranslationKey = labelTranslationKey;
            _passwordField = passwordField;
            _optional = optional;
        }

        public String getConfigName() {
            return _configName;
        }

        public String getLabel(Locale l) {
            return Messages.getString(ExtDeviceType.class, l, _labelTranslationKey);
        }

        public boolean isPasswordField() {
            return _passwordField;
        }

        public boolean isOptional() {
            return _optional;
        }

        @Override
        public String toString() {
            return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE).toString();
        }
    }

    private final String _type;
    private final String _displayName;
    private final boolean _representsPrinterOrMFP;
    private final int _defaultNetworkPort;
    private final Class<? extends ExtDevice> _extDeviceClass;
    private final String _extDeviceClassName;
    private final Set<ExtDeviceFunction> _supportedFunctions;
    private final Set<ExtDeviceFunction> _experimentalFunctions;
    private final Set<DeviceAuthMode> _supportedAuthModes;
    private final Set<DeviceAuthMode> _defaultAuthModes;
    private final boolean _hideAuthOptionsIfOnlyOne;
    private final boolean _supportsMaskIdNumber;
    private final boolean _supportsCardPIN;
    private final boolean _supportsIDPIN;
    private final boolean _supportsCardPINExemptGroups;
    private final boolean _supportsIdPINExemptGroups;
    private final boolean _defaultAuthRequirePIN;
    private final boolean _allowSelfRegistrationWithCard;
    private final boolean _allowSelfAssociationWithCard;
    private final boolean _prohibitUsernameWithID;
    private final String _licenseExtraKey;
    private final boolean _requiresLicense;
    private final String _customCreationMessageKey;
    private final DeviceCreationOptions _deviceCreationOptions;
    private final boolean _needsAdminLogin;
    private final boolean _supportsAdminLogin;
    private final boolean _usesPriceLines;
    private final int _defaultPriceLines;
    private final boolean _autoReleaseOnly;
    private final boolean _allowReleaseAll;
    private final boolean _limitColorCopies;
    private final boolean _accountConfirmation;
    private final String _configNamespace;
    private final CustomField _customField;
    private final CustomField _customField2;
    private final boolean _supportsNetworkCardReader;
    private final boolean _requiresNetworkCardReader;
    private final boolean _serverManagedNetworkCardReader;
    private final boolean _supportsNetworkCardReaderConnectionModes;
    private final boolean _supportsHpCommonCardReader;
    private final int _defaultInactivityTimeoutSecs;
    private final boolean _supportsInactivityTimeout;
    private final boolean _clearLoginOnTxnCompletion;
    private final int _fullNameLengthLimit;
    private final boolean _integratedScanningSupport;
    private final FaxSupport _scanToFaxSupport;
    private final boolean _releaseOnErrorSupport;
    private final boolean _swipeLogoutSupport;
    private final boolean _guestAccessAndUserAuthMix;
    private final boolean _languageSelectionSupport;
    private final boolean _offlineModeSupport;
    private final boolean _supportsStaging;
    private final boolean _supportsJobLogHook;
    private final boolean _supportsUiTheme;
    private final boolean _requiresSNMPSupport;
    @Nullable
    private final String _vendorId;
    @Nullable
    private final Version _endOfLifeVersion;
    @Nullable
    private final String _certificationVersion;

    ExtDeviceType(ExtDeviceTypeBuilder b) {
        _type = b._type;
        _displayName = b._displayName;
        _representsPrinterOrMFP = b._representsPrinterOrMFP;
        _defaultNetworkPort = b._defaultNetworkPort;
        _extDeviceClass = b._extDeviceClass;
        _extDeviceClassName = b._extDeviceClassName;
        // Copies, so a builder reused for further types does not change this one.
        _supportedFunctions = Collections.unmodifiableSet(new HashSet<>(b._supportedFunctions));
        _experimentalFunctions = Collections.unmodifiableSet(new HashSet<>(b._experimentalFunctions));
        _supportedAuthModes = Collections.unmodifiableSet(new HashSet<>(b._supportedAuthModes));
        final Set<DeviceAuthMode> defaultAuthModes = new HashSet<>(b._defaultAuthModes);
        // AutoLogin is never a default auth mode
        defaultAuthModes.remove(DeviceAuthMode.AutoLogin);
        _defaultAuthModes = Collections.unmodifiableSet(defaultAuthModes);
        _hideAuthOptionsIfOnlyOne = b._hideAuthOptionsIfOnlyOne;
        _supportsMaskIdNumber = b._supportsMaskIdNumber;
        _supportsCardPIN = b._supportsCardPIN;
        _supportsIDPIN = b._supportsIDPIN;
        _supportsCardPINExemptGroups = b._supportsCardPINExemptGroups;
        _supportsIdPINExemptGroups = b._supportsIdPINExemptGroups;
        _defaultAuthRequirePIN = b._defaultAuthRequirePIN;
        _allowSelfRegistrationWithCard = b._allowSelfRegistrationWithCard;
        _allowSelfAssociationWithCard = b._allowSelfAssociationWithCard;
        _prohibitUsernameWithID = b._prohibitUsernameWithID;
        _licenseExtraKey = b._licenseExtraKey;
        _requiresLicense = b._requiresLicense;
        _customCreationMessageKey = b._customCreationMessageKey;
        // Each type gets its own copy: enabling creation for one vendor must not change other types that were built
        // from the same shared options.
        _deviceCreationOptions = b._deviceCreationOptions.toBuilder().build();
        _needsAdminLogin = b._needsAdminLogin;
        _supportsAdminLogin = b._supportsAdminLogin;
        _usesPriceLines = b._usesPriceLines;
        _defaultPriceLines = b._defaultPriceLines;
        _autoReleaseOnly = b._autoReleaseOnly;
        _allowReleaseAll = b._allowReleaseAll;
        _limitColorCopies = b._limitColorCopies;
        _accountConfirmation = b._accountConfirmation;
        _configNamespace = b._configNameSpace;
        _customField = b._customField;
        _customField2 = b._customField2;
        _supportsNetworkCardReader = b._supportsNetworkCardReader;
        _requiresNetworkCardReader = b._requiresNetworkCardReader;
        _serverManagedNetworkCardReader = b._serverManagedNetworkCardReader;
        _supportsNetworkCardReaderConnectionModes = b._supportsNetworkCardReaderConnectionModes;
        _supportsHpCommonCardReader = b._supportsHpCommonCardReader;
        _defaultInactivityTimeoutSecs = b._defaultInactivityTimeoutSecs;
        _supportsInactivityTimeout = b._supportsInactivityTimeout;
        _clearLoginOnTxnCompletion = b._clearLoginOnTxnCompletion;
        _fullNameLengthLimit = b._fullNameLengthLimit;
        _integratedScanningSupport = b._integratedScanningSupport;
        _scanToFaxSupport = b._scanToFaxSupport;
        _releaseOnErrorSupport = b._allowOnReleaseErrorSupport;
        _swipeLogoutSupport = b._swipeLogoutSupport;
        _guestAccessAndUserAuthMix = b._guestAccessAndUserAuthMix;
        _languageSelectionSupport = b._languageSelectionSupport;
        _offlineModeSupport = b._offlineModeSupport;
        _supportsStaging = b._supportsStaging;
        _supportsJobLogHook = b._supportsJobLogHook;
        _supportsUiTheme = b._supportsUiTheme;
        _requiresSNMPSupport = b._requiresSNMPSupport;
        _vendorId = b._vendorId;
        _endOfLifeVersion = b._endOfLifeVersion;
        _certificationVersion = b._certificationVersion;
    }

    public String getType() {
        return _type;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public boolean isRepresentsPrinterOrMFP() {
        return _representsPrinterOrMFP;
    }

    public int getDefaultNetworkPort() {
        return _defaultNetworkPort;
    }

    /**
     * A default port of zero or less means the type has no network port.
     */
    public boolean hasNetworkPort() {
        return _defaultNetworkPort > 0;
    }

    /**
     * An explicit class takes precedence over the class name, which is resolved on every call. With neither set,
     * this returns null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public Class<? extends ExtDevice> getExtDeviceClass() {
        if (_extDeviceClass != null) {
            return _extDeviceClass;
        }
        if (_extDeviceClassName != null) {
            try {
                return (Class<? extends ExtDevice>) Class.forName(_extDeviceClassName);
            } catch (Exception e) {
                throw new ApplicationException("Unable to create class: " + _extDeviceClassName + ". " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * A blank class name counts as having no handler.
     */
    public boolean hasHandler() {
        return _extDeviceClass != null || StringUtils.isNotBlank(_extDeviceClassName);
    }

    public Set<ExtDeviceFunction> getSupportedFunctions() {
        return _supportedFunctions;
    }

    public Set<ExtDeviceFunction> getExperimentalFunctions() {
        return _experimentalFunctions;
    }

    public Set<DeviceAuthMode> getSupportedAuthModes() {
        return _supportedAuthModes;
    }

    public Set<DeviceAuthMode> getDefaultAuthModes() {
        return _defaultAuthModes;
    }

    public boolean isHideAuthOptionsIfOnlyOne() {
        return _hideAuthOptionsIfOnlyOne;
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

    public boolean isSupportsCardPINExemptGroups() {
        return _supportsCardPINExemptGroups;
    }

    public boolean isSupportsIdPINExemptGroups() {
        return _supportsIdPINExemptGroups;
    }

    public boolean isDefaultAuthRequirePIN() {
        return _defaultAuthRequirePIN;
    }

    public boolean isAllowSelfRegistrationWithCard() {
        return _allowSelfRegistrationWithCard;
    }

    public boolean isAllowSelfAssociationWithCard() {
        return _allowSelfAssociationWithCard;
    }

    public boolean isProhibitUsernameWithID() {
        return _prohibitUsernameWithID;
    }

    public String getLicenseExtraKey() {
        return _licenseExtraKey;
    }

    /**
     * @return false for types that are free to use, so no licence extra is checked for them
     */
    public boolean isRequiresLicense() {
        return _requiresLicense;
    }

    @Nullable
    public String getCustomCreationMessageKey() {
        return _customCreationMessageKey;
    }

    public DeviceCreationOptions getDeviceCreationOptions() {
        return _deviceCreationOptions;
    }

    /**
     * @return true if devices of this type can be created one at a time from the admin web pages
     */
    public boolean isAllowUserCreation() {
        return _deviceCreationOptions.allowSingleDeviceCreation();
    }

    public boolean isBatchCreateSupported() {
        return _deviceCreationOptions.allowFleetCreation();
    }

    public boolean isAutoSetupSupported() {
        return _deviceCreationOptions.supportsAutoSetup();
    }

    /**
     * Devices created from the admin web pages are managed internally (prices, functions); the others are managed by
     * the device. Exactly one of this and {@link #isManagedExternally()} is true.
     */
    public boolean isManagedInternally() {
        return isAllowUserCreation();
    }

    public boolean isManagedExternally() {
        return !isManagedInternally();
    }

    public boolean isNeedsAdminLogin() {
        return _needsAdminLogin;
    }

    public boolean isSupportsAdminLogin() {
        return _supportsAdminLogin || _needsAdminLogin;
    }

    public boolean isUsesPriceLine() {
        return _usesPriceLines;
    }

    public int getDefaultPriceLines() {
        return _defaultPriceLines;
    }

    public boolean isAutoReleaseOnly() {
        return _autoReleaseOnly;
    }

    public boolean isAllowReleaseAll() {
        return _allowReleaseAll;
    }

    public boolean isLimitColorCopies() {
        return _limitColorCopies;
    }

    public boolean isAccountConfirmation() {
        return _accountConfirmation;
    }

    /**
     * A blank namespace is derived from the type: "EXT_FOO" becomes "foo".
     */
    public String getConfigNamespace() {
        if (StringUtils.isBlank(_configNamespace)) {
            String s = _type;
            if (s.startsWith("EXT_")) {
                s = s.substring("EXT_".length());
            }
            return s.toLowerCase(Locale.ROOT);
        }
        return _configNamespace;
    }

    @Nullable
    public CustomField getCustomField() {
        return _customField;
    }

    @Nullable
    public CustomField getCustomField2() {
        return _customField2;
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

    public boolean isSupportsNetworkCardReaderConnectionModes() {
        return _supportsNetworkCardReaderConnectionModes;
    }

    public boolean supportsHpCommonCardReader() {
        return _supportsHpCommonCardReader;
    }

    public int getDefaultInactivityTimeoutSecs() {
        return _defaultInactivityTimeoutSecs;
    }

    public boolean isSupportsInactivityTimeout() {
        return _supportsInactivityTimeout;
    }

    public boolean isClearLoginOnTxnCompletion() {
        return _clearLoginOnTxnCompletion;
    }

    public int getFullNameLengthLimit() {
        return _fullNameLengthLimit;
    }

    public boolean supportsIntegratedScanning() {
        return _integratedScanningSupport;
    }

    /**
     * Scan to fax goes through integrated scanning, so a type without integrated scanning has no fax support.
     *
     * @param configManager the server configuration
     */
    public FaxSupport supportsScanToFax(ConfigManager configManager) {
        return _integratedScanningSupport ? _scanToFaxSupport : FaxSupport.NO_FAX;
    }

    /**
     * Advanced scanning is integrated scanning with advanced scan to fax.
     *
     * @param configManager the server configuration
     */
    public boolean supportAdvancedScanning(ConfigManager configManager) {
        return supportsScanToFax(configManager) == FaxSupport.ADVANCED_FAX;
    }

    /**
     * @return true if release can be blocked while the device reports an error
     */
    public boolean supportsReleaseOnErrorMode() {
        return _releaseOnErrorSupport;
    }

    public boolean supportsSwipeLogout() {
        return _swipeLogoutSupport;
    }

    public boolean supportsGuestAccessAndUserAuthMix() {
        return _guestAccessAndUserAuthMix;
    }

    public boolean supportsLanguageSelection() {
        return _languageSelectionSupport;
    }

    public boolean supportsOfflineMode() {
        return _offlineModeSupport;
    }

    public boolean supportsStaging() {
        return _supportsStaging;
    }

    public boolean supportsJobLogHook() {
        return _supportsJobLogHook;
    }

    public boolean isSupportsUiTheme() {
        return _supportsUiTheme;
    }

    /**
     * @return true if the server needs SNMP settings for devices of this type
     */
    public boolean requiresSNMPSettings() {
        return _requiresSNMPSupport;
    }

    /**
     * SNMP settings can be configured where the type needs them, and where release on error reads the device status
     * over SNMP.
     */
    public boolean supportsSNMP() {
        return _requiresSNMPSupport || _releaseOnErrorSupport;
    }

    @Nullable
    public String getVendorId() {
        return _vendorId;
    }

    /**
     * @return true if this version of the application is at or past the type's end-of-life version
     */
    public boolean isEndOfLife() {
        return _endOfLifeVersion != null
                && ApplicationInfo.getInstance().getVersionObject(false).isHigherThanOrEquivalentTo(_endOfLifeVersion);
    }

    /**
     * @return the version of the certification the integration passed, or null for a type that is not a certified
     *         connector
     */
    @Nullable
    public String getCertificationVersion() {
        return _certificationVersion;
    }

    /**
     * @param attrib a device attribute name, "ext-device.&lt;namespace&gt;.&lt;option key&gt;"
     * @return true if the attribute is one of the type's config options that are safe to copy to another device
     */
    public boolean isCopySafeAttrib(String attrib) {
        final String prefix = "ext-device." + getConfigNamespace() + ".";
        for (ExtDeviceConfigOption option : ExtDeviceConfigOptionRegistry.getSafeToCopyOptions(_type)) {
            if (attrib.equals(prefix + option.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE).toString();
    }
}
