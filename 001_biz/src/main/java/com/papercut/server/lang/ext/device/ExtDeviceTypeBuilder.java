/*
 * Collects the settings of an external device type in package-visible fields and passes the
 * builder itself to the ExtDeviceType constructor from create(). Setters store their argument and
 * return the builder, and a few also derive or guard values: setType limits length,
 * setNetworkCardReaderOptions masks its flags by the supports flag,
 * setDefaultInactivityTimeoutSecs turns support on, and setUsesPriceLines ignores a non-positive
 * count. The function and auth mode sets are held as mutable HashSets so the add methods work. The
 * static pre-canned sets are unmodifiable and are copied in by the set methods. clone gives each
 * copy its own three sets, so a template can be varied without changing it.
 */
package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ApplicationException;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Fluent builder for {@link ExtDeviceType}. Setters return this so calls chain; {@link #create()} needs the type,
 * display name and licence extra key. A builder may be reused as a template: {@link #create()} copies what it hands
 * over.
 */
public final class ExtDeviceTypeBuilder implements Cloneable {

    // pre-canned sets of auth modes
    public static final Set<DeviceAuthMode> AUTH_ALL = createSet(DeviceAuthMode.values());
    /**
     * Like AUTH_ALL above, each pre-canned set comes from createSet and is unmodifiable, so pass
     * it to a set method, which copies it, instead of adding to it.
     */
    public static final Set<DeviceAuthMode> AUTH_USERNAME_AND_ID =
            createSet(DeviceAuthMode.UsernameAndPassword, DeviceAuthMode.IdentityNoAndPIN);
    public static final Set<DeviceAuthMode> AUTH_USERNAME_AND_CARD =
            createSet(DeviceAuthMode.UsernameAndPassword, DeviceAuthMode.CardNoAndPIN);
    public static final Set<DeviceAuthMode> AUTH_USERNAME_AND_ID_AND_CARD = createSet(
            DeviceAuthMode.UsernameAndPassword, DeviceAuthMode.IdentityNoAndPIN, DeviceAuthMode.CardNoAndPIN);
    public static final Set<DeviceAuthMode> AUTH_CARD_AND_ID =
            createSet(DeviceAuthMode.IdentityNoAndPIN, DeviceAuthMode.CardNoAndPIN);
    public static final Set<DeviceAuthMode> AUTH_CARD_ONLY = createSet(DeviceAuthMode.CardNoAndPIN);
    public static final Set<DeviceAuthMode> AUTH_ID_ONLY = createSet(DeviceAuthMode.IdentityNoAndPIN);
    public static final Set<DeviceAuthMode> AUTH_USERNAME_ONLY = createSet(DeviceAuthMode.UsernameAndPassword);
    /**
     * Empty: createSet with no arguments builds a zero-sized unmodifiable set.
     */
    public static final Set<DeviceAuthMode> AUTH_NONE = createSet();

    // pre-canned sets of functions
    public static final Set<ExtDeviceFunction> COPY_AND_RELEASE_FUNCS =
            createSet(ExtDeviceFunction.COPIER, ExtDeviceFunction.RELEASE);
    public static final Set<ExtDeviceFunction> RELEASE_FUNCS = createSet(ExtDeviceFunction.RELEASE);
    /**
     * Holds only the value loader, so a type given it through setSupportedFunctions loses the
     * default copier and release functions.
     */
    public static final Set<ExtDeviceFunction> VALUE_LOADER_FUNC = createSet(ExtDeviceFunction.VALUE_LOADER);
    /**
     * An eraser (paper re-use) device releases, scans, faxes and loads no value; it offers only the plain copier
     * function, the one a device without a definition is taken to have.
     */
    public static final Set<ExtDeviceFunction> ERASER_FUNC = createSet(ExtDeviceFunction.COPIER);

    /**
     * setType keeps this non-blank and at most 20 characters; create fails while it is null.
     */
    String _type;
    String _displayName;
    /**
     * Stays 0 until setDefaultNetworkPort is called, which stores any int without a range check.
     */
    int _defaultNetworkPort = 0;
    /**
     * setExtDeviceClass refuses to set this once _extDeviceClassName is non-null.
     */
    Class<? extends ExtDevice> _extDeviceClass;
    String _extDeviceClassName;
    /**
     * A mutable copy of the unmodifiable COPY_AND_RELEASE_FUNCS, so addSupportedFunction can add
     * to it; a new type supports copier and release unless this is replaced.
     */
    Set<ExtDeviceFunction> _supportedFunctions = new HashSet<>(COPY_AND_RELEASE_FUNCS);
    Set<ExtDeviceFunction> _experimentalFunctions = new HashSet<>();
    /**
     * Starts as a copy of every DeviceAuthMode, AutoLogin included, so addSupportsAutoLogin only
     * changes anything after setSupportedAuthModes has narrowed the set.
     */
    Set<DeviceAuthMode> _supportedAuthModes = new HashSet<>(AUTH_ALL);
    /**
     * Unlike the supported modes, this holds the shared unmodifiable set itself;
     * setDefaultAuthModes swaps the reference, and nothing adds to it.
     */
    Set<DeviceAuthMode> _defaultAuthModes = AUTH_USERNAME_ONLY;
    boolean _hideAuthOptionsIfOnlyOne = false;
    boolean _supportsMaskIdNumber = false;
    boolean _supportsCardPIN = true;
    boolean _supportsIDPIN = true;
    boolean _supportsCardPINExemptGroups = false;
    boolean _supportsIdPINExemptGroups = false;
    boolean _defaultAuthRequirePIN = false;
    boolean _allowSelfRegistrationWithCard = false;
    boolean _allowSelfAssociationWithCard = false;
    boolean _prohibitUsernameWithID = false;
    /**
     * create requires this to be non-null only while _requiresLicense is true.
     */
    String _licenseExtraKey;
    boolean _requiresLicense = true;
    String _customCreationMessageKey = null;
    /**
     * Types that set no options are neither shown on the create screen nor created from the web pages.
     */
    DeviceCreationOptions _deviceCreationOptions = DeviceCreationOptions.HIDDEN_EMBEDDED_MFP;
    boolean _representsPrinterOrMFP = false;
    boolean _needsAdminLogin = false;
    boolean _supportsAdminLogin = false;
    boolean _usesPriceLines = false;
    /**
     * Kept as the price line count when setUsesPriceLines is given zero or less.
     */
    int _defaultPriceLines = 8;
    boolean _autoReleaseOnly = false;
    boolean _allowReleaseAll = false;
    boolean _limitColorCopies = false;
    boolean _accountConfirmation = false;
    String _configNameSpace = null;
    ExtDeviceType.CustomField _customField = null;
    ExtDeviceType.CustomField _customField2 = null;
    boolean _supportsNetworkCardReader = false;
    boolean _requiresNetworkCardReader = false;
    boolean _serverManagedNetworkCardReader = false;
    boolean _supportsNetworkCardReaderConnectionModes = false;
    boolean _supportsHpCommonCardReader = false;
    int _defaultInactivityTimeoutSecs = 60;
    boolean _supportsInactivityTimeout = false;
    boolean _clearLoginOnTxnCompletion = false;
    /** Set value > 0 to override the default full name length limit */
    int _fullNameLengthLimit = 0;
    boolean _integratedScanningSupport = false;
    ExtDeviceType.FaxSupport _scanToFaxSupport = ExtDeviceType.FaxSupport.NO_FAX;
    boolean _allowOnReleaseErrorSupport = false;
    boolean _swipeLogoutSupport = false;
    boolean _guestAccessAndUserAuthMix = false;
    boolean _languageSelectionSupport = false;
    boolean _offlineModeSupport = false;
    boolean _supportsStaging = false;
    /**
     * One of four flags that start true, with _requiresLicense, _supportsCardPIN and
     * _supportsIDPIN.
     */
    boolean _supportsJobLogHook = true;
    boolean _supportsUiTheme = false;
    boolean _requiresSNMPSupport = false;
    String _vendorId = null;
    Version _endOfLifeVersion = null;
    String _certificationVersion = null;

    /**
     * Checks type, then display name, then licence key, and throws an ApplicationException naming
     * the first one missing; for example, a builder with setRequiresLicense(false) and no licence
     * key passes the third check.
     */
    public ExtDeviceType create() {
        if (_type == null) {
            throw new ApplicationException("ExtDeviceTypeBuilder.type not set");
        }
        if (_displayName == null) {
            throw new ApplicationException("ExtDeviceTypeBuilder.displayName not set");
        }
        if (_requiresLicense && _licenseExtraKey == null) {
            throw new ApplicationException("ExtDeviceTypeBuilder.licenseExtraKey not set");
        }
        return new ExtDeviceType(this);
    }

    /**
     * @return a copy of this builder, with its own function and auth mode sets, to build a variant of a template
     */
    @Override
    public ExtDeviceTypeBuilder clone() {
        try {
            // super.clone copies every field by reference, so the three mutable sets are replaced
            // next; without that, addSupportedFunction on the copy would also change the template.
            final ExtDeviceTypeBuilder copy = (ExtDeviceTypeBuilder) super.clone();
            copy._supportedFunctions = new HashSet<>(_supportedFunctions);
            copy._experimentalFunctions = new HashSet<>(_experimentalFunctions);
            copy._supportedAuthModes = new HashSet<>(_supportedAuthModes);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Object.clone only throws this for a class that does not implement Cloneable, and
            // this one does.
            throw new IllegalStateException(e);
        }
    }

    public ExtDeviceTypeBuilder setType(String value) {
        // isBlank rejects null, empty and whitespace-only values, so this check runs before the
        // length check could meet a null.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("device type cannot be blank");
        }
        // A type of 20 characters is accepted; one of 21 characters throws.
        if (value.length() > 20) {
            throw new IllegalArgumentException("device type cannot be longer than 20 characters");
        }
        _type = value;
        return this;
    }

    public ExtDeviceTypeBuilder setDisplayName(String value) {
        _displayName = value;
        return this;
    }

    /**
     * Only one of extDeviceClass or extDeviceClassName may be set
     */
    public ExtDeviceTypeBuilder setExtDeviceClass(Class<? extends ExtDevice> value) {
        // checkArgument throws IllegalArgumentException when a class name is already set; setting
        // the class twice is allowed.
        Preconditions.checkArgument(_extDeviceClassName == null,
                "Only one of extDeviceClass and extDeviceClassName can be set");
        _extDeviceClass = value;
        return this;
    }

    /**
     * Copies the set, so a pre-canned set can be passed and functions added afterwards.
     */
    public ExtDeviceTypeBuilder setSupportedFunctions(Set<ExtDeviceFunction> value) {
        // For example, setSupportedFunctions(RELEASE_FUNCS) followed by
        // addSupportedFunction(COPIER) leaves RELEASE_FUNCS itself unchanged.
        _supportedFunctions = new HashSet<>(value);
        return this;
    }

    public ExtDeviceTypeBuilder addSupportedFunction(ExtDeviceFunction value) {
        // Adds to whatever set is current; the HashSet ignores a function that is already present.
        _supportedFunctions.add(value);
        return this;
    }

    public ExtDeviceTypeBuilder addExperimentalFunction(ExtDeviceFunction value) {
        // The set starts empty and has no replacing setter, so it only grows.
        _experimentalFunctions.add(value);
        return this;
    }

    /**
     * Replaces the supported modes, so call {@link #addSupportsAutoLogin()} after this.
     */
    public ExtDeviceTypeBuilder setSupportedAuthModes(Set<DeviceAuthMode> value) {
        _supportedAuthModes = new HashSet<>(value);
        return this;
    }

    public ExtDeviceTypeBuilder addSupportsAutoLogin() {
        // This has no effect while the set still holds the AUTH_ALL modes, because those already
        // include AutoLogin.
        _supportedAuthModes.add(DeviceAuthMode.AutoLogin);
        return this;
    }

    public ExtDeviceTypeBuilder setDefaultAuthModes(Set<DeviceAuthMode> value) {
        // Stored as given, without the copy that setSupportedAuthModes makes; the unmodifiable
        // pre-canned sets can be passed directly.
        _defaultAuthModes = value;
        return this;
    }

    public ExtDeviceTypeBuilder setHideAuthOptionsIfOnlyOne(boolean value) {
        _hideAuthOptionsIfOnlyOne = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsMaskIdNumber(boolean value) {
        _supportsMaskIdNumber = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsCardPIN(boolean value) {
        _supportsCardPIN = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsIDPIN(boolean value) {
        _supportsIDPIN = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsCardPINExemptGroups(boolean value) {
        _supportsCardPINExemptGroups = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsIdPINExemptGroups(boolean value) {
        _supportsIdPINExemptGroups = value;
        return this;
    }

    public ExtDeviceTypeBuilder setDefaultAuthRequirePIN(boolean value) {
        _defaultAuthRequirePIN = value;
        return this;
    }

    public ExtDeviceTypeBuilder setAllowSelfRegistrationWithCard(boolean value) {
        _allowSelfRegistrationWithCard = value;
        return this;
    }

    public ExtDeviceTypeBuilder setAllowSelfAssociationWithCard(boolean value) {
        _allowSelfAssociationWithCard = value;
        return this;
    }

    /**
     * If set, a username is prohibited when an id number or card number is specified.
     */
    public ExtDeviceTypeBuilder setProhibitUsernameWithID(boolean value) {
        _prohibitUsernameWithID = value;
        return this;
    }

    public ExtDeviceTypeBuilder setLicenseExtraKey(String value) {
        _licenseExtraKey = value;
        return this;
    }

    public ExtDeviceTypeBuilder setRequiresLicense(boolean value) {
        // Setting false lets create succeed without a licence extra key.
        _requiresLicense = value;
        return this;
    }

    public ExtDeviceTypeBuilder setCustomCreationMessageKey(String value) {
        _customCreationMessageKey = value;
        return this;
    }

    public ExtDeviceTypeBuilder setDeviceCreationOptions(DeviceCreationOptions value) {
        _deviceCreationOptions = value;
        return this;
    }

    public ExtDeviceTypeBuilder setRepresentsPrinterOrMFP(boolean value) {
        _representsPrinterOrMFP = value;
        return this;
    }

    public ExtDeviceTypeBuilder setDefaultNetworkPort(int value) {
        _defaultNetworkPort = value;
        return this;
    }

    public ExtDeviceTypeBuilder setNeedsAdminLogin(boolean value) {
        _needsAdminLogin = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsAdminLogin(boolean value) {
        _supportsAdminLogin = value;
        return this;
    }

    /**
     * @param defaultPriceLines zero or less keeps the current number (8 unless set)
     */
    public ExtDeviceTypeBuilder setUsesPriceLines(boolean value, int defaultPriceLines) {
        _usesPriceLines = value;
        // For example, (true, 0) keeps 8 lines, (true, 12) sets 12, and (false, 12) also stores 12
        // even though price lines are off.
        if (defaultPriceLines > 0) {
            _defaultPriceLines = defaultPriceLines;
        }
        return this;
    }

    public ExtDeviceTypeBuilder setAutoReleaseOnly(boolean value) {
        _autoReleaseOnly = value;
        return this;
    }

    public ExtDeviceTypeBuilder setAllowReleaseAll(boolean value) {
        _allowReleaseAll = value;
        return this;
    }

    public ExtDeviceTypeBuilder setLimitColorCopies(boolean value) {
        _limitColorCopies = value;
        return this;
    }

    public ExtDeviceTypeBuilder setAccountConfirmation(boolean value) {
        _accountConfirmation = value;
        return this;
    }

    public ExtDeviceTypeBuilder setConfigNameSpace(String value) {
        _configNameSpace = value;
        return this;
    }

    public ExtDeviceTypeBuilder setCustomField(ExtDeviceType.CustomField value) {
        _customField = value;
        return this;
    }

    public ExtDeviceTypeBuilder setCustomField2(ExtDeviceType.CustomField value) {
        _customField2 = value;
        return this;
    }

    /**
     * Requires and server-managed only apply if supports is set.
     */
    public ExtDeviceTypeBuilder setNetworkCardReaderOptions(boolean supports, boolean requires, boolean serverManaged) {
        _supportsNetworkCardReader = supports;
        // For example, (false, true, true) stores false for all three flags, while (true, false,
        // true) supports a server-managed reader that is not required.
        _requiresNetworkCardReader = supports && requires;
        _serverManagedNetworkCardReader = supports && serverManaged;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsNetworkCardReaderConnectionModes(boolean value) {
        // Not masked by _supportsNetworkCardReader, unlike the reader flags set by
        // setNetworkCardReaderOptions.
        _supportsNetworkCardReaderConnectionModes = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsConfiguringHpCommonCardReader(boolean value) {
        _supportsHpCommonCardReader = value;
        return this;
    }

    /**
     * Supporting a default value is the same as supporting the inactivity timeout.
     */
    public ExtDeviceTypeBuilder setDefaultInactivityTimeoutSecs(int value) {
        // Order matters: calling setSupportsInactivityTimeout(false) afterwards turns support off
        // but keeps the value, while a call made before is undone here.
        _supportsInactivityTimeout = true;
        // No range check, so zero or negative seconds are stored as given.
        _defaultInactivityTimeoutSecs = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsInactivityTimeout(boolean value) {
        // Leaves the default seconds untouched, which stay 60 unless set.
        _supportsInactivityTimeout = value;
        return this;
    }

    /**
     * Clear login details on txn completion if true.
     */
    public ExtDeviceTypeBuilder setClearLoginOnTxnCompletion(boolean value) {
        _clearLoginOnTxnCompletion = value;
        return this;
    }

    public ExtDeviceTypeBuilder setFullNameLengthLimit(int value) {
        // Stored unchecked; per the field's note, only a value above zero overrides the default
        // limit.
        _fullNameLengthLimit = value;
        return this;
    }

    public ExtDeviceTypeBuilder setIntegratedScanningSupport(boolean value) {
        _integratedScanningSupport = value;
        return this;
    }

    public ExtDeviceTypeBuilder setScanToFaxSupport(ExtDeviceType.FaxSupport value) {
        _scanToFaxSupport = value;
        return this;
    }

    /**
     * Whether release can be blocked while the device is in error.
     */
    public ExtDeviceTypeBuilder setAllowOnReleaseErrorSupport(boolean value) {
        _allowOnReleaseErrorSupport = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSwipeLogoutSupport(boolean value) {
        _swipeLogoutSupport = value;
        return this;
    }

    public ExtDeviceTypeBuilder setGuestAccessAndUserAuthMix(boolean value) {
        _guestAccessAndUserAuthMix = value;
        return this;
    }

    public ExtDeviceTypeBuilder setLanguageSelectionSupport(boolean value) {
        _languageSelectionSupport = value;
        return this;
    }

    public ExtDeviceTypeBuilder setOfflineModeSupport(boolean value) {
        _offlineModeSupport = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsStaging(boolean value) {
        _supportsStaging = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsJobLogHook(boolean value) {
        _supportsJobLogHook = value;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsUiTheme(boolean value) {
        _supportsUiTheme = value;
        return this;
    }

    public ExtDeviceTypeBuilder setRequiresSNMPSupport(boolean value) {
        _requiresSNMPSupport = value;
        return this;
    }

    public ExtDeviceTypeBuilder setVendorId(String value) {
        _vendorId = value;
        return this;
    }

    /**
     * @param value the first application version in which the type is end of life
     */
    public ExtDeviceTypeBuilder setEndOfLifeVersion(Version value) {
        // Null, the default, means no end-of-life version is set.
        _endOfLifeVersion = value;
        return this;
    }

    public ExtDeviceTypeBuilder setCertificationVersion(String value) {
        _certificationVersion = value;
        return this;
    }

    @SafeVarargs
    private static <T> Set<T> createSet(T... elements) {
        // Sized to the element count, then wrapped unmodifiable so callers cannot change the
        // shared static sets; setters copy them into fresh HashSets before any add.
        Set<T> s = new HashSet<>(elements.length);
        Collections.addAll(s, elements);
        return Collections.unmodifiableSet(s);
    }
}
