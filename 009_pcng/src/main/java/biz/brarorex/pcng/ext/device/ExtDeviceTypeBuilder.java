/*
 * Collects the settings of one external device type through chained setters and hands them all to
 * the ExtDeviceType constructor in create(). Fields start with defaults: copier and release
 * functions, every auth mode supported, and username-only default auth. The preset sets are
 * unmodifiable and shared, while the working function and auth-mode sets start as mutable copies.
 * Calls can come in any order except that the device class and class name exclude each other. Some
 * setters change more than one field, and a later call can undo an earlier one.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.ext.device.ExtDeviceType.AuthMode;
import biz.brarorex.pcng.ext.device.ExtDeviceType.CustomField;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class ExtDeviceTypeBuilder
{   
    // make some pre-canned sets of auth modes
    final static Set<AuthMode> AUTH_ALL = createSet(AuthMode.values());
    /**
     * Each preset is built by createSet, so it is an unmodifiable set that callers share and must
     * not try to change.
     */
    final static Set<AuthMode> AUTH_USERNAME_AND_ID =  createSet(AuthMode.UsernameAndPassword, AuthMode.IdentityNoAndPIN);
    final static Set<AuthMode> AUTH_USERNAME_AND_CARD = createSet(AuthMode.UsernameAndPassword, AuthMode.CardNoAndPIN);
    final static Set<AuthMode> AUTH_USERNAME_AND_ID_AND_CARD =  createSet(AuthMode.UsernameAndPassword, AuthMode.IdentityNoAndPIN, AuthMode.CardNoAndPIN);
    final static Set<AuthMode> AUTH_CARD_AND_ID = createSet(AuthMode.IdentityNoAndPIN, AuthMode.CardNoAndPIN);
    final static Set<AuthMode> AUTH_CARD_ONLY = createSet(AuthMode.CardNoAndPIN);
    final static Set<AuthMode> AUTH_USERNAME_ONLY = createSet(AuthMode.UsernameAndPassword);
    /**
     * Empty and unmodifiable, for device types that offer no auth modes.
     */
    final static Set<AuthMode> AUTH_NONE = createSet(); 
    
    // make some pre-canned sets of functions
    final static Set<ExtDeviceFunction> COPY_AND_RELEASE_FUNCS = createSet(ExtDeviceFunction.COPIER, ExtDeviceFunction.RELEASE);
    final static Set<ExtDeviceFunction> RELEASE_FUNCS = createSet(ExtDeviceFunction.RELEASE);
    final static Set<ExtDeviceFunction> VALUE_LOADER_FUNC = createSet(ExtDeviceFunction.VALUE_LOADER);
    
    /**
     * Required by create(), together with _displayName and _licenseExtraKey.
     */
    private String _type;
    private String _displayName;
    private int _defaultNetworkPort = 0;
    
    
    /**
     * At most one of _extDeviceClass and _extDeviceClassName is non-null, enforced by their
     * setters.
     */
    private Class<? extends ExtDevice> _extDeviceClass; 
    private String _extDeviceClassName; 
    /**
     * Starts as a private mutable copy, so adding to it never touches the shared preset.
     */
    private Set<ExtDeviceFunction> _supportedFunctions = new HashSet<ExtDeviceFunction>(COPY_AND_RELEASE_FUNCS);
    private Set<ExtDeviceFunction> _experimentalFunctions = new HashSet<ExtDeviceFunction>();
    private Set<AuthMode> _supportedAuthModes = new HashSet<AuthMode>(AUTH_ALL); // all auth modes by default
    private boolean _hideAuthOptionsIfOnlyOne = false;
    /**
     * Left package-visible, unlike most fields, so code in this package can read or set it
     * directly.
     */
    boolean _supportsCardPIN = true;
    boolean _supportsIDPIN = true;
    private boolean _allowSelfRegistrationWithCard = false;
    private boolean _allowSelfAssociationWithCard = false;
    /**
     * Holds the shared unmodifiable preset by reference rather than as a copy.
     */
    private Set<AuthMode> _defaultAuthModes = AUTH_USERNAME_ONLY; // username only auth by default
    private boolean _supportsMaskIdNumber;
    private boolean _defaultAuthRequirePIN = false;
    private String _licenseExtraKey;
    
    private boolean _representsPrinterOrMFP = false;
    
    private boolean _allowUserCreation = false;
    private String _customCreationMessageKey = null;
    private boolean _displayOnCreateScreen = false;
    private boolean _needsAdminLogin = false;
    private boolean _usesPriceLines = false;
    /**
     * Used only when setUsesPriceLines is given a positive count; otherwise it stays 8.
     */
    private int _defaultPriceLines = 8;
    private boolean _autoReleaseOnly = false;
    private boolean _limitColorCopies = false;
    private boolean _accountConfirmation = false;
    private String _configNameSpace = null;
    private CustomField _customField = null;
    private boolean _supportsNetworkCardReader = false;
    private boolean _requiresNetworkCardReader = false;
    private boolean _serverManagedNetworkCardReader = false;
    
    // if set, a username is prohibited when an id number or card number is specified
    private boolean _prohibitUsernameWithID = false;
    /**
     * Carried into create() even when _supportsInactivityTimeout is false.
     */
    private int _defaultInactivityTimeoutSecs = 60;
    /** Clear login details on txn completion if true */
    private boolean _clearLoginOnTxnCompletion = false;
    /** Set value > 0 to override the default full name length limit */ 
    private int _fullNameLengthLimit = 0;
    private boolean _supportsInactivityTimeout = false;

    
    /**
     * Builds the type from the current field values and throws ApplicationException if type,
     * display name or license key was never set. Only null is checked here, so an empty display
     * name passes. The builder's sets are passed as they are, without copying them here.
     */
    ExtDeviceType create() { 
        if (_type == null) {
            throw new ApplicationException("ExtDeviceTypeBuilder.type not set");
        }
        if (_displayName == null) {
            throw new ApplicationException("ExtDeviceTypeBuilder.displayName not set");
        }
        if (_licenseExtraKey == null) {
            throw new ApplicationException("ExtDeviceTypeBuilder.licenseExtraKey not set");
        }
        return new ExtDeviceType(_type, _displayName, _representsPrinterOrMFP, _defaultNetworkPort, _supportedFunctions, 
                _experimentalFunctions, _supportedAuthModes, _supportsMaskIdNumber, _hideAuthOptionsIfOnlyOne, 
                _supportsCardPIN , _supportsIDPIN, _allowSelfRegistrationWithCard, _allowSelfAssociationWithCard, 
                _defaultAuthModes, _defaultAuthRequirePIN, _licenseExtraKey, 
                _allowUserCreation, _customCreationMessageKey, _displayOnCreateScreen, _needsAdminLogin, 
                _usesPriceLines, _defaultPriceLines, _autoReleaseOnly, _limitColorCopies, _accountConfirmation, 
                _extDeviceClass, _extDeviceClassName, _configNameSpace, _customField, 
                _supportsNetworkCardReader, _requiresNetworkCardReader, _serverManagedNetworkCardReader, 
                _prohibitUsernameWithID, _defaultInactivityTimeoutSecs, _clearLoginOnTxnCompletion, _fullNameLengthLimit,
                _supportsInactivityTimeout);
    }
    
    /**
     * Rejects null, empty or whitespace-only values and any value over 20 characters, throwing
     * IllegalArgumentException. For example, a 21-character type fails and a 20-character one is
     * kept.
     */
    ExtDeviceTypeBuilder setType(String value) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("device type cannot be blank");
        }
        if (value.length() > 20) {
            throw new IllegalArgumentException("device type cannot be longer than 20 characters");
        }
        this._type = value;
        return this;
    }
    
    /**
     * Not checked here; create() only requires it to be non-null.
     */
    ExtDeviceTypeBuilder setDisplayName(String value) {
        this._displayName = value;
        return this;
    }
    
    /**
     * Only one of extDeviceClass or extDeviceClassName may be set
     */
    ExtDeviceTypeBuilder setExtDeviceClass(Class<? extends ExtDevice> value) {
        // Throws IllegalArgumentException if a class name is already set. Calling this twice, or
        // with null, is allowed.
        Preconditions.checkArgument( _extDeviceClassName == null, "Only one of extDeviceClass and extDeviceClassName can be set");
        this._extDeviceClass = value;
        return this;
    }
    
    /**
     * Only one of extDeviceClass or extDeviceClassName may be set
     */
    ExtDeviceTypeBuilder setExtDeviceClassName( String className ) {
        // Throws IllegalArgumentException if a class is already set, so the first of the two
        // setters called wins.
        Preconditions.checkArgument(_extDeviceClass == null, "Only one of extDeviceClass and extDeviceClassName can be set");
        this._extDeviceClassName = className;
        return this;
    }
    
    /**
     * Keeps the caller's set itself, not a copy. If it is one of the unmodifiable presets, a later
     * addSupportedFunction throws UnsupportedOperationException.
     */
    ExtDeviceTypeBuilder setSupportedFunctions(Set<ExtDeviceFunction> value) {
        this._supportedFunctions = value;
        return this;
    }
    
    /**
     * Adds to whichever set is current: the default mutable copy, or the set given to
     * setSupportedFunctions.
     */
    ExtDeviceTypeBuilder addSupportedFunction(ExtDeviceFunction value) {
        this._supportedFunctions.add(value);
        return this;
    }
    
    /**
     * Keeps the caller's set by reference, so the same limit on later adds applies as for
     * supported functions.
     */
    ExtDeviceTypeBuilder setExperimentalFunctions(Set<ExtDeviceFunction> value) {
        this._experimentalFunctions = value;
        return this;
    }

    ExtDeviceTypeBuilder addExperimentalFunction(ExtDeviceFunction value) {
        this._experimentalFunctions.add(value);
        return this;
    }

    ExtDeviceTypeBuilder setSupportedAuthModes(Set<AuthMode> value) {
        // Copies the given set, so passing a preset is fine and addSupportsAutoLogin can still add
        // to it afterwards.
        this._supportedAuthModes = new HashSet<AuthMode>(value);
        return this;
    }
    
    ExtDeviceTypeBuilder setHideAuthOptionsIfOnlyOne(boolean value) {
        this._hideAuthOptionsIfOnlyOne = value;
        return this;
    }
    
    ExtDeviceTypeBuilder setSupportsCardPIN(boolean value) {
        this._supportsCardPIN = value;
        return this;
    }

    ExtDeviceTypeBuilder setSupportsIDPIN(boolean value) {
        this._supportsIDPIN = value;
        return this;
    }

    ExtDeviceTypeBuilder setAllowSelfRegistrationWithCard(boolean value) {
        this._allowSelfRegistrationWithCard = value;
        return this;
    }

    ExtDeviceTypeBuilder setAllowSelfAssociationWithCard(boolean value) {
        this._allowSelfAssociationWithCard = value;
        return this;
    }

    ExtDeviceTypeBuilder setDefaultAuthModes(Set<AuthMode> value) {
        // Stored by reference, like the default AUTH_USERNAME_ONLY preset.
        this._defaultAuthModes = value;
        return this;
    }

    ExtDeviceTypeBuilder setSupportsMaskIdNumber(boolean value) {
        this._supportsMaskIdNumber = value;
        return this;
    }

    ExtDeviceTypeBuilder setDefaultAuthRequirePIN(boolean value) {
        this._defaultAuthRequirePIN = value;
        return this;
    }

    ExtDeviceTypeBuilder addSupportsAutoLogin() {
        // Changes the current supported-mode set. A later setSupportedAuthModes replaces that set
        // and drops AutoLogin again.
        this._supportedAuthModes.add(AuthMode.AutoLogin); // add Auto Login
        return this;
    }
    
    ExtDeviceTypeBuilder setLicenseExtraKey(String value) {
        this._licenseExtraKey = value;
        return this;
    }

    ExtDeviceTypeBuilder setAllowUserCreation(boolean value) {
        this._allowUserCreation = value;
        return this;
    }
    
    ExtDeviceTypeBuilder setCustomCreationMessageKey(String value) {
        this._customCreationMessageKey = value;
        return this;
    }

    ExtDeviceTypeBuilder setDisplayOnCreateScreen(boolean value) {
        this._displayOnCreateScreen = value;
        return this;
    }
    
    ExtDeviceTypeBuilder setNeedsAdminLogin(boolean value) {
        this._needsAdminLogin = value;
        return this;
    }

    ExtDeviceTypeBuilder setCustomField(CustomField value) {
        this._customField = value;
        return this;
    }

    /**
     * A count of zero or less leaves the current default in place. For example, (true, 0) keeps 8
     * lines and (true, 12) sets 12.
     */
    ExtDeviceTypeBuilder setUsesPriceLines(boolean value, int defaultPriceLines) {
        this._usesPriceLines = value;
        if (defaultPriceLines > 0) {
            _defaultPriceLines = defaultPriceLines;
        }
        return this;
    }
    
    ExtDeviceTypeBuilder setAutoReleaseOnly(boolean value) {
        this._autoReleaseOnly = value;
        return this;
    }
    
    ExtDeviceTypeBuilder setLimitColorCopies(boolean value) {
        this._limitColorCopies = value;
        return this;
    }
    
    ExtDeviceTypeBuilder setAccountConfirmation(boolean value) {
        this._accountConfirmation = value;
        return this;
    }
    
    ExtDeviceTypeBuilder setConfigNameSpace(String value) {
        this._configNameSpace = value;
        return this;
    }

    ExtDeviceTypeBuilder setRepresentsPrinterOrMFP(boolean representsPrinterOrMFP) {
        this._representsPrinterOrMFP = representsPrinterOrMFP;
        return this;
    }
    
    ExtDeviceTypeBuilder setDefaultNetworkPort(int defaultNetworkPort) {
        this._defaultNetworkPort = defaultNetworkPort;
        return this;
    }
    
    ExtDeviceTypeBuilder setProhibitUsernameWithID(boolean value) {
        this._prohibitUsernameWithID = value;
        return this;
    }

    ExtDeviceTypeBuilder setDefaultInactivityTimeoutSecs(int value) {
        // Also switches support on, so calling setSupportsInactivityTimeout(false) afterwards
        // turns it back off and keeps the timeout value.
        this._supportsInactivityTimeout = true; // supporting default value is really the same as supporting inactivity timeout
        this._defaultInactivityTimeoutSecs = value;
        return this;
    }
    
    /**
     * For example, (false, true, true) stores false for all three, while (true, false, true)
     * stores supports and serverManaged only.
     */
    ExtDeviceTypeBuilder setNetworkCardReaderOptions(boolean supports, boolean requires, boolean serverManaged) {
        this._supportsNetworkCardReader = supports;
        
        // requires and server managed only apply if supports is set
        this._requiresNetworkCardReader = supports && requires;
        this._serverManagedNetworkCardReader = supports && serverManaged;
        
        return this;
    }
    
    ExtDeviceTypeBuilder setClearLoginOnTxnCompletion(boolean value) {
        this._clearLoginOnTxnCompletion = value;
        return this;
    }

    ExtDeviceTypeBuilder setFullNameLengthLimit(int limit) {
        this._fullNameLengthLimit = limit; 
        return this;
    }

    /**
     * Allows this to be set without setDefaultInactivityTimeoutSecs
     */
    ExtDeviceTypeBuilder setSupportsInactivityTimeout(boolean support) {
        // The last call between this and setDefaultInactivityTimeoutSecs decides the flag.
        this._supportsInactivityTimeout = support;
        return this;
    }

    /**
     * Copies the varargs into a HashSet and wraps it as unmodifiable. With no arguments it gives
     * an empty set, and duplicate arguments collapse to one entry.
     */
    private static <T> Set<T> createSet( T... elements ) {
        HashSet<T> s = new HashSet<>(elements.length);
        for(T e : elements) {
            s.add(e);
        }
        return Collections.unmodifiableSet(s);
    }

}
