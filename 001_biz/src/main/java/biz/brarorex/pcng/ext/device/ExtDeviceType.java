/*
 * Describes one external device type as a fixed set of settings that the constructor collects and
 * later getters expose. The constructor rejects unknown license extra keys and copies the two auth
 * mode sets into read-only sets, dropping AutoLogin from the defaults. Its last step fills a set
 * of config keys that are safe to copy, built from the namespace that getConfigNamespace derives.
 * getExtDeviceClass returns the handler class directly or loads it by name on each call.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * This class represents external device type configuration.
 */
public final class ExtDeviceType {

  /**
   * Any of these may be supported, but the constructor strips AutoLogin from the default set, so
   * it can only be enabled explicitly.
   */
  public enum AuthMode {
    UsernameAndPassword,
    IdentityNoAndPIN,
    CardNoAndPIN,
    AutoLogin;
  }

  private final String _type;
  private final String _displayName;
  private final boolean _representsPrinterOrMFP;
  /**
   * Handler class given directly; when null, getExtDeviceClass falls back to loading
   * _extDeviceClassName.
   */
  private final Class<? extends ExtDevice> _extDeviceClass;
  private final String _extDeviceClassName;
  /**
   * A value of zero or below means the type has no network port, as hasNetworkPort checks.
   */
  private final int _defaultNetworkPort;

  /**
   * Stored as passed in, not copied, so later changes the caller makes to the set show through the
   * getter and isSupportedFunction.
   */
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
   * The constructor accepts only keys found in LicenseManager.License.ALLOWED_EXTRAS or the
   * literal "fake".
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
   * When blank, getConfigNamespace derives the namespace from _type instead.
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
   * Describes one extra configuration field: its config name, a translation key for its label, and
   * whether input should be treated as a password.
   */
  public static class CustomField {

    private final String _configName;
    private final String _labelTranslationKey;
    private final boolean _passwordField;

    public CustomField(final String configName, final String labelTranslationKey, final boolean passwordField) {
      _configName = configName;
      _labelTranslationKey = labelTranslationKey;
      _passwordField = passwordField;
    }

    public String getConfigName() {
      return _configName;
    }

    public String getLabel(final Locale l) {
      // The runtime class is what Messages receives for the lookup, so a subclass passes its own
      // class rather than CustomField.
      final Class myc = getClass();
      return Messages.getString(myc, l, _labelTranslationKey);
    }

    public boolean isPasswordField() {
      return _passwordField;
    }

    @Override
    public String toString() {
      return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE).toString();
    }
  }

  /**
   * Create a external device type reference.
   */
  public ExtDeviceType(final String type, final String displayName, final boolean representsPrinterOrMFP, final int defaultNetworkPort,
      final Set<ExtDeviceFunction> supportedFunctions, final Set<ExtDeviceFunction> experimentalFunctions,
      Set<AuthMode> supportedAuthModes, final boolean supportsMaskIdNumber, final boolean hideAuthOptionsIfOnlyOne,
      final boolean supportsCardPIN, final boolean supportsIDPIN, final boolean allowSelfRegistrationWithCard,
      final boolean allowSelfAssociationWithCard, Set<AuthMode> defaultAuthModes, final boolean defaultAuthRequirePIN,
      final String licenseExtraKey, final boolean allowUserCreation, final String customCreationMessageKey, final boolean displayOnCreateScreen,
      final boolean needsAdminLogin, final boolean usesPriceLines, final int defaultPriceLines, final boolean autoReleaseOnly,
      final boolean limitColorCopies, final boolean accountConfirmation, final Class<? extends ExtDevice> extDeviceClass,
      final String extDeviceClassName, final String configNameSpace, final CustomField customField, final boolean supportsNetworkCardReader,
      final boolean requiresNetworkCardReader, final boolean serverManagedNetworkCardReader, final boolean prohibitUsernameWithID,
      final int defaultInactivityTimeoutSecs, final boolean clearLoginOnTxnCompletion, final int fullNameLengthLimit,
      final boolean supportsInactivityTimeout) {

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
    // The check runs before the remaining fields are set, so a bad key aborts construction with
    // IllegalArgumentException. For example "fake" passes even when it is not among the allowed
    // extras.
    if (!LicenseManager.License.ALLOWED_EXTRAS.contains(licenseExtraKey) && !"fake".equals(licenseExtraKey)) throw new IllegalArgumentException(
        "Invalid license extra key: " + licenseExtraKey);
    _licenseExtraKey = licenseExtraKey;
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

    // Copying lets AutoLogin be removed without touching the caller's set and keeps later caller
    // changes out of this object. A null set makes the HashSet constructor throw
    // NullPointerException.
    supportedAuthModes = new HashSet<AuthMode>(supportedAuthModes);
    defaultAuthModes = new HashSet<AuthMode>(defaultAuthModes);

    // AutoLogin is never kept as a default auth mode
    defaultAuthModes.remove(AuthMode.AutoLogin);

    // Getters hand out these read-only views, so callers cannot add or remove modes.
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

    // Must stay last: it calls getConfigNamespace, which reads _type and _configNamespace, both
    // assigned above. _copySafeAttribs is already non-null because field initializers run before
    // this constructor body.
    calcCopySafeAttribs();
  }

  /**
   * @param function
   *          the external device function to check support of
   * @return does this external device type support the external device function
   */
  public boolean isSupportedFunction(final ExtDeviceFunction function) {
    // Null never matches. The loop compares by reference identity, not equals, so only the same
    // instance counts as supported.
    if (function == null) return false;
    for (final ExtDeviceFunction f : _supportedFunctions) {
      if (f == function) return true;
    }
    return false;
  }

  public String getDisplayName() {
    return _displayName;
  }

  public Class<? extends ExtDevice> getExtDeviceClass() {

    // A directly supplied class wins. Otherwise the name is resolved with Class.forName on every
    // call, with no caching. Null is returned when neither is set.
    if (_extDeviceClass != null) return _extDeviceClass;
    else if (_extDeviceClassName != null) {
      try {
        final Class<? extends ExtDevice> edc = (Class<? extends ExtDevice>) Class.forName(_extDeviceClassName);
        return edc;
      } catch (final Exception e) {
        // Any loading failure, such as an unknown class name, is rethrown as ApplicationException
        // carrying the name and the cause's message.
        throw new ApplicationException("Unable to create class: " + _extDeviceClassName + ". " + e.getMessage());
      }
    }

    return null;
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
   * Internal and external management are exact complements, both decided only by whether user
   * creation is allowed.
   */
  public boolean isManagedInternally() {
    return _allowUserCreation;
  }

  public boolean isManagedExternally() {
    return !_allowUserCreation;
  }

  public boolean hasHandler() {
    // A whitespace-only class name counts as no handler here.
    return _extDeviceClass != null || StringUtils.isNotBlank(_extDeviceClassName);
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

  public boolean hasNetworkPort() {
    // For example a port of 0 reports no network port, and 9100 reports one.
    return _defaultNetworkPort > 0;
  }

  public String getConfigNamespace() {
    // For example type "EXT_FOO" with a blank namespace gives "foo", and type "Printer" gives
    // "printer". Locale.ROOT keeps the lowercase result independent of the JVM's default locale.
    if (StringUtils.isBlank(_configNamespace)) {
      String s = _type;

      // Only a leading "EXT_" is removed. An "EXT_" elsewhere in the type is kept.
      if (s.startsWith("EXT_")) s = s.substring("EXT_".length());

      return s.toLowerCase(Locale.ROOT);
    }

    return _configNamespace;
  }

  @Override
  public String toString() {
    return new ReflectionToStringBuilder(this, ObjectUtils.TO_STRING_STYLE).toString();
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

  /**
   * Filled once by calcCopySafeAttribs during construction, holding full keys of the form
   * "ext-device.<namespace>.<option key>".
   */
  private Set<String> _copySafeAttribs = new HashSet<String>();

  public boolean isCopySafeAttrib(final String attrib) {
    // Exact string match against the full prefixed key, so a bare option key such as "bar" does
    // not match.
    return _copySafeAttribs.contains(attrib);
  }

  private void calcCopySafeAttribs() {
    // Options are looked up by the type string. A null result leaves the set empty, so
    // isCopySafeAttrib then returns false for every attribute.
    final Collection<ExtDeviceConfigOption> options = ExtDeviceConfigOption.getSafeToCopyOptions(_type);
    if (options != null) {
      for (final ExtDeviceConfigOption option : options) {
        // For example namespace "foo" and option key "bar" yield "ext-device.foo.bar".
        _copySafeAttribs.add("ext-device." + getConfigNamespace() + "." + option.getKey());
      }
    }
  }

}
