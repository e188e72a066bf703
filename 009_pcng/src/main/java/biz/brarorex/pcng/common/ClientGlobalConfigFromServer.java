/*
 * Holds the client-wide settings the server sends, carried as a Hashtable keyed by string names.
 * The Hashtable constructor reads each key and, for most keys, keeps the field's initial value
 * when the key is absent. convertToHashtable writes the fields back under the same keys, plus a
 * fixed action-check interval that the constructor never reads. Several setters filter their
 * input: blank page paths and refresh intervals below one minute are ignored, and a null advanced
 * tab becomes an empty string. The no-argument constructor leaves every field at its initializer
 * value.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class ClientGlobalConfigFromServer
{
    /**
     * Balance refresh interval in minutes, kept until a value of at least MIN_BALANCE_REFRESH_MINS
     * arrives.
     */
    private static final int DEFAULT_BALANCE_REFRESH_MINS = 5;
    /**
     * Sent unchanged as the action-check interval; no field holds it, so an instance cannot change
     * it.
     */
    private static final int DEFAULT_ACTION_REFRESH_SECS = 5;
    /**
     * Lower bound that setBalanceRefreshMins enforces; smaller values are dropped rather than
     * raised to it.
     */
    private static final int MIN_BALANCE_REFRESH_MINS = 1;
    /**
     * Starting unified-auth TTL: 600 seconds, which is ten minutes.
     */
    private static final int DEFAULT_UNIFIED_AUTH_TTL_SECS = 600;

    /**
     * These initializers apply when the server omits a key, but the link text and URL become null
     * when their keys are missing from the map.
     */
    private String _linkText = "";
    private String _linkURL = "";
    private boolean _showLink = false;
    private boolean _showDetailsLink = true;
    private boolean _showDocumentCost = true;
    private String _userPagePath = "/user";
    private String _registerPagePath = "/register";
    private int _balanceRefreshMins = DEFAULT_BALANCE_REFRESH_MINS;
    private boolean _useSslInBrowser;
    /**
     * Stays 0 when the map has no ssl-port, and convertToHashtable still sends that 0.
     */
    private int _sslPort;
    /**
     * Stays 0 unless the map carries an auth-ttl-default integer.
     */
    private int _authTTLDefault = 0;
    private String _authTTLValues = "";
    private boolean _authPopupOnStartupIfUnauthenticated = true;
    private boolean _pinVisible = false;
    private boolean _startMinimized = false;
    private boolean _showRegisterLink = false;
    private String _registerLinkText = "";
    private boolean _authByIdNumber = false;
    private boolean _requirePin = false;
    private boolean _unifiedAuthEnabled = false;
    private int _unifiedAuthTTL = DEFAULT_UNIFIED_AUTH_TTL_SECS;
    private boolean _upnSearchEnabled = false;
    private String _defaultAdvancedTab = "";
    /**
     * These two have setters but no getters; convertToHashtable reads the fields directly and
     * leaves them out while they are null.
     */
    private String _customLogoUrl;
    private String _displayBackgroundColor;

    /**
     * Every key except the startup-popup one is built on this prefix, so FIELD_LINK_TEXT is
     * "conf.link-text".
     */
    private static final String FIELD_PREFIX = "conf.";
    private static final String FIELD_LINK_TEXT = FIELD_PREFIX + "link-text";
    private static final String FIELD_LINK_URL = FIELD_PREFIX + "link-url";
    private static final String FIELD_SHOW_LINK = FIELD_PREFIX + "show-link";
    private static final String FIELD_SHOW_DETAILS_LINK = FIELD_PREFIX + "show-details-link";
    private static final String FIELD_SHOW_DOCUMENT_COST = FIELD_PREFIX + "show-doc-cost";
    private static final String FIELD_BALANCE_REFRESH_MINS = FIELD_PREFIX + "balance-refresh-mins";
    private static final String FIELD_ACTION_CHECK_SECS = FIELD_PREFIX + "action-check-secs";
    private static final String FIELD_USER_PAGE_PATH = FIELD_PREFIX + "user-page-path";
    private static final String FIELD_REGISTER_PAGE_PATH = FIELD_PREFIX + "register-page-path";
    private static final String FIELD_USE_SSL_IN_BROWSER = FIELD_PREFIX + "use-ssl";
    private static final String FIELD_SSL_PORT = FIELD_PREFIX + "ssl-port";
    /**
     * Unlike its neighbours, this key has no "conf." prefix: the map entry is named exactly
     * "auth-popup-on-startup" in both directions.
     */
    private static final String FIELD_AUTH_POPUP_ON_STARTUP_IF_UNAUTHENTICATED = "auth-popup-on-startup";

    private static final String FIELD_AUTH_TTL_DEFAULT = FIELD_PREFIX + "auth-ttl-default";
    private static final String FIELD_AUTH_TTL_VALUES = FIELD_PREFIX + "auth-ttl-values";
    private static final String FIELD_PIN_IS_VISIBLE = FIELD_PREFIX + "pin-is-visible";
    private static final String FIELD_START_MINIMIZED = FIELD_PREFIX + "start-minimized";
    private static final String FIELD_SHOW_REGISTER_LINK = FIELD_PREFIX + "show-register-link";
    private static final String FIELD_REGISTER_LINK_TEXT = FIELD_PREFIX + "register-link-text";
    private static final String FIELD_AUTH_BY_ID_NUMBER = FIELD_PREFIX + "auth-by-id-number";
    private static final String FIELD_REQUIRE_PIN = FIELD_PREFIX + "require-pin";
    private static final String FIELD_UNIFIED_AUTH_ENABLED = FIELD_PREFIX + "unified-auth-enabled";
    private static final String FIELD_UNIFIED_AUTH_TTL = FIELD_PREFIX + "unified-auth-ttl";
    private static final String FIELD_UPN_SEARCH_ENABLED = FIELD_PREFIX + "upn-search-enabled";
    private static final String FIELD_DEFAULT_ADVANCED_TAB = FIELD_PREFIX + "default-advanced-tab";
    private static final String FIELD_CUSTOM_LOGO_URL = FIELD_PREFIX + "custom-logo-url";
    private static final String FIELD_DISPLAY_BACKGROUND_COLOR = FIELD_PREFIX + "display-background-color";

    /**
     * Leaves every field at its initial value; use the setters to change them before converting.
     */
    public ClientGlobalConfigFromServer()
    {
    }

    /**
     * Each value is cast to the type its key is expected to hold, so a value of another type
     * throws ClassCastException. Integer and Boolean values go through a shared local and reach
     * the setter only when present, which keeps the field's default for a missing key.
     */
    public ClientGlobalConfigFromServer(Hashtable<String, Object> data)
    {
        // A missing link text or URL leaves the field null, and convertToHashtable then omits that
        // key instead of putting null, which a Hashtable rejects.
        setLinkText((String) data.get(FIELD_LINK_TEXT));
        setLinkURL((String) data.get(FIELD_LINK_URL));

        // The setters ignore a blank or missing path, so "/user" and "/register" remain.
        setUserPagePath((String) data.get(FIELD_USER_PAGE_PATH));
        setRegisterPagePath((String) data.get(FIELD_REGISTER_PAGE_PATH));

        // The Boolean is unboxed straight into the setter with no null check, so the map must
        // carry show-link.
        setShowLink((Boolean) data.get(FIELD_SHOW_LINK));

        // The setter drops values under one minute; for example, 0 keeps the 5-minute default,
        // while 10 is stored.
        Integer intVal = (Integer) data.get(FIELD_BALANCE_REFRESH_MINS);
        if (intVal != null)
        {
            setBalanceRefreshMins(intVal);
        }

        // A missing use-ssl flag sets false explicitly instead of keeping the current value.
        Boolean boolVal = (Boolean) data.get(FIELD_USE_SSL_IN_BROWSER);
        if (boolVal != null)
        {
            setUseSslInBrowser(boolVal);
        }
        else
        {
            setUseSslInBrowser(false);
        }

        intVal = (Integer) data.get(FIELD_SSL_PORT);
        if (intVal != null)
        {
            setSslPort(intVal);
        }

        boolVal = (Boolean) data.get(FIELD_SHOW_DOCUMENT_COST);
        if (boolVal != null)
        {
            setShowDocumentCost(boolVal);
        }

        boolVal = (Boolean) data.get(FIELD_SHOW_DETAILS_LINK);
        if (boolVal != null)
        {
            setShowDetailsLink(boolVal);
        }

        intVal = (Integer) data.get(FIELD_AUTH_TTL_DEFAULT);
        if (intVal != null)
        {
            setAuthTTLDefault(intVal);
        }

        // defaultString turns a missing value into "", so convertToHashtable can put it without a
        // null check; the register link text below is handled the same way.
        setAuthTTLValues(StringUtils.defaultString((String) data.get(FIELD_AUTH_TTL_VALUES)));

        boolVal = (Boolean) data.get(FIELD_AUTH_POPUP_ON_STARTUP_IF_UNAUTHENTICATED);
        if (boolVal != null)
        {
            setAuthPopupOnStartupIfUnauthenticated(boolVal);
        }

        boolVal = (Boolean) data.get(FIELD_PIN_IS_VISIBLE);
        if (boolVal != null)
        {
            setPinVisible(boolVal);
        }

        boolVal = (Boolean) data.get(FIELD_START_MINIMIZED);
        if (boolVal != null)
        {
            setStartMinimized(boolVal);
        }

        boolVal = (Boolean) data.get(FIELD_SHOW_REGISTER_LINK);
        if (boolVal != null)
        {
            setShowRegisterLink(boolVal);
        }

        setRegisterLinkText(StringUtils.defaultString((String) data.get(FIELD_REGISTER_LINK_TEXT)));

        boolVal = (Boolean) data.get(FIELD_AUTH_BY_ID_NUMBER);
        if (boolVal != null)
        {
            setAuthByIdNumber(boolVal);
        }

        boolVal = (Boolean) data.get(FIELD_REQUIRE_PIN);
        if (boolVal != null)
        {
            setRequirePin(boolVal);
        }

        boolVal = (Boolean) data.get(FIELD_UNIFIED_AUTH_ENABLED);
        if (boolVal != null)
        {
            setUnifiedAuthEnabled(boolVal);
        }

        intVal = (Integer) data.get(FIELD_UNIFIED_AUTH_TTL);
        if (intVal != null)
        {
            setUnifiedAuthTTL(intVal);
        }

        boolVal = (Boolean) data.get(FIELD_UPN_SEARCH_ENABLED);
        if (boolVal != null)
        {
            setUpnSearchEnabled(boolVal);
        }

        // The advanced-tab setter turns null into ""; the logo URL and background colour stay null
        // when absent, which keeps them out of convertToHashtable's result.
        setDefaultAdvancedTab((String) data.get(FIELD_DEFAULT_ADVANCED_TAB));
        setCustomLogoUrl((String) data.get(FIELD_CUSTOM_LOGO_URL));
        setDisplayBackgroundColor((String) data.get(FIELD_DISPLAY_BACKGROUND_COLOR));
    }

    /**
     * Builds a new map on each call from the current fields. Booleans and ints are autoboxed, and
     * string fields that may be null are checked first, because Hashtable throws
     * NullPointerException on a null value.
     */
    public Hashtable<String, Object> convertToHashtable()
    {
        Hashtable<String, Object> data = new Hashtable<String, Object>();

        // Of these four, only the link text and URL can be null here, since both page-path fields
        // start non-null and their setters refuse blank input.
        if (getLinkText() != null)
        {
            data.put(FIELD_LINK_TEXT, getLinkText());
        }

        if (getLinkURL() != null)
        {
            data.put(FIELD_LINK_URL, getLinkURL());
        }

        if (getUserPagePath() != null)
        {
            data.put(FIELD_USER_PAGE_PATH, getUserPagePath());
        }

        if (getRegisterPagePath() != null)
        {
            data.put(FIELD_REGISTER_PAGE_PATH, getRegisterPagePath());
        }

        data.put(FIELD_SHOW_LINK, isShowLink());

        data.put(FIELD_SHOW_DETAILS_LINK, isShowDetailsLink());

        data.put(FIELD_SHOW_DOCUMENT_COST, isShowDocumentCost());

        data.put(FIELD_BALANCE_REFRESH_MINS, getBalanceRefreshMins());

        // Not backed by any field: every map carries the fixed 5-second value.
        data.put(FIELD_ACTION_CHECK_SECS, DEFAULT_ACTION_REFRESH_SECS);

        data.put(FIELD_USE_SSL_IN_BROWSER, isUseSslInBrowser());

        data.put(FIELD_SSL_PORT, getSslPort());

        data.put(FIELD_AUTH_TTL_DEFAULT, getAuthTTLDefault());
        // Put without a null check; building from a map runs it through defaultString, which keeps
        // it non-null.
        data.put(FIELD_AUTH_TTL_VALUES, getAuthTTLValues());

        data.put(FIELD_AUTH_POPUP_ON_STARTUP_IF_UNAUTHENTICATED, isAuthPopupOnStartupIfUnauthenticated());

        data.put(FIELD_PIN_IS_VISIBLE, isPinVisible());

        data.put(FIELD_START_MINIMIZED, isStartMinimized());

        data.put(FIELD_SHOW_REGISTER_LINK, isShowRegisterLink());
        data.put(FIELD_REGISTER_LINK_TEXT, getRegisterLinkText());

        data.put(FIELD_AUTH_BY_ID_NUMBER, isAuthByIdNumber());
        data.put(FIELD_REQUIRE_PIN, isRequirePin());
        // Read from the field directly because the class has no getter for it.
        data.put(FIELD_UNIFIED_AUTH_ENABLED, _unifiedAuthEnabled);
        data.put(FIELD_UNIFIED_AUTH_TTL, getUnifiedAuthTTL());
        data.put(FIELD_UPN_SEARCH_ENABLED, isUpnSearchEnabled());
        // Needs no null check, because setDefaultAdvancedTab stores "" in place of null.
        data.put(FIELD_DEFAULT_ADVANCED_TAB, getDefaultAdvancedTab());

        // Sent only when set: no custom logo, or no display colour, leaves the key out.
        if (_customLogoUrl != null)
        {
            data.put(FIELD_CUSTOM_LOGO_URL, _customLogoUrl);
        }

        if (_displayBackgroundColor != null)
        {
            data.put(FIELD_DISPLAY_BACKGROUND_COLOR, _displayBackgroundColor);
        }

        return data;
    }

    public int getBalanceRefreshMins()
    {
        return _balanceRefreshMins;
    }

    /**
     * Values under MIN_BALANCE_REFRESH_MINS are ignored rather than raised, so 0 or -3 leave the
     * previous interval in place.
     */
    public void setBalanceRefreshMins(int balanceRefreshMins)
    {
        if (balanceRefreshMins >= MIN_BALANCE_REFRESH_MINS)
        {
            _balanceRefreshMins = balanceRefreshMins;
        }
    }

    public String getLinkText()
    {
        return _linkText;
    }

    public void setLinkText(String linkText)
    {
        _linkText = linkText;
    }

    public String getLinkURL()
    {
        return _linkURL;
    }

    public void setLinkURL(String linkURL)
    {
        _linkURL = linkURL;
    }

    public boolean isShowLink()
    {
        return _showLink;
    }

    public void setShowLink(boolean showLink)
    {
        _showLink = showLink;
    }

    public String getUserPagePath()
    {
        return _userPagePath;
    }

    public void setUserPagePath(String userPagePath)
    {
        // isNotBlank rejects null, "" and whitespace-only strings such as "  ", keeping the
        // previous path.
        if (StringUtils.isNotBlank(userPagePath))
        {
            _userPagePath = userPagePath;
        }
    }

    public String getRegisterPagePath()
    {
        return _registerPagePath;
    }

    public void setRegisterPagePath(String registerPagePath)
    {
        // Same blank filter as setUserPagePath, so "/register" survives a missing or empty value.
        if (StringUtils.isNotBlank(registerPagePath))
        {
            _registerPagePath = registerPagePath;
        }
    }

    public int getSslPort()
    {
        return _sslPort;
    }

    public void setSslPort(int sslPort)
    {
        _sslPort = sslPort;
    }

    public boolean isUseSslInBrowser()
    {
        return _useSslInBrowser;
    }

    public void setUseSslInBrowser(boolean useSsl)
    {
        _useSslInBrowser = useSsl;
    }

    public boolean isShowDocumentCost()
    {
        return _showDocumentCost;
    }

    public void setShowDocumentCost(boolean showDocumentCost)
    {
        _showDocumentCost = showDocumentCost;
    }

    public boolean isShowDetailsLink()
    {
        return _showDetailsLink;
    }

    public void setShowDetailsLink(boolean showDetailsLink)
    {
        _showDetailsLink = showDetailsLink;
    }

    public int getAuthTTLDefault()
    {
        return _authTTLDefault;
    }

    public void setAuthTTLDefault(int authTTLDefault)
    {
        _authTTLDefault = authTTLDefault;
    }

    public String getAuthTTLValues()
    {
        return _authTTLValues;
    }

    public void setAuthTTLValues(String authTTLValues)
    {
        // Stored as given, null included; the Hashtable constructor substitutes "" before calling
        // it.
        _authTTLValues = authTTLValues;
    }

    public boolean isAuthPopupOnStartupIfUnauthenticated()
    {
        return _authPopupOnStartupIfUnauthenticated;
    }

    public void setAuthPopupOnStartupIfUnauthenticated(boolean authPopupOnStartupIfUnauthenticated)
    {
        _authPopupOnStartupIfUnauthenticated = authPopupOnStartupIfUnauthenticated;
    }

    public boolean isPinVisible()
    {
        return _pinVisible;
    }

    public void setPinVisible(boolean pinVisible)
    {
        _pinVisible = pinVisible;
    }

    public boolean isStartMinimized()
    {
        return _startMinimized;
    }

    public void setStartMinimized(boolean startMinimized)
    {
        _startMinimized = startMinimized;
    }

    public boolean isShowRegisterLink()
    {
        return _showRegisterLink;
    }

    public void setShowRegisterLink(boolean showRegisterLink)
    {
        _showRegisterLink = showRegisterLink;
    }

    public String getRegisterLinkText()
    {
        return _registerLinkText;
    }

    public void setRegisterLinkText(String registerLinkText)
    {
        _registerLinkText = registerLinkText;
    }

    public boolean isAuthByIdNumber()
    {
        return _authByIdNumber;
    }

    public void setAuthByIdNumber(boolean authByIdNumber)
    {
        _authByIdNumber = authByIdNumber;
    }

    public boolean isRequirePin()
    {
        return _requirePin;
    }

    public void setRequirePin(boolean requirePin)
    {
        _requirePin = requirePin;
    }

    public void setUnifiedAuthEnabled(boolean unifiedAuthEnabled)
    {
        _unifiedAuthEnabled = unifiedAuthEnabled;
    }

    /**
     * Seconds a browser sign-in stays valid.
     */
    public int getUnifiedAuthTTL()
    {
        return _unifiedAuthTTL;
    }

    public void setUnifiedAuthTTL(int unifiedAuthTTL)
    {
        _unifiedAuthTTL = unifiedAuthTTL;
    }

    public boolean isUpnSearchEnabled()
    {
        return _upnSearchEnabled;
    }

    public void setUpnSearchEnabled(boolean upnSearchEnabled)
    {
        _upnSearchEnabled = upnSearchEnabled;
    }

    /**
     * The advanced popup's first tab: "PREFERRED", "RECENT", or anything else for the account
     * list. Never null.
     */
    public String getDefaultAdvancedTab()
    {
        return _defaultAdvancedTab;
    }

    public void setDefaultAdvancedTab(String defaultAdvancedTab)
    {
        // defaultString maps null to "", which keeps the getter non-null and lets
        // convertToHashtable put the value directly.
        _defaultAdvancedTab = StringUtils.defaultString(defaultAdvancedTab);
    }

    public void setCustomLogoUrl(String customLogoUrl)
    {
        _customLogoUrl = customLogoUrl;
    }

    public void setDisplayBackgroundColor(String displayBackgroundColor)
    {
        _displayBackgroundColor = displayBackgroundColor;
    }

    @Override
    public String toString()
    {
        // Lists the instance fields by reflection, so new fields appear without edits here;
        // ObjectUtils.TO_STRING_STYLE controls the layout.
        return ReflectionToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
